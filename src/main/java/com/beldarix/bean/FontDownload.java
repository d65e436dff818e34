/*
 * Tracks one font file download: name, source URL, total and downloaded sizes, and a completion
 * status code.
 */
package com.beldarix.bean;

/**
 * A font file download task (DownloadReadFont).
 */
public class FontDownload {
	private String fileName;
	private int fileTotalSize;
	private String fileDownloadUrl;
	private int fileCompleteStatus;
	private int fileDownloadedSize;

	/**
	 * All fields start empty: null strings, zero sizes and zero status.
	 */
	public FontDownload() {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileTotalSize() {
		return fileTotalSize;
	}

	public void setFileTotalSize(int fileTotalSize) {
		this.fileTotalSize = fileTotalSize;
	}

	public String getFileDownloadUrl() {
		return fileDownloadUrl;
	}

	public void setFileDownloadUrl(String fileDownloadUrl) {
		this.fileDownloadUrl = fileDownloadUrl;
	}

	public void setFileCompleteStatus(int fileCompleteStatus) {
		this.fileCompleteStatus = fileCompleteStatus;
	}

	public int getFileDownloadedSize() {
		return fileDownloadedSize;
	}

	public void setFileDownloadedSize(int fileDownloadedSize) {
		this.fileDownloadedSize = fileDownloadedSize;
	}

}
