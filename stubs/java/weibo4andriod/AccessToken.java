/*
 * Stand-in for the Sina Weibo client library (weibo4andriod): the OAuth access token of the
 * signed-in account.
 */
package weibo4andriod;

public class AccessToken {

	private final String token;
	private final String tokenSecret;

	AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
