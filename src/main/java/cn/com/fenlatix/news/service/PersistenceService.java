/*
 * Clears the stored headers and articles when the service is created, then starts one background
 * thread that downloads the headline data and then page after page of article lists for seven
 * categories. Each fetched response is stored through DbAdapter, and its images are cached to
 * files when the picture setting is on. Progress is shown by changing one shared notification's
 * views and posting it again. The worker thread shares client, mDbAdapter and notification with
 * the main thread, and onDestroy setting client to null is what makes the download loops stop.
 */
package cn.com.fenlatix.news.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.activity.SettingActivity;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.DbAdapter;
import cn.com.fenlatix.news.helper.RestClient;
import cn.com.fenlatix.news.helper.StateHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This class is service of persistence data and offline download news
 * Name: PersistenceService.java
 */
public class PersistenceService extends Service {
    
    // volatile: the download thread must see onDestroy drop the client
    private volatile RestClient client = null;
    
    private DbAdapter mDbAdapter = null;                    /*< the {@link DbAdapter} instance> */
    
    private StateHelper mStateHelper = null;                /*< The {@link StateHelper} instance> */
    
    private NotificationManager mNotificationManager = null;
    
    /**
     * One fixed id, so each notify replaces the same entry and the cancel in onDestroy removes it.
     */
    private int notificationId = 19172439;
    
    /**
     * Built once in initNotificationMessage; the worker thread edits its contentView in place and
     * posts it again after each change.
     */
    private Notification notification = null;
    
    /**
     * Parallel to mCategoryNames by index. Id 2 is fetched with getTsinaListData, and the others
     * with getArticleListData.
     */
    private static final int[] mCategoryIds = {164, 9, 21, 331, 93, 267, 2};
    
