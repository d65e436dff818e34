/*
 * Lists the other sources available for a book. initViews finds the views, reads the launching
 * Intent and attaches an OtherSourceAdapter to the ListView. initData then requests the sources
 * for the "bookid" extra through HttpOtherSource. The reply is parsed into OtherSource objects,
 * passed to the adapter and summarized as a count in the website label. Both the back icon and the
 * choice row close the screen.
 */
package com.beldarix.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.beldarix.adapter.OtherSourceAdapter;
import com.beldarix.bean.OtherSource;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpOtherSource;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.view.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 书籍其他来源
 *
 */
public class OtherSourceActivity extends BaseOtherActivity {
	HttpOtherSource sourceHttp;
	OtherSourceAdapter adapter;
	ListView listView;
	TextView titleView;
	ImageView backView;
	private Intent intent;
	private TextView websiteView;
	private RelativeLayout choiceLayout;

	@Override
	protected int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "other_source_activiy");
	}

	@Override
	public void initViews() {
		super.initViews();
		listView = (ListView) findViewById(ResourceUtil.getIdResId(OtherSourceActivity.this, "lv"));
		titleView = (TextView) findViewById(ResourceUtil.getIdResId(OtherSourceActivity.this, "title"));
		backView = (ImageView) findViewById(ResourceUtil.getIdResId(OtherSourceActivity.this, "back"));
		websiteView = (TextView) findViewById(ResourceUtil.getIdResId(OtherSourceActivity.this, "tv_website"));
		choiceLayout = (RelativeLayout) findViewById(ResourceUtil.getIdResId(OtherSourceActivity.this, "rl_choice"));
		initAdapter();
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		choiceLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initAdapter() {
		// initData reads the book id from this Intent, so initViews, which calls initAdapter, has
		// to run first.
		intent = getIntent();
		titleView.setText(getResources().getString(ResourceUtil.getStringId(this, "tv_choice_source_str")));
		sourceHttp = new HttpOtherSource(this);
		adapter = new OtherSourceAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void initData() {
		super.initData();
		String bookId = intent.getStringExtra("bookid");
		HttpListener.getOtherSourceListener listener = new HttpListener.getOtherSourceListener() {

			@Override
			public void onResult(String result) {
				// parseSources never returns null, so showSources always gets a list, which is
				// empty when the reply failed.
				List<OtherSource> sources = parseSources(result);
				showSources(sources);
			}
		};
		sourceHttp.loadOtherSource(listener, bookId);
	}

	private void showSources(List<OtherSource> sources) {
		adapter.setSources(sources);
		adapter.notifyDataSetChanged();
		//总共搜索到N本书数据,分别在网站
		StringBuffer sb = new StringBuffer();
		// Builds the summary as the total_search text, then the count (for example 3), then the
		// website text.
		sb.append(getResources().getString(ResourceUtil.getStringId(this, "total_search")));
		sb.append(sources.size());
		sb.append(getResources().getString(ResourceUtil.getStringId(this, "website")));
		websiteView.setText(sb.toString());
	}

	private List<OtherSource> parseSources(String strjson) {
		List<OtherSource> sources = new ArrayList<OtherSource>();
		JSONObject json;
		try {
			json = new JSONObject(strjson);
			// getString throws if "err" or "errmsg" is missing, which goes to the catch block. A
			// non-"0" err returns an empty list without a toast.
			String err = json.getString("err");
			json.getString("errmsg");
			if ("0".equals(err)) {
				String jsonStr = json.getString("list");
				// The "list" value is read as a JSON string, and Gson turns it into OtherSource
				// objects through a TypeToken that keeps the generic List type.
				Gson gson = new Gson();
				sources.addAll((List<OtherSource>) gson.fromJson(jsonStr, new TypeToken<List<OtherSource>>() {
				}.getType()));
			}

		} catch (Exception e) {
			// Any failure shows the get_data_fail message and returns an empty list, since nothing
			// is added until the last statement in the try succeeds.
			e.printStackTrace();
			MyToast.showToast(this, getResources().getString(ResourceUtil.getStringId(this, "get_data_fail")));
		}

		return sources;
	}
}
