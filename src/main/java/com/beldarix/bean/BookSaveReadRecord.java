/*
 * Holds the last read position of one book, as written by BookCacheManager.addReadRecord and
 * updateReadRecord through EBookHelper.
 */
package com.beldarix.bean;

/**
 * A row of the booksave table: where a book was last read. percent is a 0..1 fraction.
 */
public class BookSaveReadRecord {
	private String chapterid;
	private String chaptername;
	private String chaptercontent;
	/**
	 * A fraction such as 0.25, while BookMark keeps an int percent; the two are not
	 * interchangeable without scaling by 100.
	 */
	private float percent;
	private long position;

	public BookSaveReadRecord() {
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

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

}
