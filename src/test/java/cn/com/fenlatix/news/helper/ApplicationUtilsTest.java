/*
 * Checks the parsing and formatting helpers of ApplicationUtils. Two XML feeds are turned into
 * list rows of string-keyed maps; the tests pass 164 with the articles XML and 2 with the weibo
 * XML. Malformed or empty input gives null rather than an empty list. The rest covers date text,
 * timestamps and the cache file name taken from an image URL.
 */
package cn.com.fenlatix.news.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationUtilsTest {

	@Test
	public void articlesXmlGivesRowsWithTheFirstImageOnly() {
		// In Java source, \\n is a backslash followed by n, and the row keeps those two characters
		// as they are rather than a line break.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><articles>"
				+ "<article><id>1</id><title>甲</title><source>源</source><author>作者</author><pubdate>60</pubdate>"
				+ "<url>http://h/1.html</url><text>一\\n二</text>"
				+ "<images><image>http://h/images/a.png</image><image>http://h/images/b.png</image></images></article>"
				+ "<article><id>2</id><title>乙</title><pubdate>120</pubdate><images></images></article></articles>";
		List<Map<String, Object>> rows = ApplicationUtils.formatDataForArticleList(xml, 164);
		assertEquals(2, rows.size());
		assertEquals("甲", rows.get(0).get("title"));
		assertEquals("源", rows.get(0).get("source"));
		assertEquals("60", rows.get(0).get("pubdate"));
		assertEquals("http://h/1.html", rows.get(0).get("url"));
		assertEquals("一\\n二", rows.get(0).get("text"));
		// Only the first image becomes the row's image.
		assertEquals("http://h/images/a.png", rows.get(0).get("image"));
		// An empty images element leaves the image key null.
		assertNull(rows.get(1).get("image"));

		// Unclosed XML gives null from both the parser and the formatter.
		assertNull(ApplicationUtils.getArticlesByDom4j("<articles><article>"));
		assertNull(ApplicationUtils.formatDataForArticleList("not xml", 164));
	}

	@Test
	public void weiboXmlGivesRowsWithEpochSecondsAndFixedSource() {
		String xml = "<articletsinas><articletsina><id>5</id><created_at>Tue Dec 15 10:20:00 +0800 2026</created_at>"
				+ "<text>微博</text><thumb>http://h/images/t.png</thumb><bmiddle>http://h/images/m.png</bmiddle>"
				+ "<reposts>35</reposts><comments>12</comments></articletsina></articletsinas>";
		List<Map<String, Object>> rows = ApplicationUtils.formatDataForArticleList(xml, 2);
		assertEquals(1, rows.size());
		assertEquals("微博", rows.get(0).get("title"));
		assertEquals("FenlaTix", rows.get(0).get("source"));
		// The created_at time, 10:20 at +0800 on that day, becomes the epoch-second string
		// 1797301200.
		assertEquals("1797301200", rows.get(0).get("pubdate"));
		// The row's image comes from bmiddle, not from thumb.
		assertEquals("http://h/images/m.png", rows.get(0).get("image"));
		assertEquals("35", ApplicationUtils.getArticleTsinasByDom4j(xml).getArticleTsinas().get(0).getReposts());

		assertNull(ApplicationUtils.getArticleTsinasByDom4j("<articletsinas>"));
		// An empty string gives null, just as malformed XML does.
		assertNull(ApplicationUtils.formatDataForArticleList("", 2));
	}

	@Test
	public void datesTimestampsAndImageNames() {
		TimeZone zone = TimeZone.getDefault();
		// getDate uses the default time zone, so it is pinned here and restored in finally so that
		// other tests keep their own.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			assertEquals("12月15日  10:20", ApplicationUtils.getDate("1797301200"));
			// Worked: 60 seconds after the epoch is 00:01 UTC, which is 08:01 on January 1 at
			// GMT+8; the format puts two spaces before the time.
			assertEquals("01月01日  08:01", ApplicationUtils.getDate("60"));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Input that cannot be parsed, or null, gives the fixed "0000000".
		assertEquals("0000000", ApplicationUtils.getTimeStamp("not a date"));
		assertEquals("0000000", ApplicationUtils.getTimeStamp(null));
		// Surrounding spaces are trimmed, and only the part after the last slash is kept.
		assertEquals("blue.png", ApplicationUtils.imageName(" http://127.0.0.1:8765/images/blue.png "));
		assertEquals("a.png", ApplicationUtils.imageName("/cache/image/a.png"));
	}
}
