package com.ixrero.vkchat.widget.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The emoji of the panel, one row per tab: row 0 the recents, then smileys, travel, objects and
 * symbols. A code is one emoji as up to four UTF-16 units packed high first into a long.
 */
public class EmojiCodes {
    private static final int BITMAP_SIZE = 64;

    /**
     * Row 0 starts empty, so getNumInCategory(0) is 0 until codes are added. 0x263AL packs one
     * unit, 0xD83DDE04L packs two.
     */
    public static long[][] data = {
            {},
            {0xD83DDE04L, 0xD83DDE03L, 0xD83DDE09L, 0x263AL, 0xD83DDE0DL, 0xD83DDE22L},
            {0xD83DDE97L, 0xD83DDE80L, 0x2708L, 0xD83DDEB2L},
            {0xD83DDD14L, 0xD83CDF81L, 0x260EL, 0xD83DDCF7L},
            {0x2764L, 0x2B50L, 0x2705L, 0xD83CDDEFD83CDDF5L}};

    static int getNumInCategory(int tab) {
        return data[tab].length;
    }

    /**
     * The emoji drawn by the platform font, since the recents row holds codes of the other rows.
     */
    static Bitmap getResBitmap(Context context, int tab, int position) {
        long code = data[tab][position];
        StringBuilder text = new StringBuilder();
        // Reads 16-bit units from the top down. Leading zero units are skipped, but zeros after
        // the first kept unit are kept. For 0xD83DDE04L, shifts 48 and 32 give 0, 16 gives D83D
        // and 0 gives DE04.
        for (int shift = 48; shift >= 0; shift -= 16) {
            char unit = (char) (code >>> shift);
            if (unit != 0 || text.length() > 0) {
                text.append(unit);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text is 80% of the 64 px bitmap, 51.2 px. Drawn centred at x 32 with its baseline at
        // 51.2 px, it leaves room below for descenders.
        paint.setTextSize(BITMAP_SIZE * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(text.toString(), BITMAP_SIZE / 2f, BITMAP_SIZE * 0.8f, paint);
        return bitmap;
    }
}
