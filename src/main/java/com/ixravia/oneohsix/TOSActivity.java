/*
 * Terms screen that records acceptance against the app's version code, so a new version code asks
 * the user again. Accept stores the current code in TOS_prefs and opens HomeActivity, and decline
 * only finishes. StartActivity calls hasUserAcceptedTOS to decide its routing; it compares the
 * stored code with the installed one. The privacy and terms buttons open URLs from ConfigFeed
 * through a browser action.
 */
package com.ixravia.oneohsix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ixravia.oneohsix.home.HomeActivity;

public class TOSActivity extends Activity
{
    private static final String TAG = "TOSActivity";
    private static final String TOS_PREFS = "TOS_prefs";
    private static final String TOS_PREFS_HAS_ACCEPTED_VERSION_CODE = "TOS_prefs_has_accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public void onClickBtnPrivacy(View view)
    {
        String privacyURL = ConfigFeed.getUrl(this, ConfigFeed.PRIVACY_POLICY);
        // The config URL is joined to Action.URI_BROWSER with :// to form the URI passed to
        // Action.startAction.
        Action.startAction(this, Action.URI_BROWSER + "://" + privacyURL);
    }

    public void onClickBtnTerms(View view)
    {
        String termsURL = ConfigFeed.getUrl(this, ConfigFeed.TERMS_OF_USE);
        Action.startAction(this, Action.URI_BROWSER + "://" + termsURL);
    }

    public void onClickBtnDecline(View view)
    {
        finish();
    }

    public void onClickBtnAccept(View view)
    {
        // Acceptance is stored before HomeActivity starts, so a later hasUserAcceptedTOS call
        // returns true.
        storeUserHasAcceptedTOS(this);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_DONT_ANNOY_USER, true);
        startActivity(intent);
        finish();
    }

    public static boolean hasUserAcceptedTOS(Context context)
    {
        boolean result;
        SharedPreferences settings = context.getSharedPreferences(TOS_PREFS, Context.MODE_PRIVATE);
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // A missing entry reads as -1, so a first run counts as not accepted; after an update
            // the stored code differs and the user is asked again.
            int storedVersion = settings.getInt(TOS_PREFS_HAS_ACCEPTED_VERSION_CODE, -1);
            result = (storedVersion == info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.w(TAG, "could not confirm version code", e);
            // If the package info cannot be read, the check counts as accepted.
            result = true;
        }
        return result;
    }

    private static void storeUserHasAcceptedTOS(Context context)
    {
        SharedPreferences userPrefs = context.getSharedPreferences(TOS_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userPrefs.edit();
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            edit.putInt(TOS_PREFS_HAS_ACCEPTED_VERSION_CODE, info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Nothing is put on this path, so commit saves no acceptance.
            Log.w(TAG, "not storing confirmation", e);
        }
        edit.commit();
    }
}
