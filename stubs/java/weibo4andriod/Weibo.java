/*
 * Stand-in for the Sina Weibo client library (weibo4andriod). The Weibo server can't be had here,
 * so this client does the server's work in memory for the process: it refuses calls without an
 * access token, gives new statuses ids, keeps reposts, favourites and comments and answers
 * getComments from what was posted. Sign-in is a plain stand-in: one local account, approved at
 * once.
 */
package weibo4andriod;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike the weibo4andriod client, which sends each call over HTTP to the Weibo API, this stub
 * answers from static maps, so posts, favourites and comments last only as long as the process and
 * are seen by every Weibo instance.
 */
public class Weibo {

	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";

	private static final User LOCAL_USER = new User(1L, "本机用户");

	// the stand-in server's state, shared by every client of the process
	private static final Map<Long, Status> statuses = new LinkedHashMap<Long, Status>();
	private static final Map<Long, Long> reposts = new HashMap<Long, Long>();
	private static final Map<Long, Status> favorites = new LinkedHashMap<Long, Status>();
	private static final Map<Long, List<Comment>> comments = new HashMap<Long, List<Comment>>();
	private static final Map<String, RequestToken> requestTokens = new HashMap<String, RequestToken>();
	private static long nextId = 3400000000000001L;

	private String token;
	private String tokenSecret;

	public synchronized void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * The library fetches a request token from the Weibo OAuth server; this stub makes one locally
	 * from random UUIDs and remembers it until getOAuthAccessToken takes it, which works once per
	 * token.
	 */
	public RequestToken getOAuthRequestToken(String callbackURL) {
		RequestToken requestToken = new RequestToken(UUID.randomUUID().toString(), callbackURL,
				UUID.randomUUID().toString());
		synchronized (Weibo.class) {
			requestTokens.put(requestToken.getToken(), requestToken);
		}
		return requestToken;
	}

	public AccessToken getOAuthAccessToken(String requestToken, String verifier) throws WeiboException {
		synchronized (Weibo.class) {
			RequestToken issued = requestTokens.remove(requestToken);
			if (issued == null || !issued.verifier.equals(verifier)) {
				throw new WeiboException("invalid request token or verifier");
			}
		}
		return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	public User verifyCredentials() throws WeiboException {
		checkToken();
		return LOCAL_USER;
	}

	public Status updateStatus(String status) throws WeiboException {
		checkToken();
		return newStatus(status);
	}

	public Status uploadStatus(String status, File file) throws WeiboException {
		checkToken();
		if (file == null || !file.isFile()) {
			throw new WeiboException("image file not found: " + file);
		}
		return newStatus(status);
	}

	public Status repost(String sid, String status) throws WeiboException {
		checkToken();
		long source = toId(sid);
		Status repost = newStatus(status);
		synchronized (Weibo.class) {
			reposts.put(repost.getId(), source);
		}
		return repost;
	}

	public Status createFavorite(long id) throws WeiboException {
		checkToken();
		synchronized (Weibo.class) {
			Status status = statuses.containsKey(id) ? statuses.get(id) : new Status(id, "");
			favorites.put(id, status);
			return status;
		}
	}

	public List<Status> getFavorites() throws WeiboException {
		checkToken();
		synchronized (Weibo.class) {
			return new ArrayList<Status>(favorites.values());
		}
	}

	public Comment updateComment(String comment, String id, String cid) throws WeiboException {
		checkToken();
		long statusId = toId(id);
		if (comment == null || comment.trim().length() == 0) {
			throw new WeiboException("empty comment");
		}
		Comment posted = new Comment(comment, LOCAL_USER, new Date());
		synchronized (Weibo.class) {
			if (!comments.containsKey(statusId)) {
				comments.put(statusId, new ArrayList<Comment>());
			}
			// newest first, as the server answers
			comments.get(statusId).add(0, posted);
		}
		return posted;
	}

	public List<Comment> getComments(String id) throws WeiboException {
		checkToken();
		long statusId = toId(id);
		synchronized (Weibo.class) {
			List<Comment> posted = comments.get(statusId);
			return posted == null ? new ArrayList<Comment>() : new ArrayList<Comment>(posted);
		}
	}

	private synchronized void checkToken() throws WeiboException {
		if (token == null || token.length() == 0 || tokenSecret == null || tokenSecret.length() == 0) {
			throw new WeiboException("no access token");
		}
	}

	private static long toId(String id) throws WeiboException {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			throw new WeiboException("invalid status id: " + id);
		}
	}

	private static Status newStatus(String text) throws WeiboException {
		if (text == null || text.trim().length() == 0) {
			throw new WeiboException("empty status");
		}
		synchronized (Weibo.class) {
			Status status = new Status(nextId++, text);
			statuses.put(status.getId(), status);
			return status;
		}
	}
}
