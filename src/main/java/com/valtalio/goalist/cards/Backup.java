/*
 * Runs the backup screen. Local backups are written by the database's exportBackup on a worker
 * looper and restored by importDatabaseFromFile on a new thread. Drive backups run as a chain of
 * asynchronous steps, and writeExportHtml writes an HTML export of chosen records. A Drive action
 * records pendingAction and connects a new GoogleApiClient, and each callback then passes the next
 * step id to driveStep or retryDriveFolderCheck. The folder handles and lookup counters are
 * static, shared across instances and zeroed in onConnected. Dialog answers return through
 * onResult keyed by tag strings, and onCreate blocks until the worker handler exists because later
 * code posts to it.
 */
package com.valtalio.goalist.cards;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.Checklist;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortableField;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The activity is its own click listener, FlexibleDialog callback and GoogleApiClient connection
 * listener. connectDriveForUpload and connectDriveForRestore register it on each new client they
 * build, so onConnected and onConnectionFailed answer for the client held in apiClient.
 */
public class Backup extends AppCompatActivity implements View.OnClickListener,
        FlexibleDialog.Callback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes matched in onActivityResult. RC_GOOGLE is passed to startResolutionForResult
     * when a Drive connection needs user action, and a RESULT_OK reply reconnects the same client.
     * RC_DRIVE on success jumps straight to the done step.
     */
    private static final int RC_DRIVE = 10000;
    private static final int RC_GOOGLE = 10001;
    private static final int RC_GEX_IMPORT = 10002;
    /**
     * Values of pendingAction, compared only with pendingAction in onConnected and the folder
     * lookup callbacks. There they decide whether a missing Drive folder is created (upload) or
     * reported as no backup found (restore).
     */
    private static final int DRIVE_UPLOAD = 10002;
    private static final int DRIVE_RESTORE = 10003;
    /**
     * Step ids dispatched by driveStep and retryDriveFolderCheck. The lookup and create steps
     * raise the static counters before calling Drive; FETCH_APP_FOLDER, SAY_DONE, QUERY_APP_FOLDER
     * and WAIT_REMOVE_DIALOG act without counting.
     */
    private static final int CHECK_GD_FOLDERS = 20001;
    private static final int CREATE_APP_FOLDER = 20003;
    private static final int FETCH_FOLDERS_RETRY = 20004;
    private static final int CREATE_BACKUP_FOLDER = 20005;
    private static final int FETCH_APP_FOLDER = 20006;
    private static final int SAY_DONE = 20007;
    private static final int GET_DRIVE_NAME = 20008;
    private static final int QUERY_APP_FOLDER = 20009;
    private static final int WAIT_REMOVE_DIALOG = 20012;
    /**
     * Tags given to dialogs; onResult and onNegative compare the answering dialog's tag against
     * these to choose the next step, so each string must stay distinct from the others.
     */
    private static final String CALL_ACTION_LEARN_MORE = "learnMore";
    private static final String SAVE_SD = "save";
    private static final String RESTORE = "restore";
    private static final String GD_BACKUP = "gdrestore";
    private static final String BACKUP_RESTORE_CONFIRMED = "restoreConfirmed";
    private static final String GD_BACKUP_RESTORE_CONFIRMED = "GDrestoreConfirmed";
    private static final int BACKUP_LEARN_MORE_ID = 100;
    private static final String SAVE_CONFIRMED = "saveConfirmed";
    /**
     * The counters are tested with a strict greater-than before they are raised. After onConnected
     * zeroes them, one kind of lookup can run six times: counts 0 to 5 pass, and the seventh
     * attempt sees 6 and stops with the connection-failed message.
     */
    private static final int MAX_FOLDER_CHECKS = 5;

    /**
     * Static, so the last name accepted for a Drive upload is offered again as the default on
     * later uploads while the process lives. It is also the name passed to exportToZip for the
     * uploaded file.
     */
    private static String gdBackupName = null;

    /**
     * Stays -1 until a Drive button is pressed. It must be set before connect() because
     * onConnected reads it to pick the first step, and the folder callbacks read it to choose
     * between creating and reporting.
     */
    private int pendingAction = -1;
    public Bundle extras;
    public int destinationId = -1;
    /**
     * Read from the intent extras with defaults 100 and -1, and only handed on to the menu,
     * navigation and learn-more helpers.
     */
    public byte destination = 100;
    public Context context;
    public Context appContext;
    /**
     * Both are created in onCreate: mainHandler on the UI thread, workerHandler on a dedicated
     * looper thread. Local exports, Drive downloads and support checks after a restore are posted
     * to workerHandler.
     */
    protected Handler mainHandler;
    protected Handler workerHandler;
    /**
     * Taken from GoalistDatabase.getInstance in onCreate, unless a database is already set and
     * open.
     */
    public GoalistDatabase database;

    /**
     * The dialog whose text and audio checkbox are read later. includeAudioChecked,
     * reshowSaveDialog and the Save branch of onResult read it after it has been hidden, so it is
     * not cleared when the dialog closes. It is also stored in the saved instance state and read
     * back from it.
     */
    FlexibleDialog activeDialog;
    /**
     * Built once in onCreate and shared by every flow; it is shown while work runs and hidden on
     * the flows' exit paths, including whenever isDriveClientConnected returns false.
     */
    FlexibleDialog loadingDialog;
    private FlexibleDialog doneDialog;
    public LinearLayout outerLayout;

    /**
     * Filled by openGexExport and read by writeExportHtml, findLogName and hasLogGroupEntries. The
     * export loops iterate these lists without null checks, so openGexExport must run before an
     * export is written.
     */
    List<GoalProgress> valueList;
    List<ElementStyle> categoryList;
    List<TaskSet> taskSetList;
    List<CodedValue> logGroupList;
    private List<TaskObject> logList;

    /**
     * Theme helper passed to the export dialog's section headers.
     */
    private ThemeHelper infoHelper;
    public IconSet theme;
    public int colorScheme;
    /**
     * Rebuilt by listDriveBackups on each listing. onResult and downloadCallback search it by
     * title to turn the user's choice back into a DriveFile.
     */
    private List<DriveEntry> driveEntries = new ArrayList<DriveEntry>();
    /**
     * Static handles set when a lookup finds the matching folder. Each flow runs the lookups again
     * and overwrites them. uploadContentsCallback and listDriveBackups need gdBackupFolder, and
     * createDriveBackupFolder needs gdGoalistFolder.
     */
    private static DriveFolder gdGoalistFolder = null;
    private static DriveFolder gdBackupFolder = null;
    /**
     * Static lookup counters, zeroed in onConnected and compared with MAX_FOLDER_CHECKS by both
     * step runners.
     */
    private static int goalistFolderChecks = 0;
    private static int backupFolderChecks = 0;
    /**
     * Title of the backup the user picked. The RESTORE and GD_BACKUP answers set it, and the
     * confirmation step and downloadCallback read it.
     */
    private String restoreFileName;

    /**
     * Joins the fields inside the MTE, MON and TAG hidden inputs. A tag input built with it reads
     * like "7|.|-1|.|12|.|-1|.|-1|.|-1".
     */
    public String separator = "|.|";
    /**
     * Passes rhs before lhs, reversing compareBackupFiles, so the restore chooser lists first the
     * files that comparison ranks last.
     */
    Comparator<File> fileComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return compareBackupFiles(context, rhs, lhs);
        }
    };

    private GoogleApiClient apiClient;

    public Backup() {
        new HashMap<>();
    }

    /**
     * Reverses escapeHtml, except that every <br/> becomes "\n". &amp; is decoded last so an
     * escaped entity survives one round: "&amp;lt;" contains no "&lt;" substring, passes the
     * earlier steps untouched and ends as "&lt;" rather than "<". A blank source is returned as it
     * is.
     */
    public static String unescapeHtml(String source) {
        if(AppUtils.isBlank(source)) return source;
        return source.replace("<br/>", "\n")
                .replace("&#8216;", "'")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&amp;", "&");
    }

    /**
     * "&" is replaced first so the entities added by the later steps are not escaped again: "a<b"
     * becomes "a&lt;b", not "a&amp;lt;b". The pairs "\r\r" and "\n\r" become one <br/> each before
     * single characters are handled. "\r\n" is not one of those pairs, so its two characters give
     * "<br/><br/>". A blank source is returned as it is.
     */
    public static String escapeHtml(String source ) {
        if(AppUtils.isBlank(source)) return source;
        return source.replace( "&", "&amp;" )
                .replace( "<", "&lt;" )
                .replace( ">", "&gt;" )
                .replace( "'", "&#8216;")
                .replace("\r\r", "<br/>")
                .replace("\n\r", "<br/>")
                .replace("\n", "<br/>")
                .replace( "\r", "<br/>" );
    }

    /**
     * Closes the content div that openExpanderHtml leaves open; writeExportHtml pairs each call
     * with an earlier open.
     */
    private String closeExpanderHtml() {
        return "</div>";
    }


    /**
     * Emits a clickable header div and opens the "<id>-content" div. The header's onclick uses
     * jQuery, loaded in the export's head, to toggle the content and the header's "expanded"
     * class. The content div stays open until closeExpanderHtml.
     */
    private String openExpanderHtml(String id, String title) {
        return "<div id='" + id + "' class='expander expanded' " +
                " onclick='$(\"#" + id + "-content\").toggle(); " +
                " $(this).toggleClass(\"expanded\")'>" + title +
                "</div>" +
                "<div id='" + id + "-content' class='expander-content'>";
    }

    /**
     * Builds the date part and the time part with two sets of buildDateString flags. The date part
     * then goes through parseBackupDate so it appears in backup_date_format. driveStep uses the
     * result in the default Drive backup name.
     */
    public static String formatMillisLabel(Context context, long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String dateStr = DateTimeUtils.buildDateString(context, cal, null, null, true, true, true, false, false, false, false);
        String timeStr = DateTimeUtils.buildDateString(context, cal, null,null,false,false,false,true,true, true,false);
        return parseBackupDate(context, dateStr) + " " + timeStr;
    }

    /**
     * Linear search of logList for a log with a matching index. It returns "" when none matches,
     * so a monitor pointing at a missing log gets an empty label.
     */
    private String findLogName(int index) {
        for(TaskObject log : logList){
            if(log.getIndex() == index){
                return log.getTitle();
            }
        }
        return "";
    }

    /**
     * Hidden MTE input linking a tag to one record. The value holds six separator-joined slots:
     * tag id, value id, goal id, task group id, task id and task type, with -1 in slots that do
     * not apply. Only the goal slot is filled here, so tag 7 on goal 12 gives
     * "7|.|-1|.|12|.|-1|.|-1|.|-1".
     */
    private String goalTagInputHtml(ReminderItem t, ChecklistEntry g){
        String tag = "<input type='hidden' class='MTE' value='";
        tag += t.getItemId() + separator;
        tag += "-1" + separator;
        tag += g.getSequence() + separator;
        tag += "-1" + separator;
        tag += "-1" + separator;
        tag += "-1";
        tag += "'";
        tag += " />";
        return tag;
    }

    /**
     * Same six-slot layout as goalTagInputHtml, with the task group's getRevision() in the fourth
     * slot.
     */
    private String projectTagInputHtml(ReminderItem t, TaskSnapshot p){
        String tag = "<input type='hidden' class='MTE' value='";
        tag += t.getItemId() + separator;
        tag += "-1" + separator;
        tag += "-1" + separator;
        tag += p.getRevision() + separator;
        tag += "-1" + separator;
        tag += "-1";
        tag += "'";
        tag += " />";
        return tag;
    }

    /**
     * Same six-slot layout, filling the task id and the type derived from getTaskType() into the
     * last two slots.
     */
    private String taskTagInputHtml(ReminderItem t, Task task){
        String tag = "<input type='hidden' class='MTE' value='";
        tag += t.getItemId() + separator;
        tag += "-1" + separator;
        tag += "-1" + separator;
        tag += "-1" + separator;
        tag += task.getTaskId() + separator;
        final int type = (task.getTaskType() == 1
                && task.getValueId() > 0) ? 1 : task.getTaskType();
        tag += type;
        tag += "'";
        tag += " />";
        return tag;
    }

    /**
     * Same six-slot layout, with the value's getGoalId() in the second slot.
     */
    private String valueTagInputHtml(ReminderItem t, GoalProgress v){
        String tag = "<input type='hidden' class='MTE' value='";
        tag += t.getItemId() + separator;
        tag += v.getGoalId() + separator;
        tag += "-1" + separator;
        tag += "-1" + separator;
        tag += "-1" + separator;
        tag += "-1";
        tag += "'";
        tag += " />";
        return tag;
    }

    /**
     * Formats the current time with the backup_date_format string resource. onClick prefixes the
     * result with "goalist-" to form the default local backup name.
     */
    public static String backupDateName(Context context) {
        Calendar cal = Calendar.getInstance();
        return (String) DateFormat.format(context.getString(R.string.backup_date_format), cal.getTime());
    }

    /**
     * Compares the lastModified times rendered by formatDateTimeShort as strings. Equal strings
     * fall back to the raw millisecond times and then to file names, so two files with the same
     * timestamp still get a fixed order. rotateBackups uses this order as it is; fileComparator
     * uses it reversed.
     */
    private static int compareBackupFiles(Context context, File f1, File f2) {
        String f1date = DateTimeUtils.formatDateTimeShort(context, f1.lastModified());
        String f2date = DateTimeUtils.formatDateTimeShort(context, f2.lastModified());
        int compareDates = f1date.compareTo(f2date);
        if(compareDates != 0){
            return compareDates;
        } else {
            if(f1.lastModified() != f2.lastModified()){
                if(f1.lastModified() > f2.lastModified()){
                    return 1;
                } else {
                    return -1;
                }
            } else {
                return f1.getName().compareTo(f2.getName());
            }
        }
    }

    /**
     * Returns "" when no tag has this id, so a monitor's label still builds.
     */
    private String getTagName(int tagId) {
        final ReminderItem tag = database.getTagById(tagId);
        if(tag == null) return "";
        return tag.getItemName();
    }

    /**
     * Parses the string with DateTimeUtils.parseDate and reformats it with a SimpleDateFormat
     * built from backup_date_format in the default locale.
     */
    public static String parseBackupDate(Context context, String dateIdStr) {
        Calendar cal = DateTimeUtils.parseDate(dateIdStr);
        Date date = cal.getTime();
        return (new SimpleDateFormat(context.getString(R.string.backup_date_format))).format(date);
    }

    /**
     * True when at least one log has this group code as its sort index; writeExportHtml uses it to
     * skip empty log groups.
     */
    private boolean hasLogGroupEntries(int sortIndex) {
        for(TaskObject log : logList) {
            if(log.getSortIndex() == sortIndex) return true;
        }
        return false;
    }

    /**
     * Builds one task row and returns {note count as text, html}. When margin is above 0, it opens
     * a new <tr> and adds that many empty cells before the content. When margin is 0, no <tr> is
     * opened and the cell continues a row the caller already started, as the first task on a
     * task-group row does. The row always ends with </tr>.
     */
    private String[] buildTaskRowHtml(boolean includeIds, Task task, int categoryId, int margin, String altColor, int colspan, boolean withNotes, boolean withChecklists, boolean withTags) {
        String updateQuery;
        String name;
        Checklist list = null;
        int noteCount = 0;

        name = task.getName();
        // Prefix of the hidden inputs that carry the task's fields. Appending a field name gives
        // ids such as "TA42id" or "TA42name" for task 42.
        updateQuery = "<input type='hidden' id='" + "TA" + task.getTaskId();

        String html = "";
        final StringBuilder contentBuilder = new StringBuilder();
        if(margin > 0) {
            contentBuilder.append("<tr>");
        }
        for(int i = 0; i < margin; i ++) {
            contentBuilder.append("<td></td>");
        }

        String genTxt = "";
        final List<Integer> noteIds = new ArrayList<Integer>();
        final List<ViewSettings> notes = new ArrayList<ViewSettings>();
        if(withNotes) {
            // Only notes whose getMaxRows() equals 10 are kept. Each kept note is escaped and
            // separated from the previous one by <hr/>; its id and object are kept for the hidden
            // inputs below.
            for(int nId : task.getNoteIds()){
                ViewSettings infoNote = database.findNoteById(nId);
                if(infoNote.getMaxRows() != 10) continue;
                noteIds.add(nId);
                notes.add(infoNote);
                if(!AppUtils.isBlank(genTxt)) genTxt += "<hr/>";
                genTxt += escapeHtml(infoNote.getFooter());
            }
        }

        String clTxt = "";
        if(withChecklists) {
            if (task.getChecklistId() > 0) {
                list = database.getChecklistById(task.getChecklistId());
                if(list != null) {
                    // The checklist header and opening <ul> are added when the first item arrives;
                    // line breaks inside each item become <br/>.
                    for(Checklist.Item item : list.getItems()){
                        if(AppUtils.isBlank(clTxt)) clTxt = "<span class='header checklist'>" + getString(R.string.checklist) + ":</span><ul class='checklist'>";
                        clTxt += "<li>" + item.getValue().replace("\n","<br/>") + "</li>";
                    }
                    clTxt += "</ul>";
                }
            }
        }

        contentBuilder.append("<td colspan='" + colspan + "' class='content " + altColor + "'>");

        contentBuilder.append("<span class='task name'>" + escapeHtml(name) + "</span>");
        if(!AppUtils.isBlank(genTxt)) {
            contentBuilder.append("<span class='task notes'>" + genTxt + "</span>");
        }
        if(!AppUtils.isBlank(clTxt)) {
            contentBuilder.append("<span class='task checklist'>" + clTxt + "</span>");
        }

        final String tagStr;
        if(!withTags) {
            tagStr = "";
        } else {
            // Every tag of the task gets an MTE input inside this cell, whether or not another
            // record carries the same tag. writeExportHtml deduplicates only its own tag inputs,
            // through addTagOnce.
            final List<ReminderItem> tags = database.getTagsFor("task", task.getTaskId(), task.getTaskType());
            if (tags == null || tags.size() < 1) {
                tagStr = "";
            } else {
                String tmpStr = "<span class='header tags'>Tags:</span><ul class='tags'>";
                for (ReminderItem tag : tags) {
                    contentBuilder.append(taskTagInputHtml(tag, task));
                    tmpStr += "<li>" + tag.getItemName() + "</li>";
                }
                tmpStr += "</ul>";
                tagStr = tmpStr;
            }
        }

        if(!AppUtils.isBlank(tagStr)) {
            contentBuilder.append(tagStr);
        }

        // includeIds adds the hidden inputs that carry the task's stored fields. Task-set rows
        // pass false and get only the visible cell, because their item fields are written as MTS
        // inputs instead.
        if(includeIds) {
            contentBuilder.append(updateQuery + "id' value='" + task.getTaskId() + "' />" + "\n");
            contentBuilder.append(updateQuery + "categoryId' value='" + categoryId + "' />" + "\n");
            contentBuilder.append(updateQuery + "valueId' value='" + task.getValueId() + "' />" + "\n");
            contentBuilder.append(updateQuery + "goalId' value='" + task.getGoalId() + "' />" + "\n");
            contentBuilder.append(updateQuery + "projectId' value='" + task.getProjectId() + "' />" + "\n");
            contentBuilder.append(updateQuery + "name' value='" + escapeHtml(name) + "' />" + "\n");
            contentBuilder.append(updateQuery + "taskType' value='" + task.getTaskType() + "' />" + "\n");
            contentBuilder.append(updateQuery + "defaultDuration' value='" + task.getDefaultDuration() + "' />" + "\n");
            contentBuilder.append(updateQuery + "everyday' value='" + task.getEveryDay() + "' />" + "\n");
            contentBuilder.append(updateQuery + "everydayData' value='" + task.getSerialized(context) + "' />" + "\n");
            contentBuilder.append(updateQuery + "fdByDefault' value='" + task.getFdByDefault() + "' />" + "\n");
            // Note ids are joined only when notes were requested. The checklist is written with
            // list.encode(10) and escaped.
            contentBuilder.append(updateQuery + "genNoteIDs' value='" + (!withNotes ? "" : AppUtils.joinIntLists(noteIds)) + "' />" + "\n");
            contentBuilder.append(updateQuery + "cl' value='" + (list == null ? "" : escapeHtml(list.encode(10))) + "' />" + "\n");
            // Notes are counted only inside this branch, so a call with includeIds false reports 0
            // notes. Each note's hidden inputs use "NOG" plus getFontSize() as their id prefix,
            // and the type field carries getMaxRows().
            if(withNotes) {
                for(ViewSettings note : notes) {
                    noteCount ++;
                    final String updateQueryN = "<input type='hidden' id='" + "NOG" + note.getFontSize();
                    contentBuilder.append(updateQueryN + "id' value='" + note.getFontSize() + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "type' value='" + note.getMaxRows() + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "text' value='" + escapeHtml(note.getFooter()) + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "showUTN' value='" + note.getShowUtn() + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "showAMD' value='" + note.getShowAmd() + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "enableHTML' value='" + note.getEnableHtml() + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "simplifiedHTML' value='" + note.getSimplifiedHtml() + "' />" + "\n");
                    contentBuilder.append(updateQueryN + "taskId' value='" + task.getTaskId() + "' />" + "\n");
                }
            }
        }

        contentBuilder.append("</td>");
        contentBuilder.append("</tr>\n");

        html = contentBuilder.toString();

        // Callers read the count back with Integer.valueOf and add it to their note total.
        return new String[] {noteCount + "",html};
    }

    /**
     * Runs the import on a new thread. A non-blank string from importDatabaseFromFile is shown as
     * the message and ends the restore. On success, the welcome flag, the support flag under one
     * condition, cached module and task-set values, cached configuration and the last support
     * check are reset, and defaults are applied. Support levels are then checked again on
     * workerHandler. Exceptions are shown as an error dialog with the exception text.
     */
    private void restoreFromFile(final File backupFile){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String error = database.importDatabaseFromFile(backupFile);
                    if (!AppUtils.isBlank(error)) {
                        DialogFactory.showOkMessageText(context, error);
                        return;
                    }
                    AppUtils.removePreference(context, PrefKey.WELCOME_SHOWN_ON.name(), false);
                    // The support flag is looked up under the level key of one SKU. When it is
                    // set, the module index cache is cleared, and the flag itself is cleared too
                    // when the stored level type equals 5023.
                    final String supportTag = BillingShop.levelKey(BillingShop.codeForSku("support_3_001"));
                    if(AppUtils.getBooleanPref(context, supportTag)){
                        final int level = BillingShop.getLevelType(context, BillingShop.codeForSku("support_3_001"));
                        if(level == 5023) {
                            BillingShop.clearSupport(context, supportTag);
                        }
                        Modules.clearCachedIndex();
                    }
                    Categories.cachedTaskSetsId = -100;
                    // The done dialog's button hides both the loading dialog and the done dialog,
                    // so the loading dialog stays up until the user confirms.
                    doneDialog = DialogFactory.showOkDialog(context, null,
                            getString(R.string.done_restart_app), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FlexibleDialog.hideDialogWhenReady(loadingDialog);
                                    FlexibleDialog.hideDialogWhenReady(doneDialog);
                                }
                            });
                    Conf.resetCache();
                    Settings.applyDefaults(context);
                    AppUtils.removePreference(context, PrefKey.LAST_SUPP_CHECK.name(), true);
                    Modules.checkSupportLevels(context, workerHandler);
                } catch(Exception e) {
                    DialogFactory.showOkTitleMessageText(context, R.string.error, e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Deletes old backups at most once per day. Files modified within AB_ROTATE_DAYS of today
     * count as in time and the rest as old. Old files are deleted from the front of the sorted
     * list until the in-time files plus the remaining old ones equal AB_ROTATE_KEEP. If the
     * in-time files already reach that number, every old file is deleted. AB_ROTATE_LAST is
     * written only after a deletion pass, so any earlier return lets the check run again later the
     * same day.
     */
    public static void rotateBackups(final Context context) {
        if (!Conf.getBoolean(context, PrefKey.AB_ROTATE.name())) {
            /* rotation off */
            return;
        }
        final String today = DateTimeUtils.getTodayKey(context);
        if (today.equals(Conf.getString2(context, PrefKey.AB_ROTATE_LAST.name()))) {
            /* it has already been rotated today */
            return;
        }

        final int ageLimit = Conf.getInt2(context, PrefKey.AB_ROTATE_DAYS.name());
        final int keep = Conf.getInt2(context, PrefKey.AB_ROTATE_KEEP.name());
        if ((ageLimit <= 0) || (keep <= 0)) {
            /* invalid variable values */
            return;
        }

        final File backupDir = GoalistDatabase.getExternalDir();
        if ((backupDir == null) || !backupDir.exists()) {
            /* the backup dir does not exists */
            return;
        }

        File[] files = backupDir.listFiles();
        // This early exit counts every entry in the directory, including manual backups and the
        // HTML export, even when only auto backups are rotated.
        if ((files == null) || (files.length <= keep)) {
            /* too few backups -> nothing to do */
            return;
        }

        /* sort backup files by date */
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return compareBackupFiles(context, lhs, rhs);
            }
        });

        List<File> oldOnes = new ArrayList<File>();
        int inTime = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // With AB_ROTATE_ONLY_AUTO set, files whose names lack the "-auto" or "-auto.zip"
            // ending are neither counted as in time nor deleted.
            if (Conf.getBoolean(context, PrefKey.AB_ROTATE_ONLY_AUTO.name())) {
                /* files on manual backups don't end with '-auto' */
                if (!file.getName().endsWith("-auto") && !file.getName().endsWith("-auto.zip")) {
                    continue;
                }
            }
            final String fileDay = DateTimeUtils.formatDateTimeShort(context, file.lastModified());
            // A file whose day is ageLimit days back or newer counts as in time. With ageLimit 7,
            // a 7-day-old file counts as in time and an 8-day-old file is old.
            final long daysBetween = DateTimeUtils.daysBetween(fileDay, today);
            if (daysBetween <= ageLimit) {
                inTime++;
            } else {
                oldOnes.add(file);
            }
        }

        final int fileCount = oldOnes.size();
        /* how many old files can we delete while keeping the required number of new ones? */
        final int removableCount = keep - inTime;
        if ((fileCount <= removableCount)) {
            /* nothing to do: no file to be deleted */
            return;
        }
        // Worked example: with keep 5, 2 files in time and 8 old, removableCount is 3 and 8
        // exceeds it. deleteCount becomes 8 - 3 = 5, leaving 2 in-time and 3 old files, which is
        // 5. With 6 in time and 4 old, removableCount is -1 and all 4 old files are deleted.
        int deleteCount = oldOnes.size();
        if (inTime < keep) {
            deleteCount-= (keep - inTime);          // this is actually equivalent to "deleteCount = oldOnes.size() - (keep - inTime);"
        }
        if (deleteCount <= 0) {
            return;
        }
        for (int i = 0; i < deleteCount; i++) {
            oldOnes.get(i).delete();
        }

        Conf.putString2(context, PrefKey.AB_ROTATE_LAST.name(), today);
    }

    /**
     * A goal passes when its value id, read from getGroupId(), is among the fully selected value
     * ids, or when its own id, getSequence(), was chosen.
     */
    private boolean goalMatchesFilter(ChecklistEntry g, List<Integer> valueIds, List<Integer> goalIds) {
        return valueIds.contains(g.getGroupId()) || goalIds.contains(g.getSequence());
    }

    /**
     * A task group passes when getCount() is among the fully selected value ids, or when
     * getRevision() was chosen as a task group id.
     */
    private boolean projectMatchesFilter(TaskSnapshot p, List<Integer> valueIds, List<Integer> projectIds) {
        return valueIds.contains(p.getCount()) || projectIds.contains(p.getRevision());
    }

    /**
     * A task passes when its value is fully selected or its own id was chosen.
     */
    private boolean taskMatchesFilter(Task t, List<Integer> valueIds, List<Integer> tasksIds) {
        return valueIds.contains(t.getValueId()) || tasksIds.contains(t.getTaskId());
    }

    /**
     * Counterpart for the category section: a task passes when its category was fully selected or
     * its own id was chosen.
     */
    private boolean categoryTaskMatchesFilter(Task t, List<Integer> categoryIds, List<Integer> tasksIds) {
        return categoryIds.contains(t.getCategoryId()) || tasksIds.contains(t.getTaskId());
    }

    /**
     * Asks Drive for new, empty contents. uploadContentsCallback fills them with the zip backup
     * and creates the file in gdBackupFolder.
     */
    private void fetchDriveAppFolder(){
        Drive.DriveApi.newDriveContents(apiClient).setResultCallback(uploadContentsCallback);
    }

    /**
     * Returns true only when the tag is appended: tags flagged "H" and tags whose id is already in
     * the list are skipped. writeExportHtml uses the result to emit each tag's value-, goal- and
     * group-level MTE input only once, and the list feeds the final TAG inputs.
     */
    private boolean addTagOnce(ReminderItem tag, List<ReminderItem> tags){
        if(tag.getItemFlag().equals("H")) {
            AppUtils.logError("Skipping hidden tag");
            return false;
        }
        if(tags == null) {
            AppUtils.logWithTag("w", "list is null");
            tags = new ArrayList<ReminderItem>();
        }
        for(ReminderItem t : tags){
            if(t.getItemId() == tag.getItemId()) return false;
        }
        tags.add(tag);
        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." segments. The separator is appended so that a
     * sibling such as "/cache2/x" does not pass as inside "/cache". downloadCallback relies on
     * this because the local file takes its name from the Drive title.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        final String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Alternates the stripe class. If the previous class starts with " alt ", the next one is " "
     * plus className; otherwise it is " alt " plus className. Starting from "" with "red" gives "
     * alt red", then " red", then " alt red". Seeding with " alt " makes the first result the
     * plain one.
     */
    private String appendAltClass(String altColor, String className) {
        String ac = altColor.startsWith(" alt ") ? " " : " alt ";
        ac += className;
        return ac;
    }

    /**
     * The DriveIdResult itself is not read; the file is found again in driveEntries by
     * restoreFileName. The work is posted to workerHandler because open(...).await() blocks the
     * calling thread until Drive answers. The contents are copied into the app cache under the
     * Drive title and then restored with restoreFromFile.
     */
    final private ResultCallback<DriveApi.DriveIdResult> downloadCallback =
            new ResultCallback<DriveApi.DriveIdResult>() {
                @Override
                public void onResult(DriveApi.DriveIdResult viewContentsResult) {
                    final Context ctx = Backup.this.context;
                    AppUtils.postRunnable(ctx, workerHandler, new Runnable() {
                        @Override
                        public void run() {
                            DriveFile driveFile = null;
                            for (DriveEntry e : driveEntries) {
                                if (e.name.equals(restoreFileName)) {
                                    driveFile = e.file;
                                    break;
                                }
                            }
                            if (driveFile == null) {
                                AppUtils.logWithTag("e", "driveFile==null");
                                return;
                            }
                            // 268435456: open the drive file read-only
                            final DriveApi.DriveContentsResult openContentsResult =
                                    driveFile.open(apiClient, 268435456, null).await();
                            if (!openContentsResult.getStatus().isSuccess()) return;
                            try {
                                // The target path must stay inside the cache directory before
                                // anything is written, because the file name comes from the Drive
                                // title.
                                final File tmpDir = context.getCacheDir();
                                final File backupFile = new File(tmpDir, restoreFileName);
                                if (!isInsideDir(tmpDir, backupFile)) {
                                    FlexibleDialog.hideDialogWhenReady(loadingDialog);
                                    DialogFactory.showOkTitleMessageText(context, R.string.error, String.format(getString(R.string.sth_not_found), restoreFileName));
                                    return;
                                }
                                final DriveContents driveContents = openContentsResult.getDriveContents();
                                try (final BufferedInputStream is = new BufferedInputStream(driveContents.getInputStream());
                                     final BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(backupFile))) {
                                // Copies in 1 KB blocks; try-with-resources closes both streams
                                // before the contents are discarded.
                                byte[] b = new byte[1024];
                                int byteCount;
                                while ((byteCount = is.read(b)) != -1) {
                                    os.write(b, 0, byteCount);
                                }

                                AppUtils.logError("UPL closing outputStream");
                                AppUtils.logError("UPL closing file");
                                }
                                // Discarding releases the opened contents without committing
                                // anything, since they were only read.
                                driveContents.discard(apiClient);

                                // restoreFromFile runs the import on its own thread, so the
                                // loading dialog is hidden here while the restore is still
                                // running; the done dialog appears when it ends.
                                if (backupFile.exists()) {
                                    restoreFromFile(backupFile);
                                    FlexibleDialog.hideDialogWhenReady(loadingDialog);
                                } else if(!backupFile.exists()) {
                                    FlexibleDialog.hideDialogWhenReady(loadingDialog);
                                    DialogFactory.showOkTitleMessageText(context, R.string.error, String.format(getString(R.string.sth_not_found), backupFile));
                                }
                            } catch (Exception e) {
                                AppUtils.logMessage(context, "e", "Error", e);
                                DialogFactory.showOkMessageText(context, e.getLocalizedMessage());
                            }
                        }
                    }, false, true);
                }
            };


    /**
     * Runs after the app folder is created and does not store the new folder. FETCH_FOLDERS_RETRY
     * reaches findDriveBackupFolder, which finds gdGoalistFolder null and sends the flow back to
     * CHECK_GD_FOLDERS. That query then finds and stores the new folder. Each round spends one
     * lookup from each counter.
     */
    ResultCallback<DriveFolder.DriveFolderResult>
            goalistFolderCallback = new
            ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if(!isContentsResultOk(result)) return;
                    driveStep(FETCH_FOLDERS_RETRY);
                }
            };

    /**
     * Runs after the backup folder is created and goes straight to FETCH_APP_FOLDER without
     * storing the folder. If gdBackupFolder is still null when the contents arrive,
     * uploadContentsCallback returns to the backup folder lookup, which stores the folder and
     * requests fresh contents.
     */
    ResultCallback<DriveFolder.DriveFolderResult>
            backupFolderCallback = new
            ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult result) {
                    if(!isContentsResultOk(result)) return;
                    driveStep(FETCH_APP_FOLDER);
                }
            };

    /**
     * Builds the zip with exportToZip under gdBackupName, using the audio checkbox state, and
     * copies it into the Drive contents' output stream. It then creates a file in gdBackupFolder
     * titled with the zip's name, and fileCreatedCallback finishes the flow. A failed contents
     * request or a null zip shows a message and stops.
     */
    ResultCallback<DriveApi.DriveContentsResult>
            uploadContentsCallback = new
            ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
                    try {
                        if (!driveContentsResult.getStatus().isSuccess()) {
                            DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                            return;
                        }
                        AppUtils.logMessage(context, "d", "Uploading file", null);
                        final OutputStream os = driveContentsResult.getDriveContents().getOutputStream();
                        AppUtils.logError("UPL stream=" + os);
                        // includeAudioChecked reads activeDialog, which at this point is the name
                        // dialog from the name step: hidden, but still referenced.
                        final File backupFile = database.exportToZip(gdBackupName, includeAudioChecked());

                        if (backupFile == null) {
                            DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                            return;
                        }
                        final BufferedInputStream is = new BufferedInputStream(new FileInputStream(backupFile));
                        try {
                        AppUtils.logError("UPL file=" + is);
                        byte[] b = new byte[1024];
                        int byteCount;
                        while ((byteCount = is.read(b)) != -1) {
                            AppUtils.logError("UPL read=" + byteCount);
                            os.write(b, 0, byteCount);
                        }

                        AppUtils.logError("UPL closing outputStream");
                        AppUtils.logError("UPL closing file");
                        } finally {
                            // The stream is closed in finally before createFile is called with the
                            // same DriveContents.
                            os.close();
                            is.close();
                        }

                        final MetadataChangeSet.Builder changeSetBuilder = new MetadataChangeSet.Builder();
                        changeSetBuilder.setMimeType("application/x-sqlite3");
                        changeSetBuilder.setTitle(backupFile.getName());
                        changeSetBuilder.setDescription("This is a backup of Goalist database");
                        final MetadataChangeSet mDatabaseChangeSet = changeSetBuilder.build();
                        AppUtils.logError("UPL metadata built");
                        if (gdBackupFolder == null) {
                            driveStep(FETCH_FOLDERS_RETRY);
                            return;
                        }
                        gdBackupFolder.createFile(apiClient, mDatabaseChangeSet, driveContentsResult.getDriveContents())
                                .setResultCallback(fileCreatedCallback);
                        AppUtils.logError("UPL createFile run");
                    } catch(IOException e) {
                        AppUtils.logMessage(context, "e", "Error", e);
                        FlexibleDialog.hideDialogWhenReady(loadingDialog);
                        DialogFactory.showOkTitleMessageText(context, R.string.error, e.toString());
                    }
                }
            };

    /**
     * On success, hands over to SAY_DONE, which hides the loading dialog and shows the saved
     * snackbar. On failure, isFileResultOk has already shown the message.
     */
    private final ResultCallback<DriveFolder.DriveFileResult>
            fileCreatedCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            AppUtils.logError("fileCallback" + " START");
            if(!isFileResultOk(result)) {
                AppUtils.logMessage(context, "e", "Error putting file: " + result.getStatus().getStatusMessage(), null);
                return;
            }
            AppUtils.logError("fileCallback" + " calling SAY_DONE");
            driveStep(SAY_DONE);
        }
    };

    /**
     * Runs one step of the Google Drive upload flow.
     */
    public void driveStep(int stepID)
    {
        /* give up after too many folder lookups */
        try {
        if (goalistFolderChecks > MAX_FOLDER_CHECKS) {
            AppUtils.logMessage(context, "e", "mGDGoalistFolderChecks > MAX_FOLDER_CHECKS", null);
            DialogFactory.showOkMessage(context, R.string.connection_failed);
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
            return;
        }
        if (backupFolderChecks > MAX_FOLDER_CHECKS) {
            AppUtils.logMessage(context, "e", "mGDBackupFolderChecks > MAX_FOLDER_CHECKS", null);
            DialogFactory.showOkMessage(context, R.string.connection_failed);
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
            return;
        }

        /* stop if the Google Drive client is not connected */
        if(!isDriveClientConnected()){
            return;
        }

        // Name step: shows the save dialog with the previous Drive name, or "Goalist <backup dir>
        // <date time>", plus the stored audio choice. The listener in the positive slot only
        // closes both dialogs. The listener in the negative slot reads and checks the name, then
        // starts the folder lookups.
        if (stepID == GET_DRIVE_NAME) {
            final String defaultName = "Goalist " + getString(R.string.backup_dir_name) + " " +
                    formatMillisLabel(context, System.currentTimeMillis());
            activeDialog = buildSaveDialog(AppUtils.isBlank(gdBackupName) ? defaultName : gdBackupName,
                    SAVE_SD, Conf.getBoolean(context, PrefKey.BACKUP_GD_INCLUDE_AUDIO.name()),
                    null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FlexibleDialog.hideDialogWhenReady(activeDialog);
                    FlexibleDialog.hideDialogWhenReady(loadingDialog);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activeDialog == null) {
                        return;
                    }
                    FlexibleDialog.hideDialogWhenReady(activeDialog);
                    // The text is read after the dialog is hidden; activeDialog still refers to
                    // it, so its input is still available.
                    gdBackupName = activeDialog.getTrimmedText(SAVE_SD);
                    Conf.putBoolean(context, PrefKey.BACKUP_GD_INCLUDE_AUDIO.name(), includeAudioChecked());
                    if(gdBackupName != null) gdBackupName = gdBackupName.trim();
                    // A blank name or one rejected by isSafeText shows a message whose OK reruns
                    // this step. A blank name brings back the default; a rejected name is offered
                    // again because gdBackupName already holds it.
                    if (AppUtils.isBlank(gdBackupName)) {
                        DialogFactory.showOkDialog(context, null,
                                context.getString(R.string.name_cannot_be_empty), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        driveStep(GET_DRIVE_NAME);
                                    }
                                });
                        return;
                    }
                    if (!AppUtils.isSafeText(gdBackupName)) {
                        DialogFactory.showOkDialog(context, null,
                                context.getString(R.string.filename_can_contain), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        driveStep(GET_DRIVE_NAME);
                                    }
                                });
                        return;
                    }
                    driveStep(CHECK_GD_FOLDERS);
                }
            });

            return;
        }


        // Each lookup or create step raises its counter before calling Drive. This caps the
        // create-then-lookup rounds described at the folder callbacks.
        if (stepID == CHECK_GD_FOLDERS) {
            goalistFolderChecks++;
            findDriveGoalistFolder();
        } else if (stepID == CREATE_APP_FOLDER) {
            goalistFolderChecks++;
            createDriveGoalistFolder();
        } else if (stepID == FETCH_FOLDERS_RETRY) {
            backupFolderChecks++;
            findDriveBackupFolder();
        } else if (stepID == CREATE_BACKUP_FOLDER) {
            backupFolderChecks++;
            createDriveBackupFolder();
        } else if (stepID == FETCH_APP_FOLDER) {
            fetchDriveAppFolder();
        } else if (stepID == SAY_DONE) {
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
            AppUtils.showSnackbar(context, outerLayout, context.getString(R.string.file_saved), "indefinite", null, null);
        }
    } catch (Exception e) {
        AppUtils.logMessage(context, "e", "Error", e);
    }
    }

    /**
     * Creates a folder titled "Goalist" in the Drive root; goalistFolderCallback continues the
     * flow.
     */
    private void createDriveGoalistFolder()
    {
        final MetadataChangeSet.Builder changeSetBuilder = new MetadataChangeSet.Builder();
        changeSetBuilder.setTitle("Goalist");
        final MetadataChangeSet mDatabaseChangeSet = changeSetBuilder.build();
        Drive.DriveApi.getRootFolder(apiClient).createFolder(apiClient, mDatabaseChangeSet).setResultCallback(goalistFolderCallback);
    }

    /**
     * All three result checks follow one rule: a failed status shows the problem-retrieving-files
     * message, logs the failure and returns false, and the calling callback then stops.
     */
    private boolean isFileResultOk(DriveFolder.DriveFileResult result) {
        AppUtils.logError("START");
        if (!result.getStatus().isSuccess()) {
            DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
            AppUtils.logMessage(context, "e", "result is not success", null);
            return false;
        }
        AppUtils.logError("Result OK");
        return true;
    }

    private boolean isDriveResultOk(DriveApi.MetadataBufferResult result) {
        AppUtils.logError("START");
        if (!result.getStatus().isSuccess()) {
            DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
            AppUtils.logMessage(context, "e", "result is not success", null);
            return false;
        }
        AppUtils.logError("Result OK");
        return true;
    }

    private boolean isContentsResultOk(DriveFolder.DriveFolderResult result) {
        AppUtils.logError("START");
        if (!result.getStatus().isSuccess()) {
            DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
            AppUtils.logMessage(context, "e", "result is not success", null);
            return false;
        }
        AppUtils.logError("Result OK");
        return true;
    }

    /**
     * Creates the backup folder under gdGoalistFolder. It is reached only from
     * findDriveBackupFolder's not-found branch, after that method has checked that gdGoalistFolder
     * is set.
     */
    private void createDriveBackupFolder()
    {
        final MetadataChangeSet.Builder changeSetBuilder = new MetadataChangeSet.Builder();
        changeSetBuilder.setTitle(getString(R.string.backup_dir_name));
        final MetadataChangeSet mDatabaseChangeSet = changeSetBuilder.build();
        gdGoalistFolder.createFolder(apiClient, mDatabaseChangeSet).setResultCallback(backupFolderCallback);
    }

    /**
     * Looks for a non-trashed child of the app folder with the backup folder title, and restarts
     * at CHECK_GD_FOLDERS when the app folder is unknown. What follows depends on pendingAction.
     * An upload creates a missing folder or continues to FETCH_APP_FOLDER; a restore lists the
     * folder's files or reports that no backup exists.
     */
    public void findDriveBackupFolder()
    {
        AppUtils.logError("START mGDBackupFolder=" + gdBackupFolder);

        if(!isDriveClientConnected()){
            return;
        }

        if (gdGoalistFolder == null) {
            AppUtils.logMessage(context, "d", "mGDGoalistFolder == null", null);
            driveStep(CHECK_GD_FOLDERS);
            return;
        }
        AppUtils.logMessage(context, "d", "mGDGoalistFolder not null, looking for backup folder", null);
        final Query.Builder queryBuilder = new Query.Builder();
        queryBuilder.addFilter(Filters.and(
                Filters.eq(SearchableField.TITLE,
                        context.getString(R.string.backup_dir_name)),
                Filters.eq(SearchableField.TRASHED, Boolean.FALSE)));
        final Query query = queryBuilder.build();

        AppUtils.logError("Backup folder query built, running queryChildren");
        gdGoalistFolder.queryChildren(apiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                if(!isDriveResultOk(result)) return;
                AbstractDataBuffer buffer = null;
                try {
                    buffer = result.getMetadataBuffer();
                    if (buffer == null) {
                        DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                        AppUtils.logMessage(context, "w", "ERROR backup 1", null);
                        return;
                    }
                    for(Metadata ad : (AbstractDataBuffer<Metadata>) buffer) {
                        if (ad == null) {
                            AppUtils.logWithTag("e", "Metadata is null");
                            continue;
                        }
                        final DriveId dId = ad.getDriveId();
                        final String title = ad.getTitle();
                        final String mimeType = ad.getMimeType();
                        // The title filter also matches files, so the folder mime type is checked
                        // as well; the first folder that matches is used.
                        if(title.equals(getString(R.string.backup_dir_name)) && mimeType.equals("application/vnd.google-apps.folder")){
                            gdBackupFolder = Drive.DriveApi.getFolder(apiClient, dId);
                            if(pendingAction == DRIVE_UPLOAD) {
                                driveStep(FETCH_APP_FOLDER);
                            } else if(pendingAction == DRIVE_RESTORE) {
                                retryDriveFolderCheck(QUERY_APP_FOLDER);
                            }
                            return;
                        }
                    }
                    if(pendingAction == DRIVE_UPLOAD) {
                        AppUtils.logError("Backup folder NOT found, creating");
                        driveStep(CREATE_BACKUP_FOLDER);
                    } else if(pendingAction == DRIVE_RESTORE) {
                        AppUtils.logError("Did NOT find backup folder");
                        retryDriveFolderCheck(WAIT_REMOVE_DIALOG);
                    }
                } catch (Exception e) {
                    DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                    AppUtils.logMessage(context, "e", "ERROR backup 2", e);
                    return;
                } finally {
                    // Released in finally, so the buffer is freed on the early returns and on
                    // errors as well.
                    if (buffer != null) {
                        buffer.release();
                    }
                }
            }
        });
    }

    /**
     * Looks for a non-trashed "Goalist" folder in the Drive root. A match is stored and the flow
     * moves to FETCH_FOLDERS_RETRY through driveStep, for both actions. If nothing matches, an
     * upload creates the folder and a restore reports that no backup exists.
     */
    public void findDriveGoalistFolder()
    {
        if(!isDriveClientConnected()){
            return;
        }
        final Query.Builder queryBuilder = new Query.Builder();
        queryBuilder.addFilter(Filters.and(
                Filters.eq(SearchableField.TITLE, "Goalist"),
                Filters.eq(SearchableField.TRASHED, Boolean.FALSE)));
        final Query query = queryBuilder.build();

        Drive.DriveApi.getRootFolder(apiClient).queryChildren(apiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                if(!isDriveResultOk(result)) return;
                AbstractDataBuffer buffer = null;
                try {
                    buffer = result.getMetadataBuffer();
                    if (buffer == null) {
                        DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                        AppUtils.logMessage(context, "w", "ERROR Goalist 1", null);
                        return;
                    }
                    for(Metadata ad : (AbstractDataBuffer<Metadata>) buffer){
                        if (ad == null) {
                            continue;
                        }
                        final DriveId dId = ad.getDriveId();
                        final String title = ad.getTitle();
                        final String mimeType = ad.getMimeType();
                        if(title.equals("Goalist") && mimeType.equals("application/vnd.google-apps.folder")){
                            gdGoalistFolder = Drive.DriveApi.getFolder(apiClient, dId);
                            AppUtils.logError("Found Goalist folder " + dId.getResourceId());
                            driveStep(FETCH_FOLDERS_RETRY);
                            return;
                        }
                    }
                    if(pendingAction == DRIVE_UPLOAD) {
                        AppUtils.logError("Goalist folder NOT FOUND, create");
                        driveStep(CREATE_APP_FOLDER);
                    } else if(pendingAction == DRIVE_RESTORE) {
                        AppUtils.logError("Did NOT find Goalist folder");
                        retryDriveFolderCheck(WAIT_REMOVE_DIALOG);
                    }
                } catch (Exception e) {
                    DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                    AppUtils.logMessage(context, "w", "ERROR Goalist 2", null);
                    return;
                } finally {
                    if (buffer != null) {
                        buffer.release();
                    }
                }
            }
        });
    }

    /**
     * Restore entry point. pendingAction is set before connecting because onConnected reads it.
     * Any earlier client is disconnected, and a new one is built with the Drive API and file
     * scope, with this activity as its listener. Nothing connects when the network check fails.
     */
    public void connectDriveForRestore(){
        AppUtils.logError("START");
        pendingAction = DRIVE_RESTORE;
        FlexibleDialog.showInBackground(context, loadingDialog, "wait");
        if(!AppUtils.ensureNetworkForAd(context, loadingDialog, true, false)){
            return;
        }
        if(apiClient != null) apiClient.disconnect();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Drive.API);
        builder.addScope(Drive.SCOPE_FILE);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
        apiClient.connect();
    }

    /**
     * Step runner for restores, with the same limits and connection check as driveStep but no
     * create steps. Once both folders are found it lists the backups; a missing folder ends with
     * the no-backup message.
     */
    public void retryDriveFolderCheck(int step) {
        try {
            if (goalistFolderChecks > MAX_FOLDER_CHECKS) {
                AppUtils.logMessage(context, "e", "mGDGoalistFolderChecks > MAX_FOLDER_CHECKS", null);
                DialogFactory.showOkMessage(context, R.string.connection_failed);
                FlexibleDialog.hideDialogWhenReady(loadingDialog);
                return;
            }
            if (backupFolderChecks > MAX_FOLDER_CHECKS) {
                AppUtils.logMessage(context, "e", "mGDBackupFolderChecks > MAX_FOLDER_CHECKS", null);
                DialogFactory.showOkMessage(context, R.string.connection_failed);
                FlexibleDialog.hideDialogWhenReady(loadingDialog);
                return;
            }

            if(!isDriveClientConnected()){
                return;
            }

            if (step == CHECK_GD_FOLDERS) {
                goalistFolderChecks++;
                findDriveGoalistFolder();
            } else if (step == FETCH_FOLDERS_RETRY) {
                backupFolderChecks++;
                findDriveBackupFolder();
            } else if (step == QUERY_APP_FOLDER) {
                listDriveBackups();
            } else if (step == WAIT_REMOVE_DIALOG) {
                DialogFactory.showOkMessage(context, R.string.no_backup_found);
            } else if (step == SAY_DONE) {
                FlexibleDialog.hideDialogWhenReady(loadingDialog);
                AppUtils.showSnackbar(context, outerLayout, context.getString(R.string.file_saved), "indefinite", null, null);
            }
        } catch (Exception e) {
            AppUtils.logMessage(context, "e", "Error", e);
        }
    }

    /**
     * Lists every non-folder, non-trashed item in the backup folder, most recently modified first
     * and then by title. The items become buttons in a list dialog tagged GD_BACKUP, and the
     * chosen title comes back through onResult.
     */
    public void listDriveBackups()
    {
        if(!isDriveClientConnected()){
            return;
        }
        if (gdBackupFolder == null) {
            AppUtils.logWithTag("e", "mGDBackupFolder is null");
            return;
        }

        final SortOrder.Builder sortOrderBuilder = new SortOrder.Builder();
        sortOrderBuilder.addSortDescending(SortableField.MODIFIED_DATE);
        sortOrderBuilder.addSortAscending(SortableField.TITLE);
        final SortOrder sortOrder = sortOrderBuilder.build();

        // everything in the backup folder that is not a folder and not trashed
        final Query.Builder queryBuilder = new Query.Builder();
        queryBuilder.addFilter(Filters.and(
                Filters.not(Filters.eq(
                        SearchableField.MIME_TYPE, "application/vnd.google-apps.folder")),
                Filters.eq(SearchableField.TRASHED, Boolean.FALSE)));
        queryBuilder.setSortOrder(sortOrder);
        final Query query = queryBuilder.build();

        gdBackupFolder.queryChildren(apiClient, query)
            .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult (DriveApi.MetadataBufferResult result){
                    if(!isDriveResultOk(result)) return;
                    // Replaced rather than cleared, so the lookup in onResult sees only the latest
                    // listing.
                    driveEntries = new ArrayList<DriveEntry>();
                    AbstractDataBuffer buffer = null;
                    try {
                        buffer = result.getMetadataBuffer();
                        if (buffer == null) {
                            DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                            AppUtils.logMessage(context, "w", "ERROR Goalist 11", null);
                            return;
                        }
                        for (Metadata ad : (AbstractDataBuffer<Metadata>) buffer) {
                            if (ad == null) {
                                continue;
                            }
                            final DriveEntry entry = new DriveEntry();
                            entry.name = ad.getTitle();
                            entry.file = Drive.DriveApi.getFile(apiClient, ad.getDriveId());
                            driveEntries.add(entry);
                        }
                    } catch (Exception e) {
                        DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                        AppUtils.logMessage(context, "w", "ERROR Goalist 12", null);
                    } finally {
                        if (buffer != null) {
                            buffer.release();
                        }
                    }
                    // An empty folder, or a buffer error before any entry was read, shows the
                    // problem-retrieving-files message instead of a chooser.
                    if(driveEntries != null && driveEntries.size() > 0) {
                        final FlexibleDialog dialog = new FlexibleDialog(context);
                        dialog.putArgument("title", getString(R.string.choose_file));
                        dialog.putArgument("__FD_container_no_padding", "__FD_true");
                        dialog.putArgument("__FD_leftButton", "__FD_hide");
                        dialog.putArgument("__FD_rightButton", "__FD_hide");
                        dialog.addElement("listDialog", GD_BACKUP);
                        for(int i = 0; i < driveEntries.size(); i ++) {
                            if(i > 0) dialog.addDivider(GD_BACKUP);
                            dialog.addButton(GD_BACKUP, driveEntries.get(i).name);
                        }
                        dialog.show(getSupportFragmentManager(), GD_BACKUP);
                    } else {
                        DialogFactory.showOkMessage(context, R.string.problem_retrieving_files);
                    }
                }
            });
    }

    /**
     * Pairs a Drive title with its file handle. Lookups go by title and stop at the first match,
     * so when titles repeat, the entry listed first (the most recently modified) is used.
     */
    private class DriveEntry {
        public DriveFile file;
        public String name;
    }

    /**
     * Builds and shows the file-name dialog and returns it; when dialogTag is null, it returns
     * null without showing anything. A non-blank errorMessage switches the title to the error
     * string. The audio checkbox, choice 1 of the multichoice element "b", is added only when the
     * audio store directory holds files; includeAudioChecked reads that choice.
     */
    protected FlexibleDialog buildSaveDialog(final String defaultValue, String dialogTag, boolean defaultIncludeAudio, String errorMessage, final View.OnClickListener positiveButtonListener,
                                             final View.OnClickListener negativeButtonListener){
        FlexibleDialog dialog = new FlexibleDialog(context);
        if (dialogTag == null) {
            AppUtils.logWithTag("e", "getInputText: tag cannot be null");
            return null;
        }
        if(!AppUtils.isBlank(errorMessage)){
            dialog.putArgument("error", errorMessage);
        }
        dialog.putArgument("title", AppUtils.isBlank(errorMessage) ? "" : getString(R.string.error));

        dialog.putArgument("__FD_rightButton", getString(R.string.save));
        if(positiveButtonListener != null){
            dialog.setPositiveListener(positiveButtonListener);
        }
        if(negativeButtonListener != null){
            dialog.setNegativeListener(negativeButtonListener);
        }

        dialog.addElement("separator", "fileNameH3");
        dialog.setH3(getString(R.string.file_name));
        dialog.addElement("textInput", dialogTag);
        dialog.setDialogId(BACKUP_LEARN_MORE_ID);
        dialog.setCursorEnd();
        dialog.requestFocus();
        if (defaultValue != null) {
            dialog.setInitialValue(defaultValue);
        }
        if(!FileUtils.isDirectoryEmpty(AppUtils.getAudioStoreDir(context))) {
            dialog.addElement("view", "spacerIncludeAudio");
            dialog.setCustomView(dialog.createSpacerView(16));
            dialog.addElement("multichoiceDialog", "b");
            dialog.putArgument("__FD_show_check_all", "__FD_false");
            dialog.addChoice("b", getString(R.string.backup_include_audio), 1, defaultIncludeAudio);
        }
        // The context is cast to FragmentActivity; onCreate sets context to this activity.
        dialog.show(((androidx.fragment.app.FragmentActivity) context).getSupportFragmentManager(), dialogTag);
        return dialog;
    }

    /**
     * Writes goalist-export.html into the external backup directory. A value, category or log
     * group listed in value, categories or l brings in all its children. One listed only in
     * values, c or m shows just its header row, with children chosen through goals, projects,
     * tasks and lg; s picks task sets. Sections follow the order values, categories, task sets and
     * logs, then the tag list and totals, and are written to the file piece by piece.
     */
    protected void writeExportHtml(List<Integer> value, List<Integer> values, List<Integer> goals,
                                   List<Integer> projects, List<Integer> categories, List<Integer> c,
                                   List<Integer> s, List<Integer> tasks, List<Integer> l, List<Integer> m,
                                   List<Integer> lg, boolean withNotes, boolean withChecklists, boolean withMonitors, boolean withTags) {
        // Missing lists become empty ones so that contains and size need no null checks. m and lg
        // must accept additions, because monitors append to them.
        if(value == null) value = new ArrayList<Integer>();
        if(values == null) values = new ArrayList<Integer>();
        if(goals == null) goals = new ArrayList<Integer>();
        if(projects == null) projects = new ArrayList<Integer>();
        if(categories == null) categories = new ArrayList<Integer>();
        if(c == null) c = new ArrayList<Integer>();
        if(s == null) s = new ArrayList<Integer>();
        if(tasks == null) tasks = new ArrayList<Integer>();
        if(l == null) l = new ArrayList<Integer>();
        if(m == null) m = new ArrayList<Integer>();
        if(lg == null) lg = new ArrayList<Integer>();

        int valueCount = 0;
        int goalCount = 0;
        int projectCount = 0;
        int taskCount = 0;
        int noteCount = 0;
        int categoryCount = 0;
        int taskSetCount = 0;
        int logGroupCount = 0;
        int logCount = 0;
        int logAllCount = 0;
        int monitorCount = 0;
        int tagCount = 0;
        final List<ReminderItem> exportTags = new ArrayList<ReminderItem>();
        final File exportDir = GoalistDatabase.getExternalDir();

        FileOutputStream fout = null;
        try {
            // The file name is fixed, so each export replaces the previous one.
            fout = new FileOutputStream(exportDir + "/goalist-export.html");
            String output = "";

            // The page head pulls in an external stylesheet, jQuery and an export script; the
            // expander headers call jQuery.
            output = "<!DOCTYPE html><html><head>" +
                    "<link rel='stylesheet' href='http://www.planner-app.example/export/export.css' />" +
                    "<script src='https://code.jquery.com/jquery-3.1.0.min.js' integrity='sha256-cCueBR6CsyA4/9szpPfrX3s49M9vUU5BgtiJj06wt/s=' crossorigin='anonymous'></script>" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
                    "<meta charset='UTF-8'><meta http-equiv='content-type' content='text/html; charset=utf-8' />" +
                    "<script src='http://www.planner-app.example/export/export.js'></script>" +
                    "</head><body>\n";

            // The jump bar opens and closes under the same condition, so it appears only when a
            // later section has selections.
            if(categories.size() > 0 || c.size() > 0 || s.size() > 0 || l.size() > 0) {
                output += "<div class='jumpto'>Jump to: ";
            }
            if(categories.size() > 0 || c.size() > 0) {
                output += "<a href='#categories'>Categories</a>";
            }
            if(s.size() > 0) {
                output += "<a href='#task-sets'>Task Sets</a>";
            }
            if(l.size() > 0) {
                output += "<a href='#logs'>Logs</a>";
            }
            if(categories.size() > 0 || c.size() > 0 || s.size() > 0 || l.size() > 0) {
                output += "<a id='expand-all' href='#'>Expand all</a>" +
                        "<a id='collapse-all' href='#'>Collapse all</a></div><br/>";
            }
            // The values expander opens only when value rows were chosen, but the table starts in
            // every case so that later sections can close it.
            if(valueList != null && valueList.size() > 0) {
                if(value.size() > 0 || values.size() > 0) {
                    output += openExpanderHtml("values-goals", "Values &amp; Goals");
                }
            }
            output += "<table>";
            String altColor = "";
            // Each value's html is written to the file at the end of its iteration and output is
            // reset, so only one value's html is held in memory at a time.
            for (GoalProgress v : valueList) {
                if (!value.contains(v.getGoalId()) && !values.contains(v.getGoalId())) {
                    continue;
                }
                valueCount ++;

                altColor = appendAltClass(altColor, v.getColor());

                //top column headers:
                output += "<tr><td> </td></tr>" +
                        "<tr><th>Value</th><th>Goal</th><th>Task Group</th><th>Task</th></tr>";

                // Hidden inputs for the value use "V" plus its id as their prefix.
                final String updateQuery = "<input type='hidden' id='" + "V" + v.getGoalId();

                final String name = v.getLabel();
                final String notes = withNotes ? v.getNotes() : "";

                //VALUE name, description:
                output += "<tr><td class='content " + altColor + "'>" +
                        "<span class='value name'>" + escapeHtml(name) + "</span>";
                if(!AppUtils.isBlank(notes)) {
                    output += "<span class='value notes'>" + escapeHtml(notes) + "</span>";
                }
                final String tagStrVal;
                if(!withTags) {
                    tagStrVal = "";
                } else {
                    final List<ReminderItem> valueTags = database.getTagsFor("value", v.getGoalId(), -1);
                    if (valueTags == null || valueTags.size() < 1) {
                        tagStrVal = "";
                    } else {
                        String tmpStr = "<span class='header tags'>Tags:</span><ul class='tags'>";
                        for (ReminderItem tag : valueTags) {
                            // The tag's MTE input is written only the first time the tag appears
                            // anywhere in the export, but its name is listed under every record
                            // that has it.
                            if (addTagOnce(tag, exportTags)) {
                                output += valueTagInputHtml(tag, v);
                            }
                            tmpStr += "<li>" + tag.getItemName() + "</li>";
                        }
                        tmpStr += "</ul>";
                        tagStrVal = tmpStr;
                    }
                }

                if(!AppUtils.isBlank(tagStrVal)) {
                    output += tagStrVal;
                }
                output += updateQuery + "id' value='" + v.getGoalId() + "' />" + "\n";
                output += updateQuery + "name' value='" + escapeHtml(v.getLabel()) + "' />" + "\n";
                output += updateQuery + "color' value='" + v.getColor() + "' />" + "\n";
                output += updateQuery + "importance' value='" + v.getThreshold() + "' />" + "\n";
                output += updateQuery + "description' value='" + escapeHtml(notes) + "' />" + "\n";
                output += "</td>";

                //GOALS:
                final List<ChecklistEntry> allGoals = database.getUnarchivedGoalsForValue(v.getGoalId());
                final List<ChecklistEntry> filteredGoals = new ArrayList<ChecklistEntry>();
                for (ChecklistEntry g : allGoals) {
                    if(!goalMatchesFilter(g, value, goals)) continue;
                    filteredGoals.add(g);
                }

                // A value with no matching goals closes its row with two empty cells.
                if (filteredGoals.size() < 1) {
                    output += "<td></td><td></td></tr>\n";
                }

                if (filteredGoals.size() > 0) {
                    int i = 0;
                    for (ChecklistEntry g : filteredGoals) {
                        i++;
                        goalCount ++;
                        // The first goal shares the value's row. Later goals open a new row with
                        // an empty value cell and flip the stripe class.
                        if (i > 1) {
                            altColor = appendAltClass(altColor, v.getColor());
                        }

                        final String name2 = g.getTitle();
                        final String notes2 = withNotes ? g.getNotes() : "";
                        final String updateQuery2 = "<input type='hidden' id='" + "G" + g.getSequence();

                        if (i > 1) {
                            output += "<tr><td></td>";
                        }
                        output += "<td class='content " + altColor + "'>" +
                                "<span class='goal name'>" + escapeHtml(name2) + "</span>";
                        if (!AppUtils.isBlank(notes2)) {
                            output += "<span class='goal notes'>" + escapeHtml(notes2) + "</span>";
                        }

                        final String tagStr2;
                        if(!withTags) {
                            tagStr2 = "";
                        } else {
                            final List<ReminderItem> goalTags = database.getTagsFor("goal", g.getSequence(), -1);
                            if (goalTags == null || goalTags.size() < 1) {
                                tagStr2 = "";
                            } else {
                                String tmpStr = "<span class='header tags'>Tags:</span><ul class='tags'>";
                                for (ReminderItem tag : goalTags) {
                                    if (addTagOnce(tag, exportTags)) {
                                        output += goalTagInputHtml(tag, g);
                                    }
                                    tmpStr += "<li>" + tag.getItemName() + "</li>";
                                }
                                tmpStr += "</ul>";
                                tagStr2 = tmpStr;
                            }
                        }

                        if(!AppUtils.isBlank(tagStr2)) {
                            output += tagStr2;
                        }

                        if(withMonitors) {
                            //Monitor
                            String manStr = "";
                            // The monitor is built through buildGraphCard for the goal; a missing
                            // or inactive monitor adds nothing.
                            final GoalSettings monitor = AppUtils.buildGraphCard(context, g.getSequence(), -1, 0, true, false).getGoalSettings();
                            if(monitor == null || !monitor.isActive()) {
                                manStr = "";
                            } else {
                                manStr = "<span class='header mon'>" + getString(R.string.monitor_verb) + ":</span><ul class='mon'>";
                                // The label comes from the what_to_track array at index
                                // getSequence(). Sequence 2 appends the watched log's name from
                                // getStep(); sequence 1 appends the tag's name from getCycles().
                                String x = AppUtils.getStringArray2(context, R.array.what_to_track)[monitor.getSequence()];
                                if(monitor.getSequence() != 0) {
                                    if(monitor.getSequence() == 2) {
                                        x += ": " + escapeHtml(findLogName(monitor.getStep()));
                                    } else if(monitor.getSequence() == 1) {
                                        x += ": " + escapeHtml(getTagName(monitor.getCycles()));
                                    }
                                }
                                manStr += "<li>" + x + "</li>";

                                manStr += "</ul>";
                                monitorCount ++;
                                // MON input: cycles, step, sequence, priority and settings data
                                // joined by the separator, written ahead of the goal's id inputs.
                                output += "<input type='hidden' class='MON' value='" + monitor.getCycles() + separator + monitor.getStep() +
                                        separator + monitor.getSequence() + separator + monitor.getPriority() + separator + monitor.getSettingsData() + "'/>";

                                // A monitored log is pulled into the Logs section: its index goes
                                // into lg and its group's sort index into m. With step 9 and log 9
                                // in group 3, group 3 is printed with log 9 even if neither was
                                // chosen. Only log 9 is printed unless group 3 is in l.
                                if (monitor.getStep() > 0) {
                                    lg.add(monitor.getStep());
                                    for (TaskObject log : logList) {
                                        if (log.getIndex() == monitor.getStep()) {
                                            m.add(log.getSortIndex());
                                            break;
                                        }
                                    }
                                }
                                if(!AppUtils.isBlank(manStr)) {
                                    output += manStr;
                                }
                            }
                        }



                        output += updateQuery2 + "id' value='" + g.getSequence() + "' />" + "\n";
                        output += updateQuery2 + "valueId' value='" + v.getGoalId() + "' />" + "\n";
                        output += updateQuery2 + "name' value='" + escapeHtml(g.getTitle()) + "' />" + "\n";
                        output += updateQuery2 + "description' value='" + escapeHtml(notes2) + "' />" + "\n";
                        output += "</td>";

                        //TASKS
                        final List<TaskSnapshot> allProjects = database.getUnarchivedTasks(g.getSequence());
                        final List<TaskSnapshot> filteredProjects = new ArrayList<TaskSnapshot>();
                        for (TaskSnapshot p : allProjects) {
                            if(!projectMatchesFilter(p, value, projects)) continue;
                            filteredProjects.add(p);
                        }
                        if (filteredProjects.size() > 0) {
                            int j = 0;
                            for (TaskSnapshot p : filteredProjects) {
                                final List<Task> allTasksForProject = database.getTasksForParent(-1, p.getRevision(), !Conf.isArchivedShown(context));
                                final List<Task> filteredTasks = new ArrayList<Task>();
                                for (Task t : allTasksForProject) {
                                    if(!taskMatchesFilter(t, value, tasks)) continue;
                                    filteredTasks.add(t);
                                }
                                if (filteredTasks.size() < 1) {
                                    continue;
                                }
                                j++;
                                if (j > 1) {
                                    altColor = appendAltClass(altColor, v.getColor());
                                }

                                // The first printed group continues the goal's row; later groups
                                // start a new row with two empty cells.
                                if (j > 1) {
                                    output += "<tr><td></td><td></td>";
                                }

                                final String updateQuery3 = "<input type='hidden' id='" + "TG" + p.getRevision();

                                final String name3 = p.getLabel();
                                final String notes3 = withNotes ? p.getPayload() : "";

                                final String name3Final;
                                // The label "-_" is shown as "[no group]", styled noGroup and not
                                // counted, while the hidden name input keeps "-_".
                                if (p.getLabel().equals("-_")) {
                                    name3Final = "[no group]";
                                } else {
                                    projectCount ++;
                                    name3Final = (name3);
                                }
                                String classStr = "<td class='content " + altColor + (name3Final.equals("[no group]") ? " noGroup " : "") + "'>";
                                output += classStr + "" +
                                        "<span class='tg name'>" + escapeHtml(name3Final) + "</span>";
                                if (!AppUtils.isBlank(notes3)) {
                                    output += "<span class='tg notes'>" + escapeHtml(notes3) + "</span>";
                                }
                                final String tagStr3;
                                if(!withTags) {
                                    tagStr3 = "";
                                } else {
                                    String tmpStr = "";
                                    final List<ReminderItem> projectTags = database.getTagsFor("project", p.getRevision(), -1);
                                    if (projectTags == null || projectTags.size() < 1) {
                                        tagStr3 = "";
                                    } else {
                                        tmpStr = "<span class='header tags'>" + getString(R.string.nav_tags) + ":</span><ul class='tags'>";
                                        for (ReminderItem tag : projectTags) {
                                            if (addTagOnce(tag, exportTags)) {
                                                output += projectTagInputHtml(tag, p);
                                            }
                                            tmpStr += "<li>" + tag.getItemName() + "</li>";
                                        }
                                        tmpStr += "</ul>";
                                        tagStr3 = tmpStr;
                                    }
                                }

                                if(!AppUtils.isBlank(tagStr3)) {
                                    output += tagStr3;
                                }

                                output += updateQuery3 + "id' value='" + p.getRevision() + "' />" + "\n";
                                output += updateQuery3 + "valueId' value='" + v.getGoalId() + "' />" + "\n";
                                output += updateQuery3 + "goalId' value='" + g.getSequence() + "' />" + "\n";
                                output += updateQuery3 + "name' value='" + escapeHtml(name3) + "' />" + "\n";
                                output += updateQuery3 + "description' value='" + escapeHtml(notes3) + "' />" + "\n";
                                output += "</td>";

                                if (filteredTasks.size() < 1) {
                                    output += "<td></td></tr>\n";
                                }

                                if (filteredTasks.size() > 0) {
                                    int c2 = 0;
                                    for (Task t : filteredTasks) {
                                        taskCount ++;
                                        c2++;
                                        // The first task continues the group's row (margin 0).
                                        // Later tasks open rows with three empty cells so they
                                        // line up under the task column.
                                        String[] rows = buildTaskRowHtml(true, t, -1, c2 == 1 ? 0 : 3, altColor, 1, withNotes, withChecklists, withTags);
                                        output += rows[1];
                                        int gn = Integer.valueOf(rows[0]);
                                        noteCount += gn;
                                        // Task tags are added to exportTags only for the final tag
                                        // list; buildTaskRowHtml has already written their MTE
                                        // inputs.
                                        if(!withTags) {
                                            //don't modify the list
                                        } else {
                                            final List<ReminderItem> taskTags = database.getTagsFor("task", t.getTaskId(), t.getTaskType());
                                            if (taskTags != null && taskTags.size() > 0) {
                                                for (ReminderItem tag : taskTags) {
                                                    addTagOnce(tag, exportTags);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                fout.write(output.getBytes());
                output = "";
            }

            // Closes the values table and expander, then opens the categories section, when
            // categories were chosen.
            if(categoryList != null && categoryList.size() > 0) {
                if(categories.size() > 0 || c.size() > 0) {
                    output += "</table>";
                    output += closeExpanderHtml();
                    output += openExpanderHtml("categories", "Categories");
                    output += "<table>";
                }
            }
            for (ElementStyle k : categoryList) {
                if (!categories.contains(k.getWidth()) && !c.contains(k.getWidth())) {
                    continue;
                }
                categoryCount ++;
                // Striping restarts for each category: seeding with " alt " makes the category row
                // plain and its first task striped.
                altColor = appendAltClass(" alt ", k.getColor());
                output += "<tr><td> </td></tr>" +
                        "<tr><th>Category</th><th colspan='2'>Task</th></tr>";

                final String category = k.getTag();
                // Category inputs use "C" plus getWidth(), which serves as the category id
                // throughout this section.
                final String updateQueryCat = "<input type='hidden' id='" + "C" + k.getWidth();
                output += "<tr><td class='content " + altColor + "'>" +
                        "<span class='category name'>" + escapeHtml(category) + "</span>";
                output += updateQueryCat + "id' value='" + k.getWidth() + "' />" + "\n";
                output += updateQueryCat + "name' value='" + escapeHtml(category) + "' />" + "\n";
                output += updateQueryCat + "color' value='" + k.getColor() + "' />" + "\n";
                output += "</td></tr>\n";

                final List<Task> allCategoryTasks = database.getTasksForParent(k.getWidth(), -1, true);
                final List<Task> filteredCategoryTasks = new ArrayList<Task>();
                for (Task t : allCategoryTasks) {
                    if(!categoryTaskMatchesFilter(t, categories, tasks)) continue;
                    filteredCategoryTasks.add(t);
                }
                if (filteredCategoryTasks.size() > 0) {
                    for (Task t : filteredCategoryTasks) {
                        altColor = appendAltClass(altColor, k.getColor());
                        taskCount ++;
                        // Margin 1 leaves the category column empty, and colspan 2 spans both task
                        // columns of the header.
                        String[] rows = buildTaskRowHtml(true, t, k.getWidth(), 1, altColor, 2, withNotes, withChecklists, withTags);
                        output += rows[1];
                        int gn = Integer.valueOf(rows[0]);
                        noteCount += gn;

                        if(!withTags) {
                            //don't modify the list
                        } else {
                            final List<ReminderItem> taskTags = database.getTagsFor("task", t.getTaskId(), t.getTaskType());
                            if (taskTags != null && taskTags.size() > 0) {
                                for (ReminderItem tag : taskTags) {
                                    // In this section each newly seen tag also gets a hidden row
                                    // with its MTE input, in addition to the inputs
                                    // buildTaskRowHtml put in the task cell.
                                    if (addTagOnce(tag, exportTags)) {
                                        output += "<tr style='display:none'><td>";
                                        output += taskTagInputHtml(tag, t);
                                        output += "</td></tr>";
                                    }
                                }
                            }
                        }
                    }
                }
                fout.write(output.getBytes());
                output = "";
            }

            if(taskSetList != null && taskSetList.size() > 0) {
                // The section opens only when task sets were chosen; its header is written at once
                // because each set is written separately below.
                if(s.size() > 0) {
                    output += "</table>";
                    output += closeExpanderHtml();
                    output += openExpanderHtml("task-sets", "Task Sets");
                    output += "<table>";
                    fout.write(output.getBytes());
                    output = "";
                }
            }
            final List<TaskSet> missedSets = new ArrayList<TaskSet>();
            String altColor2 = appendAltClass(" alt ", "darkblue");
            // MTS ids start at 1 and run on across all task sets, so every set item gets its own
            // number.
            int itemId = 1;
            for (TaskSet taskSet : taskSetList) {
                String output2 = "";
                if (!s.contains(taskSet.getId())) continue;
                final List<Task> setTasks = database.getSetTasks(taskSet.getId());
                if(setTasks == null || setTasks.size() < 1) continue;

                altColor2 = appendAltClass(altColor2, "darkblue");

                //top column headers:
                output2 += "<tr><td> </td></tr>" +
                        "<tr><th>Task Set</th><th colspan='2'>Task</th></tr>";

                final String updateQueryTS = "<input type='hidden' id='" + "TS" + taskSet.getId();

                final String name = taskSet.getName();

                output2 += "<tr><td class='content " + altColor2 + "'>" +
                        "<span class='ts name'>" + escapeHtml(name) + "</span>";
                output2 += updateQueryTS + "id' value='" + taskSet.getId() + "' />" + "\n";
                output2 += updateQueryTS + "name' value='" + escapeHtml(taskSet.getName()) + "' />" + "\n";
                output2 += "</td>";

                //TASK SET ITEMS
                output2 += "</tr>\n";
                // A single task of category 2 without a value marks the set invalid. The set's
                // html is dropped, including rows already built, and the set is named in the
                // closing warning.
                boolean invalid = false;
                for (Task item : setTasks) {
                    // sets with tasks from the special category 2 are not exported
                    if (item.getCategoryId() == 2 && item.getValueId() < 0) {
                        missedSets.add(taskSet);
                        invalid = true;
                        break;
                    }

                    // includeIds is false, so the task cell carries no TA inputs; the set item's
                    // fields follow in a hidden MTS row.
                    output2 += buildTaskRowHtml(false, item, -1, 1, " " + item.getColorName(), 2, withNotes, withChecklists, withTags)[1];

                    String updateQuery5 = "<input type='hidden' id='" + "MTS" + itemId;
                    output2 += "<tr style='display:none'><td>";

                    output2 += updateQuery5 + "id' value='" + itemId + "' />" + "\n";
                    output2 += updateQuery5 + "setId' value='" + taskSet.getId() + "' />" + "\n";
                    output2 += updateQuery5 + "taskId' value='" + item.getTaskId() + "' />" + "\n";
                    output2 += updateQuery5 + "duration' value='" + item.getDuration() + "' />" + "\n";
                    output2 += updateQuery5 + "fdByDefault' value='" + item.getFdByDefault() + "' />" + "\n";
                    output2 += updateQuery5 + "fsByDefault' value='" + item.getFsByDefault() + "' />" + "\n";
                    output2 += updateQuery5 + "remindByDefault' value='" + item.getRemindDefault() + "' />";
                    output2 += "</td></tr>\n";
                    itemId++;

                }
                if (!invalid) {
                    taskSetCount ++;
                    fout.write(output2.getBytes());
                }
            }

            if(logGroupList != null && logGroupList.size() > 0) {
                // The logs section opens when log groups were chosen directly or pulled in by
                // monitors.
                if(l.size() > 0 || m.size() > 0) {
                    output += "</table>";
                    output += closeExpanderHtml();
                    output += openExpanderHtml("logs", "Logs");
                    output += "<table>";
                    fout.write(output.getBytes());
                    output = "";
                }
            }
            // Log striping continues from the last task-set stripe class.
            String altColor3 = appendAltClass(altColor2, "bg-log");
            for (CodedValue lg2 : logGroupList) {
                // A group is printed when it was chosen in l or pulled in through m, and skipped
                // when it has no logs at all.
                if (!l.contains(lg2.getCode()) && !m.contains(lg2.getCode())) continue;
                if (!hasLogGroupEntries(lg2.getCode())) continue;
                String output2 = "";
                output2 += "<tr><td> </td></tr>" +
                        "<tr><th>Log Group</th><th colspan='2'>Log</th></tr>";

                logGroupCount ++;

                final String updateQueryLG = "<input type='hidden' id='" + "LG" + lg2.getCode();

                final String name = lg2.getValue();

                output2 += "<tr><td class='content " + altColor3 + "'>" +
                        "<span class='lg name'>" + escapeHtml(name) + "</span>";
                output2 += updateQueryLG + "id' value='" + lg2.getCode() + "' />" + "\n";
                output2 += updateQueryLG + "name' value='" + escapeHtml(lg2.getValue()) + "' />" + "\n";

                //LOG GROUP ITEMS
                output2 += "</td>";
                output2 += "</tr>\n";
                for (TaskObject item : logList) {
                    if (item.getSortIndex() != lg2.getCode()) continue;
                    // A log is printed when its whole group is in l or its own index is in lg.
                    if (!l.contains(lg2.getCode()) && !lg.contains(item.getIndex())) continue;

                    altColor3 = appendAltClass(altColor3, "bg-log");
                    logCount ++;

                    output2 += "<tr><td> </td><td class='content " + altColor3 + "'>" +
                            "<span class='log name'>";
                    output2 += escapeHtml(item.getTitle()) + "</span>";

                    String updateQueryLogEntry = "<input type='hidden' id='" + "LOG" + item.getIndex();

                    output2 += updateQueryLogEntry + "id' value='" + item.getIndex() + "' />" + "\n";
                    output2 += updateQueryLogEntry + "groupId' value='" + item.getSortIndex() + "' />" + "\n";
                    output2 += updateQueryLogEntry + "imp' value='" + item.getThreshold() + "' />" + "\n";
                    output2 += updateQueryLogEntry + "name' value='" + escapeHtml(item.getTitle()) + "' />" + "\n";
                    output2 += updateQueryLogEntry + "detail' value='" + item.getRawState() + "' />" + "\n";
                    output2 += updateQueryLogEntry + "everyN' value='" + item.getCompleted() + "' />" + "\n";
                    output2 += updateQueryLogEntry + "everyNdata' value='" + item.serialize(context) + "' />" + "\n";
                    output2 += "</td></tr>\n";
                }
                fout.write(output2.getBytes());
                output2 = "";
            }

            // Closes the last table and expander before the tag inputs and totals.
            output += "</table>";
            output += closeExpanderHtml();
            // One TAG input per distinct tag collected: id, escaped name and flag joined by the
            // separator.
            if(exportTags.size() > 0) {
                for(ReminderItem t : exportTags) {
                    tagCount ++;
                    output += "<input type='hidden' class='TAG' value='" + t.getItemId() + separator + escapeHtml(t.getItemName()) + separator + t.getItemFlag() + "'/>";
                }
                fout.write(output.getBytes());
                output = "";
            }
            // The total is the sum of the section counters; the list below shows only the counters
            // above zero.
            int totalElements = categoryCount + valueCount + goalCount + projectCount + taskCount + noteCount +
                    logAllCount + taskSetCount + logGroupCount + logCount + monitorCount + tagCount;

            output += "<br/><br/><hr/><br/><h3>Total elements included: " + totalElements + "</h3>";
            output += "<ul>";
            if(categoryCount > 0) output += "<li>" + getString(R.string.nav_categories) + ": " + categoryCount + "</li>";
            if(valueCount > 0) output += "<li>" + getString(R.string.nav_value_list) + ": " + valueCount + "</li>";
            if(goalCount > 0) output += "<li>" + getString(R.string.goals) + ": " + goalCount + "</li>";
            if(projectCount > 0) output += "<li>" + getString(R.string.task_groups) + ": " + projectCount + "</li>";
            if(taskCount > 0) output += "<li>" + getString(R.string.tasks) + ": " + taskCount + "</li>";
            if(noteCount > 0) output += "<li>" + getString(R.string.notes) + ": " + noteCount + "</li>";
            if(taskSetCount > 0) output += "<li>" + getString(R.string.nav_task_sets) + ": " + taskSetCount + "</li>";
            if(logGroupCount > 0) output += "<li>" + getString(R.string.nav_mtc) + ": " + logGroupCount + "</li>";
            if(logCount > 0) output += "<li>" + getString(R.string.logs) + ": " + logCount + "</li>";
            if(monitorCount > 0) output += "<li>" + getString(R.string.monitors) + ": " + monitorCount + "</li>";
            if(tagCount > 0) output += "<li>" + getString(R.string.nav_tags) + ": " + tagCount + "</li>";
            output += "</ul>";
            output += "<br/><hr/>Exported from <a href='https://www.planner-app.example/get' target='_blank'>Goalist</a>";
            output += "<input type='submit' name='view' id='view' value='Detailed View' onclick='toggleView()'/>";
            output += "<input type='submit' name='download' id='download' value='Download' onclick='downloadFile()'/>";

            output += "</body></html>";
            fout.write(output.getBytes());
            output = "";
            fout.close();
            // Skipped task sets are listed in a warning that names the label of category 2;
            // otherwise a plain saved message is shown.
            if(missedSets.size() > 0) {
                String missedList = "";
                for (TaskSet s2 : missedSets) {
                    missedList += "- " + s2.getName() + "\n";
                }
                final String categoryName = Categories.getCategoryLabel(context, database.getCategoryById(2));
                DialogFactory.showOkTitledText(context, getString(R.string.warning),
                        "Data saved in Goalist/backup/goalist-export.html" + "\n\n" + "However, the following task sets were skipped, because they contain tasks from the \"" + categoryName + "\" special category, which is not supported (basic quality control):" + "\n" +  missedList);

            } else {
                DialogFactory.showOkMessageText(context, "Data saved in Goalist/backup/goalist-export.html");
            }
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
        } catch (Exception ex) {
            ex.printStackTrace();
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
            DialogFactory.showOkTitleMessageText(context, R.string.error, ex.toString());
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Opens the file chooser with request code 1002.
     */
    protected void importGex()
    {
        AppUtils.openFileChooser(context, 1002, null, null);
    }

    /**
     * Reads choice 1 of the "b" multichoice in activeDialog. It returns false when there is no
     * dialog, when the element was not added because no audio files exist, or when the choice has
     * no state.
     */
    protected boolean includeAudioChecked() {
        if(activeDialog == null) {
            return false;
        }
        final HashMap<Integer, Boolean> multiChoiceMap = activeDialog.getMultichoiceStates("b");
        if (multiChoiceMap == null || multiChoiceMap.size() == 0) {
            return false;
        }
        Boolean val = multiChoiceMap.get(1);
        if(val == null) return false;
        return val;
    }

    /**
     * Loads everything the export can use and shows the selection dialog. Categories with id -1,
     * the task-sets category and id 2 are dropped, and each kept category gets its display label
     * as its tag. Log groups get a synthetic group with code 0 at the front, named with the
     * no-group string. The dialog's negative listener is an ExportClickListener built on this
     * activity.
     */
    protected void openGexExport()
    {
        valueList = database.getNotArchivedValues();
        final List<ElementStyle> allCategories = database.getCategories(1, true);
        categoryList = new ArrayList<ElementStyle>();
        for (ElementStyle k : allCategories) {
            if (k.getWidth() == -1) continue;
            if (k.getWidth() == Categories.getTaskSetsId(context)) continue;
            if (k.getWidth() == 2) continue;
            k.setTag(Categories.getCategoryLabel(context, k));
            categoryList.add(k);
        }

        taskSetList = database.getAllCategories();

        logGroupList = database.getAllItems();
        final CodedValue generalLog = new CodedValue();
        generalLog.setCode(0);
        generalLog.setValue(context.getString(R.string.no_group));
        logGroupList.add(0, generalLog);
        logList = database.getManualTrackers(null, false,
                true, true, true,
                true, true, null, null, null, null, null, null,
                null, null, true);

        activeDialog = new FlexibleDialog(context);
        activeDialog.putArgument("__FD_container_no_padding", "__FD_true");
        activeDialog.putArgument("title", "Choose what should be exported");
        activeDialog.setShowTotals(false);
        boolean showSomething = false;
        // Choice ids 1 to 4 are the include options. Records are numbered from 5 upward in the
        // order values, categories, task sets, log groups, so a record's id depends on how many
        // records come before it.
        int itemIndex = 5;
        activeDialog.addElement("multichoiceDialog", "choice");
        activeDialog.addHeader("choice", "Include", null, null, null, infoHelper);
        activeDialog.addChoice("choice", getString(R.string.notes), 1, false);
        activeDialog.addChoice("choice", getString(R.string.checklists), 2, false);
        activeDialog.addChoice("choice", getString(R.string.sett_reset_monitors), 3, false);
        activeDialog.addChoice("choice", getString(R.string.nav_tags), 4, false);

        if (valueList != null && valueList.size() > 0) {
            activeDialog.addHeader("choice", getString(R.string.nav_value_list), null, null, null, infoHelper);
            for (GoalProgress v : valueList) {
                showSomething = true;
                activeDialog.addChoice("choice", v.getLabel(), itemIndex, false);
                itemIndex ++;
            }
        }
        if (categoryList != null && categoryList.size() > 0) {
            activeDialog.addHeader("choice", getString(R.string.nav_categories), null, null, null, infoHelper);
            for (ElementStyle k : categoryList) {
                showSomething = true;
                activeDialog.addChoice("choice", k.getTag(), itemIndex, false);
                itemIndex ++;
            }
        }
        if (taskSetList != null && taskSetList.size() > 0) {
            activeDialog.addHeader("choice", getString(R.string.nav_task_sets), null, null, null, infoHelper);
            for (TaskSet t : taskSetList) {
                showSomething = true;
                activeDialog.addChoice("choice", t.getName(), itemIndex, false);
                itemIndex ++;
            }
        }
        if (logGroupList != null && logGroupList.size() > 0) {
            activeDialog.addHeader("choice", getString(R.string.nav_mtc), null, null, null, infoHelper);
            for (CodedValue l : logGroupList) {
                showSomething = true;
                activeDialog.addChoice("choice", l.getValue(), itemIndex, false);
                itemIndex ++;
            }
        }

        if (!showSomething) {
            DialogFactory.showOkMessageText(context, "Nothing to export");
            return;
        }
        activeDialog.setNegativeListener(new ExportClickListener(this));
        activeDialog.show(getSupportFragmentManager(), "createGex");
    }

    /**
     * Rebuilds the save dialog from the current dialog's text and audio choice, so activeDialog
     * must not be null.
     */
    protected void reshowSaveDialog(String errorMessage, View.OnClickListener positiveButtonListener, View.OnClickListener negativeButtonListener)
    {
        activeDialog = buildSaveDialog(activeDialog.getTrimmedText(SAVE_SD),
                SAVE_SD, includeAudioChecked(), errorMessage, positiveButtonListener, negativeButtonListener
        );
    }

    /**
     * Handles dialog answers by tag. Save on the name dialog, or Overwrite on the existing-file
     * warning, checks the name and writes a local backup on workerHandler. Cancel on that warning
     * returns to the name dialog. RESTORE and GD_BACKUP carry the chosen file name and ask for
     * confirmation. Their confirmed tags restore a local file or start the Drive download. Each
     * check is a separate if keyed by a distinct tag.
     */
    @Override
    public void onResult(final String tag, final String arg1, final Object data) {
        AppUtils.logError("onFlexibleDialogNotif START tag=" + tag + ", action=" + arg1 + ", data=" + data);
        if (activeDialog != null && tag.equals(SAVE_CONFIRMED) && data.equals(getString(android.R.string.cancel))) {
            reshowSaveDialog(null, null, null);
            return;
        }
        if ((activeDialog != null && tag.equals(SAVE_SD) && data.equals(getString(R.string.save)))
                || (tag.equals(SAVE_CONFIRMED) && data.equals(getString(R.string.overwrite)))) {
            // On Overwrite the name is read again from activeDialog, which still holds the name
            // dialog hidden behind the warning.
            final String inputVal = activeDialog.getTrimmedText(SAVE_SD);
            Conf.putBoolean(context, PrefKey.BACKUP_SD_INCLUDE_AUDIO.name(), includeAudioChecked());
            final String fileName = inputVal != null ? inputVal.trim() : null;
            if(fileName == null || fileName.equals("")) {
                DialogFactory.showOkMessage(context, R.string.name_cannot_be_empty);
                return;
            }
            if(fileName != null) {
                if(!AppUtils.isSafeText(fileName)) {
                    reshowSaveDialog(getString(R.string.filename_can_contain), null, null);
                    return;
                }
            }
            if(fileName != null) {
                final File exportDir = GoalistDatabase.getExternalDir();
                // Unless Overwrite was chosen, a file named exactly as entered, or with ".zip"
                // appended, counts as a clash. Entering "goalist-x" finds "goalist-x.zip" and
                // raises the warning tagged SAVE_CONFIRMED.
                if(exportDir != null && exportDir.exists() && ! data.equals(getString(R.string.overwrite))) {
                    final File[] backupFiles = exportDir.listFiles();
                    if(backupFiles != null && backupFiles.length > 0) {
                        for(File backupFile : backupFiles) {
                            if(fileName.equals(backupFile.getName())
                                    || backupFile.getName().equals(fileName + ".zip")) {
                                DialogFactory.createDialog(context, getString(R.string.warning),
                                            getString(R.string.file_exists_overwrite),
                                            null, getString(R.string.overwrite), SAVE_CONFIRMED);
                                return;
                            }
                        }
                    }
                }
                FlexibleDialog.showInBackground(context, loadingDialog, "wait");
                final String saveName = fileName;
                AppUtils.postRunnable(context, workerHandler, new Runnable() {
                    @Override
                    public void run() {
                        // exportBackup's map holds the saved path under true or the error text
                        // under false; a null map is only logged.
                        final Map<Boolean, String> result = database.exportBackup(saveName, includeAudioChecked());
                        FlexibleDialog.hideDialogWhenReady(loadingDialog);

                        if (result != null) {
                            if (result.containsKey(true)) {
                                AppUtils.logWithTag("i", "Backup done: " + result.get(true));
                                AppUtils.showSnackbar(context, outerLayout, context.getString(R.string.file_saved), "indefinite", null, null);
                            } else if (result.containsKey(false)) {
                                AppUtils.logError("e", "Backup failed: " + result.get(false), null);
                                DialogFactory.showOkTitleMessageText(context, R.string.error, result.get(false));
                                return;
                            }
                        } else {
                            AppUtils.logMessage(context, "e", "Backup: result is null", null);
                            return;
                        }
                    }
                }, false, true);
            }
        }
        if (tag.equals(RESTORE) && data != null) {
            // Stored before confirmation because the confirmed answer carries only the button
            // label, not the file.
            restoreFileName = (String)data;

            final String message = String.format(getString(R.string.backup_restore_confirm), restoreFileName);
            DialogFactory.createDialog(context, getString(R.string.warning), message, null, getString(R.string.overwrite), BACKUP_RESTORE_CONFIRMED);
        }
        if (tag.equals(BACKUP_RESTORE_CONFIRMED) && data != null) {
            if(data.equals(getString(R.string.overwrite))) {
                File sdCard = GoalistDatabase.getExternalDir();
                final String backupDirName = AppUtils.getBackupDirPath(context);
                if (sdCard == null || !sdCard.exists()) {
                    DialogFactory.showOkTitleMessageText(context, R.string.error, String.format(getString(R.string.sth_not_found), backupDirName));
                    return;
                }
                // The chosen name is resolved inside the external backup directory. The loading
                // dialog is shown while restoreFromFile runs.
                File fileBackupUnzipped = new File(sdCard, restoreFileName);
                if(fileBackupUnzipped.exists()) {
                    FlexibleDialog.showInBackground(context, loadingDialog, "wait");
                    restoreFromFile(fileBackupUnzipped);
                } else if (!fileBackupUnzipped.exists()) {
                    DialogFactory.showOkTitleMessageText(context, R.string.error, String.format(getString(R.string.sth_not_found), fileBackupUnzipped));
                    return;
                }
            }
        }
        if (tag.equals(GD_BACKUP) && data != null) {
            // Stored before confirmation for the same reason; downloadCallback also finds the file
            // by this name.
            restoreFileName = (String)data;

            final String message = String.format(getString(R.string.backup_restore_confirm), restoreFileName);
            DialogFactory.createDialog(context, getString(R.string.warning), message, null, getString(R.string.overwrite), GD_BACKUP_RESTORE_CONFIRMED);
        }
        if (tag.equals(GD_BACKUP_RESTORE_CONFIRMED) && data != null) {
            if(data.equals(getString(R.string.overwrite))) {
                // The chosen title is mapped back to its DriveFile through driveEntries. The
                // DriveId fetch then leads to downloadCallback, which repeats the lookup by
                // restoreFileName.
                DriveResource driveFile = null;
                for(DriveEntry e : driveEntries) {
                    if(e.name.equals(restoreFileName)) {
                        driveFile = e.file;
                        break;
                    }
                }
                if(driveFile == null) {
                    AppUtils.logWithTag("e", "driveFile==null");
                    return;
                }
                Drive.DriveApi.fetchDriveId(apiClient, driveFile.getDriveId().toString()).setResultCallback(downloadCallback);
            }
        }
        AppUtils.logError("onFlexibleDialogNotif END");
    }

    /**
     * Upload counterpart of connectDriveForRestore, with the same client setup; pendingAction
     * DRIVE_UPLOAD makes onConnected ask for a name first.
     */
    public void connectDriveForUpload(){
        AppUtils.logError("START");
        pendingAction = DRIVE_UPLOAD;
        FlexibleDialog.showInBackground(context, loadingDialog, "wait");
        if(!AppUtils.ensureNetworkForAd(context, loadingDialog, true, false)){
            return;
        }
        if(apiClient != null) apiClient.disconnect();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Drive.API);
        builder.addScope(Drive.SCOPE_FILE);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        apiClient = builder.build();
        apiClient.connect();
    }

    /**
     * Only logs the dialog's tag.
     */
    @Override
    public void onPositive(androidx.fragment.app.DialogFragment dialogFragment) {
        AppUtils.logError("onFlexibleDialogSubmit START tag=" + dialogFragment.getTag());
        AppUtils.logError("onFlexibleDialogSubmit END");
    }

    /**
     * Every cancel hides the loading dialog. Cancelling the learn-more dialog also reports the
     * dismissal through Categories.onLearnMoreDismissed.
     */
    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialogFragment) {
        final String tag = dialogFragment.getTag();
        AppUtils.logError("onFlexibleDialogCancel START tag=" + tag);
        AppUtils.logError("onFlexibleDialogCancel END");
        if(tag.equals(CALL_ACTION_LEARN_MORE)){
            Categories.onLearnMoreDismissed(context);
        }
        FlexibleDialog.hideDialogWhenReady(loadingDialog);

    }

    /**
     * Only logs; no Drive step is resumed here.
     */
    @Override
    public void onConnectionSuspended(int arg) {
        AppUtils.logMessage(context, "d", "START arg=" + arg, null);
    }

    @Override
    public void onConnected(Bundle connectionHint){
        AppUtils.logMessage(context, "d", "START bundle=" + connectionHint, null);
        // each connection starts a new upload or restore, with its own count of folder lookups
        goalistFolderChecks = backupFolderChecks = 0;
        // A restore starts the app folder lookup right away; an upload first asks for the backup
        // name.
        if(pendingAction == DRIVE_RESTORE){
            retryDriveFolderCheck(CHECK_GD_FOLDERS);
        } else if(pendingAction == DRIVE_UPLOAD){
            driveStep(GET_DRIVE_NAME);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logMessage(context, "d", "onActivityResult START requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data, null);
        switch (requestCode) {
            case RC_DRIVE:
                if (resultCode == RESULT_OK) {
                    driveStep(SAY_DONE);
                }
                break;
            case RC_GOOGLE:
                if (resultCode == RESULT_OK) {
                    // After the user resolves the connection problem, the same client reconnects
                    // and onConnected resumes the pending action.
                    apiClient.connect();
                } else {
                    DialogFactory.showOkTitleMessage(context, R.string.error, R.string.connection_failed);
                }
                break;
            case RC_GEX_IMPORT:
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();
                    if (uri == null) {
                        AppUtils.logWithTag("e", "uri is null");
                        return;
                    }
                    // The picked file's path is taken from the URI and handed to
                    // Main.confirmImportFile together with the worker handler.
                    final File file = new File(uri.getPath());
                    Main.confirmImportFile(context, workerHandler, file);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back closes an open navigation drawer before it leaves the screen.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        // Saving needs the storage permission; when requestPermission returns false, nothing else
        // happens on this tap. The dialog offers "goalist-" plus the date and the stored audio
        // choice, and onResult recognizes its Save answer by the SAVE_SD tag.
        if (viewId == R.id.save || viewId == R.id.save_img_wrap) {
            if (!AppUtils.requestPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, true, true)) {
                    return;
            }

            final String defaultName = "goalist-" + backupDateName(context);
            activeDialog = buildSaveDialog(defaultName, SAVE_SD, Conf.getBoolean(context, PrefKey.BACKUP_SD_INCLUDE_AUDIO.name()), null, null, null);

        }


        if (viewId == R.id.restore || viewId == R.id.restore_img_wrap) {
            if (!AppUtils.requestPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, true, true)) {
                    return;
            }
            // The backup directory must exist and hold at least one entry; the count includes
            // every file, such as the HTML export.
            final File sdCard = GoalistDatabase.getExternalDir();
            final String backupDirName = AppUtils.getBackupDirPath(context);
            if (sdCard == null || !sdCard.exists()) {
                DialogFactory.showOkTitleMessageText(context, R.string.error, String.format(getString(R.string.sth_not_found), backupDirName));
                return;
            }
            final File[] backupFiles = sdCard.listFiles();
            if (backupFiles == null || backupFiles.length == 0) {
                DialogFactory.showOkTitleMessageText(context, R.string.error, String.format(getString(R.string.no_file_found_in), backupDirName));
                return;
            }

            final Map<Long, String> fileNames = new HashMap<Long, String>();
            // A single file skips the chooser and goes straight to the restore confirmation
            // through onResult.
            if(backupFiles.length == 1) {
                onResult(RESTORE, null, backupFiles[0].getName());
                return;
            } else if(backupFiles.length > 1) {
                final FlexibleDialog dialog = new FlexibleDialog(context);
                dialog.putArgument("title", getString(R.string.choose_file));
                dialog.putArgument("__FD_container_no_padding", "__FD_true");
                dialog.putArgument("__FD_leftButton", "__FD_hide");
                dialog.putArgument("__FD_rightButton", "__FD_hide");
                dialog.addElement("listDialog", RESTORE);
                // Sorted with fileComparator. Only .db and .zip names become buttons, and the
                // divider test uses the index in the full array rather than the number of buttons
                // added.
                Arrays.sort(backupFiles, fileComparator);
                for(int i = 0; i < backupFiles.length; i ++) {
                    File backupFile = backupFiles[i];
                    if(backupFile.getName().endsWith(".html")) continue;
                    if(!backupFile.getName().endsWith(".db") && !backupFile.getName().endsWith(".zip")) continue;
                    if(i > 0) dialog.addDivider(RESTORE);
                    dialog.addButton(RESTORE, backupFile.getName());
                }
                dialog.show(getSupportFragmentManager(), RESTORE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before the layout is set, and its scheme is kept for the
        // screen-change check in onStart.
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        context = this;
        colorScheme = AppUtils.applyThemeToActivity(this);
        theme = IconSet.forTheme(context, colorScheme);
        infoHelper = ThemeHelper.getInstance(context, colorScheme);
        // background looper for the worker handler
        final CountDownLatch workerReady = new CountDownLatch(1);
        // The thread builds workerHandler on its own looper and then releases the latch. onCreate
        // waits on the latch so that the handler is set before postViewToHandlers and later posts
        // use it. On failure the latch is still released, so onCreate does not hang, but
        // workerHandler stays null.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Looper.prepare();
                    workerHandler = new Handler();
                    workerReady.countDown();
                    Looper.loop();
                } catch (Throwable t) {
                    workerReady.countDown();
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        }).start();
        try {
            workerReady.await();
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
        mainHandler = new Handler();
        extras = getIntent().getExtras();
        if(extras != null) {
            destination = extras.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
            extras.getString(ActionType.CALLER.name());
        }


        setContentView(R.layout.backup);
        outerLayout = (LinearLayout)findViewById(R.id.outer);

        final ImageView saveLeft = (ImageView)findViewById(R.id.save_img_left);
        saveLeft.setImageResource(theme.getIcon(IconSet.ICON_PRIMARY));
        final ImageView saveMiddle = (ImageView)findViewById(R.id.save_img_middle);
        saveMiddle.setImageResource(R.drawable.ic_arrow_white_right_s);
        final ImageView saveRight = (ImageView)findViewById(R.id.save_img_right);
        saveRight.setImageResource(theme.getIcon(IconSet.ICON_SECONDARY));
        final ImageView restoreLeft = (ImageView)findViewById(R.id.restore_img_left);
        restoreLeft.setImageResource(theme.getIcon(IconSet.ICON_SECONDARY));
        final ImageView restoreMiddle = (ImageView)findViewById(R.id.restore_img_middle);
        restoreMiddle.setImageResource(R.drawable.ic_arrow_white_right_s);
        final ImageView restoreRight = (ImageView)findViewById(R.id.restore_img_right);
        restoreRight.setImageResource(theme.getIcon(IconSet.ICON_PRIMARY));

        AppUtils.showGoalMenuDialog(context, getSupportActionBar(), theme, destination, destinationId);

        // The database is fetched only when none is set or the current one is closed.
        if(database == null || !database.isDatabaseOpen()) database = GoalistDatabase.getInstance(appContext);

        final Button saveButton = (Button) findViewById(R.id.save);
        final LinearLayout saveWrapper = (LinearLayout) findViewById(R.id.save_img_wrap);
        if(saveButton != null){
            saveButton.setText(getString(R.string.backup_save));
            saveButton.setOnClickListener(this);
        }
        if(saveWrapper != null){
            saveWrapper.setOnClickListener(this);
        }
        final Button restoreButton = (Button) findViewById(R.id.restore);
        final LinearLayout restoreWrapper = (LinearLayout) findViewById(R.id.restore_img_wrap);
        if(restoreButton != null){
            restoreButton.setText(getString(R.string.backup_restore));
            restoreButton.setOnClickListener(this);
        }
        if(restoreWrapper != null){
            restoreWrapper.setOnClickListener(this);
        }

        final Button buttonToDrive = (Button) findViewById(R.id.to_drive);
        final Button buttonFromDrive = (Button) findViewById(R.id.from_drive);
        if(buttonToDrive != null && buttonFromDrive != null) {
            AppUtils.postViewToHandlers(context, mainHandler, workerHandler, buttonToDrive);
            buttonToDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectDriveForUpload();
                }
            });
            AppUtils.postViewToHandlers(context, mainHandler, workerHandler, buttonFromDrive);
            buttonFromDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    connectDriveForRestore();
                }
            });
        }

        final Button buttonExportGex = (Button) findViewById(R.id.to_gex);
        if(buttonExportGex != null) {
            buttonExportGex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openGexExport();
                }
            });
        }

        final Button buttonImportGex = (Button) findViewById(R.id.import_gex);
        if(buttonImportGex != null) {
            buttonImportGex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    importGex();
                }
            });
        }

        // The call-to-action that opens the auto-backup learn-more page appears only when
        // Ops.hasDayItems is true and Modules.hasVotePower is false. It is inserted as the first
        // child of the inner layout.
        boolean showMonitor = Ops.hasDayItems(context)
            && !Modules.hasVotePower(context);

        if(showMonitor){
            final LinearLayout innerCell = (LinearLayout) findViewById(R.id.inner);

            final LinearLayout monitorToCell = AppUtils.createCallToActionButton(context, innerCell, getString(R.string.backup_call_to_action_top), getString(R.string.backup_call_to_action_bottom), new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Categories.showLearnMore(context, ActionType.CALLER_BACKUP_LEARN_MORE.name(), R.integer.mod_auto_backup_id, 0, getString(R.string.learn_more_auto_backup) + getString(R.string.learn_more_bottom), destination, destinationId);
                }
            });
            if(monitorToCell != null) innerCell.addView(monitorToCell, 0);

        }


        // The loading dialog shared by every flow is created here, after the layout and buttons
        // are set up.
        loadingDialog = DialogFactory.showLoadingDialogById(context, R.string.loading_dialog_title);

        if (AppUtils.isAdsEnabled(context)) {
            AppUtils.createBottomToolbar(context, mainHandler, outerLayout, true, false, false, false, false, false, false)
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(context, menu);
        return true;
    }

    /**
     * Disconnects Drive and stops the worker looper. From API 18, quitSafely lets messages that
     * are already due finish; on older versions, quit drops everything pending.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDestroy() {
        if (apiClient != null) apiClient.disconnect();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerHandler.getLooper().quit();
        } else {
            workerHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String label = (String) item.getTitle();
        AppUtils.onNavigationItemSelected(context, item, destination, destinationId);
        return true;
    }

    /**
     * Brings back the dialog that onSaveInstanceState stored under "mDialog"; a failure is only
     * logged, leaving activeDialog as it was.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppUtils.logError("onRestoreInstanceState start");
        super.onRestoreInstanceState(savedInstanceState);
        try {
            activeDialog = (FlexibleDialog) savedInstanceState.getParcelable("mDialog");
        } catch (Exception e) {
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        try {
            outState.putParcelable("mDialog", activeDialog);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // If the screen configuration changed since the theme was applied, the main screen is
        // opened and this activity finishes.
        if(AppUtils.hasScreenChanged(this, colorScheme)){
            AppUtils.openMain(context);
            finish();
        }
        super.onStart();
        AppUtils.reportActivityStart2(context);
    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }

    /**
     * Returns false when there is no client or it is not connected, hiding the loading dialog
     * first so that callers can simply return.
     */
    public boolean isDriveClientConnected(){
        AppUtils.logError("START");
        if(apiClient == null){
            AppUtils.logMessage(context, "e", "mGoogleApiClient is null", null);
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
            return false;
        } else if(!apiClient.isConnected()){
            AppUtils.logMessage(context, "e", "mGoogleApiClient NOT connected", null);
            FlexibleDialog.hideDialogWhenReady(loadingDialog);
            return false;
        } else {
            AppUtils.logError("Client OK");
        }
        return true;
    }

    /**
     * A null result is ignored; otherwise the loading dialog is hidden. When Google Play services
     * offers a resolution, it is started with RC_GOOGLE so that onActivityResult can reconnect.
     * Without one, the services' error dialog for the error code is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AppUtils.logMessage(context, "d", "START res=" + result, null);
        if(result == null) {
            return;
        }

        FlexibleDialog.hideDialogWhenReady(loadingDialog);

        if(result.hasResolution()){
            AppUtils.logMessage(context, "d", "Has resolution", null);
            try {
                AppUtils.logMessage(context, "d", "startResolutionForResult", null);
                result.startResolutionForResult(this, RC_GOOGLE);
            } catch (IntentSender.SendIntentException e) {
                AppUtils.logMessage(context, "e", "startResolutionForResult FAILED " + e.getMessage() + " " + e.getStackTrace(), null);
                DialogFactory.showOkMessage(context, R.string.connection_failed);
            }
        } else {
            AppUtils.logMessage(context, "d", "Does NOT have resolution", null);
            int errorCode = result.getErrorCode();
            GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0).show();
        }
    }

}
