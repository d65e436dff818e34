/*
 * Shows a list of fonts where each row is either a selectable built-in font or a downloadable one,
 * and hands row clicks back to a LvItemIsClickListener along with the row's views and position.
 * The caller supplies the data through setFonts and the selected font's postscript through
 * setCheckedPostscript. getView inflates or reuses a row by its type, and bindView fills it. For
 * downloadable rows, the declared font size is compared with the byte count of a record file named
 * after the postscript to choose between the not-downloaded and downloaded look. What a click does
 * is left to the listener.
 */
package com.beldarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldarix.bean.SettingFont;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds fonts to two row layouts: the first four rows use setting_font_lv_item_one (name and check
 * mark), later rows use setting_font_lv_item_two, which adds file size and download controls.
 */
public class SettingFontBaseAdapter extends BaseAdapter {
	/**
	 * Not null-checked in the click handlers, so setListener must be called before any row can be
	 * tapped.
	 */
	private LvItemIsClickListener listener;
	/**
	 * The adapter's own copy, filled by setFonts; rows index into it directly by list position.
	 */
	private List<SettingFont> fonts = new ArrayList<SettingFont>();
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Row types must run from 0 to getViewTypeCount() - 1. Here they are 0 and 1 against a count
	 * of 2.
	 */
	private final int VIEW_TYPE_COUNT = 2;
	private final int VIEW_TYPE_BUILT_IN = 0;
	private final int VIEW_TYPE_DOWNLOADABLE = 1; 
	/**
	 * Rows whose font postscript equals this get the check image. It is compared with equals, so a
	 * font with a null postscript never matches.
	 */
	private String checkedPostscript = "";
	
	public SettingFontBaseAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the contents rather than the reference, so later changes to the caller's list do
	 * not reach the adapter; newFonts must not be null. Nothing is refreshed here, so the caller
	 * must call notifyDataSetChanged afterwards.
	 */
	public void setFonts(List<SettingFont> newFonts) {
		fonts.clear();
		fonts.addAll(newFonts);
	}
	
	public void setListener(LvItemIsClickListener listener){
		this.listener = listener;
	}
	
	/**
	 * Only stores the value; rows change the next time they are bound.
	 */
	public void setCheckedPostscript(String postscript){
		checkedPostscript = postscript;
	}
	@Override
	public int getCount() {
		return fonts == null ? 0 : fonts.size();
	}

