/*
 * Shows the user's goals in three collapsible sections keyed by the status codes "P", "F" and "U",
 * with a pie chart of the counts and a feedback message above them. processGoals loads goalList
 * from Ops and builds goalStatusMap, which maps each goal sequence to its Category. Expanding a
 * section, or a "lastGoalChange" preference change, calls populateList. That method queues a
 * PopulateListTask on a worker looper thread started in onCreate; the task sorts goalList with
 * GoalComparator and calls addGoalItems, which inflates rows and posts their insertion to the UI
 * thread. The counters read through AppUtils.getOpsValue feed computeCounts, the summary lines,
 * the pie chart and buildFeedbackView. The preference listener is registered in onResume and
 * removed in onStop, and onStart uses lastLoadTimes and forceReload to decide which expanded
 * sections to reload.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.ChartUtils;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own click listener for goal rows (see onClick) and as the shared-preference listener
 * that drives refreshes between onResume and onStop.
 */
public class Dashboard extends AppCompatActivity implements
        View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Extras of the launching intent; onCreate reads "destination" and "destinationId" from them
     * when present.
     */
    private Bundle intentExtras;

    public LinearLayout outerLayout;
    public ScrollView scrollView;
    protected Context context;
    protected Activity activity;
    /**
     * Created on the main thread in onCreate; PopulateListTask posts its UI step to it, and it
     * schedules the delayed scroll restore.
     */
    protected Handler uiHandler;
    /**
     * Assigned on the background thread started in onCreate once that thread's Looper is prepared;
     * onDestroy quits that looper.
     */
    protected Handler workerHandler;
    GoalistDatabase dataStore;
    /**
     * Last time each status section was populated, keyed "P", "F" and "U". onCreate seeds every
     * key with -1 so that the first comparison with any timestamp triggers a load;
     * PopulateListTask writes System.currentTimeMillis after each run.
     */
    Map<String, Long> lastLoadTimes = new HashMap<>();

    /**
     * Inner containers that hold the goal rows of each section; PopulateListTask picks one by
     * status code and passes it to addGoalItems.
     */
    LinearLayout okGoalsContainer;
    LinearLayout failedGoalsContainer;
    LinearLayout unknownGoalsContainer;

    private LinearLayout okOuterContainer;
    private LinearLayout failedOuterContainer;
    private LinearLayout unknownOuterContainer;

    /**
     * Expansion flags, restored from the saved state in onCreate and toggled by the expander
     * clicks; populateList runs for a section only while its flag is true.
     */
    private boolean okExpanded;
    private boolean failedExpanded;
    private boolean unknownExpanded;

    /**
     * Keyed by the clickable inner row view. addGoalItems fills both maps from the worker thread
     * and onClick reads goalMap on the UI thread; the attach listener in addGoalItems keeps the
     * entries in step with the rows that are attached.
     */
    private Map<View,ChecklistEntry> viewGoalMap = new ConcurrentHashMap<>();
    private Map<View,LinearLayout> viewRowMap = new ConcurrentHashMap<>();

    /**
     * Defaults of -1 and 100 are replaced by intent extras in onCreate, then passed on to the menu
     * dialog, navigation handling and openGoalCard.
     */
    public int destinationId = -1;
    public byte destination = 100;

    public int themeId;
    public IconSet themeColors;
    public ThemeHelper colorCoder;
    protected Context appContext;
    List<ChecklistEntry> goalList;
    /**
     * Goal sequence to Category, rebuilt by each processGoals call; addGoalItems filters rows by
     * its status and compareByStatus orders by it.
     */
    private Map<Integer, Category> goalStatusMap;

    public PieChart pieChart;
    public TextView okSummaryText;
    public TextView failedSummaryText;
    public TextView unknownSummaryText;

    /**
     * When set, the next onStart reloads every expanded section regardless of timestamps and then
     * clears the flag.
     */
    public static volatile boolean forceReload;

    /**
     * Counters seen by the last updateFeedback rebuild; starting at -1 makes the first call always
     * rebuild the feedback view.
     */
    public int lastOkCount = -1;
    public int lastFailedCount = -1;
    public int lastUnknownCount = -1;

    /**
     * Collator for the default locale, used by GoalComparator.compareByName.
     */
    final Collator collator = Collator.getInstance();




    /**
     * Only queues the work: PopulateListTask runs on workerHandler, so this returns before any row
     * exists.
     */
    private void populateList(String status) {
        AppUtils.logError("populateList start");

        AppUtils.postRunnable(context, workerHandler, new PopulateListTask(this, status), false, true);
    }




    /**
     * Builds one slice for each count above zero. Colors, labels and entries are appended in the
     * same ok, failed, unknown order, so their indices line up. For example, ok 3, failed 0,
     * unknown 1 gives two slices, ok at index 0 and unknown at index 1. The percent arguments are
     * fractions from 0 to 1, as produced by updatePieChart.
     */
    public static void setupPieChart(Context context, PieChart pieChart,
                                     int okCount, float okPercent,
                                     int failedCount, float failedPercent,
                                     int unknownCount, float unknownPercent
    ) {
        IconSet themeColors = IconSet.forTheme(context, AppUtils.getThemeId(context));

        // populate colors
        ArrayList<Integer> colors = new ArrayList<>();
        if (okCount > 0) colors.add(context.getResources().getColor(themeColors.getColor(IconSet.COLOR_GOOD)));
        if (failedCount > 0) colors.add(context.getResources().getColor(themeColors.getColor(IconSet.COLOR_BAD)));
        if (unknownCount > 0) colors.add(context.getResources().getColor(themeColors.getColor(IconSet.COLOR_NEUTRAL)));

        // and labels
        ArrayList<String> xVals = new ArrayList<>();
        if (okCount > 0) xVals.add(context.getString(R.string.goals_ok));
        if (failedCount > 0) xVals.add(context.getString(R.string.goals_failed));
        if (unknownCount > 0) xVals.add(context.getString(R.string.goals_unknown));

        // create entries
        ArrayList<Entry> yVals1 = new ArrayList<>();
        // The x index is yVals1.size() before the add, so present slices get consecutive indices
        // 0, 1, 2; xVals.size() is the final slice count by this point.
        if (okCount > 0) yVals1.add(new Entry(ChartUtils.formatEntryValue(okCount, okPercent, xVals.size()), yVals1.size()));
        if (failedCount > 0) yVals1.add(new Entry(ChartUtils.formatEntryValue(failedCount, failedPercent, xVals.size()), yVals1.size()));
        if (unknownCount > 0) yVals1.add(new Entry(ChartUtils.formatEntryValue(unknownCount, unknownPercent, xVals.size()), yVals1.size()));


        PieDataSet dataSet = new PieDataSet(yVals1, "");
        // Slice spacing is chosen from the number of slices actually present.
        dataSet.setSliceSpace(ChartUtils.getSpacingWeight(yVals1.size()));
        dataSet.setColors(colors);

        // instantiate data object
        PieData data = new PieData(xVals, dataSet);
        pieChart.setData(data);

        // Clears any highlighted slice before the chart is redrawn with the new data.
        pieChart.highlightValues(null);

        pieChart.invalidate();
    }



    /**
     * Colors and labels the row's state icon from the Category status code. "P" uses the good
     * color and shows "OK" when the duration is zero, otherwise the diff percent. "F" uses the bad
     * color and always shows the diff percent. Any other code uses the neutral color with "?". In
     * both "P" with a duration and "F", an offset line is appended only for active settings;
     * settings come from the Category first and fall back to a database lookup by goalId.
     */
    public static void setGoalStateIcon(Context context, LinearLayout row, Category status, int goalId) {
        TextView stateIcon = (TextView) row.findViewById(R.id.goal_item_state_icon);
        // Rows whose layout has no state icon are left untouched.
        if(stateIcon == null) return;

        String label = "?";

        // When the module check returns false the icon is hidden and no color or text is set.
        if(!Modules.isModuleAvailable(context, R.integer.mod_monitoring_id, 300)) {
            stateIcon.setVisibility(View.GONE);
            return;
        }

        IconSet themeColors = IconSet.forTheme(context, AppUtils.getThemeId(context));
        String code = status.getStatus();
        if (code.equals("P")) {
            stateIcon.setBackgroundResource(themeColors.getColor(IconSet.COLOR_GOOD));
            if (status.getDuration() != 0) {
                label = status.formatDiffPercent();
                GoalSettings settings = status.getGoalSettings();
                if(settings == null) settings = GoalistDatabase.getInstance(context).getGoalTracker(goalId);
                if (settings != null && settings.isActive()) label = label + "\n" + settings.formatOffset(context, status.getDuration(), true);
            } else {
                label = "OK";
            }
        } else if (code.equals("F")) {
            stateIcon.setBackgroundResource(themeColors.getColor(IconSet.COLOR_BAD));
            label = status.formatDiffPercent();
            GoalSettings settings = status.getGoalSettings();
            if(settings == null) settings = GoalistDatabase.getInstance(context).getGoalTracker(goalId);
            if (settings != null && settings.isActive()) label = label + "\n" + settings.formatOffset(context, status.getDuration(), true);

        } else {
            stateIcon.setBackgroundResource(themeColors.getColor(IconSet.COLOR_NEUTRAL));
        }

        stateIcon.setText(label);
    }




    /**
     * Inflates a message view and decides its text. A non-null sub is shown as is and skips every
     * rule; otherwise the text is picked from the status and the counters. For "F" the branches
     * are tried in order. For example, with goalCount 10, failed 1, unknown 1 and 10 entries in
     * goalList, the first four fail and the fifth matches (1 < 1.5, exactly one failure, sizes
     * equal), so the high-tier text is formatted with 10. When nothing matches, the view is
     * returned GONE.
     */
    public LinearLayout buildFeedbackView(String status, String sub) {
        AppUtils.logError("getFeedback start");
        LinearLayout outerLayout = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.message_submessage_view);
        TextView message = (TextView) outerLayout.findViewById(R.id.message);
        TextView submessage = (TextView) outerLayout.findViewById(R.id.submessage);

        if(submessage != null)
            submessage.setVisibility(View.GONE);

        boolean done = false;

        if(sub != null) {
            message.setText(sub);
            done = true;
        } else {
            // goalCount comes from the default ops value, separate from the three status counters,
            // and is compared with goalList.size() below.
            int goalCount = AppUtils.getDefaultOpsValue();
            int okCount = AppUtils.getOpsValue(33);
            int failedCount = AppUtils.getOpsValue(22);
            int unknownCount = AppUtils.getOpsValue(11);

            if (status.equals("F")) {
                // With no failures, this branch is taken when ok does not outnumber unknown, so no
                // praise is shown while unknowns dominate.
                if (failedCount == 0 && goalCount > 0 && (okCount == 0 || okCount <= unknownCount)) {
                    message.setText(R.string.there_are_none);
                    done = true;
                } else if (failedCount == 0 && goalCount == 0) {
                    message.setText(R.string.no_goals_yet);
                    done = true;
                } else if (goalList.size() == 0) {
                    message.setText(R.string.no_monitors_yet);
                    done = true;
                } else if (failedCount == 0 && ((unknownCount == 0 && okCount > 0) || unknownCount < okCount)) {
                    // Praise tiers by goalCount are 1 to 4, 5 to 8 and above 8; only the high tier
                    // formats goalCount into its text.
                    if (goalCount <= 4) {
                        message.setText(AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_low)[0]);
                        done = true;
                    } else if (goalCount > 4 && goalCount <= 8) {
                        message.setText(AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_medium)[0]);
                        done = true;
                    } else if (goalCount > 8) {
                        message.setText(String.format(
                            AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_high)[0],
                            Integer.valueOf(goalCount))
                        );
                        done = true;
                    }
                } else if (unknownCount < goalCount * 0.15 && failedCount == 1 && goalList.size() > 0 && goalCount == goalList.size()) {
                    if (goalCount <= 4) {
                        message.setText(AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_low_only1)[0]);
                        done = true;
                    } else if (goalCount > 4 && goalCount <= 8) {
                        message.setText(AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_medium_only1)[0]);
                        done = true;
                    } else if (goalCount > 8) {
                        message.setText(String.format(
                            AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_high_only1)[0],
                            Integer.valueOf(goalCount))
                        );
                        done = true;
                    }
                } else if (unknownCount < goalCount * 0.15 && failedCount <= goalCount * 0.35 && goalList.size() > 0 && goalCount == goalList.size()) {
                    if (goalCount <= 4) {
                        message.setText(String.format(
                            AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_low_only_multiple)[0],
                            Integer.valueOf(failedCount))
                        );
                        done = true;
                    } else if (goalCount > 4 && goalCount <= 8) {
                        message.setText(String.format(
                            AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_medium_only_multiple)[0],
                            Integer.valueOf(failedCount))
                        );
                        done = true;
                    } else if (goalCount > 8) {
                        message.setText(String.format(
                            AppUtils.pickRandomSplitOption(context, R.array.failed_checks_praises_high_only_multiple)[0],
                            Integer.valueOf(goalCount), Integer.valueOf(failedCount))
                        );
                        done = true;
                    }
                }
            } else if ((okCount == 0 && status.equals("P")) || (unknownCount == 0 && status.equals("U"))) {
                message.setText(R.string.there_are_none);
                done = true;
            }
        }
        // Callers test for GONE to know that no rule produced a message.
        if(!done)
            outerLayout.setVisibility(View.GONE);

        return outerLayout;
    }




    /**
     * Returns the failed-status message unless it reads "there are none". In that case, no
     * failures with some unknowns gives a message carrying the unknown count, and anything else
     * returns null. When the default ops value is 0 the failed view is returned unchanged, and
     * with no failed goals it shows the "no goals yet" text.
     */
    public LinearLayout buildFeedback() {
        if(AppUtils.getDefaultOpsValue() == 0)
            return buildFeedbackView("F", null);

        LinearLayout view = buildFeedbackView("F", null);
        TextView message = (TextView) view.findViewById(R.id.message);
        // A missing message view is treated the same as the "there are none" text.
        if(message == null || message.getText().equals(getString(R.string.there_are_none))) {
            if(AppUtils.getOpsValue(22) == 0 && AppUtils.getOpsValue(11) > 0) {
                // Passing the text as sub makes buildFeedbackView show it without applying any
                // rule.
                return buildFeedbackView("U", String.format(getString(R.string.no_mon_in_X_goals), Integer.valueOf(AppUtils.getOpsValue(11))));
            } else {
                return null;
            }
        } else {
            return view;
        }
    }



    /**
     * Summary line for an expander, formatted with the status count and its percent, unknowns
     * included.
     */
    public String getSummaryText(String status) {
        int[] tu = computeCounts(status, true);
        return String.format(getString(R.string.goal_expander_sum), Integer.valueOf(tu[0]), Integer.valueOf(tu[1]));
    }


    /**
     * Returns {count, percent} for a status code. Percents use integer division and unknown takes
     * the remainder, so with unknowns present the three sum to 100. Example: ok 2, failed 1,
     * unknown 1 gives total 4, ok 50, failed 25, unknown 25. With unknown excluded: total 3, ok
     * 66, failed 33, sum 99. ActionType.ALL keeps the summed count with 100 percent; any other
     * code gives {0, 0}.
     */
    public int[] computeCounts(String status, boolean includeUnknown) {
        int okCount = AppUtils.getOpsValue(33);
        int failedCount = AppUtils.getOpsValue(22);
        int unknownCount = includeUnknown ? AppUtils.getOpsValue(11) : 0;
        int totalCount = okCount + failedCount + unknownCount ;

        // Each guard skips the division when its own count is zero, which also covers a zero
        // total.
        int okPerc = okCount <= 0 ? 0 : (okCount * 100) / totalCount;
        int failedPerc = failedCount == 0 ? 0 : (failedCount * 100) / totalCount;
        int unknownPerc = unknownCount == 0 ? 0 : 100 - okPerc - failedPerc;

        int totalPercentage;
        if(status.equals("P")) {
            totalCount = okCount;
            totalPercentage = okPerc;
        } else if(status.equals("F")) {
            totalCount = failedCount;
            totalPercentage = failedPerc;
        } else if(status.equals("U")) {
            totalCount = unknownCount;
            totalPercentage = unknownPerc;
        } else if(status.equals(ActionType.ALL.name())) {
            totalPercentage = 100;
        } else {
            totalCount = 0;
            totalPercentage = 0;
        }

        return new int[] {totalCount, totalPercentage};
    }



    /**
     * Runs on the worker thread. Walks the sorted goals, keeps those whose Category status equals
     * status, builds each row, and posts its insertion to the UI thread. With sort mode 102 or
     * 103, a group header goes before the first kept goal of each new group id; lastGroupId starts
     * at 0, so a first group with id 0 gets no header. Returns the number of rows plus headers
     * queued, or -1 if the database closes mid-loop.
     */
    public int addGoalItems(List<ChecklistEntry> goals, String status, LinearLayout table) {
        int x = 0;
        int lastGroupId = 0;
        int size = goals.size();
        int y = 0;

        for (int i = 0; i < size; i++) {
            ChecklistEntry goal = goals.get(i);
            if(dataStore == null || !dataStore.isDatabaseOpen()) {
                AppUtils.logWithTag("e", "lost DB connection, interrupting");
                return -1;
            }

            int keyId = goal.getSequence();
            // Goals with no Category, or with another status, are skipped and not counted.
            Category summary = goalStatusMap.get(keyId);
            if(summary == null || !summary.getStatus().equals(status))
                continue;

            x++;
            boolean canAddHeaderHere = false;
            if(lastGroupId != goal.getGroupId()) {
                lastGroupId = goal.getGroupId();
                canAddHeaderHere = true;
            }
            // Final copy so that the anonymous Runnable below can capture the header decision.
            boolean finalCanAddHeaderHere = canAddHeaderHere;

            LinearLayout row = (LinearLayout) AppUtils.inflateLayout(context, table, R.layout.goal_item);
            LinearLayout rowInner = row.findViewById(R.id.goal_item_inner);
            rowInner.setOnClickListener(this);
            setGoalStateIcon(context, row, summary, goal.getSequence());
            colorCoder.applyState(context, row, "deselected", goal.getUniqueKey());

            TextView titleView = (TextView) row.findViewById(R.id.goal_item_name);
            titleView.setText(AppUtils.getGoalTitle(context, goal));

            TextView descView = row.findViewById(R.id.notes);
            if(!AppUtils.isBlank(goal.getNotes())) {
                descView.setText(goal.getNotes());
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }

            // The maps are filled at once so that a click works as soon as the row is shown; the
            // listener below drops the entries on detach and restores them on re-attach.
            viewRowMap.put(rowInner, row);
            viewGoalMap.put(rowInner, goal);
            rowInner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    viewRowMap.put(v, row);
                    viewGoalMap.put(v, goal);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    viewRowMap.remove(v);
                    viewGoalMap.remove(v);
                }
            });

            // position in the container, counting the headers already added
            int position = y + (x - 1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int adj = position;
                    // The sort preference is re-read here on the UI thread; the same test below
                    // advances y so that later positions account for this header.
                    if (finalCanAddHeaderHere && AppUtils.containsInt(new int[] {102, 103}, Conf.getInt2(context, PrefKey.DASH_SORT.name()))) {
                        View headerView = AppUtils.inflateLayout(context, table, R.layout.path_header_item);
                        if(headerView != null) {
                            TextView cc = (TextView) headerView.findViewById(R.id.divider_cc);
                            // The header's color strip uses the "color_code" of the goal's
                            // "deselected" entry in the colorCoder map.
                            if(cc != null) cc.setBackgroundResource(((Integer) ((Map) colorCoder.getColorMap(goal.getUniqueKey()).get("deselected")).get("color_code")).intValue());
                            TextView path = (TextView) headerView.findViewById(R.id.path1);
                            View path2 = headerView.findViewById(R.id.path2);
                            path2.setVisibility(View.GONE);
                            View path3 = headerView.findViewById(R.id.path3);
                            path3.setVisibility(View.GONE);
                            if (path != null) {
                                path.setText(goal.getSubtitle());
                            }

                            AppUtils.addViewAt(table, headerView, adj);
                            adj ++;
                        }
                    }
                    AppUtils.addViewAt(table, row, adj);
                }
            });

            if(canAddHeaderHere && AppUtils.containsInt(new int[] {102, 103}, Conf.getInt2(context, PrefKey.DASH_SORT.name()))) {
                y++;
            }
        }

        // PopulateListUpdate receives this total as the count of views now heading the container.
        return x + y;
    }



    /**
     * A press first closes an open drawer; only with the drawer closed does the activity handle
     * back normally.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        super.onBackPressed();
    }



    /**
     * Only inner goal rows are handled; the goal comes from viewGoalMap, and the card opens with
     * the current destination and the goal's sequence.
     */
    @Override
    public void onClick(View itemView) {
        if (itemView.getId() == R.id.goal_item_inner) {
            ChecklistEntry goal = this.viewGoalMap.get(itemView);
            if(goal == null) {
                AppUtils.logWithTag("e", "onClick: No goal object mapped");
                return;
            }
            AppUtils.logError("onClick: going to start GoalCard");
            AppUtils.openGoalCard(this.context, this.destination, this.destinationId, goal.getSequence());
        }

        AppUtils.logError("onClick: END");
        return;
    }



    /**
     * Applies the theme before setContentView, starts the worker looper, binds views, seeds
     * lastLoadTimes, reads the extras and restores the expansion flags. setupSections then builds
     * the sections, possibly queuing loads, and the pie chart is drawn last.
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // An empty bundle on first launch makes every restored flag false, so all sections start
        // collapsed.
        if (savedState == null) {
            savedState = new Bundle();
        }

        this.appContext = getApplicationContext();
        this.activity = this;
        this.context = this;

        this.themeId = AppUtils.applyThemeToActivity(this);
        this.colorCoder = ThemeHelper.getInstance(context, this.themeId);
        this.themeColors = IconSet.forTheme(context, this.themeId);

        // Background thread with its own Looper; workerHandler binds to it, and Looper.loop blocks
        // until onDestroy quits the looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();

                } catch (Throwable th) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", th);
                }
            }
        }).start();

        this.uiHandler = new Handler();
        setContentView(R.layout.dashboard);
        this.outerLayout = (LinearLayout) findViewById(R.id.outer);

        this.scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Seeding with -1 makes any later load time compare greater, so the first expansion always
        // populates.
        String[] processList = new String[] { "P", "F", "U" };
        for(String proc : processList) {
            this.lastLoadTimes.put(proc, -1L);
        }

        Intent intent = getIntent();
        this.intentExtras = intent.getExtras();
        if (this.intentExtras != null) {
            this.destination = intentExtras.getByte("destination", (byte) 100);
            this.destinationId = intentExtras.getInt("destinationId", -1);
        }

        // Sets up the action bar with the destination values just read from the extras.
        AppUtils.showGoalMenuDialog(this.context, getSupportActionBar(), this.themeColors, this.destination, this.destinationId);

        this.okExpanded = savedState.getBoolean("mGoalsOkExpanded");
        this.failedExpanded = savedState.getBoolean("mGoalsFailedExpanded");
        this.unknownExpanded = savedState.getBoolean("mGoalsUnknownExpanded");

        setupSections();
        pieChart = (PieChart) findViewById(R.id.pie_chart);
        ChartUtils.stylePieChart(context, pieChart, true, true, null);
        updatePieChart(pieChart);

        if (AppUtils.isAdsEnabled(this.context)) {
            LinearLayout buttonBar = AppUtils.createBottomToolbar(this.context, this.uiHandler, this.outerLayout, true, false, false, false, false, false, false);
            buttonBar.setVisibility(View.VISIBLE);
        }
    }



    /**
     * The two items added here are matched by title text in onOptionsItemSelected, so the titles
     * and string resources must stay in step.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(this.context, menu);

        menu.add(R.string.refresh)
                .setIcon(AppUtils.getThemeResourceId(this.context, R.attr.ic_recurrent))
                .setShowAsAction(1);

        menu.add(R.string.nav_settings)
                .setIcon(this.themeColors.getIcon(IconSet.ICON_SETTINGS))
                .setShowAsAction(1);

        return true;
    }



    /**
     * Stops the worker looper so its thread can end; quitSafely exists from API 18, and quit is
     * used below that.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT < 18) {
            this.workerHandler.getLooper().quit();
        } else {
            this.workerHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }



    /**
     * Called after a user selects some action from the menu.
     * @param item
     * @return true
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items are told apart by title text, not by id.
        String title = (String) item.getTitle();

        // Shared navigation items are handled first and end processing.
        if(AppUtils.onNavigationItemSelected(context, item, destination, destinationId))
            return true;

        if(title.equals(getString(R.string.nav_settings))) {
            Intent intent = new Intent(context, Conf.class);
            intent.putExtra("action", ActionType.DASH_CONF.name());
            context.startActivity(intent);
            return true;
        }

        if(title.equals(getString(R.string.refresh))) {
            // The reload runs on the worker thread with a loading dialog shown around
            // Ops.loadWithDialog, then an ok message is shown.
            AppUtils.postRunnable(context, workerHandler, new Runnable() {
                @Override
                public void run() {
                    FlexibleDialog dlg = DialogFactory.createLoadingDialogInGroup(context, null, true);
                    FlexibleDialog.showInBackground(context, dlg, "wait");
                    Ops.loadWithDialog(context, dlg);
                    FlexibleDialog.hideDialogWhenReady(dlg);
                    AppUtils.showOkMessage(context);
                }
            }, false, true);
        }

        // Every item, handled or not, reports true.
        return true;
    }



    /**
     * The scroll position saved in onSaveInstanceState is applied 300 ms later on uiHandler;
     * savedState is read inside the Runnable.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        try {
            this.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, savedState.getInt("scrollViewPosition"));
                }
            }, 300);
        } catch (Exception e) {
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    /**
     * Reopens the database when it is missing or closed, and registers the preference listener
     * that onStop removes.
     */
    @Override
    protected void onResume() {
        AppUtils.logError("onResume");
        super.onResume();

        if(dataStore == null || !dataStore.isDatabaseOpen())
            dataStore = GoalistDatabase.getInstance(appContext);

        SharedPreferences sharedPrefs = AppUtils.getPrefs(this.appContext);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * These keys must match the ones read in onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            outState.putBoolean("mGoalsOkExpanded", this.okExpanded);
            outState.putBoolean("mGoalsFailedExpanded", this.failedExpanded);
            outState.putBoolean("mGoalsUnknownExpanded", this.unknownExpanded);
            outState.putInt("scrollViewPosition", this.scrollView.getScrollY());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * "lastGoalChange" rebuilds goalStatusMap and repopulates every expanded section;
     * "SUMMARY_CHANGED" refreshes the feedback, the pie chart and the three summary lines. Other
     * keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        AppUtils.logError("key="+key);
        if(key.equals("lastGoalChange")) {
            processGoals();
            if(okExpanded) populateList("P");
            if(failedExpanded) populateList("F");
            if(unknownExpanded) populateList("U");

        } else if(key.equals("SUMMARY_CHANGED")) {
            updateFeedback();

            okSummaryText.setText(getSummaryText("P"));
            failedSummaryText.setText(getSummaryText("F"));
            unknownSummaryText.setText(getSummaryText("U"));
        }
    }

    @Override
    protected void onStart() {
        AppUtils.logError("onStart");
        // After finish() the rest of onStart still runs, since there is no return.
        if(AppUtils.hasScreenChanged(this, this.themeId)) {
            AppUtils.openMain(this.context);
            finish();
        }
        super.onStart();
        AppUtils.refreshGoalStats(this.context);
        AppUtils.reportActivityStart2(this.context);

        if(dataStore == null || !dataStore.isDatabaseOpen())
            dataStore = GoalistDatabase.getInstance(appContext);

        // goalStatusMap must be rebuilt before any populate call, because addGoalItems filters by
        // it.
        this.processGoals();
        this.updateFeedback();

        // A section reloads when forced, or when the last sync, plan change or goal change is
        // later than its last load. For example, a last load at 1000 and a goal change at 1500
        // reloads "P".
        if(this.okExpanded && (forceReload || Ops.getLastSyncAt() > this.lastLoadTimes.get("P") || Ops.getLastPlanChange() > this.lastLoadTimes.get("P") || Ops.getLastGoalChange() > this.lastLoadTimes.get("P"))) {
            this.populateList("P");
        }
        if(this.failedExpanded && (forceReload || Ops.getLastSyncAt() > this.lastLoadTimes.get("F") || Ops.getLastPlanChange() > this.lastLoadTimes.get("F") || Ops.getLastGoalChange() > this.lastLoadTimes.get("F"))) {
            this.populateList("F");
        }
        if(this.unknownExpanded && (forceReload || Ops.getLastSyncAt() > this.lastLoadTimes.get("U") || Ops.getLastPlanChange() > this.lastLoadTimes.get("U") || Ops.getLastGoalChange() > this.lastLoadTimes.get("U"))) {
            this.populateList("U");
        }
        // Cleared after all three checks, so one onStart consumes the flag.
        forceReload = false;
    }



    @Override
    protected void onStop() {
        // Unregistering here pairs with the registration in onResume, so hidden instances receive
        // no preference changes.
        AppUtils.reportActivityStop2(this.context);
        SharedPreferences sharedPrefs = AppUtils.getPrefs(this.appContext);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }


    /**
     * Reloads goalList and maps each goal's sequence to a Category. Goals with a category use
     * their link. The others get a graph card built over 7 days; when one is built, its tracker
     * key is saved under today's key and the goal and plan are marked changed. A null card is
     * stored as null, and addGoalItems skips such goals.
     */
    public void processGoals() {
        AppUtils.logError("getting new mGoalList");
        this.goalList = Ops.getGoalList(this.context);
        this.goalStatusMap = new HashMap();
        String today = DateTimeUtils.getTodayKey(this.appContext);

        for (ChecklistEntry goal : this.goalList) {
            Category summary = new Category();
            if(goal.getCategory() != null) {
                summary = goal.getLink();
            } else {
                summary = AppUtils.buildGraphCard(this.context, goal.getSequence(), 7, 0, true, false);
                if(summary != null) {
                    this.dataStore.setGoalState(goal.getSequence(), summary.getTrackerKey(), today);
                    Ops.markGoalChanged(this.context, "GoalCard checkTracker");
                    Ops.markPlanChanged(this.context, "Dashboard.processGoals");
                }
            }
            this.goalStatusMap.put(goal.getSequence(), summary);
        }
    }



    /**
     * The DASH_PIE_SHOW_MON_ONLY preference decides whether unknowns count. The center text shows
     * the total, and integer percents become fractions, for example 25 becomes 0.25.
     */
    public void updatePieChart(PieChart pieChart) {
        boolean all = !Conf.getBoolean(this.context, PrefKey.DASH_PIE_SHOW_MON_ONLY.name());
        pieChart.setCenterText(String.format(getString(all ? R.string.x_goals : R.string.x_monitors), computeCounts(ActionType.ALL.name(), all)[0])) ;

        int[] tu = computeCounts("P", all);
        int okCount = tu[0];
        float okPercent = Float.valueOf(tu[1]).floatValue() / 100.0f;
        tu = computeCounts("F", all);
        int failedCount = tu[0];
        float failedPercent = Float.valueOf(tu[1]).floatValue() / 100.0f;
        tu = computeCounts("U", all);
        int unknownCount = tu[0];
        float unknownPercent = Float.valueOf(tu[1]).floatValue() / 100.0f;

        setupPieChart(context, pieChart, okCount, okPercent, failedCount, failedPercent, unknownCount, unknownPercent);
    }



    /**
     * Builds three identical expander sections. Each inserts its header at index 0 of the outer
     * container and shows the summary line. A click toggles the flag, refreshes the container and
     * icon, repopulates when the current time is past the section's last load, and scrolls the
     * section to the top after 250 ms. Sections already expanded populate at once.
     */
    public void setupSections() {
        this.okOuterContainer = (LinearLayout) findViewById(R.id.goals_ok_outer_container);
        this.okGoalsContainer = (LinearLayout) this.okOuterContainer.findViewById(R.id.goals_ok_container);
        LinearLayout okLayout = AppUtils.createExpanderLayout(this.context, this.themeColors, getString(R.string.goals_ok), this.okExpanded, 10, true);
        this.okOuterContainer.addView(okLayout, 0);

        okSummaryText = AppUtils.findExpanderSubtextView(okLayout);
        okSummaryText.setVisibility(View.VISIBLE);
        okSummaryText.setText(getSummaryText("P"));

        final ImageView okIcon = AppUtils.findExpanderUpDownIcon(okLayout);
        final View.OnClickListener okClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okExpanded = !okExpanded;
                AppUtils.refreshGoalView(context, themeColors, okExpanded, okGoalsContainer, okIcon);
                // With lastLoadTimes seeded at -1, the first expansion always loads.
                if (okExpanded && GoalistDatabase.currentTime() > lastLoadTimes.get("P")) populateList("P");
                if (okExpanded) AppUtils.scrollToViewTopDelayed(scrollView, okOuterContainer, uiHandler, true, 250L);
            }

        };

        LinearLayout viewToClick = AppUtils.findExpanderInnerView(okLayout);
        viewToClick.setOnClickListener(okClick);
        if(okExpanded) populateList("P");



        failedOuterContainer = (LinearLayout) findViewById(R.id.goals_failed_outer_container);
        failedGoalsContainer = (LinearLayout) failedOuterContainer.findViewById(R.id.goals_failed_container);
        LinearLayout failedLayout = AppUtils.createExpanderLayout(this.context, this.themeColors, getString(R.string.goals_failed), this.failedExpanded, 10, true);
        failedOuterContainer.addView(failedLayout, 0);

        failedSummaryText = AppUtils.findExpanderSubtextView(failedLayout);
        failedSummaryText.setVisibility(View.VISIBLE);
        failedSummaryText.setText(getSummaryText("F"));

        final ImageView failedIcon = AppUtils.findExpanderUpDownIcon(failedLayout);
        final View.OnClickListener failedClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedExpanded = !failedExpanded;
                AppUtils.refreshGoalView(context, themeColors, failedExpanded, failedGoalsContainer, failedIcon);
                if (failedExpanded && GoalistDatabase.currentTime() > lastLoadTimes.get("F")) populateList("F");
                if (failedExpanded) AppUtils.scrollToViewTopDelayed(scrollView, failedOuterContainer, uiHandler, true, 250L);
            }

        };

        viewToClick = AppUtils.findExpanderInnerView(failedLayout);
        viewToClick.setOnClickListener(failedClick);
        if(failedExpanded) populateList("F");



        unknownOuterContainer = (LinearLayout) findViewById(R.id.goals_unknown_outer_container);
        unknownGoalsContainer = (LinearLayout) unknownOuterContainer.findViewById(R.id.goals_unknown_container);
        LinearLayout unkownLayout = AppUtils.createExpanderLayout(this.context, this.themeColors, getString(R.string.goals_unknown), this.unknownExpanded, 10, true);
        unknownOuterContainer.addView(unkownLayout, 0);

        unknownSummaryText = AppUtils.findExpanderSubtextView(unkownLayout);
        unknownSummaryText.setVisibility(View.VISIBLE);
        unknownSummaryText.setText(getSummaryText("U"));

        final ImageView unkownIcon = AppUtils.findExpanderUpDownIcon(unkownLayout);
        final View.OnClickListener unkownClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unknownExpanded = !unknownExpanded;
                AppUtils.refreshGoalView(context, themeColors, unknownExpanded, unknownGoalsContainer, unkownIcon);
                if (unknownExpanded && GoalistDatabase.currentTime() > lastLoadTimes.get("U")) populateList("U");
                if (unknownExpanded) AppUtils.scrollToViewTopDelayed(scrollView, unknownOuterContainer, uiHandler, true, 250L);
            }

        };

        viewToClick = AppUtils.findExpanderInnerView(unkownLayout);
        viewToClick.setOnClickListener(unkownClick);
        if(unknownExpanded) populateList("U");
    }



    /**
     * Sorts goalList in place by the DASH_SORT preference; PopulateListTask calls it on the worker
     * thread before addGoalItems.
     */
    protected void sortGoals() {
        Collections.sort(this.goalList, this.new GoalComparator(Conf.getInt2(appContext, PrefKey.DASH_SORT.name())));
    }



    /**
     * The constructor picks the mode: 102 sorts by group position, 103 by position then status,
     * 101 by status, and any other value by name only. Name is always the final tie-break.
     */
    class GoalComparator implements Comparator<ChecklistEntry> {
        private boolean sortByPosition = false;
        private boolean sortByPositionThenStatus;
        private boolean sortByStatus = false;
        private SparseIntArray positions;



        public GoalComparator(int sort) {
            if(sort == 102) {
                this.sortByPosition = true;
            } else if(sort == 103) {
                this.sortByPositionThenStatus = true;
            } else if(sort == 101) {
                this.sortByStatus = true;
            }

            if(this.sortByPosition || this.sortByPositionThenStatus) {
                // Ranks are built once per comparator, and only for the modes that use positions.
                this.positions = ValueList.buildSortRanks(context);
            }
        }



        private int compareByName(ChecklistEntry a, ChecklistEntry b) {
            return AppUtils.compareStrings(a.getTitle(), b.getTitle(), 11, collator);
        }



        /**
         * Entries with a Category sort after those without, and two missing ones compare equal.
         * Otherwise status codes compare in reverse, so "U" comes before "P" before "F", and then
         * the higher indicator comes first.
         */
        private int compareByStatus(ChecklistEntry a, ChecklistEntry b) {
            Category state1 = goalStatusMap.get(a.getSequence());
            Category state2 = goalStatusMap.get(b.getSequence());

            if(state1 != null || state2 != null) {
                if (state1 != null && state2 == null) return 1;
                else if (state1 == null && state2 != null) return -1;
                int resultCodeSort = state2.getStatus().compareTo(state1.getStatus());
                if(resultCodeSort != 0) return resultCodeSort;
                int prioritySort = state2.getIndicator() - state1.getIndicator();
                if(prioritySort != 0) return prioritySort;
            }

            return 0;
        }



        /**
         * SparseIntArray.get returns 0 for an unranked group id, so all such groups share rank 0.
         */
        private int compareByPosition(ChecklistEntry a, ChecklistEntry b) {
            return this.positions.get(a.getGroupId()) - this.positions.get(b.getGroupId());
        }



        @Override
        public int compare(ChecklistEntry a, ChecklistEntry b) {
            if (this.sortByPositionThenStatus) {
                int c = compareByPosition(a, b);
                if (c != 0) return c;

                c = compareByStatus(a, b);
                if (c != 0) return c;
            } else if (this.sortByStatus) {
                int c = compareByStatus(a, b);
                if (c != 0) return c;
            } else if (this.sortByPosition) {
                int c = compareByPosition(a, b);
                if (c != 0) return c;
            }
            return compareByName(a, b);
        }

    }



    /**
     * Rebuilds the feedback message only when one of the three counters differs from the last seen
     * values, and then stores them. Without a feedback layout it returns early and also skips the
     * pie chart; otherwise the chart is redrawn on every call.
     */
    public void updateFeedback() {
        if (AppUtils.getOpsValue(33) != this.lastOkCount
                || AppUtils.getOpsValue(22) != this.lastFailedCount
                || AppUtils.getOpsValue(11) != this.lastUnknownCount)
        {
            this.lastOkCount = AppUtils.getOpsValue(33);
            this.lastFailedCount = AppUtils.getOpsValue(22);
            this.lastUnknownCount = AppUtils.getOpsValue(11);

            LinearLayout feedbackLayout = (LinearLayout) findViewById(R.id.feedback);
            if (feedbackLayout == null) {
                return;
            }

            feedbackLayout.removeAllViews();

            LinearLayout message = buildFeedback();
            // Both null (no message at all) and GONE (no rule matched) hide the whole feedback
            // area.
            if (message == null || message.getVisibility() == View.GONE) {
                feedbackLayout.setVisibility(View.GONE);
            } else {
                feedbackLayout.setVisibility(View.VISIBLE);
                feedbackLayout.addView(message);
            }
        }

        this.updatePieChart(this.pieChart);
    }

}
