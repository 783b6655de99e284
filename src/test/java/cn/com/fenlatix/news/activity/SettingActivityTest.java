/*
 * Robolectric tests for SettingActivity, opened from Home's settings menu item. They click
 * preferences by key through Support.clickPreference and check the values StateHelper then reads.
 * They also check that turning picture download off keeps Home from showing or fetching pictures.
 * The remaining tests cover the clean-cache item's emptying and size toast, the feedback dialog,
 * and the update check with and without network. setUp caches the server's images before each
 * test.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.StateHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * The image cache directory that setUp fills, reused by the tests to empty it or add files.
	 */
	private File images;

	@Before
	public void setUp() throws Exception {
		Support.setUp();
		// the server's images are cached already, so the launch fetches none in the background
		images = Support.cacheServerImages();
	}

	@Test
	public void preferencesSetOnTheScreenAreReadAndPictureDownloadOffFetchesNone() {
		HomeActivity home = Support.launchHome();
		SettingActivity settings = openSettings(home);

		// Each click flips a checkbox preference, so one click per key turns picture download and
		// animation off and full screen on.
		Support.clickPreference(settings, "isdown_pic");
		Support.clickPreference(settings, "auto_fullscreeen");
		Support.clickPreference(settings, "use_animation");
		Support.clickPreference(settings, "max_cache");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("20");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Support.clickPreference(settings, "isdown_offline");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The second choice of the offline mode list is stored as mode 20.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1); // 任何网络
		// Idling the main looper lets the choice dialog's callbacks write the preference before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		StateHelper state = new StateHelper(home);
		assertFalse(state.getWhetherDownPic());
		assertTrue(state.getWhetherAutoFullScreen());
		assertFalse(state.getWhetherUseAnimation());
		assertEquals(20, state.getMaxCache());
		assertEquals(20, state.getOfflineDownloadMode());

		// back on Home with an empty cache, the next list shows and fetches no pictures
		for (File file : images.listFiles()) {
			file.delete();
		}
		settings.finish();
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// The list is wrapped in a HeaderViewListAdapter, so the inner adapter is compared to spot
		// the reload.
		ListAdapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		home.findViewById(R.id.network_button).performClick();
		Support.idleUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != before);
		// the first row of category 9 has a picture on the server
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		// Although the row has a picture on the server, it is hidden and nothing is written to the
		// cache.
		assertEquals(View.GONE, row.findViewById(R.id.ArtilceItemImage).getVisibility());
		assertEquals(0, images.list().length);
	}

	@Test
	public void cleanCacheItemEmptiesTheCacheAndToastsTheSize() throws Exception {
		// An extra 8000-byte file is added on top of the cached server images.
		Files.write(new File(images, "big.png").toPath(), new byte[8000]);
		SettingActivity settings = openSettings(Support.launchHome());

		Support.clickPreference(settings, "clean_cache");
		Support.idleUntil(() -> ShadowToast.getLatestToast() != null);

		// four server images of 280 bytes and 8000 bytes more: 9120 / 1024
		assertEquals("成功清理了8K大小的缓存", ShadowToast.getTextOfLatestToast());
		// Integer division turns 9120 / 1024 = 8.9 into the 8 in the toast.
		String[] left = images.list();
		// Cleaning may remove the directory itself (list returns null) or only empty it.
		assertTrue(left == null || left.length == 0);
	}

	@Test
	public void feedbackItemOpensTheFeedbackDialog() {
		SettingActivity settings = openSettings(Support.launchHome());

		Support.clickPreference(settings, "fenlatix_feedback");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("意见反馈", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void updateItemShowsTheAnswerWithAndWithoutNetwork() {
		SettingActivity settings = openSettings(Support.launchHome());

		Support.clickPreference(settings, "fenlatix_update");
		// With the network up, the check answers that no update is available.
		assertEquals("无可用更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// with no network the stand-in answers 3, which the listener shows as a failed connection
		Support.setNetwork(false, false);
		Support.clickPreference(settings, "fenlatix_update");
		assertEquals("连接更新服务器失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static SettingActivity openSettings(HomeActivity home) {
		shadowOf(home).clickMenuItem(R.id.settings);
		return Support.start(home, SettingActivity.class);
	}
}
