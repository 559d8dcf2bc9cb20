// Stand-in for Google Analytics of Play services (see GoogleAnalytics): a tracker that sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /** Drops the hit: this stand-in sends nothing anywhere. */
    public void send(Map<String, String> params) {
    }
}
