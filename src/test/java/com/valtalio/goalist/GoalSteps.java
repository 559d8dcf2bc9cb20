package com.valtalio.goalist;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.dialogs.FlexibleDialog;

/** The user's steps on the goal screens: drawer, menus, rows and the dialogs that open. */
final class GoalSteps {

    private GoalSteps() {
    }

    /** Picks a drawer item and opens the screen it starts. */
    static <T extends Activity> T drawer(Activity from, int id) throws Exception {
        NavigationView nav = from.findViewById(R.id.navigation);
        if (nav.getMenu().findItem(id) == null) throw new AssertionError("no drawer item " + id);
        nav.getMenu().performIdentifierAction(id, 0);
        AppHost.settle();
        return AppHost.openStarted(from);
    }

    /** Leaves the top screen and returns to the one below it, as the system does on Back. */
    static void back(Activity top, Activity below) throws Exception {
        top.finish();
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(below);
        system.callActivityOnStop(below);
        system.callActivityOnRestart(below);
        system.callActivityOnStart(below);
        system.callActivityOnResume(below);
        AppHost.settle();
    }

    /** Builds the screen's options menu and selects the item with the given title. */
    static void menu(Activity screen, int titleRes) throws Exception {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                screen.onOptionsItemSelected(item);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static String texts(Activity screen) {
        return AppHost.texts(screen.getWindow().getDecorView()).toString();
    }

    /** Clicks the nearest clickable view around the shown text. */
    static void click(View root, String text) throws Exception {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in " + AppHost.texts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        AppHost.settle();
    }

    static void click(Activity screen, String text) throws Exception {
        click(screen.getWindow().getDecorView(), text);
    }

    /** Long-presses the nearest view around the shown text that has a context menu. */
    static void longPress(Activity screen, String text) throws Exception {
        View v = find(screen.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        AppHost.settle();
    }

    static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The FlexibleDialog shown under the tag. */
    static FlexibleDialog dialog(Activity screen, String tag) {
        FlexibleDialog d = (FlexibleDialog) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
        if (d == null || d.getDialog() == null || !d.getDialog().isShowing()) throw new AssertionError("no dialog " + tag);
        return d;
    }

    static View view(FlexibleDialog d) {
        return d.getDialog().getWindow().getDecorView();
    }

    /** Types into the dialog's n-th text field. */
    static void type(FlexibleDialog d, int n, String text) {
        ((EditText) all(view(d), EditText.class).get(n)).setText(text);
    }

    static java.util.List<View> all(View root, Class<?> type) {
        java.util.List<View> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Presses the dialog's button or list item with the given text. */
    static void press(FlexibleDialog d, String text) throws Exception {
        click(view(d), text);
    }

    /** Opens the value list as the user does: drawer, Categories, the values category. */
    static com.valtalio.goalist.cards.ValueList valueList(Activity main) throws Exception {
        Activity categories = drawer(main, 1001);
        click(categories, "Valuable");
        return AppHost.openStarted(categories);
    }

    /** Creates a value through the list's New value row and returns its card. */
    static com.valtalio.goalist.cards.ValueCard newValue(Activity list, String name, int importance) throws Exception {
        click(list, list.getString(R.string.new_value));
        com.valtalio.goalist.cards.ValueCard card = AppHost.openStarted(list);
        FlexibleDialog d = dialog(card, "defineValue");
        type(d, 0, name);
        ((android.widget.Spinner) all(view(d), android.widget.Spinner.class).get(0)).setSelection(importance - 1);
        ok(d);
        return card;
    }

    /** Creates a goal through the value card's New goal row and returns its card. */
    static com.valtalio.goalist.cards.GoalCard newGoal(Activity valueCard, String name) throws Exception {
        click(valueCard, valueCard.getString(R.string.new_goal));
        com.valtalio.goalist.cards.GoalCard goal = AppHost.openStarted(valueCard);
        FlexibleDialog d = dialog(goal, "defineGoal");
        type(d, 0, name);
        ok(d);
        return goal;
    }

    /** In an open tag list: creates the tags, selects them and assigns them to the caller. */
    static void assignNewTags(Activity tags, String... names) throws Exception {
        for (String name : names) {
            click(tags, tags.getString(R.string.new_tag));
            FlexibleDialog d = dialog(tags, "defineTag");
            type(d, 0, name);
            ok(d);
        }
        for (String name : names) {
            click(tags, name);
        }
        click(tags, tags.getString(R.string.tag_assign_selected, names.length));
    }

    /** The text the goal card shows while its goal has no tracker. */
    static final String NO_TRACKER = "No monitoring defined yet. Tap to define it.";

    /** Defines the goal's tracker in the dialog that the card opens: what to track, in the last days. */
    static void defineTracker(Activity goal, String what, String days) throws Exception {
        click(goal, NO_TRACKER);
        Activity tracker = AppHost.openStarted(goal);
        FlexibleDialog d = dialog(tracker, "defineTracker");
        click(view(d), what);
        type(d, 0, days);
        ok(d);
        back(tracker, goal);
    }

    static GoalistDatabase db(Activity screen) {
        return GoalistDatabase.getInstance(screen.getApplicationContext());
    }

    static void ok(FlexibleDialog d) throws Exception {
        FlexibleDialog.findRightButton(view(d)).performClick();
        AppHost.settle();
    }
}
