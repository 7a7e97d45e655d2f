/*
 * A frame that draws all of its children rotated by the angle XML attribute, which defaults to 0,
 * and that never scrolls. Clipping is turned off so rotated children are still drawn outside the
 * frame's bounds.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixravia.oneohsix.R;

public class RotatedFrame extends FrameLayout {
    private int mAngle;
    @Override
    protected int getSuggestedMinimumWidth()
    {
        // Always reports a minimum width of 2000, whatever the children measure.
        return 2000;
    }
    
    /**
     * No attributes are read here, so the angle stays 0.
     */
    public RotatedFrame(Context context) {
        super(context, null);
      
    }

    public RotatedFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotatedFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setClipChildren(false);
        setClipToPadding(false);
        setScrollContainer(false);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.RotatedFrame);
            mAngle = a.getInt(R.styleable.RotatedFrame_angle, 0);
            a.recycle();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Rotates about the canvas origin, the frame's top-left corner, not its center.
        canvas.rotate(mAngle);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
    
    @Override
    public void scrollTo(int x, int y)
    {
    	// Whatever offset is requested, the scroll position stays at 0,0.
    	super.scrollTo(0,0);
    	
    }
    
    
	@Override
	public void scrollBy(int x, int y) {
		// Delegates to scrollTo, which ignores the values, so relative scrolls are cancelled as
		// well.
		scrollTo(0,0);
	}
    
}
