/*
 * Shows the app's about screen and hands its menu and navigation actions to shared app helpers.
 * onCreate applies the theme, picks the matching icon set, and starts a background thread with its
 * own looper, whose handler is stored in workerHandler. The rest of the setup is posted to the
 * main-thread handler: reading the intent extras, up navigation, the layout, click bindings and
 * the version text. workerLock and workerDestroyed let onDestroy stop that looper even if it is
 * called before the worker thread has made its handler.
 */
package com.valtalio.goalist.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;
import com.valtalio.goalist.IconSet;

/**
 * Screen with information about the app.
 */

public class About extends AppCompatActivity {

    /**
     * Assigned on the worker thread while holding workerLock, and null until that thread gets that
     * far.
     */
    protected Handler workerHandler;
    protected Handler uiHandler;
    /**
     * Guards both workerHandler's assignment and workerDestroyed, so the worker and onDestroy see
     * each other's changes in a fixed order.
     */
    private final Object workerLock = new Object();
    /**
     * Set once in onDestroy; the worker checks it before creating its handler, so a late-starting
     * thread returns instead of entering a loop nothing would quit.
     */
    private boolean workerDestroyed;

    public Context context;
    public Bundle extras;
    public ActionBar actionBar;
    /**
     * Defaults 100 and -1 apply when the intent carries no extras; both are passed unchanged to
     * the navigation helper.
     */
    public byte destination = 100;
    public int destinationId = -1;
    public int themeId;
    public IconSet settings;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        getApplicationContext();

        // Theme.
        themeId = AppUtils.applyThemeToActivity(this);

        // Uses themeId, so it must come after the theme is applied.
        settings = IconSet.forTheme(context, themeId);

        // Non-UI work background.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Prepares a looper for this thread, so the handler created below is bound to
                    // this thread's queue; Looper.loop then blocks until onDestroy quits it.
                    Looper.prepare();
                    // Handler bound to this worker thread's looper.
                    synchronized (workerLock) {
                        if (workerDestroyed) {
                            return;
                        }
                        workerHandler = new Handler();
                    }
                    Looper.loop();
                } catch (Throwable t) {
                    // Any failure is logged and the thread ends, leaving workerHandler as it was.
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                }
            }
        });
        t.start();

        // Created on the main thread, so the posted block runs there after onCreate returns;
        // layout and bindings happen in that later message, not inside onCreate.
        uiHandler = new Handler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                extras = getIntent().getExtras();
                if(extras != null){
                    // Falls back to the same defaults as the field initialisers when a key is
                    // absent.
                    destination = extras.getByte("destination", (byte) 100);
                    destinationId = extras.getInt("destinationId", -1);
                }

                // For Up Navigation.
                actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);

                // Title in action bar.
                actionBar.setHomeAsUpIndicator(settings.getIcon(IconSet.HOME_ICON));

                // The layout must be set before the findViewById calls below, or they find
                // nothing.
                setContentView(R.layout.about);

                //=============================================================
                // Bind events.
                View aboutSummary = findViewById(R.id.about_feedback_summary);
                aboutSummary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.sendFeedbackEmail(context, null);
                    }
                });

                aboutSummary = findViewById(R.id.about_developed_by_summary);
                aboutSummary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openDevWebsite(context);
                    }
                });

                aboutSummary = findViewById(R.id.about_forum_link);
                AppUtils.bindClickOpenLink(context, aboutSummary, getString(R.string.our_story_forum));

                aboutSummary = findViewById(R.id.privacy_policy);
                AppUtils.bindClickOpenLink(context, aboutSummary,
                        "https://www.appsite.example/app/privacy-policy.php");

                TextView versionText = findViewById(R.id.about_version);
                // The null check lets a layout without the version view still load.
                if (versionText != null) {
                    versionText.setText(AppUtils.buildDebugInfo(context));
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppUtils.setupMenu(context, menu);
        // Returning true lets Android show the menu set up by the helper.
        return true;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onDestroy() {
        // Takes the same lock as the worker, so the flag and the handler check cannot interleave
        // with the handler's creation.
        synchronized (workerLock) {
            workerDestroyed = true;
            if (workerHandler != null) {
                // quitSafely exists only from API 18, so older devices use quit, which drops
                // pending messages; quitSafely still delivers messages that are already due.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    workerHandler.getLooper().quit();
                } else {
                    //noinspection NewApi
                    workerHandler.getLooper().quitSafely();
                }
            }
        }

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes this screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Every other item goes to the shared navigation helper with the destination from the
        // extras; true is returned either way, marking the item as handled.
        AppUtils.onNavigationItemSelected(context, item, destination, destinationId);
        return true;
    }


    @Override
    protected void onStart() {
        // switch screens if theme does not match the current theme
        if (AppUtils.hasScreenChanged(this, themeId)) {
            // When the theme differs from the one applied in onCreate, the main screen is reopened
            // and this one closes; super.onStart still runs because Android requires it.
            AppUtils.openMain(this.context);
            finish();
        }
        super.onStart();
        AppUtils.reportActivityStart2(context);
    }


    @Override
    protected void onStop() {
        // Reports the stop before the framework's onStop runs.
        AppUtils.reportActivityStop2(context);
        super.onStop();
    }
}
