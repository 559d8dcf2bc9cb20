/*
 * Forwards each broadcast for the Huehue log-number widget to WidgetUpdater.dispatchWidgetUpdate,
 * along with this provider's own update action, today's key and the day list. It does so only when
 * an instance of this widget exists and the database is open.
 */
package com.valtalio.goalist.widgets;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.auxiliary.DateTimeUtils;

/* Log Num Widget - Huehue */
public class WidgetLogNumHuehueProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still handles standard widget broadcasts before the early
        // returns below.
        super.onReceive(context, intent);
        if (!WidgetUpdater.hasWidgetInstances(context,
                WidgetLogNumHuehueProvider.class)) return;

        final GoalistDatabase db =
                GoalistDatabase.getInstance(context);
        if (db == null || !db.isDatabaseOpen()) return;

        WidgetUpdater.dispatchWidgetUpdate(context, db, intent, "com.valtalio.goalist.widgets.WidgetLogNumHuehueProvider.UPDATE",
                WidgetLogNumHuehueProvider.class, DateTimeUtils.getTodayKey(context), Ops.getDayList(context));
    }
}
