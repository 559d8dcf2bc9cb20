package com.valtalio.goalist.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.e;
import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.checklist.CodedValue;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TimedRecord;
import com.valtalio.goalist.dialogs.CalendarGrid;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The card serves as the click listener for the selection bar's main button (see
 * initSelectionBar).
 */
public class ManualTrackingCard extends e implements FlexibleDialog.Callback, AudioRecorder.AudioListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
    public Context appContext;
    public Context appContext2;
    private LayoutInflater inflater;
    protected Handler mainHandler;
    private LinearLayout cellContainer;
    private LinearLayout buttonContainer;
    private ThemeHelper themeHelper;
    private ViewGroup container;
    private GoalistDatabase cardData;
    private FlexibleDialog confirmDialog;
    private FlexibleDialog confirmDialog2;
    private FlexibleDialog dateDialog;
    private FlexibleDialog contextMenuDialog;
    private boolean allInOneGroup;
    private boolean editing;
    private FlexibleDialog fileNameDialog;
    private View currentDateView;
    private TextView dateLabel;
    private FlexibleDialog actionDialog;
    private CalendarGrid recordDialog;
    private FlexibleDialog historyDialog;
    private Map<String, Object> mOldValues;

    public LinearLayout emptyStateLayout;
    public LinearLayout contentLayout;
    public LinearLayout footerLayout;
    public TextView dateLabel2;

    public Intent launchIntent2;

    private TaskObject editedTracker = null;
    private TaskObject originalTracker = null;
    private CodedValue editedGroup = null;
    private CodedValue originalGroup = null;
    private TimedRecord editedRecord = null;

    private boolean hasEditedGroup;
    private boolean diffFromFirst = false;
    private boolean showDiffs = false;

    private int editedTrackerId2 = -1;
    private int editedGroupId = -1;

    private String dateFilter = PrefKey.TODAY.name();
    private boolean checkOps;
    private boolean refreshNeeded;
    private boolean isVisible;
    private boolean zoomable;

    private SparseIntArray selectedIds = new SparseIntArray();
    private LinearLayout buttonLayout;
    private Button actionButton;

    private boolean defaultExpanded = false;

    private Boolean dateChanged = Boolean.FALSE;
    private boolean dirty = false;

    private TextView titleView;
    private String cachedText = null;
    private int llNrSecond;

    /**
     * Resets the group edit state, where -1 marks that no group is being edited.
     */
    public void clearEditedItem() {
        originalGroup = null;
        editedGroup = null;
        editedGroupId = -1;
        hasEditedGroup = false;
    }

    /**
     * Resets the tracker edit state and leaves edit mode, where -1 marks that no tracker is being
     * edited.
     */
    public void resetEdited2() {
        AppUtils.logWithTag("e", "resetEdited()");
        originalTracker = null;
        editedTracker = null;
        editedTrackerId2 = -1;
        editing = false;
    }

    /**
     * Branches are checked in priority order: selected items, then a pending "show all", then an
     * ad-only bar with the wrap button hidden, else no bar.
     */
    public void updateSelectionBar() {
        AppUtils.logError("selected size == " + selectedIds.size());
        if (selectedIds.size() > 0) {
            buttonLayout.setVisibility(TextView.VISIBLE);
            AppUtils.findWrapButton(buttonLayout).setVisibility(TextView.VISIBLE);

            // The count is passed twice, once to pick the plural form and once as the format
            // argument.
            AppUtils.findButton(buttonLayout).setText(getResources().getQuantityString(R.plurals.use_x_selected, selectedIds.size(), selectedIds.size()));
        } else if (!AppUtils.isBlank(cachedText)) {
            buttonLayout.setVisibility(TextView.VISIBLE);
            AppUtils.findWrapButton(buttonLayout).setVisibility(TextView.VISIBLE);
            AppUtils.findButton(buttonLayout).setText(R.string.show_all);
            // This replaces the listener that initSelectionBar installed on the same button.
            AppUtils.findButton(buttonLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cachedText is cleared before reloading, so the next updateSelectionBar call
                    // does not offer "show all" again.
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

    public void clearPendingRecord() {
        editedRecord = null;
    }

    /**
     * refreshAll runs before the saved date changes, and refreshHeader runs after it, so the
     * header reads the new value. A blank name or today's key removes the saved date, so the card
     * follows the current day.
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

        // The default is registered before the preference is read below. The stored value must be
        // an integer string, or Integer.valueOf throws.
        Conf.setDefaultString("dateFontSize", getString(R.string.sett_date_font_size_default_value));

        titleView = (TextView) currentDateView.findViewById(R.id.date_bottom);

        titleView.setTextSize(Integer.valueOf(AppUtils.getStringPref(appContext, "dateFontSize")));


        currentDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved date is cleared only when another day is shown, but the list reloads
                // on every tap.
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
                // Returning true consumes the long press, so the plain click handler does not also
                // run.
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

                // If the new day is today's key, setDisplayedDate clears the saved date instead of
                // storing it.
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

    public void initSelectionBar() {
        buttonLayout = AppUtils.createBottomToolbar(appContext, mainHandler, buttonContainer,  true, false, false, false, false, false, true);
        AppUtils.findButton(buttonLayout).setOnClickListener(ManualTrackingCard.this);

        updateSelectionBar();
    }

    /**
     * Cancelling either record dialog drops the pending record. Other tags leave the state as it
     * is.
     */
    @Override
    public void onFlexibleDialogCancel(androidx.fragment.app.b_2 dialog) {
        final String tag = dialog.N();
        AppUtils.logWithTag("i", "onFlexibleDialogCancel tag=" + tag);

        if (tag.equals("modifyExistingRecord") || tag.equals("modifyRecord")) {
            clearPendingRecord();
        }
    }

    /**
     * Builds one row per record, with optional day dividers, plus a summary row. Totals depend on
     * the tracker type.
     */
    public TableLayout createHistoryTable(final List<TimedRecord> list, final TaskObject tracker,
                                          final int index, boolean showTimestamps) {
        // For today's list shown outside the history dialog, the rows carry only the time
        boolean headerNoGroup = (index > 0) && !FlexibleDialog.isShowing(historyDialog)
                && Ops.getTodayKey(appContext).equals(getDisplayedDay());

        final int position = tracker.getIndex();
        // 0 = labelled states, 1 = signed amounts, 2 = scale from 0 to 10
        int trackingType = tracker.readInt("type", -1);

        final TableLayout table = (TableLayout) AppUtils.inflateLayout(appContext, container, R.layout.mtc_history_table_container);

        final LinearLayout headerNote = (LinearLayout) table.findViewById(R.id.header_note);
        // Only a positive index makes the header editable. Tapping it stores the current
        // parameters in mOldValues before editing is set, then opens the record list at the
        // tracker's position. For index <= 0 the edit icon is made INVISIBLE, so it keeps its
        // space in the layout.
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
            // Records are grouped by consecutive rank, so records of one group must sit next to
            // each other in the list; a rank that comes back later counts as another group in
            // dailyCount. On a rank change the previous group's mean is added to dailyTotal. The
            // first row adds 0 because currentGroupSubtotal is still 0.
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
                // Only positive values get a "+". Zero and negative values are shown as formatted.
                value2 = value > 0 ? "+" + value2 : value2;
                total += value;
                subTotal += value;
                currentGroupSubtotal++;
            } else if (trackingType == 2) {
                value2 = "" + value;
                total += value;
                subTotal += value;
                currentGroupSubtotal++;

                // Only the values 0 to 10 get a bucket. Other values still count in total and in
                // the group means but are missing from the per-value lines of the summary.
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

                // Value 0 counts as options[0], 1 as options[1] and 2 as options[2]. Any other
                // value gets a label but is left out of the summary counts.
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

            // The first row always shows an absolute time. Later rows show elapsed time, measured
            // from row 0 when diffFromFirst is set (it wins over showDiffs) and from the previous
            // row otherwise. A zero or negative gap leaves "-".
            if (row != 0 && (diffFromFirst || showDiffs)) {
                long log_ms_diff = diffFromFirst ? history.getCreatedAt() - list.get(0).getCreatedAt() : history.getCreatedAt() - list.get(row -1).getCreatedAt();

                if (log_ms_diff > 0) {
                    timestamp = DateTimeUtils.formatElapsed(log_ms_diff);
                }
            } else {
                String logDateStr = DateTimeUtils.formatDateMillis(appContext, history.getCreatedAt(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);

                if (shortTimestamp) {
                    // The short form keeps only the piece after the first comma and drops any
                    // later pieces. A string without a comma is kept whole.
                    String[] elems = logDateStr.split(",");
                    logDateStr = elems.length > 1 ? elems[1].trim() : logDateStr;
                }

                String logTimeStr = DateTimeUtils.formatMillisCustom(appContext, history.getCreatedAt(), null, null, false, false, false, true, true, !shortTimestamp, false);

                timestamp = headerNoGroup ? logTimeStr : logDateStr + " " + logTimeStr;
            }

            TableRow rowItem;

            boolean isNewGroup = false;

            // Dividers need both the preference and showTimestamps, and appear once per rank
            // change. lastDividerGroup is kept apart from lastGroup because lastGroup has already
            // been updated earlier in this iteration.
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
            // oddRow starts as true. Without dividers the first record therefore gets the even
            // layout, and after a divider it gets the odd one. The value is a layout resource id.
            rowBgColor = oddRow ? R.layout.mtc_history_table_row_odd : R.layout.mtc_history_table_row_even;

            rowItem = (TableRow) AppUtils.inflateLayout(appContext, container, rowBgColor);

            TextView mtcCell = (TextView) rowItem.findViewById(R.id.mtc_history_timestamp);
            mtcCell.setText(timestamp);

            TextView mtcCell2 = (TextView) rowItem.findViewById(R.id.mtc_history_value);

            // Some row layouts have no value or note cell, so the cells are checked before use.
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

                // With index <= 0 the notes wrap over several lines.
                if (index <= 0) {
                    mtcCell3.setSingleLine(false);
                }
            }

            table.addView(rowItem);
            recordCount++;
        }

        // The loop only adds a group's mean when the next group starts, so the last group is added
        // here. Without this, dailyTotal for types 1 and 2 would miss the final group.
        if (currentGroupSubtotal > 0) {
            if (trackingType == 1 || trackingType == 2) {
                dailyTotal += Float.valueOf(subTotal) / Float.valueOf(currentGroupSubtotal);
            }
        }

        TableRow rowItem3 = (TableRow) AppUtils.inflateLayout(appContext, container, R.layout.mtc_history_table_row_summary);

        TextView mtcCell5 = (TextView) rowItem3.findViewById(R.id.mtc_history_value);
        TextView mtcCell6 = (TextView) rowItem3.findViewById(R.id.mtc_history_note);

        // The summary row appears only with at least two records, and only when the layout has
        // both a value cell and a note cell. With zero or one record no summary is added.
        if (recordCount > 1) {
            if (mtcCell5 != null && mtcCell6 != null) {
                TextView mtcCell4 = (TextView) rowItem3.findViewById(R.id.mtc_history_timestamp);
                mtcCell4.setText(getString(R.string.x_records, AppUtils.toStringDefault(Integer.valueOf(recordCount))));

                if (trackingType == 1) {
                    String sum1 = (total > 0 ? "+" : "") + AppUtils.toStringDefault(Integer.valueOf(total));

                    String summaryText;

                    // A per-entry average is used when a single tracker is shown or everything
                    // falls in one group. Otherwise the sum is spread per group. For +3 and -1 on
                    // one day and +4 on the next, total is 6, giving +2.0 per entry or +3.0/day.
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
                        // Single-digit values get three non-breaking spaces and 10 gets one, so
                        // the two extra digit widths line up with the padding.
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
                    // This is the mean of the per-group means, not of all records. Group A holds 2
                    // and 4 (mean 3) and group B holds 8 (mean 8), so dailyTotal is 11, dailyCount
                    // is 2 and the result is 5.5. The mean of all three records would be 4.7.
                    float avg5 = Float.valueOf(dailyTotal) / Float.valueOf(dailyCount);
                    String avg4 = String.format("%.1f", avg5);

                    average3 = average3 + (index > 0 || dailyCount == 1 ? avg4 : String.format("%s/%s", avg4, getString(R.string.day)));

                    summaryText = average3 + String.format("<br/>%s", buffer.toString());

                    AppUtils.setHtmlText(mtcCell5, summaryText);
                } else if (trackingType == 0) {
                    // The array must hold at least three entries, since the summary below reads
                    // options[0] to options[2].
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

                    // Only non-zero counts are listed, in the fixed order 0, 1, 2, one per line.
                    mtcCell5.setText(AppUtils.joinStringLists("\n", summaryList));
                }

                // The note count is shown even when it is zero.
                mtcCell6.setText(getString(R.string.x_notes, AppUtils.toStringDefault(Integer.valueOf(notesCount))));

                table.addView(rowItem3);
            }
        }

        return table;
    }
}
