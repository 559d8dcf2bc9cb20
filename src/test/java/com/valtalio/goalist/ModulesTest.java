/*
 * Robolectric tests that drive the Modules screen and its neighbours the way a user would, then
 * check the stored state. They open screens through the app's own drawer handler and reach rows by
 * module id. They fill FlexibleDialog inputs and press OK, then assert voting power, module
 * availability, dialog texts and preferences. Every click, answer and menu pick ends with
 * AppHost.settle(), so queued main-thread and server work finishes before the next step reads
 * anything. daysGoneBy rewrites the trial's stored dates so that one launch can stand for a later
 * day, and gates can be checked inside the trial, in its grace and after it.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import billing.inapp.helper.util.BillingHelper;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.ThemesCard;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.AppServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Modules screen, support levels, the trial, promo codes, voting and ads, with the app's servers on loopback. */
public class ModulesTest extends AppTest {

    /** Picks a drawer item of the given screen and opens the screen it starts. */
    static <T extends Activity> T drawer(Activity from, int itemId) throws Exception {
        // Consumes one queued started intent, so a start left over from earlier is not the one
        // that openStarted picks up below.
        shadowOf(from).getNextStartedActivity();
        NavigationView nav = from.findViewById(R.id.navigation);
        // Calls the app's own drawer handler with the menu item rather than clicking the drawer
        // view.
        AppUtils.onNavigationItemSelected(from, nav.getMenu().findItem(itemId), (byte) 100, -1);
        return AppHost.openStarted(from);
    }

    static Modules openModules(Activity main) throws Exception {
        // Drawer item 1009 starts the Modules screen; if it started another activity, the cast to
        // Modules that the generic return implies would fail here.
        return drawer(main, 1009);
    }

    /** The first start's trial as its stored dates stand when the given days have gone by. */
    static void daysGoneBy(Context context, int days) {
        String today = DateTimeUtils.getTodayKey(context);
        // The expiry becomes today plus (14 - days), so days = 20 puts it 6 days in the past and
        // days = 22 puts it 8 days in the past. It is set from today each time, not from the
        // previous call.
        AppUtils.savePrefString(context, BillingShop.levelKey(300) + PrefKey.EXPIRES.name(),
                DateTimeUtils.formatDateOffset(context, today, 14 - days), false);
        // The welcome timestamp is read as epoch milliseconds, so the preference must already hold
        // a number; otherwise parseLong throws.
        long shown = Long.parseLong(Conf.getString2(context, PrefKey.WELCOME_SHOWN_ON.name()));
        // Unlike the expiry, this shift adds up over calls: 20 and then 22 days move it back 42
        // days in all. The long literal matters, because days * 86400000 in int arithmetic
        // overflows from 25 days on (25 × 86400000 = 2160000000).
        Conf.putString2(context, PrefKey.WELCOME_SHOWN_ON.name(), "" + (shown - days * 86400000L));
        // Drops the value Modules cached from the old dates, so later checks are computed from the
        // rewritten ones.
        Modules.clearCachedIndex();
    }

    static View row(Context context, int modIdRes) {
        // Rows are keyed by the integer value behind the module's resource, not by the resource
        // id, so the Modules screen must have built its rows first.
        return Modules.sLevelViews.get(context.getResources().getInteger(modIdRes));
    }

