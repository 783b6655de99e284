/*
 * Holds string keys and public static flags shared as global state across the app; both flags
 * start true and any code may change them.
 */
package cn.com.fenlatix.news;

public class Application {
	public static final String SHAREPREFS_READ_RECORD = "shareprefs_read_record";
	public static final String SHAREPREFS_WEIBO_TSINA = "shareprefs_weibo_tsina";

	//判断是否要添加头部视图，默认添加
	public static boolean isAddedHeaderView = true;  

	public static boolean isFenlaTixServiceAvailable = true;
}
