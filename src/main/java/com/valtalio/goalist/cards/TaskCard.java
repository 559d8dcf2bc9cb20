/*
 * Shows one task as an Android screen and edits it: a name header, path rows for value, goal,
 * category and project, and collapsible settings, tags and notes sections, with dialogs for the
 * name, duration, notes, sound, repetition and moving. onCreate reads the intent extras, loads the
 * task by id or builds a new Task, and wires the views. It then either opens the define dialog for
 * a new task or shows the card; quick-add mode skips the layout and shows only the define dialog.
 * Dialogs report back through onPositive, onNegative and onResult, keyed by tag strings, and those
 * handlers write into the shared task object and store it with updateTask or addTask.
 * originalTask, taken by ensureBackupTask, is the baseline for detecting changes and for restoring
 * on quit, while tag loading and the repeat recalculation run on worker threads and post view
 * changes to the UI thread.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.NoteMgr;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.CatSelect;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, check-change, dialog-callback and audio-state listener, so the handlers
 * below branch on view ids and dialog tag strings rather than using separate listener objects.
 */
public class TaskCard extends AppCompatActivity
        implements OnClickListener, FlexibleDialog.Callback, AudioRecorder.AudioListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Category, value, goal and project picker used inside the define dialog and by the move
     * dialog; onPositive, applyDefineTaskChanges and onSaveInstanceState read its current
     * selection.
     */
    public CatSelect catSelect;
    /**
     * context is this activity and appContext the application context; both are set at the start
     * of onCreate before anything else uses them.
     */
    public Context context, appContext;
    public LinearLayout outerContainer;
    private LinearLayout valuePathItem;
    private TextView taskNameText, pathCategory, pathText;
    private TextView durationText;
    private TextView notesText, soundText;
    private TextView linkedLogsText;
    private LinearLayout settingsOuterContainer, settingsContainer, 
            tagsOuterContainer,
            projectPathItem,
            pathOuterContainer, pathContainer,
            notesOuterContainer;
    /**
     * Shared slot reused by the repeat dialog, the tag context menu and the module-disabled
     * notice; opening one replaces the reference that the other dialogs' listeners read.
     */
    private FlexibleDialog 
            dialog;
    private TableLayout settingsTable;
    private CheckBox everydaySwitch;
    private Bundle extras;
    private ScrollView scrollView;
    /**
     * Expanded state of the four collapsible sections, restored from the saved bundle in onCreate
     * and written back in onSaveInstanceState; settings default to expanded, the others to
     * collapsed.
     */
    private boolean settingsExpanded, tagsExpanded, notesExpanded, pathExpanded;
    private int taskType;
    /**
     * -1 means the task has not been stored yet; it becomes the database id after the first
     * successful addTask in onPositive.
     */
    private int taskId = -1;
    /**
     * -1 means no parent value or goal; filled from the intent extras in onCreate, falling back to
     * the loaded task's own ids.
     */
    private int parentValueId = -1, parentGoalId = -1;

    private NoteMgr noteManager;
    /**
     * False while the task is new and unsaved; set when onCreate loads a task or after the first
     * save, and it decides whether the define dialog adds the category, one-per-line and duration
     * parts.
     */
    private boolean editing = false;
    private int categoryId;
    /**
     * Where the card was opened from, passed on to every card and list it launches;
     * onCreateOptionsMenu offers add_to_day_list for 100 and add_to_set for 101.
     */
    public byte destination = 100;
    public int destinationId = -1;
    public int dayMinutes;
    public IconSet iconSet;
    private ThemeHelper colorStyler;

    private LinearLayout tagsContainer;

    /**
     * Tag container views keyed by index in tags, recreated on each populateTags run.
     */
    private SparseArray<View> tagViews;

    private List<ReminderItem> tags;

    public ReminderItem selectedTag;
    /**
     * Wall-clock stamps of the last tag load and task reload; onStart and the tags expander reload
     * only when GoalistDatabase.currentTime() is later than these stamps, and both start at 0.
     */
    private long tagsLoadedAt = 0, taskRefreshedAt = 0;
    /**
     * Maps each tag's container and name view to the tag's index in tags, so onCreateContextMenu
     * can find which tag was long-pressed.
     */
    private Map<View, Integer> viewPositions = new HashMap<>();
    private GoalistDatabase database;

    /**
     * Category loaded for categoryId; its color tints the task and the path shows its name.
     */
    public ElementStyle category;
    public List<TaskSnapshot> projects;
    private int projectId = -1;
    /**
     * Project shown in the path, loaded or created by refreshPath and read by updateProjectPath.
     */
    private TaskSnapshot project;
    private FlexibleDialog ttsDialog;
    private FlexibleDialog defineTaskDialog;
    private FlexibleDialog editNotesDialog;
    private FlexibleDialog editDurationDialog;
    /**
     * Optional intent action; "editNotes" makes onCreate scroll to the notes section and open the
     * notes dialog straight away.
     */
    public String action = "";
    /**
     * In quick-add mode only the define dialog is shown, without the card layout, and the activity
     * finishes once tasks are added or the dialog is cancelled.
     */
    private boolean quickAdd = false;
    public SparseArray<String> categoryNames;

    private ViewGroup decorView;

    private Task task;
    
    public int dayMinutesTheme;
    public boolean windowFocused;
    private ChecklistEntry goal;
    /**
     * Parent value loaded with getValueById; its color takes precedence over the category color in
     * applyTaskFields and onCreate.
     */
    private GoalProgress label;
    /**
     * backgroundHandler runs on the looper thread started in onCreate and is quit in onDestroy;
     * mainHandler is created on the UI thread in onCreate and posts view work there.
     */
    protected Handler backgroundHandler;
    protected Handler mainHandler;
    /**
     * Snapshot of task taken by ensureBackupTask before a dialog's changes; used to detect
     * changes, to restore on quit without saving, and cleared after a successful save.
     */
    private Task originalTask;
    private AudioRecorder voiceRecorder;
    /**
     * Play/record dialog whose filename field names the saved recording in onResult.
     */
    private FlexibleDialog recordDialog;
    protected Activity activity;

    /**
     * Writes task through database.updateTask and returns true only when AppUtils.checkResultOk
     * accepts the result array; callers update the visible text only on true. setReminder is
     * passed straight to updateTask.
     */
    private boolean saveTaskAndRefresh(final Context c, boolean setReminder) {
        String[] result = database.updateTask(task, setReminder);
        return AppUtils.checkResultOk(c, result);
    }

    /**
     * Builds the repetition dialog: an on/off button for the everyday flag, a last-done line, an
     * every-N number with an hours/days unit, flag and weekday checkboxes, an alarm time window
     * and a nag count. Each element is seeded from the task's current getters, and the negative
     * button both stores the values through applyEveryNSettings and hides the dialog, so closing
     * it keeps the edits.
     */
    private void showRepeatDialog() {
        if (task == null) {
            return;
        }
        dialog = new FlexibleDialog(context);
        dialog.putArgument("__FD_wider_landscape", "__FD_true");

        // The negative button is the close path wired here, and it persists every value before
        // hiding the dialog.
        dialog.setNegativeListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyEveryNSettings();

                FlexibleDialog.hideDialogWhenReady(dialog);
            }
        });

        dialog.addElement("button", "onoff");
        dialog.putString3("purpose", "onoff");
        // Text and style state follow the current flag: on with state 2 when everyday, off with
        // state 1 otherwise; the toggle below uses the same pairs.
        final int EVERYDAY_TEXT_RES = task.isEveryday() ? R.string.on : R.string.off; 
        final int EVERYDAY_STATE = task.isEveryday() ? 2 : 1;
        final int finalEverydayTextRes = EVERYDAY_TEXT_RES;
        final int finalEverydayState = EVERYDAY_STATE;
        // Button styling is applied in the start runnable because the dialog's views exist only
        // once it is shown.
        dialog.setOnStartRunnable(new Runnable() {
            @Override
            public void run() {
                dialog.setButtonStyleRes("onoff", finalEverydayTextRes, finalEverydayState);
            }
        });
        dialog.setText(AppUtils.getStringOrDefault(context, EVERYDAY_TEXT_RES, "onoff"));

        // The on/off button does not close the dialog. It only flips the everyday flag and
        // mirrors it in the choice and in everydaySwitch.
        dialog.setItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task == null || dialog == null) {
                    return;
                }
                if (task.isEveryday() == false) {
                    task.setEveryDayOn();
                    dialog.setButtonStyleRes("onoff", R.string.on, 2);
                    // everydaySwitch is updated on the main handler; when its state actually
                    // changes, setChecked fires onCheckedChanged, which stores the flag and saves
                    // the task.
                    AppUtils.postRunnable(context, mainHandler, new Runnable() {
                        public void run() {
                            if (everydaySwitch == null) {
                                return;
                            }
                            everydaySwitch.setChecked(true);
                        }
                    }, true, true);
                } else {
                    task.setEveryDayOff();
                    dialog.setButtonStyleRes("onoff", R.string.off, 1);
                    AppUtils.postRunnable(context, mainHandler, new Runnable() {
                        public void run() {
                            if (everydaySwitch == null) {
                                return;
                            }
                            everydaySwitch.setChecked(false);
                        }
                    }, true, true);
                }
            }
        });
        // Start of warning
        long now = System.currentTimeMillis();
        // The warning text stays empty unless a last-done time is found or the task is everyday.
        long nextTaskTime = 0;
        String warningText = "";

        // Show when the task was last done, if it has been done at all
        nextTaskTime = Ops.taskQueue.getNextTaskTime(Ops.taskQueue.indexOfTask(task.getId()));
        // The task's position in Ops.taskQueue gives its next task time; a value above 1,000,000
        // is shown as the elapsed time now minus that value, otherwise an everyday task gets the
        // not-done note with its formatted duration.
        if (nextTaskTime > 1000000L) {
            warningText = context.getString(R.string.last_done_ago, DateTimeUtils.formatDurationFlags(context, now-nextTaskTime, true, true, true, true, false, true, true, false, true, false, null, false)) + "\n";
        } else if (task.isEveryday()) {
            warningText = getString(R.string.env_not_done_over) + " " + task.getFormattedDuration(context, false, false) + "\n";
        }
        
        dialog.startRow();
        dialog.setElementType("text");
        dialog.setText(warningText);

        dialog.startRow();
        dialog.setElementType("text");
        dialog.setText(getString(R.string.evn_opt_start));

        dialog.startRow();
        dialog.setElementId("everyGroup");
        dialog.setElementType("group");
        dialog.putString3("orientation", "horizontal");

        // EX holds the every-N count, seeded from getExpiry and read back as an integer by
        // applyEveryNSettings.
        dialog.addElement("numberInput", "EX");
        dialog.setDialogId(100);
        dialog.endGroup("everyGroup");

        dialog.setInitialLongValue(task.getExpiry(appContext, false));

        dialog.startRow();
        dialog.endGroup("everyGroup");
        
        // EXU selects the unit; index 0 is hours and 1 is days, matching the order of the list
        // below, and the selected index is stored with setUnitMode.
        dialog.setElementId("EXU");
        dialog.setElementType("multiLineSpinner");
        dialog.setDialogId(101);
        String[] years = {getString(R.string.opt_every_hours), getString(R.string.opt_every_days)};
        dialog.setList(years);
        dialog.setInitialIntValue(task.getUnitMode(appContext, false));
        dialog.putInt("minHeight", R.dimen.action_button_min_height_medium);
        dialog.putBoolean("lowercase", true);

        //
        // Multi choice
        //
        dialog.setShowTotals(false);
        // Checkbox ids here are the keys applyEveryNSettings reads: 1 for count-time (priority
        // 101), 2 reminder active, 3 auto-snooze, 4 alarm, and 5 onward the weekdays.
        dialog.addElement("multichoiceDialog", "multichoice");
        dialog.putArgument("__FD_show_check_all", "__FD_false");
        dialog.setContext(context);
        dialog.addCheckbox("multichoice", getString(R.string.evn_opt_count_time), 1, task.getPriority(appContext, false) == 101);

        // Notification settings
        dialog.addPathElement("multichoice", context.getString(R.string.sett_cat_notifications), null, null, null, colorStyler);

        dialog.addCheckbox("multichoice", getString(R.string.ctx_enable_remind), 2, task.getActiveFlag(appContext, false));
        dialog.addDivider("multichoice");
        dialog.addCheckbox("multichoice", getString(R.string.evn_opt_always_sep), 3, task.getAutoSnoozeFlag(appContext, false));
        dialog.addDivider("multichoice");
        dialog.addCheckbox("multichoice", getString(R.string.env_opt_alarm_during), 4, task.getAlarmFlag(appContext, false));

        // Weekday boxes take ids 5 to 11 in the week order from getWeekDayOrder, each pre-checked
        // when the task already has that day.
        int[] dayNameIds = DateTimeUtils.getWeekDayOrder(context);
        int j = 5;
        for (int i : dayNameIds) {
            dialog.addCheckboxItem("multichoice", DateTimeUtils.getWeekdayName(i, false), j++, task.hasWeekDay(i), true);
        }

        // Time from/to settings
        dialog.startRow();
        // From/to row: the ALA and ALB time pickers are seeded with minutes from getAlarmAfter and
        // getAlarmBefore.
        dialog.setElementId("fromToGroup");
        dialog.setElementType("group");
        dialog.putString3("orientation", "horizontal");

        dialog.addElement("MULTICHOICE_SUB_IMG", "sub");

        dialog.endGroup("fromToGroup");
        dialog.addElement("text", "text");
        dialog.endGroup("fromToGroup");
        dialog.setText("  " + getString(R.string.env_opt_from_hour) + " ");

        dialog.addElement("time", "ALA");
        dialog.setInitialIntValue(task.getAlarmAfter(appContext, false));
        dialog.endGroup("fromToGroup");

        dialog.addElement("text", "text");
        dialog.endGroup("fromToGroup");
        dialog.setText(" " + getString(R.string.env_opt_to_hour) + " ");

        dialog.addElement("time", "ALB");
        dialog.setInitialIntValue(task.getAlarmBefore(appContext, false));
        dialog.endGroup("fromToGroup");

        // Nagger minutes
        dialog.addElement("numberInput", "NF");
        dialog.setDialogId(102);
        dialog.setText(getString(R.string.env_opt_nagger));
        dialog.setHintText(getString(R.string.off));

        // NF shows the off hint while empty; a count is filled in only when the task already has
        // one above 0.
        if (task.getNotifyCount(appContext, false) > 0) {
            dialog.setInitialIntValue(task.getNotifyCount(appContext, false));
        }

        // Shown under tag "everyn"; no positive handling exists for it, because the negative
        // button stores the values.
        dialog.show(getSupportFragmentManager(), "everyn");
    }

    /**
     * Fills the project path row only for value-linked tasks (taskType 1): header text, project
     * title and a click that opens the project card. It needs projectPathItem created by
     * refreshPath and project loaded; the row is hidden when the project's label is "-_".
     */
    private void updateProjectPath() {
        if (taskType != 1) {
            return;
        }
        final OnClickListener PROJECT_LIST_LISTENER = new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startProjectCard(context, destination, destinationId, projectId);
            }
        };

        LinearLayout pathItem = projectPathItem;
        if (pathItem == null) {
            return;
        }

        TextView pathHeaderTxt = (TextView) pathItem.findViewById(R.id.path_category);
        if (pathHeaderTxt == null) {
            return;
        }
        pathHeaderTxt.setText(R.string.path_project);
        TextView pathItemTxt = (TextView) projectPathItem.findViewById(R.id.path_text);
        if (pathItemTxt == null) {
            return;
        }
        pathItemTxt.setText(AppUtils.getProjectTitle(context, project));
        projectPathItem.findViewById(R.id.path_item_outer_ll).setOnClickListener(PROJECT_LIST_LISTENER);

        projectPathItem.setVisibility(project.getLabel().equals("-_") ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the tag rows on a new thread: clears the container, loads this task's tags from the
     * database, creates a row per tag plus a trailing new-tag button, and stamps tagsLoadedAt.
     * Does nothing when the tags module is unavailable.
     */
    private void populateTags() {
        AppUtils.logDebug("populateTagsList START");

        if (!Modules.isModuleAvailable(context, R.integer.mod_tags_id, 300)) {
            AppUtils.logDebug("Tags module is OFF");
            return;
        }

        // Runs in a background thread, views are added on the UI thread
        final Runnable POPULATE_TASK = new Runnable() {
            @Override
            public void run() {
                // Locks on the activity so two loads started close together run one after the
                // other instead of filling the container at the same time.
                synchronized (TaskCard.this) {
                // Clearing is posted to the UI thread, since views may only be changed there; when
                // the container was not looked up yet it is found instead.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tagsContainer != null) {
                            tagsContainer.removeAllViews();
                        } else {
                            tagsContainer = (LinearLayout) findViewById(R.id.tags_container);
                        }
                    }
                });
                // The database handle is reopened if it was closed since the last use.
                if (database == null || !database.isDatabaseOpen()) {
                    database = GoalistDatabase.getInstance(appContext);
                }
                //
                // Populate tags
                //
                if (database == null) {
                    return;
                }

                // Tags are queried by the "task" kind, this taskId and the task type.
                tags = database.getTagsFor("task", taskId, task.getTaskType());

                tagViews = new SparseArray<>();

                final int TAGS_COUNT = tags.size();
                AppUtils.logDebug("task has tags: " + tags.size());
                for (int i = 0; i < TAGS_COUNT; i++) {
                    ReminderItem tag = tags.get(i);

                    Map<String, View> tagViews = AppUtils.createTagItemViews(context, iconSet, colorStyler, tagsContainer,
                            tag.getItemName());
                    final LinearLayout tagLayout = (LinearLayout) tagViews.get("container");
                    // Both the container and the name view map to index i, so a long-press on
                    // either can be resolved against tags.
                    TaskCard.this.viewPositions.put(tagLayout, i);
                    TaskCard.this.tagViews.put(i, tagLayout);
                    TaskCard.this.viewPositions.put(tagViews.get("name"), i);

                    registerForContextMenu(tagLayout);
                    registerForContextMenu(tagViews.get("name"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tagsContainer != null) {
                                tagsContainer.addView(tagLayout);
                            }
                        }
                    });

                }

                // The new-tag entry is appended after all tag rows and opens TagList for this
                // task.
                final View newTagButton = AppUtils.getDialogLayout(context, getString(R.string.new_tag));
                newTagButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTagList();
                    }
                });
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tagsContainer != null) {
                            tagsContainer.addView(newTagButton);
                        }
                    }
                });

                // The stamp is taken after all rows are queued, so later checks compare against
                // the end of this load.
                tagsLoadedAt = System.currentTimeMillis();
                }
            }
        };
        new Thread(POPULATE_TASK).start();
    }

    /**
     * Reads every value of the repeat dialog back into task and saves it with updateTask without
     * reminder setup. Returns without changes when the task, the dialog or its checkbox states are
     * missing.
     */
    private void applyEveryNSettings() {
        if (task == null || dialog == null) {
            return;
        }
        HashMap<Integer, Boolean> choices = dialog.getMultichoiceStates("multichoice");
        if (choices == null) {
            return;
        }
        
        // Checkbox 1 maps to priority 101 when checked and 102 when not.
        task.setPriority(choices.get(1) ? 101 : 102);
        task.setActiveFlag(choices.get(2));
        task.setAutoSnoozeFlag(choices.get(3));
        task.setAlarmFlag(choices.get(4));

        StringBuilder days = new StringBuilder("");

        // Weekday boxes are read in the order they were added, ids 5 to 11, and each checked one
        // appends the day code from getWeekDayAt for index 0 to 6.
        int j = 5;
        for (int i = 0; i < 7; i++) {
            if (choices.get(j++)) {
                days.append(DateTimeUtils.getWeekDayAt(context, i));
            }
        }

        task.setWeekDays(days.toString());

        // A blank or non-numeric EX falls back to 1 after logging; an empty field therefore stores
        // an every-N of 1.
        int everyN = 1;
        try {
            everyN = Integer.valueOf(dialog.getTextValue("EX"));
        } catch (Exception e) {
            AppUtils.logException("e", "Error", e);
        }
        task.setExpiry(everyN);
        
        task.setUnitMode(dialog.getSelectedIndex("EXU"));

        // A blank or non-numeric NF stores 0, which turns nagging off.
        int nagger = 0;
        try {
            nagger = Integer.valueOf(dialog.getTextValue("NF"));
        } catch (Exception e) {
            AppUtils.logException("e", "Error", e);
        }
        task.setNotifyCount(nagger);

        // Times are stored as minutes after midnight: 07:45 becomes 7 × 60 + 45 = 465.
        Calendar aft = dialog.getDateTime("ALA");
        int h = aft.get(Calendar.HOUR_OF_DAY);
        int min = aft.get(Calendar.MINUTE);
        task.setAlarmAfter(h * 60 + min);

        aft = dialog.getDateTime("ALB");
        h = aft.get(Calendar.HOUR_OF_DAY);
        min = aft.get(Calendar.MINUTE);
        int minutes = h * 60 + min;

        // Convert 00:00 to 1440
        minutes = (minutes == 0) ? 1440 : minutes;
        // So an end time of 00:00 means the end of the day, while 23:30 stays 1410.
        task.setAlarmBefore(minutes);

        database.updateTask(task, false);
    }

    /**
     * Stores the sound path (null resets it), saves the task and shows the resolved display name
     * in soundText.
     */
    private void setSoundPath(String path) {
        task.setSoundPath(path);
        database.updateTask(task, false);
        soundText.setText(AppUtils.resolveSoundName(context, task.getSoundPath(false)));
    }

    /**
     * Opens TagList with the task id and type; tags chosen there appear when populateTags runs
     * again, for example from onStart.
     */
    public void openTagList() {
        Intent i = new Intent(this, TagList.class);
        i.putExtra("taskId", taskId);
        i.putExtra("taskType", task.getTaskType());
        startActivity(i);
    }

    /**
     * Copies the activity's parent, category, project and type fields onto the given task before
     * it is stored; used for the edited task and for each task created by the one-per-line split.
     */
    private void applyTaskFields(Task task) {
        task.setValueId(parentValueId);

        /*
            Reload the category if we have a category ID and the category object is empty
            or belongs to another ID
        */
        if ((taskType != 1) && (this.categoryId > -1) && !(this.category != null && this.category.getWidth() == this.categoryId)) { 
            this.category = database.getCategoryById(this.categoryId);
        }

        // Category color is applied first for non-value tasks, then a loaded parent value's color
        // replaces it.
        if (taskType != 1 && category != null) {
            task.setColor(category.getColor());
        }

        String color = label != null ? label.getColor() : null;
        if (color != null) {
            task.setColor(color);
        }
        task.setGoalId(parentGoalId);
        task.setProjectId(projectId);
        task.setCategoryId(categoryId);
        task.setTaskType(taskType);

        // taskType 0 tasks always get position 1.
        if (taskType == 0) {
            task.setPosition(1);
        }

        // A new task takes its duration from the define dialog's seekbar as both the clamped
        // duration and the minimum duration.
        if (!editing) {
            int duration = defineTaskDialog.getDurationMinutes("duration");
            task.setDurationClamped(context, duration);
            task.setMinDuration(context, duration);
        }
        // Failsafe check
        if (task.getCategoryId() == -1 && task.getValueId() == -1) {
            AppUtils.logError(context, "e", "Category Valuable, but ValueId missing", null);
            finish();
        }

    }
    
    /**
     * Opens the duration dialog with no error text.
     */
    public void openDurationDialog() {
        showDurationDialog(null);
    }

    /**
     * Shows a duration seekbar bounded by the app's minimum task duration and minutesPerDay,
     * starting at the task's duration, or 30 minutes without a task. The OK result arrives in
     * onPositive under tag "editDuration".
     */
    public void showDurationDialog(String errorText) {
        editDurationDialog = new FlexibleDialog(context);
        editDurationDialog.putArgument("title", getString(R.string.edit_task_default_duration_dialog_title));

        editDurationDialog.addElement("SPACER_MINI", "spacer");
        editDurationDialog.putInt("height", 20);

        editDurationDialog.addElement("seekbarDuration", "duration");
        editDurationDialog.setMin(AppUtils.getTaskMinDuration(context));
        editDurationDialog.setMax(AppUtils.minutesPerDay);

        if (task != null) {
            editDurationDialog.setInitialIntValue(task.getDuration());
        } else {
            editDurationDialog.setInitialIntValue(30);
        }

        editDurationDialog.show(getSupportFragmentManager(), "editDuration");
    }

    /**
     * Shows a text input under element id "notes", pre-filled with the task notes; OK and cancel
     * arrive in onPositive and onNegative with tag "editNotes".
     */
    public void showNotesDialog() {
        editNotesDialog = new FlexibleDialog(context);
        editNotesDialog.putArgument("title", getString(R.string.edit_notes_dialog_title));
        editNotesDialog.startRow();
        editNotesDialog.setElementId("notes");
        editNotesDialog.setDialogId(102);
        editNotesDialog.setElementType("textInput");
        editNotesDialog.setHintText(getString(R.string.edit_notes_dialog_hint));

        if (task != null && task.getNotes() != null) {
            editNotesDialog.setInitialValue(task.getNotes());
        }

        editNotesDialog.show(getSupportFragmentManager(), "editNotes");
    }

    /**
     * Asks for confirmation with tag "deleteTask"; on the remove answer onResult archives the task
     * with database.archiveTask and finishes.
     */
    public void confirmDeleteTask() {
        DialogFactory.createDialog(context, task.getName(), getString(R.string.sure_to_remove_it), 
                getString(android.R.string.cancel), getString(R.string.remove), "deleteTask");
    }

    /**
     * Takes the backup only once: while originalTask is set, later calls keep the earliest
     * snapshot, so every change made before the next save or quit compares against the same
     * baseline.
     */
    public void ensureBackupTask() {
        if (originalTask != null) {
            return;
        }
        originalTask = new Task();
        originalTask.copyFrom(appContext, task);
    }
    
    /**
     * Returns true if some of the settings would have changed.
     * @param doChanges If true then update Task else only return difference result.
     */
    public boolean applyDefineTaskChanges(boolean doChanges) {
        // The cancel path and onSaveInstanceState pass false to ask whether anything would change.
        // The OK path passes true. Requires defineTaskDialog to be built.
        if (originalTask == null) {
            // The backup is taken here when a caller has not done so, so the comparisons below
            // always have a baseline.
            ensureBackupTask();
        }
        
        
        // A task without a name compares as empty, so any typed name counts as a change for a new
        // task.
        String originalName = originalTask.getName() != null ? originalTask.getName() : "";
        String name = defineTaskDialog.getTrimmedText("taskName"); 
                
            
        boolean modified = false;
        if (!name.equals(originalName)) {
            if (doChanges) {
                task.setName(name);
            }
            modified = true;
        }
        // When editing, the define dialog has no category, one-per-line or duration parts, so only
        // the name is compared.
        if (editing) {
            return modified;
        }

        if (catSelect != null) {
            int changedCatId = catSelect.getCategoryId();
            // A category pick that differs from the backup makes a plain task: category id 2 gives
            // taskType 2, any other id taskType 0, and the value, goal and project links are
            // cleared. For example switching from category 5 to 2 stores taskType 2 with all three
            // parent ids at -1.
            if ((changedCatId > -1) && (changedCatId != originalTask.getCategoryId())) {
                // Plain fixed budget task
                if (doChanges && (changedCatId == 2)) {
                    task.setTaskType(2);
                    this.taskType = 2;
                } else if (doChanges) {
                    task.setTaskType(0);
                    this.taskType = 0;
                }

                if (doChanges) {
                    this.categoryId = changedCatId;
                    task.setCategoryId(changedCatId);
                    task.setValueId(-1);
                    task.setGoalId(-1);
                    task.setProjectId(-1);
                }
                modified = true;
            } else if (changedCatId == -1) {

                int changedParentValueId = catSelect.getValueId();
                int changedParentGoalId = catSelect.getGoalId(changedParentValueId);
                int changedParentProjectId = catSelect.getProjectId(changedParentGoalId);

                // Treated as unchanged when category, value and goal match the backup and either
                // the project also matches or any of the three picked ids is -1; value 3, goal 7
                // and project -1 against a backup with value 3 and goal 7 counts as no change.
                if ((changedCatId == originalTask.getCategoryId())
                    && (changedParentValueId == originalTask.getValueId())
                    && (changedParentGoalId == originalTask.getGoalId())
                    && (((changedParentProjectId == originalTask.getParentProjectId())
                       || (changedParentValueId == -1)
                       || (changedParentGoalId == -1)
                       || (changedParentProjectId == -1)))) {
                    // No change
                } else {
                    // Applying a value chain turns the task into taskType 1 and reloads label, so
                    // applyTaskFields later takes its color.
                    if (doChanges) {
                        this.categoryId = changedCatId;
                        task.setCategoryId(changedCatId);

                        this.taskType = 1;
                        task.setTaskType(1);
        
                        this.parentValueId = changedParentValueId;
                        task.setValueId(changedParentValueId);
                        this.label = database.getValueById(changedParentValueId);
        
                        this.parentGoalId = changedParentGoalId;
                        task.setGoalId(changedParentGoalId);

                        this.projectId = changedParentProjectId;
                        task.setProjectId(changedParentProjectId);

                        if (projects == null) {
                            this.projects = database.getUnarchivedTasks(this.parentGoalId);
                        }
                        
                    }
                    modified = true;
                }
            }

            // One-per-line applies only to a new task with a non-blank name on the OK path, with
            // checkbox 1 of "onePerLine" checked.
            HashMap<Integer, Boolean> choices = defineTaskDialog.getMultichoiceStates("onePerLine");
            if ((choices != null)
                    && (choices.size() > 0)
                    && ( choices.get(1) != null )
                    && (choices.get(1).booleanValue())
                    && (!AppUtils.isBlank(name))
                    && (!editing)
                    && (doChanges)) {
                // Task is new and user wants to add one task per line
                String[] multi = name.split("\\n");
                Task t = null;
                int taskCount = 0;
                // Non-blank lines are counted first; if every line is blank nothing is created and
                // the current modified value is returned.
                if (multi != null) {
                    for (String s : multi) {
                        if (!AppUtils.isBlank(s)) {
                            taskCount++;
                        }
                    }
                }
                if (taskCount == 0) {
                    AppUtils.logWithTag("e", "count==" + taskCount);
                    return modified;                
                }
                List<Task> taskObjects = new ArrayList<Task>();
                // Each non-blank line becomes a copy of task with the activity fields applied and
                // the line as its name; only tasks whose addTask result starts with "OK" get their
                // id from result[1] and are collected. "Buy milk\n\nCall bank" adds two tasks.
                for (String s : multi) {
                    if (AppUtils.isBlank(s)) {
                        continue;
                    }
                    t = new Task(); 
                    t.copyFrom(context, this.task);
                    applyTaskFields(t);
                    t.setName(s);

    
                    String[] result = database.addTask(t);
                    if (result[0].equals("OK")) {
                        int tid = Integer.valueOf(result[1]);
                        AppUtils.sendAnalyticsEvent(context, "Editing elements", "Task created", "Task created MULTI (" + categoryId + ")");
                        t.setId(tid);
                        taskObjects.add(t);
                    }
                }
    
                // In quick-add mode the created tasks go to buildStatsMap with the destination and
                // the intent's position extra, -1 when absent.
                if (quickAdd && taskObjects.size() > 0) {
                    AppUtils.buildStatsMap(context, database, dayMinutes, taskObjects, 
                            destination, destinationId, extras == null ? -1 : extras.getInt("position", -1), null, true, true);
                }
                finish();
                // The tasks are already added
                modified = false;
            } else {
                AppUtils.logWithTag("e", String.format("NOOOT choices=%s, choices(1)=%s, editingEx=%s, name=%s", choices,
                        choices == null ? "null" : choices.get(1), editing, name));
            }
        }
        return modified;
    }

    /**
     * Returns true if the notes have changed; the task gets the new notes.
     */
    public boolean applyNotesChange() {
        // Reads the trimmed text of the "notes" element from the notes dialog.
        String note = editNotesDialog.getTrimmedText("notes");

        // The comparison uses the backup's notes, so ensureBackupTask must run first, which
        // onPositive and onNegative do; a null backup note counts as empty, so an empty input on a
        // task without notes is no change.
        String originalNote = originalTask.getNotes() != null ? originalTask.getNotes() : "";

        if (!note.equals(originalNote)) {
            task.setNotes(note);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the notes expander header at the top of its container and makes the notes text open the
     * plain notes dialog through onClick. A header click instead builds a NoteMgr for the task,
     * loads the notes linked to its id and shows NoteMgr's dialog, whose results come back through
     * onResult.
     */
    public void setupNotesSection() {
        notesOuterContainer = (LinearLayout) findViewById(R.id.notes_outer_container);
        notesText = (TextView) findViewById(R.id.notes);
        notesText.setOnClickListener(this);

        LinearLayout expander = AppUtils.createExpanderLayout(context, iconSet,
                getString(R.string.notes), false, 10, true);
        notesOuterContainer.addView(expander, 0);
        
        OnClickListener onNotesListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                noteManager = new NoteMgr(context, backgroundHandler, mainHandler, outerContainer);
                noteManager.createNoteForTask(task);
                if (task != null) {
                    noteManager.setNotes(database.getNotesByIds(database.getNoteIdsForTask(task.getId()), null));
                }
                noteManager.showNotesDialog(false, null, false);
            }
        };
        AppUtils.findExpanderInnerView(expander).setOnClickListener(onNotesListener);

    }

    /**
     * Inserts the path expander header at index 0 and shows or hides pathContainer by
     * pathExpanded; a header click flips the flag and refreshGoalView updates the container and
     * the arrow icon. The rows themselves are added by refreshPath.
     */
    public void setupPathSection() {
        pathOuterContainer = (LinearLayout) findViewById(R.id.path_outer_container);
        pathContainer = (LinearLayout) findViewById(R.id.path_container);

        LinearLayout expander = AppUtils.createExpanderLayout(context, iconSet,
                getString(R.string.path_header_text), pathExpanded, 11, false);
        pathOuterContainer.addView(expander, 0);

        pathContainer.setVisibility(pathExpanded ? View.VISIBLE : View.GONE);

        final ImageView arrow = AppUtils.findExpanderUpDownIcon(expander); 

        OnClickListener onPathListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                pathExpanded = !pathExpanded;
                AppUtils.refreshGoalView(context, iconSet, pathExpanded, pathContainer, arrow);
            }
        };
        AppUtils.findExpanderInnerView(expander).setOnClickListener(onPathListener);
    }

    /**
     * Same expander pattern as setupPathSection for the settings container, driven by
     * settingsExpanded, which is true on a first start.
     */
    public void setupSettingsSection() {
        settingsContainer = (LinearLayout) findViewById(R.id.settings_container);
        settingsOuterContainer = (LinearLayout) findViewById(R.id.settings_outer_container);
        
        LinearLayout expander = AppUtils.createExpanderLayout(context, iconSet,
                getString(R.string.nav_settings), settingsExpanded, 10, false);
        settingsOuterContainer.addView(expander, 0);
        
        settingsContainer.setVisibility(settingsExpanded ? View.VISIBLE : View.GONE);

        final ImageView arrow = AppUtils.findExpanderUpDownIcon(expander); 

        OnClickListener onSettingsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsExpanded = !settingsExpanded;
                AppUtils.refreshGoalView(context, iconSet, settingsExpanded, settingsContainer, arrow);
            }
        };
        AppUtils.findExpanderInnerView(expander).setOnClickListener(onSettingsListener);

    }
    
    /**
     * Same expander pattern for tags, skipped when the tags module is unavailable; expanding can
     * also reload the tags and scrolls the section to the top.
     */
    public void setupTagsSection() {
        if (!Modules.isModuleAvailable(context, R.integer.mod_tags_id, 300)) {
            return;
        }
        tagsContainer = (LinearLayout) findViewById(R.id.tags_container);

        tagsOuterContainer = (LinearLayout) findViewById(R.id.tags_outer_container);

        LinearLayout expander = AppUtils.createExpanderLayout(context, iconSet,
                getString(R.string.tags_header_text), tagsExpanded, 10, true);
        tagsOuterContainer.addView(expander, 0);
        
        tagsContainer.setVisibility(tagsExpanded ? View.VISIBLE : View.GONE);

        final ImageView arrow = AppUtils.findExpanderUpDownIcon(expander); 

        OnClickListener onTagsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                tagsExpanded = !tagsExpanded;
                AppUtils.refreshGoalView(context, iconSet, tagsExpanded, tagsContainer, arrow);
                // Tags reload only on opening, with a task present, and when
                // GoalistDatabase.currentTime() is later than the last load.
                if (tagsExpanded && task != null && GoalistDatabase.currentTime() > tagsLoadedAt) {
                    populateTags();
                }
                
                if (tagsExpanded) {
                    AppUtils.scrollToViewTop(scrollView, tagsOuterContainer, mainHandler);
                }
            }
        };
        AppUtils.findExpanderInnerView(expander).setOnClickListener(onTagsListener);
    }
    
    /**
     * Tapping the header name reopens the define dialog.
     */
    public void onTaskNameClick() {
        showDefineTask();
    }

    /**
     * Builds the history calendar for this task starting from today's key; its result tag
     * "taskHistory" makes onResult open the main screen with the chosen data.
     */
    public void showHistoryCalendar() {
        if (task == null) {
            return;
        }
        FlexibleDialog historyDialog = DialogFactory.createHistoryCalendarDialog(context, iconSet, backgroundHandler, mainHandler, 
            this.task.getId(), DateTimeUtils.getTodayKey(appContext));

        historyDialog.show(getSupportFragmentManager(), "taskHistory");
    }

    /**
     * Its menu entry exists only when Main.debugDump is set; it uses the same factory call and tag
     * as showHistoryCalendar.
     */
    public void showHistoryGraph() {
        if (task == null) {
            return;
        }
        FlexibleDialog historyDialog = DialogFactory.createHistoryCalendarDialog(context, iconSet, backgroundHandler, mainHandler, 
                this.task.getId(), DateTimeUtils.getTodayKey(appContext));
        historyDialog.show(getSupportFragmentManager(), "taskHistory");
    }
    
    /**
     * Creates the CatSelect picker on the background handler and opens its "moveTask" dialog,
     * restoring a saved selection from savedBundle when given. The chosen target is applied in
     * onPositive under the "moveTask" tag.
     */
    public void showMoveDialog(final Bundle savedBundle, final String dialogTag) {
        if (task == null) {
            return;
        }
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                catSelect = new CatSelect(TaskCard.this.context, TaskCard.this.database, TaskCard.this.task, 
                        null, backgroundHandler, mainHandler);
                catSelect.setMessage(getString(R.string.move_to));
                catSelect.createDialog("moveTask", savedBundle, dialogTag);
            }
        }, false, true);
    }

    /**
     * Receives choices from list and confirm dialogs by tag; speech is silenced and NoteMgr sees
     * each result first. Branches cover the quit confirmation, the notes re-show, deletion, tag
     * removal, history, audio saving and the sound source menu.
     */
    @Override
    public void onResult(String tag, String action, Object data) {
        AppUtils.logDebug(String.format("tag=%s, act=%s, data=%s", tag, action, data));

        Ops.silenceSpeech(context);

        if (noteManager != null) {
            noteManager.onResult(tag, action, data);
        }
        // Confirm dialog from onNegative: cancel reopens the define dialog, and quit without
        // saving restores task from the backup and, for a new task, closes the card.
        if (tag.equals("quitdefineTask")) {
            if (data.equals(getString(android.R.string.cancel))) {
                defineTaskDialog.show(getSupportFragmentManager(), "defineTask");
            }
            if (data.equals(getString(R.string.quit_without_saving))) {
                if (task != null && originalTask != null) {
                    task.copyFrom(appContext, originalTask);
                    originalTask = null;

                    if (!editing) {
                        finish();
                    }
                }
            }
        } else if (tag.equals("quiteditNotes") && data.equals(getString(android.R.string.cancel))) {
            // Cancel on the notes quit confirm reopens the notes dialog with its last content.
            editNotesDialog.show(getSupportFragmentManager(), "editNotes");
        } else if (tag.equals("deleteTask") && task != null) {
            if (data.equals(getString(R.string.remove))) {
                database.archiveTask(task);
                finish();
            }
        } else if (tag.equals("contextMenuTag")) {
            // Remove on the tag context menu calls AppUtils.addTimeSlot with the tag and the
            // task's parent ids, then clears selectedTag and reloads the tag rows.
            if (selectedTag != null) {
                if (data.equals(getString(R.string.remove))) {
                    AppUtils.addTimeSlot(database, selectedTag, parentValueId, parentGoalId, projectId, taskId, task.getTaskType());
                    selectedTag = null;
                    populateTags();
                }
            }
        }
        if (tag.equals("taskHistory")) {
            AppUtils.openMainScreen(context, (String) data);
            
        }
        // Any answer in the play/record dialog stops the recorder first.
        if (voiceRecorder != null && tag.equals("PLAY_RECORD")) {
            voiceRecorder.stop();
        }
        // Saving happens on save in the play/record dialog or on overwrite in the confirm dialog.
        if (voiceRecorder != null && (
                (tag.equals("PLAY_RECORD") && data.equals(getString(R.string.save)))
                || (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && data.equals(getString(R.string.overwrite)))
                )) {
            voiceRecorder.stop();
            String recordedPath = voiceRecorder.getRecordedFilePath();
            // Nothing is saved when the recorder has no recorded file path.
            if (AppUtils.isBlank(recordedPath)) {
                return;
            }
            File recordedFile = new File(recordedPath);
            String filename = null;
            if (recordDialog != null) {
                filename = recordDialog.getTrimmedText("filename");
            }

            // Support for accidental full filename input
            if ((!filename.endsWith(".3gp")) && (!filename.endsWith(".m4a"))) {
                // For example "walk" becomes "walk" plus the extension from getFileExtension,
                // while "walk.m4a" is kept as typed.
                filename = filename + AudioRecorder.getFileExtension(context);
            }

            AppUtils.logDebug("Notif: recordedPath=" + recordedPath + ", saveFileName=" + filename);

            // The recorder resolves the bare filename to a full output path.
            String outputFilePath = voiceRecorder.resolvePath(filename);
            File outputFile = new File(outputFilePath);

            // An existing target asks first with the AUDIO_SAVE_CONFIRM_OVERWRITE tag; the
            // overwrite answer re-enters this branch and then renames the recording over the old
            // file.
            if (outputFile.exists() && !data.equals(getString(R.string.overwrite))) {
                DialogFactory.createDialog(context, getString(R.string.warning), getString(R.string.file_exists_overwrite), null, getString(R.string.overwrite),
                        ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name());
            } else {
                recordedFile.renameTo(outputFile);
                setSoundPath(outputFilePath);
            }
        }
        // Sound source menu, or cancel in the overwrite confirm, which reopens the recording
        // dialog.
        if (tag.equals("CHOOSE_SOUND_DIALOG") || (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && data.equals(getString(android.R.string.cancel)))) {
            String currentSoundPathUnknown = task.getSoundPath(false);
             
            if (data.equals(getString(R.string.record_own)) || tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name())) {

                String filename;
                String fromTempPath;
                if (tag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && recordDialog != null && voiceRecorder != null) {
                    // User cancelled the overwrite confirm: re-use the recorder instance that already has the source file
                    filename = recordDialog.getTrimmedText("filename");

                    fromTempPath = voiceRecorder.getRecordedFilePath();
                } else {
                    // This is completely new recording
                    voiceRecorder = new AudioRecorder(context);

                    // A new recording reuses the current file name when the current sound is a
                    // stored recording, otherwise a sanitized name built from the task name.
                    if (!AppUtils.isBlank(currentSoundPathUnknown) && AudioRecorder.isPathInStorage(context, currentSoundPathUnknown)) {
                        filename = FileUtils.getFileName(currentSoundPathUnknown);
                    } else {
                        filename = AppUtils.sanitizeText(String.format(getString(R.string.task_sound_filename), task.getName()));
                    }

                    fromTempPath = voiceRecorder.getTempRecordingPath();
                }

                // The current sound is reduced to its URI path before it is passed to
                // createPlayRecordDialog with the temporary path and filename.
                Uri soundUri = null;
                if (!AppUtils.isBlank(task.getSoundPath(false))) {
                    soundUri = Uri.parse(task.getSoundPath(false));
                }
                String soundPath = soundUri != null ? soundUri.getPath() : null;
                AppUtils.logWithTag("e", "mEditedTask.getSound=" + soundPath);

                recordDialog = voiceRecorder.createPlayRecordDialog(context, "PLAY_RECORD", soundPath, fromTempPath, filename);
            } else if (data.equals(getString(R.string.from_sd))) {
                String currentPath = task.getSoundPath(false);

                // The file chooser opens in the current file's folder when it lies under external
                // storage, else in the recorder's directory.
                if (currentPath != null && currentPath.startsWith(AppUtils.externalStoragePath)) {
                    AppUtils.openFileChooser(context, 1001, FileUtils.getParentPath(currentPath), currentPath);
                } else {
                    AppUtils.openFileChooser(context, 1001, AudioRecorder.getDirectoryOf(context), null);
                }
            } else if (data.equals(getString(R.string.system_ring))) {
                // The three system pickers differ only in the ringtone type, each starting from
                // the current sound.
                AppUtils.pickRingtone(context, currentSoundPathUnknown, RingtoneManager.TYPE_RINGTONE);
            } else if (data.equals(getString(R.string.system_notif))) {
                AppUtils.pickRingtone(context, currentSoundPathUnknown, RingtoneManager.TYPE_NOTIFICATION);
            } else if (data.equals(getString(R.string.system_alarm))) {
                AppUtils.pickRingtone(context, currentSoundPathUnknown, RingtoneManager.TYPE_ALARM);
            } else if (data.equals(getString(R.string.reset_to_default))) {
                setSoundPath(null);
            } else if (data.equals(getString(R.string.tts_text))) {
                // The TTS dialog starts from the current sound path and the task name; its OK
                // arrives in onPositive.
                String currentSoundPath = task.getSoundPath(false);
                ttsDialog = AppUtils.createTtsDialog(context, iconSet, currentSoundPath, task.getName());
            }
        }
        // When NoteMgr reports unsaved changes, its main task's title, goal and notes are copied
        // into task; they are not written to the database in this branch.
        if (noteManager != null && tag.equals(noteManager.getUiKey())) {
            if (noteManager.hasUnsavedChanges()) {
                task.setTitle(noteManager.getMainTask().getTitle());
                task.setGoalId(noteManager.getMainTask().getGoalId());
                task.setNotes(noteManager.getMainTask().getNotes());
            }
        }
    }

    /**
     * Handles OK on the TTS, define, notes, duration and move dialogs by tag; ensureBackupTask
     * runs first so the change checks compare with the state before this dialog.
     */
    @Override
    public void onPositive(DialogFragment dialog) {
        ensureBackupTask();

        // The TTS dialog's tag is the tts_text string; the built sound string is stored and shown
        // through setSoundPath.
        if (dialog.getTag().equals(getString(R.string.tts_text))) {
            String ttsText = AppUtils.buildTtsSoundString(context, ttsDialog);
            if (!AppUtils.equalsNullable(ttsText, task.getSoundPath(false))) {
                task.setSoundPath(ttsText);
                database.updateTask(task, false);
            }
            setSoundPath(ttsText);
        } else if (dialog.getTag().equals("defineTask")) {
            final String TASK_EXISTS = getString(R.string.task_exists);
            
            // Applies name and category edits; false means nothing changed or the one-per-line
            // split already created the tasks and finished.
            boolean modified = applyDefineTaskChanges(true);

            if (!modified) {
                if (!editing) {
                    finish();
                }
                return;
            }
            // Parent and category fields are then copied from the activity fields that
            // applyDefineTaskChanges may have updated.
            applyTaskFields(task);
            
            // An empty name reopens the dialog with an error instead of saving.
            if (task.getName() == null || task.getName().equals("")) {
                showDefineTaskDialog(getString(R.string.name_cannot_be_empty), null);
                return;
            }

            String[] result = null;
            String logTag = "Editing elements";
            String logText = "Task created"; 
            String event = "";
            // Editing updates the stored task with reminder setup and refreshes the project row; a
            // new task is added instead.
            if (editing) {
                result = database.updateTask(task, true);
                event = "Task edited (" + categoryId + ")";
                logText = "Task edited";
                updateProjectPath();
            } else {
                result = database.addTask(task);
                event = "Task created (" + categoryId + ")";
            }
            AppUtils.sendAnalyticsEvent(context, logTag, logText, event);

            // result[0] is the status and result[1] the id; the task-exists status reopens the
            // define dialog with that text, and other non-OK statuses show an error dialog.
            String res = result[0];
            int taskId = Integer.valueOf(result[1]);
            String errorTitle = getString(R.string.error);

            if (res.equals(TASK_EXISTS)) {
                showDefineTaskDialog(TASK_EXISTS, null);
            } else if (!res.equals("OK")) {
                DialogFactory.showOkDialog(context, errorTitle, res, null);
            } else if (res.equals("OK") && taskId > -1) {
                // After a successful save the backup is dropped; a new task keeps its id in the
                // field, the task and the intent extras, so a recreated activity loads it.
                originalTask = null;
                if (!editing) {
                    this.taskId = taskId;
                    getIntent().putExtra("taskId", taskId);
                    task.setId(taskId);
                }
                // Quick add passes the task on to buildStatsMap and finishes unless the operation
                // is split.
                if (quickAdd && !editing) {
                    List<Task> objects = new ArrayList<Task>();
                    objects.add(task);
                    
                    boolean split = AppUtils.getOperation(extras).equals("split");

                    AppUtils.buildStatsMap(context, database, dayMinutes, objects, destination, destinationId, extras == null ? -1 : extras.getInt("position", -1), 
                            null, true, true);

                    if (!split) {
                        finish();
                    }
                } else {
                    // Otherwise the card stays open in editing mode with the new name in the
                    // header.
                    if (!editing) {
                        // The task exists from now on
                        editing = true;
                    }
                    taskNameText.setText(task.getName());
                }
            }
        } else {
            // Not define dialog
            if ("editNotes".equals(dialog.getTag())) {
                if (applyNotesChange()) {
                    if (saveTaskAndRefresh(context, false)) {
                        // Empty notes show the nothing_yet placeholder; other notes are shown and
                        // scrolled into view.
                        if (task.getNotes().equals("")) {
                            notesText.setText(getString(R.string.nothing_yet));
                        } else {
                            notesText.setText(task.getNotes());
                            AppUtils.scrollToViewTop(scrollView, notesOuterContainer, mainHandler);
                        }
                    }
                }
            } else if ("editDuration".equals(dialog.getTag())) {
                    int minutes = editDurationDialog.getDurationMinutes("duration");
                   
                    // Durations below the minimum reopen the dialog; accepted values are set with
                    // clamping, saved and then shown.
                    if (minutes >= AppUtils.getTaskMinDuration(context)) {
                        task.setDurationClamped(context, minutes);

                        if (saveTaskAndRefresh(context, false)) {
                            durationText.setText(DateTimeUtils.formatMinutes(context, minutes));
                        }
                    } else {
                        showDurationDialog(String.format(getString(R.string.minimum_task_duration_is_x_min), AppUtils.getTaskMinDuration(context)));
                    }
            } else if ("moveTask".equals(dialog.getTag())) {
                if (task == null) {
                    return;
                }

                // oldTask keeps the project before the move for the comparison below.
                Task oldTask = new Task();
                oldTask.copyFrom(appContext, task);

                String color = null;
                this.categoryId = catSelect.getCategoryId();
                // A picked category is passed to moveTaskToAnotherProject and its color is taken.
                if (this.categoryId > -1) {
                    database.moveTaskToAnotherProject(task, this.categoryId);
                    this.category = database.getCategoryById(this.categoryId);
                    color = category.getColor();
                } else {
                    // Otherwise the value, goal and project chain must all be positive; any level
                    // at 0 or below ends the move without a path refresh.
                    this.parentValueId = catSelect.getValueId();
                    if (this.parentValueId <= 0) {
                        return;
                    }
                    this.label = database.getValueById(parentValueId);
                    this.parentGoalId = catSelect.getGoalId(this.parentValueId);
                    this.goal = database.getGoalById(this.parentGoalId);
                    if (this.parentGoalId <= 0) {
                        return;
                    }

                    this.projectId = catSelect.getProjectId(this.parentGoalId);
                    this.project = database.getProjectById(this.projectId);
                    if (this.projectId <= 0) {
                        return;
                    }

                    // The project move is written only when the project differs from the current
                    // one.
                    if (this.projectId != oldTask.getParentProjectId()) {
                        database.moveTaskToProject(task, projectId);
                    }
                    color = label.getColor();
                }
                // refreshPath reloads the task and rebuilds the path rows, then the color strip
                // takes the new color.
                refreshPath();

                if (!AppUtils.isBlank(color)) {
                    colorStyler.applyColor(this.findViewById(R.id.task_color_code), color, "deselected");
                }
                return;
            } else {
                return;
            }
            
            // Reached only by the notes and duration branches; the move branch and unknown tags
            // return before it.
            originalTask = null;
        }
    }

    /**
     * Handles cancel on dialogs. The learn-more dialog and quick-add mode return at once;
     * otherwise the define and notes dialogs are checked for unsaved edits, and a confirm dialog
     * tagged "quit" plus the dialog tag is shown when there are any.
     */
    @Override
    public void onNegative(DialogFragment dialog) {
        String tag = dialog.getTag();
        AppUtils.logDebug("onFlexibleDialogCancel START dialog tag=" + tag);

        if (tag.equals("learnMore")) {
            Categories.onLearnMoreDismissed(context);
            return;
        } else if (quickAdd) {
            dialog.dismiss();
            finish();
            return;
        }

        final String QUIT_MODIFIED_DIALOG_MSG = getString(R.string.exit_without_saving_confirm_dialog_msg);
        
        ensureBackupTask();

        // Check for changes
        boolean modified = false;

        if (tag.equals("defineTask")) {
            // Passing false only measures; the task is not changed.
            modified = applyDefineTaskChanges(false);
        }
        // applyNotesChange writes the dialog's text into task, so the previous notes are put back
        // after the check.
        if (tag.equals("editNotes")) {
            String previousNotes = task.getNotes();
            modified = applyNotesChange();
            task.setNotes(previousNotes);
        }
        if (!modified) {
            AppUtils.logDebug("No changes, returning");

            // A new task whose define dialog is cancelled with nothing entered closes the card.
            if (tag.equals("defineTask") && !editing) {
                finish();
            }

            return;
        }

        // Tag "defineTask" gives "quitdefineTask", which onResult handles.
        DialogFactory.createDialog(context, null, QUIT_MODIFIED_DIALOG_MSG, getString(android.R.string.cancel), getString(R.string.quit_without_saving),
                "quit" + tag);
    }


    /**
     * Handles results from the ringtone picker, file selection, the linked-log picker and the TTS
     * data check by request code, after making sure the database is open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (database == null || !database.isDatabaseOpen()) {
            database = GoalistDatabase.getInstance(appContext);
        }

        AppUtils.logDebug("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);

        if (requestCode == 10001) {
            // 10001 carries a ringtone pick; an "ok" result with a different path is set as the
            // task sound.
            String[] result = AppUtils.parseRingtoneResult(requestCode, resultCode, data);
            if (result[0].equals("ok") && result[1] != task.getSoundPath(false)) {
                setSoundPath(result[1]);
            }

            // Without vote power, the sounds learn-more notice is shown when the app has day items
            // and its last showing is older than the window, and the showing time is saved.
            if (!Modules.hasVotePower(context)) {
                long lastShown = AppUtils.getLongPref(context, PrefKey.MKTNG_TC_SOUND_SHOWN.name());
                long now = System.currentTimeMillis();
                if (Ops.hasDayItems(context)) {
                    // Show the sounds module info at most once in 30 days
                    long monthAgo = now - 2592000000L;
                    // 2,592,000,000 ms is 30 × 86,400,000 ms, one day being 86,400,000 ms.
                    if (lastShown < monthAgo) {
                        AppUtils.logWithTag("w", "last=" + lastShown + ", now=" + now + ", now-30=" + monthAgo);
                        Categories.showLearnMore(context, ActionType.CALLER_TC_SOUND_LEARN_MORE.name(), R.integer.mod_notif_sounds_id, -1, getString(R.string.learn_more_sounds) + getString(R.string.learn_more_bottom), destination, destinationId);
                        AppUtils.savePrefLong(context, PrefKey.MKTNG_TC_SOUND_SHOWN.name(), now, false);
                    }
                }
            }
            return;
        } else if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            // 10002 carries a content URI; %20 sequences become spaces, so ".../my%20song.mp3" is
            // stored as ".../my song.mp3".
            setSoundPath(data.getData().toString().replace("%20", " ")); 
            return;
        } else if (requestCode == 9911) {

            if (data == null) {
                return;
            }

            Bundle extras = data.getExtras();

            if (extras == null) {
                return;
            }

            // 9911 returns linked log ids as a string parsed by parseIntList; an empty or absent
            // list leaves the links untouched.
            String linkedIdsStr = extras.getString(ActionType.DATA_STR.name());
            List<Integer> linkedIds = AppUtils.parseIntList(linkedIdsStr);
            
            if (linkedIds == null || linkedIds.size() == 0) {
                return;
            }
            
            // The linked ids are logged, then stored in place of the task's earlier links.
            for (int id : linkedIds) {
                AppUtils.logDebug("Linking to log id: " + id);
            }
            database.setTaskLinkedLogs(taskId, linkedIds);
            // The linked count text is re-read from the database after storing.
            linkedLogsText.setText(String.valueOf(database.countTaskLinkedLogs(taskId)));
            return;                
        } else if (requestCode == 9876) {
            // 9876 is the TTS voice data check; any result other than a pass starts the installer.
            if (resultCode != android.speech.tts.TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Missing data, install it
                Intent installIntent = new Intent();
                installIntent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
            return;
        } else {
            AppUtils.logMessage(context, "e", "Unsupported requestCode: " + requestCode);
        }
    }

    /**
     * Rebuilds the path rows from stored data: it reloads task by taskId, takes category and type
     * from it, then adds rows for the value or category, the goal and the project. Unsaved edits
     * held only in task are replaced by the stored row, and a value-linked task (taskType 1)
     * without a value or goal closes the card.
     */
    public void refreshPath() {
        // Rows are removed first because this runs on every onStart and after a move.
        pathContainer.removeAllViews();

        categoryNames = AppUtils.buildCategoryNames(context, database.getCategories(-1, true), false, false);

        if (this.taskId > -1) {
            this.task = database.getTaskById(taskId);
        } 
        if (this.task != null) {
            this.categoryId = this.task.getCategoryId();
            this.taskType = this.task.getTaskType();
        }
        if (this.categoryId > -1) {
            category = database.getCategoryById(categoryId);
        }

        // When editing, the stored task's value and goal ids replace those from the intent.
        if (editing && task != null) {
            parentValueId = task.getValueId();
        }
        if (parentValueId > -1) {
            LinearLayout pathItem = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.path_item);
            pathContainer.addView(pathItem);
            
            final OnClickListener VALUE_CLICK = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openValueCard(context, destination, destinationId, parentValueId);
                }
            };

            label = database.getValueById(parentValueId);
            ((TextView) pathItem.findViewById(R.id.path_category)).setText(R.string.path_value);
            ((TextView) pathItem.findViewById(R.id.path_text)).setText(AppUtils.getItemTitle(context, label, "long"));
            pathItem.findViewById(R.id.path_item_outer_ll).setOnClickListener(VALUE_CLICK);
        } else if ((taskType == 0 || taskType == 2) 
            && categoryId > -1) {

            valuePathItem = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.path_item);
            pathContainer.addView(valuePathItem);

            final OnClickListener CAT_LIST_LISTENER = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startTaskList(context, destination, destinationId, categoryId);
                }
            };

            pathCategory = (TextView) valuePathItem.findViewById(R.id.path_category);
            pathCategory.setText(R.string.path_category);
            pathText = (TextView) valuePathItem.findViewById(R.id.path_text);
            try {
                if (category.getLineCount() == 2) {
                    pathText.setText(getString(R.string.cat_deleted, categoryNames.get(categoryId)));
                } else {
                    pathText.setText(categoryNames.get(categoryId));
                }
                valuePathItem.findViewById(R.id.path_item_outer_ll).setOnClickListener(CAT_LIST_LISTENER);
            } catch (Exception e) {
                AppUtils.logError(context, "e", "Error", e);
            }
        } else if (taskType == 1) {
            AppUtils.logWithTag("e", "parent value id missing");
            finish();
            return;
        }

        if (editing && task != null) {
            parentGoalId = task.getGoalId();
        }
        if (parentGoalId > -1) {
            LinearLayout item = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.path_item);
            pathContainer.addView(item);
            final OnClickListener GOAL_LIST_LISTENER = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.openGoalCard(context, destination, destinationId, parentGoalId);
                }
            };
            goal = database.getGoalById(parentGoalId);
            ((TextView) item.findViewById(R.id.path_category)).setText(R.string.path_goal);
            ((TextView) item.findViewById(R.id.path_text)).setText(AppUtils.getGoalTitle(context, goal));
            item.findViewById(R.id.path_item_outer_ll).setOnClickListener(GOAL_LIST_LISTENER);
        } else if (taskType != 2) {
            if (taskType == 1) {
                AppUtils.logWithTag("e", "parent goal id missing");
                finish();
                return;
            }
        }

        // The project comes from the intent's parentProjectId and falls back to the task's; with
        // no intent extras projectId keeps its earlier value.
        if (extras != null) {
            projectId = extras.getInt("parentProjectId", -1);

            if (projectId == -1 && task != null) {
                projectId = task.getParentProjectId();
            }
        }

        // Project id 0 asks the database for the placeholder project under the current value and
        // goal, creating it if needed, and projectId becomes its getRevision().
        if (projectId == 0) {
            // Get or create the placeholder project
            project = database.getOrCreatePlaceholder(parentValueId, parentGoalId);

            projectId = project.getRevision();
        } else if (projectId > 0) {
            project = database.getProjectById(projectId);
        } 
        
        // Only a project whose label is not "-_" gets a row; updateProjectPath fills it.
        if (project != null && !project.getLabel().equals("-_")) {
            projectPathItem = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.path_item);
            pathContainer.addView(projectPathItem);

            updateProjectPath();
        }
    }

    /**
     * Back closes an open navigation drawer first and only otherwise leaves the screen.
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

    /**
     * Each switch writes its flag into task and saves at once, without reminder setup. onCreate
     * attaches the listeners after the initial setChecked calls, so loading the card triggers no
     * saves.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button.getId() == R.id.define_task_enable_reminder_switch) {
            task.setRemindEnabled(checked);
            saveTaskAndRefresh(context, false);
        }
        if (button.getId() == R.id.define_task_fixed_duration_switch) {
            task.setFdEnabled(checked);
            saveTaskAndRefresh(context, false);
        }
        if (button.getId() == R.id.define_task_everyday_task_switch) {
            task.setEveryDayFlag(checked);
            saveTaskAndRefresh(context, false);
        }
    }

    /**
     * Dispatches clicks by view id: the name opens the define dialog, notes the notes dialog,
     * duration the duration dialog, sound a chooser, the repeat entry the repeat dialog, and
     * linked logs the manual-tracking picker.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.task_card_task_name) {
            onTaskNameClick();
        } else if (v.getId() == R.id.notes) { 
            showNotesDialog();
        } else if (v.getId() == R.id.define_task_default_duration || v.getId() == R.id.define_task_default_duration_info) {
            openDurationDialog();
        } else if (v.getId() == R.id.define_task_notification_sound || v.getId() == R.id.define_task_notification_sound_info) {
            // With the sounds module, the source menu from showChooseSoundDialog is shown; without
            // it, the system picker for any ringtone type.
            if (Modules.isModuleAvailable(context, R.integer.mod_notif_sounds_id, 300)) {
                AppUtils.showChooseSoundDialog(context);
            } else {
                AppUtils.pickRingtone(context, task.getSoundPath(false), RingtoneManager.TYPE_ALL);
            }
        } else if (v.getId() == R.id.evn_settings) {
            // Without the periodic module, an outdated module version leads to the learn-more
            // notice, and an installed but disabled module to a dialog whose button opens the
            // modules screen.
            if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300)) {
                showRepeatDialog();

            } else {
                if (!Modules.meetsModuleVersion(context, R.integer.mod_prds_id)) {
                    Categories.showLearnMore(context, ActionType.CALLER_TC_PRDS_LEARN_MORE.name(), R.integer.mod_prds_id, -1, getString(R.string.learn_more_prds) + getString(R.string.learn_more_bottom), destination, destinationId);

                } else {
                    final String moduleNotEnabled = String.format(getString(R.string.mod_disabled), getString(R.string.module_prds_name));
                    final String goToModulesText = String.format(getString(R.string.go_to), getString(R.string.nav_modules));
                    dialog = DialogFactory.createTitledDialog(context, null, 
                            moduleNotEnabled,
                            DialogFactory.getCloseText(context), null, goToModulesText,
                            new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            AppUtils.openModules(context, null, R.integer.mod_prds_id, (byte) 100, 0);

                            return;
                        }
                    }, null);
                }
            }
        } else if (v.getId() == R.id.linked_logs || v.getId() == R.id.linked_logs_info) {
            AppUtils.openManualTrackingForResult(context, destination, destinationId);
        }
    }

    /**
     * Sets up theme, handlers and database, reads the intent extras, then either enters quick-add
     * mode or builds the card. The sections are set up before refreshPath because it fills
     * pathContainer, and the parent ids are read before it because it uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // A null bundle is replaced by an empty one so the getBoolean and containsKey calls below
        // need no null checks.
        savedInstance = savedInstance!=null ? savedInstance : new Bundle();
        
        appContext = getApplicationContext();
        activity = this;
        context = this;

        dayMinutesTheme = AppUtils.applyThemeToActivity(this);
        colorStyler = ThemeHelper.getInstance(context, dayMinutesTheme);
        iconSet = IconSet.forTheme(context, dayMinutesTheme);
        
        // A dedicated thread prepares its own Looper and binds backgroundHandler to it, then loops
        // until onDestroy quits that looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    backgroundHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logError(context, "e", "NonUI looper error:", t);
                }
            }
        }).start();
        mainHandler = new Handler();
        
        extras = getIntent().getExtras();
        if (extras != null) {
            // Defaults: destination 100, dayMinutes 1440, categoryId 2 and taskType -1 when not
            // given.
            destination = extras.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
            dayMinutes = extras.getInt("dayMinutes", 1440);
            categoryId = extras.getInt("categoryId", 2);
            taskType = extras.getInt("taskType", -1);

            if (extras.containsKey("action")) {
                this.action = extras.getString("action");
            }
        }

        if (taskType == -1) {
            AppUtils.logWithTag("e", "taskType missing in extras");
            finish(); // Nothing we can do without task type
            return;
        }
        
        if (extras != null && extras.containsKey("quickAdd")) {
            quickAdd = extras.getBoolean("quickAdd");
        }

        if (database == null || !database.isDatabaseOpen()) {
            database = GoalistDatabase.getInstance(appContext);
        }


        // Start Quick Add mode
        if (quickAdd) {
            // Quick add builds an unlinked task of the given type and category and shows only the
            // define dialog; no layout is set.
            task = new Task();
            task.setTaskType(taskType);
            task.setCategoryId(categoryId);

            task.setValueId(-1);
            task.setGoalId(-1);
            task.setProjectId(-1);
            showDefineTask();
            return;
        }
        // Normal mode

        setContentView(R.layout.task_card);

        outerContainer = (LinearLayout) findViewById(R.id.outer);
        
        AppUtils.setupNavigationDrawer(context, getSupportActionBar(), iconSet, destination, destinationId, null);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        decorView = (ViewGroup) getWindow().getDecorView().getParent();

        taskNameText = (TextView) this.findViewById(R.id.task_card_task_name);
        settingsTable = (TableLayout) this.findViewById(R.id.task_card_set);
        durationText = (TextView) this.findViewById(R.id.define_task_default_duration);

        // The fixed-duration row is hidden when its module is unavailable.
        if (!Modules.isModuleAvailable(context, R.integer.mod_aa_id, 300)) {
            findViewById(R.id.define_task_fixed_duration).setVisibility(View.GONE);
        }
        
        soundText = (TextView) this.findViewById(R.id.define_task_notification_sound);
        linkedLogsText = (TextView) findViewById(R.id.linked_logs);
        
        this.categoryNames = AppUtils.buildCategoryNames(context, database.getCategories(-1, true), false, false);

        // A stored task's category and type override the intent values.
        if (extras != null && extras.containsKey("taskId")) {
            taskId = extras.getInt("taskId", -1);
            
            if (taskId > -1) {
                task = database.getTaskById(taskId);
            }
            if (task != null) {
                this.categoryId = task.getCategoryId();
                taskType = task.getTaskType();
            }
        }

        if (this.categoryId > -1) {
            category = database.getCategoryById(categoryId);
        }

        // Section states from the saved bundle; settings start expanded, the others collapsed.
        tagsExpanded = savedInstance.getBoolean("mTagsExpanded");
        notesExpanded = savedInstance.getBoolean("mNotesExpanded");
        settingsExpanded = savedInstance.getBoolean("mSettingsExpanded", true);    
        pathExpanded = savedInstance.getBoolean("mPathExpanded");    

        setupPathSection();
        setupSettingsSection();
        setupTagsSection();
        setupNotesSection();

        // Parent value and goal come from the intent first and from the loaded task when the
        // intent gives -1.
        if (extras != null) {
            parentValueId = extras.getInt("parentValueId", -1);

            if (parentValueId == -1 && task != null) {
                parentValueId = task.getValueId();
            }
        }
        if (extras != null) {
            parentGoalId = extras.getInt("parentGoalId", -1);

            if (parentGoalId == -1 && task != null) {
                parentGoalId = task.getGoalId();
            }
        }

        refreshPath();

        taskNameText.setOnClickListener(this);

        registerForContextMenu(taskNameText);

        settingsTable.setOnClickListener(this);
        
        ((TextView) findViewById(R.id.define_task_default_duration_info)).setOnClickListener(this);
        durationText.setOnClickListener(this);
        
        ((TextView) findViewById(R.id.define_task_notification_sound_info)).setOnClickListener(this);
        soundText.setOnClickListener(this);

        ((TextView) findViewById(R.id.linked_logs_info)).setOnClickListener(this);
        linkedLogsText.setOnClickListener(this);
        linkedLogsText.setText(String.valueOf(database.countTaskLinkedLogs(taskId)));

        CheckBox reminderEnabled = (CheckBox) findViewById(R.id.define_task_enable_reminder_switch);
        everydaySwitch = (CheckBox) findViewById(R.id.define_task_everyday_task_switch);

        // Modify UI title
        if (Modules.hasVotePower(context) && Modules.meetsModuleVersion(context, R.integer.mod_prds_id)) {
            everydaySwitch.setText(R.string.periodic_task);
        }

        // Handle "every x mins" dialog
        findViewById(R.id.evn_settings).setOnClickListener(this);

        CheckBox fixedDuration = (CheckBox) findViewById(R.id.define_task_fixed_duration_switch);
        
        // Without a stored task a new one is built from the intent fields and the card stays in
        // non-editing mode; otherwise the header and notes show the loaded values.
        if (task == null) {
            AppUtils.logDebug("TaskCard: task null, creating with cat=" + this.categoryId + ", val=" + this.parentValueId + ", goal=" + this.parentGoalId + ", proj=" + this.projectId);
            task = new Task();
            task.setTaskType(this.taskType);
            task.setCategoryId(this.categoryId);
            task.setValueId(parentValueId);
            task.setGoalId(parentGoalId);
            task.setProjectId(projectId);
        } else {
            editing = true;
            taskNameText.setText(task.getName());
            notesText.setText((task.getNotes() == null || task.getNotes().equals("")) ? getString(R.string.nothing_yet) : task.getNotes());
        }

        durationText.setText(DateTimeUtils.formatMinutes(context, task.getDuration()));

        soundText.setText(AppUtils.resolveSoundName(context, task.getSoundPath(false)));
        reminderEnabled.setChecked(task.isRemindOn());

        everydaySwitch.setChecked(task.isEveryday());
        fixedDuration.setChecked(task.isFixedDuration());

        reminderEnabled.setOnCheckedChangeListener(this);
        everydaySwitch.setOnCheckedChangeListener(this);
        fixedDuration.setOnCheckedChangeListener(this);
        
        // Color strip: task color, then category color, then parent value color, the last present
        // one winning.
        String color_code = task.getColorName();

        color_code = (category != null ? category.getColor() : color_code);
        color_code = (label != null ? label.getColor() : color_code);
        colorStyler.applyColor(findViewById(R.id.task_color_code), color_code, "deselected");

        // A new task opens the define dialog, except on recreation, where the saved
        // mDefineTaskDialog key is present and onRestoreInstanceState reopens it with the saved
        // input.
        if (taskId < 0 && !savedInstance.containsKey("mDefineTaskDialog")) {
            // New task: ask for its definition first
            showDefineTask(); 

            
        } else {
            // The editNotes action opens the notes dialog and, after 300 ms, scrolls to the notes
            // section.
            if (action != null && action.equals("editNotes") && !savedInstance.containsKey("mEditNotesDialog")) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, notesOuterContainer.getTop());
                    }
                }, 300);
                showNotesDialog();
            } 
        }

        if (AppUtils.isAdsEnabled(context)) {
            AppUtils.createBottomToolbar(context, mainHandler, outerContainer, true, false, false, false,
                    false, false, false).setVisibility(View.VISIBLE);
        }
    }

    public void showDefineTask() {
        showDefineTaskDialog(null, null);
    }

    /**
     * Builds the define dialog: a name input for every task, plus for new tasks an optional
     * one-per-line checkbox, a CatSelect section and a duration seekbar. The extras parameter is
     * the saved-state bundle or null and shadows the field; this.extras is the intent bundle. OK
     * and cancel arrive in onPositive and onNegative with tag "defineTask".
     */
    public void showDefineTaskDialog(String error, Bundle extras) {
        AppUtils.logDebug("defineTask: start mEditedTask catId=" + task.getCategoryId());
        defineTaskDialog = new FlexibleDialog(context);

        if (!editing) {
            defineTaskDialog.putArgument("title", getString(R.string.new_task));
        }

        if (error != null) {
            defineTaskDialog.putArgument("error", error);
        }

        defineTaskDialog.addElement("separator", "sepName");
        defineTaskDialog.setH3(getString(R.string.name_intro));
        defineTaskDialog.startRow();
        defineTaskDialog.setElementId("taskName");
        defineTaskDialog.setDialogId(100);
        defineTaskDialog.setElementType("textInput");
        defineTaskDialog.setCursorEnd();
        defineTaskDialog.requestFocus();
        defineTaskDialog.setHintText(getString(R.string.edit_name_dialog_hint));

        // Initial name: the saved defineDialogName wins, then the intent's taskName in quick add
        // or the task's name otherwise.
        if (this.quickAdd) {
            String taskName = this.extras.getString("taskName");

            AppUtils.logWithTag("e", "taskName" + taskName);

            if (extras != null && extras.getString("defineDialogName") != null) {
                defineTaskDialog.setInitialValue(extras.getString("defineDialogName"));
            } else {
                if (taskName != null) {
                    defineTaskDialog.setInitialValue(taskName);
                }
            }
        } else {
            if (extras != null && extras.getString("defineDialogName") != null) {
                defineTaskDialog.setInitialValue(extras.getString("defineDialogName"));
            } else {
                if (task != null) { 
                    defineTaskDialog.setInitialValue(task.getName());
                }
            }
        }

        // With the TTS module a toolbar row is added; its second view passes the trimmed name to
        // startBackgroundTask and ignores blank names.
        if (Conf.isTtsModuleAvailable(context)) {
            View[] result = AppUtils.createViewRow(context, iconSet.getIcon(IconSet.TOOLBAR));

            if (result != null && result[0] != null) {
                defineTaskDialog.addElement("view", "toolbar");
                defineTaskDialog.setCustomView(result[0]);
            }
            if (result != null && result.length >= 2) {
                result[1].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (defineTaskDialog == null) {
                            return;
                        }

                        String name = defineTaskDialog.getTrimmedText("taskName");
                        if (AppUtils.isBlank(name)) {
                            return;
                        }

                        AppUtils.startBackgroundTask(context, true,
                                name, 0,
                                0, 200,
                                0, "", null, true);
                    }
                });
            }
        }

        if (!editing) {
            String operation = AppUtils.getOperation(this.extras);
            // Split and replace operations never get the one-per-line option; its default comes
            // from the NTO_1_PER_LINE preference.
            if (!operation.equals("split") && !operation.equals("replace")) {
                defineTaskDialog.setShowTotals(false);
                defineTaskDialog.addElement("multichoiceDialog", "onePerLine");
                defineTaskDialog.putArgument("__FD_show_check_all", "__FD_false");
                defineTaskDialog.addCheckbox("onePerLine", getString(R.string.one_per_line), 1, Conf.getBoolean(context, PrefKey.NTO_1_PER_LINE.name()));

                defineTaskDialog.addElement("SPACER_MINI", "spacer");
                defineTaskDialog.putInt("height", 24);
            }

            defineTaskDialog.addElement("separator", "sepCat");
            defineTaskDialog.setH3(getString(R.string.edit_task_catsel_intro));

            // A new CatSelect is built each time; its selection is seeded from the saved bundle
            // when the dialog was visible, else from the task's category, value, goal and project.
            catSelect = new CatSelect(context, database, task, null, backgroundHandler, mainHandler);

            if (extras != null && extras.getBoolean("defineDialogVisible")) {
                AppUtils.logDebug("defineTask: getting init values from init");
            
                catSelect.setupDialog(defineTaskDialog, extras.getInt("defineDialogCategoryId"),
                        extras.getInt("defineDialogValueId"), extras.getInt("defineDialogGoalId"), extras.getInt("defineDialogProjectId"));
            } else {
                AppUtils.logDebug("defineTask: getting init values from mEditedTask catId=" + task.getCategoryId());
                catSelect.setupDialog(defineTaskDialog, task.getCategoryId(), task.getValueId(), task.getGoalId(), task.getParentProjectId());
            }
        }

        if (!editing) {
            defineTaskDialog.addElement("SPACER_MINI", "spacer");
            defineTaskDialog.putInt("height", 16);

            defineTaskDialog.addElement("separator", "sepDur");
            defineTaskDialog.setH3(getString(R.string.define_task_default_duration) + ":");
            
            defineTaskDialog.addElement("seekbarDuration", "duration");
            defineTaskDialog.setMin(AppUtils.getTaskMinDuration(context));
            defineTaskDialog.setMax(AppUtils.minutesPerDay);
            // The initial duration comes from the NTO_DUR preference.
            defineTaskDialog.setInitialIntValue(Conf.getInt2(context, PrefKey.NTO_DUR.name()));
        }
        defineTaskDialog.show(getSupportFragmentManager(), "defineTask");
    }

    /**
     * Long-press on a tag row opens a list dialog with a remove entry for that tag. Only views
     * whose class is exactly LinearLayout pass the first check, and a view absent from
     * viewPositions or an index outside tags ends in the catch without a dialog.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!v.getClass().equals(LinearLayout.class)) {
            return;
        }
        try {
            selectedTag = tags.get(viewPositions.get(v));
            if (selectedTag == null) {
                // Do nothing, tag not selected
                return;
            }
        } catch (Exception e) {
            // Do nothing, tag not selected
            return;
        }

        dialog = new FlexibleDialog(context);
        dialog.putArgument("title", selectedTag.getItemName());
        dialog.putArgument("__FD_container_no_padding", "__FD_true");

        // Hide buttons
        dialog.putArgument("__FD_leftButton", "__FD_hide");
        dialog.putArgument("__FD_rightButton", "__FD_hide");

        // onResult handles the remove choice under tag "contextMenuTag".
        dialog.addElement("listDialog", "contextMenuTag");
        dialog.addListItem("contextMenuTag", R.string.remove, iconSet.getIcon(IconSet.ICON_REMOVE));

        dialog.show(getSupportFragmentManager(), "ctxMenu");
    }

    /**
     * Adds an operation-specific entry first, then history, move and delete, with the graph entry
     * only when Main.debugDump is set. Items carry no ids, so onOptionsItemSelected matches them
     * by title.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String operation = AppUtils.getOperation(extras); 
        
        AppUtils.setupMenu(context, menu);
        
        if (operation.equals("add") || operation.equals("addBefore")) {
            if (destination == 100) {
                menu.add(R.string.add_to_day_list);
            } else if (destination == 101) {
                menu.add(R.string.add_to_set);
            }
        } else if (operation.equals("replace")) {
            menu.add(R.string.use_for_replacement);
        } else if (operation.equals("split")) {
            menu.add(R.string.use_for_split);
        } 

        menu.add(R.string.history_cal).setIcon(iconSet.getIcon(IconSet.ICON_HISTORY))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (Main.debugDump) {
            menu.add(R.string.history_graph).setIcon(iconSet.getIcon(IconSet.ICON_HISTORY_GRAPH))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        menu.add(R.string.move).setIcon(iconSet.getIcon(IconSet.ICON_MOVE))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(R.string.delete).setIcon(iconSet.getIcon(IconSet.ICON_REMOVE))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }
    
    /**
     * quitSafely exists from API 18 (JELLY_BEAN_MR2); older systems use quit, which drops pending
     * messages. Either way the background looper thread ends.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            backgroundHandler.getLooper().quit();
        } else {
            backgroundHandler.getLooper().quitSafely();
        }

        super.onDestroy();
    }

    /**
     * Navigation items are handled first; the rest are compared with their title strings. Each of
     * the four operation entries adds the task to the destination through AppUtils.addTask with
     * position -1.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title = (String) item.getTitle();
        
        if (AppUtils.onNavigationItemSelected(context, item, destination, destinationId)) {
            return true;
        }
        
        if (AppUtils.isBlank(title)) {
            return false;
        }
        
        if (title.equals(getString(R.string.add_to_day_list)) 
            || title.equals(getString(R.string.add_to_set))
            || title.equals(getString(R.string.use_for_replacement)) 
            || title.equals(getString(R.string.use_for_split))) {
    
            AppUtils.sendAnalyticsEvent(context, "Day list operations", "Task added to day list", "Add task from Task Card(" + categoryId + ")");
    
            AppUtils.addTask(context, database, dayMinutes, task, destination, destinationId, -1, null, true, true);
        }
        if (title.equals(getString(R.string.move))) {
            showMoveDialog(null, null);
        }
        
        if (title.equals(getString(R.string.delete))) {
            confirmDeleteTask();
        }

        if (title.equals(getString(R.string.history_cal))) {
            showHistoryCalendar();
        }

        if (title.equals(getString(R.string.history_graph))) {
            showHistoryGraph();
        }

        return true;
    }

    /**
     * Reopens the dialogs saved by onSaveInstanceState and restores the scroll position after a
     * 200 ms delay. The define and move dialogs are rebuilt from the defineDialog and moveDialog
     * keys, and any error is only logged.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        AppUtils.logDebug("onRestoreInstanceState start");

        super.onRestoreInstanceState(savedInstance);
        try {
            defineTaskDialog = (FlexibleDialog) savedInstance.getParcelable("mDefineTaskDialog");
            editNotesDialog = (FlexibleDialog) savedInstance.getParcelable("mEditNotesDialog");
            editDurationDialog = (FlexibleDialog) savedInstance.getParcelable("mEditDurationDialog");

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null && savedInstance != null && savedInstance.containsKey("scrollViewPosition")) {
                        scrollView.scrollTo(0, savedInstance.getInt("scrollViewPosition"));
                    }
                }
            }, 200);

            if (savedInstance.getBoolean("defineDialogVisible")) {
                showDefineTaskDialog(null, savedInstance);
            }
            
            if (savedInstance.getBoolean("moveDialogVisible")) {
                showMoveDialog(savedInstance, "moveDialog");
            }

            
        } catch (Exception e) {
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    /**
     * The database handle is reopened when it was closed while the card was in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (database == null || !database.isDatabaseOpen()) {
            database = GoalistDatabase.getInstance(appContext);
        }

    }

    /**
     * An open define dialog is saved under the "defineDialog..." keys and then dismissed;
     * showDefineTaskDialog reopens it from those keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstance) {
        AppUtils.logDebug("onSaveInstanceState start");

        super.onSaveInstanceState(savedInstance);

        // Save taskcard state
        try {

            // Putting the dialogs stores the keys even when a dialog is null, and onCreate checks
            // the presence of mDefineTaskDialog.
            savedInstance.putParcelable("mDefineTaskDialog", defineTaskDialog);
            savedInstance.putParcelable("mEditNotesDialog", editNotesDialog);                
            savedInstance.putParcelable("mEditDurationDialog", editDurationDialog);                

            savedInstance.putBoolean("mTagsExpanded", tagsExpanded);
            savedInstance.putBoolean("mNotesExpanded", notesExpanded);
            savedInstance.putBoolean("mSettingsExpanded", settingsExpanded);
            savedInstance.putBoolean("mPathExpanded", pathExpanded);
            
            if (scrollView != null) {
                savedInstance.putInt("scrollViewPosition", scrollView.getScrollY());
            }

            // Only one picker state is saved: a visible define dialog takes precedence over the
            // move dialog.
            if (catSelect != null && defineTaskDialog != null && defineTaskDialog.isVisible()) {
                savedInstance.putBoolean("defineDialogVisible", true);

                applyDefineTaskChanges(false);

                savedInstance.putString("defineDialogName", defineTaskDialog.getTrimmedText("taskName"));

                savedInstance.putInt("defineDialogCategoryId", catSelect.getCategoryId());
                int valueId = catSelect.getValueId();
                savedInstance.putInt("defineDialogValueId", valueId);
                int goalId = catSelect.getGoalId(valueId);
                savedInstance.putInt("defineDialogGoalId", goalId);
                savedInstance.putInt("defineDialogProjectId", catSelect.getProjectId(goalId));

                // The define dialog is dismissed once its input is copied into the bundle.
                defineTaskDialog.dismiss();
            } else if (catSelect != null && catSelect.getDialog() != null && catSelect.getDialog().isVisible()) {
                // The move selection is saved under the moveDialog keys and the picker dismissed;
                // on restore showMoveDialog receives the bundle.
                catSelect.getDialog().dismiss();

                savedInstance.putBoolean("moveDialogVisible", true);
                savedInstance.putInt("moveDialogCategoryId", catSelect.getCategoryId());

                int valueId = catSelect.getValueId();
                savedInstance.putInt("moveDialogValueId", valueId);

                int goalId = catSelect.getGoalId(valueId);
                savedInstance.putInt("moveDialogGoalId", goalId);

                savedInstance.putInt("moveDialogProjectId", catSelect.getProjectId(goalId));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * If the theme screen changed, the main screen is opened and this card finishes; super.onStart
     * still runs because Android requires it. Otherwise tags and the task are reloaded when stale
     * and the path is rebuilt.
     */
    @Override
    protected void onStart() {
        if (!quickAdd && AppUtils.hasScreenChanged(this, dayMinutesTheme)) {
            AppUtils.openMain(context);
            this.finish();
        }

        super.onStart();
        AppUtils.reportActivityStart2(context);

        if (database == null || !database.isDatabaseOpen()) {
            database = GoalistDatabase.getInstance(appContext);
        }

        if (!quickAdd && task != null && GoalistDatabase.currentTime() > tagsLoadedAt) {
            populateTags();
        }
        
        if (GoalistDatabase.currentTime() > taskRefreshedAt && taskId > -1) {
            task = database.getTaskById(taskId);
            taskRefreshedAt = System.currentTimeMillis();
        }

        if (!quickAdd) {
            refreshPath();

            // For an everyday task being edited with the periodic module, Ops.processTasks
            // recalculates on a new thread while a wait dialog is shown.
            if (Modules.isModuleAvailable(context, R.integer.mod_prds_id, 300) && editing && task.isEveryday()) {
                // Recalculate in a background thread, showing a wait dialog meanwhile
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final FlexibleDialog waitDialog = DialogFactory.createWaitDialog(context, null, true);
                        FlexibleDialog.showDialog(context, waitDialog, "wait");

                        Ops.processTasks(context, database, true, waitDialog, false);

                        FlexibleDialog.hideDialogWhenReady(waitDialog);
                    }
                }).start();
            }
        }
    }

    /**
     * Stops a running recording and silences speech before the card goes to the background.
     */
    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);

        if (voiceRecorder != null && voiceRecorder.isRecording()) {
            voiceRecorder.stopRecording();
        }
        
        Ops.silenceSpeech(context);
        
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppUtils.postRunnable(context, backgroundHandler, new Runnable() {
            @Override
            public void run() {
                boolean focused = windowFocused;
            }
        }, false, true);
    }

    /**
     * Audio progress from AudioRecorder is forwarded to the play/record dialog's controls when
     * that dialog exists.
     */
    @Override
    public void onStateChanged(String tag, int repeated, int maxcount, Object data) {
        AppUtils.logDebug(String.format("%s: tag=%s, elem=%s, action=%s, data=%s", "TaskCard audioNotif", 
                tag, repeated, maxcount, data));

        if (tag.equals("PLAY_RECORD")) {
            if (recordDialog != null) {
                recordDialog.updateAudioControls(tag, repeated, maxcount, data);
            }
        }
    }

}
