/*
 * Loads a category's stored articles from the local database on a background thread, binds them to
 * a ListView, then pages more rows in on demand. doInBackground resets paging and parses the first
 * page into mArticleList, a list of string-keyed maps. onPostExecute then wires the click, scroll,
 * header and footer handlers and installs an adapter that shares that list. Later pages load on
 * plain threads that append to mArticleList and post a message to the handler. The handler grows
 * the adapter's count, advances mCurrentPage and clears the loading guard. Category id 2 takes its
 * own parse path, adapter and detail screen throughout.
 */
package cn.com.fenlatix.news.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.Application;
import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.activity.ArticleDetailActivity;
import cn.com.fenlatix.news.activity.ArticleDetailTSinaActivity;
import cn.com.fenlatix.news.entity.Article;
import cn.com.fenlatix.news.entity.ArticleDetailListDTO;
import cn.com.fenlatix.news.entity.ArticleTsina;
import cn.com.fenlatix.news.entity.ArticleTsinas;
import cn.com.fenlatix.news.entity.Articles;
import cn.com.fenlatix.news.entity.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The single Integer parameter is the category id, and the result array carries a status code
 * followed by that same id.
 */
public class ArticleFetcherFromDB extends AsyncTask<Integer, Void, Integer[]> {
	private Context mContext;
	private ArticleListAdapter mArticleListAdapter = null;
	private ArticleListTsinaAdapter mArticleListTsinaAdapter = null;
	private SharedPrefsHelper mSharedPrefsHelper;
	private ImageFetcher mImageFetcher = null;
	private ProgressDialog mProgressDialog = null;
	private ImageView mHeaderImageView;
	/**
	 * Number of rows the handler adds to the adapter's visible count after a page loads. It is 10,
	 * or the smaller count of the last page fetched.
	 */
	private int mPageSize = 10;
	private ImageView mImageView;
	/**
	 * Next page number to read. It starts at 1, becomes 2 after the first load, and rises by one
	 * with each successful extra page.
	 */
	private int mCurrentPage = 1;
	/**
	 * Row maps shared with whichever adapter is installed. The paging threads append to this list
	 * directly, and the adapter shows the new rows only after the handler raises its count.
	 */
	private List<Map<String, Object>> mArticleList = null;
	/**
	 * Article count of the most recent parse. It is set before the rows are built, so it can hold
	 * a count from a parse that later threw.
	 */
	private int mArticlesAmount = 0;
	private int mCategoryId;
	/**
	 * mLastItem and mTotalItem are written by onScroll and read by onScrollStateChanged to tell
	 * when the final row is visible.
	 */
	private int mLastItem;
	private int mTotalItem;
	/**
	 * Article index of the last tapped row, after the rows above the article data are taken off.
	 */
	private int mPosition;
	private String mCategoryName;
	private View mFooterView = null;
	private View mHeaderView = null;
	/**
	 * Title, image and detail fields for the header view. When this is null, the header's text,
	 * image and click handler are left untouched.
	 */
	private Map<String, Object> mHeaderMap = null;
	private ImageButton mImageButtonGetMore = null;
	private ListView mListView = null;
	// Used to judge whether the last finished get articles data
	private boolean isFinishedLoadingNextPage = true;
	/**
	 * Toast content inflated once in the constructor and reused by every toast this class shows;
	 * only its text changes.
	 */
	private LayoutInflater inflater=null;
	private View layout = null;
	private TextView text = null;
	/**
	 * Status codes returned as the first element of doInBackground's result; onPostExecute acts on
	 * R_SUCCESS and R_DB_ERROR.
	 */
	private final static int R_SUCCESS = 1;
	private final static int R_FAIL = 0;
	private final static int R_DB_ERROR = 4;

	/**
	 * context must be an Activity. It is cast to one here for the inflater and the toast parent
	 * lookup, and again later for view lookups.
	 */
	public ArticleFetcherFromDB(Context context, ProgressDialog progressDialog, ImageFetcher imageFetcher, ListView listView,
			View header, View footer, String categoryName, Map<String, Object> headerMap) {
		mContext = context;
		mProgressDialog = progressDialog;
		mImageFetcher = imageFetcher;
		mListView = listView;
		mHeaderView = header;
		mFooterView = footer;
		mCategoryName = categoryName;
		mHeaderMap = headerMap;
		inflater = ((Activity)mContext).getLayoutInflater();
		layout = inflater.inflate(R.layout.transparent_toast_white,
		        			   (ViewGroup)((Activity)mContext).findViewById(R.id.ll_toast));
		text = (TextView)layout.findViewById(R.id.tw_toast);
		
		// The adapters get the ImageFetcher passed to the constructor, or a new one if it is null.
		if (mImageFetcher == null) {
			mImageFetcher = new ImageFetcher(73.0F);
		}
		mSharedPrefsHelper = new SharedPrefsHelper(mContext);
	}

