/*
 * Sets the shared providerClass to the dark log-number provider before the base onCreate reads it.
 */
package com.valtalio.goalist.widgets;

import android.os.Bundle;

public class WidgetLogNumDarkConf extends LogNumWidgetConfig {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        providerClass = WidgetLogNumDarkProvider.class;
        super.onCreate(savedInstanceState);
    }
}
