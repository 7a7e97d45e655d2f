/*
 * Settings screen whose four buttons switch the FacebookActivity and TwitterActivity logins, push
 * notifications through AirshipManager, and a flag that forces progressive video download.
 * onResume reads every state again from its source and redraws the labels, so returning from a
 * login activity shows the new state. Clicks are routed through onSettingButtonClicked. Logouts
 * first ask for confirmation in a managed dialog, logins open the login activity, and the two
 * toggles change state directly. After any change the cached flag is updated and updateButtons
 * relabels the buttons. Only the progressive flag is stored by this class, in the video_prefs
 * preferences file.
 */
package com.ixravia.oneohsix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixravia.oneohsix.share.FacebookActivity;
import com.ixravia.oneohsix.twitter.TwitterActivity;
import com.ixravia.oneohsix.urbanairship.AirshipManager;

public class SettingsActivity extends BaseActivity
{
    private static final String TAG = "SettingsActivity";
    /**
     * Ids of the managed dialogs that onCreateDialog builds and showDialog displays.
     */
    private static final int DIALOG_CONFIRM_TWITTER_LOGOUT = 1;
    private static final int DIALOG_CONFIRM_FACEBOOK_LOGOUT = 2;

    static final int[] items = { R.string.settings_label_twitter,
            R.string.settings_label_facebook };

    /**
     * Cached states, refreshed by initServiceState and after each change; onSettingButtonClicked
     * reads them to choose between the on and off actions.
     */
    private boolean mFacebookEnabled = false;
    private boolean mTwitterEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mProgressiveEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView adds content, or the
        // window throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_settings);
        setCustomTitle(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // State is read here rather than in onCreate, so changes made in the login activities are
        // picked up on return.
        initServiceState();
        updateButtons();
    }

    private void initServiceState()
    {
        mFacebookEnabled = FacebookActivity.hasLogin(this);
        mTwitterEnabled = TwitterActivity.hasLogin(this);
        mNotificationEnabled = AirshipManager.isPushEnabled();
        mProgressiveEnabled = readProgressive();
        updateButtons();
    }

    /**
     * Each label names the action a tap will perform, not the current state: a logged-in service
     * reads logout and an enabled toggle reads disable.
     */
    private void updateButtons()
    {
        Button facebookBtn = (Button)findViewById(R.id.settings_btn_facebook);
        Button twitterBtn = (Button)findViewById(R.id.settings_btn_twitter);
        Button notificationBtn = (Button)findViewById(R.id.settings_btn_notifications);
        Button progBtn = (Button)findViewById(R.id.settings_btn_progressive_video);
        TextView text = (TextView)findViewById(R.id.settings_lbl_progressive_video);
        if (mFacebookEnabled)
            facebookBtn.setText(R.string.settings_logout);
        else
            facebookBtn.setText(R.string.settings_login);

        if (mTwitterEnabled)
            twitterBtn.setText(R.string.settings_logout);
        else
            twitterBtn.setText(R.string.settings_login);

        if (mNotificationEnabled)
            notificationBtn.setText(R.string.settings_disable);
        else
            notificationBtn.setText(R.string.settings_enable);
        
        // The progressive toggle also sets an explanation in the text view that goes with it.
        if (mProgressiveEnabled)
        {
            progBtn.setText(R.string.settings_disable);
            text.setText("Videos will be forced to use progressive download.");
        }
        else
        {
            progBtn.setText(R.string.settings_enable);
            text.setText("Forced video progressive download is disabled");
        }
        
    }

