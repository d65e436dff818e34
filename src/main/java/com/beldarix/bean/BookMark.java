/*
 * Holder for one bookmark row; BookCacheManager adds rows through EBookHelper and reads them back
 * as these objects.
 */
package com.beldarix.bean;

/**
 * A row of the bookmark table. time is the epoch millis as text.
 */
public class BookMark {
	private String bookId;
	/**
	 * Filled from System.currentTimeMillis when BookCacheManager adds a mark.
	 */
	private String time;
	private String chapterid;
	private String chaptername;
	private String chaptercontent;
	/**
	 * Whole-number percent, unlike the float fraction in BookSaveReadRecord; together with book
	 * id, chapter id and chapter name it identifies the mark BookCacheManager removes.
	 */
	private int percent;
	private long position;

	public BookMark() {
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getChapterid() {
		return chapterid;
	}

	public void setChapterid(String chapterid) {
		this.chapterid = chapterid;
	}

	public String getChaptername() {
		return chaptername;
	}

	public void setChaptername(String chaptername) {
		this.chaptername = chaptername;
	}

	public String getChaptercontent() {
		return chaptercontent;
	}

	public void setChaptercontent(String chaptercontent) {
		this.chaptercontent = chaptercontent;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

}
