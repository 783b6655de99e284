/*
 * Shows one news article as a scrolling list: a header with title, date, source and an optional
 * image, then one row per paragraph. onCreate fills fields from the launching Intent, then runs
 * addUI, addData and setListeners in that order. The arrow buttons page through the shared list
 * from ArticleDetailListDTO by swapping in a fresh layout and running getPageData and the same
 * three steps again. Double tapping the text, or an auto full screen preference, hides the top bar
 * and switches the window to full screen. Menu items and the share button hand the article URL to
 * other activities, each checking the network first.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.entity.ArticleDetailListDTO;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.ImageFetcher;
import cn.com.fenlatix.news.helper.RestClient;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;
import cn.com.fenlatix.news.helper.StateHelper;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleDetailActivity extends Activity {
	/**
	 * Fields for the article on screen, set by getIntentData at start and by getPageData after
	 * each page turn; ChannelName is only set from the Intent, so the category label stays the
	 * same while paging.
	 */
	String title;
	String source;
	String pubdate;
	String text;
	String ChannelName;
	String imageUrl;
	ListView mListView;
	ImageView mPageRightUp;
	ImageView mPageLeftDown;
	ImageView mImageView;
	ImageView mShareButton;
	ImageView mDetailImageView;
	TextView mSource;
	TextView mTime;
	TextView mTitle;
	TextView mCategoryName;
	TextView textView;
	RelativeLayout mDetailTopView;
	StateHelper mStateHelper;
	String[] paragraphs;
	/**
	 * Shared article list and the index of the article shown; when the list is null, mPosition
	 * stays 0 and both page arrows are hidden.
	 */
	List<Map<String, Object>> mArticleList;
	int mPosition;
	View view;
	ImageFetcher mImageFetcher;
	File imageFile;
	SharedPrefsHelper mSharedPrefsHelper;
	StateHelper stateHelper;
	String url;
	/**
	 * Custom toast view and its text, reused by every message: set textView's text, then show a
	 * Toast with this layout.
	 */
	View layout;
	LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_detail_list);
		mSharedPrefsHelper = new SharedPrefsHelper(this);
		mStateHelper = new StateHelper(this);
		if (mStateHelper.getWhetherUseAnimation()) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			findViewById(R.id.detail_linearlayout).startAnimation(anim);
		}
		// getIntentData must run first because addUI reads mArticleList and mPosition, and addData
		// reads the text and image fields.
		getIntentData();
		addUI();
		addData();
		setListeners();
		new AutoFullScreenTask().execute();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.detail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.guide:
			Intent intent = new Intent(this, HomeGuideImageActivity.class);
			startActivity(intent);
			break;
		case R.id.browser:
			if (mStateHelper.getIsNetworkAvailable()) {
				try {
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
					// Uri.parse gets whatever URL was stored; any exception from parsing or
					// starting the activity falls to the toast below.
					mIntent.setData(Uri.parse(url));
					startActivity(mIntent);
				} catch (Exception ex) {
					Log.i("FenlaTix", "Failed to open original url: " + ex);
					textView.setText("打开原始页面失败了:)");
					Toast toast = new Toast(getApplicationContext());
					toast.setView(layout);
					toast.show();
				}
			} else {
				textView.setText("无可用网络连接:)");
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				toast.show();
			}
			break;
		case R.id.send:
			if (mStateHelper.getIsNetworkAvailable()) {
				try {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "来自TechWeb客户端分享");
					// Title and URL are joined with no separator between them.
					shareIntent.putExtra(Intent.EXTRA_TEXT, title + url + " (来自TechWeb客户端)");
					Intent chooser = Intent.createChooser(shareIntent, "分享");
					startActivity(chooser);
				} catch (Exception ex) {
					Log.i("FenlaTix", "Failed to share by third app: " + ex);
					textView.setText("分享失败了:)");
					Toast toast = new Toast(getApplicationContext());
					toast.setView(layout);
					toast.show();
				}
			} else {
				textView.setText("无可用网络连接:)");
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				toast.show();
			}
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public void addUI() {
		// The header is inflated unattached here; addData adds it to the list, so addData must
		// follow addUI.
		view = LayoutInflater.from(ArticleDetailActivity.this).inflate(R.layout.article_detail_list_header, null);
		mTitle = (TextView) view.findViewById(R.id.detail_header_title);
		mTime = (TextView) view.findViewById(R.id.detail_header_datatime);
		mSource = (TextView) view.findViewById(R.id.detail_header_author);
		mListView = (ListView) findViewById(R.id.detail_listview);
		mCategoryName = (TextView) findViewById(R.id.detail_top_categoryname);
		mDetailImageView = (ImageView) view.findViewById(R.id.detail_image_button);
		mDetailTopView = (RelativeLayout) findViewById(R.id.detail_header_top);
		mPageRightUp = (ImageView) findViewById(R.id.slide_to_right);
		mPageLeftDown = (ImageView) findViewById(R.id.slide_to_left);
		mShareButton = (ImageView) findViewById(R.id.share_imagebutton);
		inflater = getLayoutInflater();
		layout = inflater.inflate(R.layout.transparent_toast_white, (ViewGroup) findViewById(R.id.ll_toast));
		textView = (TextView) layout.findViewById(R.id.tw_toast);

		// Hides an arrow at either end of the list; for a list of 5 at index 4 only the right
		// arrow goes, at index 0 only the left.
		if (mArticleList == null) {
			mPageLeftDown.setVisibility(View.GONE);
			mPageRightUp.setVisibility(View.GONE);
		} else {
			if (mPosition == 0) {
				mPageLeftDown.setVisibility(View.GONE);
			}
			if (mPosition == mArticleList.size() - 1) {
				mPageRightUp.setVisibility(View.GONE);
			}
		}

		mImageView = (ImageView) findViewById(R.id.detail_top_image);
		// Tapping the top image jumps the list back to its first row, the header.
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mListView.setSelection(0);
			}
		});
	}

	public void addData() {
		// The regex matches a literal backslash followed by n, not a newline, so text holding the
		// two characters \n between "First" and "Second" gives ["First", "Second"].
		paragraphs = text.split("\\\\n");
		List<Map<String, Object>> textList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < paragraphs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The last piece is kept even when blank and gets two trailing newlines; blank pieces
			// before it are skipped.
			if (i == paragraphs.length - 1) {
				map.put("text", "\t\t" + paragraphs[i].trim() + "\n\n");
			} else {
				if (paragraphs[i].trim().equals("") == true) {
					continue;
				}
				map.put("text", "\t\t" + paragraphs[i].trim());
			}
			textList.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(ArticleDetailActivity.this, textList, R.layout.article_detail_list_item, new String[] { "text" },
				new int[] { R.id.detail_text });
		mListView.addHeaderView(view);
		mListView.setAdapter(adapter);
		mTitle.setText(title);
		mTime.setText(pubdate);
		mSource.setText("来源：" + source);
		mCategoryName.setText(ChannelName);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("image", imageUrl);
		// A null or empty imageUrl leaves the header image view as the layout defines it.
		if (imageUrl == null || imageUrl.equals("")) {

		} else {
			File imageFile = new File(CacheHelper.getImageDir(ArticleDetailActivity.this), ApplicationUtils.imageName(imageUrl));
			mDetailImageView.setAdjustViewBounds(true);
			// Uses the cached file only if it exists and decodes; the bitmap is scaled to a width
			// of 200.
			if (imageFile.exists() && BitmapFactory.decodeFile(imageFile.getAbsolutePath()) != null) {
				mDetailImageView.clearAnimation();
				mDetailImageView.setImageBitmap(ApplicationUtils.getSmallBitmapDependWidth(imageFile.getAbsolutePath(), 200.0F));
			} else {
				// Otherwise a spinning indicator shows until ImageFetcher has downloaded the image
				// into imageFile and set it on the view.
				mDetailImageView.setImageResource(R.drawable.indicator_small);
				Animation animation = AnimationUtils.loadAnimation(ArticleDetailActivity.this, R.anim.rotation);
				animation.setInterpolator(new LinearInterpolator());
				mDetailImageView.startAnimation(animation);
				// Sets the REST host path from resources before the fetcher is created.
				RestClient.setContextPath(getResources().getString(R.string.host_uri));
				mImageFetcher = new ImageFetcher(200.0F);
				// The map carries the URL under the "image" key for the fetch task.
				mImageFetcher.addTask(map, imageFile, mDetailImageView);
			}
		}
	}

	public void getIntentData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mArticleList = ArticleDetailListDTO.getList();
		if (mArticleList == null) {

		} else {
			// Reads the index from the extras only when the shared list exists.
			mPosition = bundle.getInt("mPosition");
		}
		title = intent.getStringExtra("title");
		source = intent.getStringExtra("source");
		pubdate = intent.getStringExtra("pubdate");
		// pubdate is replaced by the result of ApplicationUtils.getDate, which is what the header
		// shows.
		pubdate = ApplicationUtils.getDate(pubdate);
		text = intent.getStringExtra("text");
		ChannelName = intent.getStringExtra("ChannelName");
		imageUrl = intent.getStringExtra("image");
		url = intent.getStringExtra("url");
	}

	public void getPageData(int position) {
		// Each value is read from the map at position by key and cast to String.
		title = (String) mArticleList.get(position).get("title");
		source = (String) mArticleList.get(position).get("source");
		pubdate = (String) mArticleList.get(position).get("pubdate");
		pubdate = ApplicationUtils.getDate(pubdate);
		text = (String) mArticleList.get(position).get("text");
		imageUrl = (String) mArticleList.get(position).get("image");
		url = (String) mArticleList.get(position).get("url");
		// Marks the page reached as read; the list marked the first one when it was tapped.
		if (mSharedPrefsHelper.isTitleRead(title) == false) {
			mSharedPrefsHelper.saveDetailTitle(title);
		}
	}

	public void setListeners() {
		mDetailImageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(ArticleDetailActivity.this, ArticleDetailImageActivity.class);
				intent.putExtra("image", imageUrl);
				startActivity(intent);
				return true;
			}
		});

		// Double tap detector counting only ACTION_DOWN events; every other action returns false
		// so the list still scrolls.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			long firClick, secClick;
			int count = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					count++;
				} else {
					return false;
				}
				if (count == 1) {
					firClick = System.currentTimeMillis();
				} else if (count == 2) {
					secClick = System.currentTimeMillis();

					// Two downs at 1000 ms and 1400 ms (400 ms apart) toggle the top bar and full
					// screen; at 1000 ms and 1700 ms nothing toggles, but the counter still resets
					// so the next tap starts a new pair.
					if (secClick - firClick <= 500) {
						if (mDetailTopView.getVisibility() == View.VISIBLE) {
							mDetailTopView.setVisibility(View.GONE);
							getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
						} else {
							mDetailTopView.setVisibility(View.VISIBLE);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}
					}
					count = 0;
					firClick = 0;
					secClick = 0;
					// Consumes the second down of each pair.
					return true;
				}
				return false;
			}
		});

		mPageLeftDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String service = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater inflater = (LayoutInflater) getSystemService(service);
				// A freshly inflated layout replaces every view, so the following calls look up
				// views again, rebuild the adapter and reattach listeners to the new views.
				View contentView = inflater.inflate(R.layout.article_detail_list, null);
				setContentView(contentView);
				if (mStateHelper.getWhetherUseAnimation()) {
					Animation anim = AnimationUtils.loadAnimation(ArticleDetailActivity.this, R.anim.fade_in);
					findViewById(R.id.detail_linearlayout).startAnimation(anim);
				}
				// At index 0 the index stays put and the same article is loaded again.
				if (mPosition == 0) {
					mPageLeftDown.setVisibility(View.GONE);
				} else {
					mPosition--;
				}
				getPageData(mPosition);
				addUI();
				addData();
				setListeners();
				new AutoFullScreenTask().execute();
			}
		});

		mPageRightUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String service = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater inflater = (LayoutInflater) getSystemService(service);
				View contentView = inflater.inflate(R.layout.article_detail_list, null);
				setContentView(contentView);
				if (mStateHelper.getWhetherUseAnimation()) {
					Animation anim = AnimationUtils.loadAnimation(ArticleDetailActivity.this, R.anim.fade_in);
					findViewById(R.id.detail_linearlayout).startAnimation(anim);
				}
				// At the last index the index is unchanged; otherwise it moves forward by one.
				if (mPosition >= (mArticleList.size() - 1)) {
					mPageRightUp.setVisibility(View.GONE);
					mPageRightUp.setEnabled(true);
				} else {
					mPosition++;
					mPageRightUp.setEnabled(false);
				}
				// getPageData also marks the newly shown title as read.
				getPageData(mPosition);
				addUI();
				addData();
				setListeners();
				new AutoFullScreenTask().execute();
			}
		});

		mShareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mStateHelper.getIsNetworkAvailable()) {
					// Passes title, image URL, link and summary to SplashActivity as extras.
					Intent intent = new Intent(ArticleDetailActivity.this, SplashActivity.class);
					int count = 1;
					String summary = "";
					// count starts at 1 and rises on the first non-blank paragraph, so summary
					// becomes the second non-blank paragraph, or stays empty if there are fewer
					// than two.
					for (int i = 0; i < paragraphs.length; i++) {
						if (paragraphs[i].trim().equals("") == true) {
							continue;
						} else {
							if (count == 2) {
								summary = paragraphs[i].trim();
								break;
							}
							count++;
						}
					}
					intent.putExtra("title", title);
					intent.putExtra("imageUrl", imageUrl);
					intent.putExtra("url", url);
					intent.putExtra("summary", summary);
					startActivity(intent);
				} else {
					textView.setText("无可用网络连接:)");
					Toast toast = new Toast(getApplicationContext());
					toast.setView(layout);
					toast.show();
				}
			}
		});
	}

	/**
	 * Waits 300 ms off the UI thread when the auto full screen preference is on, then hides the
	 * top bar on the UI thread; one runs after onCreate and after each page turn.
	 */
	class AutoFullScreenTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Creates its own StateHelper on the background thread and stores it in the activity
			// field stateHelper, not mStateHelper.
			stateHelper = new StateHelper(ArticleDetailActivity.this);
			if (stateHelper.getWhetherAutoFullScreen() == true) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// Returning false leaves the top bar and window flags as they are.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				// Runs on the UI thread, so it may touch views; it hides whichever mDetailTopView
				// addUI last found.
				mDetailTopView.setVisibility(View.GONE);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

	}
}
