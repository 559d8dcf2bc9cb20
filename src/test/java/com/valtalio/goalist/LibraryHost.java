package com.valtalio.goalist;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the library tests do as a user: the drawer, menus, taps on shown texts, the dialogs that open. */
final class LibraryHost {

    private LibraryHost() {
    }

    /** Starts the program as a new user does (Main, as the manifest launches it) and closes the welcome screen. */
    static org.robolectric.android.controller.ActivityController<Main> launchMain() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        org.robolectric.android.controller.ActivityController<Main> c = org.robolectric.Robolectric.buildActivity(Main.class, intent).setup();
        AppHost.settle();
        shadowOf(c.get()).getNextStartedActivity();
        return c;
    }

    /** Starts the program as a new user does and closes the welcome screen it opens. */
    static Activity start() throws Exception {
        Activity main = ProgramStart.launch();
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** Opens the activity that the given one started, keeping its controller to come back to it. */
    static <T extends Activity> org.robolectric.android.controller.ActivityController<T> open(Activity from) throws Exception {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity was started");
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> c = org.robolectric.Robolectric.buildActivity(type, intent).setup();
        AppHost.settle();
        return c;
    }

    /** The user leaves the screen for another and comes back to it. */
    static void comeBack(org.robolectric.android.controller.ActivityController<?> c) throws Exception {
        c.pause().stop().restart().resume();
        AppHost.settle();
    }

    /** Picks the options menu item with the given title. */
    static void menu(Activity a, int title) throws Exception {
        Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        String text = a.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.equals(String.valueOf(item.getTitle()))) {
                a.onOptionsItemSelected(item);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The view that handles a tap on the shown text. */
    static View tappable(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        while (!v.hasOnClickListeners() && !v.isLongClickable()) v = (View) v.getParent();
        return v;
    }

    static void tap(View root, String text) throws Exception {
        tappable(root, text).performClick();
        AppHost.settle();
    }

    static void tap(Activity a, String text) throws Exception {
        tap(a.getWindow().getDecorView(), text);
    }

    static List<String> texts(Activity a) {
        return AppHost.texts(a.getWindow().getDecorView());
    }

    /** The dialog shown under the tag. */
    static DialogFragment dialog(FragmentActivity a, String tag) {
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        if (d == null || d.getDialog() == null || !d.getDialog().isShowing()) throw new AssertionError("no dialog " + tag);
        return d;
    }

    static View view(DialogFragment d) {
        return d.getDialog().getWindow().getDecorView();
    }

    /** Types into the dialog's n-th text field. */
    static void type(DialogFragment d, int n, String text) {
        List<EditText> fields = new ArrayList<>();
        edits(view(d), fields);
        fields.get(n).setText(text);
    }

    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /** Presses the dialog's confirming (right) button. */
    static void ok(DialogFragment d) throws Exception {
        FlexibleDialog.findRightButton(view(d)).performClick();
        AppHost.settle();
    }

    /** Today's planned tasks, as the app reads them. */
    static List<String> today(Activity a) {
        GoalistDatabase db = GoalistDatabase.getInstance(a);
        int listId = db.getOrAddDayList(DateTimeUtils.getTodayKey(a), "default", true).getId();
        List<String> names = new ArrayList<>();
        for (ChecklistTask t : db.getDayTasksForList(listId, "test")) names.add(t.getTitle());
        return names;
    }
}
