/*
 * Activity that lists the selectable app themes as rows and switches the stored theme when a row's
 * button is pressed. onCreate applies the locale and theme, starts a looper thread whose Handler
 * becomes workerHandler, creates mainHandler, inflates the layout and calls populateThemes. Each
 * addThemeCard call builds a click listener and hands a ThemeCardItemBuilder to
 * AppUtils.postRunnable, and the builder posts the finished row back through mainHandler. A click
 * either shows a learn-more prompt when themes are locked, or stores the new id, rebuilds the
 * list, requests a sync and shows a restart notice or an enable dialog, whose result returns
 * through onResult.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.IconSet;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.BillingShop;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;

public class ThemesCard extends AppCompatActivity implements FlexibleDialog.Callback,
        View.OnClickListener {

    public Context context;

    /**
     * Created on the background thread started in onCreate, so it stays null until that thread has
     * run; its looper is quit in onDestroy.
     */
    protected Handler workerHandler;
    /**
     * Created in onCreate, so it runs tasks on that thread's looper; used to insert built rows and
     * to delay the scroll restore.
     */
    protected Handler mainHandler;

    protected Activity activity;

    /**
     * These defaults are kept when the intent has no extras; they are passed on to the learn-more
     * prompt, openModules and menu navigation.
     */
    public int destinationId = -1;
    public byte destination = 100;
    /**
     * Seeded from applyThemeToActivity in onCreate, updated on each successful switch, and
     * compared by every builder to mark the current row.
     */
    public int currentThemeId;

    public LinearLayout outerLayout;
    public LinearLayout container;
    public ScrollView scrollView;

    public ActionBar actionBar;
    private Bundle extras;

    public IconSet themeInfo;

    private BillingShop auxHelper;

    @Override
    public void onClick(View v) {
    }

    public void addThemeCard(int position, int themeId, int primaryColor, int accentColor, String iconName, String text, String smallText) {

        // Copy of themeId captured by the listener below.
        final int tid = themeId;
        View.OnClickListener newListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The prompt is shown only when all three checks fail; if any one of them passes,
                // the switch goes ahead.
                if (!AppUtils.isThemesUnlocked(context) && !Modules.meetsModuleVersion(context, R.integer.mod_themes_id) && !Modules.isLegacyModuleEnabled(context, R.integer.mod_themes_id)) {
                    Categories.showLearnMore(context,
                            ActionType.CALLER_THEMES_LEARN_MORE.name(),
                            R.integer.mod_themes_id,
                            0,
                            getString(R.string.learn_more_themes) + getString(R.string.learn_more_bottom),
                            destination,
                            destinationId);
                }
                else {

                    // Tapping the theme already in use returns before anything is stored, rebuilt
                    // or synced.
                    if (currentThemeId == tid) {
                        return;
                    }

                    currentThemeId = tid;
                    AppUtils.setThemeId(context, tid);
                    // The rebuild runs after currentThemeId changes, so each freshly posted
                    // builder labels the newly chosen row as current.
                    populateThemes();

                    GoalistDatabase db = GoalistDatabase.getInstance(context);
                    // A sync is requested only when a database instance exists and it is open.
                    if (db != null) {
                        if (db.isDatabaseOpen()) {
                            Ops.markSettingsCheck("Themes, force search update");
                            Ops.requestSync();
                        }
                    }

                    AppUtils.sendAnalyticsEvent(context, "Settings", "Setting changed", String.format("Switch to Theme ID %s by user %s", tid, AppUtils.getOpsValue(context)));

                    // Theme id 10, the first row, always gets the restart notice; other ids get it
                    // only when the themes module check with 300 passes. Otherwise the dialog
                    // carries the ENABLE_THEMES name, which is the request code onResult checks
                    // for.
                    if (Modules.isModuleAvailable(context, R.integer.mod_themes_id, 300) || tid == 10) {
                        AppUtils.showRestartNotice(context, outerLayout);
                    } else {
                        DialogFactory.createDialog(context,
                                null,
                                String.format(getString(R.string.mod_disabled), getString(R.string.module_themes_name)),
                                null,
                                getString(R.string.enable),
                                ActionType.ENABLE_THEMES.name()
                        );
                    }
                }
            }
        };


        // A new builder is posted for every call, including every call made during a rebuild
        // triggered by a click.
        AppUtils.postRunnable(context, workerHandler, new ThemeCardItemBuilder(this, primaryColor, iconName, themeId, newListener, text, smallText, position), false, true);

    }

    public void populateThemes() {

        // c++ gives the rows indexes 0 to 7 in call order; the theme ids are not contiguous: 16 is
        // absent and the last id is 1001.
        int c = 0;

        addThemeCard(c++, 10, R.color.light1_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_purple),
                null);

        addThemeCard(c++, 11, R.color.light2_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_green),
                null);

        addThemeCard(c++, 12, R.color.light3_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_grey),
                null);

        addThemeCard(c++, 13, R.color.light4_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_chai),
                null);

        addThemeCard(c++, 14, R.color.light5_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_pink),
                null);


        addThemeCard(c++, 15, R.color.light6_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_ocean),
                null);


        addThemeCard(c++, 17, R.color.light8_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_mili),
                null);


        addThemeCard(c++, 1001, R.color.theme7_primary, R.color.white,
                "van_vivautzyo_theme_button",
                getString(R.string.theme_van_vivautzyo_dark_grey),
                null);

    }


    @Override
    public void onResult(String requestCode, String action, Object data) {
        AppUtils.logError("tag=" + requestCode + ", action=" + action + ", data=" + data);
        // Only the ENABLE_THEMES dialog is handled here; choosing the option labelled with the
        // enable string opens the themes module screen, passing this class's simple name and the
        // destination pair.
        if (requestCode.equals(ActionType.ENABLE_THEMES.name())) {
            if (data.equals(getString(R.string.enable))) {
                AppUtils.openModules(context, ThemesCard.class.getSimpleName(), R.integer.mod_themes_id, destination, destinationId);
            }
        }
    }


    @Override
    public void onPositive(androidx.fragment.app.DialogFragment dialogFragment) {
        AppUtils.logError("tag=" + dialogFragment.getTag());
    }

    @Override
    public void onNegative(androidx.fragment.app.DialogFragment dialogFragment) {
        String tag = dialogFragment.getTag();
        AppUtils.logError("tag=" + tag);
        // Only the dialog tagged learnMore triggers the dismissal callback; other tags are only
        // logged.
        if (tag.equals("learnMore")) {
            Categories.onLearnMoreDismissed(context);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        activity = this;

        // This replaces the application context assigned above, so every later use of context gets
        // the activity itself.
        context = this;

        AppUtils.applyLocale(activity);
        // The returned theme id must be known before themeInfo is loaded for that theme.
        currentThemeId = AppUtils.applyThemeToActivity(activity);

        themeInfo = IconSet.forTheme(context, currentThemeId);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Looper.prepare must come before new Handler() so the handler binds to this
                    // thread's looper; Looper.loop then blocks until onDestroy quits it.
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        }).start();


        // create the UI Handler
        mainHandler = new Handler();

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(themeInfo.getIcon(IconSet.HOME_ICON));


        // The layout has to be set before the views are looked up, and container has to be found
        // before populateThemes, because the builders inflate into it.
        setContentView(R.layout.themes_card);

        outerLayout = (LinearLayout) findViewById(R.id.outer);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        container = (LinearLayout) findViewById(R.id.container);

        populateThemes();

        // These are read after populateThemes, which is fine because the listeners read
        // destination and destinationId only when a row is clicked.
        extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getByte("destination", (byte) 100);
            destinationId = extras.getInt("destinationId", -1);
        }

        AppUtils.logError("ThemesCard: mDest=" + destination + " mDestId=" + destinationId);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(context, menu);
        return true;
    }


    @Override
    @TargetApi(18)
    protected void onDestroy() {

        if (auxHelper != null) {
            auxHelper.dispose();
        }

        // if you are running on a device with api < 18
        if (Build.VERSION.SDK_INT < 18) {
            workerHandler.getLooper().quit();
        } else {
            workerHandler.getLooper().quitSafely();
        }

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle home action bar button click
        if (item.getItemId() == android.R.id.home) {
            // And our icon is essentially a back button, so treat any home button click as a back click
            finish();
            return true;
        }


        String title = (String) item.getTitle();

        // Every other item is passed on to AppUtils.onNavigationItemSelected, and the method
        // reports it as handled whatever that call does.
        AppUtils.onNavigationItemSelected(context, item, destination, destinationId);

        return true;

    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // The position is restored 300 ms later through mainHandler, and only when scrollView
            // exists and the bundle holds the key.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (scrollView != null) {
                        if (savedInstanceState != null && savedInstanceState.containsKey("scrollViewPosition")) {
                            scrollView.scrollTo(0, savedInstanceState.getInt("scrollViewPosition"));
                        }
                    }
                }

            }, 300);
        } catch (Exception e) {
            AppUtils.logWithTag("e", "onRestoreInstanceState error: ");
            e.printStackTrace();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            // The key has to match the one read in onRestoreInstanceState.
            outState.putInt("scrollViewPosition", scrollView.getScrollY());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {

        // When hasScreenChanged reports a change for the current theme id, the main screen is
        // opened and this activity finishes; super.onStart is still called afterwards.
        if (AppUtils.hasScreenChanged(activity, currentThemeId)) {
            AppUtils.openMain(context);
            finish();
        }

        super.onStart();

        AppUtils.reportActivityStart2(context);

    }


    @Override
    protected void onStop() {

        // The stop is reported before super.onStop, while the start is reported after
        // super.onStart.
        AppUtils.reportActivityStop2(context);

        super.onStop();

    }


}
