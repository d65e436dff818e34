/*
 * Plain holder of a book's metadata shared by shelf, recommend and reading code; the full
 * constructor fills fourteen fields, and position and size stay at 0 and null until their setters
 * run.
 */
package com.beldarix.bean;

/**
 * A book on the shelf, in the recommend list, or from the book info reply.
 * isdelete: "0" = recommended and shown, "1" = recommendation hidden by the user, null for shelf books.
 * fullflag: "0" = serial, else finished. isRecommend: 1 = recommend row, 0 = bookcase row.
 * lastChapterCount: the chapter count when the book was last opened (update badge).
 */
public class BookDesc {
	/**
	 * Key used by BookCacheManager for every database and network call about this book.
	 */
	private String bookid;
	private String bookname;
	private String coverpicurl;
	private String author;
	private String introduction;
	/**
	 * Used by BookCacheManager when no catalog entry is given, so it is the chapter a book opens
	 * at by default.
	 */
	private String firstchapterid;
	private String firstchaptername;
	/**
	 * Boxed and may be null through the constructor; BookCacheManager reads null as 0 when
	 * fetching catalogs.
	 */
	private Long toptime;
	private String isdelete;
	private String fullflag;
	private long readtime;
	/**
	 * Held as text, unlike lastChapterCount, so comparing the two needs a parse.
	 */
	private String chapterCount;
	/**
	 * Stored as int; the getter is named isRecommend but returns this int, not a boolean.
	 */
	private int isRecommend;
	private int lastChapterCount;
	private long position;
	private String size;

	/**
	 * Leaves every field at its default: strings and toptime null, numbers 0.
	 */
	public BookDesc() {
	}

	public BookDesc(String bookid, String bookname, String coverpicurl, String author, String introduction,
			String firstchapterid, String firstchaptername, Long toptime, String isdelete, String fullflag,
			long readtime, String chapterCount, int isRecommend, int lastChapterCount) {
		this.bookid = bookid;
		this.bookname = bookname;
		this.coverpicurl = coverpicurl;
		this.author = author;
		this.introduction = introduction;
		this.firstchapterid = firstchapterid;
		this.firstchaptername = firstchaptername;
		this.toptime = toptime;
		this.isdelete = isdelete;
		this.fullflag = fullflag;
		this.readtime = readtime;
		this.chapterCount = chapterCount;
		this.isRecommend = isRecommend;
		this.lastChapterCount = lastChapterCount;
	}

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getBookname() {
		return bookname;
	}

	public void setBookname(String bookname) {
		this.bookname = bookname;
	}

	public String getCoverpicurl() {
		return coverpicurl;
	}

	public void setCoverpicurl(String coverpicurl) {
		this.coverpicurl = coverpicurl;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getFirstchapterid() {
		return firstchapterid;
	}

	public void setFirstchapterid(String firstchapterid) {
		this.firstchapterid = firstchapterid;
	}

	public String getFirstchaptername() {
		return firstchaptername;
	}

	public void setFirstchaptername(String firstchaptername) {
		this.firstchaptername = firstchaptername;
	}

	public Long getToptime() {
		return toptime;
	}

	/**
	 * Takes a primitive, so this setter can never store null; only the constructor can.
	 */
	public void setToptime(long toptime) {
		this.toptime = toptime;
	}

	public String getIsdelete() {
		return isdelete;
	}

	public void setIsdelete(String isdelete) {
		this.isdelete = isdelete;
	}

	public String getFullflag() {
		return fullflag;
	}

	public void setFullflag(String fullflag) {
		this.fullflag = fullflag;
	}

	public long getReadtime() {
		return readtime;
	}

	public void setReadtime(long readtime) {
		this.readtime = readtime;
	}

	public String getChapterCount() {
		return chapterCount;
	}

	public void setChapterCount(String chapterCount) {
		this.chapterCount = chapterCount;
	}

	public int isRecommend() {
		return isRecommend;
	}

	public int getLastChapterCount() {
		return lastChapterCount;
	}

	public void setLastChapterCount(int lastChapterCount) {
		this.lastChapterCount = lastChapterCount;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
