package com.valtalio.goalist;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.Categories;
import com.valtalio.goalist.cards.Dashboard;
import com.valtalio.goalist.cards.Events;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.ChartUtils;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.graphs.GraphFullscreen;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.GoalEntry;
import com.valtalio.goalist.model.GoalSettings;
import java.math.BigDecimal;
import java.util.ArrayList;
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
 */
public abstract class AppUtils extends androidx.fragment.app.d implements
		FlexibleDialog.Callback {

	public static long lastAnalyticsSummarySent = -1;

	/**
	 * Lowest valid time format, also used as its default.
	 */
	public static int defaultOne = 1;

	/**
	 * Time format chosen by loadTimeFormat; -1 until it runs.
	 */
	public static int defaultMinusOne = -1;

	/**
	 * Stays -1 until loadSearchType runs.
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
		if (!Conf.isTtsEnabled(ctx))
			return;

		// Lowercased before tags are matched, so "((Time))" is also replaced.
		msg = msg.trim().toLowerCase();

		if (isBlank(msg))
			return;

		if (maxWords == -1)
			maxWords = Conf.getInt(ctx,
					PrefKey.TTS_NAMES_MAX_WORDS.name());

		if (delimiter == -1)
			delimiter = Conf.getInt(ctx,
					PrefKey.TTS_NAMES_DELIMITER.name());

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

		// Words are trimmed only when there are more than maxWords of them. With maxWords 2, "buy
		// - milk today" skips the lone "-" and keeps "buy milk".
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
			// Separates the closing with ". " unless the message already ends with a period, so no
			// double period is spoken.
			if (msg.endsWith(".")) {
				msg += " ";
			} else
				msg += ". ";

			msg += closing;
		}

		// replace time tags
		msg = msg.replaceAll("\\(\\(time\\)\\)",
				DateTimeUtils.formatTime(ctx, System.currentTimeMillis()));

		// replace code/name
		String name = Conf.getString(ctx,
				PrefKey.TTS_CODE_NAME.name());
		if (!isBlank(name))
			msg = msg.replaceAll("\\(\\(name\\)\\)", name);

		// remove unrecognized tags
		msg = msg.replaceAll("\\(\\([^\\)\\(]+\\)\\)", "");

		AudioManager am = null;

		int[] soundState = null;
		if (adjustVolume) {
			am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

			soundState = getAudioVolumeState(ctx);
		}

		boolean modifiedStreamMusic = false;

		double newVol = 1;

		if (am != null && adjustVolume) {
			newVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7;
		}

		// The music stream is raised when the ringer is not in normal mode or the music volume is
		// below 70% of its maximum. For example, a maximum of 15 gives 10.5, which is set as 10.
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

		// Speech goes to the notification stream unless stream 200 is requested or the music
		// volume was just raised. A raised volume only helps if the utterance plays on that same
		// stream.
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

		// The language applies only to this call. The previous locale is kept only if setLanguage
		// did not throw, and it is restored after queuing.
		if (speech != null && !isBlank(langCode)) {
			// keep the current locale so it can be restored after speaking
			Locale current = speech.getLanguage();
			try {
				speech.setLanguage(new Locale(langCode));
				lastLocale = current;
			} catch (Exception e) {
			}
		}

		// QUEUE_ADD queues behind any ongoing speech instead of interrupting it.
		int result = speech.speak(msg, TextToSpeech.QUEUE_ADD, hm2);

		// Any result other than success asks Ops to set up the engine again. This message is not
		// retried.
		if (result != 0) {
			Ops.ensureSpeech(ctx);
		}

		// if we set a language other than the current one
		if (speech != null && null != lastLocale) {
			speech.setLanguage(lastLocale);
		}

		if (modifiedStreamMusic) {
			// This blocks the calling thread, polling once a second until the engine stops
			// speaking, and only then puts the music volume back to soundState[3]. Callers that
			// raise the volume must not be on the UI thread.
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

	public static boolean checkPermission(Context ctx, String permission,
			boolean notifyDenied) {
		boolean notGranted = a.f.e.a_2.a(ctx, permission) != 0;

		boolean alreadyAsked = getBooleanPref(ctx, permission);

		if (!notGranted && notifyDenied && alreadyAsked)
			DialogFactory.showOkMessage(ctx, R.string.perm_denied);

		// Returns true when the permission is NOT granted.
		return notGranted;
	}

	public static GoalEntry buildGraphCard(final Context ctx, int goalId,
			int bestDays, int action, boolean existingAchCard, boolean byPlugin) {
		LinearLayout view = null;
		final GoalEntry goal = new GoalEntry();

		// Every early exit returns an empty GoalEntry, never null.
		if (ctx == null) {
			logWithTag("e", "ctx == null");

			return goal;
		}

		GoalistDatabase dt = GoalistDatabase.getInstance(ctx);

		if (dt != null && dt.isOpen()) {

			final IconSet iSet = IconSet.forTheme(ctx, getThemeId(ctx));

			final GoalSettings settings = dt.getGoalSettings(goalId);

			if (settings == null)
				return goal;

			boolean agg = settings.isAggregated();

			if (!byPlugin && !settings.isGraphEnabled())
				return goal;

			goal.setSettings(settings);

			// A bestDays below 1 falls back to the "graphDays" setting.
			if (bestDays < 1)
				bestDays = Conf.getInt(ctx, "graphDays");

			Map<String, GraphData> graph = AppUtils.loadGoalGraphs(ctx, dt,
					iSet, settings, bestDays,
					!Modules.isModuleEnabled(ctx, R.integer.mod_pt_id, 300), agg);

			if (graph == null)
				return goal;

			final GraphData values = graph.get("dataPoints");

			final GraphData missingDataPoints = graph.get("missingDataPoints");

			if (values == null || values.size() == 0)
				return goal;

			// Action 0 builds no view, 1 uses graph_goal and any other value uses graph_bare.
			// Drawing is posted to the UI thread, so ctx must be an Activity.
			if (action != 0) {
				view = (LinearLayout) inflateLayout(
						ctx,
						null,
						action == 1 ? R.layout.graph_goal
								: R.layout.graph_bare);

				final LinearLayout iview = view;

				((Activity) ctx).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (iview == null)
							return;

						final LinearLayout vg = (LinearLayout) iview
								.findViewById(R.id.graph_container);

						ChartUtils.drawGraph(ctx, settings.getGraphColor(ctx),
								vg, values, missingDataPoints);
					}
				});

				goal.setView(view);
			}

			if (existingAchCard) {

				String status = getGoalStatusCode(ctx,
						values.getEntry(values.size() - 1));

				goal.setStatus(status);

				int streak;
				// The streak is 1 for a single-day window; otherwise it is capped at 7.
				if (bestDays == 1)
					streak = 1;
				else {
					streak = countConsecutiveMatches(ctx, values, status);

					if (streak > 7)
						streak = 7;
				}

				goal.setStreak(streak);
			}

			goal.setAverage(values.getAverage());
			goal.setMaximum(values.getMaximum());
			goal.setMinimum(values.getMinimum());
			goal.setTotal(values.getTotal());
			goal.setLastValue(values.getLastValue());
			goal.setFirstValue(values.getFirstValue());
			goal.setAchievedCount(values.getAchievedCount());
			goal.setMissedCount(values.getMissedCount());
			goal.setSuccessRate(values.getSuccessRate());

		}

		return goal;
	}

	public static List<Locale> getTtsLanguages(final Context ctx) {
		TextToSpeech speech = Ops.getSpeech(ctx);

		if (speech == null)
			return null;

		Set<Locale> languages = speech.getAvailableLanguages();
		// Returns null when the engine is missing or reports no languages. Otherwise the list is
		// sorted by display name.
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
			Conf.clearAll();
	}

	public static void openDashboard(Context ctx, byte direction, int goalId,
			boolean replaceExisting) {
		Intent intent = new Intent(ctx, Dashboard.class);

		// ctx must be an Activity; its incoming extras are forwarded.
		Bundle bundle = ((Activity) ctx).getIntent().getExtras();

		// Navigation extras are copied first, so the destination values put below take precedence.
		if (bundle != null)
			copyNavigationExtras(intent, bundle);

		intent.putExtra("destination", direction);
		intent.putExtra("destinationId", goalId);
		if (replaceExisting) {
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		ctx.startActivity(intent);
	}

	public static void refreshGoalView(Context ctx, IconSet iSet, boolean sound,
			View goalContainer, final ImageView mainIcon) {
		setTaskVisibility(ctx, iSet, 100, sound, goalContainer, mainIcon);
	}

	/**
	 * Returns false only when no activity matches the intent.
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

	public static String pickRandomOption(String options) {
		if (isBlank(options))
			return "";

		Random random = new Random();

		// "a/b/c" yields one of the three at random. Text that does not split into two parts, such
		// as "a/" or "a", is returned unchanged.
		String[] all = options.split("/");

		if (all.length < 2)
			return options;

		return all[random.nextInt(all.length)];
	}

	public static int resolveStatusIndex(Context ctx, IconSet iSet,
			int condition, int value, int threshold, int first, int second) {
		// A null icon set falls back to theme 10.
		if (iSet == null)
			iSet = IconSet.forTheme(ctx, 10);

		int statusIndex = iSet.resolve(IconSet.STATUS_MISSED);

		boolean achieved = false;

		// Condition 0 means at least the threshold, 1 means at most, and 2 means within
		// first..second inclusive. Any other condition always resolves to missed.
		if (condition == 0)
			achieved = value >= threshold;
		else if (condition == 1)
			achieved = value <= threshold;
		else if (condition == 2 && value >= first && value <= second) {
			achieved = true;
		}

		if (achieved)
			statusIndex = iSet.resolve(IconSet.STATUS_ACHIEVED);

		return statusIndex;
	}

	public static String[] splitLabelParts(String label) {
		if (isBlank(label))
			return new String[] {};

		// "::" is used only when it yields more than two parts; otherwise the label is split on
		// single colons. "a::b::c" gives [a, b, c], while "a::b" gives [a, "", b] and "abc" gives
		// [abc].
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
			Conf.remove(ctx, key);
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

	public static String[] pickRandomSplitOption(Context ctx, int resourceId) {
		Random random = new Random();
		String[] data = ctx.getResources().getStringArray(resourceId);
		String text = "";
		String[] result = null;

		// An empty array yields a single empty string, never null.
		if (data.length > 0) {
			text = data[random.nextInt(data.length)];
			result = text.split("/");
		} else
			result = new String[] { "" };

		return result;
	}

	public static int computeRangeDelta(int condition, int value,
			int threshold, int first, int second) {
		int r = 0;
		// Conditions 0 and 1 give the signed distance from the threshold.
		if (condition == 0 || condition == 1)
			r = value - threshold;
		else if (condition == 2) {
			// Inside the range the delta stays 0. With range 5..10, a value of 3 gives -2 and 12
			// gives 2.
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

	public static String getLastLabelPart(String label) {
		String[] parts = splitLabelParts(label);

		if (parts == null || parts.length == 0)
			return "";

		return parts[parts.length - 1];
	}

	public static void hideKeyboard(Context ctx, View v) {
		if (v != null)
			v.requestFocus();

		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		//hide the keyboard 
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void removePreferencesWithPrefix(Context ctx, String prefix,
			boolean removeFromConf) {
		if (ctx == null) {
			Log.e("GLST_ERR", "Null context");
			return;
		}

		logInfo("prefix=" + prefix);

		SharedPreferences mPrefs = getPrefs(ctx);

		Map<String, ?> map = mPrefs.getAll();

		// Keys are collected into a separate list before any removal, so the map is not changed
		// while it is iterated.
		List<String> toDelete = new ArrayList<String>();

		// Failures are logged, never thrown to the caller.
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
		// CLEAR_TOP with SINGLE_TOP reuses an existing Events instance, delivering this intent to
		// it instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ctx.startActivity(intent);

	}

	public static void loadSearchType(Context ctx) {

		try {
			Conf.setDefault("searchType", "-1");

			AppUtils.searchType = Integer.valueOf(AppUtils.getStringPref(ctx,
					"searchType"));

			// A stored "-1" means unset and is replaced by the resource default, which is also
			// used when the value does not parse.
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

	public static BigDecimal computeRangeDeltaDecimal(int condition, int value,
			int threshold, int bz, int bn) {
		BigDecimal r = new BigDecimal(0);
		if (condition == 0 || condition == 1) {

			r = percentChange(threshold, value, 2);
		} else if (condition == 2) {
			// Inside the inclusive range the result stays zero; outside it, the change is measured
			// from the nearest bound.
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
			data = dt.loadGraphData(settings.getId(), goalGuid,
					null, false, checkData, exact);

		data = aggregateConsecutive(data, customLabel);

		// The series must span bestDays + totalDays - 1 days so the last window is complete.
		Map<String, GraphData> result = ChartUtils.buildSeries(data, goalGuid, bestDays
				+ totalDays - 1, 0);

		GraphData list = result.get("dataPoints"); // total sums
		GraphData missing = result.get("missingDataPoints");
		missing.setDefaultValue("0");

		int nSum = 0;
		GraphData source = new GraphData();

		source.setCondition(condition);
		source.setThreshold(threshold);
		source.setRangeStart(bz);
		source.setRangeEnd(bn);

		for (int i = 0; i < bestDays; i++) {
			nSum += list.getIntValue(i);
		}

		// sliding window sum over bestDays days
		for (int i = 0; i < totalDays; i++) {
			double d = nSum;

			source.addPoint(list.getDate(computeEndIndex(i, bestDays)),
					(int) d,
					resolveStatusIndex(ctx, iSet, condition, nSum, threshold, bz,
							bn));

			if (i < totalDays - 1) // not increment on last one
			{					
				nSum -= list.getIntValue(i);
				nSum += list.getIntValue(i + bestDays);									
			}
		}

		map.put("dataPoints", source);

		return map;
	}

	public static String decapitalize(String text) {
		// find() is not anchored: text before the first word character is dropped, and ".*" stops
		// at a line break. So " Abc" gives "abc" and "Ab\ncd" gives "ab".
		final Pattern pattern = Pattern.compile("([\\w])(.*)");
		final Matcher matcher = pattern.matcher(text);
		boolean b = matcher.find();

		if (b) {
			text = matcher.group(1).toLowerCase(Locale.ENGLISH)
					+ matcher.group(2);
		}

		return text;
	}

	public static void runOnUi(final Context ctx, Handler handler,
			final Runnable task) {
		if (handler != null)
			handler.post(task);
		else {
			// Without a handler, the task is still run on the UI thread through the Activity, so
			// ctx must be an Activity.
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					((Activity) ctx).runOnUiThread(task);
				}	
			});
			t.start();
		}
	}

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

	public static void loadTimeFormat(Context ctx) {
		int maxFormat = ctx.getResources().getStringArray(R.array.sett_time_format_values).length;

		Conf.setDefault("timeFormat", "" + defaultOne);

		String format = AppUtils.getStringPref(ctx, "timeFormat");

		try {
			defaultMinusOne = Integer.valueOf(format);

			// Valid formats run from defaultOne to the number of entries in
			// sett_time_format_values. Anything outside that range falls back to defaultOne.
			if (defaultMinusOne < defaultOne || defaultMinusOne > maxFormat)
				defaultMinusOne = defaultOne;

		} catch (Exception ex) {

			AppUtils.savePrefString(ctx, "timeFormat", "" + defaultOne, true);
		}
	}

	public static int getLengthenButtonId() {
		return R.id.btn_md_lengthen;
	}

	public static void attachTouchListener(final View control,
			final EditText EditText1, final int change) {
		control.setOnTouchListener(new RepeatTouchListener(change, EditText1));
	}

	public static SparseArray<String> buildCategoryNames(Context ctx,
			List<ElementStyle> styles, boolean includeInvisible,
			boolean includeSystem) {

		SparseArray<String> texts = new SparseArray<String>();

		int systemId = Categories.getSystemCategoryId(ctx);

		for (ElementStyle es : styles) {

			// Id -1 marks an invisible category.
			if ((!includeInvisible && es.getId() == -1)
					|| (!includeSystem && es.getId() == systemId))
				continue;

			texts.put(es.getId(), Categories.getDisplayName(ctx, es));
		}

		return texts;
	}

	public static Map<String, GraphData> buildGraphByCondition(
			final Context ctx, GoalistDatabase dt, IconSet iSet,
			final GoalSettings settings, String goalGuid, int bestDays,
			int totalDays, boolean checkData, boolean exact) {
		Map<String, GraphData> map = new HashMap<String, GraphData>();

		int condition = settings.getInt("ttCond", 0);

		if (dt == null || !dt.isOpen())
			return map;

		// The "ttCond" setting selects the builder. Any other value, or a closed database, yields
		// an empty map.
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
	
	public static void setNavigationClick(final Context ctx, View v, final int level,
			final String filterName, final int categoryId,
			final boolean finishCurrent) {
		// Level 0 attaches no listener. Other levels are compared with string resource ids.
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

	public static void attachView(LinearLayout container, View child) {
		if (container != null && child != null) {
			// A View can have only one parent; addView throws if it is still attached elsewhere.
			removeViewParent(child);

			container.addView(child);
		}
	}

	public static void openFullscreenGraph(Context ctx, String goalGuid,
			String indexKey, Object value) {
		Intent intent = new Intent(ctx, GraphFullscreen.class);

		// value must be an Integer, or the cast throws.
		if (indexKey != null && value != null)
			intent.putExtra(indexKey, (Integer) value);
		// NEW_TASK lets this start from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The goal guid is carried as the intent action.
		if (goalGuid != null)
			intent.setAction(goalGuid);

		ctx.startActivity(intent);
	}

	public static String capitalize(String text) {
		if (isBlank(text))
			return "";
		// Same matching as decapitalize: leading non-word characters and anything after the first
		// line break are dropped.
		final Pattern pattern = Pattern.compile("([\\w])(.*)");
		final Matcher matcher = pattern.matcher(text);
		boolean b = matcher.find();

		if (b) {
			text = matcher.group(1).toUpperCase(Locale.ENGLISH)
					+ matcher.group(2);
		}

		return text;
	}

	public static ImageButton findShortenButton(
			LinearLayout container) {
		if (container == null)
			return null;

		ImageButton btn = (ImageButton) container
				.findViewById(getBtnMdId());

		return btn;
	}

	public static boolean isBlank(String text) {
		if (text == null)
			return true;

		// Null and whitespace-only strings both count as blank.
		return text.trim().equals("");
	}

}
