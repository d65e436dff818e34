package com.beldarix.bean;

import java.util.List;

/**
 * One entry of the chapter download queue.
 */
public class ChapterDownloadQue {
	private String bookId;
	private int pageCount;
	private int pageNum;
	private boolean isNorDownloadWhole;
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

	public boolean getIsNorDownloadWhole() {
		return isNorDownloadWhole;
	}

	public void setIsNorDownloadWhole(boolean isNorDownloadWhole) {
		this.isNorDownloadWhole = isNorDownloadWhole;
	}

	public List<BookCatalog> getBookCatalogs() {
		return bookCatalogs;
	}

	public void setBookCatalogs(List<BookCatalog> bookCatalogs) {
		this.bookCatalogs = bookCatalogs;
	}

}
