/*
 * A serializable bean for one article node. It holds string fields set one at a time and a list of
 * Image entries that starts empty.
 */
package cn.com.fenlatix.news.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : 新闻实体, 对应articles XML中的一个article节点
 */
public class Article implements Serializable {

	/**
	 * A fixed stream id, so instances serialized earlier still deserialize after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 7316032415874209861L;
	private String id;
	private String title;
	private String source;
	private String author;
	private String pubdate;
	private String url;
	private String text;
	/**
	 * Starts as an empty list, so callers can add images without a null check; setImages stores
	 * the given list itself rather than a copy.
	 */
	private List<Image> images = new ArrayList<Image>();

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Image> getImages() {
		return images;
	}

	public void setImages(List<Image> images) {
		this.images = images;
	}

}
