/*
 * Shows an about page in a web view. The base URL comes from stored preferences and is extended
 * with the app's version code and package name before loading. The back icon closes the screen.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldarix.application.EbookApplication;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.view.LoadingWebView;

public class AboutActivity extends BaseOtherActivity {

	private ImageView backButton;
	private RelativeLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EbookApplication.getInstance();
		// Runs after super.onCreate because it needs backButton, which initViews must already have
		// looked up.
		initListeners();
	}

	@Override
	protected int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "ebook_about");
	}

	@Override
	public void initViews() {
		backButton = (ImageView) findViewById(ResourceUtil.getId(this, "iv_back"));
		container = (RelativeLayout) findViewById(ResourceUtil.getId(this, "rl_container"));
	}

	@Override
	public void initData() {
		String url = SharedPreferencesUtils.getAboutPageUrl(this);
		LoadingWebView loadingWebView = new LoadingWebView(this);
		container.addView(loadingWebView);
		loadingWebView.setProgressStyle(LoadingWebView.STYLE_SPINNER);
		int ver = UpdateApkUtil.getVersionCode(activity);
		String pkgname = getPackageName();
		// With version code 12 and package a.b.c, this appends "?version=V12&package=a_b_c", since
		// dots become underscores.
		url  = url+"?version="+"V"+ver+"&package="+pkgname.replace(".", "_");
		loadingWebView.loadUrl(url);
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
