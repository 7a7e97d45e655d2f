/*
 * Shows a map activity that fills its map from two sources and tracks the user's position for
 * registration. An overview feed is fetched through FeedDownloadService and comes back as a
 * broadcast to FeedDownloadReceiver; it is parsed into OverviewPoint records whose user counts are
 * summed into the header count. Each time HeatMapView asks for a viewport through
 * requestNewPoints, a RequestPointsTask fetches points over HTTP, and only the newest task's
 * result is applied. The position comes from LocationManager until a fix better than 100 m
 * arrives, and it is kept in mLastKnownLat/Lon across recreation. Register, location-agreement and
 * settings screens report back through request codes in onActivityResult.
 */
package com.ixravia.oneohsix.heatmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravia.oneohsix.Analytics;
import com.ixravia.oneohsix.ConfigFeed;
import com.ixravia.oneohsix.FeedDownloadService;
import com.ixravia.oneohsix.LocationAgreementActivity;
import com.ixravia.oneohsix.LocationMonitor;
import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.omniture.AppMeasurement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HeatMapActivity extends MapActivity implements HeatMapView.HeatMapListener {
	protected static final String TAG = "HeatMapActivity";
	/**
	 * Ids for managed dialogs, built once each in onCreateDialog.
	 */
	private static final int DIALOG_GET_ON_MAP = 1;
	private static final int DIALOG_REGISTER_OK = 2;
    private static final int DIALOG_ALREADY_REGISTERED = 3;
	private static final int DIALOG_NO_LOCATION_SERVICES = 4;
    private static final String SAVED_LAT = "saved_lat";
    private static final String SAVED_LON = "saved_lon";
    private static final String SAVED_ON_MAP_COUNT = "saved_on_map_count";
	private HeatMapView mMapView;
	private ViewGroup mGetCallView;
	private ViewGroup mWaitView;
	private View mHeader;
	private TextView mCount;
	/**
	 * Number of times a failed point request for the same bounds is re-issued before giving up.
	 */
	protected static final int MAX_NUM_POINTS_REQUEST_RETRIES = 3;
	private int mRequestPointsRetryCount = 0;
	/**
	 * Cap on entries read from one point response; skipped entries count towards it.
	 */
	public static final int MAX_POINTS = 500;

	/**
	 * Integer.MAX_VALUE marks "no location yet"; every check compares the double against this
	 * value rather than using a separate flag.
	 */
	public double mLastKnownLat = Integer.MAX_VALUE;
	public double mLastKnownLon = Integer.MAX_VALUE;
	private static final int REQ_REGISTER = 1;
	private static final int REQ_LOCATION_SERVICES = 2;
	private static final int REQ_CODE_LOCATION_AGREEMENT_TO_LOCATE = 3;
	private static final int REQ_CODE_LOCATION_AGREEMENT_TO_REGISTER = 4;
    private LocationManager locationManager;
    private HeatMapLocationListener mLocationListener;
    private Toast mNoGpsToast;
    private FeedDownloadReceiver mFeedDownloadReceiver;
    /**
     * Widened bounds of the pending or last finished point request; identical bounds reuse it
     * instead of fetching again.
     */
    private PointRequest mLastPointRequest;
    /**
     * Most recently started task; results from older tasks are dropped in onPostExecute.
     */
    private RequestPointsTask mTask;
	private int mOnMapCount;
	/**
	 * Set on the first onRestart and never cleared, so from then on onResume skips the delayed
	 * auto-locate.
	 */
	private boolean mIsRestart = false;
    private String mOverviewUrl;
	/**
	 * Two minutes in milliseconds.
	 */
	private static final long OVERVIEW_POINTS_FEED_CACHE_LIFETIME = 2 * 60 * 1000;
	private AppMeasurement mOmnitureAppMeasurement;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_heatmap);
		// The receiver is registered before getOverviewPoints starts the download, so the result
		// broadcast has a listener.
		registerFeedDownloadReceiver();

		setupUI();
		getOverviewPoints();

		if(savedInstanceState != null){
			mLastKnownLat = savedInstanceState.getDouble(SAVED_LAT, Integer.MAX_VALUE);
			mLastKnownLon = savedInstanceState.getDouble(SAVED_LON, Integer.MAX_VALUE);
			mOnMapCount = savedInstanceState.getInt(SAVED_ON_MAP_COUNT, 0);
		}

		// The listener and manager are created only when no location is known; otherwise both stay
		// null, and checkIfLocationServiceIsEnabled treats a null manager as enabled.
		if(mLastKnownLat == Integer.MAX_VALUE){
			mLocationListener = new HeatMapLocationListener(this);
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		startLocationUpdates();
	}

	private void startLocationUpdates() {
		// With no location, updates start only if tracking is allowed; with a saved location the
		// pin is placed at once.
		if(mLastKnownLat == Integer.MAX_VALUE){
			if(LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION)){
				requestLocationUpdates();
			}
		} else {
			updateUserPinLocation();
		}
	}

	private void requestLocationUpdates() {
		// The network provider is preferred over GPS; zero minimum time and distance deliver every
		// update, and nothing is requested when neither provider is enabled.
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);    			        	
		} else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mIsRestart = true;
		// Updates stopped in onStop run again until a fix better than 100 m arrives.
		if (mLocationListener != null && LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION)) {
			requestLocationUpdates();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Updates stop while the activity is not visible; onRestart resumes them if the listener
		// still exists.
		if (locationManager != null && mLocationListener != null) {
			locationManager.removeUpdates(mLocationListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mOmnitureAppMeasurement = Analytics.initOmniture(getApplication(),mOmnitureAppMeasurement,"HeatMapActivity","");
		Analytics.sendAnalyticsPageView(mOmnitureAppMeasurement, Analytics.getPageName(getClass()));
		RegisterActivity.setUserAsActive(this);
		if(RegisterActivity.isRegistered(this)){
			showWaitingFooter();
		} else {
			showGetOnFooter();
		}
		// Zero is left undisplayed, so the layout's text remains until a count is known.
		if(mOnMapCount != 0){
			mCount.setText(Integer.toString(mOnMapCount));
		}
		if(mMapView != null && mMapView.isUserLocationSet()){
			hideLocatingUser();
		}

		// Auto-locates 1.5 s after resume without the no-services dialog, only before any restart.
		if(!mIsRestart){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					doStartLocating(false);
				}
				
			}, 1500);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble(SAVED_LAT, mLastKnownLat);
		outState.putDouble(SAVED_LON, mLastKnownLon);
		outState.putInt(SAVED_ON_MAP_COUNT, mOnMapCount);
	}

	private boolean checkIfLocationServiceIsEnabled(){
		// A null manager means a location was already restored at creation, so services are
		// reported as enabled.
		return (locationManager == null) ?  true :
			locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			|| locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void setupUI() {

		mMapView = (HeatMapView) findViewById(R.id.heatmap_map);

		mGetCallView = (ViewGroup) findViewById(R.id.heatmap_footer_right_getcall);
		mWaitView = (ViewGroup) findViewById(R.id.heatmap_footer_right_waitcall);
		mCount = (TextView) findViewById(R.id.heatmap_txt_count);
		mHeader = findViewById(R.id.heatmap_header);
		mHeader.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mMapView.resetMap();
			}});
		// Default footer; onResume switches to the waiting footer for registered users.
		showGetOnFooter();
		mMapView.setListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterFeedDownloadReceiver();
		if(locationManager != null && mLocationListener != null){
			locationManager.removeUpdates(mLocationListener);
		}
	}


	/**
	 * Each request code resumes the flow that launched the child screen; for REQ_LOCATION_SERVICES
	 * the providers are re-checked whatever the result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQ_REGISTER:
			if(resultCode == RESULT_OK) {
				showDialog(DIALOG_REGISTER_OK);
			}
			break;
		case REQ_LOCATION_SERVICES:
			doStartLocating(false);
			break;
		case REQ_CODE_LOCATION_AGREEMENT_TO_LOCATE:
			if(LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION)){
				doStartLocating(true);
			}
			break;
		case REQ_CODE_LOCATION_AGREEMENT_TO_REGISTER:
			if(LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION)){
				if(checkIfLocationServiceIsEnabled()){
					doRegister();
				} else {
					showDialog(DIALOG_NO_LOCATION_SERVICES);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data); break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		switch(id){
		case DIALOG_ALREADY_REGISTERED:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.heatmap_already_registered_title);
			builder.setMessage(R.string.heatmap_already_registered_message);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.heatmap_dialog_register_confirm_btn_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			dialog = builder.create();
			break;
        case DIALOG_NO_LOCATION_SERVICES:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.heatmap_no_location_title);
            builder.setMessage(R.string.heatmap_no_location_message);
            builder.setPositiveButton(R.string.heatmap_no_location_close, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }});

            Intent settingCheck = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> resolvedInfo = packageManager.queryIntentActivities(settingCheck, PackageManager.MATCH_DEFAULT_ONLY);
            // The settings button is added only when some activity can handle the
            // location-settings intent.
            if(resolvedInfo.size() != 0){
                builder.setNegativeButton(R.string.heatmap_no_location_change_settings, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLocationSettingsIntent();
                        dialog.dismiss();
                    }});
            }
            dialog = builder.create();
            break;
		case DIALOG_GET_ON_MAP:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.heatmap_dialog_get_on_map_title);
			builder.setMessage(R.string.heatmap_dialog_get_on_map_message);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.heatmap_dialog_get_on_map_btn_register, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Without tracking permission the agreement screen runs first, and
					// registration continues in onActivityResult under
					// REQ_CODE_LOCATION_AGREEMENT_TO_REGISTER.
					if(!LocationMonitor.canTrackUser(HeatMapActivity.this, LocationMonitor.TRACK_106_NATION)){
						Intent intent = new Intent(HeatMapActivity.this, LocationAgreementActivity.class);
						startActivityForResult(intent, REQ_CODE_LOCATION_AGREEMENT_TO_REGISTER);
					} else {
						if(checkIfLocationServiceIsEnabled()){
							doRegister();
						} else {
							showDialog(DIALOG_NO_LOCATION_SERVICES);
						}
					}
					dialog.dismiss();
				}});
			builder.setNegativeButton(R.string.heatmap_dialog_get_on_map_btn_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			dialog = builder.create();
			break;
		case DIALOG_REGISTER_OK:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.heatmap_dialog_register_confirm_title);
			builder.setMessage(R.string.heatmap_dialog_register_confirm_message);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.heatmap_dialog_register_confirm_btn_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			dialog = builder.create();
			break;
		default: dialog = super.onCreateDialog(id); break;
		}
		return dialog;
	}

    private void startLocationSettingsIntent(){
        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationSettingsIntent, REQ_LOCATION_SERVICES);
    }

	/**
	 * Later extras overwrite earlier ones: the "0.0" defaults with a hidden location are replaced
	 * by the map center when zoomed in, and both are replaced by a known location. A center of
	 * latitudeE6 40500000 becomes "40.5".
	 */
	protected void doRegister() {
		Intent intent = new Intent(this, RegisterActivity.class);
		GeoPoint locationCenter = mMapView.getMapCenter();
		intent.putExtra(RegisterActivity.EXTRA_LATITUDE_STRING, "0.0");
		intent.putExtra(RegisterActivity.EXTRA_LONGITUDE_STRING, "0.0");
		intent.putExtra(RegisterActivity.EXTRA_HIDE_LOCATION, true);
		if(mMapView.isZoomedIn()){
			intent.putExtra(RegisterActivity.EXTRA_LATITUDE_STRING, Double.toString(locationCenter.getLatitudeE6() / 1e6));
			intent.putExtra(RegisterActivity.EXTRA_LONGITUDE_STRING, Double.toString(locationCenter.getLongitudeE6() / 1e6));
			intent.putExtra(RegisterActivity.EXTRA_HIDE_LOCATION, false);
		}
		if(mLastKnownLon != Integer.MAX_VALUE){
			intent.putExtra(RegisterActivity.EXTRA_LATITUDE_STRING, Double.toString(mLastKnownLat));
			intent.putExtra(RegisterActivity.EXTRA_LONGITUDE_STRING, Double.toString(mLastKnownLon));
			intent.putExtra(RegisterActivity.EXTRA_HIDE_LOCATION, false);
		}
		startActivityForResult(intent, REQ_REGISTER);
	}

	private void showGetOnFooter() {
		mGetCallView.setVisibility(View.VISIBLE);
		mWaitView.setVisibility(View.INVISIBLE);
	}

	private void showWaitingFooter() {
		mGetCallView.setVisibility(View.INVISIBLE);
		mWaitView.setVisibility(View.VISIBLE);
		// The glow fades from transparent to opaque over 2 s and back, repeating until another
		// animation or view change stops it.
		View glow = mWaitView.findViewById(R.id.heatmap_btn_getcall_overlay);
		AlphaAnimation fadeGlowAnimation = new AlphaAnimation(0, 1);
		fadeGlowAnimation.setDuration(2000);
		fadeGlowAnimation.setRepeatMode(Animation.REVERSE);
		fadeGlowAnimation.setRepeatCount(Animation.INFINITE);
		glow.startAnimation(fadeGlowAnimation);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	public void onClickLocateButton(View v) {
		if(LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION)){
			doStartLocating(true);
		} else {
			Intent intent = new Intent(this, LocationAgreementActivity.class);
			startActivityForResult(intent, REQ_CODE_LOCATION_AGREEMENT_TO_LOCATE);
		}
	}

    /**
     * With services on, an existing pin is centred, otherwise updates start; with services off,
     * the dialog appears only when asked. The locating overlay is then shown or hidden to match.
     */
    private void doStartLocating(boolean showNoLocationServicesDialog){
        if(checkIfLocationServiceIsEnabled()){
            if(mMapView.isUserLocationSet()){
                mMapView.centerOnUser(true);
            } else {
                startLocationUpdates();
            }
        } else if(showNoLocationServicesDialog) {
            showDialog(DIALOG_NO_LOCATION_SERVICES);
        }
        displayLocatingUser();
    }

    private void displayLocatingUser() {
		View overlay = findViewById(R.id.heatmap_locating_user);
		// The overlay stays visible only while tracking is allowed and the map has no user
		// location.
		if(LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION) && mMapView != null && !mMapView.isUserLocationSet()){
			overlay.setVisibility(View.VISIBLE);
		} else {
			overlay.setVisibility(View.GONE);
		}
	}


	private void hideLocatingUser() {
		View overlay = findViewById(R.id.heatmap_locating_user);
		overlay.setVisibility(View.GONE);
	}

	public void onClickBtnGetCall(View v) {
		showDialog(DIALOG_GET_ON_MAP);
	}

	public void onClickBtnWaitCall(View v){
		showDialog(DIALOG_ALREADY_REGISTERED);
	}

    private void getOverviewPoints() {
        // The result does not return here; it arrives as a broadcast handled by
        // FeedDownloadReceiver, matched by this URL.
        mOverviewUrl = ConfigFeed.getUrl(this, "BETHeatMapOverviewURL");
        FeedDownloadService.downloadFeed(this, mOverviewUrl, OVERVIEW_POINTS_FEED_CACHE_LIFETIME);
    }

	@Override
	public void requestNewPoints(int lat1, int lat2, int lon1, int lon2) {
        double maxLat = Math.max(lat1, lat2);
        double minLat = Math.min(lat1, lat2);
        double maxLon = Math.max(lon1, lon2);
        double minLon = Math.min(lon1, lon2);
		maxLat = maxLat / 1e6;
        minLat = minLat / 1e6;
        maxLon = maxLon / 1e6;
        minLon = minLon / 1e6;

        // Widen the search window a little
        maxLat = Math.ceil(maxLat) + 1.25;
        minLat = Math.floor(minLat) - 1.25;
        maxLon = Math.ceil(maxLon) + 1.25;
		minLon = Math.floor(minLon) - 1.25;
		
		// Changed bounds discard the previous request and its retry count; unchanged bounds with a
		// request present do nothing.
		if((mLastPointRequest != null) && ((mLastPointRequest.lat2 != maxLat)||(mLastPointRequest.lat1 != minLat)||(mLastPointRequest.lon2 != maxLon)||(mLastPointRequest.lon1 != minLon))){
            mLastPointRequest = null;
            mRequestPointsRetryCount=0;
        }
       
	    if(mLastPointRequest == null){
			mLastPointRequest = new PointRequest();
			mLastPointRequest.lat2 = maxLat;
			mLastPointRequest.lat1 = minLat;
			mLastPointRequest.lon2 = maxLon;
			mLastPointRequest.lon1 = minLon;
			mTask = new RequestPointsTask() {
				protected void onPostExecute(List<GeoPoint> result) {
					// onPostExecute runs on the UI thread; the identity check ignores tasks
					// superseded by a newer request.
					if (this == mTask) {
						if (result != null) {
							mMapView.setPoints(result);
							//reset retry count
                            mRequestPointsRetryCount = 0;
						}
                        else if (mRequestPointsRetryCount < MAX_NUM_POINTS_REQUEST_RETRIES) {                            
                            Log.d(TAG , "rerequesting points");                            
                            mRequestPointsRetryCount++;
                            // drop the failed request so the same bounds get fetched again
                            mLastPointRequest = null;
                            requestNewPoints(lat1, lat2, lon1, lon2);
                        }
					}
				}
			};
			// The base URL is set here; the background task appends the query string to it.
			mLastPointRequest.url = ConfigFeed.getUrl(this, "BETHeatMapURL");
			mTask.execute(mLastPointRequest);
		}
	}
	
	static class RequestPointsTask extends AsyncTask<PointRequest, Integer, List<GeoPoint>> {

		@Override
		protected List<GeoPoint> doInBackground(PointRequest... params) {
			List<GeoPoint> results = new ArrayList<GeoPoint>();
			PointRequest req = params[0];
			req.url += "?lat1=" + req.lat1 + "&lat2=" + req.lat2 + "&long1="
					+ req.lon1 + "&long2=" + req.lon2+ "&ver=1.0.3&android=true";
			Log.d(TAG, "request.url: "+req.url);
			HttpGet request = new HttpGet(URI.create(req.url));
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			DefaultHttpClient client = new DefaultHttpClient(httpParams);
			String result = null;
			BufferedReader reader;
			try {
				HttpResponse response = client.execute(request);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			} catch (Exception e) {
				Log.e(TAG, "http error", e);
				return null;
			}
			if (reader != null) {
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					result = sb.toString();
				} catch (Exception e) {
					Log.e(TAG, "string build error", e);
					return null;
				}
			}
			if (result != null) {
				try {
					// Text up to the first ';' is dropped; with no ';' indexOf gives -1 and the
					// whole body is kept. For "h;40.5/-74.25;41/-73" the entries are "40.5/-74.25"
					// and "41/-73", giving GeoPoint(40500000, -74250000) first.
					String body = result.substring(result.indexOf(';') + 1);
					String latlongstr[] = body.split("[;:]");
					for (int i = 0; i < latlongstr.length && i < MAX_POINTS; i++) {
						String latlong[] = latlongstr[i].split("/");
						try {
							// Degrees become microdegrees, with the cast truncating towards zero.
							int lat = (int) (Double.parseDouble(latlong[0]) * 1e6);
							int lon = (int) (Double.parseDouble(latlong[1]) * 1e6);
							GeoPoint point = new GeoPoint(lat, lon);
							results.add(point);
						} catch (Exception e) {
							// An entry that fails to parse, such as the empty one of an answer
							// with no points, is skipped.
							Log.w(TAG, "skipping a possible point");
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "parse error", e);
					return null;
				}
			}
			// An empty list is a success and is not retried, unlike null.
			return results;
		}
	}
		
    /**
     * After widening, lat1/lon1 hold the minimum and lat2/lon2 the maximum bound, in degrees.
     */
    private class PointRequest {
        double lat1;
        double lat2;
        double lon1;
        double lon2;
        String url;
    } 	

	/**
	 * Every fix moves the pin; the first with accuracy under 100 m stops updates and clears the
	 * listener, so onRestart does not restart them.
	 */
	public void setNewLocation(double latitude, double longitude, float accuracy) {
		mLastKnownLat = latitude;
		mLastKnownLon = longitude;
		updateUserPinLocation();
		if(accuracy < 100){
			locationManager.removeUpdates(mLocationListener);
			mLocationListener = null;
		}
	}

	private void updateUserPinLocation() {
		if(LocationMonitor.canTrackUser(this, LocationMonitor.TRACK_106_NATION)){
			if(mLastKnownLat != Integer.MAX_VALUE) {
				// Degrees are scaled to microdegrees for GeoPoint.
				mMapView.setUserLocation(new GeoPoint((int) (mLastKnownLat * 1e6), (int) (mLastKnownLon * 1e6)));
				if(mNoGpsToast != null)mNoGpsToast.cancel();
				View overlay = findViewById(R.id.heatmap_locating_user);
				// The map centres only while the locating overlay is showing, so later fixes move
				// the pin without moving the map.
				if(overlay.isShown()) {
					overlay.setVisibility(View.GONE);
					mMapView.centerOnUser(true);
				}
			} else {
				mMapView.clearUserLocation();
			}
		} else {
			mMapView.clearUserLocation();
		}
	}

	public void onClickBtnZoomIn(View v) {
		mMapView.zoomIn();
	}

	public void onClickBtnZoomOut(View v) {
		mMapView.zoomOut();
	}

	private static class HeatMapLocationListener implements LocationListener {
		/**
		 * The activity is held weakly; once it has been collected, location updates are ignored.
		 */
		WeakReference<HeatMapActivity> mActivity;

		public HeatMapLocationListener(HeatMapActivity activity){
			mActivity = new WeakReference<HeatMapActivity>(activity);
		}

		public void onLocationChanged(Location location) {
			HeatMapActivity h = mActivity.get();
			if( h != null) {
				h.setNewLocation(location.getLatitude(), 
						location.getLongitude(),
						location.getAccuracy());
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	}


    private void registerFeedDownloadReceiver() {
        mFeedDownloadReceiver = new FeedDownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FeedDownloadService.BCAST_INTENT);
        registerReceiver(mFeedDownloadReceiver, filter);
    }

    private void unregisterFeedDownloadReceiver() {
        try {
            if (mFeedDownloadReceiver != null) {
                unregisterReceiver(mFeedDownloadReceiver);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "unregister feed receiver failed.");
        }
    }

    private class FeedDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
               int status = bundle.getInt(FeedDownloadService.BCAST_EXTRA_STATUS);
               String url = bundle.getString(FeedDownloadService.BCAST_EXTRA_URL);
               String feed = bundle.getString(FeedDownloadService.BCAST_EXTRA_FEED);
                // Broadcasts for other URLs are ignored. A fresh or stale-cache feed comes in the
                // extra, a feed too large to broadcast is read back from the cache, and any other
                // status leaves the map unchanged.
                if (TextUtils.equals(url, mOverviewUrl)) {
                    switch(status) {
                    case FeedDownloadService.STATUS_SUCCESS:
                    case FeedDownloadService.STATUS_FAILED_WITH_STALE_CACHE: {
                        onOverviewFeedDownloadSuccess(url, status, feed);
                        break;
                    }
                    case FeedDownloadService.STATUS_SUCCESS_TOO_LARGE_TO_BCAST: {
                        onOverviewFeedDownloadSuccess(url, status,
                                FeedDownloadService.getCachedFeed(getApplicationContext(), url));
                        break;
                    }
                    default: {}
               }
           }
       }
   }
}

    /**
     * Parsed points go to both the map and the header count; a parse failure passes null to each.
     */
    public void onOverviewFeedDownloadSuccess(String url, int status, String feed) {
        ArrayList<OverviewPoint> points = parsePoints(feed);
        setMapOverViewPoints(points);
        setMapCount(points);
    }

    /**
     * Reads the feed character by character and ends each record at '!'. Text after the last '!'
     * is dropped, and a '<' or any other failure makes the result null rather than a partial list.
     */
    private ArrayList<OverviewPoint> parsePoints(String feed) {
        ArrayList<OverviewPoint> points = new ArrayList<OverviewPoint>();
        ArrayList<OverviewPoint> pointsRet = null;
        BufferedReader reader = new BufferedReader(new StringReader(feed));
        StringBuilder sb = new StringBuilder();
        try {
            char c;
            String pointString;
            for(int i; (i = reader.read()) != -1; ) {
                c = (char) i;
                switch(c) {
                case '!':
                    pointString = sb.toString();
                    OverviewPoint point = OverviewPoint.parseHeatmapPoint(pointString);
                    points.add(point);
                    sb = new StringBuilder();
                    break;
                case '<':
                    throw new RuntimeException("Bad heatmap overview feed");
                default:
                    sb.append(c);
            }
        }
            pointsRet = points;
    }
    catch(Exception e) {
        Log.w(TAG, "heatmap overview parse failure", e);
    }
    System.gc();
    return pointsRet;
}

    private void setMapOverViewPoints(ArrayList<OverviewPoint> points) {
        if (mMapView != null) {
            mMapView.setOverviewPoints(points);
        }
    }

    private void setMapCount(ArrayList<OverviewPoint> points) {
		// A null list leaves the previous count. For example, points with 3 and 5 users show 8.
		if (points != null) {
			int totalCallsOnMap = 0;
        	for (OverviewPoint p : points) {
        		totalCallsOnMap += p.getNumUsers();
        	}
        	mOnMapCount = totalCallsOnMap;
			if (mCount != null) {
				mCount.setText(Integer.toString(mOnMapCount));
			}
		}
    }
}
