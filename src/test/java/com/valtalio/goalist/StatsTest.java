/*
 * Drives the statistics views through Robolectric, using seeded day plans, and checks the tables
 * and pie chart text they render. Each test writes done or not-done entries for two seed tasks
 * straight into the database, then opens Reports from the drawer or relaunches Main and reads the
 * shown texts. The static helpers find views by their text in depth-first order and climb to a
 * clickable ancestor to tap. They also flatten a view tree into one pipe-joined string, so a row
 * can be matched as a label followed by its value. Every interaction is followed by
 * AppHost.settle, so the UI has caught up before anything is asserted.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.Reports;

import org.junit.Test;

import java.util.List;

import static com.valtalio.goalist.GoalSteps.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Statistics: the Reports screen, Main's day statistics panel and the pie chart's slice paging. */
public class StatsTest extends AppTest {

    /** Seed tasks: Breakfast (category Vegetative) and Pay the bills (One-off). */
    static final int BREAKFAST = 7, BILLS = 11;

    /** Puts a seed task on a day's plan, done or not, as the day plan stores it. */
    static void planned(Activity a, String day, int taskId, int minutes, boolean done) {
        // The day's list is fetched or created, and its sort number is passed as the list to add
        // to. The status string "done" marks the entry done; null leaves it open.
        GoalistDatabase db = GoalistDatabase.getInstance(a);
        int list = db.getOrAddDayList(day, "default", true).getSortNumber();
        db.addTaskToDayList(list, db.getTaskById(taskId), 0, minutes, false, done ? "done" : null, false, false, 0, false);
    }

    static String day(Activity a, int offset) {
        // Gives the date key a whole number of days away from today, e.g. -3 for three days ago,
        // used as the day a plan entry is stored under.
        return DateTimeUtils.formatDateOffset(a, DateTimeUtils.getTodayKey(a), offset);
    }

