/*
 * Follows one image through the app. The detail screen fetches and caches it, the cached file is
 * deleted, and the full image screen must fetch it again and rewrite the cache. The download
 * button is then tried twice with storage mounted, copying once and then finding the copy, and
 * once with storage removed; each result is read from the custom toast text. With isdown_pic off,
 * list screens write nothing to the cache.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.CacheHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailImageActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	private static boolean shown(ImageView image) {
		// Counts as shown only once a BitmapDrawable holding a bitmap is set on the view.
		return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
	}

	@Test
	public void imageIsFetchedShownAndDownloadedOnce() {
		// lists leave images alone, so only the detail and this screen write the cached file
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isdown_pic", false).commit();
		HomeActivity home = Support.launchHome();
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// Position 2 is also the visible child index here, because the list is at its top after
		// launch.
		list.performItemClick(list.getChildAt(2), 2, 2);
		ArticleDetailActivity detail = Support.start(home, ArticleDetailActivity.class);
		Support.idleUntil(() -> shown((ImageView) detail.findViewById(R.id.detail_image_button)));
		File cached = new File(CacheHelper.getImageDir(detail), "blue.png");
		// Deleting the cached file means the image screen can only pass the next check by fetching
		// the image again.
		assertTrue(cached.delete());

		detail.findViewById(R.id.detail_image_button).performLongClick();
		ArticleDetailImageActivity screen = Support.start(detail, ArticleDetailImageActivity.class);
		Support.idleUntil(() -> shown((ImageView) screen.findViewById(R.id.detail_bigImageView)));
		assertTrue(cached.isFile());

		// The download target is a fenlatix folder under external storage, which must report the
		// mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "fenlatix");
		screen.findViewById(R.id.download_button).performClick();
		// The start toast appears at once on click, while the result toast arrives later from
		// background work.
		assertEquals("开始下载图片", Support.toastText());
		Support.idleUntil(() -> ("图片成功下载到" + folder + "文件夹中了∩_∩").equals(Support.toastText()));
		assertTrue(new File(folder, "blue.png").length() > 0);

		// A second download finds the existing file and reports it instead of writing it again.
		screen.findViewById(R.id.download_button).performClick();
		Support.idleUntil(() -> ("文件夹" + folder + "中已经存在这张图片了∩_∩").equals(Support.toastText()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.download_button).performClick();
		// With the card removed, the download is refused at once, with no wait.
		assertEquals("好像无可用内存卡, 插入内存卡后再试试:)", Support.toastText());

		// Tapping the image area closes the screen.
		screen.findViewById(R.id.detail_bigimage_linear).performClick();
		assertTrue(screen.isFinishing());
	}
}
