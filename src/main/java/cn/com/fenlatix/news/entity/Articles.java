/*
 * A serializable wrapper for the list of Article entries. The list starts empty, and setArticles
 * keeps the given list without copying it.
 */
package cn.com.fenlatix.news.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : 集合实体, 相当于for循环的Article
 */
public class Articles implements Serializable {

	private static final long serialVersionUID = -3027946785245128420L;
	private List<Article> articles = new ArrayList<Article>();

	public List<Article> getArticles() {
		return articles;
	}

	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}

}
