/*
 * Robolectric tests for ArticleUpdateWeiBo, the composer used to repost or comment on a Weibo
 * item. One test saves an account, opens a Weibo detail through ArticleDetailTSinaActivityTest's
 * helpers, and sends a repost and a comment, checking the toasts and the stored comment. The other
 * builds the composer directly with a fixed tsinaid and no saved account. It covers the length
 * limit, the no-network refusal and the failure toasts.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import weibo4andriod.androidexamples.OAuthConstant;

@RunWith(RobolectricTestRunner.class)
public class ArticleUpdateWeiBoTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	/** Taps the edit text (clearing the prefilled title), types the text and sends it. */
	private static void send(ArticleUpdateWeiBo composer, String text) {
		// The first tap on the edit text clears the prefilled title, so the typed text replaces it
		// instead of following it.
		EditText edit = (EditText) composer.findViewById(R.id.content_edit_text);
		edit.performClick();
		edit.append(text);
		composer.findViewById(R.id.send_button).performClick();
	}

	@Test
	public void repostAndCommentFromWeiboDetailAreSent() throws Exception {
		// The account must be saved before the feed is opened so that the sends below can succeed.
		new SharedPrefsHelper(RuntimeEnvironment.getApplication()).saveTSinaAccount(true, "读者", "1", "token",
				"secret");
		ArticleMoreActivity more = ArticleDetailTSinaActivityTest.openWeiboFeed();
		ArticleDetailTSinaActivity detail = ArticleDetailTSinaActivityTest.openItem(more, 2);
		// The id is kept so that the comment can later be read back from the Weibo client.
		String tsinaId = detail.getIntent().getStringExtra("tsinaid");

		detail.findViewById(R.id.retweetButton).performClick();
		ArticleUpdateWeiBo repost = Support.start(detail, ArticleUpdateWeiBo.class);
		EditText edit = (EditText) repost.findViewById(R.id.content_edit_text);
		assertEquals("转发微博", edit.getText().toString());
		edit.performClick();
		// Tapping empties the prefilled title, and the send button stays disabled while the text
		// is empty.
		assertEquals("", edit.getText().toString());
		assertFalse(repost.findViewById(R.id.send_button).isEnabled());
		edit.append("排队的人真多");
		TextView counter = (TextView) repost.findViewById(R.id.word_count_text_view);
		// Six characters have been typed and 134 remain, so the limit is 140.
		assertEquals("还可输入134字", counter.getText().toString());
		repost.findViewById(R.id.send_button).performClick();
		Support.idleUntil(() -> repost.isFinishing());
		assertEquals("已经成功转发这条微博∩_∩", Support.toastText());

		detail.findViewById(R.id.commentButton).performClick();
		ArticleUpdateWeiBo comment = Support.start(detail, ArticleUpdateWeiBo.class);
		send(comment, "我也去了");
		Support.idleUntil(() -> comment.isFinishing());
		assertEquals("已经成功评论这条微博∩_∩", Support.toastText());
		// The sent comment can be read back through OAuthConstant's shared Weibo client under the
		// same tsinaid.
		assertEquals("我也去了", OAuthConstant.getInstance().getWeibo().getComments(tsinaId).get(0).getText());
	}

	/** Opens the composer as the Weibo detail's repost or comment button does. */
	private static ArticleUpdateWeiBo compose(String title) {
		// The title extra selects repost or comment mode, as the two toasts of this test show. No
		// account is saved in this test, so every send that goes out ends in a failure toast.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleUpdateWeiBo.class)
				.putExtra("title", title).putExtra("tsinaid", "5012003");
		return Robolectric.buildActivity(ArticleUpdateWeiBo.class, intent).setup().get();
	}

	@Test
	public void overLimitIsRefusedAndNoNetworkOrNoTokenReportFailure() {
		ArticleUpdateWeiBo repost = compose("转发微博");
		TextView counter = (TextView) repost.findViewById(R.id.word_count_text_view);
		// A zero-filled char array of length 150 with every '\0' replaced gives 150 copies of one
		// character.
		send(repost, new String(new char[150]).replace('\0', '字'));
		// 140 - 150 = -10: the counter turns red, the toast reports an excess of 10, and the
		// composer stays open.
		assertEquals("-10", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertEquals("已超出10字", Support.toastText());
		assertFalse(repost.isFinishing());

		EditText edit = (EditText) repost.findViewById(R.id.content_edit_text);
		edit.performClick();
		// Tapping again keeps typed text; only the prefilled title is cleared.
		assertEquals(150, edit.length());
		edit.setText("好");
		Support.setNetwork(false, false);
		// With no network the send is refused at once with a toast, so no idle wait is needed.
		repost.findViewById(R.id.send_button).performClick();
		assertEquals("无可用网络连接:)", Support.toastText());
		Support.setNetwork(true, true);
		// With the network back the send goes out, but without an account it fails and the
		// composer closes.
		repost.findViewById(R.id.send_button).performClick();
		Support.idleUntil(() -> repost.isFinishing());
		assertEquals("这条微博好像转发失败了:)", Support.toastText());

		ArticleUpdateWeiBo comment = compose("发表评论");
		send(comment, "好");
		Support.idleUntil(() -> comment.isFinishing());
		assertEquals("评论这条微博好像失败了:)", Support.toastText());
	}
}
