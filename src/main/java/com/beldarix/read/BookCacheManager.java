/*
 * Mediates the reading screen's data: chapter loads go through HttpChapter, whose callbacks post
 * numbered messages to handler so listener calls happen on the thread that created this object,
 * while bookmark and read-record calls go straight to EBookHelper. Chapter navigation finds the
 * current chapter by id in the ReadingBookData catalog, steps one entry forward or back, and loads
 * it with the catalog's update time. Loading the next chapter also starts a background thread that
 * caches chapters from there on. Catalog fetches are static and hand results straight to the
 * caller's listener.
 */
package com.beldarix.read;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.beldarix.activity.BaseActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookMark;
import com.beldarix.db.EBookHelper;
import com.beldarix.http.HttpBookCatalog;
import com.beldarix.http.HttpChapter;
import com.beldarix.http.HttpListener;
import com.beldarix.utils.LogUtil;
import com.beldarix.utils.ResourceUtil;
import com.beldarix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页面书本缓存管理类 负责管理书本相关数据
 */
public class BookCacheManager {

	/**
	 * Static and replaced on every catalog fetch, so it always points at the last HttpBookCatalog
	 * created.
	 */
	private static HttpBookCatalog catalogHttp;// 书本目录相关数据
	/**
	 * Static yet reassigned by each constructor, so all instances share the helper of the latest
	 * one.
	 */
	private static EBookHelper bookHelper;
	private HttpChapter chapterHttp;// 书本目录下内容
	/**
	 * Shared by all three chapter loads; each call replaces it, so results and errors go to the
	 * listener of the latest call.
	 */
	private ChapterListenerAdapter chapterListener;// 内容监听接口
	private CatalogListInterface catalogListListener;// 目录监听接口
	private DefaultInterface defaultListener;// 默认监听接口
	private Context context;
	private DownloadManager downloadManager;// 下载管理
	private BaseActivity baseActivity;// 基类Activity

	public BookCacheManager(Context context) {
		super();
		this.context = context;
		// The context must be a BaseActivity, or construction fails with ClassCastException.
		baseActivity = (BaseActivity) context;
		bookHelper = new EBookHelper(context);
		chapterHttp = new HttpChapter(context);
	}

	/**
	 * 获取指定章节的书本内容
	 */
	public void loadChapterFromCatalog(BookDesc book, BookCatalog chapter,
			final ChapterListenerAdapter listener) {
		String bookid = book.getBookid();
		String chapterid;
		if (chapter != null) {
			chapterid = chapter.getId();// 获取章节id
		} else {
			chapterid = book.getFirstchapterid();// 获取第一章id
		}
		// An id not found in the catalog gives index 0, so the title and update time come from the
		// first entry.
		int index = indexOfChapter(chapterid);// 从缓存中获取章节对应位置
		BookCatalog ctg = ReadingBookData.getInstance().getCatalogAt(index);
		String chapterName = ctg == null ? "" : ctg.getTitle();// 获取书本章节名
		// Update time 0 is sent when there is no entry, e.g. before the catalog is loaded.
		String updatetime = String.valueOf(ctg == null ? 0 : ctg
				.getUpdateTime());// 获取书本章节内容再次修改的时间
		chapterListener = listener;// 接口实例化
		final String chapterid1 = chapterid;
		final String chapterName1 = chapterName;
		// 加载章节内容
		chapterHttp.loadChapter(new HttpListener.chapterListener() {

			@Override
			public void onResult(BookChapter result) {
				if (result != null) {
					// The reply is stamped with the requested id and title, so the chapter reports
					// the id that was asked for.
					result.setChapterid(chapterid1);
					result.setChaptername(chapterName1);
					Message msg = Message.obtain();
					// Message 4 makes handler call onChapterLoaded.
					msg.what = 4;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					sendLoadError();
				}
			}
		}, bookid, chapterid, updatetime);
	}

