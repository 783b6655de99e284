/*
 * Checks the clean-up that runs when CoverActivity launches. It compares the size of the image
 * cache with the max_cache preference in megabytes, deletes the cache once that limit is passed,
 * and reports the freed size in a toast. Each launch waits for the cover to finish, so the checks
 * that follow see completed work.
 */
package cn.com.fenlatix.news.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.activity.CoverActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@Test
	public void launchCleansTheCacheOnlyWhenOverTheMaxCacheInMegabytes() throws Exception {
		File images = CacheHelper.getImageDir(RuntimeEnvironment.getApplication());
		// 1024 × 1024 bytes is exactly the 1 MB limit.
		Files.write(new File(images, "a.png").toPath(), new byte[1024 * 1024]);
		setMaxCache("1");
		launch(); // exactly 1 MB: kept

		Files.write(new File(images, "b.png").toPath(), new byte[1024]);
		setMaxCache("0");
		launch(); // 0 means no limit: kept
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(new File(images, "a.png").exists());

		setMaxCache("1");
		// The cache now holds 1 MB plus 1 KB, 1049600 bytes, which passes the limit; 1049600 /
		// 1024 = 1025, the K figure shown in the toast.
		launch();
		Support.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("成功清理了1025K大小的缓存", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		// Both files are deleted, not just enough to get back under the limit.
		assertTrue(!new File(images, "a.png").exists() && !new File(images, "b.png").exists());
	}

	private static void setMaxCache(String megabytes) {
		// The limit is stored as a string, and commit writes it before the next launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("max_cache", megabytes).commit();
	}

	private static void launch() {
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		Support.idleUntil(() -> cover.isFinishing());
	}
}
