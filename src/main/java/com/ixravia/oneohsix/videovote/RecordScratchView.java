package com.ixravia.oneohsix.videovote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.MediaPlayerFacade;
import com.ixravia.oneohsix.R;

import java.lang.ref.WeakReference;

/**
 * This view controls the album, record, and arm on the video splash.
 */
public class RecordScratchView extends View {

    /**
     * The animation loop in onDraw schedules the next frame after this many ms, about 33 frames a
     * second.
     */
    private static final long REDRAW_RATE_MS = 30;

    /** Time in milliseconds for the turntable to undergo one full revolution */
    private static final float FULL_ROTATION_TIME_TABLE_MS = 2200;

    /**
     * Arm angle stays clamped to the range from MIN_ARM_DEGREES to MAX_ARM_DEGREES in
     * updateArmAngle.
     */
    private static final float MAX_ARM_DEGREES = 23;
    private static final float MIN_ARM_DEGREES = 0;

    /**
     * Time (ms) for the arm to undergo a full drop (min degrees to max degrees) or full rise (max
     * degrees to min degrees)
     */
    private static final float ARM_ANIMATION_DURATION_MS = 1500;
    /**
     * 23 degrees over 1500 ms is about 0.0153 degrees per ms, or roughly 0.46 degrees per 30 ms
     * frame.
     */
    private static final float ARM_MS_TO_DEGREES = (MAX_ARM_DEGREES - MIN_ARM_DEGREES)
            / ARM_ANIMATION_DURATION_MS;

    /** Time in milliseconds for the vinyl record to undergo one full revolution */
    private static final float FULL_ROTATION_TIME_RECORD_MS = 2500;

    /**
     * The sign is negative, so with canvas.rotate (positive means clockwise) the record turns
     * counterclockwise: -360 / 2500 = -0.144 degrees per ms, about -4.3 degrees per 30 ms frame.
     */
    private static final float MS_TO_DEGREES_RECORD = -1 * 360 / FULL_ROTATION_TIME_RECORD_MS;
    /**
     * -360 / 2200 is about -0.164 degrees per ms, so the table turns slightly faster than the
     * record and in the same direction.
     */
    private static final float MS_TO_DEGREES_TABLE = -1 * 360 / FULL_ROTATION_TIME_TABLE_MS;

    /** Priority used when loading the scratch sound FX. */
    private static final int RECORD_SCRATCH_FX_PRIORITY = 2;

    /** Radians to degrees conversion factor. */
    private static final double RAD_TO_DEGREES = 180 / Math.PI;

    /** Width of label on record in pixels. */
    private static final int LABEL_WIDTH_MDPI  = 80;
    private static final int LABEL_WIDTH_HDPI = 140;

    /** For debugging. */
    private static final String TAG = RecordScratchView.class.getSimpleName();

    /** Device density factor */
    private float mDensityFactor;

    /**
     * Listener interface invoked after the a scratch occurs.
     */
    public static interface RecordScratchListener {
        /**
         * Called after a scratch occurs.
         *
         * @param total
         *            number of scratches
         */
        void onScratch(int total);
    }

    /** Whether to play scratch fx. */
    public boolean mShouldPlayScratchFx = false;

    /** Scratch sound FX. */
    private int[] mBackSounds;
    private int[] mForwardSounds;

    /** Listener invoked after the a scratch occurs. */
    private WeakReference<RecordScratchListener> mListener = new WeakReference<RecordScratchListener>(
            null);

    private SoundPool mSoundPool;
    private Drawable mRecordDrawable;
    private Drawable mTableDrawable;
    private BitmapDrawable mArmDrawable;
    private BitmapDrawable mArmBaseDrawable;
    private Bitmap mRecordBitmap;
    private Bitmap mLabelBitmap;
    private Bitmap mTableBitmap;
    private Bitmap mArmBitmap;
    private Bitmap mArmBaseBitmap;
    private Paint mPaint;

    /* The most recent touch location coordinates */
    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;

    /* Scratch history tracking fields */
    private int mScratchHistoryCount;
    private boolean mScratchIsIncreasing;
    private boolean mSawADownScratch;
    private boolean mSawAnUpScratch;
    private double[] mScratchHistory;

