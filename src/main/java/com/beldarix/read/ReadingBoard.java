/*
 * A custom View that draws the current page of a chapter, follows finger slides and plays
 * page-turn animations, using three view-sized RGB_565 bitmaps created in onSizeChanged. The
 * activity's PageFactory decides which page is current and calls onPageChanged after a turn; this
 * view then swaps backBitmap and frontBitmap, renders the new page and slides one bitmap over the
 * other with a Scroller that computeScroll advances. Gestures arrive as startSlide, then
 * setSlideDirection/slideBy, then finishSlide, and slideBy renders the neighbouring page into
 * slideBitmap only when needed. Changes to size, spacing or font all pass through
 * relayoutKeepingPage, so the Document re-paginates before the page is redrawn.
 */
package com.beldarix.read;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.ReadFontUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;

/**
 * 阅读页：画当前页（主题背景、用所选字体两端对齐的文字），带手指滑动和翻页动画。
 * 页面模型在 activity.getPageFactory()，排版在 Document。
 * The page is rendered into backBitmap; frontBitmap keeps the page before a turn for the
 * animation, slideBitmap the page a finger slide uncovers.
 */
public class ReadingBoard extends View {

	/** onPageChanged: 没有翻页动画 */
	public static final int TURN_NONE = -1;
	/** onPageChanged / setSlideDirection: 向前翻（下一页） */
	public static final int TURN_NEXT = 1;
	/** onPageChanged / setSlideDirection: 向后翻（上一页） */
	public static final int TURN_PREV = 0;

	/**
	 * This is the duration for a full view width; startAnimation scales it by the distance
	 * actually travelled.
	 */
	private static final int ANIMATION_TIME = 300;

	private ReadActivity activity;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int paddingLeft, paddingTop, paddingBottom, statusBarHeight;
	private int canvasWidth, readerHeight;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private ReadTheme theme;
	private Typeface typeface;
	private String fontName;
	private Document document;
	/**
	 * Scratch x/y pairs for drawPosText: 4096 floats hold 2048 characters, and renderPage draws
	 * any longer line unjustified.
	 */
	private float[] charPositions = new float[4096];
	private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

	/**
	 * A null backBitmap means the view has not been sized yet; redraw, slideBy and onPageChanged
	 * then skip all bitmap work.
	 */
	private Bitmap backBitmap, frontBitmap, slideBitmap;
	private Canvas bitmapCanvas = new Canvas();

	// 手指滑动
	private boolean sliding = false;
	private int slideDirection = TURN_NEXT;
	/**
	 * Negative when the page is dragged left toward the next page and positive when dragged right;
	 * slideBy clamps it to plus or minus the view width.
	 */
	private float slideOffset = 0.0f;
	// slideBitmap 里画的是哪一页：0 没有，1 下一页，-1 上一页
	private int slidePreview = 0;
	// 翻页前手指已拖动的距离，作为动画起点
	private float turnFromOffset = 0.0f;

	// 动画：bottomBitmap 在下不动，topBitmap 在 topX 处
	private Scroller scroller;
	private boolean animating = false;
	private Bitmap bottomBitmap, topBitmap;
	/**
	 * The x position of topBitmap's left edge, copied from the Scroller on each frame.
	 */
	private int topX = 0;

	public ReadingBoard(Context context) {
		super(context);
		init(context);
	}

	public ReadingBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReadingBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// context must be the ReadActivity
		activity = (ReadActivity) context;
		scroller = new Scroller(context);
		Resources res = getResources();
		statusBarHeight = res.getDimensionPixelSize(ResourceUtil.getDimenId(context, "reading_board_status_bar_height"));
		paddingLeft = res.getDimensionPixelSize(ResourceUtil.getDimenId(context, "reading_board_canvas_padding_left"));
		paddingTop = res.getDimensionPixelSize(ResourceUtil.getDimenId(context, "reading_board_canvas_padding_top"));
		paddingBottom = res.getDimensionPixelSize(ResourceUtil.getDimenId(context, "reading_board_canvas_padding_bottom"));
		shadowWidth = res.getDimensionPixelSize(ResourceUtil.getDimenId(context, "reading_board_page_shadow_width"));
		shadowDrawable = res.getDrawable(ResourceUtil.getDrawableId(context, "reading_board_page_shadow"));
		hintPaint.setTextSize(res.getDimension(ResourceUtil.getDimenId(context, "reading_board_hint_text_size")));
		hintPaint.setTextAlign(Paint.Align.CENTER);

