package com.ixravia.oneohsix.video;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;

/**
 * The contract between the video provider and applications. Contains
 * definitions for the supported URIs and columns.
 * <p/>
 * This should implement the best practices recommended in <a
 * href="http://developer.android.com/guide/topics/providers/content-provider-basics.html">Android
 * Developer's Documentation > Content Providers</a> and <a
 * href="http://developer.android.com/guide/topics/providers/content-provider-creating.html"
 * >Android Developer's Documentation > Creating a Content Provider</a>.
 * 
 */
public class AllVideosContentProvider extends ContentProvider {

	private static final String TAG = AllVideosContentProvider.class
			.getSimpleName();

	/**
	 * The authority for the videoList content provider.
	 */
	public static final String AUTHORITY = "com.ixravia.oneohsix.video.AllVideosContentProvider";

	/**
	 * The name of the table that contains all the videos.
	 */
	public static final String VIDEOS_TABLE_NAME = "videos";

	/*
	 * Constants used by the Uri matcher to choose an action based on the
	 * pattern of the incoming URI
	 */
	// The incoming URI matches the videos URI pattern
	public static final int VIDEOS = 1;

	// The incoming URI matches the SEARCH SUGGEST pattern and will return a
	// cursor in the
	// format expected by the SearchManage framework.
	public static final int SEARCH_SUGGEST = 2;

	// The incoming URI matches a single row
	public static final int GET_VIDEO = 3;

	/**
	 * 
	 * Database specific constants
	 * 
	 */

	public static final String DATABASE_NAME = "betVideo.db";

	// Change this any time you change the contract, because it will result in a
	// rebuild of the db.
	public static final int DATABASE_VERSION = 2;

	/**
	 * Built once for all instances. With a projection map set, SQLiteQueryBuilder rejects any
	 * requested column not in the map.
	 */
	private static HashMap<String, String> sVideoProjectionMap = Video
			.getProjectionMap();

	// Defines a handle to the database helper object. The tables that create
	// the database aren't accessible to clients of this content provider.
	// Access
	// must be done by calling the detabase helper class.
	private DatabaseHelper mDbHelper;

	// Creates and initializes a UriMatcher object so that the incoming Uri
	// matches the
	// AUTHORITY, and the action the Uri requests is mapped to a numeric code.
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	/**
	 * Builds the URI matcher for the content provider.
	 * 
	 * @return The URI matcher.
	 */
	private static UriMatcher buildUriMatcher() {
		// Creates and initializes a UriMatcher object so that content URI
		// patterns map to integer values. Returns the UriMatcher object.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add incoming URI patterns that the provider should recognize. All
		// patterns matching AUTHORITY/CONTENT_PATH will return an integer code
		// corresponding to the pattern.
		matcher.addURI(AUTHORITY, VIDEOS_TABLE_NAME, VIDEOS);
		// "#" matches only a numeric segment: "videos/12" is GET_VIDEO, while "videos/abc" matches
		// nothing.
		matcher.addURI(AUTHORITY, VIDEOS_TABLE_NAME + "/#", GET_VIDEO);
		// Suggest URIs with or without a trailing segment both route here. The segment itself is
		// never read; the text comes from selectionArgs[0].
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_SUGGEST);

