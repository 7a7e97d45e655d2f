/*
 * Draws a countdown to a set Date as seven digit bitmaps (hour hundreds, tens and ones, then
 * minute and second pairs), with a banner below and two separator images between the groups. Once
 * that time has passed, it shows a centred image for mDurationMs, after which the mode becomes
 * past. updateNumbers is the only writer of the digit fields and mMode, and the draw methods read
 * them. It runs from onDraw and from a Runnable that reposts itself every 150 ms while the view is
 * attached and invalidates whenever updateNumbers recomputes. Until setTime supplies a Date,
 * updateNumbers returns false, mMode stays at countdown, and onDrawCounter skips drawing.
 */
package com.ixravia.oneohsix.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

import java.util.Date;

public class CountdownView extends View {
    private static final String TAG = "CountdownView";

    /**
     * When true, a zero hour-hundreds digit is skipped, and so is a zero hour-tens digit after it,
     * so at most two leading places are dropped.
     */
    private static final boolean REMOVE_LEADING_ZEROS = true;

    /**
     * Matches the seven cases in getNumber and the seven entries in PLACE_LOCATIONS_MDPI.
     */
    private static final int NUM_PLACES = 7;

    private static final int SINGLE_NUMBER_WIDTH = 28;

    private static final int MODE_COUNTDOWN = 0;
    private static final int MODE_LIVE = 1;
    private static final int MODE_PAST = 2;

    /**
     * Left offsets in dp for places 0 to 6, scaled by mDensityFactor at draw time; at density 2,
     * place 3 lands at (int) 129.2 = 129 px.
     */
    private static final float[] PLACE_LOCATIONS_MDPI = new float[] {
        0.0f, 19.6f, 39.3f, 64.6f, 83.6f, 109.3f, 128.3f
    };

    /**
     * One offset falls between places 2 and 3 (hours and minutes), the other between places 4 and
     * 5 (minutes and seconds).
     */
    private static final float[] SEPARATOR_LOCATIONS_MDPI = new float[] {
        59.3f,  104f
    };

    /**
     * Indexed by the starting place (0, 1 or 2), so the banner moves right as leading hour digits
     * are dropped.
     */
    private static final float[] COUNTDOWN_BANNER_LEFT_MDPI = new float[] {
        30f, 39.5f, 49f
    };

    private BitmapDrawable mCountdownBannerDrawable;
    private BitmapDrawable mLiveNowDrawable;
    private BitmapDrawable mNumberSpacerDrawable;

    private Bitmap[] mNumberBitmaps;

    private Date mCountdownTime;

    private int mHourHundreds;
    private int mHourTens;
    private int mHourOnes;

    private int mMinTens;
    private int mMinOnes;

    private int mSecTens;
    private int mSecOnes;

    /**
     * Defaults to two hours; once now is later than the countdown time by more than this,
     * updateNumbers switches to past mode.
     */
    private long mDurationMs = 2 * 60 * 60 * 1000;

    /**
     * Starts at -1 so the first updateNumbers call passes the 100 ms throttle.
     */
    private long lastMs = -1;

    /**
     * Reused on every draw instead of allocating new rects per digit.
     */
    private Rect mSrcRect = new Rect();
    private Rect mDstRect = new Rect();

    private Runnable mUpdateRunnable;

    private float mDensityFactor;

    private int mMode;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The three attributes are cast to BitmapDrawable and getBitmap is called on them when
        // drawing, so each must name a bitmap image.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable._home_CountdownView);
        mCountdownBannerDrawable = (BitmapDrawable) a.getDrawable(R.styleable._home_CountdownView_countdownBanner);
        mLiveNowDrawable = (BitmapDrawable) a.getDrawable(R.styleable._home_CountdownView_liveNowImage);

        loadNumberBitmaps();

        mNumberSpacerDrawable = (BitmapDrawable) a.getDrawable(R.styleable._home_CountdownView_numberSpacer);
        a.recycle();