    static View dialogView(FragmentActivity a, String tag) {
        // Finds the dialog by the tag it was shown with and returns its window's root view. If no
        // such dialog exists, the test fails with the tag's name.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** The first shown view with the given text after the first view with the text "after". */
    static View withText(View v, String text, String[] after) {
        // after is a one-slot holder shared by the whole recursion. While it holds a text, matches
        // are ignored until a view with that text is passed; then it is set to null, and later
        // views in depth-first order can match. A view that is not VISIBLE is skipped together
        // with all its children.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (after[0] == null && text.equals(t)) return v;
            if (t.equals(after[0])) after[0] = null;
        }
        if (v instanceof ViewGroup) {
            // Children are searched in index order and the first hit ends the search, so the
            // earliest view in layout order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text, after);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Text often sits in a child of the clickable row. So the walk goes up to the nearest ancestor
     * with a click listener, or to a compound button such as a checkbox, which handles clicks
     * itself.
     */
    static void tapView(View view) throws Exception {
        while (!view.hasOnClickListeners() && !(view instanceof android.widget.CompoundButton)) view = (View) view.getParent();
        view.performClick();
        AppHost.settle();
    }

    /** Taps a day of the shown month in a calendar dialog: the cells run from the month's 1st. */
    static void tapDay(View calendar, String date) throws Exception {
        // The cell text compared is the plain number, e.g. "7" for the 7th. The search starts
        // after the first "1", so labels before the month's first cell are passed over.
        String dayOfMonth = String.valueOf(DateTimeUtils.getDatePart("day", date));
        View cell = withText(calendar, dayOfMonth, new String[]{"1"});
        assertNotNull(date + " not in " + AppHost.texts(calendar), cell);
        tapView(cell);
    }

    /** Taps the view with the given text (or the clickable view that holds it). */
    static void tap(View root, String text) throws Exception {
        // A holder of {null} lets matching start right at the root.
        View view = withText(root, text, new String[]{null});
        assertNotNull(text + " not in " + AppHost.texts(root), view);
        tapView(view);
    }

    static String shown(View root) {
        // Newlines become spaces so multi-line cells still match. A row then reads e.g.
        // "|Breakfast|1h 30m", where the leading pipe keeps a longer label from matching on its
        // tail.
        return String.join("|", AppHost.texts(root)).replace("\n", " ");
    }

    /**
     * The grouping is chosen and settled first, so the generate click uses it. The tests show that
     * position 0 groups by task, 1 by tag and 5 by category.
     */
    static void generate(Reports reports, int groupBy) throws Exception {
        ((Spinner) reports.findViewById(R.id.stats_by)).setSelection(groupBy);
        AppHost.settle();
        reports.findViewById(R.id.button_generate).performClick();
        AppHost.settle();
    }

    @Test
    public void reportOfAChosenPeriodGroupedByTask() throws Exception {
        Activity main = ProgramStart.launch();
        // Breakfast takes 90 minutes three days ago and the bills 30 minutes today, both done.
        planned(main, day(main, -3), BREAKFAST, 90, true);
        planned(main, day(main, 0), BILLS, 30, true);
        Reports reports = drawer(main, 1006);
        // The default period reads as seven days. Moving its end to today below turns the label
        // into eight, and both seeded days then fall inside the report.
        assertEquals("Total: 7d", ((TextView) reports.findViewById(R.id.period_desc)).getText().toString());

        // the period ends today
        reports.findViewById(R.id.to_date).performClick();
        AppHost.settle();
        // The date dialog is shown under the tag ActionType.DATE_TO, and today's cell is tapped in
        // it.
        tapDay(dialogView(reports, ActionType.DATE_TO.name()), DateTimeUtils.getTodayKey(main));
        assertEquals("Total: 8d", ((TextView) reports.findViewById(R.id.period_desc)).getText().toString());

        generate(reports, 0);
        String table = shown(reports.findViewById(R.id.stats_container));
        assertTrue(table, table.contains("|Breakfast|1h 30m"));
        assertTrue(table, table.contains("|Pay the bills|30m"));
        // The total row counts 2 tasks and sums 90 + 30 minutes to 2h.
        assertTrue(table, table.contains("|2 in total|2h"));
    }

    @Test
    public void reportGroupsByCategoryAndHonoursNotDoneAndTheDayScale() throws Exception {
        Activity main = ProgramStart.launch();
        // Both entries are for yesterday, and the bills entry is left not done.
        planned(main, day(main, -1), BREAKFAST, 90, true);
        planned(main, day(main, -1), BILLS, 30, false);
        Reports reports = drawer(main, 1006);

        // first start: not-done tasks count and the table is scaled to whole days
        generate(reports, 5);
        String table = shown(reports.findViewById(R.id.stats_container));
        assertTrue(table, table.contains("|Vegetative|1h 30m"));
        assertTrue(table, table.contains("|One-off|30m"));
        // Worked numbers: 7 days of 24h are 168h, and taking away the 2h planned, counting the
        // not-done 30 minutes, leaves 166h without plan.
        assertTrue(table, table.contains("|" + main.getString(R.string.time_without_plan) + "|166h"));

        ((CheckBox) reports.findViewById(R.id.inc_not_done)).performClick();
        ((CheckBox) reports.findViewById(R.id.scale_24h)).performClick();
        // With both boxes unticked, the not-done One-off row and the row for unplanned time both
        // drop out.
        generate(reports, 5);
        table = shown(reports.findViewById(R.id.stats_container));
        assertTrue(table, table.contains("|Vegetative|1h 30m"));
        assertFalse(table, table.contains("One-off"));
        assertFalse(table, table.contains(main.getString(R.string.time_without_plan)));

        // the choices are kept for the next visit
        Reports again = drawer(main, 1006);
        assertFalse(((CheckBox) again.findViewById(R.id.inc_not_done)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.scale_24h)).isChecked());
        assertEquals(5, ((Spinner) again.findViewById(R.id.stats_by)).getSelectedItemPosition());
    }

    @Test
    public void mainsDayPanelFollowsItsGroupingAndOptions() throws Exception {
        Activity first = ProgramStart.launch();
        // Today's entries go in through the first launch's database before Main is built again.
        planned(first, day(first, 0), BREAKFAST, 90, true);
        planned(first, day(first, 0), BILLS, 30, false);
        // A second launch builds Main anew, so its day panel reads the seeded plan.
        Main main = (Main) ProgramStart.launch();
        LinearLayout panel = main.findViewById(R.id.day_list_stats_container);
        // The panel's first child is an expander, and clicking its inner view opens the table.
        AppUtils.findExpanderInnerView((LinearLayout) panel.getChildAt(0)).performClick();
        AppHost.settle();
        String table = shown(panel);
        assertTrue(table, table.contains("|Breakfast|1h 30m"));
        assertTrue(table, table.contains("|Pay the bills|30m"));

        ((Spinner) panel.findViewById(R.id.stats_by)).setSelection(5);
        AppHost.settle();
        table = shown(panel);
        assertTrue(table, table.contains("|Vegetative|1h 30m"));
        assertTrue(table, table.contains("|One-off|30m"));
        // One day of 24h minus the 2h planned gives 22h without plan.
        assertTrue(table, table.contains("|" + main.getString(R.string.time_without_plan) + "|22h"));

        // a tag groups the tasks that carry it
        com.valtalio.goalist.checklist.ReminderItem tag = new com.valtalio.goalist.checklist.ReminderItem();
        // A new tag named morning with the flag "N". Its id is read back with getItemId after
        // addTag.
        tag.setItemName("morning");
        tag.setItemFlag("N");
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        db.addTag(tag);
        com.valtalio.goalist.checklist.MapTagElement mark = new com.valtalio.goalist.checklist.MapTagElement();
        // The mapping ties the tag to the Breakfast task alone, with the other owner ids set to
        // -1.
        mark.setTagId(tag.getItemId());
        mark.setTaskId(BREAKFAST);
        mark.setValueId(-1);
        mark.setGoalId(-1);
        mark.setProjectId(-1);
        db.addMapTagElement(mark, false);
        ((Spinner) panel.findViewById(R.id.stats_by)).setSelection(1);
        AppHost.settle();
        table = shown(panel);
        // Grouped by tag, only tagged tasks appear, so the untagged bills entry is absent.
        assertTrue(table, table.contains("|morning|1h 30m"));
        assertFalse(table, table.contains("Pay the bills"));
        ((Spinner) panel.findViewById(R.id.stats_by)).setSelection(5);
        AppHost.settle();

        ((CheckBox) panel.findViewById(R.id.inc_not_done)).performClick();
        // Unlike Reports, the panel redraws on each box change without a generate step.
        AppHost.settle();
        ((CheckBox) panel.findViewById(R.id.scale_24h)).performClick();
        AppHost.settle();
        table = shown(panel);
        // With not-done entries left out, Vegetative is the only row, so its 90 minutes are 100%.
        assertTrue(table, table.contains("|Vegetative|1h 30m 100%"));
        assertFalse(table, table.contains("One-off"));
        assertFalse(table, table.contains(main.getString(R.string.time_without_plan)));
    }

    @Test
    public void pieSlicesPageForwardBackAndReset() throws Exception {
        Activity main = ProgramStart.launch();
        planned(main, day(main, -1), BREAKFAST, 90, true);
        // Both entries are done yesterday and grouped by task below, giving slices for Breakfast,
        // the bills and unplanned time.
        planned(main, day(main, -1), BILLS, 30, true);
        Reports reports = drawer(main, 1006);
        generate(reports, 0);
        View chart = reports.findViewById(R.id.stats_container);
        TextView info = chart.findViewById(R.id.info);
        assertEquals("Breakfast", info.getText().toString());

        // left steps forward through the slices and wraps from the last back to the first; right
        // steps backward.
        chart.findViewById(R.id.left).performClick();
        assertEquals("Pay the bills", info.getText().toString());
        chart.findViewById(R.id.left).performClick();
        assertEquals(main.getString(R.string.time_without_plan), info.getText().toString());
        chart.findViewById(R.id.left).performClick();
        assertEquals("Breakfast", info.getText().toString());
        chart.findViewById(R.id.right).performClick();
        assertEquals(main.getString(R.string.time_without_plan), info.getText().toString());
        chart.findViewById(R.id.right).performClick();
        assertEquals("Pay the bills", info.getText().toString());
        // 30 minutes of the seven-day period's 10080 minutes is about 0.2976%, which the chart
        // shows as 0.29% after the count 1x.
        assertEquals("1x / 30m / 0.29%", ((TextView) chart.findViewById(R.id.subinfo)).getText().toString());

        // Tapping the info area returns to the first slice, and paging from there starts over.
        chart.findViewById(R.id.info_container).performClick();
        assertEquals("Breakfast", info.getText().toString());
        chart.findViewById(R.id.right).performClick();
        assertEquals(main.getString(R.string.time_without_plan), info.getText().toString());
    }
}