    static FlexibleDialog dialog(FragmentActivity activity, String tag) {
        return (FlexibleDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String dialogText(FragmentActivity activity, String tag) {
        FlexibleDialog fd = dialog(activity, tag);
        // Returns "" when no fragment has the tag or its dialog was never created, so callers can
        // use startsWith/contains, or compare with "" to show that a dialog is absent.
        if (fd == null || fd.getDialog() == null) return "";
        return String.join("\n", AppHost.texts(fd.getDialog().getWindow().getDecorView()));
    }

    /**
     * Collects EditTexts depth first, in child order; that order decides which value answer()
     * writes into which field.
     */
    static List<EditText> inputs(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) inputs(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Fills the dialog's text inputs in order and presses its OK button. */
    static void answer(FragmentActivity activity, String tag, String... values) throws Exception {
        FlexibleDialog fd = dialog(activity, tag);
        List<EditText> fields = inputs(fd.getDialog().getWindow().getDecorView(), new ArrayList<>());
        // Values go to fields by position: extra values throw IndexOutOfBoundsException, and
        // fields without a value keep their text.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        // Calls the dialog's positive handler directly instead of clicking its button, so it works
        // even when the button is hidden.
        fd.onPositiveClick();
        AppHost.settle();
    }

    static void click(View view) throws Exception {
        view.performClick();
        AppHost.settle();
    }

    static void menu(Activity activity, int titleRes) throws Exception {
        // Every item whose title equals the string is selected. A title that matches nothing
        // selects nothing and fails silently.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes)))
                activity.onOptionsItemSelected(menu.getItem(i));
        AppHost.settle();
    }

    static void register(Modules modules, String name, String email) throws Exception {
        click(modules.findViewById(R.id.btn_register));
        answer(modules, "gvsRegister", name, email);
    }

    static void vote(Modules modules, int modIdRes, String votes) throws Exception {
        click(row(modules, modIdRes).findViewById(R.id.btn_vote));
        // A refused vote shows an "okDialog" instead of the "vote" input dialog, so the answer
        // step is skipped then, and callers check that okDialog.
        if (dialog(modules, "vote") != null) answer(modules, "vote", votes);
    }

    @Test
    public void switchesAModuleOffAndOnInsideTheTrial() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        // 300 is the same level number whose trial expiry daysGoneBy rewrites.
        assertTrue(Modules.isModuleAvailable(modules, R.integer.mod_pt_id, 300));

        // Inside the trial the on_off toggle only flips availability; tapping it again restores
        // it.
        click(row(modules, R.integer.mod_pt_id).findViewById(R.id.on_off));
        assertFalse(Modules.isModuleAvailable(modules, R.integer.mod_pt_id, 300));

        click(row(modules, R.integer.mod_pt_id).findViewById(R.id.on_off));
        assertTrue(Modules.isModuleAvailable(modules, R.integer.mod_pt_id, 300));
    }

    @Test
    public void afterTheTrialAndItsGraceTheGatesHold() throws Exception {
        Activity main = ProgramStart.launch();
        // Six days past expiry, the voting power still reads 300, so the gate has not closed yet.
        daysGoneBy(main, 20);
        assertEquals(300, Modules.getVotingPower(main));
        // Eight days past expiry (see daysGoneBy), the power drops to 0. The log module stays
        // available while the checklist needs a support level.
        daysGoneBy(main, 22);
        Modules modules = openModules(main);
        assertEquals(0, Modules.getVotingPower(modules));
        assertTrue(Modules.isModuleAvailable(modules, R.integer.mod_log_id, 300));
        assertFalse(Modules.isModuleAvailable(modules, R.integer.mod_checklist_id, 300));

        // Switching on a gated module shows the minimum-level message with level 1 and leaves the
        // module off.
        click(row(modules, R.integer.mod_checklist_id).findViewById(R.id.on_off));
        assertTrue(dialogText(modules, "okDialog").startsWith(modules.getString(R.string.min_supp_level_req, 1)));
        assertFalse(Modules.isModuleAvailable(modules, R.integer.mod_checklist_id, 300));

        // Without support, a vote is refused with a prompt to subscribe, and registration is
        // hidden.
        vote(modules, R.integer.mod_target_goals_id, "10");
        assertTrue(dialogText(modules, "okDialog").startsWith(modules.getString(R.string.subscribe_to_vote)));
        assertEquals(View.GONE, modules.findViewById(R.id.btn_register).getVisibility());
    }

    @Test
    public void aModulesSettingsAndLinksOpenTheirScreens() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        // The sn row's settings open a configuration screen whose dialog is tagged with the
        // module's name string.
        click(row(modules, R.integer.mod_sn_id).findViewById(R.id.settings));
        FragmentActivity conf = AppHost.openStarted(modules);
        assertTrue(dialogText(conf, modules.getString(R.string.module_sn_name)).contains(modules.getString(R.string.sn_show_remind)));

        click(row(modules, R.integer.mod_themes_id).findViewById(R.id.settings));
        assertTrue(AppHost.openStarted(modules) instanceof ThemesCard);

        // The forum info button sends an ACTION_VIEW intent for the module's info URL; the test
        // only reads that intent and starts no activity.
        click(row(modules, R.integer.mod_ts_id).findViewById(R.id.btn_forum_info));
        Intent link = shadowOf(modules).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(modules.getString(R.string.module_ts_info_url)), link.getData());
    }

    @Test
    public void buyingALevelEndsUnpaidAndTheLevelStays() throws Exception {
        Activity main = ProgramStart.launch();
        daysGoneBy(main, 22);
        Modules modules = openModules(main);
        // Past the grace, the level 1 flow runs to the end without a purchase completing. Power
        // stays 0 and no purchase record is written.
        click(modules.findViewById(R.id.level_1_click));
        click(dialog(modules, "supportLevels").getDialog().findViewById(R.id.support_1));

        assertEquals(0, Modules.getVotingPower(modules));
        assertNull(AppUtils.getStringPref(modules, PrefKey.BUY_HISTORY.name()));
    }

