/*
 * Runs a screen listing tracked items for one displayed day, folded into expandable groups, with
 * counters of neutral, good and bad statuses and dialogs to define trackers and groups, log, edit
 * or move records, and view history as calendar, table or chart. reloadList resolves the day and
 * reloads groups and trackers from GoalistDatabase, then populateList builds rows on a worker
 * thread and posts its view changes to the UI thread. buildCardData turns one day's records into
 * the message, color, state and difference shown by rows, cells and counters. Dialogs report back
 * by tag through onResult, onPositive and onNegative, which read shared edited-tracker, group and
 * record fields.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;
import com.valtalio.goalist.auxiliary.PrefKey;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single activity that also acts as its own dialog callback, audio listener, item-selection
 * listener and click listener.
 * Calendar card for one manually tracked item: fills the month grid, reads list preferences and
 * builds the detail and history dialogs. Several field names differ from the preference keys they
 * are loaded from in loadConfig.
 * Card that lists manual trackers, optionally split into groups. Rows are built on a worker
 * thread, and every view change is posted to mainHandler so it runs on the UI thread.
 * The card serves as the click listener for the selection bar's main button (see
 * initSelectionBar).
 * Activity for the manual tracking card. It is the click listener, the FlexibleDialog callback,
 * the audio listener and the spinner listener, all in one.
 * Card that lists manual trackers and builds the dialogs for defining trackers and groups and for
 * logging records. It is also the listener for dialog callbacks, audio events, spinner selections
 * and clicks.
 */
