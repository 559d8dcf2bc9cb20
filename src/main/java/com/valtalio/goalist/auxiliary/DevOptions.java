/*
 * Developer screen whose public methods taking a View serve as button handlers: they reset stored
 * preferences and caches, clear logs and trackers, grant support levels, and exercise speech
 * input, text to speech and network calls. onCreate sets context and shows when sync last started
 * and was last requested. onStart and onResume make sure store holds an open database, which the
 * log, tracker and notification handlers rely on. Destructive actions go through
 * showConfirmDialog, and network calls run on new threads.
 */
package com.valtalio.goalist.auxiliary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.LogEntry;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.sync.SyncAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DevOptions extends AppCompatActivity {
    /**
     * Set to this activity in onCreate; the handlers and the background threads use it for
     * preferences and dialogs.
     */
    private Context context;

    /**
     * Created lazily by tests on first use and kept for later calls.
     */
    private TextToSpeech tts;

    private GoalistDatabase store;

    /**
     * Builds and shows a two-button dialog; a wrapped action runs only when the positive button is
     * clicked.
     */
    public void showConfirmDialog(Context context, String title, String message, String negativeButtonText, DialogInterface.OnClickListener negativeButtonListener, String positiveButtonText, DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setTitle(title)
                .setNegativeButton(negativeButtonText, negativeButtonListener)
                .setPositiveButton(positiveButtonText, positiveButtonListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void clearConf(View view) {
        Conf.resetCache();
    }

    /**
     * Removes every preference whose key starts with "GVS_".
     */
    public void clearGVS(View view) {
        AppUtils.removePreferencesWithPrefix(context, "GVS_", true);
        AppUtils.showOkMessage(context);
    }

    public void clearLogs(View view) {
        store.clearLogs();
        AppUtils.showOkMessage(context);
    }

    /**
     * Clears every key in the default shared preferences; apply writes the change in the
     * background, and no confirmation is asked.
     */
    public void clearSharedPreferences(View view) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear();
        editor.apply();
    }

    public void convertOldNotesToSN(View view) {
        DialogInterface.OnClickListener doTheConversion = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                store.scheduleTaskNotifications();
                AppUtils.showOkMessage(context);
            }
        };

        // The action runs only from the OK button; Cancel uses the shared cancel listener from
        // DialogFactory.
        showConfirmDialog(this, "Confirm conversion", "Are you sure? If you've already created any separate notes they will ALL BE OVERWRITTEN!!!", getString(android.R.string.cancel), DialogFactory.createCancelListener(), getString(android.R.string.ok), doTheConversion);
    }

    public void deleteAllTrackers(View view) {
        DialogInterface.OnClickListener doTheConversion = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // clearTable returns the number of removed rows, which is reported, for example
                // "12 trackers deleted".
                int entries = store.clearTable("tracker");
                DialogFactory.showOkMessageText(DevOptions.this, entries + " trackers deleted");
            }
        };

        showConfirmDialog(this, "Confirm deletion", "Are you sure you want to delete ALL the trackers?", getString(android.R.string.cancel), DialogFactory.createCancelListener(), getString(android.R.string.ok), doTheConversion);
        AppUtils.showOkMessage(context);
    }

    public void getLastSyncStatus(View view) {
        DialogFactory.showOkMessageText(context, "To be implemented..");
    }

    /**
     * The fetch runs on a new thread because Android forbids blocking network calls on the main
     * thread; the returned text is shown unchanged as the dialog message.
     */
    public void getNrSubscribers(View view) {
        final String url = "http://www.server.example/app/nr_of_supporters.php";

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String nrSubscribers = AppUtils.fetchUrlContent(url);
                DialogFactory.showOkMessageText(context, nrSubscribers);
            }
        });

        thread.start();
    }

    public void goalsStateUpdate(View view) {
        Ops.rescheduleGoals(context, Ops.getTodayKey(context));
        AppUtils.showOkMessage(context);
    }

    /**
     * Each grantSubscription handler passes a different level, 100, 200 or 300, with otherwise
     * identical arguments; the upgrade handlers at the end do the same with 111 and 205.
     */
    public void grantSubscription1(View view) {
        BillingShop.activateLevel(context, 100, true, 1, 3733, true);
        AppUtils.showOkMessage(context);
    }

    public void grantSubscription2(View view) {
        BillingShop.activateLevel(context, 200, true, 1, 6129, true);
        AppUtils.showOkMessage(context);
    }

    public void grantSubscription3(View view) {
        BillingShop.activateLevel(context, 300, true, 1, 4911, true);
        AppUtils.showOkMessage(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is the one speechRecognition uses, so only recognizer results are
        // handled here.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && null != data) {

                    // Each candidate transcription is appended after a newline, so the results
                    // "go" and "goal" give "\ngo\ngoal".
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String output = "";
                    for (String res : result) {
                        output += "\n" + res;
                    }

                    DialogFactory.showOkMessageText(context, output);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        AppUtils.applyThemeToActivity(this);
        setContentView(R.layout.dev_options);

        TextView txt = (TextView)findViewById(R.id.txt);
        // Both timestamps are read under the keys that SyncAdapter names.
        long lastSyncStart = AppUtils.getLongPref2(context, SyncAdapter.lastSyncStart);
        long lastSyncRequest = AppUtils.getLongPref2(context, SyncAdapter.lastSyncRequest);

        String info = "";
        // Any value not above 10000, such as a default 0 for a sync that never ran, is shown as
        // "never" instead of a relative time.
        String ls = (lastSyncStart > 10000) ? DateTimeUtils.formatDateTimeRelativeSeconds(context, lastSyncStart) : "never";
        String lsr = (lastSyncRequest > 10000) ? DateTimeUtils.formatDateTimeRelativeSeconds(context, lastSyncRequest) : "never";
        info += "Last sync start: " + ls + "\n";
        info += "Last sync request: " + lsr + "\n";
        txt.setText(info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reacquires the database singleton if the field is null or reports its database closed;
        // onStart does the same, so store is set before the first handler runs.
        if (store == null || ! store.isDatabaseOpen())
            store = GoalistDatabase.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (store == null || ! store.isDatabaseOpen())
            store = GoalistDatabase.getInstance(this);
    }

    /**
     * Marks the promotion as shown with a zero offset and removes the welcome mark, then lets
     * Modules re-evaluate support levels from the new state. putWelcome mirrors this with the two
     * keys swapped, and putWelcomePromo sets both.
     */
    public void putPromo(View view) {
        Conf.putString2(this, PrefKey.PROMO_201512_SHOWN_ON.name(), BillingShop.makeTimestampId(this, (long)0));
        Conf.removeSetting(context, PrefKey.WELCOME_SHOWN_ON.name());
        Modules.checkSupportLevels(context);
        AppUtils.showOkMessage(context);
    }

    public void putWelcome(View view) {
        Conf.putString2(this, PrefKey.WELCOME_SHOWN_ON.name(), BillingShop.makeTimestampId(this, (long)0));
        Conf.removeSetting(context, PrefKey.PROMO_201512_SHOWN_ON.name());
        Modules.checkSupportLevels(context);
        AppUtils.showOkMessage(context);
    }

    public void putWelcome40(View view) {
        // Same as putWelcome, except that the timestamp id is built with a negative offset instead
        // of 0.
        Conf.putString2(this, PrefKey.WELCOME_SHOWN_ON.name(), BillingShop.makeTimestampId(this, (long)-3456000000L));
        Conf.removeSetting(context, PrefKey.PROMO_201512_SHOWN_ON.name());
        Modules.checkSupportLevels(context);
        AppUtils.showOkMessage(context);
    }

    public void putWelcomePromo(View view) {
        Conf.putString2(this, PrefKey.WELCOME_SHOWN_ON.name(), BillingShop.makeTimestampId(this, (long)0));
        Conf.putString2(this, PrefKey.PROMO_201512_SHOWN_ON.name(), BillingShop.makeTimestampId(this, (long)0));
        Modules.checkSupportLevels(context);
        AppUtils.showOkMessage(context);
    }

    public void resetBuyHistory(View view) {
        AppUtils.removePreference(context, PrefKey.BUY_HISTORY.name(), true);
        AppUtils.showOkMessage(context);
    }

    public void resetCodes(View view) {
        AppUtils.removePreference(context, PrefKey.PROMO_CODES.name(), true);
        AppUtils.showOkMessage(context);
    }

    public void resetEditor(View view) {
        AppUtils.savePrefBoolean(context, "unlockedCustomCategories", false, false);
        AppUtils.showOkMessage(context);
    }

    public void resetGFPPP(View view) {
        AppUtils.removePreference(context, PrefKey.GFPPP.name(), true);
        AppUtils.showOkMessage(context);
    }

    /**
     * Removes every "support_level_" preference, then drops the cached index in Modules so it is
     * not used against the cleared preferences.
     */
    public void resetSuppPrefs(View view) {
        AppUtils.removePreferencesWithPrefix(context, "support_level_", true);
        Modules.clearCachedIndex();
        AppUtils.showOkMessage(context);
    }

    /**
     * Resets both the stored theme preferences and the static fields AppUtils keeps alongside
     * them, lastStamp and themesUnlockedState, then sets the theme id to 10.
     */
    public void resetThemes(View view) {
        AppUtils.removePreference(context, "themesTrialEnd", true);
        AppUtils.lastStamp = -1;
        AppUtils.savePrefBoolean(context, "unlockedThemes", false, false);
        AppUtils.themesUnlockedState = -10;
        AppUtils.setThemeId(context, 10);
        AppUtils.showOkMessage(context);
    }

    /**
     * Reads log entries from timestamp 0 up to now and formats each one as its date and time, its
     * text and a blank line. The whole text then goes to AppUtils.shareText under a title holding
     * the current millis.
     */
    public void showLogs(View view) {
        List<LogEntry> entries = store.getLogs(0, System.currentTimeMillis(), 666);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < entries.size(); i++)
            sb.append(DateTimeUtils.formatDateTimeMillis(context, entries.get(i).getTimestamp()) + "\n" + entries.get(i).getText() + "\n\n");

        AppUtils.shareText(context, "Goalist log " + System.currentTimeMillis(), sb.toString());
    }

    /**
     * Launches the system recognizer in free-form mode for the default locale; the result comes
     * back in onActivityResult with request code 100.
     */
    public void speechRecognition(View view) {
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        // ActivityNotFoundException means no app on the device handles the recognize intent, so a
        // toast is shown instead.
        try {
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            Toast t = Toast.makeText(getApplicationContext(),
                    "Sorry! Your device doesn't support speech input",
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    public void testFullscreenGraph(View view) {
        AppUtils.openFullscreenGraph(context, null, null, null);
    }

    /**
     * Posts three form fields to the server on a background thread and shows the reply.
     */
    public void testPost(View view) {
        // keys and values are parallel lists matched by index, so they must be filled in the same
        // order.
        final List<String> keys = new ArrayList<String>();
        final List<String> values = new ArrayList<String>();

        keys.add("email");
        keys.add("name");
        keys.add("data");
        values.add("tester@mail.example");
        values.add("tester");
        String value = AppUtils.getStringPref(context, PrefKey.BUY_HISTORY.name());
        // A missing buy history becomes "" so the values list still has three entries matching the
        // keys.
        if (value == null)
            value = "";
        values.add(value);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://www.server.example/app/gvs_register_voter.php";
                String result = AppUtils.postForm(url, keys, values);

                // A blank reply is replaced by the localized problem-connecting message.
                if (AppUtils.isBlank(result)) {
                    result = getString(R.string.problem_connecting_server_try_again);
                }
                DialogFactory.showOkMessageText(context, result);
            }
        });
        thread.start();
    }

    /**
     * Speaks "Go" on a private engine and "away" on the engine Ops provides.
     */
    public void tests(View view) {
        // The OnInitListener runs when the engine finishes initialising; it selects US English
        // only when that country variant is available, and otherwise shows an error dialog.
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status != TextToSpeech.ERROR) {
                        if (tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            tts.setLanguage(Locale.US);
                        } else {
                            DialogFactory.showAlertDialog(context, "Error", "US TTS not available", null);
                        }
                    } else {
                        DialogFactory.showAlertDialog(context, null, "error status=" + status, null);
                    }
                }
            });
        }

        // QUEUE_FLUSH drops anything still queued on this engine, while QUEUE_ADD on the other
        // engine appends after its pending speech.
        tts.speak("Go", TextToSpeech.QUEUE_FLUSH, null);
        Ops.getSpeech(context).speak("away", TextToSpeech.QUEUE_ADD, null);
    }

    public void updateNrOfSupporters(View view) {
        Modules.refreshSupporterCount(context, null, true);
        AppUtils.showOkMessage(context);
    }

    public void upgrade_1_12(View view) {
        BillingShop.activateLevel(context, 111, true, 1, 3733, true);
        AppUtils.showOkMessage(context);
    }

    public void upgrade_2_6(View view) {
        BillingShop.activateLevel(context, 205, true, 1, 3733, true);
        AppUtils.showOkMessage(context);
    }
}
