/*
 * Downloads a font file over HTTP into the font directory under a ".temp" name, broadcasting
 * progress for a list position after each chunk and renaming the file to ".ttf" once the written
 * bytes equal the expected total. Any exception, including a file name that resolves outside the
 * font directory, sends a failure broadcast for that position instead. getInstance hands out one
 * shared instance, and its cancelled flag ends the loop after the chunk just written.
 */
package com.beldarix.read;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.beldarix.bean.FontDownload;
import com.beldarix.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadReadFont{

	private static DownloadReadFont instance = null;
	private boolean cancelled;

	public static DownloadReadFont getInstance() {
		if (instance == null) {
			instance = new DownloadReadFont();
		}
		return instance;
	}
	
	public void download(Context context, FontDownload readFont, int position){
		int downloadedSize=0;
		String url = readFont.getFileDownloadUrl();
		String fileName = readFont.getFileName();
		readFont.getFileDownloadedSize();
		int totalSize = readFont.getFileTotalSize();
		
		String fontDir = FileUtils.getFontRecordDir(context).toString();
		HttpURLConnection connection = null;
		RandomAccessFile rad = null;
		InputStream is = null;
		try {
			// The suffix runs from the first dot, e.g. "song.ttf" becomes "song.temp"; a name
			// without a dot makes substring throw, which ends in the failure broadcast.
			int startPoint = fileName.indexOf(".");
			String suffix = fileName.substring(startPoint);
			fileName = fileName.replace(suffix, ".temp");
			
        	File file = resolveInDir(fontDir, fileName);
        	connection = (HttpURLConnection) new URL(url).openConnection();
        	connection.setConnectTimeout(10 * 1000);
        	connection.setRequestMethod("GET");
        	rad = new RandomAccessFile(file, "rwd");
    			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                    	rad.write(buffer, 0, len);
                    	downloadedSize += len;
                    	if(cancelled){
                    		break;
                    	}else{
                    		// Renames only on an exact match with the expected size, so a reply of
                    		// another length keeps the ".temp" name; after the rename the
                    		// broadcasts carry the ".ttf" name.
                    		if(downloadedSize==totalSize){
                    			startPoint = fileName.indexOf(".");
                    			suffix = fileName.substring(startPoint);
                    			fileName = fileName.replace(suffix, ".ttf");
                    			file.renameTo(resolveInDir(fontDir, fileName));
                    		}
                    		
                    		// Example: 2048 of 8192 bytes gives "25.0".
                    		String per = formatPercent(downloadedSize, totalSize);
                    		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        					Intent intent = new Intent("com.readfont.download");
        					intent.putExtra("fileName",fileName);
        					intent.putExtra("downloadPercent",per);
        					intent.putExtra("finished",downloadedSize);
        					intent.putExtra("fileTotalSize",totalSize);
        					intent.putExtra("position",position);
        					broadcastManager.sendBroadcast(intent);
        				}
                    	
                    }
                }
        } catch (Exception e) {
                e.printStackTrace();
                // 下载失败：通知列表恢复该行的下载图标
                Intent intent = new Intent("com.readfont.download");
                intent.putExtra("failed", true);
                intent.putExtra("position", position);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } finally {
        	try {
        		if (is != null) is.close();
        		if (rad != null) rad.close();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	if (connection != null) connection.disconnect();
        }
		
	}
	
	private static File resolveInDir(String dir, String name) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Both paths are canonical, so a name whose ".." parts or links lead out of the directory
		// fails this prefix check and throws.
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Font file name outside font directory: " + name);
		}
		return target;
	}

	private String formatPercent(int value,int total){
		return String.format("%.1f", Double.valueOf(value*100.0/total));
	}
}
