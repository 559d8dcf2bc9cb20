package com.valtalio.goalist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.valtalio.goalist.audio.AudioRecorder;
import com.valtalio.goalist.auxiliary.ColorSpinnerAdapter;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.auxiliary.StatsCollector;
import com.valtalio.goalist.cards.Settings;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.TaskLogEntry;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.filesystem.FileUtils;
import com.valtalio.goalist.graphs.GraphData;
import com.google.android.material.snackbar.Snackbar;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppUtils extends FragmentActivity implements FlexibleDialog.Callback {

    public static long lastStamp = -1L;

    public static int themeId = -1;

    public static long lastSummaryStamp = -1L;

    public static String lastText;

    /**
     * Evaluated once, when the class loads.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    // Cached unlock state: -10 not read yet, 10 unlocked, 20 locked
    public static int themesUnlockedState = -10;

    public static DrawerLayout drawerLayout = null;

    public static String appliedLanguage = null;

    public static NumberFormat numberFormat = NumberFormat.getInstance();

    public static String getAttrColorHex(Context context, int attr) {
        // The mask drops the alpha byte, so only the RGB part is written after "#".
        return "#" + Integer.toHexString(ContextCompat.getColor(context, getThemeResourceId(context, attr)) & 0xffffff);
    }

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

    public static int searchTypeSimpleId = -1;

    public static int cachedResourceId = -1;

    public static int getSearchTypeSimpleId(Context context) {
        // Cached after the first positive read. A stored value of 0 or less makes every call read
        // the resource again.
        if (searchTypeSimpleId <= 0) {
            searchTypeSimpleId = context.getResources().getInteger(R.integer.search_type_simple_id);
        }
        return searchTypeSimpleId;
    }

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

    public static SharedPreferences prefs;

    public static void refreshActivity(Context context) {
        openPlayStore(context);
    }

    public static void showPopupFromResources(
            final Context context, final Handler handler, int messageId,
            int buttonId, final int delay, final int gravity,
            Point position, int offsetX, int offsetY) {
        String buttonText = null;
        // A buttonId of 0 or less passes null, which makes the popup use the default "got it"
        // label.
        if (buttonId > 0) {
            buttonText = context.getString(buttonId);
        }
        showPopupMessage(
                context, handler, context.getString(messageId),
                buttonText, delay, gravity, position, offsetX,
                offsetY);
    }

    public static Toast toast;

    public static String toggleSortOrder(String currentSort) {
        // Any value other than "asc", including "desc", toggles to "asc".
        return (currentSort.equals("asc")) ? "desc" : "asc";
    }

    public static int getThemeResourceId(Context context, int type) {
        try {
            // The TypedArray is recycled before returning. The result is 0 when the attribute is
            // not a resource reference and -1 if resolving it throws.
            TypedArray a = context.obtainStyledAttributes(new int[] { type });
            int result = a.getResourceId(0, 0);
            a.recycle();
            return result;
        } catch (Exception e) {
            AppUtils.logThrowable(e);
            return -1;
        }
    }

    public static boolean sendFeedbackEmail(final Context context, String subject) {
        Intent feedback = new Intent(Intent.ACTION_SENDTO);
        feedback.setData(Uri.parse(
                "mailto:" + context.getString(R.string.contact_dev_email)));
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
            // False when no app can handle the mailto intent. The user is then told to install an
            // email client.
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

    public static String getShareFooter(Context context) {
        // The leading blank lines push the footer well below the shared text.
        return "\n\n\n\n\n" +
            context.getString(R.string.share_footer) + " http://app.example/share";
    }

    public static String getNoteUnderName(Context context, Task task) {
        StringBuilder noteUnderName = new StringBuilder("");
        if (!task.getNote().equals("") &&
                Conf.getBoolean(context, "notesTaskUnderName")) {
            noteUnderName.append(task.getNote());
        }
        return noteUnderName.toString();
    }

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
        String language;
        // The code falls back to getLocale2 when the language list could not be read, is empty, or
        // the selected index is outside it. Exceptions from reading the dialog or the list are
        // swallowed for this reason.
        if (languages == null || languages.size() == 0 ||
                (spinnerPosition < 0 || spinnerPosition > languages.size()-1)) {
            language = getLocale2(context);
        } else {
            language = languages.get(spinnerPosition).toString();
        }
        return language;
    }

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
        // The sleep runs on the handler's thread, so that thread is blocked for delay milliseconds
        // before the popup shows.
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

    public static String[] truncateStringsForDisplay(String[] input) {
        return truncateStrings(input, 149);
    }

    public static final String ellipsis =
        Html.fromHtml("&#8230;").toString();

    /**
     * Fewer strings get a higher threshold: len is multiplied by 4, 3 or 2 for one, two or three
     * entries, and a string is cut only when it is longer than 1.25 times that. With len 149 and
     * one entry, the threshold is 596 * 1.25 = 745, and a longer string becomes its first 146
     * characters plus the ellipsis. Null entries are copied through as null, and an empty input
     * gives an empty array.
     */
    public static String[] truncateStrings(String[] input, int len) {
        final int count = input.length;
        // The cutoff comes from the len passed in, before the count-based scaling below, so a cut
        // string is always len - 3 characters plus one ellipsis character, however high the
        // threshold was raised.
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
            if (input[i] != null && input[i].length() > len + (len * 0.25)) {
                output[i] = input[i].substring(0, cutoff) + ellipsis;
            } else {
                output[i] = input[i];
            }
        }
        return output;
    }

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

        // When add is false, the caller must attach the returned layout.
        if (add) {
            container.addView(adLayout);
        }

        // The ad loads 3.5 seconds later, and only when a handler is given and ads are enabled.
        // The toolbar is returned before that happens.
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

    public static String convertIconPerTheme(
            Context context, String icon, String newTheme,
            String oldTheme, String baseIcon) {
        logError("convertValueIconPerTheme start for " + icon);
        String converted = getDrawableUriPrefix(context) + newTheme + "_" + baseIcon;
        // Both the icon and the old theme must be non-empty to rewrite an existing path. Otherwise
        // the path is built from the drawable prefix, the new theme and baseIcon. With oldTheme
        // "dark" and newTheme "light", ".../drawable/dark_star" becomes ".../drawable/light_star".
        if (icon != null && !icon.equals("") && oldTheme != null && !oldTheme.equals("")) {
            // oldTheme is inserted as a regular-expression fragment, so any pattern characters in
            // it act as regex syntax.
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

    public static String resolveSoundName(Context context, String uri) {
        logError("SND start");
        String defaultSound = context.getString(R.string.settings_default_sound);
        // The default label depends on whether the caller is the Settings activity. When TTS names
        // are enabled and the module is present, they override both labels.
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
        // TTS values carry their own spoken text and language, so they are returned unchanged
        // instead of being resolved as a file or ringtone.
        if (uri.startsWith("TTS::")) {
            return uri;
        } else if (uri.startsWith("TTS:")) {
            return uri;
        } else if (uri.startsWith("file:") ||
                AudioRecorder.isPathInStorage(context, uri) ||
                uri.startsWith(externalStoragePath)) {
            String name = FileUtils.getFileName(uri);
            return FileUtils.removeExtension(name,
                ".3gp",
                ".m4a"
            );
        } else {
            Uri soundUri = Uri.parse(uri);
            // The configured default notification sound is shown by its label rather than by its
            // ringtone title.
            if (soundUri.toString().equals(Settings.defaultNotificationSound.toString())) {
                AppUtils.logError("SND returning default name");
                return defaultSound;
            }
            if (soundUri != null) {
                if (isDefaultRingtone(uri)) {
                    return defaultSound;
                }
                Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
                if(ringtone != null) {
                    uri = ringtone.getTitle(context);
                } else {
                    AppUtils.logWithTag("e", "ringtone is null");
                    uri = "Ringtone missing";
                }
            }
            // Encoded spaces left in a title or raw URI are shown as real spaces.
            uri = uri.replace("%20", " ");
            return uri;
        }
    }

    public static boolean isFirstCountLower(Context context) {
        // Strictly lower: equal counts give false.
        int secondCount = getSecondCount(context);
        return getFirstCount(context) < secondCount;
    }

    // Builds the "TTS:" sound value from the dialog's text, adding the language when supported
    public static String buildTtsSoundFromDialog(Context context, FlexibleDialog flexibleDialog) {
        if (flexibleDialog == null) {
            return null;
        }
        String text = flexibleDialog.getInputText(context.getString(R.string.tts_text));
        if (isBlank(text)) {
            return null;
        }
        // The result has the form "TTS:<text>" or, when languages are supported,
        // "TTS::<lang>::<text>", for example "TTS::en_US::Drink water". The final return null is
        // reached only on the path where neither branch returns.
        boolean withLanguage = Main.ttsLanguagesSupported;
        if (!withLanguage) {
            return "TTS:" + text;
        }
        if (withLanguage) {
            return "TTS::" + getDialogLanguage(context, flexibleDialog) + "::" + text;
        }
        return null;
    }

    public static void showRingtonePicker(Context context, String currentUri, int ringtoneType) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        // The silent option is hidden. The existing-ringtone extra defaults to the default
        // notification sound and is replaced only by a non-empty currentUri.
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

    public static int[] getAudioVolumeState(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Entries are positional: the ringer mode comes first, then volumes for alarm, DTMF,
        // music, notification, ring, system and voice call. Callers index into this order.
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

    public static String getLanguageSetting(Context context) {
        String language = Conf.getString2(context, "language");
        return language;
    }

    public static void recreateActivity(Activity activity) {
        AppUtils.restartActivityDelayed(activity, 0L);
    }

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

    public static boolean isSafeText(String text) {
        if (isBlank(text)) {
            return false;
        }
        // Only word characters, whitespace, hyphen, underscore, comma, period and colon are
        // allowed. "Hello, world." passes, "a/b" fails, and blank text is false.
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

    public static String getStringPref(Context context, String what) {
        if (context == null) {
            Log.e("GLST_ERR", "Null context");
            return null;
        }
        try {
            SharedPreferences pref = AppUtils.getPrefs(context);
            // The stored value wins, and the Conf default is used only when the key is absent. Any
            // failure while reading yields null.
            return pref.getString(
                what, Conf.getString2(context, what));
        } catch (Exception e) {
            return null;
        }
    }

    public static int countConsecutiveMatches(
            Context context, GraphData graphData, String status) {
        int counter = 0;
        if (graphData == null || status == null) {
            return 0;
        }
        int graphDataCount = graphData.count();
        counter = 1;
        // Counting starts at 1, so the last point always counts as matching. The loop then walks
        // backward from the second-to-last point and stops at the first point whose status
        // differs. With 5 points it checks indices 3, 2, 1, 0. With zero or one point the result
        // is still 1.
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

    @SuppressLint("NewApi")
    public static void restartActivityDelayed(
            final Activity activity, long delay) {
        // A delay under 1 uses recreate() on API 11 and up. A positive delay sleeps on the calling
        // thread and then starts a fresh instance of the same class. The inner else branch runs
        // only for a delay of 0 or less on older APIs, and it relaunches the current intent.
        if (delay < 1L && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();
        } else {
            if (delay > 0L) {
                SystemClock.sleep(delay);
                activity.startActivity(new Intent(activity, activity.getClass()));
            } else {
                Intent intent = activity.getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Calling overridePendingTransition before and after startActivity suppresses the
                // transition on both sides, so the restart looks in place.
                activity.overridePendingTransition(0, 0);
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
            }
            activity.finish();
        }
    }

    public static int getDecId() {
        return R.id.btn_dec;
    }

    public static ImageButton findDecButton(LinearLayout item) {
        if (item == null) {
            return null;
        }
        return (ImageButton) item.findViewById(getDecId());
    }

    private static Snackbar snackbar = null;

    public static Snackbar showSnackbar(
            Context context, View parent, String message,
            String duration, String actionText,
            View.OnClickListener actionListener) {
        // A blank or null message shows nothing and returns null.
        if (AppUtils.isBlank(message)) {
            return null;
        }
        if (context == null || message == null) {
            return null;
        }

        try {
            // Only one snackbar is kept. A visible one is dismissed before the new one is made.
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            int dur = Snackbar.LENGTH_LONG;
            // "short" and "indefinite" are the only recognised durations; anything else, including
            // null, is LENGTH_LONG.
            if (duration != null && duration.equals("short")) {
                dur = Snackbar.LENGTH_SHORT;
            } else if (duration != null && duration.equals("indefinite")) {
                dur = Snackbar.LENGTH_INDEFINITE;
                // An indefinite snackbar always gets an action, so the user can close it. The
                // default action also resets lastRestartNoticeTime.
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
            snackbar = Snackbar.make(parent, message, dur);
            if (!AppUtils.isBlank(actionText) && actionListener != null) {
                snackbar.setAction(actionText, actionListener);
            }
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(R.drawable.snackbar_background);
            TextView textView = (TextView) snackbarView.findViewById(
                R.id.snackbar_text);
            // The resource-only setTextAppearance overload exists only from API 23. Older versions
            // need the Context overload.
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

    private static long lastRestartNoticeTime = -1L;

    public static int toNegativeOffsetId(int value) {
        // Maps a value into a negative range that starts at -100: 0 becomes -100, and 5 becomes
        // -105.
        return (value + 100) * -1;
    }

    public static Spinner createColorSpinner(
            final Context context, ColorPalette colorPalette, Spinner spinner) {
        if (colorPalette == null) {
            colorPalette = ColorPalette.forTheme(
                context, AppUtils.getThemeId(context));
        }
        List<String> colors = colorPalette.getNames();
        ColorSpinnerAdapter adapter =
            new ColorSpinnerAdapter(
                context, R.layout.color_spinner_item,
                R.id.color_spinner_item_name, colors);
        spinner.setAdapter(adapter);
        return spinner;
    }

    /**
     * 24 * 60 = 1440 minutes.
     */
    public static int minutesPerDay = 24 * 60;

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
            // Mode 0 keeps durations of at least ttDurN, and mode 1 keeps durations of at most
            // ttDurN. Mode 2 keeps durations in the inclusive range ttDurNF..ttDurNT: with 10..30,
            // it keeps 10, 25 and 30 and drops 5 and 31. Any other mode keeps nothing.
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

    public static Locale getAppLocale(Context context) {
        String language = getLanguageSetting(context);
        // A blank language setting falls back to the device default locale.
        return !isBlank(language) ? new Locale(language) : Locale.getDefault();
    }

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

    public static Map<String, GraphData>
        buildDurationMap(Context context,
            GoalistDatabase dbHelper, IconSet iconSet,
            GoalSettings goalSettings, String tag,
            int cycles, int activeCycle,
            boolean adjustForStartDays,
            boolean adjustForDST) {
        // Duration sums reuse the duration thresholds in the occurrence-threshold slots and pass
        // no minimum-duration filter.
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

    public static Random random = new Random();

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
        // Each call starts a new thread, so speakText runs off the calling thread.
        new Thread(taskRunnable).start();
    }

    private static String[] cachedStringArray;

    public static int defaultOne = 1;
    public static int defaultMinusOne = -1;

    public static boolean isThemesUnlocked(Context context) {
        // The preference is read once per process and cached as 10 or 20. A later change to the
        // preference is not seen unless themesUnlockedState is set back to -10.
        if (themesUnlockedState == -10) {
            // Registering the default first makes a missing preference read as locked.
            Conf.setDefaultBoolean("unlockedThemes", false);
            themesUnlockedState = AppUtils.getBooleanPref(
                context, "unlockedThemes") ? 10 : 20; 
        }
        return (themesUnlockedState == 10);
    }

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
        // Returns the same table at once. The loader fills it from its own thread later.
        Thread backgroundThread = new Thread(statsTableLoader);
        backgroundThread.start();
        return tableLayout;
    }

    public static ImageView findExpanderUpDownIcon(LinearLayout item) {
        return (ImageView) item.findViewById(R.id.expander_up_down_icon);
    }

    public static void log(Context context, String priority, String msg) {
        AppUtils.logMessage(context, priority, msg, null);
    }

    public static void
        replaceTaskInDayList(
            GoalistDatabase dbHelper, Task newTask,
            int dayListId, int listPosition,
            boolean updateTitle) {
        logError("replaceTaskOnDayList running replaceTask");
        dbHelper.replaceTask(dayListId, dbHelper.getDayTaskByPosition(dayListId, listPosition), newTask,
            listPosition, updateTitle);
    }
}
