package com.ixravia.oneohsix.video;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.R;

/**
 * Search handler for the video section. Calls Search Provider to retrieve
 * the video the user searched for.
 */
public class AllVideosSearchActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	public static final String TAG = AllVideosSearchActivity.class
			.getSimpleName();

	/*
	 * widgets
	 */

	private ListView mListView;
	private TextView mNoResultsView;

	/*
	 * Cursors
	 */

	private Cursor mVideoCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		Intent intent = getIntent();

		/*
		 * Request a custom title
		 */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Setup the layout
		setContentView(R.layout.activity_video_search);

		// FEATURE_CUSTOM_TITLE had to be requested before setContentView; the custom title can
		// only be set after it.
		setCustomTitle(this);

		// Associate list view
		mListView = (ListView) findViewById(R.id.video_search_list);

		mNoResultsView = (TextView) findViewById(R.id.video_search_no_result);

		/*
		 * If activity created to view a video, play it and finish; if created
		 * for a search, run the search
		 */
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			// Data is a single-row URI such as "videos/12", handled by the provider as GET_VIDEO.
			Uri uri = getIntent().getData();
			playVideo(uri);
			finish();

		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			String searchStr = intent.getStringExtra(SearchManager.QUERY);

			// Only a null query is rejected; an empty string still searches as "*".
			if (searchStr != null) {
				search(searchStr);
			} else {
				Log.i(TAG, "Empty search");
				finish();
			}

		}

	}

	private void playVideo(String videoUrl, String articleUrl,
			String caption) {

		VideoPlayerActivity.playVideo(AllVideosSearchActivity.this,
				videoUrl, articleUrl, caption, true);

	}

	private void playVideo(Uri uri) {

		Log.d(TAG, "URI: " + uri.toString());

		Cursor cursor = managedQuery(uri, null, null, null, null);

		// A null or empty cursor means the id did not resolve, so the activity closes without
		// playing.
		if (cursor == null || !cursor.moveToFirst()) {
			Log.i(TAG, "URI did not resolve to a video record");
			finish();
		} else {
			VideoFeedItem item = new VideoFeedItem(cursor);
			cursor.close();
			playVideo(item.videoUrl, item.articleUrl, item.caption);
		}
	}

	private void playVideo(long id) {

		// Builds "videos/<id>", where id is the _id column aliased from rowid.
		Uri uri = Uri.parse(AllVideosContentProvider.Video.CONTENT_URI + "/"
				+ id);
		playVideo(uri);

	}

	@Override
	protected void onFeedDownloadSuccess(String url,
			int status, String feed) {
		// Nothing to do here. This is the activity of last resort
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {
		// Nothing to do here. This is the activity of last resort
	}

	private void search(String searchStr) {

		mListView.setOnItemClickListener(this);

		// Constructs a selection clause and selection args
		String selectionClause = AllVideosContentProvider.VIDEOS_TABLE_NAME
				+ " MATCH ?";
		// Same prefix match as the provider's suggestions: "dra" becomes "dra*".
		String[] selectionArgs = new String[] { searchStr + "*" };
		String[] projection = {
				BaseColumns._ID,
				AllVideosContentProvider.Video.TITLE,
				AllVideosContentProvider.Video.TURL };

		String sortOrder = AllVideosContentProvider.Video.TITLE;

		try {
			mVideoCursor = getContentResolver().query(
					AllVideosContentProvider.Video.CONTENT_URI, projection,
					selectionClause, selectionArgs, sortOrder);
			// The search runs at the first count. Text that is no full-text expression, such as an
			// unclosed quote, fails there and finds nothing.
			mVideoCursor.getCount();
		} catch (SQLiteException e) {
			mVideoCursor = new MatrixCursor(projection);
		}
		// Ties the cursor's lifecycle to this activity.
		startManagingCursor(mVideoCursor);

		// INVISIBLE rather than GONE, so the layout does not shift between states.
		if (mVideoCursor.getCount() == 0) {
			mNoResultsView.setVisibility(View.VISIBLE);
		} else {
			mNoResultsView.setVisibility(View.INVISIBLE);
		}

		String[] fromColumns = { AllVideosContentProvider.Video.TITLE,
				AllVideosContentProvider.Video.TURL };
		int[] toViews = { R.id.video_search_title, R.id.video_search_thumbnail };
		SimpleCursorAdapter videoCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.item_video_search_result, mVideoCursor, fromColumns,
				toViews);
		videoCursorAdapter.setViewBinder(new VideoListViewBinder());
		mListView.setAdapter(videoCursorAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id is the row's _id, i.e. its FTS rowid.
		playVideo(id);
	}

	/**
	 * {@link SimpleCursorAdapter.ViewBinder} that binds thumbnails from the
	 * {@link AllVideosContentProvider} to the search Video's list view.
	 */
	private class VideoListViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			boolean result;

			switch (view.getId()) {

			case R.id.video_search_thumbnail:

				final ImageView iv = (ImageView) view;
				// Starts hidden so a recycled row never shows a previous row's thumbnail.
				iv.setVisibility(View.INVISIBLE);

				if (!cursor.isNull(columnIndex)) {
					// Captured now, because by callback time the cursor has moved; the bitmap is
					// placed by list position, not by this possibly recycled view.
					final int position = cursor.getPosition();
					final String imageUrl = cursor.getString(columnIndex);

					if (!TextUtils.isEmpty(imageUrl)) {
						getImageManager().getImage(imageUrl,
								new BaseActivity.ImageManager.ImageRunnable() {

									@Override
									public void run() {

										setListItemBitmap(mListView, position,
												R.id.video_search_thumbnail,
												getBitmap());

									}
								});
					}
				}

				// True marks the thumbnail as bound here. The title returns false and uses the
				// adapter's default text binding.
				result = true;
				break;

			default:
				result = false;
			}

			return result;

		}
	}

}
