/*
 * Collects the app's shared static helpers, which its screens call without an instance: screen
 * launchers that copy the caller's navigation extras, preference reads and writes mirrored into
 * Conf, logging gated by Main's debug flags, view inflation and lookup by id, toasts, snackbars
 * and popups, text formatting and markup-to-HTML conversion, text to speech, ads, analytics and
 * HTTP calls. Goal graphs start from GoalistDatabase series laid on a day axis by
 * ChartUtils.buildDataPoints, then are summed or maxed over a sliding window, each point coloured
 * by resolveStatusIndex. Adding tasks to a day list or task set goes through addMultipleTasks,
 * which fits durations into the minutes left and reports shortened or skipped tasks. Static fields
 * cache the theme id, trial end, unlock state, search type, time format and the SharedPreferences
 * handle for the whole process, so a value loaded by one screen is seen by all.
 */
package com.valtalio.goalist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.valtalio.goalist.checklist.Category;
import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.ColorSpinnerAdapter;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.auxiliary.Promo;
import com.valtalio.goalist.auxiliary.StatsCollector;
import com.valtalio.goalist.auxiliary.Welcome;
import com.valtalio.goalist.cards.About;
import com.valtalio.goalist.cards.Backup;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Dashboard;
import com.valtalio.goalist.cards.Events;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.ProjectCard;
import com.valtalio.goalist.cards.Reminders;
import com.valtalio.goalist.cards.Reports;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.cards.TagList;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskList;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.cards.ThemesCard;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.cards.ValueList;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.MapTagElement;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskLogEntry;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.checklist.TaskSet;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.dialogs.MuteUntil;
import com.valtalio.goalist.filesystem.FileChooserActivity;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.graphs.ChartUtils;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.graphs.GraphFullscreen;
import com.valtalio.goalist.notifs.NotificationHelper;
import com.valtalio.goalist.widgets.WidgetUpdater;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Utilities useful to all application components.<br>
 * It is an abstract class.
 * </p>
 * Static helpers plus process-wide static caches (themeId, lastStamp, defaultMinusOne) in which -1
 * means "not loaded yet".
 * pick quotes and format text.
 */
public abstract class AppUtils extends FragmentActivity implements FlexibleDialog.Callback {
    /**
     * End of the themes trial in milliseconds. isOnTrial reads it from the themesTrialEnd
     * preference while it is 0 or below and uses the cached value after that, so a later change to
     * the preference is not seen once a positive value is cached.
     */
    public static long lastStamp = -1L;
    /**
     * Theme id cached by getThemeId and setThemeId. At -1 or below, getThemeId reads the themeId
     * preference; values below 10 are raised to 10 before they are returned or stored.
     */
    public static int themeId = -1;
    public static long lastSummaryStamp = -1L;
    public static String lastText;
    /**
     * Evaluated once when the class loads. resolveSoundName treats any sound value that starts
     * with this path as an own sound file and shows only its file name.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Cached unlock state: -10 not read yet, 10 unlocked, 20 locked
    public static int themesUnlockedState = -10;
    /**
     * Language last pushed into the resources by applyLocale. A call with the same setting returns
     * early, so each changed setting is applied once per process.
     */
    public static String appliedLanguage = null;
    /**
     * Default-locale formatter shared by formatNumber and isNumeric, so what counts as numeric,
     * and how grouping and decimal separators look, follows the device locale.
     */
    public static NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Resolves the attribute to a colour resource through the current theme, then masks off the
     * alpha byte so six hex digits remain: a colour 0xFF336699 becomes "#336699".
     * convertMarkupToHtml puts these strings into its CSS.
     */
    public static String getAttrColorHex(Context context, int attr) {
        return String.format("#%06x", ContextCompat.getColor(context, getThemeResourceId(context, attr)) & 0xffffff);
    }

    /**
     * Copies a and then b into a new array of both lengths; neither input is changed and neither
     * may be null.
     */
    public static String[] concatArrays(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        String[] c= new String[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    public static int getExpanderInnerId() {
        return R.id.expander_inner;
    }

    public static LinearLayout findExpanderInnerView(LinearLayout item) {
        return (LinearLayout) item.findViewById(getExpanderInnerId());
    }

    /**
     * 0 or below means not read yet; getSearchTypeSimpleId fills it from the integer resource on
     * first use.
     */
    public static int searchTypeSimpleId = -1;
    public static int cachedResourceId = -1;

    /**
     * The resource is read only while the cache is 0 or below, so later calls return the cached
     * number without touching the context.
     */
    public static int getSearchTypeSimpleId(Context context) {
        if (searchTypeSimpleId <= 0) {
            searchTypeSimpleId = context.getResources().getInteger(R.integer.search_type_simple_id);
        }
        return searchTypeSimpleId;
    }

    /**
     * A missing connectivity service and a missing active network both count as offline, so the
     * result is true only for an active network that reports itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * Handle shared by every preference helper here. getPrefs creates it from the first non-null
     * context and keeps it for the process, so later calls may pass a null context.
     */
    public static SharedPreferences prefs;

    /**
     * Opens the store listing through openPlayStore; the navigation drawer's Rate item reaches it
     * through onNavigationItemSelected.
     */
    public static void refreshActivity(Context context) {
        openPlayStore(context);
    }

    /**
     * Turns the resource ids into text and hands everything to showPopupMessage. A buttonId of 0
     * or below leaves the button text null, which makes showPopupMessage use the "got it" label.
     */
    public static void showPopupFromResources(
            final Context context, final Handler handler, int messageId,
            int buttonId, final int delay, final int gravity,
            Point position, int offsetX, int offsetY) {
        String buttonText = null;
        if (buttonId > 0) {
            buttonText = context.getString(buttonId);
        }
        showPopupMessage(
                context, handler, context.getString(messageId),
                buttonText, delay, gravity, position, offsetX,
                offsetY);
    }

    /**
     * The toast last shown by showToast. It is cancelled before each new toast, so a new message
     * replaces the old one instead of waiting behind it.
     */
    public static Toast toast;

    /**
     * Any value other than "asc" gives "asc", so an unknown order starts ascending; currentSort
     * must not be null.
     */
    public static String toggleSortOrder(String currentSort) {
        return (currentSort.equals("asc")) ? "desc" : "asc";
    }

    /**
     * Reads the resource id that the current theme assigns to the attribute. 0 comes back when the
     * theme leaves the attribute unset and -1 when reading throws.
     */
    public static int getThemeResourceId(Context context, int type) {
        try {
            TypedArray a = context.obtainStyledAttributes(new int[] { type });
            int result = a.getResourceId(0, 0);
            a.recycle();
            return result;
        } catch (Exception e) {
            AppUtils.logThrowable(e);
            return -1;
        }
    }

    /**
     * Builds a mailto intent to the contact address with a subject and a body that ends with
     * buildDebugInfo. Returns false, after an alert, when no app handles the intent, and false on
     * any other exception; true once an app was started.
     */
    public static boolean sendFeedbackEmail(final Context context, String subject) {
        Intent feedback = new Intent(Intent.ACTION_SENDTO);
        feedback.setData(Uri.parse(
                "mailto:" + context.getString(R.string.contact_dev_email)));
        // Blank covers null and whitespace-only subjects; both get the default subject from
        // resources.
        if (isBlank(subject)) {
            subject = context.getString(R.string.contact_dev_subject);
        }
        feedback.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            feedback.putExtra(
                Intent.EXTRA_TEXT,
                String.format(
                    "\n\n--\n%s: %s\n\n",
                    context.getString(R.string.contact_dev_body_version),
                    AppUtils.buildDebugInfo(context)
                )
            );
            if (!startActivitySafely(context, feedback)) {
                DialogFactory.showAlert(context, R.string.error,
                    R.string.install_email_client_or_send_to
                );
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static final String noValue = null;

    /**
     * Five line feeds push the footer well below the shared text. shareText appends this footer to
     * every non-blank body.
     */
    public static String getShareFooter(Context context) {
        return "\n\n\n\n\n" +
            context.getString(R.string.share_footer) + " http://app.example/share";
    }

    /**
     * The notes are returned only when they are non-empty and notesTaskUnderName is set; otherwise
     * an empty string. getNotes must not return null.
     */
    public static String getNoteUnderName(Context context, Task task) {
        StringBuilder noteUnderName = new StringBuilder("");
        if (!task.getNotes().equals("") &&
                Conf.getBoolean(context, "notesTaskUnderName")) {
            noteUnderName.append(task.getNotes());
        }
        return noteUnderName.toString();
    }

    /**
     * Maps the dialog's "lang" spinner position onto the list from getTtsLanguages, which is
     * sorted by display name, so position 2 picks the third locale in that order. A null dialog
     * gives null.
     */
    public static String getDialogLanguage(Context context, FlexibleDialog flexibleDialog) {
        if (flexibleDialog == null) {
            return null;
        }
        int spinnerPosition = -1;
        List<Locale> languages = null;
        try {
            spinnerPosition = flexibleDialog.getSelectedIndex("lang");
            languages = AppUtils.getTtsLanguages(context);
        } catch (Exception ignore) {
        }
        // A missing or empty list, or a position outside 0..size-1, falls back to getLocale2. An
        // exception in either lookup leaves the defaults, -1 and null, which take this same
        // fallback.
        String language;
        if (languages == null || languages.size() == 0 ||
                (spinnerPosition < 0 || spinnerPosition > languages.size()-1)) {
            language = getLocale2(context);
        } else {
            language = languages.get(spinnerPosition).toString();
        }
        return language;
    }

    /**
     * Inflates the popup layout, fills in the message and the button label, and posts the showing
     * to handler. The button only dismisses the popup; a null buttonText shows the "got it" label.
     */
    public static void showPopupMessage(
            final Context context, final Handler handler, String message,
            String buttonText, final int delay, final int gravity, final Point position,
            int offsetX, int offsetY) {
        final View popupView = AppUtils.inflateLayout(
            context, null, R.layout.popup);
        final PopupWindow popup = AppUtils.wrapInPopupWindow(popupView);
        TextView popupText = (TextView) popupView.findViewById(R.id.popup_text);
        popupText.setText(message);
        Button popupButton = (Button) popupView.findViewById(R.id.popup_button);
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
        if (buttonText != null) {
            popupButton.setText(buttonText);
        } else {
            popupButton.setText(R.string.got_it);
        }
        // The delay is slept inside the posted runnable, so the handler's thread waits that long
        // before showAtLocation runs. With a main-thread handler the UI thread waits as well.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (delay > 0) {
                    SystemClock.sleep(delay);
                }
                popup.showAtLocation(popupView, gravity, offsetX, offsetY);
            }
        });
    }

    /**
     * 149 characters is the base length handed to truncateStrings; fewer entries get a multiple of
     * it.
     */
    public static String[] truncateStringsForDisplay(String[] input) {
        return truncateStrings(input, 149);
    }

    /**
     * The single ellipsis character, built from its HTML entity so no literal non-ASCII character
     * is needed in the source.
     */
    public static final String ellipsis =
        Html.fromHtml("&#8230;").toString();

    /**
     * The allowed length grows as entries get fewer: one entry ×4, two ×3, three ×2, four or more
     * unchanged. An entry is cut only when it is longer than that length plus a quarter, and the
     * cut keeps the unscaled len minus 3 characters plus an ellipsis. With len 149 and one entry,
     * strings over 745 characters become their first 146 characters and an ellipsis.
     */
    public static String[] truncateStrings(String[] input, int len) {
        final int count = input.length;
        final int cutoff = len - 3;  // - "..."
        String[] output = new String[count];
        if (count == 1) {
            len *= 4;
        } else if (count == 2) {
            len *=3;
        } else if (count == 3) {
            len *= 2;
        }

        for (int i = 0; i < count; i++) {
            // Null entries are copied as null, and short entries are copied unchanged.
            if (input[i] != null && input[i].length() > len + (len * 0.25)) {
                output[i] = input[i].substring(0, cutoff) + ellipsis;
            } else {
                output[i] = input[i];
            }
        }
        return output;
    }

    /**
     * Inflates the bottom toolbar without attaching it, hides each button whose flag is false, and
     * adds the toolbar to container only when add is true. Returns null when container is null or
     * inflation fails, otherwise the toolbar, attached or not.
     */
    public static LinearLayout createBottomToolbar(
            final Context context, final Handler handler,
            final LinearLayout container, boolean add,
            boolean hasApply, boolean hasMore,
            boolean hasOverflow, boolean hasMinus,
            boolean hasPlus, boolean hasNote) {
        if (container == null) {
            AppUtils.log(context, "e", "bottomToolbar: Container is null");
            return null;
        }
        final LinearLayout adLayout = (LinearLayout) AppUtils.inflateLayout(
            context, container, R.layout.bottom_toolbar);
        if (adLayout == null) {
            return null;
        }
        if (!hasApply) {
            AppUtils.findCheckButton(adLayout).setVisibility(View.GONE);
        }

        if (!hasMore) {
            AppUtils.findImageButton(adLayout).setVisibility(View.GONE);
        }

        if (!hasOverflow) {
            AppUtils.findMoreButton(adLayout).setVisibility(View.GONE);
        }

        if (!hasMinus) {
            AppUtils.findDecButton(adLayout).setVisibility(View.GONE);
        }

        if (!hasPlus) {
            AppUtils.findIncrementButton(adLayout).setVisibility(View.GONE);
        }

        if (!hasNote) {
            AppUtils.findButton(adLayout).setVisibility(View.GONE);
        }

        if (add) {
            container.addView(adLayout);
        }

        // The ad is filled 3500 ms later through postDelayedSafely, and only with a handler and
        // isAdsEnabled; initAd then checks isAdsEnabled again when it runs.
        if (handler != null && AppUtils.isAdsEnabled(context)) {
            AppUtils.postDelayedSafely(
                context, handler, new Runnable() {
                @Override
                public void run() {
                    AppUtils.initAd(context, container, adLayout);
                }
            },
                3500L
            );
        }
        return adLayout;
    }

    /**
     * Moves a drawable URI from one theme's file-name prefix to another. Without a usable icon or
     * old theme, the result is the drawable prefix plus newTheme_baseIcon. Otherwise the part up
     * to /drawable/ and the part after oldTheme_ are kept and newTheme_ is put between them, so
     * .../drawable/a_star with old theme a and new theme b becomes .../drawable/b_star.
     */
    public static String getIconPath(
            Context context, String icon, String newTheme,
            String oldTheme, String baseIcon) {
        logError("convertValueIconPerTheme start for " + icon);
        String converted = getDrawableUriPrefix(context) + newTheme + "_" + baseIcon;
        if (icon != null && !icon.equals("") && oldTheme != null && !oldTheme.equals("")) {
            // The greedy .* before oldTheme makes the match use the last occurrence of oldTheme_
            // in the icon path.
            String re = "^(.*/drawable/).*" + oldTheme + "_(.*)$";
            Pattern pattern = Pattern.compile(re);
            Matcher matcher = pattern.matcher(icon);
            if (matcher.find()) {
                String begin = matcher.group(1);
                String last = matcher.group(2);
                if (begin == null || begin.equals("") || last == null || last.equals("")) {
                    return converted;
                } else {
                    converted = begin + newTheme + "_" + last;
                }
            } else {
                // When the pattern does not match, the default built from baseIcon is returned and
                // the failure is logged.
                AppUtils.logMessage(context, "e", "Convert icon failed to match parts", null);
            }
            logError("Converted " + icon + " to " + converted);
        }
        return converted;
    }

    public static int getExpanderSubtextId() {
        return R.id.expander_subtext;
    }

    public static TextView findExpanderSubtextView(LinearLayout item) {
        return (TextView) item.findViewById(getExpanderSubtextId());
    }

    /**
     * Turns a stored sound value into a label for display. The default label is the settings one
     * only when the context's class is named like Settings, and the TTS label when spoken names
     * are on; blank values get that default.
     */
    public static String resolveSoundName(Context context, String uri) {
        logError("SND start");
        String defaultSound = context.getString(R.string.settings_default_sound);
        if (!context.getClass().getSimpleName().equals(Settings.class.getSimpleName())) {
            defaultSound = context.getString(R.string.task_default_sound);
        }
        if (Conf.isTtsModuleAvailable(context) &&
                Conf.getBoolean(context, PrefKey.TTS_NAMES.name())) {
            defaultSound = context.getString(R.string.tts_def_sound);
        }
        if (AppUtils.isBlank(uri)) {
            AppUtils.logWithTag("e", "sound empty, returning default");
            return defaultSound;
        }
        // Spoken-text values, with a language part (TTS::) or without (TTS:), are shown exactly as
        // stored.
        if (uri.startsWith("TTS::")) {
            return uri;
        } else if (uri.startsWith("TTS:")) {
            return uri;
        } else if (uri.startsWith("file:") ||
                AudioRecorder.isPathInStorage(context, uri) ||
                uri.startsWith(externalStoragePath)) {
            // Own recordings, recognised by a file: prefix, AudioRecorder's storage check or the
            // external storage path, are shown as their file name without a .3gp or .m4a
            // extension.
            String name = FileUtils.getFileName(uri);
            return FileUtils.removeExtension(name,
                ".3gp",
                ".m4a"
            );
        } else {
            Uri soundUri = Uri.parse(uri);
            // The app's default notification sound and the system default URIs all show the
            // default label instead of a ringtone title.
            if (soundUri.toString().equals(Settings.defaultNotificationSound.toString())) {
                AppUtils.logError("SND returning default name");
                return defaultSound;
            }
            if (soundUri != null) {
                if (isDefaultRingtone(uri)) {
                    return defaultSound;
                }
                // Any other URI is looked up as a ringtone and shown by its title; when no
                // ringtone is found a fixed text is shown.
                Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
                if(ringtone != null) {
                    uri = ringtone.getTitle(context);
                } else {
                    AppUtils.logWithTag("e", "ringtone is null");
                    uri = "Ringtone missing";
                }
            }
            // Encoded spaces left in the value are shown as plain spaces.
            uri = uri.replace("%20", " ");
            return uri;
        }
    }

    /**
     * True when the display height from getFirstCount is less than its width from getSecondCount,
     * that is when the display is wider than tall; formatDuration then joins its parts with a
     * space instead of a line feed.
     */
    public static boolean isLimitReached(Context context) {
        int secondCount = getSecondCount(context);
        return getFirstCount(context) < secondCount;
    }

    // Builds the "TTS:" sound value from the dialog's text, adding the language when supported
    public static String buildTtsSoundString(Context context, FlexibleDialog flexibleDialog) {
        if (flexibleDialog == null) {
            return null;
        }
        String text = flexibleDialog.getInputText(context.getString(R.string.tts_text));
        if (isBlank(text)) {
            return null;
        }
        // With language support the value has three parts, "TTS::" + language + "::" + text, which
        // getLocaleFromParts and getLastLabelPart later take apart; without it the value is "TTS:"
        // + text. Blank text or a null dialog gives null.
        boolean withLanguage = Main.ttsLanguagesSupported;
        if (!withLanguage) {
            return "TTS:" + text;
        }
        if (withLanguage) {
            return "TTS::" + getDialogLanguage(context, flexibleDialog) + "::" + text;
        }
        return null;
    }

