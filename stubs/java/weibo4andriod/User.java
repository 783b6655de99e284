/*
 * Stand-in for the Sina Weibo client library (weibo4andriod): a Weibo account.
 */
package weibo4andriod;

public class User {

	private final long id;
	private final String screenName;

	User(long id, String screenName) {
		this.id = id;
		this.screenName = screenName;
	}

	public long getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}
}
