package com.valtalio.goalist;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static com.valtalio.goalist.LibraryHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TaskCardTest extends AppTest {

    @Test
    public void explore() throws Exception {
        Activity main = start();
        Categories cats = drawer(main, 1001);
        tap(cats, "Recreational");
        TaskList list = AppHost.openStarted(cats);
        GoalistDatabase db = GoalistDatabase.getInstance(list);
        tap(list, list.getString(R.string.new_task));
        TaskCard card = AppHost.openStarted(list);
        System.out.println(AppHost.texts(view(dialog(card, "defineTask"))));
        type(dialog(card, "defineTask"), 0, "Read a book");
        ok(dialog(card, "defineTask"));
        System.out.println(texts(card));
        for (Task t : db.getTasksForParent(0, -1, true)) System.out.println("TASK " + t.getId() + " " + t.getTitle() + " dur=" + t.getDuration() + " color=" + t.getColorName());
        tap(card, "Read a book");
        System.out.println(AppHost.texts(view(dialog(card, "defineTask"))));
        type(dialog(card, "defineTask"), 0, "Read two books");
        ok(dialog(card, "defineTask"));
        card.findViewById(R.id.define_task_default_duration).performClick(); AppHost.settle();
        System.out.println(AppHost.texts(view(dialog(card, "editDuration"))));
        ok(dialog(card, "editDuration"));
        card.findViewById(R.id.notes).performClick(); AppHost.settle();
        type(dialog(card, "editNotes"), 0, "chapter 3");
        ok(dialog(card, "editNotes"));
        System.out.println(texts(card));
        card.findViewById(R.id.define_task_notification_sound).performClick(); AppHost.settle();
        System.out.println(card.getSupportFragmentManager().getFragments());
        System.out.println(AppHost.texts(view(dialog(card, "CHOOSE_SOUND_DIALOG"))));
        tap(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.system_ring));
        System.out.println(shadowOf(card).getNextStartedActivityForResult().intent);
        card.findViewById(R.id.evn_settings).performClick(); AppHost.settle();
        System.out.println(card.getSupportFragmentManager().getFragments());
        System.out.println(AppHost.texts(view(dialog(card, "everyn"))));
        type(dialog(card, "everyn"), 0, "3");
        ok(dialog(card, "everyn"));
        Task t13 = db.getTaskById(13);
        System.out.println("expiry=" + t13.getExpiry(card, false) + " unit=" + t13.getUnitMode(card, false) + " everyday=" + t13.isEveryday());
        card.findViewById(R.id.define_task_notification_sound).performClick(); AppHost.settle();
        tap(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.tts_text));
        System.out.println(card.getSupportFragmentManager().getFragments());
        String tts = card.getString(R.string.tts_text);
        System.out.println(AppHost.texts(view(dialog(card, tts))));
        type(dialog(card, tts), 0, "Time to read");
        ok(dialog(card, tts));
        System.out.println("sound=" + db.getTaskById(13).getSoundPath(false));
        System.out.println(texts(card));
        card.findViewById(R.id.define_task_notification_sound).performClick(); AppHost.settle();
        tap(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.from_sd));
        System.out.println(shadowOf(card).peekNextStartedActivityForResult().intent.getExtras());
        card.findViewById(R.id.define_task_notification_sound).performClick(); AppHost.settle();
        tap(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.record_own));
        System.out.println(card.getSupportFragmentManager().getFragments());
        card.findViewById(R.id.linked_logs).performClick(); AppHost.settle();
        System.out.println(shadowOf(card).peekNextStartedActivityForResult().intent);
        menu(card, R.string.add_to_day_list);
        System.out.println("today=" + today(card));
        menu(card, R.string.history_cal);
        System.out.println(card.getSupportFragmentManager().getFragments());
        menu(card, R.string.move);
        System.out.println(card.getSupportFragmentManager().getFragments());
        Spinner sp = (Spinner) ((FlexibleDialog) dialog(card, "moveTask")).getElementView("categoryIdx");
        sp.setSelection(2);
        ok(dialog(card, "moveTask"));
        System.out.println(texts(card));
        menu(card, R.string.delete);
        ok(dialog(card, "deleteTask"));
        System.out.println("finishing=" + card.isFinishing() + " status=" + db.getTaskById(13).getStatus() + " cat=" + db.getTaskById(13).getCategoryId());
    }
}
