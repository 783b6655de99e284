package cn.com.fenlatix.news.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.com.fenlatix.news.Application;

/** 
 * This class is default {@link android.content.SharedPreferences} helper
 * 关于SharedPreferences简要说明：保存在xml文件中，比如activity:class1myaction
 * 的保存文件：/data/data/apk package name/shared_prefs下对应名avtivity:class1myAction.xml，
 * 如果是默认保存的sharedPrefs，为:name.xml
 */
public class SharedPrefsHelper {
    
    private SharedPreferences mSettingsWeiboTsina = null;   /*< Settings SharedPreferences of Weibo Tsina> */
    
    private SharedPreferences mReadRecord = null;           /*< Read record SharedPreferences> */
    
    private Context mContext = null;                        /*< Application context> */
    
    /*< public construction> */
    public SharedPrefsHelper(Context context) {
        mContext = context;
        // Both preference files have fixed names and are private to the app; each helper instance
        // opens them once, and every method reads or writes these two handles.
        mSettingsWeiboTsina = context.getSharedPreferences(
                Application.SHAREPREFS_WEIBO_TSINA, Activity.MODE_PRIVATE);
        mReadRecord = context.getSharedPreferences(
                Application.SHAREPREFS_READ_RECORD, Activity.MODE_PRIVATE);
    }
    
    /**
     * This method is save the {@link android.content.SharedPreferences} of Tsina Account
     * in the phone
     * 
     * @param isBounded 
     * @param userName
     * @param id
     * @param token
     * @param secret
     */
    public void saveTSinaAccount(boolean isBounded, String userName, String id, 
            String token, String secret) {
        SharedPreferences.Editor editor = mSettingsWeiboTsina.edit();
        editor.putBoolean("tsina_is_bounded", isBounded);
        // A null or blank name is stored as an empty string. Any other name is stored with a
        // Chinese label prefix, so getTSinaBoundedName returns display text rather than the raw
        // name.
        editor.putString("tsina_user", 
                (userName == null || userName.trim().equals("")) ? "" : "新浪微博账号：" + userName);
        editor.putString("tsina_id", id);
        editor.putString("tsina_token", token);
        editor.putString("tsina_secret", secret);
        // commit writes synchronously, so the caller blocks until the file is written.
        editor.commit();
    }
    
    public boolean getIsTSinaBounded() {
        return mSettingsWeiboTsina.getBoolean("tsina_is_bounded", false);
    }
    
    public String getTSinaBoundedName() {
        return mSettingsWeiboTsina.getString("tsina_user", "");
    }
    
    /**
     * Index 0 is the token and index 1 is the secret; a missing value comes back as an empty
     * string.
     */
    public String[] getTSinaAccount() {
        String[] account = {mSettingsWeiboTsina.getString(
                "tsina_token", ""),
                mSettingsWeiboTsina.getString("tsina_secret", "")};
        return account;
    }
    
    /**
     * To be read article list list, and record which article is read
     *
     * @param title title of article
     */
    public void saveDetailTitle(String title) {
        SharedPreferences.Editor editor = mReadRecord.edit();
        // The key is "title" plus the title and the value is the title itself, so saving the same
        // title twice keeps a single entry.
        editor.putString("title" + title, title);
        editor.commit();
    }
    
    /**
     * To be read article list list, and record which article is read
     *
     * @param title title of article
     * @return Boolean read or not
     */
    public boolean isTitleRead (String title) {
        String name = mReadRecord.getString("title" + title, "");
        // A title counts as read only when a non-empty value was stored under its key.
        return (name.length() >= 1) ? true : false;
    }
    
    public void saveLastUpdateTime(String tabTag, String dateString) {
        SharedPreferences.Editor editor = getTabPrefs(tabTag).edit();
        editor.putString(tabTag, dateString);
        editor.commit();
    }
    
    public String getLastUpdateTime(String tabTag) {
        return getTabPrefs(tabTag).getString(tabTag, "");
    }
    
    /**
     * Each tab tag gets its own preference file named after the tag, and the value is stored under
     * that same tag as key.
     */
    private SharedPreferences getTabPrefs(String tabTag) {
        return mContext.getSharedPreferences(tabTag, Activity.MODE_PRIVATE);
    }
}
