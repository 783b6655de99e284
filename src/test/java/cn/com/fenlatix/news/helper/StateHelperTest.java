/*
 * Checks how StateHelper reads settings and connectivity. The number settings come from string
 * preferences. Values that are unset or cannot be read fall back to the same defaults.
 * Connectivity is set through Robolectric's shadowed ConnectivityManager.
 */
package cn.com.fenlatix.news.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import cn.com.fenlatix.news.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@Test
	public void unsetPreferencesGiveTheSettingsScreenDefaults() {
		// No preferences have been written yet, so every getter returns its default.
		StateHelper state = new StateHelper(app);

		assertTrue(state.getWhetherDownPic());
		assertFalse(state.getWhetherAutoFullScreen());
		assertTrue(state.getWhetherUseAnimation());
		// A max cache of 0 is the value that CacheCleanerTest shows to mean no limit.
		assertEquals(0, state.getMaxCache());
		assertEquals(10, state.getOfflineDownloadMode());
	}

	@Test
	public void numbersAreTrimmedAndBadOnesFallBackToTheDefaults() {
		// Worked: surrounding spaces are trimmed, so " 64 " reads as 64 and " 30 " as 30.
		setNumbers(" 64 ", " 30 ");
		assertEquals(64, new StateHelper(app).getMaxCache());
		assertEquals(30, new StateHelper(app).getOfflineDownloadMode());

		// "64MB" is not a plain number and gives the default 0; an empty string gives the default
		// 10.
		setNumbers("64MB", "");
		assertEquals(0, new StateHelper(app).getMaxCache());
		assertEquals(10, new StateHelper(app).getOfflineDownloadMode());
	}

	@Test
	public void wifiAndNetworkFollowTheConnection() {
		Support.setNetwork(true, true);
		assertTrue(new StateHelper(app).getIsWifiMode());
		assertTrue(new StateHelper(app).getIsNetworkAvailable());

		// Connected without Wi-Fi: there is a network, but the Wi-Fi check answers false.
		Support.setNetwork(true, false);
		assertFalse(new StateHelper(app).getIsWifiMode());
		assertTrue(new StateHelper(app).getIsNetworkAvailable());

		Support.setNetwork(false, false);
		assertFalse(new StateHelper(app).getIsNetworkAvailable());

		// a Wi-Fi-only device has no mobile network
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the mobile entry, so getIsGPRSMode has to answer false when that info is
		// missing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(new StateHelper(app).getIsGPRSMode());
	}

	private void setNumbers(String maxCache, String offlineMode) {
		// Both settings are stored as strings, the form the getters are shown parsing.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("max_cache", maxCache)
				.putString("isdown_offline", offlineMode).commit();
	}
}
