/*
 * Lists alternative sources for a book, each row showing the source name and its latest chapter,
 * and closes the hosting activity when a row is tapped.
 */
package com.beldarix.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldarix.bean.OtherSource;
import com.beldarix.utils.ResourceUtil;

import java.util.List;

/**
 * 换源适配器 
 */
public class OtherSourceAdapter extends BaseAdapter{

	List<OtherSource> sources;
	Context context;
	LayoutInflater inflater;
	public OtherSourceAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	/**
	 * Caches the row's two text views in the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView sourceNameView, chapterNameView;
	}
	/**
	 * Stores the list without redrawing; notifyDataSetChanged has to be called afterwards for the
	 * change to show.
	 */
	public void setSources(List<OtherSource> sources) {
		this.sources = sources;
	}

	@Override
	public int getCount() {
		return sources == null ? 0 : sources.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a missing or empty list instead of throwing.
		return sources == null || sources.size() == 0 ? null : sources.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(ResourceUtil.getLayoutId(context,"other_source_lv_item"), null);
			holder = new ViewHolder();
			holder.sourceNameView = (TextView) convertView.findViewById(ResourceUtil.getIdResId(context,"tv_source_name"));
			holder.chapterNameView = (TextView) convertView.findViewById(ResourceUtil.getIdResId(context,"tv_chapter_name"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		//绑定数据
		if(sources != null && sources.size() > 0){
			final OtherSource source = sources.get(position);
			String sourceName = source.getSourcename();
			String chapterName = source.getLastchapter();
			holder.sourceNameView.setText(sourceName);
			holder.chapterNameView.setText(chapterName);
			// Tapping any row only finishes the screen; context must be an Activity or this cast
			// throws.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
		}
		
		return convertView;
	}
}
