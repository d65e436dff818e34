/*
 * Shows a web page filling the screen. The URL comes from the downurl extra of the starting intent
 * and loads in a LoadingWebView with a spinner; its client has the WVJB bridge enabled. The
 * request and onLoadError callbacks are empty, so bridge calls and load errors cause no action
 * here.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldarix.application.EbookApplication;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.WVJBWebViewClient;

/**
 * 升级提示界面
 * 
 */
public class UpdateApkActivity extends Activity implements WVJBWebViewClient.WVJBHandler {
	private UpdateApkActivity self;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		self = UpdateApkActivity.this;
		intent = getIntent();
		EbookApplication.getInstance();
		EbookApplication.onAppStart(this);
		// self and intent are set before super.onCreate; initWebView uses them only after it.
		super.onCreate(savedInstanceState);
		initWebView();
	}

	/**
	 * 初始化页面
	 */
	private void initWebView() {
		LoadingWebView loadingWebView = new LoadingWebView(self);
		loadingWebView.loadUrl(intent.getStringExtra("downurl"));
		loadingWebView.setProgressStyle(LoadingWebView.STYLE_SPINNER);
		WVJBWebViewClient wvjbWebViewClient = new WVJBWebViewClient(loadingWebView.getWebView(), self);
		wvjbWebViewClient.enableBridge();
		loadingWebView.setWebViewClient(wvjbWebViewClient);
		self.setContentView(loadingWebView);
	}

	@Override
	public void request(Object data, WVJBWebViewClient.WVJBResponseCallback jsCallback) {

	}

	@Override
	public void onLoadError() {

	}

}
