/*
 * Forwards each broadcast for the dark progress-bar widget to WidgetUpdater.dispatchWidgetUpdate
 * with this provider's update action, once an instance exists and the database is open. Unlike the
 * task and log-number providers, it passes null for today's key and the day list.
 */
package com.valtalio.goalist.widgets;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.valtalio.goalist.GoalistDatabase;

/* Progress Bar Widget - Dark */
public class WidgetProgressBarDarkProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (!WidgetUpdater.hasWidgetInstances(context,
                WidgetProgressBarDarkProvider.class)) return;

        final GoalistDatabase db =
                GoalistDatabase.getInstance(context);
        if (db == null || !db.isDatabaseOpen()) return;

        WidgetUpdater.dispatchWidgetUpdate(context, db, intent, "com.valtalio.goalist.widgets.WidgetProgressBarDarkProvider.UPDATE",
                WidgetProgressBarDarkProvider.class, null, null);
    }
}
