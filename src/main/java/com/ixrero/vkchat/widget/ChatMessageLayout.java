/*
 * Lays out a chat bubble of header, message and timestamp TextViews, deciding while measuring
 * whether the timestamp can share the last text line or needs its own row. onMeasure fixes this
 * view's size, and onLayout pins header and message to the top left and the timestamp to the
 * bottom right of that size.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class ChatMessageLayout extends ViewGroup {

    /**
     * Raw pixels, not scaled by density: the gap kept beside the timestamp, and the extra height
     * added when it shares the last line.
     */
    private static final int TIMESTAMP_W_PADDING = 20;
    private static final int TIMESTAMP_H_PADDING = 5;

    private TextView messageText;
    private TextView timestampText;
    private TextView headerText;

    public ChatMessageLayout(Context context) {
        super(context);
    }

    public ChatMessageLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ChatMessageLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    /**
     * Children are re-read by index on each measure and layout, so they must be exactly three
     * TextViews in this order.
     */
    private void init(){
        headerText = (TextView) getChildAt(0);
        messageText = (TextView) getChildAt(1);
        timestampText = (TextView) getChildAt(2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        init();

        headerText.layout(0, 0, headerText.getMeasuredWidth(), headerText.getMeasuredHeight());
        messageText.layout(0, headerText.getMeasuredHeight(), messageText.getMeasuredWidth(), messageText.getMeasuredHeight() + headerText.getMeasuredHeight());
        // Anchored to this view's measured size, so whether it sits beside the last line or under
        // the message depends on the height chosen in onMeasure.
        timestampText.layout(getMeasuredWidth() - timestampText.getMeasuredWidth(), getMeasuredHeight() - timestampText.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        init();

        // The text layouts read below exist only after these calls; each child gets this view's
        // specs unchanged.
        headerText.measure(widthMeasureSpec, heightMeasureSpec);
        messageText.measure(widthMeasureSpec, heightMeasureSpec);
        timestampText.measure(widthMeasureSpec, heightMeasureSpec);

        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        Layout messageLayout = messageText.getLayout();
        Layout headerLayout = headerText.getLayout();
        int lines = messageLayout.getLineCount();
        int maxOfNameAndText = Math.max(messageLayout.getWidth(), headerLayout.getWidth());
        int maxOfNameAndTextWithTimestamp = Math.max(headerLayout.getWidth(), messageLayout.getWidth() + TIMESTAMP_W_PADDING + timestampText.getMeasuredWidth());

        /** If text is on the one line */
        if (lines == 1) {
            /** Textview is not wide enough for timestamp to fit */
            if (wSize - messageLayout.getWidth() < timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING) {
                // Example: spec 400, layout 350 wide, timestamp 60: 400 - 350 = 50 is under 60 +
                // 20 = 80, so all three heights are stacked.
                setMeasuredDimension(maxOfNameAndText,
                        headerText.getMeasuredHeight() + messageText.getMeasuredHeight() + timestampText.getMeasuredHeight());
            }
            /** Cool, timestamp fits */
            else {
                // A 300-wide layout leaves 100, so width is max(header, 300 + 20 + 60 = 380) and
                // height adds only 5 px.
                setMeasuredDimension(maxOfNameAndTextWithTimestamp,
                        messageText.getMeasuredHeight() + TIMESTAMP_H_PADDING + headerText.getMeasuredHeight());
            }
        }
        /** If text takes multiple lines */
        else {
            // Only the last line counts: 120 wide in a 400 spec leaves 280, so width becomes
            // max(maxOfNameAndText, 200).
            int lastLineWidth = (int)messageLayout.getLineWidth(lines-1);
            /** Textview is not wide enough for timestamp to fit */
            if(wSize - lastLineWidth < timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING) {
                setMeasuredDimension(maxOfNameAndText,
                        headerText.getMeasuredHeight() + messageText.getMeasuredHeight() + timestampText.getMeasuredHeight());
            }
            /** Cool, timestamp fits */
            else{
                setMeasuredDimension(Math.max(maxOfNameAndText, lastLineWidth + timestampText.getMeasuredWidth() + TIMESTAMP_W_PADDING),
                        messageText.getMeasuredHeight() + TIMESTAMP_H_PADDING + headerText.getMeasuredHeight());
            }
        }
    }
}
