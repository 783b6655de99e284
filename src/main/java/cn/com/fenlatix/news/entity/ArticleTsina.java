/*
 * A serializable bean for one articletsina node. It keeps the id, time, text, the thumb and
 * bmiddle values, and the repost and comment counts, all as strings. thumb has a setter but no
 * getter, so it is stored and serialized but cannot be read back through this class.
 */
package cn.com.fenlatix.news.entity;

import java.io.Serializable;

/**
 * Description : 新浪微博实体, 对应articletsinas XML中的一个articletsina节点
 */
public class ArticleTsina implements Serializable {

	private static final long serialVersionUID = 2410775309187962534L;
	private String id;
	private String createdAt;
	private String text;
	private String thumb;
	private String bmiddle;
	/**
	 * The counts are kept as strings, so any caller needing numbers must parse them itself and
	 * handle empty or missing values.
	 */
	private String reposts;
	private String comments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getBmiddle() {
		return bmiddle;
	}

	public void setBmiddle(String bmiddle) {
		this.bmiddle = bmiddle;
	}

	public String getReposts() {
		return reposts;
	}

	public void setReposts(String reposts) {
		this.reposts = reposts;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

}
