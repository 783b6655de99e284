/*
 * Stand-in for the Sina Weibo client library (weibo4andriod); its server can't be had here.
 * Raised when the in-memory stand-in server refuses a call.
 */
package weibo4andriod;

/**
 * Carries only a message; the library's version also holds an HTTP status code.
 */
public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
