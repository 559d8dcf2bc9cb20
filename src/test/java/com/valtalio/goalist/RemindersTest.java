/*
 * Tests the reminders card and the path from a reminder's alarm to its notification. It also holds
 * the UI and Robolectric helpers that other tests import statically. find, click and type drive
 * the screen by shown text and element keys. dialog and shown poll, calling AppHost.settle between
 * tries, until the app's threads have produced what is looked for, and send delivers a pending
 * intent and settles. A reminder is saved through the defineRem form and read back from the
 * database. Its alarm is found by the action "ACTION_REM_NOTIF" plus Ops.planNotifId of its sort
 * order. timePasses must run before that alarm is sent, so the reminder is due when it fires.
 */
package com.valtalio.goalist;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.cards.Reminders;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.notifs.NotificationHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static com.valtalio.goalist.GoalSteps.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminders card (drawer "Reminders") and the alarms and notifications of its reminders. */
public class RemindersTest extends AppTest {

    /** Main as the launcher starts it, its welcome screen set aside. */
    static Main start() throws Exception {
        Main main = (Main) ProgramStart.launch();
        // The welcome activity's start intent is taken off the queue here, so later
        // getNextStartedActivity calls see only starts the test itself causes.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    static View find(View root, String text) {
        // The search is depth-first in child order and returns the first match. A view that is not
        // VISIBLE hides its whole subtree, and null means no visible view shows the text.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the shown text (or the row that holds it) as a user's tap would. */
    static void click(View root, String text) throws Exception {
        View v = find(root, text);
        // The failure lists every text under root, so a wrong label shows what was there instead.
        if (v == null) throw new AssertionError("no " + text + " in " + AppHost.texts(root));
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton)) v = (View) v.getParent();
        // The climb stops at the first view with a click listener, or at a CompoundButton, whose
        // performClick toggles it. The settle then lets the click's work finish.
        v.performClick();
        AppHost.settle();
    }

    /** The dialog shown under tag, waited for while the app's threads work. */
    static FlexibleDialog dialog(FragmentActivity activity, String tag) throws Exception {
        FlexibleDialog dialog = null;
        // There are at most ten lookups with a settle between them, but none before the first. The
        // loop stops once the fragment exists and has created its Dialog.
        for (int i = 0; i < 10 && (dialog == null || dialog.getDialog() == null); i++) {
            if (i > 0) AppHost.settle();
            dialog = (FlexibleDialog) activity.getSupportFragmentManager().findFragmentByTag(tag);
        }
        // Only the fragment is asserted. After ten tries its Dialog may still be null, and view()
        // would then fail.
        assertNotNull("dialog " + tag, dialog);
        return dialog;
    }

    static View view(FlexibleDialog dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    static void type(FlexibleDialog dialog, String element, String text) {
        ((EditText) dialog.getElementView(element)).setText(text);
    }

    static List<ReminderSettings> reminders(Context context) {
        // Every test here starts with no reminders, so get(0) on this list is the one the test
        // saved.
        return GoalistDatabase.getInstance(context).getReminders(null, null, 0);
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Alarms are matched by the action of the intent saved in each pending intent, and the
            // first match wins. null is returned when none matches, which the delete and disable
            // tests rely on.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(action)) return alarm;
        }
        return null;
    }

    /** Delivers a pending intent as the system does: its saved intent goes to its receiver. */
    static void send(PendingIntent intent) throws Exception {
        intent.send();
        // The settle lets receivers and threads started by the intent run before the test looks at
        // the result.
        AppHost.settle();
    }

    static Notification notification(Context context, int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The notification once posted: the app spaces its notifications at least 10 s apart, so
     * it is waited for while the posting thread waits.
     */
    static Notification shown(Context context, int id) throws Exception {
        Notification notification = notification(context, id);
        // There are up to 25 settles. The final settle after the notification appears lets the
        // work that follows the post finish, such as the stored mode change.
        for (int i = 0; i < 25 && notification == null; i++) {
            AppHost.settle();
            notification = notification(context, id);
        }
        assertNotNull("notification " + id, notification);
        AppHost.settle();
        return notification;
    }

    static PendingIntent action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            // The title must match exactly. A missing action fails the test with its title.
            if (title.equals(action.title.toString())) return action.actionIntent;
        }
        throw new AssertionError("no action " + title);
    }

    /** The reminder's time comes: its stored times move just into the past. */
    static ReminderSettings timePasses(Context context, ReminderSettings rem) {
        // One minute in the past is due without being far overdue. Both times move, and the
        // reminder is written back before the caller sends its alarm.
        long past = System.currentTimeMillis() - 60000L;
        rem.setStartTime(context, past, "test");
        rem.setEndTime(context, past, "test");
        GoalistDatabase.getInstance(context).updateReminder(rem);
        return rem;
    }

    /** Opens the card from the drawer and saves a new reminder named name through its form. */
    static Reminders newReminder(String name) throws Exception {
        Reminders card = drawer(start(), 1004);
        save(card, name);
        return card;
    }

    /** Fills the new-reminder form: the name, then the given taps, then OK. */
    static void save(Reminders card, String name, String... taps) throws Exception {
        click(card.getWindow().getDecorView(), card.getString(R.string.new_reminder));
        FlexibleDialog form = dialog(card, "defineRem");
        type(form, "name", name);
        // Each tap is a text clicked inside the form, such as "+1d" in sortByNextAlarm, after the
        // name and before OK.
        for (String tap : taps) click(view(form), tap);
        click(view(form), card.getString(android.R.string.ok));
    }

    @Test
    public void newReminderIsListedAndItsAlarmRaisesTheNotification() throws Exception {
        Reminders card = newReminder("Water plants");

        ReminderSettings rem = reminders(card).get(0);
        assertEquals("Water plants", rem.getName());
        // A new reminder is saved with mode 1, and its alarm is set for its stored start time.
        assertEquals(1, rem.getMode());
        assertTrue(AppHost.texts(card.getWindow().getDecorView()).contains("Water plants"));
        int notifId = Ops.planNotifId(rem.getSortOrder());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(card, "ACTION_REM_NOTIF" + notifId);
        assertEquals(rem.getStartTime(), alarm.getTriggerAtMs());

        timePasses(card, rem);
        // The alarm is delivered only after the times have passed, so the reminder is due when its
        // notification is built.
        send(alarm.operation);

        Notification shown = shown(card, notifId);
        assertEquals("Water plants", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(action(shown, card.getString(R.string.mark_done)));
        assertNotNull(action(shown, card.getString(R.string.postpone)));
        assertNotNull(action(shown, card.getString(R.string.disable)));
        // Once shown, a one-time reminder without nagging is switched off.
        assertEquals(2, reminders(card).get(0).getMode());
        // The content intent opens the Reminders card, as the class of the next started activity
        // shows.
        shown.contentIntent.send();
        assertEquals(Reminders.class.getName(), shadowOf(card.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editedToRecurWithNaggingItNagsUntilMarkedDoneInTheCard() throws Exception {
        Main main = start();
        Reminders card = drawer(main, 1004);
        save(card, "Stretch");
        card.findViewById(R.id.settings).performClick();
        AppHost.settle();
        FlexibleDialog form = dialog(card, "defineRem");
        ((Spinner) form.getElementView("recc")).setSelection(1);
        // The settle lets the form react to the spinner's new selection before the fields below
        // are typed.
        AppHost.settle();
        // Every 2 with the hours option gives a repeat of 2 × 3600000 = 7 200 000 ms. NF 10 is the
        // nagging interval, and incVol 5 comes back as getInterval 5.
        type(form, "everyX", "2");
        click(view(form), card.getString(R.string.opt_every_hours));
        type(form, "NF", "10");
        type(form, "incVol", "5");
        click(view(form), card.getString(android.R.string.ok));
        ReminderSettings rem = reminders(card).get(0);
        assertEquals(1, rem.getReminderType(card, false));
        assertEquals(2 * 3600000L, rem.getRepeatIntervalMillis(card));
        assertEquals(5, rem.getInterval(card, false));
        // Saving through the settings button edits the reminder in place and adds none.
        assertEquals(1, reminders(card).size());

        long due = timePasses(card, rem).getEndTime();
        send(alarm(card, "ACTION_REM_NOTIF" + Ops.planNotifId(rem.getSortOrder())).operation);
        shown(card, Ops.planNotifId(rem.getSortOrder()));
        rem = reminders(card).get(0);
        // Not done: it comes back after the nagging interval, its occurrence stays.
        assertEquals(due, rem.getEndTime());
        // The next nag is due at now plus 10 minutes (600 000 ms), with a minute of tolerance.
        assertTrue(Math.abs(rem.getStartTime() - (System.currentTimeMillis() + 600000L)) <= 60000L);

        // The card is reopened so it shows the reminder as stored after the alarm.
        card = drawer(main, 1004);
        click(card.getWindow().getDecorView(), "Stretch");
        click(card.getWindow().getDecorView(), card.getString(R.string.mark_done));
        rem = reminders(card).get(0);
        // Mark done advances both times one interval from the due time, not from now: due + 7 200
        // 000. It also removes the notification.
        assertEquals(due + 2 * 3600000L, rem.getStartTime());
        assertEquals(due + 2 * 3600000L, rem.getEndTime());
        assertNull(notification(card, Ops.planNotifId(rem.getSortOrder())));
    }

    @Test
    public void switchingOffMutingAndDeletingAReminder() throws Exception {
        Reminders card = newReminder("Call mum");
        ReminderSettings rem = reminders(card).get(0);
        int notifId = Ops.planNotifId(rem.getSortOrder());
        View screen = card.getWindow().getDecorView();

        // The switch toggles the mode between 1 (on) and 2 (off). Two clicks leave the reminder
        // on, so its alarm still exists below.
        card.findViewById(R.id.on_off).performClick();
        assertEquals(2, reminders(card).get(0).getMode());
        card.findViewById(R.id.on_off).performClick();
        assertEquals(1, reminders(card).get(0).getMode());

        click(screen, "Call mum");
        click(screen, card.getString(R.string.not_until));
        Activity mute = AppHost.openStarted(card);
        View muteView = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // btnPlus2 followed by the right button stores a mute time of now plus one hour (3 600 000
        // ms), with 5 s of tolerance. The reminders list is also flagged for reload.
        muteView.findViewById(R.id.btnPlus2).performClick();
        muteView.findViewById(R.id.fd_button_right).performClick();
        long until = com.valtalio.goalist.auxiliary.Conf.getLong(mute, "MUTED_UNTIL_NOTIF_ID" + notifId);
        assertTrue(Math.abs(until - (System.currentTimeMillis() + 3600000L)) < 5000L);
        assertTrue(Reminders.reloadNeeded);
        // Muted: its alarm shows nothing.
        timePasses(card, reminders(card).get(0));
        // The muted reminder is made due and its alarm delivered, yet no notification appears.
        send(alarm(card, "ACTION_REM_NOTIF" + notifId).operation);
        assertNull(notification(card, notifId));

        click(screen, card.getString(R.string.delete));
        // Removing in the confirmation dialog deletes the stored reminder, cancels its alarm and
        // takes its row off the screen.
        click(view(dialog(card, "dialog")), card.getString(R.string.remove));
        assertTrue(reminders(card).isEmpty());
        assertNull(alarm(card, "ACTION_REM_NOTIF" + notifId));
        assertTrue(!AppHost.texts(screen).contains("Call mum"));
    }

    @Test
    public void sortByNextAlarm() throws Exception {
        Reminders card = newReminder("Zebra");
        // Apple is saved with "+1d", so its alarm comes later than Zebra's. The default order
        // shows Apple first, and only the next-alarm sort puts Zebra first.
        save(card, "Apple", "+1d");
        List<String> texts = AppHost.texts(card.getWindow().getDecorView());
        assertTrue(texts.indexOf("Apple") < texts.indexOf("Zebra"));

        // A menu is built by hand and filled by the card, and its sort item is chosen by title, as
        // a tap in the options menu would.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(card);
        card.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (card.getString(R.string.sort_by).equals(menu.getItem(i).getTitle())) card.onOptionsItemSelected(menu.getItem(i));
        }
        AppHost.settle();
        click(view(dialog(card, "sort")), card.getString(R.string.rem_next_alarm));

        texts = AppHost.texts(card.getWindow().getDecorView());
        assertTrue(texts.indexOf("Zebra") < texts.indexOf("Apple"));
        // The choice is stored as the preference REM_SORT_BY with value 1.
        assertEquals(1, AppUtils.getIntPref(card, "REM_SORT_BY"));
    }

    @Test
    public void soundFromTextToSpeechRingtoneFileOrOwnRecording() throws Exception {
        Reminders card = drawer(start(), 1004);
        click(card.getWindow().getDecorView(), card.getString(R.string.new_reminder));
        FlexibleDialog form = dialog(card, "defineRem");
        type(form, "name", "Pills");
        // The label under the sound element shows the current choice. Each round starts by
        // clicking its current text.
        TextView label = form.getElementView("sound").findViewById(R.id.soundName);

        click(view(form), label.getText().toString());
        click(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.tts_text));
        FlexibleDialog tts = dialog(card, card.getString(R.string.tts_text));
        type(tts, card.getString(R.string.tts_text), "Take the pills");
        click(view(tts), card.getString(android.R.string.ok));
        // A text-to-speech sound is stored with the "TTS:" prefix before its text.
        assertEquals("TTS:Take the pills", label.getText().toString());

        click(view(form), label.getText().toString());
        click(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.system_notif));
        android.content.Intent picked = new android.content.Intent();
        picked.putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse("content://media/internal/audio/media/7"));
        // receiveResult hands the card the ringtone picker's result for the activity it started,
        // so the label switches away from the TTS text.
        shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertTrue(!label.getText().toString().startsWith("TTS:"));

        click(view(form), label.getText().toString());
        click(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.from_sd));
        android.content.Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(com.valtalio.goalist.filesystem.FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The file chooser's result is a file path, and the label shows only its name, "bell",
        // without the folder or the .3gp extension.
        shadowOf(card).receiveResult(chooser, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.parse("file:///sdcard/Music/bell.3gp")));
        assertEquals("bell", label.getText().toString());

        click(view(form), label.getText().toString());
        click(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.record_own));
        FlexibleDialog record = dialog(card, "PLAY_RECORD");
        // Both permissions are granted before the record button is pressed.
        shadowOf(card.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view(record).findViewById(R.id.record_on).performClick();
        view(record).findViewById(R.id.stop_on).performClick();
        type(record, "filename", "pills");
        click(view(record), card.getString(R.string.save));
        assertEquals("pills", label.getText().toString());

        click(view(form), card.getString(android.R.string.ok));
        // The stored sound is the recording's path, which ends in "/pills" plus the recorder's
        // file extension.
        assertTrue(reminders(card).get(0).getSchedule(card, false, false).endsWith("/pills" + com.valtalio.goalist.audio.AudioRecorder.getFileExtension(card)));
    }

    @Test
    public void formRefusesABlankNameAndATimeOutsideTheAllowedHours() throws Exception {
        Reminders card = drawer(start(), 1004);
        click(card.getWindow().getDecorView(), card.getString(R.string.new_reminder));
        FlexibleDialog form = dialog(card, "defineRem");
        // OK with a blank name shows the okDialog error and saves nothing.
        click(view(form), card.getString(android.R.string.ok));
        assertTrue(AppHost.texts(view(dialog(card, "okDialog"))).contains(card.getString(R.string.name_cannot_be_empty)));

        type(form, "name", "Night call");
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // The form's button for the hour after now is clicked. The modulo wraps 23 to 0. The test
        // expects that hour to fall outside the allowed hours, so the form refuses it.
        click(view(form), String.valueOf((hour + 1) % 24));
        click(view(form), card.getString(android.R.string.ok));
        assertTrue(AppHost.texts(view(dialog(card, "okDialog"))).contains(card.getString(R.string.rem_scheduled_outside_allowed_days_hours)));
        assertTrue(reminders(card).isEmpty());
    }

    @Test
    public void postponeFromTheNotificationBringsAOneTimeReminderBack() throws Exception {
        Reminders card = newReminder("Pills");
        ReminderSettings rem = reminders(card).get(0);
        int notifId = Ops.planNotifId(rem.getSortOrder());
        timePasses(card, rem);
        send(alarm(card, "ACTION_REM_NOTIF" + notifId).operation);
        Notification shown = shown(card, notifId);
        // Once shown, the one-time reminder is switched off with mode 2, as the first test also
        // shows.
        assertEquals(2, reminders(card).get(0).getMode());

        // The nagging interval as the app reads it when the action comes (it follows the day's state).
        long interval = AppUtils.getNaggerIntervalMillis(card);
        // Postpone switches the reminder back on with mode 1. Its start and its new alarm land
        // within a minute of the next allowed time after now plus the nagging interval.
        send(action(shown, card.getString(R.string.postpone)));
        assertNull(notification(card, notifId));
        rem = reminders(card).get(0);
        assertEquals(1, rem.getMode());
        long later = NotificationHelper.nextAllowedTime(card, System.currentTimeMillis() + interval);
        assertTrue(Math.abs(rem.getStartTime() - later) <= 60000L);
        assertTrue(Math.abs(alarm(card, "ACTION_REM_NOTIF" + notifId).getTriggerAtMs() - later) <= 60000L);
        assertTrue(Reminders.reloadNeeded);
    }

    @Test
    public void notificationMarksDoneOrDisablesANaggingReminder() throws Exception {
        Reminders card = drawer(start(), 1004);
        click(card.getWindow().getDecorView(), card.getString(R.string.new_reminder));
        FlexibleDialog form = dialog(card, "defineRem");
        type(form, "name", "Plants");
        ((Spinner) form.getElementView("recc")).setSelection(1);
        type(form, "NF", "10");
        click(view(form), card.getString(android.R.string.ok));
        ReminderSettings rem = reminders(card).get(0);
        int notifId = Ops.planNotifId(rem.getSortOrder());
        long due = timePasses(card, rem).getEndTime();
        send(alarm(card, "ACTION_REM_NOTIF" + notifId).operation);
        Notification shown = shown(card, notifId);

        send(action(shown, card.getString(R.string.mark_done)));
        rem = reminders(card).get(0);
        // Calendar.add on DAY_OF_MONTH keeps the wall-clock time across a daylight-saving change,
        // where adding 86 400 000 ms would not.
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.setTimeInMillis(due);
        next.add(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals(next.getTimeInMillis(), rem.getStartTime());
        assertEquals(next.getTimeInMillis(), rem.getEndTime());
        // The alarm is set again for the new start time.
        assertEquals(rem.getStartTime(), alarm(card, "ACTION_REM_NOTIF" + notifId).getTriggerAtMs());

        // Disable, sent from the same notification, turns the reminder off with mode 2 and cancels
        // its alarm.
        send(action(shown, card.getString(R.string.disable)));
        assertEquals(2, reminders(card).get(0).getMode());
        assertNull(alarm(card, "ACTION_REM_NOTIF" + notifId));
    }

    @Test
    public void textToSpeechSoundIsReadAloudWhenTheReminderFires() throws Exception {
        Reminders card = drawer(start(), 1004);
        click(card.getWindow().getDecorView(), card.getString(R.string.new_reminder));
        FlexibleDialog form = dialog(card, "defineRem");
        type(form, "name", "Pills");
        click(view(form), ((TextView) form.getElementView("sound").findViewById(R.id.soundName)).getText().toString());
        click(view(dialog(card, "CHOOSE_SOUND_DIALOG")), card.getString(R.string.tts_text));
        FlexibleDialog tts = dialog(card, card.getString(R.string.tts_text));
        type(tts, card.getString(R.string.tts_text), "Take the pills");
        click(view(tts), card.getString(android.R.string.ok));
        click(view(form), card.getString(android.R.string.ok));
        ReminderSettings rem = reminders(card).get(0);
        // The chosen text is stored as the reminder's sound with its "TTS:" prefix.
        assertEquals("TTS:Take the pills", rem.getSchedule(card, false, false));

        timePasses(card, rem);
        send(alarm(card, "ACTION_REM_NOTIF" + Ops.planNotifId(rem.getSortOrder())).operation);
        Notification shown = shown(card, Ops.planNotifId(rem.getSortOrder()));
        // A text-to-speech reminder posts on the TTS channel. The spoken text is checked in lower
        // case, so the app lowercases the text before speaking it.
        assertEquals(card.getString(R.string.notif_channel_TTS), shown.getChannelId());
        assertEquals("take the pills", shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void afterARebootTheReminderAlarmsAreSetAgain() throws Exception {
        Reminders card = newReminder("Water plants");
        ReminderSettings rem = reminders(card).get(0);
        String action = "ACTION_REM_NOTIF" + Ops.planNotifId(rem.getSortOrder());
        // The device restarts: its alarms and the app's process are gone, its data stays.
        AlarmManager am = (AlarmManager) card.getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled and the statics are restored, as a restart would leave them,
        // while the database keeps the reminder.
        am.cancel(alarm(card, action).operation);
        AppHost.restoreStatics();
        // restoreStatics keeps the first instance of an android.util.Sparse* field; a new process
        // starts with them empty.
        for (java.lang.reflect.Field field : Ops.class.getDeclaredFields()) {
            // Only static fields whose type is exactly SparseLongArray are cleared. setAccessible
            // allows reading private ones.
            if (field.getType() == android.util.SparseLongArray.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                ((android.util.SparseLongArray) field.get(null)).clear();
            }
        }

        // The boot broadcast is limited to the app's own package. It must set the alarm again at
        // the stored start time and start the Ops service.
        card.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(card.getPackageName()));
        AppHost.settle();
        assertEquals(rem.getStartTime(), alarm(card, action).getTriggerAtMs());
        assertEquals(Ops.class.getName(), shadowOf(card.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
