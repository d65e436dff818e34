/*
 * Shows a book chosen elsewhere and turns touches and keys into page turns, panel slides and menu
 * actions. A static launcher puts the book, its chapter and the catalog list into the
 * ReadingBookData singleton and starts the activity, which reads them back on create and on each
 * new intent. Each resume builds or reuses the reading board, chapter panel and menu, then lays
 * out a sliding view twice the screen width: scroll x 0 shows the chapter list and x screenWidth
 * shows the board. Pause copies the tracker's position back into the book data, and destroy clears
 * the shared data and stops the menu's timers.
 */
package com.beldarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldarix.application.BookActivityManager;
import com.beldarix.application.EbookApplication;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.read.AddBookCase;
import com.beldarix.read.LeftRightPage;
import com.beldarix.read.MultiTouchPointCollector;
import com.beldarix.read.ReadChapter;
import com.beldarix.read.ReadMenu;
import com.beldarix.read.ReadPanel;
import com.beldarix.read.ReadSlidingView;
import com.beldarix.read.ReadingBoard;
import com.beldarix.read.ReadingBookData;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.Utils;

import java.util.ArrayList;

public class ReadActivity extends ReadBaseActivity {

    private static String launchBookIdKey = "luanch_bookid";
    private static String launchChapterIdKey = "luanch_chapterid";
    private LinearLayout borderLayout;
    private TextView chapterTab;
    public String currentBookId;
    public String currentCatalogId;
    public String defaultMode = "1";
    /**
     * Set to this in onCreate; exitReading and showPageView reach the activity through it.
     */
    public ReadActivity thisActivity;
    private TextView markTab;
    private ViewPager pager;

