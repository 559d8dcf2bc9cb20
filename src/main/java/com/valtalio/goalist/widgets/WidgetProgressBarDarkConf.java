/*
 * Sets ProgressBarWidgetConfig's shared providerClass to the dark progress-bar provider before the
 * base onCreate reads it.
 */
package com.valtalio.goalist.widgets;

import android.os.Bundle;

public class WidgetProgressBarDarkConf extends ProgressBarWidgetConfig {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        providerClass = WidgetProgressBarDarkProvider.class;
        super.onCreate(savedInstanceState);
    }
}
