/*
 * Shows a disclaimer page. initData reads its URL from SharedPreferences and loads it into a
 * LoadingWebView, which is created in code and added to the container from the layout. Tapping the
 * back row closes the screen.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.beldarix.application.EbookApplication;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.LoadingWebView;

/**
 * 阅读类免责声明
 *
 */
public class MianZeActivity extends BaseOtherActivity{

	private ImageView backView;
	private RelativeLayout container;
	private LinearLayout backLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOptionEnabled(false);
		EbookApplication.getInstance();
		EbookApplication.onAppStart(MianZeActivity.this);
		setListeners();
	}
	
	@Override
	protected int getLayoutId() {
		return ResourceUtil.getLayoutId(MianZeActivity.this, "ebook_mianze");
	}

	@Override
	public void initViews() {
		backView = (ImageView) findViewById(ResourceUtil.getIdResId(MianZeActivity.this, "iv_back"));
		backLayout = (LinearLayout) findViewById(ResourceUtil.getIdResId(MianZeActivity.this, "ll_back"));
		container = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "rl_container"));
	}

	@Override
	public void initData() {
		String url = SharedPreferencesUtils.getMianzeUrl(MianZeActivity.this);
		// The web view is added to container, so initViews must have assigned container before
		// initData runs. The spinner progress style is set before loading starts.
		LoadingWebView loadingWebView = new LoadingWebView(MianZeActivity.this);
		container.addView(loadingWebView);
		loadingWebView.setProgressStyle(LoadingWebView.STYLE_SPINNER);
		loadingWebView.loadUrl(url);
	}
	
	private void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MianZeActivity.this.finish();
			}
		});
	}
}
