/*
 * Shows the user's values as a scrollable list of rows. Each row has a name, priority, score,
 * notes and an optional pie chart, and the user can open, edit, archive or re-sort values.
 * populateList builds the rows on a background looper thread and hands them to the main thread
 * through mainHandler, together with lookup maps that turn a clicked view back into a list
 * position. The sort choice lives in two integer preferences that ValueComparator reads when it is
 * constructed, so they must be saved before reloadValues re-sorts. Results from the sort,
 * context-menu and delete dialogs all come back through onResult, keyed by dialog tag, and onStart
 * clears the highlight left by opening a card and rebuilds the list when data or the chart setting
 * changed.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.ChartUtils;
import com.github.mikephil.charting.charts.PieChart;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for row clicks itself and receives FlexibleDialog callbacks; it owns one worker thread,
 * started in onCreate and quit in onDestroy.
 */
public class ValueList extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback {

    public ThemeHelper styler;
    public IconSet themeResolver;
    public FlexibleDialog dialog;
    protected Context context;
    protected Context appContext;
    protected Activity activity;
    /**
     * Sort key code, as mapped from the sort dialog entries in onResult: 33 name, 44 ratio, 55
     * priority threshold, 66 score, 77 goal count; persisted under valSortBy.
     */
    public int sortBy;
    /**
     * Sort direction code, 11 ascending and 22 descending; persisted under valSortOrder.
     */
    public int sortOrder;
    public int themeId;
    public LinearLayout outerLayout;
    public ScrollView scrollView;
    /* container for values in active view*/
    private LinearLayout valuesContainer;

    private Bundle intentExtras;
    /**
     * Current sorted list; row positions in the lookup maps index into it, so it has to match the
     * rows last built.
     */
    private List<GoalProgress> values;
    /**
     * Goal id to row position, rebuilt with each populateList pass.
     */
    private SparseIntArray idPositions = new SparseIntArray();
    /**
     * Row view, and also its name TextView, to row position; onClick and the context menu resolve
     * views through it.
     */
    private Map<View, Integer> viewPositions = new HashMap<>();
    /**
     * Row position to row view, used to restyle a row when it is selected or deselected.
     */
    private SparseArray<View> positionViews = new SparseArray<>();

    /**
     * Position of the row whose context menu was opened; -1 when none.
     */
    private int selectedPosition = -1;
    protected Handler mainHandler;
    protected Handler workerHandler;
    /**
     * List type to container layout; only "active" is registered, in onCreate.
     */
    private Map<String,LinearLayout> containers = new HashMap<>();
    /**
     * List type to the wall-clock millis when populateList last queued its rows; -1 until the
     * first pass, and compared in onStart against the Ops change timestamps.
     */
    private Map<String,Long> lastPopulated = new HashMap<>();
    public GoalProgress selectedValue;
    /**
     * Row highlighted when its card or context menu was opened; onStart deselects it and resets
     * all three pending fields.
     */
    private View pendingView;
    private GoalProgress pendingValue;
    private int pendingPosition = -1;
    public int destinationId = -1;
    /**
     * Navigation target copied from the launching intent's extras, 100 when absent, and passed on
     * to the goal menu and navigation helpers.
     */
    public byte destination = 100;
    private com.valtalio.goalist.GoalistDatabase dataStore;
    /**
     * Holds the negation of the VAL_PIE_SHOW_MON preference; when true, fillPieChart adds
     * getCount11 to the chart total.
     */
    private boolean showMonitors;

    /**
     * Inserts the "current" marker into the given list element; showSortDialog calls it just
     * before adding the entry that matches the active sort.
     */
    private void addCurrentChoice(String zKey) {
        dialog.addPathElement(zKey, getString(R.string.current), null, null, null, styler);
    }

