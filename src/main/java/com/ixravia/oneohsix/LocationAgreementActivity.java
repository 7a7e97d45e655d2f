/*
 * Lets the user opt in or out of two kinds of location tracking with two checkboxes, and stores
 * the choice through LocationMonitor. Each box gets its starting state from three sources, in
 * rising priority: the field defaults (checked), the stored preferences when opened from settings,
 * and the saved instance state after a restart. Unchecking either box shows a non-cancelable
 * dialog whose cancel button re-checks it. Nothing is stored until onClickBtnConfirm. That method
 * writes both flags, marks the settings confirmed for this app version, optionally forwards to the
 * home and/or heatmap screen, and finishes with RESULT_OK.
 */
package com.ixravia.oneohsix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixravia.oneohsix.heatmap.HeatMapActivity;
import com.ixravia.oneohsix.home.HomeActivity;

public class LocationAgreementActivity extends Activity {
	private static final String SAVED_CHECKED_ADV = "106_adv";
	private static final String SAVED_CHECKED_106_NATION = "106_nation";

	/**
	 * These intent extras are read once in onCreate; each defaults to false when absent.
	 */
	public static final String EXTRA_FORWARD_TO_HEATMAP = "extra_forward_to_heatmap";
	public static final String EXTRA_FORWARD_TO_HOME = "extra_forward_to_home";
	public static final String EXTRA_FROM_SETTINGS = "extra_from_settings";

	private static final int DIALOG_UNCHECKED_106_NATION = 1;
	private static final int DIALOG_UNCHECKED_ADVERTISING = 2;

	private boolean mForwardToHeatmap;
	private boolean mForwardToHome;
	private boolean mFromSettingsScreen;

	private CheckBox mCheckbox106;
	private CheckBox mCheckBoxAdvertising;

	/**
	 * Both start checked, which is what a first-time user sees unless a later step in onCreate
	 * overrides them.
	 */
	boolean mLocationIsChecked = true;
	boolean mAdvIsChecked = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_agreement);

		Intent it = getIntent();
		if (it != null) {
			mForwardToHeatmap = it.getBooleanExtra(
					EXTRA_FORWARD_TO_HEATMAP, false);
			mForwardToHome = it.getBooleanExtra(EXTRA_FORWARD_TO_HOME, false);
			mFromSettingsScreen = it.getBooleanExtra(
					EXTRA_FROM_SETTINGS, false);
		}
		// The stored preferences are shown only when opened from settings; otherwise the checked
		// defaults stand.
		if (mFromSettingsScreen) {
			mLocationIsChecked = LocationMonitor.canTrackUser(this,
					LocationMonitor.TRACK_106_NATION);
			mAdvIsChecked = LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_ADVERTISING);
		}

		// Read after the stored preferences so that an unconfirmed change survives rotation.
		if (savedInstanceState != null) {
			mLocationIsChecked = savedInstanceState.getBoolean(
					SAVED_CHECKED_106_NATION, mLocationIsChecked);
			mAdvIsChecked = savedInstanceState.getBoolean(SAVED_CHECKED_ADV,
					mAdvIsChecked);
		}

		mCheckbox106 = (CheckBox) findViewById(R.id.location_chk_106_nation);
		// Set before the listener is attached so the initial value does not trigger the warning
		// dialog.
		mCheckbox106.setChecked(mLocationIsChecked);
		mCheckbox106
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Mirrors the box into the field so onSaveInstanceState stores the latest
						// value.
						mLocationIsChecked = isChecked;
						if (isChecked == false) {
							// showDialog builds the dialog through onCreateDialog the first time
							// and reuses it for this id afterwards.
							showDialog(DIALOG_UNCHECKED_106_NATION);
						}
					}
				});

		mCheckBoxAdvertising = (CheckBox) findViewById(R.id.location_chk_advertising);
		mCheckBoxAdvertising.setChecked(mAdvIsChecked);
		mCheckBoxAdvertising
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mAdvIsChecked = isChecked;
						if (isChecked == false) {
							showDialog(DIALOG_UNCHECKED_ADVERTISING);
						}
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_CHECKED_106_NATION, mLocationIsChecked);
		outState.putBoolean(SAVED_CHECKED_ADV, mAdvIsChecked);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_UNCHECKED_106_NATION:
			builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must pick one of the two buttons.
			builder.setCancelable(false);
			builder.setMessage(R.string.track_location_annoy_user_one);

			// Confirm leaves the box unchecked.
			builder.setPositiveButton(R.string.track_location_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(R.string.track_location_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Re-checking fires the listener with true, which updates the field
							// and shows no dialog.
							mCheckbox106.setChecked(true);
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_UNCHECKED_ADVERTISING:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(R.string.track_location_annoy_user_two);

			builder.setPositiveButton(R.string.track_location_confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(R.string.track_location_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCheckBoxAdvertising.setChecked(true);
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		default:
			// Unknown ids fall back to the platform's handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window window = getWindow();
		// Asks for a 32-bit RGBA window format.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	public void onClickBtnConfirm(View view) {
		// Reads the boxes directly rather than relying on the mirrored fields.
		mLocationIsChecked = mCheckbox106.isChecked();
		LocationMonitor.setUserTrackingPreference(this, LocationMonitor.TRACK_106_NATION,
				mLocationIsChecked);
		mAdvIsChecked = mCheckBoxAdvertising.isChecked();
		LocationMonitor.setUserTrackingPreference(this, LocationMonitor.TRACK_ADVERTISING,
				mAdvIsChecked);
		// Records the current version code, so LocationMonitor.hasUserConfirmed returns true until
		// the app's version code changes.
		LocationMonitor.setUserHasConfirmedSettings(this, true);

		// Both forwards run when both extras are true; with neither, the activity just finishes.
		if (mForwardToHome) {
			Intent home = new Intent(this, HomeActivity.class);
			home.putExtra(HomeActivity.EXTRA_DONT_ANNOY_USER, true);
			startActivity(home);
		}
		if (mForwardToHeatmap) {
			Intent heatMapIt = new Intent(this, HeatMapActivity.class);
			startActivity(heatMapIt);
		}
		// Tells a caller that started this activity for a result that the settings were confirmed.
		setResult(RESULT_OK);
		finish();
	}
}
