/*
 * Onboarding pager showing eight WelcomeFragment pages, from a splash page to a final page, with
 * skip, progress and next controls that follow the selected page. It opens on the splash page and
 * moves to page 1 after 500 ms through mainHandler. A worker thread with its own Looper backs
 * workerHandler, and onDestroy quits that looper.
 */
package com.valtalio.goalist.auxiliary;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.R;

import java.util.ArrayList;
import java.util.List;

public class Welcome extends FragmentActivity {
    private Context context;
    private WelcomePagerAdapter adapter;
    /**
     * Static, and replaced by each onCreate with the new layout's pager; the listeners reach it
     * through this field.
     */
    private static ViewPager pager;
    protected Handler mainHandler;
    /**
     * Assigned from the worker thread once its Looper is prepared, so it is null until that thread
     * gets running.
     */
    protected Handler workerHandler;

    /**
     * The page order fixes the indices used below: 0 is the splash page and 7 is the final page.
     */
    private List<androidx.fragment.app.Fragment> createPages() {
        List<androidx.fragment.app.Fragment> fragmentList = new ArrayList<androidx.fragment.app.Fragment>();

        fragmentList.add(WelcomeFragment.newInstance("splash"));
        fragmentList.add(WelcomeFragment.newInstance("start"));
        fragmentList.add(WelcomeFragment.newInstance("help"));
        fragmentList.add(WelcomeFragment.newInstance("about"));
        fragmentList.add(WelcomeFragment.newInstance("planning"));
        fragmentList.add(WelcomeFragment.newInstance("goals"));
        fragmentList.add(WelcomeFragment.newInstance("examples"));
        fragmentList.add(WelcomeFragment.newInstance("final"));

        return fragmentList;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locale and theme are applied before super.onCreate and setContentView so that the views
        // inflated below pick them up.
        AppUtils.applyLocale(this);
        AppUtils.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);
        context = this;

        Thread workingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Background thread with its own looper for non-UI work
                try {
                    // Looper.prepare must come before the Handler is created, because a Handler
                    // built with no argument binds to the current thread's Looper; loop then
                    // blocks this thread running posted work until quit.
                    Looper.prepare();
                    workerHandler = new Handler();
                    Looper.loop();
                } catch (Throwable t) {
                    AppUtils.logMessage(context, "e", "NonUI looper error:", t);
                    AppUtils.restartActivityDelayed(Welcome.this, 2000L);
                }
            }
        });
        workingThread.start();

        // Created on the UI thread, so runnables posted to it run there and may touch views.
        mainHandler = new Handler();
        setContentView(R.layout.welcome_controller);
        final View skip = findViewById(R.id.skip);
        final View toolbar = findViewById(R.id.toolbar);
        final TextView progress = (TextView) findViewById(R.id.progress);
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1, true);
            }
        });
        final TextView next = (TextView) findViewById(R.id.next);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final List<androidx.fragment.app.Fragment> pages = createPages();
        adapter = new WelcomePagerAdapter(getSupportFragmentManager(), pages);
        final int pageCount = adapter.getCount();

        pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            pager.setPageTransformer(true, new vendor.viewpager.transforms.DepthPageTransformer());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(final int position) {
                // The toolbar is hidden on the splash page and shown on every other page.
                if (position == 0)
                    toolbar.setVisibility(View.INVISIBLE);
                else
                    toolbar.setVisibility(View.VISIBLE);

                // With eight pages the label shows position over 7, for example "3/7". On the last
                // page skip is hidden and next becomes the start button that finishes the
                // activity. On other pages next moves to the following page; its listener is
                // replaced on each selection so that it captures the current position.
                if (position == pageCount - 1) {
                    skip.setVisibility(View.INVISIBLE);
                    progress.setText(position + "/" + (pageCount - 1));
                    next.setText(R.string.w_start);
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                }
                else {
                    skip.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    progress.setText(position + "/" + (pageCount - 1));
                    next.setText(">");
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pager.setCurrentItem(position + 1, true);
                        }
                    });
                }
            }
        });

        // Used until a page is first selected: next, like the progress label, jumps to page 1.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1, true);
            }
        });

        pager.setCurrentItem(0, true);

        // Move to the second page after a short delay
        final Runnable scroller = new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(1, true);
            }
        };

        // Scheduled after the pager is set to page 0, so the splash page shows for about 500 ms
        // before the jump to page 1 triggers onPageSelected.
        AppUtils.postDelayedSafely(context, mainHandler, scroller, 500);
    }

    @Override
    protected void onDestroy() {
        // Null if the worker never prepared its Looper; quitSafely lets messages that are already
        // due run before the loop ends.
        if (workerHandler != null)
            workerHandler.getLooper().quitSafely();
        super.onDestroy();
    }
}
