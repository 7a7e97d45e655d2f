/*
 * Shows one artist's page: a header with an optional image and bio, then a list of article
 * headlines. The feed URL comes from an intent extra. Only the cached copy of the feed is parsed,
 * and the download callbacks do nothing. Setup runs initViews, then initListView, then
 * initListHeader. That step either shows the list at once or builds an HTML header in a WebView,
 * sometimes after an asynchronous image fetch, and that WebView's onPageFinished finally reveals
 * the list. Article rows open ArtistArticleActivity; the header image opens the splash screen
 * through the parent ArtistActivityGroup.
 */
package com.ixravia.oneohsix.artist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.LocalFileContentProvider;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

public class ArtistAboutActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ArtistAboutActivity.class.getSimpleName();
    /**
     * The extra key is the class's canonical name plus ".feedUrl".
     */
    public static final String PARAM_FEED_URL = ArtistAboutActivity.class
            .getCanonicalName() + ".feedUrl";

    private String mFeedUrl;
    private ArtistFeed mArtistFeed;
    private TextView mArtistName;

    private ProgressBar mIndeterminateProgress;
    private ListView mListView;
    private View mHeaderView;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFeedUrl = getIntent().getStringExtra(PARAM_FEED_URL);

        setContentView(R.layout.activity_artist_about);

        mIndeterminateProgress = (ProgressBar) findViewById(R.id.artist_about_progress);
        mListView = (ListView) findViewById(R.id.artist_about_article_list);
        mArtistName = (TextView) findViewById(R.id.artist_about_name);

        // If nothing is cached or the cached copy fails to parse, the error is logged and the
        // spinner stays up with no list.
        loadCachedFeed(mFeedUrl);
    }

    protected void loadCachedFeed(String uri) {
        try {
            mArtistFeed = new ArtistFeed(FeedDownloadService.getCachedFeed(this, uri));
            initViews();
        } catch (Exception e) {
            Log.e(TAG, "parse error", e);
        }
    }

    @Override
    protected void onFeedDownloadSuccess(String uri, int status, String feed) {
    }

    @Override
    protected void onFeedDownloadFailure(String uri, int status) {
    }

    private void initViews() {
        // The name view sits outside the list, so it is filled in before the header and rows.
        mArtistName.setText(mArtistFeed.artist);
        initListView();
    }

    /**
     * The header view is already attached by initListView. With neither image nor bio it stays as
     * inflated, and the list is revealed directly. With only a bio, the header is built now.
     * Otherwise the image is fetched first, and the callback passes its local path.
     */
    private void initListHeader() {
        // Without an image or a bio there is nothing to show in the header
        if (TextUtils.isEmpty(mArtistFeed.tUrl) && TextUtils.isEmpty(mArtistFeed.bio)) {
            showArticleList();
        } else if (TextUtils.isEmpty(mArtistFeed.tUrl)) {
            finishListHeader(null, false);
        } else {
            getImageManager().getImage(mArtistFeed.tUrl, new BaseActivity.ImageManager.ImageRunnable() {
                @Override
                public void run() {
                    finishListHeader(getLocalUrl(), true);
                }
            });
        }
    }

    /**
     * localUrl is only used when loadedImage is true.
     */
    private void finishListHeader(String localUrl, boolean loadedImage) {
        mWebView = (WebView) mHeaderView.findViewById(R.id.artist_about_header_web_view);
        boolean shouldUseLoadedImage = loadedImage;

        // No header image is shown for this artist
        if (TextUtils.equals("Trevante", mArtistFeed.artist)) {
            shouldUseLoadedImage = false;
        }

        // Masking drops the alpha byte so only RRGGBB goes into the CSS colour. For example,
        // 0xFFEEEEEE becomes 0xEEEEEE and then "eeeeee".
        int bgColor = (getResources().getColor(R.drawable.bet_soft_gray)) & 0x00ffffff;

        StringBuilder webDoc = new StringBuilder();
        webDoc.append("<html><body style='font-size:small; color:#ffffff; background-color:#"
                + Integer.toHexString(bgColor) + "'>");

        // The image is wrapped in a link with the custom scheme that SandboxedWebViewClient
        // intercepts.
        if (shouldUseLoadedImage) {
            webDoc.append("<a href=\"bet106artistsplash://\"><img width='100px' src='"
                    + LocalFileContentProvider.constructUri(localUrl)
                    + "' style='float: right; border-radius: 10px'/></a>");
        }

        // The placeholder text is formatted with the artist name; the bio is still appended after
        // it.
        if (TextUtils.isEmpty(mArtistFeed.bio)) {
            webDoc.append("<p>" + getString(R.string.artist_no_bio, mArtistFeed.artist) + "</p>");
        }

        String cleanText = Util.escapeHybridHtml(mArtistFeed.bio);
        webDoc.append(cleanText);
        webDoc.append("</body></html>");
        // In base64, so the '#' of the colours does not end the page as a URL fragment.
        mWebView.loadData(Base64.encodeToString(webDoc.toString().getBytes(), Base64.DEFAULT),
                "text/html; charset=utf-8", "base64");
        // Every link is routed through SandboxedWebViewClient, so the header page itself never
        // navigates.
        mWebView.setWebViewClient(new SandboxedWebViewClient());
    }

    /**
     * Returning true from shouldOverrideUrlLoading cancels every navigation, and only the splash
     * scheme triggers an action. onPageFinished is what reveals the list whenever a header page is
     * loaded.
     */
    private class SandboxedWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Block all clicks
            if (url != null && url.startsWith("bet106artistsplash")) {
                showArtistSplashScreen();
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            super.onReceivedError(view, errorCode, description, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showArticleList();
        }

    }

    /**
     * Both branches show the list with no dividers; an empty article list also hides the "recent
     * articles" label.
     */
    private void showArticleList() {
        mIndeterminateProgress.setVisibility(View.INVISIBLE);

        if (mArtistFeed.articles.size() == 0) {
            findViewById(R.id.artist_about_header_recent_articles).setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setDividerHeight(0);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mListView.setDividerHeight(0);
        }
    }

    private void initListView() {
        // Kept hidden until showArticleList runs, either directly or after the header page
        // finishes loading.
        mListView.setVisibility(View.INVISIBLE);
        mHeaderView = getLayoutInflater().inflate(R.layout.header_artist_about, null);
        // The header is added before setAdapter, as older ListView versions require. It takes
        // position 0, which shifts every article by one in onItemClick.
        mListView.addHeaderView(mHeaderView);
        initListHeader();

        // Add an empty item at the end of the list
        if (mArtistFeed.articles.size() > 0) {
            mArtistFeed.articles.add(new ArtistFeed.ArticleFeedItem());
        }

        HeadlineAdapter headlineAdapter = new HeadlineAdapter(this, R.layout.item_artist_article,
                R.id.artist_article_headline, mArtistFeed.articles);

        mListView.setAdapter(headlineAdapter);
        mListView.setOnItemClickListener(this);
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // Position 0 is the header row; every other position maps to articles index pos - 1.
        if (adapterView == mListView && pos > 0) {
            // Subtracts 1 for the header row at position 0, which opens nothing. Only items that
            // have an article URL open a page.
            ArtistFeed.ArticleFeedItem item = mArtistFeed.articles.get(pos - 1);
            if (item.aUrl != null) {
                Intent intent = new Intent(this, ArtistArticleActivity.class);
                intent.putExtra(ArtistArticleActivity.PARAM_ARTICLE_HEADLINE, item.headline);
                intent.putExtra(ArtistArticleActivity.PARAM_ARTICLE_SHARE_URL, item.sUrl);
                intent.putExtra(ArtistArticleActivity.PARAM_ARTICLE_THUMBNAIL_URL, item.iUrl);
                // Sent as epoch milliseconds, which requires a non-null timestamp on any item that
                // has an article URL.
                intent.putExtra(ArtistArticleActivity.PARAM_ARTICLE_TIMESTAMP, item.timestamp.getTime());
                intent.putExtra(ArtistArticleActivity.PARAM_ARTICLE_URL, item.aUrl);
                intent.putExtra(ArtistArticleActivity.PARAM_ARTIST_NAME, mArtistFeed.artist);
                startActivity(intent);
            }
        }
    }

    /**
     * The base page name is used as a format string with the artist as its argument. For example,
     * "About %s" with "Ace" gives "About Ace". Before the feed is parsed, the unformatted name is
     * returned.
     */
    @Override
    protected String getAnalyticsPageName() {
        String pagename = super.getAnalyticsPageName();
        if (mArtistFeed != null && mArtistFeed.artist != null) {
            Formatter f = new Formatter();
            pagename = f.format(pagename, mArtistFeed.artist).toString();
        }
        return pagename;
    }

    private void showArtistSplashScreen() {
        // The cast requires this activity to be hosted by an ArtistActivityGroup. The splash
        // screen gets the same feed URL and is started as the group's splash child.
        ArtistActivityGroup activity = (ArtistActivityGroup) getParent();
        Intent startIntent = new Intent(activity, ArtistSplashActivity.class);
        startIntent.putExtra(ArtistSplashActivity.PARAM_FEED_URL, mFeedUrl);
        activity.startChildActivity(ArtistActivityGroup.ACTIVITY_ID_SPLASH, startIntent);
        activity.clearSelectedButton();
    }

    /*
     * Adapter for article headlines
     */
    private class HeadlineAdapter extends ArrayAdapter<ArtistFeed.ArticleFeedItem> {
        /**
         * The same list object the superclass renders, including the trailing blank item, so
         * positions index it directly.
         */
        private List<ArtistFeed.ArticleFeedItem> mArticles;
        private int resource;

        public HeadlineAdapter(Context context, int resource, int textViewResourceId,
                List<ArtistFeed.ArticleFeedItem> objects) {
            // getView finds its views by its own ids, so the text view id passed here is not used
            // for rendering.
            super(context, resource, textViewResourceId, objects);
            mArticles = objects;
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // assign the view we are converting to a local variable
            View v = convertView;
            TextView textView = null;
            String title = null;

            // first check to see if the view is null. if so, we have to
            // inflate it.
            if (v == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                v = layoutInflater.inflate(resource, null);
            }

            textView = (TextView) v.findViewById(R.id.artist_article_list_headline);
            title = mArticles.get(position).headline;
            textView.setText(title);

            textView = (TextView) v.findViewById(R.id.artist_article_list_timestamp);

            Date date = mArticles.get(position).timestamp;
            if (date != null) {
                // Two-digit month and day, then a four-digit year, formatted in the device's
                // default time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                textView.setText(simpleDateFormat.format(date));
            } else {
                // recycled views may still show a previous date
                textView.setText("");
            }

            // the view must be returned to our activity
            return v;

        }
    }

}
