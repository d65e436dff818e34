package com.beldarix.read;

import android.content.Context;

import com.beldarix.bean.BookCatalog;
import com.beldarix.utils.DownLoadFile;
import com.beldarix.utils.FileUtils;
import com.beldarix.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
	private DownloadChapterFile chapterDownloader;
	private Context context;
	public DownloadManager(Context context){
		this.context = context;
	}
	
	/**
	 * Runs synchronously on the caller's thread. Returns true whenever chapters is non-null,
	 * whatever was fetched.
	 */
	public boolean cacheChapters(List<BookCatalog> chapters,
            String bookId,
            String startChapterId,
            int chapterSize){
		boolean result = false;
		if (chapters != null) {
			if(chapterDownloader==null){
				chapterDownloader = new DownloadChapterFile(context);
			}
			int index = 0;
			for (BookCatalog bookCatalog : chapters) {
				if(bookCatalog.getId().equals(startChapterId)){
					index =chapters.indexOf(bookCatalog);
					break;
				}
			}
			List<BookCatalog> bookCatalogs = new ArrayList<BookCatalog>();
			// Range is the chapter before startChapterId up to chapterSize entries from it,
			// clamped to the list. An unknown id counts as index 0. Example: index 5 and size 3
			// give entries 4 to 6; near the end of the book the range reaches its last chapter.
			bookCatalogs.addAll(chapters.subList(index-1>=0?index-1:0, (index+chapterSize-1)>=chapters.size()?chapters.size():(index+chapterSize-1)));
			int downLoadCount = 0;
			int countSize = bookCatalogs.size();
			for (int i = 0; i < countSize; i++) {
				BookCatalog catalog = bookCatalogs.get(i);
				String content = FileUtils.readChapterText(
						context, 
						bookId,
						catalog.getId());
				if(!Strings.isEmpty(content)){
					downLoadCount+=1;
					continue;
				}
				
				String updateTime = String.valueOf(catalog.getUpdateTime());
				String url = DownloadChapterFile.buildUrl(context, bookId,catalog.getId(), false, updateTime);
				String htmlStr= DownLoadFile.downloadString(url);
				// Unlike fetchChapter, an empty reply counts as a failure and is not saved.
				if(!Strings.isEmpty(htmlStr)){	
					boolean downSucc = FileUtils.saveChapter(
							context, 
							bookId,
							catalog.getId(), 
							htmlStr);
					if(downSucc)
						downLoadCount+=1;
				}else{
					continue;
				}
			}
			result = true;
		}
		return result;
	}
	
	
}
