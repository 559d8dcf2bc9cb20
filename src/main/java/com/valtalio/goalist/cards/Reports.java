/*
 * Android screen where the user picks a date range, a grouping option and two display flags, then
 * builds a statistics table from the database. onCreate applies the theme, starts a background
 * looper thread, reads saved preferences, wires the views, and sets the default range. Each date
 * button opens a calendar dialog with the worker and main handlers. The chosen date comes back
 * through onResult, which updates the field, the button label and the period subtitle. The spinner
 * and checkboxes save their values as they change, and the Generate button turns the current
 * fields into a new table.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.dialogs.FlexibleDialog;

public class Reports extends AppCompatActivity 
    implements FlexibleDialog.Callback, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    
    private Bundle intentExtras;
    
    /**
     * Date keys in the format DateTimeUtils produces; onCreate sets them, and onResult replaces
     * them with dates picked in the dialogs.
     */
    private String dateFrom, dateTo;
    private Button dateFromButton, dateToButton;

    private LinearLayout statsContainer;
    private Spinner statsBySpinner;
    /**
     * Position into statsByOptions, saved under "ReportsStatsBy" and passed to createStatsTable as
     * the grouping choice.
     */
    private int statsByIndex;
    private String[] statsByOptions;
    public boolean scale24h;
    public boolean includeNotDone;
    private TextView periodDesc;
    
    /**
     * When the intent has no extras, these defaults (-1 and 100) go to the drawer setup and
     * navigation calls.
     */
    public int destinationId = -1;
    public byte destination = 100;
    
    private GoalistDatabase session;

    public Context appContext;
    public Context context;

    public LinearLayout outerContainer;

    /**
     * Created on the UI thread in onCreate; calendar dialogs get it so they can post back to the
     * UI.
     */
    protected Handler mainHandler;

    /**
     * Assigned on the worker thread after Looper.prepare, so it is set only once that thread has
     * started running.
     */
    protected Handler workerHandler;

    /**
     * Theme mode returned by applyThemeToActivity; onStart compares it to detect a theme change.
     */
    public int currentMode;

    public IconSet displayConfig;

    /**
     * Logs and returns without changing the text if the view or either date is missing, so a
     * partly set up screen is left unchanged.
     */
    private void updatePeriodDesc() {
        if (periodDesc == null) {
            AppUtils.logWithTag("e", "mPeriodDesc is null");
            return;
        }
        if (dateFrom == null) {
            AppUtils.logWithTag("e", "mDateFrom is null");
            return;
        }
        if (dateTo == null) {
            AppUtils.logWithTag("e", "mDateTo is null");
            return;
        }
        int numDays = DateTimeUtils.daysBetween(dateFrom, dateTo);
        // The count includes both ends: if daysBetween returns 6 for the range, the subtitle shows
        // 7 followed by the day abbreviation.
        numDays++; // count both end dates
        periodDesc.setText(String.format(this.getString(R.string.mm_subtitle_multi), 
            (numDays + getString(R.string.day_abbr))));
    }
    
    /**
     * Builds the table from the current dates, grouping and flags first, then clears the container
     * and adds the table, so the previous report is replaced rather than stacked.
     */
    public void generateReport() {
        TableLayout stats = AppUtils.createStatsTable(context, session, statsContainer, "default", dateFrom, dateTo, statsByIndex, scale24h, includeNotDone, R.string.displaying_results);
        statsContainer.removeAllViews();
        statsContainer.addView(stats);
    }

    @Override
    public void onResult(String dialogTag, String actionTag, Object data) {
        AppUtils.logError("tag=" + dialogTag + " action=" + actionTag + " data=" + data);
        // The dialog tag is the ActionType name given when the dialog was opened; data is cast to
        // a String date key and is ignored if the matching button was never found.
        if (dialogTag.equals(ActionType.DATE_FROM.name())) {
            if (dateFromButton != null) {
                dateFrom = (String) data;
                dateFromButton.setText(DateTimeUtils.formatDateStringWithFlags(context, dateFrom, true, true, false));
                updatePeriodDesc();
            }
        }
        if (dialogTag.equals(ActionType.DATE_TO.name())) {
            if (dateToButton != null) {
                dateTo = (String) data;
                dateToButton.setText(DateTimeUtils.formatDateStringWithFlags(context, dateTo, true, true, false));
                updatePeriodDesc();
            }
        }
    }

    @Override
    public void onPositive(androidx.fragment.app.DialogFragment dialog) {
    }

    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialog) {
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer and consumes the press; only a closed or
        // missing drawer lets the activity handle it.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return;
            }
        }
        super.onBackPressed();
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two flags are saved by different helpers under different keys. Neither rebuilds the
        // report, so a change shows only after the next Generate.
        if (buttonView.getId() == R.id.scale_24h) {
            scale24h = isChecked;
            AppUtils.savePrefBoolean(context, "statsScale24hRep", isChecked, true);
        } else if (buttonView.getId() == R.id.inc_not_done) {
            includeNotDone = isChecked;
            Conf.setBoolean(context, PrefKey.STATS_INC_ND.name(), includeNotDone);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        context = this;

        // The theme is applied before setContentView so the inflated views use it.
        currentMode = AppUtils.applyThemeToActivity(this);
        displayConfig = IconSet.forTheme(context, currentMode);
        
        // Create a lightweight non-UI thread
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Looper.prepare must run before new Handler() on this thread, or the handler
                    // has no looper to bind to; loop() then blocks until onDestroy quits it.
                    Looper.prepare();                   
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        });
        thread.start();

        Bundle savedState = null;
        if (savedInstanceState == null) {
            savedState = new Bundle();
        } else {
            savedState = savedInstanceState;
        }

        mainHandler = new Handler();

        setContentView(R.layout.reports_card);
        
        outerContainer = (LinearLayout) findViewById(R.id.outer);

        final Intent intent = getIntent();
        intentExtras = intent.getExtras();
        if (intentExtras != null) {
            // Missing keys fall back to the same defaults as the field initialisers.
            destination = intentExtras.getByte("destination", (byte) 100);
            destinationId = intentExtras.getInt("destinationId", -1);
        }

        // toolbar and navigation setup
        AppUtils.setupNavigationDrawer(context, getSupportActionBar(), displayConfig, destination, destinationId, null);

        // Gets the database instance only if there is none yet or it has been closed; onStart and
        // onResume repeat this check.
        if ((session == null) || (!session.isDatabaseOpen())) {
            session = GoalistDatabase.getInstance(appContext);    
        }
        
        statsByOptions = getResources().getStringArray(R.array.stats_show_by);

        // Registers a default of 0 before the read, so the first run gets the first option.
        Conf.setDefaultInt("ReportsStatsBy", 0);
        statsByIndex = AppUtils.getIntPref(appContext, "ReportsStatsBy");
        
        statsBySpinner = (Spinner)findViewById(R.id.stats_by);
        if (statsBySpinner != null) {
            AppUtils.setSpinnerItems(context, statsBySpinner, statsByOptions);
            // The selection is set before the listener is attached; onItemSelected saves only a
            // changed position, so an echo of the saved value writes nothing.
            statsBySpinner.setSelection(statsByIndex);
            statsBySpinner.setOnItemSelectedListener(this);
        }
        
        // Defaults to true when the preference has never been saved.
        Conf.setDefaultBoolean("statsScale24hRep", true);
        scale24h = AppUtils.getBooleanPref(context, "statsScale24hRep");
        final CheckBox scale24hCheckBox = (CheckBox)findViewById(R.id.scale_24h);
        if (scale24hCheckBox != null) {
            scale24hCheckBox.setChecked(scale24h);
            scale24hCheckBox.setOnCheckedChangeListener(this);
        }

        includeNotDone = Conf.getBoolean(context, PrefKey.STATS_INC_ND.name());
        final CheckBox includeNotDoneCheckBox = (CheckBox)findViewById(R.id.inc_not_done);
        if (includeNotDoneCheckBox != null) {
            includeNotDoneCheckBox.setChecked(includeNotDone);
            includeNotDoneCheckBox.setOnCheckedChangeListener(this);
        }
        
        statsContainer = (LinearLayout) findViewById(R.id.stats_container);
        
        // add period selection buttons
        final LinearLayout container = (LinearLayout) findViewById(R.id.reports_main_container);
        
        periodDesc = (TextView) findViewById(R.id.period_desc);

        LinearLayout rl = (LinearLayout) container.findViewById(R.id.period);
        LinearLayout rl2 = (LinearLayout) AppUtils.inflateLayout(context, container, R.layout.buttons_date_from_to);
        // Index 0 places the from/to buttons at the start of the period row.
        rl.addView(rl2, 0);

        // Range from today offset by -7 up to yesterday, so the default period ends the day before
        // today.
        dateFrom = DateTimeUtils.formatDateOffset(context, DateTimeUtils.getTodayKey(appContext), 
            -7);
        dateTo = Ops.getYesterdayKey(appContext);

        dateFromButton = (Button) rl2.findViewById(R.id.from_date);
        dateFromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The current dateFrom becomes the dialog's starting value; the DATE_FROM tag
                // routes the result back to the matching branch of onResult.
                FlexibleDialog.newCalendarDialog(context, workerHandler, mainHandler, 
                    dateFrom, ActionType.DATE_FROM.name());
            }
        });
        dateFromButton.setText(DateTimeUtils.formatDateStringWithFlags(context, dateFrom, true, true, false));

        dateToButton= (Button) rl2.findViewById(R.id.to_date);
        dateToButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                FlexibleDialog.newCalendarDialog(context, workerHandler, mainHandler, 
                    dateTo, ActionType.DATE_TO.name());
            }
        });
        dateToButton.setText(DateTimeUtils.formatDateStringWithFlags(context, dateTo, true, true, false));
        
        updatePeriodDesc();
        
        View genButton = findViewById(R.id.button_generate);
        genButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Reads the spinner again at click time, so the report uses the visible selection
                // even if onItemSelected did not record it.
                statsByIndex = statsBySpinner.getSelectedItemPosition();
                generateReport();
            }
        });

        // The bottom toolbar is created and shown only when ads are enabled.
        if (AppUtils.isAdsEnabled(context)) {
            View bottomBar = AppUtils.createBottomToolbar(context, mainHandler, 
                outerContainer, true, false, false, false, false, false, false);
            bottomBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(context, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @TargetApi(18)
    protected void onDestroy() {
        // API < 18
        if (Build.VERSION.SDK_INT < 18) {
            // Before API 18 only quit() exists, and it drops pending messages; quitSafely() still
            // delivers messages already due.
            workerHandler.getLooper().quit();
        } else {
            // API >= 18 only
            workerHandler.getLooper().quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        AppUtils.logError("onItemSelected() pos=" + pos);
        // Writes the preference only when the position actually changes.
        if (statsByIndex != pos) {
            statsByIndex = pos;
            AppUtils.savePrefInt(appContext, "ReportsStatsBy", pos, true);
        }
    }    
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }    
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem option) {
        final String optionTitle = (String) option.getTitle();

        // Navigation is handed to the shared helper; returning true marks every menu item as
        // handled here.
        AppUtils.onNavigationItemSelected(context, option, destination, destinationId);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ((session == null) || (!session.isDatabaseOpen())) {
            session = GoalistDatabase.getInstance(appContext);    
        }        
    }

    @Override
    protected void onStart() {
        // reopen the main screen when the theme mode has changed
        if (AppUtils.hasScreenChanged(this, currentMode)) {
            AppUtils.openMain(context);
            finish();
        }

        super.onStart();

        // Paired with reportActivityStop2 in onStop.
        AppUtils.reportActivityStart2(context);

        if ((session == null) || (!session.isDatabaseOpen())) {
            session = GoalistDatabase.getInstance(appContext);    
        }        
    }

    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }
}