        mDensityFactor = getResources().getDisplayMetrics().density;
    }

    private void loadNumberBitmaps() {
        // The index equals the digit value, so a getNumber result indexes this array directly.
        mNumberBitmaps = new Bitmap[10];
        mNumberBitmaps[0] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_0)).getBitmap();
        mNumberBitmaps[1] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_1)).getBitmap();
        mNumberBitmaps[2] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_2)).getBitmap();
        mNumberBitmaps[3] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_3)).getBitmap();
        mNumberBitmaps[4] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_4)).getBitmap();
        mNumberBitmaps[5] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_5)).getBitmap();
        mNumberBitmaps[6] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_6)).getBitmap();
        mNumberBitmaps[7] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_7)).getBitmap();
        mNumberBitmaps[8] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_8)).getBitmap();
        mNumberBitmaps[9] = ((BitmapDrawable) getResources().getDrawable(R.drawable.home_countdown_9)).getBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Refreshes mode and digits before dispatching; within 100 ms of the last refresh it
        // returns false and the earlier values are used.
        updateNumbers();

        switch (mMode) {
            case MODE_COUNTDOWN:
                onDrawCounter(canvas);
                break;
            case MODE_LIVE:
                onDrawLiveNow(canvas);
                break;
            case MODE_PAST:
                onDrawPast(canvas);
                break;
        }
    }

    private void onDrawCounter(Canvas canvas) {
        if (mCountdownTime != null) {
            canvas.save();

            canvas.translate(getPaddingLeft(), 0);

            Rect srcRect = mSrcRect;
            Rect dstRect = mDstRect;

            // Example: 5 hours left gives hundreds 0 and tens 0, so startingPlace becomes 2 and
            // the banner is placed at 49 dp.
            int startingPlace = 0;

            if (REMOVE_LEADING_ZEROS) {
                if (getNumber(0) == 0) {
                    startingPlace = 1;
                    if (getNumber(1) == 0) {
                        startingPlace = 2;
                    }
                }
            }

            int height = getHeight();
            int countdownTop = getPaddingTop();

            Bitmap bannerBitmap = mCountdownBannerDrawable.getBitmap();
            int bannerLeft = (int) (COUNTDOWN_BANNER_LEFT_MDPI[startingPlace] * mDensityFactor);
            int banHeight = bannerBitmap.getHeight();
            // The banner is aligned to the bottom padding, while the digits are aligned to the top
            // padding.
            int bannerTop = height - banHeight - getPaddingBottom();

            canvas.drawBitmap(bannerBitmap, bannerLeft, bannerTop, null);

            for (int place = startingPlace; place < NUM_PLACES; place++) {
                int number = getNumber(place);
                // Hours of 1000 or more make the hundreds digit 10 or more, which has no bitmap,
                // so a warning is logged and 0 is drawn instead.
                if (number >= mNumberBitmaps.length) {
                    Log.w(TAG, "bad time");
                    number = 0;
                }

                Bitmap srcBitmap = mNumberBitmaps[number];

                srcRect.left = 0;
                srcRect.right = srcRect.left + srcBitmap.getWidth();
                srcRect.top = 0;
                srcRect.bottom = srcRect.top + srcBitmap.getHeight();

                // Only positions are scaled by density; the destination is the bitmap's own size,
                // so digits are drawn unscaled.
                dstRect.left = (int) (PLACE_LOCATIONS_MDPI[place] * mDensityFactor);
                dstRect.right = dstRect.left + srcBitmap.getWidth();
                dstRect.top = countdownTop;
                dstRect.bottom = dstRect.top + srcBitmap.getHeight();

                canvas.drawBitmap(srcBitmap, srcRect, dstRect, null);
            }

            // Separators sit 5.6 dp below the top of the digits.
            int separatorTop = (int) (countdownTop + 5.6 * mDensityFactor);
            Bitmap separator = mNumberSpacerDrawable.getBitmap();
            canvas.drawBitmap(separator, SEPARATOR_LOCATIONS_MDPI[0] * mDensityFactor, separatorTop, null);
            canvas.drawBitmap(separator, SEPARATOR_LOCATIONS_MDPI[1] * mDensityFactor, separatorTop, null);

            canvas.restore();
        }
    }

    public void setDuration(int durationMins) {
        // Converts minutes to milliseconds; 90 gives 5,400,000.
        mDurationMs = durationMins * 60 * 1000;
    }

    private boolean updateNumbers() {
        if (mCountdownTime == null) {
            return false;
        }

        Date now = new Date();
        long nowMs = now.getTime();

        // skip if already updated within the last 100 ms
        if (nowMs - 100 < lastMs) {
            return false;
        }

        lastMs = nowMs;

        // An exact match with now is not before now, so it takes the countdown branch with zero
        // time left.
        if (mCountdownTime.before(now)) {
            long difference = now.getTime() - mCountdownTime.getTime();
            if (difference > mDurationMs) {
                mMode = MODE_PAST;
            } else {
                mMode = MODE_LIVE;
            }
        } else {
            mMode = MODE_COUNTDOWN;
            long thenMs = mCountdownTime.getTime();

            // Integer division drops partial seconds. Example: 3,723,500 ms gives 3723 s, then 1
            // h, 123 s left, 2 min and 3 s, so the digits are 0,0,1,0,2,0,3.
            long timeLeftSeconds = (thenMs - nowMs) / 1000;
            int hours = (int) (timeLeftSeconds / 3600);
            timeLeftSeconds = timeLeftSeconds - hours * 60 * 60;
            int mins = (int) (timeLeftSeconds / 60);
            int secs = (int) (timeLeftSeconds - mins * 60);

            // Peels off decimal digits from the highest place down, subtracting each one before
            // taking the next.
            mHourHundreds = hours / 100;
            hours -= (mHourHundreds * 100);
            mHourTens = hours / 10;
            hours -= mHourTens * 10;
            mHourOnes = hours;

            mMinTens = mins / 10;
            mins -= mMinTens * 10;
            mMinOnes = mins;

            mSecTens = secs / 10;
            secs -= mSecTens * 10;
            mSecOnes = secs;
        }

        // Returns true in live and past modes too, so the update Runnable invalidates in every
        // mode.
        return true;
    }

    private int getNumber(int place) {
        int val;

        switch (place) {
            case 0:
                val = mHourHundreds;
                break;
            case 1:
                val = mHourTens;
                break;
            case 2:
                val = mHourOnes;
                break;
            case 3:
                val = mMinTens;
                break;
            case 4:
                val = mMinOnes;
                break;
            case 5:
                val = mSecTens;
                break;
            case 6:
                val = mSecOnes;
                break;
            default:
                // Only places 0 to 6 exist; any other value is a programming error.
                throw new RuntimeException("invalid place");
        }

        return val;
    }

    private void onDrawLiveNow(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        Bitmap bitmap = mLiveNowDrawable.getBitmap();
        int bitWidth = bitmap.getWidth();
        int bitHeight = bitmap.getHeight();

        // Centres the bitmap using integer halves, ignoring padding.
        canvas.drawBitmap(bitmap, width / 2 - bitWidth / 2, height / 2 - bitHeight / 2, null);
    }

    private void onDrawPast(Canvas canvas) {
    }

    public void setTime(Date countdown) {
        // Does not invalidate; while attached, the update Runnable redraws within about 150 ms.
        mCountdownTime = countdown;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching starts the periodic refresh, and detaching stops it, so no callbacks run while
        // the view is off screen.
        startUpdating();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopUpdating();
    }

    private void startUpdating() {
        // The null check keeps a second attach from starting a parallel refresh chain.
        if (mUpdateRunnable == null) {
            mUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (updateNumbers()) {
                        invalidate();
                    }

                    // Reposts itself unconditionally; the chain ends only when stopUpdating
                    // removes it.
                    postDelayed(this, 150);
                }
            };
            post(mUpdateRunnable);
        }
    }

    private void stopUpdating() {
        removeCallbacks(mUpdateRunnable);
        // Clearing the field lets the next attach create and post a fresh Runnable.
        mUpdateRunnable = null;
    }
}
