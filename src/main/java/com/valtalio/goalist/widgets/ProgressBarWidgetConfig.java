/*
 * Configuration screen opened when a progress-bar widget is placed. It reads the widget ID from
 * the launching intent, loads all tags from the database and checks the tag and
 * progress-bar-widget modules. If either module is off or there are no tags, a dialog states the
 * first failing check and its button opens the screen that fixes it. Otherwise
 * WidgetUpdater.showTaskWidgetConfigDialog receives the tags and the provider class. Subclasses
 * choose the provider by assigning the static providerClass before onCreate runs.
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
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.List;

public class ProgressBarWidgetConfig extends androidx.fragment.app.FragmentActivity {

    /* Configuration GUI variables */
    protected static Class<?> providerClass = WidgetProgressBarDarkProvider.class;
    private FlexibleDialog dialog;

    protected void setupProgressBarWidget(Context context, final Class<?> providerId) {
        /* Database handles */
        GoalistDatabase db = GoalistDatabase.getInstance(context);
        // Returns without a dialog or a finish when the database is missing or closed.
        if (db == null || !db.isDatabaseOpen()) return;

        final int widgetID = WidgetUpdater.getWidgetIdExtra(getIntent());
        if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppUtils.logWithTag("e","Invalid Widget ID, returning");
            return;
        }

        // Load tags
        List<ReminderItem> items = db.getAllTags();

        boolean tagModuleActive = Modules.isModuleAvailable(context, R.integer.mod_tags_id, 300);
        boolean progressWidgetActive = Modules.isModuleAvailable(context, R.integer.mod_progress_bar_widget_id, 300);

        // For example, with the widget module on, the tag module off and three tags, the message
        // names tags as disabled and the button goes to the modules screen.
        if (!tagModuleActive || !progressWidgetActive || items.size() <= 0) {
            String dialogMessage;
            if (!progressWidgetActive)
                dialogMessage = String.format(getString(R.string.mod_disabled), getString(R.string.module_progress_bar_widget_name));
            else if (!tagModuleActive)
                dialogMessage = String.format(getString(R.string.mod_disabled), getString(R.string.nav_tags));
            else
                dialogMessage = getString(R.string.widget_no_tag);

            String posButtonText;
            if (progressWidgetActive && tagModuleActive)
                posButtonText = String.format(getString(R.string.go_to), getString(R.string.nav_tags));
            else
                posButtonText = String.format(getString(R.string.go_to), getString(R.string.nav_modules));

            final Context _c = context;
            dialog = DialogFactory.createTitledDialog(context, null,
                    dialogMessage, null,
                    DialogFactory.createFinishListener(context), posButtonText,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) dialog.dismiss();
                            // Routing follows the message order: the widget module first, then the
                            // tag module. Only when both are on, so the tag list was empty, does
                            // it open the tag list itself.
                            if (!progressWidgetActive)
                                AppUtils.openModules(_c, null, R.integer.mod_progress_bar_widget_id,
                                        (byte) 100, 0);
                            else if (!tagModuleActive)
                                AppUtils.openModules(_c, null, R.integer.mod_tags_id,
                                        (byte) 100, 0);
                            else
                                AppUtils.openTagList(_c, (byte) 100, 0);
                            finish();
                        }
                    }, null);
        } else if (!WidgetUpdater.showTaskWidgetConfigDialog(context, db, widgetID, providerId, items)) {
            // A false result from showTaskWidgetConfigDialog closes the activity at once.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        setupProgressBarWidget(this, providerClass);

    }
}
