/*
 * Inflates the four-tab bottom menu layout and exposes each tab's container, icon and title as
 * public fields for the host screen to use. Only the attribute constructor, the one used when the
 * view is declared in a layout file, inflates and looks these views up; the one-argument
 * constructor leaves every field, context included, null. Each lookup goes through ResourceUtil by
 * resource name, so renaming an id in the layout requires changing the matching string here.
 */
package com.beldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.utils.ResourceUtil;

/**
 * 主页面的底部的4个菜单的自定义封装类，主要是用于获取4个菜单图标和文本的id以及包裹图标文本的布局id
 */

public class MenuBottomView extends FrameLayout {
    private Context context;
    /**
     * labelOne to labelFour are the tab containers, in the same order as the icons and titles
     * declared below, with the bookcase tab first.
     */
    public RelativeLayout labelOne,labelTwo,labelThree,labelFour;
    public ImageView bookcaseIcon, bookCityIcon, bookCity1Icon, bookMineIcon;
    public TextView titleBookcase, titleLabelTwo, titleLabelThree, titleLabelFour;

    public MenuBottomView(Context context) {
        super(context);
    }

    public MenuBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "ebook_bottom_menu"), this);
        labelOne =  findViewById(ResourceUtil.getIdResId(context, "RelativeLayout_label_one"));
        labelTwo =  findViewById(ResourceUtil.getIdResId(context, "RelativeLayout_label_two"));
        labelThree =  findViewById(ResourceUtil.getIdResId(context, "RelativeLayout_label_three"));
        labelFour =  findViewById(ResourceUtil.getIdResId(context, "RelativeLayout_label_four"));
        bookcaseIcon = findViewById(ResourceUtil.getIdResId(context, "bookcase_icon"));
        bookCityIcon = findViewById(ResourceUtil.getIdResId(context, "book_city_icon"));
        bookCity1Icon = findViewById(ResourceUtil.getIdResId(context, "book_city1_icon"));
        bookMineIcon = findViewById(ResourceUtil.getIdResId(context, "book_mine_icon"));
        titleBookcase = findViewById(ResourceUtil.getIdResId(context, "title_bar_bookcase"));
        titleLabelTwo = findViewById(ResourceUtil.getIdResId(context, "title_bar_label_two"));
        titleLabelThree = findViewById(ResourceUtil.getIdResId(context, "title_bar_label_three"));
        titleLabelFour = findViewById(ResourceUtil.getIdResId(context, "title_bar_label_four"));
    }
}
