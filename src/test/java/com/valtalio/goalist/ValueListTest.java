/*
 * Tests for the value list: creating values through the card, opening one, deleting it from the
 * row menu and sorting. Results are read from getNotArchivedValues and from the texts inside the
 * list, and assertOrder checks the shown order of names.
 */
package com.valtalio.goalist;

import android.app.Activity;

import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.cards.ValueList;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import java.util.List;

import static com.valtalio.goalist.GoalSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Values: the list reached from Categories, new value, open, delete and sort. */
public class ValueListTest extends AppTest {

    @Test
    public void newValueFromTheValuesCategoryIsListedWithItsPie() throws Exception {
        Activity main = ProgramStart.launch();
        ValueList list = valueList(main);
        ValueCard card = newValue(list, "Health", 7);
        back(card, list);

        List<GoalProgress> values = db(list).getNotArchivedValues();
        assertEquals(1, values.size());
        assertEquals("Health", values.get(0).getLabel());
        // The number given to newValue is stored as the threshold.
        assertEquals(7, values.get(0).getThreshold());
        assertTrue(texts(list).contains("Health"));
        // With one value the pie chart area is visible.
        assertEquals(android.view.View.VISIBLE, list.findViewById(R.id.pie_chart_wrap).getVisibility());

        click(list, "Health");
        Activity opened = AppHost.openStarted(list);
        // The opened card receives the value's id in "valueId".
        assertEquals(values.get(0).getGoalId(), opened.getIntent().getIntExtra("valueId", -1));
        assertTrue(texts(opened).contains("Health"));
    }

    @Test
    public void deleteFromTheRowMenuAsksFirstAndArchivesTheValue() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        back(newValue(list, "Health", 50), list);

        longPress(list, "Health");
        press(dialog(list, "contextMenuValue"), list.getString(R.string.delete));
        // Cancel in "deleteValue" keeps the value; remove archives it.
        press(dialog(list, "deleteValue"), list.getString(android.R.string.cancel));
        assertEquals(1, db(list).getNotArchivedValues().size());

        longPress(list, "Health");
        press(dialog(list, "contextMenuValue"), list.getString(R.string.delete));
        press(dialog(list, "deleteValue"), list.getString(R.string.remove));
        assertEquals(0, db(list).getNotArchivedValues().size());
        assertFalse(texts(list).contains("Health"));
    }

    @Test
    public void sortDialogOrdersByNameOrImportanceAndMarksTheCurrentOrder() throws Exception {
        ValueList list = valueList(ProgramStart.launch());
        back(newValue(list, "Alpha", 3), list);
        back(newValue(list, "Beta", 9), list);
        back(newValue(list, "Gamma", 5), list);
        // Before any sort choice the names appear in ascending order.
        assertOrder(list, "Alpha", "Beta", "Gamma");

        menu(list, R.string.sort_by);
        FlexibleDialog sort = dialog(list, "valueSort");
        List<String> shown = AppHost.texts(view(sort));
        // The label after the "current" marker is the active order, here name ascending.
        assertEquals(list.getString(R.string.vs_by_name_asc), shown.get(shown.indexOf(list.getString(R.string.current)) + 1));
        press(sort, list.getString(R.string.vs_by_name_des));
        assertOrder(list, "Gamma", "Beta", "Alpha");

        menu(list, R.string.sort_by);
        press(dialog(list, "valueSort"), list.getString(R.string.vs_by_imp_des));
        // By importance, descending: Beta 9, Gamma 5, Alpha 3; ascending reverses it.
        assertOrder(list, "Beta", "Gamma", "Alpha");
        menu(list, R.string.sort_by);
        press(dialog(list, "valueSort"), list.getString(R.string.vs_by_imp_asc));
        assertOrder(list, "Alpha", "Gamma", "Beta");
    }

    /**
     * Each name must be found after the one before it; a missing name gives index -1, which fails
     * because -1 is not greater than the starting -1.
     */
    private static void assertOrder(Activity list, String... names) {
        List<String> shown = AppHost.texts(list.findViewById(R.id.values_container));
        int last = -1;
        for (String name : names) {
            int at = shown.indexOf(name);
            assertTrue(name + " after the one before it in " + shown, at > last);
            last = at;
        }
    }
}
