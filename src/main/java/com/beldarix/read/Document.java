/*
 * Lays out a chapter's text into lines and pages, and tracks which page is showing. openChapter
 * loads a chapter through BookCacheManager and passes it to setChapter. setChapter splits the text
 * at '\n', folds each paragraph into lines with addLine, fills pageLines in paginate, and picks
 * the page that holds position with findPage. A renderer calls rewind and then nextLine until it
 * returns 0. The page-turn methods keep position equal to the current page start. setSize and
 * setSpacing only store values, so relayout must follow them.
 */
package com.beldarix.read;

import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;

import java.util.ArrayList;

/**
 * 章节排版：把章节文字按画笔测量折成宽度为 width 的行，再按高度分页。
 * 所有位置都是章节原文（BookChapter.getChaptercontent()）里的字符偏移。
 */
public class Document {

	/** nextLine 的返回位：有一行 */
	public static final int LINE = 1;
	/** nextLine 的返回位：该行需两端对齐（段落中被折断的行） */
	public static final int LINE_JUSTIFY = 2;
	/** nextLine 的返回位：段落最后一行 */
	public static final int LINE_PARAGRAPH_END = 4;

	/**
	 * A line may not begin with these characters; layoutParagraph carries the character before one
	 * down with it.
	 */
	private static final String CLOSING_PUNCTUATION = "，。、！？；：”’）》」』…";

	private ReadActivity activity;
	private float lineSpacing;
	private float paragraphSpacing;
	private int width;
	private int height;
	private Paint paint;
	/**
	 * openChapter uses this to redraw after a load; when it is null, no redraw happens.
	 */
	private LeftRightPageBoard pageBoard;

	private BookChapter chapter;
	/**
	 * Never null: setChapter puts "" in place of missing content, so layout and charAt need no
	 * null checks.
	 */
	private String text = "";
	// 打开章节时请求的字符位置
	private int position = 0;

	// 行：起止偏移（不含换行符）和标志
	private int[] lineStarts = new int[256];
	/**
	 * lineStarts, lineEnds and lineFlags are parallel arrays indexed by line number, and only the
	 * first lineCount entries are valid. addLine doubles all three together.
	 */
	private int[] lineEnds = new int[256];
	private int[] lineFlags = new int[256];
	private int lineCount = 0;
	// 每页第一行的行号
	private int[] pageLines = new int[64];
	/**
	 * Stays at least 1, even with no lines, so pageLines[pageIndex] is always readable.
	 */
	private int pageCount = 1;
	private int pageIndex = 0;
	// nextLine 要取的下一行
	private int cursor = 0;
	/**
	 * Scratch buffer for getTextWidths; it grows to the longest paragraph and is reused.
	 */
	private float[] widths = new float[256];

	public Document(ReadActivity activity, float lineSpacing, float paragraphSpacing, int width, int height, Paint paint) {
		this.activity = activity;
		this.lineSpacing = lineSpacing;
		this.paragraphSpacing = paragraphSpacing;
		this.width = width;
		this.height = height;
		this.paint = paint;
	}

	/**
	 * 只用于 loadOtherSourceSite
	 */
	public Document() {
	}

	/**
	 * 清空章节和排版
	 */
	public void reset() {
		chapter = null;
		text = "";
		position = 0;
		lineCount = 0;
		pageCount = 1;
		pageIndex = 0;
		cursor = 0;
	}

	public void setPageBoard(LeftRightPageBoard pageBoard) {
		this.pageBoard = pageBoard;
	}

	/**
	 * 设置要显示的字符位置：已排版时翻到包含它的那一页
	 */
	public void setPosition(int charOffset) {
		// Without a chapter the offset is only stored, and setChapter later turns it into a page.
		position = charOffset < 0 ? 0 : charOffset;
		if (chapter != null) {
			pageIndex = findPage(position);
		}
	}