public class ManualTrackingCard extends AppCompatActivity implements FlexibleDialog.Callback, AudioRecorder.AudioListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
  // Incremented on every populateList() run; older runs stop once a newer one has started.
  public static int activeCardCount;
    /**
     * loadConfig sets this to false. While it is true, reloadTrackers reloads the list preferences
     * before it queries the trackers. Being static and volatile, one value is shared by every
     * instance of the card in the process.
     */
    public static volatile boolean autoRefreshEnabled = true;
  /**
   * Preference key for the history timestamp mode. getLogTimestampType reads it and
   * saveTimestampType writes it. onCreate seeds its cached value with 0 through Conf.setCachedInt.
   */
  private static String logTimestampTypeKey = "logTimestampType";
    private FlexibleDialog actionDialog;
    private Map<View, Integer> viewPositions;
    private FlexibleDialog contextMenuDialog;
    /**
     * Trackers shown in the list, in query order. reloadTrackers replaces the list before each
     * populateList run. Row click handlers, showContextMenu and openRecordDialog find trackers by
     * their position here.
     */
    private List<TaskObject> trackers;
    private FlexibleDialog confirmDialog;
    private int trackerIndex;
    private FlexibleDialog dateDialog;
    private FlexibleDialog detailDialog;
    private Bundle savedState;
    private Map<String, Object> cachedData;
    private SparseArray<TextView> valueViews;
    private SparseArray<TextView> labelViews;
    private SparseArray<TextView> noteViews;
    private List<CodedValue> entries;
    private SparseIntArray entryPositions;
    private boolean statsOnly;
    private boolean editMode;
    private boolean dataChanged;
    /**
     * Becomes true once the user picks a date or steps with the arrows. getDisplayedDay then
     * ignores the intent's day and the TODAY default and reads the saved MTC_dateToDisplay date
     * instead.
     */
    private Boolean dateChanged = Boolean.FALSE;
    private boolean showNotes;
    private boolean showTimestamps;
    private boolean isSaving;
    private SparseIntArray rowIndexes;
    private boolean isPaused;
    private boolean isRecording;
    private boolean isPlaying;
    /**
     * Handler created on the UI thread in onCreate. The worker thread in populateList and the
     * dialogs post view work to it.
     */
    protected Handler mainHandler;
    private boolean hasChanges;
    /**
     * Handler bound to the Looper of a background thread that onCreate starts. It is passed with
     * mainHandler to the calendar and chart dialogs, and onDestroy quits its looper.
     */
    protected Handler dialogHandler;
    private boolean historyShown;
    /**
     * Navigation destination id from the intent extras. It is passed on to the navigation drawer
     * and to the learn-more screen.
     */
    public int destinationId = -1;
    private boolean detailsShown;
    private ThemeHelper themeHelper;
    private boolean chartShown;
    private int selectedPosition;
    private boolean keyboardShown;
    private TextView titleView;
    private boolean loaded;
    private TextView subtitleView;
    private boolean initialized;
    private TextView statusView;
    private View headerView;
    private TextView emptyView;
    private WebView statsWebView;
    /**
     * Grid of the open month history, set by showTrackerHistory. refreshRecord repaints single
     * cells in it, and the move-record action arms its marker.
     */
    private CalendarGrid calendarGrid;
    private int selectedYear;
    private LinearLayout chartLayout;
    private int selectedMonth;
    private String currentDate;
    private int selectedDay;
    public Intent launchIntent;
    private int selectedHour;
    public Intent launchIntent2;
    private int selectedMinute;
    private IconSet iconSet;
    private int dayOffset;
    private AudioRecorder audioRecorder;
    private int dayCountSetting;
    private FlexibleDialog historyDialog;
    private int entryCount;
    private LayoutInflater inflater;
    private GoalistDatabase database;
    private ViewGroup container;
    public LinearLayout contentLayout;
    public Context appContext;
    public ScrollView scrollView;
    private LinearLayout buttonLayout;
    public Context activityContext;
    private SparseIntArray valueCounts;
    public LinearLayout footerLayout;
    private List<TimedRecord> records;
    public TextView infoView;
    private FlexibleDialog recordDialog;
    private int recordCount;
    private FlexibleDialog fileNameDialog;
    private FlexibleDialog calendarDialog;
    private LinearLayout recordsLayout;
    private String soundName;
    private FlexibleDialog deleteDialog;
    private LinearLayout notesLayout;
    private String fileName;
    private FlexibleDialog settingsDialog;
    private LinearLayout entriesLayout;
    private Button saveButton;
    private FlexibleDialog noteDialog;
    private LinearLayout valuesLayout;
    private Button cancelButton;
    private FlexibleDialog valueDialog;
    private SparseArray<View> rowViews;
    private int pageSize = 10;
    /**
     * Tracker targeted by the open menu or dialog. Most dialog callbacks read or change it, so it
     * must be set before its dialog is confirmed.
     */
    private TaskObject editedTracker = null;
    /**
     * Snapshot of editedTracker taken by ensureEditedTracker before the dialog's values are
     * applied. readTrackerDetails compares the dialog input against it, and refreshTrackerView may
     * rebuild the previous status from it.
     */
    private TaskObject originalTracker = null;
    private CodedValue editedEntry = null;
    private CodedValue originalEntry = null;
    private boolean trackerChanged = false;
    private boolean entryChanged = false;
    /**
     * Record being edited or moved. While it is non-null, onPositive updates instead of adding,
     * and the number and rating builders preload its value and note. It is cleared after saving,
     * on cancel and when the date changes.
     */
    private TimedRecord editedRecord = null;
    private long lastClickTime = 0L;
    /**
     * Default-day policy from the LD_DEF_DAY preference: TODAY, LAST_SELECTED or SAME_AS_DAY_PLAN.
     * getDisplayedDay and onResume read it.
     */
    private String dateFilter = PrefKey.TODAY.name();
    private int selectedTrackerId = -1;
    private int selectedEntryId = -1;
    private Boolean isLoading = Boolean.FALSE;
    private SparseIntArray valueIndexes = new SparseIntArray();
    private SparseBooleanArray checkedItems = new SparseBooleanArray();
    private boolean notesExpanded = false;
    private boolean statsExpanded = false;
    private boolean historyExpanded = false;
    private SparseArray<LinearLayout> rowLayouts = new SparseArray<>();
    /**
     * Content container of each group's cell, keyed by group code and filled by addTrackerCell.
     * populateList adds rows here, using code 0 as the fallback container.
     */
    private SparseArray<LinearLayout> groupLayouts = new SparseArray<>();
    /**
     * Day id that the current record dialog works on. It is set before record dialogs open or are
     * submitted and is compared with defaultDayId to decide whether the list row needs a refresh.
     */
    public int destination = -1;
    /**
     * Navigation destination type from the intent's "destination" byte extra; it defaults to 100.
     */
    public byte destinationType = 100;
    private boolean pendingFinish = false;
    private String pendingAction = null;

    /**
     * Parses the combined value of the "inputSN" detail element into a KeyValueStore. Its "S" part
     * is copied into t1succSpec and its "N" part into t1succVal on editedTracker. buildCardData
     * later reads both back as integers, with -1 as the default. Both callers run after
     * ensureEditedTracker, so editedTracker is non-null here.
     */
    private void saveSuccessSpec(String spec) {
        KeyValueStore keyValueStore = new KeyValueStore();
        keyValueStore.load(spec);
        String successSpec = keyValueStore.getString("S");
        String successValue = keyValueStore.getString("N");
        editedTracker.updateField("t1succSpec", successSpec);
        editedTracker.updateField("t1succVal", successValue);
    }

    /**
     * While only the logs handed over by a notification or widget are shown, their groups open
     * expanded.
     */
    private void setFilterActive(boolean active) {
        // defaultExpanded is the fallback that addTrackerCell uses for a group with no stored
        // state in cellSelected. The expander click toggles from the same fallback, so the state
        // drawn and the state toggled agree.
        defaultExpanded = active;
    }

    /**
     * Stores the chosen sound path, picker URI or speech text as the edited tracker's script. When
     * the settings dialog exists, the value is also shown on its "sound" element. Nothing is
     * written to the database here: saveEditedTracking saves it from the settings dialog's
     * negative button, and the speech-text branch of onResult saves directly. The reset choice
     * passes null.
     */
    private void setSound(String sound) {
        TaskObject taskObject = editedTracker;
        if (taskObject == null) {
            return;
        }
        taskObject.setScript(sound);
        FlexibleDialog dialog = contextMenuDialog;
        if (dialog != null) {
            dialog.setLabelText("sound", sound);
        }
    }

    // Stored value is only valid in the range 0..2; anything else falls back to 0.
    private int getLogTimestampType() {
        int type = Conf.getInt2(appContext, logTimestampTypeKey);
        // Example: a stored 3 or -1 gives 0, and a stored 2 is returned as is.
        if (type >= 0 && type <= 2) {
            return type;
        }
        return 0;
    }

    // Builds the HTML summary shown for the given records; logType 0 is yes/no, 1 is a signed number, 2 is a 0..10 scale.
    private String buildStatsHtml(int logType, List<TimedRecord> records, int dayCount) {
        // Collects one paragraph per record that has a non-blank note: a bold date and time
        // followed by the escaped note. The paragraphs are appended at the end of the page.
        StringBuilder notes = new StringBuilder();
        // Records must arrive grouped by day id (getRank); each change of rank counts as one more
        // day with an entry. Because lastDay starts at -1, the first record opens the first day.
        int lastDay = -1;
        int count2 = 0;
        int count5 = 0;
        int count4 = 0;
        int count6 = 0;
        int dayRecordCount = 0;
        int daysWithEntry = 0;
        float averageSum = 0.0F;
        int daySum = 0;
        int total = 0;
        int count0 = 0;
        int count3 = 0;
        int count1 = 0;
        int yesCount = 0;
        int count10 = 0;
        int count9 = 0;
        int count8 = 0;
        int noCount = 0;
        int noteCount = 0;
        int count7 = 0;
        for (int index = 0; index < records.size(); index++) {
            TimedRecord record = records.get(index);
            if (record.getRank() != lastDay) {
                daysWithEntry++;
                lastDay = record.getRank();
                if (logType == 1 || logType == 2) {
                    // When a new day starts, the previous day's mean (daySum / dayRecordCount) is
                    // added to averageSum. On the first record the count is 0, so 0 is added.
                    // Example: day A holds 2 and 4 and day B holds 6; when B starts, 3 is added,
                    // and B's 6 is added after the loop, giving 9.
                    averageSum += dayRecordCount > 0 ? Float.valueOf(daySum).floatValue() / Float.valueOf(dayRecordCount).floatValue() : 0.0F;
                    dayRecordCount = 0;
                    daySum = 0;
                }
            }
            int value = record.getTotal();
            String valueText = AppUtils.toStringDefault(value);
            if (logType == 1) {
                if (value > 0) {
                    String signedText = "+" + valueText;
                }
                total += value;
                daySum += value;
                dayRecordCount++;
            } else if (logType == 2) {
                String scaleText = "" + value;
                total += value;
                daySum += value;
                dayRecordCount++;
                // A scale value outside 0..10 still adds to total and the day sums but to none of
                // the eleven count buckets.
                if (value == 0) {
                    count0++;
                } else if (value == 1) {
                    count1++;
                } else if (value == 2) {
                    count2++;
                } else if (value == 3) {
                    count3++;
                } else if (value == 4) {
                    count4++;
                } else if (value == 5) {
                    count5++;
                } else if (value == 6) {
                    count6++;
                } else if (value == 7) {
                    count7++;
                } else if (value == 8) {
                    count8++;
                } else if (value == 9) {
                    count9++;
                } else if (value == 10) {
                    count10++;
                }
            } else if (logType == 0) {
                yesNoLabel(appContext, editedTracker, value);
                // A value of 1 counts as yes and 2 as no. A record of 0, or any other value,
                // counts toward neither; these days later appear in the "?" share.
                if (value == 1) {
                    yesCount++;
                } else if (value == 2) {
                    noCount++;
                }
            }
            if (!AppUtils.isBlank(record.getNote())) {
                Object[] noteArgs = new Object[2];
                noteArgs[0] = DateTimeUtils.formatDateTimeSeconds(appContext, record.getCreatedAt());
                noteArgs[1] = TextUtils.htmlEncode(record.getNote());
                // The note text is HTML-encoded before it goes into the page. The timestamp is
                // inserted as formatDateTimeSeconds returns it.
                notes.append(String.format("<b>%s</b>: %s<br/><br/>", noteArgs));
                noteCount++;
            }
        }
        // Adds the last day's mean, which the loop never flushes because a flush happens only when
        // a new day begins. With the example above, averageTotal is 3 + 6 = 9. For yes/no trackers
        // averageSum stays 0.
        float averageTotal = dayRecordCount > 0 && (logType == 1 || logType == 2)
                ? averageSum + Float.valueOf(daySum).floatValue() / Float.valueOf(dayRecordCount).floatValue() : averageSum;
        // Page header. The text color comes from the theme's dialog_fg attribute so that the
        // summary matches the dialog it is shown in.
        String html = String.format("<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>body, hr { color: %s; }td, .alignRight { text-align: right; }.alignLeft { text-align: left; }.padLeft { padding-left: 4px; }.bold { font-weight: bold; }</style></head><body><center>",
                AppUtils.getAttrColorHex(appContext, com.valtalio.goalist.R.attr.dialog_fg));
        String recordsText = getString(com.valtalio.goalist.R.string.x_records,
                AppUtils.toStringDefault(Integer.valueOf(records.size())));
        // Number trackers get a sum and averages when the summary spans more than one day. That
        // means either more than one day with entries, or one day with entries inside a period
        // longer than one day.
        if (logType == 1 && (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1)) {
            String sumText = new StringBuilder().append(total > 0 ? "+" : "")
                    .append(AppUtils.toStringDefault(Integer.valueOf(total))).toString();
            String withSum = html + String.format("<b>%s</b>: %s (%s)<br/>", getString(com.valtalio.goalist.R.string.sum),
                    sumText, recordsText);
            float totalValue = total;
            // Average over the days that have at least one record. Example: a total of 12 over 3
            // entry days in a 10-day period gives 4 per entry day and 1.2 per calendar day, each
            // shown with a leading + because it is positive.
            float entryDayAverage = Float.valueOf(totalValue) / Float.valueOf(daysWithEntry);
            String entryDayText = AppUtils.formatNumber(entryDayAverage, 1);
            if (entryDayAverage > 0.0F) {
                entryDayText = "+" + entryDayText;
            }
            float calendarDayAverage = Float.valueOf(totalValue) / Float.valueOf(dayCount);
            String calendarDayNumber = AppUtils.formatNumber(calendarDayAverage, 1);
            String calendarDayText = calendarDayAverage > 0.0F ? "+" + calendarDayNumber : calendarDayNumber;
            // When every day of the period has an entry, both averages are equal, so a single
            // "/day" line replaces the two labelled lines.
            html = daysWithEntry != dayCount
                    ? new StringBuilder().append(withSum).append("<b>")
                    .append(getString(com.valtalio.goalist.R.string.avg)).append("</b>: ")
                    .append(String.format("%s %s", entryDayText, getString(com.valtalio.goalist.R.string.per_day_with_entry)))
                    .append("<br/><b>").append(getString(com.valtalio.goalist.R.string.avg)).append("</b>: ")
                    .append(String.format("%s %s", calendarDayText, getString(com.valtalio.goalist.R.string.per_calendar_day)))
                    .toString()
                    : new StringBuilder().append(withSum).append("<b>").append(getString(com.valtalio.goalist.R.string.avg))
                    .append("</b>: ").append(String.format("%s/%s", entryDayText, getString(com.valtalio.goalist.R.string.day)))
                    .toString();
        } else {
            StringBuilder result;
            if (logType == 2 && (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1)) {
                StringBuilder table = new StringBuilder();
                table.append(String.format("<br/>%s:<br/>", recordsText));
                table.append("<table>");
                // Each percentage is taken against the number of values inside 0..10, not against
                // all records. Example: counts 3×5 and 1×8 give 75% and 25%.
                int countTotal = count0 + count1 + count2 + count3 + count4 + count5 + count6 + count7 + count8 + count9 + count10;
                if (count0 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count0), Integer.valueOf(0),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count0, countTotal)), 1)));
                }
                if (count1 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count1), Integer.valueOf(1),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count1, countTotal)), 1)));
                }
                if (count2 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count2), Integer.valueOf(2),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count2, countTotal)), 1)));
                }
                if (count3 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count3), Integer.valueOf(3),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count3, countTotal)), 1)));
                }
                if (count4 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count4), Integer.valueOf(4),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count4, countTotal)), 1)));
                }
                if (count5 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count5), Integer.valueOf(5),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count5, countTotal)), 1)));
                }
                if (count6 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count6), Integer.valueOf(6),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count6, countTotal)), 1)));
                }
                if (count7 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count7), Integer.valueOf(7),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count7, countTotal)), 1)));
                }
                if (count8 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count8), Integer.valueOf(8),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count8, countTotal)), 1)));
                }
                if (count9 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count9), Integer.valueOf(9),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count9, countTotal)), 1)));
                }
                if (count10 > 0) {
                    table.append(String.format("<tr><td class='padLeft'>%sx</td><td class='bold padLeft'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            Integer.valueOf(count10), Integer.valueOf(10),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(count10, countTotal)), 1)));
                }
                StringBuilder closedTable = table.append("</table>");
                // Scale averages divide the sum of per-day means, not the raw total. Example:
                // averageTotal 9 over 2 entry days in a 5-day period gives 4.5 per entry day and
                // 1.8 per calendar day.
                String entryDayText = AppUtils.formatNumber(Float.valueOf(averageTotal) / Float.valueOf(daysWithEntry), 1);
                String calendarDayText = AppUtils.formatNumber(Float.valueOf(averageTotal) / Float.valueOf(dayCount), 1);
                String withAverage = daysWithEntry != dayCount
                        ? new StringBuilder().append(html).append("<b>")
                        .append(getString(com.valtalio.goalist.R.string.avg)).append("</b>: ")
                        .append(String.format("%s %s", entryDayText,
                        getString(com.valtalio.goalist.R.string.per_day_with_entry))).append("<br/><b>")
                        .append(getString(com.valtalio.goalist.R.string.avg)).append("</b>: ")
                        .append(String.format("%s %s", calendarDayText, getString(com.valtalio.goalist.R.string.per_calendar_day)))
                        .toString()
                        : new StringBuilder().append(html).append("<b>").append(getString(com.valtalio.goalist.R.string.avg))
                        .append("</b>: ")
                        .append(String.format("%s/%s", entryDayText, getString(com.valtalio.goalist.R.string.day))).toString();
                result = new StringBuilder();
                result.append(withAverage);
                // The average lines come first, then a blank line, then the distribution table.
                result.append(String.format("<br/>%s", closedTable.toString()));
                html = result.toString();
            } else if (logType == 0 && (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1)) {
                String table = html + "<table>";
                // Row labels come from mt_type0_values by stored value: index 1 labels the yes row
                // and index 2 the no row.
                String[] typeValues = getTypeValues(appContext);
                // The period's days left after subtracting the yes and no records are shown as
                // "?". Example: 10 days with 6 yes and 2 no leaves 2 shown as "?", at 20% of the
                // days.
                int unknownCount = dayCount - noCount - yesCount;
                if (yesCount > 0) {
                    table = table + String.format("<tr><td>%s</td><td class='padLeft bold'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            typeValues[1], AppUtils.toStringDefault(Integer.valueOf(yesCount)),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(yesCount, dayCount)), 1));
                }
                if (noCount > 0) {
                    table = table + String.format("<tr><td>%s</td><td class='padLeft bold'>%s</td><td class='padLeft'>%s%%</td></tr>",
                            typeValues[2], AppUtils.toStringDefault(Integer.valueOf(noCount)),
                            AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(noCount, dayCount)), 1));
                }
                String withUnknown = unknownCount > 0
                        ? table
                        + String.format("<tr><td>%s</td><td class='padLeft bold'>%s</td><td class='padLeft'>%s%%</td></tr>",
                        "?", AppUtils.toStringDefault(Integer.valueOf(unknownCount)),
                        AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(unknownCount, dayCount)), 1)) : table;
                result = new StringBuilder();
                result.append(withUnknown);
                result.append("</table>");
                html = result.toString();
            }
        }
        // When some days lack entries, two lines are added: days with entry (multi-day summaries
        // only) and days without entry, each with its share of dayCount. Example: 4 entry days out
        // of 10 gives 4 with 40% and 6 with 60%.
        if (daysWithEntry != dayCount) {
            String daysWithEntryText = daysWithEntry <= 1 && (daysWithEntry <= 0 || dayCount <= 1) ? ""
                    : String.format("<b>%s</b>: %s (%s%%)<br/>",
                    getString(com.valtalio.goalist.R.string.days_with_entry), Integer.valueOf(daysWithEntry),
                    AppUtils.formatNumber(Float.valueOf(AppUtils.percentFloat(daysWithEntry, dayCount)), 1));
            Object[] emptyDaysArgs = new Object[3];
            emptyDaysArgs[0] = getString(com.valtalio.goalist.R.string.days_without_entry);
            int daysWithoutEntry = dayCount - daysWithEntry;
            emptyDaysArgs[1] = daysWithoutEntry;
            emptyDaysArgs[2] = AppUtils.formatNumber(AppUtils.percentFloat(daysWithoutEntry, dayCount), 1);
            String dayStats = daysWithEntryText + String.format("<b>%s</b>: %s (%s%%)", emptyDaysArgs);
            if (daysWithEntry > 0) {
                html = html + "<br/>";
            }
            html = html + dayStats;
        }
        // The notes line appears for multi-day summaries, or whenever any note exists. The extra
        // breaks separate it from the statistics above it.
        if (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1 || noteCount > 0) {
            if (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1) {
                html = html + "<br/>";
                if (noteCount > 0) {
                    html = html + "<br/>";
                }
            }
            html = html + getString(com.valtalio.goalist.R.string.x_notes,
                    AppUtils.toStringDefault(Integer.valueOf(noteCount)));
            if (noteCount > 0) {
                html = html + ":<br/><br/>" + notes.toString();
            }
        }
        return html + "</center></body></html>";
    }

    /**
     * Labels for the tracker type spinner. readTrackerDetails stores the spinner's selected index
     * as the "type" field, which the rest of the card reads as 0, 1 or 2.
     */
    public static String[] getLogTypes(Context context) {
        return AppUtils.getStringArray2(context, com.valtalio.goalist.R.array.log_types);
    }

    /**
     * Loads the tracker's records for the given day id and evaluates them with buildCardData. The
     * label is passed on as buildCardData's note argument, which that method does not read.
     */
    public static Map<String, Object> buildTrackingParams(Context context, GoalistDatabase database, TaskObject tracker, int dayCount,
            boolean detailed, String label) {
        return buildCardData(context, tracker, database.getManualTrackerDataForDay(dayCount, tracker.getId()), detailed, label);
    }

    private FlexibleDialog confirmDialog3;
    /**
     * Points to the same dialog as recordDialog while a record dialog is open. The builders add
     * their fields to it, and the submit and list actions read the stored tracker, type and day
     * values from it.
     */
    private FlexibleDialog recordDialog2;
	/**
	 * Day id of the list's displayed day, set by reloadList. Rows, their record dialogs and the
	 * refresh checks compare against it.
	 */
	private int defaultDayId;
    /**
     * True while an existing tracker is being edited. It makes processPass update instead of add,
     * hides the type spinner and shows the success details inside the definition dialog.
     */
    private boolean editing;
	private boolean isVisible;
	/**
	 * Theme-specific colors and icons for the applied profile. Statuses are classified by
	 * comparing its color values for equality, and those values are also applied as background
	 * resources.
	 */
	public IconSet colorCatalog;
    private int editedTrackerId =-1;
	/**
	 * ThemeHelper for the applied profile; it is passed to the settings dialog's header.
	 */
	private ThemeHelper cardAdapter;
	private List<TimedRecord> editedRecords;
	/**
	 * Open database. onCreate, onStart, onResume, handleIntent and onActivityResult reopen it when
	 * it is missing or closed.
	 */
	private GoalistDatabase cardData;
	private String intentAction;
	private WebView webView;
	private Map<View, Integer> viewIndexMap;

	/**
	 * Value labels for yes/no trackers, indexed by stored value: 0 for no value, 1 and 2 for the
	 * two answers. The record dialog's spinner index is saved directly as the record's total.
	 */
	public static String[] getTypeValues(Context context) {
		return AppUtils.getStringArray2(context, com.valtalio.goalist.R.array.mt_type0_values);
	}

	/**
	 * Evaluates one day's records for a tracker into a map that rows, calendar cells and counters
	 * read. The map holds "msg" text, a "color" from the theme's IconSet, a "state" code, the
	 * success target and differences. The defaults describe a day without evaluation: neutral
	 * color, "?" message, state 10 and a difference of -100%. The note argument is not read.
	 */
	public static Map<String, Object> buildCardData(Context context, TaskObject task, List<TimedRecord> data, boolean existing, String note) {
		IconSet iconSet = IconSet.forTheme(context, AppUtils.getThemeId(context));
		Map<String, Object> eventData = new HashMap<>();

		int type = task.readInt("type", -1);
		eventData.put("type", type);
		eventData.put("color", iconSet.getColor(IconSet.COLOR_NEUTRAL));
		eventData.put("msg", defaultLabel(context, task));
		eventData.put("state", 10);
		eventData.put("threshold", -1);
		eventData.put("thresholdLower", -1);
		eventData.put("thresholdUpper", -1);
		eventData.put("condition", -1);
		eventData.put("diff", 0f);
		eventData.put("diffStr", "0");
		eventData.put("diffPct", -100);
		eventData.put("diffPctStr", "-100%");
		eventData.put("t1succVal", 0);
		eventData.put("t1succSpec", 0);

		// Callers in this card pass existing as true, so a day without records keeps the defaults
		// above and gets no "dataRecords" entry.
		if (data.size() != 0 || !existing) {
			eventData.put("dataRecords", data);

			boolean noteExists = false;
			// Yes/no trackers read the first record only. The stored t0succVal is a spinner index
			// and is compared with total - 1. With t0succVal 0, a record of 1 is good and 2 is
			// bad; a record of 0 stays neutral.
			if(type == 0){
				int total = data.get(0).getTotal();
				noteExists = AppUtils.isBlank(data.get(0).getNote()) ? false : true;

				eventData.put("msg", yesNoLabel(context, task, total));

				int successVal = task.readInt("t0succVal", -1);
				eventData.put("color", iconSet.getColor(total == 0 ? IconSet.COLOR_NEUTRAL : (successVal == total - 1 ? IconSet.COLOR_GOOD : IconSet.COLOR_BAD)));

			} else if (AppUtils.containsInt(new int[]{1, 2}, type)) {
				// Number and scale trackers sum every record of the day and note whether any of
				// them carries a note.
				float sum = 0;
				for (TimedRecord tr : data){
					sum += (float) tr.getTotal();
					if(!noteExists && AppUtils.isBlank(tr.getNote()) == false)
						noteExists = true;
				}

				// Type 2 is evaluated on the average of the records
				float sumForEvaluation = sum;
				if(type == 2 && data.size() > 0)
					sumForEvaluation /= data.size();

				int t1succScenario = task.readInt("t1succSpec", -1);
				eventData.put("t1succSpec", t1succScenario);

				// The scenario shifts the target before comparing: scenario 1 compares against
				// t1succVal + 1 and scenario 3 against t1succVal - 1, so a stored 5 becomes 6 or
				// 4. The map reports the shifted target as t1succVal, which calendar cells test
				// for zero.
				int t1succVal = task.readInt("t1succVal", -1);
				if(t1succScenario == 1)
					t1succVal += 1;
				else if(t1succScenario == 3)
					t1succVal -= 1;
				eventData.put("t1succVal", t1succVal);
				float diff = sumForEvaluation - t1succVal;
				float diffBase = t1succVal;
				// A percent result strictly between 0 and 1 becomes 1, and one strictly between -1
				// and 0 becomes -1, before the int cast drops the fraction. Examples: 0.4 becomes
				// 1, -0.3 becomes -1 and -2.7 becomes -2, so a small miss never shows as 0%.
				float diffPctFloat = AppUtils.percentOfFloat(diff, diffBase);
				if(diffPctFloat > 0f && diffPctFloat < 1f)
					diffPctFloat = 1f;
				if(diffPctFloat < 0f && diffPctFloat > -1f)
					diffPctFloat = -1f;
				int pct = (int) (diffPctFloat);
				String diffPctStr = AppUtils.toStringDefault(pct) + "%";
				// Only positive percents get a "+" sign; zero shows as "0%".
				if(pct > 0)
					diffPctStr = "+" + diffPctStr;

				// Scale trackers report the float difference, such as "+1.5". Number trackers
				// report it as an int; since their sum and target are whole numbers, nothing is
				// lost.
				if (type == 2) {
					eventData.put("diff", diff);
					eventData.put("diffStr", (diff < 0 ? "" : "+") + diff);
				} else {
					int diffInt = (int) diff;
					eventData.put("diff", diffInt);
					eventData.put("diffStr", (diff < 0 ? "" : "+") + diffInt);
				}
				eventData.put("diffPct", pct);
				eventData.put("diffPctStr", diffPctStr);

				if (type == 2) {
					// The scale message shows the day's average with one decimal: records 6 and 9
					// give "7.5". The number message shows the integer sum.
					eventData.put("msg", String.format("%.1f",  sumForEvaluation));
				} else if (type == 1) {
					eventData.put("msg", AppUtils.toStringDefault((int) sum));
				}

				// Starts from neutral. The color stays neutral when the scenario is outside 0..4
				// or no branch below matches.
				eventData.put("color", iconSet.getColor(IconSet.COLOR_NEUTRAL));

				// Set state and event color
				if(t1succScenario == 0){
					if(t1succVal == 0 && sumForEvaluation > 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
						eventData.put("diffPct", 100);
						eventData.put("diffPctStr", "+100%");
					} else if(t1succVal == 0 && sumForEvaluation < 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
						eventData.put("diffPct", -100);
						eventData.put("diffPctStr", "-100%");
					} else if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 23);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 12);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 22);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					}
				}
				// Scenario 1 compares against target + 1. Hitting it exactly is good with state
				// 23. Above it is good: state 19 up to 50% over, 20 beyond. Below it is bad: state
				// 12 when 50% or more under, otherwise 13.
				if(t1succScenario == 1){
					if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 23);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 12);
					} else if(diffPctFloat <= 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 20);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 19);
					}
				}
				// Scenario 2 marks equal as good with state 17, anything above as good (19, or 20
				// when over 50%) and anything below as bad (13, or 12 at 50% or more under). With
				// a target of 0, positive values are good with state 15 and negative values bad
				// with state 21.
				if(t1succScenario == 2){
					if(t1succVal == 0 && sumForEvaluation < 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if(t1succVal == 0 && sumForEvaluation > 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 17);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 12);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 13);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 20);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 19);
					}
				}
				// Scenario 3 compares against target - 1 and reverses the sense. Equal is good
				// with state 24. Below is good: state 15, or 14 at 50% or more under. Above is
				// bad: state 22, or 21 when over 50%.
				if(t1succScenario == 3){
					if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 24);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 14);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 22);
					}
				}
				// Scenario 4 uses scenario 3's mapping on the unshifted target and adds handling
				// for a target of 0: positive values are bad with state 21 and negative values
				// good with state 15. The log call records the inputs of each evaluation.
				if(t1succScenario == 4){
					AppUtils.logWithTag("e", "Q1 sum=" + sumForEvaluation + ", success=" + t1succVal + ", diffPctFloat=" + diffPctFloat);
					if(t1succVal == 0 && sumForEvaluation > 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if(t1succVal == 0 && sumForEvaluation < 0){
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if(sumForEvaluation == t1succVal) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 24);
					} else if(diffPctFloat <= -50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 14);
					} else if(diffPctFloat < 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_GOOD));
						eventData.put("state", 15);
					} else if (diffPctFloat > 50.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 21);
					} else if (diffPctFloat > 0.0) {
						eventData.put("color", iconSet.getColor(IconSet.COLOR_BAD));
						eventData.put("state", 22);
					} else {
						AppUtils.logMessage(context,"e", "ELSE?????????", null);
					}
				}
			}
			// hasNotes is put only when a note exists, so readers test containsKey rather than
			// reading a value.
			if(noteExists){
				eventData.put("hasNotes", true);
			}
		}

		return eventData;
	}

	/**
	 * Opens the action list for a tapped row name. viewIndexMap, filled by populateList, gives the
	 * row index that selects editedTracker, and dialogArgs is cleared so refreshTrackerView
	 * recomputes the previous status. An "active" tracker gets a plain delete and others get
	 * delete forever. onResult dispatches on the chosen label under the tag ctxLog.
	 */
	private void showContextMenu(View v) {
		int idx = viewIndexMap.get(v);
		if(idx < 0) {
			AppUtils.logWithTag("e", "idx < 0");
			return;
		} else {
			editedTracker = trackers.get(idx);
			dialogArgs = null;
			AppUtils.logWithTag("e", "getting mEditedMT from tag, name=" + editedTracker.getTitle());
		}

		if(editedTracker == null) return;
		editing = true;
		contextMenuDialog = new FlexibleDialog(appContext);
		contextMenuDialog.putArgument("title", editedTracker.getTitle());
		contextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
		contextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
		contextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");

		contextMenuDialog.addElement("listDialog", "ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.edit, colorCatalog.getIcon(IconSet.ICON_EDIT));
		contextMenuDialog.addSeparator("ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", (editedTracker.getStatus().equals("active") ?
				com.valtalio.goalist.R.string.delete : com.valtalio.goalist.R.string.delete_forever), colorCatalog.getIcon(IconSet.ICON_DELETE));
		contextMenuDialog.addSeparator("ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.history_cal, colorCatalog.getIcon(IconSet.ICON_HISTORY));
		contextMenuDialog.addSeparator("ctxLog");
		contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.history_list, colorCatalog.getIcon(IconSet.ICON_HISTORY));
		int recordType = editedTracker.readInt("type", -1);
		// Number and scale trackers also get the monitoring settings, plus the graph when
		// Main.graphsEnabled is set.
		if(recordType == 1 || recordType  == 2) {
			if(Main.graphsEnabled) {
				contextMenuDialog.addSeparator("ctxLog");
				contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.history_graph, colorCatalog.getIcon(IconSet.ICON_HISTORY_GRAPH));
			}
			contextMenuDialog.addSeparator("ctxLog");
			contextMenuDialog.addMenuItem("ctxLog", com.valtalio.goalist.R.string.evn_log_ctx_monitoring, AppUtils.getThemeResourceId(appContext, com.valtalio.goalist.R.attr.ic_recurrent));
		}
		contextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");

	}

	/**
	 * Runs the action chosen in the record list on the record at position actionType in
	 * editedRecords. The list's spinner index decides the action: 0 edit, 1 delete, 2 move.
	 * Tracker id, row index, type, day and day id come from the values openRecordDialog stored on
	 * the record dialog, still referenced as recordDialog2 after the list replaced it on screen. A
	 * missing tracker id or index stops the method.
	 */
	private void handleRecordAction(int actionType) {
		ensureEditedTracker();
		AppUtils.logError("onSumbit modifyExistingRecord");
		int action = actionDialog.getSelectedIndex("action");
		if(editedRecords != null){
			AppUtils.logError("onSumbit modifyExistingRecord mEditedDataRecords != null");
			int id = recordDialog2.getStoredInt("trackerId", -1);
			if(id == -1){
				AppUtils.logWithTag("e", "trackerId=" + String.valueOf(id));
				return;
			}
			editedTrackerId = id;
			int idx = recordDialog2.getStoredInt("trackerIdx", -1);
			if(idx == -1){
				AppUtils.logWithTag("e", "trackerIdx=" + String.valueOf(idx));
				return;
			}
			int type = recordDialog2.getStoredInt("type", -1);
			if(action  == 0) {
				AppUtils.logError("onSumbit modifyExistingRecord action = edit");
				String day = recordDialog2.getStoredString("day", null);
				// Edit builds a fresh record dialog and copies the stored values across, so
				// onPositive and refreshCell2 still find them. editedRecord is set so the builders
				// preload its value and note, and submit updates the record instead of adding one.
				destination = recordDialog2.getStoredInt("dayId", defaultDayId);
				recordDialog2 = new FlexibleDialog(appContext);
				recordDialog = recordDialog2;
				editedRecord = editedRecords.get(actionType);
				String recordDate = DateTimeUtils.formatDateTimeRelativeSeconds(appContext, editedRecord.getCreatedAt());
				String record = AppUtils.toStringDefault(editedRecord.getTotal());
				if(editedRecord.getTotal() > 0){
					record = "+" + record;
				}
				recordDialog2.putArgument("title", recordDate + "   " + record);

				recordDialog2.setStoredInt("trackerId", id);
				recordDialog2.setStoredInt("trackerIdx", idx);
				recordDialog2.setStoredInt("type", type);
				recordDialog2.setStoredInt("dayId", destination);
				recordDialog2.setStoredString("day", day);
				if(type == 1) {
					buildNumberRecordDialog();
				} else if (type == 2) {
					buildRatingRecordDialog(null, editedRecords, destination);
				}
				recordDialog2.show(getSupportFragmentManager(), "modifyRecord");
			} else if(action  == 1) {
				AppUtils.logError("onSumbit modifyExistingRecord action = delete");
				cardData.deleteManualTrackerDataRecord(editedRecords.get(actionType));
				refreshCell2();
				if(destination == defaultDayId) {
					refreshTrackerView();
				}
			} else if(action  == 2){
				AppUtils.logError("onSumbit modifyExistingRecord action = move");
				destination = recordDialog2.getStoredInt("dayId", defaultDayId);
				editedRecord = editedRecords.get(actionType);
				if(historyDialog != null && historyDialog.isAdded() && calendarGrid != null) {
					calendarGrid.setMarker(true, "DATE_PICK_MOVE_RECORD");
					AppUtils.showToastLong(appContext, com.valtalio.goalist.R.string.select_day);
				} else {
					calendarDialog = Main.createCalendarDialog(appContext, dialogHandler, mainHandler, getDisplayedDay(), "DATE_PICK_MOVE_RECORD");
				}
			}
			// After any of the actions on a number tracker, the widgets showing that tracker are
			// refreshed.
			if(type == 1)
				WidgetUpdater.updateLogWidgetsForLog(appContext, id);
		} else {
			AppUtils.logError("onSumbit modifyExistingRecord mEditedDataRecords == null");
		}
	}

	/**
	 * Copies the settings dialog's controls back into editedTracker and saves it. Choice 1 enables
	 * reminders, and choices 2 and 3 set the locked and repeatable flags. The "EX" interval falls
	 * back to 1 and the "NF" reminder count to 0 when their text is not an integer. The from and
	 * to times are stored as minutes since midnight. Finally Ops.resetLogsEarliestCalculated is
	 * called. It returns early when the tracker, the dialog or the checkbox states are missing.
	 */
	private void saveEditedTracking(){
		if(editedTracker == null || contextMenuDialog == null) {
			AppUtils.logWithTag("e", "Returning as mEditedMT=" + editedTracker + " and mContextMenuFD=" + contextMenuDialog);
			return;
		}

		HashMap<Integer, Boolean> choices = contextMenuDialog.getMultichoiceStates("multichoice");
		if(choices == null){
			AppUtils.logWithTag("e", "Returning as choices=null");
			return;
		}
		editedTracker.setActive(choices.get(1));
		editedTracker.setLocked(choices.get(2));
		editedTracker.setRepeatable(choices.get(3));
		// Choices 4 to 10 hold the week days
		StringBuilder weekDays = new StringBuilder("");
		int i = 4;
		for(int day=0;day<7;day++){
			if(choices.get(i++))
				weekDays.append(DateTimeUtils.getWeekDayAt(appContext, day));
		}

		editedTracker.setWeekDays(weekDays.toString());
		int repeetInterval = 1;
		try {
			repeetInterval = Integer.valueOf(contextMenuDialog.getTextValue("EX"));
		} catch(Exception e){
			AppUtils.logException("e", "Error", e);
		}
		editedTracker.setInterval(repeetInterval);
		editedTracker.setRepeatUnit(contextMenuDialog.getSelectedIndex("EXU"));

		int notifyFrequency = 0;
		try {
			notifyFrequency = Integer.valueOf(contextMenuDialog.getTextValue("NF"));
		} catch(Exception e){
			AppUtils.logException("e", "Error", e);
		}
		editedTracker.setReminders(notifyFrequency);

		Calendar start = contextMenuDialog.getDateTime("ALA");
		int hoursFrom = start.get(Calendar.HOUR_OF_DAY);
		int minutesFrom = start.get(Calendar.MINUTE);
		// Example: 07:30 gives 7 * 60 + 30 = 450. An end time of 00:00 is stored as 1440.
		int totalMin = hoursFrom * 60 + minutesFrom;
		editedTracker.setDurationHours(totalMin);

		Calendar end = contextMenuDialog.getDateTime("ALB");
		int hoursTo = end.get(Calendar.HOUR_OF_DAY);
		int minutesTo = end.get(Calendar.MINUTE);
		totalMin = hoursTo * 60 + minutesTo;
		// An end at midnight means the end of the day
		if(totalMin == 0) {
			totalMin = 24 * 60;
		}
		editedTracker.setMaxDuration(totalMin);

		cardData.updateManualTracker(editedTracker);
		Ops.resetLogsEarliestCalculated(appContext);
	}

	private int llBba;
	private int llNrSecond;
	private int limitCount;
	/**
	 * Holds the LD_SHOW_EMPTY_GROUPS setting: when true, group cells with no rows stay visible in
	 * populateList.
	 */
	private boolean isEditingRecord;
    /**
     * When true, no group cells are built and every row goes into group 0; the tracker query is
     * also told not to split by group.
     */
    private boolean allInOneGroup;
	private boolean showLogFields;
  // Cached reference to group names.
  private List<CodedValue> groups;
    private SparseIntArray groupIndexes;
	private boolean showArchived;
    private boolean checkOps;
	private boolean showPNotMonitored;
    private boolean showPlanAlarming;
    private boolean showFailed;
  /**
   * Tracker ids picked in selection mode, each mapped to 1. onCreate also reaches this array as
   * mSelIds for the button that returns the selection.
   */
  private SparseIntArray selectedIds = new SparseIntArray();
	private int filterStatus;
	private int filterType;
	private int filterPriority;
    private boolean showAlarmButton;
    private boolean showMultiChoice;
	private int filterCategory;
	private int filterLabel;
    private boolean showEditButton;
    private boolean showDeleteButton;
	private View currentDateView;
    private boolean dirty = false;
	private boolean checkAll;
    private Button actionButton;
    private String dateFrom;
    private String dateTo;
	/**
	 * Expanded flag per group code. onCreate aliases it as mCellsGS so that the flags survive
	 * recreation through the saved state.
	 */
	private SparseBooleanArray cellSelected = new SparseBooleanArray();
	private FlexibleDialog confirmDialog2;
    private FlexibleDialog defineGroupDialog;
	private boolean defaultExpanded = false;
	private FlexibleDialog ttsDialog;
	/**
	 * Set by handleIntent when a notification or widget hands over tracker ids; onResume reloads
	 * once and clears it.
	 */
	private boolean hasPendingEdit = false;

	/**
	 * Builds one calendar cell for a date from the month's records. getRecordsForDay filters the
	 * records to that day, and the status color is mapped to the grid's variant. The cell gets the
	 * day number, summary, difference and note marker, and then replaces the grid cell at row and
	 * column. Days outside the displayed month get only their number, the other-month color and no
	 * click listener.
	 */
	private void populateDayCell(CalendarGrid cal, LinearLayout table, String date, int mode, List<TimedRecord> monthData,
								 int row, int col) {
		Map<String, Object> dayData = getRecordsForDay(editedTracker, monthData, date);
		int color = (int) dayData.get("color");
		boolean inMonth = cal.isInMonth(date);
		// Map the day's color to the variant used inside the calendar grid
		if (!inMonth) {
			color = colorCatalog.getColor(IconSet.COLOR_OTHER_MONTH);
		} else if (color == colorCatalog.getColor(IconSet.COLOR_NEUTRAL)) {
			// Neutral days use the theme's dialog background resource, so an empty day blends into
			// the dialog.
			color = com.valtalio.goalist.AppUtils.getThemeResourceId(
					appContext, R.attr.dialog_bg);
		} else if (color == colorCatalog.getColor(IconSet.COLOR_GOOD)) {
			color = colorCatalog.getColor(IconSet.COLOR_MARKED_CELL);
		} else if (color == colorCatalog.getColor(IconSet.COLOR_BAD)) {
			color = colorCatalog.getColor(IconSet.COLOR_HIGHLIGHTED_CELL);
		}

		View.OnClickListener action = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (cal.isMarked()) {
						onResult(cal.getMarkerValue(), null, date);
						cal.setMarker(false, null);
						return;
					}
					// Looks up the day id for the tapped date, creating it when needed, and keeps
					// it as destination for the submit handler.
					destination = cardData.getOrAddManualTrackingDay(date);
					int i = -1;
					for (int x = 0; x < trackers.size(); x++) {
						if (trackers.get(x).getIndex() == editedTracker.getIndex()) {
							i = x;
							break;
						}
					}
					openRecordDialog(i, destination, null, date);

				} catch (Exception ex) {
					com.valtalio.goalist.AppUtils.logMessage(appContext, "e", "onClick:", ex);
				}
			}
		};
		LinearLayout cell = (LinearLayout) com.valtalio.goalist.AppUtils.inflateLayout(
				appContext, table, R.layout.grid_log_history_cell);
		if (cell == null) {
			return;
		}
		LinearLayout colorBox = (LinearLayout) cell.findViewById(R.id.color);
		TextView dateText = (TextView) cell.findViewById(R.id.date);
		if (dateText != null) {
			int[] parts = DateTimeUtils.parseDateParts(date);
			if (parts != null && parts.length == 3) {
				dateText.setText("" + parts[2]);
			}
		}

		if (inMonth) {
			LinearLayout feedback = (LinearLayout) cell.findViewById(R.id.feedback);
			TextView summary = (TextView) cell.findViewById(R.id.text);
			TextView notes = (TextView) cell.findViewById(R.id.notes);
			TextView diffView = (TextView) cell.findViewById(R.id.subtext);
			// The difference line appears for number and scale trackers. It shows the percent, the
			// absolute difference when the shifted target is 0, and a blank when the difference is
			// 0. Example: target 0 with sum 3 shows "+3" for numbers or "+3.0" for scale.
			if (diffView != null && (com.valtalio.goalist.AppUtils.containsInt(
					new int[]{1, 2}, mode))) {
				if (dayData.containsKey("diffPctStr")) {
					int t1succVal = (int) dayData.get("t1succVal");
					float diff = Float.valueOf(dayData.get("diff").toString());
					String useDiffStr =
							(t1succVal == 0 && diff != 0.0F) ? "diffStr" : "diffPctStr";
					if (diff == 0.0F) {
						diffView.setText(" ");
					} else {
						diffView.setText(dayData.get(useDiffStr).toString());
					}
				} else {
					diffView.setText(" ");
				}
			}

			// Notes are only marked with "...", not shown, in the small cell.
			if (notes != null && dayData.containsKey("hasNotes")) {
				notes.setText("...");
			}
			if (summary != null) {
				CharSequence text = dayData.get("msg").toString();
				summary.setText(text);
			}

			if (feedback != null) {
				feedback.setOnClickListener(action);
			}
		}

		if (colorBox != null) {
			// IconSet colors and the theme attribute result are both used as background resource
			// ids, as in the list rows.
			colorBox.setBackgroundResource(color);
		}

		cal.replaceCell(row, col, cell);
	}

	/**
	 * Fills every cell of the displayed month from a single query over the month's range, then
	 * renders the month summary into the web view. It covers grid rows 2 to 7 and columns 1 to 7,
	 * and the grid's getDateAt supplies each cell's date. The mode is the tracker type, which
	 * decides the difference line and the summary layout.
	 */
	private void populateCalendar(CalendarGrid cal, LinearLayout table, WebView summaryView,
								  String date, int mode) {
		com.valtalio.goalist.AppUtils.logDebug("populateCells date=" + date);
		List<TimedRecord> monthData = this.cardData.getTrackerDays(
				cal.getMonthStart(), cal.getMonthEnd(), this.editedTracker.getIndex());

		for (int i = 2; i <= 7; ++i) {
			for (int col = 1; col <= 7; ++col) {
				String day = cal.getDateAt(i, col);
				this.populateDayCell(cal, table, day, mode, monthData, i, col);
			}
		}

		if (summaryView != null) {
			// Summary day count: today's day number when the displayed month contains today,
			// otherwise the month's length, so later days are not counted as empty. Example: on
			// the 12th of the current month the summary counts 12 days.
			int today = cal.isTodayInMonth() ? DateTimeUtils.getTodayDay(this.appContext) : cal.getDaysInMonth();

			String html = this.buildStatsHtml(mode, monthData, today);
			com.valtalio.goalist.AppUtils.loadHtmlInWebView(summaryView, html);
		}
	}

	/**
	 * Copies the list preferences into the fields that filter and sort the tracker query in
	 * reloadTrackers and hide rows in buildTrackerItem. When LD_LL_BBA is 2, the second limit is
	 * made equal to the first. It ends by clearing autoRefreshEnabled, so later reloadTrackers
	 * calls skip reloading preferences unless a caller runs loadConfig itself, as onResume and the
	 * show-all button do.
	 */
	private void loadConfig() {
		isEditingRecord = Conf.getBoolean(appContext, PrefKey.LD_SHOW_EMPTY_GROUPS.name());
		allInOneGroup = Conf.getBoolean(appContext, PrefKey.LD_ALL_1_GROUP.name());
		llBba = Conf.getInt2(appContext, PrefKey.LD_LL_BBA.name());
		limitCount = Conf.getInt2(appContext, PrefKey.LD_LL_NR1.name());
		llNrSecond = Conf.getInt2(appContext, PrefKey.LD_LL_NR2.name());
		if (llBba == 2) {
			llNrSecond = limitCount;
		}

		filterStatus = Conf.getInt2(appContext, PrefKey.LD_IMP_BBA.name());
		filterType = Conf.getInt2(appContext, PrefKey.LD_IMP_FROM.name());
		filterPriority = Conf.getInt2(appContext, PrefKey.LD_IMP_TO.name());
		showLogFields = Conf.getBoolean(appContext, PrefKey.LD_SHOW_NOT_ARCHIVED.name());
		isVisible = Conf.getBoolean(appContext, PrefKey.LD_SHOW_ARCHIVED.name());
		checkAll = Conf.getBoolean(appContext, PrefKey.LD_SHOW_G_MONITORED.name());
		showArchived = Conf.getBoolean(appContext, PrefKey.LD_SHOW_G_NOT_MONITORED
				.name());
		checkOps = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_MONITORED.name());
		showPNotMonitored = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_NOT_MONITORED
				.name());
		showDeleteButton = Conf.getBoolean(appContext, PrefKey.LD_SHOW_UNKNOWN.name());
		showEditButton = Conf.getBoolean(appContext, PrefKey.LD_SHOW_PASSED.name());
		showFailed = Conf.getBoolean(appContext, PrefKey.LD_SHOW_FAILED.name());
		showAlarmButton = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_PASSED.name());
		showMultiChoice = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_FAILED.name());
		showPlanAlarming = Conf.getBoolean(appContext, PrefKey.LD_SHOW_P_ALARMING.name());
		dateFilter = Conf.getString2(appContext, PrefKey.LD_DEF_DAY.name());
		// Holds the day-warning setting. checkDateAndUpdate and onResume read it to flag a
		// displayed day other than today.
		dataChanged = Conf.getBoolean(appContext, PrefKey.LD_SHOW_DAY_WARNING.name());
		filterCategory = Conf.getInt2(appContext, PrefKey.LD_SORT.name());
		filterLabel = Conf.getInt2(appContext, PrefKey.LD_SORT_TYPE.name());
		autoRefreshEnabled = false;
	}

	/**
	 * Adds the yes/no success choice to a dialog under the tag t0succVal, preselecting the stored
	 * value when it is 0 or more. Both the standalone detail dialog and the edit dialog use it;
	 * onPositive or processPass read it back as a spinner index.
	 */
	private void setupType0Dialog(FlexibleDialog dialog) {
		dialog.addField("separator", "sep0m");
		dialog.setH3(getString(R.string.mtc_tracker_details_dialog_type0_msg));
		dialog.addField("multiLineSpinner", "t0succVal");
		dialog.setList(com.valtalio.goalist.AppUtils.getStringArray2(
				appContext, R.array.mt_type0_detail_values));
		int current = this.editedTracker.readInt("t0succVal", -1);
		if (current > -1) {
			dialog.setInitialIntValue(current);
		}
	}

	/**
	 * Adds the combined scenario-spinner-and-number element "detail". The stored t1succSpec
	 * preselects the spinner and t1succVal the number, each only when it is not negative.
	 * saveSuccessSpec later splits the element's value back into these two fields.
	 */
	private void setupType1Dialog(FlexibleDialog dialog, int msgRes) {
		dialog.addField("separator", "sep1m");
		dialog.setH3(getString(msgRes));
		dialog.addField("inputSN", "detail");
		dialog.setElementArgument(
				"inputSNList",
				com.valtalio.goalist.AppUtils.getStringArray2(
						appContext, R.array.mt_type1_detail_spinner));
		int unitPos = this.editedTracker.readInt("t1succSpec", -1);
		int unit = this.editedTracker.readInt("t1succVal", -1);
		if (unitPos > -1) {
			dialog.setElementArgument("inputSN_SInitialValue", unitPos);
		}
		if (unit > -1) {
			dialog.setElementArgument("inputSN_NInitialValue", unit);
		}
	}

	/**
	 * Shows contentLayout while footerLayout is visible and hides it otherwise. createDateHeader
	 * makes footerLayout visible.
	 */
	private void toggleHistoryVisibility() {
		int right = footerLayout.getVisibility();
		contentLayout.setVisibility(right == View.VISIBLE ?
				View.VISIBLE : View.GONE);
	}

	/**
	 * Builds the options dialog for the history list: from and to date buttons, a last-N-days
	 * number, the timestamp mode spinner and two display checkboxes. The date buttons open
	 * calendar dialogs tagged DATE_FROM and DATE_TO, and onResult writes each picked date into
	 * dateFrom or dateTo and the button text. The confirm button saves the settings and rebuilds
	 * the list.
	 */
	private void showHistoryDialog(String dateFrom0, String dateTo0) {
		final FlexibleDialog dialog = new FlexibleDialog(this.appContext);
		dialog.setOption("__FD_show_check_all", "__FD_false");
		dialog.setOption("__FD_full_width", "__FD_true");
		LinearLayout dd = (LinearLayout) com.valtalio.goalist.AppUtils.inflateLayout(
				appContext, null, R.layout.buttons_date_from_to);
		this.dateFrom = dateFrom0;
		this.dateTo = dateTo0;
		this.actionButton = (Button) dd.findViewById(R.id.from_date);
		this.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlexibleDialog.newCalendarDialog(appContext, dialogHandler, mainHandler,
						dateFrom, ActionType.DATE_FROM.name());
			}
		});
		this.actionButton.setText(DateTimeUtils.formatDateString(appContext, this.dateFrom));
		this.saveButton = (Button) dd.findViewById(R.id.to_date);
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FlexibleDialog.newCalendarDialog(appContext, dialogHandler, mainHandler,
						dateTo, ActionType.DATE_TO.name());
			}
		});
		this.saveButton.setText(DateTimeUtils.formatDateString(appContext, this.dateTo));
		dialog.addField("view", "dates");
		dialog.setCustomView(dd);
		dialog.addField("numberInput", "days");
		dialog.setInitialIntValue(Conf.getInt2(appContext, PrefKey.LOG_HIST_LIST_DAYS.name()));
		dialog.setTextValue(getString(R.string.show_last_x_days));
		dialog.addField("multiLineSpinner", "timestampType");
		dialog.setList(com.valtalio.goalist.AppUtils.getStringArray2(appContext, R.array.mt_hist_time));
		dialog.setInitialIntValue(this.getLogTimestampType());
		dialog.setViewId(111);
		dialog.addField("multichoiceDialog", "mc");
		dialog.setContext(appContext);
		dialog.addChoice("mc", getString(R.string.log_divide_by_day), 1,
				Conf.getBoolean(appContext, PrefKey.LOG_DIVIDE_BY_DAY.name()));
		dialog.addChoice("mc", getString(R.string.short_timestamp), 2,
				Conf.getBoolean(appContext, PrefKey.LOG_SHORT_TIMESTAMP.name()));
		dialog.setRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null) {
					saveTimestampType(dialog.getSelectedIndex(
							"timestampType"));
					FlexibleDialog.dismissDialog(dialog);
				}
				HashMap<Integer, Boolean> values = dialog.getMultichoiceStates(
						"mc");
				// Checkbox ids 1 and 2 match the ids given to addChoice above; they are read only
				// when the state map holds more than one entry.
				if (values != null && values.size() > 1) {
					Conf.putBoolean(
							appContext,
							PrefKey.LOG_DIVIDE_BY_DAY.name(),
							(values.get(1)).booleanValue());
					Conf.putBoolean(
							appContext,
							PrefKey.LOG_SHORT_TIMESTAMP.name(),
							(values.get(2)).booleanValue());
				}
				try {
					String s = dialog.getTextValue("days");
					// A blank field becomes -1 for the comparison, but the raw text is what gets
					// saved. A changed count clears both dates, so showHistoryList derives them
					// again from the new count.
					int days = !com.valtalio.goalist.AppUtils.isBlank(s) ? Integer.valueOf(
							s)
							: -1;
					if (days != Conf.getInt2(appContext,
							PrefKey.LOG_HIST_LIST_DAYS.name())) {
						Conf.putString2(appContext,
								PrefKey.LOG_HIST_LIST_DAYS.name(), s);
						dateFrom = null;
						dateTo = null;
					}
				} catch (Exception ex) {
					com.valtalio.goalist.AppUtils.logError("e", "Error", ex);
				}
				// Closes the list that opened this dialog before the list is rebuilt with the
				// current dates and settings.
				FlexibleDialog.dismissDialog(confirmDialog3);
				showHistoryList(dateFrom, dateTo);
			}
		});

		dialog.show(getSupportFragmentManager(), "historyConf");
	}

    private FlexibleDialog dayRecordsDialog;
    private FlexibleDialog optionsDialog;
    public Context localContext;
    public LinearLayout emptyStateLayout;
    private TextView dateLabel;
    public Intent currentIntent;
    private boolean showHistory;
    private boolean showCheckAll;
    private int listOffset;
    private LinearLayout dialogLayout;
    private Bundle intentExtras;
    private String savedText;
    /**
     * Tracker id list handed over by a notification or widget in the DATA_STR extra. While it is
     * non-blank it is passed first to the tracker query, groups open expanded and the bottom bar
     * offers show-all.
     */
    private String cachedText=null;
    /**
     * When true, onStop finishes the activity. handleIntent sets it for notification and widget
     * launches, and opening settings clears it.
     */
    private boolean finishOnStop=false;

    /**
     * Shows the reminder settings for editedTracker after two module checks. If the module's
     * version is met but the module is not available, a dialog offers to open the modules screen;
     * if the version is not met, a learn-more screen opens. Otherwise the dialog holds an on/off
     * button, a last-logged line, repeat interval and unit, notification options with week days, a
     * time window, a reminder count and a sound. Its negative button saves everything through
     * saveEditedTracking.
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
                saveEditedTracking();
                FlexibleDialog.hideDialogWhenReady(contextMenuDialog);
            }
        });

        contextMenuDialog.addItem("button", "onoff");
        contextMenuDialog.putString("purpose", "onoff");

        // Both values are captured once, when the dialog is built. A completed value of 1 gives
        // the "on" label with state 2; any other value gives "off" with state 1. The update
        // runnable keeps reusing these even after the on/off button toggles the tracker.
        final int labelId = editedTracker.getCompleted() == 1 ? R.string.on : R.string.off;
        final int newState = editedTracker.getCompleted()==1?2:1;
        contextMenuDialog.setOnStartRunnable(new Runnable() {
            @Override
            public void run() {
                contextMenuDialog.setButtonStyleRes("onoff", labelId, newState);
            }
        });

        contextMenuDialog.setTextValue(AppUtils.getStringOrDefault(appContext,labelId,"onoff"));
        contextMenuDialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles completed between 0 and 1 on the in-memory tracker and restyles the
                // button. The value is saved with the rest when saveEditedTracking runs.
                if(editedTracker!=null && contextMenuDialog!=null) {
                    if (editedTracker.getCompleted() == 0) {
                        editedTracker.setCompleted(1);
                        contextMenuDialog.setButtonStyleRes("onoff", R.string.on, 2);
                    } else {
                        editedTracker.setCompleted(0);
                        contextMenuDialog.setButtonStyleRes("onoff", R.string.off, 1);
                    }
                    Ops.resetLogsEarliestCalculated(appContext);
                }
            }
        });
        long now=System.currentTimeMillis();
        Ops.RecordQueue recordQueue = Ops.recordQueue;
        // The time comes from this tracker's record queue entry. A value above 1000000 is shown as
        // time elapsed since then. Otherwise a completed tracker shows its interval as not logged,
        // and any other tracker gets an empty line.
        long toRemind=recordQueue.getNextRecordTime(recordQueue.indexOfRecord(editedTracker.getIndex()));
        String loggedText="";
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
        contextMenuDialog.beginElement();
        contextMenuDialog.setType("text");
        contextMenuDialog.setTextValue(loggedText);

        contextMenuDialog.beginElement();
        contextMenuDialog.setType("text");
        contextMenuDialog.setTextValue(getString(R.string.evn_log_opt_start));
        contextMenuDialog.beginElement();

        contextMenuDialog.setTag("everyGroup");
        contextMenuDialog.setType("group");
        contextMenuDialog.putString("orientation", "horizontal");
        contextMenuDialog.addItem("numberInput", "EX");
        contextMenuDialog.setDialogId(100);
        contextMenuDialog.endGroup("everyGroup");
        contextMenuDialog.setInitialLongValue(editedTracker.getInterval(localContext, false));
        contextMenuDialog.beginElement();

        contextMenuDialog.endGroup("everyGroup");
        contextMenuDialog.setTag("EXU");
        contextMenuDialog.setType("multiLineSpinner");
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
        contextMenuDialog.addSpacerView("multichoice", 24);
        contextMenuDialog.addHeader("multichoice"
                , getString(R.string.sett_cat_notifications)
                , null, null, null, cardAdapter);
        contextMenuDialog.addChoice("multichoice", getString(R.string.ctx_enable_remind), 1, editedTracker.isActive(localContext, false));
        contextMenuDialog.addDivider("multichoice");
        contextMenuDialog.addChoice("multichoice", getString(R.string.evn_opt_always_sep), 2, editedTracker.isLocked(localContext, false));
        contextMenuDialog.addDivider("multichoice");
        contextMenuDialog.addChoice("multichoice", getString(R.string.env_opt_alarm_during), 3, editedTracker.isRepeatable(localContext, false));

        // Week day checkboxes take ids counting up from 4, in the order getWeekDayOrder returns
        // for the locale.
        int[] order = DateTimeUtils.getWeekDayOrder(appContext);
        int n = 4;
        String weekDayStr;
        for (int i : order) {
            weekDayStr = DateTimeUtils.getWeekdayName(i, false);
            contextMenuDialog.addCheckboxItem("multichoice", weekDayStr, n++, editedTracker.hasWeekDay(i), true);
        }

        // The from/to row puts the ALA and ALB time pickers, with their labels, in one horizontal
        // group. saveEditedTracking reads them back as minutes since midnight.
        contextMenuDialog.beginElement();
        contextMenuDialog.setTag("fromToGroup");
        contextMenuDialog.setType("group");
        contextMenuDialog.putString("orientation", "horizontal");

        contextMenuDialog.addItem("MULTICHOICE_SUB_IMG", "sub");
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.addItem("text","text");
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.setTextValue("  "+getString(R.string.env_opt_from_hour)+" ");
        contextMenuDialog.addItem("time", "ALA");
        contextMenuDialog.setSelection(editedTracker.getDurationHours(localContext, false));
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.addItem("text","text");
        contextMenuDialog.endGroup("fromToGroup");
        contextMenuDialog.setTextValue(" "+getString(R.string.env_opt_to_hour)+" ");
        contextMenuDialog.addItem("time", "ALB");
        contextMenuDialog.setSelection(editedTracker.getMaxDuration(localContext, false));
        contextMenuDialog.endGroup("fromToGroup");

        contextMenuDialog.addItem("numberInput", "NF");
        contextMenuDialog.setDialogId(102);
        contextMenuDialog.setTextValue(getString(R.string.env_opt_nagger));
        contextMenuDialog.setHintText(getString(R.string.off));
        // The reminder count is preset only when it is positive; otherwise the field stays empty
        // with the "off" hint.
        if(editedTracker.getReminders(localContext, false)>0){
            contextMenuDialog.setSelection(editedTracker.getReminders(localContext, false));
        }

        contextMenuDialog.addItem("SOUND", "sound");
        contextMenuDialog.setInitialValue(editedTracker.getScript(localContext, false,false));
        contextMenuDialog.show(getSupportFragmentManager(), "everyn");
    }

    /**
     * Sets the list filters to show everything. All status categories are visible, every tracker
     * is in one group, the filters and limits are cleared, today is the default day and the day
     * warning is on. handleIntent calls it when a notification or widget hands over tracker ids,
     * so the saved filters do not hide those trackers. The show-all button and onResume bring the
     * saved preferences back through loadConfig.
     */
    private void resetDefaults(){
        isEditingRecord = false;
        allInOneGroup = true;
        filterStatus = 0;
        filterType = -1;
        filterPriority = -1;
        llBba = 0;
        showLogFields = true;

        filterCategory = 20;
        // The sort type follows the sort: a sort of 10 would pair with 11; with the 20 set just
        // above, the sort type is 22.
        filterLabel = filterCategory==10?11:22;
        dateFilter = PrefKey.TODAY.name();
        checkOps = true;
        checkAll = true;
        showPNotMonitored = true;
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

    /**
     * Fills a row's sub-line with the time since the tracker's deadline field, which onPositive
     * sets to the last logged time. A deadline of Long.MAX_VALUE, or at most 1000000, shows "never
     * logged". When the module is available and the tracker is completed, a logged tracker gets a
     * second line with its logging interval.
     */
    private void setLastLoggedText(TextView lastLoggedTv, TaskObject mt){
        long now=System.currentTimeMillis();
        long last=mt.getDeadline();
        String daysAgoText = getString(R.string.evn_last_logged_ago
                ,DateTimeUtils.formatDurationFlags(appContext, now - last
                        ,true,true,true,true,false,true,true,false,true,true,null,false));
        if (Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300) && mt.isCompleted()) {
            String showDuration = mt.formatDuration(appContext, false,false);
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
     * Does nothing when the record calendar is not open. The day cell is repainted only when the
     * date is on the grid and the day's data is present. The web view is then emptied.
     */
    private void refreshRecord(int label, String date, int trackerValue, int b) {
        if (calendarGrid ==null) return;

        // label is used as the day id and trackerValue as the tracker id for the query. b is
        // passed to populateDayCell as the tracker type that picks the cell's difference line.
        List<TimedRecord> data= cardData.getManualTrackerDataForDay(label, trackerValue);
        int[] position=calendarGrid.getCellPosition(date);

        if (date != null && data!=null && position!=null) {
            AppUtils.logError("i","modifyRecord: day="+date+", data="+data
                    +", trackerId="+trackerValue+", mEditedMT.id="+editedTracker.getIndex(),null);
            // getCellPosition gives the row and column of the date in the grid, so only that one
            // cell is rebuilt and replaced.
            populateDayCell(calendarGrid, dialogLayout, date,b, data,position[0],position[1]);
            if(webView !=null) {
                AppUtils.loadHtmlInWebView(webView,"");
            }
        }else {
            AppUtils.logError("e","modifyRecord: day="+date+", data="+data,null);
        }
    }

    /**
     * Asks for confirmation with the group name as title. The remove button comes back to onResult
     * under the tag deleteGroup, and that branch deletes editedGroup, not cv.
     */
    public void showDeleteGroupDialog(CodedValue cv){
        DialogFactory.createDialog(appContext, cv.getValue()
                , getString(R.string.sure_to_remove_it)
                , getString(android.R.string.cancel),getString(R.string.remove)
                , "deleteGroup"
        );
    }

    /**
     * Runs on the UI thread through mainHandler. When the day warning is on and the displayed day
     * is not today, it shows the under-date area with the not-today text; otherwise it hides that
     * area.
     */
    public void checkDateAndUpdate(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(dataChanged && !getDisplayedDay().equals(Ops.getTodayKey(appContext))) {
                    if(emptyStateLayout !=null) {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                    }
                    dateLabel2.setText(R.string.date_not_today);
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
     * Reopens the definition dialog for editedTracker in its current group. editedTrackerId2
     * decides whether the title is "new log" or the tracker's name. originalTracker is cleared so
     * that ensureEditedTracker takes a fresh snapshot before the next submit.
     */
    public void reloadTracker(){
        int index=0;
        if(editedTracker!=null) {
            index=editedTracker.getSortIndex();
            editedTrackerId2 =editedTracker.getIndex();
        }else {
            editedTrackerId2=-1;
        }
        originalTracker=null;
        showManualTrackerDialog(null,index);
    }

    /**
     * Reopens the group dialog for editedGroup without an error message.
     */
    public void resetSelection(){
        showGroupDialog(null);
    }

    /**
     * Resolves the day the list shows. A day id handed over in the intent wins unless the user has
     * changed the date. Otherwise the dateFilter policy applies, and a saved date that equals
     * today is cleared along the way. Reading the SAME_AS_DAY_PLAN date also copies it into this
     * card's saved date.
     */
    public String getDisplayedDay() {
        // A day passed in the intent wins unless the date was changed
        int intentDayIndex=0;
        // A MtcDayListId of 0, or none at all, means no day was handed over.
        if(intentExtras!=null && !dateChanged) intentDayIndex=intentExtras.getInt("MtcDayListId", 0);
        if (intentDayIndex>0) {
            String intendedDate = cardData.getManualTrackingDay(intentDayIndex);
            if (intendedDate != null) {
                return intendedDate;
            }
        }

        String todayK = DateTimeUtils.getTodayKey(localContext);
        AppUtils.logInfo("mDefDay="+dateFilter);

        if (!dateChanged && dateFilter.equals(PrefKey.TODAY.name())) {
            clearSavedDate();
        }
        // Persisted last selected date
        else if (dateChanged || dateFilter.equals(PrefKey.LAST_SELECTED.name())) {
            todayK = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("MTC_dateToDisplay", null);
            if (todayK != null && todayK.equals(DateTimeUtils.getTodayKey(localContext))) {
                clearSavedDate();
            }
        }
        // Same as day plan; copied into this card's saved date
        else if (dateFilter.equals(PrefKey.SAME_AS_DAY_PLAN.name())) {
            todayK = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getString("dateToDisplay", null);
            AppUtils.savePrefString(appContext,"MTC_dateToDisplay", todayK,false);
        }

        // Fallback: if todayK ended up null, use today
        if (todayK == null) {
            todayK = DateTimeUtils.getTodayKey(localContext);
            clearSavedDate();
        }
        return todayK;
    }

    /**
     * Calendar form of the displayed day; the arrow buttons use it to step one day back or
     * forward.
     */
    public Calendar getDisplayedCalendar(){
        return DateTimeUtils.parseDate(getDisplayedDay());
    }

    /**
     * Filters the month's records to those whose label equals day, then evaluates them with
     * buildCardData. Labels are matched as strings, so they must be in the same form as the grid's
     * date strings. A day without records keeps the neutral defaults.
     */
    public Map<String, Object> getRecordsForDay(TaskObject tv, List<TimedRecord> monthRecords, String day){
        List<TimedRecord> dayRecords=new ArrayList<>();
        for(TimedRecord r:monthRecords){
            if(!r.getLabel().equals(day)) continue;
            dayRecords.add(r);
        }
        return buildCardData(appContext, tv, dayRecords, true, getDisplayedDay());
    }

    /**
     * Keeps the intent and its extras for later day lookups, reopens the database if needed, and
     * handles launches from reminder notifications or the log widget. The layout label is not
     * read.
     */
    public void handleIntent(Intent intent, String layoutLabel){
        if(intent==null){
            AppUtils.logWithTag("e","intent==null");
            return;
        }

        currentIntent =intent;
        this.intentAction = intent.getAction();
        if(intentAction==null) intentAction="null";

        Bundle extras = intent.getExtras();
        intentExtras = extras;
        AppUtils.logMessage(null,"e","handleIntent: action="+intentAction+", extras="+extras,null);
        if(cardData==null || !cardData.isDatabaseOpen()) {
            cardData = GoalistDatabase.getInstance(localContext);
        }

        // For these launches, a non-blank DATA_STR list makes the card show today with the
        // permissive defaults, open groups expanded, request a reload on resume and finish when
        // stopped.
        if(extras!=null &&
                (intentAction.startsWith("NOTIF_EVERYN_LOG_SINGLE")
                || intentAction.startsWith("NOTIF_EVERYN_LOG_MULTI")
                || intentAction.startsWith("com.valtalio.goalist.widgets.WidgetCommon.LOG_TAPPED"))){
            cachedText =extras.getString(ActionType.DATA_STR.name());
            AppUtils.logMessage(null,"e","handleIntent: mLogIdsToDisplay="+ cachedText,null);
            if(!AppUtils.isBlank(cachedText)) {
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

    /**
     * Opens a full-width calendar at the displayed day. The picked date comes back to onResult
     * under the tag dateChange.
     */
    public void showDatePickerDialog(){
        calendarDialog=new FlexibleDialog(appContext);
        calendarDialog.putArgument("__FD_leftButton","__FD_hide");
        calendarDialog.putArgument("__FD_rightButton","__FD_hide");
        calendarDialog.putArgument("__FD_full_width","__FD_true");
        calendarDialog.setContext(appContext);
        calendarDialog.setDialogHandler(dialogHandler);
        calendarDialog.setCallbackHandler(mainHandler);
        calendarDialog.putArgument("__FD_container_no_padding", "__FD_true");
        calendarDialog.addItem("calendar","dateChange");
        calendarDialog.setInitialValue(getDisplayedDay());
        calendarDialog.show(getSupportFragmentManager(), "dateChange");
    }

    /**
     * Replaces the day's record dialog with a list of the given records and an action spinner.
     * Each row shows the relative time, signed value and note. Tapping row N dismisses the list
     * and runs handleRecordAction(N) with the spinner's current choice. editedRecords is shared
     * with handleRecordAction, which looks records up by that same position.
     */
    public void showRecordListDialog(List<TimedRecord> records, int trackerId, int valToSave){
        dayRecordsDialog.dismiss();
        actionDialog=new FlexibleDialog(appContext);
        actionDialog.putArgument("__FD_leftButton","__FD_hide");
        actionDialog.putArgument("__FD_rightButton","__FD_hide");
        this.editedRecords = records;
        actionDialog.setStoredInt("trackerId",trackerId);
        actionDialog.setStoredInt("dayId",valToSave);
        actionDialog.beginElement();
        actionDialog.setTag("action");
        actionDialog.setType("multiLineSpinner");
        actionDialog.setList(AppUtils.getStringArray2(appContext,R.array.mt_edit_record_actions));
        actionDialog.addItem("listDialog","records");
        int pos=0;

        for (TimedRecord r : records) {
            if(pos>0){
                actionDialog.addDivider("records");
            }
            String dateTime=DateTimeUtils.formatDateTimeRelativeSeconds(appContext, r.getCreatedAt());
            int trackerValue=r.getTotal();
            String note="";
            String val=""+trackerValue;
            if(r.getNote()!=null)note=r.getNote();
            if(r.getTotal() > 0){
                // Positive values get a leading "+": 3 shows as "+3", while -2 and 0 stay as they
                // are.
                val="+"+AppUtils.toStringDefault(val);
            }
            String text = dateTime+"   "+val+" "+note;
            final int position = pos;
            actionDialog.setItemListener("records", text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionDialog.dismiss();
                    handleRecordAction(position);
                }
            });
            actionDialog.addButton("records",text);
            pos++;
        }
        actionDialog.show(getSupportFragmentManager(),"modifyExistingRecord");
    }

  public TextView dateLabel2;
  private int selectedDayId;
  private CodedValue editedGroup = null;
  private CodedValue originalGroup = null;
  private int trackerInUseId;
  private SparseArray<LinearLayout> expanderLayouts = new SparseArray<>();
  private SparseArray<TextView> nameViews;
  private SparseArray<TextView> detailViews;
  private SparseArray<TextView> statusViews;
  private boolean showEmptyGroups;
  private LinearLayout cellContainer;
  private SparseArray<View> containerViews;
  // Arguments for the record dialog
  private Map<String, Object> dialogArgs;
  /**
   * Rows per group code in the current run, counted on the UI thread as rows are placed. The final
   * pass reads it for the expander summaries and the empty-group check.
   */
  private SparseIntArray groupCounts;
    /**
     * Rows per status color, keyed by IconSet color value. buildTrackerItem and refreshTrackerView
     * update it, and the three counters read it; a color never seen counts as 0.
     */
    private SparseIntArray colorCounts;
  private boolean diffFromFirst = false;
  private boolean showDiffs = false;
    private TextView dateView;
  /**
   * 10 for normal taps and 20 for selection mode; onCreate copies it from the MODE extra.
   */
  private int clickMode = 10;
  private FlexibleDialog infoDialog;
  private FlexibleDialog groupDialog;
  private Button positiveButton;
  private Button negativeButton;

  /**
   * Rebuilds the list on a new thread, synchronized on the class, so the background work of two
   * runs does not overlap. Each run raises the static generation counter and stops as soon as a
   * newer run has started; UI posts check it again before adding rows. The run removes the old
   * cells, adds the no-group cell and the group cells, builds and posts a row per tracker, then
   * posts the counters and the new-log and new-group buttons.
   */
  public void populateList(final String caller) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (ManualTrackingCard.class) {
        final int generation = activeCardCount + 1;
        activeCardCount = generation;
        colorCounts = new SparseIntArray();
        AppUtils.logError("MT populateList() START by " + caller + " 1g=" + allInOneGroup);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // Keeps the first three children of the container and removes everything after them.
            if (cellContainer != null && cellContainer.getChildCount() > 3) {
              cellContainer.removeViews(3, cellContainer.getChildCount() - 3);
            }
            groupCounts = new SparseIntArray();
          }
        });
        // Registers the group 0 cell. It holds trackers without a group and, in one-group mode,
        // every tracker.
        readGroupName();
        if (!allInOneGroup && groups != null) {
          int cellIndex = 3;
          for (CodedValue group : groups) {
            if (generation != activeCardCount) {
              return;
            }
            addTrackerCell(group, cellIndex);
            cellIndex++;
          }
        }
        containerViews = new SparseArray<>();
        viewIndexMap = new HashMap<>();
        nameViews = new SparseArray<>();
        detailViews = new SparseArray<>();
        statusViews = new SparseArray<>();
        int size = trackers.size();
        // Groups open expanded while a handed-over id list is shown.
        setFilterActive(!AppUtils.isBlank(cachedText));
        for (int i = 0; i < size; i++) {
          if (generation != activeCardCount) {
            return;
          }
          final TaskObject tracker = trackers.get(i);
          Map<String, View> views = buildTrackerItem(tracker);
          if (views != null) {
            final LinearLayout container = (LinearLayout) views.get("container");
            // The container, name and value views all map to the row index, so a click handler
            // finds the tracker from whichever view was tapped.
            viewIndexMap.put(container, i);
            containerViews.put(i, container);
            viewIndexMap.put(views.get("name"), i);
            viewIndexMap.put(views.get("value"), i);
            // These maps are keyed by tracker id, so refreshTrackerView can update one row's texts
            // without rebuilding the list.
            nameViews.put(tracker.getIndex(), (TextView) views.get("name"));
            detailViews.put(tracker.getIndex(), (TextView) views.get("submsg"));
            statusViews.put(tracker.getIndex(), (TextView) views.get("value"));
            views.get("name").setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // clickMode 20 comes from the MODE extra. In that mode a tap selects or deselects
                // the row instead of opening its menu, and the bottom button returns the selected
                // ids.
                if (clickMode == 20) {
                  // Selection mode: toggle the tracker's selection
                  if (selectedIds.get(tracker.getIndex(), -1) == 1) {
                    AppUtils.logError("removing");
                    container.setBackgroundResource(AppUtils.getThemeResourceId(appContext,
                        R.attr.log_item_bg));
                    selectedIds.delete(tracker.getIndex());
                  } else {
                    container.setBackgroundResource(AppUtils.getThemeResourceId(appContext,
                        R.attr.date_bg));
                    AppUtils.logError("adding");
                    selectedIds.put(tracker.getIndex(), 1);
                  }
                  updateSelectionBar();
                  return;
                }
                showContextMenu(view);
              }
            });
            views.get("value").setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // Tapping the value opens the record dialog for the list's own day.
                if (viewIndexMap != null && viewIndexMap.get(view) != null) {
                  destination = defaultDayId;
                  openRecordDialog(viewIndexMap.get(view), defaultDayId, null, getDisplayedDay());
                }
              }
            });
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                // A row goes into its group's container. One-group mode, or a group code without a
                // container, falls back to group 0. groupCounts is updated only when groups are
                // split.
                int groupId = tracker.getSortIndex();
                boolean oneGroup = allInOneGroup;
                LinearLayout groupLayout = null;
                if (!oneGroup) {
                  groupLayout = groupLayouts.get(groupId, null);
                  groupCounts.put(groupId, groupCounts.get(groupId, 0) + 1);
                }
                if (generation != activeCardCount) {
                  return;
                }
                if (groupLayout != null) {
                  groupLayout.addView(container);
                } else {
                  groupLayouts.get(0).addView(container);
                }
                updateCounters();
              }
            });
          }
        }
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            // Final pass after all rows are posted. Each group's expander gets a new-log button
            // and a summary of its row count, and an empty group is hidden unless empty groups are
            // shown. Group 0 instead gets a two-column row with new-log and new-group buttons,
            // added to the main container.
            updateCounters();
            for (int i = 0; i < expanderLayouts.size(); i++) {
              final int groupId = expanderLayouts.keyAt(i);
              View newLogView = AppUtils.getDialogLayout(appContext, getString(R.string.new_log));
              if (groupId != 0) {
                AppUtils.trimChildViewsFromEnd(mainHandler, groupCounts.get(groupId), 1,
                    groupLayouts.get(groupId));
                newLogView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    startTrackerEdit(groupId);
                  }
                });
                if (!isEditingRecord && groupCounts.get(groupId) < 1) {
                  AppUtils.hideLayout(expanderLayouts.get(groupId));
                } else {
                  groupLayouts.get(groupId).addView(newLogView);
                  AppUtils.findExpanderSubtextView(expanderLayouts.get(groupId))
                      .setText(String.format(getString(R.string.mtg_expander_summary),
                          Integer.valueOf(groupCounts.get(groupId))));
                }
              } else {
                View newGroupView = AppUtils.getDialogLayout(appContext,
                    getString(R.string.new_log_group));
                newLogView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    startTrackerEdit(groupId);
                  }
                });
                newGroupView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    openNewGroupDialog();
                  }
                });
                LinearLayout row = AppUtils.placeInTwoColumns(appContext, 0, newLogView, newGroupView);
                if (row != null) {
                  cellContainer.addView(row);
                }
              }
            }
          }
        });
        AppUtils.logError("MT populateList() END");
        }
      }
    }).start();
  }

  /**
   * Opens the logging dialog for the tracker at trackerIdx, for the given day id and day string.
   * The current evaluation is kept in dialogArgs so refreshTrackerView can subtract the old status
   * color later. The tracker id, index, type, day id and day are stored on the dialog for the
   * submit handler, then the fields for the tracker's type are added. A negative or out-of-range
   * index does nothing.
   */
  public void openRecordDialog(int trackerIdx, int dayId, List<TimedRecord> records, String day) {
    if (trackerIdx >= 0) {
      if (trackers != null && trackers.size() != 0 && trackerIdx < trackers.size()) {
        TaskObject tracker = trackers.get(trackerIdx);
        dialogArgs = buildTrackingParams(appContext, cardData, tracker, dayId, true, getDisplayedDay());
        editedTracker = tracker;
        editedTrackerId = tracker.getIndex();
        editing = true;
        if (recordDialog != null) {
          recordDialog.dismiss();
        }
        (recordDialog = new FlexibleDialog(appContext)).setDialogArgument("title", tracker.getTitle());
        // The record builders, the submit and the record list read this dialog under these names.
        recordDialog2 = dayRecordsDialog = recordDialog;
        recordDialog.setStoredInt("trackerId", tracker.getIndex());
        recordDialog.setStoredInt("trackerIdx", trackerIdx);
        final int type = tracker.readInt("type", -1);
        recordDialog.setStoredInt("type", type);
        recordDialog.setStoredInt("dayId", dayId);
        recordDialog.setStoredString("day", day);
        // When null, the day's records are loaded here; the yes/no builder and the cancel check
        // use them.
        if (records == null) {
          records = cardData.getManualTrackerDataForDay(dayId, tracker.getIndex());
        }
        if (type == 0) {
          buildTimestampRecordDialog(tracker, records, dayId);
        } else if (type == 1) {
          trackerInUseId = tracker.getIndex();
          buildNumberRecordDialog();
        } else if (type == 2) {
          trackerInUseId = tracker.getIndex();
          buildRatingRecordDialog(tracker, records, dayId);
        }
        final List<TimedRecord> shownRecords = records;
        // The left button closes the dialog, asking first if a typed note would be lost. For a
        // yes/no tracker with a record, it asks when the note differs from the stored one; in the
        // other cases it asks when any note is typed.
        recordDialog.setLeftClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (recordDialog == null) {
              return;
            }
            String note = recordDialog.getTrimmedText("note");
            boolean unsaved = false;
            if (type == 0 && shownRecords != null && shownRecords.size() > 0) {
              AppUtils.logWithTag("e", "Q 1");
              unsaved = !AppUtils.equalsNullable(shownRecords.get(0).getNote(), note);
            } else if (type == 1 || type == 2 || shownRecords == null || shownRecords.size() == 0) {
              AppUtils.logWithTag("e", "Q 2");
              if (!AppUtils.isBlank(note)) {
                unsaved = true;
              }
            }
            if (unsaved) {
              // Ask before discarding the unsaved note
              confirmDialog = DialogFactory.createTitledDialog(appContext, null,
                  getString(R.string.exit_without_saving_confirm_dialog_msg),
                  getString(android.R.string.cancel), null,
                  getString(R.string.quit_without_saving),
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      FlexibleDialog.dismissDialog(confirmDialog);
                      FlexibleDialog.dismissDialog(recordDialog);
                    }
                  }, "confirm");
            } else {
              FlexibleDialog.dismissDialog(recordDialog);
            }
          }
        });
        FlexibleDialog.showDialog(appContext, recordDialog, "modifyRecord");
      }
    }
  }

  /**
   * Count of rows with the good color in the current run.
   */
  public int getPrimaryColorCount() {
    return colorCounts.get(colorCatalog.getColor(IconSet.COLOR_GOOD));
  }

  /**
   * Returns the work for a change of the timestamp-mode spinner, view id 111. It saves the mode
   * and, unless a record is being edited, rebuilds the history table inside groupTT from the day's
   * records. The spinner stays visible only when the day has two or more records, since the modes
   * differ only from the second row on.
   */
  public Runnable createSpinnerChangeRunnable(final int position, final int dayId) {
    AppUtils.logError("onSpinnerChangeRunnable position=" + position);
    return new Runnable() {
      @Override
      public void run() {
        saveTimestampType(position);
        AppUtils.logError("onSpinnerChangeRunnable removing all views");
        recordDialog.clearElement("groupTT");
        if (editedRecord == null) {
          List<TimedRecord> records = cardData.getManualTrackerDataForDay(dayId, trackerInUseId);
          AppUtils.logError("mEditedRecord==null so createHistory");
          if (records.size() > 0) {
            recordDialog.addViewToGroup("groupTT",
                createHistoryTable(records, editedTracker, dayId, false));
            recordDialog.showElement("timestampType");
          } else {
            AppUtils.logWithTag("e",
                "dataRecords size=0, dayId=" + dayId + ", mTrackerInUseId=" + trackerInUseId);
          }
          if (records.size() >= 2) {
            return;
          }
        } else {
          AppUtils.logError("mEditedRecord=" + String.valueOf(editedRecord)
              + " so NOT running createHistory");
        }
        recordDialog.hideElement("timestampType");
      }
    };
  }

  /**
   * Full refresh. The displayed day is resolved to its day id, created if needed, and that id
   * becomes both the selected and the default day. Groups and trackers are then reloaded, the
   * header updated and populateList started.
   */
  public void reloadList(String caller) {
    selectedDayId = defaultDayId = cardData.getOrAddManualTrackingDay(getDisplayedDay());
    groups = cardData.getAllItems();
    reloadTrackers();
    refreshHeader();
    populateList(caller);
  }

  public int getSecondaryColorCount() {
    return colorCounts.get(colorCatalog.getColor(IconSet.COLOR_BAD));
  }

  /**
   * Two-step save of the tracker definition dialog. pass1 reads the dialog into editedTracker, and
   * an empty name reopens the dialog with an error. When an existing tracker is edited, its
   * success target is stored from the same dialog and pass2 runs at once. A new tracker first gets
   * a separate detail dialog for its type, whose confirmation in onPositive runs pass2.
   */
  public void processPass(String which) {
    AppUtils.logError("which=" + which);
    String mt_exists = getString(R.string.mt_exists);
    if (which.equals("pass1")) {
      // First step when creating/updating a tracking log.
      readTrackerDetails();

      if (editedTracker.getTitle() == null || editedTracker.getTitle().equals("")) {
        String msg = getString(R.string.name_cannot_be_empty);
        showManualTrackerDialog(msg, editedTracker.getSortIndex());
      } else {
        int type = dateDialog.getStoredInt("type", -1);
        // Editing an existing timestamp tracker: store its success value and save right away.
        if (editing && (type == 0)) {
          int newCount = dateDialog.getSelectedIndex("t0succVal");
          editedTracker.updateField("t0succVal", newCount + "");
          processPass("pass2");
        } else if (editing && AppUtils.containsInt(new int[]{1, 2}, type)) {
          String trailer = dateDialog.getInputSNValue("detail");
          saveSuccessSpec(trailer);
          processPass("pass2");
        } else {
          if (type == 0) {
            showTracker0Details();
          } else if (type == 1) {
            showTracker1Details();
          } else if (type == 2) {
            showTracker2Details();
          } else {
            AppUtils.logWithTag("e", "wrong type=" + type);
          }
        }
      }
    }

    if (which.equals("pass2")) {
      String[] result;
      if (editing) {
        result = cardData.updateManualTracker(editedTracker);

        if (editedTracker != null) {
          if (editedTracker.readInt("type", -1) == 1) {
            WidgetUpdater.updateLogWidgetsForLog(appContext, editedTracker.getIndex());
          }
        }
      } else {
        result = cardData.addManualTracker(editedTracker);
      }
      // The database returns a message and an id; result[1] must parse as an int. The "exists"
      // message reopens the dialog in group 0, other non-OK messages show an error, and OK
      // refreshes one row or reloads the list.
      String resultString = result[0];
      int groupId2 = Integer.valueOf(result[1]);
      String errorDlgTitle = getString(R.string.error);
      if (resultString.equals(mt_exists)) {
        // The dialog reopens with the message and with the tracker moved to group 0.
        showManualTrackerDialog(mt_exists, 0);
      } else if (!resultString.equals("OK")) {
        DialogFactory.showOkDialog(appContext, errorDlgTitle, resultString, null);
      } else if (resultString.equals("OK") && groupId2 > -1) {
        if (editing && dateDialog.getStoredInt("groupIdChanged", 0) == 0) {
          refreshTrackerView();

        } else {
          AppUtils.logWithTag("e", "POPULATING: mEditingExisting=" + editing + ", groupIdChanged=" + dateDialog.getStoredInt("groupIdChanged", 0));
          reloadList(which);
        }
      }
    }
  }

  /**
   * Saves a mode of 0..2 and sets the two flags that createHistoryTable uses. Mode 1 times each
   * record from the first one, mode 2 from the previous one, and mode 0 shows clock times. Values
   * outside the range change nothing.
   */
  protected void saveTimestampType(int t0mode) {
    if (t0mode >= 0 && t0mode <= 2) {
      AppUtils.savePrefInt(appContext, logTimestampTypeKey, t0mode, true);
      diffFromFirst = false;
      showDiffs = false;
      if (t0mode == 1) {
        diffFromFirst = true;
      }
      if (t0mode == 2) {
        showDiffs = true;
      }
    }
  }

  /**
   * Read details from the item details dialog, for creating or updating
   *
   * @return true if anything was changed
   */
  public boolean readTrackerDetails() {
    String readName = dateDialog.getTrimmedText("trackerName");
    // Input is compared against originalTracker, the snapshot from ensureEditedTracker, and every
    // difference is written to editedTracker.
    String name = originalTracker.getTitle() != null ? originalTracker.getTitle() : "";
    int typeId = originalTracker.readInt("type", -1);
    final int groupId = originalTracker.getSortIndex();
    int imp = originalTracker.getThreshold();
    int readTypeId;
    // The type spinner exists only for a new tracker; an edited tracker keeps its type.
    if (!editing) {
      readTypeId = dateDialog.getSelectedIndex("trackerTypeIdSpinner");
    } else {
      readTypeId = typeId;
    }
    // The chosen type is stored on the dialog for processPass, which picks the detail step by it.
    dateDialog.setStoredInt("type", readTypeId);

    int readGroupIdx = dateDialog.getSelectedIndex("trackerGroupIdx");
    boolean changed = false;
    boolean result = true;
    int readGroupId;
    // Spinner index 0 is "no group", and index i maps to groups[i - 1], the same order
    // showManualTrackerDialog listed. Example: groups with codes 7 and 3 make index 2 give code 3.
    if (readGroupIdx > 0) {
      readGroupId = groups.get(readGroupIdx - 1).getCode();
    } else {
      AppUtils.logWithTag("e", "readGroupIdx=" + readGroupIdx);
      readGroupId = 0;
    }

    if (!readName.equals(name)) {
      editedTracker.setTitle(readName);
      changed = true;
    } else {
      AppUtils.logWithTag("i", "MT readName == current");
    }

    if (!editing && readTypeId != typeId) {
      AppUtils.logWithTag("i", "MT readTypeId != current");
      editedTracker.updateField("type", "" + readTypeId);
      AppUtils.logWithTag("i", "MT detail set to " + readTypeId);
      changed = true;
    } else {
      AppUtils.logWithTag("i", "MT readTypeId == current");
    }
    if (readGroupId != groupId) {
      AppUtils.logWithTag("i", "MT readGroupId != read: " + readGroupId +
          " != current:" + groupId);
      editedTracker.setSortIndex(readGroupId);
      AppUtils.logWithTag("i", "MT group id set to " + readGroupId);
      // Notify that group ID of this tracker has been changed
      dateDialog.setStoredInt("groupIdChanged", 1);
      changed = true;
    } else {
      AppUtils.logWithTag("i", "MT readGroupId == current");
    }
    // A blank or non-numeric importance falls back to 50.
    int readIMP = 50; //default
    String readIMPStr = dateDialog.getTextValue("imp");
    if (!AppUtils.isBlank(readIMPStr)) {
      try {
        readIMP = Integer.valueOf(readIMPStr);
      } catch (Exception e) {
        AppUtils.logThrowable(e);
      }
    }

    // The result is true when the importance changed; otherwise it is whether the name, type or
    // group changed.
    if (readIMP != imp) {
        AppUtils.logWithTag("i", "imp changes, read: " + readIMP +
            " != current:" + imp);
        editedTracker.setThreshold(readIMP);
        AppUtils.logWithTag("i", "imp set to " + readIMP);
    } else {
        result = changed;
    }
    return result;
  }

  /**
   * Creates the group 0 cell, labelled "no group", at the top of the group cells.
   */
  public void readGroupName() {
    CodedValue groupEntry = new CodedValue();
    groupEntry.setCode(0);
    groupEntry.setValue(getString(R.string.no_group));
    addTrackerCell(groupEntry, 0);
  }

  /**
   * Read the group name from the group details dialog, for creating or updating
   *
   * @return true if the name was changed
   */
  public boolean readGroupName2() {
    String readName = groupDialog.getTrimmedText("trackerGroupName");
    // Compared against originalGroup, so ensureEditedGroup must run first; onPositive does this.
    String name = originalGroup.getValue() != null ? originalGroup.getValue() : "";
    boolean changed = false;
    if (!readName.equals(name)) {
      changed = true;
      editedGroup.setValue(readName);
    } else {
      changed = false;
    }
    return changed;
  }

    private int filterGroup;
    private int filterSource;
    private boolean showHidden;
    /**
     * True when editedGroup is an existing group: saving then updates it and edits its header text
     * in place, otherwise the group is added.
     */
    private boolean hasEditedGroup;
    private int editedGroupId = -1;

    /**
     * Creates an expandable cell for a group. Its expander is registered under the group code in
     * expanderLayouts and its content container in groupLayouts, where populateList puts rows.
     * Group 0 starts expanded; other groups use their stored state, or defaultExpanded when none
     * is stored. The inner view carries the group as its tag and is registered for the context
     * menu, which opens the group's edit and delete menu.
     */
    public void addTrackerCell(final CodedValue cv, final int cellPosition)
    {
        final int code = cv.getCode();
        final LinearLayout expanderLayout;
        boolean isExpanded = code==0 || cellSelected.get(code,defaultExpanded);
    	expanderLayout = AppUtils.createExpanderLayout(appContext, colorCatalog, cv.getValue(), isExpanded, 10, code!=0);

        final View firstSub = AppUtils.findExpanderSubtextView(expanderLayout);
        firstSub.setVisibility(View.VISIBLE);

        expanderLayouts.put(cv.getCode(), expanderLayout);
    	// This method runs on populateList's worker thread, so only the insertion into the
    	// container moves to the UI thread. Group 0 also loses its header and borders.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run()
    		{
                if(code==0) AppUtils.hideHeaderAndBorders(expanderLayout);
    			AppUtils.addViewAt(cellContainer,expanderLayout,cellPosition+2);
    		}});
    	
		LinearLayout expanderContainer;
		final LinearLayout expanderInnerView;
		final ImageView expanderUpDownIcon;
    	expanderUpDownIcon = AppUtils.findExpanderUpDownIcon(expanderLayout);
    	expanderContainer = AppUtils.findExpanderContainer(expanderLayout);
    	expanderInnerView = AppUtils.findExpanderInnerView(expanderLayout);
    	
        groupLayouts.put(cv.getCode(),expanderContainer);

        final View.OnClickListener expanderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the stored state with the default that draws it and flips it. The view
                // is scrolled to the group's top only when the group is being opened.
                cellSelected.put(code, !cellSelected.get(code, defaultExpanded));
                AppUtils.refreshGoalView(appContext, colorCatalog, cellSelected.get(code), expanderContainer, expanderUpDownIcon);
                if(cellSelected.get(code))
                {
                    AppUtils.scrollToViewTop(scrollView,expanderLayout,mainHandler);
                }
            }
        };
		
		expanderInnerView.setOnClickListener(expanderClickListener);

		registerForContextMenu(expanderInnerView);
		expanderInnerView.setTag(cv);
    }

	/**
	 * Single entry point for FlexibleDialog results. dialogTag names the dialog, and extra usually
	 * holds the chosen label or date. Branches compare labels with localized strings, so menus
	 * must be built with the same resource ids. Speech is silenced first on every result.
	 */
	@Override
	public void onResult(String dialogTag, String buttonTag, Object extra) {
		AppUtils.logError("onFlexibleDialogNotif tag=" + dialogTag + " action=" + buttonTag + " data=" + extra);
        Ops.silenceSpeech(appContext);
        // Speech-text result: the built string becomes the sound, and it is saved at once when it
        // differs from the current one.
        if(dialogTag.equals(getString(R.string.tts_text)))
        {
            String tts = AppUtils.buildTtsSoundString(appContext, ttsDialog);
            if(!AppUtils.equalsNullable(tts, editedTracker.getScript(appContext, false, false)))
            {
                editedTracker.setScript(tts);
                cardData.updateManualTracker(editedTracker);
            }
            setSound(tts);
            return;
        }

        // A new date from the picker is marked as user-chosen, so getDisplayedDay reads the saved
        // date; then it is saved and the list reloaded. Picking the day already shown does
        // nothing.
        if(dialogTag.equals("dateChange"))
        {
            if(extra.equals(getDisplayedDay())) return;
            dateChanged = true;
            setDisplayedDate((String)extra);
            reloadList("dateChange");
        }
        else if(dialogTag.equals("deleteTracker") && editedTracker!=null && extra.equals(getString(R.string.remove)))
        {
            // A plain delete goes through removeManualTracker. The delete-forever branch below
            // deletes by id. Both clear editedTracker and reload.
            cardData.removeManualTracker(editedTracker);
            editedTracker=null;
            reloadList("deleteTracker");
        }
        else if(dialogTag.equals("deleteForeverTracker") && editedTracker!=null && extra.equals(getString(R.string.remove)))
        {
            cardData.deleteManualTracker(editedTracker.getIndex());
            editedTracker=null;
            reloadList("deleteForeverTracker");
        }
        else if(dialogTag.equals("deleteGroup") && editedGroup!=null && extra.equals(getString(R.string.remove)))
        {
            // Deletes the edited group and resets every group edit field before the reload.
            cardData.deleteManualTrackerGroup(editedGroup.getCode());
            editedGroup=null;
            editedGroupId=-1;
            hasEditedGroup=false;
            reloadList("deleteGroup");

        }
        else if(dialogTag.equals("ctxLog") && editedTracker!=null)
        {
            // Actions from the tracker menu, matched by label: edit, delete, delete forever,
            // calendar, list, graph and monitoring settings.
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
            // Edit reopens the group dialog and delete asks for confirmation; both act on
            // editedGroup, which onCreateContextMenu set.
            if (extra.equals(getString(R.string.edit)))
                resetSelection();
            if (extra.equals(getString(R.string.delete)))
                showDeleteGroupDialog(editedGroup);
        }
        else if(dialogTag.equals(ActionType.DATE_FROM.name()) && actionButton != null)
        {
            // The history options dialog's date buttons write the picked day back into the range
            // and onto the button text.
            dateFrom = (String)extra;
            actionButton.setText(DateTimeUtils.formatDateString(appContext, dateFrom));
        }

        else if(dialogTag.equals(ActionType.DATE_TO.name()) && saveButton != null)
        {
            dateTo = (String)extra;
            saveButton.setText(DateTimeUtils.formatDateString(appContext, dateTo));
        }

        else if(dialogTag.equals("DATE_PICK_MOVE_RECORD"))
        {
            // Moves editedRecord to the picked day. Its label and day id change, and
            // updateManualTrackerData receives the old day id. The source and target cells are
            // then repainted, and the row is refreshed when either day is the list's day. Picking
            // the same day does nothing.
            if(extra!=null) {
                String newDay = (String)extra;
                int destination2 = cardData.getOrAddManualTrackingDay(newDay);
                if(destination2 == destination) return;

                editedRecord.setLabel(newDay);
                editedRecord.setRank(destination2);
                cardData.updateManualTrackerData(editedRecord, destination);

                refreshRecord(destination, recordDialog2.getStoredString("day",null), editedRecord.getOrdinal(), recordDialog2.getIntArg("type",-1));
                refreshRecord(destination2, newDay, editedRecord.getOrdinal(), recordDialog2.getIntArg("type",-1));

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

    	// Any PLAY_RECORD result stops the recorder first.
    	if(audioRecorder!=null && dialogTag.equals("PLAY_RECORD")) audioRecorder.stop();
		
		// Saving a recording renames the temporary file to the typed name, adding the recorder's
		// extension unless the name already ends in .3gp or .m4a. If the name is taken, an
		// overwrite confirmation comes back under AUDIO_SAVE_CONFIRM_OVERWRITE; choosing overwrite
		// runs this branch again without the existence prompt.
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
            if(!saveFileName.endsWith(".3gp") && !saveFileName.endsWith(".m4a")) saveFileName+=AudioRecorder.getFileExtension(appContext);

			AppUtils.logError("Notif: recordedPath="+recordedPath+", saveFileName="+saveFileName);
			String newFileFullPath = audioRecorder.resolvePath(saveFileName);
			
			File newFile = new File(newFileFullPath);
			if(newFile.exists() && !extra.equals(getString(R.string.overwrite)))
			{
				//Show dialog to let the user know file exists
				DialogFactory.createDialog(appContext, getString(R.string.warning), getString(R.string.file_exists_overwrite), null, getString(R.string.overwrite), ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name());
			}
            else
            {
                if (recordedFile.renameTo(newFile)) {
                    setSound(newFileFullPath);
                } else {
                    AppUtils.logWithTag("e", "renameTo failed: " + newFileFullPath);
                }
            }
		}
		
		// Sound chooser: record your own sound, pick a file, pick a system ringtone, notification
		// or alarm sound, reset, or enter speech text. Cancelling the overwrite prompt also lands
		// here and reopens the recorder with the same name and recording.
		if( dialogTag.equals("CHOOSE_SOUND_DIALOG") ||
		    dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && extra.equals(getString(android.R.string.cancel)))
		{
			String existingSound = editedTracker.getScript(appContext, false, false);

			if(extra.equals(getString(R.string.record_own))
                    || dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()))
            {
                String saveFileName;
                String recordedPath;
                if(dialogTag.equals(ActionType.AUDIO_SAVE_CONFIRM_OVERWRITE.name()) && fileNameDialog != null && audioRecorder!=null) {
                    saveFileName = fileNameDialog.getTrimmedText("filename");
                    recordedPath = audioRecorder.getRecordedFilePath();
                }
                else {
                    audioRecorder = new AudioRecorder(appContext);
                    // A new recording reuses the file name of the current sound when that sound
                    // lies in the recorder's storage. Otherwise the name is built from the
                    // tracker's title and sanitized.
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

    /**
     * Repaints the record's day cell in the open calendar after a record was added, changed or
     * deleted. The day id, day, tracker id and type are read from the record dialog's arguments.
     * Failures are logged and otherwise ignored.
     */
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
        // The record is refreshed only while both dialogs exist and the history dialog's isVisible()
        // returns true.
        if(!historyDialog.isVisible())
        {
            AppUtils.logWithTag("i","refreshCell() mHistoryDialog not visible");
            return;
        }
        try {
            AppUtils.logException("e", "modifyRecord: in try", null);
            refreshRecord(
                    recordDialog2.getIntArg("dayId", -1),
                    recordDialog2.getStoredString("day", null),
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

    /**
     * Queries the trackers to show, using the current visibility, filter, limit and sort fields;
     * the handed-over id list, if any, goes first. The last argument asks for grouping unless
     * everything is in one group.
     */
    public void reloadTrackers()
    {
        if(autoRefreshEnabled) loadConfig();
        trackers = cardData.getManualTrackers(cachedText, isVisible, showLogFields, checkAll, showArchived, checkOps, showPNotMonitored, filterStatus, filterType, filterPriority, llBba, limitCount, llNrSecond, filterCategory, filterLabel, !allInOneGroup);
    }

    /**
     * Confirmation handler for FlexibleDialog, dispatched on the fragment tag of the confirmed
     * dialog.
     */
    @Override
    public void onPositive(androidx.fragment.app.DialogFragment dialog) {
    	
    	AppUtils.logError("tag="+dialog.getTag());

    	// Saves a new or renamed group. hasEditedGroup chooses update over add, and the database
    	// returns a message and an id. On success, an edited group's header text changes in place,
    	// while a new group reloads the list so that its cell exists. The edit fields are then
    	// cleared.
    	if(dialog.getTag().equals("defineManualTrackerGroup")) {

    		String msg00 = getString(R.string.mtg_exists);
    		String msg0;
    		
    		ensureEditedGroup();
    		readGroupName2();
    		
    		if(editedGroup.getValue()==null || editedGroup.getValue().equals(""))
    		{
    			showGroupDialog(getString(R.string.name_cannot_be_empty));
    			return;
    		}
    		
    		int groupId;
    		String[] updateResult;
    		if(hasEditedGroup) updateResult = cardData.updateManualTrackerGroup(editedGroup);
    		else updateResult = cardData.addManualTrackerGroup(editedGroup);
    		String msg = updateResult[0];
    		groupId = Integer.valueOf(updateResult[1]);
    		
    		String message = msg;
    		msg0 = getString(R.string.error);
    		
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
    			if(hasEditedGroup) AppUtils.findExpanderTextView(expanderLayouts.get(editedGroup.getCode())).setText(editedGroup.getValue());
    			else reloadList("defineManualTrackerGroup");
    			clearEditedItem();
    		}
    	}
    	
    	// The definition dialog's confirmation starts the two-step save; ensureEditedTracker first
    	// takes the snapshot that readTrackerDetails compares against.
    	if(dialog.getTag().equals("defineManualTracker"))
    	{
    		ensureEditedTracker();
    		processPass("pass1");
    	}

        // Detail dialogs of a new tracker: their value is stored, then pass2 adds the tracker.
        if("defineTracker0Details".equals(dialog.getTag())) {
            ensureEditedTracker();
            int succVal = detailDialog.getSelectedIndex("t0succVal");
            editedTracker.updateField("t0succVal", ""+succVal);
            processPass("pass2");
        }
        
        if("defineTracker1Details".equals(dialog.getTag())) {
            ensureEditedTracker();
            String detail = detailDialog.getInputSNValue("detail");
            saveSuccessSpec(detail);
            processPass("pass2");
        }
        
        // Saves the record dialog. A new TimedRecord is built from the stored type, day id and
        // tracker id, and editedRecord decides between update and add.
        if("modifyRecord".equals(dialog.getTag())){

            ensureEditedTracker();

            AppUtils.logError("in modifyRecord onSubmit");

            TimedRecord newRecord = new TimedRecord();
            int trackingType = recordDialog2.getIntArg("type", -1);
            destination = recordDialog2.getIntArg("dayId", defaultDayId);
            String note = "";

            int recordValue = 0;
            // The note is taken for all three types and set only when it is not empty. A number
            // dialog with neither a value nor a note saves nothing.
            if(trackingType >= 0 && trackingType <= 2) {
                note = recordDialog2.getTrimmedText("note");
                if(!note.equals("")) newRecord.setNote(note);
            }

            if (trackingType == 0) {
                recordValue = recordDialog2.getSelectedIndex("record");
                if(editedRecord!=null) newRecord.setCreatedAt(editedRecord.getCreatedAt());
            }

            if (trackingType == 1) {
                String recordText = recordDialog2.getTextValue("record");
                if (recordText.equals("") && note.equals("")) return;
                if(!recordText.equals("")) try {
                    // Decimal input is truncated toward zero: "2.7" saves 2 and "-2.7" saves -2.
                    // Text that is not a number is logged, and 0 is saved with the note.
                    recordValue = Float.valueOf(recordText).intValue();
                } catch (Exception ex) {
                    AppUtils.logException("e", "modifyExistingRecord error: ", ex);
                }
                if(editedRecord!=null) newRecord.setCreatedAt(editedRecord.getCreatedAt());
            }

            if (trackingType == 2) {
                recordValue = recordDialog2.getRatingValue("rating");
                if(editedRecord!=null) {
                    editedRecord.setTotal(recordValue);
                    newRecord.setCreatedAt(editedRecord.getCreatedAt());
                }
            }

            if(trackingType >= 0 && trackingType <= 2) {

                newRecord.setRank(destination);
                newRecord.setTotal(recordValue);
                newRecord.setOrdinal(recordDialog2.getIntArg("trackerId", -1));

                // A yes/no day is replaced rather than extended: the record with the timestamp
                // stored by buildTimestampRecordDialog is deleted before the new record is
                // written.
                if(trackingType == 0)
                {
                    newRecord.setCreatedAt(recordDialog2.getStoredLong("timestamp", -1L));
                    cardData.deleteManualTrackerDataRecord(newRecord);
                }
                
                if(editedRecord==null) {
                    AppUtils.logError("in modifyRecord onSubmit - adding new data");
                    cardData.addManualTrackerData(newRecord);
                }
                else {
                    AppUtils.logError("in modifyRecord onSubmit - updating existing data");
                    cardData.updateManualTrackerData(newRecord, newRecord.getRank());
                }

                if(trackingType==1) WidgetUpdater.updateLogWidgetsForLog(appContext, newRecord.getOrdinal());
                editedRecord = null;
            }
            refreshCell2();
            // When the record belongs to the list's day, the tracker's deadline is set to its last
            // logged time so that the sub-line shows it, and the row is refreshed.
            if(destination==defaultDayId)
            {
                editedTracker.setDeadline(cardData.getLastLoggedTime(editedTracker.getIndex()));
                refreshTrackerView();
            }
        }
    }

    /**
     * Asks to confirm removing editedTracker; the remove button comes back to onResult under the
     * tag deleteTracker.
     */
    public void confirmDeleteTracker()
    {
        if(editedTracker == null)
        {
            AppUtils.logWithTag("e","mEditedMT=null");
            return;
        }

        DialogFactory.createDialog(appContext, editedTracker.getTitle(), getString(R.string.sure_to_remove_it), getString(android.R.string.cancel), getString(R.string.remove), "deleteTracker");
    }

    /**
     * Updates one row and the counters after editedTracker changed, without rebuilding the list.
     * The new status is computed for the list's day, the earlier status is subtracted from
     * colorCounts and the new one added. Example: a row that moves from neutral to good shifts one
     * count from the neutral counter to the good one. A tracker with index 0 or below is skipped.
     */
    public void refreshTrackerView()
    {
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
            colorCounts.put(prevColor, colorCounts.get(prevColor) - 1);
        }
        colorCounts.put(color, colorCounts.get(color) + 1);

        updateCounters();

        if(nameViews!=null && nameViews.get(editedTracker.getIndex(), null)!=null) nameViews.get(editedTracker.getIndex()).setText(editedTracker.getTitle());
        if(detailViews!=null && detailViews.get(editedTracker.getIndex(), null)!=null) setLastLoggedText(detailViews.get(editedTracker.getIndex()), editedTracker);
        if(statusViews!=null && statusViews.get(editedTracker.getIndex(), null)!=null)
        {
            statusViews.get(editedTracker.getIndex()).setText(msg);
            statusViews.get(editedTracker.getIndex()).setBackgroundResource(color);
        }
    }

    /**
     * Makes sure both tracker fields exist. A blank tracker is created when none is being edited,
     * and originalTracker receives a copy when no snapshot is held yet. The snapshot must be taken
     * before the dialog's values are written into editedTracker.
     */
    public void ensureEditedTracker()
    {
        if(editedTracker == null)
        {
            editedTracker = new TaskObject();
        }
        if(originalTracker == null)
        {
            originalTracker = new TaskObject();
            originalTracker.copyFrom(appContext, editedTracker);
        }
    }

    /**
     * Removes the saved display date. apply writes the change asynchronously, while the in-memory
     * preferences reflect it at once.
     */
    public void clearSavedDate()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MTC_dateToDisplay");
        editor.apply();
    }

    /**
     * Group counterpart of ensureEditedTracker: it creates an empty group if needed and snapshots
     * it into originalGroup once.
     */
    public void ensureEditedGroup()
    {
        if(editedGroup==null) editedGroup = new CodedValue();
        if(originalGroup==null) {
            originalGroup = new CodedValue();
            originalGroup.copyFrom(editedGroup);
        }
    }

    /**
     * Drops the tracker, group and record being edited. setDisplayedDate calls it so that a new
     * day starts with no edit in progress.
     */
    public void refreshAll()
    {
        resetEdited2();
        clearEditedItem();
        clearPendingRecord();
    }

    /**
     * Processes pending record work behind a loading dialog when the module is available. A
     * non-silent call returns early when Ops.needsRecordWork reports nothing to do.
     */
    protected void syncWithServer(boolean silent)
    {
        if(!Modules.isModuleAvailable(appContext, R.integer.mod_prds_id, 300)) return;
        if(!silent && !Ops.needsRecordWork(appContext, true)) return;
        FlexibleDialog mWaitDialog;
        mWaitDialog = DialogFactory.createLoadingDialogInGroup(appContext, null, true);
        FlexibleDialog.showInBackground(appContext, mWaitDialog, "wait");
        Ops.processRecords(appContext, cardData, true, mWaitDialog, silent);
        FlexibleDialog.hideDialogWhenReady(mWaitDialog);
    }

    public Context appContext2;
    private LinearLayout buttonContainer;
    private Map<String, Object> mOldValues;
    /**
     * Id of the tracker being edited, or -1 for a new one; it chooses the definition dialog's
     * title.
     */
    private int editedTrackerId2 = -1;
    private boolean refreshNeeded;
    private boolean zoomable;

    /**
     * Clears the group edit state so that the next group dialog opens as a new group and saving
     * adds it.
     */
    public void clearEditedItem() {
        originalGroup = null;
        editedGroup = null;
        editedGroupId = -1;
        hasEditedGroup = false;
    }

    /**
     * Clears the tracker edit state so that the next definition dialog opens as a new tracker with
     * the type spinner.
     */
    public void resetEdited2() {
        AppUtils.logWithTag("e", "resetEdited()");
        originalTracker = null;
        editedTracker = null;
        editedTrackerId2 = -1;
        editing = false;
    }

    /**
     * Chooses what the bottom bar shows, in order of priority: the selected count when rows are
     * selected; a show-all button while a handed-over id list is shown; the bar without its button
     * when ads are enabled; otherwise nothing.
     */
    public void updateSelectionBar() {
        AppUtils.logError("selected size == " + selectedIds.size());
        if (selectedIds.size() > 0) {
            buttonLayout.setVisibility(TextView.VISIBLE);
            AppUtils.findWrapButton(buttonLayout).setVisibility(TextView.VISIBLE);

            AppUtils.findButton(buttonLayout).setText(getResources().getQuantityString(R.plurals.use_x_selected, selectedIds.size(), selectedIds.size()));
        } else if (!AppUtils.isBlank(cachedText)) {
            buttonLayout.setVisibility(TextView.VISIBLE);
            AppUtils.findWrapButton(buttonLayout).setVisibility(TextView.VISIBLE);
            AppUtils.findButton(buttonLayout).setText(R.string.show_all);
            AppUtils.findButton(buttonLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show all clears the id list and the expanded default, restores the saved
                    // preferences and reloads the full list.
                    defaultExpanded = false;
                    cachedText = null;

                    loadConfig();

                    reloadList("show all");
                    buttonLayout.setVisibility(TextView.GONE);
                }
            });


        } else if (AppUtils.isAdsEnabled(appContext)) {
            buttonLayout.setVisibility(TextView.VISIBLE);
            AppUtils.findWrapButton(buttonLayout).setVisibility(TextView.GONE);
        } else {
            buttonLayout.setVisibility(TextView.GONE);
        }
    }

    /**
     * Forgets the record being edited or moved, so the next record dialog adds a new record.
     */
    public void clearPendingRecord() {
        editedRecord = null;
    }

    /**
     * Drops any edit in progress, then stores name as the date to display, or clears the saved
     * date when name is blank or today. Finally the header is refreshed.
     */
    public void setDisplayedDate(String name) {
        refreshAll();

        if (!AppUtils.isBlank(name) && !name.equals(DateTimeUtils.getTodayKey(appContext2))) {
            AppUtils.savePrefString(appContext, "MTC_dateToDisplay", name, false);
        } else {
            clearSavedDate();
        }

        refreshHeader();
    }

    /**
     * Inflates and wires the date header. A tap returns to today when another day is shown and
     * reloads, a long press opens the date picker, and the arrows step one day. Each user change
     * sets dateChanged, so getDisplayedDay prefers the saved date over the intent and the default.
     */
    public LinearLayout createDateHeader() {
        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.day_list_date, cellContainer, false);

        currentDateView = header.findViewById(R.id.current_date);
        TextView dailyProgress = (TextView) header.findViewById(R.id.progress);
        dailyProgress.setVisibility(View.GONE);

        emptyStateLayout = (LinearLayout) header.findViewById(R.id.under_date);
        contentLayout = (LinearLayout) header.findViewById(R.id.info_elements);
        footerLayout = (LinearLayout) header.findViewById(R.id.failed_goal_info_item_bg);
        footerLayout.setVisibility(View.VISIBLE);

        dateLabel2 = (TextView) header.findViewById(R.id.failed_goal_info_text);

        Conf.setDefaultString("dateFontSize", getString(R.string.sett_date_font_size_default_value));

        titleView = (TextView) currentDateView.findViewById(R.id.date_bottom);

        titleView.setTextSize(Integer.valueOf(AppUtils.getStringPref(appContext, "dateFontSize")));


        // A tap on a day other than today clears the saved date with dateChanged set, so
        // getDisplayedDay falls back to today.
        currentDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getDisplayedDay().equals(DateTimeUtils.getTodayKey(appContext2))) {
                    dateChanged = true;
                    Ops.silenceSpeech(appContext);
                    clearSavedDate();
                    refreshHeader();
                }

                reloadList("mDateDisplayedField");
            }
        });

        currentDateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AppUtils.logError("mDateButton LONG CLICK action");
                showDatePickerDialog();

                return true;
            }
        });

        ImageButton mDatePrevButton = (ImageButton) header.findViewById(R.id.arrow_left);
        ImageButton mDateNextButton = (ImageButton) header.findViewById(R.id.arrow_right);

        mDatePrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateChanged = true;
                Ops.silenceSpeech(appContext);

                setDisplayedDate(DateTimeUtils.previousDayString(getDisplayedCalendar()));
                refreshHeader();
                reloadList("arrowPrevDay");
            }
        });

        mDateNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateChanged = true;
                Ops.silenceSpeech(appContext);

                setDisplayedDate(DateTimeUtils.nextDayString(getDisplayedCalendar()));
                refreshHeader();
                reloadList("arrowNextDay");
            }
        });

        refreshHeader();

        return header;
    }

    /**
     * Creates the bottom toolbar inside outerLayout and sets its initial state.
     */
    public void initSelectionBar() {
        buttonLayout = AppUtils.createBottomToolbar(appContext, mainHandler, buttonContainer,  true, false, false, false, false, false, true);
        AppUtils.findButton(buttonLayout).setOnClickListener(ManualTrackingCard.this);

        updateSelectionBar();
    }

    /**
     * Cancelling a record dialog or the record list drops editedRecord, so the next dialog starts
     * a new record.
     */
    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialog) {
        final String tag = dialog.getTag();
        AppUtils.logWithTag("i", "onFlexibleDialogCancel tag=" + tag);

        if (tag.equals("modifyExistingRecord") || tag.equals("modifyRecord")) {
            clearPendingRecord();
        }
    }

    /**
     * Builds a table with one row per record, optional day dividers, and a summary row when there
     * are at least two records. index is the day id for a single day's table, or -1 for the
     * history list. A positive index lets the header open the record list for editing; otherwise
     * its edit icon is hidden and notes span several lines.
     */
    public TableLayout createHistoryTable(final List<TimedRecord> list, final TaskObject tracker,
                                          final int index, boolean showTimestamps) {
        // For today's list shown outside the history dialog, the rows carry only the time
        boolean headerNoGroup = (index > 0) && !FlexibleDialog.isDialogActive(historyDialog)
                && Ops.getTodayKey(appContext).equals(getDisplayedDay());

        final int position = tracker.getIndex();
        // 0 = labelled states, 1 = signed amounts, 2 = scale from 0 to 10
        int trackingType = tracker.readInt("type", -1);

        final TableLayout table = (TableLayout) AppUtils.inflateLayout(appContext, container, R.layout.mtc_history_table_container);

        final LinearLayout headerNote = (LinearLayout) table.findViewById(R.id.header_note);
        if (headerNote != null && index > 0) {
            headerNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOldValues = ManualTrackingCard.buildTrackingParams(appContext, cardData, editedTracker, index, true, getDisplayedDay());

                    AppUtils.logError("createHistoryTable mEditedMT=" + editedTracker + "mOldValues" + mOldValues);
                    editedTrackerId2 = editedTracker.getIndex();
                    editing = true;

                    showRecordListDialog(list, position, index);
                }
            });
        } else {
            if (headerNote != null && index <= 0) {
                ImageView iconEdit = (ImageView) headerNote.findViewById(R.id.edit);
                if (iconEdit != null) {
                    iconEdit.setVisibility(ImageView.INVISIBLE);
                }
            }
        }

        boolean divideByDay = Conf.getBoolean(appContext, PrefKey.LOG_DIVIDE_BY_DAY.name());
        boolean shortTimestamp = Conf.getBoolean(appContext, PrefKey.LOG_SHORT_TIMESTAMP.name());

        int total = 0;
        int total0 = 0;
        int total1 = 0;
        int total2 = 0;
        int total3 = 0;
        int total4 = 0;
        int total5 = 0;
        int total6 = 0;
        int total7 = 0;
        int total8 = 0;
        int total9 = 0;
        int total10 = 0;

        int subTotal = 0;
        int currentGroupSubtotal = 0;
        int dailyCount = 0;
        float dailyTotal = 0f;
        int recordCount = 0;
        int notesCount = 0;

        int noTotal = 0;
        int yesTotal = 0;
        int backTotal = 0;

        int lastGroup = -1;
        int lastDividerGroup = -1;
        boolean oddRow = true;

        int value, rowBgColor;

        for (int row = 0; row < list.size(); row++) {
            TimedRecord history = list.get(row);

            String value2 = null;
            // Same per-day averaging as buildStatsHtml: on each new day id, the previous day's
            // mean is added to dailyTotal.
            if (history.getRank() != lastGroup) {
                dailyCount++;
                lastGroup = history.getRank();

                if (trackingType == 1 || trackingType == 2) {
                    dailyTotal += currentGroupSubtotal > 0 ? Float.valueOf(subTotal) / Float.valueOf(currentGroupSubtotal) : 0;
                    subTotal = 0;
                    currentGroupSubtotal = 0;
                }
            }

            value = history.getTotal();
            value2 = AppUtils.toStringDefault(value);

            if (trackingType == 1) {
                value2 = value > 0 ? "+" + value2 : value2;
                total += value;
                subTotal += value;
                currentGroupSubtotal++;
            } else if (trackingType == 2) {
                value2 = "" + value;
                total += value;
                subTotal += value;
                currentGroupSubtotal++;

                if (value == 0) {
                    total0++;
                } else {
                    if (value == 1) {
                        total1++;
                    } else {
                        if (value == 2) {
                            total2++;
                        } else {
                            if (value == 3) {
                                total3++;
                            } else {
                                if (value == 4) {
                                    total4++;
                                } else {
                                    if (value == 5) {
                                        total5++;
                                    } else {
                                        if (value == 6) {
                                            total6++;
                                        } else {
                                            if (value == 7) {
                                                total7++;
                                            } else {
                                                if (value == 8) {
                                                    total8++;
                                                } else {
                                                    if (value == 9) {
                                                        total9++;
                                                    } else {
                                                        if (value == 10) {
                                                            total10++;
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (trackingType == 0) {
                value2 = yesNoLabel(appContext, tracker, value);

                if (value == 1) {
                    yesTotal++;
                } else if (value == 2) {
                    backTotal++;
                } else if (value == 0) {
                    noTotal++;
                }
            }

            String note = history.getNote();
            String timestamp = "-";

            // Modes 1 and 2 replace the timestamp, from the second row on, with the time elapsed
            // since the first or the previous record. A gap of zero or less shows "-".
            if (row != 0 && (diffFromFirst || showDiffs)) {
                long log_ms_diff = diffFromFirst ? history.getCreatedAt() - list.get(0).getCreatedAt() : history.getCreatedAt() - list.get(row -1).getCreatedAt();

                if (log_ms_diff > 0) {
                    timestamp = DateTimeUtils.formatElapsed(log_ms_diff);
                }
            } else {
                String logDateStr = DateTimeUtils.formatRelativeDateMillis(appContext, history.getCreatedAt(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);

                // Short timestamps keep the part after the first comma of the relative date, if
                // there is one.
                if (shortTimestamp) {
                    String[] elems = logDateStr.split(",");
                    logDateStr = elems.length > 1 ? elems[1].trim() : logDateStr;
                }

                String logTimeStr = DateTimeUtils.formatMillisCustom(appContext, history.getCreatedAt(), null, null, false, false, false, true, true, !shortTimestamp, false);

                timestamp = headerNoGroup ? logTimeStr : logDateStr + " " + logTimeStr;
            }

            TableRow rowItem;

            boolean isNewGroup = false;

            // Dividers appear only when timestamps are requested and divide-by-day is on, one at
            // each change of day id.
            if (divideByDay && showTimestamps && lastDividerGroup != history.getRank()) {
                rowItem = (TableRow) AppUtils.inflateLayout(appContext, container, R.layout.mtc_history_table_row_divider);
                TextView mtcCell2 = (TextView) rowItem.findViewById(R.id.mtc_history_timestamp);

                isNewGroup = true;

                String date = DateTimeUtils.formatDateString(appContext, history.getLabel());
                mtcCell2.setText(date + ":");

                table.addView(rowItem);

                lastDividerGroup = history.getRank();
            }

            // Row backgrounds alternate, starting again after each day divider
            oddRow = isNewGroup || !oddRow;
            rowBgColor = oddRow ? R.layout.mtc_history_table_row_odd : R.layout.mtc_history_table_row_even;

            rowItem = (TableRow) AppUtils.inflateLayout(appContext, container, rowBgColor);

            TextView mtcCell = (TextView) rowItem.findViewById(R.id.mtc_history_timestamp);
            mtcCell.setText(timestamp);

            TextView mtcCell2 = (TextView) rowItem.findViewById(R.id.mtc_history_value);

            if (mtcCell2 != null) {
                AppUtils.setHtmlText(mtcCell2, value2);
            }

            TextView mtcCell3 = (TextView) rowItem
                    .findViewById(R.id.mtc_history_note);

            if (mtcCell3 != null) {
                boolean hasNote = !AppUtils.isBlank(note);

                if (hasNote) {
                    notesCount++;
                    mtcCell3.setText(note);
                }

                // Only the list form (index 0 or below) lets notes wrap onto several lines.
                if (index <= 0) {
                    mtcCell3.setSingleLine(false);
                }
            }

            table.addView(rowItem);
            recordCount++;
        }

        if (currentGroupSubtotal > 0) {
            if (trackingType == 1 || trackingType == 2) {
                dailyTotal += Float.valueOf(subTotal) / Float.valueOf(currentGroupSubtotal);
            }
        }

        TableRow rowItem3 = (TableRow) AppUtils.inflateLayout(appContext, container, R.layout.mtc_history_table_row_summary);

        TextView mtcCell5 = (TextView) rowItem3.findViewById(R.id.mtc_history_value);
        TextView mtcCell6 = (TextView) rowItem3.findViewById(R.id.mtc_history_note);

        // The summary needs at least two records and both target cells in the inflated row.
        if (recordCount > 1) {
            if (mtcCell5 != null && mtcCell6 != null) {
                TextView mtcCell4 = (TextView) rowItem3.findViewById(R.id.mtc_history_timestamp);
                mtcCell4.setText(getString(R.string.x_records, AppUtils.toStringDefault(Integer.valueOf(recordCount))));

                if (trackingType == 1) {
                    String sum1 = (total > 0 ? "+" : "") + AppUtils.toStringDefault(Integer.valueOf(total));

                    String summaryText;

                    // A single day's table, or a list spanning one day, averages per record; a
                    // multi-day list averages per day. Example: a total of 12 in 4 records over 2
                    // days gives 3 per record, or 6 per day.
                    if (index > 0 || dailyCount == 1) {
                        float averagePerEntry = Float.valueOf(total) / Float.valueOf(list.size());

                        String average1 = AppUtils.formatNumber(averagePerEntry, 1);

                        average1 = averagePerEntry > 0 ? ("+" + average1) : average1;

                        summaryText = "<b>" + getString(R.string.sum) + "</b>:<br/>" + sum1 + "<br/><br/><b>" + getString(R.string.avg) + "</b>:<br/>" + average1;
                    } else {
                        float averagePerDay = Float.valueOf(total) / Float.valueOf(dailyCount);

                        String average2 = AppUtils.formatNumber(averagePerDay, 1);
                        average2 = averagePerDay > 0 ? ("+" + average2) : average2;

                        summaryText = "<b>" + getString(R.string.sum) + "</b>:<br/>" + sum1 + "<br/><br/><b>" + getString(R.string.avg) + "</b>:<br/>" + String.format("%s/%s", average2, getString(R.string.day));
                    }

                    AppUtils.setHtmlText(mtcCell5, summaryText);
                } else if (trackingType == 2) {
                    StringBuilder buffer = new StringBuilder();

                    if (total0 > 0) {
                        buffer.append("<br/>" + total0 + "x&nbsp;&nbsp;&nbsp;0");
                    }

                    if (total1 > 0) {
                        buffer.append("<br/>" + total1 + "x&nbsp;&nbsp;&nbsp;1");
                    }

                    if (total2 > 0) {
                        buffer.append("<br/>" + total2 + "x&nbsp;&nbsp;&nbsp;2");
                    }

                    if (total3 > 0) {
                        buffer.append("<br/>" + total3 + "x&nbsp;&nbsp;&nbsp;3");
                    }

                    if (total4 > 0) {
                        buffer.append("<br/>" + total4 + "x&nbsp;&nbsp;&nbsp;4");
                    }

                    if (total5 > 0) {
                        buffer.append("<br/>" + total5 + "x&nbsp;&nbsp;&nbsp;5");
                    }

                    if (total6 > 0) {
                        buffer.append("<br/>" + total6 + "x&nbsp;&nbsp;&nbsp;6");
                    }

                    if (total7 > 0) {
                        buffer.append("<br/>" + total7 + "x&nbsp;&nbsp;&nbsp;7");
                    }

                    if (total8 > 0) {
                        buffer.append("<br/>" + total8 + "x&nbsp;&nbsp;&nbsp;8");
                    }

                    if (total9 > 0) {
                        buffer.append("<br/>" + total9 + "x&nbsp;&nbsp;&nbsp;9");
                    }

                    if (total10 > 0) {
                        buffer.append("<br/>" + total10 + "x&nbsp;10");
                    }

                    String summaryText;

                    String average3 = "<b>" + getString(R.string.avg) + "</b>:<br/>";
                    // The scale average is the mean of the per-day means: days averaging 4 and 6
                    // give 5.0.
                    float avg5 = Float.valueOf(dailyTotal) / Float.valueOf(dailyCount);
                    String avg4 = String.format("%.1f", avg5);

                    average3 = average3 + (index > 0 || dailyCount == 1 ? avg4 : String.format("%s/%s", avg4, getString(R.string.day)));

                    summaryText = average3 + String.format("<br/>%s", buffer.toString());

                    AppUtils.setHtmlText(mtcCell5, summaryText);
                } else if (trackingType == 0) {
                    // options[0], [1] and [2] label the values 0, 1 and 2; counts of zero are left
                    // out.
                    String[] options = getTypeValues(appContext);

                    ArrayList<String> summaryList = new ArrayList<>();
                    if (noTotal > 0) {
                        summaryList.add(AppUtils.toStringDefault(Integer.valueOf(noTotal)) + " " + options[0]);
                    }
                    if (yesTotal > 0) {
                        summaryList.add(AppUtils.toStringDefault(Integer.valueOf(yesTotal)) + " " + options[1]);
                    }
                    if (backTotal > 0) {
                        summaryList.add(AppUtils.toStringDefault(Integer.valueOf(backTotal)) + " " + options[2]);
                    }

                    mtcCell5.setText(AppUtils.joinStringLists("\n", summaryList));
                }

                mtcCell6.setText(getString(R.string.x_notes, AppUtils.toStringDefault(Integer.valueOf(notesCount))));

                table.addView(rowItem3);
            }
        }

        return table;
    }

    /**
     * onResume checks and clears this flag; it is separate from autoRefreshEnabled.
     */
    public static volatile boolean autoRefresh = true;
    private boolean mPopulateRequested = false;
    private boolean mContentNeedsUpdate = false;
    private boolean mWarnNonTodayDate;
    private int mClickMode = 10;
    private TaskObject mEditedTracker = null;
    private CodedValue mEditedGroup = null;
    private CodedValue mPreviousGroup = null;
    public Intent mIntent;
    public int profileId;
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
    /**
     * Time of the last spoken not-today notice, used by onResume to space the notices apart.
     */
    private long mLastNonTodayDateWarningTime = 0L;
    private LayoutInflater mLayoutInflater;
    private ViewGroup mDecorParent;
    public LinearLayout bottomBar;
    private LinearLayout mCellContainer;
    private LinearLayout mSummaryLayout;
    private LinearLayout outerLayout;
    private TextView countView;
    private FlexibleDialog mDateDialog;
    private String mDateFrom;
    private String mDateFilter = PrefKey.TODAY.name();
    private int mEditedId2 = -1;
    private int mEditedGId = -1;
    private SparseIntArray mSelIds = new SparseIntArray();
    private SparseBooleanArray mCellsGS = new SparseBooleanArray();
    private boolean mDefaultExpanded = false;
    private boolean mGroupPopulated;
    private boolean mMultiSelect;

    /**
     * Receives picker results. Request 10001 is parsed as a ringtone pick and ignored unless it
     * reports "ok" with a different value. Request 10002 takes the returned URI, with "%20" turned
     * back into spaces. Either result becomes the tracker's sound through setSound; other request
     * codes are ignored.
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
                String returnedData[] = AppUtils.parseRingtoneResult(requestCode, resultCode, data);
                if (!returnedData[0].equals("ok")
                        || returnedData[1] == editedTracker.getScript(appContext, false, false)) {
                    return;
                }
                foundScript = returnedData[1];
                break;
            case 10002:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                foundScript = data.getData().toString().replace("%20", " ");
                break;
            default:
                return;
        }
        setSound(foundScript);
    }

    /**
     * Closes the navigation drawer first when it is open.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * In selection mode, the bottom button returns the selected tracker ids, joined into a
     * DATA_STR extra, with RESULT_OK and finishes. With nothing selected it does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppUtils.getButtonTextId()) {
            if (mSelIds.size() > 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(ActionType.DATA_STR.name(),
                        AppUtils.joinSparseKeys(true, mSelIds));
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Order matters. The contexts and the theme profile come first, because ThemeHelper and
     * IconSet depend on the profile. Preferences and the intent are read before the header is
     * built, so the header shows the right day. Saved group states go into cellSelected before any
     * group cell reads them. The list itself is first built by onResume.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext2 = getApplicationContext();
        appContext = this;
        localContext = appContext2;
        mIntent = getIntent();
        extras = mIntent.getExtras();
        profileId = AppUtils.applyThemeToActivity(this);
        cardAdapter = ThemeHelper.getInstance(appContext, profileId);
        colorCatalog = IconSet.forTheme(appContext, profileId);
        // dialogHandler is created on that background thread, so it stays null until the thread
        // runs; onDestroy quits its looper.
        Runnable thread = new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();//prepare looper in non UI thread
                    dialogHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(appContext, "e", "NonUI looper error:", t);
                }
            }
        };
        new Thread(thread).start(); //Start a thread, to have a dedicated looper thread

        Bundle mSavedInstanceState = savedInstanceState;
        if (mSavedInstanceState == null) mSavedInstanceState = new Bundle();

        mainHandler = new Handler();

        setContentView(R.layout.manual_tracking_card);
        Conf.setCachedInt(logTimestampTypeKey, 0);

        loadConfig();
        handleIntent(mIntent, "onCreate");

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        Bundle bundle = getIntent().getExtras();
        extras = bundle;
        if (bundle != null) {
            destinationType = bundle.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
            mClickMode = extras.getInt("MODE", 10);
        }
        // The list's rows read the click mode, the selection and the groups' expanded flags under
        // these names.
        clickMode = mClickMode;
        mSelIds = selectedIds;
        mCellsGS = cellSelected;

        AppUtils.setupNavigationDrawer(appContext, getSupportActionBar(),
                colorCatalog, destinationType, destinationId, null);


        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);

        outerLayout = (LinearLayout) findViewById(R.id.outer);
        buttonContainer = outerLayout;

        // Saved expanded states are restored only when both arrays exist and have the same
        // non-zero length.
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
        cellContainer = mCellContainer;
        inflater = mLayoutInflater;

        mCellContainer.addView(createDateHeader());

        mCellContainer.addView(createSummaryView());

        mDateDialog = new FlexibleDialog(appContext);

        // Makes the first onResume reload the list.
        mContentNeedsUpdate = true;
        initSelectionBar();

    }

    /**
     * A long press on a group header opens the group menu in place of the system context menu, and
     * the group from the view's tag becomes the edited group. Group 0, or a press while the
     * definition dialog is visible, opens nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (mDefineManualTrackerDialog != null && mDefineManualTrackerDialog.isVisible()) {
            return;
        }
        if (v.getId() == AppUtils.getExpanderInnerId() ) {
            mEditedGroup = (CodedValue) v.getTag();
            mEditedGId = mEditedGroup.getCode();
            if (mEditedGroup != null && mEditedGId > 0) {
                mGroupPopulated = true;
                // The group's edit and delete actions read the group under these names.
                editedGroup = mEditedGroup;
                editedGroupId = mEditedGId;
                hasEditedGroup = true;
                mContextMenuDialog = new FlexibleDialog(appContext);

                mContextMenuDialog.putArgument("title", mEditedGroup.getValue());
                mContextMenuDialog.putArgument("__FD_container_no_padding", "__FD_true");
                mContextMenuDialog.putArgument("__FD_leftButton", "__FD_hide");
                mContextMenuDialog.putArgument("__FD_rightButton", "__FD_hide");
                mContextMenuDialog.addElement("listDialog", "ctxGroup");
                mContextMenuDialog.addListItem("ctxGroup", R.string.edit, colorCatalog.getIcon(IconSet.ICON_EDIT));
                mContextMenuDialog.addDivider("ctxGroup");
                mContextMenuDialog.addListItem("ctxGroup", R.string.delete, colorCatalog.getIcon(IconSet.ICON_DELETE));
                mContextMenuDialog.show(getSupportFragmentManager(), "ctxMenu");
            } else {
                AppUtils.logDebug("returning as mEditedMTGroup=" + mEditedGroup +
                        "mEditedMTGroupId=" + mEditedGId);
            }
        }
    }

    /**
     * onOptionsItemSelected matches these items by their titles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(appContext, menu);
        menu.add(R.string.new_log);
        menu.add(R.string.new_log_group);
        menu.add(R.string.nav_settings).setIcon(colorCatalog.getIcon(IconSet.ICON_SETTINGS)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    /**
     * Stops the dialog thread's looper. quitSafely needs API 18, so older versions call quit.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDestroy() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dialogHandler.getLooper().quit();
        } else {
            dialogHandler.getLooper().quitSafely();
        }

        super.onDestroy();
    }

    /**
     * Only the timestamp-mode spinner, id 111, reacts. The rebuild runs on the UI thread for the
     * day id held in destination.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        AppUtils.logDebug("onItemSelected");
        if (arg0.getId() == 111) {
            AppUtils.runOnUi(appContext, mainHandler,
                    createSpinnerChangeRunnable(pos, destination));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * A new launch of the running activity is handled by handleIntent again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.logDebug("start");
        action = intent.getAction();
        extras = mIntent.getExtras();
        handleIntent(intent, "onNewIntent");
    }

    /**
     * Navigation items are handled first. Settings opens the configuration screen with
     * LD_CONFIGURE and clears finishOnStop, so the card is not finished while settings are open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String label = (String) item.getTitle();
        if (AppUtils.onNavigationItemSelected(appContext, item, destinationType, destinationId))
            return true;
        if (label.equals(getString(R.string.new_log))) {
            startTrackerEdit(0);
        }
        if (label.equals(getString(R.string.new_log_group))) {
            openNewGroupDialog();
        }
        if (label.equals(getString(R.string.nav_settings))) {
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

    /**
     * Restores dialog references, and reloads the edited tracker and group from the database by
     * their saved ids. The scroll position is applied 200 ms later through mainHandler.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle b) {
        AppUtils.logDebug("onRestoreInstanceState start");
        super.onRestoreInstanceState(b);

        try {

            mDefineManualTrackerDialog = b.getParcelable("mDefineManualTrackerDialog");
            mDefineDetailDialog = b.getParcelable("mDefineDetailDialog");
            mModifyRecordDialog = b.getParcelable("mModifyRecordDialog");
            mModifyExistingRecordDialog = b.getParcelable("mModifyExistingRecordDialog");
            mDateDialog = b.getParcelable("mDateDialog");
            historyDialog = b.getParcelable("mHistoryDialog");
            mDefineGroupDialog = b.getParcelable("mDefineManualTrackerGroupDialog");
            mContextMenuDialog = b.getParcelable("mContextMenuFD");
            mWaitDialog = b.getParcelable("mWaitDialog");
            if (b.containsKey("mEditedId")) {
                int th = b.getInt("mEditedId");
                if (th > 0) {
                    editing = true;
                    mEditedId2 = th;
                    mEditedTracker = cardData.getManualTrackerById(th);
                    editedTracker = mEditedTracker;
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
                    editedGroup = mEditedGroup;
                    editedGroupId = eg;
                    hasEditedGroup = true;
                    ensureEditedGroup();
                }
            }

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
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }
    }

    /**
     * A pending handed-over id list reloads the list as is and clears autoRefresh. A pending
     * update or autoRefresh clears any id list, reloads preferences and reloads the list. Then the
     * date policy is checked: with TODAY, a shown day other than today returns to today; with
     * SAME_AS_DAY_PLAN, the day follows the day plan's date. reloaded prevents a second reload in
     * the same resume.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);

        boolean reloaded = true;
        if (hasPendingEdit) {
            autoRefresh = false;
            reloadList("onResume - populate requested");
            hasPendingEdit = false;
        } else if (autoRefresh || mContentNeedsUpdate) {
            cachedText = null;
            defaultExpanded = false;
            loadConfig();
            reloadList("onResume - settings changed");
            mContentNeedsUpdate = false;
        } else {
            reloaded = false;
        }

        if (dateFilter.equals(PrefKey.TODAY.name())) {
            String todayKey = Ops.getTodayKey(appContext);
            if (!AppUtils.equalsNullable(todayKey, getDisplayedDay())) {
                clearSavedDate();
                refreshHeader();
                if (!reloaded)
                    reloadList("onResume");
            }
        } else if (!dateFilter.equals(PrefKey.LAST_SELECTED.name())){
            if (dateFilter.equals(PrefKey.SAME_AS_DAY_PLAN.name())) {
                String date = AppUtils.getStringPref(appContext, "dateToDisplay");
                if (!AppUtils.equalsNullable(getDisplayedDay(), date)) {
                    setDisplayedDate(date);
                    if (!reloaded)
                        reloadList("onResume");
                }
            }
        }

        // With the day warning on, a displayed day other than today is announced, at most once
        // every 900000 ms.
        long time = System.currentTimeMillis();
        // Announce at most every 15 minutes that the displayed date is not today
        if (dataChanged && (time - mLastNonTodayDateWarningTime) > 900000) {
            if (!getDisplayedDay().equals(Ops.getTodayKey(appContext))) {
                AppUtils.showNotice(appContext,
                        false, getString(R.string.date_not_today_tts) + " " +
                                DateTimeUtils.formatRelativeDate(appContext, DateTimeUtils.parseDate(getDisplayedDay()),
                                        Boolean.TRUE, Boolean.FALSE, null),
                        0, 0, 0, 1, null, true);
                mLastNonTodayDateWarningTime = time;
            }
        }

    }

    /**
     * Dismisses the date dialog, then saves the dialog references and the ids of the edited
     * tracker and group when they are positive. Each group's expanded state goes in as two
     * parallel arrays, along with the scroll position. onCreate and onRestoreInstanceState read
     * them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle b) {
        AppUtils.logDebug("onSaveInstanceState start");
        super.onSaveInstanceState(b);
        try {
            try {
                if (mDateDialog != null && mDateDialog.isVisible()) {
                    mDateDialog.dismiss();
                }
            } catch (Exception e) {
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

            if (editedTracker != null) {
                if (editedTracker.getIndex() > 0)
                    b.putInt("mEditedId", editedTracker.getIndex());
            }
            if (mEditedGroup != null) {
                if (mEditedGroup.getCode() > 0)
                    b.putInt("mEditedGId", mEditedGroup.getCode());
            }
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

    /**
     * When AppUtils.hasScreenChanged reports a change for the profile this activity was themed
     * with, the main screen opens and this one finishes.
     */
    @Override
    protected void onStart() {

        if (AppUtils.hasScreenChanged(this, profileId)) {
            AppUtils.openMain(appContext);
            finish();
        }

        super.onStart();
        AppUtils.reportActivityStart2(appContext);

        if (cardData == null || !cardData.isOpen())
            cardData = GoalistDatabase.getInstance(appContext2);

    }

    /**
     * finishOnStop is set for notification and widget launches, so leaving the screen closes it.
     */
    @Override
    protected void onStop() {
        AppUtils.reportActivityStop2(appContext);
        super.onStop();
        Ops.silenceSpeech(appContext);

        if (finishOnStop)
            finish();
    }

    /**
     * Builds the three counters that updateCounters fills: the unknown field shows the neutral
     * count, the negative field the bad count and the positive field the good count.
     */
    public LinearLayout createSummaryView() {

        mSummaryLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.manual_tracker_summary, mCellContainer, false);

        countView = (TextView) mSummaryLayout.findViewById(R.id.mti_sum_unknown);
        dateLabel = (TextView) mSummaryLayout.findViewById(R.id.mti_sum_negative);
        dateView = (TextView) mSummaryLayout.findViewById(R.id.mti_sum_positive);
        countView.setBackgroundResource(colorCatalog.getIcon(IconSet.BG_SUM_UNKNOWN));
        dateLabel.setBackgroundResource(colorCatalog.getIcon(IconSet.BG_SUM_NEGATIVE));
        dateView.setBackgroundResource(colorCatalog.getIcon(IconSet.BG_SUM_POSITIVE));

        return (mSummaryLayout);
    }

    /**
     * Opens the month calendar for editedTracker. The previous, next and reset buttons move the
     * grid and refill it. The grid, its container and the web view are kept in fields, so record
     * changes can repaint single cells through refreshRecord and a move can arm the grid's marker.
     */
    public void showTrackerHistory() {
        final int logType = editedTracker.readInt("type", -1);
        dialogLayout = FlexibleDialog.createCalendarContainer(appContext);
        webView = FlexibleDialog.createWebView(appContext, true, true, true);
        calendarGrid = new CalendarGrid(appContext, dialogHandler, mainHandler,dialogLayout, getDisplayedDay());
        View.OnClickListener previ = new View.OnClickListener() {
            public void onClick(View view) {
                calendarGrid.previousMonth();
                populateCalendar(calendarGrid, dialogLayout, webView, calendarGrid.getCurrentDate(), logType);
            }
        };
        View.OnClickListener nexti = new View.OnClickListener() {
            public void onClick(View view) {
                calendarGrid.nextMonth();
                populateCalendar(calendarGrid, dialogLayout, webView, calendarGrid.getCurrentDate(), logType);
            }
        };
        View.OnClickListener reseti = new View.OnClickListener() {
            public void onClick(View view) {
                calendarGrid.resetToNow();
                populateCalendar(calendarGrid, dialogLayout, webView, calendarGrid.getCurrentDate(), logType);
            }
        };
        historyDialog = FlexibleDialog.newHistoryDialog(appContext, dialogHandler, mainHandler,
                calendarGrid, dialogLayout, webView, previ, nexti, reseti);

        populateCalendar(calendarGrid, dialogLayout, webView, getDisplayedDay(), logType);
        historyDialog.show(getSupportFragmentManager(), "trackerHistory");
    }

    private boolean showActions;
    private FlexibleDialog trackerDialog;

    /**
     * Builds one row for the list's day, or returns null when a visibility setting hides that row.
     * The row is counted in colorCounts by its color, and the returned map holds the container,
     * name, value and sub-line views under fixed keys.
     */
    public Map<String, View> buildTrackerItem(TaskObject it) {
        Map<String, Object> params =
                buildTrackingParams(this.appContext,
                        this.cardData,
                        it,
                        this.defaultDayId,
                        true,
                        this.getDisplayedDay());

        int color = (Integer) params.get("color");

        if (!this.showDeleteButton) {
            int deleteColor = colorCatalog.getColor(IconSet.COLOR_NEUTRAL);
            if (color == deleteColor) {
                return null;
            }
        }

        if (!this.showEditButton) {
            int editColor = colorCatalog.getColor(IconSet.COLOR_GOOD);
            if (color == editColor) {
                return null;
            }
        }

        if (!this.showFailed) {
            int failedColor = colorCatalog.getColor(IconSet.COLOR_BAD);
            if (color == failedColor) {
                return null;
            }
        }

        // Three monitoring filters apply to completed trackers that have a record queue entry.
        // They hide rows that are not due, rows that are due but cannot notify, and rows that are
        // due and can notify.
        if (this.checkOps && Modules.isModuleAvailable(this.appContext, R.integer.mod_prds_id, 300) &&
             it.isCompleted() && (!this.showAlarmButton || !this.showMultiChoice || !this.showPlanAlarming)) {

            Ops.RecordQueue queue = Ops.recordQueue;
            int recordIdx = queue.indexOfRecord(it.getIndex());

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

    /**
     * The date arguments are not used; the chart dialog covers the tracker by its id.
     */
    public void showGraphHistory(String dateFrom, String dateTo) {
        if (this.editedTracker == null) {
            return;
        }

        DialogFactory.createHistoryDialog(this.appContext, this.dialogHandler, this.mainHandler, "log", this.editedTracker.getIndex())
                .show(getSupportFragmentManager(), "graphHistory");
    }

    /**
     * Passes player state changes to the open recording dialog, so its controls follow playback.
     */
    @Override
    public void onStateChanged(String audioItem, int resId, int action, Object value) {
        AppUtils.logError(String.format("%s: tag=%s, elem=%s, action=%s, data=%s", "TaskCard audioNotif",
                audioItem, resId, action, value));
        if (audioItem.equals("PLAY_RECORD")) {
            if (this.fileNameDialog != null) {
                this.fileNameDialog.updateAudioControls(audioItem, resId, action, value);
            }
        }
    }

    /**
     * Detail step for a new yes/no tracker; onPositive reads t0succVal under the tag
     * defineTracker0Details.
     */
    public void showTracker0Details() {
        this.detailDialog = new FlexibleDialog(this.appContext);

        this.setupType0Dialog(this.detailDialog);

        this.detailDialog.show(getSupportFragmentManager(), "defineTracker0Details");
    }

    /**
     * Shows the tracker's records between two dates in a table dialog, with a loading dialog
     * covering the query. A blank start date becomes today offset by -(N - 1) days, where N is
     * LOG_HIST_LIST_DAYS; N = 7 gives -6, so the range spans N days ending today. The footer
     * button shows the range and the timestamp mode and opens the options dialog.
     */
    public void showHistoryList(String dateFrom, String dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;

        if (AppUtils.isBlank(dateFrom)) {
            this.dateFrom = DateTimeUtils.formatDateOffset(this.appContext,
                    DateTimeUtils.getTodayKey(this.appContext),
                    (Conf.getInt2(this.appContext, PrefKey.LOG_HIST_LIST_DAYS.name()) - 1) * -1);
        }
        if (AppUtils.isBlank(dateTo)) {
            this.dateTo = Ops.getTodayKey(this.appContext);
        }

        FlexibleDialog dl = DialogFactory.showLoadingDialog(this.appContext);
        FlexibleDialog.showInBackground(this.appContext, dl, "wait");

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
        this.confirmDialog3.setType("view");
        this.confirmDialog3.setCustomView(sep);

        this.confirmDialog3.addItem("view", "table");

        // -1 selects the list form of the table: no editing from the header, notes spanning
        // several lines, and day dividers when enabled.
        TableLayout tl = this.createHistoryTable(data, this.editedTracker, -1, true);
        if (tl != null) {
            this.confirmDialog3.setCustomView(tl);
        }

        this.confirmDialog3.addItem("button", "tt");
        this.confirmDialog3.setDestContainer(2);

        this.confirmDialog3.setTextValue(
                DateTimeUtils.formatDateString(this.appContext, this.dateFrom) + " - " +
                        DateTimeUtils.formatDateString(this.appContext, this.dateTo) + "\n" + AppUtils.getStringArray2(this.appContext, R.array.mt_hist_time)[this.getLogTimestampType()]);
        this.confirmDialog3.setItemClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ManualTrackingCard.this.showHistoryDialog(
                                ManualTrackingCard.this.dateFrom,
                                ManualTrackingCard.this.dateTo);
                    }
                });

        this.confirmDialog3.show(getSupportFragmentManager(), "historyList");

        FlexibleDialog.hideDialogWhenReady(dl);
    }

    /**
     * Detail step for a new number tracker; onPositive reads its "detail" value under the tag
     * defineTracker1Details.
     */
    public void showTracker1Details() {
        this.detailDialog = new FlexibleDialog(this.appContext);

        this.setupType1Dialog(this.detailDialog, R.string.mtc_tracker_details_dialog_type1_msg);

        this.detailDialog.show(getSupportFragmentManager(), "defineTracker1Details");
    }

    /**
     * Adds the yes/no value spinner and note input to recordDialog2, based on the day's records.
     * The spinner starts at the record's value when it is above 0, and an existing note is
     * preloaded.
     */
    public void buildTimestampRecordDialog(TaskObject anEditedMT, List<TimedRecord> records, int day) {
        if (records == null) {
            records = this.cardData.getManualTrackerDataForDay(day, anEditedMT.getIndex());
        }

        // Only the first record of the day is used. Its timestamp is stored so that onPositive can
        // delete it before writing the replacement.
        if (records.size() > 1) {
            AppUtils.logWithTag("e", "More than 1 record for type 0");
            TimedRecord keep = records.get(0);
            records = new ArrayList<TimedRecord>();
            records.add(keep);
        }

        if (records.size() == 1) {
            this.recordDialog2.setStoredLong("timestamp", records.get(0).getCreatedAt());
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
        this.recordDialog2.setTag("record");
        this.recordDialog2.setType("multiLineSpinner");
        this.recordDialog2.setList(getTypeValues(appContext));
        if (type > 0) {
            this.recordDialog2.setSelection(type);
        }

        this.recordDialog2.addItem("view", "spacerNoteH3");
        this.recordDialog2.setCustomView(this.recordDialog2.createSpacer(16));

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

    /**
     * Scale trackers reuse the number detail element and its dialog tag, so onPositive handles
     * both types the same way; only the message differs.
     */
    public void showTracker2Details() {
        this.detailDialog = new FlexibleDialog(this.appContext);

        this.setupType1Dialog(this.detailDialog, R.string.mtc_tracker_details_dialog_type2_msg);

        this.detailDialog.show(getSupportFragmentManager(), "defineTracker1Details");
    }

    /**
     * Adds value and note inputs and, below them, the groupTT group holding the timestamp-mode
     * spinner, id 111, whose changes reach onItemSelected. When a record is being edited, the
     * inputs start from it.
     */
    public void buildNumberRecordDialog() {
        this.recordDialog2.addItem("separator", "sepNum");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_number_header));
        this.recordDialog2.addItem("numberInput", "record");
        this.recordDialog2.putBoolean("seamless", true);
        this.recordDialog2.setDialogId(103);
        this.recordDialog2.setCursorEnd();
        this.recordDialog2.requestFocus();
        this.recordDialog2.setHintText(this.getString(R.string.mt_record_dialog_value_type1_hint));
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
        this.recordDialog2.setType("group");
        this.recordDialog2.setTag("groupTT");
        this.recordDialog2.startRow();
        this.recordDialog2.setTag("timestampType");
        this.recordDialog2.setType("multiLineSpinner");
        this.recordDialog2.setList(AppUtils.getStringArray2(this.appContext, R.array.mt_hist_time));
        this.recordDialog2.setSelection(this.getLogTimestampType());
        this.recordDialog2.setDialogId(111);
        this.recordDialog2.setSpinnerListener(this);
    }

    /**
     * Same layout as the number dialog, with a rating control in place of the number input.
     * onPositive reads the control as "rating".
     */
    public void buildRatingRecordDialog(TaskObject anEditedMT, List<TimedRecord> records, int day) {
        if (records == null && anEditedMT != null) {
            records = this.cardData.getManualTrackerDataForDay(day, anEditedMT.getIndex());
        }

        this.recordDialog2.addItem("RATING", "rating");
        if (this.editedRecord != null) {
            this.recordDialog2.setSelection(this.editedRecord.getTotal());
        }

        this.recordDialog2.addItem("view", "spacerNoteH3");
        this.recordDialog2.setCustomView(this.recordDialog2.createSpacer(16));

        this.recordDialog2.addItem("separator", "sepNote");
        this.recordDialog2.setHeader(getString(R.string.mtc_log_note_header));
        this.recordDialog2.setPadded(false);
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
        this.recordDialog2.setType("group");
        this.recordDialog2.setTag("groupTT");
        this.recordDialog2.startRow();
        this.recordDialog2.setTag("timestampType");
        this.recordDialog2.setType("multiLineSpinner");
        this.recordDialog2.setList(AppUtils.getStringArray2(this.appContext, R.array.mt_hist_time));
        this.recordDialog2.setSelection(this.getLogTimestampType());
        this.recordDialog2.setDialogId(111);
        this.recordDialog2.setSpinnerListener(this);
    }

    /**
     * Starts a new tracker in the group with code pos. The edit state is cleared first, so the
     * dialog opens empty under the new-log title.
     */
    public void startTrackerEdit(int pos) {
        this.resetEdited2();
        this.showManualTrackerDialog(null, pos);
    }

    /**
     * Builds the tracker definition dialog: name, type for new trackers, group, success details
     * for existing trackers by type, and importance. A position that is not negative sets the
     * tracker's group code, and a code not among the loaded groups falls back to 0.
     */
    public void showManualTrackerDialog(String error, int position) {
        this.trackerDialog = new FlexibleDialog(this.appContext);
        // readTrackerDetails and processPass read the dialog's values under this name.
        this.dateDialog = this.trackerDialog;

        if (this.editedTracker == null) {
            AppUtils.logWithTag("e", "defineManualTrackerDialog resetting mEditedMT");
            this.editedTracker = new TaskObject();
        }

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

        if (!this.editing) {
            this.trackerDialog.addItem("view", "spacerTypeH3");
            this.trackerDialog.setCustomView(this.trackerDialog.createSpacer(16));
            this.trackerDialog.addItem("separator", "sepType");
            this.trackerDialog.setHeader(this.getString(R.string.mt_tracker_type_intro));
            this.trackerDialog.addItem("multiLineSpinner", "trackerTypeIdSpinner");
            this.trackerDialog.setList(getLogTypes(this.appContext));
            int type = this.editedTracker.readInt("type", -1);
            if (type > -1) {
                this.trackerDialog.setSelection(type);
            }
        }

        this.trackerDialog.addItem("view", "spacerGroupH3");
        this.trackerDialog.setCustomView(this.trackerDialog.createSpacer(16));
        this.trackerDialog.addItem("separator", "sepGroup");
        this.trackerDialog.setHeader(this.getString(R.string.mt_tracker_group_intro));
        this.trackerDialog.startRow();
        this.trackerDialog.setTag("trackerGroupIdx");
        this.trackerDialog.setType("multiLineSpinner");

        // The group spinner lists "no group" followed by the groups in loaded order, and
        // groupIndexes maps each code to its spinner position. Example: codes 7 and 3 give 7→1 and
        // 3→2, with 0→0.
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
        this.trackerDialog.setCustomView(this.trackerDialog.createSpacer(16));
        this.trackerDialog.addItem("separator", "sepImp");
        this.trackerDialog.setHeader(this.getString(R.string.importance) + ":");
        this.trackerDialog.addItem("numberInput", "imp");
        this.trackerDialog.putBoolean("seamless", true);
        this.trackerDialog.setDialogId(111);
        this.trackerDialog.setCursorEnd();

        this.trackerDialog.setSelection(this.editedTracker.getThreshold());

        this.trackerDialog.show(getSupportFragmentManager(), "defineManualTracker");
    }

    /**
     * Count of rows with the neutral color in the current run.
     */
    public int getDeleteColorCount() {
        return this.colorCounts.get(this.colorCatalog.getColor(IconSet.COLOR_NEUTRAL));
    }

    /**
     * Clears any edited group, so the dialog opens with the new-group title and saving adds a
     * group.
     */
    public void openNewGroupDialog() {
        this.clearEditedItem();
        this.showGroupDialog(null);
    }

    /**
     * Builds the group name dialog, showing error when one is given. The title is "new group"
     * while editedGroupId is -1, otherwise the group's name.
     */
    public void showGroupDialog(String error) {
        this.defineGroupDialog = new FlexibleDialog(this.appContext);
        // readGroupName2 reads the typed name under this name.
        this.groupDialog = this.defineGroupDialog;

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

        this.defineGroupDialog.show(getSupportFragmentManager(), "defineManualTrackerGroup");
    }

    /**
     * Writes the neutral, bad and good counts into the summary fields. populateList calls it from
     * posted runnables after each row is added.
     */
    public void updateCounters() {
        this.countView.setText("" + getDeleteColorCount());
        this.dateLabel.setText("" + getSecondaryColorCount());
        this.dateView.setText("" + getPrimaryColorCount());
    }

    /**
     * Same confirmation as confirmDeleteTracker but tagged deleteForeverTracker; onResult then
     * deletes the tracker by id.
     */
    public void confirmDeleteTracker2() {

        if (this.editedTracker == null) {
            AppUtils.logWithTag("e", "mEditedMT=null");
            return;
        }

        DialogFactory.createDialog(this.appContext, this.editedTracker.getTitle(),
                this.getString(R.string.sure_to_remove_it), this.getString(android.R.string.cancel),
                this.getString(R.string.remove), "deleteForeverTracker");

    }

    /**
     * Shows the displayed day in localized form and checks the not-today warning again.
     */
    public void refreshHeader() {
        if (this.titleView != null) {
            this.titleView.setText(DateTimeUtils.formatDayLocalized(this.appContext, this.getDisplayedDay()));
        }
        this.checkDateAndUpdate();
    }
}
