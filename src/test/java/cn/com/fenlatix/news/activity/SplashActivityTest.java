/*
 * Tests the Sina Weibo sign-in that SplashActivity runs, both from the settings screen and from a
 * share attempt with no bound account. The splash opens the authorization URL with an ACTION_VIEW
 * intent. The test plays the browser by handing that URL back through newIntent, as the redirect
 * to the callback would. Because the stub RequestToken makes that URL the callback already
 * carrying the token and the verifier, no real server is involved. Outcomes are read from
 * SharedPrefsHelper, the preference summary and the toasts.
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
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		Support.setUp();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsBindsThroughSignInAndUnbindsAfterAsking() {
		// The controller is kept so that the settings screen can be paused and resumed later.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = controller.get();
		Preference bound = settings.findPreference("bound_tsina");
		// This is the summary shown while no account is bound.
		assertEquals("尚未绑定新浪微博账号", bound.getSummary());

		Support.clickPreference(settings, "bound_tsina");
		// Clicking the preference while unbound starts SplashActivity; getNextStartedActivity also
		// removes that intent from the queue.
		Intent bind = shadowOf(settings).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), bind.getComponent().getClassName());
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, bind).setup();
		// The browser intent appears only after queued work runs, so the test idles until one is
		// waiting; peek leaves it in the queue for the next line.
		Support.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Sends the authorization URL back as a new VIEW intent to the running splash, the way the
		// browser's redirect to the callback would.
		splash.newIntent(new Intent(Intent.ACTION_VIEW, browser.getData()));
		Support.idleUntil(() -> splash.get().isFinishing());
		assertTrue(new SharedPrefsHelper(settings).getIsTSinaBounded());

		// The bound name appears in the summary after the settings screen is paused and resumed;
		// the name comes from the stub account.
		controller.pause().resume();
		assertEquals("新浪微博账号：本机用户", bound.getSummary());

		Support.clickPreference(settings, "bound_tsina");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// While an account is bound, a click asks first, and the positive button confirms the
		// unbind.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the dialog click on the main looper before the summary is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("尚未绑定新浪微博账号", bound.getSummary());
		assertFalse(new SharedPrefsHelper(settings).getIsTSinaBounded());
		// Unbinding clears the stored token as well as the bound flag.
		assertEquals("", new SharedPrefsHelper(settings).getTSinaAccount()[0]);
	}

	/** Starts SplashActivity with no bound account and waits for it to open the authorization URL. */
	private static ActivityController<SplashActivity> signIn(Intent intent) {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		// The authorization intent is started only after idle work; peek leaves it queued so the
		// caller can take it.
		Support.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		return splash;
	}

	@Test
	public void unboundShareSignsInFirstAndRefusedVerifierFails() {
		// These article extras make the splash go on to the share screen once sign-in succeeds.
		Intent article = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.putExtra("title", "标题").putExtra("url", "u").putExtra("summary", "");
		ActivityController<SplashActivity> splash = signIn(article);
		Uri redirect = shadowOf(splash.get()).getNextStartedActivity().getData();
		splash.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
		Support.idleUntil(() -> splash.get().isFinishing());
		ShareMainActivity share = Support.start(splash.get(), ShareMainActivity.class);
		assertEquals("【标题】..u", ((TextView) share.findViewById(R.id.share_content)).getText().toString());
		String[] account = new SharedPrefsHelper(share).getTSinaAccount();
		// The share screen receives the stored token as its accessToken extra.
		assertEquals(account[0], share.getIntent().getStringExtra("accessToken"));

		// Clears the account so that the second run has to sign in again.
		new SharedPrefsHelper(share).saveTSinaAccount(false, "", "", "", "");
		ActivityController<SplashActivity> refused = signIn(article);
		redirect = shadowOf(refused.get()).getNextStartedActivity().getData();
		// Rebuilds the redirect with the right oauth_token but the verifier "wrong", so the
		// sign-in is refused.
		refused.newIntent(new Intent(Intent.ACTION_VIEW,
				redirect.buildUpon().clearQuery().appendQueryParameter("oauth_token", redirect.getQueryParameter(
						"oauth_token")).appendQueryParameter("oauth_verifier", "wrong").build()));
		Support.idleUntil(() -> refused.get().isFinishing());
		assertEquals("绑定新浪微博账号好像失败了:)", Support.toastText());
		assertFalse(new SharedPrefsHelper(share).getIsTSinaBounded());
		// The browser intent was already taken above, so null here means no share screen was
		// started after the failure.
		assertNull(shadowOf(refused.get()).getNextStartedActivity());
	}
}