	/**
	 * 加载章节（经 BookCacheManager：本地缓存或下载），从 position 所在页起再向后 pageCount-1 页；
	 * 加载完成后重绘所属的 LeftRightPageBoard。
	 */
	public void openChapter(BookDesc book, BookCatalog catalog, final int pageCount) {
		if (activity == null || book == null) {
			return;
		}
		// 每页自己的加载器：BookCacheManager 只回调最后一个监听，共用时先排版的页收不到章节
		new BookCacheManager(activity).loadChapterFromCatalog(book, catalog, new ChapterListenerAdapter() {
			@Override
			public void onChapterLoaded(BookChapter loaded) {
				setChapter(loaded);
				// Advances pageCount - 1 pages past the page holding position; with pageCount 2
				// the board shows the page after it. The loop stops early at the chapter's last
				// page.
				for (int i = 1; i < pageCount; i++) {
					if (!nextPage()) {
						break;
					}
				}
				if (pageBoard != null) {
					pageBoard.onThemeChanged(false);
				}
			}
		});
	}

	/**
	 * 换上新章节并排版，停在当前 position 所在页
	 */
	public void setChapter(BookChapter chapter) {
		this.chapter = chapter;
		String content = chapter == null ? null : chapter.getChaptercontent();
		text = content == null ? "" : content;
		// layout resets pageIndex to 0, so findPage must run afterwards to return to position.
		layout();
		pageIndex = findPage(position);
	}

	public void setSpacing(float lineSpacing, float paragraphSpacing) {
		this.lineSpacing = lineSpacing;
		this.paragraphSpacing = paragraphSpacing;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * 字号、间距或尺寸改变后重新排版，保持当前页的起始字符在新页上
	 */
	public void relayout() {
		// The start is read before layout, which clears pageIndex and rewrites the line arrays. A
		// page that began at offset 500 becomes whichever new page contains offset 500.
		int start = getPageStart();
		layout();
		position = start;
		pageIndex = findPage(start);
	}

	/**
	 * 开始遍历当前页的行
	 */
	public void rewind() {
		cursor = lineCount == 0 ? 0 : pageLines[pageIndex];
	}

	/**
	 * 把下一行的文字追加到 out。返回 0 表示本页已无行，否则为 LINE 加上 LINE_JUSTIFY 或 LINE_PARAGRAPH_END。
	 */
	public int nextLine(StringBuilder out) {
		// pageEndLine is exclusive, so the cursor stops at the next page's first line.
		if (lineCount == 0 || cursor >= pageEndLine(pageIndex)) {
			return 0;
		}
		int start = lineStarts[cursor];
		int end = lineEnds[cursor];
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			// Carriage returns inside a line are measured during layout but are not copied to the
			// output.
			if (c != '\r') {
				out.append(c);
			}
		}
		int flags = lineFlags[cursor];
		cursor++;
		return flags;
	}

	/**
	 * 行高（不含行距）
	 */
	public float getLineHeight() {
		if (paint == null) {
			return 0.0f;
		}
		float height = paint.getFontSpacing();
		// Falls back to the text size when the font spacing is not positive.
		return height > 0 ? height : paint.getTextSize();
	}

	public float getLineSpacing() {
		return lineSpacing;
	}

	public float getParagraphSpacing() {
		return paragraphSpacing;
	}

	public int getPageStart() {
		if (chapter == null || lineCount == 0) {
			return position;
		}
		return lineStarts[pageLines[pageIndex]];
	}

