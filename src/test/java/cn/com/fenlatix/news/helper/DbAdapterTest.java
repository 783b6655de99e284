/*
 * Checks DbAdapter's two tables: article lists stored under two numbers, and header rows. Rows
 * written before close are read back after reopening. The delete calls empty both tables.
 */
package cn.com.fenlatix.news.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	@Test
	public void listsAreFoundByPageAndCategoryAndHeadersByRow() throws Exception {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		assertTrue(db.createArticles(1, 164, "p1-164"));
		assertTrue(db.createArticles(2, 164, "p2-164"));
		assertTrue(db.createArticles(1, 9, "p1-9"));
		assertTrue(db.createHeaders("headline"));
		db.close();

		db.open();
		// The call with (2, 164) finds only the row created with (2, 164), so both numbers narrow
		// the search.
		Cursor c = db.fetchArticlesByCatidAndPage(2, 164);
		assertEquals(1, c.getCount());
		c.moveToPosition(0);
		// The cursor has to be moved onto a row before cursorToArticles reads it.
		assertEquals("p2-164", DbAdapter.cursorToArticles(c));
		c.close();
		c = db.fetchArticlesByCatidAndPage(1, 9);
		c.moveToPosition(0);
		assertEquals("p1-9", DbAdapter.cursorToArticles(c));
		c.close();
		// Asking for a list that was never stored gives an empty cursor, not null.
		c = db.fetchArticlesByCatidAndPage(3, 164);
		assertEquals(0, c.getCount());
		c.close();
		c = db.fetchAllHeaders();
		c.moveToPosition(0);
		assertEquals("headline", DbAdapter.cursorToHeaders(c));
		c.close();

		db.deleteAllArticles();
		db.deleteAllHeaders();
		c = db.fetchAllArticles();
		assertEquals(0, c.getCount());
		c.close();
		c = db.fetchAllHeaders();
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}
}
