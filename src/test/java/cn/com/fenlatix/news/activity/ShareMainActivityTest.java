/*
 * Drives the share screen end to end under Robolectric and checks its prefilled text, word counter
 * and share button. A bound Sina Weibo account lets SplashActivity hand straight over to
 * ShareMainActivity. Two helpers reach that screen: share goes through the Home list and the
 * article detail as a user would, and open starts SplashActivity directly with article extras.
 * Each case saves an account first, because the splash screen takes a different path when none is
 * bound. Results are read from the toast text and from the screen finishing.
 */
package cn.com.fenlatix.news.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.Support;
import cn.com.fenlatix.news.helper.ApplicationUtils;
import cn.com.fenlatix.news.helper.CacheHelper;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareMainActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	/** Taps the Home list row at the given position, then the detail's share button. */
	private static ShareMainActivity share(HomeActivity home, int position) {
		((ListView) home.findViewById(R.id.article_listview)).performItemClick(null, position, position);
		ArticleDetailActivity detail = Support.start(home, ArticleDetailActivity.class);
		String imageUrl = detail.getIntent().getStringExtra("image");
		// When the article carries an image URL, this waits until the file named by
		// ApplicationUtils.imageName exists in the image cache, so sharing finds the image cached;
		// an article with no image URL skips the wait.
		if (imageUrl != null) {
			File image = new File(CacheHelper.getImageDir(detail), ApplicationUtils.imageName(imageUrl));
			Support.idleUntil(() -> image.isFile());
		}
		detail.findViewById(R.id.share_imagebutton).performClick();
		SplashActivity splash = Support.start(detail, SplashActivity.class);
		// With an account bound, the splash must finish at once instead of starting a sign-in, and
		// the share screen is taken from it only after that.
		assertTrue(splash.isFinishing());
		return Support.start(splash, ShareMainActivity.class);
	}

	@Test
	public void articleIsSharedWithItsCachedImageOrAsText() {
		// Binding first makes the splash step skip sign-in; the token and secret are any non-empty
		// strings.
		new SharedPrefsHelper(RuntimeEnvironment.getApplication()).saveTSinaAccount(true, "读者", "1", "token",
				"secret");
		HomeActivity home = Support.launchHome();
		ShareMainActivity withImage = share(home, 2);
		TextView content = (TextView) withImage.findViewById(R.id.share_content);
		// The prefilled text is the title inside 【】, then the summary, two dots and the article
		// URL.
		assertEquals("【国内多家云服务商同日宣布下调对象存储价格，中小开发者上云成本有望明显降低】"
				+ "业内人士认为，存储价格持续走低，将让更多中小团队把数据和备份迁到云端。.."
				+ "http://news.example.com/164/16413.html", content.getText().toString());
		withImage.findViewById(R.id.share_button).performClick();
		// The screen finishes itself after the share, so the test idles until then before reading
		// the toast.
		Support.idleUntil(() -> withImage.isFinishing());
		assertEquals("已经成功分享到您的新浪微博∩_∩", Support.toastText());

		// A second row goes through the same Home activity and the same path, and its share must
		// succeed as well.
		ShareMainActivity textOnly = share(home, 3);
		textOnly.findViewById(R.id.share_button).performClick();
		Support.idleUntil(() -> textOnly.isFinishing());
		assertEquals("已经成功分享到您的新浪微博∩_∩", Support.toastText());
	}

	/** Starts SplashActivity with an article's extras, as the detail's share button does. */
	private static ShareMainActivity open(String title, String url, String summary, String imageUrl) {
		// The splash reads the image from the imageUrl extra, while the detail activity's own
		// intent uses the key image.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("title", title)
				.putExtra("url", url).putExtra("summary", summary).putExtra("imageUrl", imageUrl);
		// setup() runs create, start and resume on the splash, and Support.start yields the
		// ShareMainActivity that the splash launched.
		return Support.start(Robolectric.buildActivity(SplashActivity.class, intent).setup().get(),
				ShareMainActivity.class);
	}

	private static String text(ShareMainActivity share, int id) {
		return ((TextView) share.findViewById(id)).getText().toString();
	}

	private static String repeat(char c, int n) {
		// A new char array holds only '\0', so replacing that char gives n copies of c; an n of 0
		// gives "".
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void shareTextKeepsTitleAndUrlWithin125() {
		new SharedPrefsHelper(RuntimeEnvironment.getApplication()).saveTSinaAccount(true, "读者", "1", "t", "s");
		String url = "http://a.cn/1";
		ShareMainActivity longTitle = open(repeat('题', 120), url, "摘要", null);
		// Worked: 120 title characters plus the 13-character URL would pass 125, so the title is
		// cut to 112 and the brackets and summary are dropped, giving 112 + 13 = 125.
		assertEquals(repeat('题', 112) + url, text(longTitle, R.id.share_content));
		// The counter shows what is left of 140: 140 - 125 = 15.
		assertEquals("还可输入15字", text(longTitle, R.id.share_word_counter));
		// An empty summary still leaves the two dots before the URL.
		assertEquals("【标题】..u", text(open("标题", "u", "", null), R.id.share_content));
		// Here the whole title and URL are kept, and only the summary is shortened, from seven
		// characters to five.
		assertEquals("【" + repeat('题', 100) + "】一二三四五..http://a.cn/12345678",
				text(open(repeat('题', 100), "http://a.cn/12345678", "一二三四五六七", null), R.id.share_content));
		String longUrl = "http://a.cn/" + repeat('a', 130);
		// A 142-character URL (12 + 130) is over the limit on its own; the text is then the URL
		// alone, uncut, and a null summary is accepted.
		assertEquals(longUrl, text(open("标题", longUrl, null, null), R.id.share_content));
	}

	@Test
	public void overLimitNoNetworkUncachedImageAndNoToken() {
		new SharedPrefsHelper(RuntimeEnvironment.getApplication()).saveTSinaAccount(true, "读者", "1", "t", "s");
		// This image URL names a file that is not in the cache, yet the share further down still
		// succeeds.
		ShareMainActivity share = open("标题", "u", "", "http://127.0.0.1:8765/images/none.png");
		EditText content = (EditText) share.findViewById(R.id.share_content);
		content.setText(repeat('字', 150));
		// Worked: 150 typed characters give 140 - 150 = -10, and the counter turns red.
		assertEquals("-10", text(share, R.id.share_word_counter));
		assertEquals(Color.RED, ((TextView) share.findViewById(R.id.share_word_counter)).getCurrentTextColor());
		share.findViewById(R.id.share_button).performClick();
		// Pressing share with an over-limit text shows a toast naming the excess.
		assertEquals("已超出10字", Support.toastText());
		content.setText("好");
		// With no network the click only shows a toast, and the same screen is clicked again
		// afterwards.
		Support.setNetwork(false, false);
		share.findViewById(R.id.share_button).performClick();
		assertEquals("无可用网络连接:)", Support.toastText());
		Support.setNetwork(true, true);
		share.findViewById(R.id.share_button).performClick();
		Support.idleUntil(() -> share.isFinishing());
		assertEquals("已经成功分享到您的新浪微博∩_∩", Support.toastText());

		// The account stays bound but has an empty token and secret, so the share fails and the
		// screen closes with a failure toast.
		new SharedPrefsHelper(RuntimeEnvironment.getApplication()).saveTSinaAccount(true, "读者", "1", "", "");
		ShareMainActivity noToken = open("标题", "u", "", null);
		noToken.findViewById(R.id.share_button).performClick();
		Support.idleUntil(() -> noToken.isFinishing());
		assertEquals("好像分享失败了:)", Support.toastText());
	}
}
