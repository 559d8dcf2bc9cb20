package com.valtalio.goalist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.Welcome;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.GraphData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Static helpers that build and update views, post work, join and parse lists,
// pick quotes and format text.
public abstract class AppUtils extends androidx.fragment.app.d implements FlexibleDialog.Callback {
    private static String[] cachedStringArray;
    public static SharedPreferences prefs;
    public static long lastTime = -1L;
    public static int lastIndex = -1;
    public static Random random = new Random();
    public static String appliedLanguage = null;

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

        // paramsVal must not be null. Any value other than the two names leaves the result empty
        // even when points exist.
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

            // Only adjacent equal x values merge. An x that comes back after a different one
            // starts a new point. Y values ["Work" 30, "Work" 15, "Fun" 10] give durations [Work
            // 45, Fun 10] and counts [Work 2, Fun 1].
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

    public static int getDateFontSize(Context context) {
        // The default resource must be numeric. It is parsed outside the try, so a bad value
        // throws to the caller.
        int litersDefaultVal = Integer.valueOf(context.getString(
                R.string.sett_date_font_size_default_value));
        int dateFontSize = litersDefaultVal;
        try {
            Conf.setDefaultString("dateFontSize", dateFontSize + "");
            dateFontSize = Integer.valueOf(getStringPref(context, "dateFontSize"));
        } catch (Exception e) {
            // Any failure to read or parse the stored value writes the default back as a string,
            // so the next read parses.
            savePrefString(context, "dateFontSize", dateFontSize + "", true);
        }
        return dateFontSize;
    }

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
            // readLine strips line endings, so a multi-line body comes back joined into one line.
            // Null is returned for a null connection or on any read failure.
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
            // The connection is released on both the success and the error path.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return jsonStr;
    }

    // Returns an array holding the created container LL in the first position, followed by
    // the item layouts created for each {icon, label} pair in the arguments.
    public static View[] createHorizontalContainer(Context context, int layoutId,
            int[]... positions) {
        // Slot 0 holds the container. Slot i holds the item built from positions[i - 1]. Each
        // position needs at least two entries, {icon, label}.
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

    public static void applyLocale(Context context) {
        String lang = getLanguageSetting(context);
        // The applied language is static and set only after a successful update. Repeated calls
        // for the same language do nothing, and a failed attempt is retried on the next call.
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
        // Sizes are summed first so that a single array is allocated. {1,2} and {3} give {1,2,3}.
        // A null argument array throws.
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
        // A missing service or no info for that network type counts as unavailable.
        if (cm == null) return false;
        // Get connectivity info for provided network type
        NetworkInfo netInfo = cm.getNetworkInfo(networkType);
        if (netInfo == null) return false;
        return netInfo.isAvailable();
    }

    public static int getRescheduleFreq(Context context) {
        return context.getResources().getInteger(R.integer.settings_default_reschedule_freq);
    }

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

                // The views are added as children here, so they must not already have a parent.
                // Any failure, including that one, returns null.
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
        // Any direction other than "desc", apart from null, shows ascending. A null dir throws.
        int ascDescDrawable = dir.equals("desc")? R.drawable.ic_button_sort_descending :
                R.drawable.ic_button_sort_ascending;

        // The header1 button carries the indicator at its right edge, all others at their left.
        // resetSortIndicators follows the same placement.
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
        String response = responseArr[0];
        String title = context.getString(R.string.error);
        // Only the exact text "OK" counts as success. Anything else is shown as the error message,
        // and responseArr must have at least one entry.
        if (response.equals("OK")) return true;
        else DialogFactory.showOkDialog(context, title, response, null);
        return false;
    }

    // The input argument 'context' CAN be null as long as the initialization was done previously with context != null
    public static SharedPreferences getPrefs(Context context) {
        // The preferences are cached statically, so the first call needs a non-null context. Later
        // calls may pass null.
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

    public static LinearLayout inflateIconLabelLayout(Context context, ViewGroup parent,
            int iconId, int textId, int layoutId) {
        LinearLayout ll = (LinearLayout) inflateLayout(context, parent, layoutId);
        ImageView iconView = (ImageView) ll.findViewById(R.id.icon);
        if (iconView != null) {
            // Non-positive ids mean "none". A missing icon is hidden, while a missing label keeps
            // the layout's own text and visibility.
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
                // A separator is added only once the output is non-empty, so leading empty strings
                // leave no trace. With sepChar null, ["", "b"] and ["c"] give "b,c".
                if (sb.length() > 0) sb.append(sepChar);
                sb.append(str);
            }
        }
        return sb.toString();
    }

    // Removes surplus child views from this group
    public static void trimChildViewsAsync(Handler handler, final int maxSize,
            final int ignorePrefix, final int ignoreSuffix, final LinearLayout group) {
        // The check and the removal both run later on the handler's thread, so the child count is
        // read then, not when this is called. The handler must not be null.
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
                    // 4, topCount is 7, so children 7 to 10 are removed and indexes 0 to 6 plus 11
                    // remain.
                    int topCount = requiredForScrolling + ignorePrefix - ignoreSuffix;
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
        // The cast truncates toward zero, so 10.7 px becomes 10.
        return (int)context.getResources().getDimension(id);
    }

    public static LinearLayout createDayQuoteView(Context context, IconSet iconSet, LinearLayout ll,
                                                  int buttonsPosition) {
        LinearLayout quoteLL = (LinearLayout) AppUtils.inflateLayout(context, ll,
                R.layout.day_list_start_quote);
        if (quoteLL == null) return null;

        // Position 10 puts the illustration on the left. Every other value uses the right-hand
        // image.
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
        // The read button appears only when the text-to-speech module is available. Otherwise it
        // is hidden.
        if (Conf.isTtsModuleAvailable(context)) {
            icRead.setImageResource(iconSet.getIconRes(IconSet.ICON_READ));
            icRead.setOnClickListener(createReadListener(context, quote));
        }
        else
            icRead.setVisibility(View.GONE);

        if (illustration == null || info == null || quoted == null)
            return null;

        // Tapping anywhere on the quote shares it, the same as the share icon.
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

    public static void postRunnableDelayed(final Context context, Handler handler,
            final Runnable runnable, boolean blocking, boolean atFront, long delay) {
        if (runnable == null) {
            logWithTag("e", "post: runnable is null, nothing to post, returning");
            return;
        }
        try {
            // The delay is honoured only when a handler is given. Without one, the runnable starts
            // at once.
            if (handler != null) {
                handler.postDelayed(runnable, delay); // Handler has its own Looper
            } else if (blocking) {
                if (context == null) {
                    logWithTag("e", "context null, can't run on UI thread");
                    return;
                }
                // Without a handler, blocking mode needs an Activity context. A new thread hands
                // the runnable to the activity's UI thread, so this call does not wait for it.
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
            // Every match is selected in turn, so the last match wins. With no match the selection
            // is left as it was.
            if (!spinner.getItemAtPosition(i).equals(item)) continue;
            spinner.setSelection(i);
        }
    }

    // Convert "1,2,3" -> {1,2,3}; invalid entries are logged and skipped
    public static List<Integer> parseIntList(String str) {
        List<Integer> results = new ArrayList<>();
        if (isBlank(str)) return results;
        // Trailing empty pieces are dropped by split. Inner empty or spaced pieces fail to parse
        // and are skipped, so "1,,2, 3," gives [1, 2].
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
                // Keys come out in each array's ascending key order and values are ignored. Key
                // sets {3, 7} and {1} give "3,7,1".
                sb.append(set.keyAt(i) + "");
            }
        }
        return sb.toString();
    }

    // Removes all child views from this group after maxSize
    public static void trimChildViewsFromEnd(Handler handler, final int maxSize,
                                             final int endOfBottomMargin, final LinearLayout group) {
        // Prefix 0 makes topCount equal maxSize. With maxSize 3, suffix 1 and 6 children, children
        // 3 and 4 are removed, keeping 0, 1, 2 and the last one.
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
        // An icon set with no suffix value gives no path at all, not even the bare name.
        if (suffix == null) return null;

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


    public static int randomInRange(int min, int max) {
        try {
            // Both ends are inclusive: min 3, max 5 gives nextInt(3) + 3, so 3 to 5. If max is
            // below min, or the span overflows int, nextInt throws and the result falls back to 0
            // to 126.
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

    public static void postDelayedSafely(Context context, Handler handler, Runnable runnable,
                                         long delay) {
        // -1 selects the default delay of 300 ms. Other values, including 0, are passed through.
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
        // Null HTML loads an empty page. The null base URL gives the content no origin to resolve
        // relative links against.
        view.loadDataWithBaseURL(null, resume, "text/html", "utf-8", null);
    }

    // Gets part of a string after a split (prefix)
    public static String extractAfterPrefix(String prefix, String text) {
        if (isBlank(prefix)) return text;
        if (isBlank(text)) return text;
        // The prefix is used as a regular expression, not as literal text, so characters like '.'
        // or '(' keep their regex meaning. find() matches the first occurrence anywhere in the
        // text. With prefix "id:" and text "user id:42" the result is "42". '.' does not cross
        // line breaks, so the result stops at the end of that line.
        Pattern p = Pattern.compile(prefix + "(.*)");
        Matcher m = p.matcher(text);
        if (m.find()) return m.group(1);
        return text;
    }

    public static String joinIntArray(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int val : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append("" + val);
        }
        return sb.toString();
    }

    public static void recordMonitoringEvent(Context context, int userId, int taskDate,
            int taskStart, int taskEnd, int taskId, int deviceId) {
        // The task item is created only while the monitoring module is on. Otherwise the event is
        // only logged.
        if (!Modules.isModuleAvailable(context, R.integer.mod_monitoring_id, 300)) {
            logWithTag("w", "Module OFF");
        } else {
            Ops.createTaskItem(userId, taskDate, taskStart, taskEnd, taskId, deviceId);
        }
    }

    public static String getDrawableUriPrefix(Context context) {
        return "android.resource://" + context.getPackageName() + "/drawable/";
    }

    public static int randomNotInList(int maxVal, List<Integer> exceptions) {
        try {
            // The bound is inclusive, so values run from 0 to maxVal. It retries until it draws a
            // value outside exceptions, so exceptions must leave at least one value in that range
            // free. A negative maxVal makes nextInt throw and falls back to 0 to 126.
            int num = random.nextInt(maxVal + 1);
            if (exceptions != null && listContainsInt(exceptions, num))
                return randomNotInList(maxVal, exceptions);
            return num;
        } catch(Exception ex) {
            return random.nextInt(127);
        }
    }


    public static boolean containsString(String needle, String... values) {
        // The needle may be null, but every entry in values must be non-null.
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

    public static String truncateTextWithDefault(String text, int length, boolean firstOption,
            boolean secondOption) {
        return truncateText(text, length, firstOption, secondOption, true);
    }

    public static String joinIntegerLists(List<Integer>... lists) {
        StringBuilder sb = new StringBuilder();
        for (List<Integer> set : lists) {
            for (Integer value : set) {
                // Unboxing throws on a null element.
                int val = value;
                if (sb.length() > 0) sb.append(',');
                sb.append("" + val);
            }
        }
        return sb.toString();
    }

    public static void recordTaskMonitoring(Context context, ChecklistTask task) {
        if (context != null && task != null) {
            recordMonitoringEvent(context, task.getUserId(), task.getTaskDate(),
                    task.getTaskStart(), task.getTaskEnd(), task.getTaskId(), task.getDeviceId());
        }
    }

    // Returns the drawable URIs of all DrawableNames fields whose names start with the prefix
    public static List<String> findDrawablePathsWithPrefix(Context context, String prefix) {
        // The prefix is also a regex here, anchored at the start of each public field name of
        // DrawableNames. The whole field name becomes the path tail.
        Pattern pattern = Pattern.compile("^(" + prefix + ".*)");
        List<String> paths = new ArrayList<>();
        for (Field field : DrawableNames.class.getFields()) {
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
        // The resource array is loaded once per process and reused by later calls.
        if (cachedStringArray == null)
            cachedStringArray = context.getResources().getStringArray(R.array.day_plan_quotes);
        if (cachedStringArray == null || cachedStringArray.length <= 0) return result;

        Random rn = new Random();
        int randomNum = rn.nextInt(cachedStringArray.length);
        String fullQuote = cachedStringArray[randomNum];

        // Entries take the form "quote|description". An entry with more than one '|' yields
        // neither quote nor description, so both stay null.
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
}
