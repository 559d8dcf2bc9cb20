package com.valtalio.goalist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.About;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.GraphData;
import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public abstract class AppUtils extends FragmentActivity implements FlexibleDialog.Callback{
    public static Toast toast;
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Minutes in one day: 24 * 60 = 1440.
     */
    public static int minutesPerDay = 24 * 60;
    public static int defaultMinusOne = -1;
    public static Random random = new Random();
    public static String currentSort;
    public static String appliedLanguage = null;
    /**
     * Formats with the default locale current when the class is loaded.
     */
    public static NumberFormat numberFormat = NumberFormat.getInstance();

    public static void showSplitTaskDialog(final Context context, final GoalistDatabase db, final ChecklistTask sourceTask,
                                           final Task c, final boolean finishWhenDone, final boolean startMainWhenDone) {
        // Only an exact match with the minimum is refused here. Longer tasks go on to the seekbar,
        // whose range is built from the same minimum.
        if (sourceTask.getDuration() == getTaskMinDuration(context)) {
            DialogFactory.showOkTitleMessage(context, -1, R.string.split_task_too_short);
            return;
        }
        // The title is quoted and truncated to 21 characters, because it is appended to every
        // position option.
        final String pTitle = "\"" + truncateText(sourceTask.getTitle(), 21, true, true, true) + "\"";
        final FlexibleDialog splitTaskDialog = new FlexibleDialog(context);
        splitTaskDialog.putArgument("title", context.getString(R.string.ctx_split));
        splitTaskDialog.putArgument("message", String.format(context.getString(R.string.split_choose_time), truncateText(c.getTitle(), 35, true, true, true)));
        splitTaskDialog.addElement("seekbarDuration", "duration");
        splitTaskDialog.setSeekbarMin(getTaskMinDuration(context));
        // The upper bound keeps the other part at least the minimum long. A 60-minute task with a
        // 15-minute minimum gives a range of 15..45.
        splitTaskDialog.setSeekbarMax(sourceTask.getDuration() - getTaskMinDuration(context));
        int defaultPosition = c.getDefaultPosition();
        // If the default position would leave less than the minimum behind it, use half the
        // duration rounded down to a multiple of the minimum. For 50 and 15, that is 25 / 15 * 15
        // = 15.
        if ((sourceTask.getDuration() - defaultPosition) < getTaskMinDuration(context)) {
            defaultPosition = (sourceTask.getDuration() / 2) / getTaskMinDuration(context) * getTaskMinDuration(context);
        }
        splitTaskDialog.setSeekbarValue(defaultPosition);

        splitTaskDialog.addElement("SPACER_MINI", "spacerWhere");
        splitTaskDialog.putInt("height", 24);
        splitTaskDialog.addElement("text", "whereIntro");
        splitTaskDialog.setCaption(context.getString(R.string.ctx_split_place) + ":");

        splitTaskDialog.addElement("SPACER_MINI", "spacerWhere");
        splitTaskDialog.putInt("height", 8);
        final int splitPositionLast = Conf.getInt2(context, PrefKey.SPLIT_POSITION_LAST.name());
        splitTaskDialog.addElement("multiLineSpinner", "where");

        String[] splitOpts = AppUtils.getStringArray2(context, R.array.split_opts);
        if (splitOpts != null) {
            for (int i = 0; i < splitOpts.length; i++)
                splitOpts[i] += (" " + pTitle);
        }
        splitTaskDialog.setList(splitOpts);
        splitTaskDialog.putBoolean("forceVerticalSpinner", true);
        splitTaskDialog.putBoolean("lowercase", true);
        if (splitPositionLast > 0)
            splitTaskDialog.setSeekbarValue(splitPositionLast);

        final long now = System.currentTimeMillis();
        boolean nowAvailable_ = false;
        // "Now" is offered only for type 1 tasks that have both a start and an end time, and only
        // while the current time is strictly between them.
        if (sourceTask.getType() == 1 && sourceTask.getStartTime() > 0 && sourceTask.getEndTime() > 0) {
            if (sourceTask.getStartTime() < now && sourceTask.getEndTime() > now)
                nowAvailable_ = true;
        }
        final boolean nowAvailable = nowAvailable_;

        // The "now" and clone options are relevant only when the second entry of the position list
        // is selected, so they are shown or hidden each time the selection changes.
        splitTaskDialog.setRefreshAction(new Runnable() {
            @Override
            public void run() {
                int selectedIndex = splitTaskDialog.getSelectedIndex("where");
                if (selectedIndex == 1 && nowAvailable)
                    splitTaskDialog.showElement("nowCheckbox");
                else
                    splitTaskDialog.hideElement("nowCheckbox");

                if (selectedIndex == 1 && sourceTask.getCloneCount() > 0)
                    splitTaskDialog.showElement("clonePtCheckbox");
                else
                    splitTaskDialog.hideElement("clonePtCheckbox");
            }
        });

        if (nowAvailable) {
            splitTaskDialog.setShowTotals(false);
            // The check-all toggle is turned off because each group holds independent options.
            splitTaskDialog.putArgument("__FD_show_check_all", "__FD_false");
            splitTaskDialog.addElement("group", "nowCheckbox");
            splitTaskDialog.addElement("multichoiceDialog", "now");
            splitTaskDialog.setGroupTarget("nowCheckbox");
            splitTaskDialog.addMultichoiceOption("now", context.getString(R.string.ctx_split_now), 1,
                    Conf.getBoolean(context, PrefKey.SPLIT_NOW_LAST.name()));
            splitTaskDialog.addMultichoiceOption("now", context.getString(R.string.ctx_split_now_md), 2,
                    Conf.getBoolean(context, PrefKey.SPLIT_NOW_LAST_MD.name()));
        }

        if (sourceTask.getCloneCount() > 0) {
            splitTaskDialog.setShowTotals(false);
            splitTaskDialog.putArgument("__FD_show_check_all", "__FD_false");
            splitTaskDialog.addElement("group", "clonePtCheckbox");
            splitTaskDialog.addElement("multichoiceDialog", "clonePt");
            splitTaskDialog.setGroupTarget("clonePtCheckbox");
            splitTaskDialog.addMultichoiceOption("clonePt", context.getString(R.string.split_clone_pt, pTitle),
                    1, Conf.getBoolean(context, PrefKey.SPLIT_CLONE_PT_LAST.name()));
        }
        splitTaskDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first does not lose the inputs; every value below is still read from
                // the dialog object.
                splitTaskDialog.dismissDialog();
                int duration = splitTaskDialog.getDurationMinutes("duration");

                int where = splitTaskDialog.getSelectedIndex("where");
                Conf.putInt(context, PrefKey.SPLIT_POSITION_LAST.name(), where);
                int nowMinutesPartOne = -1;
                int actualDuration = duration;
                boolean splitNow = false;

                if (where == 1 && nowAvailable) {
                    HashMap<Integer, Boolean> multichoiceStates = splitTaskDialog.getMultichoiceStates("now");
                    // If the dialog returns no states, the last saved choice is used instead of
                    // false.
                    splitNow = Conf.getBoolean(context, PrefKey.SPLIT_NOW_LAST_MD.name());
                    if (multichoiceStates != null && multichoiceStates.size() > 0) {
                        // Option ids 1 and 2 match those given to addMultichoiceOption for "now"
                        // above.
                        boolean shouldSplitNow = multichoiceStates.get(1);
                        splitNow = multichoiceStates.get(2);
                        Conf.putBoolean(context, PrefKey.SPLIT_NOW_LAST.name(), shouldSplitNow);
                        Conf.putBoolean(context, PrefKey.SPLIT_NOW_LAST_MD.name(), splitNow);
                        if (shouldSplitNow) {
                            // evenize nowMinutesPartOne
                            long minuteMillis = 60 * 1000;
                            int splitTaskMinimumSize = getTaskMinDuration(context);
                            long splitTaskMinimumSizeMillis = getTaskDurationMillis(context);
                            // This uses the click time, not the time the dialog was built, so a
                            // dialog left open for a while still cuts at the moment of
                            // confirmation.
                            long clickTime = System.currentTimeMillis();
                            // A "now" split is allowed only if the click leaves at least the
                            // minimum duration on both sides of the cut. Otherwise
                            // nowMinutesPartOne stays -1, and splitDayTask treats that as no split
                            // at the current time.
                            if (clickTime >= (sourceTask.getStartTime() + splitTaskMinimumSizeMillis) &&
                                clickTime <= (sourceTask.getEndTime() - splitTaskMinimumSizeMillis)) {
                                // The split point is snapped to a multiple of the minimum
                                // duration, taking whichever of the two nearest multiples is
                                // closer to the click. With a minimum of 15 and a click 38 minutes
                                // after the start, 38 rounds down to 30 (8 minutes away). The next
                                // multiple, 45, is 7 minutes away and wins if 45 is under the task
                                // duration.
                                nowMinutesPartOne = splitTaskMinimumSize;
                                int evenMinutes = (int) ((clickTime - sourceTask.getStartTime()) / minuteMillis);
                                evenMinutes = Integer.valueOf(evenMinutes / splitTaskMinimumSize) * splitTaskMinimumSize;
                                if (evenMinutes >= splitTaskMinimumSize) {
                                    long candidate1 = sourceTask.getStartTime() + (evenMinutes * minuteMillis);
                                    long candidate1Delta = Math.abs(clickTime - candidate1);
                                    int nowMinutesPartOne2 = evenMinutes + splitTaskMinimumSize;
                                    long candidate2 = sourceTask.getStartTime() + (nowMinutesPartOne2 * minuteMillis);
                                    long candidate2Delta = Math.abs(clickTime - candidate2);
                                    nowMinutesPartOne = evenMinutes;
                                    if (nowMinutesPartOne2 < sourceTask.getDuration() && candidate2Delta < candidate1Delta)
                                        nowMinutesPartOne = nowMinutesPartOne2;
                                }
                                // The second part gets whatever follows part one, capped by the
                                // seekbar duration. With a duration of 60, part one of 45 and a
                                // chosen 30, the result is 15.
                                actualDuration = sourceTask.getDuration() - nowMinutesPartOne;
                                if (duration <= actualDuration) {
                                    actualDuration = duration;
                                }
                            } else {
                                nowMinutesPartOne = -1;
                            }
                        }
                    }
                }

                boolean clonePt = false;
                if (where == 1 && sourceTask.getCloneCount() > 0) {
                    HashMap<Integer, Boolean> multichoiceStates = splitTaskDialog.getMultichoiceStates("clonePt");
                    clonePt = Conf.getBoolean(context, PrefKey.SPLIT_CLONE_PT_LAST.name());
                    if (multichoiceStates != null && multichoiceStates.size() > 0) {
                        clonePt = multichoiceStates.get(1);
                        Conf.putBoolean(context, PrefKey.SPLIT_CLONE_PT_LAST.name(), clonePt);
                    }
                }

                // splitNow and clonePt can be true only when the second position entry was chosen.
                db.splitDayTask(sourceTask, c, actualDuration, where, nowMinutesPartOne, splitNow, clonePt);

                if (splitNow) {
                    Main.isBusy = true;
                }
                // The list position is stored first. Splitting at index 0 then moves the selection
                // one row up.
                int listPosition = Main.lastSelectedIdxD = sourceTask.getListPosition();
                if (where == 0) {
                    Main.lastSelectedIdxD = listPosition - 1;
                }

                // Main is reopened either way, or the dialog's callback is told instead. When
                // finishWhenDone is set, the calling Activity is then closed.
                if (startMainWhenDone)
                    openMainWithAction(context, null, "AFTER_SPLIT", null, null);
                else {
                    FlexibleDialog.Callback callback = splitTaskDialog.getCallback();
                    if (callback != null)
                        callback.onDialogNotif("AFTER_SPLIT", null, null);
                }
                if (finishWhenDone)
                    ((Activity) context).finish();
            }
        });
        // The context must be a FragmentActivity, or this cast throws.
        splitTaskDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "splitTask");
    }

    public static String loadDateFormat(Context c) {
        // The default is registered before reading, so the preference always yields a value. The
        // result is also kept in currentSort.
        Conf.setDefaultString("dateFormat",
                c.getString(R.string.sett_date_format_default_value));
        currentSort = AppUtils.getStringPref(c, "dateFormat");
        return currentSort;
    }

    @SuppressLint("NewApi")
    public static int getDisplayHeight(Context c) {
        // Without a context, or if the context is not an Activity, the fallback height of 400 is
        // returned.
        if (c == null)
            return 400;

        int height = 400;
        try {
            // Before Jelly Bean the display height comes from getHeight; later versions fill a
            // Point instead.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                android.view.WindowManager w = ((Activity) c).getWindowManager();
                android.view.Display d = w.getDefaultDisplay();
                height = d.getHeight();
            } else {
                android.view.WindowManager w = ((Activity) c).getWindowManager();
                android.view.Display d = w.getDefaultDisplay();
                android.graphics.Point size = new android.graphics.Point();
                d.getSize(size);
                height = size.y;
            }
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
        return height;
    }

    public static ImageButton findDeleteButton(LinearLayout c) {
        if (c == null)
            return null;
        return (ImageButton) c.findViewById(AppUtils.getDeleteButtonId());
    }

    public static TableLayout createStatsTable(final Context context,
                                               final GoalistDatabase db,
                                               final ViewGroup container,
                                               final String sortBy,
                                               final String filterBy,
                                               final String filterKey,
                                               final int nlist,
                                               final boolean maxColumns,
                                               final boolean summarize,
                                               final int showListThreshold) {
        // The table is returned empty and filled asynchronously. A loading indicator is added to
        // it only when showListThreshold is positive.
        TableLayout t = (TableLayout) inflateLayout(context, container, R.layout.stats_table);

        createTableLayoutAsync(
                context,
                db,
                container,
                null,
                t,
                sortBy,
                filterBy,
                filterKey,
                null,
                nlist,
                maxColumns,
                summarize,
                showListThreshold > 0 ? DialogFactory.createLoadingDialogInGroup(context, t, true) : null,
                showListThreshold,
                true);
        return t;
    }

    public static String firstLine(String data) {
        // Null or blank input is returned unchanged. Only "\n" splits, so a "\r" before it stays
        // in the first line.
        if (isBlank(data)) {
            return data;
        }
        return data.split("\\n")[0];
    }

    public static Map<String, GraphData> getOccurrencesMap(
            final android.content.Context context,
            final GoalistDatabase db,
            final IconSet iconSet,
            final GoalSettings state,
            final String graphType,
            final int MAXRESULTS,
            final int showRows,
            final boolean easySort,
            final boolean parseTitles) {
        // The settings are read before the database check, so they come from state even when null
        // is returned.
        int lookBackMonths = state.getSetting("ttOccLMB",
                0);
        int optThreshold = state.getSetting("ttOccN", 1);
        int optNMonths = state.getSetting("ttOccNF", 1);
        int optNDays = state.getSetting("ttOccNT", 1);

        if (db == null || !db.isDatabaseOpen()) {
            return null;
        }

        Map<String, GraphData> sortResultsMap = null;
        sortResultsMap = buildGraphDataPoints(context, db, iconSet, state, graphType, MAXRESULTS, showRows, lookBackMonths, optThreshold, optNMonths, optNDays, "occurrencesSum", null, easySort, parseTitles);

        return sortResultsMap;
    }

    @SuppressLint("DefaultLocale")
    public static void logMessage(Context context,
                                  String level,
                                  String message,
                                  Throwable exception) {
        // Logging is skipped entirely unless one of the two debug flags in Main is set.
        if (!Main.debugDump && !Main.isDirty) {
            return;
        }
        String fullMessage = AppUtils.getCallerTrace() + ": " + message;
        String cname = "GLST_CMN";
        if (context != null) {
            cname = "GLST_" + context.getClass().getSimpleName();
        }

        // The level is matched by its last letter only, so "d", "e", "i" and "w" each work with
        // any prefix. Null or an unknown level logs as debug.
        if (level == null || level.endsWith("d")) {
            Log.d(cname, fullMessage);
        } else if (level.endsWith("e")) {
            StringBuilder e = new StringBuilder(fullMessage);
            if (exception != null) {
                e.append(" (Throwable NOT null)");
                e.append("\n\n" + exception.getLocalizedMessage() + "\n\n");
                StackTraceElement[] frames = exception.getStackTrace();
                String prevFrame = "";
                for (StackTraceElement element : frames) {
                    if (element == null || element.getFileName() == null) {
                        continue;
                    }
                    // Only the part of the file name before the first dot is kept, which drops
                    // ".java" from each frame.
                    String[] elements = element.getFileName().split("\\.");
                    String currentFrame = String.format("%s (%s %d)\n", element.getMethodName(), elements[0], element.getLineNumber());
                    // Consecutive identical frames, for example from recursion, are written once.
                    if (!currentFrame.equals(prevFrame)) {
                        e.append(currentFrame);
                    }
                    prevFrame = currentFrame;
                }
            }
            Log.e(cname, e.toString());
            // At error level, when a context is available, the text is also shown to the user in a
            // dialog.
            if (context != null) {
                DialogFactory.showOkMessageText(context, e.toString());
            }
        } else if (level.endsWith("i")) {
            Log.i(cname, fullMessage);
        } else if (level.endsWith("w")) {
            Log.w(cname, fullMessage);
        } else {
            Log.d(cname, fullMessage);
        }
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    public static void addViewWhenReady(final Context context,
                                        final Handler handler,
                                        final LinearLayout container,
                                        final View view, final int n) {
        // The view is posted only when both a context and a handler are given; otherwise it is
        // inserted on the calling thread right away.
        if (context != null && handler != null) {
            postRunnable(context, handler, new Runnable() {
                public void run() {
                    insertViewAt(container, view, n);
                }
            }, true, true);
            return;
        }
        insertViewAt(container, view, n);
    }

    public static void startAboutActivity(Context contextType,
                                          byte b,
                                          int destinationId) {
        Intent i = new Intent(contextType, About.class);
        // The context must be an Activity, because its current intent's navigation extras are
        // carried over. The destination extras are written afterwards, so they take precedence.
        Bundle extras = ((Activity)contextType).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(i, extras);
        }
        i.putExtra("destination", b);
        i.putExtra("destinationId", destinationId);
        i.addFlags(131072);
        contextType.startActivity(i);
    }

    /**
     * A zero increment or a null field leaves the text untouched. A blank field simply becomes the
     * increment.
     */
    public static void addToNumberField(EditText text, int i) {
        if (text == null || i == 0)
            return;

        String val = text.getText().toString();
        if (isBlank(val)) {
            text.setText("" + i);
            text.setSelection(text.getText().length()); // Set cursor to end of text
            return;
        }


        try {
            // Non-numeric text is logged and left as it is. Sums beyond the int range wrap around.
            int nVal = Integer.valueOf(val) + i;
            text.setText("" + nVal);
            text.setSelection(text.getText().length());
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
    }


    @SuppressLint("NewApi")
    public static int getDisplayWidth(Context c) {
        if (c == null)
            return 350;
        // The width falls back to 350 in the same cases as the height.
        int w = 350;
        try {
            Display d = ((Activity) c).getWindowManager().getDefaultDisplay();
            if (d == null) {
                return w;
            }

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                w = d.getWidth();
            } else {
                android.graphics.Point size = new android.graphics.Point();
                d.getSize(size);
                w = size.x;
            }
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
        return w;
    }

    public static int getDeleteButtonId() {
        return R.id.btn_del;
    }

    public static Map<String, View> createTagItemViews(final Context c,
                                                       final IconSet iconSet,
                                                       final ColorPalette colorSet,
                                                       final ViewGroup container,
                                                       final String title) {
        return createTagItem(c, iconSet, colorSet, container, title, 0);
    }

    /**
     * parts[0] names the record type and parts[1] its numeric id. An unknown type, a bad id or any
     * lookup failure yields "".
     */
    public static String getFullName(GoalistDatabase db, String[] parts) {
        String result = "";
        try {
            String rtype = parts[0];
            int id = Integer.valueOf(parts[1]);
            if (rtype.equals("task")) {
                // Concatenating with "" turns a null title into the text "null" rather than a null
                // result.
                result = "" + db.getTask(id).getTitle();
            } else if (rtype.equals("project")) {
                result = "" + db.getProject(id).getName();
            } else if (rtype.equals("goal")) {
                result = "" + db.getGoal(id).getName();
            } else if (rtype.equals("value")) {
                result = "" + db.getValue(id).getLabel();
            }
        } catch (Exception e) {
            AppUtils.logWithLevel("e", "getFullName:", e);
        }
        return result;
    }

    public static String getLocaleFromParts(final Context c, final String description) {
        String locale = null;
        String[] parts = splitLabelParts(description);
        // Only descriptions with more than two parts carry a locale, taken from the middle part.
        // Otherwise the speech or default locale is used.
        if (parts.length > 2)
            locale = parts[1];
        else {
            locale = getLocale2(c);
        }
        return locale;
    }

    public static void logError(String message) {
        logWithTag(null, message);
    }

    public static void addViewAt(LinearLayout viewGroup,
                                 View view,
                                 int i) {
        insertViewAt(viewGroup, view, i);
    }

    public static void startBackupActivity(Context ctx,
                                           byte destination,
                                           int destinationId,
                                           String caller) {
        Intent i = new Intent(ctx, Backup.class);
        Bundle extras = ((Activity)ctx).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(i, extras);
        }
        i.putExtra("destination", destination);
        i.putExtra("destinationId", destinationId);
        if (caller != null) {
            i.putExtra(ActionType.CALLER.name(), caller);
        }
        i.addFlags(131072);

        ctx.startActivity(i);
    }

    public static void setTaskVisibility(final Context c,
                                         final IconSet iconSet,
                                         final int scope,
                                         final boolean visible,
                                         final View container,
                                         final ImageView icon) {
        ((Activity) c).runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    setStatusIcon(iconSet, scope, icon);
                    if (container == null) {
                        return;
                    }
                    container.setVisibility(View.VISIBLE);
                    return;
                }
                setPermissionIcon(iconSet, scope, icon);
                if (container == null) {
                    return;
                }
                container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A negative index or a null layout or view is ignored. An index inside the child range
     * replaces the child there, and any larger index appends at the end.
     */
    private static void insertViewAt(LinearLayout layout,
                                     View view,
                                     int targetIndex) {
        if (layout == null || view == null || targetIndex < 0) {
            return;
        }
        int count = layout.getChildCount();
        if (count > targetIndex) {
            layout.removeViewAt(targetIndex);
            layout.addView(view, targetIndex);
        } else {
            layout.addView(view);
        }
    }

    public static ImageButton findCheckButton(LinearLayout row) {
        if (row == null) {
            return null;
        }
        return (ImageButton) row.findViewById(AppUtils.getDownButtonId());
    }

    public static Map<String, View> createTagItem(final Context c,
                                                  final IconSet iconSet,
                                                  final ColorPalette colorSet,
                                                  final ViewGroup container,
                                                  final String title,
                                                  final int imageResource) {
        LinearLayout itemView = (LinearLayout) AppUtils.inflateLayout(c, container, R.layout.tag_item);
        if (itemView == null) {
            return null;
        }
        LinearLayout colorLayout = (LinearLayout) itemView.findViewById(R.id.tag_color);
        TextView titleLabel = (TextView) itemView.findViewById(R.id.tag_name);
        ImageView tagImage = (ImageView) itemView.findViewById(R.id.tag_icon);
        titleLabel.setText(title);
        // Zero or a negative value keeps the image already set in the layout.
        if (imageResource > 0) {
            tagImage.setImageResource(imageResource);
        }

        // Callers look views up by the keys "container", "name" and "icon".
        Map<String, View> items = new HashMap<String, View>();
        items.put("container", itemView);
        items.put("name", titleLabel);
        items.put("icon", tagImage);

        return items;
    }

    public static String getBackupFilePath(Context context) {
        File filePath = Environment
                .getExternalStorageDirectory();
        File backupFile = new File(filePath, AppUtils
                .getBackupDirFullPath(context));
        return backupFile.getAbsolutePath();
    }

    public static String getLocale2(Context c) {
        TextToSpeech textToSpeech = Ops.getSpeech(c);
        String locale = Locale.getDefault().toString();
        try {
            if (textToSpeech != null) {
                if (textToSpeech.getLanguage() == null) {
                    Ops.ensureSpeech(c);
                    // The device default locale remains the result whenever speech is unavailable
                    // or its lookup throws.
                    locale = Locale.getDefault().toString();
                    AppUtils.logForContext(c, "e", "locale from tts was null, probably not bound to engine");
                }
                locale = textToSpeech.getLanguage().toString();
            }
        } catch (Exception e) {
            locale = Locale.getDefault().toString();
            AppUtils.logThrowable(e);
        }
        return locale;
    }

    public static void logWithTag(String tag, String message) {
        logWithLevel(tag, message, null);
    }

    public static void showKeyboard(final Context context, final TextView v) {
        v.requestFocus();
        // The keyboard is requested 100 ms after focus, so the view already holds focus when the
        // input method is asked to show.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        }, 100);
    }

    public static void startCategoriesActivity(Context c,
                                               byte destination,
                                               int destinationId,
                                               boolean addFlag) {
        Intent i = new Intent(c, Categories.class);
        Bundle extras = ((Activity)c).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(i, extras);
        }
        i.putExtra("destination", destination);
        i.putExtra("destinationId", destinationId);
        // Unlike the About and Backup helpers, the flag here is optional.
        if (addFlag) {
            i.addFlags(131072);
        }
        c.startActivity(i);
    }

    public static void setTaskVisibilityInLayout(final Context c,
                                                 final IconSet iconSet,
                                                 final LinearLayout container,
                                                 final boolean visible,
                                                 final int scope) {
        setTaskVisibility(c, iconSet, scope, visible, findExpanderContainer(container), findExpanderUpDownIcon(container));
    }
}
