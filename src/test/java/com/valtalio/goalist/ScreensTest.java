/*
 * Drives the app's screens under Robolectric and checks where each navigation action leads. The
 * static helpers `pick`, `target` and `theme` press drawer items, read the class an intent names,
 * and read an activity's theme resource. The tests cover the drawer, colour themes, the welcome
 * pager, About, Promo and the full-screen graph. The screen helpers come from `ModulesTest`,
 * `WidgetsTest` and `AppHost`. The theme test saves a choice through the UI and then relaunches to
 * see it applied. The trial test uses `AppHost.restoreStatics` before its relaunch so the app
 * starts again as new.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.auxiliary.Promo;
import com.valtalio.goalist.auxiliary.Welcome;
import com.valtalio.goalist.cards.*;
import com.valtalio.goalist.graphs.GraphFullscreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer on each screen, the colour themes, the welcome pages, About, share, rate, Promo and the full-screen graph. */
public class ScreensTest extends AppTest {

    /** Picks a drawer item and returns the intent it starts. */
    static Intent pick(Activity screen, int itemId) throws Exception {
        // Drains any intent a previous step left queued, so the intent returned below is the one
        // started by this pick alone.
        shadowOf(screen).getNextStartedActivity();
        NavigationView nav = screen.findViewById(R.id.navigation);
        // `performIdentifierAction` returns false when no item has this id, so a missing drawer
        // entry fails here rather than later with a null intent.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        AppHost.settle();
        // Returns null if the item started nothing, and `target` would then fail on it.
        return shadowOf(screen).getNextStartedActivity();
    }

    static String target(Intent intent) {
        // Yields the fully qualified class name, which is why callers compare against `getName()`
        // and not `getSimpleName()`.
        return intent.getComponent().getClassName();
    }

    static int theme(Activity activity) {
        // Returns the style resource id the activity was themed with, such as
        // `R.style.vanVivautzyoPurple`.
        return shadowOf(activity).callGetThemeResId();
    }