	/**
	 * 加载下一章内容，并在后台缓存章节
	 */
	public void loadNextChapter(BookDesc book, BookChapter chapter,
			ChapterListenerAdapter chapterListener) {
		String bookid = book.getBookid();
		// A null id is treated as empty, which indexOfChapter maps to 0.
		String currentChapterId = chapter.getChapterid() == null ? "" : chapter
				.getChapterid();
		int index = indexOfChapter(currentChapterId);// 获取章节在集合中位置
		this.chapterListener = chapterListener;// 接口实例化
		// With 10 catalog entries and the current chapter at index 9, 9+1 >= 10 ends here with
		// message 6 and no request.
		if (index + 1 >= ReadingBookData.getInstance().getCatalogCount()) {
			// 已是最后一章
			Message msg = Message.obtain();
			msg.what = 6;
			msg.obj = null;
			handler.sendMessage(msg);
			return;
		}

		BookCatalog ctg = ReadingBookData.getInstance().getCatalogAt(
				index + 1);
		String updatetime = String
				.valueOf(ctg == null ? 0 : ctg.getUpdateTime());
		String chapterid1 = ctg == null ? "" : ctg.getId();
		String chapterName = ctg == null ? "" : ctg.getTitle();
		// Caching starts from the next chapter in the background before the chapter itself is
		// requested.
		downloadCatalogs(bookid, chapterid1);// 下载章节数据
		final String chapterid2 = chapterid1;
		final String chapterName1 = chapterName;
		// 获取章节数据
		chapterHttp.loadChapter(new HttpListener.chapterListener() {

			@Override
			public void onResult(BookChapter result) {
				if (result != null) {
					result.setChapterid(chapterid2);
					result.setChaptername(chapterName1);
					Message msg = Message.obtain();
					msg.what = 4;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					sendLoadError();
				}
			}
		}, bookid, chapterid1, updatetime);
	}

	/**
	 * 从缓存中获取指定id位置
	 */
	private int indexOfChapter(String chapterid) {
		// Falls back to 0 when the id is null, not in the list, or the catalog is null or empty,
		// so these cases look like the first chapter.
		int index = 0;
		if (chapterid != null && chapterid != "") {
			try {
				List<BookCatalog> catalogs = ReadingBookData.getInstance()
						.getCatalogs();// 获取所有目录缓存内容
				if (catalogs != null && catalogs.size() > 0) {
					int count = catalogs.size();
					// 在所有缓存中指定位置
					for (int i = 0; i < count; i++) {
						BookCatalog ctg = catalogs.get(i);
						String id = ctg.getId();
						id = id == null ? "" : id;
						// The first matching entry wins; a null entry id is compared as an empty
						// string.
						if (chapterid.equals(id)) {
							index = i;
							break;
						}
					}
				}
			} catch (Exception e) {
				// A failure while scanning leaves index at its last value instead of propagating.
				e.printStackTrace();
			}
			LogUtil.logInfo("当前章节ID在章节列表中的位置" + index);
		}
		return index;
	}

	/**
	 * 主handler
	 */
	public Handler handler = new Handler() {

		// Created on the constructing thread's looper, so the listener calls below run there; what
		// values: 1 no-network message, 2 default result, 3 catalogs, 4 chapter, 5 error text, 6
		// no next, 7 no previous, 8 raw toast text.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (baseActivity != null) {
					baseActivity.showMessage(
							baseActivity
									.getResources().getString(
											ResourceUtil.getStringId(context,
													"no_network")));
				}
				break;
			case 2:

				if (defaultListener != null) {

					// msg.obj must be a Boolean; unboxing null would throw.
					defaultListener.onResult((Boolean) msg.obj);
				}
				break;
				
			case 3:

				if (catalogListListener != null) {
					catalogListListener.onCatalogsLoaded((List<BookCatalog>) msg.obj);
				}
				break;
				
               
			case 4:

