package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to rounded corners, with an optional border drawn along
 * the rounded edge.
 */
public class RoundedImageView extends ImageView {
	private static final float CORNER_RADIUS_DIP = 6;

	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mCornerRadius;
	private float mBorderWidth;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCornerRadius = CORNER_RADIUS_DIP * getResources().getDisplayMetrics().density;
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * @param width border width in dip; 0 draws no border
	 * @param argb border colour
	 */
	public void setBorder(float width, int argb) {
		mBorderWidth = width * getResources().getDisplayMetrics().density;
		mBorderPaint.setStrokeWidth(mBorderWidth);
		mBorderPaint.setColor(argb);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);

		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();

		if (mBorderWidth > 0) {
			// the stroke is centred on its line, so inset by half of it to keep it inside the view
			float half = mBorderWidth / 2;
			mRect.inset(half, half);
			canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
		}
	}
}
