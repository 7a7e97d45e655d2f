/*
 * An ImageView that draws its image rotated about its measured center and animates that angle
 * through a RotateRunnable. The runnable calls setRotation at each step.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class RotatingImageView extends ImageView implements RotateRunnable.Rotatable {
	private RotateRunnable mRotateRunnable;
	private float mRotationDeg = 0;
	private static final String TAG = "RotatingImageView";

	public RotatingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RotatingImageView(Context context) {
		this(context, null);
	}

	public RotatingImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();
		// Rotating about the center keeps the image in place while it turns.
		canvas.rotate(mRotationDeg, getMeasuredWidth() / 2,
				getMeasuredHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}

	public void rotateTo(float degree) {
		// stop rotating first, then rotate to degree
		if (mRotateRunnable != null) {
			// Running one step before stopping moves the angle to the old animation's latest
			// value, so the new animation starts from there.
			mRotateRunnable.run();
			mRotateRunnable.stop();
			mRotateRunnable = null;
		}
		mRotateRunnable = new RotateRunnable(this);
		// Both angles are cast to int, so any fractional part is dropped.
		mRotateRunnable.start((int) mRotationDeg, (int) degree);
		invalidate();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setRotation(int deg) {
		// Called by RotateRunnable at each animation step.
		mRotationDeg = deg;
		invalidate();
	}
}
