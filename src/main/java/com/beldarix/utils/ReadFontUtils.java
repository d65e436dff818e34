/*
 * Picks the typeface for the font name the user selected, as stored by SharedPreferencesUtils. The
 * name default.ttf maps to the system default, three bundled names load from the assets fonts
 * folder, and any other name loads from the font record directory. A missing file or a load
 * exception falls back to Typeface.DEFAULT.
 */
package com.beldarix.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

public class ReadFontUtils {
	private static ReadFontUtils instance = null;

	/**
	 * Lazily creates the instance, which holds no state, so each getTypeface call rereads the
	 * preference and the font file.
	 */
	public static ReadFontUtils getInstance() {
		if (instance == null) {
			instance = new ReadFontUtils();
		}
		return instance;
	}
	
	public Typeface getTypeface(Context context) {
		Typeface typeface;
		File fontRecordDir = FileUtils.getFontRecordDir(context);
		String checkFontFileName = SharedPreferencesUtils.getCheckFontfileName(context);
		if ("default.ttf".equals(checkFontFileName)) {
			typeface = Typeface.DEFAULT;
		} else if ("fzmw.ttf".equals(checkFontFileName) || "fzxkt.ttf".equals(checkFontFileName) || "fzxss.ttf".equals(checkFontFileName)) {
			// 内置字体从assets加载
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + checkFontFileName);
			} catch (Exception e) {
				e.printStackTrace();
				typeface = Typeface.DEFAULT;
			}
		} else {
			File fontRecordFile = new File(fontRecordDir.getPath(), checkFontFileName);
			if (!fontRecordFile.exists()) {
				typeface = Typeface.DEFAULT;
			} else {
				try {
					typeface = Typeface.createFromFile(fontRecordFile);
				} catch (Exception e) {
					e.printStackTrace();
					typeface = Typeface.DEFAULT;
				}
			}
		}
		return typeface;
	}
}
