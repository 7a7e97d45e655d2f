/*
 * Animates a Rotatable's angle toward a target over 800 ms, using a Scroller's x value as the
 * degree. start builds the scroller, picks the shorter way around the circle, and posts this
 * runnable to the target's view. Each run reads the scroller's current value, passes it to
 * setRotation, and reposts itself while the scroll is still going. stop removes pending posts and
 * sets a flag so that later runs do nothing. The target is held weakly, so start, run and stop do
 * nothing once it has been collected.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.view.View;
import android.widget.Scroller;

import java.lang.ref.WeakReference;

public class RotateRunnable implements Runnable {
	private Scroller mScroller;
	private WeakReference<Rotatable> mTarget;
	private boolean mStopped;

	public static interface Rotatable {
		public void setRotation(int degree);

		public View getView();

		public Context getContext();
	}

	public RotateRunnable(Rotatable rotatable) {
		mTarget = new WeakReference<Rotatable>(rotatable);
	}

	public void start(int startDegree, int endDegree) {
		Rotatable rotatable = mTarget.get();
		if (rotatable != null) {
			int[] targetDegree = new int[1];
			// The scroller is created only once, so calling start again on the same instance has
			// no effect.
			if (mScroller == null) {
				mScroller = new Scroller(rotatable.getContext());
				calculateTarget(startDegree, endDegree, targetDegree);
				mScroller.startScroll(startDegree, 0,
						targetDegree[0] - startDegree, 0, 800);
				rotatable.getView().post(this);
			}

		}
	}

	// picks the shortest way around the circle from startDegree to endDegree
	private void calculateTarget(int startDegree, int endDegree,
			int[] targetDegrees) {

		// Example: start 350, end 10 gives direct -340, ccw -700 and cw 20. The cw delta is
		// smallest, so the target is 370 and the rotation moves 20 degrees forward.
		int directDelta = endDegree - startDegree;
		int ccwDelta = endDegree - 360 - startDegree;// ccw
		int cwDelta = endDegree + 360 - startDegree;// cw

		if (Math.abs(directDelta) < Math.abs(ccwDelta)) {
			if (Math.abs(directDelta) < Math.abs(cwDelta)) {
				// target is endDegree
				targetDegrees[0] = startDegree + directDelta;
			} else {
				// target is endDegree + 360
				targetDegrees[0] = startDegree + cwDelta;
			}

		} else if (Math.abs(ccwDelta) < Math.abs(cwDelta)) {
			// target is endDegree - 360
			targetDegrees[0] = startDegree + ccwDelta;
		} else {
			// target is endDegree + 360
			targetDegrees[0] = startDegree + cwDelta;
		}
	}

	@Override
	public void run() {
		Rotatable rotatable = mTarget.get();
		if (rotatable != null && !mStopped && mScroller != null) {
			Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			// The scroll runs on the x axis only, so the current x value is the degree.
			final int deg = scroller.getCurrX();
			rotatable.setRotation(deg);
			if (more) {
				rotatable.getView().post(this);
			}
		}
	}

	public void stop() {
		Rotatable rotatable = mTarget.get();
		if (rotatable != null) {
			rotatable.getView().removeCallbacks(this);
			mStopped = true;
		}
	}
}
