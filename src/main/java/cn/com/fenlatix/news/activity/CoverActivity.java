/*
 * A full-screen cover screen that loads the headline article list and hands it to HomeActivity.
 * onCreate starts RetrieveHeaderDataTask, which fetches headlines from the server in the
 * background. On success it may start a cache cleanup, marks the service available, and launches
 * HomeActivity with the list as an extra. With no network or a server error it falls back to
 * RetrieveHeaderDataFromDB, which reads stored headers, points images at cached files where they
 * exist, and then launches HomeActivity the same way or shows a dialog that closes the screen. The
 * background methods write mArticleList and mHeaderList, which onPostExecute later reads.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import cn.com.fenlatix.news.Application;
import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheCleaner;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.DbAdapter;
import cn.com.fenlatix.news.helper.RestClient;
import cn.com.fenlatix.news.helper.StateHelper;
import cn.com.fenlatix.news.service.PersistenceService;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoverActivity extends Activity {
	
	private List<Map<String, Object>> mArticleList = null;
	private List<Map<String, Object>> mHeaderList = null;	
	private StateHelper mStateHelper = null;
	/**
	 * The background methods return these codes, and each onPostExecute switches on them.
	 */
	private static final int	R_SUCCESS             	        	= 1; 
	private static final int	R_NETWORK_NOT_AVAILABLE             = 2;
	private static final int	R_SERVER_ERROR						= 3;
	private static final int    R_DB_ERROR                           = 4;
 
	private RestClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	         MobclickAgent.onError(this);
		    mStateHelper = new StateHelper(this);
		    stopService(new Intent(this, PersistenceService.class));
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    setContentView(R.layout.cover);
		    // initialize data for headerlist
			new RetrieveHeaderDataTask().execute();
		    
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class RetrieveHeaderDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return tryConnectAndRetrieveData();
		}
		@Override
		protected void onPostExecute(Integer result) {
				// Network and server failures both fall back to the database copy, so a launch can
				// still reach HomeActivity when offline. After a server error the app reads SQLite
				// too.
				switch(result){
				case R_NETWORK_NOT_AVAILABLE:
					new RetrieveHeaderDataFromDB().execute();
					break;
				case R_SERVER_ERROR:
					Application.isFenlaTixServiceAvailable = false;
					new RetrieveHeaderDataFromDB().execute();
					break;
				case R_SUCCESS:
					  try{
					    	// auto clean if upper than maxCache
					    	long maxCache = mStateHelper.getMaxCache() * 1024;
							File imageDir = CacheHelper.getImageDir(CoverActivity.this);
				    	    long currentCache = ApplicationUtils.getFileSize(imageDir) / 1024;
				    	    if(maxCache != 0 && maxCache < currentCache){
				    	    	new CacheCleaner(CoverActivity.this).execute();										
				    	    }
					    } catch(Exception e){
					    	Log.i("FenlaTix", "auto clean cache failed: " + e);
					    }
					// A server fetch succeeded, so the app reads from the server.
					Application.isFenlaTixServiceAvailable = true;
					Intent intent = new Intent(CoverActivity.this, HomeActivity.class);
					// mHeaderList is an ArrayList, so the cast lets it travel as a Serializable
					// extra.
					intent.putExtra("headerList", (Serializable)mHeaderList);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					// Finishing removes the cover, so going back from HomeActivity does not return
					// here.
					finish();
					break;
				default:
					break;
				}
			
		}
		
		private int tryConnectAndRetrieveData() {
			// The base URI must be set before the RestClient request below.
			RestClient.setContextPath(CoverActivity.this.getResources().getString(R.string.host_uri));
			int finalResult = 0;
			// Without a network no request is made, and onPostExecute turns to the database
			// instead.
			if (!mStateHelper.getIsNetworkAvailable())
				finalResult = R_NETWORK_NOT_AVAILABLE;
			else {
						// Initial data for article list
						String articlesStr = initDataForArticleList();
	
						if (articlesStr == null) {
							finalResult = R_SERVER_ERROR;
							return finalResult;
						}
	
					    mArticleList = ApplicationUtils.formatDataForArticleList(articlesStr, 0);
	
						if (mArticleList == null || mArticleList.size() == 0) {
							finalResult = R_SERVER_ERROR;
							return finalResult;
						} else {
							if(client == null)
								client = RestClient.newInstance();
							mHeaderList = new ArrayList<Map<String, Object>>();
							for (Map<String, Object> item : mArticleList) {
								// Items are changed in place, so mArticleList and mHeaderList hold
								// the same maps with shortened titles.
								item.put("title", formatTitleString((String)item.get("title")));
								mHeaderList.add(item);
							}
						}						
						finalResult = R_SUCCESS;					
				
			}
			return finalResult;
		}

		private String initDataForArticleList() {
			client = RestClient.newInstance();
			return client.getHeaderArticleData();
		}
	}
	
	/**
	 * Null titles and titles of 20 characters or fewer pass through unchanged; a 25-character
	 * title becomes its first 20 characters plus "..".
	 */
	private String formatTitleString(String titleStr){
			String formatedTitleStr = titleStr;
			if(titleStr != null && titleStr.length() > 20){
				formatedTitleStr = titleStr.substring(0, 20) + "..";
			}
				return formatedTitleStr;
	}
	
	class RetrieveHeaderDataFromDB extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return tryConnectAndRetrieveDataFromDB();
		}
		@Override
		protected void onPostExecute(Integer result) {
				switch(result){
				case R_SUCCESS:
					Intent intent = new Intent(CoverActivity.this, HomeActivity.class);
					intent.putExtra("headerList", (Serializable)mHeaderList);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					break;
				// Other result codes fall through this switch without action.
				case R_DB_ERROR:
					  AlertDialog.Builder dialog = new AlertDialog.Builder(CoverActivity.this);
			            dialog.setMessage("好像没有获取到文章内容, 请稍后再尝试吧:)");
			            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	finish();
			                }
			            });
			            dialog.show();
			            break;
					}
			}
		
		/**
		 * Any exception while opening or reading returns R_DB_ERROR; the finally block closes the
		 * cursor and the adapter on both paths.
		 */
		private int tryConnectAndRetrieveDataFromDB() {
			DbAdapter dba = new DbAdapter(CoverActivity.this);
			Cursor c = null;
			String headersStr = null;
			try{
				dba.open();
				c = dba.fetchAllHeaders();
				// The cursor is placed on the first row before cursorToHeaders reads it.
				c.moveToPosition(0);
				headersStr = DbAdapter.cursorToHeaders( c);
			}catch(Exception e){
				Log.i("FenlaTix", "Open database error: ", e);
				return R_DB_ERROR;
			}finally{
				 if (c != null)
					 c.close();
				if(dba != null)
					dba.close();
			}
			// A null or blank stored string is treated as a database error.
			if(headersStr == null || headersStr.trim().equals("")){
				return R_DB_ERROR;
			}
			mArticleList = ApplicationUtils.formatDataForArticleList(headersStr, 0);
			if(mArticleList == null || mArticleList.size() == 0){
				return R_DB_ERROR;
			} else {
				mHeaderList = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> item : mArticleList) {
					item.put("title", formatTitleString((String)item.get("title")));
					//check if the header image exists in app cache dir, if does, retrieve it
					if(item.get("image") != null){
						File imageFile = new File(CacheHelper.getImageDir(CoverActivity.this), 
								ApplicationUtils.imageName((String)item.get("image")));
						if(imageFile.exists()){
							item.put("image", imageFile.getAbsolutePath());
						}
					}
					mHeaderList.add(item);
				}
				return R_SUCCESS;
			}
		}

	} 
}
