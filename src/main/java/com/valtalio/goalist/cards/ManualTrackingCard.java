package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.List;
import java.util.Map;

/**
 * A single activity that also acts as its own dialog callback, audio listener, item-selection
 * listener and click listener.
 */
public class ManualTrackingCard extends AppCompatActivity implements FlexibleDialog.Callback, AudioRecorder.AudioListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Static, so the count is shared by all instances of this card.
     */
    public static int activeCardCount;
    /**
     * Volatile, so a change made on one thread is seen by other threads without locking.
     */
    public static volatile boolean autoRefreshEnabled = true;
    private static String logTimestampTypeKey = "logTimestampType";
    private FlexibleDialog actionDialog;
    private Map<View, Integer> viewPositions;
    private FlexibleDialog contextMenuDialog;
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
    private boolean dateChanged;
    private boolean showNotes;
    private boolean showTimestamps;
    private boolean isSaving;
    private SparseIntArray rowIndexes;
    private boolean isPaused;
    private boolean isRecording;
    private boolean isPlaying;
    protected Handler mainHandler;
    private boolean hasChanges;
    protected Handler dialogHandler;
    private boolean historyShown;
    public int destinationId;
    private boolean detailsShown;
    public ThemeHelper themeHelper;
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
    public LinearLayout buttonLayout;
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
    private TaskObject editedTracker = null;
    private TaskObject originalTracker = null;
    private CodedValue editedEntry = null;
    private CodedValue originalEntry = null;
    private boolean trackerChanged = false;
    private boolean entryChanged = false;
    private TimedRecord editedRecord = null;
    private long lastClickTime = 0L;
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
    private SparseArray<LinearLayout> groupLayouts = new SparseArray<>();
    public int destination = -1;
    public byte destinationType = 100;
    private boolean pendingFinish = false;
    private String pendingAction = null;

    /**
     * The spec is parsed as key-value text: key "S" goes to t1succSpec and key "N" goes to
     * t1succVal. Unlike setSound, this does not check editedTracker, so it must be set before the
     * call.
     */
    private void applySuccessSpec(String spec) {
        KeyValueStore keyValueStore = new KeyValueStore();
        keyValueStore.load(spec);
        String successSpec = keyValueStore.getString("S");
        String successValue = keyValueStore.getString("N");
        editedTracker.updateField("t1succSpec", successSpec);
        editedTracker.updateField("t1succVal", successValue);
    }

    /**
     * Does nothing when no tracker is being edited. The sound label is refreshed only if the
     * context menu dialog exists.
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
        if (type >= 0 && type <= 2) {
            return type;
        }
        return 0;
    }

    // Builds the HTML summary shown for the given records; logType 0 is yes/no, 1 is a signed number, 2 is a 0..10 scale.
    private String buildStatsHtml(int logType, List<TimedRecord> records, int dayCount) {
        StringBuilder notes = new StringBuilder();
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
            // Records are split into days by rank: each change of rank opens a new day, so records
            // of one day must be adjacent in the list or that day is counted twice.
            if (record.getRank() != lastDay) {
                daysWithEntry++;
                lastDay = record.getRank();
                if (logType == 1 || logType == 2) {
                    // On a day change the finished day's mean is added to averageSum before the
                    // counters reset. On the first record dayRecordCount is still 0, so nothing is
                    // added. Example: values 3 and 5 on one day add 4.0.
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
                if (value == 1) {
                    yesCount++;
                } else if (value == 2) {
                    noCount++;
                }
            }
            if (!AppUtils.isBlank(record.getNote())) {
                Object[] noteArgs = new Object[2];
                noteArgs[0] = DateTimeUtils.formatDateTimeSeconds(appContext, record.getCreatedAt());
                // Note text is HTML-encoded because it is inserted straight into the page markup.
                // The timestamp is formatted down to seconds.
                noteArgs[1] = TextUtils.htmlEncode(record.getNote());
                notes.append(String.format("<b>%s</b>: %s<br/><br/>", noteArgs));
                noteCount++;
            }
        }
        // The last day never meets a rank change, so its mean is added here. With day means 4.0
        // and 6.0, averageTotal is 10.0. For log type 0 it stays 0.
        float averageTotal = dayRecordCount > 0 && (logType == 1 || logType == 2)
                ? averageSum + Float.valueOf(daySum).floatValue() / Float.valueOf(dayRecordCount).floatValue() : averageSum;
        // Page text and rules take the theme's dialog_fg colour. The body and center tags opened
        // here are closed only in the final return.
        String html = String.format("<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>body, hr { color: %s; }td, .alignRight { text-align: right; }.alignLeft { text-align: left; }.padLeft { padding-left: 4px; }.bold { font-weight: bold; }</style></head><body><center>",
                AppUtils.getAttrColorHex(appContext, com.valtalio.goalist.R.attr.dialog_fg));
        String recordsText = getString(com.valtalio.goalist.R.string.x_records,
                AppUtils.toStringDefault(Integer.valueOf(records.size())));
        // Summaries appear only when more than one day is involved: several days with entries, or
        // one such day within a longer range. Because && binds tighter than ||, this reads
        // daysWithEntry > 1 || (daysWithEntry > 0 && dayCount > 1). The same test recurs below.
        if (logType == 1 && (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1)) {
            // Only a positive sum gets a "+" prefix; a zero sum is shown bare.
            String sumText = new StringBuilder().append(total > 0 ? "+" : "")
                    .append(AppUtils.toStringDefault(Integer.valueOf(total))).toString();
            String withSum = html + String.format("<b>%s</b>: %s (%s)<br/>", getString(com.valtalio.goalist.R.string.sum),
                    sumText, recordsText);
            float totalValue = total;
            // Signed averages use the raw total instead. The branch condition keeps daysWithEntry
            // at 1 or more, so this division is never by zero. Example: a total of 14 over 2 days
            // with entry gives 7.0, shown with a leading "+".
            float entryDayAverage = Float.valueOf(totalValue) / Float.valueOf(daysWithEntry);
            String entryDayText = AppUtils.formatNumber(entryDayAverage, 1);
            if (entryDayAverage > 0.0F) {
                entryDayText = "+" + entryDayText;
            }
            float calendarDayAverage = Float.valueOf(totalValue) / Float.valueOf(dayCount);
            String calendarDayNumber = AppUtils.formatNumber(calendarDayAverage, 1);
            String calendarDayText = calendarDayAverage > 0.0F ? "+" + calendarDayNumber : calendarDayNumber;
            // When every day in the range has an entry, both averages are equal, so a single
            // per-day line replaces the two separate ones.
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
                // Table percentages are shares of countTotal, which counts only values 0 to 10.
                // Values outside that range still enter total and the daily means but get no row.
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
                // Scale averages are means of daily means, not of raw values. 10.0 over 2 days
                // with entry gives 5.0, and over 7 calendar days gives 10 / 7 ≈ 1.43. The raw
                // values 3, 5 and 6 would average 4.67, so weighting by day changes the result.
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
                result.append(String.format("<br/>%s", closedTable.toString()));
                html = result.toString();
            } else if (logType == 0 && (daysWithEntry > 1 || daysWithEntry > 0 && dayCount > 1)) {
                String table = html + "<table>";
                String[] typeValues = getTypeValues(appContext);
                // Yes and no records are counted against calendar days here, and the remainder is
                // shown as "?". If there are at least as many such records as days, the remainder
                // is not positive and the "?" row is left out.
                int unknownCount = dayCount - noCount - yesCount;
                if (yesCount > 0) {
                    // typeValues is read at the stored value: index 1 labels the yes count and
                    // index 2 the no count.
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
        // The coverage block appears only when some day in the range lacks an entry. Example: 5 of
        // 7 days with entries gives 2 days without entry.
        if (daysWithEntry != dayCount) {
            // The days-with-entry line is dropped in the single-day case, leaving only the
            // days-without-entry line.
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
            // The break is added only when some day had records, so an empty range starts directly
            // with the coverage lines.
            if (daysWithEntry > 0) {
                html = html + "<br/>";
            }
            html = html + dayStats;
        }
        // The notes section appears for every multi-day range, even when the note count is 0, and
        // for any range that has notes. The extra breaks go before it only when a summary was
        // printed.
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

    public static String[] getLogTypes(Context context) {
        return AppUtils.getStringArray(context, com.valtalio.goalist.R.array.log_types);
    }

    /**
     * Fetches records for dayCount and the tracker's id, then passes them to createStats with the
     * detailed flag and label. tracker must not be null, since its id is read here.
     */
    public static Map<String, Object> loadStats(Context context, GoalistDatabase database, TaskObject tracker, int dayCount,
            boolean detailed, String label) {
        return createStats(context, tracker, database.getRecords(dayCount, tracker.getId()), detailed, label);
    }
}
