package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ManualTrackingCard extends e implements FlexibleDialog.Callback, AudioRecorder.AudioListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
    public static int activeCardCount;

    /**
     * Volatile, so a write from one thread is seen by reads on any other.
     */
    public static volatile boolean autoRefreshEnabled = true;
    protected Handler mainHandler;
    protected Handler dialogHandler;
    private FlexibleDialog defineGroupDialog;
    private FlexibleDialog contextMenuDialog;
    private FlexibleDialog calendarDialog;
    private FlexibleDialog dayRecordsDialog;
    private FlexibleDialog actionDialog;
    private FlexibleDialog optionsDialog;
    private FlexibleDialog confirmDialog;
    public Context appContext;
    public Context localContext;
    public LinearLayout emptyStateLayout;
    public LinearLayout contentLayout;
    public LinearLayout footerLayout;
    public TextView dateLabel;
    public Intent launchIntent;
    public Intent currentIntent;
    public int destinationId = -1;
    public byte destinationType = 100;
    private boolean checkOps;
    private boolean showEditButton;
    private boolean showDeleteButton;
    private boolean showMultiChoice;
    private boolean showHistory;
    private boolean editing;
    private boolean showCheckAll;
    private boolean allInOneGroup;
    private boolean showArchived;
    private boolean showAlarmButton;
    private GoalistDatabase cardData;
    private boolean isVisible;
    private boolean dataChanged;
    private boolean showLogFields;
    private boolean showFailed;
    private boolean showPlanAlarming;
    private int filterStatus;
    private int filterType;
    private int filterPriority;
    private int filterCategory;
    private int filterLabel;
    private String dateFilter = PrefKey.TODAY.name();

    private ThemeHelper cardAdapter;
    private boolean defaultExpanded=false;
    private int listOffset;


    private LinearLayout dialogLayout;
    private LinearLayout recordsLayout;
    private CalendarGrid recordDialog;

    private WebView webView;

    private AudioRecorder audioRecorder;

    private Bundle intentExtras;

    private boolean isEditingRecord;
    private String intentAction;
    private String savedText;
    private List<TimedRecord> editedRecords;
    private TaskObject editedTracker=null, originalTracker=null;
    private Button saveButton;

    /**
     * -1 means no tracker is being edited.
     */
    private int editedTrackerId =-1;

    private String cachedText=null;
    private boolean hasPendingEdit=false;
    private boolean finishOnStop=false;

    private Boolean dateChanged=false;

    /**
     * Builds the tracker settings dialog, gated on the module's state. If the version is met but
     * the module is unavailable, it offers a shortcut to the modules screen. If the version is not
     * met, it shows the learn-more screen. Only when both checks pass is the full dialog built. A
     * null edited tracker aborts with a log line.
     */
    private void showTrackerSettingsDialog() {
        if (editedTracker == null) {
            AppUtils.logWithTag("e","mEditedMT is null");
            return;
        }

        boolean alwaysMe = Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300);
        boolean version = Modules.meetsModuleVersion(appContext, R.integer.mod_prds_id);

        if (version && !alwaysMe) {
            String moduleName = getString(R.string.module_prds_name);
            String modDisabled = String.format(getString(R.string.mod_disabled), moduleName);
            String text = String.format(getString(R.string.go_to), getString(R.string.nav_modules));
            contextMenuDialog = DialogFactory.createTitledDialog(appContext,null
                    ,modDisabled,null
                    ,DialogFactory.createFinishListener(appContext)
                    ,text
                    ,new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(contextMenuDialog!=null) contextMenuDialog.dismiss();
                    AppUtils.openModules(appContext, null, R.integer.mod_prds_id, (byte) 100, 0);
                }
            }
                    ,null);
            return;
        }
        if (!version) {
            String additionalText = getString(R.string.learn_more_prds_log) + getString(R.string.learn_more_bottom);
            Categories.showLearnMore(appContext, ActionType.CALLER_MTC_PRDS_LEARN_MORE.name(), R.integer.mod_prds_id, -1, additionalText, destinationType, destinationId);
            return;
        }
        contextMenuDialog = new FlexibleDialog(appContext);
        contextMenuDialog.putArgument("__FD_wider_landscape", "__FD_true");

        contextMenuDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling still saves the edited tracker before the dialog hides.
                saveEditedTracking();
                FlexibleDialog.hideDialogWhenReady(contextMenuDialog);
            }
        });

        contextMenuDialog.addItem("button", "onoff");
        contextMenuDialog.putString("purpose", "onoff");

        // Both values are captured once, when the dialog is built. A completed value of 1 gives
        // the "on" label with state 2; any other value gives "off" with state 1. The update
        // runnable keeps reusing these even after the positive button toggles the tracker.
        final int labelId = editedTracker.getCompleted() == 1 ? R.string.on : R.string.off;
        final int newState = editedTracker.getCompleted()==1?2:1;
        contextMenuDialog.setOnUpdate(new Runnable() {
            @Override
            public void run() {
                contextMenuDialog.updateItemLabel("onoff", labelId, newState);
            }
        });

        contextMenuDialog.setItemText(AppUtils.getStringOrDefault(appContext,labelId,"onoff"));
        contextMenuDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(editedTracker!=null && contextMenuDialog!=null) {
                    // Toggles between 0 and 1. Any non-zero value, not only 1, becomes 0. The
                    // every-N calculation is reset after each toggle.
                    if (editedTracker.getCompleted() == 0) {
                        editedTracker.setCompleted(1);
                        contextMenuDialog.updateItemLabel("onoff", R.string.on, 2);
                    } else {
                        editedTracker.setCompleted(0);
                        contextMenuDialog.updateItemLabel("onoff", R.string.off, 1);
                    }
                    Ops.resetEveryNCalc(appContext);
                }
            }
        });
        long now=System.currentTimeMillis();
        Ops.RecordQueue recordQueue = Ops.recordQueue;
        long toRemind=recordQueue.getNextRecordTime(recordQueue.indexOfRecord(editedTracker.getIndex()));
        String loggedText="";
        // Only values above 1000000 count as a real last-log time, shown as time elapsed since
        // then. Otherwise a completed tracker shows "not logged over" plus its interval. Failing
        // both, an empty text row is still added.
        if(toRemind>1000000L){
            loggedText=getString(R.string.evn_last_logged_ago
                    ,DateTimeUtils.formatDurationFlags(appContext, now - toRemind
                            ,true,true,true,true,false,true,true,false,true,false,null,false)) + "\n";
        }else {
            if (editedTracker.isCompleted()) {
                loggedText=getString(R.string.env_not_logged_over) + " "
                        + editedTracker.formatDuration(appContext, false,false) + "\n";
            }
        }
        contextMenuDialog.newRow();
        contextMenuDialog.setItemType("text");
        contextMenuDialog.setItemText(loggedText);

        contextMenuDialog.newRow();
        contextMenuDialog.setItemType("text");
        contextMenuDialog.setItemText(getString(R.string.evn_log_opt_start));
        contextMenuDialog.newRow();

        contextMenuDialog.setGroupName("everyGroup");
        contextMenuDialog.setItemType("group");
        contextMenuDialog.putString("orientation", "horizontal");
        contextMenuDialog.addItem("numberInput", "EX");
        contextMenuDialog.setDialogId(100);
        contextMenuDialog.endGroup("everyGroup");
        contextMenuDialog.setDefaultValue(editedTracker.getInterval(localContext, false));
        contextMenuDialog.newRow();

        contextMenuDialog.endGroup("everyGroup");
        contextMenuDialog.setGroupName("EXU");
        contextMenuDialog.setItemType("multiLineSpinner");
        contextMenuDialog.setDialogId(101);
        contextMenuDialog.setList(new String[]{getString(R.string.opt_every_hours), getString(R.string.opt_every_days)});
        contextMenuDialog.setSelection(editedTracker.getRepeatUnit(localContext, false));
        contextMenuDialog.putInt("minHeight", R.dimen.action_button_min_height_medium);
        contextMenuDialog.putBoolean("lowercase", true);
        contextMenuDialog.setShowTotals(false);

        // days of week
        contextMenuDialog.addItem("multichoiceDialog", "multichoice");
        contextMenuDialog.putArgument("__FD_show_check_all", "__FD_false");
        contextMenuDialog.setContext(appContext);
        contextMenuDialog.setMaxChoices("multichoice", 24);
        contextMenuDialog.addHeader("multichoice"
                , getString(R.string.sett_cat_notifications)
                , null, null, null, cardAdapter);
        contextMenuDialog.addChoice("multichoice", getString(R.string.ctx_enable_remind), 1, editedTracker.isActive(localContext, false));
        contextMenuDialog.addDivider("multichoice");
        contextMenuDialog.addChoice("multichoice", getString(R.string.evn_opt_always_sep), 2, editedTracker.isRepeatable(localContext, false));
        contextMenuDialog.addDivider("multichoice");
        contextMenuDialog.addChoice("multichoice", getString(R.string.env_opt_alarm_during), 3, editedTracker.isLocked(localContext, false));

        int[] order = DateTimeUtils.getWeekDayOrder(appContext);
        // Choice ids 1 to 3 are the three toggles above. Weekdays take ids from 4 upward in locale
        // order, not by weekday value. With a week starting Monday, id 4 is Monday. Reading the
        // choices back must map id n to order[n - 4].
        int n = 4;
        String weekDayStr;
        for (int i : order) {
            weekDayStr = DateTimeUtils.getWeekdayName(i, false);
            contextMenuDialog.addCheckChoice("multichoice", weekDayStr, n++, editedTracker.hasWeekDay(i), true);
        }

        contextMenuDialog.newRow();
        contextMenuDialog.setGroupName("fromToGroup");
        contextMenuDialog.setItemType("group");
        contextMenuDialog.putString("orientation", "horizontal");

        contextMenuDialog.addItem("MULTICHOICE_SUB_IMG", "sub");
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.addItem("text","text");
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.setItemText("  "+getString(R.string.env_opt_from_hour)+" ");
        contextMenuDialog.addItem("time", "ALA");
        contextMenuDialog.setSelection(editedTracker.getDurationHours(localContext, false));
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.addItem("text","text");
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.setItemText(" "+getString(R.string.env_opt_to_hour)+" ");
        contextMenuDialog.addItem("time", "ALB");
        contextMenuDialog.setSelection(editedTracker.getMaxDuration(localContext, false));
        contextMenuDialog.endGroup("fromToGroup");

        contextMenuDialog.addItem("numberInput", "NF");
        contextMenuDialog.setDialogId(102);
        contextMenuDialog.setItemText(getString(R.string.env_opt_nagger));
        contextMenuDialog.setHintText(getString(R.string.off));
        // A reminder count is preselected only when positive. Zero or less leaves the field empty
        // with the "off" hint.
        if(editedTracker.getReminders(localContext, false)>0){
            contextMenuDialog.setSelection(editedTracker.getReminders(localContext, false));
        }

        contextMenuDialog.addItem("SOUND", "sound");
        contextMenuDialog.setInitialValue(editedTracker.getScript(localContext, false,false));
        contextMenuDialog.show(w(), "everyn");
    }

    /**
     * Restores every filter and visibility flag to its default. It also marks data as changed,
     * which checkDateAndUpdate requires before it shows the not-today banner. It does not touch
     * defaultExpanded, hasPendingEdit or finishOnStop.
     */
    private void resetDefaults(){
        isEditingRecord = false;
        allInOneGroup = true;
        filterStatus = 0;
        filterType = -1;
        filterPriority = -1;
        listOffset = 0;
        showLogFields = true;

        // Category is fixed at 20 here, so filterLabel always comes out as 22.
        filterCategory = 20;
        filterLabel = filterCategory==10?11:22;
        dateFilter = PrefKey.TODAY.name();
        checkOps = true;
        showCheckAll = true;
        showHistory = true;
        showArchived = true;
        showDeleteButton = true;
        showEditButton = true;
        showFailed = true;
        showAlarmButton = true;
        showMultiChoice = true;


        showPlanAlarming = true;
        isVisible = true;
        dataChanged = true;
    }

    private void setLastLoggedText(TextView lastLoggedTv, TaskObject mt){
        long now=System.currentTimeMillis();
        long last=mt.getDeadline();
        String daysAgoText = getString(R.string.evn_last_logged_ago
                ,DateTimeUtils.formatDurationFlags(appContext, now - last
                        ,true,true,true,true,false,true,true,false,true,true,null,false));
        if (Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300) && mt.isCompleted()) {
            String showDuration = mt.formatDuration(appContext, false,false);
            // A deadline of Long.MAX_VALUE, or at or below 1000000, means the tracker was never
            // logged. It replaces the elapsed-time text. With the module and a completed tracker,
            // a real deadline also gets a "log every" line.
            if(last==Long.MAX_VALUE || last<=1000000L) {
                daysAgoText=getString(R.string.never_logged);
            }else {
                daysAgoText += "\n" + getString(R.string.env_log_every, showDuration);
            }
        }else {
            if (last==Long.MAX_VALUE || last<=1000000L) {
                daysAgoText=getString(R.string.never_logged);
            }
        }

        lastLoggedTv.setText(daysAgoText);
    }


    // Placeholder label; always returns "?".
    private static String defaultLabel(Context appContext, TaskObject views) {
        return "?";
    }

    // Converts 1 to "yes", 2 to "no", anything else to the placeholder label.
    private static String yesNoLabel(Context appContext, TaskObject views, int val) {
        if (val==1)return appContext.getString(R.string.yes);
        if (val==2) return appContext.getString(R.string.no);
        return defaultLabel(appContext,views);

    }

    /**
     * Does nothing when the record calendar is not open. The day cell is repainted only when both
     * the date and the day's data are present. The web view is then emptied.
     */
    private void refreshRecord(int label, String date, int trackerValue, int b) {
        if (recordDialog ==null) return;

        List<TimedRecord> data= cardData.getManualTrackerDataForDay(label, trackerValue);
        int[] position=recordDialog.getCellPosition(date);

        if (date != null && data!=null) {
            AppUtils.logError("i","modifyRecord: day="+date+", data="+data
                    +", trackerId="+trackerValue+", mEditedMT.id="+editedTracker.getIndex(),null);
            populateDayCell(recordDialog, dialogLayout, date,b, data,position[0],position[1]);
            if(webView !=null) {
                AppUtils.loadHtmlInWebView(webView,"");
            }
        }else {
            AppUtils.logError("e","modifyRecord: day="+date+", data="+data,null);
        }
    }

    public void showDeleteGroupDialog(CodedValue cv){
        // The group's value is the title, and "deleteGroup" is the tag the answer comes back
        // under.
        DialogFactory.createDialog(appContext, cv.getValue()
                , getString(R.string.sure_to_remove_it)
                , getString(android.R.string.cancel),getString(R.string.remove)
                , "deleteGroup"
        );
    }

    public void checkDateAndUpdate(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main handler's thread because it touches views. The banner shows
                // only when data changed and the displayed day is not today's key; in every other
                // case it is hidden.
                if(dataChanged && !getDisplayedDay().equals(Ops.getTodayKey(appContext))) {
                    if(emptyStateLayout !=null) {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                    }
                    dateLabel.setText(R.string.date_not_today);
                    toggleHistoryVisibility();
                }else {
                    if(emptyStateLayout !=null) {
                        emptyStateLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * With no tracker being edited, the sort index is 0 and the id is -1. originalTracker is
     * cleared before the dialog reopens.
     */
    public void reloadTracker(){
        int index=0;
        if(editedTracker!=null) {
            index=editedTracker.getSortIndex();
            editedTrackerId =editedTracker.getIndex();
        }else {
            editedTrackerId=-1;
        }
        originalTracker=null;
        showManualTrackerDialog(null,index);
    }

    public void resetSelection(){
        showGroupDialog(null);
    }

    /**
     * Picks the day to show. A day id passed in the intent comes first, but only while the user
     * has not changed the date. After that the date-filter mode decides, and today is the
     * fallback. Calling this has side effects: it may clear the saved date or write
     * MTC_dateToDisplay. So each caller, including the date picker and getRecordsForDay, can
     * change stored state.
     */
    public String getDisplayedDay() {
        // A day passed in the intent wins unless the date was changed
        int intentDayIndex=0;
        // An id of 0, or a missing extra, means the intent names no day. A lookup that returns
        // null also falls through to the filter modes.
        if(intentExtras!=null && !dateChanged) intentDayIndex=intentExtras.getInt("MtcDayListId", 0);
        if (intentDayIndex>0) {
            String intendedDate = cardData.getManualTrackingDay(intentDayIndex);
            if (intendedDate != null) {
                return intendedDate;
            }
        }

        String todayK = DateTimeUtils.getTodayDate(localContext);
        AppUtils.logInfo("mDefDay="+dateFilter);

        if (!dateChanged && dateFilter.equals(PrefKey.TODAY.name())) {
            clearSavedDate();
        }
        // Persisted last selected date
        else if (dateChanged || dateFilter.equals(PrefKey.LAST_SELECTED.name())) {
            todayK = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("MTC_dateToDisplay", null);
            // A stored date equal to today is cleared. The value returned is still today's date.
            if (todayK != null && todayK.equals(DateTimeUtils.getTodayDate(localContext))) {
                clearSavedDate();
            }
        }
        // Same as day plan; copied into this card's saved date
        else if (dateFilter.equals(PrefKey.SAME_AS_DAY_PLAN.name())) {
            todayK = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("dateToDisplay", null);
            // The day plan's date is copied into this card's own key, even when it is null.
            // Switching to LAST_SELECTED later starts from that copy.
            AppUtils.savePrefString(appContext,"MTC_dateToDisplay", todayK,false);
        }

        // Fallback: if todayK ended up null, use today
        if (todayK == null) {
            todayK = DateTimeUtils.getTodayDate(localContext);
            clearSavedDate();
        }
        return todayK;
    }

    public Calendar getDisplayedCalendar(){
        return DateTimeUtils.parseDate(getDisplayedDay());
    }

    public Map<String, Object> getRecordsForDay(TaskObject tv, List<TimedRecord> monthRecords, String day){
        List<TimedRecord> dayRecords=new ArrayList<>();
        for(TimedRecord r:monthRecords){
            // Records match the day only by exact label string equality. With no match, an empty
            // list is passed on.
            if(!r.getLabel().equals(day)) continue;
            dayRecords.add(r);
        }
        // The header date comes from the displayed day, not the day argument.
        return buildCardData(appContext, tv, dayRecords, true, getDisplayedDay());
    }

    public void handleIntent(Intent intent, String layoutLabel){
        if(intent==null){
            AppUtils.logWithTag("e","intent==null");
            return;
        }

        currentIntent =intent;
        this.intentAction = intent.getAction();
        // A null action becomes the string "null" so the startsWith checks below cannot throw.
        if(intentAction==null) intentAction="null";

        Bundle extras = intent.getExtras();
        AppUtils.logMessage(null,"e","handleIntent: action="+intentAction+", extras="+extras,null);
        // The database handle is fetched again whenever it is missing or closed.
        if(cardData==null || !cardData.isDatabaseOpen()) {
            cardData = GoalistDatabase.getInstance(localContext);
        }

        // Only log taps from notifications or the widget carry ids to show, and only with extras
        // present. A blank id string is logged and ignored.
        if(extras!=null &&
                (intentAction.startsWith("NOTIF_EVERYN_LOG_SINGLE")
                || intentAction.startsWith("NOTIF_EVERYN_LOG_MULTI")
                || intentAction.startsWith("com.valtalio.goalist.widgets.WidgetCommon.LOG_TAPPED"))){
            cachedText =extras.getString(ActionType.DATA_STR.name());
            AppUtils.logMessage(null,"e","handleIntent: mLogIdsToDisplay="+ cachedText,null);
            if(!AppUtils.isBlank(cachedText)) {
                // The date is set to today before resetDefaults, which resets the filter to TODAY,
                // so both point at the same day. The three flags are set after the reset;
                // resetDefaults does not touch them anyway.
                setDisplayedDate(Ops.getTodayKey(appContext));
                resetDefaults();
                defaultExpanded=true;
                hasPendingEdit=true;
                finishOnStop=true;

            }else {
                AppUtils.logWithTag("e","mLogIdsToDisplay=" + cachedText);
            }
        }
    }

    public void showDatePickerDialog(){
        calendarDialog=new FlexibleDialog(appContext);
        // Both buttons are hidden. A date is picked in the calendar item itself, under the
        // "dateChange" tag.
        calendarDialog.putArgument("__FD_leftButton","__FD_hide");
        calendarDialog.putArgument("__FD_rightButton","__FD_hide");
        calendarDialog.putArgument("__FD_full_width","__FD_true");
        calendarDialog.setContext(appContext);
        calendarDialog.setHandler(dialogHandler);
        calendarDialog.setUpdateHandler(mainHandler);
        calendarDialog.putArgument("__FD_container_no_padding", "__FD_true");
        calendarDialog.addItem("calendar","dateChange");
        calendarDialog.setInitialValue(getDisplayedDay());
        calendarDialog.show(w(), "dateChange");
    }


    /**
     * Precondition: dayRecordsDialog must already exist, because it is dismissed first. The record
     * list is kept so that handleRecordAction can index it by the row position each click
     * captures.
     */
    public void showRecordListDialog(List<TimedRecord> records, int trackerId, int valToSave){
        dayRecordsDialog.dismiss();
        actionDialog=new FlexibleDialog(appContext);
        actionDialog.putArgument("__FD_leftButton","__FD_hide");
        actionDialog.putArgument("__FD_rightButton","__FD_hide");
        this.editedRecords = records;
        actionDialog.setIntArg("trackerId",trackerId);
        actionDialog.setIntArg("dayId",valToSave);
        actionDialog.newRow();
        actionDialog.setGroupName("action");
        actionDialog.setItemType("multiLineSpinner");
        actionDialog.setList(AppUtils.getStringArray(appContext,R.array.mt_edit_record_actions));
        actionDialog.addItem("listDialog","records");
        int pos=0;

        for (TimedRecord r : records) {
            // A divider goes before every row except the first.
            if(pos>0){
                actionDialog.addDivider("records");
            }
            String dateTime=DateTimeUtils.formatDateTimeHms(appContext, r.getCreatedAt());
            int trackerValue=r.getTotal();
            String note="";
            String val=""+trackerValue;
            if(r.getNote()!=null)note=r.getNote();
            // Only positive totals get a "+" prefix. For example, 3 shows as "+3", while 0 and -2
            // show as they are.
            if(r.getTotal() > 0){
                val="+"+AppUtils.toStringDefault(val);
            }
            String text = dateTime+"   "+val+" "+note;
            final int position = pos;
            actionDialog.addClickItem("records", text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionDialog.dismiss();
                    handleRecordAction(position);
                }
            });
            actionDialog.setRowText("records",text);
            pos++;
        }
        actionDialog.show(w(),"modifyExistingRecord");
    }
}
