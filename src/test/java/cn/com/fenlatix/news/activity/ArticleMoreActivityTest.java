/*
 * Robolectric tests for the screen reached from Home's "more" grid. The test opens Home, reveals
 * the two-cell grid, and then opens each cell through openMore. For the first cell it checks that
 * the list holds category 267 articles under the cool title, and that tapping a row starts the
 * detail screen with that article's index. For the second cell it checks that a Weibo row shows
 * its repost and comment counts.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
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
public class ArticleMoreActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	/** Opens grid item i of Home's "more" grid and waits for the screen's list. */
	private static ListView openMore(HomeActivity home, int i) {
		GridView grid = (GridView) home.findViewById(R.id.morearticle_gridview);
		// Position and id are both i, and the view is the grid's i-th child, so the grid must
		// already be laid out with at least i+1 cells. The test waits for that before calling
		// this.
		grid.performItemClick(grid.getChildAt(i), i, i);
		// Support.start hands back the ArticleMoreActivity launched by the click, so the list
		// below belongs to the new screen and not to Home.
		ArticleMoreActivity more = Support.start(home, ArticleMoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.article_listview);
		// The list fills asynchronously, and the adapter can be set before rows arrive. Requiring
		// more than two rows guarantees that the positions the test reads exist.
		Support.idleUntil(() -> list.getAdapter() != null && list.getCount() > 2);
		return list;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void moreGridOpensCategory267AndTheWeiboFeed() {
		HomeActivity home = Support.launchHome();
		home.findViewById(R.id.more_button).performClick();
		// The grid is populated after the click, and two cells are exactly the indexes 0 and 1
		// opened below.
		Support.idleUntil(() -> ((GridView) home.findViewById(R.id.morearticle_gridview)).getChildCount() == 2);
		// While the grid shows, Home's own article list is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.article_listview).getVisibility());

		ListView cool = openMore(home, 0);
		Map<String, Object> first = (Map<String, Object>) cool.getItemAtPosition(1);
		assertTrue(((String) first.get("url")).contains("/267/"));
		assertEquals(home.getString(R.string.cool),
				((TextView) ((View) cool.getParent()).findViewById(R.id.logo_textview)).getText().toString());
		// no headline header here: list position 1 is article 0
		cool.performItemClick(cool.getChildAt(1), 1, 1);
		// The list's context is the ArticleMoreActivity hosting it, so its shadow is the one that
		// recorded the detail intent.
		Intent detail = shadowOf((ArticleMoreActivity) cool.getContext()).getNextStartedActivity();
		assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(first.get("title"), detail.getStringExtra("title"));
		// List position 1 maps to mPosition 0, so the index sent is the list position minus one.
		assertEquals(0, detail.getIntExtra("mPosition", -1));

		ListView weibo = openMore(home, 1);
		View row = weibo.getChildAt(1);
		// Row 1 is the first Weibo item, and its repost and comment counts come from the test
		// server's feed.
		assertEquals("35", ((TextView) row.findViewById(R.id.TvArticleRepost)).getText().toString());
		assertEquals("12", ((TextView) row.findViewById(R.id.TvArticleComment)).getText().toString());
	}
}
