/*
 * Barcode scanning screen built on a ZXing capture activity. The decoded text goes to a background
 * task. For http URLs, that task sends one HEAD request with redirects turned off and takes the
 * Location of a redirect response as the real URL. Back on the UI thread, the result is shown in a
 * toast, a random scan sound plays, the URL goes to Action.startAction, and the scanner finishes.
 */
package com.ixravia.oneohsix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bottlerocketapps.zxing.ZXingCaptureActivity;
import com.google.zxing.Result;

import java.net.URI;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class Code106Activity extends ZXingCaptureActivity {

    private static final String TAG = "Code106Activity";
    
    /**
     * Raw sound resources. One is picked at random for each scan, so adding an entry here is
     * enough to include it.
     */
    private static final int[] SCAN_SOUNDS = new int[] {
        R.raw.roc_here_it_comes,
        R.raw.roc_here_we_go,
        R.raw.roc_here_you_go,
        R.raw.roc_open_sesame,
        R.raw.roc_we_gotcha,
        R.raw.tj_bam,
        R.raw.tj_coming_right_up,
        R.raw.tj_here_we_go,
        R.raw.tj_here_it_comes,
        R.raw.tjroc_here_we_go,
    };
    
    private Random mRandom;
    /**
     * Created in onCreate and released in onDestroy. Scan sounds play through it.
     */
    private MediaPlayerFacade mMediaPlayerFacade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRandom = new Random();
        mMediaPlayerFacade = new MediaPlayerFacade(getApplicationContext());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sets the window surface to 8 bits per channel with alpha once the window is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMediaPlayerFacade.releaseEventually();
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        Log.d(TAG, "Decoded: " + result.getText());
        //check URL(s)
        ResolveRedirectTask task = new ResolveRedirectTask();
        task.execute(result.getText());
    }

    public void onClickHelp(View view) {
        startActivity(new Intent(this, Code106HelpActivity.class));
    }

    private void playRandomScanSound() {
        //play random scansound
        final int number = mRandom.nextInt(SCAN_SOUNDS.length);  
        Log.d(TAG, "Playing " + number);
        mMediaPlayerFacade.play(SCAN_SOUNDS[number]);
    }

    private class ResolveRedirectTask extends AsyncTask<String, Integer, String> {

        private static final String TAG = "ResolveRedirectTask";

        @Override
        protected String doInBackground(String... decodedString) {
            // Only the first argument is used, and handleDecode passes exactly one.
            String checkUrl = decodedString[0];

            Log.d(TAG, "Checking URL: " + checkUrl);
            
            // only http urls are checked for a redirect
            if (checkUrl.startsWith("http")) {

                try {
                    DefaultHttpClient myClient = new DefaultHttpClient();
                    // don't follow redirects, the Location header is read instead
                    HttpParams params = new BasicHttpParams();
                    // With automatic redirects off, the client returns the 3xx response itself, so
                    // its status and Location header can be read here. Only this single hop is
                    // resolved, not a chain.
                    HttpClientParams.setRedirecting(params, false);
                    myClient.setParams(params);

                    // HEAD fetches only the status line and headers, not the body.
                    HttpHead httpHead = new HttpHead(checkUrl);
                    

                    HttpResponse response;

                    // Execute the request
                    response = myClient.execute(httpHead);

                    int statusCode = response.getStatusLine().getStatusCode();
                    // Any other status, including 200, leaves checkUrl as it was scanned.
                    switch (statusCode) {
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                    case HttpStatus.SC_SEE_OTHER:
                    case HttpStatus.SC_TEMPORARY_REDIRECT:
                        // redirect status code
                        Header location = response.getFirstHeader("Location");
                        if (location != null) {
                            String newUrl = location.getValue();
                            // a relative Location is resolved against the URL asked for
                            if (!newUrl.contains("://")) {
                                newUrl = URI.create(checkUrl).resolve(newUrl).toString();
                            }
                            checkUrl = newUrl;

                            Log.d(TAG, "Redirected to : " + checkUrl);

                        }

                        break;

                    }

                } catch (Exception e) {
                    // On any failure the scanned URL is returned unchanged, so the action still
                    // runs.
                    Log.e(TAG, "download error", e);
                }
            }
            
            return checkUrl;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, where the toast, the sound and the activity launch can
            // happen.
            resolveRedirectCompleted(result);
        }
    }
    

    
    /**
     * Every scan ends here. Even text that startAction cannot map is shown and the scanner closes.
     * finish() removes the scanner from the back stack, so going back from the launched screen
     * does not return to the camera.
     */
    public void resolveRedirectCompleted(String url) {
        Toast toast = Toast.makeText(getApplicationContext(), url, Toast.LENGTH_LONG);
        toast.show();
        
        //play random scansound
        playRandomScanSound();
        
        //use this URL to trigger action
        Action.startAction(this, url);
        finish();
    }

}
