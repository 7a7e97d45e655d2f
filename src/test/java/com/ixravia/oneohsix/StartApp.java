package com.ixravia.oneohsix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.ixravia.oneohsix.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start example (README): runs the app from its launcher entry StartActivity (or the one named
 * by -Dlaunch=...) to Home as a first-time user, printing each screen and the texts on the one it
 * rests on, saving it as a PNG under target/, then runs the optional action string (-Daction=...)
 * from Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class StartApp {

	@Test
	public void start() throws IOException {
		Host.server();
		Host host = new Host();
		Activity activity = host.launchEntry(System.getProperty("launch", "StartActivity"));
		System.out.println("screen: " + activity.getClass().getSimpleName());
		while (!(activity instanceof HomeActivity)) {
			forward(host, activity);
			activity = host.next();
			System.out.println("screen: " + activity.getClass().getSimpleName());
		}
		rest(host, activity, "home");
		String action = System.getProperty("action");
		if (!TextUtils.isEmpty(action)) {
			Action.startAction(activity, action);
			host.idle();
			activity = host.next();
			System.out.println("screen: " + activity.getClass().getSimpleName());
			// the heat map asks for location consent first
			while (activity instanceof LocationAgreementActivity) {
				forward(host, activity);
				activity = host.next();
				System.out.println("screen: " + activity.getClass().getSimpleName());
			}
			rest(host, activity, action.split(":")[0]);
		}
	}

	/** What a first-time user does on each screen of the start to go on. */
	private static void forward(Host host, Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			host.click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
			host.idle();
		}
		if (activity instanceof VideoSplashSelectionActivity) {
			host.clickText("Stretched");
		} else if (activity instanceof VideoSplashActivity) {
			host.click(R.id.vp_surface);
		} else if (activity instanceof TOSActivity) {
			host.click(R.id.tos_btn_accept);
		} else if (activity instanceof LocationAgreementActivity) {
			((LocationAgreementActivity) activity).onClickBtnConfirm(null);
			host.idle();
		}
	}

	private static void rest(Host host, Activity activity, String name) throws IOException {
		host.idle();
		for (String text : Host.texts(activity)) {
			System.out.println("  text: " + text);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "start-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + png);
	}
}
