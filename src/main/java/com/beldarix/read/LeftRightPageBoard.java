/*
 * Renders one page of the open chapter as text into offscreen bitmaps and draws it. init reads
 * padding and sizes from resources, works out the usable text area and builds the Document that
 * lays chapter text out, registering it with the activity. layoutPage points that Document at a
 * chapter and position; redraw paints the theme background and each line the Document yields into
 * the back bitmap, and onDraw shows the back bitmap. The bitmaps are made on the first onDraw at
 * the canvas size, and redraw does nothing before then.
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
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.beldarix.activity.ReadActivity;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.utils.MiscUtils;
import com.beldarix.utils.ReadFontUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.UIHelper;

public class LeftRightPageBoard extends View{

	private ReadActivity activity;
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int paddingLeft,paddingTop,paddingBottom,canvasWidth;
	private Drawable background;
	private NinePatchDrawable shadowDrawable;
	private int shadowWidth;
	private int statusBarHeight;
	private ReadTheme theme;
	private int readerHeight;
	private Document document;
	/**
	 * LayoutUtil.justifyLine fills it with x,y pairs for drawPosText, one pair per character of a
	 * justified line.
	 */
	private float[] charPositions = new float[4096];
	private Bitmap backBitmap,frontBitmap;
	private static float scaleFactor = 2;
	private Canvas canvas;
	private Typeface typeface;
	private Paint.FontMetrics fontMetrics;
	private int pageCount = 1;

	public LeftRightPageBoard(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		fontMetrics = new Paint.FontMetrics();
		init(context);
	}
	
	public LeftRightPageBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		fontMetrics = new Paint.FontMetrics();
		init(context);
	}

	public LeftRightPageBoard(Context context) {
		super(context);
		fontMetrics = new Paint.FontMetrics();
		init(context);
	}

	private void init(Context context) {
		
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		
		// The view must be created with a ReadActivity context, since it is cast directly.
		activity = (ReadActivity)context;
		Resources res = getResources();
		
		statusBarHeight = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_status_bar_height"));
		
		paddingLeft = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_canvas_padding_left"));
		paddingTop = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_canvas_padding_top"));
		paddingBottom = res.getDimensionPixelSize(ResourceUtil.getDimenId(activity, "reading_board_canvas_padding_bottom"));
		
		textPaint.setTextSize(EbookApplication.Cookies.getReadSettings().getTextSize());
		
		shadowWidth = (int)res.getDimension(ResourceUtil.getDimenId(activity, "reading_board_page_shadow_width"));
		shadowDrawable = (NinePatchDrawable)res.getDrawable(ResourceUtil.getDrawableId(activity, "reading_board_page_shadow"));
		
		// Example: a 1080 px screen with 40 px left padding gives a text width of 1000 px.
		canvasWidth = UIHelper.getScreenWidth(context) - paddingLeft * 2;
		computeReaderHeight();
		theme= activity.getThemes().get(EbookApplication.Cookies.getReadSettings().getThemeIndex());
		document = new Document((ReadActivity)context, 
								EbookApplication.Cookies.getReadSettings().getLineSpacing(),
								EbookApplication.Cookies.getReadSettings().getParagraphSpacing(),
								canvasWidth,
								readerHeight,
								textPaint);
		
		activity.setDocument(document);
	}
	
	// 第几页(从阅读位置起算，1为当前页)
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * Resets the shared Document before giving it this board and the stored position, so nothing
	 * from a previous chapter or page carries into openChapter.
	 */
	public Document layoutPage(BookDesc bookDesc, BookCatalog bookCatalog, LeftRightPageBoard mPageBoard) {
		
		document.reset();
		int chapterPosition = (int) bookDesc.getPosition();
		document.setPageBoard(mPageBoard);
		document.setPosition(chapterPosition);
		document.openChapter(bookDesc, bookCatalog,pageCount);
		return document;
	}
	
	private void computeReaderHeight(){
		if(EbookApplication.Cookies.getUserSettings().isReadScreenFull()){
			// Full-screen mode leaves out the system status bar height; the board's own status bar
			// height is subtracted in both cases.
			readerHeight = UIHelper.getScreenHeight(activity) - paddingTop - paddingBottom - statusBarHeight;
		}else{
			readerHeight = UIHelper.getScreenHeight(activity) - UIHelper.getStatusBarHeight(activity) - paddingTop - paddingBottom - statusBarHeight;
		}
	}
	
	/**
	 * The setting is saved even when unchanged; relayout runs only on a real change.
	 */
	public void setTextSize(int textSize){
		EbookApplication.Cookies.getReadSettings().setTextSize(textSize);
		if(textPaint.getTextSize() != textSize){
			textPaint.setTextSize(textSize);
			document.relayout();
		}
	}

	
	private void createBitmaps(int width, int height){
		frontBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		backBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		canvas = new Canvas();
		redraw();
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if(frontBitmap == null){
			createBitmaps(canvas.getWidth(), canvas.getHeight());
		}
		
		canvas.drawBitmap(backBitmap, 0, 0, null);
	}
	
	private void redraw(){
		
		if(activity.isFinishing()){
			return;
		}
		
		if(frontBitmap == null){
			return;
		}
		
		if(backBitmap == null){
			return;
		}
		
		textPaint.getFontMetrics(fontMetrics);
	
		// The back bitmap is copied into the front one first, so the front keeps the previous page
		// while the new one is painted into the back.
		canvas.setBitmap(frontBitmap);
		canvas.drawBitmap(backBitmap, 0, 0, null);
		
		canvas.setBitmap(backBitmap);
		Rect rect = RectObjectPool.obtain();
		getDrawingRect(rect);
		background = theme.getBackgroundDrawable(activity);
		background.setBounds(rect);
		background.draw(canvas);
		
		RectObjectPool.recycle(rect);

		textPaint.setColor(theme.getTextColor());
		
		typeface = ReadFontUtils.getInstance().getTypeface(activity);
		textPaint.setTypeface(typeface);
		
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Ascent is negative, so subtracting it puts the first baseline one ascent below
		// paddingTop and the glyph tops at paddingTop.
		canvas.translate(paddingLeft, paddingTop - fontMetrics.ascent);
		
		document.rewind();
		float y = 0.0f;
		float lineHeight = document.getLineHeight();
		StringBuilder builder = MiscUtils.getStringBuilder();
		while(true) {
			// Each line starts with a tab before the Document appends its text.
			builder.append("\t");
			int status = document.nextLine(builder);
			// status 0: no more lines on this page
			if (status == 0) {
				break;
			}
			
			boolean needAdjust  = (status & Document.LINE_JUSTIFY) > 0;
			if (needAdjust) {
				
				LayoutUtil.justifyLine(builder, canvasWidth, textPaint, 0.0f, y, charPositions);
				canvas.drawPosText(builder.toString(), charPositions, textPaint);
			} else {
				
				canvas.drawText(builder, 0, builder.length(), 0.0f, y, textPaint);
			}
			builder.delete(0, builder.length());
			// Example: line height 40, line spacing 8 and paragraph spacing 20 put the next
			// baseline 48 below, or 60 after a paragraph end.
			y += lineHeight;
			boolean paragraphEnd = (status & Document.LINE_PARAGRAPH_END) > 0;
			if (paragraphEnd) {
				y += EbookApplication.Cookies.getReadSettings().getParagraphSpacing();
			} else {
				y += EbookApplication.Cookies.getReadSettings().getLineSpacing();
			}
			
		}
		
		canvas.restore();
		
		// The status bar gets the page's start and end offsets and the typeface used.
		activity.getStatusBar().update(document.getPageStart(), document.getPageEnd(), typeface);
		activity.pageView.refresh();
	}
	
	
	/**
	 * Called after each redraw through activity.pageView, so the rendered page shows on screen.
	 */
	public void refresh(){
		invalidate();
	}

	public void onThemeChanged(boolean reverse){
		// Repaints the page into the back bitmap, then invalidates so onDraw shows it.
		redraw();
		
		invalidate();
	}
}
