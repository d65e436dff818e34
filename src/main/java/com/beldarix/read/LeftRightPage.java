/*
 * Binds a horizontal ViewPager to a ChainPagerAdapter built from the reading activity, the book
 * description and the starting chapter. The adapter is created and set once, in the constructor,
 * and the page board passed in is only kept in a field.
 */
package com.beldarix.read;

import android.support.v4.view.ViewPager;

import com.beldarix.activity.ReadActivity;
import com.beldarix.adapter.ChainPagerAdapter;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;

public class LeftRightPage {

	protected ViewPager pager;
    protected LeftRightPageBoard board;
    private ReadActivity activity;
    private ChainPagerAdapter adapter;
    
    protected BookDesc desc;
    protected BookCatalog catalog;

    public LeftRightPage(ReadActivity parentActivity,BookDesc desc, BookCatalog chapter,ViewPager pager,LeftRightPageBoard board) {
    	activity = parentActivity;
    	this.desc = desc;
    	this.catalog = chapter;
    	this.pager = pager;
    	this.board = board;
        initializeAdapter();
    }

    private void initializeAdapter() {
    	adapter = new ChainPagerAdapter(activity,desc,catalog);
    	pager.setAdapter(adapter);

	}

}