    /*
     * Degree positions from center to the last touch point and at the start of a touch, measured
     * from the x-axis.
     */
    private double mLastDeg;
    private double mDownDeg;

    private float mRecordCenterX;
    private float mRecordCenterY;
    private float mRotateDegrees;
    private float mRotateDegreesOnDown;
    private long mLastRotateUpdateMs;
    private boolean mIsScratching;
    private int mScratchCount;
    /**
     * -1 marks that no frame has been drawn yet; the first drawTable call stores its drawing time
     * here as the table's zero angle.
     */
    private long mStartDrawMs = -1;
    private long mArmMovementLastMs;
    private boolean mArmMovingOut;
    private boolean mArmMoving;
    /**
     * In dp, scaled by mDensityFactor: how far up and left of the record bitmap's top-left corner
     * the arm's coordinate origin sits.
     */
    private float mArmOffset = 55;
    private float mArmDegrees = 0;

    /*
     * Quick and very dirty performance profiling
     */
    private boolean mProfiling = false;
    private long mProfileStartTime;
    private int mProfileTouchEventCount = 0;
    private int mProfileScratchCount;
    private int mProfileDrawCount;

    /**
     * Instantiates a new RecordScratchView.
     *
     * @param context
     */
    public RecordScratchView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new RecordScratchView.
     *
     * @param context
     * @param attrs
     */
    public RecordScratchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new RecordScratchView.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public RecordScratchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Drawables are read by index, in the order of the styleable: record, table, arm, arm
        // base. The arm and arm base must be BitmapDrawables or the casts below throw.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RecordScratchView);

        mRecordDrawable = arr.getDrawable(R.styleable.RecordScratchView_recordDrawable);
        mTableDrawable = arr.getDrawable(R.styleable.RecordScratchView_tableDrawable);
        mArmDrawable =  (BitmapDrawable) arr.getDrawable(R.styleable.RecordScratchView_turntableArmDrawable);
        mArmBaseDrawable = (BitmapDrawable) arr.getDrawable(R.styleable.RecordScratchView_turntableArmBaseDrawable);

        arr.recycle();

        initSound(AudioManager.STREAM_MUSIC);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mDensityFactor = getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the scratch count
     */
    public void setScratchCount(int scratchCount) {
        // This count also picks the sound pair in playScratchSound and is the base that
        // onScratched increments before reporting.
        mScratchCount = scratchCount;
    }

    /**
     * Moves the arm into the parked position over the table
     */
    public void moveArmOut() {
        startArmMovement(true);
    }

    /**
     * Moves the arm into the playing position over the record
     */
    public void moveArmIn() {
        startArmMovement(false);
    }

    /**
     * Sets the label image
     *
     * @param bitmap
     *            to use for the label image
     */
    public void setLabelImage(Bitmap bitmap) {
        mLabelBitmap = bitmap;
        // A null label leaves the current record bitmap, and its old label, in place.
        if (bitmap != null) {
            mRecordBitmap = createRecordBitmap();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRotating();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotating();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Integer division: a 481 px wide view puts the center at 240.
        mRecordCenterX = width / 2;
        mRecordCenterY = height / 2;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mProfiling) {
            mProfileDrawCount++;
        }

        // Order matters: later draws paint over earlier ones, and drawArm reads mRecordBitmap,
        // which drawRecord creates.
        drawTable(canvas);
        drawRecord(canvas);
        drawArm(canvas);

        // Each frame schedules the next one, so the view keeps animating for as long as it is
        // drawn.
        postInvalidateDelayed(REDRAW_RATE_MS);
    }