		textPaint.setTextSize(EbookApplication.Cookies.getReadSettings().getTextSize());
		loadTypeface();

		// 先按屏幕算出文字区大小，布局完成后在 onSizeChanged 里按实际大小修正
		canvasWidth = UIHelper.getScreenWidth(context) - paddingLeft * 2;
		if (EbookApplication.Cookies.getUserSettings().isReadScreenFull()) {
			// Full-screen mode leaves the system status bar height in the text area. Both branches
			// reserve the board's own statusBarHeight strip.
			readerHeight = UIHelper.getScreenHeight(context) - paddingTop - paddingBottom - statusBarHeight;
		} else {
			readerHeight = UIHelper.getScreenHeight(context) - UIHelper.getStatusBarHeight(context)
					- paddingTop - paddingBottom - statusBarHeight;
		}
		// The Document receives this same textPaint instance; later size and typeface changes are
		// made on the paint and followed by document.relayout().
		document = new Document(activity,
				EbookApplication.Cookies.getReadSettings().getLineSpacing(),
				EbookApplication.Cookies.getReadSettings().getParagraphSpacing(),
				canvasWidth, readerHeight, textPaint);
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * 打开书的章节（null 为第一章）到 book.getPosition()
	 */
	public void setBook(BookDesc book, BookCatalog catalog) {
		if (book == null) {
			return;
		}
		// The theme is read again from the activity every time a book is opened.
		theme = activity.getCurrentTheme();
		// 从字体设置页回来时字体可能已换
		if (!sameFont()) {
			loadTypeface();
			document.relayout();
		}
		PageFactory factory = activity.getPageFactory();
		factory.setDocument(document);
		factory.open(book, catalog);
	}

	public void nextPage() {
		stopAnimation();
		// Any running animation is cancelled before the factory moves to another page.
		activity.getPageFactory().nextPage();
	}

	public void prevPage() {
		stopAnimation();
		activity.getPageFactory().prevPage();
	}

	public boolean hasNextPage() {
		return activity.getPageFactory().hasNextPage();
	}

	public boolean hasPrevPage() {
		return activity.getPageFactory().hasPrevPage();
	}

	public boolean isSliding() {
		return sliding;
	}

	/**
	 * 手指开始拖动页面；方向随后由 setSlideDirection/slideBy 给出
	 */
	public void startSlide() {
		// Cancels a running turn, and resetting slidePreview makes the first slideBy render a
		// fresh neighbour page.
		stopAnimation();
		sliding = true;
		slideOffset = 0.0f;
		slidePreview = 0;
	}

	/**
	 * 1 = 手指向左（下一页），0 = 向右（上一页）
	 */
	public void setSlideDirection(int direction) {
		slideDirection = direction;
	}

	/**
	 * 按 GestureDetector 的距离移动页面（dx > 0 为手指向左）
	 */
	public void slideBy(float dx) {
		if (!sliding) {
			return;
		}
		// dx is the GestureDetector scroll distance, so subtracting it makes the page follow the
		// finger: moving left by 30 px gives dx = 30 and an offset of -30.
		slideOffset -= dx;
		// A drag toward a page that does not exist is held at 0, so the page does not move at
		// either end of the book.
		if (slideOffset < 0 && !hasNextPage()) {
			slideOffset = 0;
		}
		if (slideOffset > 0 && !hasPrevPage()) {
			slideOffset = 0;
		}
		// Before layout getWidth() is 0, so the screen width serves as the limit instead.
		int width = getWidth() > 0 ? getWidth() : UIHelper.getScreenWidth(activity);
		if (slideOffset < -width) {
			slideOffset = -width;
		}
		if (slideOffset > width) {
			slideOffset = width;
		}
		// With the flip animation off, the offset is still tracked but nothing is redrawn during
		// the drag.
		if (isFlipAnimation() && backBitmap != null) {
			int preview = slideOffset < 0 ? 1 : (slideOffset > 0 ? -1 : 0);
			// A preview is rendered only when the drag changes side, not on every move. Returning
			// to 0 keeps the old preview because preview 0 is skipped.
			if (preview != 0 && preview != slidePreview) {
				renderPreview(preview);
				slidePreview = preview;
			}
			invalidate();
		}
	}

