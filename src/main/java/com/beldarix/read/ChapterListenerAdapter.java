package com.beldarix.read;

import com.beldarix.bean.BookChapter;

/**
 * 章节加载监听（BookCacheManager 回调），各方法默认不做任何事，使用者只覆盖需要的方法
 */
public abstract class ChapterListenerAdapter {

	/**
	 * 章节内容加载完成（主线程）
	 */
	public void onChapterLoaded(BookChapter chapter) {
	}

	/**
	 * 章节加载失败（主线程）
	 */
	public void onError(String msg) {
	}

	/**
	 * 已是最后一章
	 */
	public void onNoNextChapter() {
	}

	/**
	 * 已是第一章
	 */
	public void onNoPreviousChapter() {
	}
}
