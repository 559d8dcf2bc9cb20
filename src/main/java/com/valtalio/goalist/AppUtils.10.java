package com.valtalio.goalist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.checklist.Goal;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.Value;
import com.valtalio.goalist.dialogs.DialogUtils;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileChooserActivity;
import com.google.android.material.navigation.NavigationView;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public abstract class AppUtils extends FragmentActivity implements FlexibleDialog.Callback {

    public static Toast toast;

    public static int lastIntValue = -1;

    public static long lastLongValue = -1L;

    public static String lastStringValue;

    public static final String NO_STRING = null;

    /**
     * 24 × 60 = 1440.
     */
    public static int minutesPerDay = 1440;

    /**
     * Html decodes the entity once, at class load, into the single ellipsis character.
     */
    public static final String ELLIPSIS = Html.fromHtml("&#8230;").toString();

    public static int searchType = -1;

    /**
     * Overwritten by each setupNavigationDrawer call. The item listener reads this field, not a
     * captured copy, so it closes whichever drawer was set up most recently.
     */
    public static DrawerLayout drawerLayout = null;

    public static String pendingString = null;

    public static NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Builds the drawer menu by adding items, so calling it twice on the same NavigationView adds
     * every item again. If no drawer or navigation view is found, it returns early and leaves the
     * menu partly or wholly unbuilt.
     */
    public static void setupNavigationDrawer(final Context ctx, ActionBar ab,
                                              final IconSet iconSet, final byte mode, final int position, String title) {
        ab.s(true);
        ab.t(false);
        ab.u(false);
        Activity act = (Activity) ctx;
        drawerLayout = act.findViewById(R.id.drawer);
        if (drawerLayout == null) {
            return;
        }
        String clName = act.getClass().getSimpleName();
        // Screens are matched by simple class name as literal strings, so renaming one of these
        // activities changes which branch it takes.
        if (containsString(clName, "ValueList", "ValueCard", "GoalCard", "TaskList", "TaskCard")
                || !isBlank(title)) {
            ab.t(true);
            if (!isBlank(title)) {
                ab.z(title);
            }
        }

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(act, drawerLayout, null, R.string.open, R.string.close);
        mDrawerToggle.i();
        final NavigationView navigationView = act.findViewById(R.id.navigation);
        if (navigationView == null) {
            return;
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                drawerLayout.d(Gravity.START);
                // Item ids 1000–1019 are what the shared handler dispatches on, together with mode
                // and position; changing an id here requires the same change there.
                return AppUtils.onNavigationItemSelected(ctx, menuItem, mode, position);
            }
        });

        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }
        // Only the item for the current screen is made checkable and checked, so the drawer
        // highlights exactly one entry, again matched by simple class name.
        menu.add(0, 1000, 0, R.string.nav_home)
                .setIcon(iconSet.getIcon(IconSet.ICON_HOME))
                .setCheckable(clName.equals("Main"))
                .setChecked(clName.equals("Main"));
        menu.add(0, 1001, 0, R.string.nav_categories)
                .setIcon(iconSet.getIcon(IconSet.ICON_CATEGORIES))
                .setCheckable(clName.equals("Categories"))
                .setChecked(clName.equals("Categories"));
        menu.add(0, 1002, 0, R.string.nav_task_sets)
                .setIcon(iconSet.getIcon(IconSet.ICON_TASK_SETS))
                .setCheckable(clName.equals("TaskSetsCard"))
                .setChecked(clName.equals("TaskSetsCard"));
        // Module-gated items are simply absent when the module is unavailable; their ids stay
        // fixed, so the handler never depends on which items exist.
        if (Modules.isModuleAvailable(ctx, R.integer.mod_log_id, 300)) {
            menu.add(0, 1003, 0, R.string.nav_mtc)
                    .setIcon(iconSet.getIcon(IconSet.ICON_MANUAL_TRACKING))
                    .setCheckable(clName.equals("ManualTrackingCard"))
                    .setChecked(clName.equals("ManualTrackingCard"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_reminders_id, 300)) {
            menu.add(0, 1004, 0, R.string.module_reminders_name)
                    .setIcon(iconSet.getIcon(IconSet.ICON_REMINDERS))
                    .setCheckable(clName.equals("Reminders"))
                    .setChecked(clName.equals("Reminders"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_monitoring_id, 300)) {
            menu.add(0, 1005, 0, R.string.nav_dashboard)
                    .setIcon(iconSet.getIcon(IconSet.ICON_DASHBOARD))
                    .setCheckable(clName.equals("Dashboard"))
                    .setChecked(clName.equals("Dashboard"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_stats_id, 300)) {
            menu.add(0, 1006, 0, R.string.nav_stats)
                    .setIcon(iconSet.getIcon(IconSet.ICON_STATS))
                    .setCheckable(clName.equals("Reports"))
                    .setChecked(clName.equals("Reports"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_tags_id, 300)) {
            menu.add(0, 1007, 0, R.string.nav_tags)
                    .setIcon(iconSet.getIcon(IconSet.ICON_TAGS))
                    .setCheckable(clName.equals("TagList"))
                    .setChecked(clName.equals("TagList"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_events_id, 300)) {
            menu.add(0, 1019, 0, R.string.nav_events)
                    .setIcon(iconSet.getIcon(IconSet.ICON_TAGS))
                    .setCheckable(clName.equals("Events"))
                    .setChecked(clName.equals("Events"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_backup_id, 300)) {
            menu.add(0, 1008, 0, R.string.nav_backup)
                    .setIcon(iconSet.getIcon(IconSet.ICON_BACKUP))
                    .setCheckable(clName.equals("Backup"))
                    .setChecked(clName.equals("Backup"));
        }
        SubMenu submenuSettings = menu.addSubMenu(R.string.nav_section_settings);
        if (Modules.isModuleAvailable(ctx, R.integer.mod_log_id, 300)) {
            submenuSettings.add(0, 1009, 0, R.string.nav_modules)
                    .setIcon(iconSet.getIcon(IconSet.ICON_MODULES))
                    .setCheckable(clName.equals("Modules"))
                    .setChecked(clName.equals("Modules"));
        }
        submenuSettings.add(0, 1010, 0, R.string.nav_themes)
                .setIcon(iconSet.getIcon(IconSet.ICON_THEMES))
                .setCheckable(false);
        submenuSettings.add(0, 1011, 0, R.string.nav_settings)
                .setIcon(iconSet.getIcon(IconSet.ICON_SETTINGS))
                .setCheckable(false);
        SubMenu submenuHelp = menu.addSubMenu(R.string.nav_section_help);
        submenuHelp.add(0, 1012, 0, R.string.nav_welcome_screen)
                .setIcon(iconSet.getIcon(IconSet.ICON_WELCOME))
                .setCheckable(false);
        submenuHelp.add(0, 1013, 0, R.string.nav_academy)
                .setIcon(iconSet.getIcon(IconSet.ICON_ACADEMY))
                .setCheckable(false);
        SubMenu submenuContact = menu.addSubMenu(R.string.nav_section_contact);
        submenuContact.add(0, 1014, 0, R.string.nav_forum).setIcon(R.drawable.ic_module_comment_s).setCheckable(false);
        submenuContact.add(0, 1015, 0, R.string.nav_rate).setIcon(iconSet.getIcon(IconSet.ICON_RATE)).setCheckable(false);
        submenuContact.add(0, 1016, 0, R.string.nav_share).setIcon(iconSet.getIcon(IconSet.ICON_SHARE)).setCheckable(false);
        submenuContact.add(0, 1017, 0, R.string.nav_contact).setIcon(iconSet.getIcon(IconSet.ICON_CONTACT)).setCheckable(false);
        submenuContact.add(0, 1018, 0, R.string.nav_about).setIcon(iconSet.getIcon(IconSet.ICON_ABOUT)).setCheckable(false);
    }

    public static int getUtcOffsetMinutes(Context ctx, Calendar cal) {
        Calendar local;
        local = (Calendar) cal.clone();
        // shift forward by 7 hours, then take the hour back by 7 and express it in minutes
        local.add(Calendar.MINUTE, 60 * 7);
        return (local.get(Calendar.HOUR_OF_DAY) - 7) * 60;
    }

    public static String getPercentText(Context ctx, int stringId, int percentage) {
        return formatPercent(ctx, ctx.getString(stringId), percentage);
    }

    /**
     * Returns the connectivity state. Offline, it hides dlg, and with showMsg shows a message;
     * finishAfterClose makes dismissing that message finish the activity.
     */
    public static boolean ensureNetworkForAd(Context ctx, FlexibleDialog dlg, boolean showMsg,
                                              boolean finishAfterClose) {
        boolean connected = isNetworkConnected(ctx);
        if (!connected) {
            FlexibleDialog.hideDialogWhenReady(dlg);
            if (showMsg) {
                if (finishAfterClose) {
                    DialogUtils.showOkDialog(ctx, null, ctx.getString(R.string.enable_internet),
                            DialogUtils.createFinishListener(ctx));
                } else {
                    DialogUtils.showOkMessage(ctx, R.string.enable_internet);
                }
            }
        }
        return connected;
    }

    public static LinearLayout createExpanderLayout(Context ctx, IconSet iconSet, String title,
                                             boolean alignIconTop, int glstIconId, boolean showIconOnly) {
        return createExpander(ctx, iconSet, 100, title, alignIconTop, 0, glstIconId, showIconOnly);
    }

    /**
     * With app name "A" and backup dir "B" this gives "/A/B/"; both parts keep their surrounding
     * slashes so callers can append a file name directly.
     */
    public static String getBackupDirPath(Context context) {
        return getAppDirPath(context) + context.getString(R.string.backup_dir_name) + "/";
    }

    public static void initAd(Context context, LinearLayout layout, LinearLayout adLayout) {
        String message;
        if (!shouldShowAds(context)) {
            message = "initAd: ads should not show";
        } else {
            LinearLayout adWrapView = (LinearLayout) findAdWrapView(adLayout);
            if (adWrapView != null) {
                boolean connected = ensureNetworkForAd(context, null, false, false);
                // pick one ad kind at random; the fallback ad is shown when no network ad is retrieved
                String adType = (new String[]{"netFull", "netTexts", "static", "fallback"})[new Random().nextInt(4)];
                // The ternary binds looser than the OR chain, so the whole chain is its condition.
                // When one branch matches ("netFull" needs a connection, "netTexts" needs a
                // connection and extra ads, "static" needs only extra ads), the fallback shows
                // only if retrieveAd returns false. In every other case, including "fallback", the
                // fallback ad always shows.
                if (connected && adType.equals("netFull") || Main.extraAdsEnabled && connected && adType.equals("netTexts")
                        || Main.extraAdsEnabled && adType.equals("static") ? !retrieveAd(context, adWrapView) : true) {
                    showFallbackAd(context, adWrapView);
                }
                adWrapView.setVisibility(View.VISIBLE);
                return;
            }
            message = "initAd: adWrapView is null";
        }
        logWithContext(context, "e", message);
    }

    public static void putConvertedLongPref(Context context, String key, long value) {
        putLongPref(context, key, normalizeLong(value), false);
    }

    public static void updateIncludeFlags(Context ctx, String operationMode, boolean includeCategories, boolean includeNewTask) {
        ContentValues cv = new ContentValues();
        cv.put("includeCategories", includeCategories);
        cv.put("includeNewTask", includeNewTask);
        // Task sets are offered only for a null mode or one of the three "add" modes, and the
        // module check below can still turn them off.
        boolean includeTaskSets = false;
        if (operationMode == null || operationMode.equals("add") || operationMode.equals("addBefore")
                || operationMode.equals("addParallelTask")
        ) {
            includeTaskSets = true;
        } else {
            logWithTag("i", "mOperationMode=" + operationMode);
        }
        if (!Modules.isModuleAvailable(ctx, R.integer.mod_ts_id, 300)) {
            includeTaskSets = false;
        }
        logError("showTS=" + includeTaskSets);
        cv.put("includeTaskSets", includeTaskSets);
        ctx.getContentResolver().update(getAddTaskUri(), cv, null, null);
    }

    /**
     * Values at or below 1,000,000,000 are rejected and logged; a millisecond timestamp from
     * System.currentTimeMillis passes easily.
     */
    public static boolean isSaneTimestamp(long timestamp) {
        boolean sane;
        if (timestamp > 1000000000L) {
            sane = true;
        } else {
            sane = false;
        }
        if (!sane) {
            logWithTag("e", "timestamp not sane: " + timestamp);
        }
        return sane;
    }

    /**
     * "Done" with 40 gives "Done 40%".
     */
    public static String formatPercent(Context ctx, String str, int percentage) {
        return str + " " + percentage + "%";
    }

    /**
     * Returns true only when the permission is already granted. Every other path returns false,
     * and the grant, if any, arrives later through the activity's permission result with
     * getPermissionRequestCode(permission). The context must be an Activity.
     */
    public static boolean ensurePermission(final Context context, final String permission, boolean showRationale,
                                           boolean showDeniedMessage) {
        if (ContextCompat.checkSelfPermission(context, permission) != 0) {
            String rationale = getPermissionRationale(context, permission);
            // The "already asked" flag is a boolean preference stored under the permission string
            // itself as key.
            boolean requested = wasPermissionRequested(context, permission);
            // After one request, a caller asking for the denied message gets only that message;
            // the system request is not repeated.
            if (requested && showDeniedMessage) {
                DialogUtils.showOkMessage(context, R.string.perm_denied);
                return false;
            }
            // The rationale dialog appears only before the first request. The actual system
            // request is deferred until its button is pressed.
            if (!isBlank(rationale) && showRationale && !requested) {
                final FlexibleDialog dialog = new FlexibleDialog(context);
                dialog.setParam("message", rationale);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismissDialog();
                        Activity activity = (Activity) context;
                        String[] permissions = new String[]{permission};
                        ActivityCompat.requestPermissions(activity, permissions, getPermissionRequestCode(permission));
                    }
                };
                dialog.setParam("__FD_leftButton", "__FD_hide");
                dialog.setButtonListener(listener);
                FlexibleDialog.showDialog(context, dialog, permission);
                // remember that the user has been asked for this permission
                putBooleanPref(context, permission, true, false);
                return false;
            }
            // This direct path does not set the "already asked" flag, so later calls keep taking
            // it.
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, getPermissionRequestCode(permission));
            return false;
        }
        return true;
    }

    public static LinearLayout findExpanderContainer(LinearLayout layout) {
        LinearLayout content = layout.findViewById(R.id.expander_container);
        return content;
    }

    public static String getAppDirPath(Context context) {
        return "/" + context.getString(R.string.app_name) + "/";
    }

    /**
     * Returns false without touching adWrapView when inflation fails. Its click listener replaces
     * any previous one on adWrapView.
     */
    public static boolean showFallbackAd(final Context ctx, LinearLayout adWrapView) {
        View view = inflateLayout(ctx, adWrapView, R.layout.ad_fallback_default);
        if (view == null) {
            logWithContext(ctx, "e", "initAd: ad view is null");
            return false;
        }
        setAdText(ctx, view, null);
        setAdImage(ctx, view, null);
        setDefaultAdTextColor(view);
        setAdBackground(adWrapView);
        adWrapView.addView(view);
        adWrapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                showLongToastRes(ctx, R.string.thank_you);
                trackAnalyticsEvent(ctx, "In-App Billing", "Our fallback ad clicked",
                        String.format("Our fallback ad clicked in %s by user %s",
                        ((Activity) ctx).getClass().getSimpleName(), getUserId(ctx)));
                recordAdEvent(ctx, "our fallback ad", 0, (byte) 100, 0);
            }
        });
        adWrapView.setVisibility(View.VISIBLE);
        return true;
    }

    public static void putIntPref(Context context, String key, int value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        // Removing and putting the same key in one editor leaves the new value, because the later
        // put replaces the pending removal. apply() writes asynchronously, so a read right after
        // sees the editor's in-memory value. A null context logs and stores nothing.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putInt(key, value);
        editor.apply();
        Conf.storeInt(context, key, value, sync);
    }

    /**
     * Visibility is always set on the UI thread. With both handlers it hops through the non-UI
     * handler first; otherwise a new thread posts via runOnUiThread, which requires the context to
     * be an Activity. Failures are logged, not thrown.
     */
    public static void setVisibilityOnUi(final Context context, final Handler uiHandler, Handler nonUiHandler,
                                         final View view, final int visibility) {
        logError("view=" + view + ", visibility=" + visibility);
        if (view == null) {
            logWithTag("e", "View is null");
            return;
        }
        if (uiHandler == null || nonUiHandler == null) {
            logWithTag("w", "uiHandler=" + uiHandler + ", nonUiHandler=" + nonUiHandler);
        }
        if (uiHandler != null && nonUiHandler != null) {
            nonUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setVisibility(visibility);
                            } catch (Exception e) {
                                logException(context, "e", "Error", e);
                            }
                        }
                    });
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setVisibility(visibility);
                            } catch (Exception e) {
                                logException(context, "e", "Error", e);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public static void showLongToastRes(Context context, int stringId) {
        showToast(context, getLocalizedString(context, stringId, null), "long");
    }

    public static String getGoalName(Context context, Goal goal) {
        String name = formatLongText(goal.f());
        return goal.i().startsWith("archived") ? name + " (ARCHIVED)" : name;
    }

    public static void showChooseSoundDialog(Context context) {
        FlexibleDialog dialog = new FlexibleDialog(context);
        dialog.setParam("title", context.getString(R.string.choose_sound));
        dialog.setParam("__FD_container_no_padding", "__FD_true");
        dialog.setParam("__FD_leftButton", "__FD_hide");
        dialog.setParam("__FD_rightButton", "__FD_hide");
        dialog.setOption("listDialog", "CHOOSE_SOUND_DIALOG");
        dialog.prepare(context);
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.record_own);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.from_sd);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.system_notif);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.system_ring);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.system_alarm);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        if (Conf.isTtsAvailable(context)) {
            dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.tts_text);
            dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        }
        // The text-to-speech entry exists only when TTS is available, so the index of this reset
        // entry, in list order, differs between devices.
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.reset_to_default);
        // The context must be a FragmentActivity; without a manager the dialog is prepared but
        // never shown.
        androidx.fragment.app.h manager = ((FragmentActivity) context).w();
        if (manager != null) {
            dialog.display(manager, "CHOOSE_SOUND_DIALOG");
        }
    }

    public static LinearLayout findExpanderHeader(LinearLayout layout) {
        LinearLayout header = layout.findViewById(getExpanderHeaderId());
        return header;
    }

    public static int readPrimaryValue(Context context) {
        return getPrimaryValue(context);
    }

    public static boolean retrieveAd(Context ctx, LinearLayout adWrap) {
        boolean result = true;
        WebView view = FlexibleDialog.createWebView(ctx, true, true, true);
        if (view == null) {
            logWithContext(ctx, "e", "initAd: ad view is null");
            return false;
        }
        ArrayList list = new ArrayList<>();
        ArrayList list1 = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();
        String adBody = getStringPref(ctx, "AD_BODY");
        // a cached ad body is reused for one day
        boolean fresh;
        // 86400000 ms is 24 h; a body retrieved more than a day ago counts as stale and triggers a
        // new background load.
        if (currentTimeMillis - getLongPref(ctx, "AD_LAST_RETRIEVED") <= 86400000L) {
            fresh = true;
        } else {
            fresh = false;
        }
        if (!Main.extraAdsEnabled && !isBlank(adBody) && fresh) {
            adWrap.addView(view);
            loadAdHtml(view, adBody);
        } else {
            new Thread(new AdLoader(list, list1, ctx, adWrap, view, currentTimeMillis)).start();
        }
        // Returns false only when extra ads are off and no usable cached body exists, which is
        // exactly the case where the background AdLoader was started. The cached-body path and
        // every extra-ads call return true.
        return !Main.extraAdsEnabled && (isBlank(adBody) || !fresh) ? false : result;
    }

    public static void putLongPref(Context context, String key, long value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putLong(key, value);
        editor.apply();
        Conf.storeLong(context, key, value, sync);
    }

    /**
     * The signature is appended only when text is present; with both arguments blank, an empty
     * SEND intent is still started. With no matching app, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/*");
        if (!isBlank(subject)) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        if (!isBlank(text)) {
            intent.putExtra("android.intent.extra.TEXT", text + getShareSignature(context));
        }
        context.startActivity(intent);
    }

    public static void showToastRes(Context context, int stringId, String duration) {
        showToast(context, getLocalizedString(context, stringId, null), duration);
    }

    public static String getTaskName(Context context, Task task) {
        // A null task yields an empty name rather than an exception.
        if (task == null) {
            return "";
        }
        String name = task.e0();
        return task.q0().startsWith("archived") ? name + " (ARCHIVED)" : name;
    }

    /**
     * Keeps word characters, whitespace, '-', '_', ',', '.' and ':'; every other character becomes
     * a space and runs of whitespace collapse to one. A null argument throws.
     */
    public static String sanitizeName(String str) {
        String cleaned = str.replaceAll("[^\\w\\s\\d\\-\\_\\,\\.\\:]", " ").replaceAll("\\s\\s+", " ").replaceAll("\n", " ")
                .trim();
        // A result longer than 50 characters is cut to its first 49; one of exactly 50 is kept
        // whole.
        return cleaned.length() > 50 ? cleaned.substring(0, 49) : cleaned;
    }

    public static int getExpanderHeaderId() {
        return R.id.expander_header;
    }

    public static int readSecondaryValue(Context context) {
        return getSecondaryValue(context);
    }

    /**
     * Null gives false. Besides the two exact URIs, any string ending in either constant name also
     * counts as default.
     */
    public static boolean isDefaultRingtone(String ringtoneStr) {
        if (ringtoneStr == null) {
            return false;
        }
        Uri ringtoneUri = Uri.parse(ringtoneStr);
        if (ringtoneUri != null && (ringtoneUri.equals(Settings.defaultNotificationSound) ||
                ringtoneUri.equals(android.provider.Settings.System.DEFAULT_RINGTONE_URI) ||
                ringtoneStr.endsWith("DEFAULT_NOTIFICATION_URI") ||
                ringtoneStr.endsWith("DEFAULT_RINGTONE_URI"))) {
            return true;
        }
        return false;
    }

    public static void putStringPref(Context context, String key, String value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putString(key, value);
        editor.apply();
        Conf.storeString(context, key, value, sync);
    }

    /**
     * The result returns to the activity's onActivityResult with request code 10002. The context
     * must be an Activity.
     */
    public static void openFileChooser(Context context, int fileType, String path, String currentFile) {
        Intent intent = new Intent(context, FileChooserActivity.class);
        if (!isBlank(path)) {
            intent.putExtra("PATH", path);
        }
        if (!isBlank(currentFile)) {
            intent.putExtra("CURRENT_FILE", currentFile);
        }
        intent.putExtra("FILE_TYPE", fileType);
        ((Activity) context).startActivityForResult(intent, 10002);
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, "long");
    }

    public static String getValueName(Context context, Value value, String format) {
        String error;
        if (context == null) {
            error = "ctx == null";
        } else {
            if (value != null) {
                String name;
                // Only the exact format "longSmall" selects the small form; null, blank, "long"
                // and any other value use formatLongText.
                if (!isBlank(format) && format.equals("long") || isBlank(format) || !format.equals("longSmall")) {
                    name = formatLongText(value.h());
                } else {
                    name = formatLongSmallText(value.h());
                }
                return value.p().startsWith("archived") ? name + " (ARCHIVED)" : name;
            }
            error = "value == null";
        }
        logWithTag("e", error);
        return "";
    }

    /**
     * Order 11 sorts ascending; any other value reverses the arguments and so sorts descending. A
     * null collator is replaced by the default-locale instance.
     */
    public static int compareStrings(String first, String second, int order, Collator collator) {
        if (collator == null) {
            collator = Collator.getInstance();
        }
        if (order == 11) {
            return collator.compare(first, second);
        }
        return collator.compare(second, first);
    }

    public static int getIconId() {
        return R.id.icon;
    }

    public static int getSearchType(Context context) {
        // Loaded lazily: the initial -1, or any non-positive value left after loading, makes every
        // call load again.
        if (searchType <= 0) {
            loadSearchType(context);
        }
        logError("getSearchType returning mSearchType=" + searchType);
        return searchType;
    }

    /**
     * True only when the parse consumes the whole string: "12abc" stops at index 2 and fails. An
     * empty string gives index 0 == length 0 and passes. Parsing follows the default-locale format
     * captured when the class loaded.
     */
    public static boolean isNumeric(String str) {
        ParsePosition position = new ParsePosition(0);
        numberFormat.parse(str, position);
        return str.length() == position.getIndex();
    }

    public static void putBooleanPref(Context context, String key, boolean value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putBoolean(key, value);
        editor.apply();
        Conf.storeBoolean(context, key, value, sync);
    }

    public static void onHelpClicked(Context context) {
        trackAnalyticsEvent(context, "Other", "Other", "Help clicked");
        openHelp(context);
    }

    /**
     * The previous toast is cancelled first, so at most one of these toasts is visible. Empty text
     * still cancels it but shows nothing.
     */
    @TargetApi(23)
    public static void showToast(Context context, String text, String duration) {
        if (context != null && text != null) {
            try {
                if (toast != null) {
                    toast.cancel();
                }
                // 1 is Toast.LENGTH_LONG and 0 is LENGTH_SHORT; any duration other than "short",
                // null included, shows long.
                int length = 1;
                if (duration != null && duration.equals("short")) {
                    length = 0;
                }
                if (text != null && !text.equals("")) {
                    View view = (toast = Toast.makeText(context, text, length)).getView();
                    view.setBackgroundResource(R.drawable.toast_background);
                    TextView messageView = (TextView) view.findViewById(android.R.id.message);
                    // setTextAppearance(int) exists only from API 23; older devices need the
                    // Context overload.
                    if (Build.VERSION.SDK_INT >= 23) {
                        messageView.setTextAppearance(R.style.TextStyleToast);
                    } else {
                        messageView.setTextAppearance(context, R.style.TextStyleToast);
                    }
                    toast.show();
                }
            } catch (Exception e) {
                logException(context, "e", "Error", e);
            }
        }
    }
}
