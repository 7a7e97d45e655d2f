/*
 * Collects a user's name, phone, birth date and a reverse-geocoded city name before heatmap
 * tracking is turned on. onCreate reads the location extras and either starts a geocoding download
 * or shows a no-location dialog; the geocoding reply then fills the city label. A valid submit
 * stores the form in shared preferences, enables tracking and shows a wait dialog until an
 * insert-feed reply arrives or a 15-second fallback finishes the activity. Static helpers build
 * the registration URL, read stored values, check registration state and report activity at most
 * once every five minutes.
 */
package com.ixravia.oneohsix.heatmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravia.oneohsix.BaseActivity;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.LocationMonitor;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.MainApplication;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.Util;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

/**
 * Activity for user registration prior to heatmap tracking
 */
public class RegisterActivity extends BaseActivity {
	private static final String TAG = "RegisterActivity";
	private static final String PREFS_NAME = "RegistrationPrefs";
	private static final String PREF_REGISTER_FIRST_NAME = "first_name";
	private static final String PREF_REGISTER_LAST_NAME = "last_name";
	private static final String PREF_REGISTER_CITY = "city";
	private static final String PREF_REGISTER_PHONE = "phone";
	private static final String PREF_REGISTER_DAY = "day";
	private static final String PREF_REGISTER_MONTH = "month";
	private static final String PREF_REGISTER_YEAR = "year";
	/**
	 * Set only after the insert feed answers "OK" or "bad lat"; isRegistered reads it.
	 */
	private static final String PREF_IS_REGISTERED = "pref_is_registered";
	/**
	 * Epoch milliseconds of the last activity report sent by setUserAsActive; -1 when none has
	 * been stored.
	 */
	private static final String PREF_LAST_ACTIVE_UPDATE = "pref_last_active_pdate";
	public static final String EXTRA_LATITUDE_STRING = "latitude";
	public static final String EXTRA_LONGITUDE_STRING = "longitude";
	public static final String EXTRA_HIDE_LOCATION = "hide_location";
	private static final String GOOGLE_LOCATION_URL = null;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_ALL_FIELDS_REQUIRED = 2;
	private static final int DIALOG_WAIT = 3;
	private static final int DIALOG_NO_LOCATION = 4;
	private static final long MIN_TIME_BETWEEN_ACTIVE_UPDATES_MS = 5 * 60 * 1000; // 5 minutes

