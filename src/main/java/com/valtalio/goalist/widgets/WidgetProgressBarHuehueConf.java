/*
 * Sets ProgressBarWidgetConfig's shared providerClass to the Huehue progress-bar provider before
 * the base onCreate reads it.
 */
package com.valtalio.goalist.widgets;

import android.os.Bundle;

public class WidgetProgressBarHuehueConf extends ProgressBarWidgetConfig {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        providerClass = WidgetProgressBarHuehueProvider.class;
        super.onCreate(savedInstanceState);
    }
}
