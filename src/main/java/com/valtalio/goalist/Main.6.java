package com.valtalio.goalist;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.GoalProgress;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity is its own listener for clicks, long clicks, dialog callbacks, spinner selection,
 * preference changes, checkbox changes and search dismissal. Fields declared static belong to the
 * class, not to one instance, so static helpers such as importGexFile can use them.
 */
public class Main extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener,
		FlexibleDialog.Callback,
        AdapterView.OnItemSelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CompoundButton.OnCheckedChangeListener,
        SearchManager.OnDismissListener {

    static int pendingCount = 0;
    public static ArrayList<ChecklistTask> otherTasks;

    static volatile LinearLayout activeLayout;

    public static boolean debugEnabled;
    private static boolean skipChecklistCheck = false;


    public static boolean dragActive = false;
    /**
     * Volatile makes each write to these statics visible to other threads, but a read-modify-write
     * such as an increment is still not atomic.
     */
    static volatile int dragTaskIdInit = -1;
    static volatile int dragTaskPositionInit = -1;
    static volatile int markedTaskIdx = -1;
    private static volatile int activeRunId = -1;
    private static volatile int contextMenuTaskIdx = -1;
    public static int pendingPosition = -1;
    private String[] sortFields;
    static volatile boolean dateChangePending = false;

    public ScrollView scrollView;
    public int scrollPosition;

    LinearLayout listLayout2;

    public static boolean clockMode = false;

    public Intent launchIntent2;

    public boolean pendingRefresh;

    public boolean incNotDone;

    /** Imports a GEX backup file line by line, reusing elements that already exist */
    public static void importGexFile(final Context context, Handler taskHandler, String path){
        // A blank path fails before the wait dialog is shown, so there is no dialog to dismiss on
        // this path.
        if(AppUtils.isBlank(path)){
            AppUtils.logWithTag("e", "path is empty");
            DialogFactory.showOkMessage(context, R.string.import_failed);
            return;
        }
        final FlexibleDialog pleaseWait2 = DialogFactory.showLoadingDialog(context);
        FlexibleDialog.showDialog(context, pleaseWait2, "importGexWait");
        final File file = new File(path);
        if(!file.exists()){
            AppUtils.logWithTag("e", "file doesn't exist");
            DialogFactory.showOkMessage(context, R.string.import_failed);
            return;
        }
        final GoalistDatabase db = GoalistDatabase.getInstance(context);

        // All row parsing and database writes happen inside this runnable, which is posted through
        // taskHandler.
        AppUtils.postRunnable(context, taskHandler, new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;

                // Maps a type prefix plus backup id, such as "V3", to the color of the matching
                // local element. Goal and task rows copy their color from here.
                Map<String, String> uniqueNames = new HashMap<String, String>();

                // Maps the same keys to the id of the element in this database, whether it was
                // found or created. Later rows resolve every reference through this map, so a row
                // must come after the rows it refers to. A "G" row naming value 3 needs an earlier
                // "V" row with id 3. Otherwise get returns null, unboxing throws, and the import
                // stops at that line.
                Map<String, Integer> uniqueIds = new HashMap<String, Integer>();
                // The whole Task is kept because "MTS" rows modify and store the task object and
                // "MTE" rows read its id.
                Map<String, Task> importedTasks = new HashMap<String, Task>();
                // Holds ids of tasks that were found by name rather than created. The note pass
                // after the loop reads it.
                List<Integer> existingTaskIds = new ArrayList<Integer>();
                // Holds ids of task sets that were found by name. Their "MTS" member rows are
                // skipped.
                List<Integer> existingSetIds = new ArrayList<Integer>();
                List<Integer> setPositions = new ArrayList<Integer>();
                int skippedCount = 0;
                int createdCount = 0;
                try {
                    reader = new BufferedReader(new FileReader(file));

                String line;
                    List<ViewSettings> logsToVerify = new ArrayList<ViewSettings>();
                // Rows are handled strictly in file order. A row whose first field matches no
                // branch is ignored.
                while ((line = reader.readLine()) != null) {
                        try {
                            line = line.trim();
                            // The line is trimmed first, so whitespace-only lines are skipped as
                            // well.
                            if(AppUtils.isBlank(line)){
                                AppUtils.logError("Empty line");
                                continue;
                            }
                            // The separator is a pipe, any one character, then another pipe. For
                            // example "TS|x|7|Home" splits into "TS", "7" and "Home".
                            String[] fields = line.split("\\|.\\|");

                            if(fields[0].equals("V")) {
                                // value row: compare name with existing values, if it doesn't exist then create it
                                int valueOldId = Integer.valueOf(fields[1]);
                                String valueName = Backup.unescapeHtml(fields[2]);
                                String valueColor = fields[3];
                                int valueImportance = Integer.valueOf(fields[4]);
                                String valueNotes = "";
                                // Notes are optional, so a row with only five fields imports with
                                // empty notes.
                                if (fields.length > 5) {
                                    valueNotes = Backup.unescapeHtml(fields[5]);
                                }

                                // Values match by name alone. An existing value is reused and
                                // keeps its own color and importance, not the ones in the backup.
                                GoalProgress value = db.findValueByName(valueName);
                                if (value != null) {
                                    AppUtils.logError("Value already exists: " + valueName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating value " + valueName
                                            + " color " + valueColor + " imp=" + valueImportance);
                                    value = new GoalProgress();
                                    value.setLabel(valueName);
                                    value.setThreshold(valueImportance);
                                    value.setColorName(valueColor);
                                    value.setNotes(valueNotes);
                                    db.getStringsFor(value);
                                    createdCount++;
                                }
                                uniqueIds.put("V" + valueOldId, value.getGoalId());
                                uniqueNames.put("V" + valueOldId, value.getColor());
                            } else if(fields[0].equals("C")){
                                int categoryOldId = Integer.valueOf(fields[1]);
                                String categoryName = Backup.unescapeHtml(fields[2]);
                                String categoryColor = fields[3];

                                ElementStyle category = db.getCategoryByName(categoryName);
                                if(category != null){
                                    AppUtils.logError("Category already exists: " + categoryName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating category " + categoryName + " color " + categoryColor);
                                    category = new ElementStyle();
                                    category.setName(categoryName);
                                    category.setColor(categoryColor);
                                    db.addCategory(category);

                                    createdCount++;
                                }
                                uniqueIds.put("C" + categoryOldId, category.getId());
                                uniqueNames.put("C" + categoryOldId, category.getColor());
                            } else if(fields[0].equals("G")){
                                int goalOldId = Integer.valueOf(fields[1]);
                                // Holds the local value id taken from uniqueIds. Goals match by
                                // name within that value, so the same name under another value
                                // creates a new goal.
                                int valueOldId = uniqueIds.get("V"+fields[2]);
                                String goalName = Backup.unescapeHtml(fields[3]);
                                // A goal takes the color of its value.
                                String goalColor = uniqueNames.get("V"+fields[2]);
                                String goalNotes = "";
                                if (fields.length > 4) {
                                    goalNotes = Backup.unescapeHtml(fields[4]);
                                }

                                ChecklistEntry goal = db.getGoalByName(goalName, valueOldId);

                                if(goal != null){
                                    AppUtils.logError("Goal already exists: " + goalName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating goal " + goalName);
                                    goal = new ChecklistEntry();
                                    goal.setValueId(valueOldId);
                                    goal.setName(goalName);
                                    goal.setNotes(goalNotes);
                                    goal.setColor(goalColor);
                                    db.addGoal(goal);

                                    createdCount++;
                                }
                                uniqueIds.put("G"+goalOldId, goal.getSequence());
                            } else if(fields[0].equals("TG")){
                                int projectOldId = Integer.valueOf(fields[1]);
                                int valueOldId = uniqueIds.get("V"+fields[2]);
                                int goalOldId = uniqueIds.get("G"+fields[3]);
                                String projectName = Backup.unescapeHtml(fields[4]);
                                String projectNotes = "";
                                if (fields.length > 5) {
                                    projectNotes = Backup.unescapeHtml(fields[5]);
                                }

                                // Task groups match by name within the mapped goal.
                                TaskSnapshot project = db.getProjectByName(projectName, goalOldId);

                                if(project != null){
                                    AppUtils.logError("Task Group already exists: " + projectName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating task group " + projectName);
                                    project = new TaskSnapshot();
                                    project.setValueId(valueOldId);
                                    project.setGoalId(goalOldId);
                                    project.setName(projectName);
                                    project.setNotes(projectNotes);
                                    db.getValuesArray(project);
                                    createdCount++;
                                }
                                uniqueIds.put("TG"+projectOldId, project.getId());
                            } else if(fields[0].equals("TA")){
                                int taskOldId = Integer.valueOf(fields[1]);

                                int categoryOldId;
                                // "-1" means no category and is passed through without a lookup.
                                if(fields[2].equals("-1")){
                                    categoryOldId = -1;
                                } else {
                                    categoryOldId = uniqueIds.get("C"+fields[2]);
                                }

                                int valueOldId = -1;
                                // When a task has a category, value, goal and task group all stay
                                // -1 even if the row names them. Otherwise each "-1" stays -1 and
                                // every other id is mapped.
                                if(categoryOldId > -1 || fields[3].equals("-1")){
                                    // leave valueOldId = -1
                                } else {
                                    valueOldId = uniqueIds.get("V"+fields[3]);
                                }

                                int goalOldId = -1;
                                if(categoryOldId > -1 || fields[4].equals("-1")){
                                    // leave goalOldId = -1
                                } else {
                                    goalOldId = uniqueIds.get("G"+fields[4]);
                                }

                                int projectOldId = -1;
                                if(categoryOldId > -1 || fields[5].equals("-1")){
                                    // leave projectOldId = -1
                                } else {
                                    projectOldId = uniqueIds.get("TG"+fields[5]);
                                }

                                String taskName = Backup.unescapeHtml(fields[6]);
                                int taskLevel = Integer.valueOf(fields[7]);
                                int taskImportance = Integer.valueOf(fields[8]);
                                // Notes, monitor link and objectives are stored as they appear in
                                // the file, while the name is unescaped.
                                String taskNotes = fields[9];
                                String taskMonitorLink = fields[10];
                                String taskObjectives = fields[11];
                                // Fields 12 and 13 are optional, and null marks them as absent.
                                String taskChecklist = null;
                                if(fields.length > 12){
                                    taskChecklist = fields[12];
                                }
                                String taskChecklistName = null;
                                if(fields.length > 13){
                                    taskChecklistName = Backup.unescapeHtml(fields[13]);
                                }

                                String taskColor;
                                // The color comes from the value when fields[3] is set, and from
                                // the category otherwise. With neither set, no key matches and the
                                // color is null.
                                if(!fields[3].equals("-1")){
                                    taskColor = uniqueNames.get("V"+fields[3]);
                                } else {
                                    taskColor = uniqueNames.get("C"+fields[2]);
                                }

                                // check if a task with the same name exists: if it exists then remember its ID, if it doesn't then create it
                                Task task;
                                // Tasks match by name within the mapped task group, or within -1
                                // when there is none.
                                task = db.getTaskByName(taskName, projectOldId);
                                if(task != null){
                                    AppUtils.logError("Task already exists: " + taskName);
                                    skippedCount++;
                                    // Found tasks are recorded so the note pass can tell which
                                    // tasks this import did not create.
                                    existingTaskIds.add(task.getId());
                                } else {
                                    AppUtils.logError("Creating task " + taskName);
                                    task = new Task();
                                    task.setCategoryId(categoryOldId);
                                    task.setValueId(valueOldId);
                                    task.setGoalId(goalOldId);
                                    task.setProjectId(projectOldId);
                                    task.setName(taskName);
                                    task.setColor(taskColor); // backup task color (category or value)
                                    task.setLevel(taskLevel);
                                    task.setImportance(context, taskImportance);
                                    task.setNotes(taskNotes);
                                    task.setMonitorLink(taskMonitorLink);
                                    task.setObjectives(taskObjectives);
                                    if(taskChecklist != null){
                                        task.setChecklist(taskChecklist);
                                        // replace the backup's note IDs with the IDs of the imported notes
                                        for(Integer i : task.getChecklistIds()){
                                            int d = uniqueIds.get("NOG"+i);
                                            if(i != d){
                                                task.removeChecklistId(i);
                                                task.addChecklistId(d);
                                            }
                                        }
                                    }
                                    db.addTask(task);
                                    createdCount++;
                                }
                                // create a checklist from its name if the task has none yet
                                if(task.getChecklistId() < 1 && !AppUtils.isBlank(taskChecklistName)){
                                    Checklist cl2 = new Checklist();
                                    cl2.setName(taskChecklistName);
                                    db.addChecklist(cl2);
                                    task.setChecklistId(cl2.getId());
                                    db.updateTaskChecklistId(task);
                                }

                                // Both found and created tasks are registered under their backup
                                // id.
                                importedTasks.put("TA"+taskOldId, task);
                            } else if(fields[0].equals("NOG")){
                                int noteG1OldId = Integer.valueOf(fields[1]);
                                int noteG1Seq = Integer.valueOf(fields[2]);
                                String noteG1Footer = Backup.unescapeHtml(fields[3]);
                                int noteG1ShowUtn = Integer.valueOf(fields[4]);
                                int noteG1ShowAmd = Integer.valueOf(fields[5]);
                                int noteG1EnableHtml = Integer.valueOf(fields[6]);
                                int noteG1Rows = Integer.valueOf(fields[7]);
                                int noteG1LineSpacing = Integer.valueOf(fields[8]);

                                // There is no lookup by name here, so every "NOG" row adds a new
                                // note.
                                ViewSettings note = new ViewSettings();
                                note.setMaxRows(noteG1Seq);
                                note.setFooter(noteG1Footer);
                                note.setShowUtn(noteG1ShowUtn);
                                note.setShowAmd(noteG1ShowAmd);
                                note.setEnableHtml(noteG1EnableHtml);
                                note.setSimplifiedHtml(noteG1Rows);
                                // A positive line spacing holds a backup task id at this point.
                                // Such notes are collected for the pass after the loop, which puts
                                // in the local task id once all task rows have been read.
                                if(noteG1LineSpacing > 0) {
                                    note.setLineSpacing(noteG1LineSpacing);
                                    logsToVerify.add(note);
                                }

                                db.addNote(note);
                                createdCount++;

                                // The value returned by getFontSize after addNote is what later
                                // rows use as this note's local id. The note pass passes the same
                                // value to deleteNote.
                                uniqueIds.put("NOG"+noteG1OldId, note.getFontSize());
                            } else if(fields[0].equals("TS")){
                                int taskSetOldId = Integer.valueOf(fields[1]);
                                String taskSetName = Backup.unescapeHtml(fields[2]);

                                TaskSet taskSet = db.getTaskSetByName(taskSetName);

                                if(taskSet != null){
                                    AppUtils.logError("Task Set already exists: " + taskSetName);
                                    skippedCount++;
                                    existingSetIds.add(taskSet.getId());
                                } else {
                                    AppUtils.logError("Creating task set " + taskSetName);
                                    taskSet = new TaskSet();
                                    taskSet.setName(taskSetName);
                                    db.addTaskSet(taskSet);

                                    createdCount++;
                                }

                                uniqueIds.put("TS"+taskSetOldId, taskSet.getId());
                            } else if(fields[0].equals("MTS")){
                                int taskSetOldId = Integer.valueOf(fields[1]);
                                // A member row whose set never appeared is skipped.
                                if(!uniqueIds.containsKey("TS"+taskSetOldId)){
                                    continue;
                                }
                                int taskSetId = uniqueIds.get("TS"+taskSetOldId);

                                if(existingSetIds.contains(taskSetId)){
                                    // skip child rows of existing set
                                    continue;
                                }
                                int taskOldId = Integer.valueOf(fields[2]);
                                int taskSetDuration = Integer.valueOf(fields[3]);
                                String taskSetNotes = fields[4];
                                String taskSetObjectives = fields[5];
                                String taskSetChecklistName = fields[6];

                                // The task must come from an earlier "TA" row.
                                Task task = importedTasks.get("TA"+taskOldId);

                                if(-1 != taskSetId){
                                    // A new list is made whenever taskSetId is not -1. The drawn
                                    // position is only kept unique against the numbers this list
                                    // holds.
                                    setPositions = new ArrayList<Integer>();
                                }

                                int newNumber = AppUtils.randomNotInList(32767, setPositions);
                                setPositions.add(newNumber);
                                task.setSetPosition(newNumber);
                                task.setDuration(context, taskSetDuration);
                                task.setObjectives(taskSetNotes);
                                task.setSetObjectives(taskSetObjectives);
                                task.setSetChecklistName(taskSetChecklistName);
                                db.addTaskToSet(task, taskSetId, true, -1);
                            } else if(fields[0].equals("LG")){
                                int groupOldId = Integer.valueOf(fields[1]);
                                String groupName = Backup.unescapeHtml(fields[2]);

                                // Log groups match by name.
                                CodedValue trackerGroup = db.getManualTrackerGroupByName(groupName);

                                if(trackerGroup != null){
                                    AppUtils.logError("Log Group already exists: " + groupName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating log group " + groupName);
                                    trackerGroup = new CodedValue();
                                    trackerGroup.setName(groupName);
                                    db.addManualTrackerGroup(trackerGroup);
                                    createdCount++;
                                }
                                uniqueIds.put("LG"+groupOldId, trackerGroup.getId());
                            } else if(fields[0].equals("LOG")){
                                int mtrOldId = Integer.valueOf(fields[1]);
                                // The group must have an earlier "LG" row.
                                int mtrGroupOldId = uniqueIds.get("LG"+fields[2]);
                                int mtrDataType = Integer.valueOf(fields[3]);
                                String mtrName = Backup.unescapeHtml(fields[4]);
                                String mtrNotes = fields[5];
                                int mtrNumDecimals = Integer.valueOf(fields[6]);
                                String mtrUnits = fields[7];

                                // Logs match by name alone, across all groups.
                                TaskObject manualTracker = db.getManualTrackerByName(mtrName);

                                if(manualTracker != null){
                                    AppUtils.logError("Log already exists: " + mtrName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating log " + mtrName);
                                    manualTracker = new TaskObject();
                                    manualTracker.setGroupId(mtrGroupOldId);
                                    manualTracker.setDataType(mtrDataType);
                                    manualTracker.setName(mtrName);
                                    manualTracker.setNotes(mtrNotes);
                                    manualTracker.setNumDecimals(mtrNumDecimals);
                                    manualTracker.setUnits(mtrUnits);
                                    db.addManualTracker(manualTracker);

                                    createdCount++;
                                }

                                uniqueIds.put("LOG"+mtrOldId, manualTracker.getId());
                            } else if(fields[0].equals("TAG")){
                                int tagOldId = Integer.valueOf(fields[1]);
                                String tagName = Backup.unescapeHtml(fields[2]);
                                String tagGroup = fields[3];

                                ReminderItem tag = db.getTagByName(tagName);

                                if(tag != null){
                                    AppUtils.logError("Tag already exists: " + tagName);
                                    skippedCount++;
                                } else {
                                    AppUtils.logError("Creating tag " + tagName);
                                    tag = new ReminderItem();
                                    tag.setName(tagName);
                                    tag.setGroup(tagGroup);
                                    db.addTag(tag);
                                    createdCount++;
                                }
                                uniqueIds.put("TAG"+tagOldId, tag.getId());
                            } else if(fields[0].equals("MTE")){
                                int mteTagIdOld = uniqueIds.get("TAG"+fields[1]);
                                // "-1" is passed through and other ids are mapped. The tracker
                                // column is resolved with the "V" prefix.
                                int mteTrackerIdOld = fields[2].equals("-1") ? -1 : uniqueIds.get("V"+fields[2]);
                                int mteGoalIdOld = fields[3].equals("-1") ? -1 : uniqueIds.get("G"+fields[3]);
                                int mteGoalGroupIdOld = fields[4].equals("-1") ? -1 : uniqueIds.get("TG"+fields[4]);
                                // The task id is read from the imported Task, so its "TA" row must
                                // come first.
                                int mteTaskIdOld = fields[5].equals("-1") ? -1 : importedTasks.get("TA"+fields[5]).getId();
                                int mteDuration = Integer.valueOf(fields[6]);

                                MapTagElement mte = new MapTagElement();
                                mte.setTagId(mteTagIdOld);
                                mte.setValueId(mteTrackerIdOld);
                                mte.setGoalId(mteGoalIdOld);
                                mte.setProjectId(mteGoalGroupIdOld);
                                mte.setTaskId(mteTaskIdOld);
                                mte.setDuration(mteDuration);
                                // There is no existence check, so every "MTE" row adds a mapping.
                                db.addMapTagElement(mte, false);
                            } else if(fields[0].equals("MON")){
                                // The goal comes from fields[4]. A monitor is created only when
                                // buildGraphCard returns no tracker for that goal.
                                int goalSrcId = uniqueIds.get("G"+fields[4]);
                                // only create a monitor if the goal has none yet
                                if(AppUtils.buildGraphCard(context, goalSrcId, -1, 0, true, false).getTracker() != null){
                                    AppUtils.logError("Goal already has a monitor, src ID=" + goalSrcId);
                                    skippedCount++;
                                } else {
                                    int mtrGoalTagOldId;
                                    int monType = Integer.valueOf(fields[3]);
                                    // A type 0 monitor gets a new tag with group "H" and no name
                                    // set. fields[1] is not read in that case.
                                    if(monType == 0){
                                        // monitors of type 0 get a new tag in group "H"
                                        ReminderItem monitorTag = new ReminderItem();
                                        monitorTag.setGroup("H");
                                        db.addTag(monitorTag);
                                        mtrGoalTagOldId = monitorTag.getId();
                                    } else {
                                        mtrGoalTagOldId = fields[1].equals("-1") ? -1 : uniqueIds.get("TAG"+fields[1]);
                                    }

                                    int mtrGoalLogIdOld = fields[2].equals("-1") ? -1 : uniqueIds.get("LOG"+fields[2]);

                                    String monId = fields[5];

                                    AppUtils.logError("Creating a monitor for goal src ID=" + goalSrcId);
                                    GoalSettings goalTracker = new GoalSettings();
                                    goalTracker.setTagId(mtrGoalTagOldId);
                                    goalTracker.setLogId(mtrGoalLogIdOld);
                                    goalTracker.setType(monType);
                                    goalTracker.setSourceType("goal");
                                    goalTracker.setSourceId(goalSrcId);
                                    goalTracker.setMonitorId(monId);
                                    db.addTracker(goalTracker);
                                    createdCount++;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in a row ends the whole import: a bad number, a missing
                            // field or an unknown reference. The file is closed and the failing
                            // line is shown. Rows already written stay in the database, nothing
                            // here removes them, and the counts are not reported.
                            AppUtils.logMessage(context, "e", "Import error line: " + line, e);
                            FlexibleDialog.dismissDialog(pleaseWait2);
                            DialogFactory.showOkMessageText(
                                    context,
                                    (context.getString(R.string.import_failed) + ": " + line));
                            reader.close();
                            return;
                        }
                    } //while (checking each line)

                    // This runs after all rows are read, so a note listed before its task row can
                    // still be matched. A note whose backup task was never imported keeps its old
                    // line spacing.
                    for(ViewSettings n : logsToVerify){
                        int noteG2Rows = n.getLineSpacing();
                        if(importedTasks.containsKey("TA"+noteG2Rows)){
                            Task task = importedTasks.get("TA"+noteG2Rows);
                            int taskId = task.getId();
                            // If the task already existed and already has a checklist, the new
                            // note is deleted and counted as skipped instead of created.
                            if(existingTaskIds.contains(taskId) && !AppUtils.isBlank(task.getChecklist())){
                                db.deleteNote(n.getFontSize());
                                createdCount--;
                                skippedCount++;
                            } else {
                                n.setLineSpacing(taskId);
                                db.updateNote(n);
                            }
                        }
                    }

                    reader.close();
                } catch (IOException e) {
                    AppUtils.logThrowable(e);
                    FlexibleDialog.dismissDialog(pleaseWait2);
                    DialogFactory.showOkMessage(context, R.string.import_failed);
                    return;
                }
                FlexibleDialog.dismissDialog(pleaseWait2);
                DialogFactory.showOkMessageText(
                        context,
                        ("Import finished. " + createdCount + " new elements created, " + skippedCount + " already existed or were skipped."));
            }
        }, false, true);
    }

    /**
     * Logs only when debugEnabled is set. Durations below 100 get one leading space: 42 becomes "
     * 42", 150 stays "150", 7 becomes " 7".
     */
    public static void dumpTaskList(List<ChecklistTask> taskList, String description){
        if(debugEnabled){
            AppUtils.logError("DUMP >>>>>>> " + description);
            AppUtils.logError("DUMP of task list - size=" + taskList.size());
            for(ChecklistTask v : taskList){
                // add a leading white space to numbers smaller than 100
                String seqPosition = v.getDuration() < 100 ? " " : "";
                seqPosition += v.getDuration();
                AppUtils.logError(
                        "[DUMP] i:" + v.getId() +
                        " p:" + v.getListPosition() +
                        " d:" + seqPosition +
                        " " + v.getName() +
                        " " + v.getStatus() +
                        " " + v.getColor() +
                        " [" + v.getChecklist() + "] "
                );
            }
        }
    }

    /**
     * Returns true as soon as one of the first getSelectedCount tasks is enabled. A null task ends
     * the scan with false, even if a later task is enabled.
     */
    private boolean anyTaskEnabled(){
        if (getSelectedCount() == 0) {
            return false;
        }
        for(int i=0; i<getSelectedCount(); i++){
            ChecklistTask task = Main.getTaskAt(i);
            if (task == null){
                return false;
            }
            if(task.isEnabled()){
                return true;
            }
        }
        return false;
    }

    /**
     * For example 45 gives 2, 119 gives 3 and 120 gives 0. Negative minutes give 1. The longest
     * range maps to 0, not 4.
     */
    public static int rangeBucket(int minutes) {
        if (minutes < 30)  return 1; // under 30 min
        if (minutes < 60)  return 2; // 30-59 min
        if (minutes < 120) return 3; // 60-119 min
        return 0; // 120 min or more
    }

    /**
     * Uses the same scan as anyTaskEnabled: it returns true on the first task with a count and
     * false at the first null task.
     */
    private boolean anyTaskHasCount(){
        if (getSelectedCount() == 0) {
            return false;
        }
        for(int i=0; i<getSelectedCount(); i++){
            ChecklistTask task = Main.getTaskAt(i);
            if (task == null){
                return false;
            }
            if(task.hasCount()){
                return true;
            }
        }
        return false;
    }

}