    /**
     * Does nothing when bookDesc is null. The book travels through the ReadingBookData singleton
     * rather than intent extras, so loadReadingData picks it up in onCreate, or in onNewIntent
     * when an existing instance is reused.
     */
    public static void startReadActivity(Activity activity, BookDesc bookDesc,
                                         BookCatalog catalog, ArrayList<BookCatalog> catalogList) {
        if (bookDesc != null) {
            ReadingBookData.getInstance().setBookData(bookDesc, catalog, catalogList);
            Intent intent = new Intent();
            intent.setClass(activity, ReadActivity.class);
            BookActivityManager.getInstance().startNextActivity(activity, intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Book data is loaded before the layout is set, but the board, panel and menu are only
        // built later, in onResume through setupReadViews.
        super.onCreate(bundle);
        this.thisActivity = this;
        loadReadingData();
        setContentView(ResourceUtil.getLayoutId(this, "ebook_read"));
        this.chapterTab = ((TextView) findViewById(ResourceUtil.getIdResId(this, "chapter_list_book_chapter")));
        this.markTab = ((TextView) findViewById(ResourceUtil.getIdResId(this, "chapter_list_book_mark")));
        this.borderLayout = ((LinearLayout) findViewById(ResourceUtil.getIdResId(this, "ll_border")));
        this.pager = ((ViewPager) findViewById(ResourceUtil.getIdResId(this, "vPger")));
    }

    /**
     * currentBookId falls back to "0" without a book, while currentCatalogId keeps its earlier
     * value when the catalog is null. Setting firstLayout makes the next setupReadViews open on
     * the reading board.
     */
    private void loadReadingData() {
        this.bookDesc = ReadingBookData.getInstance().getBookDesc();
        this.currentCatalog = ReadingBookData.getInstance().getCatalog();
        this.firstLayout = true;
        if (this.currentCatalog != null) {
            this.currentCatalogId = this.currentCatalog.getId();
        }
        this.currentBookId = this.bookDesc == null ? "0" : this.bookDesc.getBookid();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new book data takes effect on the onResume that follows, where firstLayout moves the
        // sliding view back to the board.
        super.onNewIntent(intent);
        setIntent(intent);
        loadReadingData();
        this.firstLayout = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Expects progressTracker to be set. An empty BookCatalog is created when none exists so the
     * current chapter id still has somewhere to go.
     */
    private void saveReadingProgress() {
        if (this.bookDesc != null)
            this.bookDesc.setPosition(this.progressTracker.getPosition());
        if (this.currentCatalog == null)
            this.currentCatalog = new BookCatalog();
        if (this.progressTracker.getCurrentChapter() != null)
            this.currentCatalog.setId(this.progressTracker.getCurrentChapter().getChapterid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveReadingProgress();
        // 阅读进度写入数据库(书架据此续读)；未搭建视图就关闭时没有菜单
        if (this.readMenu != null)
            this.readMenu.saveReadProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.bookDesc == null)
            closeReading();
        else {
            applyFullScreen(false);
            setupReadViews();
            initGestures();
            refreshReadView();
            onReadViewsReady();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared book data so it does not outlive this reading screen.
        ReadingBookData.getInstance().clear();
        // The live menu's preread receivers and timers are stopped; it is null when the activity
        // closed before building its views.
        ReadMenu readMenu = this.readMenu;
        if (readMenu != null) {
            readMenu.bookPreread.unbind();
            readMenu.cancelNightCheck();
            readMenu.stopAutoRead();
        }
    }

    @Override
    protected void setupReadViews() {
        showLoading(false);
        this.readingBoard = ((ReadingBoard) findViewById(ResourceUtil.getIdResId(this, "readborad")));
        if (this.readPanel == null)
            this.readPanel = new ReadPanel(this);
        this.readboardLayout = findViewById(ResourceUtil.getIdResId(this, "readborad_layout"));
        this.slidingView = ((ReadSlidingView) findViewById(ResourceUtil.getIdResId(this, "layout_readborad_root_sliding")));
        // The panel, list and menu are built once, on the first resume: every ReadMenu starts its
        // own night-check timer, and the list keeps the theme the menu gave it.
        if (this.readChapter == null)
            this.readChapter = new ReadChapter(this, findViewById(ResourceUtil.getIdResId(this, "layout_readborad_chapterlist")));
        if (this.readMenu == null)
            this.readMenu = new ReadMenu(this);
        LinearLayout.LayoutParams boardParams = (LinearLayout.LayoutParams) this.readboardLayout.getLayoutParams();
        RelativeLayout.LayoutParams slidingParams = (RelativeLayout.LayoutParams) this.slidingView.getLayoutParams();
        // With a 1080 px screen the sliding root becomes 2160 px wide and the board 1080 px, so
        // jumpTo(1080, 0) shows the board and jumpTo(0, 0) shows the chapter list.
        slidingParams.width = 2 * this.screenWidth;
        boardParams.width = this.screenWidth;
        this.slidingView.requestLayout();
        this.readboardLayout.requestLayout();
        // After create or a new intent the board is always shown; on later resumes an open chapter
        // list stays open and is refreshed.
        if (this.firstLayout)
            this.slidingView.jumpTo(this.screenWidth, 0);
        else if (isChapterOpen()) {
            this.slidingView.jumpTo(0, 0);
            this.readChapter.refresh();
        } else {
            this.slidingView.jumpTo(this.screenWidth, 0);
        }
        this.firstLayout = false;
    }

    @Override
    protected void refreshReadView() {
        // A null record keeps the position already stored in bookDesc when the book is reloaded
        // into the board.
        applyReadRecord(null);
    }

    /**
     * Swaps the scrolling board for the ViewPager driven by a new LeftRightPage, which is built
     * from the current book, catalog, pager and pageBoard.
     */
    public void showPageView() {
        if (this.bookDesc != null) {
            saveReadingProgress();   // the pager opens at the chapter and position on screen
            this.pager.setVisibility(View.VISIBLE);
            new LeftRightPage(this.thisActivity, this.bookDesc, this.currentCatalog, this.pager, this.pageBoard);
            this.readingBoard.setVisibility(View.GONE);
            this.readMenu.setBookName();
        }
    }

    /**
     * A record's position overrides the book's saved position before the board reloads; with no
     * book nothing happens.
     */
    public void applyReadRecord(BookSaveReadRecord record) {
        if ((record != null) && (this.bookDesc != null))
            this.bookDesc.setPosition(record.getPosition());
        if (this.bookDesc != null) {
            this.readMenu.setBookName();
            this.readingBoard.setBook(this.bookDesc, this.currentCatalog);
        }
    }

    @Override
    protected void onRootReady() {
        super.onRootReady();
    }

    /**
     * The Handler binds to the calling thread's looper, and the chapter jump runs 500 ms after the
     * panel toggle has been started. Each call makes its own Handler, so two quick calls queue two
     * jumps.
     */
    public void scrollToCatalog(final BookCatalog catalog, boolean togglePanel) {
        if (togglePanel)
            toggleSlidingPanel();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                ReadActivity.this.progressTracker.jumpToChapter(catalog);
            }
        };
        handler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Same delayed jump as scrollToCatalog, but it lands at a given position inside the chapter.
     */
    public void scrollToCatalogAt(final BookCatalog catalog, final int position, boolean togglePanel) {
        if (togglePanel)
            toggleSlidingPanel();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                ReadActivity.this.progressTracker.jumpToChapterAt(catalog, position);
            }
        };
        handler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Runs on every resume, so the listener's per-gesture state starts fresh. touchSlop is the
     * density-scaled paging slop that updateSlidingMode compares accumulated movement against.
     */
    private void initGestures() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
        this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(viewConfiguration);
        this.gestureListener = new ReadingGestureListener();
        this.gestureDetector = new GestureDetector(this.gestureListener);
        this.touchCollector = new MultiTouchPointCollector();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (EbookApplication.Cookies.getUserSettings().isReadVoice()) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        this.readingBoard.prevPage();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        this.readingBoard.nextPage();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (isChapterOpen())
                    toggleSlidingPanel();
                else
                    exitReading();
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        this.gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.slidingMode = ReadRootActivity.SlidingMode.SLIDING_RESET;
                if (this.readingBoard.isSliding())
                    this.readingBoard.finishSlide(0.0F);
                else if (this.dragMode == ReadRootActivity.DragMode.DRAG_TO_CHAPTER) {
                    this.slidingView.animateTo(0, 0);
                    this.dragMode = ReadRootActivity.DragMode.DRAG_REST;
                } else if (this.dragMode == ReadRootActivity.DragMode.DRAG_TO_READ) {
                    this.slidingView.animateTo(this.screenWidth, 0);
                    this.dragMode = ReadRootActivity.DragMode.DRAG_REST;
                }
                handled = true;
        }

        return handled;
    }

