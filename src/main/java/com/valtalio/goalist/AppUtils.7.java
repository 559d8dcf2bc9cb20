package com.valtalio.goalist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.TagList;
import com.valtalio.goalist.cards.TaskCard;
import com.valtalio.goalist.cards.TaskSetsCard;
import com.valtalio.goalist.cards.ThemesCard;
import com.valtalio.goalist.cards.ValueCard;
import com.valtalio.goalist.cards.ValueList;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.checklist.GoalSettings;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class AppUtils extends androidx.fragment.app.d implements FlexibleDialog.Callback {

    public static int defaultMinusOne = -1;
    public static String currentSort = null;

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
		// A null context is logged and reads as false, whatever the default.
		if (context == null) {
			Log.e("GLST_ERR", "Null context");
			return false;
		}
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(key, Conf.getBoolean(context, key));
	}

	public static float percentOfFloat(float value, float total) {
		if (value == 0 || total == 0)return 0.0f;
		float pct = (value*100.0f)/total;
		return pct;
	}

	/**
	 * The cast truncates, so 37.5 becomes 37.
	 */
	public static int percentInt(int value, int total) {
		return (int)percentFloat(value, total);
	}

	/**
	 * Zero value or zero total gives 0 and avoids division by zero. For example, 3 of 8 gives
	 * 37.5.
	 */
	public static float percentFloat(int value, int total) {
		if (value == 0 || total == 0)return 0.0f;
		float pct = Float.valueOf(value*100.0f)/Float.valueOf(total);
		return pct;
	}

	// Change from oldValue to newValue in percent, rounded to the given scale.
	public static BigDecimal percentChange(int oldValue, int newValue, int scale) {
		// When oldValue is 0 the result is +100 for a positive newValue and -100 otherwise,
		// including when both are 0. Otherwise, for example, old 40 and new 50 at scale 2 give
		// 25.00, rounded half-down.
		BigDecimal change = new BigDecimal(0);
		if (oldValue == 0) {
			change = new BigDecimal(newValue > 0 ? 100 : -100);
		} else {
			change = new BigDecimal((float) (newValue - oldValue) * 100.0F / (float) oldValue);
		}
		return change.setScale(scale, BigDecimal.ROUND_HALF_DOWN);
	}

	// Fraction (0..1) of goals with the given status among the counted goals.
	public static float percentGoals(int goal, int total, boolean incl_planned) {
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
	private static int getStepFlag(int first, int second) {
		if (first == 1 && second == 0 || first == 2 && second == 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Gives the inclusive last index. For example, start 5 and count 3 give 7. A count of 0 gives
	 * start - 1.
	 */
	private static int getEndIndex(int start, int count) {
		return start + count - 1;
	}

	public static int dpToPx(Context context, int dp) {
		// The cast truncates toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * The cast truncates toward zero.
	 */
	public static int dpToPxFloat(Context context, Float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * The result has one more element than the resources. Index 0 is the row container, and index
	 * i is the view for resource i-1. With no resources, only the container is returned.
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
	 * Each array supplies its first two entries, so one shorter than two throws. Element 0 of the
	 * result is the container, then one view per array in order.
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

	private static int getPermissionRequestCode(String permission) {
		// These codes must stay in step with setPermissionIcon and setStatusIcon. Any other
		// permission gives 0.
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
			return 100;

		} else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
			return 101;

		} else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
			return 102;
		}
		return 0;
	}

	private static String getPermissionRationale(Context context, String permission) {
		int resId = 0;
		// Resource id 0 is passed for any permission not listed.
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

		// An unknown request code leaves the view unchanged.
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
	public static String getStateLetter(Context context, int value) {
		IconSet iconSet = IconSet.forTheme(context, getThemeId(context));
		int valueP = iconSet.getValue(IconSet.STATE_P);
		String letter = "U";
		if (value == valueP) {
			letter = "P";
		} else if (value == iconSet.getValue(IconSet.STATE_F)) {
			letter = "F";
		} else {
			iconSet.getValue(IconSet.STATE_U);
		}
		return letter;
	}

	public static Map<String, GraphData> loadGoalGraphs(Context context,
	                                                    GoalistDatabase db, IconSet iconSet,
	                                                    GoalSettings settings, int offset,
	                                                    boolean whenEnabledGraph, boolean hide) {
		Map<String, GraphData> GraphData = createDataSeriesMap();
		if (settings == null)return GraphData;
		final int span = settings.getSetting("x", 1);
		String today = DateTimeUtils.getTodayKey(context);
		// The date passed is -(span-2+offset) days from today. For example, span 7 and offset 0
		// give -5.
		String date = DateTimeUtils.formatDateOffset(context, today, (span-2+offset)*-1);
		if (db==null || !db.isOpen())return GraphData;

		// A manual tracker step takes precedence over cycles. Tracker types 1 and 2 share one
		// builder and type 0 uses the condition builder. Any other type, a null settings object or
		// a closed database yields the empty map.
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

	public static Map<String, GraphData> buildConditionGraphs(
			Context context, GoalistDatabase db, IconSet iconSet, GoalSettings settings,
			String date, int offset, int span) {

		int mt_cond = settings.getSetting("mtCondLMB", 0);

		int val_1 = 0;
		int val_3 = 0;
		int val_4 = 0;

		// Modes 0 and 1 read only "n", and other modes read only "nF" and "nT". The values not
		// read stay 0.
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
		// The context must be an Activity. Extras are copied first so that destination and
		// destinationId written afterwards replace any copied values.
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
		String e = null;
		if (button == null) {
			e = "button is null";

		} else if (text == null) {
			e = "text is null";

		} else {
			if (uiHandler == null || nonUiHandler == null) {
				logWithTag("w", "uiHandler=" + uiHandler + ", nonUiHandler=" + nonUiHandler);
			}

			// With both handlers the text is posted through nonUiHandler, then to uiHandler.
			// Otherwise a new thread is used with runOnUiThread, which requires context to be an
			// Activity. setText failures are logged and never reach the caller.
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

	public static String getDaysBucket(Context context, String today) {
		GoalistDatabase db = GoalistDatabase.getInstance(context);
		// A missing or closed database, or no distinct days in the last 3650 days, gives "0".
		if (db == null || !db.isOpen())return "0";
		String end = DateTimeUtils.formatDateOffset(context, today, -3650);
		Map<String, ?> stats = db.countDayListStats(end, today);
		int days = (Integer) stats.get(ActionType.COUNT_DISTINCT_DAYS.name());
		if (days==0)return "0";
		String bucket = null;
		if (days >= 1 && days <= 5)bucket = "1-5";
		if (days >= 6 && days <= 30)bucket = "6-30";
		if (days > 30) {
			// Past 30 days, the bucket is the 30-day band that holds the count. For example, 45
			// gives (44/30)*30 = 30, so "31-60". 60 still gives "31-60", and 61 gives "61-90".
			int last_ten = ((days-1)/30);
			int i_end = (last_ten)*30;
			bucket = (i_end+1)+"-"+(i_end+30);
		}
		return bucket;
	}

	public static String getOpsValue(Context context) {
		return Ops.getDayLabel(context);
	}

	public static void sendAnalyticsEvent(Context context, String category, String action, String label) {
		try {
			AppUtils.logDebug(String.format("Analytics request to send: [%s|%s|%s]", category, action, label));
			// Do not track when debug mode.
			if (Main.debugDump)return;
			// Check whether analytics has been disabled by the user.
			if (!isAnalyticsAllowed(context))return;
			// Get tracker.
			b.d.b.a.e.l tracker = b.d.b.a.e.e.n(context).s(R.xml.ga_tracker);
			// Send event.
			b.d.b.a.e.f event = new b.d.b.a.e.f();
			event.i(category);
			event.h(action);
			event.j(label);
			tracker.b0(event.d());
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
				b.d.b.a.e.e.n(context).u((Activity) context);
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
				b.d.b.a.e.e.n(context).v((Activity) context);
			}
		} catch (Exception ex) {
			logMessage(context, "e", "Error", ex);
		}
	}

	public static boolean isAnalyticsAllowed(Context context) {
		// Do not track when debug mode.
		if (Main.debugDump)return false;
		// Check whether analytics has been disabled by the user.
		Conf.setDefaultBoolean("allowAnalytics", true);
		return AppUtils.getBooleanPref(context, "allowAnalytics");
	}

	public static String getCachedLabel(Context con) {
		// The label is loaded lazily on first use.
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

	public static String fetchUrlContent(String address) {
		HttpURLConnection urlConnection = openUrlConnection(address);
		return readResponse(urlConnection);
	}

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
		// The name and value lists pair up by index, so differing sizes return null without
		// sending.
		if (params_names.size()!=params_values.size()) {
			return null;
		}
		final StringBuilder urlParameters = new StringBuilder();
		try {
			// Only the values are URL-encoded as UTF-8; names are appended as given. For example,
			// names [a, b] with values [1, "x y"] give "a=1&b=x+y".
			for (int i=0; i<params_names.size(); i++) {
				if (i>0)urlParameters.append("&");
				String p_name = params_names.get(i);
				urlParameters.append(p_name+"="+URLEncoder.encode(params_values.get(i), "UTF-8"));
			}
		} catch (Exception e) {
			logError("e", "Error", e);
		}
		// Both connect and read time out after 3 seconds. The finally block disconnects on every
		// path, including a failed write.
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

	/**
	 * Returns null for a malformed address or when opening fails. No network traffic happens until
	 * the connection is used.
	 */
	private static HttpURLConnection openUrlConnection(String address) {
		HttpURLConnection urlConnection = null;
		URL url = null;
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

	public static LinearLayout createCallToActionButton(Context context, ViewGroup parent, String line1, String line2, View.OnClickListener listener) {
		LinearLayout btn = (LinearLayout) AppUtils.inflateLayout(context, parent, R.layout.button_call_to_action_wide_2_lines);

		// Read controls.
		TextView line1View = (TextView)btn.findViewById(R.id.line1);
		TextView line2View = (TextView)btn.findViewById(R.id.line2);

		// Update fields.
		if (line1View!=null) {
			// Visibility is set both ways, so a blank line is hidden and a non-blank one is always
			// shown.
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

	public static LinearLayout createIconWithLabel(Context context, String label) {

		LinearLayout btn = (LinearLayout) AppUtils.inflateLayout(context, null, R.layout.icon_with_label);

		// A blank label leaves the label view at its layout-defined visibility.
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
			// The bound of 5 must equal the length of the drawable array below, or the pick can go
			// out of range.
			int index = new Random().nextInt(5);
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

	public static void setAdText(Context context, View v, String defaultAdText) {
		if (v==null)return;
		TextView txtView = (TextView)v.findViewById(R.id.text);
		if (txtView==null)return;
		String adText = defaultAdText;

		if (isBlank(adText)) {
			// Blank text is replaced by a random entry of the fallback array. An empty array
			// leaves the view unchanged.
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

	public static void setImageUri(ImageView view, String uriText) {
		// A null or empty string leaves the current image in place.
		if (view != null && uriText != null && !uriText.equals("")) {
			Uri uri = Uri.parse(uriText);
			if (uri != null) {
				view.setImageURI(uri);
			}
		}
	}

	/**
	 * A new array is built on each call, so callers may change it.
	 */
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
		// The activity is brought to the front only when markFinishPrevious is set.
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
		// With CLEAR_TOP and SINGLE_TOP an existing TaskSetsCard is reused through onNewIntent,
		// and activities above it are finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static Calendar getBaseCalendar() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so this is 1 February 2000 at midnight. Milliseconds are
		// zeroed as well, so the value depends only on the default time zone.
		cal.set(2000, 1, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
