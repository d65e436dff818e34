/*
 * Builds a read record from the first source that has one: the open chapter and page in
 * PageFactory, the bookcase's saved progress, and then the activity's current catalog id or the
 * book's first chapter.
 */
package com.beldarix.read;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;

/**
 * 阅读记录：目录抽屉和章节列表用它找出正在读的章节
 */
public class ReadManager {

	private ReadActivity activity;

	public ReadManager(ReadActivity activity) {
		this.activity = activity;
	}

	/**
	 * 最近的阅读记录，从不为 null：
	 * 已打开章节时为当前章节和页；否则为书架里保存的进度；再否则为打开阅读页时的章节和位置。
	 */
	public BookSaveReadRecord getReadRecord() {
		BookSaveReadRecord record = new BookSaveReadRecord();
		PageFactory factory = activity.getPageFactory();
		BookChapter chapter = factory == null ? null : factory.getCurrentChapter();
		if (chapter != null) {
			record.setChapterid(chapter.getChapterid());
			record.setChaptername(chapter.getChaptername());
			record.setPosition(factory.getPosition());
			int count = ReadingBookData.getInstance().getCatalogCount();
			if (count > 0) {
				// Percent is the chapter index over the catalog count: index 4 of 10 gives 0.4.
				// The first chapter and unknown ids give 0.
				record.setPercent(indexOf(chapter.getChapterid()) / (float) count);
			}
			return record;
		}
		BookDesc book = activity.getBook();
		if (book != null && activity.bookcaseDb != null) {
			BookSaveReadRecord saved = activity.bookcaseDb.getBookSave(book.getBookid());
			// A saved record is used only when it has a chapter id.
			if (saved != null && saved.getChapterid() != null) {
				return saved;
			}
		}
		String chapterId = activity.currentCatalogId;
		if (chapterId == null && book != null) {
			chapterId = book.getFirstchapterid();
		}
		// With no id from either source, the record gets an empty chapter id.
		record.setChapterid(chapterId == null ? "" : chapterId);
		record.setPosition(book == null ? 0 : book.getPosition());
		return record;
	}

	private int indexOf(String chapterId) {
		int count = ReadingBookData.getInstance().getCatalogCount();
		for (int i = 0; i < count; i++) {
			String id = ReadingBookData.getInstance().getCatalogAt(i).getId();
			if (id != null && id.equals(chapterId)) {
				return i;
			}
		}
		return 0;
	}
}
