/*
 * Base for plain activities: onCreate only stores the activity as context, and the three init
 * hooks are empty, so a subclass runs none of them unless it calls them itself.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.beldarix.view.MyToast;

/**
 * Activity基类：子类自己决定何时调用initViews/loadFonts/initListeners
 */
public class BaseActivity extends Activity {

	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	/** 初始化控件 */
	protected void initViews() {
	}

	/** 加载字体 */
	protected void loadFonts() {
	}

	/** 设置监听 */
	protected void initListeners() {
	}

	/** 提示信息 */
	public void showMessage(String msg) {
		MyToast.showToast(this, msg);
	}
}
