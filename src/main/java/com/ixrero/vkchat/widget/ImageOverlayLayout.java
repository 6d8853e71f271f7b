/*
 * Overlays a timestamp TextView on the bottom-right corner of an image view and sizes itself to
 * the image alone.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ImageOverlayLayout extends ViewGroup {

    private static int V_PADDING = 8;
    private static int H_PADDING = 8;
    View imageBase;
    TextView timestamp;
    /**
     * Read at construction; getPx converts dp to pixels with it and truncates, so 8 dp at density
     * 1.5 gives 12 px.
     */
    protected final DisplayMetrics metrics = getResources().getDisplayMetrics();
    protected int getPx(final float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public ImageOverlayLayout(Context context) {
        super(context);
    }

    public ImageOverlayLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ImageOverlayLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Child 0 must be the image and child 1 a TextView; both are re-read on each measure and
     * layout.
     */
    private void init(){
        imageBase = getChildAt(0);
        timestamp = (TextView) getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        init();
        imageBase.layout(0, 0, imageBase.getMeasuredWidth(), imageBase.getMeasuredHeight());
        int additionalHPadding = getPx(3);
        int hPadding = getPx(H_PADDING);
        int vPadding = getPx(V_PADDING);
        // Index 2 is the right compound drawable; compound padding minus its width leaves the
        // paddings around it, and that amount moves the timestamp further left.
        if(timestamp.getCompoundDrawables()[2] != null)
            additionalHPadding += (timestamp.getCompoundPaddingRight() - timestamp.getCompoundDrawables()[2].getIntrinsicWidth());

        timestamp.layout(
                imageBase.getMeasuredWidth() - timestamp.getMeasuredWidth() - hPadding - additionalHPadding,
                imageBase.getMeasuredHeight() - timestamp.getMeasuredHeight() - vPadding,
                imageBase.getMeasuredWidth() - hPadding - additionalHPadding,
                imageBase.getMeasuredHeight() - vPadding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        init();

        imageBase.measure(widthMeasureSpec, heightMeasureSpec);
        timestamp.measure(widthMeasureSpec, heightMeasureSpec);

        // Size follows the image only; the timestamp is placed inside the image's bounds.
        setMeasuredDimension(imageBase.getMeasuredWidth(), imageBase.getMeasuredHeight());
    }
}
