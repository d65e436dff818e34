/*
 * Remembers how far an offline download of one book got: the chapter it started from and how many
 * chapters were saved.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * Offline download progress of one book, stored with ObjectOutputStream (FileUtils.saveDownloadRecord).
 */
public class DownloadRecord implements Serializable {
	/**
	 * Saved records are read back by Java serialization, so changing this value makes older
	 * records fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String bookId;
	private int downloadChapterCount;
	private String startChapterId;

	public DownloadRecord() {
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public int getDownloadChapterCount() {
		return downloadChapterCount;
	}

	public void setDownloadChapterCount(int downloadChapterCount) {
		this.downloadChapterCount = downloadChapterCount;
	}

	public String getStartChapterId() {
		return startChapterId;
	}

	public void setStartChapterId(String startChapterId) {
		this.startChapterId = startChapterId;
	}

}
