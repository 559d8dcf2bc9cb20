package com.valtalio.goalist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class ScratchPrdsTest extends AppTest {

    static TextView find(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static View clickable(View v) {
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void explore() throws Exception {
        Activity main = ProgramStart.launch();
        shadowOf(main).getNextStartedActivity();
        NavigationView nav = main.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(1001, 0);
        AppHost.settle();
        Categories cats = AppHost.openStarted(main);
        clickable(find(cats.getWindow().getDecorView(), "Recreational")).performClick();
        AppHost.settle();
        TaskList list = AppHost.openStarted(cats);
        View row = clickable(find(list.getWindow().getDecorView(), "Take a walk"));
        row.performLongClick();
        AppHost.settle();
        FlexibleDialog ctx = null;
        for (androidx.fragment.app.Fragment f : list.getSupportFragmentManager().getFragments()) { System.out.println("FRAG " + f.getTag()); if (f instanceof FlexibleDialog) ctx = (FlexibleDialog) f; }
        clickable(find(ctx.getDialog().getWindow().getDecorView(), "Edit")).performClick();
        AppHost.settle();
        TaskCard card = AppHost.openStarted(list);
        System.out.println("CARD " + AppHost.texts(card.getWindow().getDecorView()));
        ((CheckBox) card.findViewById(R.id.define_task_everyday_task_switch)).performClick();
        AppHost.settle();
        card.findViewById(R.id.evn_settings).performClick();
        AppHost.settle();
        FlexibleDialog everyn = (FlexibleDialog) card.getSupportFragmentManager().findFragmentByTag("everyn");
        System.out.println("EVERYN " + AppHost.texts(everyn.getDialog().getWindow().getDecorView()));
        ((EditText) everyn.getElementView("EX")).setText("2");
        ((EditText) everyn.getElementView("NF")).setText("30");
        clickable(find(everyn.getDialog().getWindow().getDecorView(), "Enable the reminder")).performClick();
        everyn.getDialog().findViewById(R.id.fd_button_right).performClick();
        AppHost.settle();
        GoalistDatabase db = GoalistDatabase.getInstance(card);
        for (Task t : db.getTasks()) System.out.println("TASK " + t.getTitle() + " every=" + t.isEveryday() + " ex=" + t.getExpiry(card, false) + " exu=" + t.getUnitMode(card, false) + " nf=" + t.getNotifyCount(card, false) + " active=" + t.getActiveFlag(card, false)+ " ser=" + t.getSerialized(card));
        // back in Main
        Activity main2 = org.robolectric.Robolectric.buildActivity(Main.class).setup().get();
        AppHost.settle();
        System.out.println("MAIN " + AppHost.texts(main2.getWindow().getDecorView()));
        clickable(find(main2.getWindow().getDecorView(), main2.getString(R.string.add_periodic_tasks))).performClick();
        AppHost.settle();
        for (androidx.fragment.app.Fragment f : ((Main) main2).getSupportFragmentManager().getFragments()) System.out.println("MFRAG " + f.getTag());
        FlexibleDialog ed = (FlexibleDialog) ((Main) main2).getSupportFragmentManager().findFragmentByTag("everydayTasksDialog");
        System.out.println("ED " + AppHost.texts(ed.getDialog().getWindow().getDecorView()));
        System.out.println("STATES " + ed.getMultichoiceStates("everydayTasks") + " dest=" + Main.destinationId + " today=" + Ops.getTodayId(main2));
        java.lang.reflect.Field f = Main.class.getDeclaredField("dayMinutes"); f.setAccessible(true); System.out.println("DAYMIN " + f.get(main2));
        System.out.println("CB " + ed.getCallback() + " btn=" + ed.getDialog().findViewById(R.id.fd_button_right) + " " + ((android.widget.Button)ed.getDialog().findViewById(R.id.fd_button_right)).getText());
        org.robolectric.shadows.ShadowLog.stream = System.out;
        clickable(find(ed.getDialog().getWindow().getDecorView(), "OK")).performClick();
        org.robolectric.shadows.ShadowLog.stream = null;
        for (Object t : db.getDayTasksForList(Main.destinationId, "t")) System.out.println("DAYTASK " + ((com.valtalio.goalist.checklist.ChecklistTask) t).getTitle());
        AppHost.settle();
        System.out.println("MAIN2 " + AppHost.texts(main2.getWindow().getDecorView()));
        android.content.Context c = main2;
        long t0 = System.currentTimeMillis();
        Ops.processTasks(c, db, false, null, false);
        System.out.println("PROCESSED in " + (System.currentTimeMillis() - t0));
        AppHost.settle();
        android.app.NotificationManager nm = (android.app.NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTIF " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            if (n.actions != null) for (android.app.Notification.Action ac : n.actions) System.out.println("  ACTION " + ac.title + " " + shadowOf(ac.actionIntent).getSavedIntent());
        }
        android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("ALARM " + a.getTriggerAtMs() + " " + shadowOf(a.operation).getSavedIntent());
    }

    @Test
    public void notif() throws Exception {
        Activity main = ProgramStart.launch();
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        Task walk = null;
        walk = db.getTasks("name = ?", new String[]{"Take a walk"}, null).get(0);
        System.out.println("WALK " + walk.getId());
        walk.setEveryDayOn(); walk.setActiveFlag(true); walk.setExpiry(2); walk.setUnitMode(1);
        db.updateTask(walk, false);
        new com.valtalio.goalist.notifs.AlarmReceiver().onReceive(main, new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        long t0 = System.currentTimeMillis();
        Ops.processTasks(main, db, false, null, false);
        System.out.println("PROCESSED in " + (System.currentTimeMillis() - t0));
        AppHost.settle();
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("NOTIF " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)+ " / " + n.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT));
            if (n.actions != null) for (android.app.Notification.Action ac : n.actions) System.out.println("  ACTION " + ac.title + " " + shadowOf(ac.actionIntent).getSavedIntent());
        }
        android.app.AlarmManager am = (android.app.AlarmManager) main.getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            System.out.println("ALARM " + a.getTriggerAtMs() + " " + shadowOf(a.operation).getSavedIntent());
    }
}