    @Test
    public void mainsDrawerOpensEachScreenAndLink() throws Exception {
        Activity main = ProgramStart.launch();
        // A `LinkedHashMap` keeps insertion order, so the items are picked from 1000 up to 1018 in
        // a fixed sequence and a failure points to a stable item.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(1000, Main.class);
        screens.put(1001, Categories.class);
        screens.put(1002, TaskSetsCard.class);
        screens.put(1003, ManualTrackingCard.class);
        screens.put(1004, Reminders.class);
        screens.put(1005, Dashboard.class);
        screens.put(1006, Reports.class);
        screens.put(1007, TagList.class);
        screens.put(1008, Backup.class);
        screens.put(1009, Modules.class);
        screens.put(1010, ThemesCard.class);
        screens.put(1011, Settings.class);
        screens.put(1012, Welcome.class);
        screens.put(1018, About.class);
        for (Map.Entry<Integer, Class<?>> entry : screens.entrySet()) {
            // Each pick is made from the same `main` activity, so every id is checked from the
            // home screen's own drawer.
            assertEquals(entry.getValue().getName(), target(pick(main, entry.getKey())));
        }
        // Events' module is off unless switched on.
        NavigationView nav = main.findViewById(R.id.navigation);
        // `findItem` returns null for an id the menu does not contain.
        assertEquals(null, nav.getMenu().findItem(1019));
        // The home screen marks its own entry, 1000, as the checked one.
        assertTrue(nav.getMenu().findItem(1000).isChecked());

        // Items 1013 and 1014 open URLs taken from string resources, compared as parsed `Uri`
        // values.
        assertEquals(Uri.parse(main.getString(R.string.goalist_club_url)), pick(main, 1013).getData());
        assertEquals(Uri.parse(main.getString(R.string.goalist_forum)), pick(main, 1014).getData());
        Intent rate = pick(main, 1015);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate intent views a `market` URI whose `id` query parameter is this app's package
        // name.
        assertEquals("market", rate.getData().getScheme());
        assertEquals(main.getPackageName(), rate.getData().getQueryParameter("id"));
        Intent share = pick(main, 1016);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must mention the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));
        Intent contact = pick(main, 1017);
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        // Contact uses `ACTION_SENDTO` with a `mailto` URI.
        assertEquals("mailto", contact.getData().getScheme());
    }

    @Test
    public void eachScreensDrawerMarksItAndLeadsHome() throws Exception {
        Activity main = ProgramStart.launch();
        // Covers the eight screens from 1001 to 1008. Each is opened from `main` through
        // `ModulesTest.drawer` and then navigated from its own drawer.
        for (int id : new int[]{1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008}) {
            Activity screen = ModulesTest.drawer(main, id);
            NavigationView nav = screen.findViewById(R.id.navigation);
            MenuItem own = nav.getMenu().findItem(id);
            // Each screen's drawer must check that screen's own item and leave Home unchecked. The
            // simple class name is the failure message.
            assertTrue(screen.getClass().getSimpleName(), own.isChecked());
            assertFalse(nav.getMenu().findItem(1000).isChecked());
            assertEquals(Main.class.getName(), target(pick(screen, 1000)));
        }
    }

    @Test
    public void aPickedColourThemeShowsOnEveryScreen() throws Exception {
        Activity main = ProgramStart.launch();
        // Purple is the theme on a first launch.
        assertEquals(R.style.vanVivautzyoPurple, theme(main));
        ThemesCard themes = ModulesTest.drawer(main, 1010);
        List<String> shown = AppHost.texts(themes.getWindow().getDecorView());
        // `AppHost.texts` lists texts in view order, so the label right after a theme's name is
        // that card's status.
        assertEquals("In use", shown.get(shown.indexOf("Purple") + 1));

        View green = WidgetsTest.withText(themes.getWindow().getDecorView(), "Green");
        ModulesTest.click(use(green));
        shown = AppHost.texts(themes.getWindow().getDecorView());
        assertEquals("In use", shown.get(shown.indexOf("Green") + 1));
        // The stored theme number the test expects once Green has been picked.
        assertEquals(11, AppUtils.getThemeId(themes));

        // A fresh launch reads the saved choice back. Settings (1011) and task sets (1002) must
        // show Green as well.
        Activity again = ProgramStart.launch();
        assertEquals(R.style.vanVivautzyoGreen, theme(again));
        assertEquals(R.style.vanVivautzyoGreen, theme(ModulesTest.drawer(again, 1011)));
        assertEquals(R.style.vanVivautzyoGreen, theme(ModulesTest.drawer(again, 1002)));
    }

    /** The "Use" button of the theme card that shows the given name. */
    static View use(View name) {
        // Climbs from the name label through its ancestors until one contains a "Use" text. The
        // name must sit on a card that has such a button.
        ViewGroup card = (ViewGroup) name.getParent();
        while (WidgetsTest.withText(card, "Use") == null) card = (ViewGroup) card.getParent();
        return WidgetsTest.withText(card, "Use");
    }

    @Test
    public void afterTheTrialThemesOfferTheirModuleAndScreensKeepTheDefault() throws Exception {
        Activity main = ProgramStart.launch();
        ThemesCard themes = ModulesTest.drawer(main, 1010);
        ModulesTest.click(use(WidgetsTest.withText(themes.getWindow().getDecorView(), "Ocean")));
        // Ocean is picked first and then 22 days pass, so the test covers a theme chosen during
        // the trial.
        ModulesTest.daysGoneBy(main, 22);
        // The app's next start, weeks later.
        AppHost.restoreStatics();
        Activity again = ProgramStart.launch();
        // After that relaunch the screen falls back to Purple rather than Ocean.
        assertEquals(R.style.vanVivautzyoPurple, theme(again));
        ThemesCard locked = ModulesTest.drawer(again, 1010);
        ModulesTest.click(use(WidgetsTest.withText(locked.getWindow().getDecorView(), "Pink")));
        // Tapping another theme's "Use" shows a dialog whose text is the two learn-more strings
        // joined with no separator.
        assertTrue(dialogTexts(locked).contains(again.getString(R.string.learn_more_themes) + again.getString(R.string.learn_more_bottom)));
        assertEquals(R.style.vanVivautzyoPurple, theme(ModulesTest.drawer(again, 1011)));
    }

    static List<String> dialogTexts(FragmentActivity activity) {
        StringBuilder all = new StringBuilder();
        // Returns the texts of the first `DialogFragment` that currently has a dialog. The list is
        // empty when none does.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return AppHost.texts(((DialogFragment) f).getDialog().getWindow().getDecorView());
            }
        }
        return java.util.Collections.emptyList();
    }

    @Test
    public void theWelcomePagesStepWithNextAndTheirButtonsLeadOn() throws Exception {
        Activity main = ProgramStart.launch();
        // Launching `main` starts the welcome pages, which are opened from the started intent.
        Welcome welcome = AppHost.openStarted(main);
        ViewPager pager = welcome.findViewById(R.id.viewpager);
        TextView progress = welcome.findViewById(R.id.progress);
        // The pager begins at item 1 while the counter reads "1/7".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("1/7", progress.getText().toString());

        ModulesTest.click(WidgetsTest.withText(welcome.getWindow().getDecorView(), "Enroll in the training"));
        // "Enroll in the training" starts two activities in order: a view intent first, then
        // Settings.
        assertEquals(Intent.ACTION_VIEW, shadowOf(welcome).getNextStartedActivity().getAction());
        assertEquals(Settings.class.getName(), target(shadowOf(welcome).getNextStartedActivity()));

        // Six presses of Next move the counter from "2/7" to "7/7".
        for (int page = 2; page <= 7; page++) {
            ModulesTest.click(welcome.findViewById(R.id.next));
            assertEquals(page + "/7", progress.getText().toString());
        }
        // On the last page Skip is hidden and Next shows the start label. Pressing it once more
        // closes the pager.
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.skip).getVisibility());
        assertEquals(welcome.getString(R.string.w_start), ((TextView) welcome.findViewById(R.id.next)).getText().toString());
        ModulesTest.click(welcome.findViewById(R.id.next));
        assertTrue(welcome.isFinishing());

        // Opened again from drawer item 1018's neighbour 1012, the pager closes from Skip as well.
        Welcome again = ModulesTest.drawer(main, 1012);
        ModulesTest.click(again.findViewById(R.id.skip));
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndSendsFeedbackAndOpensItsLinks() throws Exception {
        Activity main = ProgramStart.launch();
        About about = ModulesTest.drawer(main, 1018);
        List<String> shown = AppHost.texts(about.getWindow().getDecorView());
        // The text after "Privacy policy" is the version line, expected to start with "1.0 (1/".
        // The whole list is the failure message.
        assertTrue(shown.toString(), shown.get(shown.indexOf("Privacy policy") + 1).startsWith("1.0 (1/"));

        ModulesTest.click(about.findViewById(R.id.about_feedback_summary));
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The developer, forum and privacy-policy entries each open an `https` link with
        // `ACTION_VIEW`.
        for (int id : new int[]{R.id.about_developed_by_summary, R.id.about_forum_link, R.id.privacy_policy}) {
            ModulesTest.click(about.findViewById(id));
            Intent link = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https", link.getData().getScheme());
        }
    }

    @Test
    public void promoLeadsToTheModulesAndTheFullScreenGraphStartsByIntent() throws Exception {
        Activity main = ProgramStart.launch();
        // Promo is built directly with a plain intent and set up, without going through `main`.
        Promo promo = Robolectric.buildActivity(Promo.class, new Intent(main, Promo.class)).setup().get();
        ModulesTest.click(promo.findViewById(R.id.action));
        Intent modules = shadowOf(promo).getNextStartedActivity();
        assertEquals(Modules.class.getName(), target(modules));
        // The intent that opens Modules from Promo carries `CALLER` set to "PROMOTION", and Promo
        // finishes itself.
        assertEquals("PROMOTION", modules.getStringExtra("CALLER"));
        assertTrue(promo.isFinishing());

        // The full-screen graph starts from an intent with no extras. After settling, its
        // container must show at least one text.
        GraphFullscreen graph = Robolectric.buildActivity(GraphFullscreen.class, new Intent(main, GraphFullscreen.class)).setup().get();
        AppHost.settle();
        assertNotNull(graph.findViewById(R.id.main_container));
        assertTrue(AppHost.texts(graph.findViewById(R.id.main_container)).size() > 0);
    }
}
