package cn.com.fenlatix.news.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * This class is helper of network state detect
 */
public class StateHelper {
    
    private SharedPreferences mPrefs = null;
    
    private ConnectivityManager mConMan = null;
    
    /**
     * Default construction
     * 
     * @param context Context
     */
    public StateHelper(Context context) {
        // Values come from the app's default preferences, where the settings screen stores them.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mConMan = (ConnectivityManager)
        context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * Get whether the download image function is open
     * 
     * @return boolean
     */
    public Boolean getWhetherDownPic() {
        // Image download is on when the key has never been written.
        return new Boolean(mPrefs.getBoolean(
                "isdown_pic", true) ? true : false);
    }
    
    /**
     * Get whether the automatically full screen function is open
     * 
     * @return boolean
     */
    public Boolean getWhetherAutoFullScreen() {
        // Auto full screen is off until set; the key is read exactly as spelled here.
        return new Boolean(mPrefs.getBoolean(
                "auto_fullscreeen", false) ? true : false);
    }
    
    /**
     * Get whether the user animation function is open
     * 
     * @return boolean
     */
    public Boolean getWhetherUseAnimation() {
        return new Boolean(mPrefs.getBoolean(
                "use_animation", true) ? true : false);
    }
    
    public int getMaxCache() {
        int maxCache = 0;
        // The value is stored as a string and parsed here. Surrounding spaces are trimmed; a
        // non-numeric value is logged and gives 0.
        String maxCacheStr = mPrefs.getString("max_cache", "0");
        try {
            maxCache = Integer.parseInt(maxCacheStr.trim());
        } catch (Exception e) {
            Log.i("FenlaTix", "failed to get MaxCache: " + e);
        }
        return maxCache;
    }
    
    public int getOfflineDownloadMode() {
        int offlineDownloadMode = 10;
        // Both a missing key and an unparsable value give 10.
        String offlineDownloadModeStr = mPrefs.getString("isdown_offline", "10");
        try {
            offlineDownloadMode = Integer.parseInt(offlineDownloadModeStr.trim());
        } catch (Exception e) {
            Log.i("FenlaTix", "failed to get OfflineDownloadMode: " + e);
        }
        return offlineDownloadMode;
    }
    
    /**
     * Detect whether network is wifi mode
     * 
     * @return boolean
     */
    public boolean getIsWifiMode() {
        boolean stateResult = false;
        NetworkInfo info = mConMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without this kind of network has no info for it, which counts as not connected.
        NetworkInfo.State state = info == null ? null : info.getState();
        // Only CONNECTED counts; CONNECTING and every other state give false.
        if (state == NetworkInfo.State.CONNECTED) {
            stateResult = true;
        }
        return stateResult;
    }
    
    /**
     * Detect whether network is gprs mode
     * 
     * @return boolean
     */
    public boolean getIsGPRSMode() {
        boolean stateResult = false;
        NetworkInfo info = mConMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A device without this kind of network has no info for it, which counts as not connected.
        NetworkInfo.State state = info == null ? null : info.getState();
        if (state == NetworkInfo.State.CONNECTED) {
            stateResult = true;
        }
        return stateResult;
    }
    
    /**
     * Detect the network is available or not
     * 
     * @return boolean
     */
    public boolean getIsNetworkAvailable() {
        boolean stateResult = true;
        NetworkInfo ni = mConMan.getActiveNetworkInfo();
        // No active network (null) and an unavailable one both give false.
        if (ni == null || !ni.isAvailable()) {
            stateResult = false;
        }
        return stateResult;
    }
}
