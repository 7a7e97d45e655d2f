/*
 * Shows a row of dot images marking which of several pages is displayed. setPages rebuilds the
 * dots only when the page count changes, then turns on the dot at the given index and turns off
 * the rest.
 */
package com.ixravia.oneohsix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixravia.oneohsix.R;

public class PageIndicator extends LinearLayout {
    private int mPage;
    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPages(int page, int numPages) {
        if (numPages != getChildCount()) {
            removeAllViews();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Six density-independent pixels are converted to pixels, e.g. 12 at a density of 2.0.
            // All the dots share this one params object.
            final int padding = (int)(6 * getContext().getResources().getDisplayMetrics().density);
            params.setMargins(padding, 0, padding, 0);

            for (int c = 0; c < numPages; c++) {
                ImageView iv = new ImageView(getContext());
                iv.setImageResource(R.drawable.page_indicator_off);
                iv.setLayoutParams(params);
                addView(iv);
            }
        }

        for (int c = 0; c < getChildCount(); c++) {
            ImageView child = ((ImageView) getChildAt(c));
            // An index outside the range of dots leaves every dot off.
            if (c == page) {
                child.setImageResource(R.drawable.page_indicator_on);
            } else {
                child.setImageResource(R.drawable.page_indicator_off);
            }
        }

        mPage = page;
    }
}
