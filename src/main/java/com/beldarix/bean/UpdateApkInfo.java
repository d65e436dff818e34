/*
 * Mutable holder of an app update offer; every field, even the force flag, is kept as text, so
 * checks compare strings such as "0" instead of numbers.
 */
package com.beldarix.bean;

/**
 * App update descriptor from checkver.php. isforceupdate "0" = optional; content items are separated by '#'.
 */
public class UpdateApkInfo {
	private String version;
	private String title;
	private String isforceupdate;
	private String content;
	private String downurl;

	public UpdateApkInfo() {
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIsforceupdate() {
		return isforceupdate;
	}

	public void setIsforceupdate(String isforceupdate) {
		this.isforceupdate = isforceupdate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDownurl() {
		return downurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

}
