/*
 * Application subclass whose onCreate only calls the superclass, adding no startup work.
 */
package cn.wellevex.classes;

import android.app.Application;

public class MyApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
