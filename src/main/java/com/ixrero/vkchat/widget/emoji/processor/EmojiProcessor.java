package com.ixrero.vkchat.widget.emoji.processor;

import android.content.Context;
import android.text.SpannableString;

/**
 * Text with emoji for a TextView. The platform font draws emoji itself, so the text keeps its
 * characters and gets no image spans.
 */
public class EmojiProcessor {

    public static CharSequence getEmojiSpannable(String text, Context context, int sizePx) {
        // The result holds the same characters as text, with no spans attached.
        return new SpannableString(text);
    }
}
