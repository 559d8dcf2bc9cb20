// Stand-in for MPAndroidChart 1.7.x (com.github.PhilJay:MPAndroidChart, served by no registry here):
// written from the app's calls. Ready colour lists for slices (colours chosen for this stand-in).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public abstract class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 60), Color.rgb(250, 150, 20), Color.rgb(240, 210, 30),
            Color.rgb(40, 160, 80), Color.rgb(30, 110, 200)
    };

    public static final int[] JOYFUL_COLORS = {
            Color.rgb(230, 80, 130), Color.rgb(250, 190, 60), Color.rgb(120, 200, 90),
            Color.rgb(60, 190, 210), Color.rgb(150, 100, 220)
    };

    public static final int[] LIBERTY_COLORS = {
            Color.rgb(200, 225, 240), Color.rgb(140, 190, 220), Color.rgb(90, 150, 190),
            Color.rgb(50, 110, 150), Color.rgb(20, 70, 110)
    };

    public static final int[] PASTEL_COLORS = {
            Color.rgb(180, 160, 210), Color.rgb(240, 180, 170), Color.rgb(250, 230, 170),
            Color.rgb(170, 220, 190), Color.rgb(170, 200, 230)
    };
}
