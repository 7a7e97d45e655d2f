package com.ixravia.oneohsix.interactivevote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixravia.oneohsix.R;

import java.lang.ref.WeakReference;

/**
 * Contestant tile whose image is kept square and which draws two columns of stacked vote bars
 * (everyone and user) over it, depending on the display mode.
 */
public class ContestantView extends RelativeLayout {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = ContestantView.class.getSimpleName();

    public static final int MODE_IDLE = 1;
    public static final int MODE_IDLE_NO_INFO = 2;
    public static final int MODE_SELECTED = 3;
    public static final int MODE_WINNER = 4;
    public static final int MODE_DIM = 5;
    public static final int MODE_DIM_NO_INFO = 6;

    private static final int DIM_ALPHA_LEVEL = 127;

    /**
     * Also scales the everyone bars in calcEveryoneBars, so votes set before the first layout use
     * 13.
     */
    public int maximumBars = 13; // recalculated once the layout is known

    private int mEveryoneVotes;
    private int mUserVotes;

    private Bitmap mUserBarBitmap;
    private Bitmap mEveryoneBarBitmap;
    private Bitmap mContestantBitmap;

    // Measurements calculated when the ImageView layout is complete
    private int mBarWidth; // the width of the vote bars Bitmap
    private int mBarHeight; // the height of the vote bars Bitmap
    private int mBarStartTop; // the top starting point for the vote bars
    private int mBarStartBottom; // the bottom starting point for the vote bars
    private int mEveryoneBarLeft; // the left starting point of the vote bars
    private int mUserBarLeft; // the left starting point of the vote bars

    private boolean mVoteIndicatorEnabled = false;
    private boolean mDimmed = false;

    // original Contestant name and description text color
    private int mNameTextColor = 0;
    private int mDescriptionTextColor = 0;

    private int mIdleBgId;
    private int mSelectedBgId;
    private int mWinnerBgId;
    private int mMode;

    public interface OnSizeChangedListener {
        /**
         * Called whenever the size of the view changes.
         *
         * @param view the view
         */
        public void onSizeChanged(ContestantView view);
    }

    /**
     * Only a weak reference is held. The caller must keep the listener reachable or callbacks
     * silently stop.
     */
    private WeakReference<OnSizeChangedListener> mOnSizeChangedListener =
        new WeakReference<OnSizeChangedListener>(null);

    /**
     * Only resizes, with filtering off.
     */
    protected Bitmap scaleBitmap(Bitmap origBitmap, int desiredWidth, int desiredHeight) {
        // Generate the bitmap at the specified size.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
            origBitmap, desiredWidth, desiredHeight, false);