	@Override
	public Object getItem(int position) {
		return fonts != null && fonts.size() > 0 ? fonts.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 0-3 are the four built-in fonts (type 0); position 4 is the first downloadable row.
		return position < 4 ? VIEW_TYPE_BUILT_IN : VIEW_TYPE_DOWNLOADABLE ;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	/**前4个item(内置字体)与其余item的布局样式不同**/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderOne holderOne = null;
		ViewHolderTwo holderTwo = null;
		// getViewTypeCount returns 2 and the type depends only on position, so a recycled
		// convertView comes from a row of the same type and the tag casts below match its layout.
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case VIEW_TYPE_BUILT_IN:
				convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "setting_font_lv_item_one"), null);
				// Child views are looked up once and kept in the row's tag, so recycled rows skip
				// findViewById.
				holderOne = new ViewHolderOne();
				holderOne.ivCheck = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "iv_check"));
				holderOne.llCheck = (LinearLayout) convertView.findViewById(ResourceUtil.getId(context, "ll_check"));
				holderOne.tvFontName = (TextView) convertView.findViewById(ResourceUtil.getId(context, "tv_font_name"));
				convertView.setTag(holderOne);
				break;
			case VIEW_TYPE_DOWNLOADABLE:
				convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "setting_font_lv_item_two"), null);
				holderTwo = new ViewHolderTwo();
				holderTwo.ivCheck = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "iv_check"));
				holderTwo.tvFontName = (TextView) convertView.findViewById(ResourceUtil.getId(context, "tv_font_name"));
				holderTwo.tvFileSize = (TextView) convertView.findViewById(ResourceUtil.getId(context, "tv_font_file_size"));
				holderTwo.ivLoadStatus = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "iv_load_status"));
				holderTwo.tvPercent = (TextView) convertView.findViewById(ResourceUtil.getId(context, "tv_percent"));
				holderTwo.llCheck = (LinearLayout) convertView.findViewById(ResourceUtil.getId(context, "ll_check"));
				holderTwo.llDownload = (LinearLayout) convertView.findViewById(ResourceUtil.getId(context, "ll_download"));
				convertView.setTag(holderTwo);
				break;
			}
		}else{
			switch (type) {
			case VIEW_TYPE_BUILT_IN:
				holderOne = (ViewHolderOne) convertView.getTag();
				break;
			case VIEW_TYPE_DOWNLOADABLE:
				holderTwo = (ViewHolderTwo) convertView.getTag();
				break;
			}
		}
		// Exactly one of the two holders is non-null here, the one matching type.
		bindView(type, holderOne, holderTwo, position);
		return convertView;
	}
	
	private void bindView(int type, final ViewHolderOne oneHolder, final ViewHolderTwo twoHolder, final int position){
		if(fonts != null && fonts.size() > 0){
			SettingFont f = fonts.get(position);
			String postscript = f.getPostscript();
			String fontName = f.getFullname();
			String downurl = f.getDownurl();
			final int size = f.getSize();
			switch (type) {
			case VIEW_TYPE_BUILT_IN:
				// Reset first because a recycled row may still show the previous font's check
				// image; it is replaced only when this font is the selected one.
				oneHolder.ivCheck.setImageResource(ResourceUtil.getDrawableId(context, "setting_font_uncheck"));
				if(checkedPostscript.equals(postscript)){
					oneHolder.ivCheck.setImageResource(ResourceUtil.getDrawableId(context, "setting_font_check"));
				}
				oneHolder.tvFontName.setText(fontName);
				oneHolder.llCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemDownloadClick(oneHolder.ivCheck, null, null, position);
					}
				});
				break;
			case VIEW_TYPE_DOWNLOADABLE:
				// The icon is settled in three steps, and the last one that applies wins: not
				// downloaded, then downloaded (local size equals declared size), then selected.
				// For example, with size 2048 and a 2048-byte record file the row shows uncheck;
				// with no record file it shows undownload; if the postscript is also the checked
				// one it shows check either way.
				twoHolder.ivCheck.setImageResource(ResourceUtil.getDrawableId(context, "setting_font_undownload"));
				// Read once per bind; the download click handler below uses this captured value
				// instead of checking the file again.
				final long localFileSize = getLocalFileSize(postscript);
				if(localFileSize == size){
					twoHolder.ivCheck.setImageResource(ResourceUtil.getDrawableId(context, "setting_font_uncheck"));
				}
				if(checkedPostscript.equals(postscript)){
					twoHolder.ivCheck.setImageResource(ResourceUtil.getDrawableId(context, "setting_font_check"));
				}
				twoHolder.tvFontName.setText(fontName);
				//将字体大小格式化后显示
				String formatSize = Utils.formatSize(size);
				twoHolder.tvFileSize.setText(formatSize);
				// Downloaded rows replace the status icon and size with the finished text in
				// tvPercent.
				if(localFileSize == size){
					twoHolder.ivLoadStatus.setVisibility(View.GONE);
					twoHolder.tvPercent.setVisibility(View.VISIBLE);
					twoHolder.tvFileSize.setVisibility(View.GONE);
					twoHolder.tvPercent.setText(context.getResources().getString(ResourceUtil.getStringId(context, "downloading_finish")));
				} else {
					// 复用的行可能来自已下载的字体，恢复未下载时的显示
					twoHolder.ivLoadStatus.setVisibility(View.VISIBLE);
					twoHolder.tvPercent.setVisibility(View.GONE);
					twoHolder.tvFileSize.setVisibility(View.VISIBLE);
				}
				// Reset on every bind because ivLoadStatus is handed to the listener on download
				// clicks.
				twoHolder.ivLoadStatus.setImageResource(ResourceUtil.getDrawableId(context, "img_setting_font_loadstatus"));
				
				// Selection taps pass only the check icon, as the listener contract describes.
				twoHolder.llCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemDownloadClick(twoHolder.ivCheck, null, null, position);
					}
				});
				twoHolder.llDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores taps on rows that were already downloaded at bind time;
						// otherwise it hides the size and hands the status icon and percent view
						// to the listener.
						if(localFileSize != size){
							twoHolder.tvFileSize.setVisibility(View.GONE);
							listener.onItemDownloadClick(null, twoHolder.ivLoadStatus, twoHolder.tvPercent, position);
						}
					}
				});
				break;
			}
			
		}
	}
	
	/**
	 * 获取本地已下载的文件大小
	 */
	private long getLocalFileSize(String postscript){
		// The record file sits in the font record directory under the font's postscript name.
		String recordDir = FileUtils.getFontRecordDir(context).toString();
		File recordFile = new File(recordDir, postscript);
		long localFileSize = 0;
		if(recordFile.exists()){
			FileInputStream file = null;
			try {
				file = new FileInputStream(recordFile);
				// available() on a freshly opened stream is taken as the file's byte count. Any
				// failure leaves 0, so the font reads as not downloaded unless its declared size
				// is also 0.
				localFileSize = file.available();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return localFileSize;
	}
	/********************************** 自定义接口 ***************************************/
	public interface LvItemIsClickListener{
		/**
		 * Selection calls pass checkIcon with statusIcon and percentView null; download calls pass
		 * checkIcon null with statusIcon and percentView set.
		 */
		public void onItemDownloadClick(ImageView checkIcon, ImageView statusIcon, TextView percentView, int position);
	}
	/********************************** 内部静态类 ***************************************/
	static class ViewHolderOne{
		/**
		 * Views of a setting_font_lv_item_one row, cached in the row's tag.
		 */
		public ImageView ivCheck;
		public TextView tvFontName;
		public LinearLayout llCheck;
	}
	/**
	 * Views of a setting_font_lv_item_two row; ivLoadStatus and tvPercent are the ones passed to
	 * the listener for downloads.
	 */
	static class ViewHolderTwo{
		public ImageView ivCheck;
		public TextView tvFontName;
		public TextView tvFileSize;
		public ImageView ivLoadStatus;
		public TextView tvPercent;
		public LinearLayout llCheck;
		public LinearLayout llDownload;
	}
}
