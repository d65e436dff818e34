/*
 * Shows a web page of books inside a BookCityView and acts on JSON messages that the page sends
 * over a WVJB bridge. initData reads the title and URL from the launching Intent. initBookCityView
 * then loads that URL with the stored token appended and installs the bridge client, which routes
 * page messages to request. A "read" or "download" message goes through loadBookInfo and then
 * loadChapters. It ends either in startChapterDownload or in a background thread that opens
 * ReadActivity and posts to uiHandler to close the loading dialog. The isDownloading and lastTime
 * fields carry state from a download message to that final step, and isJsIgnored drops page
 * messages while the swipe-back layout is being dragged.
 */
package com.beldarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpAddBookCase;
import com.beldarix.http.HttpBookInfo;
import com.beldarix.http.HttpListener;
import com.beldarix.read.BookCacheManager;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.utils.DoubleClick;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.KeyBoard;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.StringUtil;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UIHelper;
import com.beldarix.view.BookCityView;
import com.beldarix.view.LoadingWebView;
import com.beldarix.view.MyToast;
import com.beldarix.view.WVJBWebViewClient;
import com.swipeback.view.SwipeBackLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 书籍分类详情页面
 */
public class BookTypeDetailsActivity extends BaseOtherActivity implements BookCityView.clickListener,
        WVJBWebViewClient.WVJBHandler,
        SwipeBackLayout.HandlerDragStateListener {
    private String bookName;
    private String bookUrl;
    private HttpBookInfo httpBookInfo;
    private RelativeLayout parent;
    private Dialog dialog;
    private DownloadChapterFile downloadChapterFile;
    private BookCityView bookCityView;
    private LoadingWebView loadingWebView;
    private final int IDLE = 0;
    /**
     * Compared against the state passed to onDragStateChanged to detect a drag in progress.
     */
    private final int DRAGGING = 1;
    /**
     * While true, request drops every bridge message without parsing it.
     */
    private boolean isJsIgnored = false;
    /**
     * Holds the "lastupdate" value from the latest download message and is handed to
     * DownloadChapterFile.setDefaultTime; it stays "0" until a download message arrives.
     */
    private String lastTime = "0";
    /**
     * Set only by the download branch of request and taken back to false by loadChapters, so it
     * marks the next catalog result as a download rather than a read.
     */
    private boolean isDownloading = false;

    @Override
    protected int getLayoutId() {
        // The layout is resolved by name at runtime through ResourceUtil rather than by a
        // generated constant.
        return ResourceUtil.getLayoutId(this, "read_fragment");
    }

    @Override
    public void initViews() {
        // parent must be set before initData runs, because initBookCityView empties and refills
        // it.
        parent = (RelativeLayout) findViewById(ResourceUtil.getIdResId(this, "parent"));

    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // If there is no Intent, bookName and bookUrl stay null.
        if (intent != null) {

            bookName = intent.getStringExtra("aname");
            bookUrl = intent.getStringExtra("url");
        }
        // One HttpBookInfo is created here and reused by every later loadBookInfo call.
        httpBookInfo = new HttpBookInfo(activity);

        //初始化BookCityView
        initBookCityView();
        //设置滑动侦听事件
        getSwipeBackLayout().setHandlerDragStateListener(this);
    }

    /**
     * 初始化BookCityView
     */
    private void initBookCityView() {
        KeyBoard.hideKeyboard(activity);

        bookCityView = new BookCityView(activity);
        bookCityView.setInterface(this);

        bookCityView.titleView.setText(bookName);
        bookCityView.setProgressStyle(BookCityView.STYLE_SPINNER);
        // Clearing first leaves the container holding only the new BookCityView.
        parent.removeAllViews();
        parent.addView(bookCityView);
        //将token拼接到地址后加载网页
        String token = SharedPreferencesUtils.getToken(activity);
        // The token is joined with "&", so bookUrl is expected to already carry a query string;
        // for example "list?id=5" with token "abc" becomes "list?id=5&token=abc".
        bookCityView.loadUrl(bookUrl + "&token=" + token);

        // The bridge client takes this activity as its handler, which is how page messages reach
        // request.
        WVJBWebViewClient wvjbWebViewClient = new WVJBWebViewClient(bookCityView.getWebView(), this);
        wvjbWebViewClient.enableBridge();
        bookCityView.setWebViewClient(wvjbWebViewClient);
        bookCityView.setTag("bookCityView");
        // Kept so that onLoadError can switch this view to its error state and reload it.
        loadingWebView = (LoadingWebView) bookCityView.findViewById(ResourceUtil.getIdResId(this, "webview"));
    }

    /**
     * 设置状态，为1时不再处理网页消息
     */
    @Override
    public void onDragStateChanged(int state) {
        // Any state other than DRAGGING, such as the release after a drag, turns message handling
        // back on.
        isJsIgnored = (DRAGGING == state);
    }

    @Override
    public void request(Object data, WVJBWebViewClient.WVJBResponseCallback callback) {
        // Dispatches on the "act" field; a non-JSON payload, a missing key or any other exception
        // in a branch lands in the catch below, so a bad message only produces a statistic event.
        if (!isJsIgnored) {
            try {
                JSONObject js = new JSONObject(data.toString());
                String act = js.getString("act");
                if (act.equals("info")) {
                    // 只用于打开新页面，不覆盖本页面的 bookName/bookUrl
                    String bookName = js.getString("aname");
                    // The title is run through Strings.decode before it is passed on.
                    bookName = Strings.decode(bookName);
                    String bookUrl = js.getString("url");
                    String isSelf = js.getString("self");
                    if (!StringUtil.isEmpty(bookUrl)) {
                        // Only self equal to "0" opens BookDetailsActivity; any other value leaves
                        // the message without effect.
                        if (isSelf.equals("0")) {
                            Intent intent = new Intent(
                                    BookTypeDetailsActivity.this,
                                    BookDetailsActivity.class);
                            intent.putExtra("aname", bookName);
                            intent.putExtra("url", bookUrl);
                            startActivity(intent);
                        }
                    }
                } else if (act.equals("read")) {
                    String bookId = js.getString("aid");
                    String cId = js.getString("cid");
                    String checkCase = js.getString("checkcase");
                    String cName = js.getString("cname");
                    // Only the id and first-chapter fields are known here; loadBookInfo fills in
                    // name, author and chapter count later.
                    BookDesc bookDesc = new BookDesc();
                    bookDesc.setBookid(bookId);
                    bookDesc.setFirstchapterid(cId);
                    bookDesc.setFirstchaptername(cName);
                    saveBookToShelf(bookDesc);
                    // The dialog text depends on whether FileUtils.hasBook finds a local copy; in
                    // both cases the dialog is stored in the dialog field so uiHandler can dismiss
                    // it later.
                    if (FileUtils.hasBook(activity, bookId)) {
                        String loading = activity.getResources().getString(ResourceUtil
                                .getStringId(activity, "local_data_loading"));
                        dialog = UIHelper.showLoadingDialog(dialog, activity, loading);
                    } else {
                        String loading = activity.getResources().getString(
                                ResourceUtil.getStringId(this, "net_data_loading"));
                        dialog = UIHelper.showLoadingDialog(dialog, activity, loading);
                    }
                    // checkCase "1" makes loadBookInfo resume from the saved read record instead
                    // of the given chapter.
                    loadBookInfo(bookDesc, checkCase, bookId, cId, cName);
                } else if (act.equals("addBookcase")) {
                    // Only broadcasts a bookcase refresh; nothing is added to the bookcase in this
                    // branch.
                    Intent intent = new Intent("com.ebookcase.action");
                    intent.putExtra("isUpdateBookcase", true);
                    activity.sendBroadcast(intent);
                } else if (act.equals("login")) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", "EBookCity");
                    // Request code 1 is sent, but onActivityResult reacts to the result code
                    // alone.
                    startActivityForResult(intent, 1);
                    activity.overridePendingTransition(ResourceUtil.getAnimId(this, "right_left_in"), ResourceUtil.getAnimId(this, "right_left_out"));
                } else if (act.equals("shareMenu")) {
                    String title = js.getString("title");
                    String imgUrl = js.getString("imgurl");
                    String intro = js.getString("intro");
                    String url = js.getString("url");
                    //分享
                    EBookActivity.shareContent(title, imgUrl, intro, url, BookTypeDetailsActivity.this);
                    StatisticUtil.sendEvent(activity, StatisticUtil.share, "分享");
                } else if (act.equals("download")) {
                    String bookId = js.getString("aid");
                    // Stored in the field because startChapterDownload only runs after two
                    // asynchronous requests have returned.
                    lastTime = js.getString("lastupdate");
                    BookDesc book = new BookDesc();
                    book.setBookid(bookId);
                    // A download also adds the book to the bookcase on the server, and the
                    // listener broadcasts a refresh on success.
                    addToBookcase(bookId);
                    saveBookToShelf(book);
                    // Must be set before loadBookInfo, since loadChapters reads the flag only when
                    // the info request comes back.
                    isDownloading = true;
                    // An empty checkCase skips the read-record lookup, and the null chapter id and
                    // name leave the catalog entry without them.
                    loadBookInfo(book, "", bookId, null, null);

                }
            } catch (Exception e) {
                StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "MyWebViewClient的监听:" + e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logInfo("返回书籍详情页面" + resultCode);
        // Any login result other than RESULT_OK leaves the page as it is.
        switch (resultCode) {
            case RESULT_OK:
                String token = SharedPreferencesUtils.getToken(activity);
                //重新加载书籍详情页面
                bookCityView.loadUrl(bookUrl + "&token=" + token);
                LogUtil.logInfo("重新加载书籍详情页面");
                break;
            default:
                break;
        }
    }


    /**
     * 书籍已在书架时更新阅读时间并通知书架刷新
     */
    private void saveBookToShelf(BookDesc book) {
        EBookHelper helper = new EBookHelper(activity);
        // A book that is not yet in the bookcase is left alone, with no database write and no
        // broadcast.
        if (helper.isInBookcase(book.getBookid())) {
            String chapterCount;
            // A null chapter count is stored as "0".
            if (book.getChapterCount() == null) {
                chapterCount = "0";
            } else {
                chapterCount = book.getChapterCount();
            }
            // The read time is the current wall-clock time in milliseconds.
            helper.updateReadTime(System.currentTimeMillis(), chapterCount, book.getBookid());
            Intent intent = new Intent("com.ebookcase.action");
            intent.putExtra("isUpdateBookcase", true);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * 添加书籍到书架
     */
    private void addToBookcase(String bookid) {
        HttpAddBookCase addBookCase = new HttpAddBookCase(activity);
        String token = SharedPreferencesUtils.getToken(activity);
        // The add result arrives asynchronously through the listener built below.
        addBookCase.startAddBookCase(createAddBookcaseListener(), bookid, token);
    }

    /**
     * 添加书架结果侦听事件
     */
    private HttpListener.addBookcaseListener createAddBookcaseListener() {
        return new HttpListener.addBookcaseListener() {
            @Override
            public void onResult(boolean result) {
                // A failed add does nothing further: no broadcast and no message to the user.
                if (result) {
                    Intent intent = new Intent("com.ebookcase.action");
                    intent.putExtra("isUpdateBookcase", true);
                    activity.sendBroadcast(intent);
                }
            }
        };
    }

    /**
     * 加载书籍的信息
     */
    private void loadBookInfo(final BookDesc book, final String checkCase, final String bookid, final String cId, final String cName) {

        // The callback copies the fetched fields into book; a null bookDesc leaves book with only
        // what request set, and the flow still continues to loadChapters.
        httpBookInfo.loadBookInfo(new HttpListener.bookInfoListener() {

            @Override
            public void onResult(BookDesc bookDesc) {
                if (bookDesc != null) {
                    book.setBookname(bookDesc.getBookname());
                    book.setAuthor(bookDesc.getAuthor());
                    // The first chapter id is reset to cId, which is null for a download.
                    book.setFirstchapterid(cId);
                    book.setChapterCount(bookDesc.getChapterCount());
                }

                long position = 0;
                BookCatalog bookCatalog = new BookCatalog();
                bookCatalog.setId(cId);
                // Only "1" consults the saved record. For example, a record at chapter "c12" with
                // position 3400 gives a catalog id of c12 and a book position of 3400. With no
                // record, cId, cName and position 0 are used; for other values the catalog carries
                // cId and no title.
                if (("1").equals(checkCase)) {
                    BookSaveReadRecord record = new EBookHelper(activity).getBookSave(bookid);
                    if (record != null) {
                        position = record.getPosition();
                    }
                    String cIdNew = (record == null) ? cId : record.getChapterid();
                    String cNameNew = (record == null) ? cName : record.getChaptername();
                    bookCatalog.setId(cIdNew);
                    bookCatalog.setTitle(cNameNew);
                    book.setPosition(position);
                }
                // The original cId, not the resumed chapter, is passed on as the first chapter id.
                loadChapters(book, bookCatalog, bookid, cId);
            }

        }, bookid);
    }

    /**
     * 加载书籍章节
     *
     * @param book
     * @param bookCatalog
     * @param bookid
     * @param cId
     */
    private void loadChapters(final BookDesc book, final BookCatalog bookCatalog, final String bookid, final String cId) {
        // 请求发出时取走下载状态，期间的阅读请求不受影响
        final boolean downloading = isDownloading;
        isDownloading = false;
        // The catalog list handed to the callback may be null; each branch below copes with that.
        BookCacheManager.fetchCatalogCached(activity, new HttpListener.bookChapterListener() {

            @Override
            public void onResult(final ArrayList<BookCatalog> catalogList) {
                /**
                 * 下载书籍的状态
                 */
                if (downloading) {
                    startChapterDownload(catalogList, bookid);

                } else {
                    startReadingInBackground(book, bookCatalog, catalogList, bookid, cId);
                }
            }

        }, book, bookid);
    }

    /**
     * 启动章节下载
     */
    private void startChapterDownload(ArrayList<BookCatalog> catalogList, String bookid) {
        // A null or empty catalog queues nothing and shows no message.
        if (catalogList != null && catalogList.size() > 0) {
            ChapterDownloadQue downloadQue = new ChapterDownloadQue();
            int pageCount = catalogList.size();
            downloadQue.setBookId(bookid);
            downloadQue.setPageCount(pageCount);
            // Page count and page number are both the catalog size, so a 120-chapter catalog sets
            // both to 120 and marks the whole book for download.
            downloadQue.setPageNum(pageCount);
            downloadQue.setDownloadWhole(true);
            downloadQue.setBookCatalogs(catalogList);
            downloadChapterFile = new DownloadChapterFile(activity);
            // The lastupdate value from the latest download message, or "0" if none has arrived.
            downloadChapterFile.setDefaultTime(lastTime);
            downloadChapterFile.enqueue(downloadQue);
        }
    }

    /**
     * 启动读取子线程
     *
     * @param book       书籍信息
     * @param ca         章节
     * @param chapters   书籍章节集合
     * @param bookId     书籍ID
     * @param firstChapterId
     */
    private void startReadingInBackground(final BookDesc book,
                                          final BookCatalog ca, final ArrayList<BookCatalog> chapters,
                                          final String bookId, final String firstChapterId) {

        // The reading step runs on a new thread, so onChaptersReady reaches the UI only through
        // uiHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                onChaptersReady(book, ca, chapters, bookId,
                        firstChapterId);
            }
        }).start();
    }

    /**
     * 开启readActivity
     *
     * @param book       书籍信息
     * @param ca         章节
     * @param chapters   书籍章节集合
     * @param bookId     书籍ID
     */
    private void onChaptersReady(BookDesc book, BookCatalog ca,
                                 final ArrayList<BookCatalog> chapters, String bookId, String firstChapterId) {

        if (chapters != null) {
            Message msg = new Message();
            msg.obj = chapters;
            msg.what = 1;
            // Message 1 only dismisses the loading dialog; ReadActivity is started from this
            // background thread straight after posting it.
            uiHandler.sendMessage(msg);

            ReadActivity.startReadActivity(activity, book, ca, chapters);
            StatisticUtil.sendEvent(activity, StatisticUtil.webRead, StatisticUtil.webRead);
        } else {
            // A null catalog posts message 0, which dismisses the dialog and shows a toast.
            notifyLoadFailed();
        }
    }

    /**
     * 通过一个Handler来更新UI
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    UIHelper.dismissDialog(dialog);
                    String dataError = activity.getText(
                            ResourceUtil.getStringId(activity,
                                    "get_data_fail")).toString();
                    MyToast.showToast(activity, dataError);
                    break;
                case 1:
                    UIHelper.dismissDialog(dialog);
                    break;
            }
        }
    };


    /**
     * Posts the failure message, which dismisses the dialog and shows the "get_data_fail" toast on
     * the UI thread.
     */
    private void notifyLoadFailed() {
        Message msg = new Message();
        msg.what = 0;
        uiHandler.sendMessage(msg);
    }

    /**
     * 显示错误页面
     */
    @Override
    public void onLoadError() {
        // Replaces the page with its error view and makes a tap on that view show loading and
        // reload the web view.
        loadingWebView.showError();
        RelativeLayout webErrorLayout = (RelativeLayout) loadingWebView.findViewById(ResourceUtil.getIdResId(this, "web_error"));
        webErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeat taps are filtered out so that one burst of taps triggers a single
                // reload.
                if (!DoubleClick.isFastDoubleClick()) {
                    loadingWebView.showLoading();
                    loadingWebView.getWebView().reload();
                }
            }
        });
    }

    /**
     * 返回键
     */
    @Override
    public void onActionClicked(String action) {

        // "back" clears and "home" sets the static EBookActivity.returnToHome after finishing; any
        // other action does nothing.
        try {
            if (action.equals("back")) {
                finish();
                EBookActivity.returnToHome = false;
            } else if (action.equals("home")) {
                finish();
                EBookActivity.returnToHome = true;
            }
        } catch (Exception exception) {
            StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash, "返回键和home键的监听" + ":" + exception.getMessage());
        }


    }


}
