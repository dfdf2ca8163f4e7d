package com.BelleLor.sansinternet;

import android.app.Application;
import android.content.Context;

/** The application: holds the application Context for the classes that are handed none. */
public class SansInternetApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
