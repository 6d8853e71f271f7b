package com.ixrero.mtproto.service.newnetwork;

import android.app.Application;

import java.io.File;

/**
 * Static holder of the running Application, for the parts of the network layer that need a
 * context or its directories.
 */
public class TelegramApplication {

    public enum ApplicationMode {
        PRODUCTION,
        TESTING
    }

    /**
     * Chooses the data centers that a new database is seeded with.
     */
    public static ApplicationMode applicationMode = ApplicationMode.PRODUCTION;

    private static Application application;

    public static void setApplication(Application application) {
        TelegramApplication.application = application;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Requires setApplication first; until then application is null and this throws
     * NullPointerException.
     */
    public static File getCacheDir() {
        return application.getCacheDir();
    }

    public static File getExternalFilesDir() {
        // null asks for the root of the app's external files directory; Android returns null when
        // that storage is unavailable.
        return application.getExternalFilesDir(null);
    }
}
