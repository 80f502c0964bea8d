package com.dralatec;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the core library's application class: a game's Application extends it (and calls
 * super.onCreate()) so the library can reach the application context.
 */
public class DralatecApp extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
