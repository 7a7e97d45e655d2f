/*
 * Draws a vertical vote meter on a FrameLayout. The background is tiled with bar bitmaps: rows
 * below a fill line use the vote bar and rows above use the off bar. The fill line rises in
 * proportion to the vote count on a scale of 50, which is ten groups of five. Ten TextView labels
 * reading 5 to 50 sit at the right edge, stacked from the bottom, one per group height. Sizes are
 * computed in onMeasure, the bar bitmaps are built lazily on the first draw, and setVoteCount
 * redraws.
 */
package com.ixravia.oneohsix.videovote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixravia.oneohsix.Log;
import com.ixravia.oneohsix.R;

public class VoteScaleView extends FrameLayout {
  /**
   * Width of the group background strip before scaling by the display density.
   */
  private static final float VOTE_BAR_WIDTH_MDPI = 35.0f;
  private static final String TAG = null;
  
  private BitmapDrawable mVoteBarDrawable;
  private BitmapDrawable mOffBarDrawable;
  private BitmapDrawable mGroupDividerDrawable;
  private NinePatchDrawable mGroupBackgroundDrawable;

  private int mGroupHeight;
  private int mBarHeight;
  private int mBarWidth;
  /**
   * mTopRow and mGroupHeight are computed or held but not read by the drawing code.
   */
  private int mTopRow = 0;
  private int mNumBarColumns;
  private static final int NUM_GROUPS = 10;
  private static final int NUM_VOTES_PER_GROUPS = 5;
  
  private Bitmap mOffBarBitmap;

  private Bitmap mVoteBarBitmap;

  private boolean mLocked;
  
  /**
   * The meter shows 15 votes until setVoteCount is called.
   */
  private int mNumberOfVotes = 15;
  
  public VoteScaleView(Context context) {
    this(context, null);
  }
  
