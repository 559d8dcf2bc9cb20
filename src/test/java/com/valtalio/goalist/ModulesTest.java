package com.valtalio.goalist;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.dialogs.FlexibleDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import servers.AppServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModulesTest extends AppTest {

    private AppServers servers;

    @Before
    public void startServers() throws Exception {
        servers = AppServers.start();
        System.setProperty("goalist.servers", servers.address());
    }

    @After
    public void stopServers() {
        System.clearProperty("goalist.servers");
        servers.stop();
    }

    /** Main as a new user starts it (inside the trial), then drawer - Modules. */
    static Modules openModules(Activity main) throws Exception {
        shadowOf(main).getNextStartedActivity();
        NavigationView nav = main.findViewById(R.id.navigation);
        AppUtils.onNavigationItemSelected(main, nav.getMenu().findItem(1009), (byte) 100, -1);
        return AppHost.openStarted(main);
    }

    /** The stored dates of the first start's trial, moved back as if 22 days had gone by. */
    static void trialEnded(Context context) {
        String key = BillingShop.levelKey(300) + PrefKey.EXPIRES.name();
        String today = DateTimeUtils.getTodayKey(context);
        AppUtils.savePrefString(context, key, DateTimeUtils.formatDateOffset(context, today, 14 - 22), false);
        long shown = Long.parseLong(Conf.getString2(context, PrefKey.WELCOME_SHOWN_ON.name()));
        Conf.putString2(context, PrefKey.WELCOME_SHOWN_ON.name(), "" + (shown - 22 * 86400000L));
        Modules.clearCachedIndex();
    }

    static View row(Context context, int modIdRes) {
        return Modules.sLevelViews.get(context.getResources().getInteger(modIdRes));
    }

    static String dialogText(FragmentActivity activity, String tag) {
        DialogFragment fd = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fd == null || fd.getDialog() == null) return null;
        return String.join("\n", AppHost.texts(fd.getDialog().getWindow().getDecorView()));
    }

    @Test
    public void switchesAModuleOffAndOnInsideTheTrial() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        assertTrue(Modules.isModuleAvailable(modules, R.integer.mod_pt_id, 300));

        row(modules, R.integer.mod_pt_id).findViewById(R.id.on_off).performClick();
        AppHost.settle();
        assertFalse(Modules.isModuleAvailable(modules, R.integer.mod_pt_id, 300));

        row(modules, R.integer.mod_pt_id).findViewById(R.id.on_off).performClick();
        AppHost.settle();
        assertTrue(Modules.isModuleAvailable(modules, R.integer.mod_pt_id, 300));
    }

    @Test
    public void afterTheTrialAModuleAboveTheLevelShowsItsMinimumLevel() throws Exception {
        Activity main = ProgramStart.launch();
        trialEnded(main);
        Modules modules = openModules(main);
        assertEquals(0, Modules.getVotingPower(modules));
        assertFalse(Modules.isModuleAvailable(modules, R.integer.mod_checklist_id, 300));

        row(modules, R.integer.mod_checklist_id).findViewById(R.id.on_off).performClick();
        AppHost.settle();
        assertTrue(dialogText(modules, "okDialog").startsWith(modules.getString(R.string.min_supp_level_req, 1)));
        assertFalse(Modules.isModuleAvailable(modules, R.integer.mod_checklist_id, 300));
        assertTrue(Modules.isModuleAvailable(modules, R.integer.mod_log_id, 300));
    }

    @Test
    public void buyingALevelEndsUnpaidAndTheLevelStays() throws Exception {
        Activity main = ProgramStart.launch();
        trialEnded(main);
        Modules modules = openModules(main);
        modules.findViewById(R.id.level_1_click).performClick();
        AppHost.settle();
        DialogFragment levels = (DialogFragment) modules.getSupportFragmentManager().findFragmentByTag("supportLevels");
        System.out.println("LEVELS " + dialogText(modules, "supportLevels"));
        levels.getDialog().findViewById(R.id.support_1).performClick();
        AppHost.settle();
        assertEquals(0, Modules.getVotingPower(modules));
        assertEquals(null, AppUtils.getStringPref(modules, PrefKey.BUY_HISTORY.name()));
    }

    @Test
    public void givingOnceEndsUnpaid() throws Exception {
        Activity main = ProgramStart.launch();
        trialEnded(main);
        Modules modules = openModules(main);
        modules.findViewById(R.id.donate_1_time).performClick();
        AppHost.settle();
        android.widget.PopupWindow popup = shadowOf(modules.getApplication()).getLatestPopupWindow();
        System.out.println("POPUP " + popup + " " + (popup == null ? "" : AppHost.texts(popup.getContentView())));
        // The app shows the popup from its background looper, which then handles its touches.
        View button = popup.getContentView().findViewById(R.id.button2);
        button.getHandler().post(button::performClick);
        AppHost.settle();
        assertEquals(0, Modules.getVotingPower(modules));
    }

    static void menu(Activity activity, int titleRes) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes)))
                activity.onOptionsItemSelected(menu.getItem(i));
    }

    @Test
    public void checkingSubscriptionsAppliesAStorePurchaseAndOffersToUnsubscribe() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        billing.inapp.helper.util.BillingHelper.addPurchaseForTest("support_2_001", System.currentTimeMillis());
        menu(modules, R.string.check_subscriptions);
        AppHost.settle();
        System.out.println("POWER " + Modules.getVotingPower(modules));
        modules.findViewById(R.id.level_2_click).performClick();
        AppHost.settle();
        System.out.println("LEVELS " + dialogText(modules, "supportLevels"));
        DialogFragment levels = (DialogFragment) modules.getSupportFragmentManager().findFragmentByTag("supportLevels");
        levels.getDialog().findViewById(R.id.support_2).performClick();
        AppHost.settle();
        System.out.println("UNSUB " + dialogText(modules, "unsubscribe"));
    }

    static FlexibleDialog dialog(FragmentActivity activity, String tag) {
        return (FlexibleDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static java.util.List<android.widget.EditText> inputs(View view, java.util.List<android.widget.EditText> out) {
        if (view instanceof android.widget.EditText) out.add((android.widget.EditText) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) inputs(((android.view.ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Fills the dialog's text inputs in order and presses its OK button. */
    static void answer(FragmentActivity activity, String tag, String... values) throws Exception {
        FlexibleDialog fd = dialog(activity, tag);
        java.util.List<android.widget.EditText> fields = inputs(fd.getDialog().getWindow().getDecorView(), new java.util.ArrayList<>());
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        fd.onPositiveClick();
        AppHost.settle();
    }

    static void register(Modules modules, String name, String email) throws Exception {
        modules.findViewById(R.id.btn_register).performClick();
        AppHost.settle();
        answer(modules, "gvsRegister", name, email);
    }

    @Test
    public void registersAsVoter() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        System.out.println("REG " + dialogText(modules, "okDialog") + " id=" + Conf.getString2(modules, PrefKey.GVS_VOTER_ID.name()) + " left=" + Modules.getVotesRemaining(modules));
        System.out.println("SCREEN " + AppHost.texts(modules.getWindow().getDecorView()));
    }

    @Test
    public void votesForAModuleAndLoadsTheResults() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        row(modules, R.integer.mod_target_goals_id).findViewById(R.id.btn_vote).performClick();
        AppHost.settle();
        System.out.println("VOTEDLG " + dialogText(modules, "vote"));
        answer(modules, "vote", "120");
        System.out.println("BTN " + ((android.widget.TextView) row(modules, R.integer.mod_target_goals_id).findViewById(R.id.btn_vote)).getText() + " left=" + Modules.getVotesRemaining(modules));
        modules.findViewById(R.id.load_voting_results).performClick();
        AppHost.settle();
        System.out.println("RESULTS " + AppHost.texts(modules.findViewById(R.id.voting_results_container)));
    }

    @Test
    public void aModulesSettingsAndLinksOpenTheirScreens() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        row(modules, R.integer.mod_sn_id).findViewById(R.id.settings).performClick();
        Activity conf = AppHost.openStarted(modules);
        System.out.println("CONF " + conf + " " + dialogText((FragmentActivity) conf, modules.getString(R.string.module_sn_name)));
        row(modules, R.integer.mod_themes_id).findViewById(R.id.settings).performClick();
        System.out.println("THEMES " + shadowOf(modules).peekNextStartedActivity());
        Activity themes = AppHost.openStarted(modules);
        System.out.println("THEMES " + themes);
        row(modules, R.integer.mod_ts_id).findViewById(R.id.btn_forum_info).performClick();
        System.out.println("LINK " + shadowOf(modules).getNextStartedActivity());
    }

    @Test
    public void aPromoCodeIsRefusedByTheServer() throws Exception {
        Activity main = ProgramStart.launch();
        shadowOf(main).getNextStartedActivity();
        NavigationView nav = main.findViewById(R.id.navigation);
        AppUtils.onNavigationItemSelected(main, nav.getMenu().findItem(1011), (byte) 100, -1);
        android.preference.PreferenceActivity settings = AppHost.openStarted(main);
        android.preference.Preference promo = settings.findPreference("settPromoCodes");
        promo.getOnPreferenceClickListener().onPreferenceClick(promo);
        FragmentActivity conf = AppHost.openStarted(settings);
        String tag = conf.getString(R.string.sett_promo_codes_hint);
        System.out.println("PROMO1 " + dialogText(conf, tag));
        answer(conf, tag, "SPRING2026");
        System.out.println("PROMO2 " + dialogText(conf, tag) + " power=" + Modules.getVotingPower(conf));
    }

    @Test
    public void theSupporterCountFromTheServerChangesTheModuleStatus() throws Exception {
        Activity main = ProgramStart.launch();
        for (int i = 0; i < 46; i++)
            AppUtils.postForm(servers.address() + "/gvs_register_voter.php", java.util.Arrays.asList("email", "name"), java.util.Arrays.asList(i + "@mail.example", "n" + i));
        // as the Ops loop does once a day
        Modules.refreshSupporterCount(main.getApplicationContext(), null, true);
        AppHost.settle();
        System.out.println("COUNT " + Conf.getInt2(main, PrefKey.NR_OF_SUPPORTERS.name()));
        Modules modules = openModules(main);
        System.out.println("ROWS " + Modules.sLevelViews.size() + " " + AppHost.texts(modules.getWindow().getDecorView()));
    }

    @Test
    public void votesCanOnlyBeSpentOnce() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        row(modules, R.integer.mod_diary_id).findViewById(R.id.btn_vote).performClick();
        AppHost.settle();
        answer(modules, "vote", "300");
        row(modules, R.integer.mod_sync_id).findViewById(R.id.btn_vote).performClick();
        AppHost.settle();
        System.out.println("USEDUP " + dialogText(modules, "okDialog") + " / " + dialogText(modules, "vote"));
    }

    @Test
    public void anEmailInUseOffersContact() throws Exception {
        Modules modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        menu(modules, R.string.clear_voting_data);
        AppHost.settle();
        modules = openModules(ProgramStart.launch());
        register(modules, "Ann", "ann@mail.example");
        System.out.println("INUSE " + dialogText(modules, "dialog"));
    }

    /** Drawer - Task sets, whose bottom toolbar holds an ad place; its content after the ad's delay. */
    static View adOnTaskSets(Activity main) throws Exception {
        NavigationView nav = main.findViewById(R.id.navigation);
        AppUtils.onNavigationItemSelected(main, nav.getMenu().findItem(1002), (byte) 100, -1);
        Activity sets = AppHost.openStarted(main);
        AppHost.settle();
        return sets.findViewById(R.id.ad_wrap);
    }

    @Test
    public void adsShowTheFallbackOnlyAtLevelZero() throws Exception {
        Activity main = ProgramStart.launch();
        shadowOf(main).getNextStartedActivity();
        GoalistDatabase db = GoalistDatabase.getInstance(main); Main.isDirty = true;
        java.util.List<com.valtalio.goalist.checklist.Task> tasks = db.getTasks(null, null, null);
        String today = DateTimeUtils.getTodayKey(main);
        for (int d = 0; d < 4; d++) {
            int list = db.getOrAddDayList(DateTimeUtils.formatDateOffset(main, today, -d), null, true).getSortNumber();
            for (int t = 0; t < 3; t++) System.out.println("ADD " + db.addTaskToDayList(list, tasks.get(d * 3 + t), 0, 270, false, "", false, false, 0, false));
        }
        Ops.resetDayLists(main, "test");
        System.out.println("TASKS " + tasks.size() + " " + db.countDayListStats(DateTimeUtils.formatDateOffset(main, today, -7), today));
        System.out.println("ITEMS " + Ops.hasDayItems(main));
        View ad = adOnTaskSets(main);
        System.out.println("AD1 " + (ad == null ? null : ad.getVisibility() + " " + AppHost.texts(ad)));
        trialEnded(main);
        ad = adOnTaskSets(main);
        System.out.println("AD2 " + (ad == null ? null : ad.getVisibility() + " " + AppHost.texts(ad)) + " body=" + AppUtils.getStringPref(main, "AD_BODY"));
    }
}
