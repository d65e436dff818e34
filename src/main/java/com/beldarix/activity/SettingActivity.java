/*
 * Builds the reader settings screen and wires each row either to open another screen or to act in
 * place. Views are looked up by name through ResourceUtil, so the layout and ids are resolved at
 * run time. The night mode label is read from SharedPreferencesUtils in onCreate and again in
 * onResume, so a change made in NightModeActivity shows on return. The cache row measures the
 * cache before asking for confirmation, and the toggle writes the screen status preference on
 * every change.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beldarix.application.EbookApplication;
import com.beldarix.utils.ClearFileManager;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

/**
 * 阅读器设置
 * 
 */

public class SettingActivity extends Activity {
	private ImageView backButton;

	/**
	 * Rows found under the ids layout1 to layout5 in initViews; each one gets its click handler in
	 * initViews or initListeners.
	 */
	private RelativeLayout clearCacheLayout, nightModeLayout, aboutLayout,fontLayout,disclaimerLayout;

	private TextView nightModeText;
	private String cacheSize;
	
	private ToggleButton toggleButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EbookApplication.getInstance();
		EbookApplication.onAppStart(this);

		setContentView(ResourceUtil.getLayoutId(this, "ebook_settings"));
		
		// initViews must run after setContentView, since findViewById searches the inflated
		// layout, and before the next two calls, which use the fields it fills.
		initViews();
	
		refreshNightModeLabel();
		initListeners();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(ResourceUtil.getIdResId(this, "back"));
		clearCacheLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "layout1"));
		nightModeLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "layout2"));
		aboutLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "layout3"));
		fontLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "layout4"));
		disclaimerLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "layout5"));

		// Despite its id, this label shows the night mode state, filled in by refreshNightModeLabel.
		nightModeText = (TextView) findViewById(ResourceUtil.getIdResId(this, "tv_close"));
		fontLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,SettingFontActivity.class);
				startActivity(intent);
				}
		});
		disclaimerLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,MianZeActivity.class);
				startActivity(intent);
			}
		});
	}
	
	
	private void refreshNightModeLabel() {
		// When night mode is saved as on, the label joins the two stored values with a hyphen, so
		// values A and B show as A-B.
		if (SharedPreferencesUtils.getSaveNight(this)) {
			String text = SharedPreferencesUtils.getFrom(this) + "-" + SharedPreferencesUtils.getTo(this);
			nightModeText.setText(text);
		} else {
			nightModeText.setText("关闭");
		}
	}

	private void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		clearCacheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If measuring throws, cacheSize keeps the value from an earlier click and the
					// dialog shows that.
					cacheSize = ClearFileManager.getCacheSize(SettingActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Clearing sits on the negative button and cancelling on the positive one, so the
				// button roles, not the labels, decide their placement.
				new AlertDialog.Builder(SettingActivity.this).setTitle("提示")
						.setMessage("确定要清除所有缓存数据吗(" + cacheSize + ")")
						.setNegativeButton("立即清除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ClearFileManager.clearCache(SettingActivity.this);
								// The size was measured before clearing, so a cache already
								// reported as 0K gets the already-optimal message; any other size
								// string gets the success message.
								if ("0K".equals(cacheSize)) {
									Toast.makeText(SettingActivity.this, "缓存已经达到最优", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(SettingActivity.this, "清除缓存成功", Toast.LENGTH_SHORT).show();
								}
								StatisticUtil.sendEvent(SettingActivity.this, StatisticUtil.clearCache,"清理缓存");
							}
						}).setPositiveButton("取消", null).show();
			}
		});

		
        nightModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, NightModeActivity.class);
                startActivity(i);
                StatisticUtil.sendEvent(SettingActivity.this, StatisticUtil.nightSet,"设置夜间模式");
            }
        });

		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingActivity.this, AboutActivity.class);
				startActivity(i);
				StatisticUtil.sendEvent(SettingActivity.this, StatisticUtil.about,"关于");
			}
		});
		
		// The toggle is looked up and wired here rather than in initViews, after all the row
		// listeners are set.
		initToggle();
	}
	private void initToggle() {
		toggleButton = (ToggleButton) findViewById(ResourceUtil.getIdResId(this, "toggleBtn"));
		// The saved state is restored before the listener is attached, so restoring it does not
		// write it back.
		toggleButton.setChecked(SharedPreferencesUtils.getScreenStatus(this));
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Saves isChecked as it is: true when checked, false otherwise.
				if (isChecked) {
					SharedPreferencesUtils.setScreenStatus(SettingActivity.this, true);
				} else {
					SharedPreferencesUtils.setScreenStatus(SettingActivity.this, false);
				}
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to this screen, so edits made in NightModeActivity appear without
		// recreating the activity.
		refreshNightModeLabel(); 
	}
}
