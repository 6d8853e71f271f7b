/*
 * Edit field that inserts an emoji, given as a numeric tag, at the cursor and re-renders the whole
 * text through EmojiProcessor.
 */
package com.ixrero.vkchat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.ixrero.vkchat.widget.emoji.processor.EmojiProcessor;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmojiEditText extends RobotoEditText {

    private static final Logger logger = LoggerFactory.getLogger(EmojiEditText.class);

    private int EMOJI_ITEM_SIZE = 30;

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    public void insertEmoji(long tag){
        try {
            int selectionStart = getSelectionStart();

            // The long is written big-endian into 8 bytes, four UTF-16 code units; all-zero
            // leading units are skipped, so a tag with four zero top bytes leaves two units.
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.putLong(tag);
            ((Buffer) bb).flip();
            // Skip leading zero code units of the tag
            while(bb.array()[bb.position()] == 0 && bb.array()[bb.position() + 1] == 0){
                bb.get();
                bb.get();
            }
            // Decoding as UTF-16 with no byte-order mark reads big-endian, matching how putLong
            // wrote the bytes.
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);

            /**
             * The tag bytes are UTF-16 code units
             */
            String smileCode = new String(bytes, "UTF-16");
            String currentText = getText().toString();
            // Rebuilds the whole string, so spans already in the field are replaced by those
            // EmojiProcessor produces.
            String newText = currentText.substring(0,selectionStart) + smileCode + currentText.substring(selectionStart, currentText.length());
            logger.debug("Result text: {}", newText);

            // Emoji images are sized 9 px above the text size.
            int textSize = Math.round(getTextSize()) + 9;
            setText(EmojiProcessor.getEmojiSpannable(newText, getContext(), textSize));
            // Cursor lands after the inserted units: cursor 5 plus a two-unit emoji gives 7.
            setSelection(selectionStart + smileCode.length());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("EmojiEditText", e.getMessage());
        }
    }
}
