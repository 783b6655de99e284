/*
 * Stand-in for the Sina Weibo client library (weibo4andriod): the OAuth request token of a
 * sign-in. Its authorization URL is the callback itself, carrying the verifier, as if the user
 * had approved at once.
 */
package weibo4andriod;

import android.net.Uri;

public class RequestToken {

	private final String token;
	private final String callbackURL;
	final String verifier;

	RequestToken(String token, String callbackURL, String verifier) {
		this.token = token;
		this.callbackURL = callbackURL;
		this.verifier = verifier;
	}

	public String getToken() {
		return token;
	}

	public String getAuthorizationURL() {
		return Uri.parse(callbackURL).buildUpon().appendQueryParameter("oauth_token", token)
				.appendQueryParameter("oauth_verifier", verifier).build().toString();
	}
}
