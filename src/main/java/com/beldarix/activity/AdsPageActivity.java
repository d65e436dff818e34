/*
 * Splash screen that either shows the app's own welcome image or hands a layout to
 * AdsToWelcomePage for a third-party splash ad, chosen by a stored mode string. The own-image path
 * is also used when the ad reports failure. It starts a Timer that posts a rising tick count every
 * 125 ms to the main-thread handler: tick 24 reveals the skip control and tick 48 closes the
 * screen. Tapping skip logs an event and closes early, and both exits cancel the timer first.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldarix.utils.LogUtil;
import com.beldarix.utils.PermissionHelper;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.AdsToWelcomePage;
import com.beldarix.view.JumpOverTextView;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class AdsPageActivity extends Activity implements AdsToWelcomePage.adLaunchFailListener {
	private ImageView     welcomeImage;
	private JumpOverTextView jumpOverView;
	private PermissionHelper permissionHelper;
	private RelativeLayout      adsLayout;

	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Incremented on the Timer thread and sent as the message code, so each tick value is posted
	 * once, in order.
	 */
	private int tickCount = 0;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// With a 0 ms start and a 125 ms period, tick n is posted at (n-1)*125 ms, so tick
				// 24 arrives at about 2875 ms.
				case 24:
					jumpOverView.setVisibility(View.VISIBLE);
					break;
			}
			switch (msg.what) {
				// Tick 48 arrives at about 5875 ms and ends the splash; the timer is cancelled
				// there, so no later ticks follow.
				case 48:
					finishAds();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "ads_page_activity"));
		initViews();
		decideLaunchMode();

	}

	private void initViews() {
		welcomeImage = (ImageView) findViewById(ResourceUtil.getId(this, "iv_welcome"));
		adsLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "adsRl"));
		jumpOverView = (JumpOverTextView) findViewById(ResourceUtil.getId(this, "tv_jump_over"));
		jumpOverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = getResources().getString(ResourceUtil.getStringId(AdsPageActivity.this, "click_jump_over_ad"));
				StatisticUtil.sendEvent(AdsPageActivity.this,StatisticUtil.launchAdClickJump,content);
				finishAds();
			}
		});
	}

	private void decideLaunchMode() {
		String adMode = SharedPreferencesUtils.getActive(this);
		// Any value other than "own", including null, goes to the ad path.
		if ("own".equals(adMode)) {
			showWelcomeImage();
			startCountdown();
		} else {
			adsLayout.setVisibility(View.VISIBLE);
			welcomeImage.setVisibility(View.GONE);
			jumpOverView.setVisibility(View.GONE);
			loadAds();
		}
	}

	private void loadAds(){
		//全屏显示
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//选择启动模式
		permissionHelper = new PermissionHelper(this);
		AdsToWelcomePage.getInstance().setLaunchFailListener(this);
		AdsToWelcomePage.getInstance().showSplash(permissionHelper, AdsPageActivity.this, adsLayout,"switch_bg_before_ads");
	}

	@Override
	public void onLaunchFailed() {
		LogUtil.logWithTag("book","=================adLunchFail");
		// An ad failure falls back to the same image-and-countdown path as the "own" mode.
		showWelcomeImage();
		startCountdown();
	}

	private void showWelcomeImage(){
		adsLayout.setVisibility(View.GONE);
		welcomeImage.setVisibility(View.VISIBLE);
		jumpOverView.setVisibility(View.GONE); // 3秒后（第24次计时）才显示跳过
		String imgUrl =  SharedPreferencesUtils.getAdvertisement(this);
		// An empty or blank URL skips loading, leaving the image empty while the countdown still
		// runs to close the screen.
		if (imgUrl.trim().length() > 0) {
		Picasso.with(this).load(imgUrl)
				.placeholder(ResourceUtil.getDrawableId(this,"transparent_background"))
				.error(ResourceUtil.getDrawableId(this,"transparent_background"))
				.into(welcomeImage);
		}
	}

	private void startCountdown(){
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(++tickCount);
			}
		};
		timer.schedule(timerTask, 0, 125);
	}

	private void finishAds(){
		stopTimer();
		finish();
	}

	private void stopTimer(){
		// The null checks let this run twice, for example when skip is tapped and tick 48 is
		// already queued, without failing.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults); // 把申请权限的回调结果交给Helper去处理
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		permissionHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is not passed on to the default handling, so it does not close the splash while the
		// countdown or ad runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
