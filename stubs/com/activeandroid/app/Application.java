// Stand-in for ActiveAndroid's Application: an android.app.Application that initializes the
// database when the process starts.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
