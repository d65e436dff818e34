/*
 * Lists reading fonts so the user can pick one, and downloads fonts that are not yet on the
 * device. The list always starts with four built-in fonts, followed by fonts cached in
 * preferences. On newer systems a network fetch may then replace the cached part, when it returns
 * more fonts. A choice is stored as the font's postscript file name. Downloads run on a background
 * thread through DownloadReadFont, which reports progress by local broadcast to
 * LocalBroadcastReceiver. The receiver is registered during onCreate and unregistered in
 * onDestroy.
 */
package com.beldarix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldarix.adapter.SettingFontBaseAdapter;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.FontDownload;
import com.beldarix.bean.SettingFont;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpSettingFont;
import com.beldarix.read.DownloadReadFont;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 字体设置
 */
public class SettingFontActivity extends BaseActivity implements SettingFontBaseAdapter.LvItemIsClickListener {
	ListView listView;
	ImageView backButton;
	TextView titleView;
	private SettingFontBaseAdapter fontAdapter;
	/**
	 * The list the adapter shows. The click handlers and buildFontDownload read it by position,
	 * and showFonts replaces it.
	 */
	private List<SettingFont> fontItems;
	private LocalBroadcastReceiver downloadReceiver;
	/**
	 * List restored from preferences. showFonts grows it in place with the built-ins, so after
	 * loadFonts it holds the built-ins followed by the cached fonts.
	 */
	List<SettingFont> cachedFonts = null;
	/**
	 * Matches the four fonts createBuiltinFonts puts at the head of every list. Positions below it
	 * are built-ins and the rest are downloadable; onFontsFetched subtracts it from the cached
	 * count.
	 */
	private int builtinFontCount = 4;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EbookApplication.getInstance();
		EbookApplication.onAppStart(this);
		
