/*
 * Describes one queued chapter download for a book: which page of how many, whether the whole book
 * is wanted, and the catalog entries to fetch.
 */
package com.beldarix.bean;

import java.util.List;

/**
 * One entry of the chapter download queue.
 */
public class ChapterDownloadQue {
	private String bookId;
	private int pageCount;
	private int pageNum;
	private boolean downloadWhole;
	/**
	 * setBookCatalogs stores the caller's list itself, so later changes to that list show through
	 * here.
	 */
	private List<BookCatalog> bookCatalogs;

	public ChapterDownloadQue() {
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public boolean isDownloadWhole() {
		return downloadWhole;
	}

	public void setDownloadWhole(boolean downloadWhole) {
		this.downloadWhole = downloadWhole;
	}

	public List<BookCatalog> getBookCatalogs() {
		return bookCatalogs;
	}

	public void setBookCatalogs(List<BookCatalog> bookCatalogs) {
		this.bookCatalogs = bookCatalogs;
	}

}