    @Test
    public void givingOnceEndsUnpaid() throws Exception {
        Activity main = ProgramStart.launch();
        daysGoneBy(main, 22);
        Modules modules = openModules(main);
        // The one-time gift opens a PopupWindow, which is reached through the application's shadow
        // rather than a fragment tag.
        click(modules.findViewById(R.id.donate_1_time));
        PopupWindow popup = shadowOf(modules.getApplication()).getLatestPopupWindow();
        // The popup is shown from the main thread, whose handler then handles its touches.
        View coffee = popup.getContentView().findViewById(R.id.button2);
        coffee.getHandler().post(coffee::performClick);
        AppHost.settle();

        // Making a choice dismisses the popup, and no purchase is recorded.
        assertFalse(popup.isShowing());
        assertEquals(0, Modules.getVotingPower(modules));
        assertNull(AppUtils.getStringPref(modules, PrefKey.BUY_HISTORY.name()));
    }

    @Test
    public void checkingSubscriptionsAppliesAStorePurchaseAndOffersToUnsubscribe() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        // A store purchase for the level-2 product is queued with the current time. It counts only
        // once the check-subscriptions menu reads it.
        BillingHelper.addPurchaseForTest("support_2_001", System.currentTimeMillis());
        menu(modules, R.string.check_subscriptions);
        assertEquals(modules.getString(R.string.checking), ShadowToast.getTextOfLatestToast());
        // The expected 500 is the trial's 300 plus 200 from the purchase just applied.
        assertEquals(300 + 200, Modules.getVotingPower(modules));