	/**
	 * 松手：最后的拖动方向与页面偏移同向时翻页，否则页面回位
	 */
	public void finishSlide(float velocity) {
		if (!sliding) {
			return;
		}
		sliding = false;
		int direction = slideDirection;
		// A non-zero fling velocity overrides the last scroll direction, and a negative velocity
		// (finger moving left) means the next page.
		if (velocity != 0) {
			direction = velocity < 0 ? TURN_NEXT : TURN_PREV;
		}
		float offset = slideOffset;
		slideOffset = 0.0f;
		// A page turns only when the final motion agrees with the offset. For example, dragging
		// left to -200 and then flicking right turns nothing, and the page springs back.
		boolean turnNext = offset < 0 && direction == TURN_NEXT;
		boolean turnPrev = offset > 0 && direction == TURN_PREV;
		PageFactory factory = activity.getPageFactory();
		if (turnNext || turnPrev) {
			// turnFromOffset is set only for the length of the factory call, so an onPageChanged
			// that runs inside that call starts its animation where the finger left the page.
			turnFromOffset = offset;
			if (turnNext) {
				factory.nextPage();
			} else {
				factory.prevPage();
			}
			turnFromOffset = 0.0f;
			// 要先加载相邻章节时页面先回位，章节到了再翻
			if (factory.isLoading() && offset != 0 && slidePreview != 0) {
				animateBack(offset);
			}
		} else if (offset != 0 && slidePreview != 0 && isFlipAnimation()) {
			animateBack(offset);
		} else {
			// Either nothing was dragged or no preview exists, so the static page is shown again.
			slidePreview = 0;
			invalidate();
		}
	}

	/**
	 * 字号加减 delta 档（每档 reading_board_text_size_step），保持当前阅读位置
	 */
	public void changeFontSize(int delta) {
		Resources res = getResources();
		int step = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_text_size_step"));
		int min = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_text_size_min"));
		int max = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_text_size_max"));
		// Example: a saved size of 40 with delta -1 and a step of 4 gives 36, which is then
		// clamped to the min..max range.
		int size = EbookApplication.Cookies.getReadSettings().getTextSize() + delta * step;
		if (size < min) {
			size = min;
		}
		if (size > max) {
			size = max;
		}
		setTextSize(size);
	}

	public void resetFontSize() {
		setTextSize(getResources().getDimensionPixelSize(
				ResourceUtil.getDimenId(activity, "reading_board_default_text_size")));
	}

	private void setTextSize(int size) {
		// The size is always saved, but re-pagination runs only when the paint's size actually
		// changes.
		EbookApplication.Cookies.getReadSettings().setTextSize(size);
		if (textPaint.getTextSize() != size) {
			textPaint.setTextSize(size);
			relayoutKeepingPage();
		}
	}

	/**
	 * 重新读取字号、行距、段距和字体后重排当前页（如行距改变后）
	 */
	public void refresh() {
		// Unlike setTextSize there is no equality check here, so relayout always runs and also
		// picks up changed spacing.
		textPaint.setTextSize(EbookApplication.Cookies.getReadSettings().getTextSize());
		if (!sameFont()) {
			loadTypeface();
		}
		relayoutKeepingPage();
	}

	/**
	 * 换主题；redraw 为 true 时立即重画当前页
	 */
	public void applyTheme(ReadTheme theme, boolean redraw) {
		this.theme = theme;
		if (redraw) {
			redraw();
		}
	}

	/**
	 * 页面模型变化（PageFactory 调用）：turn 为 TURN_NEXT/TURN_PREV 且开着翻页动画时播放翻页动画
	 */
	public void onPageChanged(int turn) {
		stopAnimation();
		// Falls back to a plain redraw when no turn is requested, the animation is off, or the
		// bitmaps have not been created yet.
		if (turn == TURN_NONE || !isFlipAnimation() || backBitmap == null) {
			slidePreview = 0;
			redraw();
			return;
		}
		// 翻页前的页面留在 frontBitmap 里做动画
		Bitmap old = frontBitmap;
		// The bitmaps are swapped, not copied: the old page's pixels become frontBitmap, and the
		// former front buffer is reused to render the new page.
		frontBitmap = backBitmap;
		backBitmap = old;
		renderCurrent();
		int width = getWidth();
		if (turn == TURN_NEXT) {
			// 旧页从手指处向左移出
			startAnimation(backBitmap, frontBitmap, (int) Math.min(turnFromOffset, 0), -width);
		} else {
			// 新页从左边移入
			int from = turnFromOffset > 0 ? (int) turnFromOffset - width : -width;
			startAnimation(frontBitmap, backBitmap, from, 0);
		}
		slidePreview = 0;
	}