    /**
     * Uses the scroll target rather than the current offset, so during an animation toward the
     * list this already reports open.
     */
    private boolean isChapterOpen() {
        float xFinal = this.slidingView.getXFinal();
        return xFinal == 0;
    }

    /**
     * Theme colours of the panel tabs are reapplied on each toggle.
     */
    public void toggleSlidingPanel() {
        if (isChapterOpen())
            this.slidingView.animateTo(this.screenWidth, 0);
        else
            this.slidingView.animateTo(0, 0);
        applyThemeColors();
    }

    // 打开目录
    public void showCatalog() {
        if (!isChapterOpen())
            toggleSlidingPanel();
    }

    // 关闭目录
    public void hideChapterList() {
        if (isChapterOpen())
            toggleSlidingPanel();
    }

    // 夜间/白天切换后刷新目录标签的颜色
    public void refreshNightMode() {
        applyThemeColors();
    }

    //退出阅读页面
    public void exitReading() {
        // A broadcast asks the bookcase to refresh. A book already on the shelf simply closes;
        // otherwise AddBookCase is started with the saved token and this method does not close the
        // screen itself. Without a book the whole app exits.
        Utils.appContext = null;
        if (bookDesc != null) {
            thisActivity.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
            String mbookid = bookDesc.getBookid();
            if (this.thisActivity.bookcaseDb.isInBookcase(mbookid)) {
                this.thisActivity.closeReading();
                return;
            }
            String bookid = bookDesc.getBookid();
            String mtoken = SharedPreferencesUtils.getToken(thisActivity);
            AddBookCase.getInstance().start(this.thisActivity, bookid, mtoken);
        } else {
            BookActivityManager.getInstance().exitApp(this.thisActivity);
        }
    }