    /**
     * Draws the turntable, including rotating it
     *
     * @param canvas
     */
    private void drawTable(Canvas canvas) {
        if (mStartDrawMs == -1) {
            mStartDrawMs = getDrawingTime();
        }

        // Not wrapped to 360; the angle keeps growing more negative for as long as the view draws.
        float degrees = (getDrawingTime() - mStartDrawMs) * MS_TO_DEGREES_TABLE;
        if (mTableBitmap == null) {
            try {
                // Cached after the first success; while it stays null, the cast and lookup are
                // retried on every frame.
                mTableBitmap = ((BitmapDrawable) mTableDrawable).getBitmap();
            }
            catch (Exception e) {
                mTableBitmap = null;
                Log.e(TAG, "table bitmap not decoded", e);
                System.gc();
            }
        }

        if (mTableBitmap != null) {
            float top = ((float)getMeasuredHeight() - mTableBitmap.getHeight())/2;
            float left = ((float)getMeasuredWidth() - mTableBitmap.getWidth())/2;
            canvas.save();
            canvas.rotate(degrees, mRecordCenterX, mRecordCenterY);
            canvas.drawBitmap(mTableBitmap, left, top, null);
            canvas.restore();
        }
    }

    /**
     * Draws the record, including rotating it
     *
     * @param canvas
     */
    private void drawRecord(Canvas canvas) {
        updateRecordRotation();
        canvas.save();
        canvas.rotate(mRotateDegrees, mRecordCenterX, mRecordCenterY);
        // The first frame builds the record without a label, shown as a black square, unless
        // setLabelImage already ran.
        if (mRecordBitmap == null) {
            mRecordBitmap = createRecordBitmap();
        }
        float top = ((float)getMeasuredHeight() - mRecordBitmap.getHeight())/2;
        float left = ((float)getMeasuredWidth() - mRecordBitmap.getWidth())/2;
        canvas.drawBitmap(mRecordBitmap, left, top, null);
        canvas.restore();
    }

    /**
     * Draws the arm
     *
     * @param canvas
     */
    private void drawArm(Canvas canvas) {
        updateArmAngle();

        if (mArmBaseBitmap == null) {
            mArmBaseDrawable.setBounds(0, 0, mArmBaseDrawable.getIntrinsicWidth(),
                    mArmBaseDrawable.getIntrinsicHeight());
            mArmBaseBitmap = mArmBaseDrawable.getBitmap();
        }

        if (mArmBitmap == null) {
            mArmDrawable.setBounds(0, 0, mArmDrawable.getIntrinsicWidth(),
                    mArmDrawable.getIntrinsicHeight());
            mArmBitmap = mArmDrawable.getBitmap();
        }

        // Move the coorindate system to the center of where we want to rotate
        canvas.save();
        // The arm is placed relative to the record bitmap's top-left corner, not the view's, so it
        // follows the record's size.
        float left = ((float) getMeasuredWidth() - mRecordBitmap.getWidth()) / 2
                - mArmOffset * mDensityFactor;
        float top = ((float) getMeasuredHeight() - mRecordBitmap.getHeight()) / 2
                - mArmOffset * mDensityFactor;
        canvas.translate(left, top);
        // Base offset (23, 26) dp and the pivot (53, 58) dp below are in the translated arm space;
        // both scale with density.
        canvas.drawBitmap(mArmBaseBitmap, 23 * mDensityFactor, 26 * mDensityFactor, mPaint);
        // Negated so a growing mArmDegrees swings the arm counterclockwise around its pivot.
        canvas.rotate(-mArmDegrees, 53 * mDensityFactor, 58 * mDensityFactor);
        canvas.drawBitmap(mArmBitmap, 0, 0, mPaint);

        canvas.restore();
    }

    /**
     * Update the angle that the arm is angled at (in the xy-plane only).
     */
    private void updateArmAngle() {
        long now = System.currentTimeMillis();
        // mArmMovementLastMs starts at 0, so the first frame sees a delta of the whole current
        // epoch time, and the arm snaps to its end stop at once.
        long delta = now - mArmMovementLastMs;

        float deltaDegrees = delta * ARM_MS_TO_DEGREES;
        // The arm is pushed toward its end on every frame whether or not mArmMoving is set; the
        // clamps below hold it there.
        if (!mArmMovingOut) {
            deltaDegrees = -deltaDegrees;
        }

        mArmDegrees += deltaDegrees;

        // Arm is at the max or min angle in its otherwise free swinging
        if (mArmDegrees < MIN_ARM_DEGREES) {
            mArmDegrees = MIN_ARM_DEGREES;
            mArmMoving = false;
        }
        if (mArmDegrees > MAX_ARM_DEGREES) {
            mArmDegrees = MAX_ARM_DEGREES;
            mArmMoving = false;
        }

        mArmMovementLastMs = now;
    }

