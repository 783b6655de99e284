package cn.com.fenlatix.news.helper;

import android.content.Context;

import java.io.File;

/**
 * Locates the app cache directory and its image subfolder, creating each when missing.
 */
public final class CacheHelper {
	
	private static File cacheDir = null;
	
	private static File imageDir = null;
	
	/**
	 * 创建cache路径
	 * @param context
	 * @return
	 */
	public static File getCacheDir(Context context) {

		// Set from the first context passed in and returned unchanged on later calls.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
		}
		return cacheDir;
	}
	
	/**
	 * 创建缓存picture路径
	 * @param context
	 * @return
	 */
	public static File getImageDir(Context context) {
		// Unlike cacheDir, this is rebuilt and checked on every call, so the folder comes back if
		// it has been removed.
		imageDir = new File(getCacheDir(context), "image");
		if (!imageDir.exists()) {
			imageDir.mkdir();
		}
		return imageDir;
	}
}
