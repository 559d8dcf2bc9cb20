/*
 * Robolectric tests of the task library: the categories screen reached through drawer item 1001,
 * the task list of one category, the app's search suggestions, and the context and multi-select
 * menus of tasks. The helpers recreational, names and moveTo build on LibraryHost's start, tap,
 * dialog and ok, which settle after each action so the next lookup sees the new dialog or screen.
 * Results are checked both on screen and in GoalistDatabase. There, the assertions treat category
 * index 0 as Recreational, 1 as Vegetative and 2 as One-off. Today's plan is read back through
 * LibraryHost.today.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.valtalio.goalist.LibraryHost.*;
import static com.valtalio.goalist.GoalSteps.drawer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The task library: the categories screen and the task list of one category. */
public class LibraryTest extends AppTest {

    /** Drawer, then the Recreational category, as the user opens it. */
    static TaskList recreational(Activity main) throws Exception {
        // Drawer item 1001 opens Categories, and tapping a category's name starts its TaskList,
        // which openStarted builds from the started intent.
        Categories cats = drawer(main, 1001);
        tap(cats, "Recreational");
        return AppHost.openStarted(cats);
    }

    static List<String> names(GoalistDatabase db, int category) {
        List<String> names = new ArrayList<>();
        // Titles come in the order the database returns them, and several assertions compare them
        // as ordered lists.
        for (Task t : db.getTasksForParent(category, -1, true)) names.add(t.getTitle());
        return names;
    }

