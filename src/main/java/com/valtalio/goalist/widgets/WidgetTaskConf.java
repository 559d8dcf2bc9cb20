/*
 * Configuration step for a newly placed task widget, which has no options to pick. With a valid
 * widget ID and the task widget module available, it returns RESULT_OK with the intent from
 * WidgetUpdater.createResultIntent and closes at once. Otherwise it shows a dialog that offers to
 * open the modules screen at that module.
 */
package com.valtalio.goalist.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

public class WidgetTaskConf extends androidx.fragment.app.FragmentActivity {

    /* Configuration GUI variables */
    private FlexibleDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        final int widgetID = WidgetUpdater.getWidgetIdExtra(getIntent());
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppUtils.logWithTag("e", "Invalid Widget ID, returning");
            // An invalid ID returns without finishing the activity.
            return;
        }
        final Intent resultValue = WidgetUpdater.createResultIntent(this, widgetID);

        // On this branch no result is set, so the activity ends with Android's default
        // RESULT_CANCELED and the host does not add the widget.
        if (!Modules.isModuleAvailable(this, R.integer.mod_task_widget_id, 300)) {
            String dialogMessage = String.format(getString(R.string.mod_disabled), getString(R.string.module_task_widget_name));
            String posButtonText = String.format(getString(R.string.go_to), getString(R.string.nav_modules));
            final Context context = this;
            dialog = DialogFactory.createTitledDialog(context, null,
                    dialogMessage, null,
                    DialogFactory.createFinishListener(context), posButtonText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Null-checked because the listener reads the field, which is set only
                            // after createTitledDialog returns.
                            if (dialog != null) dialog.dismiss();
                            AppUtils.openModules(context, null, R.integer.mod_task_widget_id,
                                    (byte) 100, 0);
                            finish();
                        }
                    }, null);
        } else {
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }
}
