/*
 * Shows the about screen: a version line filled in from the app's version name, and an HTML body
 * loaded from a string resource into a WebView, under a custom title bar.
 */
package com.ixravia.oneohsix;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView adds any content.
        // setCustomTitle runs last, once the layout exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about);
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, Util.getVersionName(this)));
        WebView body = (WebView) findViewById(R.id.about_body);
        body.loadData(getString(R.string.about_body), "text/html", "UTF-8");
        setCustomTitle(this);
    }

    /**
     * The feed callbacks do nothing here, since the screen shows only local strings.
     */
    @Override
    protected void onFeedDownloadSuccess(String urlString, int downloadStatus, String feedContent) {
    }

    @Override
    protected void onFeedDownloadFailure(String url, int downloadStatus) {
    }
}
