package com.valtalio.goalist;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class ScratchSettingsTest extends AppTest {
    @Test
    public void explore() throws Exception {
        Main main = RemindersTest.start();
        PreferenceActivity settings = RemindersTest.drawer(main, 1011);
        ListView list = settings.getListView();
        System.out.println("COUNT " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference) System.out.println("PREF " + i + " " + ((Preference) item).getKey() + " " + ((Preference) item).getSummary());
        }
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof Preference && "enablePlanningReminder".equals(((Preference) list.getAdapter().getItem(i)).getKey())) pos = i;
        shadowOf(list).performItemClick(pos);
        AppHost.settle();
        System.out.println("PR cached=" + com.valtalio.goalist.auxiliary.Conf.hasCachedValue(main, "enablePlanningReminder") + " val=" + com.valtalio.goalist.notifs.NotificationHelper.isPlanningReminderEnabled(main));
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof Preference && "notifsTo".equals(((Preference) list.getAdapter().getItem(i)).getKey())) pos = i;
        shadowOf(list).performItemClick(pos);
        AppHost.settle();
        android.app.TimePickerDialog tp = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("TP " + tp);
        tp.updateTime(9, 0);
        tp.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        System.out.println("TO " + com.valtalio.goalist.notifs.NotificationHelper.getNotifsToMinutes(main));
    }
}
