package com.valtalio.goalist.cards;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeResolver;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.notifs.NotificationHelper;
import com.valtalio.goalist.widgets.WidgetUpdater;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ManualTrackingCard extends e implements FlexibleDialog.DialogListener, AudioRecorder.AudioListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
    private static String logTimestampTypeKey = "logTimestampType";

	public ScrollView scrollView;
	public LinearLayout contentLayout;
	public LinearLayout footerLayout;
	public Context appContext;
    protected Handler mainHandler;
    private boolean isVisible;
    private LinearLayout dialogLayout;

    private WebView webView;

    private String dateFrom;
    private String dateTo;
    private int defaultDayId;
    private boolean showArchived;
    private boolean checkOps;

    private CalendarGrid recordDialog;
    private TextView dateView;

    public Intent launchIntent2;
    private boolean dataChanged;

    private TextView titleView;
    private int filterLabel;
    private int filterType;
    private int filterGroup;
    private int filterCategory;
    private int filterPriority;
    private int filterSource;
    private int filterStatus;
    private int limitCount;

    private AudioRecorder audioRecorder;
    private FlexibleDialog ttsDialog;
    private FlexibleDialog fileNameDialog;

    private boolean showLogFields;
    private boolean showHidden;
    private boolean hasEditedGroup;
    private boolean showCheckAll;
    private boolean allInOneGroup;
    public ThemeResolver colorCatalog;
    private GoalistDatabase cardData;
    private Button actionButton;
    private Button saveButton;
    private String cachedText = null;
    private String intentAction;
    private List<TaskObject> trackers;
    private TaskObject editedTracker=null;
    private TaskObject originalTracker=null;
    private CodedValue editedGroup=null;
    private CodedValue originalGroup=null;
    private TimedRecord editedRecord=null;
    private int destination;
    private int editedGroupId = -1;

    public static int activeCardCount;
    private FlexibleDialog historyDialog;
    private FlexibleDialog recordDialog2;

    private LinearLayout cellContainer;
    private Map<String, Object> dialogArgs;
    private SparseBooleanArray cellSelected = new SparseBooleanArray();
    private SparseIntArray colorCounts;
    private boolean defaultExpanded = false;
    private SparseArray<LinearLayout> groupLayouts = new SparseArray<>();
    private SparseArray<LinearLayout> expanderLayouts = new SparseArray<>();
    private FlexibleDialog detailDialog;
    private SparseArray<TextView> nameViews;
    private SparseArray<TextView> detailViews;
    private SparseArray<TextView> statusViews;
    private Boolean dateChanged = false;
    public static volatile boolean autoRefreshEnabled = true;

    public void addTrackerCell(final CodedValue cv, final int cellPosition)
    {
        final int code = cv.getCode();
        final LinearLayout expanderLayout;
        // Group code 0 is always drawn expanded; any other group takes its stored toggle state, or
        // defaultExpanded when it has never been toggled.
        boolean isExpanded = code==0 || cellSelected.get(code,defaultExpanded);
    	expanderLayout = AppUtils.createExpanderLayout(appContext, colorCatalog, cv.getValue(), isExpanded, 10, code!=0);

        final View firstSub = AppUtils.findExpanderSubtextView(expanderLayout);
        firstSub.setVisibility(View.VISIBLE);

        expanderLayouts.put(cv.getCode(), expanderLayout);
    	// Insertion is posted to the UI thread, so this method may run off it. The cell lands two
    	// slots after cellPosition in cellContainer.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run()
    		{
                // Only group 0 is drawn without dividers.
                if(code==0) AppUtils.hideDividers(expanderLayout);
    			AppUtils.addViewAt(cellContainer,expanderLayout,cellPosition+2);
    		}});
    	
		LinearLayout expanderContainer;
		final LinearLayout expanderInnerView;
		final ImageView expanderUpDownIcon;
    	expanderUpDownIcon = AppUtils.findExpanderUpDownIcon(expanderLayout);
    	expanderContainer = AppUtils.findExpanderContainer(expanderLayout);
    	expanderInnerView = AppUtils.findExpanderInnerView(expanderLayout);
    	
        // groupLayouts holds the inner container per group code, while expanderLayouts holds the
        // whole expander, so both maps share the same keys.
        groupLayouts.put(cv.getCode(),expanderContainer);

        final View.OnClickListener expanderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the stored state with a default of false and flips it. The view
                // is scrolled to the group's top only when the group is being opened.
                cellSelected.put(code, !cellSelected.get(code));
                AppUtils.refreshGoalView(appContext, colorCatalog, cellSelected.get(code), expanderContainer, expanderUpDownIcon);
                if(cellSelected.get(code))
                {
                    AppUtils.scrollToViewTop(scrollView,expanderLayout,mainHandler);
                }
            }
        };
		
		expanderInnerView.setOnClickListener(expanderClickListener);

		registerForContextMenu(expanderInnerView);
		// The group's CodedValue rides on the view tag so the context menu can tell which group
		// was long-pressed.
		expanderInnerView.setTag(cv);
    }

	@Override
	public void onFlexibleDialogNotif(String dialogTag, String buttonTag, Object extra) {
		AppUtils.logError("onFlexibleDialogNotif tag=" + dialogTag + " action=" + buttonTag + " data=" + extra);
        // Any speech still playing is stopped on every dialog result, before the tag is checked.
        Ops.silenceSpeech(appContext);
        if(dialogTag.equals(getString(R.string.tts_text)))
        {
            String tts = AppUtils.buildTtsSoundString(appContext, ttsDialog);
            // The script is written to the database only when the text differs from the stored
            // one. The sound is still applied either way, and the method returns early.
            if(!AppUtils.equalsNullable(tts, editedTracker.getScript(appContext, false, false)))
            {
                editedTracker.setScript(tts);
                cardData.updateManualTracker(editedTracker);
            }
            setSound(tts);
            return;
        }

        if(dialogTag.equals("dateChange"))
        {
            // Picking the day already shown does nothing, so the list is not reloaded and
            // dateChanged stays unchanged.
            if(extra.equals(getDisplayedDay())) return;
            dateChanged = true;
            setDisplayedDate((String)extra);
            reloadList("dateChange");
        }
        else if(dialogTag.equals("deleteTracker") && editedTracker!=null && extra.equals(getString(R.string.remove)))
        {
            cardData.removeManualTracker(editedTracker);
            editedTracker=null;
            reloadList("deleteTracker");
        }
        else if(dialogTag.equals("deleteForeverTracker") && editedTracker!=null && extra.equals(getString(R.string.remove)))
        {
            // Removal passes the tracker object, while this permanent delete passes only its
            // index.
            cardData.deleteManualTracker(editedTracker.getIndex());
            editedTracker=null;
            reloadList("deleteForeverTracker");
        }
        else if(dialogTag.equals("deleteGroup") && editedGroup!=null && extra.equals(getString(R.string.remove)))
        {
            cardData.deleteManualTrackerGroup(editedGroup.getCode());
            editedGroup=null;
            editedGroupId=-1;
            hasEditedGroup=false;
            reloadList("deleteGroup");

        }
        else if(dialogTag.equals("ctxLog") && editedTracker!=null)
        {
            if(extra.equals(getString(R.string.edit))) {
                reloadTracker();
            }
            else if(extra.equals(getString(R.string.delete))) {
                confirmDeleteTracker();
            }
            else if(extra.equals(getString(R.string.delete_forever))) {
                confirmDeleteTracker2();
            }
            else if(extra.equals(getString(R.string.history_cal))) {
                showTrackerHistory();
            }
            else if(extra.equals(getString(R.string.history_list)))
                showHistoryList(null, null);
            else if(extra.equals(getString(R.string.history_graph)))
                showGraphHistory(null, null);
            else if(extra.equals(getString(R.string.evn_log_ctx_monitoring)))
                showTrackerSettingsDialog();
        }
        else if(dialogTag.equals("ctxGroup") && editedGroup!=null) {
            if (extra.equals(getString(R.string.edit)))
                resetSelection();
            if (extra.equals(getString(R.string.delete)))
                showDeleteGroupDialog(editedGroup);
        }
        else if(dialogTag.equals(ActionType.DATE_FROM.name()) && actionButton != null)
        {
            dateFrom = (String)extra;
            actionButton.setText(DateTimeUtils.formatDisplayDate(appContext, dateFrom));
        }

        else if(dialogTag.equals(ActionType.DATE_TO.name()) && saveButton != null)
        {
            dateTo = (String)extra;
            saveButton.setText(DateTimeUtils.formatDisplayDate(appContext, dateTo));
        }

        else if(dialogTag.equals("DATE_PICK_MOVE_RECORD"))
        {
            if(extra!=null) {
                String newDay = (String)extra;
                // getOrAdd gives a day id, creating the day row if it has none. Moving a record
                // onto its own day stops here and leaves the pending record in place.
                int destination2 = cardData.getOrAddManualTrackingDay(newDay);
                if(destination2 == destination) return;

                editedRecord.setLabel(newDay);
                editedRecord.setRank(destination2);
                // The old day id is passed alongside the record so that the stored row can be
                // found under its previous day.
                cardData.updateManualTrackerData(editedRecord, destination);

                // Both the source day and the target day are redrawn, because the record left one
                // and joined the other.
                refreshRecord(destination, recordDialog2.getStringArg("day",null), editedRecord.getOrdinal(), recordDialog2.getIntArg("type",-1));
                refreshRecord(destination2, newDay, editedRecord.getOrdinal(), recordDialog2.getIntArg("type",-1));

                // The tracker row shows data for the default day, so it only needs redrawing when
                // that day lost or gained the record.
                if(destination==defaultDayId || destination2==defaultDayId)
                {
                    refreshTrackerView();
                }
                clearPendingRecord();
            }
            else
            {
                AppUtils.logWithTag("e","data is null");
            }
            return;
        }

    	// Playback stops whenever the play/record dialog closes, whatever button was pressed.
    	if(audioRecorder!=null && dialogTag.equals("PLAY_RECORD")) audioRecorder.stop();
		
		// This save path is reached twice: on Save in the play/record dialog, and again on
		// Overwrite in the confirmation dialog.
		if( audioRecorder!=null && 
			(dialogTag.equals("PLAY_RECORD") && extra.equals(getString(R.string.save))
				|| dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && extra.equals(getString(R.string.overwrite))
			)
		) {
			audioRecorder.stop();
			
			String recordedPath = audioRecorder.getRecordedFilePath();
            if(AppUtils.isBlank(recordedPath)) return;
            File recordedFile = new File(recordedPath);
			String saveFileName = fileNameDialog!=null ? fileNameDialog.getTrimmedText("filename") : null;
            // A name without a .3gp or .m4a ending gets the recorder's extension appended. For
            // example, "walk" becomes "walk" plus that extension, and "walk.m4a" is kept as is.
            if(!saveFileName.endsWith(".3gp") && !saveFileName.endsWith(".m4a")) saveFileName+=AudioRecorder.getFileExtension(appContext);

			AppUtils.logError("Notif: recordedPath="+recordedPath+", saveFileName="+saveFileName);
			String newFileFullPath = audioRecorder.resolvePath(saveFileName);
			
			File newFile = new File(newFileFullPath);
			// An existing file triggers a confirmation unless this call already carries the
			// overwrite answer. That answer returns here tagged AUDIO_SAVE_CONFIRM_OVERWRITE.
			if(newFile.exists() && !extra.equals(getString(R.string.overwrite)))
			{
				//Show dialog to let the user know file exists
				DialogFactory.createDialog(appContext, getString(R.string.warning), getString(R.string.file_exists_overwrite), null, getString(R.string.overwrite), ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name());
			}
            else
            {
                recordedFile.renameTo(newFile);
                setSound(newFileFullPath);
            }
		}
		
		// Cancelling the overwrite question falls through to here and reopens the play/record
		// dialog.
		if( dialogTag.equals("CHOOSE_SOUND_DIALOG") ||
		    dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && extra.equals(getString(android.R.string.cancel)))
		{
			String existingSound = editedTracker.getScript(appContext, false, false);

			if(extra.equals(getString(R.string.record_own))
                    || dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()))
            {
                String saveFileName;
                String recordedPath;
                // After a cancelled overwrite, the typed file name and the recording already made
                // are reused rather than starting a new recorder.
                if(dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && fileNameDialog != null && audioRecorder!=null) {
                    saveFileName = fileNameDialog.getTrimmedText("filename");
                    recordedPath = audioRecorder.getRecordedFilePath();
                }
                else {
                    audioRecorder = new AudioRecorder(appContext);
                    // The default name keeps the current sound's file name when that file lives in
                    // the recorder's storage. Otherwise it is built from the tracker title.
                    saveFileName = !AppUtils.isBlank(existingSound)
                            && AudioRecorder.isPathInStorage(appContext, existingSound)
                            ? FileUtils.getFileName(existingSound)
                            : AppUtils.sanitizeText(String.format(getString(R.string.task_sound_filename), editedTracker.getTitle()));
                    recordedPath = audioRecorder.getTempRecordingPath();
                }

                Uri sound = !AppUtils.isBlank(editedTracker.getScript(appContext, false, false)) ? Uri.parse(editedTracker.getScript(appContext, false, false)) : null;
				String ringtonePath = sound!=null ? sound.getPath() : null;
				AppUtils.logWithTag("e","mEditedTask.getSound="+ringtonePath);
				fileNameDialog = audioRecorder.createPlayRecordDialog(appContext, "PLAY_RECORD", ringtonePath, recordedPath, saveFileName);
            }
			else if(extra.equals(getString(R.string.from_sd)))
            {
                String soundPath = editedTracker.getScript(appContext, false, false);
                if(soundPath!=null && soundPath.startsWith(AppUtils.externalStoragePath)) {
                    // Request code 1001 identifies this chooser's result. The chooser opens at the
                    // current sound's folder only when that sound is under external storage.
                    AppUtils.openFileChooser(appContext, 1001, FileUtils.getParentPath(soundPath), soundPath);
                } else AppUtils.openFileChooser(appContext, 1001, AudioRecorder.getDirectoryOf(appContext), null);
            }
			else if(extra.equals(getString(R.string.system_ring)))
            {
                AppUtils.pickRingtone(appContext, existingSound, RingtoneManager.TYPE_RINGTONE);
            }
			else if(extra.equals(getString(R.string.system_notif))) AppUtils.pickRingtone(appContext, existingSound, RingtoneManager.TYPE_NOTIFICATION);
			else if(extra.equals(getString(R.string.system_alarm))) AppUtils.pickRingtone(appContext, existingSound, RingtoneManager.TYPE_ALARM);
			else if(extra.equals(getString(R.string.reset_to_default)))
            {
                setSound(null);
            }
            else if(extra.equals(getString(R.string.tts_text)))
            {
                String existingTts = editedTracker.getScript(appContext, false, false);
                String title = NotificationHelper.shortenTitleWith(editedTracker.getTitle(), false);
                ttsDialog = AppUtils.createTtsDialog(appContext, colorCatalog, existingTts, title);
            }
		}
	}

    public void refreshCell2()
    {
        AppUtils.logError("refreshCell() START");
        if(recordDialog2==null)
        {
            AppUtils.logWithTag("w","refreshCell() mModifyRecordDialog==null");
            return;
        }
        if(historyDialog==null)
        {
            AppUtils.logWithTag("i","refreshCell() mHistoryDialog==null");
            return;
        }
        // The record is refreshed only while both dialogs exist and the history dialog's b0()
        // returns true.
        if(!historyDialog.b0())
        {
            AppUtils.logWithTag("i","refreshCell() mHistoryDialog not visible");
            return;
        }
        try {
            AppUtils.logException("e", "modifyRecord: in try", null);
            // A failed refresh is logged and swallowed, so submitting a record never fails because
            // of it.
            refreshRecord(
                    recordDialog2.getIntArg("dayId", -1),
                    recordDialog2.getStringArg("day", null),
                    recordDialog2.getIntArg("trackerId", -1),
                    recordDialog2.getIntArg("type", -1)
            );
        }
        catch (Exception ex)
        {
            AppUtils.logException("e", "modifyRecord:", ex);
        }
        AppUtils.logError("refreshCell() END");
    }

    public void reloadTrackers()
    {
        // With auto refresh off, the filter fields keep their previous values instead of being
        // reloaded from config.
        if(autoRefreshEnabled) loadConfig();
        // The last argument is the inverse of allInOneGroup.
        trackers = cardData.getManualTrackers(cachedText, isVisible, showLogFields, showCheckAll, showArchived, checkOps, showHidden, filterStatus, filterType, filterPriority, filterSource, limitCount, filterGroup, filterCategory, filterLabel, !allInOneGroup);
    }

    @Override
    public void onDialogSubmit(androidx.fragment.app.b_2 dialog) {
    	
    	AppUtils.logError("tag="+dialog.N());

    	if(dialog.N().equals("defineManualTrackerGroup")) {

    		String msg00 = getString(R.string.mtg_exists);
    		String msg0;
    		
    		// The group must exist before the typed name is read into it.
    		ensureEditedGroup();
    		readGroupName();
    		
    		if(editedGroup.getValue()==null || editedGroup.getValue().equals(""))
    		{
    			showGroupDialog(getString(R.string.name_cannot_be_empty));
    			return;
    		}
    		
    		int groupId;
    		String[] updateResult;
    		if(hasEditedGroup) updateResult = cardData.updateManualTrackerGroup(editedGroup);
    		else updateResult = cardData.addManualTrackerGroup(editedGroup);
    		// The result is a pair: index 0 holds the status message and index 1 holds the group
    		// id as text.
    		String msg = updateResult[0];
    		groupId = Integer.valueOf(updateResult[1]);
    		
    		String message = msg;
    		msg0 = getString(R.string.error);
    		
    		// A duplicate name reopens the group dialog with that message. Any other message that
    		// is not OK is shown as an error instead.
    		if(msg.equals(msg00))
    		{
    			showGroupDialog(msg00);
    		}
    		else if(!msg.equals("OK"))
    		{
                DialogFactory.showOkDialog(appContext, msg0, message, null);
    		}
    		else if(msg.equals("OK") && groupId>-1)
    		{
    			// An edited group is renamed in place in its header, while a new group needs a
    			// full reload to appear.
    			if(hasEditedGroup) AppUtils.findExpanderTextView(expanderLayouts.get(editedGroup.getCode())).setText(editedGroup.getValue());
    			else reloadList("defineManualTrackerGroup");
    			clearEditedItem();
    		}
    	}
    	
    	if(dialog.N().equals("defineManualTracker"))
    	{
    		ensureEditedTracker();
    		processPass("pass1");
    	}

        if(dialog.N() == "defineTracker0Details") {
            ensureEditedTracker();
            int succVal = detailDialog.getIntValue("t0succVal");
            editedTracker.updateField("t0succVal", ""+succVal);
            processPass("pass2");
        }
        
        if(dialog.N() == "defineTracker1Details") {
            ensureEditedTracker();
            String detail = detailDialog.getInputText("detail");
            saveSuccessSpec(detail);
            processPass("pass2");
        }
        
        if(dialog.N() == "modifyRecord"){

            ensureEditedTracker();

            AppUtils.logError("in modifyRecord onSubmit");

            TimedRecord newRecord = new TimedRecord();
            int trackingType = recordDialog2.getIntArg("type", -1);
            destination = recordDialog2.getIntArg("dayId", defaultDayId);
            String note = "";

            int recordValue = 0;
            // Only tracking types 0 to 2 take a note, and an empty note is not stored.
            if(trackingType >= 0 && trackingType <= 2) {
                note = recordDialog2.getTrimmedText("note");
                if(!note.equals("")) newRecord.setNote(note);
            }

            if (trackingType == 0) {
                recordValue = recordDialog2.getIntValue("record");
                if(editedRecord!=null) newRecord.setCreatedAt(editedRecord.getCreatedAt());
            }

            if (trackingType == 1) {
                String recordText = recordDialog2.getTextValue("record");
                // A numeric entry with neither a value nor a note saves nothing and returns before
                // any refresh.
                if (recordText.equals("") && note.equals("")) return;
                if(!recordText.equals("")) try {
                    // The text is parsed as a float and truncated, so "2.7" is stored as 2. Text
                    // that does not parse is logged and stored as 0.
                    recordValue = Float.valueOf(recordText).intValue();
                } catch (Exception ex) {
                    AppUtils.logException("e", "modifyExistingRecord error: ", ex);
                }
                if(editedRecord!=null) newRecord.setCreatedAt(editedRecord.getCreatedAt());
            }

            if (trackingType == 2) {
                recordValue = recordDialog2.getRatingValue("rating");
                if(editedRecord!=null) {
                    // A rating is also written back to the record being edited, not only to the
                    // new record.
                    editedRecord.setTotal(recordValue);
                    newRecord.setCreatedAt(editedRecord.getCreatedAt());
                }
            }

            if(trackingType >= 0 && trackingType <= 2) {

                newRecord.setRank(destination);
                newRecord.setTotal(recordValue);
                newRecord.setOrdinal(recordDialog2.getIntArg("trackerId", -1));

                if(trackingType == 0)
                {
                    // For type 0 the timestamp argument replaces the creation time copied above.
                    // Any stored row at that moment is deleted before the new row is written, so
                    // the add below does not duplicate it.
                    newRecord.setCreatedAt(recordDialog2.getLongArg("timestamp", -1L));
                    cardData.deleteManualTrackerDataRecord(newRecord);
                }
                
                // With no record under edit the value is added. Otherwise it updates the row found
                // under the record's day.
                if(editedRecord==null) {
                    AppUtils.logError("in modifyRecord onSubmit - adding new data");
                    cardData.addManualTrackerData(newRecord);
                }
                else {
                    AppUtils.logError("in modifyRecord onSubmit - updating existing data");
                    cardData.updateManualTrackerData(newRecord, newRecord.getRank());
                }

                // Log widgets are refreshed only for numeric records.
                if(trackingType==1) WidgetUpdater.updateLogWidgetsForLog(appContext, newRecord.getOrdinal());
                editedRecord = null;
            }
            refreshCell2();
            // Only records on the default day change the tracker's last logged time and its row.
            if(destination==defaultDayId)
            {
                editedTracker.setDeadline(cardData.getLastLoggedTime(editedTracker.getIndex()));
                refreshTrackerView();
            }
        }
    }

    public void confirmDeleteTracker()
    {
        if(editedTracker == null)
        {
            AppUtils.logWithTag("e","mEditedMT=null");
            return;
        }

        DialogFactory.createDialog(appContext, editedTracker.getTitle(), getString(R.string.sure_to_remove_it), getString(android.R.string.cancel), getString(R.string.remove), "deleteTracker");
    }

    public void refreshTrackerView()
    {
        // An index of 0 or less means the tracker has no stored row, so there is no row to redraw.
        if(editedTracker==null || editedTracker.getIndex()<=0)
        {
            AppUtils.logWithTag("e","Cannot refresh tracker view, mEditedMT=" + editedTracker);
            return;
        }
        Map<String, Object> params = buildTrackingParams(appContext, cardData, editedTracker, defaultDayId, true, getDisplayedDay());
        String msg = params.get("msg").toString();
        int color = (Integer)params.get("color");

        // the tracker's previous status color is taken out of the counters before the new one is added
        if(dialogArgs==null && originalTracker!=null) dialogArgs = buildTrackingParams(appContext, cardData, originalTracker, defaultDayId, true, getDisplayedDay());
        if(dialogArgs!=null) {
            int prevColor = (Integer)dialogArgs.get("color");
            // For example, if the previous color count is 3 and the new color count is 5, they
            // become 2 and 6. When the color is unchanged, the two steps cancel out.
            colorCounts.put(prevColor, colorCounts.get(prevColor) - 1);
        }
        colorCounts.put(color, colorCounts.get(color) + 1);

        updateCounters();

        // Only views already built for this tracker index are updated. A tracker not on screen
        // just updates the counters.
        if(nameViews!=null && nameViews.get(editedTracker.getIndex(), null)!=null) nameViews.get(editedTracker.getIndex()).setText(editedTracker.getTitle());
        if(detailViews!=null && detailViews.get(editedTracker.getIndex(), null)!=null) setLastLoggedText(detailViews.get(editedTracker.getIndex()), editedTracker);
        if(statusViews!=null && statusViews.get(editedTracker.getIndex(), null)!=null)
        {
            statusViews.get(editedTracker.getIndex()).setText(msg);
            statusViews.get(editedTracker.getIndex()).setBackgroundResource(color);
        }
    }

    public void ensureEditedTracker()
    {
        if(editedTracker == null)
        {
            editedTracker = new TaskObject();
        }
        // The snapshot is taken on the first call and kept through later edits, until it is
        // cleared elsewhere.
        if(originalTracker == null)
        {
            originalTracker = new TaskObject();
            originalTracker.copyFrom(appContext, editedTracker);
        }
    }


    public void clearSavedDate()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MTC_dateToDisplay");
        editor.apply();
    }

    public void ensureEditedGroup()
    {
        if(editedGroup==null) editedGroup = new CodedValue();
        if(originalGroup==null) {
            originalGroup = new CodedValue();
            originalGroup.copyFrom(editedGroup);
        }
    }

    public void refreshAll()
    {
        // Edit state is cleared in this order: first the edited objects, then the edited item,
        // then the pending record.
        resetEdited2();
        clearEditedItem();
        clearPendingRecord();
    }

    protected void syncWithServer(boolean silent)
    {
        // Nothing runs unless the module is available. A non-silent call also needs pending record
        // work.
        if(!Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300)) return;
        if(!silent && !Ops.needsRecordWork(appContext, true)) return;
        FlexibleDialog mWaitDialog;
        mWaitDialog = DialogFactory.createLoadingDialogInGroup(appContext, null, true);
        // The wait dialog is shown before processing starts and is hidden once processing returns.
        FlexibleDialog.show(appContext, mWaitDialog, "wait");
        Ops.processRecords(appContext, cardData, true, mWaitDialog, silent);
        FlexibleDialog.hideDialogWhenReady(mWaitDialog);
    }
}