    /** Picks the target category in the move dialog that the list shows under the tag. */
    static void moveTo(TaskList list, String tag, String category) throws Exception {
        // The move dialog is a FlexibleDialog whose "categoryIdx" element is a Spinner. Every
        // position whose text equals the category is selected, so with duplicate names the last
        // one wins. With no match the selection stays as it was, and the dialog is still
        // confirmed.
        FlexibleDialog move = (FlexibleDialog) dialog(list, tag);
        Spinner spinner = (Spinner) move.getElementView("categoryIdx");
        for (int i = 0; i < spinner.getCount(); i++) {
            if (category.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        ok(move);
    }

    @Test
    public void aCategoryOpensItsTasksAndTheSelectedOnesGoToTheDay() throws Exception {
        Activity main = start();
        Categories cats = drawer(main, 1001);
        // The four categories a new user starts with.
        assertTrue(texts(cats).containsAll(Arrays.asList("Valuable", "Recreational", "Vegetative", "One-off")));
        tap(cats, "Recreational");
        TaskList list = AppHost.openStarted(cats);
        assertTrue(texts(list).containsAll(Arrays.asList("Call a friend", "Listen to music", "Take a walk")));

        // A tap on a row selects it rather than opening it. The bottom bar's button then reads
        // schedule_selected with the count, 2 here.
        tap(list, "Take a walk");
        tap(list, "Call a friend");
        assertEquals(list.getString(R.string.schedule_selected, 2), AppUtils.findButton(list.bottomBar).getText().toString());
        AppUtils.findButton(list.bottomBar).performClick();
        AppHost.settle();

        // Today's plan lists the tasks in the order they were tapped.
        assertEquals(Arrays.asList("Take a walk", "Call a friend"), today(list));
    }

    @Test
    public void aSuggestionPickedInTheLibrarySearchGoesToTheDay() throws Exception {
        Activity main = start();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(1001, 0);
        // open keeps the Categories controller, which is needed later to deliver search intents
        // through newIntent.
        ActivityController<Categories> cc = open(main);
        Categories cats = cc.get();

        // What the system search shows while the user types, from the app's provider.
        Cursor found = cats.getContentResolver().query(Uri.parse("content://com.valtalio.goalist.auxiliary.AddTaskProvider/search_suggest_query/walk"), null, null, null, null);
        // The provider is queried for "walk". Its first row must be titled "Take a walk", and its
        // intent-data column holds the URI that the last search intent sends back as if the
        // suggestion were picked.
        assertEquals("Take a walk", found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String picked = found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

        // A typed query without picking a suggestion asks for one.
        cc.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "walk").putExtra(SearchManager.USER_QUERY, "walk"));
        AppHost.settle();
        assertTrue(AppHost.texts(view(dialog(cats, "okDialog"))).contains(cats.getString(R.string.choose_suggestion)));
        // Nothing is scheduled while only a free-typed query has been sent.
        assertEquals(Arrays.asList(), today(cats));
        // Typed text that matches nothing offers to create the task.
        cc.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzqx").putExtra(SearchManager.USER_QUERY, "zzqx"));
        AppHost.settle();
        // search_not_found_create_task is a format string that takes the typed text, so the
        // expected message names "zzqx".
        assertTrue(AppHost.texts(view(dialog(cats, "searchFailed"))).contains(String.format(cats.getString(R.string.search_not_found_create_task), "zzqx")));

        // A search intent carrying the suggestion's URI as data stands for the user picking it.
        // The task is added to today and Main is started.
        cc.newIntent(new Intent(Intent.ACTION_SEARCH).setData(Uri.parse(picked)).putExtra(SearchManager.USER_QUERY, "walk"));
        AppHost.settle();
        assertEquals(Arrays.asList("Take a walk"), today(cats));
        assertEquals(Main.class.getName(), shadowOf(cats).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTaskIsEditedMovedAndDeletedFromItsMenu() throws Exception {
        TaskList list = recreational(start());
        GoalistDatabase db = GoalistDatabase.getInstance(list);

        // tappable climbs from the title to the nearest view that has click listeners or is
        // long-clickable, and a long click there shows the "ctxMenu" dialog.
        tappable(list.getWindow().getDecorView(), "Listen to music").performLongClick();
        AppHost.settle();
        tap(view(dialog(list, "ctxMenu")), list.getString(R.string.edit));
        // The edit item starts TaskCard and passes the task's database id in the "taskId" extra,
        // which is checked by looking the task up.
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskCard.class.getName(), edit.getComponent().getClassName());
        assertEquals("Listen to music", db.getTaskById(edit.getIntExtra("taskId", -1)).getTitle());

        tappable(list.getWindow().getDecorView(), "Take a walk").performLongClick();
        AppHost.settle();
        tap(view(dialog(list, "ctxMenu")), list.getString(R.string.move));
        moveTo(list, "moveTask", "Vegetative");
        // After the move the task leaves category 0 for category 1, and the open list no longer
        // shows it.
        assertFalse(names(db, 0).contains("Take a walk"));
        assertTrue(names(db, 1).contains("Take a walk"));
        assertFalse(texts(list).contains("Take a walk"));

        tappable(list.getWindow().getDecorView(), "Call a friend").performLongClick();
        AppHost.settle();
        tap(view(dialog(list, "ctxMenu")), list.getString(R.string.delete));
        // Deleting asks for confirmation in the "deleteTask" dialog before the task is removed.
        ok(dialog(list, "deleteTask"));
        assertEquals(Arrays.asList("Listen to music"), names(db, 0));
        // The first three shown texts are the remaining task's title, the "20m" shown after it,
        // and the new_task entry.
        assertEquals(Arrays.asList("Listen to music", "20m", list.getString(R.string.new_task)), texts(list).subList(0, 3));
    }

    @Test
    public void severalSelectedTasksAreMovedAndDeletedTogether() throws Exception {
        TaskList list = recreational(start());
        GoalistDatabase db = GoalistDatabase.getInstance(list);

        // With rows selected, the more button opens the same "ctxMenu" tag. Its first text reads
        // x_tasks with the selection count, and its move opens "moveTaskMulti" instead of
        // "moveTask".
        tap(list, "Take a walk");
        tap(list, "Call a friend");
        list.findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        assertEquals(list.getString(R.string.x_tasks, 2), AppHost.texts(view(dialog(list, "ctxMenu"))).get(0));
        tap(view(dialog(list, "ctxMenu")), list.getString(R.string.move));
        moveTo(list, "moveTaskMulti", "One-off");
        assertTrue(names(db, 2).containsAll(Arrays.asList("Take a walk", "Call a friend")));
        assertEquals(Arrays.asList("Listen to music"), names(db, 0));

        // The drawer is opened from the task list itself, to reach One-off, where both moved tasks
        // now sit.
        Categories cats = drawer(list, 1001);
        tap(cats, "One-off");
        TaskList oneOff = AppHost.openStarted(cats);
        tap(oneOff, "Take a walk");
        tap(oneOff, "Call a friend");
        oneOff.findViewById(R.id.btn_more).performClick();
        AppHost.settle();
        tap(view(dialog(oneOff, "ctxMenu")), oneOff.getString(R.string.delete));
        // The multi-delete confirmation uses its own "deleteTasksMulti" tag.
        ok(dialog(oneOff, "deleteTasksMulti"));
        assertFalse(names(db, 2).contains("Take a walk"));
        assertFalse(names(db, 2).contains("Call a friend"));
    }

    @Test
    public void aDayPickedInATasksHistoryOpensThatDay() throws Exception {
        TaskList list = recreational(start());
        tappable(list.getWindow().getDecorView(), "Take a walk").performLongClick();
        AppHost.settle();
        // The history_cal item shows the task's calendar in the "taskHistory" dialog. Day 15 is
        // tapped because every month has one.
        tap(view(dialog(list, "ctxMenu")), list.getString(R.string.history_cal));
        tap(view(dialog(list, "taskHistory")), "15");

        // The tapped day is expected to start Main with action "changeDay".
        Intent day = shadowOf(list).getNextStartedActivity();
        assertEquals(Main.class.getName(), day.getComponent().getClassName());
        assertEquals("changeDay", day.getAction());
    }
}
