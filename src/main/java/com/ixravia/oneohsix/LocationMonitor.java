/*
 * Stores the user's tracking choices and location bookkeeping in one private preferences file, and
 * sends the device location along with the registration data. Static helpers read and write that
 * file. An instance holds the location manager and a broadcast receiver registered at
 * construction; MainApplication creates and shares one such instance. sendLocationToBET() takes
 * the newer of the network and GPS last known fixes, then either sends it with the stored city
 * text or first requests a geocode download. The geocode result comes back as a
 * FeedDownloadService broadcast, which the receiver parses, saves and sends.
 * tryToSendLocationToBET adds a 20-minute throttle gated on the 106 nation flag.
 */
package com.ixravia.oneohsix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.ixravia.oneohsix.heatmap.GeoLocationFeed;
import com.ixravia.oneohsix.heatmap.RegisterActivity;

import java.net.URLEncoder;

public class LocationMonitor {
    private static final String TAG = "LocationService";

    /**
     * Threshold for re-geocoding: a new fix at least this far from the stored point triggers a
     * fresh lookup.
     */
    private static final float ONE_MILE_IN_METERS = 1609.0f; 

    private static final String LOCATION_PREFS = "locationprefs";
    private static final String LOCATION_LAST_UPDATE_TIME = "last_update";
    private static final String LOCATION_GEO_CODE_TEXT = "last_geo_code_text";
    private static final String LOCATION_GEO_CODE_LAT = "last_geo_code_lat";
    private static final String LOCATION_GEO_CODE_LON = "last_geo_code_lon";
    private static final String LOCATION_PREFS_CAN_TRACK_106_NATION = "can_track_106_nation";
    private static final String LOCATION_PREFS_CAN_TRACK_ADVERTISING = "can_track_advertising";
    /**
     * Holds the version code that was current when the user last confirmed, not a boolean.
     */
    private static final String LOCATION_PREFS_USER_HAS_CONFIRMED_VERSION_CODE = "has_confirmed_version_code";

    public static final String EXTRA_GET_LOCATION = "get_location";
    public static final String EXTRA_SEND_LOCATION_TO_BET = "send_location";

    /**
     * 1000 * 60 * 20 = 1,200,000 ms.
     */
    private static final long TIME_BETWEEN_SECRET_LOCATION_UPDATES_MS = 1000 * 60 * 20;    // 20 Minutes

    // user tracking settings
    public static final int TRACK_106_NATION = 1;

    public static final int TRACK_ADVERTISING = 2;

    private Context mContext;

    private LocationManager mLocationManager;

    /**
     * Set when a geocode download starts and cleared when its successful result is handled, so the
     * receiver ignores broadcasts it did not ask for.
     */
    private boolean mRequestingGeoLocation;

    /**
     * The fix being sent, kept so the receiver can store and send it when the geocode result
     * arrives later.
     */
    private Location mLocation;

    private FeedDownloadReceiver mFeedDownloadReceiver;

    /**
     * True if the user confirmed the current version of the app for tracking.
     * @param context
     * @return
     */
    public static boolean hasUserConfirmed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // -1 means never confirmed. Because this is compared with the installed version code,
            // an update that changes the code makes the check false until the user confirms again.
            int confirmedVersion = prefs.getInt(LOCATION_PREFS_USER_HAS_CONFIRMED_VERSION_CODE, -1);

