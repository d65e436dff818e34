/*
 * Shows the user's bookshelf as a grid, keeps it in step with the local database and the server,
 * and opens or deletes books from it. The list rebuilt by showBookList backs the grid and is
 * ordered as saved bookcase rows, then recommendations, then one blank tile whose empty name marks
 * it. Loading and remote deletes need a token; when login is needed, pendingAction records which
 * of the two to resume in onSuccess. Opening a book fetches its catalog, caches chapters on a
 * worker thread, then reports back through uiHandler on the main thread. A broadcast receiver
 * feeds network state, shelf reloads, user switches and download progress into the visible grid
 * cells.
 */
package com.beldarix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldarix.activity.EBookActivity;
import com.beldarix.activity.ReadActivity;
import com.beldarix.activity.SearchActivity;
import com.beldarix.adapter.BookCaseGridAdapter;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookSaveReadRecord;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.bean.UpdateApkInfo;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpBookCase;
import com.beldarix.http.HttpListener;
import com.beldarix.http.HttpLogin;
import com.beldarix.http.HttpUpdateApkVersion;
import com.beldarix.manager.login;
import com.beldarix.read.BookCacheManager;
import com.beldarix.read.DownloadChapterFile;
import com.beldarix.read.DownloadManager;
import com.beldarix.receiver.UpdateBookcaseReceiver;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.StatisticUtil;
import com.beldarix.utils.UIHelper;
import com.beldarix.utils.UpdateApkUtil;
import com.beldarix.utils.Utils;
import com.beldarix.view.CircleProgressBar;
import com.beldarix.view.MyGridView;
import com.beldarix.view.UpdateApkDialog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Acts as the swipe-refresh listener, the login listener, the broadcast callback and the update
 * dialog's listener, so all of these results land in this one fragment.
 */
public class EBookCase extends Fragment implements SwipeRefreshLayout.OnRefreshListener, login.ILoginListener, UpdateBookcaseReceiver.ReceiverListener, UpdateApkDialog.DialogListener {

    /*更新apk*/
    private HttpUpdateApkVersion updateApkRequest;
    private UpdateApkDialog updateDialog;

    /**
     * Created lazily the first time a book is removed; it is used only to cancel that book's
     * downloads.
     */
    private DownloadChapterFile chapterDownloader;

    /**
     * about gridView item
     */
    private MyGridView gridView;
    private BookCaseGridAdapter gridAdapter;

    /**
     * about fragment layout
     */
    private View rootView;
    private ImageView searchButton;
    private ImageView editButton;
    private LinearLayout loadingBar;
    private ScrollView scrollView;
    private LinearLayout noNetLayout;
    private TextView noNetText;

    /**
     * about swipe refresh
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * what codes handled by uiHandler; msgDataFail and msgHideDialog are sent from the reading
     * thread.
     */
    private static final int msgRefreshDone = 1;
    private static final int msgDataFail = 2;
    private static final int msgHideDialog = 3;
    private static final int msgExtra = 4;

    /**
     * True in normal mode and false while delete controls are shown; it is flipped only after
     * updateItemControls has read it.
     */
    private boolean notEditing;

    private EBookHelper bookDb;
    /**
     * The grid's data, shared with the adapter; the last entry is always the blank tile, so real
     * books occupy indices 0 to size-2.
     */
    private ArrayList<BookDesc> bookDescs;

    private HttpBookCase bookCaseHttp;
    private HttpLogin loginHttp;

    private UpdateBookcaseReceiver updateReceiver;

    private static final int stateReload = 1;
    private static final int stateDelete = 2;
    /**
     * Set to stateReload or stateDelete just before a login is started, and read in onSuccess to
     * pick what to run once the login completes.
     */
    private int pendingAction;
    /**
     * Both are set by a grid click and then read by the reading and deleting paths, which may run
     * later on other threads or after a login.
     */
    private int selectedIndex;
    private String selectedBookId;

    private Dialog loadingDialog;

    public EBookActivity activity;