        click(modules.findViewById(R.id.level_2_click));
        assertTrue(dialogText(modules, "supportLevels").contains(modules.getString(R.string.unsubscribe)));
        // For a held level, the levels dialog offers to unsubscribe. Picking it explains how, and
        // OK opens an ACTION_VIEW intent.
        click(dialog(modules, "supportLevels").getDialog().findViewById(R.id.support_2));
        assertTrue(dialogText(modules, "unsubscribe").contains(modules.getString(R.string.how_unsubscribe)));
        dialog(modules, "unsubscribe").onPositiveClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(modules).getNextStartedActivity().getAction());
    }

    @Test
    public void aPromoCodeIsRefusedByTheServer() throws Exception {
        // Drawer item 1011 is the settings PreferenceActivity; the promo preference's listener is
        // called directly.
        PreferenceActivity settings = drawer(ProgramStart.launch(), 1011);
        Preference promo = settings.findPreference("settPromoCodes");
        promo.getOnPreferenceClickListener().onPreferenceClick(promo);
        FragmentActivity conf = AppHost.openStarted(settings);
        // The promo dialog is tagged with its hint string, so the tag is looked up from resources.
        String tag = conf.getString(R.string.sett_promo_codes_hint);
        answer(conf, tag, "SPRING2026");

        // The server refuses the code. The wait dialog must be closed, power stays at the trial's
        // 300, and no code is stored.
        assertTrue(dialogText(conf, tag).startsWith(conf.getString(R.string.sett_promo_code_unknown)));
        assertFalse(FlexibleDialog.isDialogActive(dialog(conf, "wait")));
        assertEquals(300, Modules.getVotingPower(conf));
        assertTrue(AppUtils.isBlank(Conf.getString2(conf, PrefKey.PROMO_CODES.name())));
    }

    @Test
    public void registersAsVoter() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        // A successful registration thanks the user, stores a voter id and shows the full 300 as
        // voting power.
        register(modules, "Ann", "ann@mail.example");

        assertTrue(dialogText(modules, "okDialog").startsWith(modules.getString(R.string.thanks_for_registering)));
        assertTrue(Modules.hasVoterId(modules));
        assertEquals("300", ((TextView) modules.findViewById(R.id.voting_power)).getText().toString());
    }

    @Test
    public void votesForAModuleAndLoadsTheResults() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        vote(modules, R.integer.mod_target_goals_id, "120");
        assertEquals("120", ((TextView) row(modules, R.integer.mod_target_goals_id).findViewById(R.id.btn_vote)).getText().toString());
        // Remaining votes are 300 - 120 = 180.
        assertEquals(180, Modules.getVotesRemaining(modules));

        click(modules.findViewById(R.id.load_voting_results));
        // The results are read as flat texts. The two texts right after the module's name must
        // both be 120; if the name were missing, indexOf would give -1 and the first two texts
        // would be compared instead.
        List<String> results = AppHost.texts(modules.findViewById(R.id.voting_results_container));
        int at = results.indexOf(modules.getString(R.string.mod_target_goals_name));
        assertEquals(Arrays.asList("120", "120"), results.subList(at + 1, at + 3));
    }

    @Test
    public void votesAllSpentLeaveNoneForAnotherModule() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        // Voting all 300 leaves 0, so the next vote gets the used-up message and no "vote" dialog
        // at all, which is why dialogText returns "".
        vote(modules, R.integer.mod_target_goals_id, "300");
        vote(modules, R.integer.mod_search_id, "10");

        assertTrue(dialogText(modules, "okDialog").startsWith(modules.getString(R.string.votes_used_up)));
        assertEquals("", dialogText(modules, "vote"));
    }

    @Test
    public void aLostVoterIdCanNotRegisterAgainButRestoresItsVotes() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        vote(modules, R.integer.mod_target_goals_id, "50");
        // The voter id is saved before clearing, because clearing the voting data removes it from
        // the preferences.
        String voterId = Conf.getString2(modules, PrefKey.GVS_VOTER_ID.name());
        menu(modules, R.string.clear_voting_data);
        modules = openModules(ProgramStart.launch());
        // The server still knows the email, so registering again is refused in a dialog tagged
        // "dialog" and no new id is stored.
        register(modules, "Ann", "ann@mail.example");
        assertTrue(dialogText(modules, "dialog").startsWith(modules.getString(R.string.gvs_email_in_use)));
        assertFalse(Modules.hasVoterId(modules));

        menu(modules, R.string.set_voter_id);
        // Setting the old id asks for a restart. The module's vote count is stored under
        // GVS_MODULE_VOTES plus the module's integer, and 50 restored leaves 300 - 50 = 250.
        answer(modules, "setVoterId", voterId);
        assertTrue(dialogText(modules, "okDialog").startsWith(modules.getString(R.string.restart_to_apply)));
        assertEquals(50, Conf.getInt2(modules, PrefKey.GVS_MODULE_VOTES.name() + modules.getResources().getInteger(R.integer.mod_target_goals_id)));
        assertEquals(250, Modules.getVotesRemaining(modules));
    }

    @Test
    public void theSupporterCountFromTheServerChangesTheModuleStatus() throws Exception {
        Activity main = ProgramStart.launch();
        // Posts 46 registrations with distinct emails straight to the loopback server, bypassing
        // the app's UI.
        for (int i = 0; i < 46; i++)
            AppUtils.postForm(servers.address() + "/gvs_register_voter.php", Arrays.asList("email", "name"), Arrays.asList(i + "@mail.example", "n" + i));
        // The Ops loop makes this call once a day.
        Modules.refreshSupporterCount(main.getApplicationContext(), null, true);
        AppHost.settle();
        // The refreshed count is stored locally, and the row then shows the awaiting-votes status.
        assertEquals(46, Conf.getInt2(main, PrefKey.NR_OF_SUPPORTERS.name()));

        Modules modules = openModules(main);
        assertTrue(AppHost.texts(row(modules, R.integer.mod_target_goals_id)).contains(modules.getString(R.string.awaiting_votes)));
    }

    /** Drawer - Task sets, whose bottom toolbar holds the ad place, after the ad's delay. */
    static View adOnTaskSets(Activity main) throws Exception {
        // Drawer item 1002 opens Task sets; the ad place is its ad_wrap view.
        return drawer(main, 1002).findViewById(R.id.ad_wrap);
    }

    @Test
    public void adsShowTheFallbackOnlyAtLevelZero() throws Exception {
        Activity main = ProgramStart.launch();
        // four days of use, which the app asks before it shows ads
        GoalistDatabase db = GoalistDatabase.getInstance(main);
        // The loop takes tasks d * 3 + t for d = 0..3 and t = 0..2, that is indices 0 to 11, so at
        // least 12 tasks must exist.
        List<Task> tasks = db.getTasks(null, null, null);
        String today = DateTimeUtils.getTodayKey(main);
        for (int d = 0; d < 4; d++) {
            // The offsets 0, -1, -2 and -3 give today and the three days before it, with each
            // day's list created if it is missing.
            int list = db.getOrAddDayList(DateTimeUtils.formatDateOffset(main, today, -d), null, true).getSortNumber();
            for (int t = 0; t < 3; t++) db.addTaskToDayList(list, tasks.get(d * 3 + t), 0, 270, false, "", false, false, 0, false);
        }
        Ops.resetDayLists(main, "test");
        // While the trial level is active, the ad place is hidden.
        assertEquals(View.GONE, adOnTaskSets(main).getVisibility());

        daysGoneBy(main, 22);
        // Past the grace, the place is shown with content, yet no fetched ad body is stored, so
        // what it holds is the fallback.
        View ad = adOnTaskSets(main);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(((ViewGroup) ad).getChildCount() > 0);
        assertNull(AppUtils.getStringPref(main, "AD_BODY"));
    }
}
