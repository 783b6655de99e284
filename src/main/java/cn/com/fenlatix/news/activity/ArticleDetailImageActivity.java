/*
 * Shows one article image full-screen from the URL in the "image" extra, and lets the user close
 * it or save a copy to external storage. addData looks for a cached file named after the URL; if
 * that file decodes, it shows a scaled bitmap, otherwise it shows a spinning indicator and queues
 * an ImageFetcher to fill both the file and the view. The download button checks storage and then
 * network before starting a DownLoadImage task. Every message reuses one inflated toast layout and
 * its text view, so onCreate must call addUI before the other setup steps.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.ImageFetcher;
import cn.com.fenlatix.news.helper.RestClient;
import cn.com.fenlatix.news.helper.StateHelper;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen view of one article image, passed in the "image" extra. Tapping the background
 * closes it, and the button saves a copy under the "fenlatix" folder on external storage.
 */
public class ArticleDetailImageActivity extends Activity {

	private ImageView mImageView;
	private ImageFetcher mImageFetcher;
	private String imageUrl;
	private ImageButton mDownButton;
	/**
	 * These fields hold a single inflated toast layout and its text view, shared by every toast on
	 * this screen; each toast sets the text just before showing that layout.
	 */
	LayoutInflater inflater;
	View layout;
	StateHelper mStateHelper;
	TextView text;
	/**
	 * The cache location of the shown image; it stays null when the extra is missing or empty.
	 */
	private File imageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or the call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.detail_image);
		mStateHelper = new StateHelper(this);

		RestClient.setContextPath(getResources().getString(
				R.string.host_uri));
		// addUI must run first, because addData and setListeners use the views and the toast layout
		// it looks up.
		addUI();
		addData();
		setListeners();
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

	public void addUI() {
		mDownButton = (ImageButton) findViewById(R.id.download_button);
		mImageView = (ImageView) findViewById(R.id.detail_bigImageView);
		inflater = getLayoutInflater();
		layout = inflater.inflate(R.layout.transparent_toast_white,
				(ViewGroup) findViewById(R.id.ll_toast));
		text = (TextView) layout.findViewById(R.id.tw_toast);
	}

	public void addData() {
		Intent i = getIntent(); // 获取其他组件传递过来的Intent对象
		imageUrl = i.getStringExtra("image"); // 从intent中获取image的值
		// ImageFetcher.addTask takes the URL inside a map under the "image" key.
		Map<String, Object> mapImage = new HashMap<String, Object>();
		mapImage.put("image", imageUrl);
		// With a null or empty URL, no image is set and no fetch starts, so the view keeps
		// whatever the layout gives it.
		if (imageUrl != null && !imageUrl.equals("")) {
			imageFile = new File(CacheHelper.getImageDir(this),
					ApplicationUtils.imageName(imageUrl));
			mImageView.setAdjustViewBounds(true);

			// 如果图片存在(之前爬取下来的), 则设置该图片
			// 否则, 异步爬取一张图片
			if (imageFile.exists() && BitmapFactory.decodeFile(imageFile.getAbsolutePath()) != null) {
				// 如果该图片之前在SDCARD中存在有问题的图片, 这里解析成bitmap既为null
				// 这时先把旧图片的动画清除
				mImageView.clearAnimation();
				// Scaled to a width of 280, the same value given to ImageFetcher below, so cached
				// and fetched images come out at one size.
				mImageView.setImageBitmap(ApplicationUtils.getSmallBitmapDependWidth(imageFile.getAbsolutePath(),280));
			} else {
				// 设置默认图片和小圈圈的动画
				mImageView.setImageResource(R.drawable.indicator_small);
				// The rotating indicator plays until the fetcher puts the real image into the same
				// view.
				Animation animation = AnimationUtils.loadAnimation(this,R.anim.rotation);
				animation.setInterpolator(new LinearInterpolator());
				mImageView.startAnimation(animation);

				mImageFetcher = new ImageFetcher(280);
				mImageFetcher.addTask(mapImage, imageFile, mImageView);
			}
		}
	}

	public void setListeners() {
		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.detail_bigimage_linear);
		imageLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArticleDetailImageActivity.this.finish();
			}
		});

		mDownButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The checks run in order: storage mounted, then network, then start the task;
				// each failed check shows its own toast and starts nothing.
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
					// 如果网络链接状态OK
					if (mStateHelper.getIsNetworkAvailable()) {
						File sdcard = Environment.getExternalStorageDirectory().getAbsoluteFile();
						File saveDir = new File(sdcard.getAbsolutePath(),"fenlatix");
						text.setText("开始下载图片");
						Toast toast = new Toast(getApplicationContext());
						toast.setView(layout);
						toast.show();
						// Executed with no arguments, because the task reads the folder and URL
						// from its constructor fields.
						new DownLoadImage(saveDir, imageUrl).execute();
					} else {
						text.setText("无可用网络连接:)");
						Toast toast = new Toast(getApplicationContext());
						toast.setView(layout);
						toast.show();
					}
				}else{
					text.setText("好像无可用内存卡, 插入内存卡后再试试:)");
					Toast toast = new Toast(getApplicationContext());
					toast.setView(layout);
					toast.show();
				}
			}
		});
	}

	class DownLoadImage extends AsyncTask<String, Void, Boolean> {
		String url;
		File saveDir;
		File saveImage;
		public DownLoadImage(File saveDir, String imageurl) {
			this.saveDir = saveDir;
			this.url = imageurl;
		}

		protected Boolean doInBackground(String... params) {
			boolean download = false;
			// The saved name comes from the same ApplicationUtils.imageName as the cache file, so
			// one URL always maps to one file name here.
			saveImage = new File(saveDir,ApplicationUtils.imageName(url));

			//系统sd卡已准备好, 看存放技术网下载图片的文件夹是否存在, 不存在马上创建一个
	    	if(!saveDir.exists()){
	    		// Creates only the last folder level, which is enough because the storage root
	    		// exists once the card is mounted.
	    		saveDir.mkdir();
	    	}

	    	//如果该文件已经被下载过，那么就不必重复下载
	    	if(!saveImage.exists()){
	    		download = RestClient.newInstance().saveImageToFile(url, saveImage);
	    	}
			return download;
		}

		protected void onPostExecute(Boolean download) {
			// The message is chosen like this: existing file and no download means already saved;
			// download true means success; otherwise the network is checked again at completion to
			// tell a lost connection apart from any other failed save.
			if(saveImage.exists() && !download) {
				text.setText("文件夹" + saveDir + "中已经存在这张图片了∩_∩");
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				toast.show();
			} else if(download){
				text.setText("图片成功下载到" + saveDir + "文件夹中了∩_∩");
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				toast.show();
			} else if(!mStateHelper.getIsNetworkAvailable()){
				text.setText("无可用网络连接:)");
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				toast.show();
			} else {
				text.setText("下载失败了, 过一会儿再试试:)");
				Toast toast = new Toast(getApplicationContext());
				toast.setView(layout);
				toast.show();
			}
		}
	}
}