            if (confirmedVersion == info.versionCode) 
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the user is treated as not confirmed.
            Log.w(TAG, "could not confirm version code", e);
        }

        return false;
    }

    /**
     * Confirms user tracking settings for this version of the app.
     * @param context
     * @param value
     */
    public static void setUserHasConfirmedSettings(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (value) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
                editor.putInt(LOCATION_PREFS_USER_HAS_CONFIRMED_VERSION_CODE, info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // On failure nothing is written, but the commit below still runs, leaving any
                // older confirmation in place.
                Log.w(TAG, "not storing confirmation", e);
            }
        } else {
            // Clearing the key makes hasUserConfirmed return false.
            editor.remove(LOCATION_PREFS_USER_HAS_CONFIRMED_VERSION_CODE);
        }
        editor.commit();
    }

    /**
     * Whether or not the user has allowed the location monitoring.
     * @param context
     * @param type
     * @return
     */
    public static boolean canTrackUser(Context context, int type) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        boolean canTrack = false;
        // Both flags default to false when never set; any other type throws
        // IllegalArgumentException.
        if (type == TRACK_106_NATION) 
            canTrack = prefs.getBoolean(LOCATION_PREFS_CAN_TRACK_106_NATION, false);
        else if (type == TRACK_ADVERTISING)
            canTrack = prefs.getBoolean(LOCATION_PREFS_CAN_TRACK_ADVERTISING, false);
        else 
            throw new IllegalArgumentException("location tracking type");
        return canTrack;
    }

    /**
     * Sets whether or not this location preference should be tracked.
     * @param context
     * @param type
     * @param track
     */
    public static void setUserTrackingPreference(Context context, int type, boolean track) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Same type check as canTrackUser; an unknown type throws before the commit, so nothing is
        // written.
        if (type == TRACK_106_NATION)
            editor.putBoolean(LOCATION_PREFS_CAN_TRACK_106_NATION, track);
        else if (type == TRACK_ADVERTISING)
            editor.putBoolean(LOCATION_PREFS_CAN_TRACK_ADVERTISING, track);
        else 
            throw new IllegalArgumentException("location tracking type");
        editor.commit();
    }

    /**
     * Time of the last secret location update.
     * @param context
     * @return
     */
    public static long getLastUpdateTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        // Returns 0 when never set, so the first check in shouldTryToSendUpdate passes whenever
        // tracking is allowed.
        return prefs.getLong(LOCATION_LAST_UPDATE_TIME, 0);
    }

    /**
     * Called to note that we just made a location update.
     * @param context
     */
    public static void setLastUpdateTimeToNow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LOCATION_LAST_UPDATE_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * True if we should try to send a location update.  Just checks 106 Nation value.
     * @param context
     */
    public static boolean shouldTryToSendUpdate(Context context) {
        // Only the 106 nation flag is checked here; the advertising flag plays no part.
        boolean send = false;
        if (canTrackUser(context, LocationMonitor.TRACK_106_NATION)) {
            long lastUpdate = getLastUpdateTime(context);
            long timeNow = System.currentTimeMillis();
            // The gap must be strictly more than 20 minutes. With a last update at 1,000,000 ms, a
            // call at 2,200,000 ms returns false and one at 2,200,001 ms returns true.
            if ( (timeNow - lastUpdate) > TIME_BETWEEN_SECRET_LOCATION_UPDATES_MS)
                send = true;
        }
        return send;
    }

    private static Location getStoredGeoLocation(Context context) {
        Location location = null;
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        // Only the latitude key is checked, because saveGeoLocation writes latitude and longitude
        // together.
        if (prefs.contains(LOCATION_GEO_CODE_LAT)) {
            // Coordinates are stored as integers in millionths of a degree, so 40712345 becomes
            // 40.712345.
            double lat = prefs.getInt(LOCATION_GEO_CODE_LAT, 0) / 1E6;
            double lon = prefs.getInt(LOCATION_GEO_CODE_LON, 0) / 1E6;
            location = new Location("stored");
            location.setLatitude(lat);
            location.setLongitude(lon);
        }
        return location;
    }

    private static boolean needToGetGeoCoding(Context context, Location location) {
        Location storedLocation = getStoredGeoLocation(context);
        if (storedLocation == null)
            return true;
        // Returns true when no point is stored or the distance is 1609 m or more; closer fixes
        // reuse the stored text.
        return (storedLocation.distanceTo(location) < ONE_MILE_IN_METERS) ? false : true;
    }

    /**
     * Saves the passed Geo location string to prefs storage.
     * @param context
     * @param geoLocation
     * @param location
     */
    public static void saveGeoLocation(Context context, String geoLocation, Location location) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOCATION_GEO_CODE_TEXT, geoLocation);
        if (location != null) {
            // Multiplying by 1E6 and casting truncates to six decimals; 180 degrees becomes
            // 180,000,000, well inside int range. With a null location, only the text is updated.
            editor.putInt(LOCATION_GEO_CODE_LAT, (int)(location.getLatitude()*1E6));
            editor.putInt(LOCATION_GEO_CODE_LON, (int)(location.getLongitude()*1E6));
        }
        editor.commit();
    }

    /**
     * Returns last geo-location for user, or "Unknown" if not determined.
     * @param context
     * @return
     */
    public String getSavedGeoLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE);
        // "Unknown" is the fallback when nothing was ever saved.
        return prefs.getString(LOCATION_GEO_CODE_TEXT, "Unknown");
    }

    public LocationMonitor(Context context) {
        mContext = context;
        // The receiver is registered at construction so it can catch geocode results for requests
        // started later.
        registerFeedDownloadReceiver();
    }

    /**
     * Only sends location if sufficient time has passed.
     */
    public void tryToSendLocationToBET() {
        if (shouldTryToSendUpdate(mContext)) 
            sendLocationToBET();
    }    

    /**
     * Gets location and tries to send to BET.
     */
    public void sendLocationToBET() {
        boolean success = true;
        if (mLocationManager == null)
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Stamped before the location is read, so even an attempt with no fix waits out the full
        // interval before tryToSendLocationToBET sends again.
        setLastUpdateTimeToNow(mContext);

        Location networkLocation = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
        Location gpsLocation = mLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        // When neither provider has a fix, a 0,0 location is used and geocoding is skipped.
        mLocation = pickMostRecent(networkLocation, gpsLocation);
        if (mLocation == null) {
            mLocation = new Location("BET");
            mLocation.setLatitude(0.0);
            mLocation.setLongitude(0.0);
            success = false;
        }

        // For a fix that is new or far from the stored point, sending waits until the receiver
        // gets the geocode result; otherwise it goes out now with the saved text.
        if (success && needToGetGeoCoding(mContext, mLocation)) {
            String url = ConfigFeed.getUrl(mContext, ConfigFeed.Feed.BET_HEATMAP_GEOLOCATION_URL);
            // The fix is appended as "?latlng=lat,lon&sensor=true" to the configured geolocation
            // URL.
            url += "?latlng=" + mLocation.getLatitude() + "," + mLocation.getLongitude() + "&sensor=true";
            FeedDownloadService.downloadFeed(mContext, url, 1);
            mRequestingGeoLocation = true;
        } else {
            sendLocationToBET(mLocation, getSavedGeoLocation(mContext));
        }
    }

    private void registerFeedDownloadReceiver() {
        mFeedDownloadReceiver = new FeedDownloadReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(FeedDownloadService.BCAST_INTENT);
        mContext.registerReceiver(mFeedDownloadReceiver, filter);
    }

    /**
     * Returns the non-null fix if only one exists and null if neither does. Otherwise it returns
     * the fix with the later time; equal times pick location2.
     */
    private Location pickMostRecent(Location location1, Location location2) {
        if (location1 == null && location2 != null)
            return location2;
        if (location2 == null && location1 != null)
            return location1;
        if (location1 == null && location2 == null)
            return null;

        if (location1.getTime() > location2.getTime())
            return location1;
        return location2;
    }

    /**
     * Returns the City, State for this location. If unknown, returns an empty
     * string or a user-ready string. Parse errors are logged and give an empty string.
     * @param context
     * @param jsonResult string in JSON format
     * @param unknownLocation -> return string if true and not known
     * @return
     */
    public static String parseGeoLocation(Context context, String jsonResult, boolean unknownLocation) {
        // Starts empty and never becomes null. It stays empty on a parse error, or when unknown
        // and unknownLocation is false.
        String cityState = "";
        try {
            GeoLocationFeed feed = new GeoLocationFeed(jsonResult);
            if (feed.isKnown())
                cityState = feed.getCityState();
            else if (unknownLocation)
                cityState = context.getString(R.string.register_unknown_location);
        } catch (Exception ex) {
            Log.e(TAG, "parse error", ex);
        }
        return cityState;
    }

    /**
     * Sends location to BET.
     * @param location
     * @param geoLocation
     */
    public void sendLocationToBET(Location location, String geoLocation) {
        RegisterActivity.Registration reg = RegisterActivity.readRegistrationValues(mContext);
        // The city text is URL-encoded into the registration before sending.
        reg.city = URLEncoder.encode(geoLocation);

        // Coordinates are truncated to three decimals: 40.71289 becomes 40712 and is sent as
        // "40.712".
        int lat = (int)(location.getLatitude()*1E3);
        int lon = (int)(location.getLongitude()*1E3);
        String slat = Double.toString(lat / 1E3);
        String slon = Double.toString(lon / 1E3);
        // If either truncated value is 0, both are sent as "NULL". This covers the 0,0 placeholder
        // used when no fix exists, and also a real value less than 0.001 degrees from zero.
        if (lat == 0 || lon == 0) {
            slat = "NULL";
            slon = "NULL";
        }    
        RegisterActivity.sendRegistration(mContext, slat, slon, reg);
    }

    private class FeedDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int status = bundle.getInt(FeedDownloadService.BCAST_EXTRA_STATUS);
                String url = bundle.getString(FeedDownloadService.BCAST_EXTRA_URL);
                String feed = bundle.getString(FeedDownloadService.BCAST_EXTRA_FEED);
                switch (status){
                // Any status other than STATUS_SUCCESS is logged and nothing is sent.
                case FeedDownloadService.STATUS_SUCCESS:
                    // Every download shares this broadcast, so the code requires both the pending
                    // flag and a URL prefix match; downloads of other URLs are ignored.
                    if (mRequestingGeoLocation && 
                            url.startsWith(ConfigFeed.getUrl(mContext, ConfigFeed.Feed.BET_HEATMAP_GEOLOCATION_URL))) {
                        // Cleared before parsing so a later broadcast for the same URL is not
                        // handled twice.
                        mRequestingGeoLocation = false;
                        // Passing false makes an unknown place give an empty string, in which case
                        // nothing is saved or sent.
                        String geolocation = parseGeoLocation(mContext, feed, false);
                        if (geolocation.length() > 0) {
                            saveGeoLocation(mContext, geolocation, mLocation);
                            sendLocationToBET(mLocation, geolocation);
                        } else {
                            Log.i(TAG, "geo-location unknown");
                        }
                    }
                    break;
                default:
                    Log.i(TAG, "geodownload failed. not sending location.");
                    break;
                }
            }
        }
    }
}
