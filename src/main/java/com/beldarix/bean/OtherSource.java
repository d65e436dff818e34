package com.beldarix.bean;

/**
 * Another site carrying a book; Gson fills it from the sourcelist JSON, so field names are the JSON keys.
 */
public class OtherSource {
	private String sourcename;
	private String lastchapter;

	public OtherSource() {
	}

	public String getSourcename() {
		return sourcename;
	}

	public String getLastchapter() {
		return lastchapter;
	}

}