    /**
     * Shared click handler for the four buttons, dispatched by view id; each branch chooses the
     * action that flips the matching cached flag.
     */
    public void onSettingButtonClicked(View v)
    {
        switch (v.getId())
        {
        case R.id.settings_btn_twitter:
            // Logging out goes through a confirmation dialog, while logging in opens the service's
            // activity with no prompt.
            if (mTwitterEnabled)
                doLogOutTwitter();
            else
                loginTwitter();
            break;
        case R.id.settings_btn_facebook:
            if (mFacebookEnabled)
                doLogOutFacebook();
            else
                loginFacebook();
            break;
        case R.id.settings_btn_notifications:
            if (mNotificationEnabled)
                disableNotifications();
            else
                enableNotifications();
            break;
        case R.id.settings_btn_progressive_video:
            if (mProgressiveEnabled)
                disableProgressive();
            else
                enableProgressive();
            break;
        default:
            Log.d(TAG, "Unknown button id: " + v.getId());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
        case DIALOG_CONFIRM_TWITTER_LOGOUT:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.settings_dialog_logout_twitter)
                    .setCancelable(true)
                    .setTitle(R.string.settings_dialog_logout_twitter_title)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Cancelling leaves both the stored login and the cached flag
                                    // as they were.
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(R.string.settings_dialog_logout_twitter_logout,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    logoutTwitter();
                                }
                            });
            result = builder.create();
        }
            break;
        case DIALOG_CONFIRM_FACEBOOK_LOGOUT:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.settings_dialog_logout_facebook)
                    .setCancelable(true)
                    .setTitle(R.string.settings_dialog_logout_facebook_title)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(R.string.settings_dialog_logout_facebook_logout,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    logoutFacebook();
                                }
                            });
            result = builder.create();
        }
            break;

        default:
            result = super.onCreateDialog(id);
        }

        return result;
    }

    protected void doLogOutFacebook()
    {
        // showDialog keeps the dialog for each id, so onCreateDialog builds it only on first use.
        showDialog(DIALOG_CONFIRM_FACEBOOK_LOGOUT);
    }

    protected void doLogOutTwitter()
    {
        showDialog(DIALOG_CONFIRM_TWITTER_LOGOUT);
    }

    protected void logoutFacebook()
    {
        // The stored login is cleared before the flag is reset, so the relabeled button agrees
        // with what hasLogin reports on the next resume.
        FacebookActivity.clearLogin(this);
        mFacebookEnabled = false;
        updateButtons();
    }

    protected void logoutTwitter()
    {
        TwitterActivity.clearLogin(this);
        mTwitterEnabled = false;
        updateButtons();
    }

    protected void disableNotifications()
    {
        AirshipManager.disablePush();
        mNotificationEnabled = false;
        updateButtons();
    }

    /**
     * mFacebookEnabled is not changed here; the new state comes from FacebookActivity.hasLogin
     * when onResume runs after returning.
     */
    protected void loginFacebook()
    {
        Intent intent = new Intent(this, FacebookActivity.class);
        startActivity(intent);
    }

    protected void loginTwitter()
    {
        Intent intent = new Intent(this, TwitterActivity.class);
        startActivity(intent);
    }

    protected void enableNotifications()
    {
        // The flag is set to true right after enablePush without reading isPushEnabled back; the
        // next onResume reads it again.
        AirshipManager.enablePush();
        mNotificationEnabled = true;
        updateButtons();
    }

    protected void enableProgressive()
    {
        // The flag is set before saveProgressive, so the new value is the one written.
        mProgressiveEnabled = true;
        saveProgressive();
        updateButtons();
    }
    
    protected void disableProgressive()
    {
        mProgressiveEnabled = false;
        saveProgressive();
        updateButtons();
    }
    /**
     * Writes the flag under video_prefs_force_progressive in the private video_prefs file; commit
     * writes synchronously on the calling thread.
     */
    private void saveProgressive()
    {
        SharedPreferences userPrefs = getSharedPreferences("video_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userPrefs.edit();
        edit.putBoolean("video_prefs_force_progressive", mProgressiveEnabled);
        edit.commit();
    }
    
    /**
     * Reads the same key that saveProgressive writes; a missing key means off.
     */
    private boolean readProgressive()
    {
        SharedPreferences preferences = getSharedPreferences("video_prefs", Context.MODE_PRIVATE);
        return  preferences.getBoolean("video_prefs_force_progressive", false);
    }

    /**
     * Feed download callbacks from BaseActivity are ignored on this screen.
     */
    @Override
    protected void onFeedDownloadFailure(String url, int status) {}

    @Override
    protected void onFeedDownloadSuccess(String url, int status, String feed) {}
}
