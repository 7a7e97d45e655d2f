/*
 * Forwards every call to the matching level of android.util.Log under one fixed app-wide tag. The
 * caller's tag goes at the front of the message, so lines read "localTag : msg". Each level has a
 * plain overload and one that passes a Throwable through. Callers can therefore filter all app
 * output by one tag.
 */
package com.ixravia.oneohsix;

public class Log {
	private static final String TAG = "BET";
	/**
	 * Separator placed between the caller's tag and the message.
	 */
	private static final String SPACER = " : ";

	public static final void d(String local_tag, String msg) {
		android.util.Log.d(TAG, local_tag + SPACER + msg);
	}

	public static final void d(String local_tag, String msg, Throwable tr) {
		android.util.Log.d(TAG, local_tag + SPACER + msg, tr);
	}

	public static final void v(String local_tag, String msg) {
		android.util.Log.v(TAG, local_tag + SPACER + msg);
	}

	public static final void v(String local_tag, String msg, Throwable tr) {
		android.util.Log.v(TAG, local_tag + SPACER + msg, tr);
	}

	public static final void i(String local_tag, String msg) {
		android.util.Log.i(TAG, local_tag + SPACER + msg);
	}

	public static final void i(String local_tag, String msg, Throwable tr) {
		android.util.Log.i(TAG, local_tag + SPACER + msg, tr);
	}

	public static final void w(String local_tag, String msg) {
		android.util.Log.w(TAG, local_tag + SPACER + msg);
	}

	public static final void w(String local_tag, String msg, Throwable tr) {
		android.util.Log.w(TAG, local_tag + SPACER + msg, tr);
	}

	public static final void e(String local_tag, String msg) {
		android.util.Log.e(TAG, local_tag + SPACER + msg);
	}

	public static final void e(String local_tag, String msg, Throwable tr) {
		android.util.Log.e(TAG, local_tag + SPACER + msg, tr);
	}
}
