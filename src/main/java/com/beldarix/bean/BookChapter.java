/*
 * Holds one chapter of a book: its id, name, text, source url, the ids of the book and catalog it
 * belongs to, a saved read position and a flag for a failed parse. It extends BookVO and declares
 * a serialVersionUID for Java serialization.
 */
package com.beldarix.bean;

public class BookChapter extends BookVO{
	private static final long serialVersionUID = 1L;
	private String chapterid;    
    private String chaptername;
    private String chaptercontent;
    private String url;
    private String  bookId;
    private String  catalogId;
    /**
     * Starts at 0, so a chapter that was never read opens at its beginning.
     */
    private long lastReadPosition=0;
    /**
     * Marked transient, so Java serialization skips the catalog object; only catalogId is written.
     */
    private transient BookCatalog catalog;
    private boolean parseError;
    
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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getLastReadPosition() {
		return lastReadPosition;
	}
	public void setLastReadPosition(long lastReadPosition) {
		this.lastReadPosition = lastReadPosition;
	}
	public BookCatalog getCatalog() {
		return catalog;
	}
	public void setCatalog(BookCatalog catalog) {
		this.catalog = catalog;
	}
	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public String getCatalogId() {
		return catalogId;
	}
	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
	

	public boolean getParseError() {
		return parseError;
	}

	public void setParseError(boolean parseError) {
		this.parseError = parseError;
	}

	/**
	 * Leaves out chapter id, content, catalog and the parse flag, so possibly long chapter text is
	 * not printed.
	 */
	@Override
	public String toString() {
		return "BookChapter [chaptername=" + chaptername + ", url=" + url
				+ ", bookId=" + bookId + ", catalogId=" + catalogId
				+ ", lastReadPosition=" + lastReadPosition + "]";
	}

	
}