    /**
     * Opens the system ringtone picker for the given type with request code 10001;
     * parseRingtoneResult reads the answer. The app's default sound is preselected unless
     * currentUri holds a non-empty value, which then replaces it. The context must be an Activity.
     */
    public static void pickRingtone(Context context, String currentUri, int ringtoneType) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.defaultNotificationSound);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.defaultNotificationSound);
        if (currentUri != null && !currentUri.equals("")) {
            Uri uri = Uri.parse(currentUri);
            if (uri != null && !uri.toString().equals("")) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            }
        }
        ((Activity) context).startActivityForResult(intent, 10001);
    }

    /**
     * Accepts a name of word characters, dots, dashes, underscores and plus signs, an @, and a
     * host that ends in a dot and word characters; a host without a dot fails. Blank input gives
     * false.
     */
    public static boolean isValidEmail(String email) {
        if (isBlank(email)) {
            return false;
        }
        Pattern p = Pattern.compile("^[\\w\\d\\_\\-\\.\\+]+@[\\w\\d\\.\\-]+?\\.\\w+$");
        Matcher m = p.matcher(email);
        if(m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Snapshot of the ringer mode followed by seven stream volumes in fixed order. speakText reads
     * index 0 for the ringer mode and index 3 for the music stream, and writes index 3 back after
     * speaking.
     */
    public static int[] getAudioVolumeState(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return new int[]{
            audio.getRingerMode(),
            audio.getStreamVolume(AudioManager.STREAM_ALARM),
            audio.getStreamVolume(AudioManager.STREAM_DTMF),
            audio.getStreamVolume(AudioManager.STREAM_MUSIC),
            audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
            audio.getStreamVolume(AudioManager.STREAM_RING),
            audio.getStreamVolume(AudioManager.STREAM_SYSTEM),
            audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        };
    }

    /**
     * The "language" value from Conf; a blank value means the device locale, see getLocale.
     */
    public static String getLanguageSetting(Context context) {
        String language = Conf.getString2(context, "language");
        return language;
    }

    /**
     * A delay of 0 makes restartActivityDelayed call recreate on HONEYCOMB and newer, or restart
     * the current intent without animation on older versions.
     */
    public static void recreateActivity(Activity activity) {
        AppUtils.restartActivityDelayed(activity, 0L);
    }

    /**
     * Shows the view through setViewVisibility, which picks between the two-handler route and a
     * helper thread.
     */
    public static void postViewToHandlers(
            final Context context, final Handler headerHandler,
            final Handler handler, final View v) {
        AppUtils.setViewVisibility(
                context, headerHandler, handler, v, View.VISIBLE);
    }

    public static String makeHtmlLink(String url) {
        if (isBlank(url)) {
            return url;
        }
        String uf = url;
        if (!uf.startsWith("http:") && !uf.startsWith("https:")) {
            uf = "http://" + uf;
        }
        return String.format("<a href='%s'>%s</a>", uf, url);
    }

    public static int getAddAgainId() {
        return R.id.btn_add_again;
    }

    public static ImageButton findAddAgainButton(LinearLayout item) {
        if (item == null) {
            return null;
        }
        return (ImageButton) item.findViewById(getAddAgainId());
    }

    /**
     * True only for non-blank text made of word characters, whitespace, dashes, underscores,
     * commas, dots and colons; sanitizeText replaces every other character with a space.
     */
    public static boolean isSafeText(String text) {
        if (isBlank(text)) {
            return false;
        }
        Pattern p = Pattern.compile("^[\\w\\s\\d\\-\\_\\,\\.\\:]+$");
        Matcher m = p.matcher(text);
        if (m.find()) {
            return true;
        }
        return false;
    }

    public static int getExpanderTextId() {
        return R.id.expander_text;
    }

    public static TextView findExpanderTextView(LinearLayout item) {
        if (item == null) {
            return null;
        }
        return (TextView) item.findViewById(getExpanderTextId());
    }

    /**
     * Reads the preference with Conf's value as its default, so a key never written returns Conf's
     * default. A null context or any failure gives null.
     */
    public static String getStringPref(Context context, String what) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return null;
        }
        try {
            SharedPreferences pref = AppUtils.getPrefs(context);
            return pref.getString(
                what, Conf.getString2(context, what));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts how many points at the end of the series share status, taking the last point as
     * matching without checking it. With colours good, bad, good, good and status "P", the walk
     * starts at the third point, counts it, then stops at the bad one: the result is 2. Null input
     * gives 0 and an empty series gives 1.
     */
    public static int countConsecutiveMatches(
            Context context, GraphData graphData, String status) {
        int counter = 0;
        if (graphData == null || status == null) {
            return 0;
        }
        int graphDataCount = graphData.count();
        counter = 1;
        for (int i = 0; i < graphDataCount - 1; i++) {
            if (getGoalStatusCode(
                    context, graphData.getColor(graphDataCount -2 - i)).equals(status)) {
                counter++;
            } else {
                break;
            }
        }
        return counter;
    }

    /**
     * A delay below 1 on HONEYCOMB and newer recreates the activity in place. Otherwise a positive
     * delay sleeps the calling thread and then starts a fresh instance of the same class, while a
     * zero delay on older versions restarts the current intent; both of these paths then finish
     * the current activity.
     */
    @SuppressLint("NewApi")
    public static void restartActivityDelayed(
            final Activity activity, long delay) {
        if (delay < 1L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();
        } else {
            if (delay > 0L) {
                SystemClock.sleep(delay);
                activity.startActivity(new Intent(activity, activity.getClass()));
            } else {
                Intent intent = activity.getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Zero animations are set around the start, so the restart shows no transition.
                activity.overridePendingTransition(0, 0);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
            activity.finish();
        }
    }

    public static int getBtnDecId() {
        return R.id.btn_dec;
    }

    public static ImageButton findDecButton(LinearLayout item) {
        if (item == null) {
            return null;
        }
        return (ImageButton) item.findViewById(getBtnDecId());
    }

    /**
     * The snackbar last shown; showSnackbar dismisses it before showing a new one, and the default
     * OK action of an indefinite snackbar closes it.
     */
    private static Snackbar snackbar = null;

    /**
     * Shows message under parent with the app's background and text styles. "short" and
     * "indefinite" select those lengths, anything else, null included, the long length. An
     * indefinite snackbar without a listener gets an OK action that dismisses it and clears
     * lastRestartNoticeTime, so showRestartNotice can show again at once. Returns the static
     * field, which after a failure may still hold an earlier snackbar.
     */
    public static Snackbar showSnackbar(
            Context context, View parent, String message,
            String duration, String actionText,
            View.OnClickListener actionListener) {
        if (AppUtils.isBlank(message)) {
            return null;
        }
        if (context == null || message == null) {
            return null;
        }

        try {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            int dur = Snackbar.LENGTH_LONG;
            if (duration != null && duration.equals("short")) {
                dur = Snackbar.LENGTH_SHORT;
            } else if (duration != null && duration.equals("indefinite")) {
                dur = Snackbar.LENGTH_INDEFINITE;
                if (actionListener == null) {
                    actionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            lastRestartNoticeTime = -1;
                        }
                    };
                }
                if (AppUtils.isBlank(actionText)) {
                    actionText = context.getString(R.string.say_ok);
                }
            }
            // An action is attached only when both its text and a listener exist, so short and
            // long snackbars without a listener have no button.
            snackbar = Snackbar.make(parent, message, dur);
            if (!AppUtils.isBlank(actionText) && actionListener != null) {
                snackbar.setAction(actionText, actionListener);
            }
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(R.drawable.snackbar_background);
            TextView textView = (TextView) snackbarView.findViewById(
                R.id.snackbar_text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAppearance(R.style.TextStyleSnackbar);
            } else {
                textView.setTextAppearance(context, R.style.TextStyleSnackbar);
            }
            textView.setMaxLines(3);
            TextView actionTextView = (TextView) snackbarView.findViewById(
                R.id.snackbar_action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                actionTextView.setTextAppearance(R.style.TextStyleSnackbarAction);
            } else {
                actionTextView.setTextAppearance(context, R.style.TextStyleSnackbarAction);
            }
            snackbar.show();
        } catch (Exception e) {
            AppUtils.logMessage(context, "e", "Error", e);
        }
        return snackbar;
    }

    /**
     * When showRestartNotice last showed its notice, in ms; -1 lets the next notice show right
     * away.
     */
    private static long lastRestartNoticeTime = -1L;

    /**
     * Shifts the value by 100 and negates it: 0 gives -100 and 5 gives -105, so any input of 0 or
     * more lands at -100 or below.
     */
    public static int toNegativeOffsetId(int value) {
        return (value + 100) * -1;
    }

    /**
     * Without a palette, the one for the current theme is used. The spinner lists the palette's
     * keys in its own order, drawn by ColorSpinnerAdapter.
     */
    public static Spinner createColorSpinner(
            final Context context, ThemeHelper colorPalette, Spinner spinner) {
        if (colorPalette == null) {
            colorPalette = ThemeHelper.getInstance(
                context, AppUtils.getThemeId(context));
        }
        List<String> colors = colorPalette.getOrderedKeys();
        ColorSpinnerAdapter adapter =
            new ColorSpinnerAdapter(
                context, R.layout.color_spinner_item,
                R.id.color_spinner_item_name, colors);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * Upper bound in minutes for a duration that adjustPlannedDuration stretches.
     */
    public static int minutesPerDay = 1440;

    /**
     * Keeps only the days whose tag duration meets the duration condition, then hands them to
     * buildGraphDataPoints, which counts consecutive entries and sums them over a sliding window.
     * ttContDurLMB 0 keeps durations of at least ttDurN, 1 of at most ttDurN, 2 between ttDurNF
     * and ttDurNT inclusive; any other value keeps nothing. The occurrence condition ttContLMB
     * with n, nF and nT then colours each window.
     */
    public static Map<String, GraphData>
        buildOccurrencesMap(
            Context context, GoalistDatabase dbHelper,
            IconSet iconSet, GoalSettings goalSettings, String tag,
            int cycles, int activeCycle, boolean adjustForStartDays,
            boolean adjustForDST) {
        int ttContLMB = goalSettings.getSetting("ttContLMB", 0);
        int ttOccN = goalSettings.getSetting("n", 1);
        int ttOccNF = goalSettings.getSetting("nF", 1);
        int ttOccNT = goalSettings.getSetting("nT", 1);
        int ttContDurLMB = goalSettings.getSetting("ttContDurLMB", 0);
        int ttDurN = goalSettings.getSetting("ttDurN", 1);
        int ttDurNF = goalSettings.getSetting("ttDurNF", 1);
        int ttDurNT = goalSettings.getSetting("ttDurNT", 1);
        GraphData tagDurations = dbHelper.getTagDurations(
            goalSettings.getCycles(), tag, null, false,
            adjustForStartDays, adjustForDST);
        GraphData minDurations = new GraphData();
        for (int i = 0; i < tagDurations.count(); i++) {
            String date = tagDurations.getX(i);
            int duration = tagDurations.getY(i);
            if ((ttContDurLMB == 0 && duration >= ttDurN) ||
                    (ttContDurLMB == 1 && duration <= ttDurN) ||
                    (ttContDurLMB == 2 && (duration >= ttDurNF && duration <= ttDurNT))) {
                minDurations.addPoint(date, duration);
            }
        }
        return buildGraphDataPoints(
            context, dbHelper, iconSet, goalSettings, tag,
            cycles, activeCycle, ttContLMB, ttOccN,
            ttOccNF, ttOccNT, "occurrencesSum",
            minDurations, adjustForStartDays, adjustForDST);
    }

    /**
     * Builds a locale from the language setting alone, so "de" gives a locale without a country; a
     * blank setting uses the device default.
     */
    public static Locale getLocale(Context context) {
        String language = getLanguageSetting(context);
        return !isBlank(language) ? new Locale(language) : Locale.getDefault();
    }

    /**
     * Writes one log row for the task with the given status and date parts; the caller decides how
     * day, month, year and time are encoded.
     */
    public static void insertTaskLogEntry(GoalistDatabase dbHelper, TaskObject taskObject,
            int status, int day, int month, int year, int time) {
        TaskLogEntry entry = new TaskLogEntry();
        entry.setTaskId(taskObject.getId());
        entry.setStatus(status);
        entry.setDay(day);
        entry.setMonth(month);
        entry.setYear(year);
        entry.setTime(time);
        dbHelper.insertTaskLog(entry);
    }

    /**
     * Uses the duration-sum condition ttDurSumLMB with ttDurN, ttDurNF and ttDurNT as target or
     * range. data is null, so buildGraphDataPoints fetches the tag durations itself and sums
     * consecutive entries by duration.
     */
    public static Map<String, GraphData>
        buildDurationMap(Context context,
            GoalistDatabase dbHelper, IconSet iconSet,
            GoalSettings goalSettings, String tag,
            int cycles, int activeCycle,
            boolean adjustForStartDays,
            boolean adjustForDST) {
        int ttContLMB = goalSettings.getSetting("ttDurSumLMB", 0);
        int ttOccN =
            goalSettings.getSetting("ttDurN", 1);
        int ttOccNF =
            goalSettings.getSetting("ttDurNF", 1);
        int ttOccNT =
            goalSettings.getSetting("ttDurNT", 1);
        return buildGraphDataPoints(context, dbHelper, iconSet, goalSettings, tag,
                cycles, activeCycle, ttContLMB, ttOccN, ttOccNF, ttOccNT,
                "durationSum", null,
                adjustForStartDays, adjustForDST);
    }

    /**
     * Shared generator for randomInRange and randomNotInList; the other random helpers here create
     * their own Random.
     */
    public static Random random = new Random();

    /**
     * Runs speakText on a new thread, so its wait for speech to end stays off the caller's thread.
     * Arguments go to speakText by position: slot becomes maxWords, sequenceIndex the delimiter,
     * cycle the stream type, currentCycle the volume setting, type the closing text and tag the
     * language code.
     */
    public static void startBackgroundTask(
            final Context context, final boolean createSpeech,
            final String text, final int slot, final int sequenceIndex,
            final int cycle, final int currentCycle, final String type,
            final String tag, final boolean adjustForStartDays) {
        Runnable taskRunnable = new Runnable() {
            @Override
            public void run() {
                speakText(context, createSpeech, text, slot, sequenceIndex,
                    cycle, currentCycle, type, tag,
                    adjustForStartDays
                );
            }
        };
        new Thread(taskRunnable).start();
    }

    /**
     * Quote array loaded once by pickDayQuote and kept for the process.
     */
    private static String[] cachedStringArray;
	/**
	 * defaultOne is the lowest and fallback time format; defaultMinusOne holds the loaded time
	 * format and stays -1 until loadTimeFormat sets it, see getNagCount.
	 */
	public static int defaultOne = 1;
	public static int defaultMinusOne = -1;

    /**
     * Reads unlockedThemes once, with false as default, and caches the answer in
     * themesUnlockedState, so a later change to the preference is not seen in this process.
     */
    public static boolean isThemesUnlocked(Context context) {
        if (themesUnlockedState == -10) {
            Conf.setDefaultBoolean("unlockedThemes", false);
            themesUnlockedState = AppUtils.getBooleanPref(
                context, "unlockedThemes") ? 10 : 20; 
        }
        return (themesUnlockedState == 10);
    }

    /**
     * Starts a StatsTableLoader on a new thread with all the arguments and returns the given table
     * straight away, before the loader has run.
     */
    public static TableLayout
        createTableLayoutAsync(
            Context context, GoalistDatabase dbHelper,
            ViewGroup parent, StatsCollector statsCollector,
            TableLayout tableLayout, String duration,
            String durationAverage, String averageLmbCount,
            String[] labels, int lmb, boolean hasDate,
            boolean hasTag, FlexibleDialog flexibleDialog,
            int maxRetVal, boolean adjustForStartDays) {
        StatsTableLoader statsTableLoader =
            new StatsTableLoader(
                flexibleDialog, context, statsCollector, dbHelper,
                duration, durationAverage, averageLmbCount,
                lmb, hasDate, hasTag, labels,
                tableLayout, parent, maxRetVal, adjustForStartDays);
        Thread backgroundThread = new Thread(statsTableLoader);
        backgroundThread.start();
        return tableLayout;
    }

    public static ImageView findExpanderUpDownIcon(LinearLayout item) {
        return (ImageView) item.findViewById(R.id.expander_up_down_icon);
    }

    /**
     * Routes through logMessage with no throwable, so an error level with a non-null context also
     * opens a dialog.
     */
    public static void log(Context context, String priority, String msg) {
        AppUtils.logMessage(context, priority, msg, null);
    }

    /**
     * Looks up the task now at listPosition in the day list and has the database replace it with
     * newTask at that same position.
     */
    public static void
        replaceTaskInDayList(
            GoalistDatabase dbHelper, Task newTask,
            int dayListId, int listPosition,
            boolean updateTitle) {
        logError("replaceTaskOnDayList running replaceTask");
        dbHelper.replaceTask(dayListId, dbHelper.getDayTaskByPosition(dayListId, listPosition), newTask,
            listPosition, updateTitle);
    }

    /**
     * Holds the date format string set by loadDateFormat; getCachedLabel loads it when it is still
     * null.
     */
    public static String currentSort = null;

    /**
     * Builds a dialog that splits sourceTask to make room for c: a duration seekbar, a spinner
     * choosing where the new part goes, and checkboxes for splitting at the current time and
     * cloning the parallel task. Earlier choices preset the controls and new ones are stored in
     * Conf. The split itself runs when the negative button is pressed. The context must be a
     * FragmentActivity.
     */
    public static void showSplitTaskDialog(final Context context, final GoalistDatabase db, final ChecklistTask sourceTask,
                                           final Task c, final boolean finishWhenDone, final boolean startMainWhenDone) {
        // Tasks shorter than twice the minimum are refused here, since both parts must reach the
        // minimum. Longer tasks go on to the seekbar, whose range is built from the same minimum.
        if (sourceTask.getDuration() < 2 * getTaskMinDuration(context)) {
            DialogFactory.showOkTitleMessage(context, -1, R.string.split_task_too_short);
            return;
        }
        // Quoted short title of the source, cut near 21 characters at a word boundary, used in the
        // spinner options and the clone checkbox.
        final String pTitle = "\"" + truncateText(sourceTask.getTitle(), 21, true, true, true) + "\"";
        final FlexibleDialog splitTaskDialog = new FlexibleDialog(context);
        splitTaskDialog.putArgument("title", context.getString(R.string.ctx_split));
        splitTaskDialog.putArgument("message", String.format(context.getString(R.string.split_choose_time), truncateText(c.getTitle(), 35, true, true, true)));
        splitTaskDialog.addElement("seekbarDuration", "duration");
        splitTaskDialog.setMin(getTaskMinDuration(context));
        // The seekbar runs from the minimum to the task's duration minus the minimum, so both
        // parts keep at least one minimum.
        splitTaskDialog.setMax(sourceTask.getDuration() - getTaskMinDuration(context));
        int defaultPosition = c.getDefaultDuration();
        // If c's default leaves less than a minimum for the rest, the seekbar starts at half the
        // task rounded down to whole minimums: for 45 minutes and a 15-minute minimum, 22 becomes
        // 15.
        if ((sourceTask.getDuration() - defaultPosition) < getTaskMinDuration(context)) {
            defaultPosition = (sourceTask.getDuration() / 2) / getTaskMinDuration(context) * getTaskMinDuration(context);
        }
        splitTaskDialog.setInitialIntValue(defaultPosition);

        splitTaskDialog.addElement("SPACER_MINI", "spacerWhere");
        splitTaskDialog.putInt("height", 24);
        splitTaskDialog.addElement("text", "whereIntro");
        splitTaskDialog.setTextValue(context.getString(R.string.ctx_split_place) + ":");

        splitTaskDialog.addElement("SPACER_MINI", "spacerWhere");
        splitTaskDialog.putInt("height", 8);
        // Index of the option chosen last time; only values above 0 are restored, so index 0
        // leaves the spinner's own start.
        final int splitPositionLast = Conf.getInt2(context, PrefKey.SPLIT_POSITION_LAST.name());
        splitTaskDialog.addElement("multiLineSpinner", "where");

        String[] splitOpts = AppUtils.getStringArray2(context, R.array.split_opts);
        if (splitOpts != null) {
            // Each option text is followed by the quoted title of the source task.
            for (int i = 0; i < splitOpts.length; i++)
                splitOpts[i] += (" " + pTitle);
        }
        splitTaskDialog.setList(splitOpts);
        splitTaskDialog.putBoolean("forceVerticalSpinner", true);
        splitTaskDialog.putBoolean("lowercase", true);
        if (splitPositionLast > 0)
            splitTaskDialog.setInitialIntValue(splitPositionLast);

        final long now = System.currentTimeMillis();
        boolean nowAvailable_ = false;
        // Splitting at now is offered only for a task of type 1 with both times set whose span
        // contains the current moment.
        if (sourceTask.getType() == 1 && sourceTask.getStartTime() > 0 && sourceTask.getEndTime() > 0) {
            if (sourceTask.getStartTime() < now && sourceTask.getEndTime() > now)
                nowAvailable_ = true;
        }
        final boolean nowAvailable = nowAvailable_;

        // Shows the now and clone checkboxes only while option index 1 is selected and the
        // matching feature applies to this task.
        splitTaskDialog.setSelectionRunnable(new Runnable() {
            @Override
            public void run() {
                int selectedIndex = splitTaskDialog.getSelectedIndex("where");
                if (selectedIndex == 1 && nowAvailable)
                    splitTaskDialog.showElement("nowCheckbox");
                else
                    splitTaskDialog.hideElement("nowCheckbox");

                if (selectedIndex == 1 && sourceTask.getParallelId() > 0)
                    splitTaskDialog.showElement("clonePtCheckbox");
                else
                    splitTaskDialog.hideElement("clonePtCheckbox");
            }
        });

        // The now group holds two checkboxes, ids 1 and 2, preset from the last choices; the
        // listener turns id 1 into the move-to-now choice and id 2 into splitNow.
        if (nowAvailable) {
            splitTaskDialog.setShowTotals(false);
            splitTaskDialog.putArgument("__FD_show_check_all", "__FD_false");
            splitTaskDialog.addElement("group", "nowCheckbox");
            splitTaskDialog.addElement("multichoiceDialog", "now");
            splitTaskDialog.setGroup("nowCheckbox");
            splitTaskDialog.addCheckbox("now", context.getString(R.string.ctx_split_now), 1,
                    Conf.getBoolean(context, PrefKey.SPLIT_NOW_LAST.name()));
            splitTaskDialog.addCheckbox("now", context.getString(R.string.ctx_split_now_md), 2,
                    Conf.getBoolean(context, PrefKey.SPLIT_NOW_LAST_MD.name()));
        }

        // The clone checkbox appears only when the source belongs to a parallel group, preset from
        // the last choice.
        if (sourceTask.getParallelId() > 0) {
            splitTaskDialog.setShowTotals(false);
            splitTaskDialog.putArgument("__FD_show_check_all", "__FD_false");
            splitTaskDialog.addElement("group", "clonePtCheckbox");
            splitTaskDialog.addElement("multichoiceDialog", "clonePt");
            splitTaskDialog.setGroup("clonePtCheckbox");
            splitTaskDialog.addCheckbox("clonePt", context.getString(R.string.split_clone_pt, pTitle),
                    1, Conf.getBoolean(context, PrefKey.SPLIT_CLONE_PT_LAST.name()));
        }
        // The split runs from the negative listener, which dismisses the dialog first and then
        // reads its values.
        splitTaskDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitTaskDialog.dismiss();
                int duration = splitTaskDialog.getDurationMinutes("duration");

                int where = splitTaskDialog.getSelectedIndex("where");
                Conf.putInt(context, PrefKey.SPLIT_POSITION_LAST.name(), where);
                int nowMinutesPartOne = -1;
                int actualDuration = duration;
                boolean splitNow = false;

                if (where == 1 && nowAvailable) {
                    HashMap<Integer, Boolean> multichoiceStates = splitTaskDialog.getMultichoiceStates("now");
                    // When the dialog returns no states, the stored choice is used for splitNow
                    // and the first part is not tied to now.
                    splitNow = Conf.getBoolean(context, PrefKey.SPLIT_NOW_LAST_MD.name());
                    if (multichoiceStates != null && multichoiceStates.size() > 0) {
                        boolean shouldSplitNow = multichoiceStates.get(1);
                        splitNow = multichoiceStates.get(2);
                        Conf.putBoolean(context, PrefKey.SPLIT_NOW_LAST.name(), shouldSplitNow);
                        Conf.putBoolean(context, PrefKey.SPLIT_NOW_LAST_MD.name(), splitNow);
                        if (shouldSplitNow) {
                            // evenize nowMinutesPartOne
                            long minuteMillis = 60 * 1000;
                            int splitTaskMinimumSize = getTaskMinDuration(context);
                            long splitTaskMinimumSizeMillis = getTaskDurationMillis(context);
                            long clickTime = System.currentTimeMillis();
                            // Now may be used only when it lies at least one minimum after the
                            // start and one before the end. The first part is then whole minimums
                            // long, rounded to the nearer unit: for a 9:00–10:00 task, a 15-minute
                            // minimum and a click at 9:37, 30 minutes (9:30, 7 minutes off) beats
                            // 45 (9:45, 8 minutes off). The new part is capped at what remains
                            // after the first part, here 30.
                            if (clickTime >= (sourceTask.getStartTime() + splitTaskMinimumSizeMillis) &&
                                clickTime <= (sourceTask.getEndTime() - splitTaskMinimumSizeMillis)) {
                                nowMinutesPartOne = splitTaskMinimumSize;
                                int evenMinutes = (int) ((clickTime - sourceTask.getStartTime()) / minuteMillis);
                                evenMinutes = Integer.valueOf(evenMinutes / splitTaskMinimumSize) * splitTaskMinimumSize;
                                if (evenMinutes >= splitTaskMinimumSize) {
                                    long candidate1 = sourceTask.getStartTime() + (evenMinutes * minuteMillis);
                                    long candidate1Delta = Math.abs(clickTime - candidate1);
                                    int nowMinutesPartOne2 = evenMinutes + splitTaskMinimumSize;
                                    long candidate2 = sourceTask.getStartTime() + (nowMinutesPartOne2 * minuteMillis);
                                    long candidate2Delta = Math.abs(clickTime - candidate2);
                                    nowMinutesPartOne = evenMinutes;
                                    if (nowMinutesPartOne2 < sourceTask.getDuration() && candidate2Delta < candidate1Delta)
                                        nowMinutesPartOne = nowMinutesPartOne2;
                                }
                                actualDuration = sourceTask.getDuration() - nowMinutesPartOne;
                                if (duration <= actualDuration) {
                                    actualDuration = duration;
                                }
                            } else {
                                // Outside that window the split is not tied to now and the seekbar
                                // duration is used unchanged.
                                nowMinutesPartOne = -1;
                            }
                        }
                    }
                }

                boolean clonePt = false;
                // The clone choice counts only when the new part goes to index 1 and the source
                // has a parallel group; otherwise clonePt stays false.
                if (where == 1 && sourceTask.getParallelId() > 0) {
                    HashMap<Integer, Boolean> multichoiceStates = splitTaskDialog.getMultichoiceStates("clonePt");
                    clonePt = Conf.getBoolean(context, PrefKey.SPLIT_CLONE_PT_LAST.name());
                    if (multichoiceStates != null && multichoiceStates.size() > 0) {
                        clonePt = multichoiceStates.get(1);
                        Conf.putBoolean(context, PrefKey.SPLIT_CLONE_PT_LAST.name(), clonePt);
                    }
                }

                // One database call does the whole split with the duration, the position index,
                // the first-part minutes (-1 when not at now) and both flags.
                db.splitDayTask(sourceTask, c, actualDuration, where, nowMinutesPartOne, splitNow, clonePt);

                if (splitNow) {
                    Main.isBusy = true;
                }
                // The selection Main restores is the source's list position, or the one before it
                // when the new part goes to index 0.
                int listPosition = Main.lastSelectedIdxD = sourceTask.getListPosition();
                if (where == 0) {
                    Main.lastSelectedIdxD = listPosition - 1;
                }

                // Afterwards Main is opened with AFTER_SPLIT, or the dialog's callback receives
                // AFTER_SPLIT when one is set; finishWhenDone needs the context to be an Activity.
                if (startMainWhenDone)
                    openMainWithAction(context, null, "AFTER_SPLIT", null, null);
                else {
                    FlexibleDialog.Callback callback = splitTaskDialog.getCallback();
                    if (callback != null)
                        callback.onResult("AFTER_SPLIT", null, null);
                }
                if (finishWhenDone)
                    ((Activity) context).finish();
            }
        });
        splitTaskDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "splitTask");
    }

    /**
     * Registers the resource default with Conf before reading, so an unset dateFormat gives that
     * default; the result is also kept in currentSort for getCachedLabel.
     */
    public static String loadDateFormat(Context c) {
        Conf.setDefaultString("dateFormat",
                c.getString(R.string.sett_date_format_default_value));
        currentSort = AppUtils.getStringPref(c, "dateFormat");
        return currentSort;
    }

    /**
     * Display height in pixels. 400 when the context is null, or, through the catch, when it is
     * not an Activity; both branches read the same height, the older one with the pre-JELLY_BEAN
     * getter.
     */
    @SuppressLint("NewApi")
    public static int getFirstCount(Context c) {
        if (c == null)
            return 400;

        int height = 400;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                android.view.WindowManager w = ((Activity) c).getWindowManager();
                android.view.Display d = w.getDefaultDisplay();
                height = d.getHeight();
            } else {
                android.view.WindowManager w = ((Activity) c).getWindowManager();
                android.view.Display d = w.getDefaultDisplay();
                android.graphics.Point size = new android.graphics.Point();
                d.getSize(size);
                height = size.y;
            }
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
        return height;
    }

    public static ImageButton findDeleteButton(LinearLayout c) {
        if (c == null)
            return null;
        return (ImageButton) c.findViewById(AppUtils.getDeleteButtonId());
    }

    /**
     * Inflates the stats table and hands it to createTableLayoutAsync, passing arguments by
     * position: sortBy, filterBy and filterKey fill the three duration texts, nlist the lmb value,
     * maxColumns and summarize the date and tag flags, and a loading dialog inside the table is
     * added only when showListThreshold is above 0. The table returns before loading ends.
     */
    public static TableLayout createStatsTable(final Context context,
                                               final GoalistDatabase db,
                                               final ViewGroup container,
                                               final String sortBy,
                                               final String filterBy,
                                               final String filterKey,
                                               final int nlist,
                                               final boolean maxColumns,
                                               final boolean summarize,
                                               final int showListThreshold) {
        TableLayout t = (TableLayout) inflateLayout(context, container, R.layout.stats_table);

        createTableLayoutAsync(
                context,
                db,
                container,
                null,
                t,
                sortBy,
                filterBy,
                filterKey,
                null,
                nlist,
                maxColumns,
                summarize,
                showListThreshold > 0 ? DialogFactory.createLoadingDialogInGroup(context, t, true) : null,
                showListThreshold,
                true);
        return t;
    }

    /**
     * Text up to the first line feed; blank input, null included, is returned unchanged.
     */
    public static String firstLine(String data) {
        if (isBlank(data)) {
            return data;
        }
        return data.split("\\n")[0];
    }

    /**
     * Uses the ttOcc settings as the condition and the graph type as the tag for
     * buildGraphDataPoints, passing MAXRESULTS as the point count and showRows as the window
     * length by position. Returns null, not an empty map, when the database is missing or closed.
     */
    public static Map<String, GraphData> getOccurrencesMap(
            final android.content.Context context,
            final GoalistDatabase db,
            final IconSet iconSet,
            final GoalSettings state,
            final String graphType,
            final int MAXRESULTS,
            final int showRows,
            final boolean easySort,
            final boolean parseTitles) {
        int lookBackMonths = state.getSetting("ttOccLMB",
                0);
        int optThreshold = state.getSetting("ttOccN", 1);
        int optNMonths = state.getSetting("ttOccNF", 1);
        int optNDays = state.getSetting("ttOccNT", 1);

        if (db == null || !db.isDatabaseOpen()) {
            return null;
        }

        Map<String, GraphData> sortResultsMap = null;
        sortResultsMap = buildGraphDataPoints(context, db, iconSet, state, graphType, MAXRESULTS, showRows, lookBackMonths, optThreshold, optNMonths, optNDays, "occurrencesSum", null, easySort, parseTitles);

        return sortResultsMap;
    }

    /**
     * Logs only while Main.debugDump or Main.isDirty is set; otherwise every call, dialogs
     * included, does nothing. The tag is GLST_ plus the context's class name, or GLST_CMN without
     * a context, and the message is prefixed with the call path from getCallerTrace. The level is
     * matched on its last letter, so "cd" logs as debug, and null is debug too.
     */
    @SuppressLint("DefaultLocale")
    public static void logMessage(Context context,
                                  String level,
                                  String message,
                                  Throwable exception) {
        if (!Main.debugDump && !Main.isDirty) {
            return;
        }
        String fullMessage = AppUtils.getCallerTrace() + ": " + message;
        String cname = "GLST_CMN";
        if (context != null) {
            cname = "GLST_" + context.getClass().getSimpleName();
        }

        if (level == null || level.endsWith("d")) {
            Log.d(cname, fullMessage);
        } else if (level.endsWith("e")) {
            // Errors add the throwable's message and one line per stack frame as method (file
            // line), skipping frames without a file name and any frame equal to the one before it.
            StringBuilder e = new StringBuilder(fullMessage);
            if (exception != null) {
                e.append(" (Throwable NOT null)");
                e.append("\n\n" + exception.getLocalizedMessage() + "\n\n");
                StackTraceElement[] frames = exception.getStackTrace();
                String prevFrame = "";
                for (StackTraceElement element : frames) {
                    if (element == null || element.getFileName() == null) {
                        continue;
                    }
                    String[] elements = element.getFileName().split("\\.");
                    String currentFrame = String.format("%s (%s %d)\n", element.getMethodName(), elements[0], element.getLineNumber());
                    if (!currentFrame.equals(prevFrame)) {
                        e.append(currentFrame);
                    }
                    prevFrame = currentFrame;
                }
            }
            Log.e(cname, e.toString());
            // With a context the whole error text is also shown in an OK dialog, so error logs
            // from a screen appear to the user while the debug flags are on.
            if (context != null) {
                DialogFactory.showOkMessageText(context, e.toString());
            }
        } else if (level.endsWith("i")) {
            Log.i(cname, fullMessage);
        } else if (level.endsWith("w")) {
            Log.w(cname, fullMessage);
        } else {
            Log.d(cname, fullMessage);
        }
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    /**
     * With both a context and a handler the insertion is posted to the handler; otherwise it runs
     * on the calling thread. Either way insertViewAt replaces the child at n or appends.
     */
    public static void addViewWhenReady(final Context context,
                                        final Handler handler,
                                        final LinearLayout container,
                                        final View view, final int n) {
        if (context != null && handler != null) {
            postRunnable(context, handler, new Runnable() {
                public void run() {
                    insertViewAt(container, view, n);
                }
            }, true, true);
            return;
        }
        insertViewAt(container, view, n);
    }

    /**
     * Copies the current screen's navigation extras first, so the given destination and
     * destinationId replace the copied ones. The context must be an Activity.
     */
    public static void startAboutActivity(Context contextType,
                                          byte b,
                                          int destinationId) {
        Intent i = new Intent(contextType, About.class);
        Bundle extras = ((Activity)contextType).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(i, extras);
        }
        i.putExtra("destination", b);
        i.putExtra("destinationId", destinationId);
        i.addFlags(131072);
        contextType.startActivity(i);
    }

    /**
     * Adds i to the whole number in the field and moves the cursor to the end: "5" with -1 becomes
     * "4", and an empty field with 3 becomes "3". Text that is not a whole number is logged and
     * left as it is; an i of 0 does nothing.
     */
    public static void addToNumberField(EditText text, int i) {
        if (text == null || i == 0)
            return;

        String val = text.getText().toString();
        if (isBlank(val)) {
            text.setText("" + i);
            text.setSelection(text.getText().length()); // Set cursor to end of text
            return;
        }


        try {
            int nVal = Integer.valueOf(val) + i;
            text.setText("" + nVal);
            text.setSelection(text.getText().length());
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
    }

    /**
     * Display width in pixels; 350 when the context is null, the display is missing or the context
     * is not an Activity.
     */
    @SuppressLint("NewApi")
    public static int getSecondCount(Context c) {
        if (c == null)
            return 350;
        int w = 350;
        try {
            Display d = ((Activity) c).getWindowManager().getDefaultDisplay();
            if (d == null) {
                return w;
            }

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                w = d.getWidth();
            } else {
                android.graphics.Point size = new android.graphics.Point();
                d.getSize(size);
                w = size.x;
            }
        } catch (Exception e) {
            AppUtils.logThrowable(e);
        }
        return w;
    }

    public static int getDeleteButtonId() {
        return R.id.btn_del;
    }

    /**
     * Same as createTagItem with no icon resource, so the layout's own icon stays.
     */
    public static Map<String, View> createTagItemViews(final Context c,
                                                       final IconSet iconSet,
                                                       final ThemeHelper colorSet,
                                                       final ViewGroup container,
                                                       final String title) {
        return createTagItem(c, iconSet, colorSet, container, title, 0);
    }

    /**
     * parts holds a type and an id, such as {"project", "12"}; the matching name is returned. An
     * unknown type, an id that is not a number or a missing row gives an empty string.
     */
    public static String getFullName(GoalistDatabase db, String[] parts) {
        String result = "";
        try {
            String rtype = parts[0];
            int id = Integer.valueOf(parts[1]);
            if (rtype.equals("task")) {
                result = "" + db.getTaskById(id).getTitle();
            } else if (rtype.equals("project")) {
                result = "" + db.getProjectById(id).getName();
            } else if (rtype.equals("goal")) {
                result = "" + db.getGoalById(id).getName();
            } else if (rtype.equals("value")) {
                result = "" + db.getValueById(id).getLabel();
            }
        } catch (Exception e) {
            AppUtils.logError("e", "getFullName:", e);
        }
        return result;
    }

    /**
     * Takes the middle part of a three-part label such as TTS::en_US::text; labels with fewer
     * parts use getLocale2.
     */
    public static String getLocaleFromParts(final Context c, final String description) {
        String locale = null;
        String[] parts = splitLabelParts(description);
        if (parts.length > 2)
            locale = parts[1];
        else {
            locale = getLocale2(c);
        }
        return locale;
    }

    /**
     * Passes a null level, which logMessage writes at debug level, with no context and so no
     * dialog.
     */
    public static void logError(String message) {
        logWithTag(null, message);
    }

    public static void addViewAt(LinearLayout viewGroup,
                                 View view,
                                 int i) {
        insertViewAt(viewGroup, view, i);
    }

    /**
     * Copies the navigation extras, sets destination and destinationId, and adds the caller under
     * ActionType.CALLER only when one is given.
     */
    public static void startBackupActivity(Context ctx,
                                           byte destination,
                                           int destinationId,
                                           String caller) {
        Intent i = new Intent(ctx, Backup.class);
        Bundle extras = ((Activity)ctx).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(i, extras);
        }
        i.putExtra("destination", destination);
        i.putExtra("destinationId", destinationId);
        if (caller != null) {
            i.putExtra(ActionType.CALLER.name(), caller);
        }
        i.addFlags(131072);

        ctx.startActivity(i);
    }

    /**
     * Runs on the UI thread: visible sets the status icon for scope and shows container, otherwise
     * sets the permission icon and hides it. Scopes 100, 101 and 102 each select one pair of
     * IconSet icons; any other scope leaves the icon unchanged. A null container only skips the
     * visibility change.
     */
    public static void setTaskVisibility(final Context c,
                                         final IconSet iconSet,
                                         final int scope,
                                         final boolean visible,
                                         final View container,
                                         final ImageView icon) {
        ((Activity) c).runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    setStatusIcon(iconSet, scope, icon);
                    if (container == null) {
                        return;
                    }
                    container.setVisibility(View.VISIBLE);
                    return;
                }
                setPermissionIcon(iconSet, scope, icon);
                if (container == null) {
                    return;
                }
                container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts view at targetIndex by removing the child already there, so the child count stays the
     * same; an index at or past the end appends instead. Null arguments or a negative index do
     * nothing.
     */
    private static void insertViewAt(LinearLayout layout,
                                     View view,
                                     int targetIndex) {
        if (layout == null || view == null || targetIndex < 0) {
            return;
        }
        int count = layout.getChildCount();
        if (count > targetIndex) {
            layout.removeViewAt(targetIndex);
            layout.addView(view, targetIndex);
        } else {
            layout.addView(view);
        }
    }

    public static ImageButton findCheckButton(LinearLayout row) {
        if (row == null) {
            return null;
        }
        return (ImageButton) row.findViewById(AppUtils.getDownButtonId());
    }

    /**
     * Inflates a tag item with its title and an optional icon, and returns its views under the
     * keys container, name and icon; null when inflation fails.
     */
    public static Map<String, View> createTagItem(final Context c,
                                                  final IconSet iconSet,
                                                  final ThemeHelper colorSet,
                                                  final ViewGroup container,
                                                  final String title,
                                                  final int imageResource) {
        LinearLayout itemView = (LinearLayout) AppUtils.inflateLayout(c, container, R.layout.tag_item);
        if (itemView == null) {
            return null;
        }
        LinearLayout colorLayout = (LinearLayout) itemView.findViewById(R.id.tag_color);
        TextView titleLabel = (TextView) itemView.findViewById(R.id.tag_name);
        ImageView tagImage = (ImageView) itemView.findViewById(R.id.tag_icon);
        titleLabel.setText(title);
        if (imageResource > 0) {
            tagImage.setImageResource(imageResource);
        }

        Map<String, View> items = new HashMap<String, View>();
        items.put("container", itemView);
        items.put("name", titleLabel);
        items.put("icon", tagImage);

        return items;
    }

    /**
     * External storage root joined with getBackupDirPath, which is /<app name>/<backup dir>/.
     */
    public static String getBackupFilePath(Context context) {
        File filePath = Environment
                .getExternalStorageDirectory();
        File backupFile = new File(filePath, AppUtils
                .getBackupDirPath(context));
        return backupFile.getAbsolutePath();
    }

    /**
     * The language of the shared text-to-speech engine as a locale string such as en_US, or the
     * device locale when there is no engine or reading it fails.
     */
    public static String getLocale2(Context c) {
        TextToSpeech textToSpeech = Ops.getSpeech(c);
        String locale = Locale.getDefault().toString();
        try {
            if (textToSpeech != null) {
                if (textToSpeech.getLanguage() == null) {
                    Ops.ensureSpeech(c);
                    locale = Locale.getDefault().toString();
                    AppUtils.log(c, "e", "locale from tts was null, probably not bound to engine");
                }
                locale = textToSpeech.getLanguage().toString();
            }
        } catch (Exception e) {
            locale = Locale.getDefault().toString();
            AppUtils.logThrowable(e);
        }
        return locale;
    }

    /**
     * No context is passed, so messages logged this way never open a dialog.
     */
    public static void logWithTag(String tag, String message) {
        logError(tag, message, null);
    }

    /**
     * Focus is requested at once and the keyboard is asked for 100 ms later, from the view's own
     * message queue.
     */
    public static void showKeyboard(final Context context, final TextView v) {
        v.requestFocus();
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
            }
        }, 100);
    }

    /**
     * addFlag decides whether the launch flag is added; the other screen launchers here add theirs
     * without a choice.
     */
    public static void startCategoriesActivity(Context c,
                                               byte destination,
                                               int destinationId,
                                               boolean addFlag) {
        Intent i = new Intent(c, Categories.class);
        Bundle extras = ((Activity)c).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(i, extras);
        }
        i.putExtra("destination", destination);
        i.putExtra("destinationId", destinationId);
        if (addFlag) {
            i.addFlags(131072);
        }
        c.startActivity(i);
    }

    /**
     * Finds the expander's container and arrow icon inside container and applies setTaskVisibility
     * to them.
     */
    public static void setTaskVisibilityInLayout(final Context c,
                                                 final IconSet iconSet,
                                                 final LinearLayout container,
                                                 final boolean visible,
                                                 final int scope) {
        setTaskVisibility(c, iconSet, scope, visible, findExpanderContainer(container), findExpanderUpDownIcon(container));
    }

    /**
     * Time of the last usage summary; 0 or below makes sendAnalyticsSummary read it from
     * preferences first.
     */
    public static long lastAnalyticsSummarySent = -1L;
	/**
	 * Cached search type; 0 or below makes getSearchType call loadSearchType.
	 */
	public static int searchType = -1;

	/**
	 * Speaks a message through text to speech.
	 * 
	 * @param adjustVolume
	 *            whether the music stream volume may be raised while speaking
	 * @param msg
	 *            text to be spoken
	 * @param maxWords
	 *            maximum number of words to be spoken, -1 for the configured
	 *            value
	 * @param delimiter
	 *            type of delimiter character [0, 1, 2, 3, 4], -1 for the
	 *            configured value
	 * @param streamType
	 *            200 to use the music stream
	 * @param closing
	 *            some words to be appended to the end of message
	 * @param langCode
	 *            language code to be used; if blank the current one is kept
	 */
	public static void speakText(Context ctx, boolean adjustVolume, String msg,
			int maxWords, int delimiter, int streamType, int volSetting,
			String closing, String langCode, boolean inThread) {
		// Nothing happens without the TTS module.
		if (!Conf.isTtsModuleAvailable(ctx))
			return;

		// Lowercasing happens first, so ((TIME)) is replaced just like ((time)) later on. msg must
		// not be null.
		msg = msg.trim().toLowerCase();

		if (isBlank(msg))
			return;

		// -1 reads the configured limit or delimiter; a limit of 0 means no word limit, since only
		// values above 0 are applied, and delimiter 0 keeps the whole text.
		if (maxWords == -1)
			maxWords = Conf.getInt(ctx,
					PrefKey.TTS_NAMES_MAX_WORDS.name());

		if (delimiter == -1)
			delimiter = Conf.getInt(ctx,
					PrefKey.TTS_NAMES_DELIMITER.name());

		// fullMsg keeps the whole message for the fallback below. The delimiter keeps the text
		// before the first comma (3), dot (2), dash (4) or line feed (1); other values keep
		// everything.
		String fullMsg = msg;

		// limit text
		if (delimiter == 3)
			msg = msg.split(",")[0];
		else if (delimiter == 2)
			msg = msg.split("\\.")[0];
		else if (delimiter == 4)
			msg = msg.split("-")[0];
		else if (delimiter == 1)
			msg = msg.split("\n")[0];

		// Words are split on single spaces; blank pieces and single non-alphanumeric characters
		// are skipped and not counted. With maxWords 2, "go - for a run" becomes "go for". The
		// limit applies only when there are more words than maxWords.
		if (!isBlank(msg) && maxWords > 0) {
			String[] words = msg.split(" ");

			if (words.length > maxWords) {
				msg = "";
				int accepted = 0;
				String word = "";

				for (int i = 0; i < words.length; i++) {

					word = words[i].trim();
					if (isBlank(word))
						continue;

					// single characters are kept only if alphanumeric
					if (word.length() == 1) {
						Matcher m = Pattern.compile("[a-zA-Z0-9]")
								.matcher(word);
						if (!m.matches())
							continue;
					}

					msg += word + " ";
					if (++accepted == maxWords)
						break;
				}
			}

		}

		// fall back to the whole message if nothing is left
		msg = (!isBlank(msg) ? msg : fullMsg).trim();

		// append closing
		if (!isBlank(closing)) {
			// A closing sentence is joined after a full stop, adding one when the message lacks
			// it.
			if (msg.endsWith(".")) {
				msg += " ";
			} else
				msg += ". ";

			msg += closing;
		}

		// replace time tags
		msg = msg.replaceAll("\\(\\(time\\)\\)",
				DateTimeUtils.formatTimeOnly(ctx, System.currentTimeMillis()));

		// replace code/name
		String name = Conf.getString2(ctx,
				PrefKey.TTS_CODE_NAME.name());
		// ((name)) is replaced only when a code name is set; otherwise it is removed with the
		// other unknown tags below. quoteReplacement keeps any $ or \ in the name literal.
		if (!isBlank(name))
			msg = msg.replaceAll("\\(\\(name\\)\\)", Matcher.quoteReplacement(name));

		// remove unrecognized tags
		msg = msg.replaceAll("\\(\\([^\\)\\(]+\\)\\)", "");

		// am stays null unless adjustVolume is set, so every volume step below runs only then.
		AudioManager am = null;

		int[] soundState = null;
		if (adjustVolume) {
			am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

			soundState = getAudioVolumeState(ctx);
		}

		boolean modifiedStreamMusic = false;

		double newVol = 1;

		// The target is 70% of the music stream's maximum: with a maximum of 15 the target is
		// 10.5, written as 10.
		if (am != null && adjustVolume) {
			newVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7;
		}

		// The music volume is raised when the ringer is not in normal mode or the music volume is
		// below the target; speech then goes to the music stream and the volume is restored
		// afterwards.
		if ((am != null && adjustVolume)
				&& (soundState[0] != AudioManager.RINGER_MODE_NORMAL || soundState[3] < newVol)) {
			logWithTag("cd",
					"REM: Increasing sound volume");
			am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) newVol, 0);
			modifiedStreamMusic = true;
		} else
			logWithTag(
					"cd",
					am == null ? "REM: not touching sound volume, am=null"
							: "REM: Not touching sound volume, soundState0="
									+ soundState[0] + " soundState3="
									+ soundState[3] + " minVol=" + newVol);

		HashMap<String, String> hm2 = new HashMap<String, String>();

		// Speech goes to the notification stream unless streamType is 200 or the music volume was
		// just raised, in which case the music stream is used.
		if (streamType != 200 && !modifiedStreamMusic) {
			hm2.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_NOTIFICATION));

			logWithTag("cd",
					"REM: using STREAM_NOTIFICATION");
		} else {
			hm2.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_MUSIC));

			logWithTag("cd",
					"REM: using STREAM_MUSIC");
		}

		TextToSpeech speech = Ops.getSpeech(ctx);

		if (speech == null)
			return;

		Locale lastLocale = null;

		// A language code switches the engine for this utterance; the earlier locale is remembered
		// only when setLanguage did not throw, so only then is it restored.
		if (speech != null && !isBlank(langCode)) {
			// keep the current locale so it can be restored after speaking
			Locale current = speech.getLanguage();
			try {
				speech.setLanguage(new Locale(langCode));
				lastLocale = current;
			} catch (Exception e) {
			}
		}

		// QUEUE_ADD puts the text after anything already queued. A non-zero result re-initialises
		// the engine through Ops.ensureSpeech; this text is not spoken again.
		int result = speech.speak(msg, TextToSpeech.QUEUE_ADD, hm2);

		if (result != 0) {
			Ops.ensureSpeech(ctx);
		}

		// if we set a language other than the current one
		if (speech != null && null != lastLocale) {
			// The earlier locale is set back as soon as speak returns.
			speech.setLanguage(lastLocale);
		}

		// After a raise, the thread polls once a second until speaking ends and then writes the
		// saved music volume back; the caller's thread waits all that time, and
		// startBackgroundTask runs speakText on its own thread.
		if (modifiedStreamMusic) {
			while (Ops.isSpeaking(ctx)) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
			}

			am.setStreamVolume(AudioManager.STREAM_MUSIC, soundState[3], 0);
		}
	}

	public static int getDownButtonId() {
		return R.id.btn_down;
	}

	/**
	 * Returns true when the permission is missing. The preference stored under the permission name
	 * marks that it was asked for before, and only then, with notifyDenied, is the denied message
	 * shown.
	 */
	public static boolean checkPermission(Context ctx, String permission,
			boolean notifyDenied) {
		boolean notGranted = androidx.core.content.ContextCompat.checkSelfPermission(ctx, permission) != 0;

		boolean alreadyAsked = getBooleanPref(ctx, permission);

		if (notGranted && notifyDenied && alreadyAsked)
			DialogFactory.showOkMessage(ctx, R.string.perm_denied);

		return notGranted;
	}

	/**
	 * Builds a Category summary for goal goalId: its settings, an optional chart view, a status
	 * and streak, and statistics from the graph points. Inactive goals are left empty unless
	 * byPlugin, and bestDays below 1 reads graphDays. action 0 builds no view, 1 the goal layout,
	 * any other value the bare layout.
	 */
	public static Category buildGraphCard(final Context ctx, int goalId,
			int bestDays, int action, boolean existingAchCard, boolean byPlugin) {
		LinearLayout view = null;
		final Category goal = new Category();

		// Every early exit returns an empty Category, never null.
		if (ctx == null) {
			logWithTag("e", "ctx == null");

			return goal;
		}

		GoalistDatabase dt = GoalistDatabase.getInstance(ctx);

		if (dt != null && dt.isOpen()) {

			final IconSet iSet = IconSet.forTheme(ctx, getThemeId(ctx));

			final GoalSettings settings = dt.getGoalTracker(goalId);

			if (settings == null)
				return goal;

			boolean agg = settings.isIndependent();

			if (!byPlugin && !settings.isActive())
				return goal;

			goal.setGoalSettings(settings);

			if (bestDays < 1)
				bestDays = Conf.getInt(ctx, "graphDays");

			// The third flag is true when the module checked with mod_pt_id is unavailable, and
			// agg comes from isIndependent; loadGoalGraphs passes both on to
			// buildGraphByCondition.
			Map<String, GraphData> graph = AppUtils.loadGoalGraphs(ctx, dt,
					iSet, settings, bestDays,
					!Modules.isModuleAvailable(ctx, R.integer.mod_pt_id, 300), agg);

			if (graph == null)
				return goal;

			final GraphData values = graph.get("dataPoints");

			final GraphData missingDataPoints = graph.get("missingDataPoints");

			if (values == null || values.count() == 0)
				return goal;

			if (action != 0) {
				view = (LinearLayout) inflateLayout(
						ctx,
						null,
						action == 1 ? R.layout.graph_goal
								: R.layout.graph_bare);

				// The chart is drawn through runOnUiThread; when called from another thread it may
				// run after this method has returned the card.
				final LinearLayout iview = view;

				((Activity) ctx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (iview == null)
							return;

						final LinearLayout vg = (LinearLayout) iview
								.findViewById(R.id.graph_container);

						ChartUtils.buildChartLayout(ctx, settings.getRange(ctx),
								vg, values, missingDataPoints);
					}
				});

				goal.setView(view);
			}

			// The status code of the last point becomes the card's status. The streak counts
			// matching points at the end, capped at 7, and is 1 when only one day is shown.
			if (existingAchCard) {

				String status = getGoalStatusCode(ctx,
						values.getColor(values.count() - 1));

				goal.setStatus(status);

				int streak;
				if (bestDays == 1)
					streak = 1;
				else {
					streak = countConsecutiveMatches(ctx, values, status);

					if (streak > 7)
						streak = 7;
				}

				goal.setIndicator(streak);
			}

			goal.setAverage(values.getAverage());
			goal.setMaxValue(values.getMax());
			goal.setMinValue(values.getMin());
			goal.setSumValue(values.getSum());
			goal.setLastValue(values.getLastValue());
			goal.setFirstValue(values.getFirstValue());
			goal.setAchievedCount(values.getAchievedCount());
			goal.setMissedCount(values.getMissedCount());
			goal.setSuccessRate(values.getSuccessRate());

		}

		return goal;
	}

	/**
	 * Copies the engine's languages and sorts them by display name in the default locale. No
	 * engine gives null; an empty set starts engine setup and also gives null, so callers must
	 * handle null.
	 */
	public static List<Locale> getTtsLanguages(final Context ctx) {
		TextToSpeech speech = Ops.getSpeech(ctx);

		if (speech == null)
			return null;

		Set<Locale> languages = speech.getAvailableLanguages();
		if (languages == null || languages.size() <= 0) {
			Ops.ensureSpeech(ctx);

			return null;
		}

		List<Locale> list = new ArrayList<Locale>();

		for (Locale locale : languages)
			list.add(locale);

		Collections.sort(list, new Comparator<Locale>() {
			@Override
			public int compare(Locale lhs, Locale rhs) {
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			}
		});

		return list;
	}

	public static void logError(String tag, String msg, Throwable ex) {
		logMessage(null, tag, msg, ex);
	}

	/**
	 * Clears every key in the default preferences. removeFromConf also empties Conf's cache;
	 * without it Conf may still answer with the old values.
	 */
	public static void clearPreferences(Context ctx, boolean removeFromConf) {
		if (ctx == null) {
			Log.e("GLST_ERR", "Null context");
			return;
		}

		SharedPreferences mPrefs = getPrefs(ctx);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();

		prefsEditor.clear();

		prefsEditor.apply();

		if (removeFromConf)
			Conf.resetCache();
	}

	public static void openDashboard(Context ctx, byte direction, int goalId,
			boolean replaceExisting) {
		Intent intent = new Intent(ctx, Dashboard.class);

		Bundle bundle = ((Activity) ctx).getIntent().getExtras();

		if (bundle != null)
			copyNavigationExtras(intent, bundle);

		intent.putExtra("destination", direction);
		intent.putExtra("destinationId", goalId);
		if (replaceExisting) {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		ctx.startActivity(intent);
	}

	/**
	 * Uses scope 100 with setTaskVisibility; sound decides whether the container is shown or
	 * hidden.
	 */
	public static void refreshGoalView(Context ctx, IconSet iSet, boolean sound,
			View goalContainer, final ImageView mainIcon) {
		setTaskVisibility(ctx, iSet, 100, sound, goalContainer, mainIcon);
	}

	/**
	 * Only ActivityNotFoundException is turned into false; any other exception reaches the caller.
	 */
	private static boolean startActivitySafely(Context ctx, Intent intent) {
		boolean result = false;

		try {
			ctx.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
			result = false;
		}

		return result;
	}

	public static ImageButton findIncrementButton(LinearLayout container) {
		if (container == null)
			return null;

		ImageButton btn = (ImageButton) container
				.findViewById(getIncButtonId());

		return btn;
	}

	/**
	 * Options are separated by slashes: "walk/run/swim" gives one of the three with equal chance.
	 * Text without a slash comes back whole and blank text gives an empty string.
	 */
	public static String pickRandomOption(String options) {
		if (isBlank(options))
			return "";

		Random random = new Random();

		String[] all = options.split("/");

		if (all.length < 2)
			return options;

		return all[random.nextInt(all.length)];
	}

	/**
	 * Returns the theme's good colour when value meets the condition and its bad colour otherwise.
	 * 0 means at least threshold, 1 at most threshold, 2 within first..second inclusive; any other
	 * condition is never met. Without an icon set the one for theme 10 is used.
	 */
	public static int resolveStatusIndex(Context ctx, IconSet iSet,
			int condition, int value, int threshold, int first, int second) {
		if (iSet == null)
			iSet = IconSet.forTheme(ctx, 10);

		int statusIndex = iSet.getColor(IconSet.COLOR_BAD);

		boolean achieved = false;

		if (condition == 0)
			achieved = value >= threshold;
		else if (condition == 1)
			achieved = value <= threshold;
		else if (condition == 2 && value >= first && value <= second) {
			achieved = true;
		}

		if (achieved)
			statusIndex = iSet.getColor(IconSet.COLOR_GOOD);

		return statusIndex;
	}

	/**
	 * Splits on :: when that gives more than two parts, else on a single colon. "TTS::en_US::hi"
	 * gives three parts, "TTS:hi" two, text without colons itself. "a::b" gives only two parts on
	 * ::, so it is split on colons and gives "a", "" and "b".
	 */
	public static String[] splitLabelParts(String label) {
		if (isBlank(label))
			return new String[] {};

		String[] result = label.split("::");

		if (result.length <= 2) {

			result = label.split(":");

			if (result.length <= 1) {
				result = new String[] { label };
			}

		}

		return result;
	}

	public static void logThrowable(Throwable e) {
		logMessage(null, "e", "Error", e);
	}

	/**
	 * Removes the key from the preferences; with removeFromConf, Conf also drops its copy.
	 */
	public static void removePreference(Context ctx, String key,
			boolean removeFromConf) {
		if (ctx == null) {
			Log.e("GLST_ERR", "Null context");
			return;
		}

		SharedPreferences mPrefs = getPrefs(ctx);

		SharedPreferences.Editor prefsEditor = mPrefs.edit();

		prefsEditor.remove(key);

		prefsEditor.apply();

		if (removeFromConf) {
			Conf.removeSetting(ctx, key);
		}
	}

	public static void openEvents(Context ctx, byte direction, int goalId) {
		openEventsWithAction(ctx, direction, goalId, null);
	}

	public static void refreshGoalStats(Context ctx) {
		if (Ops.needsStatsRefresh()) {
			Ops.updateStats(ctx, "updateGoalStateStats");
		}
	}

	public static int getIncButtonId() {
		return R.id.btn_inc;
	}

	/**
	 * Picks one entry of the string array at random and splits it on slashes; an empty array gives
	 * one empty string.
	 */
	public static String[] pickRandomSplitOption(Context ctx, int resourceId) {
		Random random = new Random();
		String[] data = ctx.getResources().getStringArray(resourceId);
		String text = "";
		String[] result = null;

		if (data.length > 0) {
			text = data[random.nextInt(data.length)];
			result = text.split("/");
		} else
			result = new String[] { "" };

		return result;
	}

	/**
	 * Signed distance from the target: value minus threshold for conditions 0 and 1; for 2 the
	 * distance past the nearer bound and 0 inside the range. With range 5..10, 3 gives -2 and 12
	 * gives 2. Other conditions give 0.
	 */
	public static int computeRangeDelta(int condition, int value,
			int threshold, int first, int second) {
		int r = 0;
		if (condition == 0 || condition == 1)
			r = value - threshold;
		else if (condition == 2) {
			if (value < first || value > second) {
				// distance from the range bounds

				if (value < first)
					r = value - first;
				else if (value > second)
					r = value - second;
			}
		}

		return r;
	}

	/**
	 * The last part from splitLabelParts, such as the text of a TTS::lang::text value; a blank
	 * label gives an empty string.
	 */
	public static String getLastLabelPart(String label) {
		String[] parts = splitLabelParts(label);

		if (parts == null || parts.length == 0)
			return "";

		return parts[parts.length - 1];
	}

	/**
	 * Does nothing to the keyboard without a view, since the window token comes from it; focus
	 * moves to the view first.
	 */
	public static void hideKeyboard(Context ctx, View v) {
		if (v != null)
			v.requestFocus();

		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		//hide the keyboard 
		if (v != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Collects the matching keys before removing any, then removes each through removePreference.
	 * Conf.removeByPrefix runs in every case, whatever removeFromConf says.
	 */
	public static void removePreferencesWithPrefix(Context ctx, String prefix,
			boolean removeFromConf) {
		if (ctx == null) {
			Log.e("GLST_ERR", "Null context");
			return;
		}

		logInfo("prefix=" + prefix);

		SharedPreferences mPrefs = getPrefs(ctx);

		Map<String, ?> map = mPrefs.getAll();

		List<String> toDelete = new ArrayList<String>();

		try {

			Set<? extends Map.Entry<String, ?>> mappings = map.entrySet();

			for (Map.Entry<String, ?> mapping : mappings) {
				String key = mapping.getKey().toString();
				if (key.startsWith(prefix)) {
					toDelete.add(key);
				}
			}

			for (String del : toDelete)
				removePreference(ctx, del, removeFromConf);

			Conf.removeByPrefix(ctx, prefix);
		} catch (Exception e) {
			logMessage(ctx, "e", "Error", e);
		}

	}

	/**
	 * Uses CLEAR_TOP with SINGLE_TOP, so an Events screen already in the back stack comes to the
	 * top with the screens above it closed; most other launchers here use REORDER_TO_FRONT.
	 */
	public static void openEventsWithAction(Context ctx, byte direction,
			int goalId, String action) {
		Intent intent = new Intent(ctx, Events.class);

		if (action != null)
			intent.setAction(action);

		Bundle bundle = ((Activity) ctx).getIntent().getExtras();

		if (bundle != null)
			copyNavigationExtras(intent, bundle);

		intent.putExtra("destination", direction);
		intent.putExtra("destinationId", goalId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ctx.startActivity(intent);

	}

	/**
	 * Reads searchType with "-1" as default; -1 or text that is not a number gives the resource
	 * default. The stored text itself is left as it is.
	 */
	public static void loadSearchType(Context ctx) {

		try {
			Conf.setDefaultString("searchType", "-1");

			AppUtils.searchType = Integer.valueOf(AppUtils.getStringPref(ctx,
					"searchType"));

			if (AppUtils.searchType == -1)
				AppUtils.searchType = ctx.getResources().getInteger(
						R.integer.sett_search_type_def_value);

		} catch (Exception ex) {

			AppUtils.searchType = ctx.getResources().getInteger(
					R.integer.sett_search_type_def_value);
		}

	}

	public static ImageButton findLengthenButton(LinearLayout container) {
		if (container == null)
			return null;

		ImageButton btn = (ImageButton) container
				.findViewById(getLengthenButtonId());

		return btn;
	}

	/**
	 * True when value equals one of the drawable URIs that findResourcesByPrefix builds for
	 * keyPrefix; findDrawablePath uses it to test whether a drawable exists.
	 */
	public static boolean containsPreferenceValue(Context ctx,
			String keyPrefix, String value) {
		List<String> keys = findResourcesByPrefix(ctx, keyPrefix);

		if (keys != null) {
			for (String _key : keys) {
				if (_key.equals(value)) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Same cases as computeRangeDelta, expressed as a percent change from the target: threshold 20
	 * and value 25 give 25.00, and with range 10..20 a value of 8 gives -20.00. Inside the range,
	 * or for other conditions, the result is 0.
	 */
	public static BigDecimal computeRangeDeltaDecimal(int condition, int value,
			int threshold, int bz, int bn) {
		BigDecimal r = new BigDecimal(0);
		if (condition == 0 || condition == 1) {

			r = percentChange(threshold, value, 2);
		} else if (condition == 2) {
			if (value < bz || value > bn) {
				// distance from the range bounds

				if (value < bz)
					r = percentChange(bz, value, 2);
				else if (value > bn)
					r = percentChange(bn, value, 2);
			}
		}

		return r;
	}

	/**
	 * Fetches tag durations when data is null, merges consecutive equal labels with
	 * aggregateConsecutive, lays the result on a day axis of bestDays + totalDays - 1 points and
	 * slides a bestDays-long window along it. Each of the totalDays points takes the window's sum,
	 * the label of its last day and a colour from resolveStatusIndex. The returned map's
	 * missingDataPoints stays the empty series from createDataSeriesMap; a closed database returns
	 * both empty.
	 */
	public static Map<String, GraphData> buildGraphDataPoints(
			final Context ctx, GoalistDatabase dt, IconSet iSet,
			GoalSettings settings, String goalGuid, int totalDays,
			int bestDays, int condition, int threshold, int bz, int bn,
			String customLabel, GraphData data, boolean checkData,
			boolean exact) {
		Map<String, GraphData> map = createDataSeriesMap();

		if (dt == null || !dt.isOpen())
			return map;

		if (data == null)
			data = dt.getTagDurations(settings.getId(), goalGuid,
					null, false, checkData, exact);

		data = aggregateConsecutive(data, customLabel);

		Map<String, GraphData> result = ChartUtils.buildDataPoints(data, goalGuid, bestDays
				+ totalDays - 1, 0);

		GraphData list = result.get("dataPoints"); // total sums
		GraphData missing = result.get("missingDataPoints");
		missing.onLabelChanged("0");

		int nSum = 0;
		GraphData source = new GraphData();

		source.setThreshold(condition);
		source.setGoal(threshold);
		source.setRangeFrom(bz);
		source.setRangeTo(bn);

		// The first window sums days 0 to bestDays-1.
		for (int i = 0; i < bestDays; i++) {
			nSum += list.getIntValue(i);
		}

		// sliding window sum over bestDays days
		for (int i = 0; i < totalDays; i++) {
			double d = nSum;

			source.addPointWithColor(list.getX(computeEndIndex(i, bestDays)),
					(int) d,
					resolveStatusIndex(ctx, iSet, condition, nSum, threshold, bz,
							bn));

			// Each step drops day i and adds day i+bestDays: with bestDays 3 and day values 1, 2,
			// 3, 4 the two points are 6 and 9, labelled with the third and fourth day. The last
			// step skips this, so nothing past the axis is read.
			if (i < totalDays - 1) // not increment on last one
			{					
				nSum -= list.getIntValue(i);
				nSum += list.getIntValue(i + bestDays);									
			}
		}

		map.put("dataPoints", source);

		return map;
	}

	/**
	 * Lower-cases the first word character using English rules: "Walk" becomes "walk". text must
	 * not be null.
	 */
	public static String decapitalize(String text) {
		final Pattern pattern = Pattern.compile("([\\w])(.*)");
		final Matcher matcher = pattern.matcher(text);
		boolean b = matcher.find();

		if (b) {
			text = matcher.group(1).toLowerCase(Locale.ENGLISH)
					+ matcher.group(2);
		}

		return text;
	}

	/**
	 * Posts to the handler when there is one; otherwise a short-lived thread hands the task to the
	 * activity's UI thread, so the context must then be an Activity.
	 */
	public static void runOnUi(final Context ctx, Handler handler,
			final Runnable task) {
		if (handler != null)
			handler.post(task);
		else {
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					((Activity) ctx).runOnUiThread(task);
				}	
			});
			t.start();
		}
	}

	/**
	 * goalIndex travels under the extra "goalId", while goalId travels under destinationId.
	 */
	public static void openGoalCard(Context ctx, byte direction, int goalId,
			int goalIndex) {
		Intent intent = new Intent(ctx, GoalCard.class);

		Bundle bundle = ((Activity) ctx).getIntent().getExtras();

		if (bundle != null)
			copyNavigationExtras(intent, bundle);

		intent.putExtra("destination", direction);
		intent.putExtra("destinationId", goalId);
		intent.putExtra("goalId", goalIndex);
		ctx.startActivity(intent);
	}

	/**
	 * Reads timeFormat, default "1", into defaultMinusOne and resets values outside 1 to the
	 * number of formats back to 1. Text that is not a number is overwritten in the preferences
	 * with "1".
	 */
	public static void loadTimeFormat(Context ctx) {
		int maxFormat = ctx.getResources().getStringArray(R.array.sett_time_format_values).length;

		Conf.setDefaultString("timeFormat", "" + defaultOne);

		String format = AppUtils.getStringPref(ctx, "timeFormat");

		try {
			defaultMinusOne = Integer.valueOf(format);

			if (defaultMinusOne < defaultOne || defaultMinusOne > maxFormat)
				defaultMinusOne = defaultOne;

		} catch (Exception ex) {

			AppUtils.savePrefString(ctx, "timeFormat", "" + defaultOne, true);
		}
	}

	public static int getLengthenButtonId() {
		return R.id.btn_md_lengthen;
	}

	/**
	 * Hands the control's touches to a RepeatTouchListener built from change and the field.
	 */
	public static void attachTouchListener(final View control,
			final EditText EditText1, final int change) {
		control.setOnTouchListener(new RepeatTouchListener(change, EditText1));
	}

	/**
	 * Maps each style id to its label, leaving out id -1 unless includeInvisible and the task-sets
	 * category unless includeSystem.
	 */
	public static SparseArray<String> buildCategoryNames(Context ctx,
			List<ElementStyle> styles, boolean includeInvisible,
			boolean includeSystem) {

		SparseArray<String> texts = new SparseArray<String>();

		int systemId = Categories.getTaskSetsId(ctx);

		for (ElementStyle es : styles) {

			if ((!includeInvisible && es.getId() == -1)
					|| (!includeSystem && es.getId() == systemId))
				continue;

			texts.put(es.getId(), Categories.getCategoryLabel(ctx, es));
		}

		return texts;
	}

	/**
	 * ttCond picks the builder: 0 occurrences filtered by duration, 1 summed durations, 2 the
	 * ttOcc condition; other values or a closed database give an empty map. bestDays and totalDays
	 * are passed by position, so loadGoalGraphs's offset ends up as each builder's point count and
	 * its span as the window length.
	 */
	public static Map<String, GraphData> buildGraphByCondition(
			final Context ctx, GoalistDatabase dt, IconSet iSet,
			final GoalSettings settings, String goalGuid, int bestDays,
			int totalDays, boolean checkData, boolean exact) {
		Map<String, GraphData> map = new HashMap<String, GraphData>();

		int condition = settings.getInt("ttCond", 0);

		if (dt == null || !dt.isOpen())
			return map;

		if (condition == 0)
			return buildOccurrencesMap(ctx, dt, iSet, settings, goalGuid,
					bestDays, totalDays, checkData, exact);
		else if (condition == 1)
			return buildDurationMap(ctx, dt, iSet, settings, goalGuid,
					bestDays, totalDays, checkData, exact);
		else if (condition == 2)
			return getOccurrencesMap(ctx, dt, iSet, settings, goalGuid,
					bestDays, totalDays, checkData, exact);

		return map;
	}

	/**
	 * Sets a click that opens the screen named by level, one of four navigation string ids. Level
	 * 0, a null context or a null view sets nothing. finishCurrent closes the current activity
	 * after any click, also one that matched no screen.
	 */
	public static void setNavigationClick(final Context ctx, View v, final int level,
			final String filterName, final int categoryId,
			final boolean finishCurrent) {
		if (level == 0)
			return;

		if (ctx == null || v == null)
			return;

		final int _level = level;
		final int _categoryId = categoryId;
		final String _filterName = filterName;

		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_level == R.string.nav_modules) {					
					AppUtils.openModules(ctx, _filterName, _categoryId,
							(byte) 100, -1);
				}

				if (_level == R.string.nav_settings) {
					AppUtils.openSettings(ctx, (byte) 100, -1);		
				}

				if (_level == R.string.nav_mtc) {
					AppUtils.openManualTracking(ctx, (byte) 100, -1);
				}

				if (_level == R.string.nav_tags) {
					AppUtils.openTagList(ctx, (byte) 100, -1);	
				}

				if (finishCurrent)
				{
					((Activity)ctx).finish();
				}
			}
		};

		v.setOnClickListener(click);
	}

	/**
	 * Detaches child from a LinearLayout or ScrollView parent first, since a view that still has a
	 * parent cannot be added again.
	 */
	public static void attachView(LinearLayout container, View child) {
		if (container != null && child != null) {
			removeViewParent(child);

			container.addView(child);
		}
	}

	/**
	 * value must be an Integer when indexKey is given; the goal guid travels as the intent action.
	 * NEW_TASK lets a context that is not an activity start the screen.
	 */
	public static void openFullscreenGraph(Context ctx, String goalGuid,
			String indexKey, Object value) {
		Intent intent = new Intent(ctx, GraphFullscreen.class);

		if (indexKey != null && value != null)
			intent.putExtra(indexKey, (Integer) value);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (goalGuid != null)
			intent.setAction(goalGuid);

		ctx.startActivity(intent);
	}

	/**
	 * Upper-cases the first word character using English rules: "walk" becomes "Walk"; blank text
	 * gives an empty string.
	 */
	public static String capitalize(String text) {
		if (isBlank(text))
			return "";
		final Pattern pattern = Pattern.compile("([\\w])(.*)");
		final Matcher matcher = pattern.matcher(text);
		boolean b = matcher.find();

		if (b) {
			text = matcher.group(1).toUpperCase(Locale.ENGLISH)
					+ matcher.group(2);
		}

		return text;
	}

    public static ImageButton findShortenButton2(LinearLayout dialogLayout) {
        if (dialogLayout == null) {
            return null;
        } else {
        	return (ImageButton) dialogLayout.findViewById(getShortenButtonId());
        }
    }

	public static boolean isBlank(String text) {
		if (text == null)
			return true;

		return text.trim().equals("");
	}

    /**
     * Maps each style's width to its height; when widths repeat, the last height wins.
     */
    public static SparseIntArray toSparseIntArray(Context ctx, List<ElementStyle> elementStyles) {
        SparseIntArray map = new SparseIntArray();
        for (ElementStyle elementStyle : elementStyles) {
            map.put(elementStyle.getWidth(), elementStyle.getHeight());
        }
        return map;
    }

    public static Map<String, Integer> getTagIdMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("container", R.id.tag_container);
        map.put("nameTV", R.id.tag_name);
        return map;
    }

    public static void bindClickOpenLink(final Context ctx, View v, final String link) {
        if (ctx != null && v != null && link != null)
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {openLinkInBrowser(ctx, link);}
            });
    }

    /**
     * Safely divides two integers, returns 0 if either is zero.
     */
    public static int safeDivide(int val1, int val2) {
        if (val1 == 0 || val2 == 0) {
            return 0;
        }
        return val1 / val2;
    }

    /**
     * Open ManualTracking screen without action
     */
    public static void openManualTracking(Context ctx, byte destination, int destinationId) {
        Intent myIntent = new Intent(ctx, ManualTrackingCard.class);
        Bundle bb = ((Activity) ctx).getIntent().getExtras();
        if (bb != null) {
            copyNavigationExtras(myIntent, bb);
        }
        if (destination > -1) {
            myIntent.putExtra("destination", destination);
        }
        if (destinationId > -1) {
            myIntent.putExtra("destinationId", destinationId);
        }
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(myIntent);
    }

    public static boolean hasMapListTasks(Context ctx) {
        return GoalistDatabase.getInstance(ctx).countRows("map_list_task") > 0;
    }

    // Views
    public static int getBtnMdId() {
        return R.id.btn_md;
    }

    public static boolean isEmptyArray(String[] strArray) {
        return strArray == null || strArray.length <= 0;
    }

    /**
     * Reads an int with Conf's value as default. themeId is never returned below 10, matching
     * getThemeId; a null context or blank key gives 0.
     */
    public static int getIntPref(Context ctx, String key) {
        if (ctx == null) {
            Log.e("GLST_ERR", "Null context");
            return 0;
        }
        if (isBlank(key)) {
            Log.e("GLST_ERR", "empty key");
            return 0;
        }

        if (key.equals("themeId")) {
            int tId = getPrefs(ctx).getInt(key, Conf.getInt(ctx, key));
            if (tId < 10)
                tId = 10;
            return tId;
        }

        return getPrefs(ctx).getInt(key, Conf.getInt(ctx, key));
    }

    public static int getDefaultTaskDuration(Context ctx) {
        return getTaskMinDuration(ctx);
    }

    /**
     * Marks the task getNthTask returns for position 1 of today's list done. When isMark is set
     * and its planned end is more than 30 seconds from now, its duration is first stretched or
     * shrunk in steps of the task minimum toward now. makeAdjust only enables two refusals: a
     * pending task after it, or planned minutes already filling the day. Afterwards
     * Main.hasChanges is set, the notification is cancelled and OK is shown.
     */
    public static void adjustPlannedDuration(Context ctx, boolean isMark,
                                             boolean makeAdjust, int notifId) {


        // Mark a task done
        GoalistDatabase helper = GoalistDatabase.getInstance(ctx);
        if (helper == null || !helper.isOpen()) {
            AppUtils.showToastLong(ctx, R.string.error);
            return;
        }

        final int todayId = Ops.getTodayId(ctx);
        if (todayId <= 0)
            return;
        ArrayList<ChecklistTask> tasks = Ops.getDayList(ctx);
        if (tasks == null || tasks.size() == 0) {
            showToastLong(ctx, R.string.error);
            return;
        }

        ChecklistTask ttb = helper.getNthTask(todayId, 1, false, tasks);


        if (ttb == null) {
            // there isn't any task to mark
            showToastLong(ctx, R.string.error);
            return;
        }

        long now = System.currentTimeMillis();
        // The planned start comes from the durations of the tasks before it in the list; the
        // planned end adds the task's own minutes.
        Calendar theCal = Main.computeStartTime
                (ctx, helper, tasks, ttb.getListPosition());
        long ttbStart = theCal.getTimeInMillis();
        long ttbEnd = ttbStart
                + ((long) ttb.getMinutes()) * 60000L;

        // Within 30 seconds of the planned end the task counts as on schedule and is only marked
        // done.
        boolean isOffSchedule = (Math.abs(now - ttbEnd) > 30000);
        boolean isBeforeEnd = isOffSchedule && (now < ttbEnd);
        boolean isAfterEnd = isOffSchedule && (now > ttbEnd);

        if (isMark && isOffSchedule) {
            // With makeAdjust, a pending task after this one makes the whole call stop without
            // marking anything.
            if (makeAdjust && Main.hasPendingAfter(ttb.getListPosition(), tasks)) {
                AppUtils.showToastLong(ctx, R.string.cannot_adjust_dur);
                return;
            }


            // The sum covers every task in the list, in ms; stretching stops before it would pass
            // the day's minutes from Ops.getDayMinutes.
            long sumDurationAfterNow =
                    ((long) Main.sumTaskDurations(tasks) * 60000L);

            if (isAfterEnd && makeAdjust && sumDurationAfterNow >=
                    ((long) Ops.getDayMinutes
                            (ctx)) * 60000L) {
                // the planned tasks already fill the whole day
                AppUtils.showToastLong(ctx, R.string.cannot_adjust_dur);
                return;
            }

            int newDur = ttb.getMinutes();

            // Stretch while end plus a step is before now plus half a step: with 15-minute steps,
            // an end at 10:00 and now 10:20, one step gives 10:15, and 10:30 is not before
            // 10:27:30, so the end stops at 10:15, the step nearest to now. newDur stays below
            // minutesPerDay.
            if (isAfterEnd) {
                while (newDur < minutesPerDay
                        && ttbEnd + getTaskDurationMillis(ctx) <
                        (now + getTaskDurationMillis(ctx) / 2)) {
                    if (((long) getTaskDurationMillis(ctx) + (long) sumDurationAfterNow)
                            > ((long) Ops.getDayMinutes(ctx)) * 60000L )
                        break;
                    ttbEnd += getTaskDurationMillis(ctx);
                    newDur += getTaskMinDuration(ctx);
                    sumDurationAfterNow += getTaskDurationMillis(ctx);
                }

            } else if (isBeforeEnd) {
                // Shrink while end minus a step is after now minus half a step, keeping at least
                // one step: an end at 10:30 with now 10:05 moves to 10:15 and then 10:00, since
                // 9:45 is not after 9:57:30.
                while (newDur > getTaskMinDuration(ctx) &&
                        ttbEnd - getTaskDurationMillis(ctx) >
                        (now - getTaskDurationMillis(ctx) / 2)) {
                    ttbEnd -= getTaskDurationMillis(ctx);
                    newDur -= getTaskMinDuration(ctx);
                }
            }

            // The new duration is saved before the task is marked, and widgets are refreshed and
            // PLAN_CHANGED stamped only on this off-schedule path.
            if (newDur != ttb.getMinutes()) {
                helper.updateDayTaskDuration(todayId, ttb,
                        newDur, false);
            }

            helper.markTaskDone(todayId, ttb);

            WidgetUpdater.refreshTaskWidgets(ctx, helper, tasks);
            saveRelativeTime(ctx,
                    "PLAN_CHANGED",
                    now);
        } else { // no adjustment requested or task is on schedule
            helper.markTaskDone(todayId, ttb);
        }

        Main.hasChanges = true;

        // cancel notification
        NotificationHelper
                .cancelNotif(ctx, notifId <= 0 ? Ops.getTaskId(ttb) : notifId);

        AppUtils.showOkMessage(ctx);


    }

    /**
     * Resource ids of 0 or below, or a lookup that throws, give defaultStruing.
     */
    public static String getStringOrDefault(Context ctx, int resId, String defaultStruing){
        String output = defaultStruing;
        if (resId > 0){
            try {
                output = ctx.getString(resId);
            } catch (Exception ee){
                logMessage(ctx, "e", "Error converting resId=" + resId, null);
            }
        }
        return output;
    }

    /**
     * Open ManualTracking screen with action
     */
    public static void openManualTrackingForResult(Context ctx, byte destination, int destinationId) {
        // Adds MODE 20 and starts for result with request code 9911; the context must be an
        // Activity.
        Intent myIntent = new Intent(ctx, ManualTrackingCard.class);
        Bundle bb = ((Activity) ctx).getIntent().getExtras();
        if (bb != null) {
            copyNavigationExtras(myIntent, bb);
        }
        if (destination > -1) {
            myIntent.putExtra("destination", destination);
        }
        if (destinationId > -1) {
            myIntent.putExtra("destinationId", destinationId);
        }

        myIntent.putExtra("MODE", 20);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ((Activity) ctx).startActivityForResult(myIntent, 9911);
    }

    /**
     * Two levels are known: 10 checks the seven days up to fromDayCode, 20 the fourteen days; any
     * other level, or a missing or closed database, gives false. A level is met only when all four
     * counts from countDayListStats reach the inline thresholds, 520*6 being 3120 and 520*15 being
     * 7800.
     */
    public static boolean isAchievementMet(Context ctx, int receivedAchievement,
                                           String fromDayCode) {
        // Are we above the threshold?
        GoalistDatabase helper = GoalistDatabase.getInstance(ctx);
        if (helper == null || !helper.isOpen()) return false;

        if (receivedAchievement == 10) {
            String dc1 = DateTimeUtils.formatDateOffset(ctx, fromDayCode, -7);
            Map<String, Integer> rel = helper.countDayListStats(dc1, fromDayCode);
            if (
                    rel.get(ActionType.COUNT_DISTINCT_DAYS.name())
                            >= 4 && // at least 4 days
                            rel.get(ActionType.COUNT_DISTINCT_TASKS.name())
                                    >= 8 && // at least 8 diff tasks
                            rel.get(ActionType.COUNT_TASKS.name())
                                    >= 10 && // at least 10 instances
                            rel.get(ActionType.SUM_DURATION.name())
                                    >= 520 * 6)
                return true;
        } else if (receivedAchievement == 20) {
            String dc1 = DateTimeUtils.formatDateOffset(ctx, fromDayCode, -14);
            Map<String, Integer> rel = helper.countDayListStats(dc1, fromDayCode);
            if (
                    rel.get(ActionType.COUNT_DISTINCT_DAYS.name())
                            >= 10 && // at least 10 days in 2 weeks
                            rel.get(ActionType.COUNT_DISTINCT_TASKS.name())
                                    >= 16 && // at least 16 diff tasks
                            rel.get(ActionType.COUNT_TASKS.name())
                                    >= 20 && // at least 20 instances
                            rel.get(ActionType.SUM_DURATION.name())
                                    >= 520 * 15)
                return true;
        }

        return false;

    }

    public static ImageButton findMoreButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getBtnMoreId());
    }

    // two blank strings are considered equal
    public static boolean equalsNullable(String first, String second) {
        // A blank and a non-blank string differ; two non-blank strings are compared exactly, so "
        // a" and "a" differ.
        if (isBlank(first) && isBlank(second)) {
            return true;
        }
        if (!isBlank(first) && isBlank(second)) {
            return false;
        }
        if (isBlank(first) && !isBlank(second)) {
            return false;
        }
        return first.equals(second);
    }

    public static String[] getStringArray2(Context ctx, int resId) {
        return ctx.getResources().getStringArray(resId);
    }

    public static long getTaskMinDurationMillis(Context ctx) {
        return ((long) getTaskMinDuration(ctx)) * 60000L;
    }

    /**
     * Registers the resource default before reading, so an unset enableNagger follows that
     * default.
     */
    public static boolean isNaggerEnabled(Context ctx) {
        Conf.setDefaultBoolean
                ("enableNagger", ctx.getResources().getBoolean(
                        R.bool.settings_default_enable_nagger));
        return Conf.getBoolean(ctx, "enableNagger");
    }

    /**
     * Future times become now; past times pass through unchanged.
     */
    public static long clampToNow(long referenceTime) {
        long now = System.currentTimeMillis();
        return referenceTime > now ? now : referenceTime;
    }

    /**
     * SINGLE_TOP reuses Main when it is already on top instead of stacking a second copy.
     */
    public static void openMain(Context ctx) {
        Intent gocIntent = new Intent(ctx, Main.class);
        gocIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(gocIntent);
    }

    /**
     * Writes fileName through FileUtils.createTempHtmlFile and opens the result in a viewer
     * through FileProvider with read permission; failures show an error or are logged. The
     * authority is the package name followed by the fixed suffix, and FileProvider accepts only an
     * authority declared for the app.
     */
    public static void openFileViewer(Context ctx, String fileName) {
        if (ctx == null || isBlank(fileName)) {
            logWithTag ("e", "ctx is null or empty content");
            DialogFactory.showOkMessage(ctx, R.string.error);

        } else {
            File file = FileUtils.createTempHtmlFile(ctx, fileName);
            if (file == null) {
                DialogFactory.showOkMessage(ctx, R.string.error);
                return;
            }
            String authority =  ctx.getApplicationContext().getPackageName()+ ".com.valtalio.goalist.provider";
            Uri uri = FileProvider.getUriForFile(ctx, authority, file);

            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                ctx.startActivity(i);
            } catch (Exception e) {
                logThrowable(e);
            }
        }
    }

    public static int getBtnMoreId() {
        return R.id.btn_more;
    }

    /**
     * The first two word characters of the tag: "en_US" gives "en"; a tag that does not start with
     * two of them gives null.
     */
    public static String extractLanguageCode(String languageTag) {
        Pattern p = Pattern.compile("^(\\w\\w).*");
        Matcher m = p.matcher(languageTag);
        boolean matchFound = m.find();
        if (!matchFound) {
            return null;
        }
        return m.group(1);
    }

    /**
     * Returns resources for the language of desiredLocale only while Main.debugDump is set;
     * otherwise, or when no language can be read, the context's own resources.
     */
    public static Resources getLocalizedResources(Context context, String desiredLocale) {
        if (!Main.debugDump || isBlank(desiredLocale))
            return context.getResources();

        String lang = AppUtils.extractLanguageCode(desiredLocale);
        if (isBlank(lang)) return context.getResources();

        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(new Locale(lang));
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Minimum task length in minutes from Conf; splitting and duration adjustment both move in
     * steps of this size.
     */
    public static int getTaskMinDuration(Context ctx) {
        return Conf.getInt(ctx, PrefKey.TASK_MIN_DURATION.name());
    }

    private static void logNavigation(Context ctx, String msg) {
        sendAnalyticsEvent(ctx, "Navigation",
                "Other", msg);
    }

    /**
     * With the TTS module, speaks msg on a background thread, passing icon, colour, speed and
     * repeat by position as speakText's word limit, delimiter, stream type and volume setting, and
     * pPath as its language code; without the module, shows a long toast instead.
     */
    public static void showNotice(Context ctx, boolean withVoice, String msg,
                                  int iIcon, int iIconColor,
                                  int iAudioSpeed, int iAudioRepeat,
                                  String pPath, boolean shouldOpenPlayers) {
        if (Conf.isTtsModuleAvailable(ctx)) {
            AppUtils.startBackgroundTask(ctx, withVoice, msg, iIcon, iIconColor,
                    iAudioSpeed, iAudioRepeat, null, pPath,
                    shouldOpenPlayers);
        } else {
            AppUtils.showToast(ctx, msg, "long");
        }
    }

    public static void openMainScreen(Context ctx, String dc) {
        openMainWithAction(ctx, dc, null, null, null);
    }

    public static ImageButton findMoveButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getBtnMoveId());
    }

    /**
     * Entries are shortened with truncateStringsForDisplay first and shown in multi-line item and
     * dropdown layouts.
     */
    public static Spinner setSpinnerItems(Context ctx, Spinner spinner, String[] strArray) {
        String[] newarray = truncateStringsForDisplay(strArray);
        ArrayAdapter adapter = new ArrayAdapter(ctx,
                R.layout.multiline_spinner_text_view, R.id.text_multiline_text_view, newarray);
        adapter.setDropDownViewResource
                (R.layout.multiline_spinner_dropdown_text_view);

        spinner.setAdapter(adapter);
        return spinner;
    }

    public static long getLongPref(Context ctx, String key) {
        if (ctx == null) {
            Log.e("GLST_ERR", "Null context");
            return 0L;
        }
        return getPrefs(ctx).getLong(key, Conf.getLong(ctx, key));
    }

    public static long getTaskDurationMillis(Context ctx) {
        return ((long) getTaskMinDuration(ctx)) * 60000L;
    }

    /**
     * MUTED_UNTIL is one end time shared by all types, and a per-type flag says whether it
     * applies. The sound plays when that time has passed or the flag is off, and only while
     * enableNotificationSounds is on.
     */
    public static boolean canPlayNotificationSound(Context ctx, String type) {
        long time = System.currentTimeMillis();
        long thisPref =
                Conf.getLong(ctx, PrefKey.MUTED_UNTIL.name());
        boolean iSPref = false;
        if (type == "plan") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_SS.name());
        } else if (type == "prds") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_PS.name());
        } else if (type == "rem") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_REMS.name());
        } else if (type == "gmon") {
            iSPref = Conf.getBoolean(ctx, PrefKey.MUTED_UNTIL_GAS.name());
        }
        // sound plays when muting has expired or does not apply to this type
        return (thisPref < time ||
                !iSPref) &&
                getBooleanPref(ctx, "enableNotificationSounds")
                ;
    }

    /**
     * Shows a toast and, through showNotice, also speaks the same text without raising the volume:
     * at most 10 words, up to the first line feed, on the notification stream. Without the TTS
     * module a second long toast appears instead.
     */
    public static void showMessageAndNotify(Context ctx, int successRes) {
        showToastLong(ctx, successRes);
        showNotice(ctx, false, ctx.getString(successRes), 10, 1, 100, -1,
                null, false);

    }

    /**
     * With a day code, the intent asks Main to change to that day and names its day list, created
     * if missing, as destination; a missing or closed database then cancels the launch. An extra
     * is added only for AFTER_REPLACE_MULTI and must be an Integer. A given action replaces
     * changeDay as the intent action.
     */
    public static void openMainWithAction(Context ctx, String dc, String action, String extraKey,
                                          Object extraValue) {
        Intent myIntent = new Intent(ctx, Main.class);

        if (dc != null) {
            myIntent.setAction("changeDay");
            myIntent.putExtra("date", dc);
            GoalistDatabase h = GoalistDatabase.getInstance(ctx);
            if (h == null || !h.isOpen()) return;
            int dlId = h.getOrAddDayList(dc, "default", true).getId();

            myIntent.putExtra("destination", (byte) 100);
            myIntent.putExtra("destinationId", dlId);
        }

        if (extraKey != null && extraValue != null) {
            if ("AFTER_REPLACE_MULTI".equals(action))
                myIntent.putExtra(extraKey, (Integer) extraValue);
        }

        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null)
            myIntent.setAction(action);
        ctx.startActivity(myIntent);
    }

    public static int getAdWrapId() {
        return R.id.ad_wrap;
    }

    public static int getBtnMoveId() {
        return R.id.btn_move;
    }

    /**
     * The US locale keeps a dot as separator: 2.5 gives "2.50".
     */
    public static String formatTwoDecimals(float f) {
        return String.format(Locale.US, "%.2f", f);
    }

    /**
     * Takes the database's max graph for the goal's step and, over a window of aggregate days,
     * keeps the largest value for each of the yLabels points: with aggregate 3 and values 2, 5, 1,
     * 4 both points are 5. current starts at 0, so windows holding only negative values show 0.
     * threshold is the condition code for resolveStatusIndex and goal its target.
     */
    public static Map<String, GraphData> buildGraphDataPoints(Context ctx, GoalistDatabase h,
                                                              IconSet tr, GoalSettings gs, String cc,
                                                              int yLabels, int aggregate,
                                                              int threshold, int goal, int rangeFrom, int rangeTo) {
        Map<String, GraphData> rel = AppUtils.createDataSeriesMap();
        Map<String, GraphData> series = ChartUtils.buildDataPoints(h.getMaxGraph(gs.getStep(), cc), cc,
                yLabels + aggregate - 1, 0);
        GraphData gdPoints = series.get("dataPoints");
        GraphData missing = series.get("missingDataPoints");
        missing.onLabelChanged("0");
        GraphData graphData = new GraphData();
        graphData.setThreshold(threshold);
        graphData.setGoal(goal);
        graphData.setRangeFrom(rangeFrom);
        graphData.setRangeTo(rangeTo);
        // build data points
        int current;
        for (int k = 0; k < yLabels; k++) {
            // for each of the required points
            current = 0;
            for (int i = k; i < k + aggregate; i++) {
                // keep the maximum value
                current = (gdPoints.getValue(i) > current) ? gdPoints.getValue(i) : current;
            }

            // add max value
            graphData.addPointWithColor(gdPoints.getX(AppUtils.computeEndIndex(k, aggregate)), current,
                    AppUtils.resolveStatusIndex(ctx, tr,
                            threshold,
                            current, goal, rangeFrom, rangeTo));

        }
        rel.put("missingDataPoints", missing);
        rel.put("dataPoints", graphData);
        return rel;
    }

    /**
     * A position above 0 wins; else addBefore is used as it is and addAfter plus one, so addAfter
     * 3 gives 4. Missing values give -1, and a position of 0 counts as missing.
     */
    public static int getInsertPosition(Bundle bundle) {
        if (bundle == null)
            return -1;
        int output = bundle.getInt("position", -1);
        if (output > 0)
            return output;
        int x = bundle.getInt("addBefore", -1);
        if (x > -1)
            output = x;
        else {
            x = bundle.getInt("addAfter", -1);
            if (x > -1) {
                output = x + 1;
            }
        }

        return output;
    }

    public static int getDefaultOpsValue() {
        return Ops.getStat(-1, -1);
    }

    public static void showOkMessage(Context ctx) {
        showToastById(ctx, R.string.say_ok, "short");
    }

    public static void openModules(Context ctx, String caller, int focusResId, byte destination,
                                   int destinationId) {
        Intent myIntent = new Intent(ctx, Modules.class);
        Bundle bb = ((Activity) ctx).getIntent().getExtras();
        if (bb != null) {
            copyNavigationExtras(myIntent, bb);
        }
        if (caller != null) {
            myIntent.putExtra(ActionType.CALLER.name(), caller);
        }
        if (focusResId > 0) {
            myIntent.putExtra(ActionType.FOCUS_MOD_ID_RES_ID.name(), focusResId);
        }
        myIntent.putExtra("destination", destination);
        myIntent.putExtra("destinationId", destinationId);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(myIntent);
    }

    public static View getAdWrap(View view) {
        if (view == null) {
            return null;
        }
        return view.findViewById(getAdWrapId());
    }

    public static ImageButton getDoneButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getBtnMdId());
    }

    /**
     * Formats with formatNumber and no fixed decimals.
     */
    public static String toStringDefault(Object obj) {
        return formatNumber(obj, 0);
    }

    /**
     * mtNcontVLMB selects the query: 0 containers with at least mtNcontVN, 1 with at most, any
     * other value between mtNcontVNF and mtNcontVNT. The result is summed over a sliding window of
     * aggregate days for yLabels points, as in buildGraphData.
     */
    public static Map<String, GraphData> buildContainerGraph(Context ctx, GoalistDatabase h,
                                                             IconSet tr, GoalSettings gs, String cc,
                                                             int yLabels, int aggregate,
                                                             int threshold, int goal, int rangeFrom, int rangeTo) {
        Map<String, GraphData> rel = AppUtils.createDataSeriesMap();
        GraphData cr;
        int mode = gs.getInt("mtNcontVLMB", 0);
        int minContainer = gs.getInt("mtNcontVN", 1);
        int minContainerAcc = gs.getInt("mtNcontVNF", 1);
        int maxContainerAcc = gs.getInt("mtNcontVNT", 1);

        int step = gs.getStep();

        switch (mode) {
            case 0:
                cr = h.getContainerGraph(step, cc, " >= ", minContainer);
                break;
            case 1:
                cr = h.getContainerGraph(step, cc, " <= ", minContainer);
                break;
            default:
                cr = h.getContainerGraphBetween(step, cc, minContainerAcc, maxContainerAcc);
        }
        Map<String, GraphData> series = ChartUtils.buildDataPoints(cr, cc, yLabels + aggregate - 1, 0);
        GraphData gdPoints = series.get("dataPoints");
        GraphData missing = series.get("missingDataPoints");
        missing.onLabelChanged("0");


        GraphData graphData = new GraphData();
        graphData.setThreshold(threshold);
        graphData.setGoal(goal);
        graphData.setRangeFrom(rangeFrom);
        graphData.setRangeTo(rangeTo);


        // build data points

        int current = 0;
        // starting value
        for (int i = 0; i < aggregate; i++) {
            current += gdPoints.getValue(i);
        }
        for (int k = 0; k < yLabels; k++) {
            // for each of the required points
            // add current value
            graphData.addPointWithColor(gdPoints.getX(AppUtils.computeEndIndex(k, aggregate)), current,
                    AppUtils.resolveStatusIndex(ctx, tr,
                            threshold,
                            current, goal, rangeFrom, rangeTo));

            if (k < yLabels - 1) {
                current -= (gdPoints.getValue(k));
                current += (gdPoints.getValue(k + aggregate));
            }


        }

        rel.put("missingDataPoints", missing);
        rel.put("dataPoints", graphData);
        return rel;
    }

    /**
     * Maps theme ids to style resources; any id without a case, 10 included, gets the purple
     * style.
     */
    public static int getThemeStyle(int themeId) {
        int styleId;

        switch (themeId) {
            case 11:
                styleId = R.style.vanVivautzyoGreen;
                break;
            case 12:
                styleId = R.style.vanVivautzyoGrey;
                break;
            case 13:
                styleId = R.style.vanVivautzyoChai;
                break;
            case 14:
                styleId = R.style.vanVivautzyoPink;
                break;
            case 15:
                styleId = R.style.vanVivautzyoOcean;
                break;
            case 17:
                styleId = R.style.vanVivautzyoMili;
                break;
            case 1001:
                styleId = R.style.vanVivautzyoDarkGrey;
                break;
            default:
                styleId = R.style.vanVivautzyoPurple;
        }
        return styleId;
    }

    public static int getOpsValue(int val) {
        return Ops.getStat(val, -1);
    }

    /**
     * Shows the restart notice at most once a minute: a long toast without fab, otherwise an
     * indefinite snackbar whose OK button clears the timer.
     */
    public static void showRestartNotice(Context ctx, View fab) {
        long now = System.currentTimeMillis();

        if (lastRestartNoticeTime > 0 &&
                now - lastRestartNoticeTime < 60000) {
            return;
        }

        final String msg = ctx.getString(R.string.restart_to_apply);
        if (fab == null) {
            AppUtils.showLongToast(ctx, msg);
        } else {
            AppUtils.showSnackbar(ctx, fab, msg,
                    "indefinite",null,null);
        }

        lastRestartNoticeTime  = now;
    }

    public static void openRegistration(Context ctx) {
        if (ctx == null)
            return;

        Intent intentRegistration = new Intent(ctx, Modules.class);
        intentRegistration.setAction("register");
        ctx.startActivity(intentRegistration);

    }

    public static int defaultOpsValue = -1;
    /**
     * Theme id used when themes are unavailable, locked or unset; also the lowest id that
     * getThemeId, getIntPref and setThemeId allow.
     */
    private final static int DEFAULT_THEMEID = 10;

    public static void startTaskList(Context context, byte destination, int destinationId, int categoryId) {
        Intent tlIntent = new Intent(context, TaskList.class);
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(tlIntent, extras);
        }
        tlIntent.putExtra("destination", destination);
        tlIntent.putExtra("destinationId", destinationId);
        tlIntent.putExtra("categoryId", categoryId);
        tlIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(tlIntent);
    }

    /**
     * Returns {status, uri}: "error" for request code 0, no data or no extras, "ok" otherwise. The
     * uri is filled only for a pick that is neither the app's default nor the system default
     * ringtone; a default or silent pick gives "ok" with a null uri.
     */
    public static String[] parseRingtoneResult(int requestCode, int resultCode, Intent data) {
        String[] result = { "error", null };
        if (requestCode == 0) {
            return result;
        }

        if (data == null) {
            return result;
        }
        Bundle rdtras = data.getExtras();
        String newSound = null;

        if (rdtras != null) {
            logError("SSound has extras");
            if (rdtras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
                logError("SSound picked NOT null");

                Uri uri = (Uri) rdtras.get(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                newSound = uri.toString();
                logError("SSound newSound=" + newSound);

                if (!uri.equals(Settings.defaultNotificationSound) && !uri.equals(android.provider.Settings.System.DEFAULT_RINGTONE_URI)) {
                    logError("SSound result OK 2");
                    result[0] = "ok";
                    result[1] = newSound;
                } else {
                    logError("SSound result OK 1");
                    result[0] = "ok";
                }
            } else {
                logError("SSound picked null");
                result[0] = "ok";
            }
        } else {
            logError("SSound NO extras");
        }
        return result;
    }

    public static int getNrGoals(int stateId, int valueId) {
        int retVal = Ops.getStat(stateId, valueId);
        logError("nrGoals=" + retVal + " for stateId=" + stateId + ", valueId=" + valueId);

        return retVal;
    }

    /**
     * Applies the theme style and the language setting to the activity and returns the theme id,
     * which hasScreenChanged can compare later.
     */
    public static int applyThemeToActivity(Activity activity) {
        int retVal = getThemeId(activity);
        applyTheme(activity, retVal);
        applyLocale(activity);

        return retVal;
    }

    /**
     * Returns 10 whenever the themes module is missing. While the cache is unset or holds 10, it
     * also returns 10 unless the module version is met, themes are unlocked, a trial runs or the
     * legacy module is on; an unset cache is then filled from themeId, raised to at least 10. A
     * cached 10 keeps taking this branch, so the check repeats on each call while the default
     * theme is in use.
     */
    public static int getThemeId(Context context) {
        if (!Modules.isModuleAvailable(context, R.integer.mod_themes_id, 300)) {
            return DEFAULT_THEMEID;
        }

        if (themeId <= -1 || themeId == DEFAULT_THEMEID) {
            if (context == null) {
                logWithTag("e", "getThemeId: context null, returning default theme");
                return DEFAULT_THEMEID;
            }


            if (!(Modules.meetsModuleVersion(context, R.integer.mod_themes_id)) && !isThemesUnlocked(context)
                    && !isOnTrial(context) && !Modules.isLegacyModuleEnabled(context, R.integer.mod_themes_id)) {
                logWithTag("w", "not support, not unlocked, not on trial");
                return DEFAULT_THEMEID;
            }

            if (themeId < 0) {
                Conf.setDefaultInt("themeId", DEFAULT_THEMEID);
                themeId = getIntPref(context, "themeId");
                themeId = (themeId < DEFAULT_THEMEID) ? DEFAULT_THEMEID : themeId;
            }
        } else if (themeId < DEFAULT_THEMEID) {
            themeId = DEFAULT_THEMEID;
        }
        return themeId;
    }

    public static void setOpsFlag(Context context, int timeFrame, int agMethodId) {
        Ops.enqueuePair(timeFrame, agMethodId);
    }

    /**
     * True while now is before themesTrialEnd. The end is read from preferences while the cache is
     * 0 or below, so a stored 0 is reread on every call.
     */
    public static boolean isOnTrial(Context context) {
        Long now = System.currentTimeMillis();
        if (lastStamp <= 0) {
            lastStamp = getLongPref(context, "themesTrialEnd");
            logError("onTrial: got from Prefs: "  + lastStamp);
        }
        if (lastStamp > now) {
            logError("onTrial: returning true - still on trial");
            return true;
        }
        logError("onTrial: returning not on trial: now = " + now + ", trial end = " + lastStamp);
        return false;
    }

    public static ImageButton findReplaceButton(LinearLayout dialogLayout) {
        if (dialogLayout == null) {
            return null;
        } else {
        	return (ImageButton) dialogLayout.findViewById(getReplaceButtonId());
        }
    }

    public static int getReplaceButtonId() {
        return R.id.btn_replace;
    }

    public static int getShortenButtonId() {
        return R.id.btn_md_shorten;
    }

    public static int getNotesButtonId() {
        return(R.id.btn_notes);
    }

    public static int getAddButtonId() {
        return(R.id.add_button);
    }

    public static LinearLayout getLinearLayout(Context context, String key) {
        return getDialogLayout(context, key);
    }

    /**
     * Adds a number input row for hiding notifications; a non-blank labelPrefValue must be a whole
     * number, and only values of 0 or more preset the field.
     */
    public static void addHideNotifRow(FlexibleDialog fDialog, String labelPrefParam, String labelPrefValue, int dialogId) {
    	fDialog.addRow("numberInput", "hideNotif");
        if (!AppUtils.isBlank(labelPrefParam)) {
        	fDialog.setPrefKey(labelPrefParam);
        }
        fDialog.setDialogId(dialogId);
        fDialog.setTextRes(R.string.hide_notif);
        fDialog.setHintResource(R.string.off);
        if (!AppUtils.isBlank(labelPrefValue)) {
        	int value = Integer.valueOf(labelPrefValue);
            if (value >= 0) {
            	fDialog.setInitialIntValue(value);
            }
        }
    }

    /**
     * Adds spacers, two headings and the weekday and hour pickers, tagging every row with abCode
     * as its preference key when one is given; prfcValue and prfhValue preset the days and the
     * hours.
     */
    public static void addAllowedDaysHoursRows(FlexibleDialog fDialog, String abCode, String prfcValue, String prfhValue) {
        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 16);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("separator", "sepPermittedDays");
        fDialog.setH3Res(R.string.notif_allowed_days);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }

        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 4);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("WEEKDAYS", "allowedDays");
        fDialog.setInitialValue(prfcValue);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }

        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 16);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("separator", "sepPermittedHours");
        fDialog.setH3Res(R.string.notif_allowed_hours);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }

        fDialog.addRow("SPACER_MINI", "spacer");
        fDialog.putInt("height", 4);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
        fDialog.addRow("HOURS", "allowedHours");
        fDialog.setInitialValue(prfhValue);
        if (!AppUtils.isBlank(abCode)) {
        	fDialog.setPrefKey(abCode);
        }
    }

    /**
     * The nagger frequency is in minutes: 60 gives 3600000 ms.
     */
    public static long getNaggerIntervalMillis(Context context) {
        return (getNaggerFrequency(context) * 60000L);
    }

    /**
     * Numbers and numeric text are formatted in the default locale; other objects use toString and
     * null gives an empty string. nrDecimals above 0 fixes that many decimals with grouping, so
     * 1234.5 with 2 gives "1,234.50" in an English locale; the value passes through Float first,
     * so large values lose precision.
     */
    public static String formatNumber(Object arg, int nrDecimals) {
        if (arg == null) {
            return "";
        }
        try {
            if (arg instanceof Number || isNumeric(arg.toString())) {
                if (nrDecimals <= 0) {
                    if (arg instanceof Number) {
                        return numberFormat.format(arg);
                    }
                    else {
                        return numberFormat.format(Double.valueOf(arg.toString()));
                    }
                }

                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(nrDecimals);
                df.setMaximumFractionDigits(nrDecimals);
                df.setMinimumIntegerDigits(1);
                df.setGroupingSize(3);

                return df.format(Float.valueOf(arg.toString()));
            } else {
                return arg.toString();
            }
        } catch (Exception e) {
            logThrowable(e);
            return arg.toString();
        }
    }

    /**
     * For a stored TTS value the dialog is preset with its text part and its language; for
     * anything else with textTranslated and the engine's language.
     */
    public static FlexibleDialog createTtsDialog(Context context, IconSet iconSet, String textOriginal, String textTranslated) {
        String message = null;
        String locale = getLocale2(context);

        if (!AppUtils.isBlank(textOriginal) && textOriginal.startsWith("TTS:")) {
            locale = getLocaleFromParts(context, textOriginal);
            message = getLastLabelPart(textOriginal);
        } else {
            message = textTranslated;
        }

        return DialogFactory.createInputDialog(context, iconSet,	context.getString(R.string.tts_text),
                context.getString(R.string.tts_text),
                null, null, null, null, null, null,
                null, message, locale, true);
    }

    public static void startReminders(Context context, byte destination, int destinationId) {
        Intent remIntent = new Intent(context, Reminders.class);
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(remIntent, extras);
        }
        remIntent.putExtra("destination", destination);
        remIntent.putExtra("destinationId", destinationId);
        remIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(remIntent);
    }

    public static void startPromo(Context context) {
        Intent promoIntent = new Intent(context, Promo.class);
        context.startActivity(promoIntent);
    }

    /**
     * NEW_TASK is set, so a context that is not an activity can start the screen.
     */
    public static void startMuteUntil(Context context, int notifId, String from) {
        Intent muIntent = new Intent(context, MuteUntil.class);
        muIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        muIntent.putExtra("NOTIF_ID", notifId);
        muIntent.putExtra("caller", from);
        context.startActivity(muIntent);
    }

    /**
     * Content URI of the add-task provider that updateIncludeFlags writes to.
     */
    public static Uri getAddTaskUri() {
        return Uri.parse("content://com.valtalio.goalist.auxiliary.AddTaskProvider/");
    }

    /**
     * Types 2 and 3 share one message; types without a message give an empty string.
     */
    static String getNoStatsResultsText(Context context, int statsType) {
        int messageId;
        if (statsType == 3 || statsType == 2) {
            messageId = R.string.stats_no_results_value_goal;
        } else if (statsType == 4) {
            messageId = R.string.stats_no_results_task_group;
        } else if (statsType == 1) {
            messageId = R.string.stats_no_results_tag;
        } else {
            messageId = -1;
        }
        if (messageId == -1) {
            return "";
        }
        return getStringOrDefault(context, messageId, "");
    }

    /**
     * Copies the navigation extras into source, writing defaults for missing ones: destination
     * 100, ids and positions -1, an empty operation and 1440 day minutes. The caller is copied
     * only when present. Launchers call this first and then override destination and
     * destinationId.
     */
    public static void copyNavigationExtras(Intent source, Bundle extras) {
        if (source != null && extras != null) {
            if (extras.containsKey(ActionType.CALLER.name())) {
                source.putExtra(ActionType.CALLER.name(), extras.getString(ActionType.CALLER.name()));
            }
            source.putExtra("destination", extras.getByte("destination", (byte) 100));
            source.putExtra("destinationId", extras.getInt("destinationId", -1));
            String tString = extras.getString("operation");
            source.putExtra("operation", tString == null ? "" : tString);
            source.putExtra("position", extras.getInt("position", -1));
            source.putExtra("addBefore", extras.getInt("addBefore", -1));
            source.putExtra("addAfter", extras.getInt("addAfter", -1));
            source.putExtra("dayMinutes", extras.getInt("dayMinutes", 24 * 60));
        }
    }

    public static void startProjectCard(Context context, byte destination, int destinationId, int projectId) {
        Intent prjIntent = new Intent(context, ProjectCard.class);
        Bundle extras = ((Activity) context).getIntent().getExtras();
        if (extras != null) {
            copyNavigationExtras(prjIntent, extras);
        }
        prjIntent.putExtra("destination", destination);
        prjIntent.putExtra("destinationId", destinationId);
        prjIntent.putExtra("projectId", projectId);
        prjIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(prjIntent);
    }

    /**
     * Values of 0 or below are ignored.
     */
    public static void setOpsLimit(Context context, int maxActive) {
        if (maxActive <= 0) {
            return;
        }
        Ops.enqueueGoal(maxActive);
    }

    /**
     * Sums the database aggregate over a sliding window of aggInterval days for seriesLength
     * points, each labelled with the window's last day: with aggInterval 2 and day values 1, 0, 3
     * the points are 1 and 3. Both standard keys are filled.
     */
    public static Map<String, GraphData> buildGraphData(Context context, GoalistDatabase db, IconSet iconSet, int limit, String fromDay,
                                                        int seriesLength, int aggInterval, int threshold, int goal, int rangeFrom, int rangeTo) {
        Map<String, GraphData> dataSeries = createDataSeriesMap();
        GraphData dtBase = db.getAggregate(limit, fromDay);
        Map<String, GraphData> tdSeries = ChartUtils.buildDataPoints(dtBase, fromDay, aggInterval + seriesLength - 1, 0);
        int total = 0;
        GraphData tdSet = tdSeries.get("dataPoints");
        GraphData gdMisses = tdSeries.get("missingDataPoints");
        gdMisses.onLabelChanged("0");
        GraphData graphData;

        // sum of the first aggregation window
        for (int i = 0; i < aggInterval; i++) {
            total += tdSet.getY(i);
        }

        graphData = new GraphData();
        graphData.setThreshold(threshold);
        graphData.setGoal(goal);
        graphData.setRangeFrom(rangeFrom);
        graphData.setRangeTo(rangeTo);
        for (int i = 0; i < seriesLength; i++) {
            graphData.addPointWithColor(
                    tdSet.getX(computeEndIndex(i, aggInterval)),
                    total,
                    resolveStatusIndex(context, iconSet, threshold, total, goal, rangeFrom, rangeTo)
            );
            // slide the window one step forward
            if (i < (seriesLength - 1)) {
                total = total - tdSet.getY(i);
                total = total + tdSet.getY(i + aggInterval);
            }
        }
        dataSeries.put("dataPoints", graphData);
        dataSeries.put("missingDataPoints", gdMisses);

        return dataSeries;
    }

    /**
     * Forwards to addMultipleTasks with no intent, so the current activity's intent supplies the
     * extras. Arguments keep their order, so actionState is the minutes available, projectId the
     * position and criteria the operation.
     */
    public static Map<String, Integer> buildStatsMap(Context context, GoalistDatabase db, int actionState, List<Task> items, byte destination,
                                                     int destinationId, int projectId, String criteria,
                                                     boolean mayAddProjects, boolean isGlobal) {
        return addMultipleTasks(null, context, db, actionState, items, destination, destinationId, projectId,
                criteria, mayAddProjects, isGlobal);
    }

    // version name followed by version code and feature flags
    public static String buildDebugInfo(Context context) {
        // The result reads "name (code/166/abc/n)", where a, b and c are 0 or 1 for vote power,
        // day items and a busy day, and n is the module count.
        return String.format("%s (%s/%s/%s%s%s/%s)", getVersionName(context), getVersionCode(context), 166,
                Modules.hasVotePower(context) ? "1" : "0", Ops.hasDayItems(context) ? "1" : "0", !Ops.isDayBusy(context) ? "0" : "1",
                Modules.getModuleCount(context));
    }

    public static boolean isBasicUnlocked(Context context) {
        return isNetworkAvailable(context, 0);
    }

    public static boolean isAdvancedUnlocked(Context context) {
        return isNetworkAvailable(context, 1);
    }

    /**
     * Minutes between reminder reschedules. Without a cached Conf value, a busy day uses the
     * resource default, a day with items 60 and other days 120; otherwise Conf's value. The stored
     * text is parsed only to catch a non-number, which resets it to the default. Results below 1
     * also give the default.
     */
    public static int getNaggerFrequency(Context context) {
        int naggerFreq = -1;
        int defFreq = getRescheduleFreq(context);

        try {
            String v = getStringPref(context, "notifRescheduleFreq");
            naggerFreq = isBlank(v) ? -1 : Integer.valueOf(v);
            if (!Conf.hasCachedValue(context, "notifRescheduleFreq")) {
                naggerFreq = Ops.isDayBusy(context) ? defFreq : Ops.hasDayItems(context) ? 60 : 120;
            } else {
                naggerFreq = Conf.getInt2(context, "notifRescheduleFreq");
            }
        } catch (NumberFormatException nfe) {
            logException("e", "getNaggerFrequency:", nfe);
            savePrefInt(context, "notifRescheduleFreq", defFreq, true); // wrong value set, overwrite
        }

        return naggerFreq >= 1 ? naggerFreq : defFreq; // minimum value is 1
    }

    /**
     * Returns the time format index from loadTimeFormat, loading it while the cache is below 0.
     */
    public static int getNagCount(Context context) {
        if (defaultMinusOne < 0) {
            AppUtils.loadTimeFormat(context);
        }
        return defaultMinusOne;
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (context == null) ? null : (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void scrollToViewTop(ScrollView scrollView, View view, Handler handler) {
        scrollToViewTopDelayed(scrollView, view, handler, false, -1);
    }

    /**
     * Scrolls so the view's top edge is at the top of the scroll view. With waitBeforeExecution
     * the delay is maxWaitingTime, or 300 ms when that is -1; otherwise 0. getTop is read when the
     * runnable runs, after any layout in between.
     */
    public static void scrollToViewTopDelayed(final ScrollView scrollView, final View view, Handler handler, boolean waitBeforeExecution, long maxWaitingTime) {
        if (handler == null || scrollView == null || view == null) {
            logWithTag("e", "Not scrollToViewTop: returning because: handler=" + handler + "scrollView=" + scrollView + "view=" + view);
            return;
        }
        if (waitBeforeExecution) {
            maxWaitingTime = (maxWaitingTime == -1) ? 300 : maxWaitingTime;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, view.getTop());
            }
        }, waitBeforeExecution ? maxWaitingTime : 0);
    }

    public static void updateOps(Context context, int delay, int limit) {
        Ops.pendingUpdateMgr(context, 10, delay, limit);
    }

    /**
     * Ids without a case, 10 included, give the purple theme's name, as in getThemeStyle.
     */
    public static String getVanVivautzyoThemeName(Context context, int themeId) {
        int resolvedId = R.string.theme_van_vivautzyo_purple;

        switch (themeId) {
            case 11:
                resolvedId = R.string.theme_van_vivautzyo_green;
                break;
            case 12:
                resolvedId = R.string.theme_van_vivautzyo_grey;
                break;
            case 13:
                resolvedId = R.string.theme_van_vivautzyo_chai;
                break;
            case 14:
                resolvedId = R.string.theme_van_vivautzyo_pink;
                break;
            case 15:
                resolvedId = R.string.theme_van_vivautzyo_ocean;
                break;
            case 17:
                resolvedId = R.string.theme_van_vivautzyo_mili;
                break;
            case 1001:
                resolvedId = R.string.theme_van_vivautzyo_dark_grey;
                break;

        }

        return context.getString(resolvedId);
    }

    public static void setupMenu(Context context, Menu menu) {}

    public static int selectedIndex = -1;
    public static int selectedId = -1;

    public static void applyTheme(Activity activity, int theme) {
        activity.setTheme(getThemeStyle(theme));
    }

    /**
     * Adds, replaces or splits tasks in a day list (destination 100) or task set (101) given by
     * destinationId. The mode comes from operation or the extras. In the add modes each task is
     * fitted into the minutes left under availableMinutes: the first that does not fit is
     * shortened to the rest and every later one skipped. Returns counts under "shortened" and
     * "skipped", then navigates or shows a dialog listing what was shortened or skipped.
     */
    public static Map<String, Integer> addMultipleTasks(Intent intent, Context context, GoalistDatabase db, int availableMinutes,
                                                        List<Task> source, byte destination, int destinationId,
                                                        int position, String operation, boolean finishTab, boolean toMainTab) {

        // Main remembers the day list being added to before any check, also when the call later
        // stops early.
        if (destination == 100) Main.lastAddedState = destinationId;

        Map<String, Integer> data = new HashMap<String, Integer>();
        data.put("shortened", 0);
        data.put("skipped", 0);

        // Sanity check
        if (destinationId == -1) {
            logMessage(context, "e", "addMultipleTask: destinationId=-1", null);
            return data;
        }

        Bundle extras = ((intent == null) ? ((Activity) context).getIntent() : intent).getExtras();
        String mode = (operation == null) ? getOperation(extras) : operation;

        // Without a position argument the extras decide: position, addBefore, or addAfter plus
        // one.
        if (position < 1) {
            position = getInsertPosition(extras);
        }

        if (db == null || !db.isDatabaseOpen()) {
            db = GoalistDatabase.getInstance(context);
        }

        TaskSet set = null;
        List<ChecklistTask> dayTasks = null;
        String newTaskStatus = null;

        if (destination == 101) {
            set = db.getTaskSetById(destinationId);

        } else if (destination == 100) {
            dayTasks = (destinationId == Ops.getTodayId(context)) ? Ops.getDayList(context) : db.getDayTasksForList(destinationId, "addMultipleTasks");

            // addAgain adds as active; other modes copy the status of the task at the 1-based
            // position when it exists, and otherwise leave it null.
            if (mode.equals("addAgain")) {  // Use the default status
                newTaskStatus = "active";
            } else if (dayTasks != null && dayTasks.size() > 0 && position > 0 && position <= dayTasks.size()) {  // Use position to find status of task
                newTaskStatus = dayTasks.get(position - 1).getStatus();
            }
        }

        // Minutes already used: the set's total, or the day list's sum reloaded here. With
        // neither, it starts at 1440, a full day.
        int usedTotal = 1440;
        if (set != null) {
            int setId = set.getId();
            List<Task> tasksNow = db.getSetTasks(setId);
            usedTotal = TaskSetsCard.totalMinutes(tasksNow);
        } else if (dayTasks != null) {
            dayTasks = (destinationId == Ops.getTodayId(context)) ? Ops.getDayList(context) : db.getDayTasksForList(destinationId, "addMultipleTasks2");
            usedTotal = Main.sumTaskDurations(dayTasks);
        }

        // These are needed when the limit is reached
        boolean limitHit = false;
        String shortenedTime = "";
        String addedTitle = "";
        String skippedTitles = "";
        for (int idx = 0; idx < source.size(); idx++) {
            Task current = source.get(idx);

            logError("MMM adding task=" + current.getTitle());

            if (containsString(mode, "add", "addAgain", "addBefore")) {  // Regular add tasks in any mode
                String action;
                if (limitHit) {
                    action = "skipped";
                } else {
                    int durationMinutes = current.getDuration();
                    if (durationMinutes <= 0) {
                        durationMinutes = current.getDefaultDuration();  // In case we are importing tasks
                    }

                    // With 1400 of 1440 minutes used, a 60-minute task is shortened to 40,
                    // limitHit is set and each later task is skipped.
                    int newDuration = usedTotal + durationMinutes;
                    boolean couldAdd = (newDuration <= availableMinutes);

                    if (!couldAdd) {  // if can't add the full task, add a part
                        durationMinutes = availableMinutes - usedTotal;
                        shortenedTime = DateTimeUtils.formatMinutes(context, durationMinutes);

                        if (current.isFdOn()) {
                            current.clearFdDefault();
                        }

                        action = "shortened";
                    } else {
                        action = "";
                    }
                    // Add the task only if some time is left
                    if (durationMinutes > 0) {
                        // Tasks go to consecutive positions starting at position; -1 leaves
                        // placement to the database call.
                        int insertPos = (position != -1) ? (position + idx) : position;

                        // Add task to the corresponding source
                        if (destination == 100) {
                            try {
                                // A task in a parallel group is given the id of a cloned group
                                // before it is added.
                                if (current.getParallelId() > 0) {  // Make a copy of previous parallel
                                    long parallelId = db.cloneParallel(current.getParallelId(), true);
                                    current.setParallelId(parallelId);
                                }

                                // Only a non-null result counts as added and uses up minutes; a
                                // failure is logged and the loop moves to the next task.
                                ChecklistTask taskId = db.addTaskToDayList(destinationId, current, insertPos, durationMinutes, false, newTaskStatus, true, true, usedTotal, false);

                                if (taskId != null) {
                                    if (isBlank(action)) {
                                        action = "added";
                                    }
                                    usedTotal += durationMinutes;
                                }

                            } catch (Exception e) {
                                logMessage(context, "e", "Failed to add task to day list", e);
                                continue;
                            }

                        } else if (destination == 101) {
                            current.setDuration(context, durationMinutes);
                            try {
                                db.addTaskToSet(current, set.getId(), true, insertPos);

                                if (isBlank(action)) {
                                    action = "added";
                                }
                                usedTotal += durationMinutes;
                            } catch (Exception e) {
                                logMessage(context, "e", "Failed to add task to set", e);
                                continue;
                            }
                        }
                    } else {
                        action = "skipped";
                    }
                }

                if (action.equals("shortened")) {
                    addedTitle = current.getTitle();

                    data.put("shortened", data.get("shortened") + 1);

                    limitHit = true;

                } else if (action.equals("skipped")) {
                    if (!skippedTitles.equals("")) skippedTitles += "\n";
                    skippedTitles += "- " + current.getTitle();

                    data.put("skipped", data.get("skipped") + 1);

                    limitHit = true;
                }

            } else if (mode.equals("replace")) {
                logWithTag("i", "MODE_REPLACE start");

                // When Ops reports more than one stat, replacing is left to Main through
                // AFTER_REPLACE_MULTI with the task id, and nothing is replaced here.
                if (Ops.getStatCount() > 1) {
                    if (destination == 100) {
                        openMainWithAction(context, null, "AFTER_REPLACE_MULTI", "taskId", current.getTaskId());
                    }

                    if (finishTab) {
                        ((Activity) context).finish();
                    }
                    return data;
                }

                // Find the task to replace
                // Get position if not passed already
                if (position < 1 && extras != null) {
                    position = extras.getInt("position", -1);
                } else if (position < 1) {
                    logWithTag("e", "position missing and no extras");
                    break;
                }

                // Only the first task of source is used for a replace, at position in the day list
                // or set.
                logError("position=" + position + ", destination=" + destination);

                // Replace
                if (destination == 100) {
                    replaceTaskInDayList(db, current, destinationId, position, true);

                } else if (destination == 101) {
                    db.addTaskToSet(destinationId, position, current.getTaskId());
                }

                logWithTag("i", "MODE_REPLACE end");
                break;  // Get out of the loop after one execution

            } else if (destination == 100 && mode.equals("split")) {
                // Split needs a 1-based position, which becomes a 0-based index into dayTasks; the
                // split dialog then takes over with this source task.
                int taskPos = -1;

                if (position > 0) {  // Position on action is first task == 1
                    taskPos = position - 1;
                } else if (position < 1 && extras != null) {
                    taskPos = extras.getInt("position", -1);
                    taskPos--;
                } else if (position < 1) {
                    logWithTag("e", "position missing and no extras");
                    break;
                }

                if (taskPos < 0) {
                    logWithTag("e", "taskIdx < 0");
                    break;
                }

                // Get the task on the day list to display minutes and allow a new division
                ChecklistTask dayTask = dayTasks.get(taskPos);
                if (dayTask == null) {
                    break;
                }

                // We need to fill the start time and end time, if they are not there yet
                if (dayTask.getStartTime() < 1) {
                    // Missing start and end times are derived from the day's date plus the
                    // durations of the tasks before it.
                    Calendar actualTime = (Calendar) DateTimeUtils.parseDate(db.getDayById(destinationId)).clone();
                    actualTime.add(Calendar.MINUTE, Main.sumDurations(dayTasks, 0, taskPos - 1));

                    long startTime = actualTime.getTimeInMillis();
                    long endTime = startTime + (dayTask.getDuration() * 1000 * 60);
                    dayTask.setStartTime(startTime);
                    dayTask.setEndTime(endTime);
                }

                // Show the split dialog with the new task
                showSplitTaskDialog(context, db, dayTask, current, finishTab, toMainTab);
                return data;
            }
        }

        // Done once after all tasks
        Ops.markSyncRequest("addMultipleTasksToDayList");
        // The sync and day-checked marks run once after the loop, also when nothing was added;
        // splits and multi-replaces returned earlier.
        Ops.markDayChecked(context, "addMultipleTasksToDayList");

        if (destination == 101) {
            Ops.markSettingsCheck("addMultipleTasksToDayList");
        }

        // Remember which tasks were just added
        if (destination == 100 && source.size() > 0) {
            // Main's selection records what was added: clock mode for a single appended task,
            // Main.tasks.size() for several appended ones, and the index before the insert point
            // for addBefore.
            if (source.size() == 1 && (mode.equals("add") || mode.equals("addAgain"))) {
                Main.clockMode = true;
                logError("setting mLastTaskJustAdded=true");

            } else if (mode.equals("add") || mode.equals("addAgain")) {
                Main.lastSelectedIdxC = Main.tasks.size();
                logError("setting mMultipleTasksJustAddedAtIdx=" + Main.tasks.size());

            } else if (source.size() == 1 && mode.equals("addBefore")) {
                Main.lastSelectedIdxD = position - 1;
                logError("setting mTaskJustAddedAtIdx=" + Main.lastSelectedIdxD);

            } else if (mode.equals("addBefore")) {
                Main.lastSelectedIdxC = position - 1;  // position -1 is the first added
                logError("setting mMultipleTasksJustAddedAtIdx=" + Main.lastSelectedIdxC);
            }
        }

        // Prepare message
        String extra = "";
        // The message names the shortened task with its new time, then lists the skipped titles
        // one per line.
        if (!addedTitle.equals("")) {
            extra += String.format(context.getString(R.string.add_task_shortened), addedTitle, shortenedTime);  // Colon is already added
        }

        // Add skipped message
        if (!skippedTitles.equals("")) {
            extra += (extra.equals("")) ? context.getString(R.string.add_task_had_to) : " " + context.getString(R.string.and);
            extra += " " + context.getString(R.string.add_task_skip) + "\n" + skippedTitles;
        }

        // Without skipped tasks no dialog appears: toMainTab opens the task set or Main with
        // AFTER_ADD_MULTI, and finishTab closes this screen. A shortened task alone therefore
        // shows no dialog.
        if (skippedTitles.equals("")) {
            if (toMainTab) {
                if (destination == 101) {
                    openTaskSetsCardWithAction(context, destination, destinationId, "AFTER_ADD_MULTI");
                    if (finishTab) ((Activity) context).finish();
                } else if (destination == 100) {
                    openMainWithAction(context, null, "AFTER_ADD_MULTI", null, null);
                    if (finishTab) ((Activity) context).finish();
                }
                return data;
            } else if (finishTab && (destination == 101 || destination == 100)) {
                ((Activity) context).finish();
                return data;
            }

            // If we are here, do not display the dialog
            return data;
        }

        int title = (destination == 100) ? R.string.day_full : R.string.task_set_full;

        String msg = extra;
        // For a single task that was skipped, the dialog says the list is full instead of listing
        // it.
        if (!skippedTitles.equals("") && source.size() == 1) {
            msg = context.getString(R.string.list_full);
        }

        // Show dialog
        View.OnClickListener listener = null;
        // The OK button repeats the navigation that the path without a dialog would have done.
        if (destination == 100 && toMainTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMain(context);
                    if (finishTab) ((Activity) context).finish();
                }
            };
        } else if (destination == 100 && finishTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            };
        } else if (destination == 101 && toMainTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTaskSetsCard(context, destination, destinationId);
                    if (finishTab) ((Activity) context).finish();
                }
            };
        } else if (destination == 101 && finishTab) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).finish();
                }
            };
        }

        DialogFactory.showOkDialog(context, context.getString(title), msg, listener);
        return data;
    }

    public static Button findButton(LinearLayout view) {
        return (view == null) ? null : (Button) view.findViewById(getButtonTextId());
    }

    public static String getAppPackage() {
        return "com.valtalio.goalist";
    }

    // Reads the goal settings and builds the matching graph data
    public static Map<String, GraphData> createGraphMap(Context context, GoalistDatabase db, IconSet icons, GoalSettings settings,
                                                        String searchFor, int numGraphics, int numPrevious) {
        // mtCondLMB 0 or 1 uses n as the target, any other value the range nF..nT. mtCond picks
        // the series: 0 sliding sums of the aggregate, 1 sliding maxima, 2 container counts. Other
        // values or a closed database return a map without the two standard keys.
        int goal = 0;
        int rangeFrom = 0;
        int rangeTo = 0;

        int mtCond = settings.getSetting("mtCond", 0);
        int mtCondLMB = settings.getSetting("mtCondLMB", 0);

        if (mtCondLMB == 0 || mtCondLMB == 1) {
            goal = settings.getSetting("n", 1);
        } else {
            rangeFrom = settings.getSetting("nF", 1);
            rangeTo = settings.getSetting("nT", 1);
        }

        Map<String, GraphData> yfxData = new HashMap<>();
        if (db != null && db.isDatabaseOpen()) {
            if (mtCond == 0) {
                int step = settings.getStep();
                yfxData = buildGraphData(context, db, icons, step, searchFor, numGraphics, numPrevious, mtCondLMB, goal, rangeFrom, rangeTo);

            } else if (mtCond == 1) {
                yfxData = buildGraphDataPoints(context, db, icons, settings, searchFor, numGraphics, numPrevious, mtCondLMB, goal, rangeFrom, rangeTo);

            } else if (mtCond == 2) {
                yfxData = buildContainerGraph(context,db, icons, settings, searchFor, numGraphics, numPrevious, mtCondLMB, goal, rangeFrom, rangeTo);
            }
        }

        return yfxData;
    }

    /**
     * 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean openDevWebsite(Context context) {
        sendAnalyticsEvent(context, "Other", "Other", "Dev website clicked");

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(context.getString(R.string.goalist_website)));

        if (!startActivitySafely(context, intent)) {
            DialogFactory.showAlert(context, R.string.error, R.string.install_browser);
            return false;
        }

        return true;
    }

    // Auxiliary function to scroll to the top of a scrollview
    // delay allows to not scroll right away, but after a short delay
    public static void scrollToTop(final ScrollView scrollView, final int scrollTo, Handler handler, boolean delay, long howLong) {
        if (handler == null || scrollView == null) {
            logWithTag("e", "Not scrollToViewTop: returning because: handler="+handler+"scrollView="+scrollView);
            return;
        }
        // With delay, howLong is used unless it is -1, which means 300 ms; without delay the
        // scroll is posted at once.
        long millis = (delay) ? ((howLong != -1) ? howLong:300) : 0;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollTo);
            }
        }, millis);
    }

    public static void openReports(Context context, byte source, int sourceId) {
        Intent intent = new Intent(context, Reports.class);

        // Pass on the extras already set by the launcher
        Bundle launcherExtras = ((Activity) context).getIntent().getExtras();
        if (launcherExtras != null) {
            copyNavigationExtras(intent, launcherExtras);
        }

        intent.putExtra("destination", source);
        intent.putExtra("destinationId", sourceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Copies the checklist item into a new Task, carrying over its enabled and pending flags, and
     * adds it through buildStatsMap; a missing or closed database does nothing.
     */
    public static void addTaskFromItem(Context context, GoalistDatabase db, int availableMinutes, ChecklistTask task, byte dest, int destId, int pos, String operation, boolean finishTab, boolean toMainTab) {
        if (db == null || !db.isDatabaseOpen()) {
            return;
        }

        Task newTask = new Task();
        newTask.copyFrom(context, task);
        newTask.setRemindEnabled(task.isEnabled());
        newTask.setFdEnabled(task.isPending());

        List<Task> tasks = new ArrayList<Task>();
        tasks.add(newTask);

        buildStatsMap(context, db, availableMinutes, tasks, dest, destId, pos, operation, finishTab, toMainTab);
    }

    public static int getButtonTextId() {
        return R.id.btn_txt;
    }

    /**
     * Returns the audio folder under external storage, creating it only when storage is writable,
     * so the File may not exist. null only when building it throws.
     */
    public static File getAudioStoreDir(Context context) {
        File file = null;
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            file = new File(sdCard, getAudioDirPath(context));

            if (sdCard.canWrite()) {
                file.mkdirs();
            } else {
                logWithTag("e", "getAudioStoreDirFile: SD card not writable");
            }

        } catch (Exception e) {
            logMessage(context, "e", "getAudioStoreDirFile exception:", e);
        }
        return file;
    }

    /**
     * Known operations are addBefore, addAgain, replace and split; anything else, or no extras, is
     * add.
     */
    public static String getOperation(Bundle extras) {
        final String MODE_ADD_BEFORE = "addBefore";
        final String MODE_ADD_AGAIN = "addAgain";

        if (extras != null) {
            final String REPLACE = "replace";
            final String SPLIT = "split";
            String operation = extras.getString("operation");

            if (operation != null && operation.equals(MODE_ADD_BEFORE)) {
                return MODE_ADD_BEFORE;
            }

            if (operation != null && operation.equals(MODE_ADD_AGAIN)) {
                return MODE_ADD_AGAIN;
            }

            if (operation != null && operation.equals(REPLACE)) {
                return REPLACE;
            }
            if (operation != null && operation.equals(SPLIT)) {
                return SPLIT;
            }
        }

        return "add";
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Logs an analytics event, then opens the url in a viewer. false when no viewer is installed,
     * after an alert, or on any error.
     */
    public static boolean openLinkInBrowser(Context context, String url) {
        if (context != null && url != null) {
            try {
                sendAnalyticsEvent(context, "Other", "Other", "Link click: " + url);

                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));

                if (!startActivitySafely(context, intent)) {
                    DialogFactory.showAlert(context, R.string.error, R.string.install_browser);
                    return false;
                }

                return true;

            } catch (Exception e) {
                logError("e", "openLinkInBrowser error:", e);
            }
        }

        return false;
    }

    /**
     * Sends at most one summary per 24 hours. The send time is stored before sending, so a failed
     * send also waits a day.
     */
    public static void sendAnalyticsSummary(Context context, String bound) {
        if (lastAnalyticsSummarySent <= 0) {
            lastAnalyticsSummarySent = getLongPref2(context, "lastAnalyticsSummarySent");
        }

        long timeNow = System.currentTimeMillis();

        // Allow sending only at most once per day
        if (timeNow - lastAnalyticsSummarySent < (1000 * 60 * 60 * 24)) {
            return;
        }

        lastAnalyticsSummarySent = timeNow;
        saveRelativeTime(context, "lastAnalyticsSummarySent", timeNow);
        logError("sendAnalyticsSummary: bound is: " + bound);

        sendAnalyticsEvent(context, "Usage", "User has NNN days planned", String.format("User has %s days planned", bound));
    }

    public static void openSettings(Context context, byte dest, int destId) {
        Intent intent = new Intent(context, Settings.class);

        // Pass on the extras already set by the launcher
        Bundle launcherExtras = ((Activity) context).getIntent().getExtras();
        if (launcherExtras != null) {
            copyNavigationExtras(intent, launcherExtras);
        }

        intent.putExtra("destination", dest);
        intent.putExtra("destinationId", destId);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public static void addTask(Context context, GoalistDatabase db, int availableMinutes, Task newTask, byte dest, int destId, int pos, String mode, boolean finishTab, boolean toMainTab) {
        if (newTask != null) {
            List<Task> tasks = new ArrayList<Task>();
            tasks.add(newTask);
            buildStatsMap(context, db, availableMinutes, tasks, dest, destId, pos, mode, finishTab, toMainTab);
        }
    }

    public static ImageButton findImageButton(LinearLayout view) {
        return (view == null) ? null : (ImageButton) view.findViewById(getBtnUpId());
    }

    /**
     * duration is in seconds: under an hour it is shown as seconds, longer as minutes. The parts
     * are joined by a space on a display wider than tall and by a line feed otherwise. Negative
     * values take the first branch.
     */
    static String formatDuration(Context context, int duration) {
        String anyWhere = (isLimitReached(context)) ? " " : "\n";

        if (duration < 60*60) {
            return DateTimeUtils.formatSeconds(context, duration, true, anyWhere);
        } else if (duration > 0) {
            return DateTimeUtils.formatMinutesWithUnit(context, (duration / 60), true, anyWhere);
        } else {
            return "";
        }
    }

    /**
     * Reads a time with 0 as default; a value in the future is pulled back to now and written
     * back.
     */
    public static long getLongPref2(Context context, String pref) {
        if (context == null) {
            Log.e("GLST_ERR","Null context");
            return 0;
        }

        long time = getPrefs(context).getLong(pref, 0);
        long changed = clampToNow(time);

        // Save time if it has changed at all
        if (changed != time) {
            saveRelativeTime(context, pref, changed);
        }

        return changed;
    }

    // Builds the graph data as a running sum over the previous values
    public static Map<String, GraphData> buildDataGraphs(Context context, GoalistDatabase db, IconSet icons, GoalSettings settings,
                                                         String searchFor, int numGraphics, int numPrevious, int threshold, int goal, int rangeFrom, int rangeTo) {

        // Start with initial map
        Map<String, GraphData> yfxData = createDataSeriesMap();

        // Get all days sorted by cday
        GraphData allDays = db.getTrackerDaysSince(settings.getStep(), searchFor);

        // mtYNv 0 counts days whose value is 1 and 1 counts days whose value is 2, through
        // isTransition; other settings count nothing. deeper picks the label for the missing
        // points from mt_type0_detail_values.
        int ynv = settings.getSetting("mtYNv", 0);
        int stepSearchFor = (ynv == 0) ? 2 : 1;
        int deeper = (ynv == 1) ? 0 : 1;

        Map<String, GraphData> chartData = ChartUtils.buildDataPoints(allDays, searchFor, (numGraphics - 1 + numPrevious), isTransition(stepSearchFor, ynv));

        // Add label and replace missing data points
        GraphData source = chartData.get("dataPoints");
        GraphData iconData = chartData.get("missingDataPoints");

        String[] detailTypes = context.getResources().getStringArray(R.array.mt_type0_detail_values);
        iconData.onLabelChanged(detailTypes[deeper]);

        yfxData.put("missingDataPoints", iconData);

        // Prepare source to detect transitions properly
        GraphData source2 = new GraphData();
        for (int i = 0; i < source.count(); i++) {
            int value = isTransition(source.getY(i), ynv);
            source2.addPoint(source.getX(i), value);
        }

        GraphData average = new GraphData();
        average.setThreshold(threshold);
        average.setGoal(goal);
        average.setRangeFrom(rangeFrom);
        average.setRangeTo(rangeTo);

        // Add points going back one by one from last
        int sum = 0;

        // First we need the initial sum (depending on number of previous values)
        for (int i = 0; i < numPrevious; i++) {
            int value = source2.getY(i);
            sum += value;
        }

        // Sliding window of numPrevious days over the 0/1 series, one point per step: with
        // numPrevious 3 and days 1, 0, 1, 1 both points are 2.
        for (int i = 0; i < numGraphics; i++) {
            int currentDate = computeEndIndex(i, numPrevious);

            average.addPointWithColor(source2.getX(currentDate), sum, resolveStatusIndex(context, icons, threshold, sum, goal, rangeFrom, rangeTo));

            if (i < (numGraphics - 1)) {
                // Adjust the sum for the average, based on the effect of the current day and the past-most day we used
                int lastDayNew = source2.getY(i);
                int oldDayRemoved = source2.getY(i + numPrevious);
                sum = sum - lastDayNew + oldDayRemoved;
            }
        }

        yfxData.put("dataPoints", average);

        return yfxData;
    }

    /**
     * Tries the market: link first and the web page second; an alert appears only when both fail.
     */
    public static void openPlayStore(Context context) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(AppUtils.getMarketLink()));

        if (!startActivitySafely(context, intent)) {
            intent.setData(Uri.parse(AppUtils.getPlayStoreLink()));

            if (!startActivitySafely(context, intent)) {
                DialogFactory.showAlert(context, R.string.error, R.string.install_play_browser);
            }
        }
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/*");
        intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.share_subject));
        intent.putExtra("android.intent.extra.TEXT", String.format("%s:\n\n%s\n\n", context.getString(R.string.share_body), getPlayStoreLink()));
        context.startActivity(intent);
    }

	public static LinearLayout findWrapButton(LinearLayout v) {
		if (v == null)return null;
		return (LinearLayout)v.findViewById(getBtnWrapId());
	}

	public static boolean isAdsEnabled(Context context) {
		// Check if vote power.
		if (Modules.hasVotePower(context)) return false;

		// If with no items, hide ads.
		if (!Ops.hasDayItems(context)) return false;

		return true;
	}

	// Reads a boolean preference; the default value comes from Conf.
	public static boolean getBooleanPref(Context context, String key) {
		if (context == null) {
			Log.e("GLST_ERR", "Null context");
			return false;
		}
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(key, Conf.getBoolean(context, key));
	}

	/**
	 * 0 for a zero value or total: 30 of 120 gives 25.0.
	 */
	public static float percentOfFloat(float value, float total) {
		if (value == 0 || total == 0)return 0.0f;
		float pct = (value*100.0f)/total;
		return pct;
	}

	/**
	 * Truncates toward zero: 1 of 3 gives 33.
	 */
	public static int percentInt(int value, int total) {
		return (int)percentFloat(value, total);
	}

	public static float percentFloat(int value, int total) {
		if (value == 0 || total == 0)return 0.0f;
		float pct = Float.valueOf(value*100.0f)/Float.valueOf(total);
		return pct;
	}

	// Change from oldValue to newValue in percent, rounded to the given scale.
	public static BigDecimal percentChange(int oldValue, int newValue, int scale) {
		BigDecimal change = new BigDecimal(0);
		// A zero base gives +100 for a rise and -100 otherwise, zero included: 40 to 50 gives
		// 25.00, 0 to 5 gives 100.00. The float result is rounded half-down to scale digits.
		if (oldValue == 0) {
			change = new BigDecimal(newValue > 0 ? 100 : -100);
		} else {
			change = new BigDecimal((float) (newValue - oldValue) * 100.0F / (float) oldValue);
		}
		return change.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
	}

	// Fraction (0..1) of goals with the given status among the counted goals.
	public static float percentGoals(int goal, int total, boolean incl_planned) {
		// Without the planned option the base is the sum of two stat groups, and goal 11 gives 0;
		// any zero count gives 0.
		if (AppUtils.getDefaultOpsValue()==0)return 0.0f;
		int nr_goals_done = getNrGoals(-1, total);
		if (!incl_planned) {
			if (goal == 11) {
				return 0.0f;
			}
			nr_goals_done = getNrGoals(33, total) + getNrGoals(22, total);
		}
		if (nr_goals_done==0)return 0.0f;
		int goals = AppUtils.getNrGoals(goal, total);
		if (goals==0)return 0.0f;
		float pct = ((Float)(Float.valueOf(goals)/Float.valueOf(nr_goals_done))).floatValue();
		AppUtils.logDebug("pctGoals="+pct+" for "+goals+" / "+nr_goals_done);
		return pct;
	}

	// Returns 1 for the pairs (1, 0) and (2, 1), else 0.
	private static int isTransition(int first, int second) {
		if (first == 1 && second == 0 || first == 2 && second == 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Index of the last day in a window starting at start: start 2 with 7 days ends at index 8.
	 */
	private static int computeEndIndex(int start, int count) {
		return start + count - 1;
	}

	/**
	 * Truncates: at density 1.5, 3 dp gives 4.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
	}

	public static int dpToPxFloat(Context context, Float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Element 0 is the horizontal container, followed by one icon layout per resource in order,
	 * each already added to it.
	 */
	public static View[] createViewRow(Context context, int ... views_res) {
		View[] views = new View[views_res.length+1];
		LinearLayout container = (LinearLayout) inflateLayout(context,	null, R.layout.views_container_horizontal);
		views[0] = container;
		int index = 1;
		for (int res_id : views_res) {
			LinearLayout v = inflateIconLayout(context, container, res_id);
			container.addView(v);
			views[index] = v;
			index++;
		}
		return views;
	}

	/**
	 * Each argument is an {icon, label} pair, added in order after the container in element 0.
	 */
	public static View[] createViewRows(Context context, int[] ... views_res) {
		View[] views = new View[views_res.length+1];
		LinearLayout container = (LinearLayout) inflateLayout(context,	null, R.layout.views_container_horizontal);
		views[0] = container;
		int index = 1;
		for (int res[] : views_res) {
			LinearLayout v = inflateIconWithLabel(context, container, res[0], res[1]);
			container.addView(v);
			views[index] = v;
			index++;
		}
		return views;
	}

	/**
	 * Request codes 100, 101 and 102 match the scopes setPermissionIcon and setStatusIcon know;
	 * other permissions get 0.
	 */
	private static int getPermissionRequestCode(String permission) {
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			return 100;

		} else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
			return 101;

		} else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
			return 102;
		}
		return 0;
	}

	/**
	 * Unknown permissions keep resId 0, which getStringOrDefault turns into null, so
	 * requestPermission shows no rationale for them.
	 */
	private static String getPermissionRationale(Context context, String permission) {
		int resId = 0;
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			resId = R.string.perm_rationale_write_sd;
		}

		if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
			resId = R.string.perm_rationale_record_audio;
		}

		if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
			resId = R.string.perm_rationale_read_phone_state;
		}

		return getStringOrDefault(context, resId, null);
	}

	public static void setPermissionIcon(IconSet iconSet, int requestCode, ImageView view) {

		if (view == null) {
			return;
		}

		int icon;

		if (requestCode == 100) {
			icon = IconSet.ICON_STORAGE_PERMISSION;
		} else if (requestCode == 102) {
			icon = IconSet.ICON_PHONE_PERMISSION;
		} else if (requestCode == 101) {
			icon = IconSet.ICON_AUDIO_PERMISSION;
		} else {
			return;
		}

		view.setImageResource(iconSet.getIcon(icon));
	}

	public static void setStatusIcon(IconSet iconSet, int requestCode, ImageView view) {

		if (view == null) {
			return;
		}

		int icon;

		if (requestCode == 100) {
			icon = IconSet.ICON_STORAGE_STATUS;
		} else if (requestCode == 102) {
			icon = IconSet.ICON_PHONE_STATUS;
		} else if (requestCode == 101) {
			icon = IconSet.ICON_AUDIO_STATUS;
		} else {
			return;
		}

		view.setImageResource(iconSet.getIcon(icon));
	}

	// Maps a value to "P", "F" or "U" by comparing it with the theme's state values.
	public static String getGoalStatusCode(Context context, int value) {
		IconSet iconSet = IconSet.forTheme(context, getThemeId(context));
		int valueP = iconSet.getColor(IconSet.COLOR_GOOD);
		String letter = "U";
		if (value == valueP) {
			letter = "P";
		} else if (value == iconSet.getColor(IconSet.COLOR_BAD)) {
			letter = "F";
		} else {
			iconSet.getColor(IconSet.COLOR_NEUTRAL);
		}
		return letter;
	}

	/**
	 * Chooses the builder by what the goal tracks. The start date lies span-2+offset days before
	 * today, so span 7 and offset 30 start 35 days back; the builders then cover span+offset-1
	 * days, 36 here, through today, as offset points each summing span days. Manual trackers of
	 * type 1 or 2 use createGraphMap, type 0 buildConditionGraphs; goals with cycles use
	 * buildGraphByCondition.
	 */
	public static Map<String, GraphData> loadGoalGraphs(Context context,
	                                                    GoalistDatabase db, IconSet iconSet,
	                                                    GoalSettings settings, int offset,
	                                                    boolean whenEnabledGraph, boolean hide) {
		Map<String, GraphData> GraphData = createDataSeriesMap();
		if (settings == null)return GraphData;
		final int span = settings.getSetting("x", 1);
		String today = DateTimeUtils.getTodayKey(context);
		String date = DateTimeUtils.formatDateOffset(context, today, (span-2+offset)*-1);
		if (db==null || !db.isOpen())return GraphData;

		if (settings.getStep()!=-1) {
			TaskObject ms = db.getManualTrackerById(settings.getStep());
			if (ms == null)return GraphData;
			int type = ms.readInt("type", -1);
			if (containsInt(new int[]{1, 2}, type)) {
				return createGraphMap(context, db, iconSet, settings, date, offset, span);

			} else if (type == 0) {
				return buildConditionGraphs(context, db, iconSet, settings, date, offset, span);
			}

		} else if (settings.getCycles()!=-1) {
			return buildGraphByCondition(context, db, iconSet, settings, date, offset, span, whenEnabledGraph, hide);
		}

		return GraphData;
	}

	/**
	 * mtCondLMB 0 or 1 uses n as the target, other values the range nF..nT; all of it goes to
	 * buildDataGraphs.
	 */
	public static Map<String, GraphData> buildConditionGraphs(
			Context context, GoalistDatabase db, IconSet iconSet, GoalSettings settings,
			String date, int offset, int span) {

		int mt_cond = settings.getSetting("mtCondLMB", 0);

		int val_1 = 0;
		int val_3 = 0;
		int val_4 = 0;

		if (mt_cond == 0 || mt_cond == 1) {
			val_1 = settings.getSetting("n", 1);

		} else {
			val_3 = settings.getSetting("nF", 1);
			val_4 = settings.getSetting("nT", 1);
		}

		return buildDataGraphs(
				context, db, iconSet, settings, date, offset, span,
				mt_cond, val_1, val_3, val_4);
	}

	public static void openTagList(Context context, byte destination, int itemId) {
		Intent intent = new Intent(context, TagList.class);
		Bundle extras = ((Activity) context).getIntent().getExtras();
		if (extras != null) {
			copyNavigationExtras(intent, extras);
		}
		intent.putExtra("destination", destination);
		intent.putExtra("destinationId", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static int getBtnWrapId() {
		return R.id.btn_wrap;
	}

	public static int getBtnUpId() {
		return R.id.btn_up;
	}

	/**
	 * Run in non-UI thread, then run uiHandler in UI thread.
	 */
	public static void setButtonTextAsync(final Context context, final Handler uiHandler, final Handler nonUiHandler, final Button button, final String text) {
		// With both handlers the text goes through the non-UI handler to the UI handler; with
		// either missing, a new thread posts it to the activity's UI thread. A null button or text
		// is only logged.
		String e = null;
		if (button == null) {
			e = "button is null";

		} else if (text == null) {
			e = "text is null";

		} else {
			if (uiHandler == null || nonUiHandler == null) {
				logWithTag("w", "uiHandler=" + uiHandler + ", nonUiHandler=" + nonUiHandler);
			}

			if (uiHandler != null && nonUiHandler != null) {
				nonUiHandler.post(new Runnable() {
					public void run() {
						uiHandler.post(new Runnable() {
							public void run() {
								try {
									button.setText(text);

								} catch (Exception ex) {
									logMessage(context, "e", "Error", ex);
								}
							}
						});
					}
				});

			} else {
				new Thread(new Runnable() {
					public void run() {
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								try {
									button.setText(text);

								} catch (Exception ex) {
									logMessage(context, "e", "Error", ex);
								}
							}
						});
					}
				}).start();
			}
		}
		if (e != null) {
			logWithTag("e", e);
		}
	}

	/**
	 * Counts distinct planned days over the last 3650 days and returns a range: "1-5", "6-30",
	 * then steps of 30, so 45 gives "31-60" and 61 gives "61-90"; no days gives "0".
	 */
	public static String getDaysBucket(Context context, String today) {
		GoalistDatabase db = GoalistDatabase.getInstance(context);
		if (db == null || !db.isOpen())return "0";
		String end = DateTimeUtils.formatDateOffset(context, today, -3650);
		Map<String, ?> stats = db.countDayListStats(end, today);
		int days = (Integer) stats.get(ActionType.COUNT_DISTINCT_DAYS.name());
		if (days==0)return "0";
		String bucket = null;
		if (days >= 1 && days <= 5)bucket = "1-5";
		if (days >= 6 && days <= 30)bucket = "6-30";
		if (days > 30) {
			int last_ten = ((days-1)/30);
			int i_end = (last_ten)*30;
			bucket = (i_end+1)+"-"+(i_end+30);
		}
		return bucket;
	}

	public static String getOpsValue(Context context) {
		return Ops.getDayLabel(context);
	}

	/**
	 * Nothing is sent in debug mode or when allowAnalytics is off; a new tracker is made from the
	 * XML config on each call, and failures are only logged.
	 */
	public static void sendAnalyticsEvent(Context context, String category, String action, String label) {
		try {
			AppUtils.logDebug(String.format("Analytics request to send: [%s|%s|%s]", category, action, label));
			// Do not track when debug mode.
			if (Main.debugDump)return;
			// Check whether analytics has been disabled by the user.
			if (!isAnalyticsAllowed(context))return;
			// Get tracker.
			com.google.android.gms.analytics.Tracker tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).newTracker(R.xml.ga_tracker);
			// Send event.
			com.google.android.gms.analytics.HitBuilders.EventBuilder event = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
			event.setCategory(category);
			event.setAction(action);
			event.setLabel(label);
			tracker.send(event.build());
			AppUtils.logDebug(String.format("Analytics sent event: [%s|%s|%s]", category, action, label));
		} catch (Exception ex) {
			logMessage(context, "e", "Error", ex);
		}
	}

	public static void reportActivityStart2(Context context) {
		try {
			// Do not track when debug mode.
			if (Main.debugDump)return;
			// Check whether analytics has been disabled by the user.
			if (isAnalyticsAllowed(context)) {
				AppUtils.logDebug("Running analytics reportActivityStart()");
				com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).reportActivityStart((Activity) context);
			}
		} catch (Exception ex) {
			logMessage(context, "e", "Error", ex);
		}
	}

	public static void reportActivityStop2(Context context) {
		try {
			// Do not track when debug mode.
			if (Main.debugDump)return;
			// Check whether analytics has been disabled by the user.
			if (isAnalyticsAllowed(context)) {
				AppUtils.logDebug("Running analytics reportActivityStop()");
				com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).reportActivityStop((Activity) context);
			}
		} catch (Exception ex) {
			logMessage(context, "e", "Error", ex);
		}
	}

	/**
	 * allowAnalytics defaults to true.
	 */
	public static boolean isAnalyticsAllowed(Context context) {
		// Do not track when debug mode.
		if (Main.debugDump)return false;
		// Check whether analytics has been disabled by the user.
		Conf.setDefaultBoolean("allowAnalytics", true);
		return AppUtils.getBooleanPref(context, "allowAnalytics");
	}

	public static String getCachedLabel(Context con) {
		if (currentSort==null) {
			loadDateFormat(con);
		}
		return currentSort;
	}

	public static String getMarketUrlPrefix() {
		return "market://details?id=";
	}

	public static String getPlayStorePrefix() {
		return "http://play.google.com/store/apps/details?id=";
	}

	public static String getPlayStoreLink() {
		return getPlayStorePrefix()+getAppPackage();
	}

	public static String getMarketLink() {
		return getMarketUrlPrefix()+getAppPackage();
	}

	public static String getCallerTrace() {
		// Starts at index 3 to pass over the frames of the stack-trace call itself, then skips
		// frames named log, run or getCallingMethods. The result lists up to five frames with the
		// outermost caller first, such as "onCreate (Main) > refresh (TaskCard)". The short class
		// name is added only for classes under com.valtalio.
		final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement e = null;
		int depth = 3;
		if (trace.length>depth) {
			e = trace[depth];
			depth++;
		}
		while (trace.length>depth
				&& (e.getMethodName().equals("log")
				|| e.getMethodName().equals("run")
				|| e.getMethodName().equals("getCallingMethods"))) {
			e = trace[depth];
			depth++;
		}
		int c = 0;
		String m = "";
		while (trace.length>depth) {
			String class_name = e.getClassName();
			String class_end = "";
			if (!AppUtils.isBlank(class_name) && class_name.startsWith("com.valtalio")) {
				String[] class_spl = class_name.split("\\.");
				if (class_spl.length>1) {
					class_end = class_spl[class_spl.length-1];
				}
			}
			if (e!=null && !e.getMethodName().equals("log") && !e.getMethodName().equals("run") && !e.getMethodName().equals("getCallingMethods")) {
				String method_name = e.getMethodName()
						+ (AppUtils.isBlank(class_end)?"":" ("+class_end+")")
						+ (AppUtils.isBlank(m)?"":" > "+m);
				m = method_name;
				c++;
				if (c>=5)break;
			}
			e = trace[depth];
			depth++;
		}
		return m;
	}

	/**
	 * GET through openUrlConnection and readResponse with no timeouts set; null on any failure.
	 */
	public static String fetchUrlContent(String address) {
		HttpURLConnection urlConnection = openUrlConnection(address);
		return readResponse(urlConnection);
	}

	/**
	 * Sends the values URL-encoded as UTF-8 form fields, with the names used as given. Null or
	 * unequal lists give null. Connect and read timeouts are 3 seconds each.
	 */
	public static String postForm(String address, List<String> params_names, List<String> params_values) {
		HttpURLConnection urlConnection = openUrlConnection(address);
		if (params_names==null) {
			logWithTag("e", "params is null");
			return null;
		}
		if (params_values==null) {
			logWithTag("e", "params is null");
			return null;
		}
		if (params_names.size()!=params_values.size()) {
			return null;
		}
		final StringBuilder urlParameters = new StringBuilder();
		try {
			for (int i=0; i<params_names.size(); i++) {
				if (i>0)urlParameters.append("&");
				String p_name = params_names.get(i);
				urlParameters.append(p_name+"="+URLEncoder.encode(params_values.get(i), "UTF-8"));
			}
		} catch (Exception e) {
			logError("e", "Error", e);
		}
		try {
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(3000);
			urlConnection.setReadTimeout(3000);
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");

			OutputStream output = null;
			try {
				output = urlConnection.getOutputStream();
				output.write(urlParameters.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				logError("e", "Error", e);
				return null;
			}
			return readResponse(urlConnection);
		} catch(Exception e) {
			logError("e", "Error", e);

		} finally {
			urlConnection.disconnect();
		}
		return null;
	}

	private static HttpURLConnection openUrlConnection(String address) {
		HttpURLConnection urlConnection = null;
		URL url = null;
		// The one setting for the app's servers: the system property goalist.servers (e.g.
		// http://127.0.0.1:8080) takes the place of the scheme and host that the code names.
		String servers = System.getProperty("goalist.servers");
		if (!isBlank(servers) && address != null) address = address.replaceFirst("^[a-z]+://[^/]+", servers);
		try {
			url = new URL(address);
		} catch (Exception e) {
			logError("e", "Error", e);
			return null;
		}
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (Exception e) {
			logError("e", "Error", e);
			return null;
		}
		if (urlConnection==null) {
			logWithTag("e", "urlConnection is null");
			return null;
		}
		return urlConnection;
	}

	public static void hideViewAsync(final Context context, final Handler uiHandler, final Handler nonUiHandler, final View view) {
		setViewVisibility(context, uiHandler, nonUiHandler, view, View.GONE);
	}

	/**
	 * Blank lines are hidden, so the button shows one line, two or none.
	 */
	public static LinearLayout createCallToActionButton(Context context, ViewGroup parent, String line1, String line2, View.OnClickListener listener) {
		LinearLayout btn = (LinearLayout) AppUtils.inflateLayout(context, parent, R.layout.button_call_to_action_wide_2_lines);

		// Read controls.
		TextView line1View = (TextView)btn.findViewById(R.id.line1);
		TextView line2View = (TextView)btn.findViewById(R.id.line2);

		// Update fields.
		if (line1View!=null) {
			if (isBlank(line1)) {
				line1View.setVisibility(View.GONE);
			} else {
				line1View.setText(line1);
				line1View.setVisibility(View.VISIBLE);
			}
		}
		if (line2View!=null) {
			if (isBlank(line2)) {
				line2View.setVisibility(View.GONE);
			} else {
				line2View.setText(line2);
				line2View.setVisibility(View.VISIBLE);
			}
		}

		if (listener!=null) {
			btn.setOnClickListener(listener);
		}
		return btn;
	}

	/**
	 * Icon with label using the theme's add-item icon; the label shows only when non-blank.
	 */
	public static LinearLayout getDialogLayout(Context context, String label) {

		LinearLayout btn = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.icon_with_label);

		if (!isBlank(label)) {
			TextView labelView = (TextView) btn.findViewById(R.id.msg);
			if (labelView != null) {
				labelView.setText(label);
				labelView.setVisibility(View.VISIBLE);
			}
		}

		int themeResId = getThemeResourceId(context, R.attr.ic_add_item);

		ImageView iconView = (ImageView) btn.findViewById(R.id.icon);
		iconView.setImageResource(themeResId);

		return btn;
	}

	public static void hideHeaderAndBorders(LinearLayout layout) {
		((LinearLayout) layout.findViewById(getExpanderHeaderId())).setVisibility(View.GONE);
		((LinearLayout) layout.findViewById(R.id.border_top)).setVisibility(View.GONE);
		((LinearLayout) layout.findViewById(R.id.border_bottom)).setVisibility(View.GONE);
		((LinearLayout) layout.findViewById(R.id.shadow)).setVisibility(View.GONE);
	}

	// A null icon picks a random one; 0 hides the icon.
	public static void setAdIcon(Context context, View v, Integer iconRes) {
		if (v==null)return;
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);
		if (iconView==null)return;

		if (iconRes == null) {
			int index = new Random().nextInt(5);
			// Five icons, one picked at random.
			iconRes = (new int[]{R.drawable.s_ic_cat_love, R.drawable.s_ic_cat_important, R.drawable.s_ic_cat_health,
					R.drawable.ic_notification, R.drawable.ic_menu_daylist_s})[index];
		}

		if (iconRes == null)return;

		if (iconRes.intValue() == 0) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageResource(iconRes);
		}
	}

	/**
	 * Blank text is replaced by a random ad_fallback_default entry, then shown as HTML in the
	 * regular font.
	 */
	public static void setAdText(Context context, View v, String defaultAdText) {
		if (v==null)return;
		TextView txtView = (TextView)v.findViewById(R.id.text);
		if (txtView==null)return;
		String adText = defaultAdText;

		if (isBlank(adText)) {
			String[] fallbacks = context.getResources().getStringArray(R.array.ad_fallback_default);
			if (fallbacks==null || fallbacks.length<=0) return;
			adText = fallbacks[(new Random()).nextInt(fallbacks.length)];
		}

		if (isBlank(adText))return;

		AppUtils.applyTypeface(txtView, Ops.regularFont);
		setHtmlText(txtView, adText);
	}

	public static void applyTypeface(TextView view, Typeface typeface) {
		if (typeface == null)return;
		if (view == null)return;
		view.setTypeface(typeface);
	}

	public static void setImageFromUri(ImageView view, String uriText) {
		if (view != null && uriText != null && !uriText.equals("")) {
			Uri uri = Uri.parse(uriText);
			if (uri != null) {
				view.setImageURI(uri);
			}
		}
	}

	public static int[] getChartColors() {
		return new int[] {R.color.pc_1,R.color.pc_2,R.color.pc_3,R.color.pc_4,R.color.pc_5,R.color.pc_6,R.color.pc_7,R.color.pc_8};
	}

	public static void openValueList(Context context, byte destination, int itemId, boolean markFinishPrevious) {
		Intent intent = new Intent(context, ValueList.class);
		Bundle originalIntentExtras = ((Activity)context).getIntent().getExtras();
		if (originalIntentExtras!=null) {
			AppUtils.copyNavigationExtras(intent, originalIntentExtras);
		}
		intent.putExtra("destination", destination);
		intent.putExtra("destinationId", itemId);
		if (markFinishPrevious) {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		context.startActivity(intent);
	}

	public static void openTaskCard(Context context, int requestCode, int taskId, int taskType) {
		Intent intent = new Intent(context, TaskCard.class);
		Bundle originalIntentExtras = ((Activity)context).getIntent().getExtras();
		if (originalIntentExtras!=null) {
			AppUtils.copyNavigationExtras(intent, originalIntentExtras);
		}
		intent.putExtra("taskId", taskId);
		intent.putExtra("taskType", taskType);
		context.startActivity(intent);
	}

	public static void openValueCard(Context context, byte destination, int destinationId, int itemId) {
		Intent intent = new Intent(context, ValueCard.class);
		Bundle originalIntentExtras = ((Activity)context).getIntent().getExtras();
		if (originalIntentExtras!=null) {
			AppUtils.copyNavigationExtras(intent, originalIntentExtras);
		}
		intent.putExtra("destination", destination);
		intent.putExtra("destinationId", destinationId);
		intent.putExtra("valueId", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void openThemesCard(Context context, byte destination, int destinationId) {
		Intent intent = new Intent(context, ThemesCard.class);
		Bundle originalIntentExtras = ((Activity)context).getIntent().getExtras();
		if (originalIntentExtras != null) {
			AppUtils.copyNavigationExtras(intent, originalIntentExtras);
		}
		intent.putExtra("destination", destination);
		intent.putExtra("destinationId", destinationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		context.startActivity(intent);
	}

	public static void openTaskSetsCard(Context context, byte destination, int destinationId) {
		openTaskSetsCardWithAction(context, destination, destinationId, null);
	}

	public static void openTaskSetsCardWithAction(Context context, byte destination, int destinationId, String activityAction) {
		Intent intent = new Intent(context, TaskSetsCard.class);
		if (activityAction != null) {
			intent.setAction(activityAction);
		}
		Bundle originalIntentExtras = ((Activity)context).getIntent().getExtras();
		if (originalIntentExtras!=null) {
			AppUtils.copyNavigationExtras(intent, originalIntentExtras);
		}
		intent.putExtra("destination", destination);
		intent.putExtra("destinationId", destinationId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * Calendar months start at 0, so this is 1 February 2000 at 00:00:00.000 in the default time
	 * zone.
	 */
	public static Calendar getBaseCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(2000, 1, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

    public static long lastTime = -1L;
    public static int lastIndex = -1;

    /**
     * Aggregates consecutive points having the same x value.<br>
     * Duration: returns the sum of Y values for each consecutive occurrence of x.<br>
     * Frequency: returns the number of times that each x value occurs consecutively.<br>
     * Example: <br>
     * input: ["Work", "Work", "Fun", "Work", "Work", "Work", "Sleep"],<br>
     * - "durationSum" output will be ["Work", "Fun", "Work", "Sleep"]<br>
     * - "occurrencesSum" outputs will be [["Work", 2], ["Fun", 1], ["Work", 3], ["Sleep", 1]]
     * @param graphData GraphData object to search for consecutive points
     * @param paramsVal Values: "durationSum" or "occurrencesSum"
     * @return A GraphData object containing the results of the aggregation
     */
    public static GraphData aggregateConsecutive(GraphData graphData, String paramsVal) {
        int n = graphData.count();

        // Empty set, return empty GraphData
        GraphData aggregated = new GraphData();
        if (n == 0) return aggregated;

        // A label other than the two known names adds no points, so the result is empty.
        boolean duration = paramsVal.equals("durationSum");
        boolean occurrences = paramsVal.equals("occurrencesSum");

        // Baseline point
        String previousX = graphData.getX(0);
        int currentY = graphData.getY(0);
        int currentOccurrences = 1;

        // Aggregate consecutive series and add aggregated points to output set
        for (int i = 1; i < n; i++) {
            String currentX = graphData.getX(i);
            int nextY = graphData.getY(i);

            if (previousX.equals(currentX)) {
                // Aggregate consecutive values
                currentOccurrences++;
                currentY += nextY;
            } else {
                // Add aggregated point to output set
                if (duration) aggregated.addPoint(previousX, currentY);
                else if (occurrences) aggregated.addPoint(previousX, currentOccurrences);

                // Start a new chain
                previousX = currentX;
                currentY = nextY;
                currentOccurrences = 1;
            }
        }

        // Add final aggregated point to output set
        if (duration) aggregated.addPoint(previousX, currentY);
        else if (occurrences) aggregated.addPoint(previousX, currentOccurrences);

        return aggregated;
    }

    public static void runOpsAction(Context context, int opsCode) {
        Ops.clearPendingAfterDelay(opsCode);
    }

    /**
     * The resource default is registered with Conf; a stored value that is not a number is
     * replaced by it.
     */
    public static int getDateFontSize(Context context) {
        int litersDefaultVal = Integer.valueOf(context.getString(
                R.string.sett_date_font_size_default_value));
        int dateFontSize = litersDefaultVal;
        try {
            Conf.setDefaultString("dateFontSize", dateFontSize + "");
            dateFontSize = Integer.valueOf(getStringPref(context, "dateFontSize"));
        } catch (Exception e) {
            savePrefString(context, "dateFontSize", dateFontSize + "", true);
        }
        return dateFontSize;
    }

    /**
     * Copies the quote, followed by its author on a new line after --, when the quote is
     * non-blank.
     */
    private static View.OnClickListener createCopyListener(final Context context,
            final String[] quote) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quote != null && quote.length >= 1 && !isBlank(quote[0])) {
                    String q = quote[0];
                    // Append description (quote[1])
                    if (quote.length >= 2 && !isBlank(quote[1]))
                        q += "\n-- " + quote[1];
                    copyToClipboard(context, q);
                    sendAnalyticsEvent(context, "Usage", "Other",
                        String.format("Option %s used", "copy a quote"));
                }
            }
        };
    }

    /**
     * Joins the body lines without line breaks and disconnects; null when reading fails.
     */
    private static String readResponse(HttpURLConnection urlConnection) {
        if (urlConnection == null) {
            logWithTag("e", "urlConnection is null");
            return null;
        }
        String jsonStr = null;
        try {
            logDebug("1");
            InputStream inputStream = urlConnection.getInputStream();
            logDebug("2");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            logDebug("3");
            StringBuilder buffer = new StringBuilder();
            logDebug("4");
            String inputLine;
            while ((inputLine = reader.readLine()) != null)
                buffer.append(inputLine);
            reader.close();
            jsonStr = buffer.toString();
            logDebug("5 got response: " + jsonStr);
            urlConnection.disconnect();
            logDebug("6");
        } catch (Exception e) {
            logError("e", "Error:", e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        return jsonStr;
    }

    // Returns an array holding the created container LL in the first position, followed by
    // the item layouts created for each {icon, label} pair in the arguments.
    public static View[] createLabeledIconButtons(Context context, int layoutId,
            int[]... positions) {
        View[] ids = new View[positions.length + 1];
        LinearLayout containerLL = (LinearLayout)inflateLayout(context, null,
                R.layout.views_container_horizontal);
        ids[0] = containerLL;
        int addIdx = 1;
        for (int[] position : positions) {
            LinearLayout ll = inflateIconLabelLayout(context, containerLL, position[0], position[1],
                    layoutId);
            containerLL.addView(ll);
            ids[addIdx] = ll;
            addIdx++;
        }
        return ids;
    }

    /**
     * Skips when the language equals the one last applied; otherwise writes getLocale into the
     * resource configuration and remembers the language. Errors are shown in an alert.
     */
    public static void applyLocale(Context context) {
        String lang = getLanguageSetting(context);
        if (appliedLanguage != null && appliedLanguage.equals(lang)) return;

        try {
            Configuration config = context.getResources().getConfiguration();

            config.locale = getLocale(context);
            context.getResources().updateConfiguration(config, null);
            appliedLanguage = lang;
        } catch (final Exception e) {
            DialogFactory.showAlertDialog(context, context.getString(R.string.error),
                    e.getLocalizedMessage(), null);
        }
    }

    public static void openWelcome(Context context) {
        Intent intent = new Intent(context, Welcome.class);
        context.startActivity(intent);
    }

    // Concat arrays of int (primitive type, NOT Integer)
    public static int[] concatIntArrays(int[]... lists) {
        int size = 0;
        for (int[] list : lists) size += list.length;
        int[] concatenated = new int[size];
        int index = 0;
        for (int[] list : lists) {
            System.arraycopy(list, 0, concatenated, index, list.length);
            index += list.length;
        }
        return concatenated;
    }

    public static boolean isNetworkAvailable(Context context, int networkType) {
        // Get a handle to the Connectivity Manager
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Get connectivity info for provided network type
        NetworkInfo netInfo = cm.getNetworkInfo(networkType);
        if (netInfo == null) return false;
        return netInfo.isAvailable();
    }

    public static int getRescheduleFreq(Context context) {
        return context.getResources().getInteger(R.integer.settings_default_reschedule_freq);
    }

    /**
     * Speaks the quote alone on a background thread, raising the volume if needed, on the music
     * stream with no word limit and no delimiter.
     */
    private static View.OnClickListener createReadListener(final Context context,
            final String[] quote) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quote != null && quote.length >= 1 && !isBlank(quote[0])) {
                    String q = quote[0];
                    startBackgroundTask(context, true, q, 0,0,200,0,"", null,true);
                    sendAnalyticsEvent(context, "Usage", "Other",
                            String.format("Option %s used", "Read a quote"));
                }
            }
        };
    }

    public static LinearLayout inflateIconWithLabel(Context context, ViewGroup parent,
            int iconId, int labelId) {
        return inflateIconLabelLayout(context, parent, iconId, labelId,
                R.layout.icon_with_label);
    }

    // Places 2 whole (NOT WRAPPED) views horizontally in equal sizes (one left, one right)
    // within a new LL_2
    public static LinearLayout placeInTwoColumns(Context context, int margin, View left,
            View right) {
        try {
            // Create horizontal view containing both items
            LinearLayout ll_2 = (LinearLayout)
                    inflateLayout(context, null, R.layout.ll_hor_2);
            if (ll_2 != null) {
                // Left and right neighbours (already set horizontal view alignment and
                // LP via R.layout.ll_hor_2)
                LinearLayout leftContainer = (LinearLayout) ll_2.findViewById(R.id.left);
                LinearLayout rightContainer = (LinearLayout) ll_2.findViewById(R.id.right);

                if (leftContainer != null && rightContainer != null) {
                    leftContainer.addView(left);
                    rightContainer.addView(right);

                    return ll_2;
                }
            }
        } catch(Exception ex){
            logError("e", "placeInLL:", ex);
        }
        return null;
    }

    public static void setLayoutSize(LinearLayout layout, int width, int height) {
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    // Shows the ascending/descending sort indicator on the provided button.
    static void setSortIndicator(Button button, String dir) {
        // header1 carries its icon on the right, every other header on the left.
        int ascDescDrawable = dir.equals("desc")? R.drawable.ic_button_sort_descending :
                R.drawable.ic_button_sort_ascending;

        if (button.getId() == R.id.header1)
            button.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, ascDescDrawable, 0);
        else
            button.setCompoundDrawablesWithIntrinsicBounds(
                    ascDescDrawable, 0, 0, 0);
    }

    public static String[] concatStringArrays(String[]... lists) {
        int size = 0;
        for (String[] list : lists) size += list.length;
        String[] concatenated = new String[size];
        int index = 0;
        for (String[] list : lists) {
            System.arraycopy(list, 0, concatenated, index, list.length);
            index += list.length;
        }
        return concatenated;
    }

    // Possibly too general method name. Use when checking for "OK" or error messages.
    public static boolean checkResultOk(Context context, String[] responseArr) {
        // Anything but "OK" in the first element is shown in an error dialog and gives false.
        String response = responseArr[0];
        String title = context.getString(R.string.error);
        if (response.equals("OK")) return true;
        else DialogFactory.showOkDialog(context, title, response, null);
        return false;
    }

    // The input argument 'context' CAN be null as long as the initialization was done previously with context != null
    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null && context == null) {
            Log.e("GLST_ERR", "Null context");
            return null;
        }
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs;
    }

    private static View.OnClickListener createShareListener(final Context context,
                                                           final String[] quote) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quote != null && quote.length >= 1 && !isBlank(quote[0])) {
                    String q = quote[0];
                    // Append description (quote[1])
                    if (quote.length >= 2 && !isBlank(quote[1]))
                        q += "\n-- " + quote[1];
                    shareText(context, context.getString(R.string.quote_share_subject), q);
                    sendAnalyticsEvent(context, "Usage", "Other",
                            String.format("Option %s used", "Share a quote"));
                }
            }
        };
    }

    /**
     * An icon id of 0 or below hides the icon; a label id above 0 shows the label.
     */
    public static LinearLayout inflateIconLabelLayout(Context context, ViewGroup parent,
            int iconId, int textId, int layoutId) {
        LinearLayout ll = (LinearLayout) inflateLayout(context, parent, layoutId);
        ImageView iconView = (ImageView) ll.findViewById(R.id.icon);
        if (iconView != null) {
            if (iconId > 0) iconView.setImageResource(iconId);
            else iconView.setVisibility(View.GONE);
        }
        if (textId > 0) {
            TextView label = ll.findViewById(R.id.msg);
            if (label != null) {
                label.setText(textId);
                label.setVisibility(View.VISIBLE);
            }
        }
        return ll;
    }

    public static void postRunnable(Context context, Handler handler, Runnable runnable,
            boolean blocking, boolean atFront) {
        // Posts with no delay through postRunnableDelayed.
        postRunnableDelayed(context, handler, runnable, blocking, atFront, 0);
    }

    // Selects an item from the list based on the provided index
    public static void setSpinnerPosition(Spinner spinner, int position) {
        spinner.setSelection(position);
    }

    // Resets the sort indicators of the provided buttons
    static void resetSortIndicators(int headerId, Button... otherButtons) {
        for (Button button : otherButtons) {
            if (button.getId() == R.id.header1)
                button.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.ic_button_sort_none, 0);
            else
                button.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_button_sort_none, 0, 0, 0);
        }
    }

    // Given lists of Strings, returns a string with all values concatenated, separated
    // by sepChar (a comma if sepChar is null)
    public static String joinStringLists(String sepChar, List<String>... lists) {
        if (lists == null) return "";
        StringBuilder sb = new StringBuilder("");
        sepChar = sepChar == null ? "," : sepChar;
        for (List<String> set : lists) {
            for (String str : set) {
                if (sb.length() > 0) sb.append(sepChar);
                sb.append(str);
            }
        }
        return sb.toString();
    }

    // Removes surplus child views from this group
    public static void trimChildViewsAsync(Handler handler, final int maxSize,
            final int ignorePrefix, final int ignoreSuffix, final LinearLayout group) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only trim when there are more children than required
                if (group.getChildCount() > maxSize + ignorePrefix + ignoreSuffix) {
                    // Compute 'required', 'total' and 'trim' amounts
                    int requiredForScrolling = maxSize + ignorePrefix + ignoreSuffix;
                    int totalChildren = group.getChildCount();
                    int trim = totalChildren - requiredForScrolling;

                    // With maxSize 5, prefix 1, suffix 2 and 12 children: required is 8, trim is
                    // 4, topCount is 6, so children 6 to 9 are removed and indexes 0 to 5 plus 10
                    // and 11 remain.
                    int topCount = maxSize + ignorePrefix;
                    // remove everything from 'topCount' to 'topCount + trim -1'
                    try {
                        group.removeViews(topCount, trim);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public static int getDimensionPx(Context context, int id) {
        return (int)context.getResources().getDimension(id);
    }

    /**
     * Builds the quote block with a random quote, or a default text when none is returned;
     * buttonsPosition 10 uses the left image. The read button appears only with the TTS module.
     * Returns null when inflation fails or a main view is missing, in which case no share or copy
     * listeners are set.
     */
    public static LinearLayout createDayQuoteView(Context context, IconSet iconSet, LinearLayout ll,
                                                  int buttonsPosition) {
        LinearLayout quoteLL = (LinearLayout) AppUtils.inflateLayout(context, ll,
                R.layout.day_list_start_quote);
        if (quoteLL == null) return null;

        ImageView illustration = (ImageView) quoteLL.findViewById(buttonsPosition == 10 ? R.id.image_left : R.id.image_right);
        TextView info = (TextView) quoteLL.findViewById(R.id.day_list_start_quote);
        TextView quoted = (TextView) quoteLL.findViewById(R.id.day_list_start_quote_autor);
        ImageView icCopy = (ImageView) quoteLL.findViewById(R.id.copy);
        ImageView icShare = (ImageView) quoteLL.findViewById(R.id.share);
        ImageView icRead = (ImageView) quoteLL.findViewById(R.id.read);

        String[] quote = pickDayQuote(context);
        if (quote == null || quote.length == 0)
            info.setText(R.string.day_list_start_subhead_text);
        else {
            // Set info text; if also provided, set 'quoted' text
            if (quote.length >= 2 && !isBlank(quote[0]) && !isBlank(quote[1])) {
                info.setText(quote[0]);  // quote
                quoted.setText(quote[1]);   // description
            }
            // Quote text only
            else if (quote.length == 1 && !isBlank(quote[0]))
                info.setText(quote[0]);
        }
        if (Conf.isTtsModuleAvailable(context)) {
            icRead.setImageResource(iconSet.getIcon(IconSet.ICON_SPEAK));
            icRead.setOnClickListener(createReadListener(context, quote));
        }
        else
            icRead.setVisibility(View.GONE);

        if (illustration == null || info == null || quoted == null)
            return null;

        quoteLL.setOnClickListener(createShareListener(context, quote));
        icShare.setOnClickListener(createShareListener(context, quote));
        icCopy.setOnClickListener(createCopyListener(context, quote));

        return quoteLL;
    }

    public static LinearLayout inflateIconLayout(Context context, ViewGroup parent, // or null
                                                  int iconId) {
        LinearLayout ll = (LinearLayout)inflateLayout(context, parent,
                R.layout.icon_without_label);
        if (iconId > 0) {
            ImageView iconView = (ImageView)ll.findViewById(R.id.icon);
            if (iconView != null) iconView.setImageResource(iconId);
        }
        return ll;
    }

    /**
     * With a handler the runnable is posted after delay. Without one, blocking hands it to the
     * activity's UI thread through a short-lived thread, and otherwise it runs on a new thread; in
     * both of these cases the delay is not applied.
     */
    public static void postRunnableDelayed(final Context context, Handler handler,
            final Runnable runnable, boolean blocking, boolean atFront, long delay) {
        if (runnable == null) {
            logWithTag("e", "post: runnable is null, nothing to post, returning");
            return;
        }
        try {
            if (handler != null) {
                handler.postDelayed(runnable, delay); // Handler has its own Looper
            } else if (blocking) {
                if (context == null) {
                    logWithTag("e", "context null, can't run on UI thread");
                    return;
                }
                final Activity activity = (Activity) context;
                if (!(activity instanceof Activity)) {
                    logWithTag("e", "not Activity, can't run on UI thread");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(runnable);
                    }
                }).start();
            } else
                (new Thread(runnable)).start();
        } catch (Exception ex) {
            logMessage(context, "e", "post exception:", ex);
        }
    }

    // If item doesn't exist, Spinner NOT altered.
    // If item found several times, last found preserved.
    public static void selectSpinnerItem(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (!spinner.getItemAtPosition(i).equals(item)) continue;
            spinner.setSelection(i);
        }
    }

    // Convert "1,2,3" -> {1,2,3}; invalid entries are logged and skipped
    public static List<Integer> parseIntList(String str) {
        List<Integer> results = new ArrayList<>();
        if (isBlank(str)) return results;
        String[] takenTasks = str.split(",");
        for (String takenTask: takenTasks) {
            try {
                results.add(Integer.valueOf(Integer.valueOf(takenTask)));
            } catch(Exception ex) {
                logWithTag("e", "Error converting ["+takenTask+"]");
                continue;
            }
        }
        return results;
    }

    // Returns the keys of all the arrays, separated by commas
    public static String joinSparseKeys(boolean conditionMetOnly, SparseIntArray... lists) {
        StringBuilder sb = new StringBuilder();
        for (SparseIntArray set : lists) {
            for (int i = 0; i < set.size(); i++) {
                if (sb.length() > 0) sb.append(',');
                sb.append(set.keyAt(i) + "");
            }
        }
        return sb.toString();
    }

    // Removes all child views from this group after maxSize
    public static void trimChildViewsFromEnd(Handler handler, final int maxSize,
                                             final int endOfBottomMargin, final LinearLayout group) {
        AppUtils.trimChildViewsAsync(handler, maxSize, 0, endOfBottomMargin, group);
    }

    // ---------------------------------------------------------------------
    // Resource Util
    // ---------------------------------------------------------------------

    // If iconSet == null provides context to get theme for choosing the correct suffix.
    // Provide iconSet if the context theme needs to be overridden.
    public static String findDrawablePath(Context context, IconSet iconSet, String baseName) {
        String suffix, fullName = null, path = null;
        if (iconSet == null)
            iconSet = IconSet.forTheme(context, getThemeId(context));

        suffix = iconSet.getValue(IconSet.DRAWABLE_SUFFIX);
        if (suffix == null) return null;

        // Three names are tried: baseName_suffix, then suffix_baseName, then baseName. A name
        // counts only when a DrawableResources field starts with it and the built URI is among the
        // results. With an empty suffix the first try is baseName itself. null when none exists or
        // the icon set has no suffix.
        if (!suffix.equals("")) {
            // Adapt baseName according to context's theme suffix:
            // -- Specs: res/drawable/basename_suffix.png
            fullName = baseName + "_" + suffix;
            path = getDrawableUriPrefix(context) + fullName;
        } else {
            path = getDrawableUriPrefix(context) + baseName;
            fullName = baseName;
        }

        // Fall back to default if required path can't be found
        if (Uri.parse(path) == null || !containsPreferenceValue(context, fullName, path)) {
            String prefix = suffix + "_";
            logWithTag("e",
                    "suffix did NOT work: fullName=" + fullName + ", path=" + path);

            fullName = prefix + baseName;
            path = getDrawableUriPrefix(context) + fullName;
            if (Uri.parse(path) == null || !containsPreferenceValue(context, fullName, path))
            {
                logWithTag("e",
                        "prefix did NOT work: fullName=" + fullName + ", path=" + path);

                fullName = baseName;
                path = getDrawableUriPrefix(context) + fullName;
                if (Uri.parse(path) == null || !containsPreferenceValue(context, fullName, path))
                {
                    logMessage(context, "e", "getDrawablePath - drawable not found: context=" + context +
                            ", theme=" + iconSet + ", baseName=" + baseName, null);
                    return null;
                }
                else {
                    logWithTag("e", "without suffix/prefix worked: fullName=" + fullName + ", path=" + path);
                    return path;
                }
            }
            else
                logWithTag("e",
                        "prefix worked: fullName=" + fullName + ", path=" + path);
        }
        return path;
    }

    /**
     * Both bounds are included: 1 and 6 give 1 to 6. When max is below min, nextInt throws and a
     * value from 0 to 126 is returned.
     */
    public static int randomInRange(int min, int max) {
        try {
            return random.nextInt((max - min) + 1) + min;
        } catch(Exception ex) {
            return random.nextInt(127);
        }
    }

    public static boolean containsInt(int number, int... values) {
        for (int v : values)
            if (v == number) return true;
        return false;
    }

    /**
     * -1 means 300 ms; a missing handler or runnable is only logged.
     */
    public static void postDelayedSafely(Context context, Handler handler, Runnable runnable,
                                         long delay) {
        if (delay == -1) delay = 300;
        String err = null;
        if (handler == null) err = "post: handler is null;";
        else if (runnable == null) err = "post: runnable is null;";
        else {
            try {
                handler.postDelayed(runnable, delay);
            } catch (Exception ex) {
                logMessage(context, "e", "post exception:", ex);
            }
            return;
        }
        logWithTag("e", err);
    }

    public static void loadHtmlInWebView(WebView view, String resume) {
        if (view == null) return;
        if (resume == null) resume = "";
        view.loadDataWithBaseURL(null, resume, "text/html", "utf-8", null);
    }

    // Gets part of a string after a split (prefix)
    public static String extractAfterPrefix(String prefix, String text) {
        if (isBlank(prefix)) return text;
        if (isBlank(text)) return text;
        // prefix is used as a regex and found anywhere: prefix "id=" in "x id=42" gives "42";
        // without a match the text comes back unchanged.
        Pattern p = Pattern.compile(prefix + "(.*)");
        Matcher m = p.matcher(text);
        if (m.find()) return m.group(1);
        return text;
    }

    /**
     * {1, 2, 3} gives "1,2,3".
     */
    public static String joinIntArray(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int val : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append("" + val);
        }
        return sb.toString();
    }

    /**
     * Creates the task item through Ops only when the monitoring module is available; otherwise it
     * is only logged.
     */
    public static void recordMonitoringEvent(Context context, int userId, int taskDate,
            int taskStart, int taskEnd, int taskId, int deviceId) {
        if (!Modules.isModuleAvailable(context, R.integer.mod_monitoring_id, 300)) {
            logWithTag("w", "Module OFF");
        } else {
            Ops.createTaskItem(userId, taskDate, taskStart, taskEnd, taskId, deviceId);
        }
    }

    public static String getDrawableUriPrefix(Context context) {
        return "android.resource://" + context.getPackageName() + "/drawable/";
    }

    /**
     * Draws from 0 to maxVal and draws again while the number is excluded.
     */
    public static int randomNotInList(int maxVal, List<Integer> exceptions) {
        try {
            int num = random.nextInt(maxVal + 1);
            if (exceptions != null && listContainsInt(exceptions, num))
                return randomNotInList(maxVal, exceptions);
            return num;
        } catch(Exception ex) {
            return random.nextInt(127);
        }
    }

    /**
     * values must not contain null; needle may be null.
     */
    public static boolean containsString(String needle, String... values) {
        for (String v : values)
            if (v.equals(needle)) return true;
        return false;
    }

    public static void postAtFrontSafely(Context context, Handler handler, Runnable runnable) {
        String err = null;
        if (handler == null) err = "post: handler is null;";
        else if (runnable == null) err = "post: runnable is null;";
        else {
            try {
                handler.postAtFrontOfQueue(runnable);
            } catch (Exception ex) {
                logMessage(context, "e", "post exception:", ex);
            }
            return;
        }
        logWithTag("e", err);
    }

    @TargetApi(24)
    public static void setHtmlText(TextView view, String text) {
        if (view == null) return;
        if (text == null) text = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(text));
        } else {
            view.setText(Html.fromHtml(text));
        }
    }

    public static String formatTextOptions(String text, int length, boolean firstOption,
            boolean secondOption) {
        return truncateText(text, length, firstOption, secondOption, true);
    }

    public static String joinIntLists(List<Integer>... lists) {
        StringBuilder sb = new StringBuilder();
        for (List<Integer> set : lists) {
            for (Integer value : set) {
                int val = value;
                if (sb.length() > 0) sb.append(',');
                sb.append("" + val);
            }
        }
        return sb.toString();
    }

    /**
     * Passes the task's fields by position, so its id, type, value id, goal id and project id fill
     * recordMonitoringEvent's slots in that order, with -1 as the third.
     */
    public static void recordFormatEvent(Context context, ChecklistTask task) {
        if (context != null && task != null) {
            recordMonitoringEvent(context, task.getId(), task.getTaskType(),
                    -1, task.getValueId(), task.getGoalId(), task.getProjectId());
        }
    }

    // Returns the drawable URIs of all DrawableResources fields whose names start with the prefix
    public static List<String> findResourcesByPrefix(Context context, String prefix) {
        // The prefix is also a regex here, anchored at the start of each public field name of
        // DrawableResources. The whole field name becomes the path tail.
        Pattern pattern = Pattern.compile("^(" + prefix + ".*)");
        List<String> paths = new ArrayList<>();
        for (Field field : DrawableResources.class.getFields()) {
            try {
                Matcher matcher = pattern.matcher(field.getName());
                if (matcher.find()) {
                    paths.add(getDrawableUriPrefix(context) + matcher.group(0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return paths;
    }

    public static boolean listContainsInt(List<Integer> values, int number) {
        for (int v : values)
            if (v == number) return true;
        return false;
    }

    // Gets a pseudo-random days quote from the string resources.
    // Returns an array containing the quote (pos 0) and description (pos 1);
    // an entry is null if it does not exist.
    public static String[] pickDayQuote(Context context) {
        String[] result = new String[] {null, null};
        if (cachedStringArray == null)
            cachedStringArray = context.getResources().getStringArray(R.array.day_plan_quotes);
        if (cachedStringArray == null || cachedStringArray.length <= 0) return result;

        Random rn = new Random();
        int randomNum = rn.nextInt(cachedStringArray.length);
        String fullQuote = cachedStringArray[randomNum];

        // An entry is "quote|author"; one without a bar is a quote alone, and one with more than
        // one bar gives two nulls.
        String[] parts = fullQuote.split("\\|");
        // Contains both 'quote' and description
        if (parts.length == 2) {
            // Quote
            result[0] = parts[0];
            // Description
            result[1] = parts[1];
        } else if (parts.length == 1) {
            // Quote only
            result[0] = parts[0];
        }
        return result;
    }

    public static PopupWindow wrapInPopupWindow(View contentView) {
        PopupWindow popUpWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popUpWindow.setContentView(contentView);
        popUpWindow.setFocusable(true);
        // Set background for the popup
        popUpWindow.setBackgroundDrawable(new BitmapDrawable());

        return popUpWindow;
    }

    /**
     * Same routing as setButtonTextAsync; mode "html" renders the text as HTML.
     */
    public static void setTextOnUiThread(final Context context, final Handler uiHandler, final Handler nonUiHandler, final TextView textView, final String text, final String mode) {
        if (textView == null) {
            logWithTag("e", "tv is null");
        } else if (text == null) {
            logWithTag("e", "text is null");
        } else {
            if (uiHandler == null || nonUiHandler == null) {
                logWithTag("w", "uiHandler=" + uiHandler + ", nonUiHandler=" + nonUiHandler);
            }
            if (uiHandler == null || nonUiHandler == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (AppUtils.equalsNullable(mode, "html")) {
                                        setHtmlText(textView, text);
                                    } else {
                                        textView.setText(text);
                                    }
                                } catch (Exception e) {
                                    logMessage(context, "e", "Error", e);
                                }
                            }
                        });
                    }
                }).start();
            } else {
                nonUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        final Runnable r = new Runnable() {
                            public void run() {
                                try {
                                    if (AppUtils.equalsNullable(mode, "html")) {
                                        setHtmlText(textView, text);
                                    } else {
                                        textView.setText(text);
                                    }
                                } catch (Exception e) {
                                    logMessage(context, "e", "Error", e);
                                }
                            }
                        };

                        uiHandler.post(r);
                    }
                });
            }
        }
    }

    /**
     * Shortens str to about maxLen characters. With neither preserveComplete nor showEndDots it is
     * a plain cut by leftSubstring. Text within maxLen comes back whole, or as its first line with
     * displayFirstLineOnly. A negative maxLen counts from the end.
     */
    public static String truncateText(String str, int maxLen, boolean preserveComplete, boolean showEndDots, boolean displayFirstLineOnly) {
        if (!preserveComplete && !showEndDots) {
            return leftSubstring(str, maxLen);
        }

        if (isBlank(str)) {
            return str;
        }

        int strLen = str.length();

        if (strLen <= maxLen) {
            if (displayFirstLineOnly) {
                return firstLine(str);
            } else {
                return str;
            }
        }

        int startPos = 0;
        int endPos = maxLen;

        if (maxLen < 0) {
            endPos = strLen + maxLen;
        }

        if (endPos < 0) {
            return str;
        }

        // Multi-line text is first cut to its first line plus "..", and that is truncated again
        // without the first-line rule.
        if (displayFirstLineOnly) {
            String fl = firstLine(str);

            if (!equalsNullable(fl, str)) {
                return truncateText(fl + (!showEndDots ? "" : ".."), endPos, preserveComplete, showEndDots, false);
            }
        }

        // preserveComplete moves the end forward to just before the next space, colon, dot, comma
        // or semicolon: "Morning workout session" with maxLen 10 ends at index 14, giving "Morning
        // workout", and since more than three characters remain it becomes "Morning workout..".
        if (preserveComplete) {
            while (endPos + 1 < strLen
                    && !isBlank(str.substring(endPos + 1, endPos + 2))
                    && str.substring(endPos + 1, endPos + 2) != "\n"
                    && str.substring(endPos + 1, endPos + 2) != "\r"
                    && !str.substring(endPos + 1, endPos + 2).equals(" ")
                    && !str.substring(endPos + 1, endPos + 2).equals(":")
                    && !str.substring(endPos + 1, endPos + 2).equals(".")
                    && !str.substring(endPos + 1, endPos + 2).equals(",")
                    && !str.substring(endPos + 1, endPos + 2).equals(";")
                    ) {
                endPos++;
            }
        }

        if (strLen < endPos - 3) {
            return str;
        }

        String msg = str.substring(startPos, endPos + 1);

        if (strLen > endPos + 3 && showEndDots) {
            msg += "..";
        }

        return msg;
    }

    /**
     * Only LinearLayout and ScrollView parents are handled, and only view is removed from them.
     * Under any other parent the view stays attached.
     */
    public static void removeViewParent(View view) {
        if (view.getParent() != null) {
            if (view.getParent() instanceof LinearLayout) {
                ((LinearLayout) view.getParent()).removeView(view);
            } else if (view.getParent() instanceof ScrollView) {
                ((ScrollView) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Title cut near 35 characters, prefixed with times when asked: with both flags
     * "start-end[duration]: title", in notifications "start - end[duration]" with the title on a
     * new line; with showTimeIfAny only, the start time, duration and two spaces. Without a
     * context or calendar the title stands alone.
     */
    public static String buildTaskText(Context context, Calendar cal, ChecklistTask checklistTask, boolean showTimeIfAny, boolean showSubTextForTimeIfAny, String durationText, boolean inNotification) {
        String taskText = "";

        if (checklistTask == null) {
            return taskText;
        }

        int MAX_LEN = 35;

        taskText = truncateText(checklistTask.getTitle(), MAX_LEN, true, true, true);

        if (showTimeIfAny && showSubTextForTimeIfAny && context != null && cal != null) {
            taskText = checklistTask.getStartTimeText(context, cal) + (inNotification ? " - " : "-") + checklistTask.getEndTimeText(context, cal) + (isBlank(durationText) ? "" : durationText) + (inNotification ? "\n" : ": ") + taskText;
        } else if (showTimeIfAny && context != null && cal != null) {
            taskText = checklistTask.getStartTimeText(context, cal) + (isBlank(durationText) ? "" : durationText) + (inNotification ? "\n" : "  ") + taskText;
        }

        return taskText;
    }

    /**
     * Passes the task's fields to recordMonitoringEvent by position, as recordFormatEvent does.
     */
    public static void displayItem(Context context, Task task) {
        recordMonitoringEvent(context,
                task.getId(),
                task.getTaskType(),
                -1,
                task.getValueId(),
                task.getGoalId(),
                task.getProjectId());
    }

    /**
     * 0 for a missing or empty field or text that is not a whole number.
     */
    public static int readIntFromEditText(EditText editText) {
        if (editText == null || editText.length() == 0) {
            return 0;
        }

        int res = 0;

        try {
            res = Integer.valueOf(editText.getText().toString());
        } catch (Exception e) {
            logThrowable(e);
        }

        return res;
    }

    public static String getRawResourceUriPrefix(Context context) {
        return "android.resource://" + context.getPackageName() + "/raw/";
    }

    public static boolean containsInt(int[] arr, int x) {
        if (arr == null) {
            return false;
        }

        int n = arr.length;

        for (int i = 0; i < n; i++) {
            if (arr[i] == x) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ids 1000 to 1019 match the items setupNavigationDrawer adds; share, rate, contact, forum and
     * academy also match by title. Returns false for an unknown item and true once a screen or
     * action has been started.
     */
    public static boolean onNavigationItemSelected(Context context, MenuItem menuItem, byte objType, int objectId) {
        if (menuItem == null) {
            logWithTag("e", "menuItem is null");
            return false;
        }

        String title = (String) menuItem.getTitle();

        if (title == null) {
            title = "";
        }

        int id = menuItem.getItemId();

        // Home toggles the activity's drawer and returns before the closing call at the end.
        if (id == android.R.id.home) {
            DrawerLayout drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer);

            if (drawerLayout == null) {
                return false;
            }

            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }

            return true;
        } else if (id == 1000) {
            logNavigation(context, "Nav spinner: Main");
            openMain(context);
        } else if (id == 1005) {
            logNavigation(context, "Nav spinner: Dashboard");
            openDashboard(context, objType, objectId, true);
        } else if (id == 1016
                || title.equals(context.getString(R.string.nav_share))
                ) {
            logNavigation(context, "Nav spinner: Share");
            shareApp(context);
        } else if (id == 1001) {
            logNavigation(context, "Nav spinner: Categories");
            startCategoriesActivity(context, objType, objectId, true);
        } else if (id == 1003) {
            logNavigation(context, "Nav spinner: MTC");
            openManualTracking(context, objType, objectId);
        } else if (id == 1006) {
            logNavigation(context, "Nav spinner: Stats");
            openReports(context, objType, objectId);
        } else if (id == 1010) {
            logNavigation(context, "Nav spinner: Themes");
            openThemesCard(context, objType, objectId);
        } else if (id == 1009) {
            logNavigation(context, "Nav spinner: Modules");
            openModules(context, "navigation", -1, objType, objectId);
        } else if (id == 1004) {
            logNavigation(context, "Nav spinner: Reminders");
            startReminders(context, objType, objectId);
        } else if (id == 1002) {
            logNavigation(context, "Nav spinner: Task Sets");
            openTaskSetsCard(context, objType, objectId);
        } else if (id == 1007) {
            logNavigation(context, "Nav spinner: Tags");
            openTagList(context, objType, objectId);
        } else if (id == 1019) {
            logNavigation(context, "Nav spinner: Events");
            openEvents(context, objType, objectId);
        } else if (id == 1011) {
            logNavigation(context, "Nav spinner: Settings");
            openSettings(context, objType, objectId);
        } else if (id == 1008) {
            logNavigation(context, "Nav spinner: Backup");
            startBackupActivity(context, objType, objectId, null);
        } else if (id == 1012) {
            logNavigation(context, "Nav spinner: Help");
            onHelpClicked(context);
        } else if (id == 1018) {
            logNavigation(context, "Nav spinner: About");
            startAboutActivity(context, objType, objectId);
        } else if (id == 1015
                || title.equals(context.getString(R.string.nav_rate))) {
            logNavigation(context, "Nav spinner: Rate");
            refreshActivity(context);
        } else if (id == 1017
                || title.equals(context.getString(R.string.nav_contact))
                ) {
            logNavigation(context, "Nav spinner: Contact");
            sendFeedbackEmail(context, null);
        } else if (id == 1014
                || title.equals(context.getString(R.string.nav_forum))
                || id == 1013
                || title.equals(context.getString(R.string.nav_academy))
                ) {
            int res;

            if (id == 1014
                    || title.equals(context.getString(R.string.nav_forum))) {
                logNavigation(context, "Nav spinner: Forum");
                res = R.string.goalist_forum;
            } else {
                logNavigation(context, "Nav spinner: Forum");
                res = R.string.goalist_club_url;
            }

            openLinkInBrowser(context, context.getString(res));
        } else {
            return false;
        }

        // Other items close the drawer of the activity, when it has one.
        DrawerLayout drawer = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer);
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }

        return true;
    }

    /**
     * Stores at least 10 in both the cache and the preference, synced to Conf.
     */
    public static void setThemeId(Context context, int newThemeId) {
        int value = newThemeId;

        if (value < 10) {
            value = 10;
        }

        themeId = value;

        savePrefInt(context, "themeId", themeId, true);
    }

    /**
     * Returns the first maxLen characters; shorter text comes back whole. A negative maxLen drops
     * that many from the end, so "abcdef" with -2 gives "abcd"; when that would reach below 0, the
     * text comes back whole.
     */
    public static String leftSubstring(String str, int maxLen) {
        if (isBlank(str)) {
            return str;
        }

        int strLen = str.length();

        if (strLen < maxLen) {
            return str;
        }

        int endPos = maxLen;

        if (maxLen < 0) {
            endPos = strLen + maxLen;
        }

        if (endPos < 0) {
            return str;
        }

        return str.substring(0, endPos);
    }

    /**
     * Random background from the eight chart colours.
     */
    public static void setAdBackground(View view) {
        if (view == null) {
            return;
        }

        int[] colors = getChartColors();
        view.setBackgroundResource(colors[new Random().nextInt(colors.length)]);
    }

    public static void setDefaultAdTextColor(View view) {
        // Intentionally does nothing
    }

    /**
     * Joins the two prefix strings around the value's title in its "Small" format: suffix "long"
     * gives "longSmall", which decapitalizes, and any other suffix capitalizes.
     */
    public static String buildGoalValueLabel(Context ctx, GoalProgress value, String suffix, String prefix) {
        String errMsg = null;

        if (ctx == null) {
            errMsg = "ctx == null";
        } else if (value == null) {
            errMsg = "value == null";
        } else {
            String beginLabel = ctx.getString(R.string.goal_prefix_start_for_goal_define_dialog);

            String endLabel = ctx.getString(R.string.goal_prefix_end_for_edit_goal);

            return beginLabel + " " + getItemTitle(ctx, value, suffix + "Small") + ", " + endLabel;
        }

        logWithTag("e", errMsg);

        return "";
    }

    public static void displayTasks(Context ctx, List<ChecklistTask> taskList) {
        for (Task task : taskList) {
            recordMonitoringEvent(ctx, task.getId(), task.getTaskType(), -1, task.getValueId(), task.getGoalId(), task.getProjectId());
        }
    }

    /**
     * Every graph builder starts from this map, so callers can read both keys even when nothing
     * was added.
     */
    public static Map<String, GraphData> createDataSeriesMap() {
        Map<String, GraphData> map = new HashMap<String, GraphData>();

        map.put("dataPoints", new GraphData());
        map.put("missingDataPoints", new GraphData());

        return map;
    }

    /**
     * Like findResourcesByPrefix, but over ResourceIds fields and producing raw resource URIs.
     */
    public static List<String> findResourceUris(final Context context, String pattern) {
        Pattern p = Pattern.compile("^(" + pattern + ".*)");
        List<String> result = new ArrayList();

        for (Field field : ResourceIds.class.getFields()) {
            try {
                Matcher matcher = p.matcher(field.getName());

                if (matcher.find()) {
                    result.add(getRawResourceUriPrefix(context) + matcher.group(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * arr and its entries must not be null.
     */
    public static boolean containsString(String[] arr, String targetValue) {
        for (String s : arr) {
            if (s.equals(targetValue))
                return true;
        }

        return false;
    }

    /**
     * Turns the notes markup into HTML behind a CSS header in the theme's notes colour. Marker
     * lines open blocks: TABLE: and BTABLE: (bordered) tables whose first row is a header and
     * whose cells are split by a lone |, LIST: and OLIST: lists with one item per line, and Hn: a
     * heading for the next line. A blank line closes open blocks or, outside blocks, adds a line
     * break. Link-like words become links.
     */
    public static String convertMarkupToHtml(Context context, String plainText) {
        String htmlStr = plainText.trim();

        if (isBlank(htmlStr)) {
            return htmlStr;
        }

        htmlStr = htmlStr.replace("<b>[ ]*", "<b>");
        htmlStr = htmlStr.replace("[ ]*</b>", "</b>");
        htmlStr = htmlStr.replace("[ ]*<br(|\\/)>[ ]*", "<br/>");
        // Leading spaces become &nbsp; entities so the indent survives the per-line trim below.
        htmlStr = htmlStr.replace("\n        ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        // Longest runs go first, so each run of two to eight spaces after a line feed becomes the
        // same number of entities.
        htmlStr = htmlStr.replace("\n       ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n      ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n     ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n    ", "\n&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n   ", "\n&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n  ", "\n&nbsp;&nbsp;");

        StringBuilder htmlSb = new StringBuilder(
                String.format("<style>h1 {font-size: 1.75em;}hr {border-top: 1px solid %s; margin: 8px 0 8px 0;}table {margin: 8px 0 12px 0;}table, th, td {text-align: left;}table.bordered th, table.bordered td {padding-left: 2px;}table.bordered, table.bordered th, table.bordered td {border: 1px solid %s;}table.bordered {border-collapse: collapse;}a {text-decoration:none; color:%s;font-weight:bolder;}ul, ol {list-style-position: inside; margin:0 0 12px 0; padding: 0 0 0 12px;} ul, ol {display:block; -webkit-margin-before:0px; -webkit-margin-after:12px; -webkit-margin-start:0px; -webkit-margin-end:12px; -webkit-padding-start:12px;}</style>",
                        getAttrColorHex(context, R.attr.day_task_notes_fg),
                        getAttrColorHex(context, R.attr.day_task_notes_fg),
                        getAttrColorHex(context, R.attr.day_task_notes_fg)
                )
        );

        // sb holds a pending <br/> from blank lines; it is emitted before the next content line
        // and dropped when a block marker starts a new buffer.
        String[] htmlStrArr = htmlStr.split("\\n");
        StringBuilder sb = new StringBuilder();
        boolean tableMode = false;
        boolean listMode = false;
        boolean orderedListMode = false;
        boolean headingMode = false;
        int headingTextSize = 12;
        boolean justClosedMode = false;
        int lineNum = 1;
        int rowNum = 1;
        boolean htmlTagFound = false;

        for (int htmlStrArrIdx = 0; htmlStrArrIdx < htmlStrArr.length; htmlStrArrIdx++) {
            String htmlLine = htmlStrArr[htmlStrArrIdx].trim();

            if (isBlank(htmlLine)) {
                if (listMode) {
                    htmlSb.append("</ul>");
                    listMode = false;
                    justClosedMode = true;
                }

                if (orderedListMode) {
                    htmlSb.append("</ol>");
                    orderedListMode = false;
                    justClosedMode = true;
                }

                if (tableMode) {
                    htmlSb.append("</table>");
                    tableMode = false;
                    justClosedMode = true;
                }

                if (headingMode) {
                    htmlSb.append(String.format("</h%s>", headingTextSize));
                    headingMode = false;
                    justClosedMode = true;
                }

                if (!tableMode && !listMode && !orderedListMode && !headingMode && !justClosedMode) {
                    sb.append("<br/>");
                }

                continue;
            } else if (equalsNullable(htmlLine, "TABLE:")) {
                htmlSb.append("<table>");
                sb = new StringBuilder();
                tableMode = true;
                rowNum = 1;
                continue;
            } else if (equalsNullable(htmlLine, "BTABLE:")) {
                htmlSb.append("<table class='bordered'>");
                sb = new StringBuilder();
                tableMode = true;
                rowNum = 1;
                continue;
            } else if (equalsNullable(htmlLine, "LIST:")) {
                htmlSb.append("<ul>");
                sb = new StringBuilder();
                listMode = true;
                continue;
            } else if (equalsNullable(htmlLine, "OLIST:")) {
                htmlSb.append("<ol>");
                sb = new StringBuilder();
                orderedListMode = true;
                continue;
            }
            // heading by levels h1, h2, ...
            else if (Pattern.matches("^H(\\d+):$", htmlLine)) {
                Pattern p = Pattern.compile("^H(\\d+):$");
                Matcher m = p.matcher(htmlLine);

                if (m.find()) {
                    headingTextSize = Integer.valueOf(m.group(1));
                    htmlSb.append(String.format("<h%s>", headingTextSize));
                    sb = new StringBuilder();
                    headingMode = true;
                    continue;
                }
            }
            // main content, line per line
            if (lineNum > 1 && !tableMode && !listMode && !orderedListMode && !headingMode && !justClosedMode) {
                // Content lines after the first are separated by <br/>, except inside blocks or
                // right after a block or heading closed.
                htmlSb.append("<br/>");
            }

            htmlSb.append(sb.toString());
            sb = new StringBuilder();

            justClosedMode = false;
            ++lineNum;

            StringBuilder currentTag = new StringBuilder("");

            // Table rows open a <tr> with a header cell on the first row and a data cell later;
            // list lines open an <li>.
            if (tableMode) {
                currentTag.append("<tr>");
                currentTag.append(rowNum == 1 ? "<th>" : "<td>");
            } else if (listMode || orderedListMode) {
                currentTag.append("<li>");
            }

            // Each space-separated word is handled alone: a lone | starts a new cell, a lone < or
            // > is escaped, words that open or close an HTML tag pass through unchanged, and
            // link-like words go through makeHtmlLink.
            String[] htmlLineArr = htmlLine.split(" ");

            for (int i = 0; i < htmlLineArr.length; i++) {
                String s = htmlLineArr[i].trim();

                if (isBlank(s)) {
                    continue;
                }

                if (tableMode && equalsNullable(s, "|")) {
                    currentTag.append(rowNum == 1 ? "</th><th>" : "</td><td>");
                } else {
                    if (equalsNullable(s, "<")) {
                        s = "&lt;";
                    }

                    if (equalsNullable(s, ">")) {
                        s = "&gt;";
                    }

                    if ((Pattern.matches(".*\\<[^\\/]*", s)
                            || Pattern.matches(".*\\>.*\\<[^\\>]*", s))
                            && !Pattern.matches("[^\\>\\<]*\\<[^\\>\\<]*\\>.*\\/(|[^\\>\\<]*)\\>[^\\>\\<]*", s)) {
                        // HTML tag start
                        currentTag.append(s);
                        htmlTagFound = true;
                    } else if (htmlTagFound
                            && Pattern.matches(".*\\/[a-zA-Z]*\\>.*", s)
                            && !Pattern.matches("[^\\>\\<]*\\<[^\\>\\<]*\\>.*\\/(|[^\\>\\<]*)\\>[^\\>\\<]*", s)) {
                        // HTML tag end
                        if (Pattern.matches("\\<\\/b\\>(|\\,|\\.|\\:|\\;|\\-)", s)) {
                            currentTag = new StringBuilder(currentTag.toString().trim());
                        }

                        currentTag.append(s);
                        htmlTagFound = false;
                    } else if (!htmlTagFound
                            && Pattern.matches("^https?:\\/\\/.*", s)
                            || !htmlTagFound
                            && (Pattern.matches("^(?i:([a-z0-9\\-]+\\.[a-z]+)$)", s) // without http(s)
                            || Pattern.matches("^(?i:([a-z0-9\\-]+\\.[a-z0-9\\-]+\\.[a-z]+)$)", s) // without http(s)
                            || Pattern.matches("(?i:([a-z0-9\\-]+\\.[a-z]+\\/.*))", s)) // without http
                            ) {
                        currentTag.append(makeHtmlLink(s));
                    } else {
                        currentTag.append(s);
                    }

                    // A space follows every word except <b>, <br> and <br/>; the line is trimmed
                    // before it is added.
                    if (!Pattern.matches("\\<(b|br|br\\/)\\>", s)) {
                        currentTag.append(" ");
                    }
                }
            }

            if (tableMode) {
                currentTag.append(rowNum == 1 ? "</th>" : "</td>");
                currentTag.append("</tr>");
                rowNum++;
            } else if (listMode || orderedListMode) {
                currentTag.append("</li>");
            }

            htmlSb.append(currentTag.toString().trim());

            // A heading covers only the one line after its marker, so it closes here: "H2:",
            // "Title", "text" give <h2>Title</h2>text.
            if (headingMode) {
                htmlSb.append(String.format("</h%s>", headingTextSize));
                headingMode = false;
                justClosedMode = true;
            } else {
                justClosedMode = false;
            }
        }

        return htmlSb.toString().trim();
    }

    /**
     * Sets up the drawer with no title.
     */
    public static void showGoalMenuDialog(Context context, androidx.appcompat.app.ActionBar alertDialog, IconSet icons, byte objType, int objectId) {
        setupNavigationDrawer(context, alertDialog, icons, objType, objectId, null);
    }

    public static boolean hasScreenChanged(Activity activity, int oldThemeId) {
        int themeId = getThemeId(activity);

        return themeId != oldThemeId;
    }

    /**
     * Capitalized title with (ARCHIVED) added for statuses starting with "archived"; a null entry
     * gives an empty string.
     */
    public static String getGoalTitle(Context context, ChecklistEntry checklistEntry) {
        if (checklistEntry == null) {
            return "";
        }

        String title = capitalize(checklistEntry.getTitle());

        if (checklistEntry.getStatus().startsWith("archived")) {
            title += " (ARCHIVED)";
        }

        return title;
    }

    public static void showMessage(Context context, String message) {
        Ops.sendNotification(context, message);
    }

    /**
     * Returns null for any objType other than 100 and 101. Style 11 moves the text to the subtext
     * view and uses scope 102 for the icons. The arrow icon and container follow isExpanded, and
     * an icon background is set only for ids above 0.
     */
    public static LinearLayout createExpander(
            Context context,
            IconSet iconSet,
            int objType,
            String text,
            boolean isExpanded,
            int iconBgResId,
            int style,
            boolean includeBottomGap) {
        int layoutId = 0;
        LinearLayout expander = null;

        // 100: expandable line, 101: expandable block
        if (objType == 100) {
            layoutId = style == 11 ? R.layout.expander_mini : (includeBottomGap ? R.layout.expander : R.layout.expander_no_bottom_padding);
            expander = (LinearLayout) inflateLayout(context, null, layoutId);
        } else if (objType == 101) {
            layoutId = R.layout.fd_list_elem_icon_text_expandable;
            expander = (LinearLayout) inflateLayout(context, null, layoutId);
        }

        if (expander == null) {
            return null;
        }

        TextView tv = findExpanderTextView(expander);
        tv.setText(text);

        // style 11 is the mini style, shown through the subtext view
        if (style == 11) {
            tv.setVisibility(View.GONE);
            tv = findExpanderSubtextView(expander);
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }

        setTaskVisibility(
                context,
                iconSet,
                style == 11 ? 102 : objType,
                isExpanded,
                findExpanderContainer(expander),
                findExpanderUpDownIcon(expander)
        );

        if (iconBgResId > 0) {
            ImageView iconIv = (ImageView) expander.findViewById(getIconId());

            if (iconIv != null) {
                iconIv.setBackgroundResource(iconBgResId);
            }
        }

        if (isExpanded) {
            findExpanderContainer(expander).setVisibility(View.VISIBLE);
        }

        return expander;
    }

    /**
     * Path below the storage root: the backup folder followed by the audio folder name.
     */
    public static String getAudioDirPath(Context context) {
        String dirPath = getBackupDirPath(context) + context.getString(R.string.audio_dir_name) + "/";

        return dirPath;
    }

    /**
     * Inflates without attaching, so viewGroup only supplies layout parameters and the caller adds
     * the view. null on a null context or any error.
     */
    public static View inflateLayout(Context context, ViewGroup viewGroup, int layoutId) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return null;
        }

        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (layoutInflater == null) {
                logMessage(context, "e", "Got null layoutInflater");

                return null;
            }

            return layoutInflater.inflate(layoutId, viewGroup, false);
        } catch (Exception e) {
            logMessage(context, "e", "Error", e);
        }

        return null;
    }

    /**
     * Uses the older text ClipboardManager and confirms with a toast.
     */
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String text) {
        if (context == null) {
            return;
        }

        logError("putting in Clipboard: " + text);

        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);

        showToastLong(context, R.string.copied_to_clipboard);
    }

    public static int lastIntValue = -1;
    public static long lastLongValue = -1L;
    public static String lastStringValue;
    public static final String NO_STRING = null;
    public static final String ELLIPSIS = Html.fromHtml("&#8230;").toString();
    public static String pendingString = null;

    /**
     * Sets the action bar for a drawer, routes item selection to onNavigationItemSelected with
     * mode and position, and fills the menu: fixed items, items behind module checks, and
     * settings, help and contact sections. The item for the current activity's class is checked. A
     * missing drawer or navigation view stops before the menu is built.
     */
    public static void setupNavigationDrawer(final Context ctx, ActionBar ab,
                                              final IconSet iconSet, final byte mode, final int position, String title) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        Activity act = (Activity) ctx;
        final DrawerLayout drawerLayout = act.findViewById(R.id.drawer);
        if (drawerLayout == null) {
            return;
        }
        String clName = act.getClass().getSimpleName();
        // These screens, or any call with a title, show the action bar title.
        if (containsString(clName, "ValueList", "ValueCard", "GoalCard", "TaskList", "TaskCard")
                || !isBlank(title)) {
            ab.setDisplayShowTitleEnabled(true);
            if (!isBlank(title)) {
                ab.setTitle(title);
            }
        }

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(act, drawerLayout, null, R.string.open, R.string.close);
        mDrawerToggle.syncState();
        final NavigationView navigationView = act.findViewById(R.id.navigation);
        if (navigationView == null) {
            return;
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes before the item is handled, and onNavigationItemSelected
                // closes it again for most items.
                drawerLayout.closeDrawer(Gravity.START);
                return AppUtils.onNavigationItemSelected(ctx, menuItem, mode, position);
            }
        });

        Menu menu = navigationView.getMenu();
        if (menu == null) {
            return;
        }
        menu.add(0, 1000, 0, R.string.nav_home)
                .setIcon(iconSet.getIcon(IconSet.ICON_HOME))
                .setCheckable(clName.equals("Main"))
                .setChecked(clName.equals("Main"));
        menu.add(0, 1001, 0, R.string.nav_categories)
                .setIcon(iconSet.getIcon(IconSet.ICON_CATEGORIES))
                .setCheckable(clName.equals("Categories"))
                .setChecked(clName.equals("Categories"));
        menu.add(0, 1002, 0, R.string.nav_task_sets)
                .setIcon(iconSet.getIcon(IconSet.ICON_TASK_SETS))
                .setCheckable(clName.equals("TaskSetsCard"))
                .setChecked(clName.equals("TaskSetsCard"));
        if (Modules.isModuleAvailable(ctx, R.integer.mod_log_id, 300)) {
            menu.add(0, 1003, 0, R.string.nav_mtc)
                    .setIcon(iconSet.getIcon(IconSet.ICON_MANUAL_TRACKING))
                    .setCheckable(clName.equals("ManualTrackingCard"))
                    .setChecked(clName.equals("ManualTrackingCard"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_reminders_id, 300)) {
            menu.add(0, 1004, 0, R.string.module_reminders_name)
                    .setIcon(iconSet.getIcon(IconSet.ICON_REMINDERS))
                    .setCheckable(clName.equals("Reminders"))
                    .setChecked(clName.equals("Reminders"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_monitoring_id, 300)) {
            menu.add(0, 1005, 0, R.string.nav_dashboard)
                    .setIcon(iconSet.getIcon(IconSet.ICON_DASHBOARD))
                    .setCheckable(clName.equals("Dashboard"))
                    .setChecked(clName.equals("Dashboard"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_stats_id, 300)) {
            menu.add(0, 1006, 0, R.string.nav_stats)
                    .setIcon(iconSet.getIcon(IconSet.ICON_STATS))
                    .setCheckable(clName.equals("Reports"))
                    .setChecked(clName.equals("Reports"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_tags_id, 300)) {
            menu.add(0, 1007, 0, R.string.nav_tags)
                    .setIcon(iconSet.getIcon(IconSet.ICON_TAGS))
                    .setCheckable(clName.equals("TagList"))
                    .setChecked(clName.equals("TagList"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_events_id, 300)) {
            menu.add(0, 1019, 0, R.string.nav_events)
                    .setIcon(iconSet.getIcon(IconSet.ICON_TAGS))
                    .setCheckable(clName.equals("Events"))
                    .setChecked(clName.equals("Events"));
        }
        if (Modules.isModuleAvailable(ctx, R.integer.mod_backup_id, 300)) {
            menu.add(0, 1008, 0, R.string.nav_backup)
                    .setIcon(iconSet.getIcon(IconSet.ICON_BACKUP))
                    .setCheckable(clName.equals("Backup"))
                    .setChecked(clName.equals("Backup"));
        }
        SubMenu submenuSettings = menu.addSubMenu(R.string.nav_section_settings);
        // The Modules item depends on the same mod_log_id check as the manual tracking item.
        if (Modules.isModuleAvailable(ctx, R.integer.mod_log_id, 300)) {
            submenuSettings.add(0, 1009, 0, R.string.nav_modules)
                    .setIcon(iconSet.getIcon(IconSet.ICON_MODULES))
                    .setCheckable(clName.equals("Modules"))
                    .setChecked(clName.equals("Modules"));
        }
        submenuSettings.add(0, 1010, 0, R.string.nav_themes)
                .setIcon(iconSet.getIcon(IconSet.ICON_THEMES))
                .setCheckable(false);
        submenuSettings.add(0, 1011, 0, R.string.nav_settings)
                .setIcon(iconSet.getIcon(IconSet.ICON_SETTINGS))
                .setCheckable(false);
        SubMenu submenuHelp = menu.addSubMenu(R.string.nav_section_help);
        submenuHelp.add(0, 1012, 0, R.string.nav_welcome_screen)
                .setIcon(iconSet.getIcon(IconSet.ICON_WELCOME))
                .setCheckable(false);
        submenuHelp.add(0, 1013, 0, R.string.nav_academy)
                .setIcon(iconSet.getIcon(IconSet.ICON_ACADEMY))
                .setCheckable(false);
        SubMenu submenuContact = menu.addSubMenu(R.string.nav_section_contact);
        submenuContact.add(0, 1014, 0, R.string.nav_forum).setIcon(R.drawable.ic_module_comment_s).setCheckable(false);
        submenuContact.add(0, 1015, 0, R.string.nav_rate).setIcon(iconSet.getIcon(IconSet.ICON_RATE)).setCheckable(false);
        submenuContact.add(0, 1016, 0, R.string.nav_share).setIcon(iconSet.getIcon(IconSet.ICON_SHARE)).setCheckable(false);
        submenuContact.add(0, 1017, 0, R.string.nav_contact).setIcon(iconSet.getIcon(IconSet.ICON_CONTACT)).setCheckable(false);
        submenuContact.add(0, 1018, 0, R.string.nav_about).setIcon(iconSet.getIcon(IconSet.ICON_ABOUT)).setCheckable(false);
    }

    /**
     * For a calendar at local midnight: the daylight-saving clock change within the first 7 hours
     * of that day, in minutes (0 on ordinary days).
     */
    public static int getClockShiftMinutes(Context ctx, Calendar cal) {
        Calendar local;
        local = (Calendar) cal.clone();
        // shift forward by 7 hours, then take the hour back by 7 and express it in minutes
        local.add(Calendar.MINUTE, 60 * 7);
        // On a day whose clocks go forward one hour at night, seven elapsed hours after midnight
        // read 8:00, so the result is 60; a day going back gives -60.
        return (local.get(Calendar.HOUR_OF_DAY) - 7) * 60;
    }

    /**
     * Text, a space and the percentage, so 25 ends the text with " 25%".
     */
    public static String getPercentText(Context ctx, int stringId, int percentage) {
        return formatPercent(ctx, ctx.getString(stringId), percentage);
    }

    /**
     * Offline, hides dlg and may show an internet message whose OK also closes the screen when
     * finishAfterClose; returns whether connected.
     */
    public static boolean ensureNetworkForAd(Context ctx, FlexibleDialog dlg, boolean showMsg,
                                              boolean finishAfterClose) {
        boolean connected = isNetworkConnected(ctx);
        if (!connected) {
            FlexibleDialog.hideDialogWhenReady(dlg);
            if (showMsg) {
                if (finishAfterClose) {
                    DialogFactory.showOkDialog(ctx, null, ctx.getString(R.string.enable_internet),
                            DialogFactory.createFinishListener(ctx));
                } else {
                    DialogFactory.showOkMessage(ctx, R.string.enable_internet);
                }
            }
        }
        return connected;
    }

    /**
     * Arguments go to createExpander by position: alignIconTop becomes isExpanded, glstIconId the
     * style and showIconOnly includeBottomGap.
     */
    public static LinearLayout createExpanderLayout(Context ctx, IconSet iconSet, String title,
                                             boolean alignIconTop, int glstIconId, boolean showIconOnly) {
        return createExpander(ctx, iconSet, 100, title, alignIconTop, 0, glstIconId, showIconOnly);
    }

    public static String getBackupDirPath(Context context) {
        return getAppDirPath(context) + context.getString(R.string.backup_dir_name) + "/";
    }

    /**
     * Fills the ad area of adLayout. One of four kinds is drawn at random: netFull needs a
     * connection, netTexts a connection and extra ads, static extra ads. When the drawn kind's
     * condition holds retrieveAd is tried and the fallback ad added if it returns false; when it
     * fails, and always for "fallback", the fallback ad is added.
     */
    public static void initAd(Context context, LinearLayout layout, LinearLayout adLayout) {
        String message;
        if (!isAdsEnabled(context)) {
            message = "initAd: ads should not show";
        } else {
            LinearLayout adWrapView = (LinearLayout) getAdWrap(adLayout);
            if (adWrapView != null) {
                boolean connected = ensureNetworkForAd(context, null, false, false);
                // pick one ad kind at random; the fallback ad is shown when no network ad is retrieved
                String adType = (new String[]{"netFull", "netTexts", "static", "fallback"})[new Random().nextInt(4)];
                if (connected && adType.equals("netFull") || Main.extraAdsEnabled && connected && adType.equals("netTexts")
                        || Main.extraAdsEnabled && adType.equals("static") ? !retrieveAd(context, adWrapView) : true) {
                    showFallbackAd(context, adWrapView);
                }
                adWrapView.setVisibility(View.VISIBLE);
                return;
            }
            message = "initAd: adWrapView is null";
        }
        log(context, "e", message);
    }

    /**
     * Stores a time clamped to now, without Conf sync.
     */
    public static void saveRelativeTime(Context context, String key, long value) {
        savePrefLong(context, key, clampToNow(value), false);
    }

    /**
     * Writes the three flags to the add-task provider. Task sets are included for add, addBefore,
     * addParallelTask or no mode, and only when the task-sets module is available.
     */
    public static void updateIncludeFlags(Context ctx, String operationMode, boolean includeCategories, boolean includeNewTask) {
        ContentValues cv = new ContentValues();
        cv.put("includeCategories", includeCategories);
        cv.put("includeNewTask", includeNewTask);
        boolean includeTaskSets = false;
        if (operationMode == null || operationMode.equals("add") || operationMode.equals("addBefore")
                || operationMode.equals("addParallelTask")
        ) {
            includeTaskSets = true;
        } else {
            logWithTag("i", "mOperationMode=" + operationMode);
        }
        if (!Modules.isModuleAvailable(ctx, R.integer.mod_ts_id, 300)) {
            includeTaskSets = false;
        }
        logError("showTS=" + includeTaskSets);
        cv.put("includeTaskSets", includeTaskSets);
        ctx.getContentResolver().update(getAddTaskUri(), cv, null, null);
    }

    /**
     * Values at or below 1000000000 are rejected and logged.
     */
    public static boolean isTimestampSane(long timestamp) {
        boolean sane;
        if (timestamp > 1000000000L) {
            sane = true;
        } else {
            sane = false;
        }
        if (!sane) {
            logWithTag("e", "timestamp not sane: " + timestamp);
        }
        return sane;
    }

    public static String formatPercent(Context ctx, String str, int percentage) {
        return str + " " + percentage + "%";
    }

    /**
     * Returns true only when already granted. Otherwise: asked before with showDeniedMessage shows
     * the denied message; a rationale with showRationale and no earlier ask shows it, requests
     * from its button and marks the permission asked; anything else requests at once. Each of
     * these returns false.
     */
    public static boolean requestPermission(final Context context, final String permission, boolean showRationale,
                                           boolean showDeniedMessage) {
        if (ContextCompat.checkSelfPermission(context, permission) != 0) {
            String rationale = getPermissionRationale(context, permission);
            boolean requested = getBooleanPref(context, permission);
            if (requested && showDeniedMessage) {
                DialogFactory.showOkMessage(context, R.string.perm_denied);
                return false;
            }
            if (!isBlank(rationale) && showRationale && !requested) {
                final FlexibleDialog dialog = new FlexibleDialog(context);
                dialog.setParam("message", rationale);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Activity activity = (Activity) context;
                        String[] permissions = new String[]{permission};
                        ActivityCompat.requestPermissions(activity, permissions, getPermissionRequestCode(permission));
                    }
                };
                dialog.setParam("__FD_leftButton", "__FD_hide");
                dialog.setRightClickListener(listener);
                FlexibleDialog.showDialog(context, dialog, permission);
                // remember that the user has been asked for this permission
                savePrefBoolean(context, permission, true, false);
                return false;
            }
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, getPermissionRequestCode(permission));
            return false;
        }
        return true;
    }

    public static LinearLayout findExpanderContainer(LinearLayout layout) {
        LinearLayout content = layout.findViewById(R.id.expander_container);
        return content;
    }

    public static String getAppDirPath(Context context) {
        return "/" + context.getString(R.string.app_name) + "/";
    }

    /**
     * Inflates the fallback ad with random text, icon and background into adWrapView; a click
     * thanks the user, logs an analytics event and opens Modules.
     */
    public static boolean showFallbackAd(final Context ctx, LinearLayout adWrapView) {
        View view = inflateLayout(ctx, adWrapView, R.layout.ad_fallback_default);
        if (view == null) {
            log(ctx, "e", "initAd: ad view is null");
            return false;
        }
        setAdText(ctx, view, null);
        setAdIcon(ctx, view, null);
        setDefaultAdTextColor(view);
        setAdBackground(adWrapView);
        adWrapView.addView(view);
        adWrapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                showToastLong(ctx, R.string.thank_you);
                sendAnalyticsEvent(ctx, "In-App Billing", "Our fallback ad clicked",
                        String.format("Our fallback ad clicked in %s by user %s",
                        ((Activity) ctx).getClass().getSimpleName(), getOpsValue(ctx)));
                openModules(ctx, "our fallback ad", 0, (byte) 100, 0);
            }
        });
        adWrapView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Writes the preference with apply, so it is saved asynchronously, then stores the value in
     * Conf, which receives the sync flag.
     */
    public static void savePrefInt(Context context, String key, int value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putInt(key, value);
        editor.apply();
        Conf.storeInt(context, key, value, sync);
    }

    /**
     * With both handlers the change goes to the non-UI handler, which posts it to the UI handler;
     * with either missing, a new thread hands it to the activity's UI thread, so the context must
     * be an Activity.
     */
    public static void setViewVisibility(final Context context, final Handler uiHandler, Handler nonUiHandler,
                                         final View view, final int visibility) {
        logError("view=" + view + ", visibility=" + visibility);
        if (view == null) {
            logWithTag("e", "View is null");
            return;
        }
        if (uiHandler == null || nonUiHandler == null) {
            logWithTag("w", "uiHandler=" + uiHandler + ", nonUiHandler=" + nonUiHandler);
        }
        if (uiHandler != null && nonUiHandler != null) {
            nonUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setVisibility(visibility);
                            } catch (Exception e) {
                                logMessage(context, "e", "Error", e);
                            }
                        }
                    });
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setVisibility(visibility);
                            } catch (Exception e) {
                                logMessage(context, "e", "Error", e);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public static void showToastLong(Context context, int stringId) {
        showToast(context, getStringOrDefault(context, stringId, null), "long");
    }

    /**
     * goal must not be null, unlike getGoalTitle's entry.
     */
    public static String getGoalName(Context context, ChecklistEntry goal) {
        String name = capitalize(goal.getTitle());
        return goal.getStatus().startsWith("archived") ? name + " (ARCHIVED)" : name;
    }

    /**
     * Lists recording, SD card, the three system sound kinds, text to speech when available and
     * reset, separated by dividers; without the TTS item the reset entry moves up one position.
     */
    public static void showChooseSoundDialog(Context context) {
        FlexibleDialog dialog = new FlexibleDialog(context);
        dialog.setParam("title", context.getString(R.string.choose_sound));
        dialog.setParam("__FD_container_no_padding", "__FD_true");
        dialog.setParam("__FD_leftButton", "__FD_hide");
        dialog.setParam("__FD_rightButton", "__FD_hide");
        dialog.addElement("listDialog", "CHOOSE_SOUND_DIALOG");
        dialog.setContext(context);
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.record_own);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.from_sd);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.system_notif);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.system_ring);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.system_alarm);
        dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        if (Conf.isTtsModuleAvailable(context)) {
            dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.tts_text);
            dialog.addListDivider("CHOOSE_SOUND_DIALOG");
        }
        dialog.addListItem("CHOOSE_SOUND_DIALOG", R.string.reset_to_default);
        androidx.fragment.app.FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
        if (manager != null) {
            dialog.show(manager, "CHOOSE_SOUND_DIALOG");
        }
    }

    public static LinearLayout findExpanderHeader(LinearLayout layout) {
        LinearLayout header = layout.findViewById(getExpanderHeaderId());
        return header;
    }

    public static int readPrimaryValue(Context context) {
        return getFirstCount(context);
    }

    /**
     * Uses the cached AD_BODY when it is under a day old and extra ads are off; otherwise an
     * AdLoader thread fetches the ad. Returns false when extra ads are off and no fresh cached
     * body exists, so initAd then adds the fallback ad.
     */
    public static boolean retrieveAd(Context ctx, LinearLayout adWrap) {
        boolean result = true;
        WebView view = FlexibleDialog.createWebView(ctx, true, true, true);
        if (view == null) {
            log(ctx, "e", "initAd: ad view is null");
            return false;
        }
        ArrayList list = new ArrayList<>();
        ArrayList list1 = new ArrayList<>();
        long currentTimeMillis = System.currentTimeMillis();
        String adBody = getStringPref(ctx, "AD_BODY");
        // a cached ad body is reused for one day
        boolean fresh;
        // 86400000 ms is 24 hours.
        if (currentTimeMillis - getLongPref(ctx, "AD_LAST_RETRIEVED") <= 86400000L) {
            fresh = true;
        } else {
            fresh = false;
        }
        if (!Main.extraAdsEnabled && !isBlank(adBody) && fresh) {
            adWrap.addView(view);
            loadHtmlInWebView(view, adBody);
        } else {
            new Thread(new AdLoader(list, list1, ctx, adWrap, view, currentTimeMillis)).start();
        }
        return !Main.extraAdsEnabled && (isBlank(adBody) || !fresh) ? false : result;
    }

    public static void savePrefLong(Context context, String key, long value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putLong(key, value);
        editor.apply();
        Conf.storeLong(context, key, value, sync);
    }

    /**
     * Adds the share footer to non-blank text.
     */
    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/*");
        if (!isBlank(subject)) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        if (!isBlank(text)) {
            intent.putExtra("android.intent.extra.TEXT", text + getShareFooter(context));
        }
        context.startActivity(intent);
    }

    public static void showToastById(Context context, int stringId, String duration) {
        showToast(context, getStringOrDefault(context, stringId, null), duration);
    }

    public static String getTaskTitle(Context context, Task task) {
        if (task == null) {
            return "";
        }
        String name = task.getName();
        return task.getStatus().startsWith("archived") ? name + " (ARCHIVED)" : name;
    }

    /**
     * Replaces characters other than word characters, whitespace, - _ , . and : with spaces,
     * collapses whitespace and, when longer than 50, keeps the first 49 characters.
     */
    public static String sanitizeText(String str) {
        String cleaned = str.replaceAll("[^\\w\\s\\d\\-\\_\\,\\.\\:]", " ").replaceAll("\\s\\s+", " ").replaceAll("\n", " ")
                .trim();
        return cleaned.length() > 50 ? cleaned.substring(0, 49) : cleaned;
    }

    public static int getExpanderHeaderId() {
        return R.id.expander_header;
    }

    public static int readSecondaryValue(Context context) {
        return getSecondCount(context);
    }

    /**
     * Also matches by name ending, for default URIs stored as text.
     */
    public static boolean isDefaultRingtone(String ringtoneStr) {
        if (ringtoneStr == null) {
            return false;
        }
        Uri ringtoneUri = Uri.parse(ringtoneStr);
        if (ringtoneUri != null && (ringtoneUri.equals(Settings.defaultNotificationSound) ||
                ringtoneUri.equals(android.provider.Settings.System.DEFAULT_RINGTONE_URI) ||
                ringtoneStr.endsWith("DEFAULT_NOTIFICATION_URI") ||
                ringtoneStr.endsWith("DEFAULT_RINGTONE_URI"))) {
            return true;
        }
        return false;
    }

    public static void savePrefString(Context context, String key, String value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putString(key, value);
        editor.apply();
        Conf.putStringWithFlag(context, key, value, sync);
    }

    /**
     * Request code 10002; path and current file are sent only when non-blank.
     */
    public static void openFileChooser(Context context, int fileType, String path, String currentFile) {
        Intent intent = new Intent(context, FileChooserActivity.class);
        if (!isBlank(path)) {
            intent.putExtra("PATH", path);
        }
        if (!isBlank(currentFile)) {
            intent.putExtra("CURRENT_FILE", currentFile);
        }
        intent.putExtra("FILE_TYPE", fileType);
        ((Activity) context).startActivityForResult(intent, 10002);
    }

    public static void showLongToast(Context context, String text) {
        showToast(context, text, "long");
    }

    public static String getItemTitle(Context context, GoalProgress value, String format) {
        String error;
        if (context == null) {
            error = "ctx == null";
        } else {
            if (value != null) {
                String name;
                // Only the exact format "longSmall" selects the small form; null, blank, "long"
                // and any other value use capitalize.
                if (!isBlank(format) && format.equals("long") || isBlank(format) || !format.equals("longSmall")) {
                    name = capitalize(value.getLabel());
                } else {
                    name = decapitalize(value.getLabel());
                }
                return value.getStatus().startsWith("archived") ? name + " (ARCHIVED)" : name;
            }
            error = "value == null";
        }
        logWithTag("e", error);
        return "";
    }

    /**
     * order 11 sorts ascending, any other value descending; without a collator the default-locale
     * one is used.
     */
    public static int compareStrings(String first, String second, int order, Collator collator) {
        if (collator == null) {
            collator = Collator.getInstance();
        }
        if (order == 11) {
            return collator.compare(first, second);
        }
        return collator.compare(second, first);
    }

    public static int getIconId() {
        return R.id.icon;
    }

    public static int getSearchType(Context context) {
        if (searchType <= 0) {
            loadSearchType(context);
        }
        logError("getSearchType returning mSearchType=" + searchType);
        return searchType;
    }

    /**
     * True only when the default-locale parser consumes the whole string: "12.5" is numeric in an
     * English locale and "12a" is not. An empty string counts as numeric.
     */
    public static boolean isNumeric(String str) {
        ParsePosition position = new ParsePosition(0);
        numberFormat.parse(str, position);
        return str.length() == position.getIndex();
    }

    public static void savePrefBoolean(Context context, String key, boolean value, boolean sync) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.putBoolean(key, value);
        editor.apply();
        Conf.putBooleanWithFlag(context, key, value, sync);
    }

    public static void onHelpClicked(Context context) {
        sendAnalyticsEvent(context, "Other", "Other", "Help clicked");
        openWelcome(context);
    }

    /**
     * Cancels the previous toast, then shows the text with the app's background and style; "short"
     * gives the short length and anything else the long one. Empty text shows nothing but still
     * cancels the previous toast.
     */
    @TargetApi(23)
    public static void showToast(Context context, String text, String duration) {
        if (context != null && text != null) {
            try {
                if (toast != null) {
                    toast.cancel();
                }
                int length = 1;
                if (duration != null && duration.equals("short")) {
                    length = 0;
                }
                if (text != null && !text.equals("")) {
                    View view = (toast = Toast.makeText(context, text, length)).getView();
                    if (view != null) {
                        view.setBackgroundResource(R.drawable.toast_background);
                        TextView messageView = (TextView) view.findViewById(android.R.id.message);
                        if (Build.VERSION.SDK_INT >= 23) {
                            messageView.setTextAppearance(R.style.TextStyleToast);
                        } else {
                            messageView.setTextAppearance(context, R.style.TextStyleToast);
                        }
                    }
                    toast.show();
                }
            } catch (Exception e) {
                logMessage(context, "e", "Error", e);
            }
        }
    }

    // Sound settings holding a path with this prefix are own sound files, not ringtones; see
    // resolveSoundName.
    public static final String URI_PREFIX = "file:";

    // Short forms of the logging helpers. The level is matched as in logMessage.

    public static void log(String level, String message) {
        logWithTag(level, message);
    }

    public static void log(String message) {
        logWithTag("d", message);
    }

    public static void logDebug(String message) {
        logWithTag("d", message);
    }

    public static void debug(String message) {
        logWithTag("d", message);
    }

    public static void logInfo(String message) {
        logWithTag("i", message);
    }

    public static void logWarning(String message) {
        logWithTag("w", message);
    }

    public static void logException(String level, String message, Throwable exception) {
        logError(level, message, exception);
    }

    public static void logError(Context context, String level, String message, Throwable exception) {
        logMessage(context, level, message, exception);
    }

    public static void logMessage(Context context, String level, String message) {
        log(context, level, message);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        sendAnalyticsEvent(context, category, action, label);
    }

    public static boolean isEmpty(String text) {
        return isBlank(text);
    }

    public static View inflate(Context context, ViewGroup parent, int layoutId) {
        return inflateLayout(context, parent, layoutId);
    }

    public static ImageButton findNotesButton(LinearLayout layout) {
        if (layout == null) {
            return null;
        }
        return (ImageButton) layout.findViewById(getNotesButtonId());
    }

    public static void hideLayout(LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    public static int getSdkLevel(Context context) {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The screen diagonal in whole inches, so a 10-inch tablet gives 10.
     */
    public static int getScreenSize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return (int) Math.round(Math.sqrt(width * width + height * height));
    }

    /**
     * Marks the plan changed, so the day list and its summary are rebuilt when shown again.
     */
    public static void refreshViews(Context context) {
        Ops.markPlanChanged(context, "refreshViews");
    }

    /**
     * True when the CRC-32 of value, written as eight upper-case hex digits, is one of hashes.
     */
    public static boolean matchesHash(String value, String... hashes) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // %08X pads to eight digits, so a small checksum keeps its leading zeros.
        return containsString(String.format("%08X", crc.getValue()), hashes);
    }

    /**
     * The project's name, with the same archived mark as getGoalTitle and getTaskTitle.
     */
    public static String getProjectTitle(Context context, TaskSnapshot project) {
        if (project == null) {
            return "";
        }
        String title = project.getLabel();
        return project.getStatus() != null && project.getStatus().startsWith("archived") ? title + " (ARCHIVED)" : title;
    }

    /**
     * Removes the tag from one element: the value, goal, project or task given by the ids, where
     * -1 means none. It undoes what addMapTagElement stored for the same ids.
     */
    public static void addTimeSlot(GoalistDatabase db, ReminderItem tag, int valueId, int goalId,
                                   int projectId, int taskId, int taskType) {
        MapTagElement element = new MapTagElement();
        element.setTagId(tag.getItemId());
        element.setValueId(valueId);
        element.setGoalId(goalId);
        element.setProjectId(projectId);
        element.setTaskId(taskId);
        element.setTaskType(taskType);
        db.deleteMapTagElement(element);
    }
}
