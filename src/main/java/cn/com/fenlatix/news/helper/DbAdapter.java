package cn.com.fenlatix.news.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;

/**
 * Database access helper class caching article lists and headlines.
 */
public class DbAdapter {

	/**
	 * 用于存放二级列表数据的SQL
	 */
	private SQLiteDatabase mDb;

	/**
	 * Every query and insert method uses mDb, so open() must be called before any of them.
	 */
	private DatabaseHelper mDbHelper;

	private final Context mContext;
	
	private static final String DATABASE_NAME = "fenlatix";
	
	private static final int DATABASE_VERSION = 1;

	private static final String ARTICLES_PAGE = "page";

	private static final String ARTICLES_CATID = "catid";

	private static final String ARTICLES_CONTENT = "content";

	private static final String HEADERS_CONTENT = "header";

	private static final String TABLE_ARTICLES = "articles";

	private static final String TABLE_HEADERS = "headers";

	private static final String TABLE_CREATE_ARTICLES = "create table "
			+ TABLE_ARTICLES + " (_id integer primary key autoincrement, "
			+ ARTICLES_PAGE + " integer not null, " + ARTICLES_CATID
			+ " integer not null, " + ARTICLES_CONTENT + " text);";

	private static final String TABLE_CREATE_HEADERS = "create table "
			+ TABLE_HEADERS + " (_id integer primary key autoincrement, "
			+ HEADERS_CONTENT + " text);";

	public DbAdapter(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Open the database, creating it if needed.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 */
	public DbAdapter open() throws SQLException {
		// open() is repeatable: only the first call, or the first after close(), creates the helper
		// and the writable database.
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mContext);
			mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	public void close() {
		// Does nothing if open() was never called.
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Insert the content of an article list page for a category.
	 * 
	 * @return true if inserted, false otherwise
	 */
	public boolean createArticles(int page, int catid, String content) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ARTICLES_PAGE, page);
		initialValues.put(ARTICLES_CATID, catid);
		initialValues.put(ARTICLES_CONTENT, content);

		// SQLiteDatabase.insert returns -1 on failure, and that result is mapped to false.
		return mDb.insert(TABLE_ARTICLES, null, initialValues) != -1;
	}

	/**
	 * Insert the headline content.
	 * 
	 * @return true if inserted, false otherwise
	 */
	public boolean createHeaders(String header) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(HEADERS_CONTENT, header);

		return mDb.insert(TABLE_HEADERS, null, initialValues) != -1;
	}

	/**
	 * Delete all article rows
	 */
	public void deleteAllArticles() {
		mDb.delete(TABLE_ARTICLES, null, null);
	}

	/**
	 * Delete all headline rows
	 */
	public void deleteAllHeaders() {
		mDb.delete(TABLE_HEADERS, null, null);
	}

	/**
	 * Return a Cursor over all article rows
	 * 
	 * @return Cursor over all articles
	 */
	public Cursor fetchAllArticles() {
		return mDb.query(TABLE_ARTICLES, null, null, null, null, null, null);
	}

	/**
	 * Return a Cursor over all headline rows
	 * 
	 * @return Cursor over all headers
	 */
	public Cursor fetchAllHeaders() {

		return mDb.query(TABLE_HEADERS, null, null, null, null, null, null);
	}

	/**
	 * 按页码和分类取得列表内容
	 * 
	 * @param page
	 * @param catid
	 * @return
	 */
	public Cursor fetchArticlesByCatidAndPage(int page, int catid) {
		// page and catid are ints, so concatenating them into the where clause needs no quoting.
		// This gives, for example, "page=1 and catid=3".
		return mDb.query(TABLE_ARTICLES, null, ARTICLES_PAGE + "=" + page
				+ " and " + ARTICLES_CATID + "=" + catid, null, null, null,
				null);
	}

	/**
	 * Index 3 is the content column in the order _id, page, catid, content. This holds only for
	 * cursors that select all columns, as the fetch methods here do.
	 */
	public static String cursorToArticles(Cursor c) {
		return c.getString(3);
	}

	/**
	 * Index 1 is the header column, which comes after _id.
	 */
	public static String cursorToHeaders(Cursor c) {
		return c.getString(1);
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_ARTICLES);
			db.execSQL(TABLE_CREATE_HEADERS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops both tables and recreates them, so all cached lists and
			// headlines are lost. Bump DATABASE_VERSION when the schema changes.
			Log.w("FenlaTix", "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTICLES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HEADERS);
			onCreate(db);
		}
	}

}
