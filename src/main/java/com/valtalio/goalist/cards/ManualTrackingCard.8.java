package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.FlexibleDialog;

/**
 * Activity for the manual tracking card. It is the click listener, the FlexibleDialog callback,
 * the audio listener and the spinner listener, all in one.
 */
public class ManualTrackingCard extends AppCompatActivity
        implements View.OnClickListener, FlexibleDialog.Callback,
        AudioRecorder.AudioListener, AdapterView.OnItemSelectedListener {
    /**
     * Shared by every instance. While true, each onResume reloads config and the list. Only a
     * served populate request sets it back to false.
     */
    public static volatile boolean autoRefresh = true;
    private static String logTimestampTypeKey = "logTimestampType";
    protected Handler mainHandler;
    protected Handler dialogHandler;
    private boolean mPopulateRequested = false;
    private boolean mContentNeedsUpdate = false;
    private boolean mWarnNonTodayDate;
    private boolean editing;
    /**
     * Default click mode, replaced by the "MODE" extra in onCreate when extras exist.
     */
    private int mClickMode = 10;
    private TaskObject mEditedTracker = null;
    private CodedValue mEditedGroup = null;
    private CodedValue mPreviousGroup = null;
    public Intent mIntent;
    public int profileId;
    public IconSet colorCatalog;
    private ThemeHelper cardAdapter;
    private GoalistDatabase cardData;
    public Context appContext;
    public Context appContext2;
    private LinearLayout dialogLayout;
    private Bundle extras;
    private String action;
    private FlexibleDialog mDefineDetailDialog;
    private FlexibleDialog mModifyRecordDialog;
    private FlexibleDialog mModifyExistingRecordDialog;
    private FlexibleDialog mContextMenuDialog;
    private FlexibleDialog mWaitDialog;
    private FlexibleDialog mDefineManualTrackerDialog;
    private FlexibleDialog mDefineGroupDialog;
    private FlexibleDialog mInfoDialog;
    private FlexibleDialog mOptionsDialog;
    private FlexibleDialog historyDialog;
    private long mLastNonTodayDateWarningTime = 0L;
    private WebView webView;
    private CalendarGrid recordDialog;
    private LayoutInflater mLayoutInflater;
    private ViewGroup mDecorParent;
    public ScrollView scrollView;
    public LinearLayout bottomBar;
    private LinearLayout mCellContainer;
    private LinearLayout mSummaryLayout;
    private LinearLayout outerLayout;
    private TextView dateLabel;
    private TextView dateView;
    private TextView countView;
    private TextView titleView;
    private Button actionButton;
    private FlexibleDialog mDateDialog;
    private Button saveButton;
    private String mDateFrom;
    private String mDateFilter = PrefKey.TODAY.name();
    private int destination;
    private int mEditedId2 = -1;
    private int mEditedGId = -1;
    /**
     * Selection returned by the confirm button. While it is empty, confirming does nothing.
     */
    private SparseIntArray mSelIds = new SparseIntArray();
    /**
     * Cell id mapped to its expanded flag. It is saved as two parallel arrays and rebuilt in
     * onCreate.
     */
    private SparseBooleanArray mCellsGS = new SparseBooleanArray();
    private boolean mDefaultExpanded = false;
    private boolean mGroupPopulated;
    private boolean mMultiSelect;
    private boolean finishOnStop = false;
    public int destinationId = -1;
    /**
     * Same defaults that onCreate uses when the extras lack "destination" or "destinationId".
     */
    public byte destinationType = 100;
    private String cachedText = null;

    /**
     * Reopens the database first, because it may have been closed while another activity was in
     * front. Only request codes 10001 and 10002 can reach setSound. Any other code returns without
     * effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);
        String foundScript;
        AppUtils.logDebug("onActivityResult requestCode=" + requestCode +
                " resultCode=" + resultCode + " data=" + data);

        switch (requestCode) {
            case 10001:
                String returnedData[] = AppUtils.parseActivityResult(requestCode, resultCode, data);
                // Code 10001 needs "ok" as the first element of the parsed result. The second
                // element is the script passed on.
                if (!returnedData[0].equals("ok")
                        || returnedData[1] == mEditedTracker.getScript(appContext, false, false)) {
                    return;
                }
                foundScript = returnedData[1];
                break;
            case 10002:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // Only "%20" is decoded. For example ".../my%20tone.ogg" becomes ".../my
                // tone.ogg", while any other percent escape stays as it is.
                foundScript = data.getData().toString().replace("%20", " ");
                break;
            default:
                return;
        }
        setSound(foundScript);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // The drawer at the START edge gets the back press before the default handling runs.
        if (mDrawerLayout != null && mDrawerLayout.C(GravityCompat.START)) {
            mDrawerLayout.d(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is handled. With nothing selected the click is ignored and the
        // activity stays open.
        if (v.getId() == AppUtils.getConfirmButtonId()) {
            if (mSelIds.size() > 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(ActionType.DATA_STR.name(),
                        AppUtils.serializeSelection(true, mSelIds));
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext2 = getApplicationContext();
        appContext = this;
        mIntent = getIntent();
        extras = mIntent.getExtras();
        profileId = AppUtils.getProfileId(this);
        cardAdapter = ThemeHelper.forProfile(appContext, profileId);
        colorCatalog = IconSet.forProfile(appContext, profileId);
        // Gives dialogHandler its own looper thread, so work posted to it runs off the UI thread.
        // The handler is assigned on that thread, so it must be set before any code here uses it.
        // onDestroy quits this looper.
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();//prepare looper in non UI thread
                    dialogHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    // Errors are reported, not rethrown, so a failure ends only this looper
                    // thread.
                    AppUtils.reportError(appContext, "e", "NonUI looper error:", t);
                }
            }
        };
        new Thread(thread).start(); //Start a thread, to have a dedicated looper thread

        // On first launch an empty bundle lets the expanded-state reads below return null without
        // a separate check.
        Bundle mSavedInstanceState = savedInstanceState;
        if (mSavedInstanceState == null) mSavedInstanceState = new Bundle();

        mainHandler = new Handler();

        setContentView(R.layout.manual_tracking_card);
        // The log timestamp type is reset to 0 on every creation.
        Conf.setIntSetting(logTimestampTypeKey, 0);

        loadConfig();
        handleIntent(mIntent, "onCreate");

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Missing keys fall back to the field defaults: destination 100, destinationId -1, MODE
        // 10.
        Bundle bundle = getIntent().getExtras();
        extras = bundle;
        if (bundle != null) {
            destinationType = bundle.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
            mClickMode = extras.getInt("MODE", 10);
        }

        AppUtils.setupActionBar(appContext, I(),
                colorCatalog, destinationType, destinationId);


        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);

        outerLayout = (LinearLayout) findViewById(R.id.outer);

        // Expanded flags are restored only when both arrays exist, are non-empty and have equal
        // length. Otherwise mCellsGS stays empty.
        int[] ids = mSavedInstanceState.getIntArray("expandedIds");
        boolean[] expanded = mSavedInstanceState.getBooleanArray("expanded");
        if (ids != null && expanded != null) {
            if (ids.length > 0 && ids.length == expanded.length) {
                for (int i = 0; i < ids.length; i++) {
                    mCellsGS.put(ids[i], expanded[i]);
                }
            }
        }

        mLayoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDecorParent = (ViewGroup) getWindow().getDecorView().getParent();

        this.mCellContainer = (LinearLayout) this.findViewById(R.id.mtc_main_container);

        // Header first, then summary. The order of these calls is the order on screen.
        mCellContainer.addView(createDateHeader());

        mCellContainer.addView(createSummaryView());

        mDateDialog = new FlexibleDialog(appContext);

        // Forces the first onResume to reload the list even when autoRefresh is false.
        mContentNeedsUpdate = true;
        initSelectionBar();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (mDefineManualTrackerDialog != null && mDefineManualTrackerDialog.b0()) {
            return;
        }
        // Only group expander views get a menu. Groups whose code is 0 or below only produce a log
        // line.
        if (v.getId() == AppUtils.getExpanderInnerId() ) {
            mEditedGroup = (CodedValue) v.getTag();
            mEditedGId = mEditedGroup.getCode();
            if (mEditedGroup != null && mEditedGId > 0) {
                mGroupPopulated = true;
                mContextMenuDialog = new FlexibleDialog(appContext);

                mContextMenuDialog.putArgument("title", mEditedGroup.getValue());
                mContextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
                mContextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
                mContextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");
                mContextMenuDialog.addList("listDialog", "ctxGroup");
                mContextMenuDialog.addListItem("ctxGroup", R.string.edit, colorCatalog.getIcon(IconSet.ICON_EDIT));
                mContextMenuDialog.addDivider("ctxGroup");
                mContextMenuDialog.addListItem("ctxGroup", R.string.delete, colorCatalog.getIcon(IconSet.ICON_DELETE));
                mContextMenuDialog.F1(w(), "ctxMenu");
            } else {
                AppUtils.logDebug("returning as mEditedMTGroup=" + mEditedGroup +
                        "mEditedMTGroupId=" + mEditedGId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.addCommonMenuItems(appContext, menu);
        menu.add(R.string.new_log);
        menu.add(R.string.new_log_group);
        menu.add(R.string.nav_settings).setIcon(colorCatalog.getIcon(IconSet.ICON_SETTINGS)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDestroy() {

        // quitSafely exists from API 18 on and still delivers messages already due. Older devices
        // fall back to quit, which drops all pending messages.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dialogHandler.getLooper().quit();
        } else {
            dialogHandler.getLooper().quitSafely();
        }

        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        AppUtils.logDebug("onItemSelected");
        // Only the spinner with id 111 is handled. The change is posted to the main handler
        // instead of running inline.
        if (arg0.getId() == 111) {
            AppUtils.postRunnable(appContext, mainHandler,
                    createSpinnerChangeRunnable(pos, destination));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.logDebug("start");
        action = intent.getAction();
        extras = mIntent.getExtras();
        handleIntent(intent, "onNewIntent");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String label = (String) item.getTitle();
        // Common menu items are checked first. The remaining items are matched by title text, so
        // their titles must differ from the common ones.
        if (AppUtils.handleCommonMenuItem(appContext, item, destinationType, destinationId))
            return true;
        if (label.equals(getString(R.string.new_log))) {
            startTrackerEdit(0);
        }
        if (label.equals(getString(R.string.new_log_group))) {
            openNewGroupDialog();
        }
        if (label.equals(getString(R.string.nav_settings))) {
            // Keeps this activity alive when settings covers it, so the user comes back here.
            finishOnStop = false;
            Intent intent = new Intent(appContext, Conf.class);
            intent.putExtra("action", ActionType.LD_CONFIGURE.name());
            appContext.startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle b) {
        AppUtils.logDebug("onRestoreInstanceState start");
        super.onRestoreInstanceState(b);

        try {

            // Keys must match onSaveInstanceState. Three of them differ from the field names:
            // "mHistoryDialog", "mDefineManualTrackerGroupDialog" and "mContextMenuFD".
            mDefineManualTrackerDialog = b.getParcelable("mDefineManualTrackerDialog");
            mDefineDetailDialog = b.getParcelable("mDefineDetailDialog");
            mModifyRecordDialog = b.getParcelable("mModifyRecordDialog");
            mModifyExistingRecordDialog = b.getParcelable("mModifyExistingRecordDialog");
            mDateDialog = b.getParcelable("mDateDialog");
            historyDialog = b.getParcelable("mHistoryDialog");
            mDefineGroupDialog = b.getParcelable("mDefineManualTrackerGroupDialog");
            mContextMenuDialog = b.getParcelable("mContextMenuFD");
            mWaitDialog = b.getParcelable("mWaitDialog");
            // Only positive ids are ever saved. Editing state is rebuilt from the database, not
            // from the bundle.
            if (b.containsKey("mEditedId")) {
                int th = b.getInt("mEditedId");
                if (th > 0) {
                    editing = true;
                    mEditedId2 = th;
                    mEditedTracker = cardData.getTracker(th);
                    ensureEditedTracker();
                    AppUtils.logDebug("onRestoreInstanceState restoring MT id=" + th +
                            " name=" + mEditedTracker.getTitle());
                }
            }
            if (b.containsKey("mEditedGId")) {
                int eg = b.getInt("mEditedGId");
                if (eg > 0) {
                    AppUtils.logDebug("onRestoreInstanceState restoring MTG id=" + eg);
                    mGroupPopulated = true;
                    mEditedGId = eg;
                    mEditedGroup = cardData.getGroup(eg);
                    ensureEditedGroup();
                }
            }

            // The scroll position is applied 200 ms later rather than now. It is skipped when no
            // position was saved.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null) {
                        if (b != null) {
                            if (b.containsKey("scrollViewPosition"))
                                scrollView.scrollTo(0, b.getInt("scrollViewPosition"));
                        }
                    }
                }
            }, 200);
        } catch (Exception e) {
            AppUtils.logWithLevel("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);

        // Tracks whether the list was already reloaded, so the date checks below never reload it a
        // second time.
        boolean reloaded = true;
        // A pending populate request wins and turns autoRefresh off. Otherwise autoRefresh or a
        // pending update also clears cachedText and the expanded default, then rereads config.
        if (mPopulateRequested) {
            autoRefresh = false;
            reloadList("onResume - populate requested");
            mPopulateRequested = false;
        } else if (autoRefresh || mContentNeedsUpdate) {
            cachedText = null;
            mDefaultExpanded = false;
            loadConfig();
            reloadList("onResume - settings changed");
            mContentNeedsUpdate = false;
        } else {
            reloaded = false;
        }

        // TODAY jumps back to the current day once the day has changed. LAST_SELECTED keeps the
        // shown date. SAME_AS_DAY_PLAN follows the "dateToDisplay" preference.
        if (mDateFilter.equals(PrefKey.TODAY.name())) {
            String todayKey = Ops.getTodayKey(appContext);
            if (!AppUtils.areOnTheSameDay(todayKey, getDisplayedDay())) {
                clearSavedDate();
                refreshHeader();
                if (!reloaded)
                    reloadList("onResume");
            }
        } else if (!mDateFilter.equals(PrefKey.LAST_SELECTED.name())){
            if (mDateFilter.equals(PrefKey.SAME_AS_DAY_PLAN.name())) {
                String date = AppUtils.getStringPref(appContext, "dateToDisplay");
                if (!AppUtils.areOnTheSameDay(getDisplayedDay(), date)) {
                    setDisplayedDate(date);
                    if (!reloaded)
                        reloadList("onResume");
                }
            }
        }

        long time = System.currentTimeMillis();
        // Announce at most every 15 minutes that the displayed date is not today
        if (mWarnNonTodayDate && (time - mLastNonTodayDateWarningTime) > 900000) {
            if (!getDisplayedDay().equals(Ops.getTodayKey(appContext))) {
                AppUtils.announce(appContext,
                        false, getString(R.string.date_not_today_tts) + " " +
                                DateTimeUtils.formatRelativeDate(appContext, DateTimeUtils.parseDate(getDisplayedDay()),
                                        Boolean.TRUE, Boolean.FALSE, null),
                        0, 0, 0, 1, null, true);
                // The 15-minute window restarts only when an announcement is actually made.
                mLastNonTodayDateWarningTime = time;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        AppUtils.logDebug("onSaveInstanceState start");
        super.onSaveInstanceState(b);
        try {
            try {
                if (mDateDialog != null && mDateDialog.b0()) {
                    mDateDialog.w1();
                }
            } catch (Exception e) {
                // If logging this failure throws as well, the method returns and nothing below is
                // written to the bundle.
                try {
                    AppUtils.logException("e", "onSaveInstanceState: hiding mDateDialog:", e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
            b.putParcelable("mDefineManualTrackerDialog", mDefineManualTrackerDialog);
            b.putParcelable("mDefineDetailDialog", mDefineDetailDialog);
            b.putParcelable("mModifyRecordDialog", mModifyRecordDialog);
            b.putParcelable("mModifyExistingRecordDialog", mModifyExistingRecordDialog);
            b.putParcelable("mDateDialog", mDateDialog);
            b.putParcelable("mHistoryDialog", historyDialog);
            b.putParcelable("mDefineManualTrackerGroupDialog", mDefineGroupDialog);
            b.putParcelable("mContextMenuFD", mContextMenuDialog);
            b.putParcelable("mWaitDialog", mWaitDialog);

            // Ids of 0 or below are not saved, matching the checks in onRestoreInstanceState.
            if (mEditedTracker != null) {
                if (mEditedTracker.getIndex() > 0)
                    b.putInt("mEditedId", mEditedTracker.getIndex());
            }
            if (mEditedGroup != null) {
                if (mEditedGroup.getCode() > 0)
                    b.putInt("mEditedGId", mEditedGroup.getCode());
            }
            // The key and the value at the same index form one entry. onCreate pairs them back up
            // by index.
            int[] ids = new int[mCellsGS.size()];
            boolean[] expanded = new boolean[mCellsGS.size()];

            for (int i = 0; i < mCellsGS.size(); i++) {
                ids[i] = mCellsGS.keyAt(i);
                expanded[i] = mCellsGS.valueAt(i);
            }
            b.putIntArray("expandedIds", ids);
            b.putBooleanArray("expanded", expanded);

            if (scrollView != null)
                b.putInt("scrollViewPosition", scrollView.getScrollY());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {

        // finish() does not end this method, so super.onStart and the calls after it still run.
        if (AppUtils.shouldFinish(this, profileId)) {
            AppUtils.handleInvalidProfile(appContext);
            finish();
        }

        super.onStart();
        AppUtils.onCardStart(appContext);

        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);

    }

    @Override
    protected void onStop() {
        // The card stop is reported before super.onStop, and the cleanup runs after it.
        AppUtils.onCardStop(appContext);
        super.onStop();
        Ops.cleanUp(appContext);

        // Stays false after opening settings, so returning from there finds this activity still
        // open.
        if (finishOnStop)
            finish();
    }

    /**
     * Inflates the three-cell summary without attaching it, because onCreate adds it to the
     * container itself. Each TextView gets the background matching its view id, not its field
     * name.
     */
    public LinearLayout createSummaryView() {

        mSummaryLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.manual_tracker_summary, mCellContainer, false);

        countView = (TextView) mSummaryLayout.findViewById(R.id.mti_sum_unknown);
        dateLabel = (TextView) mSummaryLayout.findViewById(R.id.mti_sum_negative);
        dateView = (TextView) mSummaryLayout.findViewById(R.id.mti_sum_positive);
        countView.setBackgroundResource(colorCatalog.getBackground(IconSet.BG_SUM_UNKNOWN));
        dateLabel.setBackgroundResource(colorCatalog.getBackground(IconSet.BG_SUM_NEGATIVE));
        dateView.setBackgroundResource(colorCatalog.getBackground(IconSet.BG_SUM_POSITIVE));

        return (mSummaryLayout);
    }

    /**
     * Needs mEditedTracker to be set, and its "type" is read with -1 as the default. Previous,
     * next and reset each move the calendar first, then repopulate it for the calendar's new date.
     * The first fill uses the displayed day.
     */
    public void showTrackerHistory() {
        final int logType = mEditedTracker.readInt("type", -1);
        dialogLayout = FlexibleDialog.createCalendarLayout(appContext);
        webView = FlexibleDialog.createWebView(appContext, true, true, true);
        recordDialog = new CalendarGrid(appContext, dialogHandler, mainHandler,dialogLayout, getDisplayedDay());
        View.OnClickListener previ = new View.OnClickListener() {
            public void onClick(View view) {
                recordDialog.previousMonth();
                populateCalendar(recordDialog, dialogLayout, webView, recordDialog.getCurrentDate(), logType);
            }
        };
        View.OnClickListener nexti = new View.OnClickListener() {
            public void onClick(View view) {
                recordDialog.nextMonth();
                populateCalendar(recordDialog, dialogLayout, webView, recordDialog.getCurrentDate(), logType);
            }
        };
        View.OnClickListener reseti = new View.OnClickListener() {
            public void onClick(View view) {
                recordDialog.resetToNow();
                populateCalendar(recordDialog, dialogLayout, webView, recordDialog.getCurrentDate(), logType);
            }
        };
        historyDialog = FlexibleDialog.createHistoryDialog(appContext, dialogHandler, mainHandler,
                recordDialog, dialogLayout, webView, previ, nexti, reseti);

        populateCalendar(recordDialog, dialogLayout, webView, getDisplayedDay(), logType);
        historyDialog.F1(w(), "trackerHistory");
    }

}
