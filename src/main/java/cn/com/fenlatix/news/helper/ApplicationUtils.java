/*
 * Static helpers for the news app. They turn Unix-second times and the current time into short
 * month/day strings, downscale image files while decoding, delete and measure folders, read
 * streams into HTML-unescaped text, and parse XML into article entities. formatDataForArticleList
 * sits on top of the two dom4j parsers: it picks one by category id and flattens each parsed
 * entity into a map with the keys title, source, pubdate, image, author, text and url for list
 * rows. Both parsers share one entity resolver, and the methods keep no state between calls.
 */
package cn.com.fenlatix.news.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.com.fenlatix.news.entity.Article;
import cn.com.fenlatix.news.entity.ArticleTsina;
import cn.com.fenlatix.news.entity.ArticleTsinas;
import cn.com.fenlatix.news.entity.Articles;
import cn.com.fenlatix.news.entity.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Description : 应用工具类
 */
public class ApplicationUtils {

	// 不解析外部实体, 防止XXE
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity or DTD the parser asks for is answered with an empty source
			// instead of the location it names.
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Description : 获取新闻创建时间
	 * 
	 * @param time
	 * @return
	 */
	public static String getDate(String time) {
		// time is in Unix seconds, so it is scaled to milliseconds; a null or non-numeric string
		// makes parseLong throw. The formatters use the default time zone, and the result follows
		// the pattern MM月dd日  HH:mm with two spaces before the time.
		Date date = new Date(Long.parseLong(time) * 1000);
		SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
		SimpleDateFormat formatDay = new SimpleDateFormat("dd");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
		return new StringBuilder().append(formatMonth.format(date)).append("月") .append(formatDay.format(date))
				   .append("日  ").append(formatTime.format(date)).toString();
	}

	/**
	 * Description : 获取刷新时间
	 * 
	 * @return
	 */
	public static String getRefreshTime() {
		// Builds the same month, day and time pieces as getDate, but for the current moment,
		// joined as MM-dd HH:mm in the default time zone.
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
		SimpleDateFormat formatDay = new SimpleDateFormat("dd");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
		return new StringBuilder().append(formatMonth.format(date)).append("-")
		       .append(formatDay.format(date)).append(" ").append(formatTime.format(date)).toString();
	}

