/*
 * Drives the reader's side panel, which lists a book's chapters or its bookmarks and has a custom
 * scroll thumb beside the list. The constructor binds the views and registers this object as the
 * click, touch and list-scroll listener. applyTheme must run before refresh, because refresh calls
 * applyNightMode, which reads the stored theme. refresh fills the book header and chapter count
 * from ReadingBookData, selects the chapter named in the reading record and resets the tabs. The
 * isScrolling flag decides which side leads: while it is true, list scrolling positions the thumb;
 * a touch on the thumb clears it so that dragging positions the list instead.
 */
package com.beldarix.read;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.activity.ReadActivity;
import com.beldarix.adapter.BookChapterListAdapter;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookMark;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.StringUtil;
import com.beldarix.utils.UIHelper;

import java.util.List;

/**
 * 书籍章节目录和书签实现类
 *
 */
public class ReadChapter implements View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener {

    private View rootView;
    private ReadTheme theme;

    // 滚动条
    private ImageView scrollThumb;
    /**
     * Reference frame for thumb drags: its on-screen top is subtracted from the finger's raw y to
     * find a list row.
     */
    private RelativeLayout container;
    private ListView chapterListView;
    /**
     * Raw screen y of the last handled thumb event. It is reset on down, move and up, so each move
     * applies only the delta since the previous event.
     */
    private float touchStartY;
    private float touchStartX;
    // 书籍信息
    private TextView bookNameView;
    private TextView bookAuthorView;
    private TextView bookChapterView;
    private TextView bookMarkView;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Sort direction handed to the adapter; it is false at construction and flipped by each click
     * on the order button.
     */
    private boolean descendingOrder;
    private ImageView orderButton;
    TextView pageCountView;

    private ReadActivity readActivity;
    private BookChapterListAdapter chapterAdapter;
    private TextView chapterTabView;
    private TextView markTabView;
    /**
     * Set true by any list scroll state change and on finger up, and false on finger down on the
     * thumb. onScroll only moves the thumb while it is true, and onTouch only handles moves while
     * it is false.
     */
    private boolean isScrolling = false;

    public ReadChapter() {
    }

    /**
     * Every view is looked up inside rootView by resource name through ResourceUtil, so the layout
     * must contain each named id.
     */
    public ReadChapter(ReadActivity readActivity, View rootView) {
        this.readActivity = readActivity;
        this.rootView = rootView;
        chapterListView = (ListView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "list"));

