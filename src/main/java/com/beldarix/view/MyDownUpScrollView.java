/*
 * A vertical layout that stacks an inflated top view above an inflated content view and handles
 * its own touches. Dragging down makes the top view taller, and dragging up slides it up with a
 * negative top margin. Both offsets are damped, so the view moves less than the finger. On
 * release, a Timer thread lowers dragMoveY by 3 each tick and posts messages to the Handler, which
 * reapplies the height or margin until the offset reaches 0. Touch handling, the timer thread and
 * the two layout methods all share dragMoveY and the pullingDown, pullingUp and released flags.
 */
package com.beldarix.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.beldarix.utils.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MyDownUpScrollView extends LinearLayout implements View.OnTouchListener {

	public MyDownUpScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public MyDownUpScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MyDownUpScrollView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * 顶部View内容
	 */
	private View topView;
	/**
	 * 完整内容的View
	 */
	private View contentView;
	/**
	 * 屏幕宽，高
	 */
	private int screenWidth = 0;

	private int screenHeight = 0;
	/**
	 * 顶部View高
	 */
	private int topViewHeight = 500;

	private int offsetY = 0;
	/**
	 * 每次触摸屏幕时，手指放下时的Y轴坐标
	 */
	private float startY = 0;
	/**
	 * 每次移动时手指的Y轴坐标
	 */
	private float currentY;
	/**
	 * 坐标偏移量
	 */
	private float dragMoveY = 0;
	/**
	 * 调整顶部高度的消息
	 */
	private final int adjustHeightMsg = 0;
	/**
	 * 是否向下拉
	 */
	private boolean pullingDown = false;
	/**
	 * 是否向上推拉
	 */
	private boolean pullingUp = false;

	/**
	 * 定时器用于放开手指之后的自动回弹
	 */
	private Timer timer;

	private TimerTask timerTask;
	/**
	 * 释放开屏幕，立刻 置为 true 。停止拖动
	 */
	private boolean released = false;

	private final int mode = 1;

	/**
	 * The timer task runs on its own thread, so it only posts messages here. The Handler is bound
	 * to the thread that built the view, and the layout changes run there: what 0 (adjustHeightMsg)
	 * resizes the height and 1 shifts the margin.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case adjustHeightMsg:

				adjustTopHeight();
				break;

			case 1:
				adjustTopMargin();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 初始化屏幕尺寸并添加顶部和内容View
	 */
	private void initViews(Context context) {
		// Screen size is read first because setTopView derives the top view's height from
		// screenHeight, which would still be 0 otherwise.
		initScreenSize(context);
		setOrientation(VERTICAL);
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view_head = mInflater.inflate(ResourceUtil.getLayoutId(context, "layout_top_view"), null);
		View view_content = mInflater.inflate(ResourceUtil.getLayoutId(context, "layout_content_view"),
				null);
		setTopView(view_head);
		setContentView(view_content);
		this.setOnTouchListener(this);
	}
	/**
	 * 获取默认屏幕的宽高
	 * @param context
	 */
	private void initScreenSize(Context context) {

		// The context must be an Activity, because the display is read through its window manager;
		// any other Context fails the cast.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pullingDown = false;
			pullingUp = false;
			released = false;
			// Any settling animation still running is stopped, so the new drag starts from the
			// finger rather than a moving offset.
			stopSettleTimer();

			startY = event.getRawY();

			// Returning true on DOWN makes this view the target for the MOVE and UP events that
			// follow. Raw screen Y is used so the offset is not affected by the layout shifting
			// under the finger.
			return true;
		case MotionEvent.ACTION_MOVE:
			released = false;
			stopSettleTimer();
			currentY = event.getRawY();

			// Direction is judged against the DOWN position on every event, so one gesture can
			// switch between pulling and pushing; an equal Y changes nothing.
			if (currentY > startY) {

				pullingDown = true;
				pullingUp = false;
				dragMoveY = currentY - startY;
				adjustTopHeight();
			}

			if (currentY < startY) {
				pullingDown = false;
				pullingUp = true;

				dragMoveY = startY - currentY;
				adjustTopMargin();
			}
			break;
		case MotionEvent.ACTION_UP:
			released = true;
			if (pullingDown) {
				// The damped offset is stored, because after release the layout methods use
				// dragMoveY as it is. For example, startY 400 and currentY 600 give 200 -
				// 200/600*200 ≈ 133, so settling starts where the drag left the view.
				dragMoveY = dragMoveY - (dragMoveY / currentY) * dragMoveY;
			}
			if (pullingUp) {
				// For an upward drag, startY 600 and currentY 400 give 200 - 200/800*200 = 150.
				dragMoveY = dragMoveY - (dragMoveY / (startY + dragMoveY))
						* dragMoveY;
			}
			startSettleTimer();
			break;
		}
		return false;

	}

	/**
	 * 开启手指松开后自动回弹的动画定时器
	 */
	private synchronized void startSettleTimer() {
		// DOWN and MOVE both stop the previous timer, so only one is running when UP creates this
		// one.
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// This runs on the timer thread. It only changes dragMoveY and the flags and
				// leaves layout to the Handler.
				if (dragMoveY <= 0) {
					stopSettleTimer();
				} else {

					// Clamped, so an offset that is not a multiple of 3 still ends at exactly 0.
					dragMoveY = Math.max(dragMoveY - 3, 0);
					if (dragMoveY == 0) {
						// The last step lays the top view out at rest before the flags are cleared.
						if (pullingDown)
							handler.sendEmptyMessage(adjustHeightMsg);

						if (pullingUp)
							handler.sendEmptyMessage(1);

						pullingDown = false;
						pullingUp = false;
						stopSettleTimer();

					} else {

						if (pullingDown)
							handler.sendEmptyMessage(adjustHeightMsg);

						if (pullingUp)
							handler.sendEmptyMessage(1);
					}
				}
			}
		};
		// The task starts at once and repeats every 1 ms; at 3 px per tick, an offset of 150
		// settles in 50 ticks.
		timer.schedule(timerTask, 0, 1);
	}

	/**
	 * 停止自动回弹的定时器
	 */
	private synchronized void stopSettleTimer() {
		// Both references are cancelled and nulled, so calling this again, or before any start,
		// does nothing.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

	}

	/**
	 * 调整HeadView的高度，实现拉出隐藏
	 */
	public void adjustTopHeight() {
		// While dragging, the extra height is d - d/currentY*d, so the pull slows as it lengthens.
		float extraHeight = dragMoveY;
		if (!released) {
			extraHeight = dragMoveY - (dragMoveY / currentY) * dragMoveY;
		}

		// Fresh params are used, so the height becomes topViewHeight plus the extra, and any top
		// margin goes back to 0.
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, (int) extraHeight + topViewHeight);
		topView.setLayoutParams(lp);
	}

	/**
	 * 调整HeadView的上边距，实现向上推出
	 */
	public void adjustTopMargin() {
		float offset = dragMoveY;

		if (!released) {
			// The push is damped the same way, by d/(startY + d).
			offset = dragMoveY - (dragMoveY / (startY + dragMoveY)) * dragMoveY;
		}

		// The existing params are reused, so only the margin changes and the current height stays;
		// a negative margin slides the view up by offset.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topView.getLayoutParams();
		lp.topMargin = -(int) offset;
		topView.setLayoutParams(lp);
	}

	/**
	 * 添加头部View
	 */
	public void setTopView(View topView) {
		this.topView = topView;
		// For example, a 1920 px screen gives a resting height of 685 px.
		this.topViewHeight = (int)((float)screenHeight / 2.8);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, topViewHeight);
		this.topView.setLayoutParams(lp);
		this.addView(this.topView);
	}
	public void setContentView(View contentView) {
		this.contentView = contentView;
		this.addView(contentView);
	}

}
