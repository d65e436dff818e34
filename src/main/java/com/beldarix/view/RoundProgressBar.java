/*
 * A custom View that draws a circular progress indicator, styled from RoundProgressBar attributes
 * looked up by name through ResourceUtil. onDraw draws in layers: a grey outer ring, a thin circle
 * in circleColor, a translucent black disc with optional "跳过" text, and the progress arc on top.
 * progress and max are read and written under the instance lock, and setProgress calls
 * postInvalidate, so progress can be set from a background thread. The colour, text and width
 * setters only store values, so their effect shows at the next redraw.
 */
package com.beldarix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beldarix.utils.ResourceUtil;

/**
 * 圆形进度条，中心可显示“跳过”文字。
 */
public class RoundProgressBar extends View {

	/**
	 * 圆环颜色
	 */
	private int circleColor;
	/**
	 * 进度条颜色
	 */
	private int circleProgressColor;
	/**
	 * 进度文字颜色
	 */
	private int textColor;
	/**
	 * 进度文字大小
	 */
	private float textSize;
	/**
	 * 进度条宽度
	 */
	private float roundWidth;
	/**
	 * 最大进度
	 */
	private int max;
	/**
	 * 当前进度
	 */
	private int progress;
	/**
	 * When false, onTouchEvent reports every event as not handled and skips View's own handling.
	 */
	private boolean touchEnabled = true;
	/**
	 * 是否显示“跳过”文字
	 */
	private boolean showSkip;
	/**
	 * 进度样式
	 */
	private int style;
	/**
	 * This Paint is shared by onDraw's inner circle and arc, while drawRing builds its own.
	 */
	private Paint paint = new Paint();

	public RoundProgressBar(final Context _context, final AttributeSet _attrs) {
		// The default style attribute is resolved by name at runtime.
		this(_context, _attrs, ResourceUtil.getAttrId(_context, "RoundProgressBarStyle"));
	}

	public RoundProgressBar(final Context _context, final AttributeSet _attrs, final int _defStyle) {
		super(_context, _attrs, _defStyle);

		// White is the fallback for each colour attribute the layout or style leaves unset.
		int defaultRoundColor = ContextCompat.getColor(_context, ResourceUtil.getColorId(_context, "white"));
		int defaultRoundProgressColor = ContextCompat.getColor(_context, ResourceUtil.getColorId(_context, "white"));
		int defaultTextColor = ContextCompat.getColor(_context, ResourceUtil.getColorId(_context, "white"));

		final float defaultTextSize = _context.getResources().getDimension(
				ResourceUtil.getDimenId(_context, "roundProgressBar_defaultfont"));
		final float defaultRoundWidth = _context.getResources().getDimension(
				ResourceUtil.getDimenId(_context, "roundProgressBar_defaultwidth"));

		// _defStyle is passed as the default style attribute; the array is recycled once every
		// value has been read.
		final TypedArray mTyparray = _context.obtainStyledAttributes(_attrs,
				ResourceUtil.getStyleableArray(_context, "RoundProgressBar"), _defStyle, 0);

		circleColor = mTyparray.getColor(
				ResourceUtil.getStyleableId(_context, "RoundProgressBar", "roundColor"), defaultRoundColor);
		circleProgressColor = mTyparray.getColor(
				ResourceUtil.getStyleableId(_context, "RoundProgressBar", "roundProgressColor"),
				defaultRoundProgressColor);
		textColor = mTyparray.getColor(ResourceUtil.getStyleableId(_context, "RoundProgressBar", "textColor"),
				defaultTextColor);
		textSize = mTyparray.getDimension(
				ResourceUtil.getStyleableId(_context, "RoundProgressBar", "textSize"),
				defaultTextSize);
		roundWidth = mTyparray.getDimension(
				ResourceUtil.getStyleableId(_context, "RoundProgressBar", "roundWidth"),
				defaultRoundWidth);
		// max, showSkip and style are not read from attributes; they start as 100, true and 0,
		// which means a stroked arc.
		max = 100;
		showSkip = true;
		style = 0;

		mTyparray.recycle();
	}

