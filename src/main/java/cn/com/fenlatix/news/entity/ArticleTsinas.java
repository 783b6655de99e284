/*
 * Serializable holder for a list of ArticleTsina entries that starts empty; the setter swaps in
 * the given list and the getter returns that same list.
 */
package cn.com.fenlatix.news.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Description : 集合实体, 相当于for循环的ArticleTsina
 */
public class ArticleTsinas implements Serializable {

	private static final long serialVersionUID = -865324117551579996L;
	private List<ArticleTsina> articleTsinas = new ArrayList<ArticleTsina>();

	public List<ArticleTsina> getArticleTsinas() {
		return articleTsinas;
	}

	public void setArticleTsinas(List<ArticleTsina> articleTsinas) {
		this.articleTsinas = articleTsinas;
	}

}
