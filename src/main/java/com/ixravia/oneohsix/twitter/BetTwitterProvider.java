/*
 * Wraps one SQLite table, tweets, behind a single content URI; query, bulkInsert, delete and
 * getType first check the URI with checkUri. DatabaseHelper creates the table on first open and
 * rebuilds it when the version changes. Rows come in only through bulkInsert, in one transaction,
 * and leave through delete. Both of these notify observers of CONTENT_URI, so that cursors
 * returned by query, which are registered on that URI, reload.
 */
package com.ixravia.oneohsix.twitter;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Stores the tweets of the BET Twitter feeds, one row per status id. Selections, projections
 * (aggregates such as "Min(_id) AS minId" included) and sort orders go to SQLite as given.
 */
public class BetTwitterProvider extends ContentProvider {

	private static final String TAG = BetTwitterProvider.class.getSimpleName();

	public static final String AUTHORITY = "com.ixravia.oneohsix.twitter.BetTwitterProvider";

	public static final String TWEETS_TABLE_NAME = "tweets";

	private static final int TWEETS = 1;

	public static final String DATABASE_NAME = "betTwitter.db";

	// Raising it drops every stored tweet (see onUpgrade).
	public static final int DATABASE_VERSION = 1;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only the bare table path matches, so a row URI such as tweets/5 is rejected; rows are
		// picked by selection instead.
		sUriMatcher.addURI(AUTHORITY, TWEETS_TABLE_NAME, TWEETS);
	}

	private DatabaseHelper mDbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// An INTEGER PRIMARY KEY _id makes the status id the rowid, so an id can be stored
			// only once and bulkInsert's CONFLICT_REPLACE overwrites the earlier row.
			db.execSQL("CREATE TABLE " + TWEETS_TABLE_NAME + " ("
					+ Tweets._ID + " INTEGER PRIMARY KEY,"
					+ Tweets.TEXT + " TEXT,"
					+ Tweets.FROM_USER + " TEXT,"
					+ Tweets.PROFILE_IMAGE_URL + " TEXT,"
					+ Tweets.TYPE + " INTEGER,"
					+ Tweets.DATE + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", discarding old data");
			db.execSQL("DROP TABLE IF EXISTS " + TWEETS_TABLE_NAME);
			// Reusing onCreate gives the new table exactly the current schema.
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// There is no groupBy or having, so an aggregate projection such as Min(_id) yields a
		// single row.
		Cursor c = db.query(TWEETS_TABLE_NAME, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registers on the URI given, which checkUri has limited to the table URI, so the
		// notifyChange calls in bulkInsert and delete reach this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * All rows in one transaction. A row whose _id is already stored replaces the old one.
	 *
	 * @return the number of rows written
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				// insertWithOnConflict returns -1 when an insert fails, so only rows actually
				// written are counted; with REPLACE a duplicate _id removes the old row and the
				// new one still counts.
				if (db.insertWithOnConflict(TWEETS_TABLE_NAME, null, cv,
						SQLiteDatabase.CONFLICT_REPLACE) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "database error", e);
			// setTransactionSuccessful is skipped, so endTransaction rolls back the whole batch,
			// and count is reset to 0 to match.
			count = 0;
		} finally {
			db.endTransaction();
		}
		// Observers are notified even after a rollback or an empty batch.
		getContext().getContentResolver().notifyChange(Tweets.CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		checkUri(uri);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// A null where deletes every row.
		int count = db.delete(TWEETS_TABLE_NAME, where, whereArgs);
		getContext().getContentResolver().notifyChange(Tweets.CONTENT_URI, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		checkUri(uri);
		// Always the directory type, since only the table URI gets past checkUri.
		return Tweets.CONTENT_TYPE;
	}

	/**
	 * Single rows are not inserted; the service stores whole feeds through bulkInsert.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException();
	}

	private static void checkUri(Uri uri) {
		// insert and update don't call this; they throw UnsupportedOperationException for any URI.
		if (sUriMatcher.match(uri) != TWEETS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The tweets table. _id is the Twitter status id; date is epoch milliseconds; type is
	 * BetTwitterService.FEED_TYPE_PUBLIC or FEED_TYPE_CELEBRITY.
	 */
	public static class Tweets implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
				+ "://" + AUTHORITY + "/" + TWEETS_TABLE_NAME);

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.com.ixravia.oneohsix.tweet";

		/**
		 * These names are also the SQL column names; BetTweet.getSqlCv fills the same keys.
		 */
		public static final String TEXT = "text";
		public static final String FROM_USER = "from_user";
		public static final String PROFILE_IMAGE_URL = "profile_image_url";
		public static final String TYPE = "type";
		public static final String DATE = "date";
	}
}
