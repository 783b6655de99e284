/*
 * Shows a news home screen with a row of tab buttons, each tied to a category id, and loads that
 * category's articles into a pull-to-refresh list. Articles come from the server through
 * ArticleFetcher when the network and the service are both available, and from the local database
 * through ArticleFetcherFromDB otherwise. The starting intent carries a list of header entries,
 * one per list tab by index, and a background thread caches their images to files. The last tab
 * swaps the list for a grid of the remaining categories, each of which opens ArticleMoreActivity.
 * The options menu refreshes the current tab, opens other screens, and starts or stops the offline
 * download service through ResponseOfflineClickAsyncTask.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.Application;
import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.ArticleFetcher;
import cn.com.fenlatix.news.helper.ArticleFetcherFromDB;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.ImageFetcher;
import cn.com.fenlatix.news.helper.RestClient;
import cn.com.fenlatix.news.helper.StateHelper;
import cn.com.fenlatix.news.service.PersistenceService;
import cn.com.fenlatix.news.widget.PullToRefreshListView;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends Activity {

	// fetch image from server
	private ImageFetcher mImageFetcher = new ImageFetcher(73.0F);

	// category id list

	private static final int[] mCategoryIds = new int[] {	
		164,	
		9,
		21,
		331,
		93,
		267,
		2
	};

	// title array

	public static int[] titles = new int[] {
		R.string.focus,
		R.string.people,
		R.string.network, 
		R.string.commerce,
		R.string.exclusive,
		R.string.cool,
		R.string.tsina					
	};


	/**
	 * Grid icons for titles[5] and titles[6]; changeToGridViewMode reads titles[i + 5], so this
	 * array may hold at most titles.length - 5 entries.
	 */
	private int[] images = new int[] {
		R.drawable.mobile,
		R.drawable.innovation
	};

	/**
	 * Header entries from the intent extra "headerList"; entry i belongs to the list tab at
	 * category index i, and entries may carry an "image" URL that HeaderImageRunnable caches.
	 */
	private List<Map<String, Object>> mHeaderList = null;
	/**
	 * Size of mHeaderList, kept as the bound for each tab's header lookup: tab i uses entry i only
	 * when mHeaderSum > i, otherwise null.
	 */
	private int mHeaderSum = 0;

	// true while the persistence download service is running
	private boolean isOfflineDownloadMode = false;
	private StateHelper mStateHelper = null;
	/**
	 * Last value read from StateHelper by ResponseOfflineClickAsyncTask; it is overwritten before
	 * every use there.
	 */
	private int mOfflineDownloadMode = 10;
	
	/**
	 * The category of the current tab, which the refresh menu and pull-to-refresh reload.
	 */
	private int mCurrentCategoryId = mCategoryIds[0];
	/**
	 * Header entry of the current tab, or null when the list has no entry at that index; refresh
	 * and pull-to-refresh pass it back to the fetcher.
	 */
	private Map<String, Object> mHeaderMap = null;

	private ListView mListView = null;
	private GridView mGridView = null;

	private Button mPeopleButton = null;
	private Button mNetWorkButton = null;
	private Button mIndustryButton = null;
	private Button mBuyButton = null;
	private Button mDataButton = null;
	private Button mMoreButton = null;
	/**
	 * Currently highlighted tab; it is kept unclickable, and its previous value is needed by
	 * changeButtonStyle before it is replaced.
	 */
	private Button mLastSelectedButton = null;

	/**
	 * Replaced by each showProgressDialog call, so a fetch must be created after that call to
	 * receive the new dialog.
	 */
	private ProgressDialog mProgressDialog = null;
	
	private View mFooterView = null;
	private View mHeaderView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// populateStaticInterfaceUI must run before anything below, because it looks up the views
		// and toast layout that the fetchers and listeners use.
		setContentView(R.layout.home);
		
		// show waiting dialog
		
		showProgressDialog();

		// get header Listdata

		mHeaderList = (List<Map<String, Object>>) getIntent()
		.getSerializableExtra("headerList");

		// Reads the extra without a null check, so the starting intent is expected to always carry
		// "headerList".
		mHeaderSum = mHeaderList.size();
		// matching static ui

		populateStaticInterfaceUI();
		
		Map<String, Object> headerMap;
		
		// Picks the first tab's header the same way the first tab's click handler does, so the
		// initial load and a later tap on that tab behave alike.
		if(mHeaderSum > 0) {
			headerMap= mHeaderList.get(0);
			this.mHeaderMap = headerMap;
		} else {
			headerMap= null;
			this.mHeaderMap = headerMap;
		}

		// Created after the listeners are registered; they read it only when a user acts, by which
		// point it has been set.
		mStateHelper = new StateHelper(this);
		
		// Image caching additionally needs the picture-download setting, while the article fetch
		// below needs only network and service.
		if(mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable && mStateHelper.getWhetherDownPic()) {
			// cache header images
			new Thread(new HeaderImageRunnable()).start();
		}
		
		if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
			// fetch articles from server
			new ArticleFetcher(this, mProgressDialog, mImageFetcher, mListView,
					mHeaderView, mFooterView,
					getResources().getString(titles[0]), headerMap).execute(mCategoryIds[0]);
		} else {
			new ArticleFetcherFromDB(this, mProgressDialog, mImageFetcher, mListView,
					mHeaderView, mFooterView,
					getResources().getString(titles[0]), headerMap).execute(mCategoryIds[0]);
		}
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

		// The image fetcher is closed only when the activity is really ending, so pausing for
		// another screen such as settings leaves it usable on return.
		if (isFinishing()) {
			if (mImageFetcher != null) {
				mImageFetcher.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Application.isAddedHeaderView = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back press (repeat count 0) opens the exit prompt, so holding the key
		// does not stack dialogs; false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();

		switch (id) {

		case R.id.guide:
			Intent intent = new Intent(HomeActivity.this,
					HomeGuideImageActivity.class);
			startActivity(intent);
			break;
			
		case R.id.refresh:
			// Reloads whatever tab is current, using its stored category id, name and header,
			// after showing a fresh waiting dialog.
			if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
				showProgressDialog();
				new ArticleFetcher(this, mProgressDialog, mImageFetcher,
						mListView, mHeaderView, mFooterView, getCurrentCategoryName(),
						mHeaderMap).execute(mCurrentCategoryId);
			} else {
				// Toasts reuse the single layout built in populateStaticInterfaceUI; setting its
				// text and then attaching it is how every message in this class is shown.
				text.setText("网络或者TechWeb服务不可用, 过一会儿再试试:)");

				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);

				toast.show();
			}
			
			break;
		case R.id.settings:
			intent = new Intent(HomeActivity.this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.download_offline:
			// The menu item is passed along so the task can retitle it between starting and
			// stopping the download.
			new ResponseOfflineClickAsyncTask(item).execute();		
			break;
		case R.id.exit:
			showExitDialog();
			break;
		case R.id.about:
			intent = new Intent(HomeActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	
	/*
	 * 响应离线下载菜单点击，后台判断当前下载模式
	 */
	class ResponseOfflineClickAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Result codes handed from doInBackground to onPostExecute; only the latter touches the
		 * UI, the service and the menu item.
		 */
		private static final int GO_TO_SETTING_ACTIVITY = 0;
		private static final int START_OFFLINE_DOWN = 1;
		private static final int STOP_OFFLINE_DOWN = 2;
		private static final int CURRENT_MODE_GPRS = 3;
		private static final int FAIL_TO_START_OFFLINE_DOWN = 4;
		
		private MenuItem mItem = null;
		
		public ResponseOfflineClickAsyncTask(MenuItem item) {
			this.mItem = item;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
	
			int currentMode;
			
			// Example: with mode 20 and no download running the result is START_OFFLINE_DOWN; with
			// the initial mode 10 on a mobile connection it is CURRENT_MODE_GPRS.
			if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
				
				mOfflineDownloadMode = mStateHelper.getOfflineDownloadMode();
				
				// fetch mode: 30 = offline download off, 20 = any network, otherwise wifi only
				if(mOfflineDownloadMode == 30) {
					currentMode =  GO_TO_SETTING_ACTIVITY;
				} else if(mOfflineDownloadMode == 20) {
					
					// isOfflineDownloadMode is flipped only in onPostExecute, so taps alternate
					// between start and stop while the mode permits downloading.
					if (!isOfflineDownloadMode) {
						currentMode =  START_OFFLINE_DOWN;
					} else {
						currentMode = STOP_OFFLINE_DOWN;
					}
					
				} else {
					
					if(mStateHelper.getIsWifiMode()) {
						if (!isOfflineDownloadMode) {
							currentMode = START_OFFLINE_DOWN;
						} else {
							currentMode = STOP_OFFLINE_DOWN;
						}
					} else {
						currentMode = CURRENT_MODE_GPRS;
					}
				}
			} else {
				
				currentMode = FAIL_TO_START_OFFLINE_DOWN;				
			}
			
			return currentMode;
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			
			switch(result) {
			
			case GO_TO_SETTING_ACTIVITY:
				
				// Offline download is off, so the user is told and sent straight to the settings
				// screen.
				text.setText("请先打开离线下载功能");

				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);

				toast.show();
				
				Intent toSettingIntent = new Intent(HomeActivity.this,
						SettingActivity.class);
				startActivity(toSettingIntent);
				
				break;
				
			case START_OFFLINE_DOWN:
				
				startService(new Intent(HomeActivity.this, PersistenceService.class));
				// The flag and the menu title change together, so the next tap on the same item
				// stops the service.
				isOfflineDownloadMode = true;
				mItem.setTitle("取消下载");
				
				break;
				
			case STOP_OFFLINE_DOWN:
				
				stopService(new Intent(HomeActivity.this,
						PersistenceService.class));
				isOfflineDownloadMode = false;
				mItem.setTitle("离线下载");
				
				break;
				
			case CURRENT_MODE_GPRS:
				
				text.setText("当前是2G/3G网络模式, 而您的离线下载设置模式为仅wifi时开启, 请先调整下载模式");

				Toast toast2 = new Toast(getApplicationContext());
				toast2.setView(layout);

				toast2.show();
				
				break;
				
			case FAIL_TO_START_OFFLINE_DOWN:
				
				text.setText("网络或者TechWeb服务不可用, 过一会儿再试试:)");

				Toast toast3 = new Toast(getApplicationContext());
				toast3.setView(layout);

				toast3.show();
				
				break;
			}
			
		}
	
	}


	private void showExitDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(HomeActivity.this);
		dialog.setTitle("退出");
		dialog.setMessage("您确定要退出么？");
		// Confirming finishes this activity; cancelling only closes the prompt.
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				HomeActivity.this.finish();
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void populateStaticInterfaceUI() {
		
		mPeopleButton = (Button) findViewById(R.id.people_button);
		mNetWorkButton = (Button) findViewById(R.id.network_button);
		mMoreButton = (Button) findViewById(R.id.more_button);
		mIndustryButton = (Button) findViewById(R.id.industry_button);
		mBuyButton = (Button) findViewById(R.id.buy_button);
		mDataButton = (Button) findViewById(R.id.data_button);

		// mListView is cast to PullToRefreshListView below, so the layout must supply that widget
		// under this id.
		mListView = (ListView) findViewById(R.id.article_listview);
		mGridView = (GridView) findViewById(R.id.morearticle_gridview);

		mHeaderView = LayoutInflater.from(HomeActivity.this).inflate(
				R.layout.articlelist_header, null);

		mFooterView = LayoutInflater.from(HomeActivity.this).inflate(
				R.layout.articlelist_item_lastone, null);
		
		// Builds the shared toast view once; later messages only change the text of this TextView.
		inflater = getLayoutInflater();
		layout = inflater.inflate(R.layout.transparent_toast_white,
				(ViewGroup) findViewById(R.id.ll_toast));
		text = (TextView) layout.findViewById(R.id.tw_toast);
		

		((PullToRefreshListView) mListView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
					new ArticleFetcher(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getCurrentCategoryName(), mHeaderMap).execute(
									mCurrentCategoryId);
				} else {
					((PullToRefreshListView) mListView).onRefreshComplete();

					// show network or FenlaTix service unavailable message
					text.setText("网络或者TechWeb服务不可用, 过一会儿再试试:)");

					Toast toast = new Toast(getApplicationContext());
					toast.setView(layout);

					toast.show();
				}
			}
		});


		mLastSelectedButton = mPeopleButton;

		mPeopleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showProgressDialog();
				
				changeToListViewMode();
				// The old tab must be restyled and re-enabled before mLastSelectedButton is
				// replaced, or it would stay unclickable and highlighted.
				changeButtonStyle(mPeopleButton, mLastSelectedButton);
				mLastSelectedButton.setClickable(true);
				mPeopleButton.setClickable(false);

				mLastSelectedButton = mPeopleButton;
				
				// With no header entries this tab gets null, and mHeaderMap follows so a later
				// refresh uses the same value.
				Map<String, Object> headerMap;
				if(mHeaderSum > 0) {
					headerMap= mHeaderList.get(0);
					mHeaderMap = headerMap;
				} else {
					headerMap= null;
					mHeaderMap = null;
				}
				
				mCurrentCategoryId = mCategoryIds[0];
				if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
					new ArticleFetcher(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[0]), headerMap)
							.execute(mCategoryIds[0]);
				} else {
					new ArticleFetcherFromDB(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[0]), headerMap)
							.execute(mCategoryIds[0]);
				}
			}

		});
		// Like any selected tab, the first one takes no tap until another tab is chosen.
		mPeopleButton.setClickable(false);
		mNetWorkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showProgressDialog();
				
				changeToListViewMode();
				changeButtonStyle(mNetWorkButton, mLastSelectedButton);
				mLastSelectedButton.setClickable(true);
				mNetWorkButton.setClickable(false);
				mLastSelectedButton = mNetWorkButton;
				
				Map<String, Object> headerMap;
				
				// The bound matches the index read: entry 1 exists only when the list holds at
				// least two entries.
				if(mHeaderSum > 1) {
					headerMap= mHeaderList.get(1);
					mHeaderMap = headerMap;
				} else {
					headerMap= null;
					mHeaderMap = null;
				}

				mCurrentCategoryId = mCategoryIds[1];
				if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
					new ArticleFetcher(HomeActivity.this, mProgressDialog,
							mImageFetcher, mListView, mHeaderView, mFooterView,
							getResources().getString(titles[1]), headerMap)
							.execute(mCategoryIds[1]);
				} else {
					new ArticleFetcherFromDB(HomeActivity.this, mProgressDialog,
							mImageFetcher, mListView, mHeaderView, mFooterView,
							getResources().getString(titles[1]), headerMap)
							.execute(mCategoryIds[1]);
				}
			}
		});
		
		mIndustryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showProgressDialog();
				
				changeToListViewMode();
				changeButtonStyle(mIndustryButton, mLastSelectedButton);
				mLastSelectedButton.setClickable(true);
				mIndustryButton.setClickable(false);
				mLastSelectedButton = mIndustryButton;
				
				Map<String, Object> headerMap;
				
				// Example: with three header entries, mHeaderSum is 3, so this tab gets entry 2,
				// while the tab after it gets null.
				if(mHeaderSum > 2) {
					headerMap= mHeaderList.get(2);
					mHeaderMap = headerMap;
				} else {
					headerMap= null;
					mHeaderMap = null;
				}
				
				mCurrentCategoryId = mCategoryIds[2];
				if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
					new ArticleFetcher(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[2]), headerMap)
							.execute(mCategoryIds[2]);
				} else {
					new ArticleFetcherFromDB(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[2]), headerMap)
							.execute(mCategoryIds[2]);
				}
			}
		});
		
		mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				showProgressDialog();
				
				changeToListViewMode();
				changeButtonStyle(mBuyButton, mLastSelectedButton);
				mLastSelectedButton.setClickable(true);
				mBuyButton.setClickable(false);
				mLastSelectedButton = mBuyButton;
				
				Map<String, Object> headerMap;
				
				// Entry 3 exists only when the list holds four or more entries; otherwise this tab
				// shows no header.
				if(mHeaderSum > 3) {
					headerMap= mHeaderList.get(3);
					mHeaderMap = headerMap;
				} else {
					headerMap= null;
					mHeaderMap = null;
				}

				mCurrentCategoryId = mCategoryIds[3];
				if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
					new ArticleFetcher(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[3]), headerMap)
							.execute(mCategoryIds[3]);
				} else {
					new ArticleFetcherFromDB(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[3]), headerMap)
							.execute(mCategoryIds[3]);
				}
			}
		});
		mDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showProgressDialog();
				changeToListViewMode();
				changeButtonStyle(mDataButton, mLastSelectedButton);
				mLastSelectedButton.setClickable(true);
				mDataButton.setClickable(false);
				mLastSelectedButton = mDataButton;
				
				Map<String, Object> headerMap;
				
				// Last list tab, at category index 4; indexes 5 and up are reached only from the
				// grid.
				if(mHeaderSum > 4) {
					headerMap= mHeaderList.get(4);
					mHeaderMap = headerMap;
				} else {
					headerMap= null;
					mHeaderMap = null;
				}

				mCurrentCategoryId = mCategoryIds[4];
				if (mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable) {
					new ArticleFetcher(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[4]), headerMap)
							.execute(mCategoryIds[4]);
				} else {
					new ArticleFetcherFromDB(HomeActivity.this, mProgressDialog, mImageFetcher,
							mListView, mHeaderView, mFooterView,
							getResources().getString(titles[4]), headerMap)
							.execute(mCategoryIds[4]);
				}
			}
		});

		// Unlike the list tabs, this one shows no waiting dialog and starts no fetch; it only
		// builds the grid of extra categories.
		mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeToGridViewMode();
				changeButtonStyle(mMoreButton, mLastSelectedButton);
				mLastSelectedButton.setClickable(true);
				mMoreButton.setClickable(false);
				mLastSelectedButton = mMoreButton;

				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						
						Intent intent = new Intent(HomeActivity.this, ArticleMoreActivity.class);
						// Grid position p maps to category index p + 5: position 0 gives
						// mCategoryIds[5], 267, with the title at titles[5].
						intent.putExtra("categoryId", mCategoryIds[position+5]);
						intent.putExtra("categoryName", getResources().getString(titles[position+5]));
						
						// Each grid choice is started as its own task through this flag.
						intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
					}
				});
			}
		});

	}

	// name of the tab whose category mCurrentCategoryId holds
	private String getCurrentCategoryName() {
		// Linear search for mCurrentCategoryId; it is only ever assigned from mCategoryIds, so a
		// match exists. Example: 21 stops at i = 2 and returns the text of titles[2].
		int i = 0;
		while (mCategoryIds[i] != mCurrentCategoryId) {
			i++;
		}
		return getResources().getString(titles[i]);
	}

	// change button style
	private void changeButtonStyle(Button currentSelectedBtn,
			Button lastSelectedBtn) {
		// The chosen tab gets the list background with white text, the previous one a transparent
		// background with black text.
		currentSelectedBtn.setBackgroundResource(R.drawable.list_bg);
		currentSelectedBtn.setTextColor(currentSelectedBtn.getResources().getColor(
				R.color.white));
		
		lastSelectedBtn.setBackgroundColor(lastSelectedBtn.getResources()
				.getColor(R.color.transparent));
		lastSelectedBtn.setTextColor(lastSelectedBtn.getResources().getColor(
				R.color.black));		
	}

	private void changeToListViewMode() {
		mListView.setVisibility(View.VISIBLE);
		// Hides the grid so that only the article list takes the tab area.
		mGridView.setVisibility(View.GONE);
	}

	private void changeToGridViewMode() {
		mListView.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);

		ArrayList<HashMap<String, Object>> menuList =  new ArrayList<HashMap<String, Object>>();

		// One grid cell per entry in images, each paired with the title at titles[i + 5];
		// SimpleAdapter binds "text" and "image" to the item layout's two views.
		for (int i = 0; i < images.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();       
			map.put("text", getResources().getString(titles[i+5]));
			map.put("image", images[i]);  
			menuList.add(map);  
		}

		SimpleAdapter articleGridAdapter = new SimpleAdapter(HomeActivity.this,
				menuList, R.layout.articlegrid_item, 
				new String[]{"text", "image"},
				new int[]{R.id.more_text_button, R.id.more_img_button});
		mGridView.setAdapter(articleGridAdapter);
	}
	

	private class HeaderImageRunnable implements Runnable {

		@Override
		public void run() {

			// Runs on its own thread; each entry with an "image" URL is saved to the image cache
			// directory under the name ApplicationUtils.imageName builds from that URL.
			for (Map<String, Object> map : mHeaderList) {
				if(map.get("image") != null) {
					String imageUrl = (String) map.get("image");

					// The REST context path is set before each new client instance is created.
					RestClient.setContextPath(getResources().getString(R.string.host_uri));
					RestClient client = RestClient.newInstance();
					File imageFile = new File(CacheHelper.getImageDir(HomeActivity.this),
							ApplicationUtils.imageName(imageUrl));

					// An existing file is skipped, so images cached on an earlier launch are not
					// downloaded again.
					if(!imageFile.exists()) {
						client.saveImageToFile(imageUrl,imageFile);
					}
				}
			}
		}
	}

	/*
	 * Toast 提示相关
	 */
	private LayoutInflater inflater = null;
	/**
	 * Filled in populateStaticInterfaceUI; every toast in this class writes its message into text
	 * and shows layout, so these must be set before any message appears.
	 */
	private View layout = null;
	private TextView text = null;
	
	private void showProgressDialog() {
		
		// Indeterminate dialog with an empty title; it is assigned to the field so the next fetch
		// created can be given it.
		mProgressDialog = ProgressDialog.show(
				HomeActivity.this, "", getResources().getString(R.string.progress_catch_articles), true);
	}
}