	/*
	 * Saves the refresh time and loads the first page of articles from the
	 * local database.
	 */
	@Override
	protected Integer[] doInBackground(Integer... params) {
    	// The refresh time is saved before the query runs, so it is updated even when the load
    	// fails.
    	mSharedPrefsHelper.saveLastUpdateTime(mCategoryName, ApplicationUtils.getRefreshTime());
    	
		Integer[] returnValues = new Integer[2];
		//start to retrieve data
		mCategoryId = params[0];
		// mCategoryId, set just above, is what the handler later uses to pick the adapter to grow.
		// populateDynamicInterfaceUI instead gets the id through returnValues[1].
		returnValues[0] = tryConnectAndRetrieveDataFromDB(params[0]);
		returnValues[1] = params[0];
		return returnValues;
	}

	/*
	 * On success, display the data from db in UI. 
	 * On failure, display failure in UI. 
	 * The progress dialog is also removed.
	 */
	@Override
	protected void onPostExecute(Integer[] result) {
		// result[1] carries the category id back to the UI thread for building the list.
		switch (result[0]) {
			case R_SUCCESS:
				try {
					// Resets the growth step to a full page before the listeners that use it are
					// wired.
					mPageSize = 10;
					// Set UI items when articles have been loaded.
					populateDynamicInterfaceUI(result[1]);
				} finally {
					// The dialog is dismissed even if building the UI throws, and the field is
					// cleared so a later path does not dismiss it again.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				break;
			case R_DB_ERROR:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			text.setText("打开离线内容好像失败了:)");
			Toast toast = new Toast(mContext);
			toast.setView(layout);
			toast.show();
				break;
		}
	}

	// Set up UI items
	private void populateDynamicInterfaceUI(int categoryId) {
		// Reads the time stored by doInBackground, so the label shows the time of this load.
		String lastUpdateTime = mSharedPrefsHelper.getLastUpdateTime(mCategoryName);
		//refresh time 
		((TextView) ((Activity)mContext).findViewById(R.id.pull_to_refresh_updated_at)).setText("上次更新:" + lastUpdateTime);
		((Activity)mContext).findViewById(R.id.pull_to_refresh_updated_at).setVisibility(View.VISIBLE);

		// List Listener
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The first article sits at position 2 when a header view is present and
						// at position 1 otherwise. For example, with a header, tapping position 3
						// opens article 1.
						if (mHeaderView != null) {
							mPosition = position - 2;
						} else {
							mPosition = position - 1;
						}
						// A negative index means a row above the articles was tapped, and one past
						// the list the footer, so nothing opens.
						if (mPosition >= 0 && mPosition < mArticleList.size()) {
							// Category 2 rows open the other detail screen and also pass tsinaid.
							// Both branches highlight the tapped row through the adapter before
							// starting the activity.
							if (categoryId == 2) {
								mArticleListTsinaAdapter.setCurrentIndex(mPosition);
								mArticleListTsinaAdapter.notifyDataSetChanged();
								Intent intent = new Intent(mContext,
										ArticleDetailTSinaActivity.class);
								intent.putExtra("ChannelName", mCategoryName);
								intent.putExtra("mPosition", mPosition);
								new ArticleDetailListDTO(mArticleList);
								intent.putExtra("title", (String) mArticleList.get(mPosition).get("title"));
			                    intent.putExtra("source", (String) mArticleList.get(mPosition).get("source"));
			                    intent.putExtra("pubdate", (String) mArticleList.get(mPosition).get("pubdate"));
			                    intent.putExtra("text", (String) mArticleList.get(mPosition).get("text"));
			                    intent.putExtra("image", (String) mArticleList.get(mPosition).get("image"));
			                    intent.putExtra("url", (String) mArticleList.get(mPosition).get("url"));
			                    intent.putExtra("tsinaid", (String) mArticleList.get(mPosition).get("tsinaid"));
								mContext.startActivity(intent);
							} else {
								mArticleListAdapter.setCurrentIndex(mPosition);
								mArticleListAdapter.notifyDataSetChanged();
								Intent intent = new Intent(mContext,
										ArticleDetailActivity.class);
								intent.putExtra("ChannelName", mCategoryName);
								intent.putExtra("mPosition", mPosition);
								new ArticleDetailListDTO(mArticleList);
								intent.putExtra("title", (String) mArticleList.get(mPosition).get("title"));
			                    intent.putExtra("source", (String) mArticleList.get(mPosition).get("source"));
			                    intent.putExtra("pubdate", (String) mArticleList.get(mPosition).get("pubdate"));
			                    intent.putExtra("text", (String) mArticleList.get(mPosition).get("text"));
			                    intent.putExtra("image", (String) mArticleList.get(mPosition).get("image"));
			                    intent.putExtra("url", (String) mArticleList.get(mPosition).get("url"));
								mContext.startActivity(intent);
							}
						}
					}
				});

		// Add one item in the list
		addLastOneItem(categoryId);
		// add the header view
		if (mHeaderView != null) {
			// Application.isAddedHeaderView is a process-wide flag. The header is added once and
			// the flag cleared, so later loads do not add it to the list again.
			if (Application.isAddedHeaderView) {
				mListView.addHeaderView(mHeaderView);
				Application.isAddedHeaderView = false;
			}
			if (mHeaderMap != null) {
				String topText = (String)mHeaderMap.get("title");
				((TextView)mHeaderView.findViewById(R.id.top_text)).setText(topText);
				
				String imageUrl = (String)mHeaderMap.get("image");
				mHeaderImageView = (ImageView)mHeaderView.findViewById(R.id.top_image);
				// The header image is shown only if it is already in the image cache directory.
				// Nothing is downloaded here; without it the header shows no picture.
				mHeaderImageView.setImageDrawable(null);
				if (imageUrl != null) {
					// The cached file is looked up in CacheHelper's image directory, under the
					// name ApplicationUtils.imageName derives from the URL.
					File imageFile = new File(CacheHelper.getImageDir(mContext), ApplicationUtils.imageName(imageUrl)); 
					if (imageFile.exists()) {
						mHeaderImageView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
					}
				}
				// Tapping the header image always opens the general detail screen, whatever the
				// category.
				mHeaderImageView.setOnClickListener(new View.OnClickListener(){
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent(mContext,ArticleDetailActivity.class);
	                    intent.putExtra("ChannelName", mCategoryName);
	                    intent.putExtra("title", (String) mHeaderMap.get("title"));
	                    intent.putExtra("source", (String) mHeaderMap.get("source"));
	                    intent.putExtra("pubdate", (String) mHeaderMap.get("pubdate"));
	                    intent.putExtra("text", (String) mHeaderMap.get("text"));
	                    intent.putExtra("image", (String) mHeaderMap.get("image"));
	                    intent.putExtra("url", (String) mHeaderMap.get("url"));
	                    mContext.startActivity(intent);
	                }
	            });
			}
			
		}
		// Each successful load installs a new adapter over mArticleList. The item listener and the
		// handler reach it through these fields, so they use whichever one was set last.
		if (categoryId == 2) {
			mArticleListTsinaAdapter = new ArticleListTsinaAdapter(mContext, mArticleList, mImageFetcher);
			mListView.setAdapter(mArticleListTsinaAdapter);
			mArticleListTsinaAdapter.notifyDataSetChanged();
		} else {
			mArticleListAdapter = new ArticleListAdapter(mContext, mArticleList, mImageFetcher);
			mListView.setAdapter(mArticleListAdapter);
			mArticleListAdapter.notifyDataSetChanged();
		}
		// set list scroll listener, if the list scroll to the bottom, add one 
		// item to the list, with a rotating images stand for loading data
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when no page is loading and the last visible position is the final
				// row, which is the footer. For example, with 12 rows, last position 11 gives 11 +
				// 1 == 12. The check waits for scrolling to become idle.
				if (isFinishedLoadingNextPage && mLastItem + 1 == mTotalItem) {
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						// mark loading in progress
						isFinishedLoadingNextPage = false;
						mImageButtonGetMore.setImageResource(R.drawable.indicator_load_more_article);
						// load data
						Animation roundAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);
						roundAnimation.setInterpolator(new LinearInterpolator());
						mImageButtonGetMore.startAnimation(roundAnimation);
						// The query runs off the UI thread, and its outcome reaches the views only
						// through handler messages. Message 0 means a failed or empty page;
						// message 1 means rows were added, with mPageSize set first.
						new Thread(new Runnable(){
							public void run(){
								boolean result = addNextPageDataToList(categoryId, mCurrentPage);
								if (!result) {
									Message msg = handler.obtainMessage(0);
									handler.sendMessage(msg);
								} else if (mArticlesAmount <= 0) {
									Message msg = handler.obtainMessage(0);
									handler.sendMessage(msg);
								} else if (mArticlesAmount == 10) {
									mPageSize = 10;
									Message msg = handler.obtainMessage(1);
									handler.sendMessage(msg);
								} else {
									mPageSize = mArticlesAmount;
									Message msg = handler.obtainMessage(1);
									handler.sendMessage(msg);
								}
							}
						}).start();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The positions include the header and footer rows, and so does totalItemCount.
				mLastItem = mListView.getLastVisiblePosition();
				mTotalItem = totalItemCount;
			}
		});
		
        //return home
        mImageView = (ImageView) ((Activity)mContext).findViewById(R.id.logo_imageview);
        mImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	mListView.setSelection(1);
            }
        });
	}

	// Default add a footer view in the list, with a button to load more data
	private void addLastOneItem(int categoryId) {
		// Removing the footer first keeps repeated loads from stacking footers. mFooterView must
		// be non-null, since its button is looked up unconditionally next.
		if (mFooterView != null) {
			mListView.removeFooterView(mFooterView);
		}
		mImageButtonGetMore = (ImageButton)mFooterView.findViewById(R.id.ArtilceItemGetMore);
		mImageButtonGetMore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Shares the isFinishedLoadingNextPage guard with the scroll listener. Both set it
				// on the UI thread before starting a thread, so a tap and a scroll cannot start
				// two loads at once.
				if (isFinishedLoadingNextPage) {
					// mark loading in progress
					isFinishedLoadingNextPage = false;
					mImageButtonGetMore.setImageResource(R.drawable.indicator_load_more_article);
					// load data
					Animation roundAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);
					roundAnimation.setInterpolator(new LinearInterpolator());
					mImageButtonGetMore.startAnimation(roundAnimation);
					
					new Thread(new Runnable(){
						public void run(){
							boolean result = addNextPageDataToList(categoryId, mCurrentPage);
							if (!result) {
								Message msg = handler.obtainMessage(0);
								handler.sendMessage(msg);
							} else if (mArticlesAmount <= 0) {
								Message msg = handler.obtainMessage(0);
								handler.sendMessage(msg);
							} else if (mArticlesAmount == 10) {
								mPageSize = 10;
								Message msg = handler.obtainMessage(1);
								handler.sendMessage(msg);
							} else {
								mPageSize = mArticlesAmount;
								Message msg = handler.obtainMessage(1);
								handler.sendMessage(msg);
							}
						}
					}).start();
				}
			}
		});
		mListView.addFooterView(mFooterView);
	}
	
	/**
	 * Appends the parsed rows of the category's next page to mArticleList and returns true. Any
	 * exception, including iterating a null list after a failed parse, returns false with nothing
	 * appended by this call.
	 */
	private boolean addNextPageDataToList(int categoryId, int currentPage) {
		boolean result = false;
		try {
			String listDataStr = initDataForArticleList(categoryId, currentPage);
			List<Map<String, Object>> list = formatDataForArticleList(listDataStr, categoryId);
			for(Map<String, Object> m:list){
				mArticleList.add(m);
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Restarts paging at page 1. On success the counter moves to 2, so the first "load more"
	 * fetches page 2.
	 */
	private int tryConnectAndRetrieveDataFromDB(Integer currentCatId) {
		mCurrentPage = 1 ;
		String listDataStr = initDataForArticleList(currentCatId, mCurrentPage);
		// A null or blank string from the database counts as a database error before any parsing
		// is tried.
		if (listDataStr == "" || listDataStr == null || listDataStr.trim().equals("")) {
			return R_DB_ERROR;
		} else {
			mArticleList = formatDataForArticleList(listDataStr, currentCatId);
		}
		// Check to see if got anything
		if(mArticleList == null || mArticleList.size() == 0){
			// An empty parse also counts as a database error, so onPostExecute shows the failure
			// toast instead of an empty list.
			return R_DB_ERROR;
		}
		mCurrentPage++;
		return R_SUCCESS;
	}

	/**
	 * Opens the database for this one query and closes the cursor and adapter in finally. The
	 * cursor is moved to its first row before DbAdapter.cursorToArticles turns it into one string.
	 * Any exception is logged and null is returned, which the callers treat as failure.
	 */
	private String initDataForArticleList(int currentCatId, int currentPage) {
		DbAdapter dbAdapter = new DbAdapter(mContext);
		Cursor cursor = null;
		String result = null;
		try {
			dbAdapter.open();
			cursor = dbAdapter.fetchArticlesByCatidAndPage(mCurrentPage, currentCatId);
			cursor.moveToPosition(0);
			result = DbAdapter.cursorToArticles(cursor);
		} catch (Exception e) {
			Log.i("FenlaTix", "Open database error: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
		// return the converted result string
		return result;
	}
	
	/**
	 * Returns null if parsing throws, also partway through, and callers treat null as failure.
	 * mArticlesAmount is set to the parsed count before any rows are built.
	 */
	private List<Map<String, Object>> formatDataForArticleList(String listDataStr, int currentCatId) {
		// if parsing fails, the list is null

		List<Map<String, Object>> list = null;
		// Category 2 rows get a fixed source and empty author, text and url. Their title comes
		// from the item's text, and pubdate from getTimeStamp applied to its creation time.
		if (currentCatId == 2) {
			try {
				ArticleTsinas articles = ApplicationUtils.getArticleTsinasByDom4j(listDataStr);
				mArticlesAmount = articles.getArticleTsinas().size();
				list = new ArrayList<Map<String, Object>>();
				for (ArticleTsina oneArticleTsina : articles.getArticleTsinas()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", oneArticleTsina.getText());
					map.put("source", "FenlaTix");                                                                                   
					map.put("pubdate", ApplicationUtils.getTimeStamp(oneArticleTsina.getCreatedAt()));                             
					map.put("image", oneArticleTsina.getBmiddle());
					map.put("repost", (oneArticleTsina.getReposts()));
					map.put("comment", (oneArticleTsina.getComments()));
					map.put("author", "");
					map.put("text", "");
					map.put("url", "");
					list.add(map);
				}
			} catch (Exception e) {
				Log.i("FenlaTix", "failed to format article string from db: " + e);
				list = null;
			}
		} else {
			try {
				Articles articles = ApplicationUtils.getArticlesByDom4j(listDataStr);
				mArticlesAmount = articles.getArticles().size();
				list = new ArrayList<Map<String, Object>>();
				for (Article oneArticle : articles.getArticles()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", oneArticle.getTitle());
					map.put("source", oneArticle.getSource());
					map.put("pubdate", oneArticle.getPubdate());
					// Only the first image of an article is kept, and an article with no images
					// stores a null image.
					List<Image> imageList = oneArticle.getImages();
					if (imageList.size() <= 0) {
						map.put("image", null);
					} else {
						map.put("image", imageList.get(0).getImage());
					}
					map.put("author", oneArticle.getAuthor());
					map.put("text", oneArticle.getText());
					map.put("url", oneArticle.getUrl());
					list.add(map);
				}
			} catch (Exception e) {
				Log.i("FenlaTix", "failed to format article string from db: " + e);
				list = null;
			}
		}
		
		return list;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object. The
	 * paging threads post here so that view changes run on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// Failure or empty page: shows the no-more toast and resets the button.
				// mCurrentPage is left as it is, so the next attempt reads the same page again.
				case 0:
				text.setText("好像没有更多的内容了:)");
				Toast toast1 = new Toast(mContext);
				toast1.setView(layout);
				toast1.show();
				mImageButtonGetMore.clearAnimation();
				mImageButtonGetMore.setImageResource(R.drawable.article_item_get_more);
				isFinishedLoadingNextPage = true;
				break;
				case 1:
				// Success: grows the visible count by mPageSize, so 10 rows shown plus a 7-row
				// page gives 17. It then moves mCurrentPage on, so the next load reads the
				// following page.
				if (mCategoryId == 2) {
					int length = mArticleListTsinaAdapter.getCount();
					length += mPageSize;
					mArticleListTsinaAdapter.setCount(length);
					mArticleListTsinaAdapter.notifyDataSetChanged();
				} else {
					int length = mArticleListAdapter.getCount();
					length += mPageSize;
					mArticleListAdapter.setCount(length);
					mArticleListAdapter.notifyDataSetChanged();
				}
				mImageButtonGetMore.clearAnimation();
				mImageButtonGetMore.setImageResource(R.drawable.article_item_get_more);
				mCurrentPage++;
				isFinishedLoadingNextPage = true;
				break;
				default:
				break;
			}
			super.handleMessage(msg);
		};
	};

}