    /**
     * Update the angle that the record is rotated.
     */
    private void updateRecordRotation() {
        if (mIsScratching) {
            // If we are currently scratching the new rotation will be based
            // on the finger's current position and the finger's position
            // at the start of the scratch.
            double degChange = mLastDeg - mDownDeg;
            // Finger angle jumps by 360 when it crosses the ±180 line of atan2; since the rotation
            // is an angle, that jump draws the same picture.
            mRotateDegrees = (float) (mRotateDegreesOnDown + degChange);
        }
        else {
            // Not scratching. Rotate the record at the normal rotational rate.
            long now = System.currentTimeMillis();
            long delta = now - mLastRotateUpdateMs;
            // Delta is the time since the last frame, or since startRotating, which resets the
            // clock so time held under a finger is not added.
            mRotateDegrees += delta * MS_TO_DEGREES_RECORD;

            // Keeps the angle in [0, 360], one correction per frame.
            if (mRotateDegrees > 360) {
                mRotateDegrees -= 360;
            }
            if (mRotateDegrees < 0) {
                mRotateDegrees += 360;
            }

            mLastRotateUpdateMs = now;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        if (mProfiling) {
            mProfileTouchEventCount++;
        }

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Recorded for every down, even outside the circle, but it only drives rotation
                // once scratching starts below.
                mDownDeg = calcDegrees(mDownX, mDownY);
                mRotateDegreesOnDown = mRotateDegrees;

                if (isInsideCircle(mDownX, mDownY)) {
                    clearScratchHistory();
                    mIsScratching = true;
                    // Rotation is not actually halted here; updateRecordRotation switches to
                    // finger tracking because mIsScratching is set.
                    stopRotating();

                    mLastX = mDownX;
                    mLastY = mDownY;
                    mLastDeg = mDownDeg;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsScratching) {
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mLastDeg = calcDegrees(mLastX, mLastY);

                    analyzeScratch(mLastDeg);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Both cancel and up end the scratch and restart normal rotation from the current
                // angle.
                startRotating();
                break;

            case MotionEvent.ACTION_UP:
                startRotating();
                break;
        }

        // Always consumed, so this view keeps receiving the move and up events of every gesture
        // that starts on it.
        return true;
    }

    /**
     * Tests whether the the specified (x,y) position is inside the turntable circle.
     *
     * @param x
     * @param y
     * @return whether the (x, y) location is inside the circle.
     */
    private boolean isInsideCircle(float x, float y) {
        // The hit circle has half the view's width as its radius and ignores the bitmap sizes and
        // the view height.
        int diameter = getMeasuredWidth();

        // This is the center of the turntable circle
        double cX = mRecordCenterX;
        double cY = mRecordCenterY;

        double diffX = cX - x;
        double diffY = cY - y;

        double distanceFromCenter = Math.sqrt(diffX * diffX + diffY * diffY);

        return distanceFromCenter < (diameter / 2);
    }

    /**
     * Calculates the degree from center to the last touch point. This degree is in the range of
     * -180 to 180 degrees depending on the location of the coordinates.
     *
     * @param x
     *            f the value of x coordinate
     * @param y
     *            f the value of y coordinate
     * @return digree position
     */
    private double calcDegrees(float x, float y) {
        // This is the center of the turntable circle
        double cX = mRecordCenterX;
        double cY = mRecordCenterY;

        double diffX = x - cX;
        double diffY = y - cY;

        // Screen y grows downward, so angles increase clockwise: a point right of center gives 0,
        // below gives 90, above gives -90.
        double angleRadians = (Math.atan2(diffY, diffX));
        double degrees = angleRadians * RAD_TO_DEGREES;

        return degrees;
    }

    private void startRotating() {
        mIsScratching = false;
        mLastRotateUpdateMs = System.currentTimeMillis();
        // Restarts the redraw loop if it had stopped, for example after the view was attached
        // again.
        postInvalidate();
    }

    private void stopRotating() {
        postInvalidate();
    }

    private void clearScratchHistory() {
        mScratchHistoryCount = 0;
        // Huge number so we won't run out.
        mScratchHistory = new double[500];

        mScratchIsIncreasing = false;
        mSawADownScratch = false;
        mSawAnUpScratch = false;
    }

    /**
     * Analyze the most recent movement for scratches.
     *
     * @param absDegree
     *            the most recent absolute degree
     */
    private void analyzeScratch(double absDegree) {
        double thisDegree = absDegree;
        double lastDegree;
        double difference;
        boolean increasing;

        mScratchHistory[mScratchHistoryCount] = thisDegree;
        mScratchHistoryCount++;

        // Comparison starts at the third sample, between the newest two; the step from the first
        // sample to the second is never evaluated.
        if (mScratchHistoryCount > 2) {
            lastDegree = mScratchHistory[mScratchHistoryCount - 2];

            difference = thisDegree - lastDegree;

            if (difference != 0) {
                if (Math.abs(difference) > 180.0) {
                    increasing = (difference < 0) ? true : false;
                }
                else {
                    increasing = (difference > 0) ? true : false;
                }

                // mScratchIsIncreasing starts false, so after a reset the first increasing step
                // counts as a direction change and the first decreasing one does not.
                if (increasing != mScratchIsIncreasing) {
                    if (increasing) {
                        mSawAnUpScratch = true;
                        playScratchSound(increasing);
                    }
                    else {
                        mSawADownScratch = true;
                        playScratchSound(increasing);
                    }
                }

                mScratchIsIncreasing = increasing;
            }

            // Only go through so many events from ACTION_DOWN to ACTION_UP
            // before we reset analysis. (If we didn't see two full scratches
            // in that time frame we probably didn't see one.)
            if (mSawADownScratch && mSawAnUpScratch) {
                onScratched();
                clearScratchHistory();
            }
            else if (mScratchHistoryCount >= mScratchHistory.length) {
                clearScratchHistory();
            }
        }
    }

    /**
     * Play scratch sound.
     *
     * @param forward
     *            true for scratch forward, false for scratch backward.
     */
    private void playScratchSound(boolean forward) {
        if (mShouldPlayScratchFx) {
            // Each completed scratch advances to the next of the four sound pairs: count 5 uses
            // index 1.
            int soundIndex = mScratchCount % mForwardSounds.length;
            int soundId = (forward) ? mForwardSounds[soundIndex] : mBackSounds[soundIndex];
            float volume = MediaPlayerFacade.getSoundFXVolume(getContext());
            mSoundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Invoked after we detect a scratch.
     *
     * Notifies the listener of the new scratch count.
     */
    private void onScratched() {
        mScratchCount++;

        if (mProfiling) {
            mProfileScratchCount++;
        }

        RecordScratchListener listener = mListener.get();
        if (listener != null) {
            listener.onScratch(mScratchCount);
        }
    }

    /**
     * Start the arm movement towards the table (if armMovingOut is true) or towards the record (if
     * armMovingOut is false)
     *
     * @param armMovingOut
     */
    private void startArmMovement(boolean armMovingOut) {
        if (!mArmMoving || mArmMovingOut != armMovingOut) {
            mArmMovementLastMs = System.currentTimeMillis();
            mArmMoving = true;
            mArmMovingOut = armMovingOut;
            invalidate(); // Force the arm to move
        }
    }

    /**
     * Sets the Record Scratch Listener
     *
     * @param listener
     *            RecordScratchListener
     */
    public void setRecordScratchListener(RecordScratchListener listener) {
        mListener = new WeakReference<RecordScratchListener>(listener);
    }

    /**
     * Compose the record bitmap and label bitmap.
     *
     * @return Bitmap composed of two bitmaps
     */
    private Bitmap createRecordBitmap() {
        Bitmap mergedBitmap;
        int width = mRecordDrawable.getIntrinsicWidth();
        int height = mRecordDrawable.getIntrinsicHeight();

        try {
            mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mergedBitmap);

            float density = getContext().getResources().getDisplayMetrics().density;
            // Label side is 80 dp: 160 px at density 2.
            int labelWidth = (int) (LABEL_WIDTH_MDPI * density);
            int labelHeight = (int) (LABEL_WIDTH_MDPI * density);

            // At density 1.5 the scaled size would be 120 px; this density uses a fixed 140 px
            // instead.
            if (density == 1.5) {
                labelWidth = LABEL_WIDTH_HDPI;
                labelHeight = LABEL_WIDTH_HDPI;
            }
            int borderLeft = (width - labelWidth)/2;
            int borderTop = (height - labelHeight)/2;

            Rect destRect = new Rect();
            destRect.left = borderLeft;
            destRect.top = borderTop;
            destRect.right = borderLeft + labelWidth;
            destRect.bottom = borderTop + labelHeight;

            if (mLabelBitmap != null) {
                Rect srcRect = new Rect();
                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = mLabelBitmap.getWidth();
                srcRect.bottom = mLabelBitmap.getHeight();

                // The label is drawn first and the record bitmap over it, so the label shows only
                // where the record image is transparent.
                canvas.drawBitmap(mLabelBitmap, srcRect, destRect, null);
            }
            else {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                canvas.drawRect(destRect, paint);
            }
            canvas.drawBitmap(((BitmapDrawable) mRecordDrawable).getBitmap(), 0, 0, null);

        }
        catch (Exception e) {
            System.gc();

            // Just use the base record image (which won't have a label on it).
            // This should guarantee we show up.
            mergedBitmap = ((BitmapDrawable) mRecordDrawable).getBitmap();
            Log.e(TAG, "record bitmap not created", e);
        }

        return mergedBitmap;
    }

    /**
     * Start profiling the class
     */
    public void startProfiling() {
        mProfiling = true;
        mProfileStartTime = System.currentTimeMillis();
        mProfileTouchEventCount = 0;
        mProfileScratchCount = 0;
        mProfileDrawCount = 0;
    }

    /** Stops profiling the class */
    public void endProfiling() {
        logProfile();
        mProfiling = false;
    }

    /** Log the current profile if profiling is on */
    private void logProfile() {
        long elapsedTime = System.currentTimeMillis() - mProfileStartTime;
        Log.v(TAG, "Record scratch profile: " + mProfileTouchEventCount + " touch events in "
                + elapsedTime + "ms for " + mProfileScratchCount + " srcatches."
                + "  " + mProfileDrawCount + " draws");
    }

    /**
     * Initialize the Sound FX sound IDs and SoundPool object.
     *
     * @param streamType
     *            Integer value of Audio stream type.
     */
    private void initSound(int streamType) {
        // At most two scratch sounds play at once; each slot in the arrays holds a back/forward
        // pair for the same index.
        mSoundPool = new SoundPool(2, streamType, 0);
        mBackSounds = new int[4];
        mForwardSounds = new int[4];
        mBackSounds[0] = mSoundPool.load(getContext(), R.raw.recordscratch_01_bw,
                RECORD_SCRATCH_FX_PRIORITY);
        mForwardSounds[0] = mSoundPool.load(getContext(), R.raw.recordscratch_01_fw,
                RECORD_SCRATCH_FX_PRIORITY);
        mBackSounds[1] = mSoundPool.load(getContext(), R.raw.recordscratch_02_bw,
                RECORD_SCRATCH_FX_PRIORITY);
        mForwardSounds[1] = mSoundPool.load(getContext(), R.raw.recordscratch_02_fw,
                RECORD_SCRATCH_FX_PRIORITY);
        mBackSounds[2] = mSoundPool.load(getContext(), R.raw.recordscratch_03_bw,
                RECORD_SCRATCH_FX_PRIORITY);
        mForwardSounds[2] = mSoundPool.load(getContext(), R.raw.recordscratch_03_fw,
                RECORD_SCRATCH_FX_PRIORITY);
        mBackSounds[3] = mSoundPool.load(getContext(), R.raw.recordscratch_04_bw,
                RECORD_SCRATCH_FX_PRIORITY);
        mForwardSounds[3] = mSoundPool.load(getContext(), R.raw.recordscratch_04_fw,
                RECORD_SCRATCH_FX_PRIORITY);
    }
}
