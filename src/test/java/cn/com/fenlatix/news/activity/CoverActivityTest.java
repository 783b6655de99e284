/*
 * Robolectric tests for CoverActivity, the launch screen that hands Home its headline list.
 * launchHeaders starts the cover, waits for it to finish, and reads the headerList extra from the
 * Home intent it started. Three cases are covered: headlines from the live server, headlines read
 * from SQLite when offline or when the server is down, and a dialog that closes the cover when
 * nothing is stored.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.com.fenlatix.news.Application;
import cn.com.fenlatix.news.R;

import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.DbAdapter;
import cn.com.fenlatix.news.helper.RestClient;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	/** Launches CoverActivity and returns the header list of the HomeActivity it opens. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> launchHeaders() {
		// The cover finishes by itself once its background loading ends, so waiting for
		// isFinishing is what makes the Home intent available.
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		Support.idleUntil(() -> cover.isFinishing());

		Intent home = shadowOf(cover).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// The headlines travel as a serializable List of Maps in the headerList extra.
		return (List<Map<String, Object>>) home.getSerializableExtra("headerList");
	}

	@Test
	public void launchOpensHomeWithServerHeadlines() {
		List<Map<String, Object>> headers = launchHeaders();
		assertEquals(5, headers.size());
		String title = (String) headers.get(0).get("title");
		// A long title is cut to 22 characters including the trailing "..". For example, the
		// 20-character headline checked next plus ".." gives 22.
		assertEquals(22, title.length());
		assertTrue(title.endsWith(".."));
		assertEquals("年末购物节物流提速，智能分拣设备普及带动..", headers.get(3).get("title"));
	}

	@Test
	public void offlineLaunchUsesStoredHeadlines() throws Exception {
		// The context path must be set before RestClient.newInstance is used to fetch the
		// headlines that seed the database.
		RestClient.setContextPath(RuntimeEnvironment.getApplication().getString(R.string.host_uri));
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// The headlines are stored while the network is still up; only afterwards is the network
		// switched off.
		db.createHeaders(RestClient.newInstance().getHeaderArticleData());
		db.close();
		Support.setNetwork(false, false);

		List<Map<String, Object>> headers = launchHeaders();
		assertEquals(5, headers.size());
		assertEquals(22, ((String) headers.get(0).get("title")).length());

		// the network is back but the server is down: the stored headlines, and the app reads SQLite
		Support.setNetwork(true, true);
		Support.stopServer();
		assertEquals(5, launchHeaders().size());
		// When the server is unreachable, the launch records it in this static flag.
		assertFalse(Application.isFenlaTixServiceAvailable);
	}

	@Test
	public void offlineLaunchWithNothingStoredSaysSoAndCloses() {
		Support.setNetwork(false, false);
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
		// The dialog is shown after the background check, so the test waits for it instead of
		// reading it at once.
		Support.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("好像没有获取到文章内容, 请稍后再尝试吧:)", shadowOf(dialog).getMessage().toString());
		// When nothing is stored, Home is never started.
		assertNull(shadowOf(cover).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button closes the cover.
		Support.idleUntil(() -> cover.isFinishing());
	}
}