	private EditText mEditFirstName;
	private EditText mEditLastName;
	private DatePicker mPickBirthdate;
	private EditText mEditPhone;
	/**
	 * Coordinates stay as the strings from the intent extras and are pasted unchanged into the
	 * geocoding URL; a null mLat means no location.
	 */
	private String mLat;
	private String mLon;
	private Calendar mBirthDate;
	/**
	 * Makes onClickSubmit ignore further taps once a valid submit has started.
	 */
	private boolean mSentDownloadRequest;
	/**
	 * Posted once, after the first valid submit, and removed in onDestroy so it does not run after
	 * the activity is destroyed.
	 */
	private Runnable mFallBackRunnable;
	private TextView mTxtLocation;
	private ProgressBar mProgLocation;
	private boolean mHideLocation;
	/**
	 * Stops updateLocation from sending the geocoding download more than once per activity
	 * instance.
	 */
	private boolean mRequestedGeoCoding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_heatmap_register);

		// The birth date has to be settled before setupUI, which copies it into the date picker.
		setupBirthdate(savedInstanceState);

		Intent intent = getIntent();
		mLat = intent.getStringExtra(EXTRA_LATITUDE_STRING);
		mLon = intent.getStringExtra(EXTRA_LONGITUDE_STRING);
		mHideLocation = intent.getBooleanExtra(EXTRA_HIDE_LOCATION, false);

		setupUI();

		// by default our result is cancelled. On successful submit we set this to
		// RESULT_OK
		setResult(RESULT_CANCELED);

		// Only the latitude is checked; with no latitude the dialog shown here finishes the
		// activity when it is dismissed.
		if (mLat == null) {
			showDialog(DIALOG_NO_LOCATION);
		}
		else {
			updateLocation();
		}
	}

	/**
	 * An empty location label means no city is known yet, so the spinner replaces the label and
	 * the reverse-geocoding request is sent once; onFeedDownloadSuccess later fills the label
	 * through onLocationUpdated.
	 */
	private void updateLocation() {
		if (TextUtils.isEmpty(mTxtLocation.getText())) {
			mProgLocation.setVisibility(View.VISIBLE);
			mTxtLocation.setVisibility(View.GONE);
			
			if (!mRequestedGeoCoding) {
				String url = ConfigFeed.getUrl(this, "BETHeatMapGeolocationURL");
				// For lat "40.5" and lon "-73.25" this appends ?latlng=40.5,-73.25&sensor=true.
				url = url + "?latlng=" + mLat + "," + mLon + "&sensor=true";
				Log.d(TAG, "geolocation fetch  : " + url);
				FeedDownloadService.downloadFeed(this, url);
				mRequestedGeoCoding = true;
			}
		}
		else {
			mProgLocation.setVisibility(View.GONE);
			mTxtLocation.setVisibility(View.VISIBLE);
		}		
	}

	/**
	 * Restores the picker's year, month and day saved by onSaveInstanceState, where a year of -1
	 * means no saved value.
	 */
	private void setupBirthdate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			int year = savedInstanceState.getInt(PREF_REGISTER_YEAR, -1);
			if (year != -1) {
				int month = savedInstanceState.getInt(PREF_REGISTER_MONTH);
				int day = savedInstanceState.getInt(PREF_REGISTER_DAY);

				mBirthDate = Calendar.getInstance();
				mBirthDate.set(year, month, day);
			}
		}

		if (mBirthDate == null) {
			// default to 2/1/1980 (Calendar months are zero-based)
			mBirthDate = Calendar.getInstance();
			mBirthDate.set(1980, 1, 1);
		}
	}

	private void setupUI() {
		mEditFirstName = (EditText) findViewById(R.id.register_edit_first_name);
		mEditLastName = (EditText) findViewById(R.id.register_edit_last_name);
		mPickBirthdate = (DatePicker) findViewById(R.id.register_date_birthdate);
		mEditPhone = (EditText) findViewById(R.id.register_edit_phone);
		mTxtLocation = (TextView) findViewById(R.id.register_txt_location);
		mProgLocation = (ProgressBar) findViewById(R.id.register_prog_location);
		
		// Hiding removes only the location row; onCreate still calls updateLocation, so geocoding
		// and the city value proceed as usual.
		if (mHideLocation) {
			View layoutLocation = findViewById(R.id.register_layout_location);
			layoutLocation.setVisibility(View.GONE);
		}

		int year = mBirthDate.get(Calendar.YEAR);
		int month = mBirthDate.get(Calendar.MONTH);
		int date = mBirthDate.get(Calendar.DAY_OF_MONTH);

		// DatePicker months are zero-based like Calendar months, so the month passes through
		// unchanged.
		mPickBirthdate.updateDate(year, month, date);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The date is taken from the picker, not from mBirthDate, so a date the user changed
		// survives recreation and setupBirthdate restores it.
		int year = mPickBirthdate.getYear();
		int month = mPickBirthdate.getMonth();
		int day = mPickBirthdate.getDayOfMonth();

		outState.putInt(PREF_REGISTER_YEAR, year);
		outState.putInt(PREF_REGISTER_MONTH, month);
		outState.putInt(PREF_REGISTER_DAY, day);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mFallBackRunnable != null) {
			getHandler().removeCallbacks(mFallBackRunnable);
		}

		// The wait dialog is dismissed only when the activity is finishing.
		if (isFinishing()) {
			try {
				dismissDialog(DIALOG_WAIT);
			}
			catch (IllegalArgumentException e) {
				// just ignore if the dialog isn't showing
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The error and no-location dialogs finish the activity on OK or on cancel, leaving the
		// result as RESULT_CANCELED; the missing-fields dialog only closes itself.
		switch (id) {
		case DIALOG_ERROR: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.register_error_message);
			builder.setTitle(R.string.register_error_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RegisterActivity.this.finish();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					RegisterActivity.this.finish();
				}
			});

			dialog = builder.create();
		}
		break;
		case DIALOG_ALL_FIELDS_REQUIRED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.register_missing_fields_message);
			builder.setTitle(R.string.register_missing_fields_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
		}
		break;
		case DIALOG_NO_LOCATION: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.register_missing_location_message);
			builder.setTitle(R.string.register_missing_location_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RegisterActivity.this.finish();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					RegisterActivity.this.finish();
				}
			});

			dialog = builder.create();
		}
		break;
		case DIALOG_WAIT:
			// The wait dialog's message is set in onPrepareDialog, which runs each time the dialog
			// is shown.
			ProgressDialog pdlg = new ProgressDialog(this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = pdlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_WAIT: {
			ProgressDialog progDialog = (ProgressDialog) dialog;
			String msg = getResources().getString(R.string.please_wait);
			progDialog.setMessage(msg);
		}
		break;
		}
	}

	/**
	 * Reads the form and URL-encodes the text fields so they can be appended to query strings. The
	 * city comes from the geocoded label, so it may be empty. If first name, last name or phone is
	 * empty, the missing-fields dialog is shown instead.
	 */
	public void onClickSubmit(View view) {
		if (!mSentDownloadRequest) {
		Registration reg = new Registration();
		reg.year = mPickBirthdate.getYear();
		reg.month = mPickBirthdate.getMonth();
		reg.day = mPickBirthdate.getDayOfMonth();
		reg.firstName = URLEncoder.encode(mEditFirstName.getText().toString());
		reg.lastName = URLEncoder.encode(mEditLastName.getText().toString());
		reg.phone = URLEncoder.encode(mEditPhone.getText().toString());
		reg.city = URLEncoder.encode(mTxtLocation.getText().toString());

		if (validate(reg)) {

			saveRegistrationValues(this, reg);
			MainApplication app = (MainApplication) getApplication();
			LocationMonitor.setUserTrackingPreference(this, LocationMonitor.TRACK_106_NATION, true);
			app.getLocationMonitor().sendLocationToBET();
			
			// Set only after a valid form, so a rejected attempt can simply be submitted again.
			mSentDownloadRequest = true;

			showDialog(DIALOG_WAIT);
			// If no insert reply arrives within 15000 ms, the activity finishes with RESULT_OK
			// anyway; this path does not call setIsRegistered.
			if (mFallBackRunnable == null) {
				mFallBackRunnable = new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
						RegisterActivity.this.finish();
					}
				};
				getHandler().postDelayed(mFallBackRunnable, 15000);
			}
		}
		else {
			showDialog(DIALOG_ALL_FIELDS_REQUIRED);
		}
		}
	}

		/**
		 * Builds the insert URL from the already encoded registration strings, the raw lat and lon
		 * strings, the birthday from getBirthday and the user id. A registration with year 0 sends
		 * birth=NULL. The download runs on the application context with 60000 passed to the
		 * download service.
		 */
		public static void sendRegistration(Context context, String lat, String lon, Registration reg) {
			String url = ConfigFeed.getUrl(context, "BETHeatMapInsertURL");
			url += "?phone=" + reg.phone
				+ "&lat=" + lat
				+ "&long=" + lon
				+ "&first=" + reg.firstName
				+ "&last=" + reg.lastName
				+ "&birth=" + reg.getBirthday()
				+ "&city=" + reg.city
				+ "&udid=" + Util.getUserId(context);

			Log.v(TAG, "sending registration: " + url);
			FeedDownloadService.downloadFeed(context.getApplicationContext(), url, 60000L);
		}

	/**
	 * Stores the strings still URL-encoded, so readRegistrationValues returns them in the form
	 * sendRegistration appends to its URL.
	 */
	private static void saveRegistrationValues(Context context, Registration registration) {
		// persist the values
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_REGISTER_CITY, registration.city);
		editor.putString(PREF_REGISTER_FIRST_NAME, registration.firstName);
		editor.putString(PREF_REGISTER_LAST_NAME, registration.lastName);
		editor.putString(PREF_REGISTER_PHONE, registration.phone);
		editor.putInt(PREF_REGISTER_YEAR, registration.year);
		editor.putInt(PREF_REGISTER_MONTH, registration.month);
		editor.putInt(PREF_REGISTER_DAY, registration.day);
		editor.commit();
	}
	
	/**
	 * Missing strings default to "NULL" and missing ints to 0, and a year of 0 makes getBirthday
	 * return "NULL" as well.
	 */
	public static Registration readRegistrationValues(Context context) {
		Registration reg = new Registration();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		reg.city = settings.getString(PREF_REGISTER_CITY, Registration.NULL);
		reg.firstName = settings.getString(PREF_REGISTER_FIRST_NAME, Registration.NULL);
		reg.lastName = settings.getString(PREF_REGISTER_LAST_NAME, Registration.NULL);
		reg.phone = settings.getString(PREF_REGISTER_PHONE, Registration.NULL);
		reg.year = settings.getInt(PREF_REGISTER_YEAR, 0);
		reg.month = settings.getInt(PREF_REGISTER_MONTH, 0);
		reg.day = settings.getInt(PREF_REGISTER_DAY, 0);
		
		return reg;
	}

	/**
	 * City and birth date are not checked. The values are already encoded, so an empty field stays
	 * empty, while a field of only spaces becomes plus signs and passes.
	 */
	private boolean validate(Registration registration) {
		return !TextUtils.isEmpty(registration.firstName)
				&& !TextUtils.isEmpty(registration.lastName)
				&& !TextUtils.isEmpty(registration.phone);
	}

	/**
	 * Tells replies apart by URL prefix against the configured geolocation and insert URLs. A
	 * geocoding reply updates the label even when parsing yields null, but only a non-null name is
	 * saved. An insert reply of "OK" or "bad lat" records registration and finishes with
	 * RESULT_OK; any other body shows the error dialog. The wait dialog is dismissed after every
	 * reply.
	 */
	@Override
	protected void onFeedDownloadSuccess(String url, int status, String feed) {
		if (url.startsWith(ConfigFeed.getUrl(this, "BETHeatMapGeolocationURL"))) {
			String locationName = LocationMonitor.parseGeoLocation(this, feed, false);
			if (locationName != null) {
				LocationMonitor.saveGeoLocation(this, locationName, null);
			}
			
			onLocationUpdated(locationName);
		} else if (url.startsWith(ConfigFeed.getUrl(this, "BETHeatMapInsertURL"))) {
			// We either succeeded or failed, dismiss the the dialog and move on
			if (feed.equals("OK")) {
				setResult(RESULT_OK);
				setIsRegistered(this, true);
				finish();
			}
			else if (feed.equals("bad lat")) {
				setResult(RESULT_OK);
				setIsRegistered(this, true);
				finish();
			}
			else {
				showDialog(DIALOG_ERROR);
			}
		}
		tryDismissDialog(DIALOG_WAIT);

	}

	private void onLocationUpdated(String locationName) {
		mTxtLocation.setText(locationName);
		mTxtLocation.setVisibility(View.VISIBLE);
		mProgLocation.setVisibility(View.GONE);
	}

	@Override
	protected void onFeedDownloadFailure(String url, int status) {
		tryDismissDialog(DIALOG_WAIT);
		showDialog(DIALOG_ERROR);
	}
	
	private static void setIsRegistered(Context context, boolean isRegistered) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		if (isRegistered) {
			editor.putBoolean(PREF_IS_REGISTERED, true);
		}
		else {
			editor.putBoolean(PREF_IS_REGISTERED, false);
		}
		
		editor.commit();
	}

	/**
	 * Returns false until an insert reply has been accepted on this device.
	 */
	public static boolean isRegistered(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return settings.getBoolean(PREF_IS_REGISTERED, false);
	}
	
	/**
	 * This sets a timestamp indicating there was activity in the background.
	 * The activity is really only recorded if the user has already registered
	 * to enable tracking.
	 * @param context
	 */
	public static void setUserAsActive(Context context) {
		if (LocationMonitor.canTrackUser(context, LocationMonitor.TRACK_106_NATION)) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			long lastUpdate = settings.getLong(PREF_LAST_ACTIVE_UPDATE, -1);
			boolean needsUpdate = true;
			// Sends at most one update per five-minute window: with a last report at time T, any
			// call before T + 300000 ms is skipped, and -1 means no report has been stored yet.
			if (lastUpdate != -1) {
				long now = new Date().getTime();

				if (now - lastUpdate < MIN_TIME_BETWEEN_ACTIVE_UPDATES_MS) {
					needsUpdate = false;					
				}
			}

			if (needsUpdate) {
				String url = ConfigFeed.getUrl(context, "BETHeatMapUpdateURL")
						+ "?udid=" + Util.getUserId(context);					

				Log.d(TAG, "sending active user: " + url);
				FeedDownloadService.downloadFeed(context, url);
				// The timestamp is written right after the download is requested, not when it
				// succeeds, so a failed send still blocks the next five minutes.
				settings.edit().putLong(PREF_LAST_ACTIVE_UPDATE, new Date().getTime()).commit();
			}
		}
	}

	/**
	 * Holds the form values. Strings start as the literal "NULL", which is what gets stored and
	 * sent when a value is unset; year, month and day are DatePicker values with a zero-based
	 * month.
	 */
	public static class Registration {
		public static final String NULL = "NULL";

		String firstName = NULL;
		String lastName = NULL;
		public String city = NULL;
		String phone = NULL;
		int year;
		int month;
		int day;

		public String getBirthday() {
			String ret = NULL;

			// Year 0 means no birthday. month is the DatePicker's 0-based month, sent as the
			// calendar month. Month and day are zero-padded, so year 1990, month 2 (March), day 7
			// gives "1990-03-07" followed by the fixed suffix.
			if (year != 0) {
				String y = Integer.toString(year);
					String m = Integer.toString(month + 1);
					String d = Integer.toString(day);
					if (m.length() == 1) {
						m = "0" + m;
					}

					if (d.length() == 1) {
						d = "0" + d;						
					}

					ret = y + "-" + m + "-" + d
						+ "'T'12:00";
			}

			return ret;
		}
	}
}
