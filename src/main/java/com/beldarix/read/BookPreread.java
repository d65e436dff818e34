/*
 * Drives the reading screen's chapter pre-download panel: the user picks an amount of chapters,
 * and the download button builds a queue entry over the start of the book's catalog and hands it
 * to a DownloadChapterFile. bind must run first. It looks up the panel's views and, only when
 * ReadingBookData has a catalog, copies it, wires the download and cancel buttons, registers a
 * local progress receiver and a connectivity receiver, and restores the panel to match any queued
 * entry for this book. Progress broadcasts, the cancel button and connectivity changes then move
 * the panel between idle, waiting and loading layouts, and unbind undoes the registrations.
 */
package com.beldarix.read;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.bean.DownloadRecord;
import com.beldarix.receiver.NetworkConnectChangedReceiver;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.InternetUtil;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.Utils;
import com.beldarix.view.DownLoadBookDialog;
import com.beldarix.view.JudgeNetDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 阅读界面下载指定章节的逻辑
 *
 */
public class BookPreread implements View.OnClickListener,
        NetworkConnectChangedReceiver.ReceiverListener, DownLoadBookDialog.DialogListener,
        JudgeNetDialog.DialogListener {
    /**
     * The six option rows, in the order used by highlightChapterOption indexes 1 to 6; each is
     * handled in onClick, and all six are disabled together while this book has a queued download.
     */
    private LinearLayout optionTen;
    private LinearLayout optionHundred;
    private LinearLayout optionFiveHundred;
    private LinearLayout optionThousand;
    private LinearLayout optionFollowUp;
    private LinearLayout optionWhole;
    private LinearLayout container;

    /**
     * Indicator images for the six option rows; highlightChapterOption gives exactly one of them
     * the pressed drawable and the rest the normal one.
     */
    private ImageView optionImageOne;
    private ImageView optionImageTwo;
    private ImageView optionImageThree;
    private ImageView optionImageFour;
    private ImageView optionImageFive;
    private ImageView optionImageSix;
    private TextView downloadButton;
    private ProgressBar progressBar;
    private TextView cancelButton;
    /**
     * Shown while this book has a queued entry; it holds progressBar and cancelButton, while
     * runningText is visible only in the waiting layout (see showLoadingState).
     */
    private LinearLayout loadingLayout;
    private TextView runningText;

    /**
     * Requested chapter amount: a preset, the catalog count, or a value restored from the queue;
     * checkDownloadExists can lower it to the catalog size before buildDownloadQueue reads it.
     */
    private int chapterCount = 10;
    private ReadActivity activity;
    /**
     * Action that chapterReceiver is registered for; only broadcasts with this action sent through
     * LocalBroadcastManager reach it.
     */
    private String downloadAction = "com.chapter.download";
    private String bookId;
    private DownloadChapterFile chapterDownloader;
    /**
     * Private copy of the shared catalog; null when bind found no catalog, and this class never
     * changes it afterwards, so the subList taken in buildDownloadQueue stays valid.
     */
    private List<BookCatalog> chapterList;
    /**
     * Registered in registerDownloadReceiver and set back to null in unbind.
     */
    public LocalBroadcastReceiver chapterReceiver;
    private NetworkConnectChangedReceiver networkReceiver;
    private DownLoadBookDialog downloadDialog = null;
    private JudgeNetDialog netDialog = null;
    /**
     * True only for the whole-book option; it is stored on the queue entry and selects option 6
     * when state is restored.
     */
    private boolean wholeBook = false;
    /**
     * Guard for the network prompt; see handleNetworkState.
     */
    private boolean downloadPrompted = false;

    /**
     * Does no setup; bind must be called before any other method.
     */
    public BookPreread() {

    }

    /**
     * 初始化变量
     *
     * @param activity
     * @param container
     * @param bookId
     *            初始化各个布局，判断状态
     */

    public void bind(ReadActivity activity, LinearLayout container,
                              String bookId) {
        // Every view below is found by resource name through ResourceUtil, so the layout inside
        // container must provide each of these ids.
        this.activity = activity;
        this.container = container;
        this.bookId = bookId;

        optionTen = (LinearLayout) this.container.findViewById(ResourceUtil.getId(
                this.activity, "ll_chapter_10"));
        optionTen.setOnClickListener(this);

        optionHundred = (LinearLayout) this.container.findViewById(ResourceUtil
                .getId(this.activity, "ll_chapter_100"));
        optionHundred.setOnClickListener(this);

        optionFiveHundred = (LinearLayout) this.container
                .findViewById(ResourceUtil.getId(this.activity, "ll_chapter_500"));
        optionFiveHundred.setOnClickListener(this);

        optionThousand = (LinearLayout) this.container.findViewById(ResourceUtil
                .getId(this.activity, "ll_chapter_1000"));
        optionThousand.setOnClickListener(this);

        optionFollowUp = (LinearLayout) this.container.findViewById(ResourceUtil
                .getId(this.activity, "ll_chapter_fllowup"));
        optionFollowUp.setOnClickListener(this);

        optionWhole = (LinearLayout) this.container.findViewById(ResourceUtil
                .getId(this.activity, "ll_chapter_whole"));
        optionWhole.setOnClickListener(this);

        optionImageOne = (ImageView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "iv_one"));
        optionImageTwo = (ImageView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "iv_two"));
        optionImageThree = (ImageView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "iv_three"));
        optionImageFour = (ImageView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "iv_four"));
        optionImageFive = (ImageView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "iv_five"));
        optionImageSix = (ImageView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "iv_six"));

        downloadButton = (TextView) this.container.findViewById(ResourceUtil
                .getId(this.activity, "tvDownload"));

        loadingLayout = (LinearLayout) this.container
                .findViewById(ResourceUtil.getId(this.activity, "ll_load"));
        runningText = (TextView) this.container.findViewById(ResourceUtil.getId(
                this.activity, "tvRun"));
        // These two are searched inside loadingLayout, not the whole container, so they must be
        // its descendants.
        progressBar = (ProgressBar) loadingLayout.findViewById(ResourceUtil.getId(
                this.activity, "progressBar"));
        cancelButton = (TextView) loadingLayout.findViewById(ResourceUtil.getId(
                this.activity, "cancle"));

        // Must run after all views are found, since it sets listeners and may restore a layout
        // that touches them.
        initChapterList();
    }

    private void initChapterList() {
        // Without a catalog nothing more happens: the download and cancel buttons get no listener,
        // no receiver is registered and chapterDownloader stays null, so unbind has nothing to
        // undo.
        ArrayList<BookCatalog> books = ReadingBookData.getInstance().getCatalogs();
        if (books != null) {
            // Copied so later changes to the shared list's membership do not shift this panel's
            // chapter ranges.
            chapterList = new ArrayList<BookCatalog>();
            chapterList.addAll(books);
            // Defaults to the whole-book option with chapterCount equal to the catalog size.
            highlightChapterOption(6);
            wholeBook = true;
            chapterCount = chapterList.size();
            chapterDownloader = new DownloadChapterFile(activity);
            // Progress is kept in whole percent; onReceive scales the broadcast fraction by 100.
            progressBar.setMax(100);

            downloadButton
                    .setOnClickListener(BookPreread.this);
            cancelButton.setOnClickListener(BookPreread.this);

            registerDownloadReceiver();
            registerNetworkReceiver();
            // Runs last because it reads chapterDownloader's queue and may overwrite the default
            // selection and chapterCount set above.
            restoreDownloadState();
        }
    }

    /**
     * 实现的功能，进入阅读界面时，如果有在下载的界面，
     * 要禁用点击，保证按钮最新，要将进度条状态。
     */

    private void restoreDownloadState() {
        // When the head entry of the queue belongs to this book, the panel shows its percent with
        // runningText hidden, the same layout as showLoadingState(true). Otherwise the queue is
        // scanned for this book and a match gets the waiting layout with runningText shown. An
        // empty queue leaves the panel idle.
        ChapterDownloadQue chapterinfo = chapterDownloader.getFirstQue();
        if (chapterinfo != null) {
            String infoBookId = chapterinfo.getBookId();
            if (bookId.equals(infoBookId)) {
                loadingLayout.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                runningText.setVisibility(View.GONE);
                progressBar.setProgress(chapterDownloader.getPercent());
                // Reuses the stored page number and whole flag so the highlighted option and
                // chapterCount match the queued request.
                applyChapterSelection(chapterinfo.getPageNum(),
                        chapterinfo.isDownloadWhole());
                disableChapterOptions();
            } else {
                ChapterDownloadQue lastChapterInfo = null;
                // The scan holds the queue's monitor; the head is known to belong to another book
                // here, so any match is an entry queued behind it.
                synchronized (DownloadChapterFile.downloadQueue) {
                    Iterator<ChapterDownloadQue> it = DownloadChapterFile.downloadQueue.iterator();
                    while (it.hasNext()) {
                        lastChapterInfo = it.next();
                        if (!bookId.equals(lastChapterInfo.getBookId())) {
                            continue;
                        }
                        loadingLayout.setVisibility(View.VISIBLE);
                        downloadButton.setVisibility(View.GONE);
                        runningText.setVisibility(View.VISIBLE);
                        applyChapterSelection(lastChapterInfo.getPageNum(), lastChapterInfo.isDownloadWhole());
                        disableChapterOptions();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerDownloadReceiver() {
        // Uses LocalBroadcastManager, so only in-process broadcasts with downloadAction arrive;
        // see LocalBroadcastReceiver for the extras read.
        chapterReceiver = new LocalBroadcastReceiver();
        IntentFilter dynamic_filter = new IntentFilter();
        dynamic_filter.addAction(downloadAction);
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                chapterReceiver, dynamic_filter);
    }

    /**
     * 注册网络变化广播（运行时注册，清单里声明的收不到 CONNECTIVITY_ACTION）
     */
    private void registerNetworkReceiver() {
        // The receiver calls back onNetworkChanged through the listener set here.
        networkReceiver = new NetworkConnectChangedReceiver();
        networkReceiver.setListener(BookPreread.this);
        activity.registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 阅读页销毁时调用：注销进度广播和网络广播
     */
    public void unbind() {
        // Each receiver is unregistered only if it was registered and is then nulled, so a second
        // unbind, or one after bind found no catalog, does nothing.
        if (chapterReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(chapterReceiver);
            chapterReceiver = null;
        }
        if (networkReceiver != null) {
            activity.unregisterReceiver(networkReceiver);
            // Clearing the listener drops the receiver's reference to this panel.
            networkReceiver.setListener(null);
            networkReceiver = null;
        }
    }

    /**
     * 下载按钮，设置章数以及背景
     */

    @Override
    public void onClick(View v) {
        // The download click is guarded in short-circuit order: a fast repeat click stops first,
        // then ensureNetwork may show its dialog, then checkDownloadExists runs, which may also
        // lower chapterCount before startDownload reads it.
        if (v.getId() == ResourceUtil.getId(activity, "tvDownload")) {
            if (!DoubleClick.isFastDoubleClick() && ensureNetwork()
                    && !checkDownloadExists()) {
                startDownload();
            }
        } else if (v.getId() == ResourceUtil.getId(activity, "cancle")) {
            cancelDownload();

        } else if (v.getId() == ResourceUtil.getId(activity, "ll_chapter_10")) {
            // Preset options store a fixed count; checkDownloadExists and buildDownloadQueue later
            // cap it at the catalog size.
            chapterCount = 10;
            wholeBook = false;
            highlightChapterOption(1);
        } else if (v.getId() == ResourceUtil.getId(activity, "ll_chapter_100")) {
            chapterCount = 100;
            wholeBook = false;
            highlightChapterOption(2);
        } else if (v.getId() == ResourceUtil.getId(activity, "ll_chapter_500")) {
            chapterCount = 500;
            wholeBook = false;
            highlightChapterOption(3);
        } else if (v.getId() == ResourceUtil.getId(activity, "ll_chapter_1000")) {
            chapterCount = 1000;
            wholeBook = false;
            highlightChapterOption(4);
        } else if (v.getId() == ResourceUtil
                .getId(activity, "ll_chapter_fllowup")) {
            // Follow-up and whole both take the catalog count from ReadingBookData; they differ
            // only in wholeBook, which goes on the queue entry and decides which option a restore
            // highlights.
            wholeBook = false;
            highlightChapterOption(5);
            chapterCount = ReadingBookData.getInstance().getCatalogCount();
        } else if (v.getId() == ResourceUtil
                .getId(activity, "ll_chapter_whole")) {
            wholeBook = true;
            highlightChapterOption(6);
            chapterCount = ReadingBookData.getInstance().getCatalogCount();
        }
    }

    /**
     * Maps a stored page number back to an option: 10, 100, 500 and 1000 light options 1 to 4, and
     * a value equal to the catalog size then switches to option 5. For example 100 on a
     * 100-chapter book ends on option 5, while 37 on a 300-chapter book changes no highlight and
     * the earlier one stays.
     */
    private void applyChapterSelection(int chapterNumber,
                                       boolean isDownloadWholeBook) {
        this.chapterCount = chapterNumber;
        if (isDownloadWholeBook) {
            highlightChapterOption(6);
        } else {
            switch (chapterNumber) {
                case 10:
                    highlightChapterOption(1);
                    break;
                case 100:
                    highlightChapterOption(2);
                    break;
                case 500:
                    highlightChapterOption(3);
                    break;
                case 1000:
                    highlightChapterOption(4);
                    break;
            }
            // Checked after the switch so it wins over a preset match.
            if (chapterNumber == chapterList.size()) {
                highlightChapterOption(5);
            }
        }
    }

    // 开始下载
    private void startDownload() {
        // A null entry means the reading book has no description yet; then nothing is queued and
        // the options stay enabled.
        ChapterDownloadQue queue = buildDownloadQueue();
        if (queue != null) {
            new NetworkConnectChangedReceiver().setListener(BookPreread.this);
            disableChapterOptions();
            // The boolean from enqueue chooses the layout: true hides runningText, false shows it
            // as the waiting layout.
            showLoadingState(chapterDownloader.enqueue(buildDownloadQueue()));
        }
    }

    /**
     * Returns true to stop the download. It first caps chapterCount at the catalog size, then
     * compares it with the saved DownloadRecord for this book and first chapter. Example: with 300
     * chapters, a choice of 500 is capped to 300; a record of 300 chapters from the same start
     * shows the allexist toast and returns true, while a record of 120 returns false and the
     * download goes ahead.
     */
    private boolean checkDownloadExists() {
        int catalogSize = chapterList.size();
        boolean downloaded = false;

        if (catalogSize > 0 && catalogSize < chapterCount) {
            // 判断请求的章节数量是否超过了当前书的总章节数，如果超过则对请求章节数重新赋值
            chapterCount = catalogSize;
        }
        // An empty catalog has nothing to download. Records are looked up by book and first
        // chapter id.
        if (catalogSize == 0) {
            // This stop is silent: no toast is shown for an empty catalog.
            return true;
        }
        String startChapterId = chapterList.get(0).getId();
        DownloadRecord chapterInfo = FileUtils.loadDownloadRecord(activity, bookId,
                startChapterId);
        // No saved record yet, so the download proceeds.
        if (chapterInfo == null) {
            downloaded = false;
        } else if (chapterCount <= chapterInfo.getDownloadChapterCount()
                && chapterInfo.getStartChapterId().equals(startChapterId)) {
            Toast.makeText(activity, activity.getText(ResourceUtil.getStringId(activity, "allexist")),
                    Toast.LENGTH_SHORT).show();
            downloaded = true;
        } else if ((catalogSize - 0) <= chapterInfo.getDownloadChapterCount()
                && chapterInfo.getStartChapterId().equals(startChapterId)) {
            Toast.makeText(activity, activity.getText(ResourceUtil.getStringId(activity, "allexist")),
                    Toast.LENGTH_SHORT).show();
            downloaded = true;
        }

        return downloaded;
    }

    /**
     * 构建下载队列，未获取到书籍信息时返回 null
     *
     * @return
     */

    private ChapterDownloadQue buildDownloadQueue() {
        // The range always starts at the first catalog entry. A choice below the catalog size asks
        // for two extra chapters, capped at the end: with 300 chapters, 100 gives entries 0 to 101
        // and 299 gives all 300. A choice above the size uses the size, and an equal choice is
        // used as it is.
        ChapterDownloadQue chapterInfo = null;
        if (activity.getReadingBook().getBookDesc() != null) {
            // 需要下载的开始章节number
            List<BookCatalog> tmp = null;
            int chapterSize = chapterList.size();
            int startNumber = 0;

            int pageNum = chapterCount;// 需要下载的章数
            // 书的章节数小于用户点击的章节数时，以当前书的总章数请求，
            // 否则多请求两个预加载章节
            if (chapterSize > 0 && chapterSize < chapterCount) {
                pageNum = chapterSize;
            } else if (chapterCount < chapterSize) {
                pageNum = chapterCount + 2;
            }
            // 计算下载章节的范围，结束章节不超过书的总章数
            int endChapter = 0;
            if (startNumber + pageNum > chapterSize) {
                endChapter = chapterSize;
            } else {
                endChapter = pageNum + startNumber;
            }
            // subList is a view backed by chapterList, not a copy.
            tmp = chapterList.subList(startNumber,
                    endChapter);
            chapterInfo = new ChapterDownloadQue();
            chapterInfo.setBookCatalogs(tmp);
            chapterInfo.setBookId(bookId);
            // 设置当前书总页码数
            chapterInfo.setPageCount(chapterSize);
            // 设置当前请求页
            chapterInfo.setPageNum(chapterCount);
            chapterInfo.setDownloadWhole(wholeBook);

        }
        return chapterInfo;
    }

    //正在请求下载，chapterSelection选章不可点
    private void disableChapterOptions() {
        // Only the six option rows are disabled; the download and cancel buttons keep their
        // listeners.
        optionTen.setEnabled(false);
        optionHundred.setEnabled(false);
        optionFiveHundred.setEnabled(false);
        optionThousand.setEnabled(false);
        optionFollowUp.setEnabled(false);
        optionWhole.setEnabled(false);
    }

    /**
     * 恢复选章按钮点击
     */
    private void enableChapterOptions() {
        // Called from cancelDownload and when a broadcast reports cancel or all chapters existing.
        optionTen.setEnabled(true);
        optionHundred.setEnabled(true);
        optionFiveHundred.setEnabled(true);
        optionThousand.setEnabled(true);
        optionFollowUp.setEnabled(true);
        optionWhole.setEnabled(true);
    }

    /**
     * 更新界面，取消下载
     */
    private void cancelDownload() {
        // Used by the cancel button and by the network dialog's cancel; it puts the panel back in
        // the idle layout and asks the downloader to cancel this book.
        loadingLayout.setVisibility(View.GONE);
        runningText.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        chapterDownloader.cancelBook(bookId, true);
        enableChapterOptions();
    }

    private boolean ensureNetwork() {
        boolean netConnected = false;
        // When offline, a new JudgeNetDialog is made for each attempt and kept in netDialog so
        // onConfirm can dismiss it; the false result stops the download click.
        if (Utils.isNetworkConnected(activity)) {
            netConnected = true;
        } else {
            netDialog = new JudgeNetDialog(activity);
            netDialog.setListener(BookPreread.this);
            netDialog.show();
        }
        return netConnected;
    }

    /**
     * 弹框确定按钮点击时关闭网络提示弹框
     */
    @Override
    public void onConfirm() {
        // netDialog is assigned only in ensureNetwork, just before this listener's dialog is
        // shown.
        netDialog.dismiss();
    }

    /**
     * 接收广播
     *
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles a download broadcast: a missing bookid becomes an empty string so the comparison
         * cannot fail on null, and broadcasts for other books are ignored.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            float percent = 0f;
            boolean isCancel = false;
            boolean isAllExist = false;
            boolean isWait = false;

            final String bookId = intent
                    .getStringExtra("bookid") == null ? "" : intent
                    .getStringExtra("bookid");
            if (!bookId.equals(BookPreread.this.bookId)) {
                return;
            }

            percent = intent.getFloatExtra("percent", 0f);
            isCancel = intent
                    .getBooleanExtra("iscancel", false);
            isAllExist = intent.getBooleanExtra(
                    "allexist", false);
            isWait = intent.getBooleanExtra("iswait", false);
            // The fraction is scaled to whole percent and the cast truncates, so 0.456 shows as
            // 45.
            updateDownloadProgress((int) (100 * percent), isCancel,
                    isAllExist);

        }
    }

    /**
     * 更新进度条
     *
     * @param percentProgress
     * @param isCancel
     * @param allExist
     */

    private void updateDownloadProgress(int percentProgress,
                                        boolean isCancel, boolean allExist) {
        // An all-exist broadcast skips the percent and resets the bar to 0 with the idle layout; a
        // cancel broadcast applies its percent first and is then reset the same way. Other
        // broadcasts only move the bar.
        if (!allExist) {
            progressBar.setProgress(percentProgress);
        }
        // 取消下载或章节已全部存在时，恢复布局
        if (isCancel || allExist) {
            runningText.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            enableChapterOptions();
        }
    }

    /**
     * 显示加载界面
     *
     * @param running
     *            根据是否在下载，决定取消按钮是否显示
     */
    public void showLoadingState(boolean running) {
        // Both cases show loadingLayout and hide the download button; running only decides
        // runningText, hidden when true and shown when false, matching the two branches of
        // restoreDownloadState.
        if (running) {
            loadingLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            runningText.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            runningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 接收广播
     */
    @Override
    public void onNetworkChanged(Context context, Intent intent) {
        // Called by networkReceiver for each connectivity broadcast.
        handleNetworkState(context);
    }

    /**
     * 处理监听的广播不同的状态
     *
     * @param context
     */
    private void handleNetworkState(Context context) {
        // States come from InternetUtil. -1 is ignored, 0 pauses the downloader, 1 clears
        // downloadPrompted, and 2 through 5 share the same prompt. The prompt appears once until a
        // state 1 arrives.
        int netConnectState = InternetUtil
                .getNetworkState(context);
        // Cases 2 to 5 each need no earlier prompt, an activity that is not finishing and a
        // non-empty queue of any book; the downloader is set waiting before the dialog opens, and
        // onContinue or onCancel decides what follows.
        switch (netConnectState) {
            case -1:
                break;
            case 0:
                // Only stops the downloader; the panel layout is left as it is.
                chapterDownloader.setStopped(true);
                break;
            case 1:
                downloadPrompted = false;
                break;
            case 2:
                if (!downloadPrompted
                        && !activity.isFinishing()
                        && chapterDownloader.downloadQueue.size() > 0) {
                    chapterDownloader.setWaiting(true);
                    downloadPrompted = true;
                    // Each prompt creates a new dialog and replaces the reference, so onContinue
                    // and onCancel dismiss the latest one.
                    downloadDialog = new DownLoadBookDialog(activity);
                    downloadDialog.setListener(this);
                    downloadDialog.show();
                }
                break;
            case 3:
                if (!downloadPrompted
                        && !activity.isFinishing()
                        && chapterDownloader.downloadQueue.size() > 0) {
                    chapterDownloader.setWaiting(true);
                    downloadPrompted = true;
                    downloadDialog = new DownLoadBookDialog(activity);
                    downloadDialog.setListener(this);
                    downloadDialog.show();
                }
                break;
            case 4:
                if (!downloadPrompted
                        && !activity.isFinishing()
                        && chapterDownloader.downloadQueue.size() > 0) {
                    chapterDownloader.setWaiting(true);
                    downloadPrompted = true;
                    downloadDialog = new DownLoadBookDialog(activity);
                    downloadDialog.setListener(this);
                    downloadDialog.show();
                }
                break;
            case 5:
                if (!downloadPrompted
                        && !activity.isFinishing()
                        && chapterDownloader.downloadQueue.size() > 0) {
                    chapterDownloader.setWaiting(true);
                    downloadPrompted = true;
                    downloadDialog = new DownLoadBookDialog(activity);
                    downloadDialog.setListener(this);
                    downloadDialog.show();
                }
                break;
        }
    }

    /**
     * Resumes the downloader and closes the prompt; the panel layout is not changed here.
     */
    @Override
    public void onContinue() {
        // 继续下载
        chapterDownloader.resume();
        downloadDialog.dismiss();
    }

    /**
     * Clears the waiting flag first, then cancels this book and restores the idle panel through
     * cancelDownload before closing the prompt.
     */
    @Override
    public void onCancel() {
        // 取消下载
        chapterDownloader.setWaiting(false);
        cancelDownload();
        downloadDialog.dismiss();
    }

    /**
     * 设置章节的状态
     *
     * @param whichone
     */
    private void highlightChapterOption(int whichone) {
        // Indexes 1 to 6 map to the 10, 100, 500, 1000, follow-up and whole rows; the chosen row's
        // image gets the pressed drawable and the other five the normal one, and any other index
        // changes nothing.
        switch (whichone) {
            case 1:
                optionImageOne.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_press"));
                optionImageTwo.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageThree.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFour.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFive.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageSix.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                break;
            case 2:
                optionImageOne.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageTwo.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_press"));
                optionImageThree.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFour.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFive.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageSix.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                break;
            case 3:
                optionImageOne.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageTwo.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageThree.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_press"));
                optionImageFour.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFive.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageSix.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                break;
            case 4:
                optionImageOne.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageTwo.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageThree.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFour.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_press"));
                optionImageFive.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageSix.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                break;
            case 5:
                optionImageOne.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageTwo.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageThree.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFour.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFive.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_press"));
                optionImageSix.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                break;
            case 6:
                optionImageOne.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageTwo.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageThree.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFour.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageFive.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_normal"));
                optionImageSix.setImageResource(ResourceUtil.getDrawableId(
                        activity, "img_preread_press"));
                break;

            default:
                break;
        }
    }

}
