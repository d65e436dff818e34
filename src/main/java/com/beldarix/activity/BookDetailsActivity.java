/*
 * Book detail screen: a BookCityView web page talks to this activity through a WVJBWebViewClient
 * bridge, and request() dispatches each JSON message by its "act" field. A "read" message builds a
 * BookDesc, fetches the chapter catalog through BookCacheManager, prefetches chapters on a worker
 * thread and then opens ReadActivity, while uiHandler closes the loading dialog on the main
 * thread. A "download" message adds the book to the bookcase and queues a whole-book download; the
 * isDownloadMode flag carries that choice into the catalog callback. Swipe-back drags suppress
 * bridge messages, and a successful login reloads the page.
 */
package com.beldarix.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import com.beldarix.read.DownloadManager;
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

/**书籍详情*/
public class BookDetailsActivity extends BaseOtherActivity implements BookCityView.clickListener,
		WVJBWebViewClient.WVJBHandler, SwipeBackLayout.HandlerDragStateListener {

	private RelativeLayout container;
	/**
	 * Current page URL; an "info" message replaces it, and it is used again when the page reloads
	 * after login.
	 */
	private String bookUrl;
	/**
	 * Host of the URL the activity was started with; it stays fixed for the activity's life, so
	 * only pages on that host get the token.
	 */
	private String tokenHost;

	private Dialog loadingDialog;
	private LoadingWebView webView;
	private HttpBookInfo bookInfoRequest;
	private DownloadManager downloadManager;
	private DownloadChapterFile chapterFileDownloader;
	private BookCityView bookCityView;
	private String bookName;

	/**
	 * Compile-time constants, so uiHandler can use them as case labels.
	 */
	private final int failCode = 0;
	private final int successCode = 1;
	private boolean isDownloadMode = false;
	private boolean isJsIgnored   = false;// 滑动时屏蔽掉js消息

	/**
	 * Sent to the chapter downloader as its default time; stays "0" until a "download" message
	 * sets it.
	 */
	private String lastUpdateTime = "0";

	@Override
	protected int getLayoutId() {
		return ResourceUtil.getLayoutId(this, "read_fragment");
	}

	@Override
	public void initViews() {
		container = (RelativeLayout) findViewById(ResourceUtil.getId(this, "parent"));
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			bookName = intent.getStringExtra("aname");
			bookUrl = intent.getStringExtra("url");
		}
		// Taken before any "info" message can change bookUrl.
		tokenHost = hostOf(bookUrl);
		bookInfoRequest = new HttpBookInfo(activity);
		setupBookCityView();
		getSwipeBackLayout().setHandlerDragStateListener(this);
	}

	private void setupBookCityView() {
		KeyBoard.hideKeyboard(activity);
		bookCityView = new BookCityView(activity);
		bookCityView.setInterface(this);
		bookCityView.titleView.setText(bookName);
		bookCityView.setProgressStyle(BookCityView.STYLE_SPINNER);

		// Clearing the container lets an "info" message swap in a fresh view instead of stacking a
		// second one.
		container.removeAllViews();
		container.addView(bookCityView);
		bookCityView.loadUrl(withToken(bookUrl));
		WVJBWebViewClient client = new WVJBWebViewClient(bookCityView.getWebView(), this);
		client.enableBridge();
		bookCityView.setWebViewClient(client);
		bookCityView.setTag("bookCityView");
		// Each rebuild reassigns webView, so onLoadError acts on the view currently shown.
		webView = (LoadingWebView) bookCityView.findViewById(ResourceUtil.getId(this, "webview"));
	}

	private String withToken(String url) {
		String host = hostOf(url);
		// A null host (from a null URL or one without a host) or a different host returns the URL
		// unchanged. Otherwise, with token t, "…?id=5" becomes "…?id=5&token=t". The token is read
		// fresh on each call.
		if (host == null || !host.equalsIgnoreCase(tokenHost)) {
			return url;
		}
		return url + "&token=" + SharedPreferencesUtils.getToken(activity);
	}

	private static String hostOf(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}

	@Override
	public void onDragStateChanged(int state) {
		// State 1 blocks bridge messages; every other state lets them through again.
		if (state == 1) {
			isJsIgnored = true;
		} else {
			isJsIgnored = false;
		}
	}

	@Override
	public void request(Object obj, WVJBWebViewClient.WVJBResponseCallback callback) {
		if (!isJsIgnored) {
			LogUtil.logDebug("js:"+obj.toString());
			// A missing field makes json.getString throw, so the whole message is dropped and
			// reported as a crash event.
			try {
				JSONObject json = new JSONObject(obj.toString());
				String act  = json.getString("act");
				if (act.equals("info")) {//书籍信息
					bookName = json.getString("aname");
					bookName = Strings.decode(bookName);
					bookUrl = json.getString("url");
					String self = json.getString("self") ;
					// Only a non-empty url with self equal to "0" rebuilds the view; otherwise
					// only the stored name and URL change.
					if (!StringUtil.isEmpty(bookUrl) && "0".equals(self)) {
						setupBookCityView();
					}
				}else if (act.equals("read")) { //开始阅读
					String bid = json.getString("aid");
					String cid = json.getString("cid");
					String checkcase = json.getString("checkcase");
					String cname = json.getString("cname");
					final BookDesc bookDesc = new BookDesc();
					bookDesc.setBookid(bid);
					bookDesc.setFirstchapterid(cid);
					bookDesc.setFirstchaptername(cname);
					// lastupdate is optional; without it the top time is left unset and reading
					// continues.
					try{
						bookDesc.setToptime(json.getLong("lastupdate"));
					}catch (Exception e){
						LogUtil.logWarn("不存在字段lastupdate");
					}
					updateBookRecord(bookDesc);
					// The dialog text only says whether the book is already stored locally; both
					// branches load the same way below.
					if (FileUtils.hasBook(activity, bid)) {
						String messageInfo = activity.getResources().getString(ResourceUtil.getStringId(activity, "local_data_loading"));
						loadingDialog = UIHelper.showLoadingDialog(loadingDialog, activity, messageInfo);
					} else {
						String messageInfo = activity.getResources().getString(ResourceUtil.getStringId(this, "net_data_loading"));
						loadingDialog = UIHelper.showLoadingDialog(loadingDialog, activity, messageInfo);
					}
					bookDesc.setBookname(bookName);
					prepareChapterRead(bookDesc, checkcase, bid, cid, cname);
				} else if (act.equals("addBookcase")) {//通知书架刷新
					// Sends the same refresh broadcast as the success path of addToBookcase, with
					// isUpdateBookcase set.
					activity.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
				} else if (act.equals("login")) {//跳转到登录页面
					Intent i = new Intent(activity, LoginActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("type", "EBookCity");
					// Uses request code 1; onActivityResult checks only the result code.
					startActivityForResult(i, 1);
					activity.overridePendingTransition(ResourceUtil.getAnimId(this, "right_left_in"), ResourceUtil.getAnimId(this, "right_left_out"));
				} else if (act.equals("shareMenu")) {//分享
					String title  = json.getString("title");
					String imgurl = json.getString("imgurl");
					String intro  = json.getString("intro");
					String url    = json.getString("url");
					EBookActivity.shareContent(title,imgurl,intro,url ,BookDetailsActivity.this);
					StatisticUtil.sendEvent(activity,StatisticUtil.share,"分享");
				} else if (act.equals("download")) { //离线下载
					String bid = json.getString("aid");
					lastUpdateTime = json.getString("lastupdate");
					BookDesc bookDesc = new BookDesc();
					bookDesc.setBookid(bid);
					addToBookcase(bid);
					updateBookRecord(bookDesc);
					// Set just before prepareChapterRead so that loadChapterList picks the
					// download branch for this request.
					isDownloadMode = true;
					// An empty checkcase skips resuming from the saved record, and a null chapter
					// id is passed.
					prepareChapterRead(bookDesc, "", bid, null, null);
				}
			} catch (Exception e) {
				StatisticUtil.sendEvent(activity, StatisticUtil.catchCrash,"MyWebViewClient的监听:" + e.getMessage());
			}
		}
	}

	//调用登录页面之后的返回值处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.logInfo("返回书籍详情页面" + resultCode);
		// Only a successful login (RESULT_OK) reloads the page. withToken re-reads the stored token,
		// so a new login takes effect.
		switch (resultCode) {
			case RESULT_OK:
				bookCityView.loadUrl(withToken(bookUrl));
				LogUtil.logInfo("重新加载书籍详情页面");
				break;
		}
	}

	private void updateBookRecord(BookDesc bookDesc) {
		EBookHelper eBookHelper = new EBookHelper(activity);
		boolean inBookcase = eBookHelper.isInBookcase(bookDesc.getBookid());
		if (bookDesc != null && inBookcase) {
			// A missing chapter count is stored as "0". Only books already in the bookcase get
			// their read time updated and a refresh broadcast.
			String count = bookDesc.getChapterCount() == null ? "0" : bookDesc.getChapterCount();
			eBookHelper.updateReadTime(System.currentTimeMillis(), count, bookDesc.getBookid());
			activity.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
		}
	}

	private void addToBookcase(String bookId) {
		HttpAddBookCase mAddBookCaseHttp;
		String token;
		mAddBookCaseHttp = new HttpAddBookCase(activity);
		token = SharedPreferencesUtils.getToken(activity);
		// The result arrives in the listener below; only success triggers the bookcase refresh
		// broadcast.
		mAddBookCaseHttp.startAddBookCase(createAddBookcaseListener(), bookId, token);
	}

	private HttpListener.addBookcaseListener createAddBookcaseListener() {
		return new HttpListener.addBookcaseListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					activity.sendBroadcast(new Intent("com.ebookcase.action").putExtra("isUpdateBookcase", true));
				}
			}
		};
	}


	private void prepareChapterRead(final BookDesc bookDesc, String checkcase, final String bid,
									final String cid, final String cname) {
		bookDesc.setFirstchapterid(cid);
		BookCatalog bookCatalog = new BookCatalog();
		bookCatalog.setId(cid);

		// With checkcase "1" and a saved record, reading resumes at that record's chapter and
		// position; with no record it falls back to cid and position 0. Any other checkcase leaves
		// the title and position unset.
		if ("1".equals(checkcase)) {
			EBookHelper eBookHelper = new EBookHelper(activity);
			BookSaveReadRecord bookRecord = eBookHelper.getBookSave(bid);
			long chapterStartPos = (null == bookRecord) ? 0l : bookRecord.getPosition();
			String chapterId = (null == bookRecord) ? cid : bookRecord.getChapterid();
			String chaptername = (null == bookRecord) ? cname : bookRecord.getChaptername();
			bookCatalog.setId(chapterId);
			bookCatalog.setTitle(chaptername);
			bookDesc.setPosition(chapterStartPos);
		}
		loadChapterList(bookDesc, bookCatalog, bid, cid);
	}

	private void loadChapterList(final BookDesc bookDesc, final BookCatalog bookCatalog,
								 final String bid, final String cid) {
		// Taken and cleared as the request starts, so a "read" sent meanwhile goes to the reader.
		final boolean download = isDownloadMode;
		isDownloadMode = false;
		BookCacheManager.fetchCatalogCached(activity, new HttpListener.bookChapterListener() {
			@Override
			public void onResult(final ArrayList<BookCatalog> chapterList) {
				// download is the snapshot taken above, not the field, which may have changed by
				// the time the catalog arrives.
				if (download) {
					downloadChapters(chapterList, bid);
				} else {
					// Uses bookCatalog's id, which may be the resumed chapter rather than cid.
					startReadInBackground(bookDesc, bookCatalog, chapterList, bid, bookCatalog.getId());
				}
			}
		}, bookDesc, bid);
	}

	private void downloadChapters(ArrayList<BookCatalog> chapterList, String bookId) {
		// A null or empty catalog queues nothing and shows no message.
		if (chapterList != null && chapterList.size() > 0) {
			ChapterDownloadQue que = new ChapterDownloadQue();
			int chapterCount = chapterList.size();
			que.setBookId(bookId);
			// The page count and page number are both the chapter count, with whole-book download
			// on.
			que.setPageCount(chapterCount);
			que.setPageNum(chapterCount);
			que.setDownloadWhole(true);
			que.setBookCatalogs(chapterList);

			this.chapterFileDownloader = new DownloadChapterFile(activity);
			this.chapterFileDownloader.setDefaultTime(lastUpdateTime);
			this.chapterFileDownloader.enqueue(que);
		}
	}

	private void startReadInBackground(final BookDesc bookDesc, final BookCatalog bookCatalog,
									   final ArrayList<BookCatalog> chapterList,
									   final String bookId, final String chapterId) {
		// Chapter prefetching returns its result synchronously, so it runs off the main thread;
		// handleChapters then posts to uiHandler to touch the UI.
		new Thread(new Runnable() {
			@Override
			public void run() {
				handleChapters(bookDesc, bookCatalog, chapterList, bookId, chapterId);
			}
		}).start();
	}

	private void handleChapters(final BookDesc bookDesc, final BookCatalog bookCatalog,
								final ArrayList<BookCatalog> chapterList,
								final String bookId, final String chapterId) {
		// A null catalog is treated as a failure: the dialog is closed and a toast is shown.
		if (chapterList == null) {
			notifyLoadFailed();
			return;
		}
		boolean success = prefetchChapters(chapterList, bookId, chapterId);
		if (!success) {
			notifyLoadFailed();
			return;
		}
		// Posts the dismissal to uiHandler and then starts ReadActivity from this worker thread.
		notifyLoadSuccess(chapterList);
		ReadActivity.startReadActivity(activity, bookDesc, bookCatalog, chapterList);
		StatisticUtil.sendEvent(activity,StatisticUtil.webRead,StatisticUtil.webRead);
	}

	private boolean prefetchChapters(ArrayList<BookCatalog> chapterList,
									 String bookId, String chapterId) {
		// Created once and reused for later "read" messages.
		if (downloadManager == null) {
			downloadManager = new DownloadManager(activity);
		}
		// Passes the catalog, the book, the starting chapter and 3; a false result is reported as
		// a load failure.
		return downloadManager.cacheChapters(chapterList, bookId, chapterId, 3);
	}

	private void notifyLoadSuccess(ArrayList<BookCatalog> chapterList) {
		Message msg = new Message();
		msg.obj = chapterList;
		msg.what = successCode;
		uiHandler.sendMessage(msg);
	}

	private void notifyLoadFailed() {
		Message msg = new Message();
		msg.what = failCode;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Bound to the main looper, so dialog and toast calls made from the worker thread run on the
	 * UI thread.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Both cases close the dialog; failure also shows the get_data_fail text as a
				// toast.
				case failCode:
					UIHelper.dismissDialog(loadingDialog);
					String data = activity.getText(ResourceUtil.getStringId(activity, "get_data_fail")).toString();
					MyToast.showToast(activity, data);
					break;
				case successCode:
					UIHelper.dismissDialog(loadingDialog);
			}
		}

	};

	@Override
	public void onLoadError() {// 设置错误页面的逻辑
		webView.showError();
		((RelativeLayout) webView.findViewById(ResourceUtil.getId(this, "web_error")))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The fast-double-click guard keeps repeated taps from starting several
						// reloads.
						if (!DoubleClick.isFastDoubleClick()) {
							webView.showLoading();
							webView.getWebView().reload();
						}
					}
				});
	}

	//返回键和home键的监听
	@Override
	public void onActionClicked(String event){
		try {
			// Back and home both close this screen and differ only in the static returnToHome flag
			// left for EBookActivity. Other events do nothing.
			if (event.equals("back")) {
				BookDetailsActivity.this.finish();
				EBookActivity.returnToHome = false;
			} else if (event.equals("home")) {
				BookDetailsActivity.this.finish();
				EBookActivity.returnToHome = true;
			}
		} catch (Exception e) {
			StatisticUtil.sendEvent(activity,StatisticUtil.catchCrash,"返回键和home键的监听:" + e.getMessage());
		}
	}

}
