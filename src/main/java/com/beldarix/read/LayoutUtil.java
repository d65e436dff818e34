package com.beldarix.read;

import android.graphics.Paint;

/**
 * 排版工具：两端对齐
 */
public class LayoutUtil {

	private static float[] widths = new float[256];

	/**
	 * Fills pos with an x,y pair per character of line (for Canvas.drawPosText) so that the line
	 * spans width: the slack left after measuring is spread evenly between the characters.
	 * x and y are the start of the line and its baseline.
	 */
	public static void justifyLine(StringBuilder line, int width, Paint paint, float x, float y, float[] pos) {
		int count = line.length();
		if (count == 0) {
			return;
		}
		// pos holds two floats per character
		if (count * 2 > pos.length) {
			count = pos.length / 2;
		}
		if (widths.length < count) {
			widths = new float[count];
		}
		String text = line.substring(0, count);
		paint.getTextWidths(text, widths);
		float total = 0.0f;
		for (int i = 0; i < count; i++) {
			total += widths[i];
		}
		float gap = count > 1 ? (width - total) / (count - 1) : 0.0f;
		// a line wider than the width is not squeezed
		if (gap < 0) {
			gap = 0.0f;
		}
		float cx = x;
		for (int i = 0; i < count; i++) {
			pos[i * 2] = cx;
			pos[i * 2 + 1] = y;
			cx += widths[i] + gap;
		}
	}
}
