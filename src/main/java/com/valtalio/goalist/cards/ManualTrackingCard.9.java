package com.valtalio.goalist.cards;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ColorPalette;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeResolver;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Card that lists manual trackers and builds the dialogs for defining trackers and groups and for
 * logging records. It is also the listener for dialog callbacks, audio events, spinner selections
 * and clicks.
 */
public class ManualTrackingCard extends e implements FlexibleDialog.Callback, AudioRecorder.AudioListener,
        AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    public Context appContext;

    private static String logTimestampTypeKey = "logTimestampType";

    protected Handler mainHandler;

    private ColorPalette cardAdapter;

    private GoalistDatabase cardData;

    public ThemeResolver colorCatalog;

    public TextView dateLabel2;
    public LinearLayout emptyStateLayout, footerLayout, contentLayout;
    private LinearLayout cellContainer;
    private ViewGroup container;
    private View currentDateView;

    private Button actionButton, saveButton;
    private LinearLayout buttonLayout;
    private TextView dateLabel, dateView, countView, titleView;

    private boolean
            showFailed,
            showEditButton, showDeleteButton,
            showAlarmButton, showMultiChoice, showPlanAlarming,
            allInOneGroup, showActions, checkOps;

    private int defaultDayId;
    /**
     * Tally of rendered tracker items per background color. buildTrackerItem fills it, and
     * getDeleteColorCount reads one entry from it.
     */
    private SparseIntArray colorCounts;

    private List<CodedValue> groups;
    /**
     * Maps a group code to its position in the group spinner. Position 0 is always "no group". It
     * is rebuilt each time the tracker dialog opens.
     */
    private SparseIntArray groupIndexes;

    // Dates
    private String dateFrom, dateTo;

    private FlexibleDialog dateDialog, trackerDialog, confirmDialog3, detailDialog, defineGroupDialog,
            fileNameDialog, recordDialog2;
    private CalendarGrid recordDialog;

    protected Handler dialogHandler;


    private TaskObject editedTracker = null;
    private CodedValue editedGroup = null;
    private TimedRecord editedRecord = null;

    /**
     * -1 means nothing is being edited, and the define dialogs then show the "new" title instead
     * of the item's own title.
     */
    private int editedTrackerId2 = -1, editedGroupId = -1;
    private boolean  dirty = false, editing;

    private boolean dataChanged;

    /**
     * Builds the views for one tracker row, or returns null when the row is filtered out. The
     * filters run before colorCounts is updated, so hidden rows are never counted.
     */
    public Map<String, View> buildTrackerItem(TaskObject it) {
        Map<String, Object> params =
                buildTrackingParams(this.appContext,
                        this.cardData,
                        it,
                        this.defaultDayId,
                        true,
                        this.getDisplayedDay());

        // The color is compared by value against the theme colors, so the tracker's state is
        // recognized only by which theme color it matches.
        int color = (Integer) params.get("color");

        if (!this.showDeleteButton) {
            int deleteColor = colorCatalog.getColor(ThemeResolver.COLOR_DELETE);
            if (color == deleteColor) {
                return null;
            }
        }

        if (!this.showEditButton) {
            int editColor = colorCatalog.getColor(ThemeResolver.COLOR_EDIT);
            if (color == editColor) {
                return null;
            }
        }

        if (!this.showFailed) {
            int failedColor = colorCatalog.getColor(ThemeResolver.COLOR_FAILED);
            if (color == failedColor) {
                return null;
            }
        }

        // Queue filtering applies only to completed trackers, and only when at least one of the
        // three queue categories is hidden. A tracker not in the queue (index -1) is never hidden
        // by the checks below.
        if (this.checkOps && Modules.isModuleAvailable(this.appContext, R.integer.mod_prds_id, 300) &&
             it.isCompleted() && (!this.showAlarmButton || !this.showMultiChoice || !this.showPlanAlarming)) {

            Ops.RecordQueue queue = Ops.recordQueue;
            int recordIdx = queue.indexOfRecord(it.getIndex());

            // The three checks split queued trackers into disjoint cases: not due; due but not
            // notifiable; due and notifiable. Each flag hides exactly one of these cases.
            if (recordIdx > -1 && !this.showAlarmButton && !Ops.isRecordDue(this.appContext, it, recordIdx)) {
                return null;
            }

            if (recordIdx > -1 && !this.showMultiChoice &&
                 Ops.isRecordDue(this.appContext, it, recordIdx) &&
                 !queue.canNotifyRecord(this.appContext, it, recordIdx)) {
                return null;
            }

            if (recordIdx > -1 && !this.showPlanAlarming &&
                 Ops.isRecordDue(this.appContext, it, recordIdx) &&
                 queue.canNotifyRecord(this.appContext, it, recordIdx)) {
                return null;
            }

        }

        LinearLayout ll = (LinearLayout) AppUtils.inflateLayout(this.appContext,
                this.cellContainer,
                R.layout.manual_tracker_item);
        String value = params.get("msg").toString();

        TextView name = (TextView) ll.findViewById(R.id.mti_name);
        TextView msg = (TextView) ll.findViewById(R.id.mti_value);

        TextView subMsg = (TextView) ll.findViewById(R.id.mti_submsg);

        this.setLastLoggedText(subMsg, it);

        name.setText(it.getTitle());

        // A missing key reads as 0 in SparseIntArray, so the first row of a color stores 1.
        this.colorCounts.put(color, this.colorCounts.get(color) + 1);

        msg.setText(value);
        msg.setBackgroundResource(color);

        Map<String, View> views = new HashMap<>();
        views.put("container", ll);
        views.put("name", name);
        views.put("value", msg);
        views.put("submsg", subMsg);

        return views;
    }

    public void showGraphHistory(String dateFrom, String dateTo) {
        if (this.editedTracker == null) {
            return;
        }

        DialogFactory.createHistoryDialog(this.appContext, this.dialogHandler, this.mainHandler, "log", this.editedTracker.getIndex())
                .show(w(), "graphHistory");
    }

    @Override
    public void onStateChanged(String audioItem, int resId, int action, Object value) {
        // Logged at error level so audio state changes show up in the log. This has no effect on
        // control flow.
        AppUtils.logError(String.format("%s: tag=%s, elem=%s, action=%s, data=%s", "TaskCard audioNotif",
                audioItem, resId, action, value));
        // audioItem must not be null. Only playback events are forwarded, and only once the file
        // name dialog has been created.
        if (audioItem.equals("PLAY_RECORD")) {
            if (this.fileNameDialog != null) {
                this.fileNameDialog.updateAudioControls(audioItem, resId, action, value);
            }
        }
    }

    public void showTracker0Details() {
        this.detailDialog = new FlexibleDialog(this.appContext);

        this.setupType0Dialog(this.detailDialog);

        this.detailDialog.show(w(), "defineTracker0Details");
    }

    public void showHistoryList(String dateFrom, String dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;

        // A blank start date defaults to a window of LOG_HIST_LIST_DAYS days ending today, both
        // ends included. With a value of 7, the offset is -6, so the list covers today and the six
        // days before it.
        if (AppUtils.isBlank(dateFrom)) {
            this.dateFrom = DateTimeUtils.formatDateOffset(this.appContext,
                    DateTimeUtils.getTodayKey(this.appContext),
                    (Conf.getInt2(this.appContext, PrefKey.LOG_HIST_LIST_DAYS.name()) - 1) * -1);
        }
        if (AppUtils.isBlank(dateTo)) {
            this.dateTo = Ops.getTodayKey(this.appContext);
        }

        // The loading dialog is shown before the database read and hidden only after the history
        // dialog is shown, so it covers the whole build.
        FlexibleDialog dl = DialogFactory.showLoadingDialog(this.appContext);
        FlexibleDialog.setStatus(this.appContext, dl, "wait");

        // editedTracker must be set before this is called.
        List<TimedRecord> data = this.cardData.getTrackerDays(this.dateFrom, this.dateTo, this.editedTracker.getIndex());

        this.confirmDialog3 = new FlexibleDialog(this.appContext);
        this.confirmDialog3.putArgument("title", this.editedTracker.getTitle());
        this.confirmDialog3.putArgument("__FD_container_no_padding", "__FD_true");
        this.confirmDialog3.putArgument("__FD_leftButton", "__FD_hide");
        this.confirmDialog3.putArgument("__FD_rightButton", "__FD_hide");
        this.confirmDialog3.putArgument("__FD_full_width", "__FD_true");

        LayoutInflater inflater = LayoutInflater.from(this.appContext);
        View sep = inflater.inflate(R.layout.fd_list_separator, this.container);

        this.confirmDialog3.startRow();
        this.confirmDialog3.setWidgetType("view");
        this.confirmDialog3.addView(sep);

        this.confirmDialog3.addItem("view", "table");

        TableLayout tl = this.createHistoryTable(data, this.editedTracker, -1, true);
        if (tl != null) {
            this.confirmDialog3.addView(tl);
        }

        this.confirmDialog3.addItem("button", "tt");
        this.confirmDialog3.setLayoutType(2);

        this.confirmDialog3.setTitle(
                DateTimeUtils.formatDateString(this.appContext, this.dateFrom) + " - " +
                        DateTimeUtils.formatDateString(this.appContext, this.dateTo) + "\n" + AppUtils.getStringArray2(this.appContext, R.array.mt_hist_time)[this.getLogTimestampType()]);
        this.confirmDialog3.setRightButtonListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dates are read from the fields at click time, not captured when the
                        // dialog is built.
                        ManualTrackingCard.this.showHistoryDialog(
                                ManualTrackingCard.this.dateFrom,
                                ManualTrackingCard.this.dateTo);
                    }
                });

        this.confirmDialog3.show(w(), "historyList");

        FlexibleDialog.hideDialogWhenReady(dl);
    }

    public void showTracker1Details() {
        this.detailDialog = new FlexibleDialog(this.appContext);

        this.setupType1Dialog(this.detailDialog, R.string.mtc_tracker_details_dialog_type1_msg);

        this.detailDialog.show(w(), "defineTracker1Details");
    }

    public void buildTimestampRecordDialog(TaskObject anEditedMT, List<TimedRecord> records, int day) {
        if (records == null) {
            records = this.cardData.getManualTrackerDataForDay(day, anEditedMT.getIndex());
        }

        // A type 0 tracker keeps at most one record per day. Extra records are logged, and only
        // the first is kept for the dialog.
        if (records.size() > 1) {
            AppUtils.logWithTag("e", "More than 1 record for type 0");
            TimedRecord keep = records.get(0);
            records = new ArrayList<TimedRecord>();
            records.add(keep);
        }

        // The stored timestamp is prefilled only when exactly one record exists. For a new record,
        // the dialog's own default is left in place.
        if (records.size() == 1) {
            this.recordDialog2.setTimestamp("timestamp", records.get(0).getCreatedAt());
        }

        int type = 0;
        String note = null;

        if (records.size() > 0) {
            type = records.get(0).getTotal();
            note = records.get(0).getNote();
        }

        this.recordDialog2.addItem("separator", "sepVal");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_value_header));
        this.recordDialog2.startRow();
        this.recordDialog2.setFieldKey("record");
        this.recordDialog2.setWidgetType("multiLineSpinner");
        this.recordDialog2.setList(getTypeValues(appContext));
        // A total of 0 means no value has been logged yet, so the spinner keeps its default
        // selection.
        if (type > 0) {
            this.recordDialog2.setSelection(type);
        }

        this.recordDialog2.addItem("view", "spacerNoteH3");
        this.recordDialog2.addView(this.recordDialog2.createSpacer(16));

        this.recordDialog2.addItem("separator", "sepNote");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_note_header));
        this.recordDialog2.addItem("textInput", "note");
        this.recordDialog2.putBoolean("seamless", true);
        this.recordDialog2.setDialogId(102);
        this.recordDialog2.setCursorEnd();
        this.recordDialog2.requestFocus();
        this.recordDialog2.setHintText(getString(R.string.edit_notes_dialog_hint));
        if (note != null && !note.equals("")) {
            this.recordDialog2.setInitialValue(note);
        }
    }

    public void showTracker2Details() {
        this.detailDialog = new FlexibleDialog(this.appContext);

        this.setupType1Dialog(this.detailDialog, R.string.mtc_tracker_details_dialog_type2_msg);

        this.detailDialog.show(w(), "defineTracker1Details");
    }

    public void buildNumberRecordDialog() {
        this.recordDialog2.addItem("separator", "sepNum");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_number_header));
        this.recordDialog2.addItem("numberInput", "record");
        this.recordDialog2.putBoolean("seamless", true);
        this.recordDialog2.setDialogId(103);
        this.recordDialog2.setCursorEnd();
        this.recordDialog2.requestFocus();
        this.recordDialog2.setHintText(this.getString(R.string.mt_record_dialog_value_type1_hint));
        // With no edited record, the number field starts empty and the note is not prefilled.
        if (this.editedRecord != null) {
            this.recordDialog2.setSelection(this.editedRecord.getTotal());
        }

        this.recordDialog2.addItem("separator", "sepNote");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_note_header));
        this.recordDialog2.addItem("textInput", "note");
        this.recordDialog2.putBoolean("seamless", true);
        this.recordDialog2.setDialogId(104);
        this.recordDialog2.setHintText(getString(R.string.edit_notes_dialog_hint));
        if (this.editedRecord != null && this.editedRecord.getNote() != null) {
            this.recordDialog2.setInitialValue(this.editedRecord.getNote());
        }

        this.recordDialog2.addItem("SPACER_MINI", "spacer");
        this.recordDialog2.putInt("height", 24);

        this.recordDialog2.startRow();
        this.recordDialog2.setWidgetType("group");
        this.recordDialog2.setFieldKey("groupTT");
        this.recordDialog2.startRow();
        this.recordDialog2.setFieldKey("timestampType");
        this.recordDialog2.setWidgetType("multiLineSpinner");
        this.recordDialog2.setList(AppUtils.getStringArray2(this.appContext, R.array.mt_hist_time));
        this.recordDialog2.setSelection(this.getLogTimestampType());
        this.recordDialog2.setDialogId(111);
        // Selecting a timestamp type is reported through onItemSelected on this card.
        this.recordDialog2.setItemSelectedListener(this);
    }

    public void buildRatingRecordDialog(TaskObject anEditedMT, List<TimedRecord> records, int day) {
        if (records == null && anEditedMT != null) {
            records = this.cardData.getManualTrackerDataForDay(day, anEditedMT.getIndex());
        }

        this.recordDialog2.addItem("RATING", "rating");
        if (this.editedRecord != null) {
            this.recordDialog2.setSelection(this.editedRecord.getTotal());
        }

        this.recordDialog2.addItem("view", "spacerNoteH3");
        this.recordDialog2.addView(this.recordDialog2.createSpacer(16));

        this.recordDialog2.addItem("separator", "sepNote");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_note_header));
        this.recordDialog2.setEnabled(false);
        this.recordDialog2.addItem("textInput", "note");
        this.recordDialog2.putBoolean("seamless", true);
        this.recordDialog2.setDialogId(102);
        this.recordDialog2.setCursorEnd();
        this.recordDialog2.requestFocus();
        this.recordDialog2.setHintText(getString(R.string.edit_notes_dialog_hint));
        if (this.editedRecord != null && this.editedRecord.getNote() != null) {
            this.recordDialog2.setInitialValue(this.editedRecord.getNote());
        }

        this.recordDialog2.addItem("SPACER_MINI", "spacer");
        this.recordDialog2.putInt("height", 24);

        this.recordDialog2.startRow();
        this.recordDialog2.setWidgetType("group");
        this.recordDialog2.setFieldKey("groupTT");
        this.recordDialog2.startRow();
        this.recordDialog2.setFieldKey("timestampType");
        this.recordDialog2.setWidgetType("multiLineSpinner");
        this.recordDialog2.setList(AppUtils.getStringArray2(this.appContext, R.array.mt_hist_time));
        this.recordDialog2.setSelection(this.getLogTimestampType());
        this.recordDialog2.setDialogId(111);
        this.recordDialog2.setItemSelectedListener(this);
    }

    public void startTrackerEdit(int pos) {
        // Edit state is reset before the dialog is built, because showManualTrackerDialog reuses
        // editedTracker whenever it is not null.
        this.resetEdited2();
        this.showManualTrackerDialog(null, pos);
    }

    public void showManualTrackerDialog(String error, int position) {
        this.trackerDialog = new FlexibleDialog(this.appContext);

        if (this.editedTracker == null) {
            AppUtils.logWithTag("e", "defineManualTrackerDialog resetting mEditedMT");
            this.editedTracker = new TaskObject();
        }

        // The position is stored as the sort index. The sort index is then read below as a group
        // code, so a position of -1 keeps the tracker's current value.
        if (position > -1) {
            this.editedTracker.setSortIndex(position);
        }

        this.trackerDialog.putArgument("title", (this.editedTrackerId2 == -1) ? this.getString(R.string.new_log) : this.editedTracker.getTitle());

        if (error != null) {
            this.trackerDialog.putArgument("error", error);
        }

        this.trackerDialog.addItem("separator", "sepName");
        this.trackerDialog.setHeader(this.getString(R.string.name_intro));
        this.trackerDialog.addItem("textInput", "trackerName");
        this.trackerDialog.putBoolean("seamless", true);
        this.trackerDialog.setCursorEnd();
        this.trackerDialog.requestFocus();
        this.trackerDialog.setDialogId(100);
        this.trackerDialog.setHintText(getString(R.string.edit_name_dialog_hint));
        if (this.editedTracker.getTitle() != null) {
            this.trackerDialog.setInitialValue(this.editedTracker.getTitle());
        }

        // The tracker type can be chosen only when creating a tracker. When editing, the fields
        // for the existing type are shown instead.
        if (!this.editing) {
            this.trackerDialog.addItem("view", "spacerTypeH3");
            this.trackerDialog.addView(this.trackerDialog.createSpacer(16));
            this.trackerDialog.addItem("separator", "sepType");
            this.trackerDialog.setHeader(this.getString(R.string.mt_tracker_type_intro));
            this.trackerDialog.addItem("multiLineSpinner", "trackerTypeIdSpinner");
            this.trackerDialog.setList(getLogTypes(this.appContext));
            // -1 means no type has been chosen yet, so the spinner keeps its default.
            int type = this.editedTracker.readInt("type", -1);
            if (type > -1) {
                this.trackerDialog.setSelection(type);
            }
        }

        this.trackerDialog.addItem("view", "spacerGroupH3");
        this.trackerDialog.addView(this.trackerDialog.createSpacer(16));
        this.trackerDialog.addItem("separator", "sepGroup");
        this.trackerDialog.setHeader(this.getString(R.string.mt_tracker_group_intro));
        this.trackerDialog.startRow();
        this.trackerDialog.setFieldKey("trackerGroupIdx");
        this.trackerDialog.setWidgetType("multiLineSpinner");

        // Example: groups with codes 5 and 9 give the list ["no group", name5, name9] and the map
        // {0:0, 5:1, 9:2}. A sort index of 9 selects position 2.
        this.groupIndexes = new SparseIntArray();
        String[] groupLst = new String[this.groups.size() + 1];
        groupLst[0] = this.getString(R.string.no_group);
        this.groupIndexes.put(0, 0);
        for (int i = 0; i < this.groups.size(); i++) {
            groupLst[1 + i] = this.groups.get(i).getValue();
            this.groupIndexes.put(this.groups.get(i).getCode(), i + 1);
        }

        // If there's no group, lets force main group
        if (this.groupIndexes.indexOfKey(this.editedTracker.getSortIndex()) < 0) {
            this.editedTracker.setSortIndex(0);
        }

        this.trackerDialog.setList(groupLst);
        this.trackerDialog.setSelection(this.groupIndexes.get(this.editedTracker.getSortIndex()));

        if (this.editing) {
            // Types 1 and 2 share one detail layout and differ only in the message shown. Any
            // other type gets no detail fields.
            int type = this.editedTracker.readInt("type", -1);
            if (type == 0) {
                this.setupType0Dialog(this.trackerDialog);
            } else if (type == 1) {
                this.setupType1Dialog(this.trackerDialog, R.string.mtc_tracker_details_dialog_type1_msg);
            } else if (type == 2) {
                this.setupType1Dialog(this.trackerDialog, R.string.mtc_tracker_details_dialog_type2_msg);
            }
        }

        this.trackerDialog.addItem("view", "spacerImpH3");
        this.trackerDialog.addView(this.trackerDialog.createSpacer(16));
        this.trackerDialog.addItem("separator", "sepImp");
        this.trackerDialog.setHeader(this.getString(R.string.importance) + ":");
        this.trackerDialog.addItem("numberInput", "imp");
        this.trackerDialog.putBoolean("seamless", true);
        this.trackerDialog.setDialogId(111);
        this.trackerDialog.setCursorEnd();

        // The importance field is prefilled from the tracker's threshold.
        this.trackerDialog.setSelection(this.editedTracker.getThreshold());

        this.trackerDialog.show(w(), "defineManualTracker");
    }

    public int getDeleteColorCount() {
        // Returns 0 when no rendered row used the delete color.
        return this.colorCounts.get(this.colorCatalog.getColor(ThemeResolver.COLOR_DELETE));
    }

    public void openNewGroupDialog() {
        // Clearing first matters because showGroupDialog reuses editedGroup whenever it is not
        // null.
        this.clearEditedItem();
        this.showGroupDialog(null);
    }

    public void showGroupDialog(String error) {
        this.defineGroupDialog = new FlexibleDialog(this.appContext);

        if (this.editedGroup == null) {
            this.editedGroup = new CodedValue();
        }

        this.defineGroupDialog.putArgument("title", (this.editedGroupId == -1) ? this.getString(R.string.new_log_group) : this.editedGroup.getValue());

        if (error != null) {
            this.defineGroupDialog.putArgument("error", error);
        }

        this.defineGroupDialog.addItem("separator", "sepName");
        this.defineGroupDialog.setHeader(this.getString(R.string.name_intro));
        this.defineGroupDialog.addItem("textInput", "trackerGroupName");
        this.defineGroupDialog.putBoolean("seamless", true);
        this.defineGroupDialog.setCursorEnd();
        this.defineGroupDialog.requestFocus();
        this.defineGroupDialog.setDialogId(101);
        this.defineGroupDialog.setHintText(getString(R.string.edit_name_dialog_hint));
        if (this.editedGroup.getValue() != null) {
            this.defineGroupDialog.setInitialValue(this.editedGroup.getValue());
        }

        this.defineGroupDialog.show(w(), "defineManualTrackerGroup");
    }

    public void updateCounters() {
        // The counts are concatenated into strings because TextView.setText(int) would treat the
        // number as a resource id.
        this.countView.setText("" + getDeleteColorCount());
        this.dateLabel.setText("" + getGroupChildCount());
        this.dateView.setText("" + getTrackerChildCount());
    }


    public void confirmDeleteTracker2() {

        // This needs a tracker selected. Without one, the call is logged and nothing is shown.
        if (this.editedTracker == null) {
            AppUtils.logWithTag("e", "mEditedMT=null");
            return;
        }

        DialogFactory.createDialog(this.appContext, this.editedTracker.getTitle(),
                this.getString(R.string.sure_to_remove_it), this.getString(android.R.string.cancel),
                this.getString(R.string.remove), "deleteForeverTracker");

    }

    public void refreshHeader() {
        // titleView may still be null if the card's layout is not set up yet. The date check below
        // runs either way.
        if (this.titleView != null) {
            this.titleView.setText(DateTimeUtils.formatDateWithPattern(this.appContext, this.getDisplayedDay()));
        }
        this.checkDateAndUpdate();
    }

}
