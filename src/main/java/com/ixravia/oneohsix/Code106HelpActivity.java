/*
 * Help screen for the scanner: a static layout that closes on any click routed to onClick.
 */
package com.ixravia.oneohsix;

import android.os.Bundle;
import android.view.View;

public class Code106HelpActivity extends BaseActivity {
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code106_help);
    }

    public void onClick(View v) {
        finish();
    }

    /**
     * The feed callbacks do nothing, because this screen loads no feed.
     */
    @Override
    protected void onFeedDownloadSuccess(String urlString, int downloadStatus, String feedContent) {
        
    }

    @Override
    protected void onFeedDownloadFailure(String url, int downloadStatus) {
        
    }
}
