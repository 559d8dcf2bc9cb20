/*
 * Shows the tasks of one category as selectable rows and lets the user edit, move, archive or view
 * the history of them, or send the selected ones to a destination. The intent extras go through
 * processExtras, which sets the category, mode and destination. Then reloadTasks queries the
 * database into dayTasks, and loadTasks builds the rows on a worker looper thread and inserts them
 * on the main thread. The selection lives in selectedTasks, lastIndex and three view maps, and
 * every action reads and updates them. Dialogs report back through onResult and onPositive, which
 * match on string tags, so the tags used when a dialog is created must stay in step with those
 * checks.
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
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.CatSelect;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The selection bar's More and main buttons are wired to this activity as click listener. Dialog
 * results arrive through the FlexibleDialog callback.
 */
public class TaskList extends AppCompatActivity implements View.OnClickListener, FlexibleDialog.Callback {

    /**
     * Operation read from the extras by processExtras. "add" and "addBefore" show a live selection
     * count on the bar. "replace" and "split" allow only one selected task at a time and relabel
     * the bar button.
     */
    protected String mode = "add";

    public Context context, appContext;
    protected Activity activity;
    protected Handler mainHandler, workerHandler;

    public ScrollView scrollView;

    private Bundle arguments;

    public IconSet iconProvider;

    private ThemeHelper itemStyler;
    /**
     * categoryId starts at -2, which processExtras treats as not yet set; it falls back to 2 when
     * the extras carry no value. taskType becomes 2 for category 2 and 0 otherwise, and is passed
     * to TaskCard for new tasks.
     */
    public int categoryId=-2, destinationId=-1, taskType=0, theme, dayMinutes;
    /**
     * Default destination, kept by processExtras when the extras carry none. With 101 the bar
     * shows the task-set label instead of the schedule label.
     */
    public byte destination=100;
    private String status;

    private String categoryName;

    /**
     * Time of the last completed loadTasks. onStart compares it with GoalistDatabase.currentTime()
     * to decide whether to rebuild the list.
     */
    private long lastRefresh=0;
    public boolean needsRefresh=true;

    public ElementStyle category;
    private List<Task> dayTasks;
    /**
     * Selected tasks, in selection order. Index 0 is the task that the single-move dialog and
     * onPositive act on.
     */
    private List<Task> selectedTasks = new ArrayList<>();

    /**
     * Both are rebuilt on each loadTasks. viewsByPosition maps a dayTasks index to its row, and
     * viewsByTaskId maps a task id to its row, for hiding or anchoring a menu.
     */
    private SparseArray<View> viewsByPosition, viewsByTaskId;
    /**
     * Maps each row, and its name and note views, to the dayTasks index. It resolves a clicked or
     * long-pressed view back to its task.
     */
    private Map<View, Integer> positionsByView = new HashMap<>();
    private LinearLayout dayListLayout;

    public CatSelect catSelect;
    public Task contextTask;

    public LinearLayout outerLayout, bottomBar;
    public FlexibleDialog dialog;

    private GoalistDatabase taskDb;

    /**
     * dayTasks index of the most recent selection change. In replace or split mode it is the row
     * to deselect when another is picked.
     */
    private int lastIndex;

