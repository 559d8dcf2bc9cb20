// Stand-in for Google Analytics of Play services (com.google.android.gms:play-services-analytics, served
// by no registry here; the service itself is shut down). It sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** The tracker configured by the given XML resource; this stand-in reads no configuration. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Nothing is reported. */
    public void reportActivityStart(Activity activity) {
    }

    /** Nothing is reported. */
    public void reportActivityStop(Activity activity) {
    }
}
