/*
 * Application subclass that sets up process-wide state before any activity runs. Its static
 * initializer makes Roboto the default HoloEverywhere font. onCreate registers the application
 * with the network layer, fills the Fonts typefaces from assets, stores the application context
 * for static access and then starts TelegramInstance. onTerminate closes that instance, and
 * onLowMemory passes the memory signal on to it.
 */
package com.ixrero.vkchat;

import android.content.Context;
import android.graphics.Typeface;

import com.ixrero.mtproto.service.newnetwork.TelegramApplication;
import com.ixrero.mtproto.service.newnetwork.TelegramInstance;

import org.holoeverywhere.FontLoader;
import org.holoeverywhere.app.Application;

public class TelegramApp extends Application {
    private final static FontLoader.FontCollector defaultAppFont = new FontLoader.FontCollector();
    static {
        defaultAppFont.register(FontLoader.ROBOTO).asDefaultFont();

        FontLoader.setDefaultFont(defaultAppFont);
    }
    private static Context context;

    @Override
    public void onCreate() {
        // setApplication runs before super.onCreate, and TelegramInstance.init runs last, after
        // the fonts and the context are in place.
        TelegramApplication.setApplication(this);
        super.onCreate();

        initTypefaces();
        initTelegramTheme();
        context = getApplicationContext();
        TelegramInstance.init(this);
    }

    private void initTypefaces() {
        // Each path must exist in the APK assets, because createFromAsset throws if the font file
        // is missing.
        Fonts.ROBOTO_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Fonts.ROBOTO_REGULAR = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Fonts.ROBOTO_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
        Fonts.ROBOTO_LIGHTITALIC = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
        Fonts.ROBOTO_MEDIUM = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
    }

    private void initTelegramTheme() {
    }

    @Override
    public void onTerminate() {
        TelegramInstance.close();
        super.onTerminate();
    }

    /**
     * Returns the context saved in onCreate; this is null before onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        TelegramInstance.onLowMemory();
    }
}
