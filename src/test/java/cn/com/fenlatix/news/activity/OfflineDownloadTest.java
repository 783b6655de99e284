/*
 * Robolectric tests for the offline-download menu item on Home and for PersistenceService, which
 * it starts. The first test picks the item, runs the recorded service intent by hand, follows the
 * progress notification to its summary, and checks the stored lists and fetched images. Picking
 * the item again then stops the service and removes the notification. The second test checks which
 * download-mode preference values and network states refuse the download and which start it. The
 * helpers rebuild the options menu, read the notification's RemoteViews, and write the mode
 * preference.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.DbAdapter;
import cn.com.fenlatix.news.service.PersistenceService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

	/**
	 * The shared application, used for preferences, the database and the notification manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@Test
	public void menuStartsTheDownloadOfListsAndImagesAndCancelStopsIt() throws Exception {
		// with the server's images cached the launch fetches none; they are gone before the download
		File images = Support.cacheServerImages();
		Support.setNetwork(true, true);
		HomeActivity home = Support.launchHome();
		// The cached images are deleted after launch so that the download itself has to fetch
		// them; four are expected back.
		for (File file : images.listFiles()) {
			file.delete();
		}
		MenuItem item = downloadItem(home);

		// Selection goes through onMenuItemSelected on the options panel so that Home handles it
		// exactly as a real menu pick.
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		// The item's title switches to its cancel label once the download has started.
		Support.idleUntil(() -> "取消下载".equals(item.getTitle().toString()));
		Intent intent = shadowOf(home).getNextStartedService();
		assertEquals(PersistenceService.class.getName(), intent.getComponent().getClassName());
		// The started service is only recorded, so it is built and run from the same intent;
		// startCommand takes flags 0 and start id 1.
		ServiceController<PersistenceService> service = Robolectric.buildService(PersistenceService.class, intent)
				.create().startCommand(0, 1);
		// the progress notification passes half way (25 of 50 lists), then gives the summary
		Support.idleUntil(() -> percent() >= 50);
		Support.idleUntil(() -> notificationText(R.id.offline_download_title_tv).startsWith("离线新闻成功"));

		assertEquals("离线新闻成功505条,失败0条。", notificationText(R.id.offline_download_title_tv));
		assertEquals("100%", notificationText(R.id.offline_download_percent_tv));
		DbAdapter db = new DbAdapter(app).open();
		// One headline row and 50 stored lists after a full download.
		assertEquals(1, count(db.fetchAllHeaders()));
		assertEquals(50, count(db.fetchAllArticles()));
		db.close();
		assertEquals(4, images.list().length);

		// Pending stop records are drained so that the next getNextStoppedService sees only the
		// one caused by cancelling.
		while (shadowOf(home).getNextStoppedService() != null) {
			// the launch stops the service once
		}
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Support.idleUntil(() -> "离线下载".equals(item.getTitle().toString()));
		assertEquals(PersistenceService.class.getName(),
				shadowOf(home).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Destroying the service removes its notification under the same id that is read while it
		// runs.
		assertNull(notifications().getNotification(19172439));
	}

	@Test
	public void menuRefusesWhenOffOrWithoutWifiAndStartsOnAnyNetworkModeButNotWithoutNetwork() {
		// The next three checks run on the mobile network that launchHome sets up.
		HomeActivity home = Support.launchHome(); // on a mobile network
		MenuItem item = downloadItem(home);

		// Mode "30" refuses the download and also opens SettingActivity.
		setMode("30");
		assertEquals("请先打开离线下载功能", refusal(home, item));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Mode "10" refuses on a mobile network.
		setMode("10");
		assertEquals("当前是2G/3G网络模式, 而您的离线下载设置模式为仅wifi时开启, 请先调整下载模式", refusal(home, item));

		// Mode "20" starts the service even on a mobile network.
		setMode("20");
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Support.idleUntil(() -> "取消下载".equals(item.getTitle().toString()));
		assertEquals(PersistenceService.class.getName(),
				shadowOf(home).getNextStartedService().getComponent().getClassName());

		// With no network, the download is refused whatever the mode.
		Support.setNetwork(false, false);
		assertEquals("网络或者TechWeb服务不可用, 过一会儿再试试:)", refusal(home, item));
	}

	private static MenuItem downloadItem(HomeActivity home) {
		// A RoboMenu filled by Home's own onCreateOptionsMenu yields one MenuItem that can be
		// picked again and whose title can be read after each change.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.download_offline);
	}

	/** Picks the menu item and returns the toast it answers with. */
	private static String refusal(HomeActivity home, MenuItem item) {
		// The toast count is taken before the pick so that the wait catches a new toast even when
		// its text repeats the previous one.
		int shown = ShadowToast.shownToastCount();
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Support.idleUntil(() -> ShadowToast.shownToastCount() > shown);
		return Support.toastText();
	}

	private void setMode(String mode) {
		// commit writes synchronously, so the next menu pick already sees the mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("isdown_offline", mode).commit();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Text of a view in the service's notification as the status bar shows it; "" before it is posted. */
	private String notificationText(int viewId) {
		Notification notification = notifications().getNotification(19172439);
		if (notification == null) {
			return "";
		}
		// The RemoteViews are applied to inflate a real view tree whose TextViews can be read.
		View view = notification.contentView.apply(app, null);
		return ((TextView) view.findViewById(viewId)).getText().toString();
	}

	private int percent() {
		String percent = notificationText(R.id.offline_download_percent_tv);
		// Text such as "47%" gives 47; an empty string before the notification exists gives 0.
		return percent.isEmpty() ? 0 : Integer.parseInt(percent.replace("%", ""));
	}

	private static int count(Cursor cursor) {
		// The cursor is closed here so that each count leaves no open cursor behind.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
