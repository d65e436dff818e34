/*
 * Runs the launch splash screen, then opens EBookActivity. A saved setting chooses between a
 * splash ad shown in adsLayout and the app's own image, and a failed ad falls back to the own
 * image. The own splash is driven by a Timer that posts a rising count to uiHandler every 125 ms.
 * At count 24 the skip label appears, and at 48 the screen moves on unless the user skipped first.
 * Meanwhile login runs, and on success the top menu and the recommended books are fetched and
 * stored.
 */
package com.beldarix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.TopMenu;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpManager;
import com.beldarix.manager.login;
import com.beldarix.utils.PermissionHelper;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.view.AdsToWelcomePage;
import com.beldarix.view.IvWelcomeView;
import com.beldarix.view.JumpOverTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import xa.qwe.xz.AdManager;

/**
 * 启动闪屏页
 *
 */
public class WelcomeActivity extends Activity implements login.ILoginListener, AdsToWelcomePage.adLaunchFailListener {
	private WelcomeActivity activity;
	private HttpManager httpManager;
	private EBookHelper bookDatabase;
	/** 闪屏计时*/
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Shared by the timer thread, which increments it, and uiHandler, which receives each value as
	 * msg.what.
	 */
	private int tickCount = 0;
	private JumpOverTextView jumpOverText;
	/**
	 * Set by the first jumpToMain, so EBookActivity starts only once even if the skip tap and the
	 * 48th tick both arrive.
	 */
	private boolean navigated = false; // 导航至书城页面标志
	/**
	 * Guards onLaunchFailed, so a repeated failure callback does not start a second timer.
	 */
	private boolean welcomeStarted = false; // 自定义闪屏开启标志
	private RelativeLayout adsLayout;
	// 权限安全适配器
	private PermissionHelper permissionHelper;
	private IvWelcomeView welcomeImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		AdManager.a(this).a("YOUR_APP_ID", "YOUR_APP_SECRET", false, true);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		EbookApplication.getInstance();
		EbookApplication.onAppStart(activity);
		StatisticUtil.setSendStrategy(activity);
		initServices();
		setContentView(ResourceUtil.getLayoutId(this, "book_welcome"));
		findViews();
		// setupJumpOver hides the skip label; chooseLaunchMode then decides which splash to show.
		setupJumpOver();
		login.getInstance().init(activity);
		// 选择开屏广告 or 自定义闪屏
		chooseLaunchMode();
	}

	private void initServices() {
		EbookApplication.getInstance();
		EbookApplication.onAppStart(activity);

		httpManager = new HttpManager(activity);
		bookDatabase = new EBookHelper(activity);

		// This activity receives the login result, and the fail count is reset to 0 on every
		// launch.
		login.getInstance().setListener(activity);
		login.getInstance().setFailCount(0);

	}


	@Override
	public void onSuccess() {
		loadTopMenu();
		loadRecommend();
	}

	@Override
	public void onFailure() {
		// A failed login is started again with another init call.
		login.getInstance().init(activity);
	}


	private void findViews() {
		welcomeImage = (IvWelcomeView) findViewById(ResourceUtil.getIdResId(this, "iv_welcome"));
		jumpOverText = (JumpOverTextView) findViewById(ResourceUtil.getIdResId(this, "tv_jump_over"));
		adsLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "adsRl"));
	}

	/*
	 * 点击跳过闪屏页事件
	 */
	private void setupJumpOver() {
		jumpOverText.setVisibility(View.GONE);
		jumpOverText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String jumpOver = activity.getResources().getString(ResourceUtil.getStringId(activity, "click_jump_over_ad"));
				StatisticUtil.sendEvent(activity, StatisticUtil.launchAdClickJump, jumpOver);
				jumpToMain(); // 跳转
				SharedPreferencesUtils.setFirstClickProBarTime(WelcomeActivity.this, System.currentTimeMillis());
			}
		});
	}

	@SuppressLint ("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The first tick runs at 0 ms with count 1, so count n arrives after (n - 1) × 125 ms.
			// Count 24 comes at 2875 ms and count 48 at 5875 ms; all other counts are ignored.
			if (msg.what == 24) {
				jumpOverText.setVisibility(View.VISIBLE);
			}
			if (msg.what == 48) {
				jumpToMain();
			}
		}
	};

	// 开启定时器
	private void startTimer() {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				uiHandler.sendEmptyMessage(++tickCount);
			}
		};
		// 每隔125毫秒发送一次计数
		timer.schedule(timerTask, 0, 125);
	}

	/**
	 * 跳转至书城
	 */
	private void jumpToMain() {
		// The timer is cancelled first so no later tick calls this again. finish runs even when
		// navigated was already true.
		cancelTimer();
		if (!navigated) {
			navigated = true;
			Intent main = new Intent();
			
			  main.setClass(WelcomeActivity.this, EBookActivity.class);
		      startActivity(main);
		     
		}
		finish();
	}

	/**
	 * 释放定时器
	 */
	private void cancelTimer() {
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
	 * 显示自定义闪屏
	 */
	private void showOwnWelcome() {
		adsLayout.setVisibility(View.GONE);
		welcomeImage.setVisibility(View.VISIBLE);
		jumpOverText.setVisibility(View.GONE); // 3秒后（第24次计时）才显示跳过
		
		// A blank stored address leaves the image empty; a failed load shows the transparent
		// drawable.
		String advertisement = SharedPreferencesUtils.getAdvertisement(this);
		/**
		 * 加载图片
		 */
		if (advertisement.trim().length() > 0) {
			try {
				Picasso.with(activity).load(advertisement)
							   .placeholder(ResourceUtil.getDrawableId(this, "transparent_background"))
							   .error(ResourceUtil.getDrawableId(this, "transparent_background"))
							   .into(welcomeImage);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	// 更新菜单栏
	public void loadTopMenu() {
		httpManager.loadTopMenu(new HttpListener.getBookCityTopMenuListener() {
			@Override
			public void onResult(ArrayList<TopMenu> menus) {
				// A null or empty result keeps the menus saved earlier.
				if (menus != null && menus.size() > 0) {
					SharedPreferencesUtils.saveMenus(activity, menus, "MENU_TYPE");
				}
			}
		}, "MENU_TYPE");
	}

	private void loadRecommend() {
		httpManager.loadRecommend(new HttpListener.getRecommendListener() {
			@Override
			public void onResult(ArrayList<BookDesc> books) {
				if (books != null && books.size() > 0) {
					saveRecommendBooks(books);
				}
			}
		});
	}

	private void saveRecommendBooks(ArrayList<BookDesc> books) {
		// The table is cleared and then refilled, so it holds only the latest list; empty
		// responses never reach here, which keeps the old rows.
		bookDatabase.clearRecommend();
		for (int i = 0; i < books.size(); i++) {
			BookDesc book = books.get(i);
			// Each stored book is marked with isdelete "0".
			book.setIsdelete("0");
			bookDatabase.addRecommend(book);
		}
	}


	/**
	 * 推广模式(开屏 or 自定义)
	 */
	private void chooseLaunchMode() {
		// Any value other than own, null included, picks the ad splash, since equals is called on
		// the literal.
		if (!"own".equals(SharedPreferencesUtils.getActive(this))) {
			adsLayout.setVisibility(View.VISIBLE);
			welcomeImage.setVisibility(View.GONE);
			jumpOverText.setVisibility(View.GONE);
			loadAds(); // 加载广告闪屏
		} else {
			// In own mode the timer starts here directly; only onLaunchFailed sets welcomeStarted.
			startTimer();
			showOwnWelcome();
		}
	}

	/**
	 * 加载开屏广告
	 */
	private void loadAds() {
		// 6.0权限问题
		permissionHelper = new PermissionHelper(this);
		// The listener is set before showSplash, so a failure reported by it reaches
		// onLaunchFailed.
		AdsToWelcomePage.getInstance().setLaunchFailListener(this); // 开屏页加载失败回调
		AdsToWelcomePage.getInstance().showSplash(permissionHelper,
                this,
                adsLayout,
                "welcome_ads");  
		
	}

	@Override
	public void onLaunchFailed() {
		if (!welcomeStarted) {
			welcomeStarted = true;
			startTimer();
			showOwnWelcome();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results go to the helper that loadAds created and passed to the ad splash.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults); // 把申请权限的回调结果交给Helper去处理
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		permissionHelper.onActivityResult(requestCode, resultCode, data);
	}

	// 屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so it cannot close the splash; all other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 销毁广告
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here stops the ticks once the activity is gone, so no late count 48 calls
		// jumpToMain.
		cancelTimer(); // 销毁后不再计时跳转
		AdsToWelcomePage.getInstance().releaseSpot(this);
	}
}
