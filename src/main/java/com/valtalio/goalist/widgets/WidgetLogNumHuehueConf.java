/*
 * Sets the shared providerClass to the Huehue log-number provider before the base onCreate reads
 * it.
 */
package com.valtalio.goalist.widgets;

import android.os.Bundle;

public class WidgetLogNumHuehueConf extends LogNumWidgetConfig {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        providerClass = WidgetLogNumHuehueProvider.class;
        super.onCreate(savedInstanceState);
    }
}