	/**
	 * 重画当前页并更新状态栏
	 */
	public void redraw() {
		// Before layout there is no bitmap to render into, so only the status bar is updated;
		// onDraw creates the bitmaps and renders later.
		if (backBitmap != null) {
			renderCurrent();
		} else {
			updateStatusBar();
		}
		invalidate();
	}

	// ------------------------------------------------------------------ 绘制

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// The text area excludes the left padding on both sides, the top and bottom padding, and
		// the board's status strip.
		int width = w - paddingLeft * 2;
		int height = h - paddingTop - paddingBottom - statusBarHeight;
		// The document is re-paginated only when the text area really differs from the size the
		// constructor estimated.
		if (width != canvasWidth || height != readerHeight) {
			canvasWidth = width;
			readerHeight = height;
			document.setSize(canvasWidth, readerHeight);
			document.relayout();
		}
		// The animation is stopped before the bitmaps are recreated, so no layer still refers to
		// an old bitmap.
		stopAnimation();
		frontBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		backBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		slideBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		slidePreview = 0;
		renderCurrent();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (backBitmap == null) {
			if (getWidth() <= 0 || getHeight() <= 0) {
				return;
			}
			// onSizeChanged may not have run yet, so the bitmaps are created from the current size
			// here.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		}
		if (animating && bottomBitmap != null && topBitmap != null) {
			drawLayers(canvas, bottomBitmap, topBitmap, topX);
		} else if (sliding && slidePreview != 0 && slideOffset != 0) {
			// Dragging left draws the current page at slideOffset over the next page. Dragging
			// right slides the previous page in from the left, with its left edge at slideOffset -
			// width.
			if (slideOffset < 0) {
				drawLayers(canvas, slideBitmap, backBitmap, (int) slideOffset);
			} else {
				drawLayers(canvas, backBitmap, slideBitmap, (int) slideOffset - getWidth());
			}
		} else {
			canvas.drawBitmap(backBitmap, 0, 0, null);
		}
	}

