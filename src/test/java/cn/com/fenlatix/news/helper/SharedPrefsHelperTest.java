/*
 * Checks that SharedPrefsHelper keeps the Weibo account, the read titles and the per-tab update
 * times in the app's preferences. A new helper over the same app must read back what an earlier
 * helper saved.
 */
package cn.com.fenlatix.news.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void accountIsStoredWithItsLabelAndClearedOnUnbind() {
		// A fresh app has no bound account and gives two empty strings for the token pair.
		assertFalse(new SharedPrefsHelper(app).getIsTSinaBounded());
		assertArrayEquals(new String[] {"", ""}, new SharedPrefsHelper(app).getTSinaAccount());

		new SharedPrefsHelper(app).saveTSinaAccount(true, "alice", "42", "token", "secret");
		SharedPrefsHelper prefs = new SharedPrefsHelper(app);
		assertTrue(prefs.getIsTSinaBounded());
		// The bound label is the account name behind a fixed prefix.
		assertEquals("新浪微博账号：alice", prefs.getTSinaBoundedName());
		assertArrayEquals(new String[] {"token", "secret"}, prefs.getTSinaAccount());

		// Once unbound the label is empty whatever name is passed; the name here is a single
		// space.
		prefs.saveTSinaAccount(false, " ", "", "", "");
		assertFalse(prefs.getIsTSinaBounded());
		assertEquals("", prefs.getTSinaBoundedName());
		assertArrayEquals(new String[] {"", ""}, prefs.getTSinaAccount());
	}

	@Test
	public void readTitlesAndUpdateTimesAreKeptPerTitleAndPerTab() {
		SharedPrefsHelper prefs = new SharedPrefsHelper(app);
		prefs.saveDetailTitle("标题一");
		prefs.saveLastUpdateTime("焦点", "12-01 08:00");

		SharedPrefsHelper later = new SharedPrefsHelper(app);
		assertTrue(later.isTitleRead("标题一"));
		assertFalse(later.isTitleRead("标题二"));
		assertEquals("12-01 08:00", later.getLastUpdateTime("焦点"));
		// A tab with no saved time gives "".
		assertEquals("", later.getLastUpdateTime("人物"));
	}
}
