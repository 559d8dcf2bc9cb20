package com.valtalio.goalist;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static com.valtalio.goalist.LibraryHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TaskSetsTest extends AppTest {

    void dump(GoalistDatabase db) {
        for (TaskSet s : db.getAllCategories()) {
            System.out.print("SET " + s.getId() + " " + s.getName() + ":");
            for (Task t : db.getSetTasks(s.getId())) System.out.print(" " + t.getTitle() + "/" + t.getDuration() + "@" + t.getPosition() + (t.isFixedDuration() ? "FD" : "") + (t.isRemindOn() ? "R" : ""));
            System.out.println();
        }
    }

    @Test
    public void explore() throws Exception {
        ActivityController<Main> mc = launchMain();
        Main main = mc.get();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        Categories cats = drawer(main, 1001);
        tap(cats, "Recreational");
        TaskList list = AppHost.openStarted(cats);
        tap(list, "Take a walk");
        tap(list, "Call a friend");
        AppUtils.findButton(list.bottomBar).performClick(); AppHost.settle();
        comeBack(mc);
        System.out.println(texts(main));
        tap(list, "Listen to music");
        AppUtils.findButton(list.bottomBar).performClick(); AppHost.settle();
        comeBack(mc);
        System.out.println(texts(main));
        tappable(main.getWindow().getDecorView(), "Take a walk").performLongClick(); AppHost.settle();
        tap(main, "Listen to music");
        main.findViewById(R.id.btn_more).performClick(); AppHost.settle();
        System.out.println(main.getSupportFragmentManager().getFragments());
        System.out.println(AppHost.texts(view(dialog(main, "MM_MAIN_MENU"))));
        tap(view(dialog(main, "MM_MAIN_MENU")), main.getString(R.string.turn_into_set));
        TaskSetsCard s0 = AppHost.openStarted(main);
        type(dialog(s0, "defineSet"), 0, "Pick");
        ok(dialog(s0, "defineSet"));
        dump(db);
        if (true) return;
        menu(main, R.string.turn_into_set);
        TaskSetsCard sets = AppHost.openStarted(main);
        System.out.println(AppHost.texts(view(dialog(sets, "defineSet"))));
        type(dialog(sets, "defineSet"), 0, "Evening");
        ok(dialog(sets, "defineSet"));
        dump(db);
        System.out.println(texts(sets));
        sets.finish();
        menu(main, R.string.turn_into_set);
        sets = AppHost.openStarted(main);
        FlexibleDialog d = (FlexibleDialog) dialog(sets, "defineSet");
        ((Spinner) d.getElementView("newOrOverwrite")).setSelection(1); AppHost.settle();
        System.out.println(AppHost.texts(view(d)));
        ok(d);
        dump(db);
        tappable(sets.getWindow().getDecorView(), "Evening").performLongClick(); AppHost.settle();
        tap(view(dialog(sets, "ctxDialog")), sets.getString(R.string.edit));
        type(dialog(sets, "defineSet"), 0, "Night");
        ok(dialog(sets, "defineSet"));
        dump(db);
        System.out.println(texts(sets));
        for (String item : new String[]{"ctx_add_before", "ctx_replace"}) {
            tappable(sets.getWindow().getDecorView(), "Call a friend").performLongClick(); AppHost.settle();
            tap(view(dialog(sets, "ctxDialog")), sets.getString(sets.getResources().getIdentifier(item, "string", sets.getPackageName())));
            Categories c2 = AppHost.openStarted(sets);
            tap(c2, "Vegetative");
            TaskList l2 = AppHost.openStarted(c2);
            tap(l2, "Lunch"); Main.isDirty = true; org.robolectric.shadows.ShadowLog.stream = System.out;
            System.out.println(AppUtils.findButton(l2.bottomBar).getText());
            AppUtils.findButton(l2.bottomBar).performClick(); AppHost.settle();
            System.out.println(shadowOf(l2).getNextStartedActivity() + " fin=" + l2.isFinishing());
            dump(db);
        }
        if (true) return;
        for (String item : new String[]{"edit", "ctx_add_before", "ctx_replace", "history_cal", "remove"}) {
            tappable(sets.getWindow().getDecorView(), "Call a friend").performLongClick(); AppHost.settle();
            String label = sets.getString(sets.getResources().getIdentifier(item, "string", sets.getPackageName()));
            tap(view(dialog(sets, "ctxDialog")), label);
            System.out.println(item + ": " + sets.getSupportFragmentManager().getFragments() + " " + (shadowOf(sets).peekNextStartedActivity() == null ? null : shadowOf(sets).getNextStartedActivity().getExtras()));
            if (item.equals("remove")) ok(dialog(sets, "removeTask"));
            if (item.equals("history_cal")) dialog(sets, "taskHistory").dismiss();
        }
        dump(db);
        tappable(sets.getWindow().getDecorView(), "Night").performLongClick(); AppHost.settle();
        tap(view(dialog(sets, "ctxDialog")), sets.getString(R.string.delete));
        ok(dialog(sets, "deleteSet"));
        dump(db);
        System.out.println(texts(sets));
    }
}
