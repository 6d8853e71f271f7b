/*
 * Lays out a message TextView and a timestamp TextView, deciding while measuring whether the
 * timestamp fits beside the last text line or needs a row under the text. The size set in
 * onMeasure is what onLayout uses to pin the timestamp to the bottom-right corner.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageLayout extends ViewGroup {

    /**
     * Raw pixel gaps, not scaled by density.
     */
    private static final int TIMESTAMP_W_PADDING = 20;
    private static final int TIMESTAMP_H_PADDING = 5;

    private TextView messageText;
    private TextView timestampText;

    public MessageLayout(Context context) {
        super(context);
    }

    public MessageLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MessageLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Expects exactly a message TextView, then a timestamp TextView, as children.
     */
    private void init(){
        messageText = (TextView) getChildAt(0);
        timestampText = (TextView) getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        init();
        messageText.layout(0, 0, messageText.getMeasuredWidth(), messageText.getMeasuredHeight());
        timestampText.layout(getMeasuredWidth() - timestampText.getMeasuredWidth(), getMeasuredHeight() - timestampText.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        init();

        messageText.measure(widthMeasureSpec, heightMeasureSpec);
        timestampText.measure(widthMeasureSpec, heightMeasureSpec);

        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        Layout messageLayout = messageText.getLayout();
        // The message layout exists only after the measure call above.
        int lines = messageLayout.getLineCount();

        /** If text is on the one line */
        if (lines == 1) {
            /** Textview is not wide enough for timestamp to fit */
            if (wSize - messageLayout.getWidth() < timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING) {
                // Example: spec 400, layout 350, timestamp 60: 50 is under 80, so text and
                // timestamp heights are stacked.
                setMeasuredDimension(messageText.getMeasuredWidth(),
                        messageText.getMeasuredHeight() + timestampText.getMeasuredHeight());
            }
            /** Cool, timestamp fits */
            else {
                // Adds to the message's measured width rather than a line width: a 300-wide
                // message gives 300 + 60 + 20 = 380.
                setMeasuredDimension(messageText.getMeasuredWidth() + timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING,
                        messageText.getMeasuredHeight() + TIMESTAMP_H_PADDING);
            }
        }
        /** If text takes multiple lines */
        else {
            int lastLineWidth = (int)messageLayout.getLineWidth(lines-1);
            /** Textview is not wide enough for timestamp to fit */
            if(wSize - lastLineWidth < timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING) {
                setMeasuredDimension(messageText.getMeasuredWidth(),
                        messageText.getMeasuredHeight() + timestampText.getMeasuredHeight());
            }
            /** Cool, timestamp fits */
            else{
                setMeasuredDimension(Math.max(messageText.getMeasuredWidth(), lastLineWidth + timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING),
                        messageText.getMeasuredHeight() + TIMESTAMP_H_PADDING);
            }

        }
    }
}
