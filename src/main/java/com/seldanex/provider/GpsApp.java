package com.seldanex.provider;

import android.app.Application;

/**
 * The application: at start it sets up the process-wide parts of the app.
 */
public final class GpsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
