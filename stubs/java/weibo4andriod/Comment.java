/*
 * Stand-in for the Sina Weibo client library (weibo4andriod): a comment on a status.
 */
package weibo4andriod;

import java.util.Date;

public class Comment {

	private final String text;
	private final User user;
	private final Date createdAt;

	Comment(String text, User user, Date createdAt) {
		this.text = text;
		this.user = user;
		this.createdAt = createdAt;
	}

	public String getText() {
		return text;
	}

	public User getUser() {
		return user;
	}

	public Date getCreatedAt() {
		return createdAt;
	}
}
