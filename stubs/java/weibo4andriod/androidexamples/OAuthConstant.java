/*
 * Stand-in for the Sina Weibo client library (weibo4andriod): holds the one Weibo client of the
 * process.
 */
package weibo4andriod.androidexamples;

import weibo4andriod.Weibo;

public class OAuthConstant {

	private static final OAuthConstant INSTANCE = new OAuthConstant();

	private final Weibo weibo = new Weibo();

	public static OAuthConstant getInstance() {
		return INSTANCE;
	}

	public Weibo getWeibo() {
		return weibo;
	}
}
