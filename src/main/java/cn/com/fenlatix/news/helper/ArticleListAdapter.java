/*
 * Binds a list of article maps to rows showing an optional thumbnail, a title and a publish date.
 * getView keeps one inflated row per position and takes thumbnails from the disk cache. When a
 * thumbnail file is missing, it queues a download on the shared ImageFetcher, which swaps the
 * image in later. Titles turn gray once read: either their title is stored through
 * SharedPrefsHelper or their position is the one given to setCurrentIndex.
 */
package cn.com.fenlatix.news.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fenlatix.news.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ArticleListAdapter extends BaseAdapter {

	private Context mContext = null;

	private LayoutInflater mInflater = null;

	private ImageFetcher mImageFetcher = null;

	private List<Map<String, Object>> mArticleList = null;

	private boolean whetherDownloadPic = true;

	private boolean isNetworkAvailable = true;

	private StateHelper mStateHelper = null;

	/**
	 * Target height passed to ApplicationUtils.getSmallBitmapDependHeight when decoding a cached
	 * thumbnail.
	 */
	private float mHeight = 44;

	private int mCount = 0;

	private WeakHashMap<Integer, View> tempViewMap = null;

	private WeakReference<Bitmap> bitmapReference = null;

	/**
	 * Starts at -5, which matches no row position, so no row is marked this way until
	 * setCurrentIndex is called.
	 */
	private int currentIndex = -5;

	private SharedPrefsHelper mSharedPrefsHelper;

	public ArticleListAdapter(Context context,
			List<Map<String, Object>> articleList, ImageFetcher imageFetcher) {
		// 上下文环境
		mContext = context;
		// 要绑定的数据
		mArticleList = articleList;
		mCount = mArticleList.size();
		mImageFetcher = imageFetcher;
		mStateHelper = new StateHelper(context);
		// Both flags are read once here, so a later change of setting or connectivity only shows
		// in a new adapter.
		whetherDownloadPic = mStateHelper.getWhetherDownPic();
		isNetworkAvailable = mStateHelper.getIsNetworkAvailable();
		tempViewMap = new WeakHashMap<Integer, View>();
		mSharedPrefsHelper = new SharedPrefsHelper(context);
		// ImageFetcher's first addTask calls RestClient.newInstance, which throws
		// IllegalStateException unless a context path has been set, as here.
		RestClient.setContextPath(mContext.getResources().getString(R.string.host_uri));
	}

	/**
	 * getView reads mArticleList at every position below this count, so a count above the list
	 * size makes List.get throw.
	 */
	public void setCount(int count) {
		this.mCount = count;
	}

	public int getCount() {
		return mCount;
	}

	public Object getItem(int position) {
		return mArticleList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 使用一个View 填充每个GridItem所要使用的View
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows are cached by position in tempViewMap and convertView is not used; a position with
		// no entry gets a newly inflated row.
		View tempRowView = tempViewMap.get(position);
		ViewHolder holder;
		if (tempRowView == null) {
			tempRowView = mInflater.inflate(R.layout.articlelist_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) tempRowView
					.findViewById(R.id.ArtilceItemImage);
			holder.title = (TextView) tempRowView
					.findViewById(R.id.ArticleItemTitle);
			holder.pubdate = (TextView) tempRowView
					.findViewById(R.id.ArticleItemTime);
			tempRowView.setTag(holder);
			tempViewMap.put(position, tempRowView);
		} else {
			holder = (ViewHolder) tempRowView.getTag();
		}

		Map<String, Object> map = mArticleList.get(position);
		String imageUrl = (String) map.get("image");
		if (imageUrl != null && !imageUrl.equals("")) {
			holder.image.setVisibility(View.VISIBLE);
			// The file checked here is also the one handed to the fetcher, so a finished download
			// is found on the next getView.
			File imageFile = new File(CacheHelper.getImageDir(mContext),
					ApplicationUtils.imageName(imageUrl));
			if (imageFile.exists()) {
				bitmapReference = new WeakReference<Bitmap>(ApplicationUtils
						.getSmallBitmapDependHeight(imageFile.getAbsolutePath(),
								mHeight));
				holder.image.setImageBitmap(bitmapReference.get());
			} else {
				holder.image.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.list_default_image_small));
				// With downloads off or no network, the image view is hidden instead of showing
				// the placeholder while waiting.
				if (whetherDownloadPic && isNetworkAvailable) {
					mImageFetcher.addTask(map, imageFile, holder.image);
				} else {
					holder.image.setVisibility(View.GONE);
				}
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// The row at currentIndex turns gray and its title is saved as read, so it stays gray
		// after currentIndex moves.
		if (position == currentIndex
				|| mSharedPrefsHelper.isTitleRead((String) map.get("title"))) {
			holder.title.setTextColor(mContext.getResources().getColor(R.color.gray));
			if (!mSharedPrefsHelper.isTitleRead((String) map.get("title"))) {
				mSharedPrefsHelper.saveDetailTitle((String) map.get("title"));
			}
		} else {
			holder.title.setTextColor(Color.BLACK);
		}
		holder.title.setText((String) map.get("title"));
		// Each item needs a non-null pubdate, since it is trimmed before ApplicationUtils.getDate
		// formats it.
		holder.pubdate.setText(ApplicationUtils.getDate(((String) map
				.get("pubdate")).trim()));
		return tempRowView;
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	private class ViewHolder {
		ImageView image; // 图片
		TextView title;
		TextView pubdate;
	}
}
