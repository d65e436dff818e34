/*
 * Downloads books one at a time from a shared queue on a background thread, either as one zip
 * unpacked into the book directory or chapter by chapter, skipping chapters already stored with
 * text. enqueue adds an entry and starts it only when it is the sole entry, and startNext starts a
 * worker for the queue head, which stays queued while it downloads. The worker calls checkStop
 * after each step; once that reports a stop, finishCurrent removes the head, broadcasts the final
 * fraction and starts the next entry. Progress goes out both as an in-app local broadcast and as a
 * normal broadcast. The queue, context, waiting and cancelled flags and worker are static and
 * shared by every instance, while counters and currentBookId belong to the instance.
 */
package com.beldarix.read;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldarix.activity.ReadActivity;
import com.beldarix.bean.BookCatalog;
import com.beldarix.bean.BookChapter;
import com.beldarix.bean.BookDesc;
import com.beldarix.bean.ChapterDownloadQue;
import com.beldarix.bean.DownloadRecord;
import com.beldarix.utils.DownLoadFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.InternetUtil;
import com.beldarix.utils.SharedPreferencesUtils;
import com.beldarix.utils.Strings;
import com.beldarix.utils.UrlAuthConfig;
import com.beldarix.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DownloadChapterFile {
	/**
	 * Static, so a change through any instance affects the running book; startNext clears it for
	 * each book, and checkStop ends the book while it is true.
	 */
	public static boolean cancelled = false;
	/**
	 * Chapters done in chapter mode, or bytes written in whole-book mode; checkStop compares it
	 * with totalCount.
	 */
	public volatile int downloadedCount = 0;
	public int percent = 0;
	private boolean stopped = false;
	/**
	 * Catalog count in chapter mode; in whole-book mode the reply's content length, or
	 * Integer.MAX_VALUE when that is unknown.
	 */
	private int totalCount = 0;
	private ChapterDownloadQue queue;
	/**
	 * Each constructor call with a Context replaces it for all instances; buildUrl casts it to
	 * ReadActivity for whole-book URLs.
	 */
	private static Context context;
	private static String defaultTime = "0";
	private String currentBookId;
	// 移动网络提示框打开期间下载线程等待
	private static volatile boolean waiting = false;
	private static Thread worker;
	// 本书章节已全部存在
	private boolean allExist = false;
	/**
	 * The head is the book being downloaded and only finishCurrent removes it; cancelBook removes
	 * only entries behind it.
	 */
	public static LinkedList<ChapterDownloadQue> downloadQueue = getQueue();
	
	public DownloadChapterFile(){
	}
	
	public DownloadChapterFile(Context context) {
		DownloadChapterFile.context=context;
	}

	public static void setCancelled(boolean cancelled) {
		DownloadChapterFile.cancelled = cancelled;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	
	/**
	 * 等待（如询问是否用移动网络继续下载时）：下载线程在下一章前停住，直到 resume 或取消
	 */
	public void setWaiting(boolean isWaiting) {
		// Only the chapter loop reads this flag, in waitWhileWaiting; the whole-book loop never
		// pauses. The broadcast resends the head's current percent, e.g. 45 goes out as 0.45.
		waiting = isWaiting;
		ChapterDownloadQue head = getFirstQue();
		if (head != null && context != null) {
			sendReadBroadcast(head.getBookId(), percent / 100f, cancelled, isWaiting);
		}
	}

	/**
	 * 继续下载：解除等待；队首的书没有在下载时重新开始它
	 */
	public void resume() {
		setWaiting(false);
		// A live worker is left alone so its paused loop just continues; otherwise startNext
		// restarts the head book with its counters back at zero.
		if (downloadQueue.size() > 0 && (worker == null || !worker.isAlive())) {
			startNext();
		}
	}

	public void setDefaultTime(String defaultTime) {
		DownloadChapterFile.defaultTime = defaultTime;
	}

	public static synchronized LinkedList<ChapterDownloadQue>  getQueue() {
		if(downloadQueue == null){
			downloadQueue = new LinkedList<ChapterDownloadQue>();
		}
		return downloadQueue;
	}

    public int getPercent() {
        return percent;
    }
	
	/**
	 * Adds the entry only when no queued entry has the same book id; a book already queued is
	 * neither added nor started again, and false is returned. A download starts only when the
	 * queue holds one entry afterwards. Otherwise the book waits until finishCurrent advances the
	 * queue, and false is returned.
	 */
	public boolean enqueue(ChapterDownloadQue queue) {
		boolean result = false;
		// 下载线程在 finishCurrent 里也改队列
		synchronized (downloadQueue) {
			if(!containsBook(queue)&&queue!=null){
				downloadQueue.add(queue);
			}else{
				return result;
			}
			if(downloadQueue.size()>1){
				return result;
			}else{
				return startNext();
			}
		}
		
	}
	
	public ChapterDownloadQue getFirstQue(){
		return downloadQueue.peekFirst();
	}
	
	public boolean containsBook(ChapterDownloadQue queue){
		List<ChapterDownloadQue> downList = downloadQueue;
		boolean contain = false;
		for (int i = 0; i < downList.size(); i++) {
			if(downList.get(i).getBookId().equals(queue.getBookId())){
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * Resets the per-book flags and counters, which still hold the previous book's final state;
	 * returns false only when the queue is empty.
	 */
	public boolean startNext() {
		boolean result = false;
		if (downloadQueue.size() > 0) {
			downloadedCount = 0;
			cancelled = false;
			stopped = false;
			allExist = false;
			queue = downloadQueue.getFirst();
			startDownload(queue);
			result = true;
		}

		return result;
	}

	public void startDownload(final ChapterDownloadQue queue) {
		currentBookId = queue.getBookId();
		
		final boolean wholeBook = queue.isDownloadWhole();
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				if (wholeBook) {
					downloadWholeBook(currentBookId);
				} else {
					totalCount = queue.getBookCatalogs().size();
					downloadChapters(queue.getBookCatalogs());
				}
			}

		});
		worker.start();
	}
	
	/**
	 * Fetches bookId.zip into the book directory and unzips it into bookDir/bookId once the byte
	 * count reaches the content length, or when the stream ends if the reply has no length. The
	 * zip is then deleted and the record saved.
	 */
	private void downloadWholeBook(String bookId) {
		
		// The time value in this URL comes from the ReadActivity's book, falling back to
		// defaultTime when none is found.
		String url = buildUrl(context, bookId, null, true, "0");
		String bookName = bookId+".zip";
	
		String bookPath = FileUtils.getBookDir(context).toString();
		RandomAccessFile rad = null;
		boolean finished = false;
        try {
        	File file = new File(bookPath, bookName);
        	// Deleted first because RandomAccessFile writes from offset 0 without truncating, so a
        	// longer old zip would leave stale bytes at the end.
        	if(file.exists()){
        		file.delete();
        	}
        	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        	connection.setConnectTimeout(3 * 1000);
        	connection.setRequestMethod("GET");
        	totalCount = connection.getContentLength();
        	// 没有长度时（-1）读到流结束为止
        	boolean noLength = totalCount < 0;
        	if(noLength)
        		totalCount = Integer.MAX_VALUE;
        	rad = new RandomAccessFile(file, "rwd");
    			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    int downloaded = 0;
                    while ((len = is.read(buffer)) != -1) {
                    	rad.write(buffer, 0, len);
                    	downloaded += len;
                    	// the byte count replaces the step added by advanceProgress
                    	downloadedCount = downloaded;
                    	// Unzips on the chunk that brings the byte count to the content length,
                    	// e.g. 409600 of 409600; with Integer.MAX_VALUE it never fires and the
                    	// no-length branch after the loop unzips instead.
                    	if(downloadedCount>=totalCount){
                    		String desDir = bookPath+"/"+bookId;
                    		FileUtils.unzip(file.toString(), desDir);
                    		saveRecord();
                    		file.delete();
                    	}
                    	
                    	// Stops when the byte count reaches totalCount, on cancel, or when
                    	// InternetUtil reports network type 0; true means finishCurrent has
                    	// already run and the next book may be starting.
                    	if(finished = checkStop())
                    		break;
                    	advanceProgress();
                    }
                    is.close();
                    // 没有长度时流结束即下完
                    if(!finished && noLength){
                    	totalCount = downloadedCount;
                    	FileUtils.unzip(file.toString(), bookPath+"/"+bookId);
                    	saveRecord();
                    	file.delete();
                    }
                    // 流提前结束时也结束本书，队列才能继续（已结束的不再结束：下一本书已经开始）
                    if(!finished){
                    	finished = true;
                    	cancelled = true;
                    	checkStop();
                    }
                } else {
                	// On a non-200 reply the book is finished as cancelled, so the queue moves on.
                	cancelled = true;
                	finished = checkStop();
                	new Utils(context);
                	Utils.errorHandler.sendEmptyMessage(1);
                }
        } catch (Exception e) {
                e.printStackTrace();
                // 连接失败也结束本书，并提示下载失败
                if(!finished){
                	cancelled = true;
                	checkStop();
                	new Utils(context);
                	Utils.errorHandler.sendEmptyMessage(1);
                }
        } finally {
        	try {
        		if(rad!=null)
        			rad.close();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
		
	}

	private void downloadChapters(List<BookCatalog> bookCatalogs) {
		List<BookCatalog> toFetch = new ArrayList<BookCatalog>();
		for (int i= 0; i < bookCatalogs.size(); i++) {
			BookCatalog bookCatalog = bookCatalogs.get(i);
			// A chapter counts as done only when its file exists and reads back non-empty; a
			// missing or empty file goes to toFetch.
			if(!FileUtils.hasChapter(
					context, 
					currentBookId, bookCatalog.getId()))
			{
				toFetch.add(bookCatalog);
				continue;
			}else{
				String content = FileUtils.readChapterText(
						context, 
						currentBookId,
						bookCatalog.getId());
				if(!Strings.isEmpty(content)){
					downloadedCount+=1;
					continue;
				}else
					toFetch.add(bookCatalog);
			}
		}
		
		boolean finished = false;
		// Example: 10 catalogs with 7 stored leave downloadedCount at 7, so 3 are fetched; with
		// all 10 stored nothing is fetched and allExist flags the final broadcast.
		if(downloadedCount<totalCount)
			for (int i = 0; i < toFetch.size(); i++) {
				// Pauses only between chapters, so a wait takes effect before the next fetch
				// rather than inside one.
				waitWhileWaiting();
				if(!stopped){
					downloadChapterAt(toFetch, i);
					if(checkStop()){
						finished = true;
						break;
					}
				}else{
					break;
				}
			}
		else
			allExist = true;
		// 全部已存在或被停止时本书也要结束，否则队首一直不出队，后面的书一直等待
		if(!finished){
			// Marked cancelled so checkStop ends the book even though the count is short, and the
			// final broadcasts report the stop.
			if(stopped)
				cancelled = true;
			checkStop();
		}
	}

	private void waitWhileWaiting() {
		// Polls every 200 ms; a cancel, a stop or an interrupt also releases it, so a paused book
		// can still be ended.
		while (waiting && !cancelled && !stopped) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
	
	private boolean checkStop(){
		int netState = InternetUtil.getNetworkType(context);
		
		boolean stop = false;
		// A normal finish also sets cancelled, so finishCurrent's broadcasts carry iscancel true
		// in every stop case; the fraction sent is e.g. 7 of 10 giving 0.7.
		if(cancelled
				||downloadedCount>=totalCount
				||netState==0){
			cancelled = true;
			stop = true;
			finishCurrent(downloadedCount*1.0f/totalCount);
		}
		// finishCurrent has already started the next book and cleared cancelled for it
		return stop;
	}

	private void downloadChapterAt(List<BookCatalog> bookCatalogs,
			int index) {
		BookCatalog catalog = bookCatalogs.get(index);
		
		downloadChapter(catalog);
		// Progress advances whether or not the fetch or save succeeded, so a failed chapter still
		// counts toward totalCount and is not retried in this run.
		advanceProgress();	
	}

	private boolean downloadChapter(BookCatalog catalog) {
		BookChapter chapter = fetchChapter(catalog, currentBookId);

		
		boolean downSucc = false;
		if (chapter != null) {
			 downSucc = FileUtils.saveChapter(
					context, 
					currentBookId,
					catalog.getId(), 
					chapter.getChaptercontent());
			 saveRecord();
		}
		
		
		return downSucc;
	}
	
	private void advanceProgress(){
		downloadedCount += 1;
		
		ChapterDownloadQue q = getFirstQue();
		String bookId = q==null?"":q.getBookId();
		
		float per = downloadedCount*1.0f/totalCount;
		
		sendProgressBroadcast(bookId, per, cancelled,false);
		sendReadBroadcast(bookId, per, cancelled,false);
	}

    /**
     * Needs a non-empty catalog list, because get(0) throws otherwise. The record stores
     * currentBookId as the book id and the first catalog's id as the start chapter.
     */
    private void saveRecord() {
        List<BookCatalog> catalogs = queue.getBookCatalogs();
        BookCatalog c = catalogs.get(0);
        int chapterCount = FileManager.countDownloaded(context, currentBookId, catalogs);
        String startChapterId = c.getId();
        String bookId = currentBookId;
        DownloadRecord record = new DownloadRecord();
        record.setBookId(bookId);
        record.setDownloadChapterCount(chapterCount);
        record.setStartChapterId(startChapterId);
        FileUtils.saveDownloadRecord(context, bookId, startChapterId, record);
    }

    public void finishCurrent(float percent) {
        // Holding the queue lock keeps enqueue and cancelBook from changing the queue between
        // removing the head and starting the next book.
        synchronized (downloadQueue) {
            if (downloadQueue.size() > 0) {
            	downloadQueue.removeFirst();
            }
            // Broadcasts come before startNext, which replaces currentBookId and resets cancelled
            // and allExist for the next book.
            sendProgressBroadcast(currentBookId, percent ,cancelled,allExist);
            sendReadBroadcast(currentBookId, percent, cancelled,false);
            startNext();
        }
    }
    
    private void sendProgressBroadcast(String bookId,float percent,boolean isCancel,boolean allExist) {
    	if(context!=null){
	    	LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
	        Intent intent = new Intent("com.chapter.download");
	        intent.putExtra("percent", percent);
	        intent.putExtra("bookid",bookId);
	        intent.putExtra("iscancel",isCancel);
	        intent.putExtra("allexist",allExist);
	        broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void sendReadBroadcast(String bookId,float percent,boolean isCancel,boolean isWait) {
    	Intent intent = new Intent("com.ebookcase.action");
		intent.putExtra("downloadNorWait", true);
		intent.putExtra("bookId",bookId);
		// Sent as text with one decimal, e.g. 0.456 becomes "45.6", while the field keeps the
		// truncated int 45.
		intent.putExtra("percent", new DecimalFormat("0.0").format(percent*100));
		this.percent = (int)(percent*100);
		intent.putExtra("iscancle",isCancel);
		intent.putExtra("iswait",isWait);
		context.sendBroadcast(intent);
    }

	public BookChapter fetchChapter(BookCatalog catalog, String bookId) {
		BookChapter chapter = new BookChapter();
		chapter.setChapterid(catalog.getId());
		chapter.setChaptername(catalog.getTitle());
		String updateTime = String.valueOf(catalog.getUpdateTime());
		String url = buildUrl(context, bookId,catalog.getId(), false, updateTime);
		String content= DownLoadFile.downloadString(url);
		
		if(content == null){
			chapter =null;
		}else{
			chapter.setChaptercontent(content);
		}
		
	
		return chapter;
	}
	
	public static String buildUrl(Context context, String bookId, String chapterId, boolean wholeBook, String updateTime) {
		StringBuffer sb = new StringBuffer();
		
		int id = 0;
		if(Strings.isNumeric(bookId))
			id = Integer.parseInt(bookId);
		
		String timeStamp = SharedPreferencesUtils.getExpTime(context);
		
		if (wholeBook) {
			sb.append(SharedPreferencesUtils.getZipUrl(context));
			// Example: book id 12345 gives bucket 12, so the path is 12/12345.zip, or
			// 12/12345/<chapterId>.txt for a chapter; a non-numeric id uses bucket 0.
			sb.append(id / 1000);
			sb.append("/").append(bookId).append(".zip");
		} else {
			sb.append(SharedPreferencesUtils.getDownloadUrl(context));
			sb.append(id / 1000);
			sb.append("/").append(bookId).append("/").append(chapterId).append(".txt");
		}
		
		String downloadUrl = UrlAuthConfig.buildAuthUrl(sb.toString(), timeStamp);
		
		String url=null;
		if(wholeBook){
			BookDesc bookDesc = null;
			try {
				// A context that is not a ReadActivity, or a failing getBook, leaves bookDesc
				// null, and a null or zero top time both switch to defaultTime.
				bookDesc = ((ReadActivity)DownloadChapterFile.context).getBook();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String updateUStr = String.valueOf(bookDesc==null||bookDesc.getToptime()==null?0l:bookDesc.getToptime());
			if(updateUStr.equals("0")){
				updateUStr = defaultTime;
			}
			updateUStr = "?time="+updateUStr;
			url=downloadUrl+updateUStr;
		}else{
			updateTime = "?time="+updateTime;
			url=downloadUrl+updateTime;
		}
		return url;
	}

	public void cancelBook(String bookId, boolean isCancel) {
		synchronized (downloadQueue) {
			ChapterDownloadQue queue = getFirstQue();
			// The head book is only flagged, because its worker must end it through checkStop for
			// the queue to advance; a queued entry is removed at once after a 0 percent broadcast.
			// An id not in the queue changes nothing.
			if(!bookId.equals(queue ==null?"":queue.getBookId())){
				queue = null;
				Iterator<ChapterDownloadQue> iterator = downloadQueue.iterator();
				while (iterator.hasNext()) {
					ChapterDownloadQue queue2 = iterator.next();
					if(queue2.getBookId().equals(bookId)){
						queue = queue2;
						break;
					}
				}
				if(queue!=null){
					sendReadBroadcast(bookId, 0, isCancel,false);
					downloadQueue.remove(queue);
				}
			}else{
				cancelled = isCancel;
			}
		}
	}
}
