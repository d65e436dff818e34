/*
 * Lets the user turn night mode on or off and pick its start and end times. A ToggleButton stores
 * the on/off state and shows or hides the time section. Tapping the from or to row sets mode to
 * "1" or "2", and showMode then displays the matching 24-hour TimePicker, loaded from the time
 * shown in that row. Each picker change writes the time to its TextView and to SharedPreferences
 * in two forms, "HH:mm" and "hour.minute". onDestroy saves mode, and sends a statistics event when
 * a time was changed.
 */
package com.beldarix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beldarix.application.EbookApplication;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;

/**
 * 夜间模式
 * @ClassName: NightModeActivity
 * @Description: 夜间模式
 * 
 */
public class NightModeActivity extends BaseOtherActivity {

	/** 选择布局 */
	private RelativeLayout chooseLayout;
	/** 开始时间布局 */
	private RelativeLayout fromLayout;
	/** 结束时间布局 */
	private RelativeLayout toLayout;
	/** 返回 */
	private ImageView backView;
	/** 开始时间选择控件 */
	private TimePicker startPicker;
	/** 结束时间选择控件 */
	private TimePicker endPicker;
	/** 开始时间 */
	private TextView startTimeView;
	/** 结束时间 */
	private TextView endTimeView;
	
	private ToggleButton toggleButton;
	/**
	 * "1" selects the start time and "2" the end time. It is read from preferences in initData and
	 * written back in onDestroy.
	 */
	private String mode;
	/**
	 * Set by either picker listener, and read in onDestroy to decide whether the statistics event
	 * is sent.
	 */
	private boolean timeChanged;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EbookApplication.getInstance();
		EbookApplication.onAppStart(NightModeActivity.this);
		// initToggle uses chooseLayout, so it must run after initViews has found the views.
		initToggle();
		setClickListeners();
	}
	
	@Override
	protected int getLayoutId() {
		return ResourceUtil.getLayoutId(NightModeActivity.this, "ebook_nightmode");
	}

	@Override
	public void initViews() {
		chooseLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "chioce")); // 选择布局
		fromLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "from")); // 开始时间布局
		toLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "to")); // 结束时间布局
		backView = (ImageView) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "iv_back"));
		startTimeView = (TextView) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "time1")); // 开始时间
		endTimeView = (TextView) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "time2")); // 结束时间
		startPicker = (TimePicker) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "timePic1")); // 开始时间选择控件
		endPicker = (TimePicker) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "timePic2")); // 结束时间选择控件
		// Both pickers use 24-hour mode, so hourOfDay runs from 0 to 23, matching the "HH:mm"
		// strings the listeners store.
		startPicker.setIs24HourView(true);
		endPicker.setIs24HourView(true);
	}

	@Override
	public void initData() {
		//夜间开始模式-时间点
		startPicker.setCurrentHour(parseHour(SharedPreferencesUtils.getFrom(NightModeActivity.this)));
		// A stored string such as "22:30" is split by parseHour and parseMinute into 22 and 30. A
		// malformed string gives -1 and shows a toast.
		startPicker.setCurrentMinute(parseMinute(SharedPreferencesUtils.getFrom(NightModeActivity.this)));
		endPicker.setCurrentHour(parseHour(SharedPreferencesUtils.getTo(NightModeActivity.this)));
		endPicker.setCurrentMinute(parseMinute(SharedPreferencesUtils.getTo(NightModeActivity.this)));
		mode = SharedPreferencesUtils.getType(NightModeActivity.this);
		startTimeView.setText(SharedPreferencesUtils.getFrom(NightModeActivity.this)); 
		endTimeView.setText(SharedPreferencesUtils.getTo(NightModeActivity.this));
		// A stored type other than "1" or "2" skips showMode, leaving picker visibility as the
		// layout sets it.
		if (mode.equals("1")) {
			showMode(1);
		} else if (mode.equals("2")) {
			showMode(2);
		}
	}
	
	/**
	 * 夜间模式开关
	 */
	private void initToggle() {
		toggleButton = (ToggleButton) findViewById(ResourceUtil.getIdResId(NightModeActivity.this, "toggleBtn"));
		// The switch starts from the saved state, so chooseLayout matches it before the listener
		// is attached. Each later toggle saves the new state immediately.
		if (SharedPreferencesUtils.getSaveNight(NightModeActivity.this)) {
			chooseLayout.setVisibility(View.VISIBLE);
			toggleButton.setChecked(true);
		} else {
			chooseLayout.setVisibility(View.GONE);
			toggleButton.setChecked(false);
		}
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					chooseLayout.setVisibility(View.VISIBLE);
					SharedPreferencesUtils.setSaveNight(NightModeActivity.this, true);
				} else {
					chooseLayout.setVisibility(View.GONE);
					SharedPreferencesUtils.setSaveNight(NightModeActivity.this, false);
				}
			}
		});
	}

	private void setClickListeners() {
		
		fromLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = "1";
				// mode is kept as a string so it can be saved; Integer.valueOf turns "1" into 1
				// for the switch in showMode.
				showMode(Integer.valueOf(mode).intValue());
			}
		});
		
		toLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = "2";
				showMode(Integer.valueOf(mode).intValue());
			}
		});
		
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NightModeActivity.this.finish();
			}
		});
		
		startPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			 
	            @Override
	            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	            	// 获取当前的小时
	            	timeChanged = true;
	            	// Pads each part to two digits, so hour 9 and minute 5 become "09:05" for the
	            	// label and for setFrom.
	            	String hour = "";
	            	if (hourOfDay < 10) {
	            		hour = "0" + hourOfDay;
	            	} else {
	            		hour = "" + hourOfDay;
	            	}
	            	String minuteStr = "";
	            	if (minute < 10) {
	            		minuteStr = "0" + minute;
	            	} else {
	            		minuteStr = "" + minute;
	            	}
	                // 输出当前的时间
	            	String timeStr = hour + ":" + minuteStr;
	            	startTimeView.setText(timeStr);
	            	SharedPreferencesUtils.setFrom(NightModeActivity.this, timeStr);
	            	//记录用户设置夜间模式时间选择的点，单位“小时.分钟”
	            	String time = hourOfDay + "." + minute;
	            	// The value form is not padded: 9:05 is saved as "9.5" and 9:50 as "9.50".
	            	SharedPreferencesUtils.setFromValue(NightModeActivity.this, time);
	            }
	        });
		
		endPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			 
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            	// 获取当前的小时
            	timeChanged = true;
            	// Uses the same formatting as the start picker, but writes to the end-time label
            	// and to the setTo and setToValue preferences.
            	String hour = "";
            	if (hourOfDay < 10) {
            		hour = "0" + hourOfDay;
            	} else {
            		hour = "" + hourOfDay;
            	}
            	String minuteStr = "";
            	if (minute < 10) {
            		minuteStr = "0" + minute;
            	} else {
            		minuteStr = "" + minute;
            	}
                // 输出当前的时间
            	String timeStr = hour + ":" + minuteStr;
            	endTimeView.setText(timeStr);
            	SharedPreferencesUtils.setTo(NightModeActivity.this, timeStr);
            	//记录用户设置夜间模式时间选择的点，单位“小时.分钟”
            	String time = hourOfDay + "." + minute;
            	SharedPreferencesUtils.setToValue(NightModeActivity.this, time);
            }
        });
		
	}
	
	/**
	 * 模式切换 
	 */
	private void showMode(int param) {
		// Highlights the chosen row gray and the other white, and shows only the matching picker.
		// It then resets that picker from its label, so the picker shows the time last written
		// there.
		switch (param) {
		case 1:
			// 选择开始时间
			fromLayout.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(NightModeActivity.this, "gray"))); // 灰色背景
			toLayout.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(NightModeActivity.this, "white"))); // 白色背景
			startPicker.setVisibility(View.VISIBLE);
			endPicker.setVisibility(View.GONE);
			startPicker.setCurrentHour(parseHour(startTimeView.getText().toString()));
			startPicker.setCurrentMinute(parseMinute(startTimeView.getText().toString()));
			
			break;
			
		case 2:
			// 选择结束时间
			fromLayout.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(NightModeActivity.this, "white"))); // 白色背景
			toLayout.setBackgroundColor(getResources().getColor(ResourceUtil.getColorId(NightModeActivity.this, "gray"))); // 灰色背景
			startPicker.setVisibility(View.GONE);
			endPicker.setVisibility(View.VISIBLE);
			endPicker.setCurrentHour(parseHour(endTimeView.getText().toString()));
			endPicker.setCurrentMinute(parseMinute(endTimeView.getText().toString()));
			
			break;

		// Values other than 1 or 2 change nothing.
		default:
			break;
		}
	}
	
	/**
	 * 把时间字符串 解析成 整数
	 */
	private int parseHour(String timeStr) {
		// Returns -1 when parsing fails. "07:30" splits to "07", and the leading zero makes it
		// read only the second character, giving 7; "22:30" gives 22. A lone "0" has no second
		// character, so charAt throws, a toast is shown and -1 is returned.
		int time = -1;
		try {
			String[] timeArray = timeStr.split(":");
			timeStr = timeArray[0];
			if (timeStr.startsWith("0")) {
				time = Integer.valueOf("" + timeStr.charAt(1));
			} else {
				time = Integer.valueOf(timeStr);
			}
		} catch (Exception e) {
			Toast.makeText(this, "解析字符串错误", Toast.LENGTH_SHORT).show();
		}
		return time;
	}

	private int parseMinute(String timeStr) {
		// Applies the same approach to the part after the colon: "22:05" gives 5. A string with no
		// colon throws on timeArray[1] and returns -1.
		int time = -1;
		try {
			String[] timeArray = timeStr.split(":");
			timeStr = timeArray[1];
			if (timeStr.startsWith("0")) {
				time = Integer.valueOf("" + timeStr.charAt(1));
			} else {
				time = Integer.valueOf(timeStr);
			}
		} catch (Exception e) {
			Toast.makeText(this, "解析字符串错误", Toast.LENGTH_SHORT).show();
		}
		return time;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The event value joins the saved start and end times, for example "22:00-07:00".
		if (timeChanged) {
			StatisticUtil.sendEvent(NightModeActivity.this, StatisticUtil.periodTimeOfNight, SharedPreferencesUtils.getFrom(NightModeActivity.this) + "-" + SharedPreferencesUtils.getTo(NightModeActivity.this));
		}
		// Stores the last selected row, so initData opens the same picker next time.
		SharedPreferencesUtils.setType(this, mode);
	}
	
}
