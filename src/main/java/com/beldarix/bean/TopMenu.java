package com.beldarix.bean;

/**
 * One top tab of the book city: title and the web page url.
 */
public class TopMenu {
	private String title;
	private String url;

	public TopMenu(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

}