    /**
     * String resources, in the same order as mCategoryIds, used in the progress title.
     */
    private static final int[] mCategoryNames = {R.string.focus, R.string.people,
        R.string.network, R.string.commerce, R.string.exclusive,
        R.string.cool, R.string.tsina};
    
    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("FenlaTix", "fenlatix persistence service start!");
        mStateHelper = new StateHelper(this);
        // The host path is set before newInstance creates the client.
        RestClient.setContextPath(getResources().getString(R.string.host_uri));
        client = RestClient.newInstance();
        try {
            // Every start wipes the headers and articles already stored, so the offline data is
            // fully replaced by this run's download; an error here is only logged.
            mDbAdapter = new DbAdapter(this);
            mDbAdapter.open();
            mDbAdapter.deleteAllHeaders();
            mDbAdapter.deleteAllArticles();
        } catch (Exception sqle) {
            Log.i("FenlaTix", "Open database error: ", sqle);
        }
        // Must come before the thread starts, because the worker's first step posts this
        // notification.
        initNotificationMessage();
        new Thread(new OfflineDownloadRunnable()).start();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("FenlaTix", "fenlatix persistence service stop!");
        if (mDbAdapter != null) {
            mDbAdapter.close();
        }
        // Nulling the client after closing it is the signal that the download loops check before
        // each request.
        if (client != null) {
            client.close();
            // the download loops end, and post nothing more, when they see the client gone
            client = null;
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notificationId);
        }
    }
    
    /**
     * The progress bar maximum of 50 matches the cap of 50 stored lists in downloadArticles, and
     * tapping the notification opens SettingActivity.
     */
    private void initNotificationMessage() {
        mNotificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.drawable.offline_download_icon,
                getResources().getString(R.string.offline_news_download),
                System.currentTimeMillis());
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
        notification.contentView.setProgressBar(R.id.offline_download_progressbar, 50, 0, false);
        Intent notificationIntent = new Intent(this, SettingActivity.class);
        notification.contentIntent = PendingIntent.getActivity(
                this, 0, notificationIntent, 0);
    }
    
    private class OfflineDownloadRunnable implements Runnable {
        
        private boolean headerFlag = true;
        
        /**
         * Decremented by the loop condition itself, so at most three header requests are made.
         */
        private int headerTries = 3;
        
        private boolean articleFlag = true;
        
        private int currentPage = 1;
        
        /**
         * Counts the article lists stored successfully; it drives the progress bar, the percentage
         * and the final summary.
         */
        private int currentDownloadSum = 0;
        
        @Override
        public void run() {
            sendNotificationMessage();
            downloadHeaders();
            downloadArticles();
        }
        
        private void sendNotificationMessage() {
            // Nothing is posted once onDestroy has dropped the client, so a cancelled notification
            // does not reappear.
            if (client != null) {
                mNotificationManager.notify(notificationId, notification);
            }
        }
        
        private void downloadHeaders() {
            // The request repeats until createHeaders returns true, at most three times, so an
            // unreachable server does not keep the articles waiting. A null response, a false
            // result or an exception sends another request immediately.
            while (headerFlag && client != null && headerTries-- > 0) {
                String header = client.getHeaderArticleData();
                if (header != null) {
                    try {
                        if (mDbAdapter.createHeaders(header)) {
                            headerFlag = false;
                            /* < download header images > */
                            if (mStateHelper.getWhetherDownPic()) {
                                downloadArticlePic(header, 0);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("FenlaTix", "failed to insert headers into db: " + e);
                    }
                }
            }
        }
        
        /**
         * Each list stored adds 2% to the shown percentage, so 25 lists show 50% and 50 lists show
         * 100%.
         */
        private void downloadArticles() {
            while (articleFlag) {
                // Each outer pass fetches page currentPage for all seven categories and then moves
                // to the next page. A pass that stores no list, as when the server cannot be
                // reached, ends the download.
                int storedBefore = currentDownloadSum;
                for (int i = 0; i < mCategoryIds.length; i++) {
                    // Checked before each category, so a stop during the service's shutdown ends
                    // the download within one request.
                    if (client == null) {
                        articleFlag = false;
                        break;
                    }
                    String content;
                    if (mCategoryIds[i] == 2) {
                        content = client.getTsinaListData(mCategoryIds[i], currentPage);
                    } else {
                        content = client.getArticleListData(mCategoryIds[i], currentPage);
                    }
                    if (content != null) {
                        try {
                            // A list is counted only when this insert and the image step finish
                            // without an exception; any exception ends the whole download.
                            mDbAdapter.createArticles(currentPage, mCategoryIds[i], content);
                            /* < download article images > */
                            if (mStateHelper.getWhetherDownPic()) {
                                downloadArticlePic(content, mCategoryIds[i]);
                            }
                            currentDownloadSum++;
                        } catch (Exception e) {
                            Log.i("FenlaTix", "failed to insert articles into db: " + e);
                            articleFlag = false;
                            break;
                        }
                    }
                    notification.contentView.setProgressBar(R.id.offline_download_progressbar,
                            50, currentDownloadSum, false);
                    notification.contentView.setTextViewText(R.id.offline_download_percent_tv,
                            currentDownloadSum * 2 + "%");
                    notification.contentView.setTextViewText(R.id.offline_download_title_tv,
                            "正在下载离线新闻中 " +
                            getResources().getString(mCategoryNames[i]) +
                            "(" + currentPage + "/7)");
                    sendNotificationMessage();
                    // Seven categories per page store at most 49 lists in seven pages, so the cap
                    // of 50 is reached at the first category of page eight.
                    if (currentDownloadSum == 50) {
                        articleFlag = false;
                        break;
                    }
                }
                // A page where nothing new was stored, for example when every request returned
                // null, stops the loop instead of requesting later pages forever.
                if (currentDownloadSum == storedBefore) {
                    articleFlag = false;
                }
                currentPage++;
            }
            // For example, 50 stored lists give 505 successes and 0 failures, and 20 lists give
            // 205 and 300.
            int successDownload = currentDownloadSum * 10 + 5;
            int failedDownload = 505 - successDownload;
            String resultSummary = "离线新闻成功" + successDownload + "条,失败" +
                    failedDownload + "条。";
            // The final summary replaces the progress title and the icon changes, while the bar
            // keeps its last value.
            notification.contentView.setTextViewText(R.id.offline_download_title_tv, resultSummary);
            notification.contentView.setImageViewResource(R.id.offline_download_icon_iv,
                    R.drawable.offline_right_icon);
            sendNotificationMessage();
        }
        
        /**
         * A catId of 0 is passed for the headline data. Images already cached as files are
         * skipped, so an image shared by several articles is downloaded once. Any exception stops
         * the rest of this list and is only logged, so a failed image never stops the text
         * download.
         */
        private void downloadArticlePic(String content, int currentCatId) {
            try {
                List<Map<String, Object>> articleList = ApplicationUtils.formatDataForArticleList(
                        content, currentCatId);
                for (Map<String, Object> map : articleList) {
                    // Entries without an image key are skipped, and an entry with one gets a file
                    // named by imageName inside the cache directory.
                    if (map.get("image") != null) {
                        String imageUrl = (String) map.get("image");
                        File imageFile = new File(CacheHelper.getImageDir(PersistenceService.this),
                                ApplicationUtils.imageName(imageUrl));
                        if (!imageFile.exists()) {
                            if (!client.saveImageToFile(imageUrl, imageFile)) {
                                Log.i("FenlaTix", "failed to download image: " +
                                        map.get("title"));
                            } else {
                                Log.i("FenlaTix", "success to download image: " +
                                        map.get("title"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.i("FenlaTix", "failed to download image offline: " + e);
            }
        }
    }
}
