/*
 * Tests the article detail screen opened from the home list. openRow taps a row and starts the
 * recorded detail. The first test then reads the paragraph list, pages left and right, compares
 * the home rows' title colours for read marking, and follows the image, browser and share intents.
 * The second test toggles full screen with double taps on the text list, then turns on the
 * auto_fullscreeen setting before opening another row.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {

	/**
	 * Opaque colours compared against getCurrentTextColor: gray marks a home row as read, and
	 * black marks it as not yet opened.
	 */
	private static final int GRAY = 0xFF808080;
	private static final int BLACK = 0xFF000000;

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@SuppressWarnings("unchecked")
	private static String homeTitle(ListView list, int position) {
		// position is a ListView position counting headers, the same kind of position that openRow
		// taps.
		return (String) ((Map<String, Object>) list.getItemAtPosition(position)).get("title");
	}

	/** Taps the Home row at the given list position and starts the detail it opens. */
	private static ArticleDetailActivity openRow(HomeActivity home, int position) {
		ListView list = (ListView) home.findViewById(R.id.article_listview);
		// getChildAt takes an index among visible children, so the first visible position is
		// subtracted. For example, position 3 with the list scrolled to 1 uses child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		return Support.start(home, ArticleDetailActivity.class);
	}

	private static String title(ArticleDetailActivity detail) {
		// Idles first, so the title set by a page change is in place before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) detail.findViewById(R.id.detail_header_title)).getText().toString();
	}

	private static void doubleTap(View view) {
		// Two down and up pairs at the same spot within moments of each other, which the detail
		// screen handles as a double tap.
		for (int tap = 0; tap < 2; tap++) {
			long now = SystemClock.uptimeMillis();
			// The last argument, 0, is the meta state.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
		}
	}

	private static int titleColor(ListView list, int position) {
		// A freshly built row view reflects the current read state even when that row is off
		// screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.ArticleItemTitle)).getCurrentTextColor();
	}

	private static boolean fullScreen(ArticleDetailActivity detail) {
		// Full screen needs both the window flag and the hidden top header.
		return (detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
				&& detail.findViewById(R.id.detail_header_top).getVisibility() == View.GONE;
	}

	@Test
	public void detailShowsParagraphsPagesMarksReadAndOpensImageBrowserAndShare() {
		HomeActivity home = Support.launchHome();
		ListView homeList = (ListView) home.findViewById(R.id.article_listview);
		ArticleDetailActivity detail = openRow(home, 2);
		Intent opened = detail.getIntent();

		ListView text = (ListView) detail.findViewById(R.id.detail_listview);
		// Expects four rows, written as 1 + 3; the row at position 2 holds a paragraph that starts
		// with two tabs.
		assertEquals(1 + 3, text.getCount());
		assertEquals("\t\t业内人士认为，存储价格持续走低，将让更多中小团队把数据和备份迁到云端。",
				((Map<?, ?>) text.getItemAtPosition(2)).get("text"));
		assertEquals(homeTitle(homeList, 2), title(detail));
		// At this article the left arrow is hidden, and only the right arrow pages on.
		assertEquals(View.GONE, detail.findViewById(R.id.slide_to_left).getVisibility());

		// Paging right opens the next home row and marks it read. After paging back, both rows are
		// gray, while row 4, never opened, stays black.
		detail.findViewById(R.id.slide_to_right).performClick();
		assertEquals(homeTitle(homeList, 3), title(detail));
		assertEquals(GRAY, titleColor(homeList, 3));
		detail.findViewById(R.id.slide_to_left).performClick();
		assertEquals(homeTitle(homeList, 2), title(detail));
		assertEquals(GRAY, titleColor(homeList, 2));
		assertEquals(BLACK, titleColor(homeList, 4));

		// A long press on the image opens the image screen, carrying the same image extra the
		// detail received.
		detail.findViewById(R.id.detail_image_button).performLongClick();
		Intent image = shadowOf(detail).getNextStartedActivity();
		assertEquals(ArticleDetailImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(opened.getStringExtra("image"), image.getStringExtra("image"));

		// clickMenuItem runs the options item as if it were chosen; browser opens the article url
		// with ACTION_VIEW.
		shadowOf(detail).clickMenuItem(R.id.browser);
		Intent browser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(opened.getStringExtra("url"), browser.getDataString());

		// send wraps an ACTION_SEND intent in a chooser, and its text contains the article url.
		shadowOf(detail).clickMenuItem(R.id.send);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(opened.getStringExtra("url")));
	}

	@Test
	public void doubleTapTogglesFullScreenAndTheSettingStartsInIt() {
		HomeActivity home = Support.launchHome();
		ArticleDetailActivity detail = openRow(home, 2);
		assertTrue(!fullScreen(detail));
		doubleTap(detail.findViewById(R.id.detail_listview));
		assertTrue(fullScreen(detail));
		doubleTap(detail.findViewById(R.id.detail_listview));
		// The second double tap shows the header again and clears the window flag.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_header_top).getVisibility());
		assertEquals(0, detail.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// With auto_fullscreeen set to true, the next detail goes full screen without a tap;
		// idleUntil waits in case this happens after posted work.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("auto_fullscreeen", true).commit();
		ArticleDetailActivity auto = openRow(home, 3);
		Support.idleUntil(() -> fullScreen(auto));
	}
}
