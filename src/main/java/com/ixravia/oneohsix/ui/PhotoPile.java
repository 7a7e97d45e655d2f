package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;

import com.ixravia.oneohsix.photos.PhotoFeedItem;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Draws its photos itself as a pile. A finger drags the touched photo, a second finger rotates it,
 * a release throws it and a tap starts the selection animation.
 */
public class PhotoPile extends FrameLayout {

	private static final String TAG = "PhotoPile";

	// view settings
	final private static int PHOTO_WIDTH = 180;
	final private static int PHOTO_HEIGHT = 180;
	final private static int SHADOW_COLOR = Color.rgb(50, 50, 50);
	final private static float SHADOW_RADIUS = 2;
	final private static float SHADOW_OFFSET = 6;
	final private static int BORDER_WIDTH = 3;
	final private static int BORDER_COLOR = Color.WHITE;
	private static final double SELECT_ANIM_DURATION_MS = 600;
	private static final double PICK_UP_ANIM_DURATION_MS = 250;
	final private static double GROW_FACTOR_PICK_UP = 0.1;
	final private static double INIT_ROTATE_RANGE = 84;
	final private static double GROW_FACTOR_SELECT = 1.2;

	private static final double RADIANS_TO_DEGREES = (180.0d / Math.PI);
	private static final double DEGREES_TO_RADIANS = (Math.PI / 180.0d);

	// view variables
	private Paint mPaint;
	private Paint mBorderPaint;
	private Paint mShadowPaint;
	private Rect mRect;
	private Rect mSrcRect;
	private Rect mBorderRect;
	private int mActivePointerId;
	private int mLastX;
	private int mLastY;
	private GestureDetector mGestureDetector;
	private PhotoPileGestureListener mGestureListener;
	private int mSecondPointerId;
	private double mLastRotDeg;
	private boolean mDrawShadow = false;
	private VelocityTracker mVelocityTracker;
	private Photo mTouchedPhoto;
	/**
	 * Only a weak reference is kept, so the caller must hold the listener strongly. It starts
	 * empty, so selections are dropped until a listener is set.
	 */
	private WeakReference<OnPhotoSelectedListener> mListener = new WeakReference<OnPhotoSelectedListener>(null);
	private int mLeftEdge;
	private int mRightEdge;
	private int mTopEdge;
	private int mBottomEdge;
	private float mDensityFactor;

	// photos are drawn in list order, so the last photo lies on the top of the
	// pile and the photo at index 0 on the bottom
	LinkedList<Photo> mPhotos = new LinkedList<Photo>();

	// holds information about one photo within the photo pile
	private class Photo implements FlingRunnable.FlingTarget {
		PhotoFeedItem feedItem;
		Bitmap bitmap;
		int centerX;
		int centerY;
		float rotDeg;
		long pickUpTime = 0;
		long selectedTime;
		FlingRunnable mFlingRunnable;

		@Override
		public boolean shouldFling(FlingRunnable flingRunnable) {
			// True only for the runnable currently attached to this photo. Once throwPhoto
			// attaches a new one, the old one no longer matches.
			return mFlingRunnable == flingRunnable;
		}

		@Override
		public void scrollBy(int deltaX, int deltaY) {
			// The photo moves opposite to the delta, then is clamped to the pile edges.
			centerX = centerX - deltaX;
			centerY = centerY - deltaY;
			enforcePhotoLocation(this);
			invalidate();
		}

		@Override
		public void onFlingEnd(FlingRunnable flingRunnable) {
			
			// Without a fling runnable, and once untouched, onDraw returns the photo to default
			// scale.
			mFlingRunnable = null;
			invalidate();
		}
	}

	// interface definition for callback invoked when a selected photo has
	// finished its selection animation
	public interface OnPhotoSelectedListener {
		public void onPhotoSelected(PhotoFeedItem feedItem, Bitmap bitmap);
	}

	public void setOnPhotoSelectedListener(OnPhotoSelectedListener listener) {
		mListener = new WeakReference<OnPhotoSelectedListener>(listener);
	}

	private void sendPhotoSelected() {
		OnPhotoSelectedListener listener = mListener.get();
		if (listener != null) {
			listener.onPhotoSelected(mSelectedPhoto.feedItem,
					mSelectedPhoto.bitmap);
		}
	}