    private DownloadManager downloadManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be an EBookActivity; its mainLoaded flag and menu methods
        // are used below.
        activity = (EBookActivity) this.getActivity();
        rootView = inflater.inflate(ResourceUtil.getLayoutId(activity, "ebook_case"), container, false);
        // Order matters: views must be bound before initData sets the adapter and loads the shelf,
        // and the receiver is registered only once the list and adapter exist, because onReceive
        // uses both.
        bindViews();
        checkAppUpdate();
        initData();
        registerUpdateReceiver();
        bindListeners();
        return rootView;
    }

    /*activity 控件*/
    private void bindViews() {
        noNetText = (TextView) rootView.findViewById(ResourceUtil.getIdResId(activity, "tv_no_net"));
        noNetLayout = (LinearLayout) rootView.findViewById(ResourceUtil.getIdResId(activity, "ll_nonet"));
        gridView = (MyGridView) rootView.findViewById(ResourceUtil.getIdResId(activity, "myGridView"));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(ResourceUtil.getIdResId(activity, "swiperefreshlayout"));
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Draws the refresh spinner 24dp below the top, converted to pixels for the screen
        // density.
        refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        refreshLayout.setOnRefreshListener(this);
        editButton = (ImageView) rootView.findViewById(ResourceUtil.getIdResId(activity, "editor"));
        searchButton = (ImageView) rootView.findViewById(ResourceUtil.getIdResId(activity, "search"));
        loadingBar = (LinearLayout) rootView.findViewById(ResourceUtil.getIdResId(activity, "loading_bar"));
        scrollView = (ScrollView) rootView.findViewById(ResourceUtil.getIdResId(activity, "scrollView"));
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    /*检查更新版本*/
    private void checkAppUpdate() {
        updateApkRequest = new HttpUpdateApkVersion(activity);
        // The check runs asynchronously; the callback may receive null, which showUpdateDialog
        // ignores.
        updateApkRequest.checkUpdate(new HttpListener.getUpdateApkListener() {
            @Override
            public void onResult(UpdateApkInfo apkInfo) {
                showUpdateDialog(apkInfo);
            }
        });
    }

    /*显示更版本Dialog*/
    private void showUpdateDialog(UpdateApkInfo apkInfo) {
        if (apkInfo != null) {
            updateDialog = new UpdateApkDialog(activity, apkInfo);
            updateDialog.setDialogListener(this);
            int versionCode = UpdateApkUtil.getVersionCode(activity);
            // The server version must be numeric text; for example "12" against an installed
            // version code of 11 shows the dialog, while "11" does not. The dialog is built even
            // when it isn't shown.
            if (Integer.parseInt(apkInfo.getVersion()) > versionCode) {
                updateDialog.show();
            }
        }
    }

    @Override
    public void onUpdate() {
        updateDialog.dismiss();
    }

    @Override
    public void onClose() {
        updateDialog.dismiss();
    }

    /*初始化变量*/
    private void initData() {
        bookDb = new EBookHelper(activity);
        bookDescs = new ArrayList<BookDesc>();
        gridAdapter = new BookCaseGridAdapter(activity);
        gridView.setAdapter(gridAdapter);
        bookCaseHttp = new HttpBookCase(activity);
        loginHttp = new HttpLogin(activity);
        notEditing = true;
        // Setting mainLoaded here tells the host activity that the shelf fragment has been
        // created.
        activity.mainLoaded = true;
        // Loads from the database first and then from the server.
        loadBookcase();
    }

    /*注册接收者*/
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        // The custom action carries the shelf, user-switch and download extras read in onReceive;
        // the connectivity action only drives the no-network banner.
        filter.addAction("com.ebookcase.action");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        updateReceiver = new UpdateBookcaseReceiver(this);
        activity.registerReceiver(updateReceiver, filter);
    }

    private void bindListeners() {

        /*login 接口回调*/
        login.getInstance().setListener(this);
        login.getInstance().setFailCount(0);

        /**
         * 点击 搜索按钮
         */
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferencesUtils.setSearch(activity, "ebookcase");
                //turn to the search page
                Intent intent = new Intent(activity, SearchActivity.class);
                startActivity(intent);
            }
        });

        /**
         * 点击 编辑按钮
         */
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter is told the old flag inside updateItemControls, so entering edit
                // mode passes true. Pull-to-refresh is disabled while editing so a reload can't
                // replace the list under the delete controls.
                if (notEditing) {
                    editButton.setImageResource(ResourceUtil.getDrawableId(activity, "img_bookcase_item_finish"));
                    updateItemControls();
                    refreshLayout.setEnabled(false);
                    notEditing = false;
                } else {
                    refreshLayout.setEnabled(true);
                    editButton.setImageResource(ResourceUtil.getDrawableId(activity, "img_bookcase_item_edit"));
                    updateItemControls();
                    notEditing = true;
                }
            }
        });

        /**
         * long press on book list item
         */
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {//长按
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Excludes the blank tile at the end, so a long press there does not toggle edit
                // mode.
                if (position < bookDescs.size() - 1) {
                    if (notEditing) {
                        editButton.setImageResource(ResourceUtil.getDrawableId(activity, "img_bookcase_item_finish"));
                        updateItemControls();
                        refreshLayout.setEnabled(false);
                        notEditing = false;

                    } else {
                        refreshLayout.setEnabled(true);
                        editButton.setImageResource(ResourceUtil.getDrawableId(activity, "img_bookcase_item_edit"));
                        updateItemControls();
                        notEditing = true;
                    }
                }
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//点击
            // An empty book name identifies the blank tile added by showBookList; tapping it
            // switches the activity to the book selection screen instead of opening a book.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //load book
                if (bookDescs.get(position).getBookname().length() == 0) {
                    //for book select
                    activity.showFragment(EBookActivity.menuType.bookSelect);
                    activity.updateMenuColors(EBookActivity.menuType.bookSelect);
                } else {
                    selectedBookId = bookDescs.get(position).getBookid();

                    if (notEditing == false) {
                        ImageView delete = (ImageView) view.findViewById(ResourceUtil.getIdResId(activity, "delete"));
                        String deleteTag = delete.getTag() == null ? null : delete.getTag().toString();
                        // The tag on the cell's delete icon chooses the path. With "0" the book is
                        // removed locally and flagged in the recommendation table, with no server
                        // call. With no tag, removeBook also deletes it on the server. Any other
                        // tag leaves the book in place.
                        if ("0".equals(deleteTag)) {
                            /* 从bookcase表中删除书籍 */
                            bookDb.deleteFromBookcase(selectedBookId);
                            bookDb.setRecommendDeleted("1", selectedBookId);
                            removeBookAt(position);
                        } else {
                            if (deleteTag == null) {
                                removeBook(position);
                            }
                        }
                    } else {
                        selectedIndex = position;
                        openBook();
                    }
                }
            }
        });
    }

    @Override
    public void onSuccess() {
        // Resumes whichever action needed a login. Because deleteRemoteBook reads selectedBookId
        // when it runs, a resumed delete targets the most recently clicked book.
        if (pendingAction == stateReload) {
            loadBookcase();
        } else if (pendingAction == stateDelete) {
            deleteRemoteBook();
        }
    }

    @Override
    public void onFailure() {
        login.getInstance().init(activity);
    }

    /**
     * Passes the flag before it is flipped, so leaving normal mode puts the adapter into delete
     * mode. The loop touches only the cells currently attached to the grid, and it runs only when
     * there are at least two of them.
     */
    private void updateItemControls() {
        View book;
        gridAdapter.setDeleteMode(notEditing);
        int cnt = gridView.getChildCount();
        for (int i = 0; i < cnt - 1 && cnt >= 2; i++) { // the last cell is the add-more tile
            book = gridView.getChildAt(i);
            ImageView shade =
                    (ImageView) book.findViewById(ResourceUtil.getIdResId(activity, "shade"));
            ImageView delete =
                    (ImageView) book.findViewById(ResourceUtil.getIdResId(activity, "delete"));
            if (notEditing == true) {
                shade.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            } else {
                shade.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels the book's downloads and clears its reading record and bookmarks; the caller must
     * already have set selectedBookId. The book's files are then deleted asynchronously.
     */
    private void removeBookAt(int position) {
        if (chapterDownloader == null) {
            chapterDownloader = new DownloadChapterFile(activity);
        }
        chapterDownloader.cancelBook(selectedBookId, true);
        bookDb.deleteBookSave(selectedBookId);
        bookDb.deleteBookmarks(selectedBookId);
        /*检查是否删除了gridview中所有的book，如果是的话，重置桌面编辑item*/
        bookDescs.remove(position);
        gridAdapter.notifyDataSetChanged();
        // A size of 1 means only the blank tile is left, so edit mode is turned off because
        // nothing remains to delete.
        if (bookDescs.size() == 1) {
            editButton.setImageResource(ResourceUtil.getDrawableId(activity, "img_bookcase_item_edit"));
            gridAdapter.setDeleteMode(false);
            gridAdapter.notifyDataSetChanged();
            notEditing = true;
        }
        FileUtils.deleteBookAsync(activity, selectedBookId); /* 删除已经下载好的书籍 */
    }

    public void openBook() {
        boolean isLocalExist = FileUtils.hasBook(rootView.getContext(), selectedBookId);
        boolean hasNewChapter = hasNewChapters();
        String loadingTip;
        // Picks the wait message. Local files with no new chapters give the local message, and no
        // local files with no new chapters give the network message. Any case with new chapters
        // gives the new-data message, whether or not the book is on disk.
        if (isLocalExist && !hasNewChapter) {
            loadingTip =
                    rootView.getContext().getResources().getString(ResourceUtil.getStringId(activity, "local_data_loading"));
        } else if (!isLocalExist && !hasNewChapter) {
            loadingTip =
                    rootView.getContext().getResources().getString(ResourceUtil.getStringId(activity, "net_data_loading"));
        } else {
            loadingTip =
                    rootView.getContext().getResources().getString(ResourceUtil
                            .getStringId(activity, "net_new_data_loading"));
        }
        loadingDialog = UIHelper.showLoadingDialog(loadingDialog, rootView.getContext(), loadingTip);
        fetchChapterList();
    }

    /**
     * Requires a numeric chapter count. For example, a count of "120" with a last count of 118
     * gives true, while a last count of 0 (set by markBookRead) always gives false.
     */
    public boolean hasNewChapters() {
        BookDesc desc = bookDescs.get(selectedIndex);
        int current = Integer.parseInt(desc.getChapterCount());
        int last = desc.getLastChapterCount();
        return current > last && last > 0;
    }

    private void fetchChapterList() {
        // The book is captured now, so a later change to selectedIndex does not change which book
        // the callback opens.
        final BookDesc book = bookDescs.get(selectedIndex);
        BookCacheManager.fetchCatalogCached(rootView.getContext(), new HttpListener.bookChapterListener() {
            @Override
            public void onResult(ArrayList<BookCatalog> catalogs) {
                prepareReadThread(catalogs, book);
            }
        }, book, selectedBookId);
    }

    private void prepareReadThread(final ArrayList<BookCatalog> catalogs, final BookDesc selectedBook) {
        // readBook caches chapters synchronously and opens the reader, so it runs on a new thread
        // with a prepared Looper instead of on the main thread; it reports back only through
        // uiHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                readBook(catalogs, selectedBook);
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    private void readBook(final ArrayList<BookCatalog> catalogs, BookDesc book) {
        BookSaveReadRecord bookSaveReadRecord = bookDb.getBookSave(selectedBookId);
        BookCatalog bookCatalog = null;
        // A null book is replaced by an empty one, so the reader always receives an object.
        if (book == null) {
            book = new BookDesc();
        }
        // A saved record resumes at its chapter and position. Without one, bookCatalog stays null
        // and caching starts from the book's first chapter.
        if (bookSaveReadRecord != null) {
            bookCatalog = new BookCatalog();
            bookCatalog.setId(bookSaveReadRecord.getChapterid());
            bookCatalog.setTitle(bookSaveReadRecord.getChaptername());
            book.setPosition(bookSaveReadRecord.getPosition());
        }
        String fromId = bookSaveReadRecord == null ? book.getFirstchapterid()
                : bookSaveReadRecord.getChapterid();
        if (catalogs != null) {
            // Only when chapter caching succeeds is the dialog hidden and the reader started; a
            // null catalog or a failed cache both end in the failure toast.
            if (checkChaptersDownloaded(catalogs, selectedBookId, fromId)) {
                uiHandler.sendEmptyMessage(msgHideDialog);
                launchReader(catalogs, book, bookCatalog);
            } else {
                sendFailMessage();
            }
        } else {
            sendFailMessage();
        }
    }

    private boolean checkChaptersDownloaded(ArrayList<BookCatalog> catalogs, String bookId, String fromId) {
        // Created lazily on first use and reused for every later open.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(rootView.getContext());
        }
        return downloadManager.cacheChapters(catalogs, bookId, fromId, 3);
    }

    private void sendFailMessage() {
        Message msg = new Message();
        msg.what = msgDataFail;
        uiHandler.sendMessage(msg);
    }

    /**
     * Runs on the reading thread. The grid refresh is posted to the main looper after one second,
     * because showBookList touches views.
     */
    private void launchReader(final ArrayList<BookCatalog> catalogs, BookDesc book, BookCatalog bookCatalog) {
        ReadActivity.startReadActivity(activity, book, bookCatalog, catalogs);
        StatisticUtil.sendEvent(activity, StatisticUtil.caseRead, StatisticUtil.caseRead);
        markBookRead(book);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showBookList(null);
            }
        }, 1000);
    }

    private void markBookRead(BookDesc book) {
        if (book != null) {
            // A missing chapter count is stored as "0". Setting the last count to 0 makes
            // hasNewChapters false for this book until the next server load writes the count
            // again.
            String chapterCount = book.getChapterCount() == null ? "0" : book.getChapterCount();
            book.setReadtime(System.currentTimeMillis());
            book.setChapterCount(chapterCount);
            book.setLastChapterCount(0);
            bookDb.updateBookcase(book);
        }
    }

    /**
     * Removes the bookcase row here because removeBookAt does not, then clears local data and asks
     * the server to delete the book.
     */
    private void removeBook(int position) {
        bookDb.deleteFromBookcase(selectedBookId);
        removeBookAt(position);
        deleteRemoteBook();
    }

    private void deleteRemoteBook() {
        String token = SharedPreferencesUtils.getToken(activity);
        // If the server reports failure, the delete is queued behind a fresh login. Errors passed
        // to onError are ignored.
        bookCaseHttp.deleteBook(new HttpListener.delBookListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    StatisticUtil
                            .sendEvent(activity, StatisticUtil.caseDelete, StatisticUtil.caseDelete);
                } else {
                    pendingAction = stateDelete;
                    login.getInstance().init(activity);
                }
            }

            @Override
            public void onError(String message) {
            }
        }, selectedBookId, token);
    }

    private void loadBookcase() {
        // Shows the locally stored shelf at once, before any network result arrives.
        showBookList(null);
        String token = SharedPreferencesUtils.getToken(activity);
        // The token must not be null here. An empty token means no session, so a login is started
        // and the reload resumes in onSuccess.
        if (token.isEmpty()) {
            pendingAction = stateReload;
            login.getInstance().init(activity);
        } else {
            bookCaseHttp.loadBookCase(
                    new HttpListener.bookCaseListener() {
                        @Override
                        public void onResult(String result, ArrayList<BookDesc> descList) {
                            boolean isLogin = SharedPreferencesUtils.getLogin(activity);
                            boolean isYouke = SharedPreferencesUtils.getYouke(activity);
                            // A result of "1" while the user is flagged as logged in or as a guest
                            // triggers a fresh login and then a reload; any other result,
                            // including null, shows the returned list.
                            if (result != null && result.equals("1") && (isLogin || isYouke)) {
                                /* log in again, then reload the bookcase */
                                pendingAction = stateReload;
                                login.getInstance().init(activity);
                            } else {
                                showBookList(descList);
                            }
                        }
                    }, token);
        }
    }

    private void showBookList(ArrayList<BookDesc> descList) {
        // The list object is cleared and refilled in place, because the adapter holds this same
        // list.
        bookDescs.clear();
        bookDescs.addAll(saveAndLoadBooks(descList));
        ArrayList<BookDesc> recommendations = bookDb.getRecommendList();
        bookDescs.addAll(recommendations);

        // The blank tile is always appended last; its id "000" and empty name are what the click
        // and bounds checks rely on.
        BookDesc book = new BookDesc(); // For the blank book
        book.setBookid("000");
        book.setBookname("");
        bookDescs.add(book);

        // While delete mode is on, the adapter is not given the new list; onHiddenChanged hands it
        // over again later.
        if (!gridAdapter.isDeleteMode()) {
            gridAdapter.setBooks(bookDescs);
        }
        loadingBar.setVisibility(View.GONE);
    }

    private ArrayList<BookDesc> saveAndLoadBooks(ArrayList<BookDesc> descList) {
        // With a null list the loop is skipped and only the stored bookcase is returned.
        int count = (descList != null) ? descList.size() : 0;
        for (int i = 0; i < count; i++) {
            BookDesc book = descList.get(i);
            // A null top time is stored as 0. The last chapter count is set to the current count,
            // so a freshly loaded book does not show as having new chapters.
            long topTime = book.getToptime() == null ? 0 : book.getToptime();
            book.setToptime(topTime);
            book.setReadtime(System.currentTimeMillis());
            book.setChapterCount(book.getChapterCount());
            book.setLastChapterCount(Integer.parseInt(book.getChapterCount()));
            bookDb.saveBookcase(book);
        }
        return bookDb.getBookcase();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast, including connectivity changes, updates the no-network banner and
        // pull-to-refresh first.
        if (!Utils.isNetworkConnected(context)) {
            refreshLayout.setEnabled(false);
            noNetLayout.setVisibility(View.VISIBLE);
            noNetText.setVisibility(View.VISIBLE);
        } else {
            noNetLayout.setVisibility(View.GONE);
            refreshLayout.setEnabled(true);
            noNetText.setVisibility(View.GONE);
        }

        boolean isUpdateBookcase = intent.getBooleanExtra("isUpdateBookcase", false);
        boolean downloadNorWait = intent.getBooleanExtra("downloadNorWait", false);

        boolean isSwitchUser = intent.getBooleanExtra("isSwitchUser", false);

        // Only one extra is acted on, in priority order: a user switch, then a shelf reload, then
        // download progress.
        if (isSwitchUser) { // 切换了用户ID
            removeMissingBooks();
        } else if (isUpdateBookcase) { // 刷新书架
            reloadIfNeeded(isUpdateBookcase);
        } else if (downloadNorWait) { //下载进度
            handleDownloadProgress(intent);
        }
    }

    private void handleDownloadProgress(Intent intent) {
        String bookId = intent.getStringExtra("bookId");
        bookId = (bookId == null) ? "" : bookId;
        String percent = intent.getStringExtra("percent"); //下载百分比
        boolean isCancel = intent.getBooleanExtra("iscancle", false); //取消下载
        intent.getBooleanExtra("iswait", false);

        // Subtracts one to skip the blank tile. The loop walks the attached grid children and
        // stops at the first missing child.
        int count = (bookDescs == null) ? 0 : (bookDescs.size() - 1);
        View bookCovers;
        for (int i = 0; i < count; i++) {
            bookCovers = gridView.getChildAt(i);
            if (bookCovers == null) {
                break;
            }
            TextView textBookId = (TextView) bookCovers.findViewById(ResourceUtil.getIdResId(activity, "book_id"));
            // Cells are matched to the broadcast by the book id stored in the tag of the book_id
            // view.
            String cellBookId = Utils.nullToEmpty(textBookId.getTag()).toString();
            TextView download = (TextView) bookCovers.findViewById(ResourceUtil.getIdResId(activity, "tvReadDownload"));
            if (bookId.equals(cellBookId)) {
                CircleProgressBar circleProgress =
                        (CircleProgressBar) bookCovers.findViewById(ResourceUtil.getIdResId(activity, "circleProgressBar"));
                // On cancel, the matching cell's label is restored from its tag and the method
                // returns without visiting the remaining cells.
                if (isCancel && download != null) {
                    Object tag = download.getTag();
                    String tags = (tag == null) ? "" : tag.toString();
                    download.setText(tags);
                    circleProgress.setVisibility(View.GONE);
                    return;
                }
                download.setText(
                        new StringBuffer().append(activity.getString(ResourceUtil.getStringId(activity, "download")))
                                .append(percent).append("%").toString());
                circleProgress.setVisibility(View.VISIBLE);
                circleProgress.setMax(100);
                // The percent must be numeric text. For example "45.7" is shown as "45.7%" in the
                // label, but the progress bar is set to 45.
                circleProgress.setProgress((int) Double.parseDouble(percent));
                showWaitingState(cellBookId, circleProgress, download);
            } else {
                CircleProgressBar circleProgress =
                        (CircleProgressBar) bookCovers.findViewById(ResourceUtil.getIdResId(activity, "circleProgressBar"));
                circleProgress.setVisibility(View.GONE);
                showWaitingState(cellBookId, circleProgress, download);
            }
        }
    }

    /**
     * Overrides the label of any cell whose book waits in the shared download queue.
     */
    private void showWaitingState(String cellBookId, CircleProgressBar circleProgress,
            TextView download) {
        LinkedList<ChapterDownloadQue> que = DownloadChapterFile.downloadQueue;
        if (que != null) {
            // Locks the shared queue so it cannot change while it is being read.
            synchronized (que) {
                for (int k = 0; k < que.size(); k++) {
                    // Index 0 is skipped, so a book only at the head of the queue keeps its
                    // progress display; entries behind it show the waiting text.
                    if ((k > 0) && que.get(k).getBookId().equals(cellBookId)) {
                        /* 处于等待下载状态 */
                        circleProgress.setVisibility(View.GONE);
                        download.setText(activity.getText(ResourceUtil.getStringId(activity, "wait_download")));
                    }
                }
            }
        }
    }

    /**
     * Checks every entry, including recommendations and the blank tile, against the files on disk.
     * Entries without local files are removed from the bookcase table, and then the grid is
     * rebuilt from the database.
     */
    private void removeMissingBooks() {
        for (int i = 0; i < bookDescs.size(); i++) {
            String bookId = bookDescs.get(i).getBookid();
            boolean hasBook = FileUtils.hasBook(activity, bookId);
            if (hasBook == false) {
                deleteBookRecord(bookId, i);
            }
        }
        showBookList(null);
    }

    private void deleteBookRecord(String bookId, int position) {
        bookDb.deleteFromBookcase(bookId);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Gives the adapter the current list whenever the fragment becomes visible again, which
        // covers lists rebuilt while delete mode blocked the update in showBookList.
        if (hidden == false) {
            gridAdapter.setBooks(bookDescs);
        }
    }

    private void reloadIfNeeded(boolean isUpdate) {
        // A reload is skipped while delete mode is on, so the list the user is deleting from is
        // not replaced.
        if (isUpdate && !gridAdapter.isDeleteMode()) {
            loadBookcase();
        }
    }

    /**
     * for swipe refresh layout
     */
    @Override
    public void onRefresh() {
        // The reload itself is delayed 500 ms and runs in the msgRefreshDone branch, which also
        // stops the spinner.
        uiHandler.sendEmptyMessageDelayed(msgRefreshDone, 500);
    }

    /**
     * Bound to the main looper, so the reading thread can post dialog and toast changes that must
     * run on the UI thread.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgRefreshDone:
                    StatisticUtil
                            .sendEvent(activity, StatisticUtil.caseUpdate, StatisticUtil.caseUpdate);
                    loadBookcase();
                    refreshLayout.setRefreshing(false);
                    break;
                case msgDataFail: /* 获取章节列表失败 */
                    UIHelper.dismissDialog(loadingDialog);
                    Toast.makeText(activity,
                            activity.getText(ResourceUtil.getStringId(activity, "get_data_fail")), Toast.LENGTH_SHORT).show();
                    break;
                case msgHideDialog:
                    UIHelper.dismissDialog(loadingDialog);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration made in onCreateView, so each created view registers and
        // unregisters the receiver once.
        activity.unregisterReceiver(updateReceiver);
    }
}
