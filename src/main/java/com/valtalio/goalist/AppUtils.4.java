package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.graphs.ChartUtils;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.notifs.NotificationHelper;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppUtils extends androidx.fragment.app.d implements FlexibleDialog.Callback {


    public static SparseIntArray toSparseIntArray(Context ctx, List<ElementStyle> elementStyles) {
        SparseIntArray map = new SparseIntArray();
        // When element ids repeat, the later style replaces the earlier one.
        for (ElementStyle elementStyle : elementStyles) {
            map.put(elementStyle.getElementId(), elementStyle.getStyleId());
        }
        return map;
    }

    public static Map<String, Integer> getTagIdMap() {
        // A new map is built on every call, so callers may change it.
        Map<String, Integer> map = new HashMap<>();
        map.put("container", R.id.tag_container);
        map.put("nameTV", R.id.tag_name);
        return map;
    }

    public static void bindClickOpenLink(final Context ctx, View v, final String link) {
        // If any argument is null, no listener is set and any existing one stays.
        if (ctx != null && v != null && link != null)
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {openLinkInBrowser(ctx, link);}
            });
    }

    /**
     * Safely divides two integers, returns 0 if either is zero.
     */
    public static int safeDivide(int val1, int val2) {
        // A zero divisor returns 0 instead of throwing ArithmeticException. Otherwise integer
        // division truncates toward zero: 7 / 2 is 3 and -7 / 2 is -3.
        if (val1 == 0 || val2 == 0) {
            return 0;
        }
        return val1 / val2;
    }

    /**
     * Open ManualTracking screen without action
     */
    public static void openManualTracking(Context ctx, byte destination, int destinationId) {
        Intent myIntent = new Intent(ctx, ManualTrackingCard.class);
        // ctx must be an Activity, or this cast throws ClassCastException. The current screen's
        // extras are carried over so navigation state follows.
        Bundle bb = ((Activity) ctx).getIntent().getExtras();
        if (bb != null) {
            copyNavigationExtras(myIntent, bb);
        }
        // A value of -1 means the extra is left out.
        if (destination > -1) {
            myIntent.putExtra("destination", destination);
        }
        if (destinationId > -1) {
            myIntent.putExtra("destinationId", destinationId);
        }
        // Brings an existing ManualTrackingCard to the front instead of stacking a second one.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(myIntent);
    }

    public static boolean hasMapListTasks(Context ctx) {
        return GoalistDatabase.getInstance(ctx).countRows("map_list_task") > 0;
    }

    // Views
    public static int getBtnMdId() {
        return R.id.btn_md;
    }

    public static boolean isEmptyArray(String[] strArray) {
        return strArray == null || strArray.length <= 0;
    }

    public static int getIntPref(Context ctx, String key) {
        if (ctx == null) {
            Log.e("GLST_ERR", "Null context");
            return 0;
        }
        if (isBlank(key)) {
            Log.e("GLST_ERR", "empty key");
            return 0;
        }

        // Stored theme ids below 10 are raised to 10. getThemeStyle has no case for 10, so that
        // value gets the default purple style.
        if (key.equals("themeId")) {
            // The value from Conf.getInt is the default used when nothing is stored under the key.
            int tId = getPrefs(ctx).getInt(key, Conf.getInt(ctx, key));
            if (tId < 10)
                tId = 10;
            return tId;
        }

        return getPrefs(ctx).getInt(key, Conf.getInt(ctx, key));
    }


    public static int getDefaultTaskDuration(Context ctx) {
        return getTaskMinDuration(ctx);
    }

    /**
     * Marks the task returned by getNthTask(todayId, 1, false, tasks) done. When isMark is set and
     * the task's planned end is more than 30 s from now, its duration is first moved in steps of
     * the minimum task duration so the end lands within half a step of now. With a 15 min step, an
     * end of 10:00 and now 10:20, one step is added: the end becomes 10:15, and 10:30 would
     * overshoot 10:27:30.
     */
    public static void adjustPlannedDuration(Context ctx, boolean isMark,
                                             boolean makeAdjust, int notifId) {


        // Mark a task done
        GoalistDatabase helper = GoalistDatabase.getInstance(ctx);
        if (helper == null || !helper.isOpen()) {
            AppUtils.showToastLong(ctx, R.string.error);
            return;
        }

        final int todayId = Ops.getTodayId(ctx);
        if (todayId <= 0)
            return;
        ArrayList<ChecklistTask> tasks = Ops.getDayList(ctx);
        if (tasks == null || tasks.size() == 0) {
            showToastLong(ctx, R.string.error);
            return;
        }

        ChecklistTask ttb = helper.getNthTask(todayId, 1, false, tasks);


        if (ttb == null) {
            // there isn't any task to mark
            showToastLong(ctx, R.string.error);
            return;
        }

        long now = System.currentTimeMillis();
        Calendar theCal = Main.computeStartTime
                (ctx, helper, tasks, ttb.getListPosition());
        long ttbStart = theCal.getTimeInMillis();
        long ttbEnd = ttbStart
                + ((long) ttb.getMinutes()) * 60000L;

        // Tolerance of 30 000 ms, or 30 s. Inside it the task counts as on schedule and is only
        // marked done.
        boolean isOffSchedule = (Math.abs(now - ttbEnd) > 30000);
        boolean isBeforeEnd = isOffSchedule && (now < ttbEnd);
        boolean isAfterEnd = isOffSchedule && (now > ttbEnd);

        if (isMark && isOffSchedule) {
            // Resizing is refused while Main.hasPendingAfter reports pending tasks after this one,
            // and then nothing is marked.
            if (makeAdjust && Main.hasPendingAfter(ttb.getListPosition(), tasks)) {
                AppUtils.showToastLong(ctx, R.string.cannot_adjust_dur);
                return;
            }


            // Total of the list's durations as returned by Main.sumTaskDurations, converted from
            // minutes to ms. Extension steps are added to it so the day-length cap keeps holding.
            long sumDurationAfterNow =
                    ((long) Main.sumTaskDurations(tasks) * 60000L);

            if (isAfterEnd && makeAdjust && sumDurationAfterNow >=
                    ((long) Ops.getDayMinutes
                            (ctx)) * 60000L) {
                // the planned tasks already fill the whole day
                AppUtils.showToastLong(ctx, R.string.cannot_adjust_dur);
                return;
            }

            int newDur = ttb.getMinutes();

            if (isAfterEnd) {
                // Each pass adds one step while the end plus a step is still before now plus half
                // a step. The loop stops at minutesPerDay (1440), or when one more step would push
                // the summed durations past Ops.getDayMinutes.
                while (newDur < minutesPerDay
                        && ttbEnd + getTaskDurationMillis(ctx) <
                        (now + getTaskDurationMillis(ctx) / 2)) {
                    if (((long) getTaskDurationMillis(ctx) + (long) sumDurationAfterNow)
                            > ((long) Ops.getDayMinutes(ctx)) * 60000L )
                        break;
                    ttbEnd += getTaskDurationMillis(ctx);
                    newDur += getTaskMinDuration(ctx);
                    sumDurationAfterNow += getTaskDurationMillis(ctx);
                }

            } else if (isBeforeEnd) {
                // Mirror of the extension loop. With a 15 min step, an end of 10:00 and now 9:40,
                // one step is removed: the end becomes 9:45, because 9:30 is not after 9:32:30.
                // The loop stops once newDur is no longer above the minimum step.
                while (newDur > getTaskMinDuration(ctx) &&
                        ttbEnd - getTaskDurationMillis(ctx) >
                        (now - getTaskDurationMillis(ctx) / 2)) {
                    ttbEnd -= getTaskDurationMillis(ctx);
                    newDur -= getTaskMinDuration(ctx);
                }
            }

            // The duration is written only when a step was applied, and it is written before
            // markTaskDone.
            if (newDur != ttb.getMinutes()) {
                helper.updateDayTaskDuration(todayId, ttb,
                        newDur, false);
            }

            helper.markTaskDone(todayId, ttb);

            WidgetUpdater.refreshTaskWidgets(ctx, helper, tasks);
            saveRelativeTime(ctx,
                    "PLAN_CHANGED",
                    now);
        } else { // no adjustment requested or task is on schedule
            helper.markTaskDone(todayId, ttb);
        }

        Main.hasChanges = true;

        // cancel notification
        NotificationHelper
                .cancelNotif(ctx, notifId <= 0 ? Ops.getTaskId(ttb) : notifId);

        AppUtils.showOkMessage(ctx);


    }

    public static String getStringOrDefault(Context ctx, int resId, String defaultStruing){
        String output = defaultStruing;
        // A resId of 0 or below skips the lookup. A failed lookup keeps the default.
        if (resId > 0){
            try {
                output = ctx.getString(resId);
            } catch (Exception ee){
                logMessage(ctx, "e", "Error converting resId=" + resId, null);
            }
        }
        return output;
    }

    /**
     * Open ManualTracking screen with action
     */
    public static void openManualTrackingForResult(Context ctx, byte destination, int destinationId) {
        Intent myIntent = new Intent(ctx, ManualTrackingCard.class);
        Bundle bb = ((Activity) ctx).getIntent().getExtras();
        if (bb != null) {
            copyNavigationExtras(myIntent, bb);
        }
        if (destination > -1) {
            myIntent.putExtra("destination", destination);
        }
        if (destinationId > -1) {
            myIntent.putExtra("destinationId", destinationId);
        }

        // The caller's onActivityResult must check request code 9911 to receive the result.
        myIntent.putExtra("MODE", 20);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ((Activity) ctx).startActivityForResult(myIntent, 9911);
    }



    public static boolean isAchievementMet(Context ctx, int receivedAchievement,
                                           String fromDayCode) {
        // Are we above the threshold?
        GoalistDatabase helper = GoalistDatabase.getInstance(ctx);
        if (helper == null || !helper.isOpen()) return false;

        if (receivedAchievement == 10) {
            // Window from seven days before fromDayCode up to fromDayCode. The duration threshold
            // is 520 * 6 = 3120.
            String dc1 = DateTimeUtils.formatDateOffset(ctx, fromDayCode, -7);
            Map<String, Integer> rel = helper.getStatsBetween(dc1, fromDayCode);
            if (
                    rel.get(ActionType.COUNT_DISTINCT_DAYS.name())
                            >= 4 && // at least 4 days
                            rel.get(ActionType.COUNT_DISTINCT_TASKS.name())
                                    >= 8 && // at least 8 diff tasks
                            rel.get(ActionType.COUNT_TASKS.name())
                                    >= 10 && // at least 10 instances
                            rel.get(ActionType.SUM_DURATION.name())
                                    >= 520 * 6)
                return true;
        } else if (receivedAchievement == 20) {
            // Two-week window. The duration threshold is 520 * 15 = 7800.
            String dc1 = DateTimeUtils.formatDateOffset(ctx, fromDayCode, -14);
            Map<String, Integer> rel = helper.getStatsBetween(dc1, fromDayCode);
            if (
                    rel.get(ActionType.COUNT_DISTINCT_DAYS.name())
                            >= 10 && // at least 10 days in 2 weeks
                            rel.get(ActionType.COUNT_DISTINCT_TASKS.name())
                                    >= 16 && // at least 16 diff tasks
                            rel.get(ActionType.COUNT_TASKS.name())
                                    >= 20 && // at least 20 instances
                            rel.get(ActionType.SUM_DURATION.name())
                                    >= 520 * 15)
                return true;
        }

        // Any achievement code other than 10 or 20 is never met.
        return false;

    }

    public static ImageButton getMoreButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getBtnMoreId());
    }

    // two blank strings are considered equal
    public static boolean equalsOrBothBlank(String first, String second) {
        if (isBlank(first) && isBlank(second)) {
            return true;
        }
        if (!isBlank(first) && isBlank(second)) {
            return false;
        }
        if (isBlank(first) && !isBlank(second)) {
            return false;
        }
        // Reaching here means neither string is blank, so plain equals decides.
        return first.equals(second);
    }

    public static String[] getStringArray2(Context ctx, int resId) {
        return ctx.getResources().getStringArray(resId);
    }

    public static long getTaskMinDurationMillis(Context ctx) {
        return ((long) getTaskMinDuration(ctx)) * 60000L;
    }

    public static boolean isNaggerEnabled(Context ctx) {
        // Registers the resource default before reading, so Conf.getBoolean has a fallback when
        // nothing is stored.
        Conf.setBooleanDefault
                ("enableNagger", ctx.getResources().getBoolean(
                        R.bool.settings_default_enable_nagger));
        return Conf.getBoolean(ctx, "enableNagger");
    }


    public static long clampToNow(long referenceTime) {
        long now = System.currentTimeMillis();
        // Times in the future are clamped to now. Past times pass through unchanged.
        return referenceTime > now ? now : referenceTime;
    }

    public static void openMain(Context ctx) {
        Intent gocIntent = new Intent(ctx, Main.class);
        gocIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(gocIntent);
    }

    public static void openFileViewer(Context ctx, String fileName) {
        if (ctx == null || isBlank(fileName)) {
            logWithTag ("e", "ctx is null or empty content");
            DialogFactory.showMessage(ctx, R.string.error);

        } else {
            File file = FileUtils.getFile(ctx, fileName);
            // The authority string must match the authority of the FileProvider entry, or
            // getUriForFile throws IllegalArgumentException. It throws the same for files outside
            // the provider's configured paths.
            String authority =  ctx.getApplicationContext().getPackageName()+ ".com.valtalio.goalist.provider";
            Uri uri = FileProvider.getUriForFile(ctx, authority, file);

            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // Without this grant the receiving viewer app cannot read the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // startActivity throws ActivityNotFoundException when no app handles the URI. That
            // case is only logged.
            try {
                ctx.startActivity(i);
            } catch (Exception e) {
                logThrowable(e);
            }
        }
    }

    public static int getBtnMoreId() {
        return R.id.btn_more;
    }

    public static String extractLanguageCode(String languageTag) {
        // Takes the first two word characters, so "en-US" gives "en" and "e" gives null. \w also
        // matches digits and underscore.
        Pattern p = Pattern.compile("^(\\w\\w).*");
        Matcher m = p.matcher(languageTag);
        boolean matchFound = m.find();
        if (!matchFound) {
            return null;
        }
        return m.group(1);
    }

    public static Resources getLocalizedResources(Context context, String desiredLocale) {
        // Localized resources are built only when Main.debugDump is set. Otherwise the context's
        // own resources are returned.
        if (!Main.debugDump || isBlank(desiredLocale))
            return context.getResources();

        String lang = AppUtils.extractLanguageCode(desiredLocale);
        if (isBlank(lang)) return context.getResources();

        Configuration conf = context.getResources().getConfiguration();
        // Copies the configuration so setLocale does not change the one held by the context's
        // resources.
        conf = new Configuration(conf);
        conf.setLocale(new Locale(lang));
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    public static int getTaskMinDuration(Context ctx) {
        return Conf.getInt(ctx, PrefKey.TASK_MIN_DURATION.name());
    }

    private static void logNavigation(Context ctx, String msg) {
        sendAnalyticsEvent(ctx, "Navigation",
                "Other", msg);
    }

    public static void showNotice(Context ctx, boolean withVoice, String msg,
                                  int iIcon, int iIconColor,
                                  int iAudioSpeed, int iAudioRepeat,
                                  String pPath, boolean shouldOpenPlayers) {
        if (Conf.areNoticesEnabled(ctx)) {
            AppUtils.startBackgroundTask(ctx, withVoice, msg, iIcon, iIconColor,
                    iAudioSpeed, iAudioRepeat, null, pPath,
                    shouldOpenPlayers);
        } else {
            AppUtils.showToast(ctx, msg, "long");
        }
    }

    public static void openMainScreen(Context ctx, String dc) {
        openMainWithAction(ctx, dc, null, null, null);
    }

    public static ImageButton getMoveButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getBtnMoveId());
    }

    public static Spinner setSpinnerItems(Context ctx, Spinner spinner, String[] strArray) {
        String[] newarray = truncateStringsForDisplay(strArray);
        ArrayAdapter adapter = new ArrayAdapter(ctx,
                R.layout.multiline_spinner_text_view, R.id.text_multiline_text_view, newarray);
        adapter.setDropDownViewResource
                (R.layout.multiline_spinner_dropdown_text_view);

        spinner.setAdapter(adapter);
        return spinner;
    }

    public static long getLongPref(Context ctx, String key) {
        if (ctx == null) {
            Log.e("GLST_ERR", "Null context");
            return 0L;
        }
        return getPrefs(ctx).getLong(key, Conf.getLong(ctx, key));
    }

    public static long getTaskDurationMillis(Context ctx) {
        // The long cast comes before the multiply so the minutes-to-ms conversion cannot overflow
        // int. 15 minutes gives 900 000 ms.
        return ((long) getTaskMinDuration(ctx)) * 60000L;
    }

    public static boolean canPlayNotificationSound(Context ctx, String type) {
        long time = System.currentTimeMillis();
        long thisPref =
                Conf.getLong(ctx, PrefKey.MUTED_UNTIL.name());
        boolean iSPref = false;
        if (type == "plan") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_SS.name());
        } else if (type == "prds") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_PS.name());
        } else if (type == "rem") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_REMS.name());
        } else if (type == "gmon") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_GAS.name());
        }
        // sound plays when muting has expired or does not apply to this type
        return (thisPref < time ||
                !iSPref) &&
                getBooleanPref(ctx, "enableNotificationSounds")
                ;
    }


    public static void showMessageAndNotify(Context ctx, int successRes) {
        showToastLong(ctx, successRes);
        showNotice(ctx, false, ctx.getString(successRes), 10, 1, 100, -1,
                null, false);

    }

    public static void openMainWithAction(Context ctx, String dc, String action, String extraKey,
                                          Object extraValue) {
        Intent myIntent = new Intent(ctx, Main.class);

        // When dc is given and the database is not open, the method returns without starting Main.
        if (dc != null) {
            myIntent.setAction("changeDay");
            myIntent.putExtra("date", dc);
            GoalistDatabase h = GoalistDatabase.getInstance(ctx);
            if (h == null || !h.isOpen()) return;
            int dlId = h.getOrAddDayList(dc, "default", true).getId();

            myIntent.putExtra("destination", (byte) 100);
            myIntent.putExtra("destinationId", dlId);
        }

        if (extraKey != null && extraValue != null) {
            // The extra is put only for AFTER_REPLACE_MULTI, and extraValue must then be an
            // Integer or the cast throws ClassCastException.
            if ("AFTER_REPLACE_MULTI".equals(action))
                myIntent.putExtra(extraKey, (Integer) extraValue);
        }

        // With SINGLE_TOP, an existing Main on top of the task receives the intent through
        // onNewIntent instead of a new instance.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A non-null action replaces the "changeDay" action set above.
        if (action != null)
            myIntent.setAction(action);
        ctx.startActivity(myIntent);
    }

    public static int getAdWrapId() {
        return R.id.ad_wrap;
    }

    public static int getBtnMoveId() {
        return R.id.btn_move;
    }

    public static String formatTwoDecimals(float f) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale is, so 3.14159
        // gives "3.14".
        return String.format(Locale.US, "%.2f", f);
    }

    public static Map<String, GraphData> buildGraphDataPoints(Context ctx, GoalistDatabase h,
                                                              ThemeResolver tr, GoalSettings gs, String cc,
                                                              int yLabels, int aggregate,
                                                              int threshold, int goalist, int bad, int good) {
        Map<String, GraphData> rel = AppUtils.createDataSeriesMap();
        // Fetches yLabels + aggregate - 1 raw points so each of the yLabels windows is full. With
        // yLabels 3 and aggregate 2 that is 4 points, and the windows are [0,1], [1,2] and [2,3].
        Map<String, GraphData> series = ChartUtils.buildDataPoints(h.getMaxGraph(gs.getStep(), cc), cc,
                yLabels + aggregate - 1, 0);
        GraphData gdPoints = series.get("dataPoints");
        GraphData missing = series.get("missingDataPoints");
        missing.setDefaultValue("0");
        GraphData graphData = new GraphData();
        graphData.setThreshold(threshold);
        graphData.setGoal(goalist);
        graphData.setBad(bad);
        graphData.setGood(good);
        // build data points
        int current;
        for (int k = 0; k < yLabels; k++) {
            // for each of the required points
            current = 0;
            for (int i = k; i < k + aggregate; i++) {
                // keep the maximum value
                current = (gdPoints.getValue(i) > current) ? gdPoints.getValue(i) : current;
            }

            // add max value
            graphData.addPoint(gdPoints.getLabel(AppUtils.computeEndIndex(k, aggregate)), current,
                    AppUtils.resolveStatusIndex(ctx, tr,
                            threshold,
                            current, goalist, bad, good));

        }
        rel.put("missingDataPoints", missing);
        rel.put("dataPoints", graphData);
        return rel;
    }

    /**
     * Returns the list index for an insert. A "position" above 0 wins, and a position of 0 falls
     * through. Next comes "addBefore" as is, then "addAfter" + 1, so addAfter 3 gives 4. It
     * returns -1 when none is set or the bundle is null.
     */
    public static int getInsertPosition(Bundle bundle) {
        if (bundle == null)
            return -1;
        int output = bundle.getInt("position", -1);
        if (output > 0)
            return output;
        int x = bundle.getInt("addBefore", -1);
        if (x > -1)
            output = x;
        else {
            x = bundle.getInt("addAfter", -1);
            if (x > -1) {
                output = x + 1;
            }
        }

        return output;
    }


    public static int getDefaultOpsValue() {
        return Ops.getStat(-1, -1);
    }

    public static void showOkMessage(Context ctx) {
        showToastById(ctx, R.string.say_ok, "short");
    }

    public static void openModules(Context ctx, String caller, int focusResId, byte destination,
                                   int destinationId) {
        Intent myIntent = new Intent(ctx, Modules.class);
        Bundle bb = ((Activity) ctx).getIntent().getExtras();
        if (bb != null) {
            copyNavigationExtras(myIntent, bb);
        }
        if (caller != null) {
            myIntent.putExtra(ActionType.CALLER.name(), caller);
        }
        if (focusResId > 0) {
            myIntent.putExtra(ActionType.FOCUS_MOD_ID_RES_ID.name(), focusResId);
        }
        // Unlike openManualTracking, destination and destinationId are always put, including -1.
        myIntent.putExtra("destination", destination);
        myIntent.putExtra("destinationId", destinationId);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(myIntent);
    }

    public static View getAdWrap(View view) {
        if (view == null) {
            return null;
        }
        return view.findViewById(getAdWrapId());
    }

    public static ImageButton getExtraButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getBtnExtraId());
    }

    public static String toStringDefault(Object obj) {
        return formatNumber(obj, 0);
    }

    public static Map<String, GraphData> buildContainerGraph(Context ctx, GoalistDatabase h,
                                                             ThemeResolver tr, GoalSettings gs, String cc,
                                                             int yLabels, int aggregate,
                                                             int threshold, int goalist, int bad, int good) {
        Map<String, GraphData> rel = AppUtils.createDataSeriesMap();
        GraphData cr;
        int mode = gs.getInt("mtNcontVLMB", 0);
        int minContainer = gs.getInt("mtNcontVN", 1);
        int minContainerAcc = gs.getInt("mtNcontVNF", 1);
        int maxContainerAcc = gs.getInt("mtNcontVNT", 1);

        int step = gs.getStep();

        // Mode 0 counts containers >= mtNcontVN and mode 1 counts <= mtNcontVN. Any other mode
        // uses the range mtNcontVNF..mtNcontVNT.
        switch (mode) {
            case 0:
                cr = h.getContainerGraph(step, cc, " >= ", minContainer);
                break;
            case 1:
                cr = h.getContainerGraph(step, cc, " <= ", minContainer);
                break;
            default:
                cr = h.getContainerGraphBetween(step, cc, minContainerAcc, maxContainerAcc);
        }
        // Fetches yLabels + aggregate - 1 raw points so every output point has a full window of
        // aggregate values.
        Map<String, GraphData> series = ChartUtils.buildDataPoints(cr, cc, yLabels + aggregate - 1, 0);
        GraphData gdPoints = series.get("dataPoints");
        GraphData missing = series.get("missingDataPoints");
        missing.setDefaultValue("0");


        GraphData graphData = new GraphData();
        graphData.setThreshold(threshold);
        graphData.setGoal(goalist);
        graphData.setBad(bad);
        graphData.setGood(good);


        // build data points

        int current = 0;
        // starting value
        for (int i = 0; i < aggregate; i++) {
            current += gdPoints.getValue(i);
        }
        for (int k = 0; k < yLabels; k++) {
            // for each of the required points
            // add current value
            graphData.addPoint(gdPoints.getLabel(AppUtils.computeEndIndex(k, aggregate)), current,
                    AppUtils.resolveStatusIndex(ctx, tr,
                            threshold,
                            current, goalist, bad, good));

            // The last iteration skips the slide. Otherwise it would read index yLabels +
            // aggregate - 1, one past the last fetched point.
            if (k < yLabels - 1) {
                current -= (gdPoints.getValue(k));
                current += (gdPoints.getValue(k + aggregate));
            }


        }

        rel.put("missingDataPoints", missing);
        rel.put("dataPoints", graphData);
        return rel;
    }

    public static int getThemeStyle(int themeId) {
        int styleId;

        // Ids without a case, including 10 and 16, fall back to vanVivautzyoPurple.
        switch (themeId) {
            case 11:
                styleId = R.style.vanVivautzyoGreen;
                break;
            case 12:
                styleId = R.style.vanVivautzyoGrey;
                break;
            case 13:
                styleId = R.style.vanVivautzyoChai;
                break;
            case 14:
                styleId = R.style.vanVivautzyoPink;
                break;
            case 15:
                styleId = R.style.vanVivautzyoOcean;
                break;
            case 17:
                styleId = R.style.vanVivautzyoMili;
                break;
            case 1001:
                styleId = R.style.vanVivautzyoDarkGrey;
                break;
            default:
                styleId = R.style.vanVivautzyoPurple;
        }
        return styleId;
    }

    public static int getOpsValue(int val) {
        return Ops.getStat(val, -1);
    }

    public static void showRestartNotice(Context ctx, View fab) {
        long now = System.currentTimeMillis();

        // The notice is shown at most once per 60 s across the process. A value of -1 means it was
        // never shown.
        if (lastRestartNoticeTime > 0 &&
                now - lastRestartNoticeTime < 60000) {
            return;
        }

        final String msg = ctx.getString(R.string.restart_to_apply);
        if (fab == null) {
            AppUtils.showLongToast(ctx, msg);
        } else {
            AppUtils.showSnackbar(ctx, fab, msg,
                    "indefinite",null,null);
        }

        lastRestartNoticeTime  = now;
    }




    public static void openRegistration(Context ctx) {
        if (ctx == null)
            return;

        Intent intentRegistration = new Intent(ctx, Modules.class);
        intentRegistration.setAction("register");
        ctx.startActivity(intentRegistration);

    }

    public static long lastAnalyticsSummarySent = -1L;

    /**
     * 24 * 60 minutes. adjustPlannedDuration uses it as the cap for extending a duration.
     */
    public static int minutesPerDay = 1440;

    public static int defaultOpsValue = -1;

    private static long lastRestartNoticeTime = -1L;

}
