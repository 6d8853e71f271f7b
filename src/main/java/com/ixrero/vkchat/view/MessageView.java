/*
 * Gives every message row a shared HH:mm formatter and a dp-to-pixel helper, and declares
 * updateView, which subclasses implement to rebind a reused row.
 */
package com.ixrero.vkchat.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.ixrero.mtproto.vk.persistence.Message;

import java.text.SimpleDateFormat;

public abstract class MessageView extends FrameLayout {

    /**
     * 24-hour hours and minutes; one static instance is shared by every row.
     */
    protected final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    protected final Context context;

    protected final DisplayMetrics metrics;

    public abstract void updateView(Message message, boolean selected);

    public MessageView(Context context) {
        super(context);
        this.context = context;
        metrics = context.getResources().getDisplayMetrics();
    }

    /**
     * The cast truncates toward zero: 5dp at density 1.5 is 7.5px, returned as 7.
     */
    protected int getPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
