/*
 * Tests the Weibo feed opened from Home's more grid. With no bound account, every action button
 * shows one toast and opens SettingActivity. After saveTSinaAccount stores an account, the test
 * checks favouriting against the shared Weibo client's favourites, a comment posted through that
 * client when the toggle opens, and the share and return buttons. A second item with no comments
 * shows its own toast.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import weibo4andriod.Status;
import weibo4andriod.Weibo;
import weibo4andriod.androidexamples.OAuthConstant;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailTSinaActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	/** Home -> more -> grid item 1: the Weibo feed, once its rows are there. */
	static ArticleMoreActivity openWeiboFeed() {
		HomeActivity home = Support.launchHome();
		home.findViewById(R.id.more_button).performClick();
		((GridView) home.findViewById(R.id.morearticle_gridview)).performItemClick(null, 1, 1);
		ArticleMoreActivity more = Support.start(home, ArticleMoreActivity.class);
		ListView list = (ListView) more.findViewById(R.id.article_listview);
		// More than 3 rows means feed items have arrived in addition to any header and footer
		// rows.
		Support.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		return more;
	}

	/** Taps the feed's row for the given item (0 = first) and opens the detail it starts. */
	static ArticleDetailTSinaActivity openItem(ArticleMoreActivity more, int index) {
		((ListView) more.findViewById(R.id.article_listview)).performItemClick(null, index + 1, index + 1);
		// The click above adds 1 to the index because list position 0 is the header row; start
		// then builds the detail from the recorded intent.
		return Support.start(more, ArticleDetailTSinaActivity.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void weiboDetailAsksForAccountThenFavouritesShowsCommentsSharesAndReturns() throws Exception {
		ArticleMoreActivity more = openWeiboFeed();
		ArticleDetailTSinaActivity detail = openItem(more, 0);
		for (int id : new int[] { R.id.retweetButton, R.id.addFavoriteButton, R.id.commentButton,
				R.id.weibo_comment_imagebutton }) {
			// Counts toasts before each click so that each button is shown to raise exactly one.
			int toasts = ShadowToast.shownToastCount();
			detail.findViewById(id).performClick();
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("请先绑定新浪微博账号", Support.toastText());
			// Each button also sends the user to SettingActivity; getNextStartedActivity consumes
			// that start, so the next pass sees only its own.
			assertEquals(SettingActivity.class.getName(),
					shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		}

		// The binding is read from the preferences, so a detail opened after this save sees a
		// bound account.
		new SharedPrefsHelper(detail).saveTSinaAccount(true, "读者", "1", "token", "secret");
		detail = openItem(more, 0);
		String tsinaId = detail.getIntent().getStringExtra("tsinaid");
		detail.findViewById(R.id.addFavoriteButton).performClick();
		// The wait is needed because the result toast appears only after the favourite request
		// finishes.
		Support.idleUntil(() -> "已经成功收藏到您的新浪微博 ∩_∩".equals(Support.toastText()));
		Weibo weibo = OAuthConstant.getInstance().getWeibo();
		boolean held = false;
		// Asks the shared client for favourites to confirm that the post id from the tsinaid extra
		// is among them.
		for (Status status : weibo.getFavorites()) {
			held |= tsinaId.equals(String.valueOf(status.getId()));
		}
		assertTrue(held);

		// Posts a comment directly through the client, so the toggle has a comment to load.
		weibo.updateComment("铰链确实扎实", tsinaId, null);
		View toggle = detail.findViewById(R.id.weibo_comment_imagebutton);
		ListView list = (ListView) detail.findViewById(R.id.weibo_detail_tsina_listview);
		View image = detail.findViewById(R.id.weibo_detail_image_button);
		toggle.performClick();
		// Opening comments hides the image; row 1 then holds the new comment's text under title.
		Support.idleUntil(() -> image.getVisibility() == View.GONE);
		assertEquals("铰链确实扎实", ((Map<String, Object>) list.getAdapter().getItem(1)).get("title"));
		toggle.performClick();
		assertEquals(View.VISIBLE, image.getVisibility());
		// Closing comments shows the image again and leaves a single row in the list.
		assertEquals(1, list.getAdapter().getCount());

		detail.findViewById(R.id.shareButton).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(detail).getNextStartedActivity().getAction());
		detail.findViewById(R.id.returnButton).performClick();
		assertTrue(detail.isFinishing());

		// The second feed item has no comments, so opening them gives a toast instead of rows.
		ArticleDetailTSinaActivity uncommented = openItem(more, 1);
		uncommented.findViewById(R.id.weibo_comment_imagebutton).performClick();
		Support.idleUntil(() -> "这条微博还没有评论额:)".equals(Support.toastText()));
	}
}
