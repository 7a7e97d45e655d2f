/*
 * Shows a URL passed in PARAM_WEB_URL inside a WebView with back, forward, refresh and close
 * buttons. onCreate finishes at once when no URL is given. Otherwise it adds a scheme if needed,
 * loads the page, installs a client and wires the buttons. The client updates the back and forward
 * buttons after each page and sends video links to VideoPlayerActivity, closing the browser. The
 * analytics page name is built from the base class's name and the opened URL.
 */
package com.ixravia.oneohsix;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixravia.oneohsix.video.VideoPlayerActivity;

import java.util.Formatter;

public class WebBrowserActivity extends BaseActivity {
    public static final String TAG = WebBrowserActivity.class.getSimpleName();
    /**
     * Intent extra key, prefixed with the class's canonical name.
     */
    public static final String PARAM_WEB_URL = WebBrowserActivity.class.getCanonicalName() + ".webUrl";

    private WebView mWebView;
    private ImageButton mBackButton;
    private ImageButton mFwdButton;
    private ImageButton mRefreshButton;
    private View mCloseButton;
    private String mOriginalUrl;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_web_browser);

        mWebView = (WebView) findViewById(R.id.wb_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUserAgentString("BET106-");

        mOriginalUrl = getIntent().getStringExtra(PARAM_WEB_URL);
        // Without a URL the activity closes, and neither the client nor the buttons are set up.
        if (mOriginalUrl == null) {
            finish();
        } else {
            if (!mOriginalUrl.contains("://")) {
                mOriginalUrl = "http://" + mOriginalUrl;
            }
            mWebView.loadUrl(mOriginalUrl);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The buttons are assigned in wireUpButtons, so each is checked for null
                    // before use.
                    if (mBackButton != null) {
                        mBackButton.setEnabled(view.canGoBack());
                    }
                    if (mFwdButton != null) {
                        mFwdButton.setEnabled(view.canGoForward());
                    }
                    Log.d(TAG, "Page Loaded: " + mWebView.getUrl());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load the URL itself; true means the link
                    // went to the video player and this activity finished.
                    boolean retval = false;
                    if ( shouldBeHandledByVideoPlayerActivity(url) ) {
                        Log.v(TAG, "sending to video player");
                        VideoPlayerActivity.playVideo(WebBrowserActivity.this, url, null, null, true);
                        finish();
                        retval = true;
                    }
                    return retval; 
                }
                
            });

            wireUpButtons();
        }
    }

    /**
     * A link goes to the video player if it contains "kmedia" anywhere or uses the rtsp scheme.
     */
    protected boolean shouldBeHandledByVideoPlayerActivity(String url) {
       return url.contains("kmedia") || url.startsWith("rtsp://");
    }

    private void wireUpButtons() {
        mBackButton = (ImageButton) findViewById(R.id.wb_back);
        // Back and forward start disabled; onPageFinished enables them once the history allows.
        mBackButton.setEnabled(false);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });
        mFwdButton = (ImageButton) findViewById(R.id.wb_forward);
        mFwdButton.setEnabled(false);
        mFwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
            }
        });
        mRefreshButton = (ImageButton) findViewById(R.id.wb_refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        mCloseButton = findViewById(R.id.wb_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onFeedDownloadSuccess(String feedKey, int downloadStatus, String jsonFeed) {
    }

    @Override
    protected void onFeedDownloadFailure(String feedKey, int downloadStatus) {
    }

    @Override
    protected String getAnalyticsPageName() {
        String pageName = super.getAnalyticsPageName();
        Formatter formatter = new Formatter();
        formatter.format(pageName, mOriginalUrl);
        return formatter.toString();
    }
}