				if (chapterListener != null) {
					chapterListener.onChapterLoaded((BookChapter) msg.obj);
				}
				break;
			case 5:

				if (chapterListener != null) {
					chapterListener.onError((String) msg.obj);
				}
				break;
			case 6:

				if (chapterListener != null) {
					chapterListener.onNoNextChapter();
				}
				break;
			case 7:

				if (chapterListener != null) {
					chapterListener.onNoPreviousChapter();
				}
				break;
			case 8:

				// msg.obj must be non-null, since its toString is shown.
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 章节没取到（HttpChapter 回调 null）：无网络或下载失败
	 */
	private void sendLoadError() {
		Message msg = Message.obtain();
		msg.what = 5;
		// The text depends on connectivity at the time of failure: connected gives
		// chapter_load_fail, otherwise no_network.
		msg.obj = context.getString(ResourceUtil.getStringId(context,
				Utils.isNetworkConnected(context) ? "chapter_load_fail" : "no_network"));
		handler.sendMessage(msg);
	}

	/**
	 * 开启线程，并下载所获章节数据
	 */
	private void downloadCatalogs(final String bookid, final String chapterid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The manager is created on the first download and reused by later ones.
				if (downloadManager == null) {
					downloadManager = new DownloadManager(context);
				}
				ArrayList<BookCatalog> catalogs = ReadingBookData.getInstance()
						.getCatalogs();
				downloadManager.cacheChapters(catalogs, bookid, chapterid, 5);
			}
		}).start();
	}

	/**
	 * 加载上一章内容
	 */
	public void loadPreviousChapter(BookDesc book, BookChapter chapter,
			ChapterListenerAdapter chapterListener) {
		String bookid = book.getBookid();
		String currentChapterId = chapter.getChapterid() == null ? "" : chapter
				.getChapterid();
		// Index 0 covers both the first chapter and an id not in the catalog, so either ends with
		// message 7 and no request.
		int index = indexOfChapter(currentChapterId);// 获取章节在集合中位置
		this.chapterListener = chapterListener;
		// 如果小于0
		if (index - 1 < 0) {
			// 已是第一章
			Message msg = Message.obtain();
			msg.what = 7;
			msg.obj = null;
			handler.sendMessage(msg);
			return;
		}
		BookCatalog ctg = ReadingBookData.getInstance().getCatalogAt(
				index - 1);// 获取前一章数据
		String updatetime = String
				.valueOf(ctg == null ? 0 : ctg.getUpdateTime());
		String chapterid1 = ctg == null ? "" : ctg.getId();
		String chapterName = ctg == null ? "" : ctg.getTitle();
		final String chapterid2 = chapterid1;
		final String chapterName1 = chapterName;
		// Unlike loadNextChapter, no background caching is started here.
		chapterHttp.loadChapter(new HttpListener.chapterListener() {

			@Override
			public void onResult(BookChapter result) {
				if (result != null) {
					result.setChapterid(chapterid2);
					result.setChaptername(chapterName1);
					Message msg = Message.obtain();
					msg.what = 4;
					msg.obj = result;
					handler.sendMessage(msg);
				} else {
					sendLoadError();
				}
			}
		}, bookid, chapterid1, updatetime);
	}

	public static void fetchCatalog(Context context,
			final HttpListener.bookChapterListener listener, BookDesc book,
			String sort_key) {
		// A null book does nothing, so the listener is never called.
		if (book != null) {
			// A missing top time is sent as 0.
			long toptime = book.getToptime() == null ? 0L : book.getToptime()
					.longValue();
			catalogHttp = new HttpBookCatalog(context);
			catalogHttp.reloadCatalog(new HttpListener.bookcatalogListener() {

				@Override
				public void onResult(ArrayList<BookCatalog> got_catalogs) {
					listener.onResult(got_catalogs);
				}
			}, sort_key, toptime);
		}
	}

	/**
	 * 获取书本章节
	 */
	public static void fetchCatalogCached(Context context,
			final HttpListener.bookChapterListener listener, BookDesc book,
			String sort_key) {
		if (book != null) {
			long toptime = (book.getToptime() == null ? 0 : book.getToptime());
			catalogHttp = new HttpBookCatalog(context);
			catalogHttp.loadCatalog(new HttpListener.bookcatalogListener() {

				@Override
				public void onResult(ArrayList<BookCatalog> got_catalogs) {
					listener.onResult(got_catalogs);
				}
			}, sort_key, toptime);
		}
	}

	/**
	 * 加入书签
	 */
	public boolean addBookMark(BookDesc book, BookChapter chapter,
			String markTitle, int percent, long timestamp) {
		if (book == null || chapter == null) {
			return false;
		}
		// The mark's time is the current epoch millis as text, while timestamp is passed on
		// separately.
		boolean result = bookHelper.addBookmark(book.getBookid(),
				System.currentTimeMillis() + "", chapter.getChapterid(),
				chapter.getChaptername(), markTitle, percent, timestamp);
		return result;
	}

	/**
	 * 获取书签集合
	 */
	public List<BookMark> getBookMarks(BookDesc book) {
		if (book == null) {
			// Null for a null book, so callers must check before iterating.
			return null;
		}
		String bookid = book.getBookid();
		return bookHelper.getBookmarks(bookid);
	}

	/**
	 * 移除当前书签
	 */
	public void removeBookMark(BookDesc book, BookChapter chapter, int percent) {
		if (book != null && chapter != null) {
			// Matched by book id, chapter id, chapter name and percent, so the percent must equal
			// the one the mark was added with.
			bookHelper.deleteBookmark(book.getBookid(), chapter.getChapterid(),
					chapter.getChaptername(), percent);
		}
	}

	/**
	 * 移除书签列表中的书签
	 */
	public void removeBookMark(BookMark bookmark) {
		if (bookmark != null) {
			bookHelper.deleteBookmark(bookmark.getBookId(),
					bookmark.getChapterid(), bookmark.getChaptername(),
					bookmark.getPercent());
		}
	}

	/**
	 * 判断当前位置是否已加书签
	 */
	public boolean isBookMarked(BookDesc book, BookChapter chapter,
			int percent) {
		if (book != null && chapter != null) {
			return bookHelper.isBookmarked(book.getBookid(),
					chapter.getChapterid(), chapter.getChaptername(), percent);
		}
		return false;
	}

	/**
	 * 判读是否在书架
	 */
	public boolean isInShelf(BookDesc book) {
		// Unlike the other calls, book must be non-null here.
		return bookHelper.isBookSaved(book.getBookid());
	}

	/**
	 * 更新阅读记录
	 */
	public void updateReadRecord(BookDesc book, BookChapter chapter,
			String markTitle, float percent, long timestamp) {
		if (book != null && chapter != null) {
			// Percent here is a float fraction, matching BookSaveReadRecord, not the int percent
			// of bookmarks.
			bookHelper.updateBookSave(book.getBookid(), chapter.getChapterid(),
					chapter.getChaptername(), markTitle, percent, timestamp);
		}
	}

	/**
	 * 添加阅读记录
	 */
	public void addReadRecord(BookDesc book, BookChapter chapter,
			String markTitle, float percent, long timestamp) {
		if (book != null && chapter != null) {
			bookHelper.addBookSave(book.getBookid(), chapter.getChapterid(),
					chapter.getChaptername(), markTitle, percent, timestamp);
		}
	}

	/**
	 * 删除书本阅读记录。
	 */
	public void deleteBook(String bookId) {
		bookHelper.deleteBookSave(bookId);
	}

	/**
	 * 其他接口
	 * 
	 */
	public interface DefaultInterface {
		void onResult(boolean isSuccess);
	}

	public interface CatalogListInterface {
		void onCatalogsLoaded(List<BookCatalog> result);
	}
}
