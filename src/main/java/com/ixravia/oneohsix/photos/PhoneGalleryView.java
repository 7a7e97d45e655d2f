package com.ixravia.oneohsix.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ixravia.oneohsix.ui.BRGallery;
import com.ixravia.oneohsix.ui.RotatedFrame;
import com.ixravia.oneohsix.ui.TouchLayer;

/**
 * A gallery template (a picture of a phone, say) fitted into this view, with a BRGallery of photos
 * inside the template's rect, drawn turned by the template's rotation. Drags on the rest of the
 * template also move the gallery. Tapping a photo tells the listener.
 */
public class PhoneGalleryView extends TouchLayer implements AdapterView.OnItemClickListener {

	public interface PhoneGalleryListener {
		void showImage(int index);
	}

	private Bitmap mTemplate;
	/**
	 * The rect for the photos, in template pixels.
	 */
	private Rect mTemplateRect;
	private final Matrix mTemplateMatrix = new Matrix();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float mScale = 1;
	private float mOffsetX;
	private float mOffsetY;

	private GalleryFrame mFrame;
	private BRGallery mGallery;
	private PhoneGalleryListener mListener;

	public PhoneGalleryView(Context context) {
		this(context, null);
	}

	public PhoneGalleryView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhoneGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// the turned gallery reaches past the corners of its frame
		setClipChildren(false);

		mGallery = new BRGallery(context);
		mGallery.setOnItemClickListener(this);
		mFrame = new GalleryFrame(context);
		mFrame.addView(mGallery, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mFrame);
		addFlingTarget(mGallery, false);
	}

	/**
	 * @param template the template picture, fitted into this view keeping its shape
	 * @param rect where the photos go, in template pixels
	 * @param rotation degrees, clockwise, about the centre of the rect
	 */
	public void setTemplate(Bitmap template, Rect rect, double rotation) {
		mTemplate = template;
		mTemplateRect = new Rect(rect);
		mFrame.setAngle((float) rotation);
		requestLayout();
		invalidate();
	}

	public void setAdapter(ListAdapter adapter) {
		mGallery.setAdapter(adapter);
	}

	public void setListener(PhoneGalleryListener listener) {
		mListener = listener;
	}

	public void setSelection(int position) {
		mGallery.setSelection(position);
	}

	/**
	 * @return the bitmap the gallery shows for that photo, or null when it shows none (not on
	 *         screen, or still loading)
	 */
	public Bitmap getImage(int position) {
		Bitmap bitmap = null;
		View view = mGallery.getViewAtPosition(position);
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}
		}
		return bitmap;
	}

	public BRGallery getInnerGallery() {
		return mGallery;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// -1 is a tap beside every photo
		if (position >= 0 && mListener != null) {
			mListener.showImage(position);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		fitTemplate(width, height);
		int frameWidth = 0;
		int frameHeight = 0;
		if (mTemplateRect != null) {
			frameWidth = Math.round(mTemplateRect.width() * mScale);
			frameHeight = Math.round(mTemplateRect.height() * mScale);
		}
		mFrame.measure(MeasureSpec.makeMeasureSpec(frameWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(frameHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int top = 0;
		if (mTemplateRect != null) {
			left = Math.round(mOffsetX + mTemplateRect.left * mScale);
			top = Math.round(mOffsetY + mTemplateRect.top * mScale);
		}
		mFrame.layout(left, top, left + mFrame.getMeasuredWidth(), top + mFrame.getMeasuredHeight());
	}

	/**
	 * Scale and offset that fit the template, centred, into width x height.
	 */
	private void fitTemplate(int width, int height) {
		if (mTemplate == null || mTemplate.getWidth() == 0 || mTemplate.getHeight() == 0) {
			mScale = 1;
			mOffsetX = 0;
			mOffsetY = 0;
		} else {
			mScale = Math.min((float) width / mTemplate.getWidth(), (float) height / mTemplate.getHeight());
			mOffsetX = (width - mTemplate.getWidth() * mScale) / 2;
			mOffsetY = (height - mTemplate.getHeight() * mScale) / 2;
		}
		mTemplateMatrix.setScale(mScale, mScale);
		mTemplateMatrix.postTranslate(mOffsetX, mOffsetY);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// the template first, the photos over its rect
		if (mTemplate != null) {
			canvas.drawBitmap(mTemplate, mTemplateMatrix, mPaint);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Drags beside the gallery reach it through the layer, which never flings; on release
		// the gallery is told the gesture ended so that it settles on a photo.
		boolean ret = super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			mGallery.onTouchEvent(cancel);
			cancel.recycle();
		}
		return ret;
	}

	/**
	 * Draws the gallery turned by an angle about its centre, clipped to its own turned bounds, and
	 * turns touches back by the same angle so the gallery gets them in its own coordinates.
	 */
	private static class GalleryFrame extends RotatedFrame {
		private float mRotation;
		private final Matrix mTouchMatrix = new Matrix();

		public GalleryFrame(Context context) {
			super(context, null);
		}

		public void setAngle(float angle) {
			mRotation = angle;
			invalidate();
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			canvas.save();
			canvas.rotate(mRotation, getWidth() / 2f, getHeight() / 2f);
			canvas.clipRect(0, 0, getWidth(), getHeight());
			super.dispatchDraw(canvas);
			canvas.restore();
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			MotionEvent turned = MotionEvent.obtain(event);
			mTouchMatrix.setRotate(-mRotation, getWidth() / 2f, getHeight() / 2f);
			turned.transform(mTouchMatrix);
			boolean handled = super.dispatchTouchEvent(turned);
			turned.recycle();
			return handled;
		}
	}
}
