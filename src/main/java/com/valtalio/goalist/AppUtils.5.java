package com.valtalio.goalist;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.Promo;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.ProjectCard;
import com.valtalio.goalist.cards.Reminders;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.MuteUntil;
import com.valtalio.goalist.graphs.ChartUtils;
import com.valtalio.goalist.graphs.GraphData;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

/**
 * Static helpers plus process-wide static caches (themeId, lastStamp, defaultMinusOne) in which -1
 * means "not loaded yet".
 */
abstract public class AppUtils extends androidx.fragment.app.d implements FlexibleDialog.Callback {

    private final static int DEFAULT_THEMEID = 10;
    public static int themeId = -1;
    public static int defaultMinusOne = -1;
    public static long lastStamp = -1L;
    public static int minutesPerDay = 24 * 60;
    public static NumberFormat numberFormat = NumberFormat.getInstance();

    public static void startTaskList(Context context, byte destination, int destinationId, int categoryId) {
        Intent tlIntent = new Intent(context, TaskList.class);
        // context must be an Activity; the cast fails for any other Context.
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(tlIntent, extras);
        }
        // Set after copyNavigationExtras so these values replace the copied ones.
        tlIntent.putExtra("destination", destination);
        tlIntent.putExtra("destinationId", destinationId);
        tlIntent.putExtra("categoryId", categoryId);
        // An existing TaskList instance is brought forward instead of a new one; it then receives
        // these extras as a new intent, not through getIntent().
        tlIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(tlIntent);
    }

    /**
     * Returns {status, uri}. Status is "error" for request code 0, null data or no extras,
     * otherwise "ok". The uri is set only for a sound other than the default notification sound
     * and the default ringtone, so "ok" with null covers both "default picked" and "nothing
     * picked".
     */
    public static String[] parseRingtoneResult(int requestCode, int resultCode, Intent data) {
        String[] result = { "error", null };
        if (requestCode == 0) {
            return result;
        }

        if (data == null) {
            return result;
        }
        Bundle rdtras = data.getExtras();
        String newSound = null;

        if (rdtras != null) {
            logError("SSound has extras");
            if (rdtras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
                logError("SSound picked NOT null");

                Uri uri = (Uri) rdtras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                newSound = uri.toString();
                logError("SSound newSound=" + newSound);

                if (!uri.equals(Settings.defaultNotificationSound) && !uri.equals(android.provider.Settings.System.DEFAULT_RINGTONE_URI)) {
                    logError("SSound result OK 2");
                    result[0] = "ok";
                    result[1] = newSound;
                } else {
                    logError("SSound result OK 1");
                    result[0] = "ok";
                }
            } else {
                logError("SSound picked null");
                result[0] = "ok";
            }
        } else {
            logError("SSound NO extras");
        }
        return result;
    }

    public static int getNrGoals(int stateId, int valueId) {
        int retVal = Ops.getStat(stateId, valueId);
        logError("nrGoals=" + retVal + " for stateId=" + stateId + ", valueId=" + valueId);

        return retVal;
    }

    public static int applyThemeToActivity(Activity activity) {
        int retVal = getThemeId(activity);
        applyTheme(activity, retVal);
        applyLocale(activity);

        return retVal;
    }

    public static int getThemeId(Context context) {
        if (!Modules.isModuleAvailable(context, R.integer.mod_themes_id, 300)) {
            return DEFAULT_THEMEID;
        }

        // A cached value equal to the default is treated like "not loaded", so the entitlement
        // check below runs again on every call until a non-default theme is cached.
        if (themeId <= -1 || themeId == DEFAULT_THEMEID) {
            if (context == null) {
                logWithTag("e", "getThemeId: context null, returning default theme");
                return DEFAULT_THEMEID;
            }


            // Any one of module version, unlock, trial or legacy flag is enough to allow a stored
            // theme; with none of them the default is returned and nothing is cached.
            if (!(Modules.meetsModuleVersion(context, R.integer.mod_themes_id)) && !isThemesUnlocked(context)
                    && !isOnTrial(context) && !Modules.isLegacyModuleEnabled(context, R.integer.mod_themes_id)) {
                logWithTag("w", "not support, not unlocked, not on trial");
                return DEFAULT_THEMEID;
            }

            // The preference is read only when nothing is cached; stored values below 10 are
            // raised to 10.
            if (themeId < 0) {
                Conf.setDefaultInt("themeId", DEFAULT_THEMEID);
                themeId = getIntPref(context, "themeId");
                themeId = (themeId < DEFAULT_THEMEID) ? DEFAULT_THEMEID : themeId;
            }
        } else if (themeId < DEFAULT_THEMEID) {
            themeId = DEFAULT_THEMEID;
        }
        return themeId;
    }

    public static void setOpsFlag(Context context, int timeFrame, int agMethodId) {
        Ops.markSearchUpdate(timeFrame, agMethodId);
    }

    public static boolean isOnTrial(Context context) {
        Long now = System.currentTimeMillis();
        // The trial end is read once per process and kept in a static; a stored value of 0 or less
        // is read again on every call, a positive one is never refreshed.
        if (lastStamp <= 0) {
            lastStamp = getLongPref(context, "themesTrialEnd");
            logError("onTrial: got from Prefs: "  + lastStamp);
        }
        // On trial only while the stored end time in epoch milliseconds lies after the current
        // time.
        if (lastStamp > now) {
            logError("onTrial: returning true - still on trial");
            return true;
        }
        logError("onTrial: returning not on trial: now = " + now + ", trial end = " + lastStamp);
        return false;
    }

    public static ImageButton findReplaceButton(LinearLayout dialogLayout) {
        if (dialogLayout == null) {
            return null;
        } else {
        	return (ImageButton) dialogLayout.findViewById(getReplaceButtonId());
        }
    }

    public static ImageButton findShortenButton(LinearLayout dialogLayout) {
        if (dialogLayout == null) {
            return null;
        } else {
        	return (ImageButton) dialogLayout.findViewById(getShortenButtonId());
        }
    }

    public static int getReplaceButtonId() {
        return R.id.btn_replace;
    }

    public static int getShortenButtonId() {
        return R.id.btn_md_shorten;
    }

    public static int getNotesButtonId() {
        return(R.id.btn_notes);
    }

    public static int getAddButtonId() {
        return(R.id.add_button);
    }

    public static LinearLayout getLinearLayout(Context context, String key) {
        return createLinearLayout(context, key);
    }

    public static void addHideNotifRow(FlexibleDialog fDialog, String labelPrefParam, String labelPrefValue, int dialogId) {
    	fDialog.addRow("numberInput", "hideNotif");
        if (!AppUtils.isBlank(labelPrefParam)) {
        	fDialog.setPrefKey(labelPrefParam);
        }
        fDialog.setDialogId(dialogId);
        fDialog.setMessageResource(R.string.hide_notif);
        fDialog.setHintResource(R.string.off);
        if (!AppUtils.isBlank(labelPrefValue)) {
        	// A non-numeric value throws NumberFormatException here; negative values leave the
        	// dialog's default, shown with the "off" hint.
        	int value = Integer.valueOf(labelPrefValue);
            if (value >= 0) {
            	fDialog.setDefaultValue(value);
            }
        }
    }

    /**
     * Rows appear in the order they are added: 16 spacer, days separator, 4 spacer, weekdays, 16
     * spacer, hours separator, 4 spacer, hours. The pref key is set again after each addRow.
     */
    public static void addAllowedDaysHoursRows(FlexibleDialog fDialog, String abCode, String prfcValue, String prfhValue) {
        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 16);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("separator", "sepPermittedDays");
        fDialog.setLabelResource(R.string.notif_allowed_days);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }

        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 4);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("WEEKDAYS", "allowedDays");
        fDialog.setInitialValue(prfcValue);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }

        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 16);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("separator", "sepPermittedHours");
        fDialog.setLabelResource(R.string.notif_allowed_hours);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }

        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 4);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("HOURS", "allowedHours");
        fDialog.setInitialValue(prfhValue);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
    }

    /**
     * The frequency is in minutes, e.g. 60 gives 3,600,000 ms.
     */
    public static long getNaggerIntervalMillis(Context context) {
        return (getNaggerFrequency(context) * 60000L);
    }

    public static String formatNumber(Object arg, int nrDecimals) {
        if (arg == null) {
            return "";
        }
        try {
            // Strings are formatted only if numeric; anything else, and any formatting failure,
            // comes back as toString().
            if (arg instanceof Number || isNumeric(arg.toString())) {
                // Zero or negative decimals use the shared default-locale format unchanged.
                if (nrDecimals <= 0) {
                    if (arg instanceof Number) {
                        return numberFormat.format(arg);
                    }
                    else {
                        return numberFormat.format(Double.valueOf(arg.toString()));
                    }
                }

                // The value passes through a float, so only about seven significant digits
                // survive; with 2 decimals "1234.5" becomes "1,234.50" in a locale that groups
                // with commas.
                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(nrDecimals);
                df.setMaximumFractionDigits(nrDecimals);
                df.setMinimumIntegerDigits(1);
                df.setGroupingSize(3);

                return df.format(Float.valueOf(arg.toString()));
            } else {
                return arg.toString();
            }
        } catch (Exception e) {
            logThrowable(e);
            return arg.toString();
        }
    }

    public static FlexibleDialog createTtsDialog(Context context, IconSet iconSet, String textOriginal, String textTranslated) {
        String message = null;
        String locale = getLocale2(context);

        if (!AppUtils.isBlank(textOriginal) && textOriginal.startsWith("TTS:")) {
            locale = getLocaleFromParts(context, textOriginal);
            message = getLastLabelPart(textOriginal);
        } else {
            message = textTranslated;
        }

        return DialogFactory.createDialog(context, iconSet,	context.getString(R.string.tts_text),
                context.getString(R.string.tts_text),
                null, null, null, null, null, null,
                null, message, locale, true);
    }

    public static void startReminders(Context context, byte destination, int destinationId) {
        Intent remIntent = new Intent(context, Reminders.class);
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(remIntent, extras);
        }
        remIntent.putExtra("destination", destination);
        remIntent.putExtra("destinationId", destinationId);
        remIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(remIntent);
    }

    public static void startPromo(Context context) {
        Intent promoIntent = new Intent(context, Promo.class);
        context.startActivity(promoIntent);
    }

    public static void startMuteUntil(Context context, int notifId, String from) {
        Intent muIntent = new Intent(context, MuteUntil.class);
        // Needed because this may be started from a non-Activity context, which cannot start an
        // activity without a new task.
        muIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        muIntent.putExtra("NOTIF_ID", notifId);
        muIntent.putExtra("caller", from);
        context.startActivity(muIntent);
    }

    public static Uri getAddTaskUri() {
        return Uri.parse("content://com.valtalio.goalist.auxiliary.AddTaskProvider/");
    }

    static String getNoStatsResultsText(Context context, int statsType) {
        int messageId;
        // Types 2 and 3 share one message; unknown types give an empty string.
        if (statsType == 3 || statsType == 2) {
            messageId = R.string.stats_no_results_value_goal;
        } else if (statsType == 4) {
            messageId = R.string.stats_no_results_task_group;
        } else if (statsType == 1) {
            messageId = R.string.stats_no_results_tag;
        } else {
            messageId = -1;
        }
        if (messageId == -1) {
            return "";
        }
        return getStringOrDefault(context, messageId, "");
    }

    /**
     * Despite its name, source is the intent being filled. Missing keys get fixed defaults:
     * destination 100, ids and positions -1, operation "", dayMinutes 1440.
     */
    public static void copyNavigationExtras(Intent source, Bundle extras) {
        if (source != null && extras != null) {
            if (extras.containsKey(ActionType.CALLER.name())) {
                source.putExtra(ActionType.CALLER.name(), extras.getString(ActionType.CALLER.name()));
            }
            source.putExtra("destination", extras.getByte("destination", (byte) 100));
            source.putExtra("destinationId", extras.getInt("destinationId", -1));
            String tString = extras.getString("operation");
            source.putExtra("operation", tString == null ? "" : tString);
            source.putExtra("position", extras.getInt("position", -1));
            source.putExtra("addBefore", extras.getInt("addBefore", -1));
            source.putExtra("addAfter", extras.getInt("addAfter", -1));
            source.putExtra("dayMinutes", extras.getInt("dayMinutes", 24 * 60));
        }
    }

    public static void startProjectCard(Context context, byte destination, int destinationId, int projectId) {
        Intent prjIntent = new Intent(context, ProjectCard.class);
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(prjIntent, extras);
        }
        prjIntent.putExtra("destination", destination);
        prjIntent.putExtra("destinationId", destinationId);
        prjIntent.putExtra("projectId", projectId);
        prjIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(prjIntent);
    }

    public static void setOpsLimit(Context context, int maxActive) {
        // Zero or negative limits are ignored.
        if (maxActive <= 0) {
            return;
        }
        Ops.enqueueGoal(maxActive);
    }

    public static Map<String, GraphData> buildGraphData(Context context, GoalistDatabase db, IconSet iconSet, int limit, String fromDay,
                                                        int seriesLength, int aggInterval, int threshold, int goal, int upperLimit, int lowerLimit) {
        Map<String, GraphData> dataSeries = createDataSeriesMap();
        GraphData dtBase = db.getAggregate(limit, fromDay);
        // Requests aggInterval + seriesLength - 1 points so every window of aggInterval points
        // fits, e.g. aggInterval 7 and seriesLength 30 need 36 points (indices 0..35).
        Map<String, GraphData> tdSeries = ChartUtils.buildDataPoints(dtBase, fromDay, aggInterval + seriesLength - 1, 0);
        int total = 0;
        GraphData tdSet = tdSeries.get("dataPoints");
        GraphData gdMisses = tdSeries.get("missingDataPoints");
        // gdMisses is used without a null check, so buildDataPoints must always return a
        // "missingDataPoints" entry.
        gdMisses.setTag("0");
        GraphData graphData;

        // sum of the first aggregation window
        for (int i = 0; i < aggInterval; i++) {
            total += tdSet.getY(i);
        }

        graphData = new GraphData();
        graphData.setThreshold(threshold);
        graphData.setGoal(goal);
        graphData.setUpperLimit(upperLimit);
        graphData.setLowerLimit(lowerLimit);
        // Each point carries the sum of a window of aggInterval raw values; with aggInterval 7,
        // point 0 sums indices 0..6 and point 1 sums 1..7.
        for (int i = 0; i < seriesLength; i++) {
            graphData.addPointWithColor(
                    tdSet.getX(computeEndIndex(i, aggInterval)),
                    total,
                    resolveStatusIndex(context, iconSet, threshold, total, goal, upperLimit, lowerLimit)
            );
            // slide the window one step forward
            if (i < (seriesLength - 1)) {
                // Drop the oldest value before adding the new one; the sum is kept incrementally
                // instead of re-adding aggInterval values per point.
                total = total - tdSet.getY(i);
                total = total + tdSet.getY(i + aggInterval);
            }
        }
        dataSeries.put("dataPoints", graphData);
        dataSeries.put("missingDataPoints", gdMisses);

        return dataSeries;
    }

    public static Map<String, Integer> buildStatsMap(Context context, GoalistDatabase db, int actionState, List<Task> items, byte destination,
                                                     int destinationId, int projectId, String criteria,
                                                     boolean mayAddProjects, boolean isGlobal) {
        return addMultipleTasks(null, context, db, actionState, items, destination, destinationId, projectId,
                criteria, mayAddProjects, isGlobal);
    }

    // version name followed by version code and feature flags
    public static String getVersionInfo(Context context) {
        return String.format("%s (%s/%s/%s%s%s/%s)", getVersionName(context), getVersionCode(context), 166,
                isFullVersion(context) ? "1" : "0", Ops.hasDayItems(context) ? "1" : "0", !Ops.isDayBusy(context) ? "0" : "1",
                Modules.getModuleCount(context));
    }

    public static boolean isBasicUnlocked(Context context) {
        return isNetworkAvailable(context, 0);
    }

    public static boolean isAdvancedUnlocked(Context context) {
        return isNetworkAvailable(context, 1);
    }

    public static int getNaggerFrequency(Context context) {
        int naggerFreq = -1;
        int defFreq = getRescheduleFreq(context);

        // v is parsed only to reject non-numeric text; the value actually used comes from Conf or
        // the computed default.
        try {
            String v = getStringPref(context, "notifRescheduleFreq");
            naggerFreq = isBlank(v) ? -1 : Integer.valueOf(v);
            if (!Conf.hasCachedValue(context, "notifRescheduleFreq")) {
                // Without a cached value the frequency in minutes is defFreq on a busy day, else
                // 60 with day items, else 120.
                naggerFreq = Ops.isDayBusy(context) ? defFreq : Ops.hasDayItems(context) ? 60 : 120;
            } else {
                naggerFreq = Conf.getInt2(context, "notifRescheduleFreq");
            }
        } catch (NumberFormatException nfe) {
            logException("e", "getNaggerFrequency:", nfe);
            savePrefInt(context, "notifRescheduleFreq", defFreq, true); // wrong value set, overwrite
        }

        return naggerFreq >= 1 ? naggerFreq : defFreq; // minimum value is 1
    }

    public static int getNagCount(Context context) {
        // A negative value means "not loaded"; if loadTimeFormat leaves it negative, -1 is
        // returned and loading is retried on the next call.
        if (defaultMinusOne < 0) {
            AppUtils.loadTimeFormat(context);
        }
        return defaultMinusOne;
    }

    public static AlarmManager getAlarmManager(Context context) {
        // Returns null for a null context instead of throwing.
        return (context == null) ? null : (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void scrollToViewTop(ScrollView scrollView, View view, Handler handler) {
        scrollToViewTopDelayed(scrollView, view, handler, false, -1);
    }

    /**
     * A maxWaitingTime of -1 becomes 300 ms only when waiting is requested; without waiting the
     * scroll is still posted with zero delay, so it runs after the current message.
     */
    public static void scrollToViewTopDelayed(final ScrollView scrollView, final View view, Handler handler, boolean waitBeforeExecution, long maxWaitingTime) {
        if (handler == null || scrollView == null || view == null) {
            logWithTag("e", "Not scrollToViewTop: returning because: handler=" + handler + "scrollView=" + scrollView + "view=" + view);
            return;
        }
        if (waitBeforeExecution) {
            maxWaitingTime = (maxWaitingTime == -1) ? 300 : maxWaitingTime;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getTop() is relative to the view's parent, so the offset matches only when that
                // parent starts at the top of the scrolled content.
                scrollView.scrollTo(0, view.getTop());
            }
        }, waitBeforeExecution ? maxWaitingTime : 0);
    }

    public static void updateOps(Context context, int delay, int limit) {
        Ops.pendingUpdateMgr(context, 10, delay, limit);
    }

    public static String getVanVivautzyoThemeName(Context context, int themeId) {
        int resolvedId = R.string.theme_van_vivautzyo_purple;

        // Ids not listed, including the default 10, fall back to the purple name.
        switch (themeId) {
            case 11:
                resolvedId = R.string.theme_van_vivautzyo_green;
                break;
            case 12:
                resolvedId = R.string.theme_van_vivautzyo_grey;
                break;
            case 13:
                resolvedId = R.string.theme_van_vivautzyo_chai;
                break;
            case 14:
                resolvedId = R.string.theme_van_vivautzyo_pink;
                break;
            case 15:
                resolvedId = R.string.theme_van_vivautzyo_ocean;
                break;
            case 17:
                resolvedId = R.string.theme_van_vivautzyo_mili;
                break;
            case 1001:
                resolvedId = R.string.theme_van_vivautzyo_dark_grey;
                break;

        }

        return context.getString(resolvedId);
    }

    public static void setupMenu(Context context, Menu menu) {}
}
