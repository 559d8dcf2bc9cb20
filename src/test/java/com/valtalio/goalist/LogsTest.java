package com.valtalio.goalist;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogsTest extends AppTest {

    static ManualTrackingCard openLogs() throws Exception {
        Activity main = ProgramStart.launch();
        AppHost.openStarted(main); // the welcome screen
        NavigationView nav = main.findViewById(R.id.navigation);
        nav.getMenu().performIdentifierAction(1003, 0);
        return AppHost.openStarted(main);
    }

    static FlexibleDialog dialog(AppCompatActivity screen, String tag) throws Exception {
        AppHost.settle();
        FlexibleDialog fd = (FlexibleDialog) screen.getSupportFragmentManager().findFragmentByTag(tag);
        if (fd == null) throw new AssertionError("no dialog " + tag);
        return fd;
    }

    static void menu(Activity screen, int title) throws Exception {
        Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(title).equals(String.valueOf(item.getTitle()))) {
                screen.onOptionsItemSelected(item);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }

    static void ok(FlexibleDialog fd) throws Exception {
        FlexibleDialog.findRightButton(fd.getView()).performClick();
        AppHost.settle();
    }

    static void type(FlexibleDialog fd, String tag, String text) {
        ((EditText) fd.getElementView(tag)).setText(text);
    }

    /** Taps the shown view whose text is the given one. */
    static void tap(View root, String text) throws Exception {
        View found = find(root, text);
        if (found == null) throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        found.performClick();
        AppHost.settle();
    }

    static void tapUp(View root, String text) throws Exception {
        View found = find(root, text);
        for (int i = 0; found == null && i < 10; i++) {
            AppHost.settle();
            found = find(root, text);
        }
        if (found == null) throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        while (!found.hasOnClickListeners() && !(found instanceof android.widget.CompoundButton)) found = (View) found.getParent();
        found.performClick();
        AppHost.settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        ManualTrackingCard card = openLogs();
        menu(card, R.string.new_log);
        FlexibleDialog define = dialog(card, "defineManualTracker");
        type(define, "trackerName", "Water");
        tap(define.getView(), "Number");
        ok(define);
        FlexibleDialog details = dialog(card, "defineTracker1Details");
        ok(details);
        System.out.println("TEXTS " + AppHost.texts(card.getWindow().getDecorView()));
        tap(card.getWindow().getDecorView(), "?");
        FlexibleDialog record = dialog(card, "modifyRecord");
        System.out.println("REC " + AppHost.texts(record.getView()));
        type(record, "record", "3");
        ok(record);
        System.out.println("TEXTS " + AppHost.texts(card.getWindow().getDecorView()));
        tap(card.getWindow().getDecorView(), "3");
        record = dialog(card, "modifyRecord");
        System.out.println("REC " + AppHost.texts(record.getView()));
        record.getView().findViewById(R.id.header_note).performClick();
        FlexibleDialog list = dialog(card, "modifyExistingRecord");
        System.out.println("LIST " + AppHost.texts(list.getView()));
        for (String t : AppHost.texts(list.getView())) if (t.contains("+3")) { tap(list.getView(), t); break; }
        FlexibleDialog edit = dialog(card, "modifyRecord");
        System.out.println("EDIT " + AppHost.texts(edit.getView()) + " " + ((EditText) edit.getElementView("record")).getText());
        type(edit, "record", "5");
        ok(edit);
        System.out.println("TEXTS " + AppHost.texts(card.getWindow().getDecorView()));
        // move
        tap(card.getWindow().getDecorView(), "5");
        record = dialog(card, "modifyRecord");
        tapUp(record.getView(), "History");
        list = dialog(card, "modifyExistingRecord");
        tap(list.getView(), "Move to another day");
        for (String t : AppHost.texts(list.getView())) if (t.contains("+5")) { tap(list.getView(), t); break; }
        FlexibleDialog cal = dialog(card, "DATE_PICK_MOVE_RECORD");
        tapUp(cal.getView(), "1");
        System.out.println("TEXTS " + AppHost.texts(card.getWindow().getDecorView()));
        System.out.println("DAY1 " + GoalistDatabase.getInstance(card).getTrackerDays("2026-12-01", "2026-12-01", 1).size());
        View screen = card.getWindow().getDecorView();
        for (String item : new String[]{"History calendar", "History list", "History graph", "Monitoring settings", "Edit"}) {
            tap(screen, "Water");
            FlexibleDialog ctx = dialog(card, "ctxMenu");
            System.out.println("CTX " + AppHost.texts(ctx.getView()));
            tapUp(ctx.getView(), item);
            for (androidx.fragment.app.Fragment f : card.getSupportFragmentManager().getFragments()) {
                if (f instanceof FlexibleDialog && f.getView() != null) System.out.println("DLG " + item + " " + f.getTag() + " " + AppHost.texts(f.getView()));
                if (f instanceof FlexibleDialog) ((FlexibleDialog) f).dismiss();
            }
            AppHost.settle();
        }
        List<TaskObject> logs = GoalistDatabase.getInstance(card).getManualTrackers(null, false, true, true, true, true, true, null, null, null, null, null, null, null, null, false);
        System.out.println("LOGS " + logs.size());
    }

    @Test
    public void groups() throws Exception {
        ManualTrackingCard card = openLogs();
        View screen = card.getWindow().getDecorView();
        menu(card, R.string.new_log_group);
        FlexibleDialog define = dialog(card, "defineManualTrackerGroup");
        type(define, "trackerGroupName", "Health");
        ok(define);
        System.out.println("G1 " + AppHost.texts(screen));
        View header = find(screen, "Health");
        while (header.getId() != AppUtils.getExpanderInnerId()) header = (View) header.getParent();
        header.performClick();
        AppHost.settle();
        System.out.println("G2 " + AppHost.texts(screen));
        header.performLongClick();
        FlexibleDialog ctx = dialog(card, "ctxMenu");
        System.out.println("G3 " + AppHost.texts(ctx.getView()));
        tapUp(ctx.getView(), "Edit");
        define = dialog(card, "defineManualTrackerGroup");
        type(define, "trackerGroupName", "Body");
        ok(define);
        System.out.println("G4 " + AppHost.texts(screen));
        System.out.println("G5 " + GoalistDatabase.getInstance(card).getAllItems().get(0).getValue());
    }

    static ManualTrackingCard newLog(String name, String type) throws Exception {
        ManualTrackingCard card = openLogs();
        menu(card, R.string.new_log);
        FlexibleDialog define = dialog(card, "defineManualTracker");
        type(define, "trackerName", name);
        tap(define.getView(), type);
        ok(define);
        return card;
    }

    @Test
    public void deleting() throws Exception {
        ManualTrackingCard card = newLog("Water", "Yes or no");
        View screen = card.getWindow().getDecorView();
        ok(dialog(card, "defineTracker0Details"));
        System.out.println("D0 " + AppHost.texts(screen));
        tap(screen, "Water");
        tapUp(dialog(card, "ctxMenu").getView(), "Delete");
        FlexibleDialog confirm = dialog(card, "deleteTracker");
        System.out.println("D1 " + AppHost.texts(confirm.getView()));
        ok(confirm);
        System.out.println("D2 " + AppHost.texts(screen));
        menu(card, R.string.nav_settings);
        Activity conf = AppHost.openStarted(card);
        FlexibleDialog settings = dialog((AppCompatActivity) conf, "LD_CONFIGURE");
        System.out.println("D3 " + AppHost.texts(settings.getView()));
        tapUp(settings.getView(), conf.getString(R.string.archived));
        ok(settings);
        System.out.println("D3b " + conf.isFinishing());
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(card);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(card);
        AppHost.settle();
        System.out.println("D4 " + AppHost.texts(screen));
        tap(screen, "Water");
        System.out.println("D5 " + AppHost.texts(dialog(card, "ctxMenu").getView()));
        tapUp(dialog(card, "ctxMenu").getView(), "Delete forever");
        ok(dialog(card, "deleteForeverTracker"));
        System.out.println("D6 " + AppHost.texts(screen));
    }

    @Test
    public void kinds() throws Exception {
        ManualTrackingCard card = newLog("Walk", "Yes or no");
        View screen = card.getWindow().getDecorView();
        ok(dialog(card, "defineTracker0Details"));
        tap(screen, "?");
        FlexibleDialog record = dialog(card, "modifyRecord");
        System.out.println("K1 " + AppHost.texts(record.getView()));
        tap(record.getView(), "Yes");
        ok(record);
        System.out.println("K2 " + AppHost.texts(screen));
        System.out.println("K3 " + GoalistDatabase.getInstance(card).getTrackerDays("2026-12-15", "2026-12-15", 1).get(0).getCreatedAt());
        menu(card, R.string.new_log);
        FlexibleDialog define = dialog(card, "defineManualTracker");
        type(define, "trackerName", "Mood");
        tap(define.getView(), "Rating from 0 to 10");
        ok(define);
        ok(dialog(card, "defineTracker1Details"));
        System.out.println("K4 " + AppHost.texts(screen));
        tap(screen, "?");
        record = dialog(card, "modifyRecord");
        System.out.println("K5 " + AppHost.texts(record.getView()));
        tapUp(record.getView(), "7");
        ok(record);
        System.out.println("K6 " + AppHost.texts(screen));
        card.findViewById(R.id.current_date).performLongClick();
        FlexibleDialog cal = dialog(card, "dateChange");
        tapUp(cal.getView(), "3");
        System.out.println("K7 " + AppHost.texts(screen));
    }

    @Test
    public void periodic() throws Exception {
        ManualTrackingCard card = newLog("Water", "Number");
        View screen = card.getWindow().getDecorView();
        ok(dialog(card, "defineTracker1Details"));
        menu(card, R.string.new_log);
        FlexibleDialog define = dialog(card, "defineManualTracker");
        type(define, "trackerName", "Mood");
        tap(define.getView(), "Number");
        ok(define);
        ok(dialog(card, "defineTracker1Details"));
        tap(screen, "Water");
        tapUp(dialog(card, "ctxMenu").getView(), "Monitoring settings");
        FlexibleDialog everyn = dialog(card, "everyn");
        tapUp(everyn.getView(), "Off");
        tapUp(everyn.getView(), "Enable the reminder");
        System.out.println("P1 " + AppHost.texts(everyn.getView()));
        ok(everyn);
        TaskObject log = GoalistDatabase.getInstance(card).getManualTrackerById(1);
        System.out.println("P2 completed=" + log.getCompleted() + " interval=" + log.getInterval(card, true) + " unit=" + log.getRepeatUnit(card, false) + " active=" + log.isActive(card, false));
        Ops.processRecords(card, GoalistDatabase.getInstance(card), false, null, true);
        android.app.NotificationManager nm = (android.app.NotificationManager) card.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (int k = 0; k < 10 && shadowOf(nm).getAllNotifications().isEmpty(); k++) AppHost.settle();
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        android.content.Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println("P3 " + tap + " " + tap.getExtras());
        ManualTrackingCard shown = org.robolectric.Robolectric.buildActivity(ManualTrackingCard.class, tap).setup().get();
        AppHost.settle();
        System.out.println("P4 " + AppHost.texts(shown.getWindow().getDecorView()));
    }
}
