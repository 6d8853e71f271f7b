/*
 * Relative layout that treats a gap between its current height and the height offered in the next
 * measure as the soft keyboard showing or hiding, and reports the gap to registered listeners.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeSensitiveRelativeLayout extends RelativeLayout {

    private static final Logger logger = LoggerFactory.getLogger(SizeSensitiveRelativeLayout.class);

    public interface OnSizeChangedListener {
        void onKeyboardHidden(int keyboardSize);
        void onKeyboardShown(int keyboardSize);
    }

    /**
     * Listeners are called in the order added; adding one twice calls it twice, and remove drops
     * one entry.
     */
    private ArrayList<OnSizeChangedListener> keyboardListener = new ArrayList<OnSizeChangedListener>();

    public SizeSensitiveRelativeLayout(Context context) {
        super(context);
    }

    public SizeSensitiveRelativeLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public SizeSensitiveRelativeLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void addOnSizeChangedListener(OnSizeChangedListener listener){
        keyboardListener.add(listener);
    }

    public void removeOnSizeChangedListener(OnSizeChangedListener listener){
        keyboardListener.remove(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight is the height from the last layout: 1200 with 700 offered reports shown with
        // 500. On the first measure it is 0, so a hidden call with the full offered height
        // follows.
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        if (actualHeight > proposedheight){
            logger.debug("Keyboard is now showing with size: {}", (actualHeight - proposedheight));
            notifyKeyboardShown(actualHeight - proposedheight);
        }
        else if(actualHeight < proposedheight){
            logger.debug("Keyboard is now hidden, freed: {}", (proposedheight - actualHeight));
            notifyKeyboardHidden(proposedheight - actualHeight);
        }
        // This second measure runs after the listeners, so view changes they make in their
        // callbacks are measured in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyKeyboardHidden(int difference) {
        // Callbacks must not add or remove listeners, since the for-each iterator over the
        // ArrayList would throw ConcurrentModificationException.
        for (OnSizeChangedListener listener : keyboardListener) {
            listener.onKeyboardHidden(difference);
        }
    }

    private void notifyKeyboardShown(int difference) {
        for (OnSizeChangedListener listener : keyboardListener) {
            listener.onKeyboardShown(difference);
        }
    }
}