	/**
	 * Description : 获取时间戳
	 * 
	 * @param dateStr
	 * @return
	 */
	public static String getTimeStamp(String dateStr) {
		// Returned unchanged when dateStr is null or cannot be parsed as a date.
		String value = "0000000";
		try {
			// Date(String) parses legacy text forms of a date, and any failure, including null,
			// keeps the default. Milliseconds are divided by 1000 so the result matches the
			// Unix-second input that getDate expects.
			Date date = new Date(dateStr);
			value = String.valueOf(date.getTime() / 1000);
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Description : 从Http链接中获取图片名称(编码过的)
	 * 
	 * @param srcImgLink
	 * @return
	 */
	public static String imageName(String srcImgLink) {
		// Splits on slashes after trimming. Because split drops trailing empty pieces, img/a/x.jpg
		// and img/a/x.jpg/ both give x.jpg, and a string with no slash comes back trimmed. A null
		// link throws.
		String[] strs = srcImgLink.trim().split("/");

		return strs[strs.length - 1];
	}

	/**
	 * 根据目标高度生成缩放后的图片对象
	 * 
	 * @param imagePath
	 *            图片的路径
	 * @param pixel
	 *            目标高度
	 */
	public static Bitmap getSmallBitmapDependHeight(String imagePath, float pixel) {

		Bitmap bitmap = null;
		try {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// This first decode only fills outWidth and outHeight without allocating pixels. The
			// flag must be cleared before the real decode, or that decode would return no bitmap.
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, newOpts);
			newOpts.inJustDecodeBounds = false;
			// 根据目标高度计算实际缩放比例
			int sampleSize;
			if (pixel == 0) {
				sampleSize = 1;
			} else {
				// For example, an image 1200 high with pixel 300 gives 4, and with pixel 500 it
				// gives 2 because the cast truncates 2.4. A pixel of zero is handled separately so
				// it is never used as a divisor.
				sampleSize = (int) (newOpts.outHeight / pixel);
			}
			// A source smaller than the target, or a negative pixel, ends up here, and the image
			// is decoded at full size.
			if (sampleSize <= 0) {
				sampleSize = 1;
			}
			newOpts.inSampleSize = sampleSize;// 设置缩放比例

			// Returns null if the file cannot be decoded. An OutOfMemoryError is logged and also
			// yields null instead of propagating.
			bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
		} catch (OutOfMemoryError oom) {
			Log.e("FenlaTix", "Failed to decode, Error OOM " + oom);
		}

		return bitmap;
	}

	/**
	 * 根据目标宽度生成缩放后的图片对象
	 * 
	 * @param imagePath
	 *            图片的路径
	 * @param pixel
	 *            目标宽度
	 */
	public static Bitmap getSmallBitmapDependWidth(String imagePath, float pixel) {

		Bitmap bitmap = null;
		try {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, newOpts);
			newOpts.inJustDecodeBounds = false;
			// 根据目标宽度计算实际缩放比例
			int sampleSize;
			if (pixel == 0) {
				sampleSize = 1;
			} else {
				// Uses the same scheme as the height version but driven by outWidth; for example,
				// width 800 with pixel 200 gives a sample size of 4.
				sampleSize = (int) (newOpts.outWidth / pixel);
			}
			if (sampleSize <= 0) {
				sampleSize = 1;
			}
			newOpts.inSampleSize = sampleSize;// 设置缩放比例

			bitmap = BitmapFactory.decodeFile(imagePath, newOpts);
		} catch (OutOfMemoryError oom) {
			Log.e("FenlaTix", "Failed to decode, Error OOM " + oom);
		}
		return bitmap;
	}