	private void drawLayers(Canvas canvas, Bitmap bottom, Bitmap top, int x) {
		canvas.drawBitmap(bottom, 0, 0, null);
		canvas.drawBitmap(top, x, 0, null);
		// The shadow sits at the top layer's right edge, and only while that edge lies inside the
		// view; for example x = -300 on width 1080 puts it at 780.
		int edge = x + getWidth();
		if (edge > 0 && edge < getWidth() && shadowDrawable != null) {
			shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public void computeScroll() {
		if (!animating) {
			return;
		}
		// computeScrollOffset returns false once the duration has passed, which ends the animation
		// and clears the layer references.
		if (scroller.computeScrollOffset()) {
			topX = scroller.getCurrX();
			postInvalidate();
		} else {
			stopAnimation();
			invalidate();
		}
	}

	private void startAnimation(Bitmap bottom, Bitmap top, int fromX, int toX) {
		bottomBitmap = bottom;
		topBitmap = top;
		topX = fromX;
		animating = true;
		// Keeps the divisor at 1 or more before layout.
		int width = Math.max(getWidth(), 1);
		// Example: travelling 540 of 1080 px takes 150 ms. The result is floored at 1 ms.
		int duration = Math.max(ANIMATION_TIME * Math.abs(toX - fromX) / width, 1);
		scroller.startScroll(fromX, 0, toX - fromX, 0, duration);
		invalidate();
	}

	/**
	 * 松手未翻页：拖开的当前页回到原处
	 */
	private void animateBack(float offset) {
		if (offset < 0) {
			// After a left drag, the current page slides from offset back to 0 over the next-page
			// preview. After a right drag, the previous-page preview slides back out to -width.
			startAnimation(slideBitmap, backBitmap, (int) offset, 0);
		} else {
			startAnimation(backBitmap, slideBitmap, (int) offset - getWidth(), -getWidth());
		}
		slidePreview = 0;
	}

	private void stopAnimation() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		animating = false;
		bottomBitmap = null;
		topBitmap = null;
	}

	private void renderCurrent() {
		renderPage(backBitmap);
		updateStatusBar();
	}

	/**
	 * 把相邻页画进 slideBitmap（1 下一页，-1 上一页）；相邻页在另一章时只画背景
	 */
	private void renderPreview(int which) {
		PageFactory factory = activity.getPageFactory();
		// When the neighbour page lies in another chapter it cannot be drawn yet, so only the
		// background shows behind the dragged page.
		boolean inChapter = factory.getCurrentChapter() != null
				&& (which > 0 ? document.hasNextPage() : document.hasPrevPage());
		if (!inChapter) {
			drawBackground(slideBitmap);
			return;
		}
		int page = document.getPageIndex();
		// Moves the document to the neighbour page only while it is drawn, then restores the
		// current page index.
		document.gotoPage(page + which);
		renderPage(slideBitmap);
		document.gotoPage(page);
	}

	private Canvas drawBackground(Bitmap bitmap) {
		bitmapCanvas.setBitmap(bitmap);
		Rect rect = RectObjectPool.obtain();
		rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Drawing can happen before setBook has set a theme, so the theme is fetched here when it
		// is missing.
		if (theme == null) {
			theme = activity.getCurrentTheme();
		}
		Drawable background = theme.getBackgroundDrawable(activity);
		background.setBounds(rect);
		background.draw(bitmapCanvas);
		RectObjectPool.recycle(rect);
		return bitmapCanvas;
	}

	private void renderPage(Bitmap bitmap) {
		Canvas canvas = drawBackground(bitmap);
		PageFactory factory = activity.getPageFactory();
		if (factory.getCurrentChapter() == null) {
			// 章节还在加载，或加载失败
			hintPaint.setColor(theme.getTextColor());
			String hint = factory.isLoading() ? "reading_board_loading" : "chapter_load_fail";
			canvas.drawText(activity.getString(ResourceUtil.getStringId(activity, hint)),
					bitmap.getWidth() / 2, bitmap.getHeight() / 2, hintPaint);
			return;
		}
		textPaint.setColor(theme.getTextColor());
		textPaint.setTypeface(typeface);
		textPaint.getFontMetrics(fontMetrics);
		canvas.save();
		// 第一行的字顶对齐 paddingTop
		canvas.translate(paddingLeft, paddingTop - fontMetrics.ascent);
		// The loop ends when nextLine returns 0; any other value is read as bit flags.
		document.rewind();
		float y = 0.0f;
		float lineHeight = document.getLineHeight();
		StringBuilder builder = MiscUtils.getStringBuilder();
		builder.setLength(0);
		while (true) {
			int status = document.nextLine(builder);
			if (status == 0) {
				break;
			}
			// Justified drawing needs two floats per character, so a line longer than 2048
			// characters is drawn unjustified.
			if ((status & Document.LINE_JUSTIFY) > 0 && builder.length() * 2 <= charPositions.length) {
				LayoutUtil.justifyLine(builder, canvasWidth, textPaint, 0.0f, y, charPositions);
				canvas.drawPosText(builder.toString(), charPositions, textPaint);
			} else {
				canvas.drawText(builder, 0, builder.length(), 0.0f, y, textPaint);
			}
			builder.setLength(0);
			// Each line advances by one line height plus either the paragraph spacing or the line
			// spacing, chosen by LINE_PARAGRAPH_END.
			y += lineHeight;
			if ((status & Document.LINE_PARAGRAPH_END) > 0) {
				y += document.getParagraphSpacing();
			} else {
				y += document.getLineSpacing();
			}
		}
		canvas.restore();
	}

	private void updateStatusBar() {
		// Skipped while no chapter is loaded.
		if (activity.getStatusBar() != null && activity.getPageFactory().getCurrentChapter() != null) {
			activity.getStatusBar().update(document.getPageStart(), document.getPageEnd(), typeface);
		}
	}

	private void relayoutKeepingPage() {
		stopAnimation();
		// Spacing is read again because paragraph spacing depends on text size: line spacing +
		// text size / 2.
		document.setSpacing(EbookApplication.Cookies.getReadSettings().getLineSpacing(),
				EbookApplication.Cookies.getReadSettings().getParagraphSpacing());
		document.relayout();
		redraw();
	}

	private boolean isFlipAnimation() {
		// Read from the settings on every call, so changing the option takes effect at once.
		return EbookApplication.Cookies.getUserSettings().isReadAnim();
	}

	private void loadTypeface() {
		// Remembers which font file was loaded, so sameFont can tell when the choice has changed
		// elsewhere.
		fontName = SharedPreferencesUtils.getCheckFontfileName(activity);
		typeface = ReadFontUtils.getInstance().getTypeface(activity);
		textPaint.setTypeface(typeface);
	}

	private boolean sameFont() {
		String name = SharedPreferencesUtils.getCheckFontfileName(activity);
		// The comparison tolerates null, and two nulls count as the same font.
		return name == null ? fontName == null : name.equals(fontName);
	}
}
