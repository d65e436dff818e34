/*
 * Immutable share content: all four fields are set only by the constructor and have no setters,
 * and the class is Serializable so it can be stored as bytes.
 */
package com.beldarix.bean;

import java.io.Serializable;

/**
 * Share content from the config (shareinfo); stored Base64-serialized in the prefs.
 */
public class Share implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String imgurl;
	private String intro;
	private String title;

	public Share(String url, String imgurl, String intro, String title) {
		this.url = url;
		this.imgurl = imgurl;
		this.intro = intro;
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getIntro() {
		return intro;
	}

	public String getTitle() {
		return title;
	}

}