        scrollThumb = (ImageView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "ivScroll"));
        scrollThumb.setOnTouchListener(this);
        // Raises the thumb above its siblings so it draws over the list instead of behind it.
        scrollThumb.bringToFront();
        container = (RelativeLayout) rootView.findViewById(ResourceUtil.getId(readActivity,
                "container"));

        bookNameView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_name"));
        bookAuthorView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_author"));
        bookChapterView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_chapter"));
        bookMarkView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_mark"));
        leftArrow = (ImageView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_left"));
        rightArrow = (ImageView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_right"));

        chapterAdapter = new BookChapterListAdapter(readActivity);
        chapterListView.setAdapter(chapterAdapter);
        chapterListView.setOnScrollListener(this);

        rootView.findViewById(ResourceUtil.getId(readActivity, "chapter_list_drag"))
                .setOnClickListener(this);
        // Uses the same id as bookChapterView, so the theme text color that applyTheme sets there
        // is overwritten by the tab colors in showChapterTab and in the bookmark click;
        // markTabView shares its id with bookMarkView in the same way.
        chapterTabView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_chapter"));
        chapterTabView.setOnClickListener(this);
        markTabView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "chapter_list_book_mark"));
        markTabView.setOnClickListener(this);

        pageCountView = (TextView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "tv_pageCount"));
        orderButton = (ImageView) rootView.findViewById(ResourceUtil.getId(readActivity,
                "ivOrder"));
        orderButton.setOnClickListener(this);

    }

    /**
     * 应用当前主题样式
     */
    public void applyTheme(ReadTheme theme) {
        this.theme = theme;
        bookNameView.setTextColor(theme.getTextColor());
        bookAuthorView.setTextColor(theme.getTextColor());
        bookChapterView.setTextColor(theme.getTextColor());
        bookMarkView.setTextColor(theme.getTextColor());
        leftArrow.setBackgroundResource(theme.getArrowResId());
        rightArrow.setBackgroundResource(theme.getArrowResId());

        // Type 0 means the background id is a plain resource; any other type goes through UIHelper
        // to build a drawable from the same id.
        if (theme.getBackgroundType() == 0) {
            rootView.setBackgroundResource(theme.getBackgroundResId());
        } else {
            rootView.setBackgroundDrawable(UIHelper.getBackgroundDrawable(theme
                    .getBackgroundResId()));
        }

        chapterListView.setDivider(readActivity.getResources().getDrawable(
                theme.getDividerResId()));
        // Must follow setDivider, since ListView resets the divider height to the new drawable's
        // intrinsic height.
        chapterListView.setDividerHeight(1);

        // The adapter keeps the theme to style its rows, and the notify redraws the rows already
        // on screen.
        chapterAdapter.setTheme(this.theme);
        chapterAdapter.notifyDataSetChanged();

        applyNightMode();
    }

    /**
     * Reads the global night mode setting at call time rather than taking a parameter, and swaps
     * the border and thumb images. The page count gets the theme text color in both branches, so
     * this.theme must already be set.
     */
    private void applyNightMode() {
        boolean nightMode = EbookApplication.Cookies
                .getReadSettings().isNightMode();
        // Looked up again on every call rather than kept in a field.
        LinearLayout ll_border = (LinearLayout) rootView
                .findViewById(ResourceUtil.getId(readActivity,
                        "ll_border"));
        if (nightMode) {
            ll_border.setBackgroundResource(ResourceUtil.getDrawableId(readActivity,
                    "border_isnight"));
            pageCountView.setTextColor(theme.getTextColor());
            scrollThumb.setImageResource(ResourceUtil.getDrawableId(readActivity,
                    "img_night_scroll"));
        } else {
            ll_border.setBackgroundResource(ResourceUtil.getDrawableId(readActivity,
                    "border_no_isnight"));
            pageCountView.setTextColor(theme.getTextColor());
            scrollThumb.setImageResource(ResourceUtil.getDrawableId(readActivity,
                    "img_day_scroll"));
        }
    }

    /**
     * 刷新书籍信息并切换到目录显示
     */
    public void refresh() {
        updateBookInfo();

        // 切换到目录显示
        boolean nightMode = EbookApplication.Cookies
                .getReadSettings().isNightMode();
        // showChapterTab resets the tabs so the chapter tab shows as selected and the order button
        // is visible.
        applyNightMode();
        // Passes the same setting that applyNightMode just read, so the tabs and the thumb image
        // agree.
        showChapterTab(nightMode);
    }

    /**
     * 刷新书籍信息
     */
    public void updateBookInfo() {
        // Name and author are only overwritten when non-empty, so an empty value keeps whatever
        // text the view already had.
        if (!StringUtil.isEmpty(readActivity.getBook()
                .getBookname())) {
            bookNameView.setText(readActivity.getBook().getBookname());
        }
        if (!StringUtil.isEmpty(readActivity.getBook().getAuthor())) {
            bookAuthorView.setText(readActivity.getBook().getAuthor());
        }
        List<BookCatalog> catalogs = ReadingBookData
                .getInstance().getCatalogs();
        // With no catalogs, the count label, the adapter data and the selection are all left
        // unchanged.
        if (catalogs != null && catalogs.size() > 0) {

            // Builds the count label from two string resources placed around the size; for
            // example, 120 chapters gives the total text, then 120, then the chapter text.
            StringBuffer sBuffer = new StringBuffer();
            sBuffer.append(readActivity.getString(ResourceUtil.getStringId(readActivity, "total")))
                    .append(catalogs.size())
                    .append(readActivity.getString(ResourceUtil.getStringId(readActivity, "chapter")));
            pageCountView.setText(sBuffer.toString());

            chapterAdapter.setCatalogs(catalogs);

            // 默认选中当前章节
            selectCurrentChapter();
        }
    }

    /**
     * 选中当前章节
     */
    private void selectCurrentChapter() {
        // Compares each catalog id with the chapter id in the read manager's record. The first
        // match selects the row and moves the thumb; no match leaves both as they are.
        List<BookCatalog> catalogs = ReadingBookData
                .getInstance().getCatalogs();
        if (catalogs != null) {
            for (BookCatalog catalog : catalogs) {
                if (catalog.getId().equals(
                        readActivity.getReadManager().getReadRecord()
                                .getChapterid())) {
                    // indexOf returns the first element equal to the match, which is the loop
                    // element itself unless an earlier element compares equal.
                    int position = catalogs.indexOf(catalog);
                    chapterListView.setSelection(position);
                    float thumbHeight = scrollThumb.getMeasuredHeight();
                    // Uses position + 1, so the thumb lands one row further down than the onScroll
                    // formula would put it. Example: a 1000 px list, a 100 px thumb and row 29 of
                    // 300 give 900 * 30 / 300 = 90, where onScroll would give 87. Before the views
                    // are measured, both heights are 0 and the thumb goes to 0.
                    float toVal = (chapterListView.getMeasuredHeight() - thumbHeight)
                            * (position + 1) / chapterAdapter.getCount();
                    scrollThumbTo(toVal);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Night mode is read fresh on every click, so the tab colors follow the current setting.
        boolean isNight = EbookApplication.Cookies
                .getReadSettings().isNightMode();
        if (v.getId() == ResourceUtil.getId(readActivity,
                "chapter_list_drag")) {
            // The drag handle closes the panel, and the adapter refresh redraws its rows.
            readActivity.hideChapterList();
            chapterAdapter.notifyDataSetChanged();
        } else if (v.getId() == ResourceUtil.getId(readActivity,
                "chapter_list_book_chapter")) {
            // Switching back to chapters reloads the catalogs, replacing the bookmarks that the
            // mark tab put in the adapter.
            showChapterTab(isNight);
            chapterAdapter
                    .setCatalogs(ReadingBookData.getInstance()
                            .getCatalogs());
        } else if (v.getId() == ResourceUtil.getId(readActivity,
                "chapter_list_book_mark")) {
            // The order button belongs to the chapter tab; showChapterTab makes it visible again.
            orderButton.setVisibility(View.GONE);
            // 切换到书签显示
            if (isNight) {
                // Mirror of showChapterTab: the bookmark tab gets the filled background and the
                // chapter tab gets transparent background with accent text.
                chapterTabView.setBackgroundColor(readActivity.getResources()
                        .getColor(android.R.color.transparent));
                markTabView.setBackgroundColor(Color.parseColor("#992A11"));
                markTabView.setTextColor(Color.parseColor("#000000"));

                chapterTabView.setTextColor(Color.parseColor("#992A11"));
            } else {
                chapterTabView.setBackgroundColor(readActivity.getResources()
                        .getColor(android.R.color.transparent));
                markTabView.setBackgroundColor(Color.parseColor("#E53D17"));
                markTabView.setTextColor(Color.parseColor("#ffffff"));

                chapterTabView.setTextColor(Color.parseColor("#E53D17"));
            }
            // Bookmarks are fetched from the activity's database on every click of the tab, so
            // newly added marks appear without a refresh.
            List<BookMark> bookMarks = readActivity.bookmarkDb
                    .getBookMarks(readActivity.getBook());
            chapterAdapter.setMarks(bookMarks);
        } else if (v.getId() == ResourceUtil.getId(readActivity,
                "ivOrder")) {

            // Each click flips the direction, hands it to the adapter and swaps the icon. The list
            // then jumps to row 0, which is the first row in the new order.
            if (descendingOrder) {
                descendingOrder = false;
                chapterAdapter.setReversed(descendingOrder);
                orderButton.setImageResource(ResourceUtil.getDrawableId(readActivity,
                        "img_desc"));
            } else {
                descendingOrder = true;
                chapterAdapter.setReversed(descendingOrder);
                orderButton.setImageResource(ResourceUtil.getDrawableId(readActivity,
                        "img_no_desc"));
            }
            chapterListView.setSelection(0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state change, including the end of a fling, hands thumb control back to the list.
        isScrolling = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Example: list 1000, thumb 100, first visible 30 of 300 gives 900 * 30 / 300 = 90, and
        // the first row puts the thumb at the top. firstVisibleItem stays below totalItemCount,
        // so only the lower bound needs clamping.
        if (totalItemCount > 0 && isScrolling) {
            isScrolling = true;
            float thumbHeight = scrollThumb.getMeasuredHeight();
            float toY = (chapterListView.getMeasuredHeight() - thumbHeight)
                    * firstVisibleItem / totalItemCount;
            toY = toY <= 0 ? 0 : toY;
            scrollThumbTo(toY);
        }
    }

    /**
     * Handles drags on the thumb. Down records the start and returns true so the view keeps
     * receiving the gesture. Move shifts the thumb by the finger delta and selects the matching
     * row. Up returns thumb control to the list. Move and up both return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getRawY();
                // Clearing the flag stops onScroll from moving the thumb while the finger drives
                // it.
                isScrolling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isScrolling == false) {
                    isScrolling = false;
                    // dY is positive when the finger moves up. Example: with the thumb at 200, a
                    // last y of 500 and a current y of 530, dY = -30 and toY = 230.
                    float dY = touchStartY - event.getRawY();
                    float toY = scrollThumb.getY() - dY;
                    // Picks the list row from the finger height relative to the container top on
                    // screen as a fraction of the list height. Example: 250 px down a 1000 px list
                    // of 200 items gives row 50.
                    int[] containerOnScreen = new int[2];
                    container.getLocationOnScreen(containerOnScreen);
                    // The height used is touchStartY, the finger position at the previous event,
                    // not the one in this event.
                    int position = (int) ((touchStartY - containerOnScreen[1])
                            / (float) chapterListView.getHeight() * chapterListView
                            .getAdapter().getCount());
                    chapterListView.setSelection(position);
                    // Above the top, the thumb is pinned at 0 and the first row is selected. Below
                    // the bottom, it is pinned at the list height minus the thumb height and the
                    // last row is selected. Either way this overrides the row picked above.
                    if (toY < 0) {
                        toY = 0;
                        chapterListView.setSelection(0);
                    } else if (toY > chapterListView.getHeight()
                            - scrollThumb.getMeasuredHeight()) {
                        toY = chapterListView.getHeight()
                                - scrollThumb.getMeasuredHeight();
                        chapterListView.setSelection(chapterListView
                                .getAdapter().getCount() - 1);
                    }
                    scrollThumbTo(toY);

                    // Storing the current position makes the next move apply only its own delta.
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting the finger lets list scrolling move the thumb again.
                isScrolling = true;
                touchStartY = event.getRawY();
                break;
        }
        return false;
    }

    /**
     * Moves the thumb's y from its current value to toY through a zero-length animation, so the
     * jump is immediate.
     */
    private void scrollThumbTo(float toY) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(scrollThumb, "y",
                scrollThumb.getY(), toY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(anim);
        set.setDuration(0);
        set.start();
    }

    /**
     * This handles both palettes. It always marks the chapter tab as selected
     * and shows the order button.
     */
    private void showChapterTab(boolean isNight) {
        // The color pairs mirror the bookmark branch of onClick with the roles swapped, and the
        // thumb image follows the same night and day choice as applyNightMode.
        orderButton.setVisibility(View.VISIBLE);
        if (isNight) {
            // 切换到目录显示
            markTabView.setBackgroundColor(readActivity.getResources()
                    .getColor(android.R.color.transparent));
            chapterTabView.setBackgroundColor(Color.parseColor("#992A11"));

            markTabView.setTextColor(Color.parseColor("#992A11"));
            chapterTabView.setTextColor(Color.parseColor("#000000"));
            scrollThumb.setImageResource(ResourceUtil.getDrawableId(readActivity,
                    "img_night_scroll"));
        } else {
            markTabView.setBackgroundColor(readActivity.getResources()
                    .getColor(android.R.color.transparent));
            chapterTabView.setBackgroundColor(Color.parseColor("#E53D17"));

            markTabView.setTextColor(Color.parseColor("#E53D17"));
            chapterTabView.setTextColor(Color.parseColor("#ffffff"));

            scrollThumb.setImageResource(ResourceUtil.getDrawableId(readActivity,
                    "img_day_scroll"));
        }
    }

}
