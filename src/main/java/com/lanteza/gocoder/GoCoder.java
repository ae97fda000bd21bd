package com.lanteza.gocoder;

import android.app.Application;
import android.content.Context;

public class GoCoder extends Application {

    /**
     * Set once in onCreate; stays null until the application object is created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        GoCoder.appContext = this.getApplicationContext();
    }
}
