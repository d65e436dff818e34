/*
 * Keeps the reader's local SQLite store in ebook.db: a recommend list, the user's bookcase,
 * bookmarks and saved reading positions in booksave. The constructor opens a writable database
 * once, and every data method runs its SQL on that shared handle, synchronized on the helper so
 * calls from several threads are serialized. Query methods build BookDesc, BookMark or
 * BookSaveReadRecord objects from cursor columns looked up by name and swallow any exception,
 * returning false, null or the rows gathered so far. Recommend entries are hidden by an isdelete
 * flag rather than removed, and the recommend list leaves out books already in the bookcase.
 */
package com.beldarix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldarix.bean.BookDesc;
import com.beldarix.bean.BookMark;
import com.beldarix.bean.BookSaveReadRecord;

import java.io.File;
import java.util.ArrayList;

public class EBookHelper extends SQLiteOpenHelper {

	private static boolean tempDirSet = false;
	/**
	 * Writable handle opened in the constructor; the data methods use it instead of asking the
	 * superclass for a new one.
	 */
	private SQLiteDatabase database;
	private Context context;
	private static String tableName = "book";

	public EBookHelper(Context context) {
		// Version 2 goes to SQLiteOpenHelper: a new file triggers onCreate, a file stored with a
		// lower version triggers onUpgrade.
		super(context, "ebook.db", null, 2);
		this.context = context;
		// Opening here runs onCreate or onUpgrade at once, so the tables exist before any data
		// method is called.
		database = getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Only the first call creates the databases/main directory under the app's data directory
		// and points SQLite's temporary files there; later calls go straight to the superclass.
		if (!tempDirSet) {
			String tempDir = "/data/data/" + context.getPackageName()
					+ "/databases/main";
			File temp = new File(tempDir);
			temp.mkdir();
			super.getReadableDatabase().execSQL(
					"PRAGMA temp_store_directory ='" + tempDir + "'");
			tempDirSet = true;
			return super.getReadableDatabase();
		} else {
			return super.getReadableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses if not exists, so running onCreate again keeps existing tables and
		// their rows and only adds missing ones.
		db.execSQL(
						"create table if not exists recommend (_id integer primary key autoincrement , bookid text,bookname text,coverpicurl text,author text ,introduction text,firstchapterid,text,firstchaptername text,toptime long,isdelete text,fullflag text)");
		// Shares the recommend columns and adds readtime, chaptercount and lastchaptercount for
		// the user's own shelf.
		db.execSQL(
						"create table if not exists bookcase (_id integer primary key autoincrement , bookid text,bookname text,coverpicurl text,author text ,introduction text,firstchapterid,text,firstchaptername text,toptime long,isdelete text,fullflag text,readtime long,chaptercount integer,lastchaptercount integer)");
		db.execSQL(
						"create table if not exists bookmark (_id integer primary key autoincrement ,bookid text,time text, chapterid text,chaptername text ,chaptercontent text, percent int,position long)");
		// Unlike bookmark, percent here is a float, so a saved position can keep a fractional
		// percentage.
		db.execSQL("create table if not exists booksave (_id integer primary key autoincrement ,bookid text, chapterid text,chaptername text ,chaptercontent text, percent float,position long)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading only re-runs onCreate; because of if not exists, tables already present keep
		// their columns and data.
		if (newVersion > oldVersion) {
			onCreate(db);
		}
	}

	public synchronized void clearRecommend() {
		database.execSQL("delete from recommend");
	}

	public synchronized void addRecommend(BookDesc book) {
		// Inserts only when no recommend row has this bookid, so adding a listed book again does
		// nothing; check and insert run under the same lock.
		if (!isRecommended(book.getBookid())) {
			database.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("bookid", book.getBookid());
			cv.put("bookname", book.getBookname());
			cv.put("coverpicurl", book.getCoverpicurl());
			cv.put("author", book.getAuthor());
			cv.put("introduction", book.getIntroduction());
			cv.put("firstchapterid", book.getFirstchapterid());
			cv.put("firstchaptername", book.getFirstchaptername());
			cv.put("toptime", book.getToptime());
			cv.put("isdelete", book.getIsdelete());
			cv.put("fullflag", book.getFullflag());
			database.insert("recommend", null, cv);
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	/**
	 * A new book gets a full row; for a book already on the shelf only chapter count and top time
	 * change, so readtime and lastchaptercount keep their stored values.
	 */
	public synchronized void saveBookcase(BookDesc book) {
		if (!isInBookcase(book.getBookid())) {
			database.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("bookid", book.getBookid());
			cv.put("bookname", book.getBookname());
			cv.put("coverpicurl", book.getCoverpicurl());
			cv.put("author", book.getAuthor());
			cv.put("introduction", book.getIntroduction());
			cv.put("firstchapterid", book.getFirstchapterid());
			cv.put("firstchaptername", book.getFirstchaptername());
			cv.put("toptime", book.getToptime());
			cv.put("isdelete", book.getIsdelete());
			cv.put("fullflag", book.getFullflag());
			cv.put("readtime", book.getReadtime());
			cv.put("chaptercount", book.getChapterCount());
			cv.put("lastchaptercount", book.getLastChapterCount());
			database.insert("bookcase", null, cv);
			database.setTransactionSuccessful();
			database.endTransaction();
		}else{//已在书架中，更新章节数和置顶时间
			database.execSQL("update bookcase set chaptercount=?,toptime=? where bookid=?", new Object[] {  book.getChapterCount(),book.getToptime(),book.getBookid() });
		}
	}

	/**
	 * Does nothing for a book not in the bookcase; otherwise stores readtime and writes the book's
	 * current chapter count into lastchaptercount, e.g. a book now at 120 chapters gets
	 * lastchaptercount 120.
	 */
	public synchronized void updateBookcase(BookDesc book) {
		if (isInBookcase(book.getBookid())) {
			updateReadTime(book.getReadtime(), book.getChapterCount(), book.getBookid());
		}
	}

	public synchronized void updateReadTime(long readTime, String lastChapterCount, String bookid) {
		database.execSQL("update bookcase set readtime=?,lastchaptercount=? where bookid=?", new Object[] { readTime, lastChapterCount, bookid });
	}

	public synchronized void updateTopTime(long topTime, String bookid) {
		database.execSQL("update bookcase set toptime=? where bookid=?", new Object[] { topTime, bookid });
	}

	/**
	 * The duplicate key is bookid, chapterid, chaptername and percent; time and position are not
	 * compared, so a second mark at 40 in the same chapter returns false and stores nothing even
	 * at a different position. Returns true only when a row was inserted.
	 */
	public synchronized boolean addBookmark(String bookid, String time,
												  String chapterid, String chaptername,
												  String chaptercontent, int percent, long position) {
		if(!isBookmarked(bookid, chapterid, chaptername,percent)){
			database.execSQL(
				"insert into bookmark (bookid ,time ,chapterid ,chaptername ,chaptercontent ,percent,position) "
							+ "values(?,?,?,?,?,?,?)",
				new Object[] {bookid, time,chapterid, chaptername, chaptercontent, percent,position });
			return true;
		}
		return false;
		
	}

	/**
	 * Inserts without checking isBookSaved; updateBookSave is the path that changes an existing
	 * row, and getBookSave reads only the first matching row.
	 */
	public synchronized void addBookSave(String bookid, String chapterid,
			String chaptername, String chaptercontent, float percent, long position) {
		database.execSQL(
				"insert into booksave (bookid ,chapterid ,chaptername ,chaptercontent ,percent,position) "
						+ "values(?,?,?,?,?,?)",
				new Object[] { bookid, chapterid, chaptername, chaptercontent, percent,position });
	}

	/**
	 * True when any recommend row has this bookid; a query exception is reported as false, and the
	 * finally block closes the cursor on every path.
	 */
	public synchronized boolean isRecommended(String bookid) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(
					"select * from recommend where bookid=?",
					new String[] { bookid });
			if (cursor != null && cursor.moveToNext()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized boolean isInBookcase(String bookid) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select * from bookcase where bookid=?",
					new String[] { bookid });
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * percent is bound as its decimal text, e.g. 40 becomes "40", and must match together with the
	 * three string fields.
	 */
	public synchronized boolean isBookmarked(String bookid, String chapterid,
			String chaptername, int percent) {
		Cursor cursor = null;
		try {
			cursor = database
					.rawQuery(
							"select * from bookmark where bookid = ? and chapterid = ? and chaptername = ?  and percent = ?",
							new String[] { bookid, chapterid, chaptername,
									percent + "" });
			if (cursor != null && cursor.moveToNext()) {
				return true;
			} else {
				// Closed and set to null here so the finally block does not close the same cursor
				// a second time.
				cursor.close();
				cursor = null;
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * True when at least one booksave row exists for the book; errors count as false.
	 */
	public synchronized boolean isBookSaved(String bookid) {
		Cursor cursor = null;
		try {
			cursor = database
					.rawQuery(
							"select * from booksave where bookid = ? ",
							new String[] { bookid });
			if (cursor != null && cursor.moveToNext()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Books come back most recently read first. chaptercount is read as an int and passed on as
	 * its decimal string; on an exception the rows built so far are returned, so the list can be
	 * partial.
	 */
	public synchronized ArrayList<BookDesc> getBookcase() {
		Cursor cursor = null;
		ArrayList<BookDesc> mBooks = new ArrayList<BookDesc>();
		try {
			cursor = database
					.rawQuery("select * from bookcase order by readtime desc",
							null);
			while (cursor != null && cursor.moveToNext()) {
				String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
				String bookname = cursor.getString(cursor.getColumnIndex("bookname"));
				String coverpicurl = cursor.getString(cursor.getColumnIndex("coverpicurl"));
				String author = cursor.getString(cursor.getColumnIndex("author"));
				String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
				String firstchapterid = cursor.getString(cursor.getColumnIndex("firstchapterid"));
				String firstchaptername = cursor.getString(cursor.getColumnIndex("firstchaptername"));
				Long toptime = cursor.getLong(cursor.getColumnIndex("toptime"));
				String isdelete = cursor.getString(cursor.getColumnIndex("isdelete"));
				String fullFlag = cursor.getString(cursor.getColumnIndex("fullflag"));
				long readtime = cursor.getLong(cursor.getColumnIndex("readtime"));
				int chaptercount = cursor.getInt(cursor.getColumnIndex("chaptercount"));
				int lastChapterCount=cursor.getInt(cursor.getColumnIndex("lastchaptercount"));
				BookDesc book = new BookDesc(bookid, bookname, coverpicurl,
						author, introduction, firstchapterid, 
						firstchaptername, toptime, isdelete, fullFlag, 
						readtime, String.valueOf(chaptercount),0, lastChapterCount);
				mBooks.add(book);
			}
			return mBooks;
		} catch (Exception e) {
			return mBooks;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 获取书架中没有但是推荐榜中的书籍
	 */
	public synchronized ArrayList<BookDesc> getRecommendList() {
		Cursor cursor = null;
		ArrayList<BookDesc> mBooks = new ArrayList<BookDesc>();
		try {
			// isdelete=0 keeps only entries not hidden through setRecommendDeleted, highest top
			// time first.
			cursor = database.rawQuery("select * from recommend where isdelete=0 order by toptime DESC",
					null);
			while (cursor != null && cursor.moveToNext()) {
				String bookid = cursor.getString(cursor.getColumnIndex("bookid"));
				String bookname = cursor.getString(cursor.getColumnIndex("bookname"));
				String coverpicurl = cursor.getString(cursor.getColumnIndex("coverpicurl"));
				String author = cursor.getString(cursor.getColumnIndex("author"));
				String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
				String firstchapterid = cursor.getString(cursor.getColumnIndex("firstchapterid"));
				String firstchaptername = cursor.getString(cursor.getColumnIndex("firstchaptername"));
				Long toptime = cursor.getLong(cursor.getColumnIndex("toptime"));
				String isdelete = cursor.getString(cursor.getColumnIndex("isdelete"));
				String fullFlag = cursor.getString(cursor.getColumnIndex("fullflag"));
				// isInBookcase runs a second query while this cursor is still open; the monitor is
				// reentrant, so the nested synchronized call does not block.
				if (!isInBookcase(bookid)) {
					BookDesc book = new BookDesc(bookid, bookname, coverpicurl,
							author, introduction, firstchapterid, firstchaptername,
							toptime, isdelete, fullFlag, 0L, "0", 1, 0);
					mBooks.add(book);
				}
			}
		} catch (Exception e) {
			return mBooks;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mBooks;
	}

	public synchronized ArrayList<BookMark> getBookmarks(String bookid) {
		Cursor cursor = null;
		ArrayList<BookMark> bookmarks = new ArrayList<BookMark>();
		try {
			// chapterid is text, so ordering is by string: chapter "10" sorts before "9"; within
			// one chapter, marks follow ascending position.
			cursor = database.rawQuery(
					"select * from bookmark where bookid=? order by chapterid ASC ,position ASC",
					new String[] { bookid });
			while (cursor != null && cursor.moveToNext()) {
				BookMark bookmark = new BookMark();
				bookmark.setBookId(cursor.getString(cursor
						.getColumnIndex("bookid")));
				bookmark.setTime(cursor.getString(cursor
						.getColumnIndex("time")));
				bookmark.setChapterid(cursor.getString(cursor
						.getColumnIndex("chapterid")));
				bookmark.setChaptername(cursor.getString(cursor
						.getColumnIndex("chaptername")));
				bookmark.setChaptercontent(cursor.getString(cursor
						.getColumnIndex("chaptercontent")));
				bookmark.setPercent(cursor.getInt(cursor
						.getColumnIndex("percent")));
				bookmark.setPosition(cursor.getLong(cursor
						.getColumnIndex("position")));
				bookmarks.add(bookmark);
			}
			return bookmarks;
		} catch (Exception e) {
			return bookmarks;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public synchronized void deleteBookmarks(String bookid) {
		database.execSQL("delete from bookmark where bookid = ?",
				new String[] { bookid });
	}

	/**
	 * Uses the same four-field key that addBookmark checks for duplicates, so it removes the mark
	 * that key identifies.
	 */
	public synchronized void deleteBookmark(String bookid, String chapterid,
			String chaptername, int percent) {
		database.execSQL(
				"delete from bookmark where bookid = ? and chapterid = ? and chaptername = ? and percent = ?",
				new String[] { bookid, chapterid, chaptername, percent + "" });
	}

	/**
	 * Hides or restores a recommend entry by flag instead of deleting the row; getRecommendList
	 * shows only rows whose flag equals 0.
	 */
	public synchronized void setRecommendDeleted(String isdelete, String bookid) {
		database.execSQL("update recommend set isdelete = ?  where bookid = ?",
				new String[] { isdelete, bookid });
	}

	public synchronized void deleteFromBookcase(String bookid) {
		database.execSQL("delete from bookcase where bookid = ?",new String[] { bookid });
	}

	public synchronized void clearBookcase() {
		database.execSQL("delete from bookcase");
	}

	public synchronized void clearBookmarks() {
		database.execSQL("delete from bookmark");
	}

	public synchronized void deleteBookSave(String bookid) {
		database.execSQL("delete from booksave where bookid=?",
				new String[] { bookid });
	}

	/**
	 * Rewrites every booksave row for the book; when none exists nothing changes, so a first save
	 * must go through addBookSave.
	 */
	public synchronized void updateBookSave(String bookid, String chapterid,
			String chaptername, String chaptercontent, float percent, long position) {
		database.execSQL(
				"update booksave set chapterid = ? ,chaptername=? , chaptercontent=? ,percent=?,position=? where bookid = ?",
				new Object[] { chapterid, chaptername, chaptercontent, percent,position, bookid });
	}

	/**
	 * Returns null when the book has no saved row or the query fails; with several rows only the
	 * first one is read.
	 */
	public synchronized BookSaveReadRecord getBookSave(String bookid) {

		Cursor cursor = null;
		BookSaveReadRecord bookSaveReadRecord = null;
		try {
			cursor = database.rawQuery("select * from booksave where bookid=?",new String[] { bookid });
			if (cursor != null && cursor.moveToFirst()) {
				bookSaveReadRecord = new BookSaveReadRecord();
				bookSaveReadRecord.setChapterid(cursor.getString(cursor.getColumnIndex("chapterid")));
				bookSaveReadRecord.setChaptername(cursor.getString(cursor.getColumnIndex("chaptername")));
				bookSaveReadRecord.setChaptercontent(cursor.getString(cursor.getColumnIndex("chaptercontent")));
				bookSaveReadRecord.setPercent(cursor.getFloat(cursor.getColumnIndex("percent")));
				bookSaveReadRecord.setPosition(cursor.getLong(cursor.getColumnIndex("position")));
			}
			return bookSaveReadRecord;
		} catch (Exception e) {
			return bookSaveReadRecord;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void close() {
		// Closes the handle opened in the constructor if it exists.
		if (database != null) {
			database.close();
		}
	}
}