	public PhotoPile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// FrameLayout skips onDraw by default; without this line no photo would be drawn.
		setWillNotDraw(false);
		initPaint();
	}

	public PhotoPile(Context context) {
		this(context, null);
	}

	public PhotoPile(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Animation clock. pickUpTime and selectedTime hold event times and are subtracted from
		// it.
		long curTime = getDrawingTime();

		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		for (Photo photo : mPhotos) {
			if (photo == null || photo.bitmap == null)
				continue;

			int width = photo.bitmap.getWidth();
			int height = photo.bitmap.getHeight();
			// Rectangles are built around (0,0) because the canvas is later translated to the
			// photo center.
			int startX = -width / 2; // top-left-x relative to camera center
			int startY = -height / 2; // top-left-y relative to camera center
			int endX = startX + width; // bottom-right-x relative to camera
										// center
			int endY = startY + height; // bottom-right-y relative to camera
										// center

			Rect rect = mRect;
			Rect srcRect = mSrcRect;
			Rect borderRect = mBorderRect;

			srcRect.left = 0;
			srcRect.right = width;
			srcRect.top = 0;
			srcRect.bottom = height;

			// A photo that was never picked up has pickUpTime 0, so this is large and the pickup
			// animation is skipped.
			long timeSincePickUp = curTime - photo.pickUpTime;

			//additional transformations, to apply while photo is animated
			int transformedRotDeg = 0; 
			int transformedTransX = 0;
			int transformedTransY = 0;			
			
			//if photo is selected
			if (photo == mSelectedPhoto) {
				long timeSinceSelect = curTime - photo.selectedTime;
				// Clamped to 1. At 300 ms of 600 the scale is 1 + 1.2 * 0.5 = 1.6. At the end it
				// is 2.2, so a 180 px bitmap spans -198..198.
				double percentComplete = timeSinceSelect
						/ SELECT_ANIM_DURATION_MS;
				if (percentComplete > 1)
					percentComplete = 1;

				//increase photo size over time
				rect.left = (int) (startX + startX * GROW_FACTOR_SELECT
						* percentComplete);
				rect.top = (int) (startY + startY * GROW_FACTOR_SELECT
						* percentComplete);
				rect.bottom = (int) (endY + endY * GROW_FACTOR_SELECT
						* percentComplete);
				rect.right = (int) (endX + endX * GROW_FACTOR_SELECT
						* percentComplete);	
				
				//reduce photo rotation over time
				transformedRotDeg = (int) -(photo.rotDeg*percentComplete);
				
				//move photo toward the center of the view over time
				transformedTransX = (int) ((measuredWidth/2-photo.centerX)*percentComplete);
				transformedTransY = (int) ((measuredHeight/2-photo.centerY)*percentComplete);
				
				//if animation was not finished
				if (percentComplete < 1)
					postInvalidate();
				else {
					// we are done!
					
					//notify listener that an animation has completed
					sendPhotoSelected();
					
					//indicate that selection animation is complete
					mSelectedPhoto = null; 
				}
			} else {
				//not in select animation but in pickup animation
				if (timeSincePickUp < PICK_UP_ANIM_DURATION_MS) {
					// The photo grows to 1.1 times its size over 250 ms. At 125 ms the scale is
					// 1.05.
					double percentComplete = timeSincePickUp
							/ PICK_UP_ANIM_DURATION_MS;
					rect.left = (int) (startX + startX * GROW_FACTOR_PICK_UP
							* percentComplete);
					rect.top = (int) (startY + startY * GROW_FACTOR_PICK_UP
							* percentComplete);
					rect.bottom = (int) (endY + endY * GROW_FACTOR_PICK_UP
							* percentComplete);
					rect.right = (int) (endX + endX * GROW_FACTOR_PICK_UP
							* percentComplete);
					postInvalidate();
				} else {
					//not in select animation or pickup animation
					
					//if not being touched and not being flung
					if (photo != mTouchedPhoto && photo.mFlingRunnable == null) {
						//render photo at default scale
						rect.left = startX;
						rect.right = endX;
						rect.top = startY;
						rect.bottom = endY;
					} else {
						//render photo at larger scale
						rect.left = (int) (startX + startX * GROW_FACTOR_PICK_UP);
						rect.top = (int) (startY + startY * GROW_FACTOR_PICK_UP);
						rect.bottom = (int) (endY + endY * GROW_FACTOR_PICK_UP);
						rect.right = (int) (endX + endX * GROW_FACTOR_PICK_UP);
					}
				}

			}

			// The border extends 3 px past the image on every side.
			borderRect.left = rect.left - BORDER_WIDTH;
			borderRect.right = rect.right + BORDER_WIDTH;
			borderRect.top = rect.top - BORDER_WIDTH;
			borderRect.bottom = rect.bottom + BORDER_WIDTH;

			// Save and restore are paired per photo so transforms do not build up across the pile.
			canvas.save();
			canvas.translate(photo.centerX + transformedTransX,
					photo.centerY + transformedTransY); // center of
																// camera to
																// center of
																// photo
			canvas.rotate(photo.rotDeg + transformedRotDeg, 0, 0); // center of
																// camera to
																// original
																// center of
																// photo
			if (mDrawShadow) {
				// The (6, 6) shadow offset is rotated by rotDeg. At 0 degrees it stays (6, 6); at
				// 90 degrees it becomes (-6, 6).
				double rotRad = photo.rotDeg * DEGREES_TO_RADIANS;

				int shadowOffsetX = (int) ((SHADOW_OFFSET) * Math.cos(rotRad) - (SHADOW_OFFSET)
						* Math.sin(rotRad));
				int shadowOffsetY = (int) ((SHADOW_OFFSET) * Math.sin(rotRad) + (SHADOW_OFFSET)
						* Math.cos(rotRad));

				mShadowPaint.setShadowLayer(SHADOW_RADIUS, shadowOffsetX,
						shadowOffsetY, SHADOW_COLOR);
				canvas.drawRect(borderRect, mShadowPaint);
			}

			
			canvas.drawRect(borderRect, mBorderPaint);
			canvas.drawBitmap(photo.bitmap, srcRect, rect, mPaint);
			canvas.restore();

		}
	}

	/**
	 * Null checks let repeated calls reuse existing objects. Density is read again on every call.
	 */
	private void initPaint() {
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		}
		if (mBorderPaint == null) {
			mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
			mBorderPaint.setColor(BORDER_COLOR);
		}
		if (mShadowPaint == null) {
			mShadowPaint = new Paint();
			mShadowPaint.setColor(SHADOW_COLOR);
		}
		if (mRect == null) {
			mRect = new Rect();
		}
		if (mSrcRect == null) {
			mSrcRect = new Rect();
		}
		if (mBorderRect == null) {
			mBorderRect = new Rect();
		}
		mDensityFactor = getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Index 0 is the bottom of the pile, so a new photo goes under all the others. Before layout
	 * it lands at (0,0), and onSizeChanged reshuffles it.
	 */
	public void addPhoto(PhotoFeedItem feedItem, Bitmap bitmap) {
		Photo photo = new Photo();
		photo.feedItem = feedItem;
		photo.bitmap = makeBorderBitmap(bitmap);
		shufflePhoto(photo);
		mPhotos.add(0, photo);

	}

	private Bitmap makeBorderBitmap(Bitmap bitmap) {
		return bitmap;
	}

	public int getPhotoCount() {
		return mPhotos.size();
	}

	/*
	 * at this point width and height have been established and photos can be
	 * aligned
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		// Every size change reshuffles all photos, discarding dragged positions and rotations.
		shuffleAllPhotos();

	}

	public void shuffleAllPhotos() {
		for (Photo photo : mPhotos) {
			shufflePhoto(photo);
		}
	}

	/*
	 * put a photo in a random location with a perturbated rotation
	 */
	public void shufflePhoto(Photo photo) {
		int measuredHeight = getMeasuredHeight();
		int measuredWidth = getMeasuredWidth();

		// These edges are also the clamp limits for enforcePhotoLocation. With width 720 and
		// density 2 the margin is 90, so centers fall in 90..630.
		mLeftEdge = (int) (measuredWidth / (mDensityFactor * 4));
		mRightEdge = measuredWidth - mLeftEdge;
		int width = mRightEdge - mLeftEdge;
		mTopEdge = (int) (measuredHeight / (mDensityFactor * 4));
		mBottomEdge = measuredHeight - mTopEdge;
		int height = mBottomEdge - mTopEdge;
		photo.centerX = (int) (mLeftEdge + Math.random() * width);
		photo.centerY = (int) (mTopEdge + Math.random() * height);
		// Rotation is uniform in [-42, 42) degrees.
		photo.rotDeg = (float) (Math.random() * INIT_ROTATE_RANGE - INIT_ROTATE_RANGE
				/ 2);

		invalidate();
	}

	public int getMaxPhotoWidth() {
		// 180 dp in pixels, e.g. 360 at density 2.
		return (int) (PHOTO_WIDTH * mDensityFactor);
	}

	public int getMaxPhotoHeight() {
		return (int) (PHOTO_HEIGHT * mDensityFactor);
	}

	private Photo mSelectedPhoto;

	/*
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unmasked action. Pointer down and up events carry the pointer index in high bits, so
		// these cases match only pointer index 0 or 1. Other pointers fall through to super.
		int action = event.getAction();

		if (mGestureDetector == null) {
			mGestureListener = new PhotoPileGestureListener();
			mGestureDetector = new GestureDetector(mGestureListener);
		}
		// The detector sees every event, so a tap can reach onSingleTapUp.
		mGestureDetector.onTouchEvent(event);

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		// A tracker is obtained per gesture and recycled on up or cancel.
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = (int) event.getX();
			mLastY = (int) event.getY();
			mActivePointerId = event.getPointerId(0);
			// A new touch cancels any running selection animation, and its listener call never
			// happens.
			mSelectedPhoto = null;

			// find photo that was touched from top to bottom

			mTouchedPhoto = findTopPhotoAtLocation(mLastX, mLastY);

			// move touched photo to the top of the pile
			movePhotoToTop(mTouchedPhoto);

			if (mTouchedPhoto != null)

				// remember time of pick up to control pick up animation
				mTouchedPhoto.pickUpTime = event.getEventTime();
			invalidate();
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// velocity in pixels per 500 ms, capped at 300
			mVelocityTracker.computeCurrentVelocity(500, 300f);

			// A throw starts for motion above 10 in any direction. throwPhoto ignores a null photo.
			if (Math.abs(mVelocityTracker.getXVelocity()) > 10
					|| Math.abs(mVelocityTracker.getYVelocity()) > 10) {
				throwPhoto(mTouchedPhoto, (int) mVelocityTracker.getXVelocity(),
						(int) mVelocityTracker.getYVelocity());
			}

			if (mTouchedPhoto != null) {
				mTouchedPhoto = null;
				invalidate();
			}

			mVelocityTracker.recycle();
			mVelocityTracker = null;

			return true;

		case MotionEvent.ACTION_MOVE: {
			int x = (int) event.getX(event.findPointerIndex(mActivePointerId));
			int y = (int) event.getY(event.findPointerIndex(mActivePointerId));
			if (mTouchedPhoto != null) {
				int deltaX = x - mLastX;
				int deltaY = y - mLastY;
				mTouchedPhoto.centerX += deltaX;
				mTouchedPhoto.centerY += deltaY;

				enforcePhotoLocation(mTouchedPhoto);

				invalidate();

				// if we have 2 touch events then we can calculate a change in
				// rotation
				if (event.getPointerCount() > 1) {
					int x1 = (int) event.getX(event.findPointerIndex(mSecondPointerId));
					int y1 = (int) event.getY(event.findPointerIndex(mSecondPointerId));

					double rotDeg = calcDegreesBetweenTwoPoints(x, y, x1, y1);
					// The photo turns by the change in angle of the line between the two fingers.
					// A change from 10 to 25 degrees adds 15.
					mTouchedPhoto.rotDeg -= (mLastRotDeg - rotDeg);
					mLastRotDeg = rotDeg;
				}

			}
			mLastX = x;
			mLastY = y;
			return true;
		}

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN: {

			// The second pointer is whichever of the first two is not active.
			mSecondPointerId = event.getPointerId(1);
			if (mSecondPointerId == mActivePointerId) {
				mSecondPointerId = event.getPointerId(0);
			}
			int x1 = (int) event.getX(event.findPointerIndex(mActivePointerId));
			int y1 = (int) event.getY(event.findPointerIndex(mActivePointerId));
			int x2 = (int) event.getX(event.findPointerIndex(mSecondPointerId));
			int y2 = (int) event.getY(event.findPointerIndex(mSecondPointerId));
			// The baseline angle is stored so the first two-finger move does not jump.
			mLastRotDeg = calcDegreesBetweenTwoPoints(x1, y1, x2, y2);

			return true;
		}
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP: {
			// The index of the lifting pointer is taken from the action bits.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = event.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				// The last position is reset to the remaining finger so the photo does not jump.
				mLastX = (int) event.getX(newPointerIndex);
				mLastY = (int) event.getY(newPointerIndex);
				mActivePointerId = event.getPointerId(newPointerIndex);
			}
			return true;
		}

		}
		return super.onTouchEvent(event);
	}

	/**
	 * Any running fling is ended first, so one runnable at most drives a photo.
	 */
	private void throwPhoto(Photo item, int xVelocity, int yVelocity) {

		if (item != null) {

			if (item.mFlingRunnable != null) {
				item.mFlingRunnable.endFling();
			}
			item.mFlingRunnable = new FlingRunnable(item, this);
			item.mFlingRunnable.start(xVelocity, yVelocity);
		}

	}

	private static double calcDegreesBetweenTwoPoints(int x1, int y1, int x2,
			int y2) {
		// The result is in degrees in (-180, 180]. With y pointing down, positive angles turn
		// clockwise on screen.
		return Math.atan2(y2 - y1, x2 - x1) * RADIANS_TO_DEGREES;
	}

	/**
	 * Only the center is clamped, so up to half a photo can extend past an edge.
	 */
	private void enforcePhotoLocation(Photo photo) {
		if (photo.centerX < mLeftEdge)
			photo.centerX = mLeftEdge;
		if (photo.centerX > mRightEdge)
			photo.centerX = mRightEdge;
		if (photo.centerY < mTopEdge)
			photo.centerY = mTopEdge;
		if (photo.centerY > mBottomEdge)
			photo.centerY = mBottomEdge;
	}

	/**
	 * The photo is removed and appended, so it becomes the last one drawn, which is the top.
	 */
	private void movePhotoToTop(Photo photo) {
		if (photo != null) {
			mPhotos.remove(photo);
			mPhotos.add(photo);
		}
	}

	private int rotX, rotY;

	/**
	 * The search walks from the top of the pile down and stops at the first hit.
	 */
	private Photo findTopPhotoAtLocation(int xIn, int yIn) {
		Photo topPhoto = null;
		for (int i = mPhotos.size() - 1; i >= 0 && topPhoto == null; i--) {// process
																			// from
																			// top
																			// to
																			// bottom
			Photo photo = mPhotos.get(i);
			if (photo == null || photo.bitmap == null)
				continue;
			// unrotated bounds of the bitmap, with the origin at the center of
			// the bitmap
			Rect unrotatedRect = new Rect();
			int w = photo.bitmap.getWidth();
			int h = photo.bitmap.getHeight();
			unrotatedRect.left = -w / 2;
			unrotatedRect.right = unrotatedRect.left + w;
			unrotatedRect.top = -h / 2;
			unrotatedRect.bottom = unrotatedRect.top + h;

			// for this item, convert view coordinates to coordinates centered on the photo
			int x = xIn - photo.centerX;
			int y = yIn - photo.centerY;

			double rad = -photo.rotDeg * DEGREES_TO_RADIANS;
			/*
			 * A line between the center of a photo and the touched point rotates
			 * with the photo. Touch will be inside of photo if after rotating the
			 * photo -photo.rot radians, the line between the center of the photo
			 * and the point lies within the bounds of the unrotated photo. This
			 * is why we rotate by the negative of the rotation of the photo.
			 */
			rotX = (int) ((x) * Math.cos(rad) - (y) * Math.sin(rad));
			// Example: rotDeg 90 and a touch 50 px below the center give (50, 0) in the unrotated
			// photo. Rect.contains excludes the right and bottom edges.
			rotY = (int) ((x) * Math.sin(rad) + (y) * Math.cos(rad));

			if (unrotatedRect.contains(rotX, rotY)) {
				topPhoto = photo;
			}

		}
		return topPhoto;
	}

	/**
	 * photo must not be null. The animation is timed from selectedTime.
	 */
	public void showPhoto(Photo photo, long selectedTime) {
		mSelectedPhoto = photo;
		mSelectedPhoto.selectedTime = selectedTime;

		// redraw to start the selection animation
		invalidate();

	}

	/**
	 * Starts the selection animation when the touched photo is tapped.
	 */
	private class PhotoPileGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/**
		 * A tap on empty space returns false. A tap on a photo, already raised by ACTION_DOWN,
		 * starts the selection.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			boolean handled = false;
			if (mTouchedPhoto != null) {

				showPhoto(mTouchedPhoto, e.getEventTime());
				handled = true;
			}
			return handled;

		}

	}
}