	public int getPageEnd() {
		if (chapter == null) {
			return position;
		}
		// A loaded chapter with no lines (empty or whitespace-only text, or no paint or width)
		// reports the whole text as consumed.
		if (lineCount == 0) {
			return text.length();
		}
		return lineEnds[pageEndLine(pageIndex) - 1];
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	public boolean hasNextPage() {
		return pageIndex + 1 < pageCount;
	}

	public boolean hasPrevPage() {
		return pageIndex > 0;
	}

	public boolean nextPage() {
		if (!hasNextPage()) {
			return false;
		}
		pageIndex++;
		// position follows the page start, so a later setChapter lands back on this page.
		position = getPageStart();
		return true;
	}

	public boolean prevPage() {
		if (!hasPrevPage()) {
			return false;
		}
		pageIndex--;
		position = getPageStart();
		return true;
	}

	/**
	 * 翻到第 index 页（越界时取首页或末页）
	 */
	public void gotoPage(int index) {
		// pageCount is at least 1, so the clamped index is always a valid page.
		if (index < 0) {
			index = 0;
		}
		if (index >= pageCount) {
			index = pageCount - 1;
		}
		pageIndex = index;
		position = getPageStart();
	}

	/**
	 * 取当前阅读书的当前章节的原网页地址（章节目录里的 Source），没有时为 ""；在主线程回调。
	 */
	public void loadOtherSourceSite(final GetOtherSourceSiteListener listener) {
		ReadingBookData data = ReadingBookData.getInstance();
		BookCatalog current = data.getCatalog();
		// The chapter id comes from the current catalog, or else the book's first chapter id.
		String chapterId = current == null ? null : current.getId();
		if (chapterId == null && data.getBookDesc() != null) {
			chapterId = data.getBookDesc().getFirstchapterid();
		}
		BookCatalog found = null;
		ArrayList<BookCatalog> catalogs = data.getCatalogs();
		if (catalogs != null) {
			for (BookCatalog catalog : catalogs) {
				if (catalog.getId() != null && catalog.getId().equals(chapterId)) {
					found = catalog;
					break;
				}
			}
			// Falls back to the first catalog only when there is no id at all; an id that matches
			// nothing falls back to current instead.
			if (found == null && chapterId == null && catalogs.size() > 0) {
				found = catalogs.get(0);
			}
		}
		if (found == null) {
			found = current;
		}
		final String url = (found == null || found.getSource() == null) ? "" : found.getSource().trim();
		// Always posts to the main looper, even when called on it, so the listener runs after this
		// method returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onOtherSourceSite(url);
				}
			}
		});
	}

	// ---------------------------------------------------------------- 排版

	private int pageEndLine(int page) {
		// Exclusive end line: the next page's first line, or lineCount for the last page.
		return page + 1 < pageCount ? pageLines[page + 1] : lineCount;
	}

	/**
	 * Returns the last page whose first character is at or before offset. With page starts 0, 300
	 * and 620, offset 450 gives page 1. Offsets past the end give the last page, and page 0 is
	 * taken whatever its start.
	 */
	private int findPage(int offset) {
		int page = 0;
		for (int i = 1; i < pageCount; i++) {
			if (lineStarts[pageLines[i]] <= offset) {
				page = i;
			} else {
				break;
			}
		}
		return page;
	}

	private void layout() {
		lineCount = 0;
		pageCount = 1;
		pageIndex = 0;
		cursor = 0;
		// Without a paint or a positive width no lines are made, and pageCount stays 1.
		if (paint == null || width <= 0) {
			return;
		}
		int length = text.length();
		int p = 0;
		while (p < length) {
			// The newline is in no line, and p = end + 1 skips it; a trailing '\n' ends the loop
			// because p then equals length.
			int end = text.indexOf('\n', p);
			if (end < 0) {
				end = length;
			}
			layoutParagraph(p, end);
			p = end + 1;
		}
		paginate();
	}

	/**
	 * 折一个段落 [start, end)：中文逐字折行，英文单词尽量不拆开
	 */
	private void layoutParagraph(int start, int end) {
		// 段尾的 \r 与空白不参与排版，全空白的段落跳过
		while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		if (end <= start) {
			return;
		}
		// widths is indexed relative to start.
		int count = end - start;
		if (widths.length < count) {
			widths = new float[count];
		}
		paint.getTextWidths(text, start, end, widths);
		int lineStart = start;
		float lineWidth = 0.0f;
		int i = start;
		while (i < end) {
			float w = widths[i - start];
			// The i > lineStart test keeps at least one character on each line, even one wider
			// than width, so the loop always advances.
			if (lineWidth + w > width && i > lineStart) {
				int breakAt = i;
				// 在英文单词中间时退到单词前的空格处
				if (isWordChar(text.charAt(i)) && isWordChar(text.charAt(i - 1))) {
					int j = i - 1;
					// Scans back over the word. For "hello world" with an overflow at 'r', j stops
					// on the space, breakAt becomes the 'w', and the space ends the first line. A
					// word that fills the whole line is split where it overflows.
					while (j > lineStart && isWordChar(text.charAt(j))) {
						j--;
					}
					if (j > lineStart && text.charAt(j) == ' ') {
						breakAt = j + 1;
					}
				} else if (CLOSING_PUNCTUATION.indexOf(text.charAt(i)) >= 0 && i - 1 > lineStart) {
					// 标点不放在行首：带上前一个字一起换到下一行
					breakAt = i - 1;
				}
				// Only lines broken inside a paragraph are justified; the last line gets
				// LINE_PARAGRAPH_END instead.
				addLine(lineStart, breakAt, LINE | LINE_JUSTIFY);
				// 折在空格处时空格不放到下一行行首
				lineStart = text.charAt(breakAt) == ' ' ? breakAt + 1 : breakAt;
				lineWidth = 0.0f;
				// Characters carried to the new line are measured again from width 0.
				i = lineStart;
				continue;
			}
			lineWidth += w;
			i++;
		}
		addLine(lineStart, end, LINE | LINE_PARAGRAPH_END);
	}

	private static boolean isWordChar(char c) {
		// Only ASCII letters and digits count, so CJK text may break after any character.
		return c < 128 && Character.isLetterOrDigit(c);
	}

	private void addLine(int start, int end, int flags) {
		if (lineCount == lineStarts.length) {
			// The arrays start at 256 entries, so doubling never yields 0.
			int size = lineCount * 2;
			lineStarts = grow(lineStarts, size);
			lineEnds = grow(lineEnds, size);
			lineFlags = grow(lineFlags, size);
		}
		lineStarts[lineCount] = start;
		lineEnds[lineCount] = end;
		lineFlags[lineCount] = flags;
		lineCount++;
	}

	/**
	 * 每页从 y=0 起放行，放不下一整行时换页；每行之后加行距，段尾加段距
	 */
	private void paginate() {
		float lineHeight = getLineHeight();
		float y = 0.0f;
		int linesOnPage = 0;
		pageCount = 0;
		for (int i = 0; i < lineCount; i++) {
			// The first line always opens a page, even one taller than height. The spacing after
			// each line counts toward the fit: with height 100, line height 30 and line spacing 5,
			// y is 35 and then 70, the third line fits (70 + 30 = 100), and the fourth starts a
			// new page.
			if (linesOnPage == 0 || y + lineHeight > height) {
				if (pageCount == pageLines.length) {
					pageLines = grow(pageLines, pageCount * 2);
				}
				pageLines[pageCount++] = i;
				y = 0.0f;
				linesOnPage = 0;
			}
			linesOnPage++;
			y += lineHeight;
			y += (lineFlags[i] & LINE_PARAGRAPH_END) > 0 ? paragraphSpacing : lineSpacing;
		}
		if (pageCount == 0) {
			pageCount = 1;
			pageLines[0] = 0;
		}
	}

	private static int[] grow(int[] array, int size) {
		int[] bigger = new int[size];
		System.arraycopy(array, 0, bigger, 0, array.length);
		return bigger;
	}

	/**
	 * 原网页地址回调
	 */
	public interface GetOtherSourceSiteListener {
		void onOtherSourceSite(String url);
	}
}
