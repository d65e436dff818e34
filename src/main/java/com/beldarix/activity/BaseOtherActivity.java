/*
 * Base for screens that close with a left-edge swipe: onCreate sets the layout from getLayoutId,
 * wraps the activity in a SwipeBackLayout, then calls initViews and initData in that order, so
 * subclasses can find their views inside initViews and load data after.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.swipeback.view.SwipeBackLayout;

/**
 * 可以从左边缘滑动关闭的页面基类：
 * onCreate 中依次设置布局、initViews()、initData()，子类无需再调用
 */
public abstract class BaseOtherActivity extends Activity {

	protected Activity activity;
	protected Context context;
	private SwipeBackLayout swipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		context = this;
		setContentView(getLayoutId());
		swipeBackLayout = new SwipeBackLayout(this);
		swipeBackLayout.attachToActivity(this);
		initViews();
		initData();
	}

	/** 页面布局 */
	protected abstract int getLayoutId();

	/** 初始化控件 */
	public void initViews() {
	}

	/** 初始化数据 */
	public void initData() {
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return swipeBackLayout;
	}

	/** 是否允许滑动返回 */
	protected void setOptionEnabled(boolean enabled) {
		// Valid only after onCreate; before it swipeBackLayout is still null.
		swipeBackLayout.setEnableGesture(enabled);
	}
}
