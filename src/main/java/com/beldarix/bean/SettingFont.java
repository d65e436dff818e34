package com.beldarix.bean;

/**
 * One downloadable font; Gson fills it from the fontlist JSON, so field names are the JSON keys.
 */
public class SettingFont {
	private String postscript;
	private String fullname;
	private String downurl;
	private int size;

	public SettingFont() {
	}

	public String getPostscript() {
		return postscript;
	}

	public void setPostscript(String postscript) {
		this.postscript = postscript;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getDownurl() {
		return downurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