  /**
   * The off-bar, vote-bar and group-divider drawables must be supplied as XML attributes, or the
   * constructor throws RuntimeException.
   */
  public VoteScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoteScaleView);
      // Only the bar drawable casts are caught. A failed cast is logged, leaves the bars null, and
      // so ends in the exception below.
      try {
        mOffBarDrawable = (BitmapDrawable) a.getDrawable(R.styleable.VoteScaleView_offBarDrawable);
        mVoteBarDrawable = (BitmapDrawable) a.getDrawable(R.styleable.VoteScaleView_voteBarDrawable);
      } catch (ClassCastException e) {
        Log.d(TAG, "bar drawables must be bitmap drawable");
      }
      mGroupDividerDrawable = (BitmapDrawable) a.getDrawable(R.styleable.VoteScaleView_groupDividerDrawable);
      mGroupBackgroundDrawable = (NinePatchDrawable) a.getDrawable(R.styleable.VoteScaleView_groupDividerBackground);
      a.recycle();
    }
    
    if (mOffBarDrawable == null || mVoteBarDrawable == null)
      throw new RuntimeException("bar drawables not specified");
    
    if (mGroupDividerDrawable == null)
      throw new RuntimeException("group divider not specified");
    
    createChildViews();
   
    // ViewGroups skip onDraw by default, and the bar tiling is done in onDraw.
    setWillNotDraw(false);
  }
  
  private void createChildViews() {
    LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    for (int i = 0; i < VoteScaleView.NUM_GROUPS; i++) {
      TextView child = new TextView(getContext());
      // Labels count groups of five: i = 0 reads "5" and i = 9 reads "50".
      child.setText(Integer.toString((i + 1) * VoteScaleView.NUM_VOTES_PER_GROUPS));
      child.setTextColor(Color.WHITE);
      child.setGravity(Gravity.RIGHT);
 
      // The divider image is drawn above each label's text.
      child.setCompoundDrawablesWithIntrinsicBounds(null, mGroupDividerDrawable, null, null);    
      child.setLayoutParams(lp);
      addView(child);
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    final int w_mode = MeasureSpec.getMode(widthMeasureSpec);
    final int mode = MeasureSpec.getMode(heightMeasureSpec);
    if (mode != MeasureSpec.EXACTLY || w_mode != MeasureSpec.EXACTLY)
      Log.w(TAG, "layout_width and layout_height should be fill_parent");
    // Runs after super.onMeasure, so the measured width and height used for the group and column
    // sizes are current.
    preCalculateDimensionInfo();
  }

  private void preCalculateDimensionInfo() {
    int w = getMeasuredWidth();
    int h = getMeasuredHeight();
    mGroupHeight = h / NUM_GROUPS;

    mBarHeight = mOffBarDrawable.getIntrinsicHeight();
    mBarWidth = mOffBarDrawable.getIntrinsicWidth();
    // One extra column covers the remainder of the width. For example, w = 100 with a bar width of
    // 35 gives 2 + 1 = 3 columns spanning 105 px.
    mNumBarColumns = (w / mBarWidth) + 1;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
      int bottom) {
    // Labels are repositioned only when the bounds change. Child i is placed at h - (i+1) * gh, so
    // with h = 500 and gh = 50, label "5" starts at y = 450 and label "50" starts at y = 0.
    if (changed) {
      final int w = getMeasuredWidth();
      final int h = getMeasuredHeight();
      final int gh = h / NUM_GROUPS;
      for (int i = 0; i < getChildCount(); i++) {
        final View child = getChildAt(i);
        final int l = w - child.getMeasuredWidth();
        final int t = h - (i + 1) * gh;
        final int r = w;
        final int b = t + child.getMeasuredHeight();
        child.layout(l, t, r, b);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mOffBarBitmap == null)
      createBarBitmaps();
    
    int top = 0;
    int bottom = 0;
    
    // Rows are stacked from y = 0 until a row's bottom passes the measured height, so the last row
    // reaches below the view's bottom edge. This requires a positive intrinsic bar height.
    while (bottom <= getMeasuredHeight()) {
      top = bottom;
      bottom = top + mBarHeight;
      Bitmap bitmap = getBitmapForRow(top, bottom);
      
      for (int j = 0; j < mNumBarColumns; j++) {
        canvas.drawBitmap(bitmap, j * mBarWidth, top, null);
      }
    }
    
    canvas.save();
    // Moves the canvas so the group background lines up with the right edge, extending 5 px past
    // it.
    canvas.translate(getMeasuredWidth() - mGroupBackgroundDrawable.getIntrinsicWidth() + 5, 0);
    mGroupBackgroundDrawable.draw(canvas);
    canvas.restore();
  }

  private void createBarBitmaps() {
    final int w = mBarWidth;
    final int h = mBarHeight;
    
    mOffBarDrawable.setBounds(0, 0, w, h);
    mOffBarBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(mOffBarBitmap);
    mOffBarDrawable.draw(c);

    mVoteBarDrawable.setBounds(0, 0, w, h);
    mVoteBarBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    c = new Canvas(mVoteBarBitmap);
    mVoteBarDrawable.draw(c);
    
    float density = getResources().getDisplayMetrics().density;
    int left = 0;
    int top = 0;
    // The strip width is scaled by density: 35 dp at density 2 gives 70 px. Its bounds are set
    // once, here, using the height measured at first draw.
    int right = (int) (VOTE_BAR_WIDTH_MDPI * density);
    int bottom = getMeasuredHeight();
    mGroupBackgroundDrawable.setBounds(left, top, right, bottom);
  }

  private Bitmap getBitmapForRow(int top, int bottom) {
    if (mNumberOfVotes == 0) {
      return mOffBarBitmap;
    } else {
      // Each vote is worth one fiftieth of the height, using integer division. With h = 500 and 15
      // votes, 15 * 10 = 150, so the line sits at y = 350. Rows whose bottom lies above 350 are
      // drawn off, and the rest are drawn as votes.
      int numVotesHeight = mNumberOfVotes * (getMeasuredHeight() / 50);
      int line =  getMeasuredHeight() - numVotesHeight;
      return (bottom < line) ? mOffBarBitmap : mVoteBarBitmap;
    }
  }

  /**
   * n is not clamped. Counts above 50 move the line above the top, so every row is drawn as a
   * vote.
   */
  public void setVoteCount(int n) {
    mNumberOfVotes = n;
    invalidate();
  }

  public void setLocked(boolean locked) {
    mLocked = locked;
    invalidate();
  }
}
