package com.valtalio.goalist;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.Task;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.graphs.GraphData;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AppUtils extends androidx.fragment.app.d implements FlexibleDialog.Callback {

    /**
     * Stays -1 only until setThemeId runs, which never stores a value below 10.
     */
    public static int themeId = -1;
    public static String currentSort;
    /**
     * 24 * 60 = 1440.
     */
    public static int minutesPerDay = 24 * 60;
    /**
     * Assigned on a Home press in onNavigationItemSelected, and reused to close the drawer after
     * other items.
     */
    public static DrawerLayout drawerLayout = null;

    /**
     * Focusable so the popup takes input focus. The background drawable lets outside touches
     * dismiss it on older platform versions.
     */
    public static PopupWindow wrapInPopupWindow(View contentView) {
        PopupWindow popUpWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        popUpWindow.setContentView(contentView);
        popUpWindow.setFocusable(true);
        // Set background for the popup
        popUpWindow.setBackgroundDrawable(new BitmapDrawable());

        return popUpWindow;
    }

    /**
     * Sets text on textView from any thread; a null textView or text only logs. With both handlers
     * the work passes through nonUiHandler and then uiHandler, so it runs after anything already
     * queued on nonUiHandler. The mode "html" renders markup; any other value, null included, sets
     * plain text. Errors are logged, not thrown.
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
            // If a handler is missing, context must be an Activity, since it is cast to reach
            // runOnUiThread.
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
     * Shortens str to about maxLen characters, and a negative maxLen counts from the end. Example
     * with preserveComplete and showEndDots: "Hello world again" (17 chars) with maxLen 7 moves
     * endPos from 7 to 10 at the space. It keeps "Hello world" and, since 17 > 13, appends "..".
     */
    public static String truncateText(String str, int maxLen, boolean preserveComplete, boolean showEndDots, boolean displayFirstLineOnly) {
        // With neither flag this is a plain hard cut, and displayFirstLineOnly is ignored.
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

        if (displayFirstLineOnly) {
            String fl = firstLine(str);

            // Only a multi-line string is redone on its first line. The dots are added before the
            // recursive cut, and passing false stops further recursion.
            if (!equalsNullable(fl, str)) {
                return truncateText(fl + (!showEndDots ? "" : ".."), endPos, preserveComplete, showEndDots, false);
            }
        }

        // Moves the cut forward until the character after endPos is whitespace or one of space : .
        // , ; so a word is not split.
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

        // The character at endPos is kept, giving endPos + 1 characters even without
        // preserveComplete.
        String msg = str.substring(startPos, endPos + 1);

        // Dots are added only when more than three characters follow endPos.
        if (strLen > endPos + 3 && showEndDots) {
            msg += "..";
        }

        return msg;
    }

    /**
     * Only LinearLayout and ScrollView parents are handled, and every child of the parent is
     * removed, not just view. Under any other parent the view stays attached.
     */
    public static void removeViewParent(View view) {
        if (view.getParent() != null) {
            if (view.getParent() instanceof LinearLayout) {
                ((LinearLayout) view.getParent()).removeAllViews();
            } else if (view.getParent() instanceof ScrollView) {
                ((ScrollView) view.getParent()).removeAllViews();
            }
        }
    }

    /**
     * The title is cut to about 35 characters at a word end, first line only. With both time flags
     * the text is start-end, then the duration, then ": " and the title; a notification uses " - "
     * and a newline instead. With only showTimeIfAny it is start time, duration, two spaces or a
     * newline, then the title. durationText is appended as given, so it carries its own spacing.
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

    public static void displayItem(Context context, Task task) {
        recordMonitoringEvent(context,
                task.getId(),
                task.getGoalId(),
                task.getSetId(),
                task.getProjectId(),
                task.getCategoryId(),
                task.getPosition());
    }

    /**
     * Null, empty, non-numeric and out-of-int-range input all give 0, so 0 cannot be told apart
     * from a bad entry.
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

    /**
     * A null array gives false.
     */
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
     * Routes drawer and action bar items. A null item or an unknown id returns false, leaving the
     * item to the caller.
     */
    public static boolean onNavigationItemSelected(Context context, MenuItem menuItem, byte objType, int objectId) {
        if (menuItem == null) {
            logWithTag("e", "menuItem is null");
            return false;
        }

        // The title must be a plain String for this cast. Some entries match by their localized
        // title as well as by id.
        String title = (String) menuItem.getTitle();

        if (title == null) {
            title = "";
        }

        int id = menuItem.getItemId();

        // Home toggles the drawer, caches it in the static drawerLayout, and returns before the
        // closing call at the end.
        if (id == android.R.id.home) {
            drawerLayout = (DrawerLayout) ((Activity) context).findViewById(R.id.drawer);

            if (drawerLayout == null) {
                return false;
            }

            if (drawerLayout.C(Gravity.START)) {
                drawerLayout.d(Gravity.START);
            } else {
                drawerLayout.K(Gravity.START);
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
            showHelp(context);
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
            // Forum entries open the forum string; academy entries open the club URL.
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

        // Other items close the drawer through the cached drawerLayout, which must already have
        // been assigned by a Home press.
        drawerLayout.d(Gravity.START);

        return true;
    }

    /**
     * Values below 10 are raised to 10 before being cached and saved under "themeId", so -1
     * becomes 10.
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
     * Hard cut to exactly maxLen characters: "abcdef" with 3 gives "abc". A negative maxLen drops
     * that many characters from the end, so "abcdef" with -2 gives "abcd". A string shorter than
     * maxLen, or shorter than -maxLen, comes back whole.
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
     * getChartColors must return a non-empty array, since nextInt(0) throws. A new colour is
     * picked on each call.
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
     * "Small" is appended to suffix before the lookup. A null ctx or value logs and returns "".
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

    /**
     * taskList must be non-null. Records one monitoring event per task, in list order.
     */
    public static void displayTasks(Context ctx, List<ChecklistTask> taskList) {
        for (Task task : taskList) {
            recordMonitoringEvent(ctx, task.getId(), task.getGoalId(), task.getSetId(), task.getProjectId(), task.getCategoryId(), task.getPosition());
        }
    }

    /**
     * Each call returns fresh, empty series under "dataPoints" and "missingDataPoints".
     */
    public static Map<String, GraphData> createDataSeriesMap() {
        Map<String, GraphData> map = new HashMap<String, GraphData>();

        map.put("dataPoints", new GraphData());
        map.put("missingDataPoints", new GraphData());

        return map;
    }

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
     * arr and its elements must be non-null; a null targetValue gives false.
     */
    public static boolean containsString(String[] arr, String targetValue) {
        for (String s : arr) {
            if (s.equals(targetValue))
                return true;
        }

        return false;
    }

    /**
     * Turns the app's line-based markup into HTML with an inline style block. A line "TABLE:" or
     * "BTABLE:" (bordered) opens a table whose first row uses header cells. "LIST:" and "OLIST:"
     * open lists, and "H<n>:" wraps only the next content line in <hn>. A blank line closes any
     * open block. Within a line, a standalone "|" separates table cells, a lone "<" or ">" is
     * escaped, and bare URLs or domains become links.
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
        htmlStr = htmlStr.replace("\n  ", "\n&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n   ", "\n&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n    ", "\n&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n     ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n      ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n       ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        htmlStr = htmlStr.replace("\n        ", "\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");

        // All three placeholders take the same theme colour: hr lines, bordered-table lines and
        // link text.
        StringBuilder htmlSb = new StringBuilder(
                String.format("<style>h1 {font-size: 1.75em;}hr {border-top: 1px solid %s; margin: 8px 0 8px 0;}table {margin: 8px 0 12px 0;}table, th, td {text-align: left;}table.bordered th, table.bordered td {padding-left: 2px;}table.bordered, table.bordered th, table.bordered td {border: 1px solid %s;}table.bordered {border-collapse: collapse;}a {text-decoration:none; color:%s;font-weight:bolder;}ul, ol {list-style-position: inside; margin:0 0 12px 0; padding: 0 0 0 12px;} ul, ol {display:block; -webkit-margin-before:0px; -webkit-margin-after:12px; -webkit-margin-start:0px; -webkit-margin-end:12px; -webkit-padding-start:12px;}</style>",
                        getAttrColorHex(context, R.attr.day_task_notes_fg),
                        getAttrColorHex(context, R.attr.day_task_notes_fg),
                        getAttrColorHex(context, R.attr.day_task_notes_fg)
                )
        );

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

                // A blank line that closed nothing queues a break in sb. It is emitted only before
                // the next content line, and it is dropped when a block marker resets sb.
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
                    // The number is used as the heading level as written, so "H2:" gives <h2>.
                    headingTextSize = Integer.valueOf(m.group(1));
                    htmlSb.append(String.format("<h%s>", headingTextSize));
                    sb = new StringBuilder();
                    headingMode = true;
                    continue;
                }
            }
            // main content, line per line
            if (lineNum > 1 && !tableMode && !listMode && !orderedListMode && !headingMode && !justClosedMode) {
                htmlSb.append("<br/>");
            }

            htmlSb.append(sb.toString());
            sb = new StringBuilder();

            justClosedMode = false;
            ++lineNum;

            StringBuilder currentTag = new StringBuilder("");

            if (tableMode) {
                currentTag.append("<tr>");
                currentTag.append(rowNum == 1 ? "<th>" : "<td>");
            } else if (listMode || orderedListMode) {
                currentTag.append("<li>");
            }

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

                    // A token that opens a tag without closing it, such as "<b>", starts a tag
                    // run. Later tokens are copied as they are until a closing token, and are
                    // never turned into links.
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
                            // A closing </b>, optionally followed by one of , . : ; -, first drops
                            // the trailing space, so "<b> word </b>," becomes "<b>word</b>, ".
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

                    // No space after <b>, <br> or <br/>, so the next word sits against the tag.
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

            // A heading covers one content line only and is closed right after it.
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

    public static void showGoalMenuDialog(Context context, androidx.appcompat.app.a_2 alertDialog, IconSet icons, byte objType, int objectId) {
        setupNavigationDrawer(context, alertDialog, icons, objType, objectId, null);
    }

    /**
     * Reads the theme through getThemeId rather than the static field it shadows. Returns true
     * when the theme differs from oldThemeId.
     */
    public static boolean hasScreenChanged(Activity activity, int oldThemeId) {
        int themeId = getThemeId(activity);

        return themeId != oldThemeId;
    }

    public static String getGoalTitle(Context context, ChecklistEntry checklistEntry) {
        if (checklistEntry == null) {
            return "";
        }

        String title = capitalize(checklistEntry.getTitle());

        // getStatus must be non-null. Any status beginning with "archived" gets the suffix.
        if (checklistEntry.getStatus().startsWith("archived")) {
            title += " (ARCHIVED)";
        }

        return title;
    }

    public static void showMessage(Context context, String message) {
        Ops.sendNotification(context, message);
    }

    /**
     * objType 100 gives an expandable line and 101 an expandable block; any other type returns
     * null. Style 11 picks the mini layout, shows the text in the subtext view and passes 102 to
     * setTaskVisibility.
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

        // A value of 0 or less means no icon background.
        if (iconBgResId > 0) {
            ImageView iconIv = (ImageView) expander.findViewById(getIconId());

            if (iconIv != null) {
                iconIv.setBackgroundResource(iconBgResId);
            }
        }

        // Forces the container visible when expanded, after setTaskVisibility has run.
        if (isExpanded) {
            findExpanderContainer(expander).setVisibility(View.VISIBLE);
        }

        return expander;
    }

    public static String getAudioDirPath(Context context) {
        String dirPath = getBackupDirFullPath(context) + context.getString(R.string.audio_dir_name) + "/";

        return dirPath;
    }

    /**
     * attachToRoot is false, so viewGroup only supplies layout params and the caller must add the
     * view. Returns null for a null context, a missing inflater or any inflation error.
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
     * Uses the deprecated android.text.ClipboardManager, hence the suppression. A null context
     * does nothing.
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

}
