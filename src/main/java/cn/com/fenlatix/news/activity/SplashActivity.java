/*
 * Runs the Sina Weibo OAuth binding before a share. onCreate sets the consumer key and secret on
 * the shared Weibo client, then either forwards at once when the preferences already hold a bound
 * account, or starts RequestTokenTask. That task opens the authorization page in the browser, and
 * the redirect to CALLBACK_URL comes back through onNewIntent, which hands the verifier to
 * AccessTokenTask. AccessTokenTask stores the account, and shareArticle then forwards the article
 * with the stored token and secret. Every failure shows one toast and finishes the activity.
 */
package cn.com.fenlatix.news.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fenlatix.news.R;
import cn.com.fenlatix.news.helper.SharedPrefsHelper;

import com.mobclick.android.MobclickAgent;

import weibo4andriod.AccessToken;
import weibo4andriod.RequestToken;
import weibo4andriod.User;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.androidexamples.OAuthConstant;

/**
 * Binds the Sina Weibo account when needed, then hands the article to share (extras title,
 * imageUrl, url, summary) with the account's token to ShareMainActivity. Opened without an article
 * from Settings, it only binds the account.
 */
public class SplashActivity extends Activity {

	// the authorization page returns here with the verifier
	private static final String CALLBACK_URL = "fenlatix://SplashActivity";

	private SharedPrefsHelper mSharedPrefsHelper = null;
	/**
	 * Extras of the launching intent, or null when it was opened with none; in that case
	 * shareArticle returns without starting anything.
	 */
	private Bundle mArticle = null;
	/**
	 * Set only after RequestTokenTask succeeds; onNewIntent ignores any callback while it is null.
	 */
	private RequestToken mRequestToken = null;
	private Weibo weibo = null;
	/**
	 * The custom toast view is inflated once in onCreate and reused by showFailure, with text as
	 * its message label.
	 */
	private View layout = null;
	private TextView text = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		// The key and secret are static on Weibo, so they are set here before the shared client
		// from OAuthConstant makes any request.
		Weibo.CONSUMER_KEY = getResources().getString(R.string.app_sina_consumer_key);
		Weibo.CONSUMER_SECRET = getResources().getString(R.string.app_sina_consumer_secret);
		layout = LayoutInflater.from(this).inflate(R.layout.transparent_toast_white,
				(ViewGroup) findViewById(R.id.ll_toast));
		text = (TextView) layout.findViewById(R.id.tw_toast);

		mSharedPrefsHelper = new SharedPrefsHelper(this);
		mArticle = getIntent().getExtras();
		weibo = OAuthConstant.getInstance().getWeibo();
		// Already bound: forward and close at once. With no article this only closes, because
		// shareArticle returns early.
		if (mSharedPrefsHelper.getIsTSinaBounded()) {
			shareArticle();
			finish();
		} else {
			new RequestTokenTask().execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri != null && mRequestToken != null && uri.toString().startsWith(CALLBACK_URL)) {
			new AccessTokenTask().execute(uri.getQueryParameter("oauth_verifier"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void shareArticle() {
		if (mArticle == null) {
			return;
		}
		// This reads the stored account, so it must run after saveTSinaAccount has stored one,
		// either on an earlier launch or in AccessTokenTask just before.
		String[] account = mSharedPrefsHelper.getTSinaAccount();
		Intent intent = new Intent(this, ShareMainActivity.class);
		intent.putExtras(mArticle);
		intent.putExtra("accessToken", account[0]);
		intent.putExtra("accessSecret", account[1]);
		startActivity(intent);
	}

	private void showFailure() {
		// Every failed attempt ends here: the toast reports it and the activity closes without
		// forwarding the article.
		text.setText("绑定新浪微博账号好像失败了:)");
		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		toast.show();
		finish();
	}

	/**
	 * Asks for a request token, then opens the authorization page, which calls back into
	 * onNewIntent.
	 */
	class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				// The callback URL is sent with the request, so the authorization page redirects
				// back to this activity.
				return weibo.getOAuthRequestToken(CALLBACK_URL);
			} catch (Exception e) {
				// Any error is turned into null, which onPostExecute reports as a failure.
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			if (requestToken == null) {
				showFailure();
			} else {
				// Kept for AccessTokenTask, which needs this token together with the verifier.
				mRequestToken = requestToken;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL())));
			}
		}
	}

	/**
	 * Trades the verifier for the access token, reads the user back and stores the bound account.
	 */
	class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// params[0] is the verifier that onNewIntent read from the callback's
				// oauth_verifier query parameter.
				AccessToken accessToken = weibo.getOAuthAccessToken(mRequestToken.getToken(), params[0]);
				// The client must hold the new token before verifyCredentials, which returns the
				// bound user's screen name and id.
				weibo.setToken(accessToken.getToken(), accessToken.getTokenSecret());
				User user = weibo.verifyCredentials();
				// The bound flag is saved as true, so the next launch skips OAuth and forwards
				// straight from onCreate.
				mSharedPrefsHelper.saveTSinaAccount(true, user.getScreenName(), String.valueOf(user.getId()),
						accessToken.getToken(), accessToken.getTokenSecret());
				return true;
			} catch (WeiboException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				shareArticle();
				finish();
			} else {
				showFailure();
			}
		}
	}
}
