/*
 * Stand-in for the bottlerocket ZXing capture activity (com.bottlerocketapps.zxing), the camera
 * barcode scanner. The camera is a device: the stand-in takes the picture from its intent's data
 * (a content: or file: Uri of an image), shows it in zxing_preview_view, decodes it with zxing
 * core off the main thread and hands a code it finds to handleDecode on the main thread. With no
 * picture, or no code in it, nothing is handed on.
 */
package com.bottlerocketapps.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixravia.oneohsix.R;

import java.io.InputStream;

public class ZXingCaptureActivity extends Activity {
	private static final String TAG = "ZXingCaptureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing_capture);
		Uri picture = getIntent().getData();
		if (picture != null) {
			new DecodeTask().execute(picture);
		}
	}

	/**
	 * Called on the main thread with the code found and the picture it was found in.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
	}

	private class DecodeTask extends AsyncTask<Uri, Void, Result> {
		private Bitmap mBitmap;

		@Override
		protected Result doInBackground(Uri... uris) {
			try {
				InputStream in = getContentResolver().openInputStream(uris[0]);
				try {
					mBitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (mBitmap == null) {
					Log.w(TAG, "not a picture: " + uris[0]);
					return null;
				}
				int width = mBitmap.getWidth();
				int height = mBitmap.getHeight();
				int[] pixels = new int[width * height];
				mBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(width, height, pixels)));
				return new MultiFormatReader().decode(image);
			} catch (Exception e) {
				Log.w(TAG, "no code read from " + uris[0], e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result result) {
			if (mBitmap != null) {
				((ImageView) findViewById(R.id.zxing_preview_view)).setImageBitmap(mBitmap);
			}
			if (result != null) {
				handleDecode(result, mBitmap);
			}
		}
	}
}
