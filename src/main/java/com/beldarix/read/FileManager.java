/*
 * Counts how many catalog entries of a book already have a stored chapter file, calling
 * FileUtils.hasChapter once per entry; an empty list gives 0.
 */
package com.beldarix.read;

import android.content.Context;

import com.beldarix.bean.BookCatalog;
import com.beldarix.utils.FileUtils;

import java.util.List;

public class FileManager {

	public static int countDownloaded(Context context,String bookId, List<BookCatalog> bookCatalogs) {
		int count = 0;
		for (BookCatalog catalog : bookCatalogs) {
			boolean hasChapter = FileUtils.hasChapter(context, bookId, catalog.getId());
			count = hasChapter? count + 1 : count;
		}
		return count;
	}

}