    /**
     * Ranks every non-archived value from 1 upward, in the order the saved sort preferences give,
     * keyed by goal id. For example, three values sorting as ids 9, 4, 7 give 9→1, 4→2, 7→3.
     * Returns null when the database returns no list, and unlike reloadValues it ignores the
     * archived-shown setting.
     */
    public static SparseIntArray buildSortRanks(Context appCtx){
        List<GoalProgress> values = com.valtalio.goalist.GoalistDatabase.getInstance(appCtx)
                .getNotArchivedValues();
        if(values == null) return null;
        Collections.sort(values, new ValueComparator(appCtx));
        SparseIntArray ranks = new SparseIntArray();
        int rank = 1;
        for (GoalProgress value : values) {
            ranks.put(value.getGoalId(), rank++);
        }
        return ranks;
    }

    /**
     * Rebuilds the rows of the container registered for zType from the current values list. All
     * row building runs on the worker looper, and every change to the view tree is posted to
     * mainHandler. Because that handler runs posts in order, the container is cleared before any
     * new row is added, rows appear in list order, and the add button comes last.
     */
    private void populateList(String zType){
        // Captures the list now, so a later reloadValues that replaces the field does not change
        // what this pass draws.
        final List<GoalProgress> rowValues = values;
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {

                /* Remove all value views before re-reading the list */
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logError("removeAllViews "
                                + "list Type=" + zType +", mValuesContainers=" + containers);
                        containers.get(zType).removeAllViews();
                    }
                });

                // The lookup maps are filled as each row is built and handed to the main thread
                // after the last row, so until then the previous maps stay in use.
                final Map<View, Integer> newViewPositions = new HashMap<>();
                final SparseIntArray newIdPositions = new SparseIntArray();
                final SparseArray<View> newPositionViews = new SparseArray<>();

                int size = rowValues.size();
                for (int i = 0; i < size; i++) {
                    GoalProgress v = rowValues.get(i);
                    // Positions are indexes into rowValues, the same indexes onClick later uses
                    // against values.
                    newIdPositions.put(v.getGoalId(), i);

                    /* use the inflater to get row layout from XML */
                    LinearLayout rowView = (LinearLayout) AppUtils.inflateLayout(ValueList.this,
                            containers.get(zType), R.layout.value_list_row);

                    int waited = 0;
                    while (rowView == null && waited < 1000) {
                        try {
                            Thread.sleep(100);
                            waited = waited + 100;
                        } catch (Exception e) {
                        }
                    }
                    /* Continue rendering elements only if layout was successfully inflated */
                    if (rowView != null) {

                        /* Get layout controls by id */
                        TextView name = (TextView) rowView.findViewById(R.id.name);
                        TextView priority = (TextView) rowView.findViewById(R.id.priority);
                        TextView score = (TextView) rowView.findViewById(R.id.score);
                        TextView description = (TextView) rowView.findViewById(R.id.notes);

                        final LinearLayout pieWrap = (LinearLayout) rowView.findViewById(R.id.pie_chart_wrap);
                        // The chart is styled and filled on the main thread; when the module check
                        // fails, the whole chart wrapper is hidden instead.
                        if(Modules.isModuleAvailable(context,
                                R.integer.mod_monitoring_id, 300)) {
                            final PieChart chart = (PieChart) rowView.findViewById(R.id.pie_chart);
                            final GoalProgress item = v;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ChartUtils.stylePieChart(context, chart, false, true, ":");
                                    fillPieChart(chart, item);
                                }
                            });
                        }else{
                            pieWrap.setVisibility(View.GONE);
                        }

                        /* Set layout background */
                        styler.applyState(context, rowView, "deselected", v.getColor());

                        /* Populate layout data */
                        name.setText(AppUtils.getItemTitle(context, v, "short"));
                        // Priority shows the raw threshold number; score shows getPercent
                        // formatted by toStringDefault.
                        priority.setText("" + v.getThreshold());
                        score.setText(AppUtils.toStringDefault(v.getPercent(context)));
                        // Blank notes hide the notes line entirely; otherwise it is filled and
                        // made visible.
                        if (AppUtils.isBlank(v.getNotes())){
                            description.setVisibility(View.GONE);
                        }else {
                            description.setText(v.getNotes());
                            description.setVisibility(View.VISIBLE);
                        }

                        /* populate quick lookup tables */
                        newViewPositions.put(rowView, i);
                        newPositionViews.put(i, rowView);
                        // The name label is mapped to the same position as its row, so a view from
                        // either resolves to the row index.
                        newViewPositions.put(name, i);

                        /* add click listener */
                        rowView.setOnClickListener(ValueList.this);

                        /* add context menu */
                        registerForContextMenu(rowView);

                        final View finalRowView = rowView;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.logError("adding view to container");
                                containers.get(zType).addView(finalRowView);
                            }
                        });
                    }
                }

                /* Populate final row with addValue button */
                View addButton = AppUtils.getDialogLayout(context, getString(R.string.new_value));
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addValue();
                    }
                });

                final View finalAddButton = addButton;
                // Posted last: the new lookup maps replace the old ones only here, after every row
                // and the add button have been queued, so a click during the rebuild still
                // resolves through the previous maps.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.logError("adding addButton");
                        containers.get(zType).addView(finalAddButton);
                        viewPositions = newViewPositions;
                        idPositions = newIdPositions;
                        positionViews = newPositionViews;
                    }
                });

                // Stamped on the worker thread after queueing, before the main thread has drawn
                // the rows; onStart treats any data change later than this as needing another
                // pass.
                lastPopulated.put(zType, System.currentTimeMillis());
                AppUtils.logError("populate done");
            }
        }, false, true);
    }

    /**
     * A negative id tells openValueCard to send no valueId extra, so the card opens in edit mode
     * without a value.
     */
    public void addValue() {
        editValue(-1);
    }

    public void editValue(int valueId){
        openValueCard(valueId, "edit");
    }

    /**
     * Handles results from the three FlexibleDialog lists by tag: deleteValue confirms an archive,
     * contextMenuValue chooses edit or delete, and valueSort picks a sort. data2 is compared
     * against localized button and entry texts, so those strings must stay distinct from one
     * another.
     */
    @Override
    public void onResult(String zTag, String tagSub, Object data2) {
        AppUtils.logError("onFlexibleDialogNotif start");
        if (zTag.equals("deleteValue") && selectedValue != null) {

            if (data2.equals(getString(R.string.remove))) {
                // Removing archives the value rather than deleting it, clears the selection, then
                // re-reads and re-sorts before redrawing the active rows.
                dataStore.archiveValue(selectedValue);
                selectedPosition = -1;
                selectedValue = null;
                reloadValues();
                populateList("active");
            } else if (data2.equals(getString(android.R.string.cancel))) {
                // The cancel path only removes the highlight; if the stored position has no row,
                // the failure is swallowed.
                try{
                    deselectView(positionViews.get(selectedPosition), selectedValue.getColor());
                }catch(Exception e){
                    // ignore
                }
            }
        }else if (zTag.equals("contextMenuValue") && selectedValue != null) {

            if (data2.equals(getString(R.string.edit))) {
                editValue(selectedValue.getGoalId());
            }
            // Delete opens a confirmation dialog tagged deleteValue, whose answer comes back
            // through the first branch of this method.
            if (data2.equals(getString(R.string.delete))) {
                DialogFactory.createDialog(context,
                        AppUtils.getItemTitle(context, selectedValue, ""),
                        getString(R.string.sure_to_remove_value),
                        getString(android.R.string.cancel),
                        getString(R.string.remove),
                        "deleteValue");
                return;
            }
        }else if(zTag.equals("valueSort")){

            // Starts from the current choice, so text that matches no entry leaves the sort
            // unchanged and nothing is saved. Example: picking vs_by_imp_des gives key 55 and
            // direction 22.
            int sortKey = sortBy;
            int sortDir = sortOrder;

            if(data2.equals(getString(R.string.vs_by_name_asc))){
                sortKey = 33;
                sortDir = 11;
            }

            if(data2.equals(getString(R.string.vs_by_name_des))){
                sortKey = 33;
                sortDir = 22;
            }

            if(data2.equals(getString(R.string.vs_by_goals_asc))){
                sortKey = 77;
                sortDir = 11;
            }
            if(data2.equals(getString(R.string.vs_by_goals_des))){
                sortKey = 77;
                sortDir = 22;
            }

            if(data2.equals(getString(R.string.vs_by_imp_asc))){
                sortKey = 55;
                sortDir = 11;
            }
            if(data2.equals(getString(R.string.vs_by_imp_des))){
                sortKey = 55;
                sortDir = 22;
            }

            if(data2.equals(getString(R.string.vs_by_ok_asc))){
                sortKey = 44;
                sortDir = 11;
            }
            if(data2.equals(getString(R.string.vs_by_ok_des))){
                sortKey = 44;
                sortDir = 22;
            }

            if(data2.equals(getString(R.string.vs_by_score_asc))){
                sortKey = 66;
                sortDir = 11;
            }
            if(data2.equals(getString(R.string.vs_by_score_des))){
                sortKey = 66;
                sortDir = 22;
            }

            // Preferences are written before reloadValues because ValueComparator reads valSortBy
            // and valSortOrder in its constructor; reversing the order would sort by the old
            // choice.
            if(sortKey != sortBy || sortDir != sortOrder) {
                sortBy = sortKey;
                AppUtils.savePrefInt(context, "valSortBy", sortBy, true);
                sortOrder = sortDir;
                AppUtils.savePrefInt(context, "valSortOrder", sortOrder, true);
                // Re-sort list
                reloadValues();
                // Rebuild the list rows in background
                populateList("active");
            }
        }
    }

    /**
     * Restyles a row as selected using the value's colour; deselectView is its counterpart.
     */
    public void selectView(View myView, String color){
        styler.applyState(context, myView, "selected", color);
    }

    @Override
    public void onPositive(androidx.fragment.app.DialogFragment dialogFragment) {}

    /**
     * Starts ValueCard carrying this activity's navigation extras. valueId is added only when
     * non-negative and the action only when non-null, so a plain row click opens the card with no
     * action while edits pass "edit".
     */
    public void openValueCard(int valueId, String action) {
        Intent intent = new Intent(this, ValueCard.class);
        AppUtils.copyNavigationExtras(intent, intentExtras);
        if (valueId >= 0) {
            intent.putExtra("valueId", valueId);
        }
        if (action != null) {
            intent.setAction(action);
        }
        startActivity(intent);
    }

    /**
     * Loads all named items when archived values are shown, otherwise only non-archived ones, then
     * sorts them with a comparator built from the saved preferences. A null result from the
     * database is stored in values and left unsorted.
     */
    protected void reloadValues() {
        if(Conf.isArchivedShown(context)){
            values = dataStore.listNamedItems();
        }else{
            values = dataStore.getNotArchivedValues();
        }
        if (values == null)
            return;
        dataStore.getActiveGoalsByTracker(true);
        Collections.sort(values, new ValueComparator(context));
    }

    /**
     * Sets the centre text to the summed counts and hands the counts and ratios to
     * Dashboard.setupPieChart. The third count joins the total only when showMonitors is set:
     * counts 2, 1 and 3 show "6" with it and "3" without. A zero total shows the chosen resource
     * string formatted with 0 instead of a bare number.
     */
    public void fillPieChart(PieChart pieChart, GoalProgress item){

        if(null == item){
            return;
        }

        int theCount = item.getCount33();
        int monCount = item.getCount22();
        int monsCount = 0;
        if(showMonitors){
            monsCount = item.getCount11();
        }
        int centerRes = showMonitors?R.string.x_goals:R.string.x_monitors;

        int realCount = theCount + monCount + monsCount;
        if(realCount == 0){
            pieChart.setCenterText(String.format(getString(centerRes), 0));
        }else if(realCount > 0){
            pieChart.setCenterText(realCount + "");
        }

        // Each ratio getter receives showMonitors, the same flag that decided whether the third
        // count was summed.
        float theVal = item.getRatio33(showMonitors);
        float relVal = item.getRatio22(showMonitors);
        float monVal = item.getRatio11(showMonitors);

        Dashboard.setupPieChart(context, pieChart, theCount, theVal, monCount,
                relVal, monsCount, monVal);

    }

    /**
     * Builds a buttonless list dialog of the ten sort choices, with a divider after every entry
     * but the last, and marks the active one with the "current" element placed right before it.
     * The selection comes back through onResult under the valueSort tag.
     */
    public void showSortDialog(){

        dialog = new FlexibleDialog(context);
        dialog.putArgument("title", getString(R.string.sort_by));
        dialog.putArgument("__FD_container_no_padding", "__FD_true");

        dialog.putArgument("__FD_leftButton", "__FD_hide");
        dialog.putArgument("__FD_rightButton", "__FD_hide");

        dialog.addElement("listDialog", "valueSort");

        if(sortBy == 33
                && sortOrder == 11){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_name_asc);
        dialog.addDivider("valueSort");

        if(sortBy == 33
                && sortOrder == 22){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_name_des);
        dialog.addDivider("valueSort");

        if(sortBy == 55
                && sortOrder == 22){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_imp_des);
        dialog.addDivider("valueSort");

        if(sortBy == 55
                && sortOrder == 11){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_imp_asc);
        dialog.addDivider("valueSort");

        if(sortBy == 44
                && sortOrder == 22){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_ok_des);
        dialog.addDivider("valueSort");

        if(sortBy == 44
                && sortOrder == 11){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_ok_asc);
        dialog.addDivider("valueSort");

        if(sortBy == 77
                && sortOrder == 22){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_goals_des);
        dialog.addDivider("valueSort");

        if(sortBy == 77
                && sortOrder == 11){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_goals_asc);
        dialog.addDivider("valueSort");

        if(sortBy == 66
                && sortOrder == 22){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_score_des);
        dialog.addDivider("valueSort");

        if(sortBy == 66
                && sortOrder == 11){
            addCurrentChoice("valueSort");
        }
        dialog.addListItem("valueSort", R.string.vs_by_score_asc);

        dialog.show(getSupportFragmentManager(), "valueSort");
    }

    public void deselectView(View myView, String color){
        styler.applyState(context, myView, "deselected", color);
    }

    /**
     * Called when a dialog is dismissed without a choice; only the context-menu dialog reacts,
     * removing the highlight from the row it was opened for.
     */
    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialogFragment) {

        String dtag = dialogFragment.getTag();
        AppUtils.logError("START tag="+dtag);

        if(dtag.equals("contextMenuValue")
                && selectedValue != null){
            try{
                deselectView(positionViews.get(selectedPosition), selectedValue.getColor());
            }catch(Exception e){
                // ignore
            }
        }

    }

    /**
     * Back first closes an open navigation drawer; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /* Treat view click events
    *  - select the clicked row;
    *  - open the value card for the selected value */
    @Override
    public void onClick(View v) {
        AppUtils.logError("onClick start");
        if (v.getId() == R.id.value_item) { // Open the clicked value

            // A view that is not in the current map, such as a row added by a rebuild whose maps
            // have not been swapped in yet, is logged and ignored.
            if (!viewPositions.containsKey(v)) {
                AppUtils.logWithTag("e", "No mapping for view=" + v);
                return;
            }

            int viewPos = viewPositions.get(v);
            View myView = positionViews.get(viewPos, null);
            if (myView == null) {
                AppUtils.logWithTag("e", "No mapping for position=" + viewPos);
                return;
            }
            // The position indexes values, which must be the list the rows were built from.
            GoalProgress selected = values.get(viewPos);

            selectView(myView, selected.getColor());
            // Recorded so onStart can remove this row's highlight when the user returns from the
            // card.
            pendingView = myView;
            pendingValue = selected;
            pendingPosition = viewPos;

            openValueCard(selected.getGoalId(), null);
        }
        AppUtils.logError("onClick: END");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            new Bundle();
        }

        appContext = getApplicationContext();
        activity = this;
        context = this;

        // The theme is applied before setContentView so the inflated layout uses it; the returned
        // id is kept for the screen-change check in onStart.
        themeId = AppUtils.applyThemeToActivity(this);
        styler = ThemeHelper.getInstance(context, themeId);
        themeResolver = IconSet.forTheme(context, themeId);

        // Starts the worker thread that populateList posts to; workerHandler is assigned on that
        // thread once its Looper is prepared, not at the moment this call returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        }).start();

        mainHandler = new Handler();

        setContentView(R.layout.value_list_main_container);

        outerLayout = (LinearLayout) findViewById(R.id.outer);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        valuesContainer = (LinearLayout) findViewById(R.id.values_container);

        // Registers default codes 33 and 11 before each of the two sort preferences is read.
        Conf.setDefaultInt("valSortBy", 33);
        sortBy = AppUtils.getIntPref(context, "valSortBy");
        Conf.setDefaultInt("valSortOrder", 11);
        sortOrder = AppUtils.getIntPref(context, "valSortOrder");

        /* mark each list as not populated yet */
        String[] lists = { "active" };
        // Every list type starts at -1, so in onStart any positive change timestamp counts as
        // newer.
        for(int i=0; i < lists.length; i++){
            String type = lists[i];
            lastPopulated.put(type, -1L);
        }

        /* Check if this activity was launched from another activity */
        Bundle extras = getIntent().getExtras();
        // Extras are kept whole for openValueCard to copy onward; without them, the destination
        // defaults stay.
        if(extras != null){
            intentExtras = extras;
            destination = intentExtras.getByte("destination", (byte) 100);
            destinationId = intentExtras.getInt("destinationId", -1);
        }

        AppUtils.showGoalMenuDialog(context, getSupportActionBar(), themeResolver, destination, destinationId);

        containers.put("active", valuesContainer);

        /* Set monitors flag */
        showMonitors = !Conf.getBoolean(context, PrefKey.VAL_PIE_SHOW_MON.name());

        // The bottom toolbar is created and shown only when ads are enabled.
        if(AppUtils.isAdsEnabled(context)){
            View bottomToolbar = AppUtils.createBottomToolbar(context, mainHandler, outerLayout, true, false, false, false, false, false, false);
            bottomToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Instead of filling the platform menu, opens a FlexibleDialog with Edit and Delete buttons
     * tagged contextMenuValue; its choice returns through onResult, and a dismissal through
     * onNegative.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        /* Context menu for a list */
        if (v.getId() == R.id.value_item) {

            int myPos = 0;
            View myView = null;

            // A view missing from viewPositions unboxes null and throws, and a position past the
            // end of the list throws too; either way no menu is shown.
            try{
                selectedPosition = viewPositions.get(v);
                selectedValue = values.get(selectedPosition);
                myPos = viewPositions.get(v);
                myView = positionViews.get(myPos, null);
            }catch(Exception e){
                return;
            }

            if (null == selectedValue) {
                return;
            }

            selectView(myView, selectedValue.getColor());
            // Stored like a click, so onStart also clears this highlight after returning from an
            // edit.
            pendingView = myView;
            pendingValue = selectedValue;
            pendingPosition = selectedPosition;

            dialog = new FlexibleDialog(context);
            dialog.putArgument("title",
                    AppUtils.getItemTitle(context, selectedValue, ""));
            dialog.putArgument("__FD_container_no_padding", "__FD_true");
            dialog.putArgument("__FD_leftButton", "__FD_hide");
            dialog.putArgument("__FD_rightButton", "__FD_hide");
            dialog.addElement("listDialog", "contextMenuValue");
            dialog.addButton("contextMenuValue",R.string.edit,
                    themeResolver.getIcon(IconSet.ICON_EDIT));
            dialog.addDivider("contextMenuValue");
            dialog.addButton("contextMenuValue",R.string.delete,
                    themeResolver.getIcon(IconSet.ICON_DELETE));

            dialog.show(getSupportFragmentManager(), "contextMenuValue");
        }

    }

    /**
     * Both action items are matched later by their title text in onOptionsItemSelected, so the
     * titles double as identifiers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu drawerMenu) {

        drawerMenu.add(R.string.new_value)
                .setIcon(themeResolver.getIcon(IconSet.ICON_ADD))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        drawerMenu.add(R.string.sort_by)
                .setIcon(themeResolver.getIcon(IconSet.ICON_SORT))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        AppUtils.setupMenu(context, drawerMenu);

        return true;
    }

    /**
     * On API 18 and up, quitSafely lets messages that are already due finish before the worker
     * looper stops; older versions use quit, which drops all pending work.
     */
    @TargetApi(18)
    @Override
    protected void onDestroy() {
        if(Build.VERSION.SDK_INT < 18){
            workerHandler.getLooper().quit();
        }else{
            workerHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String zTitle = (String) item.getTitle();

		/* Let the shared navigation handle the item first */
        if(AppUtils.onNavigationItemSelected(context, item, destination, destinationId)){
            return true;
        }

        /* New value menu item was selected */
        if (zTitle.equals(getString(R.string.new_value))) {
            addValue();
        }

        if (zTitle.equals(getString(R.string.sort_by))) {
            showSortDialog();
        }

        return true;
    }

    /**
     * Restores the scroll offset saved in onSaveInstanceState, posted with a 300 ms delay so that
     * main-thread work already queued, such as posted row additions, runs first; Bundle.getInt
     * yields 0 when the key is absent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try{
            final Bundle finalSavedInstanceState = savedInstanceState;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, finalSavedInstanceState.getInt("scrollViewPosition"));
                }
            }, 300);
        }catch(Exception e){
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    /**
     * Reacquires the shared database instance if the handle is missing or closed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Open our Databases
        if(dataStore == null || !dataStore.isDatabaseOpen()) {
            dataStore = com.valtalio.goalist.GoalistDatabase.getInstance(appContext);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            savedInstanceState.putInt("scrollViewPosition", scrollView.getScrollY());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the screen differs from the one the theme was chosen for, the main screen is opened and
     * this activity finishes, though the rest of onStart still runs.
     */
    @Override
    protected void onStart() {

        if(AppUtils.hasScreenChanged(this, themeId)){
            AppUtils.openMain(context);
            finish();
        }
        super.onStart();
        AppUtils.reportActivityStart2(context);
        // Open our Databases
        if(dataStore == null || !dataStore.isDatabaseOpen()) {
            // On a fresh start the first assignment happens here rather than in onResume, since
            // onStart runs first and the reload below reads from dataStore.
            dataStore = com.valtalio.goalist.GoalistDatabase.getInstance(appContext);
        }

		/* Deselect the row that was left selected when its card was opened */
        if(pendingView != null && pendingValue != null && pendingPosition > -1){
            deselectView(pendingView, pendingValue.getColor());
            pendingView = null;
            pendingValue = null;
            pendingPosition = -1;
        }

        /* Rebuild the values list if the pie chart setting or the data changed since it was last populated */
        if(showMonitors == Conf.getBoolean(
                context, PrefKey.VAL_PIE_SHOW_MON.name())
                || Ops.getLastSyncAt() > lastPopulated.get("active")
                || Ops.getLastPlanChange() > lastPopulated.get("active")
                || Ops.getLastGoalChange() > lastPopulated.get("active")) {

            /* Set monitors flag */
            showMonitors = !Conf.getBoolean(context, PrefKey.VAL_PIE_SHOW_MON.name());

            // showMonitors stores the negated preference, so equality with the raw value means the
            // chart setting flipped since it was last read; any sync, plan or goal change newer
            // than the last populate stamp also triggers this rebuild.
            reloadValues();
            populateList("active");
        }
    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }

    /**
     * Orders values by the saved sort key and direction, read once at construction. Every key
     * except name breaks ties by label in ascending order, whatever the direction. An unknown key
     * compares all values as equal, which leaves the stable order of Collections.sort unchanged.
     */
    static class ValueComparator implements Comparator<GoalProgress> {

        Context context;
        int sortKey = 33;
        int sortOrder = 11;
        /**
         * Locale-sensitive comparison of labels for the default locale.
         */
        final Collator collator = Collator.getInstance();
        boolean showMonitors;

        public ValueComparator(Context context) {
            this.context = context;
            sortKey = AppUtils.getIntPref(context, "valSortBy");
            sortOrder = AppUtils.getIntPref(context, "valSortOrder");
            showMonitors = !Conf.getBoolean(context, PrefKey.VAL_PIE_SHOW_MON.name());
        }

        @Override
        public int compare(GoalProgress o1, GoalProgress o2) {

            // Name order is the only one that passes the chosen direction to compareStrings; the
            // others apply it to their own difference.
            if (sortKey == 33) {
                return AppUtils.compareStrings(o1.getLabel(), o2.getLabel(), sortOrder, collator);
            }
            if (sortKey == 44) {
                return compareByPercent(o1, o2, sortOrder);
            }
            if (sortKey == 55) {
                return compareByPriority(o1, o2, sortOrder);
            }
            if (sortKey == 77) {
                return compareByCount(o1, o2, sortOrder);
            }
            if (sortKey == 66) {
                return compareByScore(o1, o2, sortOrder);
            }

            return 0;
        }

        /**
         * Threshold difference, negated for descending: thresholds 3 and 5 give -2, so 3 sorts
         * first ascending, and 2 descending, so 5 comes first.
         */
        public int compareByPriority(GoalProgress o1, GoalProgress o2, int sortOrder) {

            int priorityDiff = o1.getThreshold() - o2.getThreshold();

            if (sortOrder == 22) {
                priorityDiff = priorityDiff * -1;
            }

            if (priorityDiff == 0) {
                return AppUtils.compareStrings(o1.getLabel(), o2.getLabel(), 11, collator);
            }

            return priorityDiff;
        }

        /**
         * Compares the sum of the first two counts only; getCount11 is not included, whatever the
         * chart setting.
         */
        public int compareByCount(GoalProgress o1, GoalProgress o2, int sortOrder) {

            int countDiff = (o1.getCount33() + o1.getCount22())
                    - (o2.getCount33() + o2.getCount22());

            if (sortOrder == 22) {
                countDiff = countDiff * -1;
            }

            if (countDiff == 0) {
                return AppUtils.compareStrings(o1.getLabel(), o2.getLabel(), 11, collator);
            }

            return countDiff;
        }

        /**
         * Values whose first two counts sum to zero or less are grouped at one end: first in
         * ascending order, last in descending. When both or neither have goals, the ratio
         * comparison below decides.
         */
        public int compareByPercent(GoalProgress o1, GoalProgress o2, int sortOrder) {

            AppUtils.logError("Value l: " + o1.getLabel() + ", pct=" + o1.getRatio33(showMonitors));
            AppUtils.logError("Value r: " + o2.getLabel() + ", pct=" + o2.getRatio33(showMonitors));

            // Check if one of the Values doesn't have goals
            int o1goals = o1.getCount33() + o1.getCount22();
            int o2goals = o2.getCount33() + o2.getCount22();
            if(o1goals > 0 && o2goals <= 0){
                AppUtils.logError("1 no goals for " + o2.getLabel() + ", pct=" + o2.getRatio33(showMonitors));
                if(sortOrder == 22){
                    return -1;
                }
                if(sortOrder == 11){
                    return 1;
                }
            }else if(o1goals <= 0 && o2goals > 0){
                AppUtils.logError("2 no goals for " + o1.getLabel() + ", pct=" + o1.getRatio33(showMonitors));
                if(sortOrder == 11){
                    return -1;
                }
                if(sortOrder == 22){
                    return 1;
                }
            }

            // Ratios are scaled to whole percent and truncated, so 0.456 and 0.452 both become 45
            // and fall back to label order.
            int percentDiff = (int) (o1.getRatio33(showMonitors) * 100)
                    - (int) (o2.getRatio33(showMonitors) * 100);

            if (sortOrder == 22) {
                percentDiff = percentDiff * -1;
            }

            if (percentDiff == 0) {
                return AppUtils.compareStrings(o1.getLabel(), o2.getLabel(), 11, collator);
            }

            return percentDiff;
        }

        /**
         * Compares getPercent results; ties, and any direction code other than 11 or 22, fall
         * through to label order ascending. Example: scores 80 and 65 give 15, returned as -15 for
         * descending so that 80 comes first.
         */
        public int compareByScore(GoalProgress o1, GoalProgress o2, int sortOrder) {

            int score1 = o1.getPercent(context);
            int score2 = o2.getPercent(context);

            int scoreDiff = score1 - score2;

            if (scoreDiff != 0) {
                switch (sortOrder) {
                    case 11:
                        return scoreDiff;
                    case 22:
                        return -1 * scoreDiff;
                }
            }

            return AppUtils.compareStrings(o1.getLabel(), o2.getLabel(), 11, collator);

        }
    }
}