    /**
     * Builds a row for every loaded task on the worker thread
     * and adds the rows to the list.
     */
    private void loadTasks() {
        // Runs off the main thread: inflating, styling and filling every row happens on the worker
        // looper. Each finished row is then handed to the UI thread for insertion.
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {
                // Selection survives a reload by id. Stale Task objects from the old list are
                // swapped for the matching objects of the new dayTasks, so equality-based remove
                // and contains keep working. Tasks that vanished from the list drop out of the
                // selection.
                List<Task> refreshedSelectedTasks = Task.copyList(appContext, selectedTasks);
                selectedTasks = new ArrayList<>();

                // Fresh maps, because positions and rows change on every reload.
                viewsByPosition = new SparseArray<>();
                viewsByTaskId = new SparseArray<>();

                final int n = dayTasks.size();
                String state;
                for (int i = 0; i < n; i++) {
                    final int pos = i;
                    final Task task = dayTasks.get(pos);
                    final LinearLayout row = (LinearLayout) AppUtils.inflateLayout(TaskList.this,
                            dayListLayout, R.layout.task_item);

                    // A row starts in the selected style only if its task id was selected before
                    // the reload.
                    if (Task.containsId(refreshedSelectedTasks, task)) {
                        selectedTasks.add(task);
                        state = "selected";
                    } else {
                        state = "deselected";
                    }
                    itemStyler.applyState(context, row, state, category.getColor());

                    LinearLayout content = row.findViewById(R.id.content);
                    TextView name = (TextView) content.findViewById(R.id.name);
                    TextView note = (TextView) content.findViewById(R.id.notes);
                    ImageView reminder = (ImageView) content.findViewById(R.id.remind);
                    ImageView everyday = (ImageView) content.findViewById(R.id.everyday);
                    TextView duration = (TextView) content.findViewById(R.id.duration);
                    ImageView fixedDuration = (ImageView) content.findViewById(R.id.fixed_duration);
                    name.setText(AppUtils.getTaskTitle(context, task));

                    String noteText = AppUtils.getNoteUnderName(context, task);
                    // An empty note hides the TextView so the row does not keep a blank line.
                    if (!noteText.equals("")) {
                        note.setText(noteText);
                    } else {
                        note.setVisibility(View.GONE);
                    }

                    int iconCode;
                    iconCode = task.isRemindOn()?IconSet.ICON_REMIND_ON:IconSet.ICON_REMIND_OFF;
                    reminder.setImageResource(iconProvider.getIcon(iconCode));

                    iconCode = task.isEveryday()?iconProvider.EVERYDAY_ON:iconProvider.EVERYDAY_OFF;
                    everyday.setImageResource(iconProvider.getIcon(iconCode));

                    duration.setText(DateTimeUtils.formatMinutes(context, task.getDuration()));

                    iconCode = task.isFixedDuration()?IconSet.ICON_FIXED_DURATION_ON:IconSet.ICON_FIXED_DURATION_OFF;
                    fixedDuration.setImageResource(iconProvider.getIcon(iconCode));

                    // Click handler
                    positionsByView.put(row, pos);
                    viewsByPosition.put(pos, row);
                    viewsByTaskId.put(task.getId(), row);
                    positionsByView.put(name, pos);
                    positionsByView.put(note, pos);

                    // For archived lists (status "archived") rows get no click handler, so tapping
                    // does not select. Long presses still open the context menu.
                    if (status==null || !status.equals("archived")) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View caller) {
                                toggleSelection(caller, positionsByView.get(caller), false);
                            }
                        });
                    }

                    // Detect long clicks on tasks
                    registerForContextMenu(row);

                    // Each row is posted to the UI thread at its own index. The posts run in loop
                    // order, so rows 0..n-1 end up in list order, in front of the add button.
                    final int position = pos;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.addViewAt(dayListLayout, row, position);
                        }
                    });
                }

                // The new task button
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The add button is created only when the layout does not already hold it.
                        // Repeated reloads therefore keep a single button after the rows.
                        if(dayListLayout.findViewById(AppUtils.getAddButtonId())==null) {
                            View newTask = AppUtils.getDialogLayout(context, getString(R.string.new_task));
                            newTask.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    startNewTask();
                                }
                            });
                            dayListLayout.addView(newTask);
                        }
                    }
                });

                // Remove extra rows
                AppUtils.trimChildViewsFromEnd(
                        mainHandler, n, 1, dayListLayout);

                // Set at the end of the worker run, after all row insertions have been queued.
                lastRefresh = System.currentTimeMillis();
            }
        }, false, true);

    }

    /**
     * Returns true when the dialog's chosen category differs from the task's category before the
     * move. The task is copied first because the database move may change its category id. A
     * target above -1 moves it to that category. A target of -1 moves it into the selected
     * project, or returns false without moving if no project is selected (-1). Example: task in
     * category 3, target 5: moved, and true is returned.
     */
    public boolean moveTaskToTarget(Task task){
        Task originalTask = new Task();
        originalTask.copyFrom(appContext, task);

        int target = catSelect.getDialogCategoryId();

        // A target equal to the current category needs no database call, and the method then
        // returns false.
        if (target>-1 && target!=originalTask.getCategoryId()) {
            taskDb.moveTaskToAnotherProject(task, target);
        }
        else if (target==-1){
            if(catSelect.getSelectedProjectId()==-1) return false;
            taskDb.moveTaskToProject(task, catSelect.getSelectedProjectId());
        }

        return (target!=originalTask.getCategoryId());
    }

    @Override
    public void onResult(String callerTag, String name, Object value) {
        AppUtils.logError("onFlexibleDialogNotif start");
        if(callerTag.equals("deleteTask") && contextTask!=null
                && value.equals(getString(R.string.remove))) {
            // Archives rather than deletes. The row is hidden at once, and reloadTasks plus
            // loadTasks then rebuild the list and maps without it.
            taskDb.archiveTask(contextTask);
            if(selectedTasks.size()>0) selectedTasks.remove(contextTask);

            View view = viewsByTaskId.get(contextTask.getId());
                if(view!=null) {
                    AppUtils.hideViewAsync(context, mainHandler, workerHandler, view);
                }

            updateSelectionBar();
            contextTask = null;
            reloadTasks();
            loadTasks();
        }
        else if(callerTag.equals("deleteTasksMulti") && selectedTasks.size()>0
                && value.equals(getString(R.string.remove))) {
            // Each selected task is archived and its row hidden. After the loop the selection is
            // cleared in one step.
            for(Task task: selectedTasks) {
                taskDb.archiveTask(task);

                View view = viewsByTaskId.get(task.getId());
                if(view!=null) {
                    AppUtils.hideViewAsync(context, mainHandler, workerHandler, view);
                }
            }

            selectedTasks = new ArrayList<>();
            updateSelectionBar();
            contextTask = null;
            reloadTasks();
            loadTasks();
        }
        else if(callerTag.equals("contextMenu") && contextTask!=null) {
            if(value.equals(getString(R.string.edit))) {
                // Edit opens TaskCard for this task, carrying the same navigation extras,
                // destination and category that startNewTask sends, plus the task id and type.
                Intent taskIntent = new Intent(this, TaskCard.class);
                AppUtils.copyNavigationExtras(taskIntent, arguments);
                taskIntent.putExtra("destination", destination);
                taskIntent.putExtra("destinationId", destinationId);
                taskIntent.putExtra("taskId", contextTask.getId());
                taskIntent.putExtra("taskType", contextTask.getTaskType());
                taskIntent.putExtra("categoryId", categoryId);
                startActivity(taskIntent);
            }
            else if(value.equals(getString(R.string.delete))) {
                confirmDeleteTask(contextTask);
            }
            else if(value.equals(getString(R.string.move))) {
                // The move takes the first selected task: the pressed one, even if another was selected before.
                selectedTasks.remove(contextTask);
                selectedTasks.add(0, contextTask);
                showMoveDialog(null, null);
            }
            else if(value.equals(getString(R.string.history_cal))) {
                showTaskHistory();
            }
            else if(value.equals(getString(R.string.history_graph))) {
                showTaskHistoryGraph();
            }
        }
        // The history calendar dialog was shown with tag "taskHistory". Its string value is passed
        // to openMainScreen.
        if(callerTag.equals("taskHistory")) {
            AppUtils.openMainScreen(context, (String)value);
        }
        // Separate from the checks above, this handles the multi-task menu built in
        // onCreateContextMenu when more than one task is selected.
        if(callerTag.equals("contextMenuMulti") && selectedTasks.size()>0) {
            if(value.equals(getString(R.string.move))) {
                showMoveMultipleDialog(null, null);
            }
            else if(value.equals(getString(R.string.delete))) {
                confirmDeleteSelected();
            }
        }
    }

    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialog) {

    }

    @Override
    public void onPositive(androidx.fragment.app.DialogFragment dialog) {
        // The tag comes from CatSelect.createDialog in showMoveDialog. Only selectedTasks[0] is
        // moved. If the move happens, that task leaves the selection and the list is rebuilt. If
        // not, nothing changes.
        if("moveTask".equals(dialog.getTag())){
            if(selectedTasks==null || selectedTasks.size()==0) return;
            boolean moved = moveTaskToTarget(selectedTasks.get(0));
            if(moved){
                selectedTasks.remove(0);
                updateSelectionBar();
                reloadTasks();
                loadTasks();
            }
        }
        // Tag from showMoveMultipleDialog. Every selected task goes to the same dialog target.
        // Moved tasks are collected first and removed after the loop, because removing from the
        // list while iterating it with for-each would throw ConcurrentModificationException.
        if("moveTaskMulti".equals(dialog.getTag())){
            if(selectedTasks.size()<1) return;
            List<Task> movedTasks = new ArrayList<>();
            boolean changed = false;
            for (Task task: selectedTasks) {
                boolean moved = moveTaskToTarget(task);
                if(moved) {
                    movedTasks.add(task);
                    changed = true;
                }
            }
            if(changed) {
                for(Task task: movedTasks) {
                    selectedTasks.remove(task);
                }

                updateSelectionBar();
                reloadTasks();
                loadTasks();
            }
        }
    }

    /**
     * Opens TaskCard without a task id, passing this list's destination, category and taskType,
     * plus the navigation extras received by this activity.
     */
    public void startNewTask() {
        Intent taskIntent = new Intent(this, TaskCard.class);
        AppUtils.copyNavigationExtras(taskIntent, arguments);
        taskIntent.putExtra("destination", destination);
        taskIntent.putExtra("destinationId", destinationId);
        taskIntent.putExtra("taskType", taskType);
        taskIntent.putExtra("categoryId", categoryId);
        startActivity(taskIntent);
    }

    /**
     * Keeps the bottom bar in step with the selection size. Call it after every change to
     * selectedTasks. Example: in "add" mode with destination 101 and three tasks selected, the
     * task-set string is formatted with 3. Other destinations use the schedule string.
     */
    public void updateSelectionBar(){
        if(selectedTasks.size()>0){
            if (mode.equals("add") || mode.equals("addBefore")) {
                int strId = (destination== 101) ? R.string.task_set_add_selected : R.string.schedule_selected;
                AppUtils.findButton(bottomBar)
                        .setText(String.format(getString(strId), selectedTasks.size()));
            }
            bottomBar.setVisibility(View.VISIBLE);
            AppUtils.findWrapButton(bottomBar).setVisibility(View.VISIBLE);
        }
        else{
            // With nothing selected and ads enabled, the bar stays visible but its button wrapper
            // is hidden. Otherwise the whole bar is hidden.
            if(AppUtils.isAdsEnabled(context)){
                bottomBar.setVisibility(View.VISIBLE);
                AppUtils.findWrapButton(bottomBar).setVisibility(View.GONE);
            }
            else{
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The confirmation shows the count, for example "remove 4?" in the localized text. The answer
     * returns to onResult under "deleteTasksMulti".
     */
    public void confirmDeleteSelected(){
        DialogFactory.createDialog(context,
                null, getString(R.string.remove) + " " +
                        selectedTasks.size() + "?",
                getString(android.R.string.cancel),
                getString(R.string.remove),
                "deleteTasksMulti");
    }

    public void confirmDeleteTask(Task task) {
        DialogFactory.createDialog(context,
                AppUtils.getTaskTitle(context, task), getString(
                        R.string.sure_to_remove_it),
                getString(android.R.string.cancel),
                getString(R.string.remove),
                "deleteTask");
    }

    /**
     * pos indexes dayTasks. With forceSelection true, as on a long press, an already selected task
     * stays selected instead of being toggled off.
     */
    protected void toggleSelection(View caller, int pos, boolean forceSelection){
        // Maps the passed view to its row, so the row's style is what gets changed.
        if(caller!=null) caller = viewsByPosition.get(positionsByView.get(caller));

        // Guards against a position left over from an older, longer list.
        if(dayTasks.size()<=pos) return;
        Task task = dayTasks.get(pos);
        if(task==null) return;


        // Single-choice modes: a different row replaces the previous selection. Example: row 1
        // selected (lastIndex 1), tap row 4: row 1 is deselected, row 4 selected, lastIndex
        // becomes 4. Tapping the same row falls through to the normal toggle below.
        if(selectedTasks.size()>0 && (mode.equals("replace") || mode.equals("split")) && pos!=lastIndex) {
            View previousRow = viewsByPosition.get(lastIndex);
            itemStyler.applyState(this, previousRow, "deselected", category.getColor());
            selectedTasks.remove(dayTasks.get(lastIndex));

            itemStyler.applyState(this, caller, "selected", category.getColor());
            selectedTasks.add(task);
            lastIndex = pos;
            updateSelectionBar();
            return;
        }

        if (selectedTasks.contains(task) && !forceSelection) {
            itemStyler.applyState(this, caller, "deselected", category.getColor());
            selectedTasks.remove(task);
        }
        else if (!selectedTasks.contains(task)) {
            itemStyler.applyState(this, caller, "selected", category.getColor());
            selectedTasks.add(task);
        }
        lastIndex = pos;
        updateSelectionBar();
    }

    /**
     * The CatSelect dialog for the first selected task is built on the worker thread.
     * savedInstanceState and dialogTag are non-null only when onCreate restores a dialog that was
     * open. Its OK button reaches onPositive with tag "moveTask".
     */
    public void showMoveDialog(final Bundle savedInstanceState, final String dialogTag){
        if (selectedTasks==null || selectedTasks.size()<1 ) return;
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {
                catSelect = new CatSelect(context, taskDb, selectedTasks.get(0), null,
                        workerHandler, mainHandler);
                catSelect.setMessage(getString(R.string.move_to));
                catSelect.createDialog("moveTask", savedInstanceState, dialogTag);
            }
        }, false, true);
    }

    public void showMoveMultipleDialog(final Bundle savedInstanceState, final String dialogTag){
        if(selectedTasks==null || selectedTasks.size()<1 ) return;
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {
                // A separate Task object gets the first task's fields and a "N tasks" title, for
                // example "3 tasks". The dialog shows that title, and the selected tasks keep
                // their own.
                Task task = new Task();
                task.copyFrom(appContext, selectedTasks.get(0));
                task.setTitle(String.format(getString(R.string.x_tasks), selectedTasks.size()));

                catSelect = new CatSelect(context, taskDb, task, null, workerHandler, mainHandler);
                catSelect.setMessage(getString(R.string.move_to));
                catSelect.createDialog("moveTaskMulti", savedInstanceState, dialogTag);
            }
        }, false, true);
    }

    /**
     * All values except mode are read from the arguments field. Callers assign arguments to the
     * same bundle before calling. Missing keys keep the current value when it is already set, or
     * fall back to defaults: destination 100, destinationId -1, dayMinutes 1440, category 2.
     */
    public void processExtras(Bundle extras) {
        if(extras!=null) {
            int oldCategoryId = categoryId;
            if(arguments.containsKey("status")){
                status = arguments.getString("status");
            }
            mode = AppUtils.getOperation(extras);
            destination = arguments.getByte("destination",
                    destination>0 ? destination : 100);
            destinationId = arguments.getInt("destinationId",
                    destinationId>-1 ? destinationId : -1);
            dayMinutes = arguments.getInt("dayMinutes", dayMinutes>0?dayMinutes:1440);
            categoryId = arguments.getInt("categoryId", categoryId>-2? categoryId : 2);

            // Decides how much work a call does. First call (old -2): the category is loaded and
            // the method returns at the next check. Later call with an unchanged id, such as 5
            // then 5: returns here. Changed id, such as 5 then 7: reloads the category, flags a
            // refresh and rebuilds the drawer.
            if(oldCategoryId!=-2 && (oldCategoryId<=-2 ||categoryId==oldCategoryId)) return;

            // The database handle may not exist yet on the first call from onCreate, which runs
            // before onStart and onResume open it.
            if(taskDb==null || !taskDb.isDatabaseOpen()) {
                taskDb = GoalistDatabase.getInstance(appContext);
            }

            category = taskDb.getCategoryById(categoryId);
            if(categoryId==2) taskType=2;
            else taskType=0;

            if(oldCategoryId<=-2) return;

            AppUtils.logWithTag("e", "category changed!");

            // Makes the next onStart reload the list for the new category.
            needsRefresh = true;

            categoryName = Categories.getCategoryLabel(context, category);

            AppUtils.setupNavigationDrawer(context, getSupportActionBar(), iconProvider, destination, destinationId, categoryName);
        }
        else{
            AppUtils.logWithTag("w", "processExtras: extras==null");
        }
    }

    protected void reloadTasks(){
        // Loads the tasks under categoryId. The last argument is the negation of the "archived
        // shown" setting, so changing that setting changes which tasks are listed.
        dayTasks = taskDb.getTasksForParent(categoryId,
                -1, !Conf.isArchivedShown(context));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open navigation drawer first, and only leaves the activity when the
        // drawer is shut.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        if (drawer!=null && drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The More button opens the same context menu as a long press, anchored on the first
        // selected task's row. The try block covers a row map that loadTasks has not yet built.
        if (v.getId()== AppUtils.getBtnMoreId() && selectedTasks.size()>0) {
            View view = null;
            try {
                view = viewsByTaskId.get(selectedTasks.get(0).getId());
            } catch (Exception e) {
                AppUtils.logMessage(context, "e", "onClick: failed to get view", null);
            }
            if (view != null) {
                openContextMenu(view);
            }
        }
        // The bar's main button sends the selection to the destination.
        if (v.getId()==AppUtils.getButtonTextId()){
            addSelectedToDay();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        activity = this;
        context = this;

        // The returned theme id is kept so onStart can compare it and restart the app when the
        // screen setup has changed.
        theme = AppUtils.applyThemeToActivity(this);
        itemStyler = ThemeHelper.getInstance(context, theme);

        iconProvider = IconSet.forTheme(context, theme);

        // Dedicated background looper. workerHandler is created on that thread, so posts through
        // it run there, in order. onDestroy quits this looper.
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable e) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", e);
                }
            }
        });
        workerThread.start();

        mainHandler = new Handler();
        setContentView(R.layout.task_list);

        outerLayout = (LinearLayout) findViewById(R.id.outer);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        dayListLayout = (LinearLayout) findViewById(R.id.day_list_main_linear_layout);

        Intent thisIntent = getIntent();
        arguments = thisIntent.getExtras();
        // Must run before setupSelectionBar, because mode decides the bar's button text.
        processExtras(arguments);

        categoryName = Categories.getCategoryLabel(context, category);
        AppUtils.setupNavigationDrawer(context, getSupportActionBar(), iconProvider, destination, destinationId, categoryName);
        AppUtils.logError("TaskList onCreate end: dest=" + destination + ", id=" + destinationId);

        setupSelectionBar();
        // Restores the selection by id after rotation or process death. The task list is loaded
        // first so the ids can be matched to current Task objects. lastIndex ends at the position
        // of the last match.
        if (savedInstanceState!=null && savedInstanceState.containsKey("tasksSelectedIds")){
            reloadTasks();
            ArrayList<Integer> selectedIds = savedInstanceState.getIntegerArrayList("tasksSelectedIds");
            AppUtils.logWithTag("i", "taskIds size to restore="+selectedIds.size());
            selectedTasks = new ArrayList<>();
            for (Task task: dayTasks) {
                if(selectedIds.contains(task.getId())) {
                    selectedTasks.add(task);
                    lastIndex = dayTasks.indexOf(task);
                }
            }
        }
        // Reopens the move dialog that onSaveInstanceState dismissed, choosing the single or multi
        // form by how many tasks are selected.
        if (savedInstanceState!=null && savedInstanceState.getBoolean("moveDialogVisible")){
            if(selectedTasks!=null && selectedTasks.size()>0){
                if(selectedTasks.size()==1) {
                    showMoveDialog(savedInstanceState, "moveDialog");
                }
                else {
                    showMoveMultipleDialog(savedInstanceState, "moveDialog");
                }
            }
        }
        updateSelectionBar();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View caller, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, caller, menuInfo);
        if(selectedTasks.size()>1) {
            dialog = new FlexibleDialog(context);
            dialog.setParameter("title", String.format(getString(R.string.x_tasks), selectedTasks.size()));
            dialog.setParameter("__FD_container_no_padding", "__FD_true");
            dialog.setParameter("__FD_leftButton", "__FD_hide");
            dialog.setParameter("__FD_rightButton", "__FD_hide");
            dialog.addElement("listDialog", "contextMenuMulti");

            dialog.addMenuItem("contextMenuMulti", R.string.move,
                    iconProvider.getIcon(IconSet.ICON_MOVE));
            dialog.addSeparator("contextMenuMulti");

            dialog.addMenuItem("contextMenuMulti", R.string.delete,
                    iconProvider.getIcon(IconSet.ICON_DELETE));

        }
        else{
            contextTask = null;
            int pos;
            try {
                // Unboxing a missing map entry throws, so a view that is not a task row lands in
                // the catch and no menu is shown.
                pos = positionsByView.get(caller);
                if(pos>=0 && pos < dayTasks.size()) {
                    contextTask = dayTasks.get(pos);
                }

            } catch (Exception e) {
                return;
            }
            if(contextTask==null) return;

            // Forces the pressed task into the selection, so the bar and a later move include it.
            toggleSelection(caller, pos, true);

            dialog = new FlexibleDialog(context);
            dialog.setParameter("title", AppUtils.getTaskTitle(context, contextTask));
            dialog.setParameter("__FD_container_no_padding", "__FD_true");
            dialog.setParameter("__FD_leftButton", "__FD_hide");
            dialog.setParameter("__FD_rightButton", "__FD_hide");
            dialog.addElement("listDialog", "contextMenu");

            dialog.addMenuItem("contextMenu", R.string.edit,
                    iconProvider.getIcon(IconSet.ICON_EDIT));
            dialog.addSeparator("contextMenu");

            dialog.addMenuItem("contextMenu", R.string.move,
                    iconProvider.getIcon(IconSet.ICON_MOVE));
            dialog.addSeparator("contextMenu");

            dialog.addMenuItem("contextMenu", R.string.delete,
                    iconProvider.getIcon(IconSet.ICON_DELETE));
            dialog.addSeparator("contextMenu");

            dialog.addMenuItem("contextMenu", R.string.history_cal,
                    iconProvider.getIcon(IconSet.ICON_HISTORY));

            // The graph history item appears only when debugDump is set.
            if(Main.debugDump){
                dialog.addSeparator("contextMenu");
                dialog.addMenuItem("contextMenu", R.string.history_graph,
                        iconProvider.getIcon(IconSet.ICON_HISTORY_GRAPH));
            }
        }

        // Both branches build dialog, so it is never left from an earlier call here.
        dialog.show(this.getSupportFragmentManager() , "ctxMenu");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.new_task);
        AppUtils.setupMenu(context, menu);
        return true;
    }

    @Override
    @TargetApi(18)
    protected void onDestroy() {
        // From API 18 quitSafely lets messages that are already due finish before the worker
        // looper stops. Older versions only have quit.
        if (Build.VERSION.SDK_INT < 18) {
            workerHandler.getLooper().quit();
        } else {
            workerHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppUtils.logError("onNewIntent start, intent="+intent);
        if(intent!=null) {
            Bundle extras = intent.getExtras();
            // The new bundle replaces arguments before processExtras, since processExtras reads
            // most values from that field.
            arguments = extras;
            processExtras(extras);
            AppUtils.setupNavigationDrawer(context, getSupportActionBar(), iconProvider, destination, destinationId, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String selected = (String)item.getTitle();
        // Navigation items are handled first. Otherwise the item is matched by its title against
        // the "new task" label added in onCreateOptionsMenu.
        if(AppUtils.onNavigationItemSelected(context, item, destination, destinationId)) return true;
        else if(selected.equals(getString(R.string.new_task))) {
            startNewTask();
        }
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try{
            // The scroll is deferred by 300 ms because rows are inserted asynchronously by
            // loadTasks. Scrolling at once could hit a list that is still too short.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(scrollView!=null && savedInstanceState!=null &&
                            savedInstanceState.containsKey("scrollViewPosition")) {
                            scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
                    }
                }
            }, 300);
        }catch(Exception e){
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The database may have been closed while the activity was in the background.
        if(taskDb==null || !taskDb.isDatabaseOpen()) {
            taskDb = GoalistDatabase.getInstance(appContext);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Only ids are stored; onCreate maps them back to Task objects after reloading.
            if(selectedTasks!=null && selectedTasks.size()>0) {
                ArrayList<Integer> selectedIds = new ArrayList<>();
                for (int i = 0; i < selectedTasks.size(); i++) {
                    selectedIds.add(selectedTasks.get(i).getId());
                }
                outState.putIntegerArrayList("tasksSelectedIds", selectedIds);
            }

            if(catSelect!=null && catSelect.getDialog()!=null && catSelect.getDialog().isVisible()){
                // The dialog is dismissed before its values are read. The goal index
                // depends on the saved option, and the project on the goal index.
                catSelect.getDialog().dismiss();
                // The dialog's category, option number, goal index and project id are stored under
                // "moveDialog*" keys, and the flag makes onCreate reopen the dialog.
                outState.putBoolean("moveDialogVisible", true);
                outState.putInt("moveDialogCategoryId", catSelect.getDialogCategoryId());

                int optionNumber = catSelect.getSelectedCategoryId();
                outState.putInt("moveDialogValueId", optionNumber);
                int goalIndex = catSelect.getSelectedGoalId(optionNumber);
                outState.putInt("moveDialogGoalId", goalIndex);

                outState.putInt("moveDialogProjectId", catSelect.getProjectIdAt(goalIndex));
            }

            outState.putInt("scrollViewPosition", scrollView.getScrollY());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // When AppUtils.hasScreenChanged reports a change against the theme stored in onCreate,
        // the main screen is opened and this activity finishes. super.onStart still runs, as the
        // framework requires.
        if (AppUtils.hasScreenChanged(this, theme)) {
            AppUtils.openMain(context);
            finish();
        }

        super.onStart();
        AppUtils.reportActivityStart2(context);

        if(taskDb==null || !taskDb.isDatabaseOpen()) {
            taskDb = GoalistDatabase.getInstance(appContext);
        }

        // The list is rebuilt when flagged or when GoalistDatabase.currentTime() is greater than
        // the last load time.
        if(needsRefresh || GoalistDatabase.currentTime()>lastRefresh) {
            reloadTasks();
            loadTasks();
        }
    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }

    /* Adds tasks in selectedTasks to day list */
    public void addSelectedToDay() {
        AppUtils.sendAnalyticsEvent(context, "Day list operations", "Task added to day list",
                "Add task from cat. " + categoryId);

        AppUtils.logError("selectButtonAction calling addMultiple for dest=" + destination +
                ", id=" + destinationId + ", mode=" + mode);

        // Passes the selected tasks, dayMinutes and the destination to AppUtils.buildStatsMap, and
        // then confirms with a short toast. The selection is left as it is.
        AppUtils.buildStatsMap(
                context, taskDb, dayMinutes, selectedTasks, destination, destinationId, -1, null, false, false);

        AppUtils.showToastById(context, R.string.say_scheduled, "short");
    }

    public void setupSelectionBar(){
        // The bar's More and main buttons both route to onClick.
        bottomBar = AppUtils.createBottomToolbar(context, mainHandler, outerLayout,
                true, false, false, true, false, false, true);
        AppUtils.findMoreButton(bottomBar).setOnClickListener(this);

        AppUtils.findButton(bottomBar).setOnClickListener(this);
        // Only replace and split relabel the button here. In add modes updateSelectionBar sets a
        // count label instead.
        if (mode.equals("replace")) {
            AppUtils.findButton(bottomBar).setText(getText(R.string.use_for_replacement));
        }
        else if (mode.equals("split")) {
            AppUtils.findButton(bottomBar).setText(getText(R.string.use_for_split));
        }
        updateSelectionBar();
    }

    /**
     * Opens the history calendar for the context task, tagged "taskHistory" so a pick in it
     * returns to onResult. It does nothing when no task was long-pressed.
     */
    public void showTaskHistory(){
        if(contextTask==null) return;
        // The calendar gets the key returned by DateTimeUtils.getTodayKey.
        String year = DateTimeUtils.getTodayKey(appContext);

        DialogFactory.createHistoryCalendarDialog(context, iconProvider, workerHandler, mainHandler,
                contextTask.getId(), year)
                .show(getSupportFragmentManager(),"taskHistory");
    }

    /**
     * Opened from the debug-only graph item, with the same dialog factory and "taskHistory" tag as
     * showTaskHistory.
     */
    public void showTaskHistoryGraph(){
        if(contextTask==null) return;
        String year = DateTimeUtils.getTodayKey(appContext);

        DialogFactory.createHistoryCalendarDialog(context, iconProvider, workerHandler, mainHandler, contextTask.getId(), year)
                .show(getSupportFragmentManager(), "taskHistory");
    }
}
