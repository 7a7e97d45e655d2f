/*
 * Shows every artist as an alphabetical list with a letter header at the start of each initial
 * group. onCreate reads the feed URL from the config and asks FeedDownloadService to download it.
 * The result arrives through BaseActivity's onFeedDownloadSuccess, which parses it into an
 * AllArtistsFeed and builds the list. Tapping a row opens ArtistActivityGroup for that artist. The
 * gallery menu item and the gallery action button both replace this screen with
 * FeaturedArtistsActivity.
 */
package com.ixravia.oneohsix.artist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

import java.util.Collections;
import java.util.List;

public class AllArtistsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = AllArtistsActivity.class.getSimpleName();

    /**
     * Download callbacks are matched against this URL, so results for other feeds are ignored.
     */
    private String mFeedUrl;
    /**
     * Stays null until a download parses; onItemClick reads it, but rows can only be clicked once
     * initListView has set the adapter.
     */
    private AllArtistsFeed mAllArtistsFeed;

    private ProgressBar mIndeterminateProgress;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call
        // must come first.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_artist_all);
        setCustomTitle(true);

        mIndeterminateProgress = (ProgressBar) findViewById(R.id.artist_all_progress);
        mListView = (ListView) findViewById(R.id.artist_all_list);

        // get the feed url from the config
        mFeedUrl = ConfigFeed.getUrl(this, "allArtistsFeed");

        // request feed update
        FeedDownloadService.downloadFeed(this, mFeedUrl, FeedDownloadService.DEFAULT_CACHE_LIFETIME);
    }

    @Override
    protected void populateActionButtons(ViewGroup actionBarView) {
        // Inflated with no parent and then added to the bar view that BaseActivity passes in.
        View picturesView = LayoutInflater.from(this).inflate(
                R.layout.action_bar_button_artist_gallery, null);
        actionBarView.addView(picturesView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_artists, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // After switching, control still falls through to the super call, and its result is
        // returned.
        case R.id.menu_gallery:
            switchToFeaturedArtists();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishing this activity keeps it off the back stack. overridePendingTransition(0, 0) must
     * run after startActivity and finish to suppress the transition.
     */
    public void switchToFeaturedArtists() {
        Intent intent = new Intent(this, FeaturedArtistsActivity.class);
        startActivity(intent);
        finish();

        // disable animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onFeedDownloadSuccess(String uri, int status, String feed) {
        // Only the artist list feed is handled; other feeds' results are dropped.
        if (mFeedUrl.equals(uri)) {
            // A JSON or date error while parsing is logged, and the spinner is then left showing
            // over an empty list.
            try {
                mAllArtistsFeed = new AllArtistsFeed(feed);
                initListView();
            } catch (Exception e) {
                Log.e(TAG, "parse error", e);
            }
        }
    }

    /**
     * Failures are ignored, so the spinner keeps running.
     */
    @Override
    protected void onFeedDownloadFailure(String uri, int status) {
    }

    private void initListView() {
        mIndeterminateProgress.setVisibility(View.INVISIBLE);

        // Sorts in place by Profile.compareTo before the adapter wraps the list, so adapter
        // positions match the indices used by onItemClick and shouldShowHeader. The comparison is
        // case-sensitive: "Zed" sorts before "abc".
        Collections.sort(mAllArtistsFeed.profiles);
        ArtistAlphabeticalAdapter artistAdapter = new ArtistAlphabeticalAdapter(this,
                R.layout.item_artist_alphabetical, R.id.artist_alphabetical_artist_name,
                mAllArtistsFeed.profiles);

        mListView.setAdapter(artistAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * pos indexes profiles directly because this list has no header view.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        Intent intent = new Intent(this, ArtistActivityGroup.class);
        intent.putExtra(ArtistActivityGroup.PARAM_ARTIST_NAME, mAllArtistsFeed.profiles.get(pos)
                .getArtistName());
        intent.putExtra(ArtistActivityGroup.PARAM_FEED_URL, mAllArtistsFeed.profiles.get(pos)
                .getArtistFeedUrl());
        startActivity(intent);
    }

    /**
     * Holds the same list object that ArrayAdapter renders, so positions and mProfiles indices
     * refer to the same profile.
     */
    private class ArtistAlphabeticalAdapter extends ArrayAdapter<AllArtistsFeed.Profile> {
        private List<AllArtistsFeed.Profile> mProfiles;
        private int mResource, mTextViewResource;

        public ArtistAlphabeticalAdapter(Context context, int resource, int textViewResourceId,
                List<AllArtistsFeed.Profile> objects) {
            super(context, resource, textViewResourceId, objects);
            mProfiles = objects;
            mResource = resource;
            mTextViewResource = textViewResourceId;
        }

        /**
         * A header shows at position 0 and wherever the first character changes, except that
         * consecutive digit initials share a group. For "3 Lane", "9 Band", "Ace", headers go on
         * rows 0 ("#") and 2 ("A"). Characters are compared exactly, so "Ace" and "abc" get
         * separate headers. charAt(0) requires every name to be non-empty.
         */
        private boolean shouldShowHeader(int position) {
            if (position == 0) {
                return true;
            }

            char currentInitial = mProfiles.get(position).getArtistName().charAt(0);
            char previousInitial = mProfiles.get(position - 1).getArtistName().charAt(0);

            if (currentInitial == previousInitial) {
                return false;
            }

            if (Character.isDigit(currentInitial) && Character.isDigit(previousInitial)) {
                return false;
            }

            return true;
        }

        /**
         * Maps every digit initial to "#", matching shouldShowHeader's merging of digit groups.
         * Any other name gets its first character.
         */
        private String getHeaderText(String artistName) {
            if (Character.isDigit(artistName.charAt(0))) {
                return "#";
            }

            return artistName.substring(0, 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // assign the view we are converting to a local variable
            View v = convertView;
            String title;
            String artistName;

            // first check to see if the view is null. if so, we have to
            // inflate it.
            if (v == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                v = layoutInflater.inflate(mResource, null);
            }

            // Visibility is set in both branches because a recycled row may still carry the
            // previous row's header state.
            TextView headerView = (TextView) v.findViewById(R.id.artist_alphabetical_letter_header);

            // show a letter header at the start of each initial group
            if (shouldShowHeader(position)) {
                title = getHeaderText(mProfiles.get(position).getArtistName());
                headerView.setText(title);
                headerView.setVisibility(TextView.VISIBLE);
            } else {
                headerView.setVisibility(TextView.GONE);
            }

            TextView artistNameView = (TextView) v.findViewById(mTextViewResource);
            artistName = mProfiles.get(position).getArtistName();
            artistNameView.setText(artistName);

            // the view must be returned to our activity
            return v;

        }

    }

    /**
     * Public with a single View parameter, the form Android uses for click handlers named in
     * layout XML. It does the same as the gallery menu item.
     */
    public void onClickActionGallery(View view) {
        switchToFeaturedArtists();
    }

}
