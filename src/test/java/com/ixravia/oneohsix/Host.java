package com.ixravia.oneohsix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;

/**
 * The phone's part under Robolectric: launches activities, runs the services the app starts,
 * lets the loopers run until quiet and follows the activity the app asks for next.
 */
public class Host {
	public static final File CONTENT = new File("stubs/server/content");

	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<Activity, ActivityController<? extends Activity>> mActivities = new HashMap<Activity, ActivityController<? extends Activity>>();
	private int mStartId;
	public Activity current;

	public static StandInServer server() {
		try {
			return StandInServer.start(CONTENT);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The config feed of the content folder, parsed as StartActivity parses it. */
	public static void configure() {
		try {
			String config = new String(java.nio.file.Files.readAllBytes(new File(CONTENT, "config.json").toPath()), "UTF-8");
			ConfigFeed.parseJSON(app(), config);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches an activity as the phone would, then runs everything it starts until quiet. */
	public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		if (intent == null) {
			intent = new Intent(app(), activityClass);
		}
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		leave(current);
		current = controller.create().get();
		// as on the phone, an activity that finishes in onCreate is not started or resumed
		if (!current.isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		mActivities.put(current, controller);
		idle();
		return activityClass.cast(current);
	}

	public <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, null);
	}

	private void leave(Activity activity) {
		ActivityController<? extends Activity> controller = mActivities.get(activity);
		if (controller != null) {
			controller.pause().stop();
			if (activity.isFinishing()) {
				controller.destroy();
				mActivities.remove(activity);
			}
		}
	}

	/** The next activity the app asked for, without opening it; null when none. */
	public Intent nextIntent() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Opens the next activity the app asked for; fails when there is none. */
	public Activity next() {
		Intent intent = nextIntent();
		if (intent == null || intent.getComponent() == null) {
			throw new AssertionError("no activity was started: " + intent);
		}
		return open(intent);
	}

	/** Launches the manifest's launcher entry of this activity (simple name) as the phone's launcher does. */
	public Activity launchEntry(String name) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.endsWith("." + name)) {
				return open(main.setClassName(app(), entry.activityInfo.name));
			}
		}
		throw new AssertionError("no launcher entry " + name);
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) {
		try {
			return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Closes the current activity and resumes the one below it, when the host holds it. */
	public void back(Activity below) {
		current.finish();
		leave(current);
		current = below;
		ActivityController<? extends Activity> controller = mActivities.get(below);
		if (controller != null) {
			controller.restart().resume();
		}
		idle();
	}

	public void click(View view) {
		view.performClick();
		idle();
	}

	public void click(int viewId) {
		click(current.findViewById(viewId));
	}

	/** Clicks the shown view that carries this text, as a user picks a button by its label. */
	public void clickText(String text) {
		View view = find(current.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		click(view);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void clickMenu(int itemId) {
		shadowOf(current).clickMenuItem(itemId);
		idle();
	}

	/** Runs each service the app started, one instance per service class as on the phone. */
	private boolean runServices() {
		boolean ran = false;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ran = true;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = mServices.get(name);
			if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
					controller = Robolectric.buildService(cls, intent).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				mServices.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++mStartId);
		}
		return ran;
	}

	/** Runs started services and the main looper until nothing has happened for a while. */
	public void idle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (quiet < 12 && System.currentTimeMillis() < end) {
			ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			boolean busy = runServices() || background.getActiveCount() > 0 || !background.getQueue().isEmpty();
			if (!main.isIdle()) {
				main.idle();
				busy = true;
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(busy ? 5 : 25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Lets the clock run forward, running what falls due, then idles. */
	public void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		idle();
	}

	/**
	 * Runs the main looper one message at a time, the clock moving a 16 ms frame after each, for
	 * at most millis of that clock: a view that posts itself every frame (a fling or a snap)
	 * moves on as on a phone, where idle() would run its frames forever at one instant. Idles
	 * when the looper has become quiet.
	 */
	public void frames(long millis) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < millis && !main.isIdle(); t += 16) {
			main.runOneTask();
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
		}
		if (main.isIdle()) {
			idle();
		}
	}

	/**
	 * A finger dragged slowly across a view (no fling) in six steps, 300 ms apart, the screen
	 * laid out between them. What the release starts (a snap) is left to frames().
	 */
	public void swipe(View view, int fromX, int toX, int y) {
		long down = android.os.SystemClock.uptimeMillis();
		for (int step = 0; step <= 6; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action,
					fromX + (toX - fromX) * step / 6, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
			if (step < 6) {
				idleFor(300);
			}
		}
	}

	/** A finger tapping a view at a point. */
	public static void tap(View view, int x, int y) {
		long down = android.os.SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The texts shown on the activity's screen, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
