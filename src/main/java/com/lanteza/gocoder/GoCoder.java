/*
 * Application entry point. On process start it keeps the application context in a static field and
 * configures Log2 from the merged asset properties.
 */
package com.lanteza.gocoder;

import android.app.Application;
import android.content.Context;

import com.lanteza.gocoder.logging.Log2;

public class GoCoder extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        GoCoder.appContext = this.getApplicationContext();
        Log2.configure(new AppProperties(this).getProperties());
    }
}
