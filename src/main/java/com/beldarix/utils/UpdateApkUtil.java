/*
 * Downloads an APK from a given URL on a background thread while a non-dismissable horizontal
 * progress dialog is shown, then opens the package installer and ends the process. Building an
 * instance starts everything: the constructor picks external storage (or the app files dir when it
 * is not mounted), builds the target path, shows the dialog and starts the worker. The worker
 * talks to the UI only through Handler messages for progress, finish, retry and failure, sharing
 * the progress field with it. A bad response is retried after 2 seconds up to three times; any
 * exception or exhausted retry shows a failure message, waits 10 seconds and exits.
 */
package com.beldarix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateApkUtil {

	/**
	 * Static, so it is shared by every instance and by the recursive downloadApk calls; it is
	 * reset to 0 only when retries are exhausted.
	 */
	private static int retryCount = 0;// 重试次数
	private ProgressDialog progressDialog;
	private Context context;
	private String downloadUrl;// apk下载地址
	private String apkPath;// apk保存路径
	private String apkDir;// 存放apk文件的目录，sd卡无效，则为本地
	/**
	 * Percent 0-100, written by the download thread and read by the handler when a progress
	 * message arrives.
	 */
	private int progress;
	private final int msgProgress = 1;
	private final int msgFinish = 2;
	private final int msgRetry = 3;
	private final int msgFail = 4;
	private static String apkFileName = "/51bookRead.apk";

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread constructing this
	 * object, which must have one.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgProgress:
				// Reads progress when the message is handled, so queued messages show the latest
				// value rather than the value at send time.
				progressDialog.setProgress(progress);
				break;
			case msgFinish:
				progressDialog.cancel();
				installApk();
				break;
			case msgRetry:
				LogUtil.logInfo(("重试中..."));
				progressDialog
						.setMessage(("重试中,请检查网络连接..."));
				break;
			case msgFail:
				progressDialog
						.setMessage(("下载失败,10秒后将自动退出,请稍后重试或联系客服。"));
				break;
			default:
				break;
			}

		}

	};

	public UpdateApkUtil(Context mContext, String downloadUrl) {
		context = mContext;
		this.downloadUrl = downloadUrl;
		apkDir = getStorageDir(mContext);
		apkPath = buildApkPath(apkDir);// 拼接apk保存路径
		LogUtil.logDebug("安装包路径：" + apkPath);
		showProgressDialog();
	}

	private String buildApkPath(String apkDir) {
		StringBuffer sb = new StringBuffer();
		return sb.append(apkDir).append(apkFileName).toString();
	}

	/**
	 * Falls back to internal app storage when external storage is not mounted, so deleteOldApk and
	 * the constructor agree on the same directory.
	 */
	public static String getStorageDir(Context context) {
		String storageDir = null;
		String sdCardStatus = android.os.Environment.getExternalStorageState();
		storageDir = sdCardStatus.equals(android.os.Environment.MEDIA_MOUNTED) ? android.os.Environment
				.getExternalStorageDirectory().getAbsolutePath() : context
				.getFilesDir().getAbsolutePath();
		return storageDir;
	}

	/**
	 * Returns -1 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(("版本号获取异常"), e.getMessage());
		}
		return versionCode;
	}

	/**
	 * Removes a leftover installer at the same path the download writes to.
	 */
	public static void deleteOldApk(Context context) {
		String dir = getStorageDir(context);
		File file = new File(dir + apkFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 显示进度条
	 */
	public void showProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Together with setCancelable(false) and setCanceledOnTouchOutside(false), this
				// swallows the first Back press so the user cannot dismiss the dialog
				// mid-download.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.setTitle(("更新下载"));
		progressDialog.setMessage(("正在下载新版本..."));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		Thread downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		});
		downloadThread.start();
		progressDialog.show();
	}

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		HttpURLConnection conn = null;
		RandomAccessFile raf = null;
		InputStream is = null;
		try {
			// File normalises the leading separator in the file name, so this resolves to the same
			// path installApk later opens.
			File file = new File(apkDir, apkFileName);
			if (file.exists()) {
				file.delete();
			}
			URL url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("GET");
			// Is -1 when the server gives no length, which sends the request down the retry branch
			// like a non-200 response.
			int apkLength = conn.getContentLength();

			// "rwd" mode writes file content synchronously to storage on every write.
			raf = new RandomAccessFile(file, "rwd");

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && apkLength > 0) {
				is = conn.getInputStream();
				byte[] buf = new byte[1024 * 4];
				int readLen = 0;// 本次读取的字节数
				int totalLength = 0;// 总下载进度
				while ((readLen = is.read(buf)) != -1) {
					raf.write(buf, 0, readLen);
					totalLength += readLen;
					// Float division before scaling: 2,000,000 of 8,000,000 bytes gives 25.
					progress = (int) (((float) totalLength / apkLength) * 100);
					handler.sendEmptyMessage(msgProgress);
				}
				is.close();
				// Success needs at least the advertised byte count; a short stream is thrown into
				// the catch below, which exits without retrying.
				if (totalLength >= apkLength) {
					handler.sendEmptyMessage(msgFinish);
				} else {
					// 数据未收全即结束，按下载失败处理
					throw new IOException("apk download ended at " + totalLength + " of " + apkLength);
				}
			} else {
				conn.disconnect();
				raf.close();
				retryCount++;
				// Starting from 0, the first request plus three retries are made; the fourth
				// failure pushes the count to 4 and leads to exit.
				if (retryCount <= 3) {// 最多重试3次
					handler.sendEmptyMessage(msgRetry);
					LogUtil.logInfo("==2秒后重试下载");
					Thread.sleep(2000);
					downloadApk();
				} else {
					retryCount = 0;
					exitAfterFailure();
				}
			}
			conn.disconnect();
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (raf != null) raf.close();
				if (is != null) is.close();
			} catch (IOException ignored) {
			}
			if (conn != null) conn.disconnect();
			exitAfterFailure();
		}
	}

	/**
	 * Runs on the download thread; the 10-second sleep keeps the failure text visible before
	 * System.exit(0) ends the whole process.
	 */
	private void exitAfterFailure() {
		handler.sendEmptyMessage(msgFail);
		try {
			Thread.sleep(10000);
			System.gc();
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装apk
	 */
	public void installApk() {
		// ACTION_VIEW with the package-archive MIME type asks the system to open the installer for
		// the downloaded file.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		System.gc();
		// The process is ended right after the installer activity is started.
		System.exit(0);
	}
}
