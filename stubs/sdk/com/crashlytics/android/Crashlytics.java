// Stand-in for the Crashlytics crash-reporting SDK: there is no reporting service, so start does nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
