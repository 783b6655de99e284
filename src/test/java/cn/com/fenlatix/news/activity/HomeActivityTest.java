/*
 * Robolectric tests for HomeActivity. The tab buttons each load one category into the article
 * list, along with a headline from the cover's headerList. The tests cover paging through the
 * footer, pull-to-refresh and the refresh menu, and offline reading of lists stored by
 * PersistenceService. They also check the guide, about and back-key flows. The helpers detect a
 * finished load by a change of adapter identity, and the row positions they read assume two
 * leading rows before the articles and a footer after them.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.DbAdapter;
import cn.com.fenlatix.news.service.PersistenceService;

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
public class HomeActivityTest {

	/**
	 * TABS and CATEGORIES are parallel: tab i loads category CATEGORIES[i], and headerList entry i
	 * is its headline.
	 */
	private static final int[] TABS = {R.id.people_button, R.id.network_button, R.id.industry_button,
			R.id.buy_button, R.id.data_button};
	private static final int[] CATEGORIES = {164, 9, 21, 331, 93};
	/**
	 * ARGB values for the selected tab's text (white) and the others' text (black).
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> item(ListView list, int position) {
		return (Map<String, Object>) list.getItemAtPosition(position);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> header(HomeActivity home, int i) {
		// The headline list is read back from the intent that started Home, in the same order as
		// TABS.
		return ((List<Map<String, Object>>) home.getIntent().getSerializableExtra("headerList")).get(i);
	}

	/** Clicks a tab and waits until the list shows the given category (its urls hold /catid/). */
	private static void openTab(HomeActivity home, int i) {
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		ListAdapter before = list.getAdapter();
		home.findViewById(TABS[i]).performClick();
		// Each load installs a new adapter, so a different adapter object means the clicked
		// category has arrived.
		Support.idleUntil(() -> list.getAdapter() != before);
		// Position 2 is the first article after the two leading rows.
		assertTrue(((String) item(list, 2).get("url")).contains("/" + CATEGORIES[i] + "/"));
	}

	/** Waits (off the main looper: the service works on its own thread) until the DB holds n lists. */
	private static void waitForStoredLists(int n) throws Exception {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			// The loop polls up to 600 times at 100 ms each, about a minute. It waits for exactly
			// n rows, so a count past n keeps waiting and then fails.
			for (int i = 0; i < 600; i++) {
				Cursor c = db.fetchAllArticles();
				int stored = c.getCount();
				c.close();
				if (stored == n) {
					return;
				}
				Thread.sleep(100);
			}
			fail("the service stored too few lists");
		} finally {
			db.close();
		}
	}

	private static void clickRow(ListView list, int position) {
		// getChildAt indexes only visible rows, so the first visible position is subtracted. For
		// example, position 3 with row 0 visible first is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static View footerButton(ListView list) {
		// The footer's view is built fresh from the adapter's last position, so its button can be
		// found even when the footer is scrolled out of sight.
		return list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.ArtilceItemGetMore);
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, x is fixed at 100 and meta state is 0; only y
		// varies between calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	@Test
	public void tabsLoadTheirCategoryWithHeadlineAndOpenDetail() throws Exception {
		// Cached server images let the headline pictures show without background fetches.
		Support.cacheServerImages();
		HomeActivity home = Support.launchHome();
		assertTrue(home.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		TextView top = (TextView) home.findViewById(R.id.top_text);
		ImageView topImage = (ImageView) home.findViewById(R.id.top_image);
		// The order starts at tab 1 and ends at tab 0, so the preselected first tab also gets a
		// click that changes the adapter. On k == 0, tab 0 is the one expected to turn black.
		int[] order = {1, 2, 3, 4, 0};
		for (int k = 0; k < order.length; k++) {
			int i = order[k];
			Button tab = (Button) home.findViewById(TABS[i]);
			assertEquals(home.getString(HomeActivity.titles[i]), tab.getText().toString());
			openTab(home, i);
			assertEquals(header(home, i).get("title"), top.getText().toString());
			// 21 and 93 have headlines with no picture: none shows, not the last tab's
			assertEquals(i != 2 && i != 4, topImage.getDrawable() != null);
			assertEquals(WHITE, tab.getCurrentTextColor());
			assertEquals(BLACK, ((Button) home.findViewById(TABS[k == 0 ? 0 : order[k - 1]])).getCurrentTextColor());
		}

		clickRow(list, 1); // the headline row is no article
		list.performItemClick(null, list.getCount() - 1, 0); // nor is the footer
		assertNull(shadowOf(home).getNextStartedActivity());
		clickRow(list, 3);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(item(list, 3).get("title"), detail.getStringExtra("title"));
		// List position 3 gives mPosition 1, because the two leading rows are subtracted (3 - 2).
		assertEquals(1, detail.getIntExtra("mPosition", -1));

		home.findViewById(R.id.top_image).performClick();
		detail = shadowOf(home).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Tab 0 was opened last, so the top image opens headline 0.
		assertEquals(header(home, 0).get("url"), detail.getStringExtra("url"));
	}

	@Test
	public void footerAppendsNextPageThenSaysNoMore() {
		HomeActivity home = Support.launchHome();
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// Two leading rows, ten articles and the footer.
		assertEquals(2 + 10 + 1, list.getCount());

		footerButton(list).performClick();
		// The next page adds three articles, bringing the total to 13.
		Support.idleUntil(() -> list.getCount() == 2 + 13 + 1);
		// Position 14 is the last article: 2 + 13 - 1.
		assertTrue(((String) item(list, 14).get("url")).contains("/164/"));

		footerButton(list).performClick();
		// The second page ends the data. The toast says so and the count does not change.
		Support.idleUntil(() -> "好像没有更多的内容了:)".equals(Support.toastText()));
		assertEquals(2 + 13 + 1, list.getCount());
	}

	@Test
	public void pullAndRefreshMenuReloadCurrentCategory() {
		HomeActivity home = Support.launchHome();
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		TextView updated = (TextView) home.findViewById(R.id.pull_to_refresh_updated_at);
		openTab(home, 1);

		// Clearing the label proves that the assertion below sees a freshly written timestamp.
		updated.setText("");
		ListAdapter before = list.getAdapter();
		// A drag from y 100 to y 400 pulls the list down by 300 px before release.
		touch(list, MotionEvent.ACTION_DOWN, 100);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
		Support.idleUntil(() -> list.getAdapter() != before);
		assertTrue(updated.getText().toString().startsWith("上次更新:"));
		assertTrue(((String) item(list, 2).get("url")).contains("/9/"));
		// The drag must not be mistaken for a row click.
		assertNull(shadowOf(home).getNextStartedActivity());

		updated.setText("");
		ListAdapter before2 = list.getAdapter();
		shadowOf(home).clickMenuItem(R.id.refresh);
		Support.idleUntil(() -> list.getAdapter() != before2);
		assertTrue(updated.getText().toString().startsWith("上次更新:"));
		assertTrue(((String) item(list, 2).get("url")).contains("/9/"));
		clickRow(list, 2);
		// A row opened from tab 1 carries the people string as its ChannelName extra.
		assertEquals(home.getString(R.string.people), shadowOf(home).getNextStartedActivity().getStringExtra("ChannelName"));
	}

	@Test
	public void offlineTabsReadListsStoredByThePersistenceService() throws Exception {
		// Creating the service starts the storing of all lists; 50 are expected before Home is
		// launched offline.
		Robolectric.buildService(PersistenceService.class).create();
		waitForStoredLists(50);

		Support.setNetwork(false, false);
		HomeActivity home = Support.launchHome();
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// With no network, the first tab's list comes from what the service stored.
		assertTrue(((String) item(list, 2).get("url")).contains("/164/"));
		// the network is back: refresh reloads the category shown
		Support.setNetwork(true, true);
		// The network is switched on only around the refresh and off again right after, so the
		// rest of the test reads stored lists.
		ListAdapter offline = list.getAdapter();
		shadowOf(home).clickMenuItem(R.id.refresh);
		Support.idleUntil(() -> list.getAdapter() != offline);
		assertTrue(((String) item(list, 2).get("url")).contains("/164/"));
		Support.setNetwork(false, false);

		openTab(home, 1);
		assertEquals(header(home, 1).get("title"), ((TextView) home.findViewById(R.id.top_text)).getText().toString());
		clickRow(list, 1);
		// Position 0 and the footer, like the headline row, start no activity.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(home).getNextStartedActivity());
		clickRow(list, 3);
		Intent row = shadowOf(home).getNextStartedActivity();
		assertEquals(item(list, 3).get("title"), row.getStringExtra("title"));
		assertEquals(item(list, 3).get("url"), row.getStringExtra("url"));
		home.findViewById(R.id.top_image).performClick();
		assertEquals(header(home, 1).get("url"), shadowOf(home).getNextStartedActivity().getStringExtra("url"));
		openTab(home, 2);
		// Category 21's headline has no picture, so no image from the previous tab remains.
		assertNull(((ImageView) home.findViewById(R.id.top_image)).getDrawable());

		openTab(home, 0);
		footerButton(list).performClick();
		// Paging from stored lists reaches the same 13 articles as online.
		Support.idleUntil(() -> list.getCount() == 2 + 13 + 1);
	}

	@Test
	public void guideMenuShowsTwoStepGuide() {
		HomeActivity home = Support.launchHome();
		shadowOf(home).clickMenuItem(R.id.guide);
		HomeGuideImageActivity guide = Support.start(home, HomeGuideImageActivity.class);
		ImageView image = (ImageView) guide.findViewById(R.id.home_guide);
		assertEquals(R.drawable.home_guide, shadowOf(image.getDrawable()).getCreatedFromResId());
		image.performClick();
		// The first tap swaps to the detail guide image and keeps the screen open; the second tap
		// closes it.
		assertEquals(R.drawable.detail_guide, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(!guide.isFinishing());
		image.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void aboutOpensFromHomeAndMoreMenus() {
		HomeActivity home = Support.launchHome();
		shadowOf(home).clickMenuItem(R.id.about);
		Support.start(home, AboutActivity.class);

		home.findViewById(R.id.more_button).performClick();
		GridView grid = (GridView) home.findViewById(R.id.morearticle_gridview);
		// A grid click with a null view still opens the more screen.
		grid.performItemClick(null, 0, 0);
		ArticleMoreActivity more = Support.start(home, ArticleMoreActivity.class);
		shadowOf(more).clickMenuItem(R.id.about);
		Support.start(more, AboutActivity.class);
	}

	@Test
	public void backKeyAsksThenExits() {
		HomeActivity home = Support.launchHome();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key needs both down and up events before the confirm dialog appears; Home keeps
		// running until the positive button is pressed.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertTrue(!home.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Support.idleUntil(() -> home.isFinishing());
	}
}