        return resizedBitmap;
    }

    public ContestantView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the attributes specified in attrs.xml using our custom names
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContestantView);

        // We create a drawable from the given attributes, and figure out which type of
        // drawable they define.
        Drawable drawable;

        drawable = a.getDrawable(R.styleable.ContestantView_everyone_bar);
        // Both bar attributes must be BitmapDrawables. Any other drawable type fails the cast.
        mEveryoneBarBitmap = ((BitmapDrawable) drawable).getBitmap();

        drawable = a.getDrawable(R.styleable.ContestantView_user_bar);
        mUserBarBitmap = ((BitmapDrawable) drawable).getBitmap();

        mIdleBgId = a.getResourceId(R.styleable.ContestantView_idle_bg, 0);
        mSelectedBgId = a.getResourceId(R.styleable.ContestantView_selected_bg, 0);
        mWinnerBgId = a.getResourceId(R.styleable.ContestantView_winner_bg, 0);

        // We were done with the attributes TypedArray, so recycle it.
        a.recycle();

        // The child views are not updated here. They only change on the first setMode call.
        mMode = MODE_IDLE;

        // Setting willNotDraw to false so it will draw the vote bars
        setWillNotDraw(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        ImageView civ = (ImageView) findViewById(R.id.iv_contestant_image);

        // setLayoutParams requests another layout. The bar positions below use the current,
        // non-square size until that pass runs.
        if (civ.getWidth() != civ.getHeight()) {
            // Change height to match width
            ViewGroup.LayoutParams params = civ.getLayoutParams();
            params.height = civ.getWidth();
            civ.setLayoutParams(params);
        }

        // Bars are about 30% as wide as the ImageView
        mBarWidth = (int) (civ.getWidth() * 0.3f);

        // Default to original bars height
        mBarHeight = mEveryoneBarBitmap.getHeight();

        // if the asset width doesn't match the required width
        if (mEveryoneBarBitmap.getWidth() != mBarWidth) {
            // get the scale factor used to change that original bitmap to the new width
            float scaleFactor = (float) mBarWidth / (float) mEveryoneBarBitmap.getWidth();

            // scale the original bars height with the same scaling factor used for the width
            mBarHeight = (int) ((float) mEveryoneBarBitmap.getHeight() * scaleFactor);

            // get the scale the bitmaps to the calculated size
            if (mBarWidth > 0 && mBarHeight > 0) {
                mEveryoneBarBitmap = scaleBitmap(mEveryoneBarBitmap, mBarWidth,
                        mBarHeight);
                mUserBarBitmap = scaleBitmap(mUserBarBitmap, mBarWidth, mBarHeight);
            }

            Log.d(TAG, "Scaling bars ImageViewWidth: " + civ.getWidth() + " Bar Bitmap Width: " +
                    mEveryoneBarBitmap.getWidth() + " mBarWidth: " + mBarWidth + " mBarHeight: " +
                    mBarHeight + " Scale Factor: " + scaleFactor);
        }

        // Bars are drawn 1/3 barHeight above the image view rect, so they will overlap from one
        // contestant display to the other.
        mBarStartTop = (civ.getTop() - (mBarHeight / 3));

        // Ok, well, not exactly AT the bottom.
        mBarStartBottom = (civ.getBottom() - mBarHeight);

        // Each of the two bars we draw (everyone & user) are separated from each other by the
        // same distance as their width from the edge of the view
        mEveryoneBarLeft = (int) ((civ.getWidth() - (mBarWidth * 2)) / 3f);

        mUserBarLeft = (2 * mEveryoneBarLeft) + mBarWidth;

        // Determine the max number of bars that will fit on the screen
        if (mBarHeight > 0) {
            // Counts the bars that fit above mBarStartTop, plus the one at it and one clipped by
            // the top edge. For example, image top 300 and bar height 30 give start top 290, 290 /
            // 30 = 9, + 2 = 11 bars, the last drawn at y = -10.
            maximumBars = (mBarStartTop / mBarHeight) + 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mVoteIndicatorEnabled) {
            Paint paint = null; // default to no Dimming

            if (mDimmed) {
                paint = new Paint();

                // Dim the bars through the color filter of the paint they are drawn with.
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(DIM_ALPHA_LEVEL, 0, 0, 0),
                            PorterDuff.Mode.SRC_ATOP));
            }

            drawBars(canvas, mEveryoneBarBitmap, mEveryoneBarLeft, mEveryoneVotes, paint);
            drawBars(canvas, mUserBarBitmap, mUserBarLeft, mUserVotes, paint);
        }
    }

    private void drawBars(Canvas canvas,
                          Bitmap barBitmap,
                          int xCoord,
                          int votes, Paint barsPaint) {
        // Limit the number of bars to what fits on the canvas
        int absVotes = (Math.abs(votes) > maximumBars ? maximumBars : Math.abs (votes));

        // Bars are drawn at the top for positive votes and bottom for negative votes
        int drawDirection = (votes < 0 ? -1 : 1);
        // Positive votes stack upward from mBarStartTop. Negative votes stack downward from
        // mBarStartBottom.
        int yCoord = (votes < 0 ? mBarStartBottom : mBarStartTop);

        for (int i = 0; i < absVotes; i++ ) {
            // Draw upwards from the top for positive votes, or downwards from the bottom for negative votes
            canvas.drawBitmap (barBitmap, xCoord, yCoord - (mBarHeight * i * drawDirection),
                               barsPaint);
        }
    }

    public void setContestantBitmap(Bitmap b) {
        // The previous bitmap is recycled. Callers must not pass the bitmap that is already set or
        // keep using a replaced one.
        if (mContestantBitmap != null) {
            mContestantBitmap.recycle();
        }

        mContestantBitmap = b;

        ImageView iv = (ImageView) findViewById(R.id.iv_contestant_image);
        iv.setImageBitmap(mContestantBitmap);

        postInvalidate();
    }

    public void setMode(int mode) {
        // The mode is stored before the view check, so isWinner() reflects it even when the layout
        // is incomplete.
        mMode = mode;

        TextView contestantName = (TextView) findViewById(R.id.iv_contestant_name);
        TextView contestantDescription = (TextView) findViewById(R.id.iv_contestant_description);
        View contestantWinner = findViewById(R.id.iv_contestant_winner);
        ImageView contestantImage = (ImageView) findViewById(R.id.iv_contestant_image);

        // Test for the element list and return if not all valid
        if (contestantName == null || contestantDescription == null || contestantImage == null) {
            Log.w(TAG, "Layout is missing required view elements");
            return;
        }

        // Change visibility of text and vote indicator based on the display mode
        switch (mMode) {
            // These modes hide the text and show the vote bars. All other modes show the text and
            // hide the bars.
            case MODE_IDLE_NO_INFO:
            case MODE_SELECTED:
            case MODE_DIM_NO_INFO:
                contestantName.setVisibility(INVISIBLE);
                contestantDescription.setVisibility(INVISIBLE);
                mVoteIndicatorEnabled = true;
                break;

            default:
                contestantName.setVisibility(VISIBLE);
                contestantDescription.setVisibility(VISIBLE);
                mVoteIndicatorEnabled = false;
        }

        if (contestantWinner != null) {
            // Add depiction of a winner if in that mode
            if (mMode == MODE_WINNER) {
                contestantWinner.setVisibility(VISIBLE);
                setContestantInfoBold(true);
            } else {
                contestantWinner.setVisibility(INVISIBLE);
                setContestantInfoBold(false);
            }
        }

        // Store the valid colors to use as a base for dimming the text values
        if (mNameTextColor == 0) {
            mNameTextColor = contestantName.getCurrentTextColor();
        }

        if (mDescriptionTextColor == 0) {
            mDescriptionTextColor = contestantDescription.getCurrentTextColor();
        }

        // Dim / Unbrightens the contestant title and description text based on the state
        if (mMode == MODE_DIM || mMode == MODE_DIM_NO_INFO) {
            // Mask the original text colors down to an alpha of at most 0x7F
            contestantName.setTextColor(Color.argb(DIM_ALPHA_LEVEL, 0xFF, 0xFF, 0xFF) & mNameTextColor);
            contestantDescription.setTextColor(Color.argb(DIM_ALPHA_LEVEL, 0xFF, 0xFF, 0xFF)
                    & mDescriptionTextColor);
            contestantImage.setColorFilter(Color.argb(DIM_ALPHA_LEVEL, 0x00, 0x00, 0x00),
                    PorterDuff.Mode.SRC_ATOP);
            mDimmed = true;
        } else {
            // Restore the colors to full brightness
            contestantName.setTextColor(mNameTextColor);
            contestantDescription.setTextColor(mDescriptionTextColor);
            contestantImage.clearColorFilter();
            mDimmed = false;
        }

        // Set the background as selected if in that mode
        switch (mMode) {
            case MODE_WINNER:
                contestantImage.setBackgroundResource(mWinnerBgId);
                break;

            case MODE_SELECTED:
                contestantImage.setBackgroundResource(mSelectedBgId);
                break;

            case MODE_IDLE:
            case MODE_IDLE_NO_INFO:
            case MODE_DIM:
            case MODE_DIM_NO_INFO:
            default:
                contestantImage.setBackgroundResource(mIdleBgId);
        }

        postInvalidate();
    }

    private void changeBold(TextView tv, boolean enableBold) {
        if (tv != null) {
            Typeface currentTypeface = tv.getTypeface();
            if (enableBold) {
                tv.setTypeface(currentTypeface, Typeface.BOLD);
            } else {
                tv.setTypeface(currentTypeface, Typeface.NORMAL);
            }
        }
    }

    private void setContestantInfoBold(boolean bold) {
        TextView contestantName = (TextView) findViewById(R.id.iv_contestant_name);
        TextView contestantDescription = (TextView) findViewById(R.id.iv_contestant_description);

        changeBold(contestantName, bold);
        changeBold(contestantDescription, bold);
    }

    public void setContestantName(String name) {
        TextView contestantName = (TextView) findViewById(R.id.iv_contestant_name);
        if (contestantName != null) {
            contestantName.setText(name);
        }
    }

    public void setContestantDescription(String description) {
        TextView contestantDescription = (TextView) findViewById(R.id.iv_contestant_description);
        if (contestantDescription != null) {
            contestantDescription.setText(description);
        }
    }

    /**
     * Stored as a raw bar count and clamped to maximumBars only when drawn.
     */
    public void setUserVotes(int votes) {
        mUserVotes = votes;
        postInvalidate();
    }

    /**
     * Bars are computed from maximumBars at call time and are not recomputed when a later layout
     * changes maximumBars.
     */
    public void setEveryoneVotes(int everyoneVotes, int maxVotes) {
        mEveryoneVotes = calcEveryoneBars(everyoneVotes, maxVotes);
        Log.d(TAG, " Everyone Votes: " + mEveryoneVotes);
        postInvalidate();
    }

    private int calcEveryoneBars(int myVotes, int maxVotes) {
        int maxEveryoneBars;

        // A zero maximum would otherwise divide by zero.
        if (maxVotes == 0) {
            maxEveryoneBars = 0;
        } else {
            // A contestant with maxVotes votes fills 80% of maximumBars. For example, 11 bars, 5
            // of 10 votes gives 0.8 * 11 * 5 / 10 = 4.4, truncated to 4. The sign of myVotes is
            // kept, so negative counts draw downward.
            maxEveryoneBars = (int) ((0.8 * maximumBars * myVotes) / Math.abs(maxVotes));
        }

        return maxEveryoneBars;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener l) {
        mOnSizeChangedListener = new WeakReference<OnSizeChangedListener>(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        OnSizeChangedListener l = mOnSizeChangedListener.get();
        if (l != null) {
            l.onSizeChanged(this);
        }
    }

    public boolean isWinner() {
        return (mMode == MODE_WINNER);
    }
}
