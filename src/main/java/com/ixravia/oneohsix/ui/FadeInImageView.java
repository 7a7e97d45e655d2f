/*
 * Shows images one at a time, cross-fading from the old image to the new. It wraps two ImageView
 * children in a ViewAnimator. Each show call puts the new image into the hidden child, and
 * showNext then fades that child in over 500 ms while the visible one fades out.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ViewAnimator;

/**
 * Quick and dirty view to show images with a fade-in animation to the next one
 */
public class FadeInImageView extends ViewAnimator {
    private ImageView mImageView1;
    private ImageView mImageView2;
    /**
     * This is the child that last received an image. It starts as the first child, which the
     * animator shows first, so the first image goes to the second child.
     */
    private ImageView mCurrentImageView;
    private long ANIMATION_DURATION = 500L;

    public FadeInImageView(Context context) {
        super(context);
    }

    public FadeInImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The first child also fades in when it is first displayed.
        setAnimateFirstView(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The two image slots and the toggle in setNextImageView rely on exactly two children, so
        // any other count fails during inflation.
        if (getChildCount() != 2) {
            throw new RuntimeException("Must create a FadeInImageView with 2 ImageViews as children");
        }

        mImageView1 = (ImageView)getChildAt(0);
        mImageView2 = (ImageView)getChildAt(1);
        mCurrentImageView = mImageView1;

        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(ANIMATION_DURATION);
        setInAnimation(anim);
        anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(ANIMATION_DURATION);
        setOutAnimation(anim);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children are measured exactly at this view's measured size minus padding, e.g. 300 px
        // wide with 10 px padding on each side gives 280 px.
        int width = MeasureSpec.makeMeasureSpec((getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec((getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);

        mImageView1.measure(width, height);
        mImageView2.measure(width, height);
    }

    /**
     * Sets the displayed Bitmap using a fade-in-fade out animation
     *
     * @param bitmap
     */
    public void showBitmap(Bitmap bitmap) {
        // Toggling first puts the image into the hidden child; showNext wraps between the two
        // children in the same order, so it reveals that child.
        setNextImageView();

        mCurrentImageView.setImageBitmap(bitmap);
        showNext();
    }

    /**
     * Sets the displayed Drawable using a fade-in-fade out animation
     *
     * @param d
     */
    public void showDrawable(Drawable d) {
        setNextImageView();

        mCurrentImageView.setImageDrawable(d);
        showNext();
    }

  /**
     * Sets the displayed image using a fade-in-fade-out animation
     *
     * @param resId
     */
    public void showImageResource(int resId) {
        Drawable d = getContext().getResources().getDrawable(resId);
        showDrawable(d);
    }

    private void setNextImageView() {
        if (mCurrentImageView == mImageView1) {
            mCurrentImageView = mImageView2;
        } else {
            mCurrentImageView = mImageView1;
        }
    }
}