    /**
     * The chapter tab gets a filled background with contrasting text while the mark tab stays
     * transparent with coloured text; night mode uses other colours and the night border drawable.
     */
    public void applyThemeColors() {
        if (EbookApplication.Cookies.getReadSettings().isNightMode()) {
            this.markTab.setBackgroundColor(this.thisActivity.getResources().getColor(android.R.color.transparent));
            this.chapterTab.setBackgroundColor(Color.parseColor("#992A11"));
            this.markTab.setTextColor(Color.parseColor("#992A11"));
            this.chapterTab.setTextColor(Color.parseColor("#000000"));
            this.borderLayout.setBackgroundResource(ResourceUtil.getDrawableId(this, "border_isnight"));
        } else {
            int borderId = ResourceUtil.getDrawableId(this, "border_no_isnight");

            this.markTab.setBackgroundColor(this.thisActivity.getResources().getColor(android.R.color.transparent));
            this.chapterTab.setBackgroundColor(Color.parseColor("#E53D17"));
            this.markTab.setTextColor(Color.parseColor("#E53D17"));
            this.chapterTab.setTextColor(Color.parseColor("#ffffff"));
            this.borderLayout.setBackgroundResource(borderId);
        }
    }

    /**
     * Per-gesture state: totalDx and totalDy sum absolute scroll distances, downX and downY hold
     * the first two-finger span (zero meaning none yet), touchPoints receives x0, y0, x1, y1, and
     * gestureActive drops after a theme swipe so one swipe changes the theme once.
     */
    class ReadingGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean gestureActive;
        private float downX;
        private float downY;
        private float totalDx;
        private float totalDy;
        private float[] touchPoints = new float[4];

        @Override
        public boolean onDown(MotionEvent event) {
            this.totalDx = 0.0F;
            this.totalDy = 0.0F;
            this.downX = 0.0F;
            this.downY = 0.0F;
            this.gestureActive = true;
            return true;
        }

        /**
         * The first axis whose total passes touchSlop locks the mode until touch up. If both pass
         * together, X is set first and the Y check then fails, so with slop 16, dx 20 and dy 30
         * the mode is SLIDING_X.
         */
        private void updateSlidingMode(float dx, float dy) {
            boolean horizontalMoved = dx > touchSlop;
            boolean verticalMoved = dy > touchSlop;

            if (horizontalMoved && slidingMode == ReadRootActivity.SlidingMode.SLIDING_RESET) {
                slidingMode = ReadRootActivity.SlidingMode.SLIDING_X;
            }
            if (verticalMoved && slidingMode == ReadRootActivity.SlidingMode.SLIDING_RESET) {
                slidingMode = ReadRootActivity.SlidingMode.SLIDING_Y;
            }
        }

        /**
         * The vertical case needs travel of at least a twelfth of the screen height with the
         * finger span changing under screenWidth / 24, i.e. fingers moving together rather than
         * pinching. distanceY below zero means the fingers moved down, which advances the theme.
         * On a 1080 px wide screen the horizontal case needs 90 px of travel with the span kept
         * within 45 px.
         */
        private void handleDragGesture(float distanceX, float distanceY, float spanX, float spanY) {
            if (this.gestureActive) {
                if (this.totalDy >= this.totalDx) {
                    if (totalDy >= (UIHelper.getScreenHeight(ReadActivity.this) / 12)
                            && Math.abs(spanY - this.downY) < screenWidth / 24) {
                        if (distanceY < 0.0F) {
                            readMenu.nextTheme();
                        }
                        gestureActive = false;
                    }
                } else if (totalDx >= (screenWidth / 12) && Math.abs(spanX - this.downX) < screenWidth / 24) {
                    // A panel drag can only start from rest, with no page slide running and a book
                    // loaded. distanceX below zero means the fingers move right, which pulls the
                    // chapter list in from the left.
                    if (!readingBoard.isSliding()
                            && dragMode == ReadRootActivity.DragMode.DRAG_REST
                            && (bookDesc != null)) {
                        if (distanceX < 0.0F && !isChapterOpen()) {
                            dragMode = ReadRootActivity.DragMode.DRAG_TO_CHAPTER;
                            readChapter.refresh();
                        }
                        if (distanceX > 0.0F && isChapterOpen()) {
                            dragMode = ReadRootActivity.DragMode.DRAG_TO_READ;
                        }
                    }
                    // Dragging stops once the offset leaves 0 to screenWidth; the int cast drops
                    // fractional pixels.
                    if ((dragMode == ReadRootActivity.DragMode.DRAG_TO_CHAPTER
                            || dragMode == ReadRootActivity.DragMode.DRAG_TO_READ)
                            && (slidingView.getXposition() >= 0.0F)
                            && (slidingView.getXposition() <= screenWidth)) {
                        slidingView.dragBy((int) distanceX, 0);
                    }
                }
            }
        }

