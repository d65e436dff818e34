/*
 * Tracks the open book, the current chapter and an in-flight load, and turns user navigation into
 * Document page turns or chapter loads. open, jumpToChapter and jumpToChapterAt go through
 * loadChapter; nextPage and prevPage turn within the Document first and load the adjacent chapter
 * only at its ends. Each load registers a ChapterLoader, whose callback installs the chapter into
 * the Document and notifies the board. While loading is set, page turns are ignored. setDocument
 * must be called before a chapter arrives, because the callback uses the document without a null
 * check.
 */
package com.beldarix.read;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.ResourceUtil;

import java.util.ArrayList;

/**
 * 阅读页模型：当前书、当前章节和章节内的当前页（排版在 Document 里）。
 * 章节经 activity.bookmarkDb（BookCacheManager）加载，翻过章节首尾时加载上一章/下一章；
 * 模型一变就通知 ReadingBoard 重绘。
 */
public class PageFactory {

	private ReadActivity activity;
	private Document document;
	private BookDesc book;
	private BookChapter currentChapter;
	// 还没有章节时要打开的位置
	private int openPosition = 0;
	private boolean loading = false;
	// 正在加载的章节 id
	private String loadingChapterId;

	public PageFactory(ReadActivity activity) {
		this.activity = activity;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * 打开书的某一章（null 为第一章），停在 book.getPosition()
	 */
	public void open(BookDesc book, BookCatalog catalog) {
		// Compares references, not book ids.
		boolean sameBook = this.book == book;
		this.book = book;
		if (!sameBook) {
			// 另一本书：旧章节作废
			currentChapter = null;
			loading = false;
		}
		// The long position is narrowed to an int offset.
		int position = (int) book.getPosition();
		String chapterId = catalog == null ? book.getFirstchapterid() : catalog.getId();
		// The loaded chapter is reused only when no load is pending and its id matches.
		if (sameBook && !loading && currentChapter != null && document != null && chapterId != null
				&& chapterId.equals(currentChapter.getChapterid())) {
			// 同一章已在内存里：只翻到该位置
			document.setPosition(position);
			notifyBoard(ReadingBoard.TURN_NONE);
			return;
		}
		loadChapter(catalog, position, false);
	}

	public void jumpToChapter(BookCatalog catalog) {
		loadChapter(catalog, 0, false);
	}

	/**
	 * 打开章节并停在包含 charOffset 的那一页（书签）
	 */
	public void jumpToChapterAt(BookCatalog catalog, int charOffset) {
		loadChapter(catalog, charOffset, false);
	}

	public long getPosition() {
		return getPageStart();
	}

	public BookChapter getCurrentChapter() {
		return currentChapter;
	}

	/**
	 * 当前页在本章中的序号（从 0 起）
	 */
	public int getChapterIndex() {
		if (currentChapter == null || document == null) {
			return 0;
		}
		return document.getPageIndex();
	}

	public int getPageStart() {
		if (currentChapter == null || document == null) {
			return openPosition;
		}
		return document.getPageStart();
	}

	public int getPageEnd() {
		if (currentChapter == null || document == null) {
			return openPosition;
		}
		return document.getPageEnd();
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean hasNextPage() {
		if (currentChapter == null || document == null) {
			return false;
		}
		// indexOfChapter returns 0 for an unknown id, so such a chapter counts as the first.
		return document.hasNextPage()
				|| indexOfChapter(currentChapter.getChapterid()) + 1 < ReadingBookData.getInstance().getCatalogCount();
	}

	public boolean hasPrevPage() {
		if (currentChapter == null || document == null) {
			return false;
		}
		return document.hasPrevPage() || indexOfChapter(currentChapter.getChapterid()) > 0;
	}

	/**
	 * 下一页；在章末时加载下一章（从首页起）。加载中不响应。
	 */
	public void nextPage() {
		if (loading || currentChapter == null || document == null) {
			return;
		}
		if (document.nextPage()) {
			notifyBoard(ReadingBoard.TURN_NEXT);
			return;
		}
		int index = indexOfChapter(currentChapter.getChapterid());
		BookCatalog next = ReadingBookData.getInstance().getCatalogAt(index + 1);
		// Past the last catalog the id is null, and the loader then accepts whatever chapter
		// arrives.
		startLoading(next == null ? null : next.getId());
		activity.bookmarkDb.loadNextChapter(getBook(), currentChapter,
				new ChapterLoader(loadingChapterId, 0, false, ReadingBoard.TURN_NEXT));
	}

	/**
	 * 上一页；在章首时加载上一章（停在其末页）。加载中不响应。
	 */
	public void prevPage() {
		if (loading || currentChapter == null || document == null) {
			return;
		}
		if (document.prevPage()) {
			notifyBoard(ReadingBoard.TURN_PREV);
			return;
		}
		int index = indexOfChapter(currentChapter.getChapterid());
		BookCatalog prev = ReadingBookData.getInstance().getCatalogAt(index - 1);
		startLoading(prev == null ? null : prev.getId());
		// atLastPage is true, so the previous chapter opens on its final page.
		activity.bookmarkDb.loadPreviousChapter(getBook(), currentChapter,
				new ChapterLoader(loadingChapterId, 0, true, ReadingBoard.TURN_PREV));
	}

	private void loadChapter(BookCatalog catalog, int position, boolean atLastPage) {
		BookDesc desc = getBook();
		if (desc == null) {
			return;
		}
		if (currentChapter == null) {
			openPosition = position;
		}
		startLoading(catalog == null || catalog.getId() == null ? desc.getFirstchapterid() : catalog.getId());
		// The board is notified at once only while no chapter is shown; otherwise the old page
		// stays until the callback.
		if (currentChapter == null) {
			notifyBoard(ReadingBoard.TURN_NONE);
		}
		activity.bookmarkDb.loadChapterFromCatalog(desc, catalog,
				new ChapterLoader(loadingChapterId, position, atLastPage, ReadingBoard.TURN_NONE));
	}

	private void startLoading(String chapterId) {
		loading = true;
		loadingChapterId = chapterId;
	}

	private BookDesc getBook() {
		if (book == null) {
			book = activity.getBook();
		}
		return book;
	}

	private int indexOfChapter(String chapterId) {
		ArrayList<BookCatalog> catalogs = ReadingBookData.getInstance().getCatalogs();
		if (catalogs != null && chapterId != null) {
			for (int i = 0; i < catalogs.size(); i++) {
				if (chapterId.equals(catalogs.get(i).getId())) {
					return i;
				}
			}
		}
		// Also returns 0 for a null id or a missing catalog list.
		return 0;
	}

	private void notifyBoard(int turn) {
		ReadingBoard board = activity.getReadView();
		if (board != null) {
			board.onPageChanged(turn);
		}
	}

	private void showToast(String name) {
		if (!activity.isFinishing()) {
			activity.showMessage(activity.getString(ResourceUtil.getStringId(activity, name)));
		}
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * 一次章节加载的回调；BookCacheManager 只保留最后一个监听，所以先到的旧结果按章节 id 丢弃
	 */
	private class ChapterLoader extends ChapterListenerAdapter {
		private String chapterId;
		private int position;
		private boolean atLastPage;
		private int turn;

		ChapterLoader(String chapterId, int position, boolean atLastPage, int turn) {
			this.chapterId = chapterId;
			this.position = position;
			this.atLastPage = atLastPage;
			this.turn = turn;
		}

		@Override
		public void onChapterLoaded(BookChapter chapter) {
			// Drops null results, replies to requests other than the latest one, and chapters
			// whose id differs from the one requested.
			if (chapter == null || !same(chapterId, loadingChapterId)
					|| (chapterId != null && !chapterId.equals(chapter.getChapterid()))) {
				return;
			}
			loading = false;
			loadingChapterId = null;
			currentChapter = chapter;
			// Position is set before setChapter because setChapter picks its page from it. For
			// atLastPage it is 0, and gotoPage then moves to the last page.
			document.setPosition(atLastPage ? 0 : position);
			document.setChapter(chapter);
			if (atLastPage) {
				document.gotoPage(document.getPageCount() - 1);
			}
			// ReadManager reads currentCatalogId when no chapter is open.
			activity.currentCatalogId = chapter.getChapterid();
			notifyBoard(turn);
		}

		@Override
		public void onError(String msg) {
			// Errors are not filtered by chapter id, so any error ends the pending load.
			loading = false;
			loadingChapterId = null;
			if (msg != null && !activity.isFinishing()) {
				activity.showMessage(msg);
			}
			notifyBoard(ReadingBoard.TURN_NONE);
		}

		@Override
		public void onNoNextChapter() {
			loading = false;
			loadingChapterId = null;
			showToast("no_next_chapter");
		}

		@Override
		public void onNoPreviousChapter() {
			loading = false;
			loadingChapterId = null;
			showToast("no_previous_chapter");
		}
	}
}