		return matcher;

	}

	/**
	 * 
	 * The methods that implement all of data management methods. These methods
	 * are called by classes that use this class as a proxy for Android data
	 * storage classes.
	 * 
	 */

	/**
	 * Creates and upgrades the full-text video table.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising DATABASE_VERSION makes onUpgrade drop every stored row.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			String createStatement;

			// FTS3 virtual table: the columns are untyped and the only key is the implicit rowid,
			// which the projection map exposes as _id.
			createStatement = "CREATE VIRTUAL TABLE " + VIDEOS_TABLE_NAME
					+ " USING fts3 (" + Video.ARTISTS + ',' + Video.CAPTION
					+ ',' + Video.TITLE + ',' + Video.FEATURED + ','
					+ Video.SURL + ',' + Video.VURL + ',' + Video.TURL + ',' +

					");";

			db.execSQL(createStatement);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Kills the table and existing data
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", discarding old data");
			// There is no migration; any version change discards all rows before the table is
			// recreated.
			db.execSQL("DROP TABLE IF EXISTS " + VIDEOS_TABLE_NAME);

			// Recreates the database with a new version
			onCreate(db);
		}

	}

	/**
	 * Deletes a record from the database. Use the where parameter to delete a
	 * specific row.
	 * 
	 * @param uri
	 *            A URI pointing to the table containing the row.
	 * @param where
	 *            An optional SQL WHERE expression string that specifies which
	 *            rows to delete.
	 * @param whereArgs
	 *            An optional list of query placeholder arguments that will be
	 *            substituted into the WHERE expression string at the points
	 *            represented by '?' in the expression.
	 * @return The number of rows deleted.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		// Get a writeable database handle.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Stays 0 if the delete throws and the SQLException is caught below.
		int count = 0;

		// Perform the deletion of the records
		try {

			// Only the whole-table URI can delete; single-row and suggest URIs reach the default
			// branch.
			switch (sUriMatcher.match(uri)) {

			case VIDEOS:
				count = db.delete(VIDEOS_TABLE_NAME, where,
						whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

		} catch (SQLException e) {
			// The error is logged, not rethrown, so the caller sees 0 rows deleted.
			Log.e(TAG, "database error", e);
		}

		// Return the number of records deleted
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}

	/**
	 * Gets the MIME type for the given Uri.
	 * 
	 * @param uri
	 *            the URI to get the MIME type for.
	 * @return {@link Video#CONTENT_TYPE} or the search suggestion MIME type.
	 */
	@Override
	public String getType(Uri uri) {

		switch (sUriMatcher.match(uri)) {
		// Falls through so single rows report the same MIME type as the list.
		case VIDEOS:
			// Single rows share the MIME type of the video list
		case GET_VIDEO:
			return Video.CONTENT_TYPE;

		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);

		}

	}

	/**
	 * Inserts a list of {@link ContentValues} into a database table. Triggers
	 * notifications to ContentResolvers and ContentObservers after the insert
	 * completes. This method is to be faster than the {@link #insert} or
	 * {@link ContentResolver#insert} method because it only notifies the
	 * callers after all the inserts are finished.
	 * 
	 * @param uri
	 *            The content URI for the insertion.
	 * @param values
	 *            The list of values to be used for the new rows. This should
	 *            never be null.
	 * @return The number of rows inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		// Start a new database transaction.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Matched before the try block so the finally block can reuse the result.
		int uriMatch = sUriMatcher.match(uri);

		int returnValue = 0;

		try {

			// One transaction for the whole batch, so observers are notified once, after all rows
			// are written.
			db.beginTransaction();

			/*
			 * Choose the incoming table based on the pattern of the incoming
			 * Uri. For each match, do the following:
			 * 
			 * Try to insert the new table to the underlying provider
			 */
			switch (uriMatch) {

			case VIDEOS:

				// A null or empty array commits nothing and returns 0, but observers are still
				// notified in finally.
				if (values != null && values.length > 0) {

					for (ContentValues cv : values) {
						// TITLE is the null-column hack, so an empty ContentValues still inserts a
						// row. Each call's return value is not checked.
						db.insert(VIDEOS_TABLE_NAME,
								Video.TITLE, cv);
					}

					// Reached only after the loop finishes, so a thrown SQLException leaves the
					// batch rolled back.
					db.setTransactionSuccessful();

					// Counts the rows offered, not the rows confirmed as written.
					returnValue = values.length;

				}

				break;

			default:

				// If the URI doesn't match any of the known patterns, throw an
				// exception.
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

		} catch (SQLException e) {
			Log.e(TAG, "database error", e);

		} finally {
			// Must run on every path so the transaction is committed or rolled back and the
			// database lock released.
			db.endTransaction();

			// Notify observers once all inserts are finished
			switch (uriMatch) {

			case VIDEOS:
				// Only VIDEOS reaches here, so notifying CONTENT_URI is the same as notifying the
				// incoming URI.
				getContext().getContentResolver().notifyChange(
						Video.CONTENT_URI, null);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);

			}
		}

		// Return the number of records inserted
		return returnValue;
	}

	/**
	 * Inserting single rows is not supported.
	 * 
	 * @param uri
	 *            The content URI for the table to insert the row into. Not
	 *            Used.
	 * @param values
	 *            A set of column_name/value pairs to add to the database, Not
	 *            Used.
	 * @throws UnsupportedOperationException
	 *             always.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates and initializes the provider by creating a new DatabaseHelper.
	 * onCreate() is run on the main thread, so it should complete quickly and
	 * return. Database mDbHelper will be started later.
	 * 
	 * @return true if the provider was successfully loaded; false otherwise
	 */
	@Override
	public boolean onCreate() {

		// Only builds the helper; the database file is opened on the first get*Database() call.
		mDbHelper = new DatabaseHelper(getContext());

		/*
		 * Return success for this provider's creation. The provider is set up as
		 * lazy, so the setup is simple. The database mDbHelper is opened later.
		 */
		return true;

	}

	/**
	 * Queries the database and returns a cursor containing the results.
	 * 
	 * @param uri
	 *            The content URI of the table to query. Expecting a search URI
	 *            or a Title URI.
	 * @param projection
	 *            A list of columns to include in the cursor.
	 * @param selection
	 *            A SELECT criteria. This can be null.
	 * @param selectionArgs
	 *            An array of Strings containing search criteria.
	 * @param sortOrder
	 *            A sort order clause. This can be null.
	 * @return A cursor containing the results of the query.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		/*
		 * Choose the table to query and a sort order based on the code returned
		 * for the incoming URI.
		 */
		Cursor c;
		String searchString;

		switch (sUriMatcher.match(uri)) {

		// For VIDEOS where the search string matches the search string given in
		// the query.
		case VIDEOS:

			// If this is a request of everything, reject
			if (selectionArgs == null) {
				// The caller's selection and args go to the query unchanged, so a MATCH clause is
				// expected from the caller.
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}

			c = search(projection, selection, selectionArgs, sortOrder);
			break;

		// For Suggestions, a special case
		case SEARCH_SUGGEST:

			// If this is a request about suggestions, reject
			if (selectionArgs == null) {
				// Only null is rejected; an empty array fails when element 0 is read below.
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: " + uri);
			}

			// Assume the search string is the first element
			searchString = selectionArgs[0];

			c = getSuggestions(searchString);
			break;

		case GET_VIDEO:

			// Projection, selection and sort order from the caller are ignored for single rows.
			c = getVideo(uri);
			break;

		default:
			// If the incoming URI was anything else, throw an Illegal Argument
			// Exception.
			throw new IllegalArgumentException("Unknown Uri: " + uri);

		}

		return c;

	}

	private Cursor getSuggestions(String searchString) {

		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// Matching on the table name searches all FTS columns, not just the title.
		String selection = VIDEOS_TABLE_NAME + " MATCH ? ";
		// A trailing "*" makes it a prefix query: "dra" matches any token beginning with "dra".
		String[] selectionArgs = new String[] { searchString + "*" };

		// The row id is returned as the intent data id, which the search framework appends to the
		// suggestion's intent data.
		String[] projectionIn = { BaseColumns._ID, Video.TITLE,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(VIDEOS_TABLE_NAME);
		qb.setProjectionMap(sVideoProjectionMap);

		// Ordered by title with no limit, so every match is returned.
		Cursor c = qb.query(db, projectionIn, selection, selectionArgs, null,
				null, Video.TITLE);

		return c;
	}

	private Cursor search(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(VIDEOS_TABLE_NAME);
		qb.setProjectionMap(sVideoProjectionMap);

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		return c;
	}

	private Cursor getVideo(Uri uri) {

		// Get the row ID in the URI
		String rowId = uri.getLastPathSegment();

		// Prepare the cursor to perform the query
		String selection = "rowid = ?";
		// The last segment is numeric by the "#" pattern and is bound as an argument, not
		// concatenated.
		String[] selectionArgs = { rowId };
		// A null projection on db.query returns the table's own columns, without the _id alias
		// from the projection map.
		String[] projectionIn = null;

		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		Cursor c = db.query(VIDEOS_TABLE_NAME, projectionIn, selection,
				selectionArgs, null, null, null);

		return c;

	}

	/**
	 * 
	 * The method isn't supported. No records will be updated
	 * 
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		// If the given Uri is a URI for a set of records or a single record,
		// throw an exception.
		throw new UnsupportedOperationException();

	}

	/**
	 * Statics for videos sourced from the interweb.
	 */
	public static class Video {

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
				+ "://" + AUTHORITY + "/" + Video.URI_PATH);

		/**
		 * The MIME type of {@link #CONTENT_URI}.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/vnd.com.bet.oneohsix.video";

		/**
		 * URI path for videos
		 */
		public static final String URI_PATH = VIDEOS_TABLE_NAME;

		/**
		 * Series of artists featured in video, for searching. ARTISTS Type:
		 * TEXT
		 */
		public static final String ARTISTS = "artists";

		/**
		 * Series of artists delimiter
		 */
		public static final String ARTIST_DELIMITER = ", ";

		/**
		 * Narative text for video. CAPTION Type: TEXT
		 */
		public static final String CAPTION = "caption";

		/**
		 * Featured column of a video.
		 */
		public static final String FEATURED = "featured";

		/**
		 * Title of the Video<br>
		 * Type: TEXT
		 */
		public static final String TITLE = SearchManager.SUGGEST_COLUMN_TEXT_1;

		/**
		 * Share URL column of a video.
		 */
		public static final String SURL = "surl";

		/**
		 * URL that points to video for a video.
		 */
		public static final String VURL = "vurl";

		/**
		 * URL that points to the thumbnail image used by Android Search API.
		 * This is the small image shown in the suggestion list.<br>
		 * Type: TEXT
		 */
		public static final String TURL = SearchManager.SUGGEST_COLUMN_ICON_1;

		/**
		 * Builds projection maps for video records
		 */
		public static HashMap<String, String> getProjectionMap() {

			HashMap<String, String> map = new HashMap<String, String>();
			// FTS tables have no _id column; CursorAdapter and the suggestion list require one, so
			// rowid is aliased.
			map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
			map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS "
					+ SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
			// Plain columns map to themselves so they pass the builder's projection check.
			map.put(Video.ARTISTS, Video.ARTISTS);
			map.put(Video.CAPTION, Video.CAPTION);
			map.put(Video.TITLE, Video.TITLE);
			map.put(Video.FEATURED, Video.FEATURED);
			map.put(Video.SURL, Video.SURL);
			map.put(Video.VURL, Video.VURL);
			map.put(Video.TURL, Video.TURL);

			return map;

		}

	}
}
