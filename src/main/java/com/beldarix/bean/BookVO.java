package com.beldarix.bean;

import java.io.Serializable;

/**
 * Base of the serializable book value objects (BookChapter).
 */
public abstract class BookVO implements Serializable {
	private static final long serialVersionUID = 1L;
}
