/*
 * A serializable bean holding one images entry's string value, which stays null until setImage is
 * called.
 */
package cn.com.fenlatix.news.entity;

import java.io.Serializable;

/**
 * Description : 图片实体, 对应article下images中的一个节点
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 4165250960325385406L;
	private String image;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

}
