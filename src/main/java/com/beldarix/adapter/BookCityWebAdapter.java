/*
 * Pages a fixed list of prepared web views: each page is the list's view itself, added to the
 * pager on instantiate and removed on destroy.
 */
package com.beldarix.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.beldarix.view.LoadingWebView;

import java.util.ArrayList;

/**
 * 书城ViewPager适配器，每个顶部菜单对应一个LoadingWebView
 */
public class BookCityWebAdapter extends PagerAdapter {

    private ArrayList<LoadingWebView> webViews;

    public BookCityWebAdapter(ArrayList<LoadingWebView> webViews) {
        this.webViews = webViews;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of throwing.
        return webViews == null ? 0 : webViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view itself is the key returned by instantiateItem, so identity is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LoadingWebView webView = webViews.get(position);
        // A view can have only one parent; destroyItem must have removed it before it is added
        // again, or addView throws.
        container.addView(webView);
        return webView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