		// Order matters: initViews inflates the layout, setupContent needs its views to attach the
		// adapter, loadFonts needs the adapter, and initListeners needs listView.
		initViews();
		setupContent();
		loadFonts();
		initListeners();
	}
	
	@Override
	protected void initViews() {
		setContentView(ResourceUtil.getLayoutId(this, "activity_setting_font"));
		listView = (ListView) findViewById(ResourceUtil.getIdResId(this,"lv"));
		backButton = (ImageView) findViewById(ResourceUtil.getIdResId(this, "back"));
		titleView = (TextView) findViewById(ResourceUtil.getIdResId(this, "title"));
	}
	private void setupContent() {
		String titleText = getResources().getString(ResourceUtil.getStringId(this, "setting_font_title"));
		titleView.setText(titleText);
		fontAdapter = new SettingFontBaseAdapter(this);
		fontAdapter.setListener(this);
	    listView.setAdapter(fontAdapter);
		registerDownloadReceiver();
	}
	
	@Override
	protected void loadFonts() {
        // Below API 20 (KITKAT_WATCH) only the built-in fonts are shown, and nothing is fetched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			cachedFonts = new ArrayList<SettingFont>();
			showFonts(cachedFonts);
		} else {
			// The cached list is shown at once; the network reply may replace it later.
			cachedFonts = SharedPreferencesUtils.loadFonts(this);  
			showFonts(cachedFonts);
			HttpSettingFont httpSettingFont = new HttpSettingFont(this);
			httpSettingFont.loadSettingFont(new HttpListener.getSettingFontListener() {

				@Override
				public void onResult(String strFontData) {
					// showFonts prepended the built-ins to cachedFonts in place; onFontsFetched
					// leaves them out of the count.
					onFontsFetched(strFontData, cachedFonts);

				}
			});
			
		}
	}
	
	
	private void showFonts(List<SettingFont> items) {
		
		// mergeBuiltinFonts adds to the given list itself and returns it, so the caller's list
		// changes too.
		items = mergeBuiltinFonts(items);
		
		fontItems = items;
		fontAdapter.setFonts(items);
		
		// The saved choice is a postscript file name; the adapter marks the row whose font has
		// that name.
		String checkFontPostscript = SharedPreferencesUtils.getCheckFontfileName(this);
		fontAdapter.setCheckedPostscript(checkFontPostscript);

		fontAdapter.notifyDataSetChanged();
		}
	
	private List<SettingFont> mergeBuiltinFonts(List<SettingFont> items){
		/** 内置字体文件*/
		List<SettingFont> defFonts = createBuiltinFonts();
		
		// Both branches put the built-ins first: they are inserted at index 0 ahead of existing
		// items, or appended when the list is empty.
		if (items.size() > 0) {
			items.addAll(0, defFonts);
		} else {
			items.addAll(defFonts);
		}
		return items;
	}
	
	private List<SettingFont> createBuiltinFonts(){
		List<SettingFont> defFonts = new ArrayList<SettingFont>();
		
		SettingFont defaultFont = new SettingFont();
		defaultFont.setFullname(getResources().getString(ResourceUtil.getStringId(SettingFontActivity.this, "setting_simdefult_font")));
		// The postscript name is both the file name and the key stored as the user's choice, so
		// each built-in needs a distinct one.
		defaultFont.setPostscript("default.ttf");
		defFonts.add(defaultFont);
		
		SettingFont sk = new SettingFont();
		sk.setFullname(getResources().getString(ResourceUtil.getStringId(SettingFontActivity.this, "setting_simfzxkt_font")));
		sk.setPostscript("fzxkt.ttf");
		defFonts.add(sk);
		
		SettingFont ss = new SettingFont();
		ss.setFullname(getResources().getString(ResourceUtil.getStringId(SettingFontActivity.this, "setting_simfzxss_font")));
		ss.setPostscript("fzxss.ttf");
		defFonts.add(ss);
		
		SettingFont mw = new SettingFont();
		mw.setFullname(getResources().getString(ResourceUtil.getStringId(SettingFontActivity.this, "setting_simfzmw_font")));
		mw.setPostscript("fzmw.ttf");
		defFonts.add(mw);
		
		return defFonts;
	}
	
	private void onFontsFetched(String strFontData, List<SettingFont> cachedFonts) {
		List<SettingFont> items = parseFontList(strFontData);

		int downloadCount = items.size();

		// An empty reply or a failed parse leaves both the cache and the screen unchanged.
		if (items.size() > 0) {
			// Compares the fetched count with the cached count, the built-ins left out. With 3
			// cached fonts, 4 fetched updates the list, while 3 fetched keeps the cached list.
			if (downloadCount > cachedFonts.size() - builtinFontCount) {
				// 缓存列表更新
				SharedPreferencesUtils.saveFonts(this, items);
				// saveFonts runs before showFonts adds the built-ins to items, so only the fetched
				// fonts are stored.
				showFonts(items);
			}
		}
	}

	/**
	 * Returns fonts only when err is "0". Any other code, bad JSON or a missing err, errmsg or
	 * list key gives an empty list, since getString throws on absent keys and the exception is
	 * caught.
	 */
	private List<SettingFont> parseFontList(String strFontData) {
		List<SettingFont> items = new ArrayList<SettingFont>();
		try {
			JSONObject jsonObj = new JSONObject(strFontData);
			String code = jsonObj.getString("err");
			jsonObj.getString("errmsg");
			if ("0".equals(code)) {
				String lists = jsonObj.getString("list");
				Gson gson = new Gson();
				// The TypeToken carries the generic type, so Gson builds SettingFont objects
				// rather than plain maps.
				List<SettingFont> list = gson.fromJson(lists, new TypeToken<List<SettingFont>>() {
				}.getType());
				items.addAll(list);
			}
			

		}catch (Exception e) {
			e.printStackTrace();
		}
		return items;
		
		
	}

	
	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A downloadable font is selected only when its local file size equals the size
				// the server gave and its name resolves inside the font directory; otherwise the
				// tap does nothing.
				if(position >= builtinFontCount){	
					SettingFont item = fontItems.get(position);
					long fileTotalSize = item.getSize();
					String postscript = item.getPostscript();
					long localFileSize = getFontFileSize(postscript,SettingFontActivity.this);
					if (fileTotalSize == localFileSize && isInFontDir(postscript, SettingFontActivity.this)) {
						SharedPreferencesUtils.setCheckFontfileName(context, postscript);
						fontAdapter.setCheckedPostscript(postscript);
						fontAdapter.notifyDataSetChanged();
					}
				}else if (position >= 0 && position < builtinFontCount) {
					// Built-in fonts need no file. The tapped row's icon is set directly, and
					// updateCheckIcons then sets the icons of every built-in row.
					ImageView iv = (ImageView) listView.getChildAt(position).findViewById(ResourceUtil.getIdResId(SettingFontActivity.this.context, "iv_check"));
					// 被点击的iv,放入resID
					iv.setImageResource(ResourceUtil.getDrawableId(context, "setting_font_check"));

					String postscript = fontItems.get(position).getPostscript();
					SharedPreferencesUtils.setCheckFontfileName(context, postscript);
					fontAdapter.setCheckedPostscript(postscript);
					fontAdapter.notifyDataSetChanged();
			    	updateCheckIcons(builtinFontCount,position);
			}
			}
		});

	}
	
	@Override
	public void onItemDownloadClick(ImageView iv, ImageView iv2, final TextView tv_per, final int position) {
		// Called in two shapes. With the status icon and percent label passed and a position above
		// 0, it starts a download. With only the first image passed, it acts as a tap on the whole
		// row.
		if (iv2 != null && tv_per != null && position > 0) {
	    /*
	     * 首先将一个imageView隐藏，这个imageview用于显示下载有失败的情况，现将此imageview隐藏掉
	     * 接着将文本显示开来，用于显示下载时的进度
	     * 设置文本内容为 `downloading` ,正在下载中
	     */
			tv_per.setVisibility(View.VISIBLE);
			tv_per.setText(getResources().getString(ResourceUtil.getStringId(this, "downloading")));
	       iv2.setVisibility(View.GONE);
            // 启动线程进行下载
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread. A file name that resolves outside the font directory
					// ends the thread before any download starts.
					FontDownload fontDownload = buildFontDownload(position);
					if (!isInFontDir(fontDownload.getFileName(), SettingFontActivity.this)) {
						return;
					}
					// Progress then comes back through LocalBroadcastReceiver, carrying this same
					// position.
					DownloadReadFont.getInstance().download(SettingFontActivity.this, fontDownload, position);
				}
			}).start();

		} else if (iv != null && iv2 == null && tv_per == null) {
			// 点击选择区域：与点击整行相同
			listView.performItemClick(listView.getChildAt(position), position, position);
		}

	}
	
	/**
	 * Gives the checked icon to the child at checkedIndex and the unchecked icon to the other
	 * children among the first count.
	 */
	private void updateCheckIcons(int count, int checkedIndex){
		for (int i = 0; i < count; i++) {
			 ImageView iv = (ImageView) listView.getChildAt(i).findViewById(ResourceUtil.getIdResId(SettingFontActivity.this, "iv_check"));
			if(i == checkedIndex){
				iv.setImageResource(ResourceUtil.getDrawableId(SettingFontActivity.this, "setting_font_check"));
			}else{
				iv.setImageResource(ResourceUtil.getDrawableId(SettingFontActivity.this, "setting_font_uncheck"));
			}
		}
	}
	
	/**
	 * Returns 0 when the name resolves outside the font directory or no such file exists;
	 * otherwise it returns what available() reports on a freshly opened stream.
	 */
	private long getFontFileSize(String postscript,Context context) {
		String path = FileUtils.getFontRecordDir(context).toString(); // 下载路径
		long fontLength = 0;
		if (!isInFontDir(postscript, context)) {
			return fontLength;
		}
		File localFile = new File(path, postscript);
		if (localFile.exists()) {
			/** 获得字体文件现在的尺寸*/
			FileInputStream in = null;
			try {
				in = new FileInputStream(localFile);
				fontLength = in.available();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return fontLength;
	}
	
	/**
	 * Both paths are made canonical, so .. parts are resolved before the prefix check: a name of
	 * ../x lands in the parent directory and fails. Appending the separator keeps a sibling such
	 * as fonts2 from matching fonts, and a name that resolves to the directory itself fails too. A
	 * null name or an IOException gives false.
	 */
	private boolean isInFontDir(String fileName, Context context) {
		if (fileName == null) {
			return false;
		}
		try {
			File dir = new File(FileUtils.getFontRecordDir(context).toString()).getCanonicalFile();
			File target = new File(dir, fileName).getCanonicalFile();
			return target.getPath().startsWith(dir.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private FontDownload buildFontDownload(int position){
		SettingFont item = fontItems.get(position);
		String postscript = item.getPostscript();
		/**设置一些请求数据*/
		FontDownload info = new FontDownload();
		info.setFileName(postscript);
		info.setFileTotalSize(item.getSize());
		info.setFileDownloadUrl(item.getDownurl());
		// A new request starts with nothing downloaded and status 0.
		info.setFileCompleteStatus(0);
		info.setFileDownloadedSize(0);
		
		return info;
	}

	/**
	 * 接收广播，及时获取下载进度以及状态
	 * 
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			/**
			 * 接收下载的进度以及列表位置
			 */
			String percent = intent.getStringExtra("downloadPercent"); // 获取的下载进度
			// The position defaults to 0 when the extra is absent.
			int fontposition = intent.getIntExtra("position", 0);
			// 更新数据
			if (listView == null)
				return;
			// 下载失败：恢复文件大小和下载图标，可再次下载
			if (intent.getBooleanExtra("failed", false)) {
				// On failure the row shows its size and download icon again and hides the percent
				// label, so the user can retry.
				if (listView.getChildAt(fontposition) != null) {
					listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "tv_font_file_size")).setVisibility(View.VISIBLE);
					listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "iv_load_status")).setVisibility(View.VISIBLE);
					listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "tv_percent")).setVisibility(View.GONE);
				}
				return;
			}
			// The progress text is the downloads label, then the percent extra, then a percent
			// sign; a percent of 42.5 shows the label followed by 42.5%.
			String loadingStr =getResources().getString(ResourceUtil.getStringId(context, "downloads"));
            StringBuffer loading = new StringBuffer();
			loading.append(loadingStr).append(percent).append("%");
			if (listView.getChildAt(fontposition) != null) {
				
				listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "tv_font_file_size")).setVisibility(View.GONE);
				listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "iv_load_status")).setVisibility(View.GONE);
				listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "tv_percent")).setVisibility(View.VISIBLE);
				((TextView) listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "tv_percent")))
				.setText(loading.toString());
				
				// Completion is detected only when the percent string is exactly 100.0; the label
				// then switches to the finish text.
				if ("100.0".equals(percent)) {
					String downLoadingFinish =getResources().getString(ResourceUtil.getStringId(context, "downloading_finish"));
					((TextView) listView.getChildAt(fontposition).findViewById(ResourceUtil.getIdResId(context, "tv_percent")))
							.setText(downLoadingFinish);
				}
			}
		}
    }
	
	
	/**
	 * Registered in setupContent during onCreate and removed in onDestroy, so progress reaches
	 * this screen for its whole life, including while paused.
	 */
	private void registerDownloadReceiver() {
		downloadReceiver = new LocalBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.readfont.download");
		LocalBroadcastManager.getInstance(SettingFontActivity.this).registerReceiver(downloadReceiver,
				filter);
	}
	@Override
	protected void onPause() {
		super.onPause();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
	}
}
