/*
 * Writes images to a per-package "shareimage" folder and returns the file path. It can copy a raw
 * resource or encode a Bitmap as PNG. getImagePath picks external storage when it is mounted
 * read-write and the app's files directory otherwise. It appends the folder and the package name,
 * then creates the folder if it is missing. Instances come from getInstance, which keeps the
 * Context passed on the first call.
 */
package com.f.newfreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 保存资源图片和位图到SD卡的工具类
 *
 */

public class SaveResourceImgToSDCardUtil {
	private Context context;
	/**
	 * Created on the first getInstance call and reused after that, so any Context passed later is
	 * ignored.
	 */
	private static SaveResourceImgToSDCardUtil saveResourceImgToSDCardUtil;
	/** 分享图片保存地址 */
	private static final String SHAREIMAGE = "shareimage";
	public final static String FS = File.separator;
	private SaveResourceImgToSDCardUtil(Context context) {
		this.context=context;
	}
	public static SaveResourceImgToSDCardUtil getInstance(Context context) {
		if (saveResourceImgToSDCardUtil == null) {
			saveResourceImgToSDCardUtil = new SaveResourceImgToSDCardUtil(context);
		}
		return saveResourceImgToSDCardUtil;
	}
	
	
	
	
	/**
	 * bitName acts as a cache key. If the file already exists its path is returned without copying
	 * again. The path is returned whether or not the copy worked, so the caller cannot tell from
	 * the result alone.
	 */
	public String saveBitmap(int resourceId, String bitName) {
		String filePath = getImagePath(context);
		File file = new File(filePath + "/" + bitName);
		if (file.exists()) {
			return (filePath + "/" + bitName);
		} else {
			Log.e("tag", "执行到这里！！！！");
			InputStream is = null;
	        FileOutputStream fos = null;
	        try {
	            is = context.getResources().openRawResource(resourceId);
	            fos = new FileOutputStream(file);
	            // Copies in 256-byte chunks until read reports the end of the stream.
	            byte[] buffer = new byte[256];
	            int len = -1;
	            while ((len = is.read(buffer)) > 0) {
	                fos.write(buffer, 0, len);
	            }
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	            // Deleting a half-written file stops a later call from seeing it as existing and
	            // returning a truncated image.
	            file.delete();
	        } finally {
	            try {
	                if (fos != null) {
	                	fos.close();
	                }
	                if (is != null) {
	                	is.close();
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
			return (filePath + "/" + bitName);
		}
		
	}
	
	/**
	 * Unlike the resource overload, this always writes, replacing any file of that name.
	 */
	public String saveBitmap(final Bitmap bm, String fileName) {
		String filePath = getImagePath(context);
		File myCaptureFile = new File(filePath + "/" + fileName);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
			// PNG is lossless, so Android ignores the quality value 80 for this format.
			bm.compress(Bitmap.CompressFormat.PNG, 80, bos);
			bos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return (filePath + "/" + fileName);
	}

	public static String getImagePath(Context context) {
		String path;
		String directory = getBaseLocalLocation(context);
		String pkgName = context.getPackageName();
		// With storage at /sdcard and package p, this gives /sdcard/shareimage/p/. The trailing
		// separator plus the "/" added by the callers yields a double slash, which File accepts.
		path = directory + FS + SHAREIMAGE + FS + pkgName + FS;
		return createFileDir(path);
	}
	
	/**
	 * 创建文件夹
	 * 
	 * @param path
	 *            目录路径
	 * @return 返回目录路径，创建失败时返回null
	 */

	public static String createFileDir(String path) {
		// Returns the path unchanged if it already exists as a directory, and null only when
		// mkdirs fails.
		if (!isDirExist(path)) {
			boolean isMakeSucc = makeDirs(path);
			if (!isMakeSucc) {
				path = null;
			}
		}
		return path;
	}

	/**
	 * 新建文件夹
	 */
	public static boolean makeDirs(String path) {
		File file = new File(path);
		// mkdirs also creates any missing parent folders, such as "shareimage" on first use.
		return file.mkdirs();
	}

	public static boolean isDirExist(String path) {
		File file = new File(path);
		return file.exists() && file.isDirectory();
	}
	
	
	/**
	 * @Title: getBaseLocalLocation @Description: 获取基础路径
	 * @return String 返回基础路径
	 */
	public static String getBaseLocalLocation(Context context) {
		String directory;
		boolean isSDCanRead = getExternalStorageState();
		if (isSDCanRead) {
			directory = getSDCardPath();
		} else {
			directory = context.getFilesDir().getAbsolutePath();
		}
		return directory;
	}

	/**
	 * 获得sd卡路径
	 * 
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * @Title: getExternalStorageState @Description: 外部存储是否已挂载(可读写)
	 * @return boolean 是否可用
	 */
	public static boolean getExternalStorageState() {
		boolean isSDCanRead = false;
		String MEDIA_MOUNTED_STATE = "mounted";
		String MEDIA_MOUNTEd_READ_ONLY = "mounted_ro";
		String state = Environment.getExternalStorageState();
		// Only the "mounted" state counts as usable. The read-only branch does nothing, so
		// read-only storage falls back to the internal files directory.
		if (MEDIA_MOUNTED_STATE.equals(state)) {
			isSDCanRead = true;
		} else if (MEDIA_MOUNTEd_READ_ONLY.equals(state)) {
		}
		return isSDCanRead;
	}
	
	
	
}
