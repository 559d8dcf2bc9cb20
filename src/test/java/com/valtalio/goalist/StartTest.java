/*
 * Checks the first launch of the app. The starting screen is Main, its day plan shows today's
 * localized date and the add-task prompt, and the welcome screen is started next.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;

import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.Welcome;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTodaysDayPlanAndOpensTheWelcome() throws Exception {
        Activity screen = ProgramStart.launch();

        assertTrue(screen instanceof Main);
        String today = DateTimeUtils.formatDayLocalized(screen, DateTimeUtils.getTodayKey(screen));
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains(today));
        assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.day_list_start_add_task)));
        // Robolectric records the activities Main starts, so taking the next one shows that
        // Welcome is opened over the day plan.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
    }
}
