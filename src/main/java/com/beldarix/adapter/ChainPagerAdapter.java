/*
 * Serves an effectively endless run of reading pages to a ViewPager. Each page is a new
 * LeftRightPageBoard that lays out the same book and catalog, with its page count set from the
 * pager position. Each page view is also its own key object, and the page the pager makes primary
 * is handed to ReadActivity as its pageView.
 */
package com.beldarix.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.read.Document;
import com.beldarix.read.LeftRightPageBoard;

public class ChainPagerAdapter extends PagerAdapter {
	private LeftRightPageBoard board;
	private Activity activity;
	private Document document;
	private BookDesc book;
	private BookCatalog catalog;

	public ChainPagerAdapter(Activity activity, BookDesc book, BookCatalog catalog) {
		this.activity = activity;
		this.book = book;
		this.catalog = catalog;

		this.board = new LeftRightPageBoard(activity);

		this.document = this.board.layoutPage(this.book, this.catalog, board);
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE makes the pager treat the run of pages as unbounded.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so identity is the match.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup viewGroup, int position, Object object) {
		viewGroup.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {
		// The board field is replaced on each call, so it refers to the newest page built.
		// Position 0 gets page count 1 and position 4 gets 5.
		board = new LeftRightPageBoard(this.activity);
		board.setPageCount(position + 1);
		board.layoutPage(this.book, this.catalog, board);
		((ViewPager) viewGroup).addView(board, 0);
		return board;
	}

	@Override
	public void setPrimaryItem(ViewGroup viewGroup, int position, Object object) {
		// The page on screen is the one the reader refreshes.
		((ReadActivity) this.activity).pageView = (LeftRightPageBoard) object;
	}
}
