/*
 * Shows the stored app-download URL in a web view. The back icon closes this screen and starts
 * EBookActivity instead of simply returning.
 */
package com.beldarix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.view.LoadingWebView;

public class AppDownloadActivity extends BaseOtherActivity {

	private ImageView backButton;
	private RelativeLayout container;

	@Override
	protected int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "app_download_activity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs backButton, which initViews must already have set when super.onCreate returns.
		initListeners();
	}

	@Override
	public void initViews() {
		backButton = (ImageView) findViewById(ResourceUtil.getId(this, "back"));
		container = (RelativeLayout) findViewById(ResourceUtil.getId(this, "rl_container"));
	}

	@Override
	public void initData() {
		String webUrl = SharedPreferencesUtils.getAppDownloadUrl(this);
		LoadingWebView loadingWebView = new LoadingWebView(this);
		container.addView(loadingWebView);
		loadingWebView.setProgressStyle(LoadingWebView.STYLE_SPINNER);
		// The URL is loaded as stored, with no parameters added.
		loadingWebView.loadUrl(webUrl);
	}

	private void initListeners(){
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() only marks this activity to close, so the following startActivity still
				// runs and the new screen opens in its place.
				AppDownloadActivity.this.finish();
				Intent mIntent = new Intent();
				mIntent.setClass(AppDownloadActivity.this, EBookActivity.class);
				startActivity(mIntent);
			}
		});
	}

}