	/**
	 * 删除指定的文件夹以及里面的文件夹
	 * 
	 * @param folderPath
	 *            文件夹完整绝对路径
	 */
	public static void delFolder(String folderPath) {
		try {
			// The contents must go first because File.delete fails on a non-empty directory. Its
			// boolean result is ignored, so a folder that cannot be removed is left without
			// notice.
			delAllFile(folderPath); // 删除完里面所有内容
			new File(folderPath).delete(); // 删除空文件夹
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param path
	 *            文件夹完整绝对路径
	 */
	private static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		// A missing path or a plain file returns false and deletes nothing.
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// A path that already ends in the separator is joined without adding another one.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// Each subfolder is emptied and then passed to delFolder, which calls this method
				// on the same path again before deleting it. flag becomes true only when a
				// subfolder was found; deleting plain files does not set it.
				delAllFile(path + "/" + tempList[i]); // 删除文件夹里面的文件
				delFolder(path + "/" + tempList[i]); // 删除文件夹
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 取得文件夹下的文件的大小
	 * 
	 * @param f
	 * @return
	 * @throws Exception
	 */
	public static long getFileSize(File f) throws Exception {
		long size = 0;
		// listFiles returns null when f is not a directory or cannot be listed, and that counts as
		// 0, so a plain file passed in directly is not measured.
		File flist[] = f.listFiles();
		if (flist == null) {
			return size;
		}
		if (flist.length == 0) {
			return size;
		}
		// Recurses into subfolders and adds each file's byte length, so the total covers the whole
		// tree.
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * Input转换String
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String inputStreamToString(InputStream is) throws IOException {

		String all_content = null;
		try {
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count = -1;
			// Reads 1 KB chunks until read reports end of stream. The stream is not closed here,
			// so closing it is left to the caller.
			while ((count = is.read(buffer)) > 0) {
				outputstream.write(buffer, 0, count);
			}
			// toString decodes with the platform default charset, and then HTML entities such as
			// &amp; are turned back into characters.
			all_content = outputstream.toString();
			all_content = StringEscapeUtils.unescapeHtml(all_content);

		} catch (Exception e) {
			// On a read failure the content read so far is discarded, and null is returned
			// instead of throwing, so callers see a failed read.
			e.printStackTrace();
			all_content = null;
		}
		return all_content;
	}

	/**
	 * Description : 使用dom4j实现XMLString解析,生成articles XML包裹
	 * 
	 * @param xmlStr
	 * @return
	 */
	public static Articles getArticlesByDom4j(String xmlStr) {

		try {
			// 读取字符串
			SAXReader reader = new SAXReader();
			// Set before read so the resolver applies to this document.
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// 获取document对象,如果文档无节点，则会抛出Exception
			Document doc = reader.read(new StringReader(xmlStr));

			Element articleElement;
			// 遍历所有article节点
			Iterator<Element> i = doc.getRootElement().elementIterator("article");
			Articles articles = new Articles();
			List<Article> articleList = new ArrayList<Article>();
			while (i.hasNext()) {
				Article article = new Article();
				List<Image> imageList = new ArrayList<Image>();
				articleElement = i.next();
				// 处理父节点以及下一级节点中的子节点
				article.setId(articleElement.elementText("id"));
				// elementText returns null for a missing child, so absent fields are stored as
				// null.
				article.setTitle(articleElement.elementText("title"));
				article.setSource(articleElement.elementText("source"));
				article.setAuthor(articleElement.elementText("author"));
				article.setPubdate(articleElement.elementText("pubdate"));
				article.setUrl(articleElement.elementText("url"));
				article.setText(articleElement.elementText("text"));
				// 处理images子节点
				Iterator<Element> j = articleElement.elementIterator("images");
				while (j.hasNext()) {
					Element imagesElement = j.next();

					// Every child of an images element becomes an Image in document order,
					// whatever its tag name, and several images blocks merge into one list.
					List<Element> list = imagesElement.elements();
					for (Element element : list) {
						Image image = new Image();
						image.setImage(element.getText());
						imageList.add(image);
					}

				}
				article.setImages(imageList);
				articleList.add(article);
			}
			articles.setArticles(articleList);

			return articles;
		} catch (Exception e) {
			// Any read or parse failure, including malformed XML or a null string, is logged and
			// turns into a null result.
			Log.i("FenlaTix", "Failed to analysis xml: ", e);
		}
		return null;
	}

	/**
	 * Description : 使用dom4j实现XMLString解析,生成articleTsinas XML包裹
	 * 
	 * @param xmlStr
	 * @return
	 */
	public static ArticleTsinas getArticleTsinasByDom4j(String xmlStr) {

		try {
			// 读取字符串
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			// 获取document对象,如果文档无节点，则会抛出Exception
			Document doc = reader.read(new StringReader(xmlStr));

			Element articleTsinaElement;
			// 遍历所有articletsina节点
			Iterator<Element> i = doc.getRootElement().elementIterator("articletsina");
			ArticleTsinas articleTsinas = new ArticleTsinas();
			List<ArticleTsina> articleTsinaList = new ArrayList<ArticleTsina>();
			while (i.hasNext()) {
				ArticleTsina articleTsina = new ArticleTsina();
				articleTsinaElement = i.next();
				// 处理父节点以及下一级节点中的子节点
				articleTsina.setId(articleTsinaElement.elementText("id"));
				articleTsina.setCreatedAt(articleTsinaElement.elementText("created_at"));
				articleTsina.setText(articleTsinaElement.elementText("text"));
				articleTsina.setThumb(articleTsinaElement.elementText("thumb"));
				articleTsina.setBmiddle(articleTsinaElement.elementText("bmiddle"));
				articleTsina.setReposts(articleTsinaElement.elementText("reposts"));
				articleTsina.setComments(articleTsinaElement.elementText("comments"));

				articleTsinaList.add(articleTsina);
			}
			articleTsinas.setArticleTsinas(articleTsinaList);

			return articleTsinas;
		} catch (Exception e) {
			// As with the article parser, failures are logged and give null.
			Log.i("FenlaTix", "Failed to analysis xml: ", e);
		}
		return null;
	}

	/**
	 * Description : for Article List. 使用Map (ListViewItem的数据源结构)封装OBJ实体类数据
	 * 
	 * @param articlesStr
	 * @param currentCatId
	 * @return
	 */
	public static List<Map<String, Object>> formatDataForArticleList(String articlesStr, int currentCatId) {

		List<Map<String, Object>> list = null;

		// Category id 2 reads the articletsina format, and every other id, including 0 or
		// negatives, reads the article format.
		if (currentCatId == 2) {
			ArticleTsinas articleTsinas = getArticleTsinasByDom4j(articlesStr);

			// A parse failure leaves list null, so callers must handle null as well as an empty
			// list.
			if (articleTsinas != null) {
				list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = null;
				for (ArticleTsina articleTsina : articleTsinas.getArticleTsinas()) {
					map = new HashMap<String, Object>();
					// The text fills title, source is a fixed string, and author, text and url are
					// empty strings.
					map.put("title", articleTsina.getText());
					map.put("source", "FenlaTix");
					// created_at is converted to Unix seconds by getTimeStamp, which falls back to
					// its default when the text does not parse, while the other branch keeps
					// pubdate exactly as parsed.
					map.put("pubdate", ApplicationUtils.getTimeStamp(articleTsina.getCreatedAt()));
					map.put("image", articleTsina.getBmiddle());
					map.put("author", "");
					map.put("text", "");
					map.put("url", "");

					list.add(map);
				}

			}
		} else {
			Articles articles = getArticlesByDom4j(articlesStr);
			if (articles != null) {
				list = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = null;
				for (Article article : articles.getArticles()) {
					map = new HashMap<String, Object>();
					map.put("title", article.getTitle());
					map.put("source", article.getSource());
					map.put("pubdate", article.getPubdate());
					List<Image> images = article.getImages();
					// The image key is always present: it holds null when the article has no
					// images, and otherwise only the first image.
					if (images.size() <= 0) {
						map.put("image", null);
					} else {
						map.put("image", images.get(0).getImage());
					}
					map.put("author", article.getAuthor());
					map.put("text", article.getText());
					map.put("url", article.getUrl());

					list.add(map);
				}
			}
		}

		return list;
	}

	/**
	 * Description : 过滤文本
	 * 
	 * @param text
	 * @return
	 */
	public static String filterText(String text) {

		String description = "";
		// Null text gives an empty string. Both the two-character sequence backslash-n and real
		// newlines are removed. The parenthesis patterns are lazy, so (a)正文(b) becomes 正文 with
		// each pair removed separately. Only leading commas are stripped, first full-width and
		// then ASCII.
		if (text != null) {
			// 去掉换行、来源前缀以及括号内容
			description = text.replace("\\n", "").replace("\n", "").replace("【TechWeb报道】", "")
					                                              .replace("网易科技讯", "")
					                                              .replace("【赛迪网讯】", "")
					                                              .replace("新浪科技讯", "")
					                                              .replace("腾讯科技讯", "")
					                                              .replace("【搜狐IT消息】", "")
					                                              .replace("TechWeb编辑推荐：", "")
					                                              .replace("TechWeb编辑推荐:", "")
					                                              .replaceAll("\\(.*?\\)", "")  //替换排除括号中的所有字符,包括括号
					                                              .replaceAll("（.*?）", "")
					                                              .replaceAll("^，*", "")
					                                              .replaceAll("^,*", "");
		}
		// Every step only removes text, so the result is never longer than the input.
		return description;
	}

}
