/*
 * Shows the app's categories as a scrollable list of buttons built from database rows, and opens a
 * category's task list, the value list or the category editor from them. onCreate reads the
 * navigation extras, builds the layout, opens the database and handles the starting intent.
 * onStart rebuilds the list, and search results go from handleIntent into handleSearchResult; the
 * "create task?" question is answered later through onResult. The static helpers for labels,
 * backgrounds and the Task Sets id share the static cachedTaskSetsId with every caller. A worker
 * looper thread started in onCreate serves the help popup and is quit in onDestroy.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.IconPickerDialog;

import java.util.List;

/**
 * This class handles the user interface for display a list of pre-defined categories.
 *
 */
public class Categories extends AppCompatActivity
        implements FlexibleDialog.Callback {

    /**
     * Cached database id of the Task Sets category, negative until found.
     *
     * @see #getTaskSetsId(Context)
     */
    public static int cachedTaskSetsId = -100;

    /**
     * Saved extras to be reused later
     */
    private Bundle savedExtras;
    /**
     * The activity context.
     *
     * @see Context
     */
    public Context context;
    /**
     * The application context.
     *
     * @see Context
     */
    public Context appContext;
    /**
     * For accessing the database.
     */
    public GoalistDatabase db;
    /**
     * The intent that started it.
     *
     * @see Intent
     */
    public Intent startIntent;
    /**
     * The intent with which search dialog was initiated.
     *
     * @see Intent
     */
    public Intent searchIntent;
    /**
     * Destination id passed through extras, -1 when not set.
     */
    public int destinationId = -1;
    /**
     * Destination passed through extras, 100 when not set.
     */
    public byte destination = 100;
    /**
     * The last time user interface updater was run, to check if refresh into UI is needed.
     */
    public long lastRefresh = -1;
    /**
     * Handler on the UI thread.
     */
    protected Handler uiHandler;
    /**
     * Used for performing some operations on a separate thread.
     */
    protected Handler workerHandler;
    /**
     * Used for showing a popup box with help hint during user's first use.
     */
    protected Point helpPoint;

    /**
     * This activity.
     */
    protected Activity activity;

    /**
     * Reference to the initial scroll view, exposed to perform auto-scrolling when restoring state.
     *
     *
     * @see ScrollView
     */
    public ScrollView scrollView;

    /**
     * Has initial help section been displayed?
     *
     *
     * @see #onWindowFocusChanged(boolean)
     */
    public boolean helpShown;

    /**
     * Is a new category being created at the moment?
     *
     *
     * @see #openCategoryEditor(boolean)
     */
    public boolean creatingNew;

    /**
     * Categories list kept in memory.
     *
     *
     * @see #refreshCategoryList()
     */
    public List<ElementStyle> categories;

    /**
     * Palette for the current theme, set in onCreate; it colors each category button and animates
     * its background on click.
     */
    private ThemeHelper themeHelper;

    /**
     * Currently selected category.
     */
    public ElementStyle selectedCategory;

    /**
     * Day length in minutes, read from extras with a default of 1440; it is passed to
     * buildStatsMap and addTask when a search result is applied.
     */
    public int dayMinutes;

    /**
     * Disposed in onDestroy only when it is non-null.
     */
    private BillingShop billingShop;

    /**
     * Theme read in onCreate; onStart passes it to hasScreenChanged and restarts through the main
     * screen when that reports a change.
     */
    public int themeId;
    /**
     * Icon set chosen for the theme in onCreate; it supplies the button icons, the backgrounds and
     * the long-click menu icons.
     */
    public IconSet iconSet;

    /**
     * Layout with the entire page contents.
     */
    public LinearLayout outerLayout;

    /**
     * Operation mode from Extras.
     */
    public String operation;



    /**
     * Creates a simple view for category button.
     *
     * @param ctx the main {@link Context} in this activity
     * @param iconSet the icon set to take icons and backgrounds from
     * @param category the category to show
     * @param palette the theme helper used to color the button
     *
     * @return a view for one category button
     */
    public static LinearLayout createCategoryButton(
            final Context ctx,
            IconSet iconSet,
            final ElementStyle category,
            final ThemeHelper palette
    ) {
        LinearLayout ll;
        // The layout depends on the category color: "white" selects the light-background layout,
        // "transparent" selects the transparent one, and any other color or a null color keeps the
        // default.
        int layId = R.layout.category_button;
        if (category.getColor() != null
                && AppUtils.equalsNullable(category.getColor(), "white"))
            layId = R.layout.category_button_light_bg;
        else if (category.getColor() != null
                && AppUtils.equalsNullable(category.getColor(), "transparent"))
            layId = R.layout.category_button_transparent_bg;
        ll = (LinearLayout) AppUtils.inflate(ctx, null, layId);

        LinearLayout inside = (LinearLayout) ll.findViewById(R.id.inside);
        TextView txt = (TextView) ll.findViewById(R.id.text);
        ImageView imgView = (ImageView) ll.findViewById(R.id.icon);
        // Resource padding in pixels; the last two branches below derive their padding from it.
        int icoPadd = (int) ctx.getResources().getDimension(
                R.dimen.button_icon_padding_right);
        // Icon size in pixels, 96 unless a branch changes it. For example, a padding of 200 makes
        // the inner row 200 tall and the icon 140 (200 × 0.7). An id of -1 gets a 480 icon, and a
        // default button with icoPadd 10 gets a right padding of 17.
        int iconW = 96;
        // Resolved before the branches, so the first call may read config, preferences and the
        // database.
        int taskSetsId = getTaskSetsId(ctx);
        // The getWidth() value serves as the category id here and in every other lookup in this
        // class.
        if (category.getPadding() > 0) {
            inside.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            category.getPadding()));
            iconW = (int)(category.getPadding() * 0.7);
        } else if (category.getWidth() == -1) {
            iconW = 480;
        } else if (category.getWidth() == taskSetsId) {
            inside.setPadding(0, icoPadd, icoPadd, icoPadd);
        } else {
            inside.setPadding(0, 0, (int)(icoPadd * 1.7), 0);
        }
        imgView.setLayoutParams(
                new LinearLayout.LayoutParams(iconW, iconW));
        // A positive border width is used as the text size. Otherwise the -1 category gets 28, and
        // the others keep the layout's size.
        if (category.getBorderWidth() > 0)
            txt.setTextSize(category.getBorderWidth());
        else if (category.getWidth() == -1)
            txt.setTextSize(28);

        txt.setText(getCategoryLabel(ctx, category));

        // A non-null title is used as the icon name, turned into a path together with the icon
        // set's drawable suffix and the arguments "ic_cat" and "unassigned". From SDK level 10 on,
        // that path is resolved to a resource id; below that, the image is loaded from the path
        // directly.
        if (category.getTitle() != null) {
            if (AppUtils.getSdkLevel(ctx) >= 10) {
                imgView.setImageResource(IconPickerDialog.getIconResourceId(ctx, Uri.parse(
                        AppUtils.getIconPath(ctx, category.getTitle(),
                                iconSet.getValue(IconSet.DRAWABLE_SUFFIX),
                                "ic_cat",
                                "unassigned"))));
            } else {
                AppUtils.setImageFromUri(imgView, AppUtils.getIconPath(ctx, category.getTitle(),
                        iconSet.getValue(IconSet.DRAWABLE_SUFFIX),
                        "ic_cat", "unassigned"));
            }
        } else {
            // Without a title, the button's image view gets the background chosen for the category
            // id.
            imgView.setBackgroundResource(getCategoryBackground(
                    ctx, iconSet, category.getWidth()));
        }
        if (category.getColor() != null
                && !AppUtils.equalsNullable(category.getColor(), "transparent")) {
        }

        // The color is applied in its "deselected" state; the click listener in
        // refreshCategoryList animates it afterwards.
        if (category.getColor() != null)
            palette.setCategoryBackground(
                    inside,
                    category.getColor(),
                    "deselected");
        return ll;
    }

    /**
     * Records whether custom categories are unlocked, then opens the editor for selectedCategory
     * with creatingNew cleared.
     */
    private void openCustomCategories() {
        String unlockInfo = " (not unlocked)";
        if (AppUtils.getBooleanPref(context,
                "unlockedCustomCategories"))
            unlockInfo = " (unlocked)";
        AppUtils.trackEvent(context, "In-App Billing",
                "Custom Categories invoked",
                String.format("Edit Categories clicked by user %s %s", AppUtils.getOpsValue(context), unlockInfo));

        openCategoryEditor(false);
    }

    /**
     * Returns the right background for a particular category use with buttons
     *
     * @param categoryId The id of category to get the background for.
     * @return integer with background resource identifier
     */
    public static int getCategoryBackground(
            Context ctx,
            IconSet iconSet,
            int categoryId
    ) {
        // Ids -1, 0 and 1 map to fixed backgrounds, and id 2 keeps the default on purpose. Any
        // other id gets the Task Sets background only when it equals a positive Task Sets id.
        int rv = IconSet.DEFAULT_BG;
        if (categoryId == -1) {
            rv = IconSet.VALUABLE_BG;
        } else if (categoryId == 0) {
            rv = IconSet.RECREATIONAL_BG;
        } else if (categoryId == 1) {
            rv = IconSet.VEGETATIVE_BG;
        } else if (categoryId != 2) {
            int taskSetsId = getTaskSetsId(ctx);
            // getTaskSetsId can return 0 when the database query yields id 0, so a non-positive
            // result never matches here.
            if (taskSetsId > 0) {
                if (categoryId == taskSetsId)
                    rv = IconSet.TASK_SETS_BG;
            }
        }
        // The background constant is translated through the icon set, so each theme can supply its
        // own drawable.
        return iconSet.getIcon(rv);
    }

    /**
     * Returns the right string resource ID for a particular category
     *
     * @param categoryId The id of category to get the resource for.
     * @return int with resource ID
     */
    public static int getCategoryNameResId(
            Context ctx,
            int categoryId
    ) {
        // Ids -1 to 2 have fixed names. For example, with a Task Sets id of 7, id 7 gets the Task
        // Sets name and id 8 gets the generic "new category" string.
        if (categoryId == -1)
            return R.string.categories_valuable;
        else if (categoryId == 0)
            return R.string.categories_recreational;
        else if (categoryId == 1)
            return R.string.categories_vegetative;
        else if (categoryId == 2)
            return R.string.categories_one_off;
        else {
            int taskSetsId = getTaskSetsId(ctx);
            if (taskSetsId > 0) {
                if (categoryId == taskSetsId)
                    return R.string.categories_task_sets;
            }
            return R.string.new_category;
        }
    }

    /**
     * Returns the right string for user-visible label of a category.
     *
     * @param ctx Context
     * @param category The category to label.
     * @return String
     */
    public static String getCategoryLabel(final Context ctx, final ElementStyle category) {

        // A null category yields an empty label instead of an exception.
        if (category == null)
            return "";

        // A non-empty tag is a user-given name and takes priority over the built-in name for the
        // id.
        if (category.getTag() != null
                && !category.getTag().equals(""))
            return category.getTag();

        return ctx.getString(
                getCategoryNameResId(
                        ctx, category.getWidth()));
    }

    /**
     * Finds the database's ID of the Task Sets category, from the config, the shared
     * preferences or the first category without tasks in the new_task table
     */
    public static int getTaskSetsId(Context ctx) {
        // Any positive cached id is returned at once, so only the first successful lookup touches
        // storage. Lookups go in this order: config string, shared preference, database query, and
        // finally the fixed value 3.
        if (cachedTaskSetsId > 0)
            return cachedTaskSetsId;

        GoalistDatabase tmpDb = GoalistDatabase.getInstance(ctx);

        // The config value is accepted only if a category with that id exists; otherwise the cache
        // goes back to -100.
        String cfgTaskSetsId = Conf.getString2(ctx, "categoryTaskSetsId");
        if (cfgTaskSetsId != null) {
            String msg = "";
            try {
                // A non-numeric string throws here and is logged at the catch, leaving the cached
                // value as it was before this call.
                cachedTaskSetsId = Integer.valueOf(cfgTaskSetsId);
                ElementStyle cat = tmpDb.getCategoryById(cachedTaskSetsId);
                if (cat == null) {
                    cachedTaskSetsId = -100;
                    msg = "getTaskSetsId mTaskSetsId from DB wrong";
                    AppUtils.debug(msg);
                }
            } catch (Exception e) {
                AppUtils.logError(ctx, "e", "getTaskSetsId", e);
            }
        } else {
            AppUtils.debug("getTaskSetsId NOT found in config");
        }
        // Reached whenever the config step left a negative id, whether the key was missing, the
        // category missing or the number unparsable.
        if (cachedTaskSetsId < 0) {
            AppUtils.debug("getTaskSetsId mTaskSetsId < 0 CP1");
            // Sets the config's cached value for this key to -100 before the shared preference is
            // read.
            Conf.setCachedInt("categoryTaskSetsId", -100);
            // A result of -100 is treated as "not stored" in the checks below.
            cachedTaskSetsId = AppUtils.getIntPref(ctx, "categoryTaskSetsId");
            String msg;
            if (cachedTaskSetsId != -100) {
                msg = "getTaskSetsId mTaskSetsId found in shared pref";
                AppUtils.debug(msg);
                // A stored id is trusted only when the category still exists in the database.
                ElementStyle cat = tmpDb.getCategoryById(cachedTaskSetsId);
                if (cat == null) {
                    cachedTaskSetsId = -100;
                    msg = "getTaskSetsId mTaskSetsId from shared wrong";
                    AppUtils.debug(msg);
                } else {
                    msg = "getTaskSetsId mTaskSetsId from shared OK";
                    AppUtils.debug(msg);
                }
            } else {
                msg = "getTaskSetsId mTaskSetsId not found in shared pref";
                AppUtils.debug(msg);
            }
            // A verified preference value is written back to config, so the next lookup is
            // satisfied at the config step.
            if (cachedTaskSetsId != -100) {
                msg = "getTaskSetsId storing id";
                AppUtils.debug(msg);
                Conf.putInt(ctx, "categoryTaskSetsId", cachedTaskSetsId);
            } else {
                msg = "getTaskSetsId trying to find in DB, SQL="
                        + "select id from category where  not exists (select 1 from new_task  where category_id = category.id);";
                AppUtils.debug(msg);
                // Picks a category that has no rows in new_task. With no ORDER BY, which matching
                // row comes first is left to SQLite.
                Cursor c = tmpDb.rawQuery(
                        "select id from category where  not exists (select 1 from new_task  where category_id = category.id);",
                        null);
                if (c != null && c.moveToFirst()) {
                    cachedTaskSetsId = c.getInt(0);
                    msg = "getTaskSetsId found = " + cachedTaskSetsId;
                } else {
                    msg = "getTaskSetsId cursor null?";
                }
                // The cursor is closed whether or not a row was found.
                if (c != null)
                    c.close();
                AppUtils.debug(msg);
                // A positive id found by the query is stored both in config and in shared
                // preferences for later calls.
                if (cachedTaskSetsId > 0) {
                    Conf.putInt(ctx, "categoryTaskSetsId", cachedTaskSetsId);
                    AppUtils.savePrefInt(ctx, "categoryTaskSetsId", cachedTaskSetsId, true);
                } else {
                    msg = "getTaskSetsId mTaskSetsId=" + cachedTaskSetsId;
                    AppUtils.debug(msg);
                }
            }
        }
        // Example: no config key, no preference and no matching row leave -100, which becomes 3.
        // Because 3 is positive, later calls return it straight from the cache.
        if (cachedTaskSetsId < 0) {
            String msg = "getTaskSetsId Finally trying 3";
            AppUtils.debug(msg);
            cachedTaskSetsId = 3;
        }
        return cachedTaskSetsId;
    }

    /**
     * Builds the "no" handler for the Learn More popup: it records the dismissal, then closes the
     * dialog.
     */
    public static View.OnClickListener createCancelListener(
            final Context ctx,
            final FlexibleDialog dialog
    ) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLearnMoreDismissed(ctx);
                dialog.dismiss();
            }
        };
    }

    /**
     * Builds the "yes" handler: it records the choice, closes the dialog and opens the modules
     * screen with the module, setting, return caller and return id. ctx is cast to Activity, so it
     * has to be one.
     */
    public static View.OnClickListener createLearnMoreListener(
            final Context ctx,
            final FlexibleDialog dialog,
            final String module,
            final int setting,
            final byte returnCaller,
            final int returnId
    ) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.trackEvent(ctx, "In-App Billing",
                        "Learn more popup followed",
                        String.format("Learn more popup followed in %s by user %s",
                                ((Activity)ctx).getClass().getSimpleName(),
                                AppUtils.getOpsValue(ctx)));
                dialog.dismiss();
                AppUtils.openModules(ctx, module, setting, returnCaller, returnId);
            }
        };
    }

    /**
     * ctx is cast to Activity for its class name, so a non-Activity context throws
     * ClassCastException.
     */
    public static void onLearnMoreDismissed(Context ctx) {
        AppUtils.trackEvent(ctx, "In-App Billing",
                "Learn more popup dismissed",
                String.format("Learn more popup dismissed in %s by user %s",
                        ((Activity)ctx).getClass().getSimpleName(),
                        AppUtils.getOpsValue(ctx)));
    }

    /**
     * Shows a popup from popup_learn_more with optional screenshot and text. Its own yes/no
     * buttons replace the dialog's standard buttons.
     */
    public static void showLearnMore(
            final Context ctx,
            final String module,
            final int setting,
            int imageId,
            String message,
            byte returnCaller,
            int returnId) {
        View lay = AppUtils.inflate(
                ctx, null, R.layout.popup_learn_more);
        // The screenshot is shown only for a positive image id; openCategoryEditor passes -1,
        // which leaves it as the layout defines it.
        if (imageId > 0) {
            ImageView img =
                    (ImageView) lay.findViewById(R.id.screenshot);
            if (img != null) {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(imageId);
            }
        }
        TextView tv = (TextView) lay.findViewById(R.id.popup_text);
        if (tv != null && message != null)
            tv.setText(message);
        Button btnNo = (Button) lay.findViewById(R.id.btn_no);
        Button btnYes = (Button) lay.findViewById(R.id.btn_yes);
        // If either button is missing from the layout, no dialog is shown and nothing is tracked.
        if (btnNo != null && btnYes != null) {
            final FlexibleDialog dialog =
                    new FlexibleDialog(ctx);
            // The dialog's own left and right buttons are hidden, leaving the layout's buttons as
            // the only actions.
            dialog.setOption("__FD_container_no_padding", "__FD_true");
            dialog.setOption("__FD_leftButton", "__FD_hide");
            dialog.setOption("__FD_rightButton", "__FD_hide");
            btnNo.setOnClickListener(createCancelListener(ctx, dialog));
            btnYes.setOnClickListener(createLearnMoreListener(ctx, dialog,
                    module, setting, returnCaller, returnId));
            dialog.addElement("view", "view");
            dialog.setCustomView(lay);
            // show needs ctx to be a FragmentActivity. An exception is only logged, and the
            // "shown" event is tracked afterwards all the same.
            try {
                dialog.show(((FragmentActivity) ctx).getSupportFragmentManager(), "learnMore");
            } catch (Exception e) {
                AppUtils.logException("e", "Error", e);
            }
            AppUtils.trackEvent(ctx, "In-App Billing",
                    "Learn more popup shown",
                    String.format("Learn more popup shown in %s to user %s",
                            ((Activity)ctx).getClass().getSimpleName(),
                            AppUtils.getOpsValue(ctx)));
        }
    }

    /**
     * User clicked a New Category button
     */
    public void onNewCategoryClicked() {
        // Records the unlock state with the event, then opens the editor in "new" mode.
        String unlockInfo = " (not unlocked)";
        if (AppUtils.getBooleanPref(context, "unlockedCustomCategories"))
            unlockInfo = " (unlocked)";
        AppUtils.trackEvent(context, "In-App Billing",
                "Custom Categories invoked",
                String.format("New Category bottom button clicked by user %s %s", AppUtils.getOpsValue(context), unlockInfo));

        openCategoryEditor(true);
    }

    /**
     * Opens the category editor, or a Learn More popup while custom categories are locked
     *
     * @param startNew whether a new category is to be created
     */
    public void openCategoryEditor(boolean startNew) {
        // creatingNew is set before the lock check, so it keeps this value even when only the
        // popup appears.
        creatingNew = startNew;
        // Editing goes ahead if the unlock preference is set or the module check passes. Otherwise
        // the Learn More popup is shown, with destination and destinationId as its return target.
        if (!AppUtils.getBooleanPref(context, "unlockedCustomCategories")
                && !Modules.isModuleAvailable(context, R.integer.mod_cat_id, 300)) {
            showLearnMore(context, ActionType.CALLER_CAT_EDIT_LEARN_MORE.name(),
                    R.integer.mod_cat_id, -1,
                    getString(R.string.learn_more_categories) + getString(R.string.learn_more_bottom),
                    destination, destinationId);
            return;
        }

        // selectedCategory may be null, in which case the editor is started without a categoryId.
        startCategoryEditor(selectedCategory);
    }

    /**
     * Handles an incoming intent, such as a search request
     *
     * @param intent The intent to process
     */
    public void handleIntent(Intent intent) {
        // Kept so that onResult can later read the user's query when the "create task?" dialog is
        // answered.
        searchIntent = intent;

        // Reopens the shared database if this activity's handle is missing or closed.
        if (db == null || !db.isOpen())
            db = GoalistDatabase.getInstance(appContext);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Uri data = intent.getData();
            // Stays -1 unless a suggestion id is parsed; handleSearchResult ignores -1.
            int rv = -1;
            if (data != null) {
                // a suggestion was clicked, etc.
                try {
                    // A clicked suggestion carries its numeric id as the URI text. A non-numeric
                    // URI ends handling without any message.
                    rv = Integer.valueOf(data.toString());
                } catch (Exception e) {
                    return;
                }
            } else {
                // an "enter" hit through search, want to check the list first and add after
                String query = intent.getStringExtra(SearchManager.QUERY);
                // No results, or a null cursor, end handling silently after closing the cursor.
                Cursor taskSugg = db.searchTasks(
                        query,
                        null,
                        true, false, true);
                if (taskSugg == null || taskSugg.getCount() == 0) {
                    if (taskSugg != null)
                        taskSugg.close();
                    return;
                }
                // A negative _id in the search result is read as "nothing found". The user is then
                // asked whether to create a task, and the real creation waits for onDialogEvent.
                if (taskSugg.getCount() > 0 && taskSugg.getInt(taskSugg.getColumnIndex("_id")) < 0) {
                    AppUtils.trackEvent(context, "Search", "Search failures", "Nothing found - create?");
                    String userQuery = intent.getExtras().get(
                            SearchManager.USER_QUERY).toString();
                    // The query text is put into the message. The "searchFailed" tag links the
                    // answer to onResult.
                    String msg1 = getString(R.string.search_not_found_create_task);
                    String msg1f = String.format(msg1, userQuery);
                    DialogFactory.createDialog(
                            context, null, msg1f,
                            getString(android.R.string.cancel),
                            getString(R.string.search_create_task_button),
                            "searchFailed");
                } else if (taskSugg.getCount() > 0) {
                    // Real matches exist but none was picked, so the user is told to choose a
                    // suggestion and nothing is added.
                    AppUtils.trackEvent(context, "Search", "Search failures", "Choose a suggestion");
                    DialogFactory.showOkTitleMessage(context,
                            -1, R.string.choose_suggestion);
                    taskSugg.close();
                    return;
                }
                taskSugg.close();
            }
            // Example: a suggestion URI of "42" sets rv to 42, and task 42 is added. After the
            // "create?" dialog, rv is still -1, so this call does nothing and the work waits for
            // onResult.
            handleSearchResult(searchIntent, rv);
        }
    }

    @Override
    public void onResult(
            String dialogTag, String action, Object tag) {
        AppUtils.debug("tag=" + dialogTag
                + ", action=" + action
                + ", data=" + tag);
        // Only the search dialog is handled. The create button's text is matched and turned into
        // code -100, which adds a task from the query without navigating away.
        if (dialogTag.equals("searchFailed")) {
            String msg3 = getString(R.string.search_create_task_button);
            if (tag.equals(msg3))
                handleSearchResult(searchIntent, -100);
        }
    }

    @Override
    public void onPositive(DialogFragment fragment) {
        AppUtils.debug("tag=" + fragment.getTag());
    }

    /**
     * Reads the destination and settings passed through extras
     *
     * @param extras Extras to reuse.
     */
    public void processExtras(Bundle extras) {
        // Defaults when keys are absent: destination 100, destinationId -1 and dayMinutes 1440.
        AppUtils.debug("Categories: processExtras");
        if (extras != null) {
            AppUtils.debug("Categories: processExtras extras != null");

            destination = extras.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
            dayMinutes = extras.getInt("dayMinutes", 1440);
            AppUtils.updateIncludeFlags(context, AppUtils.getOperation(extras), false, true);

            AppUtils.log("i",
                    "processExtras: destination=" + destination);
            AppUtils.log("i",
                    "processExtras: destinationId=" + destinationId);
            // operation changes only when the key is present; otherwise the previous mode is kept.
            if (extras.containsKey("operation")) {
                operation = extras.getString("operation");
                AppUtils.debug("New operation mode from Extras=" + operation);
            }
        } else
            AppUtils.log("w", "processExtras: extras==null");
    }

    /**
     * Reusable code for processing the search dialog result.
     *
     * @param intent intent holding the user's query
     * @param rv id of the chosen suggestion, or a negative code
     */
    public void handleSearchResult(Intent intent, int rv) {
        // rv ranges: ≥1 is a task id; ≤ -10000 encodes a task set; -9999 to -100 adds a task from
        // the typed query; -99 to 0 does nothing. For example, -10005 gives set id (-10005 +
        // 10000) × -1 = 5.
        if (rv < 1) {
            if (rv <= -10000) {
                List<Task> contexts = db.getSetTasks(
                        (rv - -10000) * -1);

                AppUtils.buildStatsMap(
                        context, db, dayMinutes,
                        contexts, destination, destinationId,
                        GoalistDatabase.defaultPosition,
                        AppUtils.noValue, true, true);
            } else if (rv <= -100) {
                String userQuery = intent.getExtras().get(
                        SearchManager.USER_QUERY).toString();
                // The insert position is taken from the extras that started the activity, not from
                // the search intent.
                int priority = AppUtils.getInsertPosition(savedExtras);

                Main.addTaskFromSearch(context, db, savedExtras, destination, destinationId,
                        rv, userQuery, priority, operation);


                // Exactly -100 stays on this screen. Values below it leave for the Task Sets card
                // when destination is 101, and for the main screen otherwise.
                if (rv < -100) {
                    if (destination == 101) {
                        AppUtils.openTaskSetsCard(context, destination, destinationId);
                    } else {
                        AppUtils.openMain(context);
                    }
                }
            }
            return;
        }

        // An id with no stored task ends quietly.
        Task t_blah = db.getTaskById(rv);
        if (t_blah == null)
            return;

        AppUtils.addTask(
                context, db, dayMinutes, t_blah,
                destination, destinationId, -1, operation,
                true, true);
    }

    /**
     * This method refreshes the category views into the screen
     */
    public void refreshCategoryList() {
        // Reloads the categories and clears the container first, so repeated refreshes rebuild the
        // buttons rather than add duplicates.
        categories = db.getCategories(1, true);
        LinearLayout mContainer = (LinearLayout) findViewById(R.id.container);
        mContainer.removeAllViews();
        for (final ElementStyle category : categories) {
            // The Task Sets category gets no button in this list.
            if (category.getWidth() == getTaskSetsId(context))
                continue;
            LinearLayout ll = createCategoryButton(
                    context, iconSet, category, themeHelper);
            final LinearLayout innerLayout = (LinearLayout) ll.findViewById(R.id.inside);
            TextView txt = (TextView) ll.findViewById(R.id.text);
            ImageView imgView = (ImageView) ll.findViewById(R.id.icon);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The background is animated first, then the click is routed by category id:
                    // -1 opens the value list, and other ids open their task list.
                    themeHelper.animateCategoryBackground(uiHandler, innerLayout, category.getColor());
                    if (category.getWidth() == -1)
                        AppUtils.openValueList(context, destination, destinationId, false);
                    else if (category.getWidth() == getTaskSetsId(context))
                        AppUtils.openTaskSetsCard(context, destination, destinationId);
                    else
                        AppUtils.startTaskList(context, destination, destinationId, category.getWidth());
                }
            });
            ll.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-click menu with two entries, customize and new category. Each entry's
                    // listener is keyed by the same label string that addButton shows.
                    final FlexibleDialog dialog =
                            new FlexibleDialog(context);
                    dialog.setOption("__FD_container_no_padding", "__FD_true");
                    dialog.setOption("__FD_leftButton", "__FD_hide");
                    dialog.setOption("__FD_rightButton", "__FD_hide");

                    dialog.addElement("listDialog", "contextMenuCat");
                    dialog.setOption("title", getString(R.string.nav_categories));
                    dialog.setItemListener("contextMenuCat", context.getString(R.string.customize_categories), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            openCustomCategories();
                        }
                    });
                    dialog.addButton("contextMenuCat", R.string.customize_categories, iconSet.getIcon(IconSet.CUSTOMIZE_ICON));
                    dialog.addDivider("contextMenuCat");
                    dialog.setItemListener("contextMenuCat", context.getString(R.string.new_category), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            onNewCategoryClicked();
                        }
                    });
                    dialog.addButton("contextMenuCat", R.string.new_category, iconSet.getIcon(IconSet.ICON_ADD));
                    dialog.show(getSupportFragmentManager(), "contextMenuCat");
                    // Returning true consumes the long click, so the normal click handler does not
                    // also fire.
                    return true;
                }
            });

            mContainer.addView(ll);
        }

        // add the +Add new Category button:
        View newView = AppUtils.getDialogLayout(
                context,
                getString(R.string.new_category));

        newView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewCategoryClicked();
            }
        });
        mContainer.addView(newView);

        // Wall-clock milliseconds of this rebuild; onStart compares it with the database's current
        // time to decide whether to refresh.
        lastRefresh = System.currentTimeMillis();
    }

    /**
     * Opens a category editor to edit this category
     *
     * @param category The category to edit.
     */
    public void startCategoryEditor(ElementStyle category) {
        // Builds the editor intent: navigation extras from the start intent, the current
        // destination, "action"="new" only when creatingNew is set, and categoryId only for a
        // non-null category.
        Intent i = new Intent(context, CategoriesEditor.class);

        // pass this caller's extras on to the editor:
        AppUtils.copyNavigationExtras(i, savedExtras);

        i.putExtra("destination", destination);
        i.putExtra("destinationId", destinationId);

        if (creatingNew)
            i.putExtra("action", "new");
        if (category != null)
            i.putExtra("categoryId", category.getWidth());

        startActivity(i);
    }

    @Override
    public void onNegative(
            DialogFragment fragment) {
        // Only the "learnMore" dialog's negative answer is tracked; other tags are only logged.
        String tag = fragment.getTag();
        AppUtils.debug("tag=" + tag);
        if (tag.equals("learnMore"))
            onLearnMoreDismissed(context);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open navigation drawer first; only with the drawer closed does it leave
        // the activity.
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        if (mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * method to draw everything that needs to be drawn for the very first time, such as title, menus, buttons, etc.
     *
     * @param savedInstanceState Instance state from before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Contexts, theme, palette and icon set are set up first, because the rest of onCreate
        // uses them.
        appContext = getApplicationContext();
        activity = this;
        context = this;
        themeId = AppUtils.getThemeId(this);
        themeHelper = ThemeHelper.getInstance(context, themeId);
        iconSet = IconSet.forTheme(context, themeId);

        // background looper thread for work off the UI thread:
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The handler is created on the worker thread, so workerHandler is set only
                    // once that thread has run this far.
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable ex) {
                    AppUtils.logError(context,"e", "NonUI looper error:", ex);
                }
            }
        }).start();

        // Kept so that onNewIntent can re-read the original extras.
        startIntent = this.getIntent();

        uiHandler = new Handler();
        savedExtras = this.getIntent().getExtras();

        // Extras are read before the layout and drawer are set up, because the drawer uses
        // destination and destinationId.
        processExtras(savedExtras);

        setContentView(R.layout.categories);
        outerLayout = (LinearLayout) findViewById(R.id.outer);
        AppUtils.setupNavigationDrawer(context, getSupportActionBar(), iconSet, destination, destinationId, null);

        scrollView = (ScrollView)
                findViewById(R.id.scroll_view);

        // The database must be open before handleIntent, which may search or add tasks straight
        // away.
        if (db == null || !db.isOpen())
            db = GoalistDatabase.getInstance(appContext);

        handleIntent(this.getIntent());

        // The bottom toolbar is added only when ads are enabled.
        if (AppUtils.isAdsEnabled(context)) {
            AppUtils.createBottomToolbar(context, uiHandler, outerLayout, true, false, false, false, false, false, false).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.categories_menu, menu);
        return true;
    }

    @TargetApi(18)
    @Override
    protected void onDestroy() {
        // quitSafely (API 18+) lets messages that are already due finish before the worker looper
        // stops; older platforms use quit, which drops them.
        if (billingShop != null)
            billingShop.dispose();
        if (Build.VERSION.SDK_INT < 18)
            workerHandler.getLooper().quit();
        else
            workerHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppUtils.debug("Categories onNewIntent start");
        super.onNewIntent(intent);

        AppUtils.debug("Categories onNewIntent intent co dostal: " + intent);
        // A new intent without destinationId inherits the current destination, id and operation.
        // Only positive values are copied, and operation is stored under the key "mode".
        if (intent != null && !intent.hasExtra("destinationId")) {
            if (destination > 0) {
                intent.putExtra("destination", destination);
            }
            if (destinationId > 0) {
                intent.putExtra("destinationId", destinationId);
            }
            if (operation != null)
                intent.putExtra("mode", operation);
        }

        // savedExtras comes from the original start intent, so later task inserts and editor
        // launches keep the first navigation extras.
        savedExtras = startIntent.getExtras();

        processExtras(intent.getExtras());

        handleIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String title = (String) item.getTitle();
        // Navigation drawer items are handled first. Search opens the search dialog, and "new
        // category" records the unlock state before opening the editor in new mode.
        if (AppUtils.onNavigationItemSelected(context, item, destination, destinationId))
            return true;
        else if (title.equals(getString(R.string.search))) {
            onSearchRequested();
            return true;
        } else if (title.equals(getString(R.string.customize_categories))) {
            openCustomCategories();
        }
        if (title.equals(getString(R.string.new_category))) {
            String unlockInfo = " (not unlocked)";
            if (AppUtils.getBooleanPref(context, "unlockedCustomCategories"))
                unlockInfo = " (unlocked)";
            AppUtils.trackEvent(context, "In-App Billing",
                    "Custom Categories invoked",
                    String.format("New Category clicked by user %s %s", AppUtils.getOpsValue(context), unlockInfo));

            openCategoryEditor(true);
            return true;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the scroll offset saved under "scrollViewPosition", posted to the UI handler
        // with a 300 ms delay instead of applied at once.
        try {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null)
                        if (savedInstanceState != null
                                && savedInstanceState.containsKey("scrollViewPosition"))
                            scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
                }
            }, 300);
        } catch (Exception e) {
            AppUtils.log("e","onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The saved offset is what onRestoreInstanceState scrolls back to; any exception is
            // only printed.
            outState.putInt("scrollViewPosition", scrollView.getScrollY());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Reopens the database if needed, then starts an empty, non-global search that carries
        // savedExtras as app data.
        AppUtils.trackEvent(context,
                "Day list operations",
                "Task added to day list",
                "Search clicked in Categories");

        if (db == null || !db.isOpen())
            db = GoalistDatabase.getInstance(appContext);

        startSearch("", true, savedExtras, false);
        return true;
    }

    @Override
    protected void onStart() {
        AppUtils.debug("onStart start");
        // On a screen or theme change, the main screen is opened and this activity finished; the
        // rest of onStart still runs.
        if (AppUtils.hasScreenChanged(this, themeId)) {
            AppUtils.openMain(context);
            this.finish();
        }
        super.onStart();

        // Reported on every start and matched by the stop report in onStop.
        AppUtils.reportActivityStart2(context);

        if (db == null || !db.isOpen())
            db = GoalistDatabase.getInstance(appContext);

        // refresh only when the data changed since the last refresh
        if (GoalistDatabase.currentTime() > lastRefresh)
            refreshCategoryList();

        // Destination 101 opens the search dialog right away, on each start.
        if (destination == 101) {
            onSearchRequested();
        }
    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost. The help popup appears at most once:
        // helpShown guards this instance and the saved preference guards later launches.
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {
                if (!helpShown
                        && !AppUtils.getBooleanPref(context,"helpCategoriesPopupShown")) {
                    AppUtils.showPopupFromResources(
                            context, workerHandler, R.string.help_categories_start, 0, 0,
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            helpPoint, 0, 0);
                    helpShown = true;
                    AppUtils.savePrefBoolean(context, "helpCategoriesPopupShown", true, true);
                }
            }
        }, false, true);
    }
}
