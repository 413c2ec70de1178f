/*
 * Keeps per-download state in the FENVEZO_VIDEO_INFO preferences, with one key per item formed by
 * appending a suffix such as _len, _breakpoint or _filepath to a name or md5Url. Also offers an
 * MD5 hex helper, a free-space query and prepareCacheDir, which uses internal storage when
 * external storage is not mounted or WRITE_EXTERNAL_STORAGE is not granted. On either side,
 * prepareCacheDir ensures the directory exists, returns it only when free space exceeds the
 * requested size, and, when SdkPrefs reports a check is due, deletes its files and records the
 * check time.
 */
package com.fenvezo.sdk.util;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StorageHelper {

	public static void setVideoLength(Context context, String name, long len) {
		Editor edit = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).edit();
		edit.putLong(name + "_len", len);
		edit.commit();
	}

	public static long getVideoLength(Context context, String name) {
		long rs = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).getLong(name + "_len", 0);
		return rs;
	}

	public static void setBreakpoint(Context context, String md5Url, long len) {
		Editor edit = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).edit();
		edit.putLong(md5Url + "_breakpoint", len);
		edit.commit();
	}

	public static void setComplete(Context context, String name) {
		Editor edit = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).edit();
		edit.putInt(name + "_complete", 1);
		edit.commit();
	}

	/**
	 * Only the exact value 1 counts; setComplete stores 1, and a missing key reads as 0.
	 */
	public static boolean isComplete(Context context, String name) {
		int rs = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).getInt(name + "_complete", 0);
		if (rs == 1)
			return true;
		else
			return false;
	}

	public static void setDowning(Context context, String md5Url, int downing) {
		Editor edit = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).edit();
		edit.putInt(md5Url + "_isDowning", downing);
		edit.commit();
	}

	/**
	 * True only for 1, so setDowning with 0 or any other value reads as not downloading.
	 */
	public static boolean isDowning(Context context, String md5Url) {
		int rs = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).getInt(md5Url + "_isDowning", 0);
		if (rs == 1)
			return true;
		else
			return false;
	}

	public static long getBreakpoint(Context context, String md5Url) {
		long rs = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).getLong(md5Url + "_breakpoint", 0);
		return rs;
	}

	public static void setFilePath(Context context, String md5Url, String path) {
		Editor edit = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).edit();
		// Stores the joined path rather than path alone: path "/d" and md5Url "ab" give "/d/ab"
		// where the separator is '/'.
		edit.putString(md5Url + "_filepath", path + File.separator + md5Url);
		edit.commit();
	}

	public static String getFilePath(Context context, String md5Url) {
		String rs = context.getSharedPreferences("FENVEZO_VIDEO_INFO", Context.MODE_PRIVATE).getString(md5Url + "_filepath", "");
		return rs;
	}
	
	/**
	 * Hashes the bytes of s in the platform default charset and writes each digest byte as two
	 * lowercase hex digits, high nibble first, giving a 32-character string; returns null if MD5
	 * is unavailable.
	 */
	public static String md5(String s) {
		byte[] btInput = s.getBytes();
		char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = md[i];
				// The signed byte is widened to int before the shift, so the mask is needed: for b
				// = -1 the shift gives 0x0fffffff, and & 0xf leaves 15, i.e. 'f'.
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the long getters from API 18 (JELLY_BEAN_MR2) on and the int ones before; the result is
	 * in bytes, e.g. 1000 free blocks of 4096 bytes give 4,096,000.
	 */
	public static long getAvailableSpace(String path) {
		final StatFs stat = new StatFs(path);
		long blockSize = 0;
		long availableBlocks = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();
		}else{
			blockSize =  stat.getBlockSizeLong();
			availableBlocks =  stat.getAvailableBlocksLong();
		}

		return availableBlocks * blockSize;
	}

	public static String prepareCacheDir(Context context, long minAdSize , boolean isVideo) {
		String dir = "";
		AdUtil.ensureRootDir(context);
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())|| PackageManager.PERMISSION_GRANTED != context.getPackageManager().checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName())){
			String path = context.getFilesDir().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.ad.apk";
			File file = new File(path);

			 if (!file.exists()) {
					file.mkdirs();
				}else {
					if(file.exists() && file.isFile()){
						file.delete();
						file.mkdirs();
					}
				}
			// Strictly greater: with exactly minAdSize free, dir stays "" even though the
			// directory was created.
			if (getAvailableSpace(path) > minAdSize)
				dir = path;

			//periodically measure and clear the cache directory
			if (SdkPrefs.isFileCheckDue(context)) {
				long size = 0;
				File [] allFiles = file.listFiles();
				for(int i=0;allFiles!=null&&allFiles.length>0&&i< allFiles.length;i++){
					size+=allFiles[i].length();
				}

				// Integer division truncates, so under 1 MiB of files logs as 0Mb; only direct
				// children are counted, and a non-empty subdirectory is not removed by delete.
				size = size/1024/1024;
				AdLog.debug("-------"+path+"has used space:  "+size+"Mb  ---------");

				//delete
				for(int i=0;allFiles!=null&&allFiles.length>0&&i< allFiles.length;i++){
					boolean state = allFiles[i].delete();
					AdLog.debug("delete:  "+state);
				}
				AdLog.debug("delete "+path+" list files !!");
				//update check time
				SdkPrefs.updateFileCheckTime(context);
			}
			//reset permission 755 [dir]
			 ProcessBuilder pb = new ProcessBuilder("chmod", "755", path);
			  // The chmod process is started without waiting for it, so its outcome is unknown
			  // when dir is returned.
			  try {
				  pb.start();
			  } catch (IOException e) {
				  AdLog.error(e);
			  }

		} else {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.fenvezo.sdk" + "/fenvezo.ad.apk";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}else {
				if(file.exists() && file.isFile()){
					file.delete();
					file.mkdirs();
				}
			}
			// Same strict comparison as the internal branch; the cache check below runs whether or
			// not dir was set.
			if (getAvailableSpace(path) > minAdSize)
				dir = path;
			//periodically measure and clear the cache directory
			if (SdkPrefs.isFileCheckDue(context)) {
				long size = 0;
				File [] allFiles = file.listFiles();
				for(int i=0;allFiles!=null&&allFiles.length>0&&i< allFiles.length;i++){
					size+=allFiles[i].length();
				}

				size = size/1024/1024;
				AdLog.debug("-------has used space:  "+size+"Mb  ---------");

				//delete
				for(int i=0;allFiles!=null&&allFiles.length>0&&i< allFiles.length;i++){
					boolean state = allFiles[i].delete();
					AdLog.debug("delete:  "+state);
				}
				AdLog.debug("delete  list files !!");
				//update check time
				SdkPrefs.updateFileCheckTime(context);
			}
		}

		return dir;
	}



}
