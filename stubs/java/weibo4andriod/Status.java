/*
 * Stand-in for the Sina Weibo client library (weibo4andriod): a status (weibo) kept by the
 * in-memory stand-in server.
 */
package weibo4andriod;

public class Status {

	private final long id;
	private final String text;

	Status(long id, String text) {
		this.id = id;
		this.text = text;
	}

	public long getId() {
		return id;
	}
}
