/*
 * Lists the articles of one category, taken from the "categoryId" and "categoryName" extras, under
 * a title that shows the category name. onCreate shows a progress dialog and then loads through
 * ArticleFetcher when both the network and Application.isFenlaTixServiceAvailable are true, and
 * through ArticleFetcherFromDB otherwise. The refresh menu item and pull-to-refresh run the online
 * fetcher again under the same condition, or show a toast instead. Every fetcher gets the same
 * ImageFetcher, list view and footer view, so populateStaticInterfaceUI must run before the first
 * fetch.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.Application;
import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.ArticleFetcher;
import cn.com.fenlatix.news.helper.ArticleFetcherFromDB;
import cn.com.fenlatix.news.helper.ImageFetcher;
import cn.com.fenlatix.news.helper.StateHelper;
import cn.com.fenlatix.news.widget.PullToRefreshListView;

import com.mobclick.android.MobclickAgent;

public class ArticleMoreActivity extends Activity {
	private int mCategoryId = 0;
	private String mCategoryName = null;
	/**
	 * A single image fetcher shared by every article task started here, closed in onPause once the
	 * activity is finishing.
	 */
	private ImageFetcher mImageFetcher = new ImageFetcher(73.0F);
	private StateHelper mStateHelper = null;
	/**
	 * Replaced on each showProgressDialog call; each fetcher gets the dialog that is current when
	 * it starts.
	 */
	private ProgressDialog mProgressDialog = null;
	private ListView mListView = null;
	private View mFooterView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bundle.getInt returns 0 for a missing key, and getString returns null, which would leave
		// the title empty.
		mCategoryId = bundle.getInt("categoryId");
		mCategoryName = bundle.getString("categoryName");

		// 以下代码用于动态标题
		RelativeLayout buttonBar = (RelativeLayout) findViewById(R.id.home_button_bar);
		// The home layout is reused here: its button bar is hidden and the logo text is set to the
		// category name.
		buttonBar.setVisibility(View.GONE);

		TextView logoTextView = (TextView) findViewById(R.id.logo_textview);
		ImageView logoImageView = (ImageView) findViewById(R.id.logo_imageview);
		logoImageView.setImageResource(R.drawable.top_bg);
		logoTextView.setText(mCategoryName);

		// Show progress dialog
		showProgressDialog();

		// Sets mListView and mFooterView, which both fetcher branches below take as arguments.
		populateStaticInterfaceUI();
		mStateHelper = new StateHelper(this);
		// If network and FenlaTix service OK, fetch articles online
		if(mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable){
			new ArticleFetcher(this, mProgressDialog,
					mImageFetcher, mListView, null, mFooterView, mCategoryName, null).execute(mCategoryId);
		}

		// Otherwise, load data from local database, which stored for offline surfing
		else{
			// Takes the same arguments as the online fetcher, so the list is filled the same way
			// from stored articles.
			new ArticleFetcherFromDB(this, mProgressDialog,
					mImageFetcher, mListView, null, mFooterView, mCategoryName, null).execute(mCategoryId);
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Closing only when finishing keeps the fetcher usable after a pause caused by opening
		// settings or about and coming back.
		if (isFinishing() && mImageFetcher != null)
			mImageFetcher.close();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.more_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if(mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable){
					// Show progress dialog
					showProgressDialog();
					// Refresh articles
					new ArticleFetcher(this, mProgressDialog,
							mImageFetcher, mListView, null, mFooterView, mCategoryName, null)
							.execute(mCategoryId);
				} else {
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.transparent_toast_white,
							(ViewGroup)findViewById(R.id.ll_toast));
					TextView text = (TextView) layout.findViewById(R.id.tw_toast);
					text.setText("网络或者TechWeb服务不可用, 过一会儿再试试:)");
					Toast toast = new Toast(getApplicationContext());
					toast.setView(layout);
					toast.show();
				}
				break;

			case R.id.settings:
				Intent settings = new Intent(this, SettingActivity.class);
				startActivity(settings);
				break;

			case R.id.about:
				Intent about = new Intent(this, AboutActivity.class);
				startActivity(about);
				break;
		}
		// The result of super is returned whichever item was chosen, including unhandled ones.
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void populateStaticInterfaceUI() {
		mListView = (ListView) findViewById(R.id.article_listview);

		// Footer view shown at the end of the article list
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Inflated with no parent; it is handed to each fetcher as the list's last row.
		mFooterView = layoutInflater.inflate(R.layout.articlelist_item_lastone, null);

		((PullToRefreshListView) mListView)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// In the offline case onRefreshComplete is called right away, so the pull
						// header does not keep spinning when no fetch starts.
						if(mStateHelper.getIsNetworkAvailable() && Application.isFenlaTixServiceAvailable){
							new ArticleFetcher(ArticleMoreActivity.this,
									mProgressDialog, mImageFetcher, mListView, null, mFooterView, mCategoryName, null)
									.execute(mCategoryId);
						} else {
							((PullToRefreshListView) mListView).onRefreshComplete();

							LayoutInflater inflater = ArticleMoreActivity.this.getLayoutInflater();
							View layout = inflater.inflate(R.layout.transparent_toast_white,
									(ViewGroup)findViewById(R.id.ll_toast));
							TextView text = (TextView) layout.findViewById(R.id.tw_toast);
							text.setText("网络或者TechWeb服务不可用, 过一会儿再试试:)");
							Toast toast = new Toast(getApplicationContext());
							toast.setView(layout);
							toast.show();
						}
					}
				});
	}

	private void showProgressDialog() {
		// An indeterminate dialog with an empty title and the resource message; the returned
		// dialog replaces mProgressDialog.
		mProgressDialog = ProgressDialog.show(this, "", getResources()
				.getString(R.string.progress_catch_articles), true);
	}
}
