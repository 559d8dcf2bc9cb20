/*
 * Sets the shared providerClass to the light log-number provider before the base onCreate reads
 * it.
 */
package com.valtalio.goalist.widgets;

import android.os.Bundle;

public class WidgetLogNumLightConf extends LogNumWidgetConfig {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        providerClass = WidgetLogNumLightProvider.class;
        super.onCreate(savedInstanceState);
    }
}
