/*
 * Shared helpers for the Robolectric tests. setUp starts the stub NewsServer once per JVM and
 * resets the app statics and cache location before each test. launchHome and start replay activity
 * launches from their recorded intents. idleUntil runs the main looper while background threads
 * finish, up to a limit. setNetwork, toastText and clickPreference fake connectivity, read the
 * custom toast and tap settings rows.
 */
package cn.com.fenlatix.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.activity.CoverActivity;
import cn.com.fenlatix.news.activity.HomeActivity;
import cn.com.fenlatix.news.activity.SettingActivity;
import cn.com.fenlatix.news.helper.CacheHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Shared test set-up: the stub news server, network state, waiting for background work. */
public final class Support {

	/**
	 * Kept across tests in the same JVM; null before setUp starts it, after stopServer, or when
	 * the port was already taken.
	 */
	private static NewsServer server;

	private Support() {
	}

	/** Starts the stub news server at host_uri once per JVM and resets the app's statics. */
	public static synchronized void setUp() throws Exception {
		// If the port is taken, server stays null, so each later setUp tries to start it again.
		if (server == null) {
			try {
				// The data folder path is relative, so tests must run from the project root.
				server = NewsServer.start(8765, new File("stubs/news-server/data"));
			} catch (BindException e) {
				// another test run on this machine already serves the same data folder there
			}
		}
		// These flags are static and would otherwise carry over from an earlier test in the same
		// JVM, so every test starts with both set to true.
		Application.isAddedHeaderView = true;
		Application.isFenlaTixServiceAvailable = true;
		// the cache dir is kept from the first context; each test has its own app dirs
		Field cacheDir = CacheHelper.class.getDeclaredField("cacheDir");
		cacheDir.setAccessible(true);
		// The first null is the target, because the field is static; the second null is the new
		// value.
		cacheDir.set(null, null);
	}

	/**
	 * Launches CoverActivity as the launcher would, then the HomeActivity it opens, and waits until
	 * the first category's list is shown.
	 */
	public static HomeActivity launchHome() {
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		// start reads the intent recorded by the cover, so the cover must reach finish first.
		idleUntil(() -> cover.isFinishing());
		HomeActivity home = start(cover, HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// Headers and footers count toward getCount, so only a count above both together means
		// article rows have arrived.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
				+ list.getFooterViewsCount());
		return home;
	}

	/** Stops the stub news server, as if it were down; the next setUp starts it again. */
	public static synchronized void stopServer() {
		// Precondition: this JVM started the server. After a BindException in setUp, server is
		// null.
		server.stop();
		server = null;
	}

	/** Puts the stub server's images in the app's image cache, as if fetched before; returns that folder. */
	public static File cacheServerImages() throws IOException {
		File images = CacheHelper.getImageDir(RuntimeEnvironment.getApplication());
		// Files.copy without a replace option fails when a file of that name already exists, so
		// this works only on a cache folder that does not yet hold these images.
		for (File png : new File("stubs/news-server/data/images").listFiles()) {
			Files.copy(png.toPath(), new File(images, png.getName()).toPath());
		}
		return images;
	}

	/** Starts, as the system would, the activity that the given one started last; checks its class. */
	public static <T extends Activity> T start(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the recorded start it returns, so two calls to start
		// consume two launches. If nothing was started, the intent is null and the next line
		// throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so the new activity gets the same extras, and then run
		// through setup up to resumed.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Idles the main looper until the condition holds, failing after thirty seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		// The deadline uses wall-clock time because background threads are real; the loop idles in
		// 10 ms steps until it passes.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs every main-looper task due now, such as posted background results, before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				// fail throws, so the loop ends here.
				fail("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** No network at all when connected is false; otherwise a connected mobile or wifi network. */
	public static void setNetwork(boolean connected, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi is connected only when connected and wifi are both true. The mobile entry is always
		// connected, so the active network alone decides what the app sees. For example, (true,
		// false) leaves mobile active, and (false, any) leaves no active network.
		NetworkInfo.State wifiState = connected && wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(connected && wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifiState);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(!connected ? null : wifi ? wifiInfo : mobile);
	}

	/** The text of the latest custom toast (the transparent_toast_white layout). */
	public static String toastText() {
		// Null when no toast has been shown yet.
		Toast toast = ShadowToast.getLatestToast();
		// Works only for toasts using the custom layout; a toast without a tw_toast view makes
		// this throw.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tw_toast)).getText().toString();
	}

	/** Taps the preference's row in the settings list, as a user does. */
	public static void clickPreference(SettingActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Matches on the preference key, so category rows and other items are skipped, and i stays
		// the adapter index used for the click.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A fresh row view is built for the click, so the row does not need to be on
				// screen.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Idles so the work posted by the click runs before returning.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only after no row had the key.
		fail("no preference " + key);
	}
}
