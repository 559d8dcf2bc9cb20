/*
 * Configuration screen opened when a log-number widget is placed. It reads the widget ID from the
 * launching intent, loads the manual logs the widget can show and checks two modules. If either
 * module is off or there are no logs, a dialog explains why and its button opens the screen that
 * fixes it. Otherwise WidgetUpdater.showLogChooserDialog takes over with the provider class.
 * Subclasses pick the provider by assigning the static providerClass before calling onCreate.
 */
package com.valtalio.goalist.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.R;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.List;

public class LogNumWidgetConfig extends androidx.fragment.app.FragmentActivity {

    /* Configuration GUI variables */
    protected static Class<?> providerClass = WidgetLogNumLightProvider.class;
    private FlexibleDialog dialog;

    protected void setupLogNumWidget(Context context, final Class<?> providerId) {
        /* Database handles */
        GoalistDatabase db = GoalistDatabase.getInstance(context);
        // With no open database the method returns without showing a dialog and without finishing.
        if (db == null || !db.isDatabaseOpen()) return;

        final int widgetID = WidgetUpdater.getWidgetIdExtra(getIntent());
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppUtils.logWithTag("e","Invalid Widget ID, returning");
            return;
        }

        // Manual logs the widget can show
        List<TaskObject> manualLogs = WidgetUpdater.getManualLogs(db);

        boolean manualTrackingActive = Modules.isModuleAvailable(context, R.integer.mod_log_id, 300);
        boolean logWidgetActive = Modules.isModuleAvailable(context, R.integer.mod_log_widget_id, 300);

        // An empty log list is handled like a disabled module. The message names the first failing
        // check in this order: widget module, then manual tracking, then no logs.
        if (!manualTrackingActive || !logWidgetActive || manualLogs.size() <= 0) {
            String dialogMessage;
            if (!logWidgetActive)
                dialogMessage = String.format(getString(R.string.mod_disabled), getString(R.string.module_log_widget_name));
            else if (!manualTrackingActive)
                dialogMessage = String.format(getString(R.string.mod_disabled), getString(R.string.nav_mtc));
            else
                dialogMessage = getString(R.string.widget_no_log_num);

            String posButtonText;
            // Both modules on means only the log list was empty, so the button leads to manual
            // tracking instead of the modules screen.
            if (logWidgetActive && manualTrackingActive)
                posButtonText = String.format(getString(R.string.go_to), getString(R.string.nav_mtc));
            else
                posButtonText = String.format(getString(R.string.go_to), getString(R.string.nav_modules));

            final Context _c = context;
            dialog = DialogFactory.createTitledDialog(context, null,
                    dialogMessage, null,
                    DialogFactory.createFinishListener(context), posButtonText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Null-checked because the listener reads the field, which is set only
                            // after createTitledDialog returns.
                            if (dialog != null) dialog.dismiss();
                            if (!logWidgetActive)
                                AppUtils.openModules(_c, null, R.integer.mod_log_widget_id,
                                        (byte) 100, 0);
                            else if (manualTrackingActive)
                                AppUtils.openManualTracking(_c,
                                        (byte) 100, 0);
                            else
                                AppUtils.openModules(_c, null, R.integer.mod_log_id,
                                        (byte) 100, 0);
                            finish();
                        }
                    }, null);
        } else if (!WidgetUpdater.showLogChooserDialog(context, db, widgetID, providerId, manualLogs)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before any window content
        // is created.
        AppUtils.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        setupLogNumWidget(this, providerClass);

    }
}
