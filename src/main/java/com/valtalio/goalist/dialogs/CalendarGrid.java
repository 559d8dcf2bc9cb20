/*
 * Drives a month calendar laid out as a 7×7 grid, with weekday names in row 1 and 42 consecutive
 * dates in rows 2–7. The dates start on the configured first weekday before the 1st of the month,
 * or a full week earlier when the 1st itself falls on that day. The constructor sets the selected
 * date, which recomputes year, month and the grid's first date, then builds the grid and indexes
 * dates by cell and by position. Month navigation moves the shared Calendar, and reload re-derives
 * the date fields from it before the label and indexes are refreshed. Cell lookups run on the
 * worker handler, while cell and container changes are posted to the UI handler.
 */
package com.valtalio.goalist.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarGrid {
    private Context context;
    private Handler workerHandler;
    private Handler uiHandler;
    private LinearLayout container;
    /**
     * Selected date at construction, or today's key when startDate is null; later navigation does
     * not change it.
     */
    private String today;
    /**
     * year and month (1-based, so 9 is September) mirror the selected date and feed every yyyy-MM
     * string the class builds.
     */
    private int year;
    private int month;
    private String firstOfMonth; // date representing the first day in the first row of the grid; it can correspond to th month before
    /**
     * Shared navigation state: previousMonth, nextMonth and resetToNow move it, and reload turns
     * it back into date, year and month.
     */
    private Calendar calendar;
    private String date;
    private LinearLayout gridLayout;
    public Map<String, int[]> cellPositions = new HashMap<String, int[]>(); // keys are dates in "yyyy-MM-dd" format / [row, column]
    public Map<String, String> positionDates = new HashMap<String, String>(); // row_column {ex. 2_1) / date in db format {ex. 2022-09-01}
    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextView monthLabel;
    private FlexibleDialog dialog;
    private String markerValue = null;
    private boolean marked = false;

    private LinearLayout infoContainer;
    /**
     * Static, so one value is shared by all instances; isSundayFirst loads it lazily if it is
     * still null.
     */
    public static String firstDay; // 'Sunday', 'Monday', etc.

    public CalendarGrid(Context context, Handler workerHandler, Handler uiHandler, LinearLayout container, String startDate) {
        // Re-reads the preference on each construction, so a changed setting takes effect here,
        // whereas isSundayFirst alone would keep an already loaded value.
        loadFirstDay(context);
        this.context =context;
        this.container = container;
        this.workerHandler = workerHandler;
        this.uiHandler = uiHandler;
        // Needs context assigned above because populateCells uses it, and it fills firstOfMonth,
        // which buildGrid below depends on.
        setDate(startDate);
        today = getDate();
        year = DateTimeUtils.getDatePart("year", today);
        month = DateTimeUtils.getDatePart("month", today)+1;
        int day = DateTimeUtils.getDatePart("day", today);
        // Parsed from the selected date, so navigation starts from that month.
        calendar = DateTimeUtils.parseDate(getDate());
        gridLayout = buildGrid();
    }

    /**
     * Brings date, year, month and firstOfMonth back in line with calendar after it moved; callers
     * then run indexCells, which needs the new firstOfMonth.
     */
    private void reload() {
        // re-setting the date from the calendar
        setDate(DateTimeUtils.formatIsoDate(context, getCalendar()));
    }

    private void setDate(String dateStr) {
        if (dateStr==null) dateStr = DateTimeUtils.getTodayKey(context);
        date = dateStr;
        year = DateTimeUtils.getDatePart("year", date);
        month = DateTimeUtils.getDatePart("month", date)+1;
        int day = DateTimeUtils.getDatePart("day", date);
        this.populateCells();
    }

    /**
     * Registers the resource default under calendar1stDay before reading it, so an unset
     * preference yields the default; any exception falls back to the same default.
     */
    public static void loadFirstDay(Context c) {
        String dflt = c.getString(R.string.sett_cal_1st_day_default);
        try {
            Conf.setDefaultString("calendar1stDay", dflt);
            firstDay = AppUtils.getStringPref(c, "calendar1stDay");
        } catch(Exception e) { firstDay = dflt; }
    }

    private void indexCells() {
        // cellPositions is cleared because its date keys change with the month; positionDates
        // needs no clearing since all 42 row_col keys are rewritten.
        cellPositions.clear();
        Calendar first = this.getFirstOfMonthCalendar();
        // Only rows 2–7, because row 1 is the weekday header; for example, a Sunday-first
        // September 2022 puts 2022-08-28 at 2_1 and 2022-10-08 at 7_7.
        for (int row=2; row<=7; row++) {
            for (int col=1; col<=7; col++) {
                String dateStr = DateTimeUtils.formatWithPattern(context, first, "yyyy-MM-dd");
                positionDates.put(row+"_"+col, dateStr);
                cellPositions.put(dateStr, new int[] {row, col});
                first.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    public static boolean isSundayFirst(Context c) {
        if (firstDay==null) loadFirstDay(c);
        // Compares with the literal "Sunday", so any other stored value gives the Monday-first
        // layout.
        return firstDay.equals("Sunday");
    }

    /**
     * Maps a 1-based row and column to its cell view id; anything outside 1..7 yields 0, which
     * addToCell and replaceCell treat as no cell.
     */
    private int getCellId(int row, int column) {
        if (row==1) {
            if (column==1) return R.id.cell_1_1;
            if (column==2) return R.id.cell_1_2;
            if (column==3) return R.id.cell_1_3;
            if (column==4) return R.id.cell_1_4;
            if (column==5) return R.id.cell_1_5;
            if (column==6) return R.id.cell_1_6;
            if (column==7) return R.id.cell_1_7;
        }
        if (row==2) {
            if (column==1) return R.id.cell_2_1;
            if (column==2) return R.id.cell_2_2;
            if (column==3) return R.id.cell_2_3;
            if (column==4) return R.id.cell_2_4;
            if (column==5) return R.id.cell_2_5;
            if (column==6) return R.id.cell_2_6;
            if (column==7) return R.id.cell_2_7;
        }
        if (row==3) {
            if (column==1) return R.id.cell_3_1;
            if (column==2) return R.id.cell_3_2;
            if (column==3) return R.id.cell_3_3;
            if (column==4) return R.id.cell_3_4;
            if (column==5) return R.id.cell_3_5;
            if (column==6) return R.id.cell_3_6;
            if (column==7) return R.id.cell_3_7;
        }
        if (row==4) {
            if (column==1) return R.id.cell_4_1;
            if (column==2) return R.id.cell_4_2;
            if (column==3) return R.id.cell_4_3;
            if (column==4) return R.id.cell_4_4;
            if (column==5) return R.id.cell_4_5;
            if (column==6) return R.id.cell_4_6;
            if (column==7) return R.id.cell_4_7;
        }
        if (row==5) {
            if (column==1) return R.id.cell_5_1;
            if (column==2) return R.id.cell_5_2;
            if (column==3) return R.id.cell_5_3;
            if (column==4) return R.id.cell_5_4;
            if (column==5) return R.id.cell_5_5;
            if (column==6) return R.id.cell_5_6;
            if (column==7) return R.id.cell_5_7;
        }
        if (row==6) {
            if (column==1) return R.id.cell_6_1;
            if (column==2) return R.id.cell_6_2;
            if (column==3) return R.id.cell_6_3;
            if (column==4) return R.id.cell_6_4;
            if (column==5) return R.id.cell_6_5;
            if (column==6) return R.id.cell_6_6;
            if (column==7) return R.id.cell_6_7;
        }
        if (row==7) {
            if (column==1) return R.id.cell_7_1;
            if (column==2) return R.id.cell_7_2;
            if (column==3) return R.id.cell_7_3;
            if (column==4) return R.id.cell_7_4;
            if (column==5) return R.id.cell_7_5;
            if (column==6) return R.id.cell_7_6;
            if (column==7) return R.id.cell_7_7;
        }
        return 0;
    }

    private LinearLayout buildGrid() {
        // The first call stores the frame in gridLayout before adding headers, so the later
        // worker-side calls from addToCell get this same frame.
        if (this.gridLayout!=null) return gridLayout; // already built
        if (container==null) return null;
        this.gridLayout = (LinearLayout)AppUtils.inflate(context, container, R.layout.grid_frame);
        // Stepping seven days from the grid's first date gives the weekday names in column order,
        // for example Sun, Mon… when Sunday is first.
        Calendar first = this.getFirstOfMonthCalendar();
        for (int col=1; col<=7; col++) {
            LinearLayout header = (LinearLayout) AppUtils.inflate(context, container, R.layout.grid_cal_header_day_name);
            if (header==null) continue;
            TextView txt = (TextView)header.findViewById(R.id.text);
            if (txt==null) continue;
            String dayName = DateTimeUtils.formatWithPattern(context, first, "E");
            txt.setText(dayName);
            txt.setMaxLines(1); // keep the day name on one line
            addToCell(1, col, header);
            first.add(Calendar.DAY_OF_MONTH, 1);
        }
        indexCells();
        final LinearLayout builtGrid = gridLayout;
        // The frame is attached on the UI thread; builtGrid carries the reference into the
        // runnable.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                container.addView(builtGrid);
            }
        });
        return gridLayout;
    }

    public ImageButton getPrevButton() { return prevButton; }

    /**
     * Order matters: reload must re-derive firstOfMonth from the moved calendar before indexCells
     * reads it, and Calendar.add clamps the day, so March 31 becomes the last day of February.
     */
    public void previousMonth() {
        calendar.add(Calendar.MONTH, -1);
        reload();
        updateMonthLabel();
        indexCells();
    }

    public void nextMonth() {
        calendar.add(Calendar.MONTH, 1);
        reload();
        updateMonthLabel();
        indexCells();
    }

    public void setMarker(boolean marked, String markerValue) {
        this.marked = marked;
        this.markerValue = markerValue;
    }
    public boolean isMarked() { return marked; }
    public String getMarkerValue() { return markerValue; }

    /**
     * Like addToCell, but first clears the cell's views on the UI thread, so the cell ends up
     * holding only v.
     */
    public void replaceCell(int row, int column, View v) {
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {
                int id = getCellId(row, column);
                if (id<=0) return;
                LinearLayout grid = buildGrid();
                final LinearLayout cell = (LinearLayout)grid.findViewById(id);
                if (cell==null) {
                    AppUtils.log("e", "Grid: replace: cell not found");
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cell.removeAllViews();
                        cell.addView(v);
                    }
                });
            }
        }, false, true);
    }

    /**
     * Moves calendar to the time from Ops.getDayStart and refreshes in the same order as the month
     * arrows.
     */
    public void resetToNow() {
        calendar.setTimeInMillis(Ops.getDayStart(context));
        reload();
        updateMonthLabel();
        indexCells();
    }


    public ImageButton getNextButton() { return nextButton; }

    public void setDialog(FlexibleDialog dialog) {
        this.dialog = dialog;
    }

    // set start of first row (typically in the previous month), etc.
    public void populateCells() {
        String start = getMonthStart();
        Calendar cal = DateTimeUtils.parseDate(start);
        // Read in Locale.US so the English abbreviations below match whatever the device locale
        // is.
        String dayName = DateTimeUtils.formatWithLocale(cal, "E", Locale.US);
        AppUtils.logDebug("populateCells dayOfWeekName="+dayName);

        // offset is how many days the grid starts before the 1st; a 1st already on the first
        // weekday gets 7, which pushes it into row 3. Example: 1 September 2022 is a Thursday,
        // giving 4 when Sunday is first (start 2022-08-28) or 3 when Monday is first (start
        // 2022-08-29).
        int offset = 0;
        if (isSundayFirst(context)) {
            if (dayName.equals("Mon")) offset=1;
            else if (dayName.equals("Tue")) offset=2;
            else if (dayName.equals("Wed")) offset=3;
            else if (dayName.equals("Thu")) offset=4;
            else if (dayName.equals("Fri")) offset=5;
            else if (dayName.equals("Sat")) offset=6;
            else if (dayName.equals("Sun")) offset=7;
        } else {
            // Monday is first day of the week
            if (dayName.equals("Mon")) offset=7;
            else if (dayName.equals("Tue")) offset=1;
            else if (dayName.equals("Wed")) offset=2;
            else if (dayName.equals("Thu")) offset=3;
            else if (dayName.equals("Fri")) offset=4;
            else if (dayName.equals("Sat")) offset=5;
            else if (dayName.equals("Sun")) offset=6;
        }
        offset *= -1; // going to substract this number of days
        // Uses the year and month fields, so setDate must set them before calling here.
        firstOfMonth = DateTimeUtils.formatDateOffset(context, this.year+"-"+getPaddedMonth()+"-01", offset);
    }

    public boolean isTodayInMonth() { return isInMonth(Ops.getTodayKey(context)); }
    /**
     * Prefix test on yyyy-MM-, for example "2022-09-" for year 2022 and month 9.
     */
    public boolean isInMonth(String date) { return date.startsWith(this.getYear()+"-"+getPaddedMonth()+'-'); }

    /**
     * Has no effect until inflateView has set monthLabel.
     */
    public void updateMonthLabel() {
        if (monthLabel!=null && calendar!=null) {
            monthLabel.setText(DateTimeUtils.formatWithPattern(context, calendar, "MMM yyyy"));
        }
    }

    /**
     * Finds the cell on the worker handler and appends view on the UI handler, so repeated calls
     * stack views in one cell; a missing cell is only logged.
     */
    public void addToCell(int row, int column, View view) {
        AppUtils.postRunnable(context, workerHandler, new Runnable() {
            @Override
            public void run() {
                int id = getCellId(row, column);
                if (id<=0) return;
                LinearLayout grid = buildGrid();
                final LinearLayout cell = (LinearLayout)grid.findViewById(id);
                if (cell!=null) uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cell.addView(view);
                    }
                });
                else AppUtils.log("e", "Grid: add: cell not found");
            }
        }, false, true);
    }

    public String getCurrentDate() { return getDate(); }

    public Calendar getCalendar() { return calendar; }

    public String getDate() { return date; }

    // navigation in the grid
    public String getDateAt(int row, int column) { return this.positionDates.get(row+"_"+column); }

    public FlexibleDialog getDialog() { return dialog; }

    /**
     * Returns firstOfMonth plus 41 days, which is the date in cell 7_7.
     */
    public String getGridStartDate() {
        return DateTimeUtils.formatDateOffset(context, this.getFirstOfMonth(), 6*7-1);
    }

    public String getMonthStart() { return year+"-"+getPaddedMonth()+"-01"; }

    /**
     * Builds the arrow and month bar and keeps its views; the prev and next getters return null
     * until this runs.
     */
    public LinearLayout inflateView() {
        final LinearLayout layout = (LinearLayout)AppUtils.inflate(context, null, R.layout.grid_cal_arrow_month_arrow);
        if (layout==null) return null;
        prevButton = (layout==null ? null : (ImageButton) layout.findViewById(R.id.left));
        nextButton = (layout==null ? null : (ImageButton) layout.findViewById(R.id.right));
        infoContainer = (layout==null ? null : (LinearLayout)layout.findViewById(R.id.info_container));
        monthLabel = (layout==null ? null : (TextView)layout.findViewById(R.id.info));
        updateMonthLabel();
        return layout;
    }

    public String getToday() { return today; }

    /**
     * Reads calendar rather than year and month, relying on reload having synced them; for
     * example, February 2024 gives 29.
     */
    public int getDaysInMonth() {
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public String getMonthEnd() {
        int days = getDaysInMonth();
        return year+"-"+getPaddedMonth()+"-"+(days>=10 ? days : "0"+days);
    }

    /**
     * 9 gives "09" and 10 gives "10".
     */
    public String getPaddedMonth() {
        return (month>9 ? month+"" : "0"+month);
    }

    /**
     * Returns null for dates outside the 42 indexed cells.
     */
    public int[] getCellPosition(String date) {
        return cellPositions.get(date);
    }

    public String getFirstOfMonth() { return firstOfMonth; }

    public Calendar getFirstOfMonthCalendar() { return DateTimeUtils.parseDate(getFirstOfMonth()); }

    public String getYear() { return year+""; }

    public LinearLayout getInfoContainer() { return this.infoContainer; }

    // true for the weekend columns
    public boolean isSpilloverDay(int column) {
        if (column==7) return true;
        if (CalendarGrid.isSundayFirst(context)) {
            if (column==1) return true;
        } else {
            if (column==6) return true;
        }
        return false;
    }
}
