/*
 * Stores and reads a reader's files under the app's data directory, in a "51ebook" folder with one
 * subfolder per book id. Chapters are written as GB2312 text passed through xorBytes and read back
 * through that same method. Download records are Java-serialized, and whole book files are decoded
 * with a keyed per-byte shift. The save and load methods catch I/O errors and report them through
 * StatisticUtil, then return false, null or a partial result instead of throwing. Other helpers
 * delete book folders, unzip archives and create a font record folder.
 */
package com.beldarix.utils;

import android.content.Context;

import com.beldarix.bean.DownloadRecord;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	public static String getAppDataDir(Context context) {

		return buildDataPath(context);
	}

	private static String buildDataPath(Context context) {
		// The path is formed from the package name alone, e.g. package a.b gives /data/data/a.b.
		return "/data/data/" + context.getPackageName();
	}

	/**
	 * Creates the 51ebook folder on demand, so callers can build paths under the returned value
	 * without checking that it exists.
	 */
	public static String getBookDir(Context context) {
		String dataPath = getAppDataDir(context);
		File f = new File(dataPath + "/51ebook");
		if (!f.exists())
			f.mkdirs();
		return f.getAbsolutePath();
	}

	/**
	 * Returns true only when the whole encoded chapter was written; an existing file is
	 * overwritten, because the stream is opened without append.
	 */
	public static boolean saveChapter(final Context context, String bookId,
									  String chapterId, String content) {
		boolean success = false;
		try {
			String bookRoot = getBookDir(context);
			File book = new File(bookRoot + "/" + bookId);
			if (!book.exists()) {
				book.mkdirs();
			}
			File f = new File(book.getAbsoluteFile() + "/" + chapterId + ".txt");
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream outstream = new FileOutputStream(f);
			// GB2312 encoding followed by xorBytes is mirrored in readChapterText, which applies
			// xorBytes again and then decodes as GB2312.
			byte[] data = xorBytes(content.getBytes("GB2312"));
			outstream.write(data);
			outstream.flush();
			outstream.close();
			success = true;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			StatisticUtil.sendEvent(
					context,
					StatisticUtil.catchCrash,
					"\u7ae0\u8282\u7f13\u5b58\u521b\u5efa\u6587\u4ef6\u5939\u548c\u6587\u4ef6\u5931\u8d25\uff1a"
							+ e.getMessage());
		} catch (final IOException e) {
			e.printStackTrace();
			StatisticUtil.sendEvent(context, StatisticUtil.catchCrash,
					"\u7ae0\u8282\u7f13\u5b58\u5931\u8d25\uff1a"
							+ e.getMessage());
		}
		return success;
	}

	/**
	 * Serializes the record to record<recordId>.out in the book folder; if DownloadRecord is not
	 * Serializable, writeObject throws an IOException, which is reported and yields false.
	 */
	public static boolean saveDownloadRecord(final Context context,
											 String bookId, String recordId, DownloadRecord record) {
		boolean success = false;
		try {
			String bookRoot = getBookDir(context);
			File book = new File(bookRoot + "/" + bookId);
			if (!book.exists()) {
				book.mkdirs();
			}
			File f = new File(book.getAbsoluteFile() + "/record" + recordId
					+ ".out");
			if (!f.exists()) {
				f.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(f);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(record);
			fos.close();
			success = true;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			StatisticUtil.sendEvent(
					context,
					StatisticUtil.catchCrash,
					"\u7ae0\u8282\u7f13\u5b58\u521b\u5efa\u6587\u4ef6\u5939\u548c\u6587\u4ef6\u5931\u8d25\uff1a"
							+ e.getMessage());
		} catch (final IOException e) {
			e.printStackTrace();
			StatisticUtil.sendEvent(context, StatisticUtil.catchCrash,
					"\u7ae0\u8282\u7f13\u5b58\u5931\u8d25\uff1a"
							+ e.getMessage());
		}
		return success;
	}

	/**
	 * Returns null both when the file is missing and when reading or casting fails, since every
	 * exception is caught after reporting.
	 */
	public static DownloadRecord loadDownloadRecord(Context context,
													String bookId, String recordId) {
		DownloadRecord record = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(getBookDir(context)).append("/").append(bookId)
					.append("/").append("record").append(recordId).append(".out");
			File f = new File(sb.toString());
			if (!f.exists()) {
				return null;
			}
			FileInputStream fis = new FileInputStream(f);
			ObjectInputStream ois = new ObjectInputStream(fis);
			record = (DownloadRecord) ois.readObject();
			ois.close();
		} catch (Exception e) {
			StatisticUtil.sendEvent(context, StatisticUtil.catchCrash,
					"\u8bfb\u53d6\u672c\u5730\u6587\u4ef6\uff1a"
							+ e.getMessage());
		}
		return record;
	}

	/**
	 * Checks only that the chapter file exists, not that it can be decoded.
	 */
	public static boolean hasChapter(Context context, String bookId,
									 String chapterId) {
		String bookRoot = getBookDir(context);
		StringBuffer sb = new StringBuffer();
		sb.append(bookRoot).append("/").append(bookId).append("/").append(chapterId)
				.append(".txt");
		File f = new File(sb.toString());
		return f.exists();
	}

	public static boolean hasBook(Context context, String bookId) {
		String bookRoot = getBookDir(context);
		StringBuffer sb = new StringBuffer();
		sb.append(bookRoot).append("/").append(bookId);
		File f = new File(sb.toString());
		return f.exists();
	}

	/**
	 * 异步删除本地书籍文件目录
	 */
	public static void deleteBookAsync(final Context context,
									   final String bookId) {
		// The existence check runs on the calling thread and the deletion on a new thread, so the
		// folder may still exist when this method returns.
		if (hasBook(context, bookId)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String dataPath = getAppDataDir(context);
					deleteRecursively(new File(dataPath + "/51ebook/" + bookId));
				}
			}).start();
		}
	}

	public static void clearAll(Context context) {
		String dataPath = getAppDataDir(context);
		File f = new File(dataPath + "/51ebook");
		if (f.exists()) {
			deleteRecursively(f);
		}
	}

	public static File getBookRootFile(Context context) {
		String dataPath = getAppDataDir(context);
		return new File(dataPath + "/51ebook");
	}

	/**
	 * Deletes files first and each directory after its children, because File.delete fails on a
	 * non-empty directory; failed deletes are ignored, so parts may remain.
	 */
	private static void deleteRecursively(File root) {
		if (root.isFile()) {
			// 删除文件
			root.delete();
		} else if (root.isDirectory()) {
			// 递归调用删除文件夹下所有文件
			File[] children = root.listFiles();
			if (null == children || 0 == children.length) {
				// 直接删除
				root.delete();
			} else {
				for (File child : children) {
					deleteRecursively(child);
				}
				root.delete();
			}
		}
	}

	/**
	 * Returns null when the chapter file is missing and "" when reading fails; otherwise it
	 * returns the decoded text with line breaks normalized.
	 */
	public static String readChapterText(Context context, String bookId,
										 String chapterId) {
		String result = "";
		InputStream input = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(getBookDir(context)).append("/").append(bookId)
					.append("/").append(chapterId).append(".txt");
			File f = new File(sb.toString());
			if (!f.exists()) {
				return null;
			}
			input = new FileInputStream(f);
			byte[] data = new byte[4096];
			int len = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((len = input.read(data)) > 0) {
				// xorBytes changes the whole 4096-byte buffer, but only the first len bytes are
				// written, so stale bytes left after a short final read never reach the output.
				data = xorBytes(data);
				out.write(data, 0, len);
			}
			result = new String(out.toByteArray(), "GB2312");
			result = result.replace("</br>", "\r\n");
			result = result.replace("<br>", "\r\n");
			result = result.replace("<br />", "\r\n");
			// Each replace is a single left-to-right pass. "<br><br>" becomes "\r\n\r\n" and then
			// "\r\n", while three CRLFs in a row collapse to two, not one.
			result = result.replace("\r\n\r\n", "\r\n");
			result = result.replace("\n\n", "\r\n");
			out.close();
		} catch (Exception e) {
			StatisticUtil.sendEvent(context, StatisticUtil.catchCrash,
					"\u8bfb\u53d6\u672c\u5730\u6587\u4ef6\uff1a"
							+ e.getMessage());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Creates partPath below the 51ebook folder, including any missing parent folders, and returns
	 * its absolute path.
	 */
	public static String getOrCreateDir(final Context context,
										final String partPath) {
		String dir = getBookDir(context);
		File f = new File(dir + "/" + partPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		return f.getAbsolutePath();
	}

	/***
	 * 读取本地书籍文件内容并解密
	 */
	public static byte[] readBookFile(Context context, String bookId) {
		// Returns null if bookfile.tar is missing. On a read error it returns the partly filled
		// array, with bytes not yet decoded left as zero.
		String bookFileName = "/bookfile.tar";
		byte[] data = null;
		String local = getBookDir(context) + "/" + bookId + bookFileName;
		File file = new File(local);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			DataInputStream din = new DataInputStream(new BufferedInputStream(
					in));
			data = new byte[(int) file.length()];
			int i = 0;
			for (long j = file.length(); i < j; i++) {
				// Each input byte is XORed with keyChars[i mod keyLength]. The result is shifted
				// right by i mod 8 and left by 8 minus that, and the two parts are added; e.g. for
				// i = 3 it shifts right 3 and left 5. The low eight bits of the sum become
				// data[i].
				short mixed = (short) (keyChars[i % keyLength] ^ toUnsigned(din
						.readByte()));
				int shiftedRight = mixed >> i % 8;
				int shiftedLeft = mixed << 8 - i % 8;
				short rotated = (short) (shiftedRight + shiftedLeft);
				int unsignedValue = toUnsigned(rotated);
				short decodedShort = (short) unsignedValue;
				byte decodedByte = (byte) decodedShort;
				data[i] = decodedByte;
			}
			din.close();
			in.close();
		} catch (Exception e) {
			StatisticUtil.sendEvent(context, StatisticUtil.catchCrash,
					"\u8bfb\u53d6\u672c\u5730\u6587\u4ef6\uff1a"
							+ e.getMessage());
		}
		return data;
	}

	/**
	 * Keeps the low eight bits, turning a signed byte such as -1 into 255.
	 */
	public static int toUnsigned(short s) {
		return s & 0xff;
	}

	/**
	 * Returns early if the folder is missing, is not a directory or reports a length of 0 or less.
	 * Otherwise it removes only the plain files directly inside, so the final delete fails if any
	 * subfolder remains.
	 */
	public static void deleteBookDir(Context context, String bookId) {
		String local = getBookDir(context) + "/" + bookId;
		File dir = new File(local);
		if (dir == null || !dir.exists() || !dir.isDirectory()
				|| dir.length() <= 0) {
			return;
		}
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Creates fontRecord beside the 51ebook folder, not inside it.
	 */
	public static File getFontRecordDir(Context context) {
		File result = null;
		try {
			String dir = getAppDataDir(context);
			result = new File(dir + "/fontRecord");
			if (!result.exists()) {
				result.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 解压缩
	 */
	public static int unzip(String archive, String targetPath) {
		// The trailing slash lets entry names be appended directly, e.g. "out" plus "a.txt" gives
		// "out/a.txt".
		if (!targetPath.endsWith("/")) {
			targetPath = targetPath + "/";
		}
		int fileCount = 0;
		ZipInputStream zi = null;
		try {
			zi = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(archive)));
			ZipEntry ze;
			byte data[] = new byte[4096];
			int count;
			String fileName;
			String targetDir = new File(targetPath).getCanonicalPath();
			String targetPrefix = targetDir.endsWith(File.separator) ? targetDir
					: targetDir + File.separator;
			while ((ze = zi.getNextEntry()) != null) {
				fileName = ze.getName();
				File file = new File(targetPath + fileName);
				String filePath = file.getCanonicalPath();
				// Entries whose canonical path falls outside the target folder, such as
				// "../x.txt", are skipped and not counted.
				if (!filePath.equals(targetDir)
						&& !filePath.startsWith(targetPrefix)) {
					continue;
				}
				if (!ze.isDirectory()) {
					File parentFile = file.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					// Existing files are kept and not counted, so a repeated unzip counts only new
					// files (directory entries are still counted).
					if (file.exists()) {
						continue;
					}
					FileOutputStream fout = new FileOutputStream(file);
					try {
						while ((count = zi.read(data)) > 0) {
							// This is the same xorBytes transform used for chapters; only the
							// first count bytes of the changed buffer are written.
							data = xorBytes(data);
							fout.write(data, 0, count);
						}
					} catch (IOException e) {
						// 写了一半的文件删掉，否则以后不再覆盖它
						fout.close();
						file.delete();
						throw e;
					}
					fout.close();
				} else {
					file.mkdirs();
				}
				fileCount++;
				zi.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure reports zero entries even if some files were already written.
			fileCount = 0;
		} finally {
			try {
				if (zi != null)
					zi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileCount;
	}

	/**
	 * Only negative bytes are changed. The XOR leaves bit 7 set, so the result stays negative and
	 * a second call restores the original byte, which lets one method both encode and decode.
	 */
	private static byte[] xorBytes(byte[] bytearray) {
		for (int i = 0; i < bytearray.length; i++) {
			if (bytearray[i] < 0 || bytearray[i] > 127)
				bytearray[i] = (byte) (bytearray[i] ^ 515);
		}
		return bytearray;
	}

	private static String bookTag = "book";
	/**
	 * keyLength must not exceed keyChars.length, because readBookFile indexes keyChars with i mod
	 * keyLength.
	 */
	static int keyLength = 4;
	static char[] keyChars = new char[] { '0', '0', '0', '0' };

}