	@Override
	protected void onDraw(final Canvas _canvas) {
		super.onDraw(_canvas);

		// Half the width is used for both centre coordinates, so the drawing is laid out as if the
		// view were square.
		final int tempCenter = getWidth() / 2;

		// For example, width 200 and roundWidth 20 give centre 100 and an outer ring radius of 90,
		// stroked at width 10.
		drawRing(_canvas, tempCenter, (int) (tempCenter - roundWidth / 2), Color.parseColor("#D6D2D3"), false);

		// 内环的半径
		final int innerRadius = (int) (tempCenter - roundWidth / 2 - 5);
		paint.setColor(circleColor);
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(5); // 圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿
		_canvas.drawCircle(tempCenter, tempCenter, innerRadius, paint); // 画出圆环

		// 中心填充圆的半径
		final int fillRadius = (int) (tempCenter - roundWidth - 5);
		drawRing(_canvas, tempCenter, fillRadius, Color.parseColor("#D6D2D3"), true);

		// 设置进度的圆环颜色
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setColor(circleProgressColor);
		paint.setAntiAlias(true); // 消除锯齿

		// The bounds lie innerRadius + roundWidth/2 from the centre, which is 95 in the example,
		// so the arc sits on the outer grey ring.
		final RectF tempOval = new RectF(tempCenter - innerRadius - roundWidth / 2, tempCenter - innerRadius
				- roundWidth / 2, tempCenter + innerRadius + roundWidth / 2, tempCenter + innerRadius
				+ roundWidth / 2); // 用于定义的圆弧的形状和大小的界限
		// The sweep starts at 3 o'clock and uses integer maths: progress 25 of 100 gives 90
		// degrees, and a max of 0 gives none. Style 0 strokes an arc; style 1 fills a wedge and
		// draws nothing at zero progress.
		switch (style) {
		case 0:

			paint.setStyle(Paint.Style.STROKE);
			// 根据进度画圆弧
			_canvas.drawArc(tempOval, 0, max > 0 ? 360 * progress / max : 0, false, paint);

			break;
		case 1:

			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (0 != progress) {
				// 根据进度画圆弧
				_canvas.drawArc(tempOval, 0, max > 0 ? 360 * progress / max : 0, true, paint);

			}
			break;
		}
	}

	/**
	 * 绘制圆环，_center 为圆心坐标，_radius 为半径
	 */
	private void drawRing(final Canvas _canvas, final int _center, final int _radius, final int _color, final boolean _isFill) {
		// A new Paint is used so the shared paint's style and colour are left as onDraw set them.
		Paint tempPaint = new Paint();
		tempPaint.setAntiAlias(true);
		tempPaint.setFilterBitmap(true);
		tempPaint.setDither(true);
		tempPaint.setColor(_color);
		tempPaint.setStyle(Paint.Style.STROKE);

		// The filled variant replaces _color with black at alpha 120, so the passed colour only
		// shows in stroke mode.
		if (_isFill) {
			tempPaint.setColor(Color.parseColor("#000000"));
			tempPaint.setAlpha(120);
			tempPaint.setStyle(Paint.Style.FILL); // 设置实心
		}

		// The stroke width only matters in stroke mode; it is half of roundWidth.
		tempPaint.setStrokeWidth(roundWidth / 2); // 圆环的宽度
		_canvas.drawCircle(_center, _center, _radius, tempPaint); // 画出圆环

		if (_isFill) {
			tempPaint.setStrokeWidth(0);
			tempPaint.setColor(textColor);
			tempPaint.setTextSize(textSize);
			tempPaint.setTypeface(Typeface.DEFAULT_BOLD);
			int tempPercent = (int) (((float) progress / (float) max) * 100);
			// The text shows only with showSkip, style 0 and at least 1% done. Progress 0 of 100
			// hides it and 1 of 100 shows it; 0 of max 0 gives NaN, which casts to 0, so no text.
			if(this.showSkip && 0 != tempPercent && 0 == style)
			{
				String tempText = "跳过";
				final float tempTextWidth = tempPaint.measureText(tempText);
				// Adding half the text size to the baseline roughly centres the glyphs vertically.
				_canvas.drawText(tempText , _center - tempTextWidth / 2, _center+(textSize/2), tempPaint);
			}
		}
	}

	/**
	 * 设置是否处理触摸事件，为 false 时 onTouchEvent 直接返回 false
	 */
	public void setCanGetEvent(boolean _set) {
		this.touchEnabled = _set;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return touchEnabled ? super.onTouchEvent(event) : false;
	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(final int _max) {
		// Zero is accepted here; onDraw then draws no arc.
		if (_max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = _max;
	}

	/**
	 * 获取进度.需要同步
	 */
	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
	 */
	public synchronized void setProgress(int _progress) {
		// Negative values throw. Values above max are clamped, so 150 with max 100 becomes 100.
		// postInvalidate lets this run off the UI thread.
		if (_progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (_progress > max) {
			_progress = max;
		}
		if (_progress <= max) {
			this.progress = _progress;
			postInvalidate();
		}

	}

	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(final int _circleColor) {
		this.circleColor = _circleColor;
	}

	public int getCircleProgressColor() {
		return circleProgressColor;
	}

	public void setCircleProgressColor(final int _circleProgressColor) {
		this.circleProgressColor = _circleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(final int _textColor) {
		this.textColor = _textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(final float _textSize) {
		this.textSize = _textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(final float _roundWidth) {
		this.roundWidth = _roundWidth;
	}

}