        /**
         * Any scroll closes the menu first. Movement under 5 px on both axes is ignored as jitter.
         */
        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent,
                                float distanceX, float distanceY) {
            if (readMenu.isMenuShowing()) {
                readMenu.toggleMenu();
            }
            this.totalDx += Math.abs(distanceX);
            this.totalDy += Math.abs(distanceY);

            if (totalDx < 5.0F && totalDy < 5.0F) {
                return true;
            }
            float spanX;
            float spanY;
            // With two or more pointers the first sample stores the starting span and later
            // samples return the current span for handleDragGesture to compare.
            if (touchCollector != null && touchCollector.collectPoints(moveEvent, touchPoints) >= 2) {
                if (downX == 0.0F) {
                    downX = Math.abs(touchPoints[0] - touchPoints[2]);
                    downY = Math.abs(touchPoints[1] - touchPoints[3]);
                    spanX = 0.0F;
                    spanY = 0.0F;
                } else {
                    spanX = Math.abs(touchPoints[0] - touchPoints[2]);
                    spanY = Math.abs(touchPoints[1] - touchPoints[3]);
                }
            } else {
                spanX = 0.0F;
                spanY = 0.0F;
            }
            // Once a starting span is stored, the rest of the gesture stays a two-finger drag.
            // One-finger scrolls act only while the chapter list is closed.
            if ((downX > 0.0F) || (downY > 0.0F)) {
                // two-finger drag
                handleDragGesture(distanceX, distanceY, spanX, spanY);
            } else if (!isChapterOpen()) {
                updateSlidingMode(this.totalDx, this.totalDy);
                if (slidingMode == ReadRootActivity.SlidingMode.SLIDING_X) {
                    // distanceX above zero means the finger moves left, giving direction 1. A
                    // slide starts only if the page in that direction exists: the next page for
                    // left, the previous page for right.
                    if (readingBoard.isSliding()) {
                        readingBoard.setSlideDirection(distanceX > 0.0F ? 1 : 0);
                        readingBoard.slideBy(distanceX);
                    } else if (distanceX > 0.0F) {
                        if (readingBoard.hasNextPage())
                            readingBoard.startSlide();
                    } else if (readingBoard.hasPrevPage()) {
                        readingBoard.startSlide();
                    }
                } else if (slidingMode == ReadRootActivity.SlidingMode.SLIDING_Y) {
                    // vertical scrolling is not handled
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent,
                               float velocityX, float velocityY) {

            if (readMenu.isMenuShowing())
                readMenu.toggleMenu();
            else if ((!isChapterOpen()) && (readingBoard.isSliding())) {}

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            float x = event.getX();
            float y = event.getY();

            if (readMenu.isMenuShowing()) {
                readMenu.toggleMenu();
                return true;
            }

            if (isChapterOpen())
                return true;

            float insetWidth = screenWidth / 5;
            if ((x < screenWidth / 4) || (y < screenHeight / 4)) {
                readingBoard.prevPage();
            }

            else if ((x > screenWidth / 4 * 3) || (y > screenHeight / 4 * 3)) {
                readingBoard.nextPage();
            }

            else {
                float quarterHeight = screenHeight / 4;
                if (y < quarterHeight) {
                   readingBoard.prevPage();
                } else if (y > quarterHeight * 3) {
                           readingBoard.nextPage();
                    } else
                        readMenu.toggleMenu();
            }
            return true;
        }
    }
}
