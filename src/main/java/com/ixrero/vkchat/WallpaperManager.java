/*
 * Supplies the chat background drawable and caches one static instance of it. The first call
 * decodes background-hd.jpg from assets into a tiled BitmapDrawable and caches it. Later calls
 * return that cached drawable, or whatever drawable was set through setCurrentWallpaper,
 * unchanged. If the asset cannot be read, a plain ColorDrawable is returned and nothing is cached,
 * so the next call tries the asset again.
 */
package com.ixrero.vkchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import org.holoeverywhere.drawable.ColorDrawable;

public class WallpaperManager {
    private static final String TAG = WallpaperManager.class.getSimpleName();

    /**
     * Shared by all callers; null means the asset has not been loaded yet or was cleared.
     */
    private static Drawable currentWallpaper;

    public static Drawable getDefaultWallpaper(Context context) {
        try {
            if (currentWallpaper == null) {
                InputStream in = context.getAssets().open("background-hd.jpg");
                Bitmap bm = BitmapFactory.decodeStream(in);
                in.close();
                BitmapDrawable bg = new BitmapDrawable(bm);
                // mutate gives this drawable its own state, so the tile mode set next does not
                // affect other drawables built from the same constant state.
                bg.mutate();
                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                currentWallpaper = bg;
            }
            return currentWallpaper;
        } catch (IOException e) {
            e.printStackTrace();
            return new ColorDrawable(0x00d6e4ef);
        }
    }

    /**
     * Replaces the cached drawable; passing null makes the next getDefaultWallpaper call decode
     * the asset again.
     */
    public static void setCurrentWallpaper(Drawable currentWallpaper) {
        WallpaperManager.currentWallpaper = currentWallpaper;
    }
}
