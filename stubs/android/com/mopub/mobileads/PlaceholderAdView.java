/*
 * Part of the MoPub ad SDK stand-in (com.mopub.mobileads): the plain placeholder an ad shows, a
 * solid box with its text in the middle (also its content description).
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class PlaceholderAdView extends View {
	private final String mText;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	PlaceholderAdView(Context context, String text, int color) {
		super(context);
		mText = text;
		setContentDescription(text);
		setBackgroundColor(color);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float baseline = (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2;
		canvas.drawText(mText, getWidth() / 2f, baseline, mTextPaint);
	}
}
