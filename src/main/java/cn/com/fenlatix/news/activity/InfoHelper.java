/*
 * Reports whether the device has any active network connection.
 */
package cn.com.fenlatix.news.activity;

import android.content.Context;
import android.net.ConnectivityManager;

class InfoHelper {
	
    public static boolean checkNetWork(Context pContext) {
    	boolean	 networkOK = false;
        ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the presence of active network info counts; whether the network is connected is not
        // checked.
        if (cm.getActiveNetworkInfo() != null) {
        	networkOK = true;
        }
        return networkOK;
    }

}
