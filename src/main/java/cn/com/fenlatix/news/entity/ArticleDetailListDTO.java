/*
 * Holds one static list of article maps that the list-taking constructor replaces, so every
 * instance and getList share whichever list was passed in last.
 */
package cn.com.fenlatix.news.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description : 新闻列表传递详情页面实体
 */
public class ArticleDetailListDTO {

	private static List<Map<String, Object>> mArticleList = new ArrayList<Map<String, Object>>();

	public ArticleDetailListDTO() {

	}

	public ArticleDetailListDTO(List<Map<String, Object>> list) {

		mArticleList = list;
	}

	public static List<Map<String, Object>> getList() {
		return mArticleList;
	}

}
