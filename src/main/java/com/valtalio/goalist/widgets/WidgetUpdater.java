/*
 * Draws and refreshes three home-screen widget families (task, log counter and tag progress bar),
 * each in dark, light and Huehue variants, and runs their configuration dialogs. Provider
 * broadcasts enter through dispatchWidgetUpdate, which routes by the provider's class-name prefix
 * to a handler. Each handler either schedules or cancels repeating alarms, or redraws every placed
 * instance through RemoteViews and AppWidgetManager. Redraws read the plan kept by Ops and the
 * widget configurations, trackers and tags stored in GoalistDatabase, and each family checks its
 * module with Modules first, drawing a placeholder when it is off. Taps return as pending intents
 * to Main or a configuration activity, or as broadcasts to the provider whose action text carries
 * the widget and log ids.
 */
package com.valtalio.goalist.widgets;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.GraphData;
import com.valtalio.goalist.notifs.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "UnnecessaryLocalVariable", "unused", "ConstantConditions"})
public abstract class WidgetUpdater
{
	// Only showTaskWidgetConfigDialog assigns it in this class, when a widget has no stored
	// configuration yet; updateProgressBarWidgetsByTag then neither skips nor deletes that id
	// although the system does not list it.
	private static int addingWidgetId = 0; // used when showing tag choosing dialog for the widget that is newly being added.

	// Static fields initialise in textual order, so the counter starts at 2002 and the
	// post-increments give 2002 to the second task tap, 2003 to mark done, 2004 to the log tap,
	// 2005 to minus and 2006 to plus, leaving the counter at 2007. Reordering these lines changes
	// every code after the moved one.
	private static final int taskTapRequestCode    = 2001;
	private static int       requestCodeCounter    = taskTapRequestCode + 1;
	private static final int secondTaskRequestCode = requestCodeCounter++;
	private static final int markDoneRequestCode   = requestCodeCounter++;
	private static final int logTapRequestCode     = requestCodeCounter++;
	private static final int minusRequestCode      = requestCodeCounter++;
	private static final int plusRequestCode        = requestCodeCounter++;

	// Three seconds, in milliseconds.
	public static long defaultDelay = 3 * 1000;

	// Redraws every task widget variant from the day list that Ops holds. Ops.startOps runs before
	// the instance check, so it runs even when no task widget is placed. The date falls back to
	// DateTimeUtils when Ops gives no today key.
	public static void refreshTaskWidgets(Context ctx, GoalistDatabase database, ArrayList<ChecklistTask> checklistTasks)
	{
		String today = Ops.getTodayKey(ctx);

		if (ctx == null || database == null)
		{
			AppUtils.logWithTag("e", "ctx=" + ctx + ", db=" + database);
			return;
		}

		Ops.startOps(ctx);

		// Returning here when none of the three providers has an instance avoids reading the day
		// list at all.
		if (!hasWidgetInstances(ctx, WidgetTaskDarkProvider.class) && !hasWidgetInstances(ctx, WidgetTaskLightProvider.class) && !hasWidgetInstances(ctx, WidgetTaskHuehueProvider.class))
		{
			return;
		}

		if (today == null)
		{
			today = DateTimeUtils.getTodayKey(ctx);
		}
		String date = today;
		// The widgets are filled from the current task list kept by Ops, not from the passed list.
		ArrayList<ChecklistTask> currentList = Ops.getDayList(ctx);
		// Each call repeats its own instance, screen and module checks, so a variant with no
		// placed widget returns at once.
		updateTaskWidgetViews(ctx, database, null, null, WidgetTaskDarkProvider.class, date, currentList);
		updateTaskWidgetViews(ctx, database, null, null, WidgetTaskLightProvider.class, date, currentList);
		updateTaskWidgetViews(ctx, database, null, null, WidgetTaskHuehueProvider.class, date, currentList);
	}

	// Builds one RemoteViews per placed instance of widgetProvider from mCurrentList and date. The
	// first unfinished task becomes the current line, with a progress bar and time left, and the
	// second unfinished one becomes the next line. The footer shows further tasks and the plan's
	// end text. A null appWidgetManager or an empty id array is filled in from the system. While
	// AlarmReceiver reports the screen off nothing is pushed, so the widgets keep their previous
	// views.
	public static void updateTaskWidgetViews(Context ctx, GoalistDatabase db, AppWidgetManager appWidgetManager, int[] appWidgetIds, Class<?> widgetProvider, String date, ArrayList<ChecklistTask> mCurrentList)
	{
		if (ctx == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		if (!AlarmReceiver.getScreenOn())
		{
			return;
		}

		int widgetId;
		final String widgetLayout;

		// The provider's simple name picks the layout; any class other than the three task
		// providers ends with layout -1 and a logged return below.
		if (widgetProvider.getSimpleName().equals(WidgetTaskDarkProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetTaskLightProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetTaskHuehueProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else
		{
			widgetLayout = "";
		}

		int layoutToUse;
		if (widgetLayout.equals(WidgetTaskDarkProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_task_dark;
		}
		else if (widgetLayout.equals(WidgetTaskLightProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_task_light;
		}
		else if (widgetLayout.equals(WidgetTaskHuehueProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_task_huehue;
		}
		else
		{
			layoutToUse = -1;
		}

		if (layoutToUse <= 0)
		{
			AppUtils.logMessage(ctx, "e", "layout not set", null);
			return;
		}

		// Captured once and used both for millisLeft and for the elapsed minutes of the current
		// task.
		final long now = System.currentTimeMillis();

		if (appWidgetManager == null)
		{
			appWidgetManager = AppWidgetManager.getInstance(ctx);
		}

		if (appWidgetManager == null)
		{
			AppUtils.logWithTag("e", "Failed to get AppWidgetManager, exiting");
			return;
		}

		ComponentName thisWidget = new ComponentName(ctx, widgetProvider);

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		// With the module unavailable every instance gets a placeholder: the labels stay, both
		// task lines read "--" and are hidden with their buttons, the footer carries the disabled
		// text, and the late bar is shown empty.
		if (!Modules.isModuleAvailable(ctx, R.integer.mod_task_widget_id, 300))
		{
			for (int appWidgetId : appWidgetIds)
			{
				widgetId = appWidgetId;

				RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutToUse);

				String now2 = ctx.getString(R.string.widget_current_label);
				String later = ctx.getString(R.string.widget_next_label);

				remoteViews.setTextViewText(R.id.now, now2);
				remoteViews.setTextViewText(R.id.next, later);

				remoteViews.setTextViewText(R.id.task1, "--");
				remoteViews.setTextViewText(R.id.task2, "--");
				remoteViews.setTextViewText(R.id.time_left, "");

				remoteViews.setViewVisibility(R.id.task1, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.task2, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.task1_btn, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.task2_btn, View.INVISIBLE);

				remoteViews.setTextViewText(R.id.tasks_left, String.format(ctx.getString(R.string.mod_disabled), ctx.getString(R.string.module_task_widget_name)));

				remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_bar_late, View.VISIBLE);

				remoteViews.setProgressBar(R.id.progress_bar_late, 100, 0, false);

				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}

			return;
		}

		// Calculate these things:
		Calendar planningDate = null;
		// The planning date is cloned from the date selected in Main, so formatting cannot move
		// that shared Calendar; without a selection the base calendar is used. It only serves as
		// the base for time texts, while task times are derived from date.
		if (Main.selectedDate != null)
		{
			planningDate = (Calendar) Main.selectedDate.clone();
		}

		if (planningDate == null)
		{
			planningDate = AppUtils.getBaseCalendar();
		}

		long dayStartMillis = DateTimeUtils.parseDateMillis(date);
		String currentText = "";
		int finishedCount = 0;
		ChecklistTask mThisTask = null;
		ChecklistTask mNextTask = null;
		boolean hasThisTask = false;
		boolean hasNextTask = false;
		int totalDuration = 0;
		int startTimeDiff = 0;

		// Task times are laid end to end from the day start in list order, and finished tasks
		// still take up their duration. Example: durations 30 (finished), 45 and 20 give
		// finishedCount 1. The current task starts 30 minutes after the day start and ends at 75,
		// the next task starts at 75, and totalDuration is 95. Only the current task gets an end
		// time here.
		for (ChecklistTask checklistTask : mCurrentList)
		{
			if (checklistTask.isFinished())
			{
				finishedCount++;
			}
			else if (!hasThisTask)
			{
				mThisTask = new ChecklistTask();
				mThisTask.copyFrom(ctx, checklistTask);
				mThisTask.setStartTime(dayStartMillis + startTimeDiff * 60 * 1000);
				mThisTask.setStartTimeText(DateTimeUtils.formatTimeWithBase(ctx, mThisTask.getStartTime(), planningDate));
				mThisTask.setEndTime(mThisTask.getStartTime() + mThisTask.getDuration() * 60 * 1000);
				hasThisTask = true;
			}
			else if (!hasNextTask)
			{
				mNextTask = new ChecklistTask();
				mNextTask.copyFrom(ctx, checklistTask);
				mNextTask.setStartTime(dayStartMillis + startTimeDiff * 60 * 1000);
				mNextTask.setStartTimeText(DateTimeUtils.formatTimeWithBase(ctx, mNextTask.getStartTime(), planningDate));
				hasNextTask = true;
			}

			totalDuration += checklistTask.getDuration();
			startTimeDiff += checklistTask.getDuration();
		}

		PendingIntent toTaskPendingIntent2 = null;

		// With no second unfinished task today, the last task's end, set on that list entry
		// itself, is compared with the start of the following date. When the plan runs exactly up
		// to it, tomorrow's first task fills the next line and its tap opens Main for tomorrow's
		// date. Example: totalDuration 1440 ends 86,400,000 ms after the day start, which matches
		// when parseDateMillis puts the two date keys one day apart.
		if (mNextTask == null && mCurrentList != null && mCurrentList.size() > 0)
		{
			ChecklistTask lastTaskToday = mCurrentList.get(mCurrentList.size() - 1);
			if (lastTaskToday != null)
			{
				lastTaskToday.setEndTime(dayStartMillis + totalDuration * 60 * 1000);

				String tomorrow = DateTimeUtils.formatDateOffset(ctx, date, 1);
				long tomorrowStartMillis = DateTimeUtils.parseDateMillis(tomorrow);

				// Check if the task ends exactly at the start of tomorrow:
				if (lastTaskToday.getEndTime() == tomorrowStartMillis)
				{
					// Get tomorrow's ID and fetch tomorrow's schedule.
					int tomorrowId = Ops.getTomorrowId(ctx);

					// Only a positive id is looked up; otherwise the next line keeps its "--"
					// text.
					if (tomorrowId > 0)
					{
						ArrayList<ChecklistTask> tomorrowChecklistTasks = db.getDayTasksForList(tomorrowId, "WC.updateTaskWidgets, tomorrow");

						if (tomorrowChecklistTasks != null && tomorrowChecklistTasks.size() > 0)
						{
							mNextTask = tomorrowChecklistTasks.get(0);
							Intent intent2 = new Intent(ctx, Main.class);
							intent2.setAction("com.valtalio.goalist.widgets.WidgetCommon.TASK_TAPPED");
							intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// The data URI is taken before any extra is added, so it encodes only
							// the component, action and flags. With the same request code and
							// FLAG_UPDATE_CURRENT, every refresh therefore reuses one pending
							// intent and replaces its extras.
							intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));
							AppUtils.logWithTag("e", "E NO Q2 setting tomorrow " + tomorrow);
							intent2.putExtra("date", tomorrow);
							intent2.putExtra("TASK_TO_MARK_ID", mNextTask.getTaskId());
							intent2.putExtra("TASK_TO_MARK_RID", mNextTask.getActiveNumber());
							toTaskPendingIntent2 = PendingIntent.getActivity(ctx, secondTaskRequestCode, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
						}
					}
				}
			}
		}

		// A plan with no minutes shows the no-plan text. Otherwise Main builds the end text,
		// marked partial when the plan's total equals the minutes Main reports as remaining for
		// the Ops day calendar.
		if (totalDuration == 0)
		{
			currentText = ctx.getString(R.string.no_plan);
		}
		else
		{
			boolean partial = (totalDuration == Main.getRemainingMinutes(ctx, Ops.getDayCalendar(ctx)));
			currentText = Main.buildEndsAtText(ctx, mCurrentList, planningDate, totalDuration, partial);
		}

		// Example: 6 tasks with 1 finished leave 3 beyond the two shown lines, giving the plural
		// text plus " | " before the end text; a count of 0 or less adds nothing.
		int moreCount = mCurrentList.size() - finishedCount - 2; // 2 tasks are shown in the widget so substract them.

		String combined = "";

		if (moreCount > 0)
		{
			combined = ctx.getResources().getQuantityString(R.plurals.widget_x_more_tasks, moreCount, moreCount) + " | ";
		}

		combined += currentText;

		long millisLeft = 0;
		if (mThisTask != null)
		{
			millisLeft = mThisTask.getEndTime() - now;
		}

		String timeRemaining = "";

		if (mThisTask != null)
		{
			timeRemaining = DateTimeUtils.formatTimeRemaining(ctx, planningDate, mThisTask.getEndTime() - System.currentTimeMillis(), true);
		}

		int progressVal = 0;
		if (mThisTask != null)
		{
			// The cast applies to the millisecond difference before the division, so this is whole
			// minutes since the current task's start, negative before it begins. The percentInt
			// result is clamped to 1..100 below, so a task not yet started shows a sliver and an
			// overrun shows a full bar.
			int minutesPast = (int) (now - mThisTask.getStartTime()) / 60000;
			progressVal = AppUtils.percentInt(minutesPast, mThisTask.getDuration());
		}

		if (progressVal < 1)
		{
			progressVal = 1;
		}

		if (progressVal > 100)
		{
			progressVal = 100;
		}

		// Tapping the current line opens Main with the date and, when a current task exists, its
		// id and active number. With all tasks finished only the date goes along. The data URI
		// again holds no extras, so each refresh updates the one pending intent under
		// taskTapRequestCode.
		Intent intent = new Intent(ctx, Main.class);
		intent.setAction("com.valtalio.goalist.widgets.WidgetCommon.TASK_TAPPED");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		intent.putExtra("date", date);
		if (mThisTask != null)
		{
			intent.putExtra("TASK_TO_MARK_ID", mThisTask.getTaskId());
			intent.putExtra("TASK_TO_MARK_RID", mThisTask.getActiveNumber());
		}
		PendingIntent task1PendingIntent = PendingIntent.getActivity(ctx, taskTapRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Built only when the tomorrow branch left no intent and a second unfinished task exists
		// today.
		if (toTaskPendingIntent2 == null && mNextTask != null)
		{
			Intent intent2 = new Intent(ctx, Main.class);
			intent2.setAction("com.valtalio.goalist.widgets.WidgetCommon.TASK_TAPPED");
			intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent2.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));
			intent2.putExtra("date", date);
			intent2.putExtra("TASK_TO_MARK_ID", mNextTask.getTaskId());
			intent2.putExtra("TASK_TO_MARK_RID", mNextTask.getActiveNumber());
			toTaskPendingIntent2 = PendingIntent.getActivity(ctx, secondTaskRequestCode, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Both done buttons broadcast CLICK_MARK_DONE to this provider, where
		// handleTaskWidgetUpdate handles it. No task id travels with it; the handler calls
		// adjustPlannedDuration with -1.
		Intent markDoneIntent = new Intent(ctx, widgetProvider);
		markDoneIntent.setAction(ActionType.CLICK_MARK_DONE.name());
		PendingIntent markDonePendingIntent = PendingIntent.getBroadcast(ctx, markDoneRequestCode, markDoneIntent, 0);

		for (int appWidgetId : appWidgetIds)
		{
			widgetId = appWidgetId;

			RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutToUse);

			String currentString = ctx.getString(R.string.widget_current_label);
			String nextString = ctx.getString(R.string.widget_next_label);

			remoteViews.setTextViewText(R.id.now, currentString);
			remoteViews.setTextViewText(R.id.next, nextString);

			// An empty or fully finished plan hides both buttons, the time and both bars, leaving
			// only the task lines and the footer.
			if (mCurrentList.size() == 0 || mCurrentList.size() == finishedCount)
			{
				remoteViews.setViewVisibility(R.id.task1_btn, View.GONE);
				remoteViews.setViewVisibility(R.id.task2_btn, View.GONE);
				remoteViews.setViewVisibility(R.id.time_left, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_bar_late, View.GONE);
			}
			else
			{
				// Up to one minute past the end still uses the normal bar. Example: millisLeft
				// 30,000 fills the bar and hides the time. At 300,000 the time shows and the bar
				// holds progressVal. At -90,000 the view switches to the empty late bar, with the
				// time still shown.
				if (millisLeft > -60 * 1000)
				{
					if (millisLeft < 60 * 1000) // Less than a minute before end time.
					{
						remoteViews.setViewVisibility(R.id.time_left, View.GONE);
						remoteViews.setProgressBar(R.id.progress_bar, 100, 100, false);

					}
					else // At least a minute left.
					{
						remoteViews.setViewVisibility(R.id.time_left, View.VISIBLE);
						remoteViews.setProgressBar(R.id.progress_bar, 100, progressVal, false);
					}

					remoteViews.setViewVisibility(R.id.task1_btn, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.task2_btn, View.VISIBLE);

					remoteViews.setViewVisibility(R.id.progress_bar, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.progress_bar_late, View.GONE);
				}
				else // More than a minute past the end time.
				{
					remoteViews.setViewVisibility(R.id.time_left, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.task1_btn, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.task2_btn, View.VISIBLE);

					remoteViews.setViewVisibility(R.id.progress_bar, View.GONE);
					remoteViews.setViewVisibility(R.id.progress_bar_late, View.VISIBLE);
					remoteViews.setProgressBar(R.id.progress_bar_late, 100, 0, false);
				}
			}

			remoteViews.setViewVisibility(R.id.task1, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.task2, View.VISIBLE);

			// A blank or missing name shows "--", so the line is never empty.
			remoteViews.setTextViewText(R.id.task1, mThisTask != null && !AppUtils.isBlank(mThisTask.getName()) ? mThisTask.getName() : "--");
			remoteViews.setTextViewText(R.id.time_left, timeRemaining);

			remoteViews.setTextViewText(R.id.task2, mNextTask != null && !AppUtils.isBlank(mNextTask.getName()) ? mNextTask.getName() : "--");
			remoteViews.setTextViewText(R.id.tasks_left, combined);

			remoteViews.setOnClickPendingIntent(R.id.task1, task1PendingIntent);
			// Without a next task, the second line reuses the current task's tap intent.
			remoteViews.setOnClickPendingIntent(R.id.task2, toTaskPendingIntent2 != null ? toTaskPendingIntent2 : task1PendingIntent);

			remoteViews.setOnClickPendingIntent(R.id.task1_btn, markDonePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.task2_btn, markDonePendingIntent);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	// True only when the system lists at least one placed widget for the provider; a null context
	// counts as none.
	public static boolean hasWidgetInstances(Context ctx, Class<?> widgetProvider)
	{
		if (ctx == null)
		{
			return false;
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		ComponentName thisWidget = new ComponentName(ctx, widgetProvider);

		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		return appWidgetIds != null && appWidgetIds.length > 0;
	}

	// Repeats the given broadcast about once a minute, starting at the Ops day start; a start
	// already in the past makes the first one fire at once. RTC does not wake the device, and
	// scheduling an equal pending intent replaces any earlier alarm for the same action.
	public static void scheduleMinuteAlarm(Context ctx, String action, Class<?> widgetProvider)
	{
		// Only schedule ongoing update alarms if we're having task widget instances.
		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		AlarmManager alarmManager = AppUtils.getAlarmManager(ctx);
		alarmManager.setInexactRepeating(AlarmManager.RTC, Ops.getDayStart(ctx), 60 * 1000L, createBroadcastIntent(ctx, action));
	}

	// Placeholder for a log widget whose module is off: the name line carries the disabled text,
	// the value shows "?", plus and minus are hidden and the general bar is empty. It pushes the
	// views itself.
	private static void showDisabledLogWidget(Context ctx, AppWidgetManager appWidgetManager, int layoutToUse, int widgetId)
	{
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutToUse);

		remoteViews.setTextViewText(R.id.name, String.format(ctx.getString(R.string.mod_disabled), ctx.getString(R.string.module_log_widget_name)));
		remoteViews.setTextViewText(R.id.progress_bar_msg, "");

		remoteViews.setTextViewText(R.id.value, "?");
		remoteViews.setViewVisibility(R.id.minus, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.plus, View.INVISIBLE);

		remoteViews.setViewVisibility(R.id.progress_ge, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.progress_st, View.GONE);

		remoteViews.setProgressBar(R.id.progress_ge, 100, 0, false);

		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}

	// Placeholder for a progress bar widget whose module is off: the disabled text as its name and
	// an empty general bar.
	private static void showDisabledProgressBarWidget(Context ctx, AppWidgetManager appWidgetManager, int layoutToUse, int widgetId)
	{
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutToUse);

		remoteViews.setTextViewText(R.id.name, String.format(ctx.getString(R.string.mod_disabled), ctx.getString(R.string.module_progress_bar_widget_name)));

		remoteViews.setViewVisibility(R.id.progress_ge, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.progress_st, View.GONE);

		remoteViews.setProgressBar(R.id.progress_ge, 100, 0, false);

		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}

	// Cancels by building a pending intent equal to the scheduled one, with the same request code
	// 0, action and package, which is what AlarmManager matches on.
	public static void cancelAlarm(Context ctx, String action)
	{
		AlarmManager alarmManager = AppUtils.getAlarmManager(ctx);
		alarmManager.cancel(createBroadcastIntent(ctx, action));
	}

	// These action strings must match those passed to scheduleMinuteAlarm in
	// scheduleAllWidgetUpdates, or the minute alarms keep running.
	public static void cancelTaskAlarms(Context ctx)
	{
		cancelAlarm(ctx, "com.valtalio.goalist.widgets.WidgetTaskDarkProvider.UPDATE");
		cancelAlarm(ctx, "com.valtalio.goalist.widgets.WidgetTaskLightProvider.UPDATE");
		cancelAlarm(ctx, "com.valtalio.goalist.widgets.WidgetTaskHuehueProvider.UPDATE");
	}

	// Each call returns early for a variant with no placed instance.
	public static void updateAllLogWidgetsFromDb(Context ctx)
	{
		updateLogWidgets(ctx, null, null, WidgetLogNumLightProvider.class);
		updateLogWidgets(ctx, null, null, WidgetLogNumDarkProvider.class);
		updateLogWidgets(ctx, null, null, WidgetLogNumHuehueProvider.class);
	}

	public static void updateAllProgressBarWidgetsFromDb(Context ctx)
	{
		updateProgressBarWidgets(ctx, null, null, WidgetProgressBarDarkProvider.class);
		updateProgressBarWidgets(ctx, null, null, WidgetProgressBarLightProvider.class);
		updateProgressBarWidgets(ctx, null, null, WidgetProgressBarHuehueProvider.class);
	}

	// Redraws every placed log widget of one provider variant. Each instance's stored
	// configuration names a tracker through getColumns; a missing configuration or tracker is
	// logged and skipped. A tracker whose status is not "active" leaves its widget as it was. The
	// values come from ManualTrackingCard.buildTrackingParams for today's key and the Ops day task
	// count, and fillLogWidgetViews draws them.
	public static void updateLogWidgets(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds, Class<?> widgetProvider)
	{
		if (ctx == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		int widgetId;
		final String widgetLayout;

		if (widgetProvider.getSimpleName().equals(WidgetLogNumLightProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetLogNumDarkProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetLogNumHuehueProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else
		{
			widgetLayout = "";
		}

		int layoutToUse;
		if (widgetLayout.equals(WidgetLogNumDarkProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_log_num_dark;
		}
		else if (widgetLayout.equals(WidgetLogNumLightProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_log_num_light;
		}
		else if (widgetLayout.equals(WidgetLogNumHuehueProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_log_num_huehue;
		}
		else
		{
			layoutToUse = -1;
		}

		if (layoutToUse <= 0)
		{
			AppUtils.logMessage(ctx, "ce", "layout not set", null);
			return;
		}

		if (appWidgetManager == null)
		{
			appWidgetManager = AppWidgetManager.getInstance(ctx);
		}

		ComponentName thisWidget = new ComponentName(ctx, widgetProvider);

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			return;
		}

		if (!Modules.isModuleAvailable(ctx, R.integer.mod_log_widget_id, 300))
		{
			for (int appWidgetId : appWidgetIds)
			{
				widgetId = appWidgetId;
				showDisabledLogWidget(ctx, appWidgetManager, layoutToUse, widgetId);
			}

			return;
		}

		// The database is checked only after the module, so placeholders still appear while it is
		// closed.
		GoalistDatabase db = GoalistDatabase.getInstance(ctx);

		if (db == null || !db.isDatabaseOpen())
		{
			return;
		}

		int nrOfTaskIds = Ops.getDayTaskCount(ctx);

		for (int appWidgetId : appWidgetIds)
		{
			widgetId = appWidgetId;

			WidgetLayoutConfig widgetConfig = db.findWidgetById(widgetId);

			String errorMsg;

			if (widgetConfig == null)
			{
				errorMsg = "widget data not found in DB, APP ID=" + widgetId;
				AppUtils.logWithTag("e", errorMsg);
				continue;
			}

			TaskObject log = db.getManualTrackerById(widgetConfig.getColumns());

			if (log == null)
			{
				errorMsg = "tracker " + widgetConfig.getColumns() + " not found in DB";
				AppUtils.logWithTag("e", errorMsg);
				continue;
			}

			if (!isLogActive(log))
			{
				continue;
			}

			// buildTrackingParams must supply all five keys; a missing diffPct or state makes the
			// int casts unbox null and throw, which ends the whole loop.
			Map<String, Object> veriMapsTmp = ManualTrackingCard.buildTrackingParams(ctx, db, log, nrOfTaskIds, false, Ops.getTodayKey(ctx));

			String veriMsg = (String) veriMapsTmp.get("msg");
			String veriDiff = (String) veriMapsTmp.get("diffStr");
			int veriDiffPercent = (int) veriMapsTmp.get("diffPct");
			String apendDiffPercent = " (" + (String) veriMapsTmp.get("diffPctStr") + ")";
			int verificationStatus = (int) veriMapsTmp.get("state");

			// The minus and plus intents carry this widget's id and the tracker index in their
			// actions, and parseWidgetId and parseLogId later read them back.
			fillLogWidgetViews(ctx, appWidgetManager, layoutToUse, verificationStatus, veriDiffPercent, apendDiffPercent, veriDiff, veriMsg,
			                   widgetId, log, createLogTapIntent(ctx, log), createMinusIntent(ctx, widgetProvider, widgetId, log.getIndex()),
			                   createPlusIntent(ctx, widgetProvider, widgetId, log.getIndex())
			                  );
		}
	}

	/**
	 * Fill a widget instance with content
	 */
	private static void fillLogWidgetViews(Context ctx, AppWidgetManager appWidgetManager, int layoutToUse, int verificationStatus, int veriDiffPercent, String apendDiffPercent,
	                                       String veriDiff, String veriMsg, int widgetId, TaskObject log,
	                                       PendingIntent toChooserPendingIntent, PendingIntent countMinusPendingIntent, PendingIntent countPlusPendingIntent)
	{
		if (ctx == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutToUse);

		// The module is checked again here; when it is off, the placeholder is pushed instead of
		// this view.
		if (!Modules.isModuleAvailable(ctx, R.integer.mod_log_widget_id, 300))
		{
			showDisabledLogWidget(ctx, appWidgetManager, layoutToUse, widgetId);
			return;
		}

		// The tracker's t1succSpec picks the bar: types 0, 1 and 2 use progress_ge, and any other
		// value, including the -1 default, uses progress_st.
		int progressBarType = log.readInt("t1succSpec", -1);

		int[] atMost = new int[]{0, 1, 2};
		boolean shouldShowAtLeast = AppUtils.containsInt(atMost, progressBarType);

		int androidProgress = R.id.progress_ge;

		if (shouldShowAtLeast)
		{
			remoteViews.setViewVisibility(R.id.progress_st, View.GONE);
		}
		else
		{
			remoteViews.setViewVisibility(R.id.progress_ge, View.GONE);
			androidProgress = R.id.progress_st;
		}

		remoteViews.setViewVisibility(androidProgress, View.VISIBLE);

		// For types 0 to 2, states 21, 22, 12 and 13 draw 100 minus the absolute diffPct, and
		// every other state draws a full bar. Other types draw 100 minus it for states 14 to 17,
		// 98 for state 24 and 100 otherwise. Example: diffPct -30 in state 21 gives a bar at 70.
		int percent;
		if (AppUtils.containsInt(atMost, progressBarType))
		{
			int[] states = new int[]{21, 22, 12, 13};

			if (!AppUtils.containsInt(states, verificationStatus))
			{
				remoteViews.setProgressBar(androidProgress, 100, 100, false);
			}
			else
			{
				percent = 100 - Math.abs(veriDiffPercent);
				remoteViews.setProgressBar(androidProgress, 100, percent, false);
			}
		}
		else
		{
			int[] statesGoalNotAchieved = new int[]{14, 15, 16, 17};

			if (!AppUtils.containsInt(statesGoalNotAchieved, verificationStatus))
			{
				percent = verificationStatus == 24 ? 98 : 100;
			}
			else
			{
				percent = 100 - Math.abs(veriDiffPercent);
			}

			remoteViews.setProgressBar(androidProgress, 100, percent, false);
		}

		String progressStatus;

		// States 17 and 23 read "OK" and state 24 reads "MAX"; every other state shows the
		// difference followed by the bracketed percentage string from buildTrackingParams.
		if (verificationStatus == 17 || verificationStatus == 23)
		{
			progressStatus = "OK";
		}
		else if (verificationStatus == 24)
		{
			progressStatus = "MAX";
		}
		else
		{
			progressStatus = veriDiff + apendDiffPercent;
		}

		remoteViews.setTextViewText(R.id.progress_bar_msg, progressStatus);

		String counterVal = veriMsg;
		remoteViews.setTextViewText(R.id.value, counterVal);

		String name = log.getTitle();
		// Titles go through truncateText with a limit of 35.
		remoteViews.setTextViewText(R.id.name, AppUtils.truncateText(name, 35, true, false, true));

		// Tapping the value opens ManualTrackingCard for this tracker through the log tap intent.
		remoteViews.setOnClickPendingIntent(R.id.value, toChooserPendingIntent);
		remoteViews.setViewVisibility(R.id.minus, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.plus, View.VISIBLE);

		remoteViews.setOnClickPendingIntent(R.id.minus, countMinusPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.plus, countPlusPendingIntent);

		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}

	// Only a status exactly equal to "active", case included, counts; getStatus must not return
	// null.
	private static boolean isLogActive(TaskObject logDb)
	{
		return logDb.getStatus().equals("active");
	}

	// Loads trackers with the fixed query options passed here and keeps only those whose stored
	// type reads 1. A tracker without a type reads -1 and is dropped.
	public static List<TaskObject> getManualLogs(GoalistDatabase db)
	{
		List<TaskObject> logsDb = db.getManualTrackers(null, false, true, true, true, true, true, null, null, null, null, null, null, 10, 11, Boolean.FALSE);
		List<TaskObject> logsDbApplicableTmp = new ArrayList<>();

		for (TaskObject logDb : logsDb)
		{
			int type = logDb.readInt("type", -1);

			if (type == 1)
			{
				logsDbApplicableTmp.add(logDb);
			}
		}

		return logsDbApplicableTmp;
	}

	// Redraws every placed progress bar widget of one variant from its stored configuration. A
	// configuration whose tag no longer exists is deleted from the database, so later passes no
	// longer meet it. An unknown provider class keeps widgetLayout at its empty initial value and
	// ends with layout -1.
	public static void updateProgressBarWidgets(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds,
	                                            final Class<?> widgetProvider)
	{
		if (ctx == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		String widgetLayout = "";
		int widgetId;

		if (widgetProvider.getSimpleName().equals(WidgetProgressBarDarkProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetProgressBarLightProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetProgressBarHuehueProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}

		int layoutToUse;
		if (widgetLayout.equals(WidgetProgressBarDarkProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_progress_bar_dark;
		}
		else if (widgetLayout.equals(WidgetProgressBarLightProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_progress_bar_light;
		}
		else if (widgetLayout.equals(WidgetProgressBarHuehueProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_progress_bar_huehue;
		}
		else
		{
			layoutToUse = -1;
		}

		if (layoutToUse <= 0)
		{
			AppUtils.logMessage(ctx, "ce", "layout not set", null);
			return;
		}

		if (appWidgetManager == null)
		{
			appWidgetManager = AppWidgetManager.getInstance(ctx);
		}
		ComponentName thisWidget = new ComponentName(ctx, widgetProvider);

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			return;
		}

		if (!Modules.isModuleAvailable(ctx, R.integer.mod_progress_bar_widget_id, 300))
		{
			for (int appWidgetId : appWidgetIds)
			{
				widgetId = appWidgetId;
				showDisabledProgressBarWidget(ctx, appWidgetManager, layoutToUse, widgetId);
			}

			return;
		}

		GoalistDatabase db = GoalistDatabase.getInstance(ctx);
		if (db == null || !db.isDatabaseOpen())
		{
			return;
		}

		for (int appWidgetId : appWidgetIds)
		{
			widgetId = appWidgetId;

			WidgetLayoutConfig widgetConfig = db.findWidgetById(widgetId);

			String errorMsg;

			if (widgetConfig == null)
			{
				errorMsg = "widget data not found in DB, APP ID=" + widgetId;
				AppUtils.logWithTag("e", errorMsg);
				continue;
			}

			// getOffset holds the tag id and getRows the app widget id, as
			// showTaskWidgetConfigDialog stores them.
			if (db.getTagById(widgetConfig.getOffset()) == null)
			{
				errorMsg = "01 tag ID " + widgetConfig.getOffset() + " not found in DB for widget ID=" + widgetConfig.getRows() + ", name: '" + widgetConfig.getLabel() + "' - removing widget from DB";
				AppUtils.logWithTag("e", errorMsg);
				db.deleteWidget(widgetConfig.getRows());
				continue;
			}

			updateProgressBarWidget(ctx, appWidgetManager, layoutToUse, widgetConfig, widgetProvider);
		}
	}

	// Redraws the stored widgets of tagId. When the module is off, the placeholder goes to the
	// stored ids that this provider lists.
	private static void updateProgressBarWidgetsByTag(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds,
	                                                  final Class<?> widgetProvider, int tagId)
	{
		if (ctx == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		String widgetLayout = "";
		int widgetId;

		if (widgetProvider.getSimpleName().equals(WidgetProgressBarDarkProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetProgressBarLightProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}
		else if (widgetProvider.getSimpleName().equals(WidgetProgressBarHuehueProvider.class.getSimpleName()))
		{
			widgetLayout = widgetProvider.getSimpleName();
		}

		int layoutToUse;
		if (widgetLayout.equals(WidgetProgressBarDarkProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_progress_bar_dark;
		}
		else if (widgetLayout.equals(WidgetProgressBarLightProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_progress_bar_light;
		}
		else if (widgetLayout.equals(WidgetProgressBarHuehueProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_progress_bar_huehue;
		}
		else
		{
			layoutToUse = -1;
		}

		if (layoutToUse <= 0)
		{
			AppUtils.logMessage(ctx, "ce", "layout not set", null);
			return;
		}

		if (appWidgetManager == null)
		{
			appWidgetManager = AppWidgetManager.getInstance(ctx);
		}

		ComponentName thisWidget = new ComponentName(ctx, widgetProvider);

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			return;
		}

		GoalistDatabase db = GoalistDatabase.getInstance(ctx);

		if (db == null || !db.isDatabaseOpen())
		{
			return;
		}

		AppUtils.logError("Retrieving from DB widget IDs by Tag ID=" + tagId);

		List<Integer> widgetIds = db.listWidgetIdsByTag(tagId);

		// An empty list ends the pass before the module and tag checks.
		if (widgetIds.size() == 0)
		{
			AppUtils.logWithTag("e", "Retrieved 0 widgets from DB!");
			return;
		}

		AppUtils.logError("Retrieved widgets: " + widgetIds.size());

		if (!Modules.isModuleAvailable(ctx, R.integer.mod_progress_bar_widget_id, 300))
		{
			AppUtils.logError("ProgressBarWidget module is OFF");
			for (int widgetIdInt : widgetIds)
			{
				widgetId = widgetIdInt;
				// Even the placeholder is limited to ids this provider lists or the one being
				// configured, so one variant's layout is never pushed onto another variant's
				// widget.
				if (AppUtils.containsInt(appWidgetIds, widgetId) || widgetId == addingWidgetId)
				{
					showDisabledProgressBarWidget(ctx, appWidgetManager, layoutToUse, widgetId);
				}
			}

			return;
		}
		else
		{
			AppUtils.logError("ProgressBarWidget module is ON");
		}

		// Unlike updateProgressBarWidgets, a missing tag here deletes nothing.
		if (db.getTagById(tagId) == null)
		{
			AppUtils.logWithTag("e", "02 Tag ID " + tagId + " not found in DB");
			return;
		}

		for (int widgetIdInt : widgetIds)
		{
			widgetId = widgetIdInt;

			String widgetIcon;
			// Stored widgets that no progress bar provider lists are deleted from the DB, and those
			// of another colour variant are skipped. The widget being configured right now is
			// exempt because addingWidgetId holds its id.
			if (!AppUtils.containsInt(appWidgetIds, widgetId) && widgetId != addingWidgetId)
			{
				if (isProgressBarWidgetPlaced(ctx, widgetId))
				{
					continue;
				}

				widgetIcon = "Widget ID " + widgetId + " not in APP list, removing from DB, mCurrentlyBeingAddedID=" + addingWidgetId;
				AppUtils.logWithTag("e", widgetIcon);
				db.deleteWidget(widgetId);
				continue;
			}

			AppUtils.logError("processing widgetId=" + widgetId);

			// The configuration dialog calls this only after addWidget returned the widget's id;
			// updateProgressBarWidget needs a non-null configuration.
			WidgetLayoutConfig widgetConfig = db.findWidgetById(widgetId);

			updateProgressBarWidget(ctx, appWidgetManager, layoutToUse, widgetConfig, widgetProvider);
		}
	}

	// True when any progress bar provider variant lists the widget id.
	private static boolean isProgressBarWidgetPlaced(Context ctx, int widgetId)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		Class<?>[] providers = {WidgetProgressBarDarkProvider.class, WidgetProgressBarLightProvider.class, WidgetProgressBarHuehueProvider.class};
		for (Class<?> provider : providers)
		{
			int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, provider));
			if (ids != null && AppUtils.containsInt(ids, widgetId))
			{
				return true;
			}
		}
		return false;
	}

	// Draws one progress bar widget from its configuration: the tag in getOffset, the day span in
	// getOpacity, the bar choice in getFontSize, the unit in getPadding and the target in
	// getScale. Minutes and completions are summed from the tag's durations over the span, plus
	// today's top task when it carries the tag. The sums are compared with the target to give the
	// status text and the bar percentage.
	private static void updateProgressBarWidget(Context ctx, AppWidgetManager appWidgetManager, int layoutToUse, WidgetLayoutConfig widgetConfig, Class<?> widgetProvider)
	{
		if (ctx == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), layoutToUse);

		if (!Modules.isModuleAvailable(ctx, R.integer.mod_progress_bar_widget_id, 300))
		{
			showDisabledProgressBarWidget(ctx, appWidgetManager, layoutToUse, widgetConfig.getRows());
			return;
		}

		GoalistDatabase db = GoalistDatabase.getInstance(ctx);

		if (db == null || !db.isDatabaseOpen())
		{
			return;
		}

		int progressToUse;

		AppUtils.logError("Getting data for widget ID=" + widgetConfig.getRows());
		String todayKey = DateTimeUtils.getTodayKey(ctx);
		// The offset is 1 minus the days. Example: 7 days gives -6, so the range runs from six
		// days ago to today; 1 day gives today only.
		String startDate = DateTimeUtils.formatDateOffset(ctx, todayKey, widgetConfig.getOpacity() * -1 + 1); // Including today.
		String endDate = DateTimeUtils.getTodayKey(ctx);
		GraphData tagDurations = db.getTagDurations(widgetConfig.getOffset(), startDate, endDate, true, false, false);
		if (tagDurations.count() > 0)
		{
			AppUtils.logError("Got some tag data, nr of dataponints=" + tagDurations.count());
		}

		// getFontSize holds the index chosen in the dialog's condition1 spinner. The index equal
		// to defaultScale uses progress_st, and every other one uses progress_ge.
		if (widgetConfig.getFontSize() == WidgetLayoutConfig.minWidth)
		{
			remoteViews.setViewVisibility(R.id.progress_st, View.GONE);
			progressToUse = R.id.progress_ge;
		}
		else if (widgetConfig.getFontSize() == WidgetLayoutConfig.defaultScale)
		{
			remoteViews.setViewVisibility(R.id.progress_ge, View.GONE);
			progressToUse = R.id.progress_st;
		}
		else
		{
			progressToUse = R.id.progress_ge;
		}

		remoteViews.setViewVisibility(progressToUse, View.VISIBLE);

		int actualCompletions = 0;
		int actualDuration = 0; // In minutes.

		// Each data point gives minutes in X, as a numeric string parsed with Integer.valueOf, and
		// completions in Y.
		for (int i = 0; i < tagDurations.count(); i++)
		{
			actualDuration += Integer.valueOf(tagDurations.getX(i));
			actualCompletions += tagDurations.getY(i);
		}

		// Figure out if currently planned task has this tag as well, in which case calculate real time spent so far.
		ChecklistTask topTask = db.getNthTask(Ops.getTodayId(ctx), 1, false, null);

		if (topTask != null)
		{
			List<Integer> tagIds = db.getTagIdsForTask(topTask.getTaskId(), topTask.getTaskType(), -1, topTask.getValueId(), topTask.getGoalId(), topTask.getProjectId());
			if (tagIds != null && tagIds.size() > 0)
			{
				boolean hasOne = false;
				for (int i = 0; i < tagIds.size(); i++)
				{
					if (widgetConfig.getOffset() == tagIds.get(i))
					{
						hasOne = true;
						break;
					}
				}

				// A tagged top task counts as one completion even while it runs. Its time counts
				// only in whole minutes and only after more than one minute: started 25.5 minutes
				// ago adds 25, while started 40 seconds ago or in the future adds 0.
				if (hasOne)
				{
					actualCompletions += 1;

					if (topTask.getStartTime() <= 0)
					{
						AppUtils.logWithTag("e", "start time NOT calculated for the topTask yet");
					}
					else
					{
						long now = System.currentTimeMillis();
						int secondsPast = 0;

						if (topTask.getStartTime() < now)
						{
							long timeDiff = now - topTask.getStartTime();
							if (timeDiff > 60 * 1000) // 1 minute in milliseconds
							{
								secondsPast = (int) ( timeDiff / (60 * 1000));
							}
						}

						actualDuration += secondsPast; // Add so far spent time in minutes by this task.
					}
				}
			}
		}

		String middleMsg = "";
		String diffStr;
		String diffStr2;
		String veriDiffPercentStr;
		int diffInt;
		// Starts at 1 because the minutes branch overwrites it only conditionally; the other two
		// branches always set it.
		int veriDiffPercentInt = 1;

		if (widgetConfig.getPadding() == WidgetLayoutConfig.minHeight)
		{
			// Minutes mode: diffInt is the logged minutes minus the target. Example: a target of
			// 120 with 90 logged gives diffInt -30 for the middle text, and the percentage is what
			// percentInt returns for 90 of 120.
			diffInt = actualDuration - widgetConfig.getScale();
			int veriDiffPercent = AppUtils.percentInt(Math.abs(actualDuration), widgetConfig.getScale());
			// A zero percentage with some time logged is shown as 1%.
			if (veriDiffPercent != 0 || actualDuration <= 0)
			{
				veriDiffPercentInt = veriDiffPercent;
			}
			veriDiffPercentStr = AppUtils.toStringDefault(veriDiffPercentInt) + "%";
			diffStr = DateTimeUtils.formatMinutes(ctx, actualDuration);
			diffStr2 = DateTimeUtils.formatMinutes(ctx, diffInt); // diffInt will be negative if actualDuration is less and vice versa.
		}
		else if (widgetConfig.getPadding() == WidgetLayoutConfig.defaultOpacity)
		{
			// Completions mode. Example: a target of 5 with 3 completions gives "3x", diffInt -2
			// and "2x", so the status reads "3x | -2x | " followed by the percentage.
			diffInt = actualCompletions - widgetConfig.getScale();
			int veriDiffPercent = AppUtils.percentInt(Math.abs(actualCompletions), widgetConfig.getScale());
			veriDiffPercentInt = veriDiffPercent;
			veriDiffPercentStr = AppUtils.toStringDefault(veriDiffPercentInt) + "%";
			diffStr = "" + actualCompletions + "x";
			diffStr2 = "" + Math.abs(diffInt) + "x"; // diffInt will be negative if actualCompletions is less and vice versa.
		}
		else
		{
			// Any other unit index leaves only the separator text " | " and an empty bar.
			veriDiffPercentStr = "";
			diffStr = "";
			diffStr2 = "";
			diffInt = 0;
			veriDiffPercentInt = 0;
		}

		// A zero difference leaves middleMsg blank and drops that segment: a target of 5 with 5
		// completions reads "5x | " followed by the percentage.
		if (diffInt != 0)
		{
			if (diffInt < 0)
			{
				middleMsg = "-" + diffStr2;
			}
			else if (diffInt <= 0)
			{
				middleMsg = diffStr2;
			}
			else
			{
				middleMsg = "+" + diffStr2;
			}
		}

		String combinedMsg;

		if (AppUtils.isBlank(middleMsg))
		{
			combinedMsg = diffStr;
		}
		else
		{
			combinedMsg = diffStr + " | " + middleMsg;
		}

		combinedMsg += " | " + veriDiffPercentStr;

		remoteViews.setTextViewText(R.id.status, combinedMsg);

		// The bar is capped at 100 and drawn from the absolute value, while the status text above
		// keeps the uncapped percentage, such as 150%.
		if (veriDiffPercentInt >= 100)
		{
			veriDiffPercentInt = 100;
		}

		remoteViews.setProgressBar(progressToUse, 100, Math.abs(veriDiffPercentInt), false);

		remoteViews.setTextViewText(R.id.name, widgetConfig.getLabel());

		AppUtils.logError("Going to set onClick for progress bar now");
		// Tapping the bar reopens this widget's configuration activity.
		remoteViews.setOnClickPendingIntent(progressToUse, createProgressBarConfigIntent(ctx, widgetConfig.getRows(), widgetProvider));
		AppUtils.logError("Finished setting onClick for progress bar");

		// The widget id comes from the stored configuration, not from the caller's id list.
		appWidgetManager.updateAppWidget(widgetConfig.getRows(), remoteViews);
		AppUtils.logError("END");
	}

	// Repeats the broadcast about once a day, starting at the time Ops.getDayEndMillis returns;
	// RTC does not wake a sleeping device for it.
	public static void scheduleDailyAlarm(Context ctx, String action, Class<?> widgetProvider)
	{
		// Only schedule ongoing update alarms if we're having widget instances.
		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		AlarmManager alarmManager = AppUtils.getAlarmManager(ctx);
		alarmManager.setInexactRepeating(AlarmManager.RTC, Ops.getDayEndMillis(ctx), AlarmManager.INTERVAL_DAY, createBroadcastIntent(ctx, action));
	}

	// Schedules the same daily repeating broadcast as scheduleDailyAlarm; the progress bar handler
	// calls it when the variant's first instance is placed.
	public static void scheduleDailyReminder(Context ctx, String action, Class<?> widgetProvider)
	{
		// Only schedule ongoing update alarms if we're having widget instances.
		if (!hasWidgetInstances(ctx, widgetProvider))
		{
			return;
		}

		AlarmManager alarmManager = AppUtils.getAlarmManager(ctx);
		alarmManager.setInexactRepeating(AlarmManager.RTC, Ops.getDayEndMillis(ctx), AlarmManager.INTERVAL_DAY, createBroadcastIntent(ctx, action));
	}

	// Builds the pending broadcast shared by scheduling and cancelling. With request code 0 and no
	// flags, the action string alone tells alarms apart, so equal actions give equal pending
	// intents.
	public static PendingIntent createBroadcastIntent(Context context, String action)
	{
		// The package makes the broadcast explicit: from Android 8 an implicit one reaches no
		// receiver that only the manifest registers, as the providers are.
		return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()), 0);
	}

	// Cancelling the task alarms first means a variant whose widgets are all gone loses its minute
	// alarm, because scheduleMinuteAlarm then returns without setting it again. The log alarms are
	// only set again, replacing any earlier alarm for the same action; progress bar alarms are not
	// touched here.
	public static void scheduleAllWidgetUpdates(Context ctx)
	{
		cancelTaskAlarms(ctx);

		scheduleMinuteAlarm(ctx, "com.valtalio.goalist.widgets.WidgetTaskDarkProvider.UPDATE", WidgetTaskDarkProvider.class);
		scheduleMinuteAlarm(ctx, "com.valtalio.goalist.widgets.WidgetTaskLightProvider.UPDATE", WidgetTaskLightProvider.class);
		scheduleMinuteAlarm(ctx, "com.valtalio.goalist.widgets.WidgetTaskHuehueProvider.UPDATE", WidgetTaskHuehueProvider.class);

		scheduleDailyAlarm(ctx, "com.valtalio.goalist.widgets.WidgetLogNumLightProvider.UPDATE", WidgetLogNumLightProvider.class);
		scheduleDailyAlarm (ctx, "com.valtalio.goalist.widgets.WidgetLogNumDarkProvider.UPDATE", WidgetLogNumDarkProvider.class);
		scheduleDailyAlarm (ctx, "com.valtalio.goalist.widgets.WidgetLogNumHuehueProvider.UPDATE", WidgetLogNumHuehueProvider.class);
	}

	// Suffixing the action with the tracker index gives each tracker its own pending intent under
	// the shared logTapRequestCode. DATA_STR carries the same index as a string to
	// ManualTrackingCard.
	private static PendingIntent createLogTapIntent(Context ctx, TaskObject log)
	{
		Intent intent = new Intent(ctx, ManualTrackingCard.class);
		intent.setAction("com.valtalio.goalist.widgets.WidgetCommon.LOG_TAPPED" + log.getIndex());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		intent.putExtra(ActionType.DATA_STR.name(), "" + log.getIndex()); // log_id.
		return PendingIntent.getActivity(ctx, logTapRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// The action reads CLICK_MINUS_<widgetId>_<logId>, for example CLICK_MINUS_42_7. Because the
	// action differs per widget and tracker, each widget keeps its own pending intent under one
	// request code, and createPlusIntent follows the same pattern.
	private static PendingIntent createMinusIntent(Context ctx, Class<?> widgetProvider, int widgetId, int logId)
	{
		Intent intent = new Intent(ctx, widgetProvider);
		intent.setAction(ActionType.CLICK_MINUS.name() + "_" + widgetId + "_" + logId);
		return PendingIntent.getBroadcast(ctx, minusRequestCode, intent, 0);
	}

	private static PendingIntent createPlusIntent(Context ctx, Class<?> widgetProvider, int widgetId, int logId)
	{
		Intent intent = new Intent(ctx, widgetProvider);
		intent.setAction(ActionType.CLICK_PLUS.name() + "_" + widgetId + "_" + logId);
		return PendingIntent.getBroadcast(ctx, plusRequestCode, intent, 0);
	}

	/**
	 * Creates the {@link PendingIntent} that opens the configuration activity of a progress bar widget.
	 */
	private static PendingIntent createProgressBarConfigIntent(Context context, int widgetID, Class<?> widgetProvider)
	{
		AppUtils.logError("START");

		Class<?> configActivity = null;
		if (widgetProvider.getSimpleName().equals(WidgetProgressBarDarkProvider.class.getSimpleName()))
		{
			configActivity = WidgetProgressBarDarkConf.class;
		}
		else if (widgetProvider.getSimpleName().equals(WidgetProgressBarLightProvider.class.getSimpleName()))
		{
			configActivity = WidgetProgressBarLightConf.class;
		}
		else if (widgetProvider.getSimpleName().equals(WidgetProgressBarHuehueProvider.class.getSimpleName()))
		{
			configActivity = WidgetProgressBarHuehueConf.class;
		}

		Intent intent = new Intent(context, configActivity);

		// The widget id serves as both action suffix and request code, so each widget's tap opens
		// its own configuration.
		intent.setAction("com.valtalio.goalist.widgets.WidgetCommon.PROGRESS_BAR_TAPPED" + widgetID);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * Creates an {@link Intent} for the result that the host widget expects back and sets
	 * the Activity result to {@link Activity#RESULT_CANCELED} until the configuration completes.
	 */
	public static Intent createResultIntent(Context context, int widgetID)
	{
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The cast requires an Activity; any other Context throws ClassCastException.
		Activity activity = (Activity) context;
		activity.setResult(Activity.RESULT_CANCELED, resultValue);
		return resultValue;
	}

	// Returns INVALID_APPWIDGET_ID when the intent has no extras or lacks the widget id.
	public static int getWidgetIdExtra(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			return AppWidgetManager.INVALID_APPWIDGET_ID;
		}
		else
		{
			return extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}

	// Entry point for the providers. A null action falls back to ACTION_UPDATE's name, and the
	// family is chosen by the simple-name prefix WidgetTask, WidgetProgressBar or WidgetLog; any
	// other provider is ignored. action is the provider's own alarm action, which each handler
	// compares with the intent's action.
	protected static void dispatchWidgetUpdate(Context ctx, GoalistDatabase db, Intent intent, String action,
	                                           Class<?> widgetProvider, String date, ArrayList<ChecklistTask> mCurrentList)
	{
		String widgetType = widgetProvider.getSimpleName();

		AppUtils.logError("actionUpdate=" + action);

		if (action == null)
		{
			action = ActionType.ACTION_UPDATE.name();
		}

		if (widgetType.startsWith("WidgetTask"))
		{
			handleTaskWidgetUpdate(ctx, db, intent, action, widgetProvider, date, mCurrentList);
		}
		else if(widgetType.startsWith("WidgetProgressBar"))
		{
			handleProgressBarWidgetUpdate(ctx, intent, action, widgetProvider);
		}
		else if(widgetType.startsWith("WidgetLog"))
		{
			handleLogWidgetUpdate(ctx, intent, action, widgetProvider);
		}
	}

	// ENABLED starts the minute alarm and draws at once, UPDATE or the provider's alarm action
	// redraws, and DISABLED stops the alarm. A done tap calls adjustPlannedDuration with the two
	// expand preferences and -1, redraws all task variants and then sets Main's two flags. The
	// intent's action is used without a null check here, so it must be set.
	protected static void handleTaskWidgetUpdate(Context ctx, GoalistDatabase db, Intent intent, String action, Class<?> widgetProvider, String date, ArrayList<ChecklistTask> mCurrentList)
	{
		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intent.getAction()))
		{
			scheduleMinuteAlarm(ctx, action, widgetProvider);
			updateTaskWidgetViews(ctx, db, null, null, widgetProvider, date, mCurrentList);
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
				|| action.equals(intent.getAction())
				)
		{
			updateTaskWidgetViews(ctx, db, null, null, widgetProvider, date, mCurrentList);
		}
		else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
		{
			cancelAlarm(ctx, action);
		}
		else if (ActionType.CLICK_MARK_DONE.name().equals(intent.getAction()))
		{
			AppUtils.adjustPlannedDuration(ctx, Conf.getBoolean(ctx, PrefKey.TASK_WIDGET_EXPAND_MD.name()),
			                               Conf.getBoolean(ctx, PrefKey.TASK_WIDGET_EXPAND_MD_IF_POSSIBLE.name()), -1);
			refreshTaskWidgets(ctx, db, mCurrentList);
			Main.clickDisabled = true;
			Main.hasChanges = true;
		}
	}

	// A blank action becomes "" so the comparisons below cannot throw. ENABLED only schedules the
	// daily broadcast; drawing comes from UPDATE, the alarm action or the configuration dialog.
	// Other actions have no effect.
	protected static void handleProgressBarWidgetUpdate(Context ctx, Intent intent, String action, Class<?> widgetProvider)
	{
		String intentAction = intent.getAction();
		if (AppUtils.isBlank(intentAction))
		{
			AppUtils.logWithTag("e", "action is null");
			intentAction = "";
		}

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intentAction))
		{
			scheduleDailyReminder(ctx, action, widgetProvider);
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intentAction)
				|| action.equals(intentAction)
				)
		{
			updateProgressBarWidgets(ctx, null, null, widgetProvider);
		}
	}

	// Besides the lifecycle actions, this handler serves the plus and minus broadcasts of its own
	// widgets.
	protected static void handleLogWidgetUpdate(Context ctx, Intent intent, String action, Class<?> widgetProvider)
	{
		String intentAction = intent.getAction();
		if (AppUtils.isBlank(intentAction))
		{
			AppUtils.logWithTag("e", "action is null");
			intentAction = "";
		}

		if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(intentAction))
		{
			scheduleDailyAlarm(ctx, action, widgetProvider);
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intentAction)
				|| action.equals(intentAction)
				)
		{
			updateLogWidgets(ctx, null, null, widgetProvider);
		}
		else if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED))
		{
			// The alarm is cancelled only once the last instance of this variant is gone, and then
			// the deleted widget's stored configuration is removed. An id of 0, the default when
			// the extra is missing, skips the removal.
			if (!hasWidgetInstances(ctx, widgetProvider))
			{
				cancelAlarm(ctx, action);
			}
			final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			AppUtils.logWithTag("e", "ID=" + widgetId);

			if (widgetId != 0)
			{
				GoalistDatabase db = GoalistDatabase.getInstance(ctx);

				if (db == null || !db.isDatabaseOpen())
				{
					return;
				}

				db.deleteWidget(widgetId);
			}
		}
		else if (intentAction.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
		{
			cancelAlarm(ctx, action);
			final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			AppUtils.logWithTag("e", "ID=" + widgetId);
		}
		else if(intentAction.startsWith(ActionType.CLICK_MINUS.name())
				|| intentAction.startsWith(ActionType.CLICK_PLUS.name())
				)
		{
			// Example: action CLICK_PLUS_42_7 changes the count of the tracker stored for widget
			// 42. It then redraws this variant's widgets showing tracker 7 and toasts the Ops
			// pending count for tracker 7: "+3" for 3, "0" for 0, "-2" for -2.
			handleCountClick(ctx, intent);
			final int logId = WidgetUpdater.parseLogId(intentAction);
			updateLogWidgetsByLogId(ctx, null, null, widgetProvider, logId);

			int pendingCount = Ops.getPendingCount(logId);
			AppUtils.showToast(ctx, (pendingCount > 0 ? "+" : "") + pendingCount, "long");
		}
		else if(intentAction.startsWith(ActionType.CLICK_VALUE.name()))
		{
			// Value taps are handled by the pending intent set in fillLogWidgetViews().
		}
	}

	// Each call stops early for a variant with no placed instance.
	public static void updateLogWidgetsForLog(Context context, int logId)
	{
		updateLogWidgetsByLogId(context, null, null, WidgetLogNumLightProvider.class, logId);
		updateLogWidgetsByLogId(context, null, null, WidgetLogNumDarkProvider.class, logId);
		updateLogWidgetsByLogId(context, null, null, WidgetLogNumHuehueProvider.class, logId);
	}

	// Works like updateLogWidgets, but for a single tracker: the tracking values are built once
	// and drawn into every stored widget of logId that this variant lists. Stored widgets this
	// variant does not list, such as those of another colour variant, are logged and skipped but
	// not deleted.
	private static void updateLogWidgetsByLogId(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Class<?> cls, int logId)
	{
		if (context == null)
		{
			AppUtils.logWithTag("e", "ctx is null");
			return;
		}

		if (!hasWidgetInstances(context, cls))
		{
			return;
		}

		String widgetLayout = "";
		if (cls.getSimpleName().equals(WidgetLogNumLightProvider.class.getSimpleName()))
		{
			widgetLayout = cls.getSimpleName();
		}
		else if (cls.getSimpleName().equals(WidgetLogNumDarkProvider.class.getSimpleName()))
		{
			widgetLayout = cls.getSimpleName();
		}
		else if (cls.getSimpleName().equals(WidgetLogNumHuehueProvider.class.getSimpleName()))
		{
			widgetLayout = cls.getSimpleName();
		}

		int layoutToUse;
		if (widgetLayout.equals(WidgetLogNumDarkProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_log_num_dark;
		}
		else if (widgetLayout.equals(WidgetLogNumLightProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_log_num_light;
		}
		else if (widgetLayout.equals(WidgetLogNumHuehueProvider.class.getSimpleName()))
		{
			layoutToUse = R.layout.widget_log_num_huehue;
		}
		else
		{
			layoutToUse = -1;
		}

		if (layoutToUse <= 0)
		{
			AppUtils.logMessage(context, "ce", "layout not set", null);
			return;
		}

		if (appWidgetManager == null)
		{
			appWidgetManager = AppWidgetManager.getInstance(context);
		}

		ComponentName thisWidget = new ComponentName(context, cls);

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		if (appWidgetIds == null || appWidgetIds.length == 0)
		{
			return;
		}

		GoalistDatabase db = GoalistDatabase.getInstance(context);

		if (db == null || !db.isDatabaseOpen())
		{
			return;
		}

		int nrOfTaskIds = Ops.getDayTaskCount(context);

		List<Integer> widgetIds = db.listWidgetIdsByLog(logId);

			// With the module off, only this tracker's widgets that the variant lists get the
			// placeholder.
			if (!Modules.isModuleAvailable(context, R.integer.mod_log_widget_id, 300))
			{
				AppUtils.logWithTag("w", "LogWidget module is OFF");
				for (int appWidgetId : widgetIds)
				{
					int widgetId = appWidgetId;
					if (AppUtils.containsInt(appWidgetIds, widgetId))
					{
						showDisabledLogWidget(context, appWidgetManager, layoutToUse, widgetId);
					}
				}

				return;
			}

			String errorMsg;

			TaskObject log = db.getManualTrackerById(logId);

			if (log == null)
			{
				errorMsg = "Log ID " + logId + " not found in DB";
				AppUtils.logWithTag("e", errorMsg);
				return;
			}

			// An inactive tracker leaves its widgets as they were.
			if (!isLogActive(log))
			{
				return;
			}

			Map<String, Object> veriMapsTmp = ManualTrackingCard.buildTrackingParams(context, db, log, nrOfTaskIds, false, Ops.getTodayKey(context));

			String veriMsg = (String) veriMapsTmp.get("msg");
			String veriDiff = (String) veriMapsTmp.get("diffStr");
			int veriDiffPercent = (int) veriMapsTmp.get("diffPct");
			String apendDiffPercent = " (" + (String) veriMapsTmp.get("diffPctStr") + ")";
			int verificationStatus = (int) veriMapsTmp.get("state");

			for (int appWidgetId : widgetIds)
			{
				int widgetId = appWidgetId;

				if (!AppUtils.containsInt(appWidgetIds, widgetId))
				{
					errorMsg = "Widget ID " + widgetId + " not in APP list";
					AppUtils.logWithTag("e", errorMsg);
					continue;
				}

				fillLogWidgetViews(context, appWidgetManager, layoutToUse, verificationStatus, veriDiffPercent, apendDiffPercent, veriDiff, veriMsg, widgetId, log,
				                   createLogTapIntent(context, log), createMinusIntent(context, cls, widgetId, logId), createPlusIntent(context, cls, widgetId, logId)
				              );
			}
	}

	// Shows the dialog that configures a progress bar widget: name, tag, a condition spinner, a
	// threshold, a unit spinner and a number of days. A stored configuration prefills it; a widget
	// without one starts from a new WidgetLayoutConfig and is recorded in addingWidgetId. The
	// activity result is set to canceled first and becomes RESULT_OK only when the stored row
	// comes back under the same widget id. A null context or a non-positive id returns false
	// without a dialog.
	public static boolean showTaskWidgetConfigDialog(final Context context, final GoalistDatabase db, final int widgetId,
	                                                 final Class<?> widgetProvider, final List<ReminderItem> reminderItems)
	{
		if (context == null || widgetId <= 0)
		{
			return false;
		}

		final Activity activity = (Activity) context;

		WidgetLayoutConfig widgetLayoutConfig = db.findWidgetById(widgetId);

		if (widgetLayoutConfig == null)
		{
			AppUtils.logError("Got null widget (probably newly added now) for widgetId=" + widgetId);

			widgetLayoutConfig = new WidgetLayoutConfig();
			addingWidgetId = widgetId;
		}

		final WidgetLayoutConfig finalWdw = widgetLayoutConfig;

		final Intent resultValue = createResultIntent(context, widgetId); // Make sure we pass back the original appWidgetId.

		FlexibleDialog dlg;

		// itemIds maps a spinner row to its tag id for saving, and itemIndexes maps a tag id back
		// to its row for preselection. SparseIntArray.get returns 0 for an unknown tag, so a new
		// widget starts on the first row.
		int itemCount = reminderItems.size();
		final String[] items = new String[itemCount];
		final SparseIntArray itemIds = new SparseIntArray();
		final SparseIntArray itemIndexes = new SparseIntArray();

		for (int i = 0; i < itemCount; i++)
		{
			items[i] = AppUtils.truncateText(reminderItems.get(i).getItemName(), 35, true, true, true);
			itemIds.put(i, reminderItems.get(i).getItemId()); // <Int, Int>(0, TagId)
			itemIndexes.put(reminderItems.get(i).getItemId(), i);
		}

		dlg = new FlexibleDialog(context);
		dlg.putArgument("title", context.getString(R.string.widget_configuration));
		dlg.putArgument("__FD_wider_landscape", "__FD_true");
		// Saving runs in the listener registered as negative; the positive one comes from
		// DialogFactory.createFinishListener. The save path finishes the activity whether or not
		// it stored anything.
		dlg.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				if (context == null || widgetId <= 0)
				{
					AppUtils.logError("ctx or widgetId wrong");
					activity.finish();
				}

				int whenAdded = dlg.getSelectedIndex("condition1");
				int unit = dlg.getSelectedIndex("condition2");
				int tagIdx = dlg.getSelectedIndex(ActionType.TAG.name());

				String errorMsg;

				AppUtils.logError("widgetId=" + widgetId + ", tagIdx=" + tagIdx);

				if (tagIdx < 0)
				{
					errorMsg = "tagIdx < 0";
					AppUtils.logWithTag("e", errorMsg);
				}
				else
				{
					int tagId = itemIds.get(tagIdx, -1);
					AppUtils.logError("tagId=" + tagId);

					if (tagId < 0)
					{
						errorMsg = "tagId < 0";
						AppUtils.logWithTag("e", errorMsg);
					}
					else
					{
						String widgetName = dlg.getTrimmedText("widgetName");
						if (AppUtils.isBlank(widgetName))
						{
							widgetName = reminderItems.get(tagIdx).getItemName();
						}

						String daysTextValue = dlg.getTextValue("period");
						// An empty field means 1; any other text must be a whole number, or
						// Integer.valueOf throws NumberFormatException.
						int days = AppUtils.equalsNullable(daysTextValue, "") ? 1 : Integer.valueOf(daysTextValue);

						String minutesTextValue = dlg.getTextValue("threshold");
						int minutes = AppUtils.equalsNullable(minutesTextValue, "") ? 1 : Integer.valueOf(minutesTextValue);

						// The fields are reused as follows: rows holds the widget id, offset the
						// tag id, fontSize the condition1 index, padding the condition2 index,
						// opacity the days and scale the threshold. updateProgressBarWidget reads
						// them back the same way.
						WidgetLayoutConfig wdwCfg = new WidgetLayoutConfig();
						wdwCfg.setRows(widgetId);
						wdwCfg.setOffset(tagId);
						wdwCfg.setLabel(widgetName);
						wdwCfg.setFontSize(whenAdded); // spinner index.
						wdwCfg.setPadding(unit); // spinner index.
						wdwCfg.setOpacity(days);
						wdwCfg.setScale(minutes);

						// Any return other than the widget id keeps the canceled result, so the
						// host does not keep the new widget.
						int dbWidgetId = db.addWidget(wdwCfg);

						if (dbWidgetId == widgetId)
						{
							AppUtils.logError("Widget added to DB with ID=" + widgetId);
							AppUtils.logError("Now updating widget ID=" + widgetId);
							updateProgressBarWidgetsByTag(context, null, null, widgetProvider, tagId);

							activity.setResult(Activity.RESULT_OK, resultValue);
						}
						else
						{
							errorMsg = "Wrong widgetId returned";
							AppUtils.logWithTag("e", errorMsg);
						}
					}
				}

				activity.finish();
			}
		});
		dlg.setPositiveListener(DialogFactory.createFinishListener(context));

		dlg.addElement("separator", "sepName");
		dlg.setH3Res(R.string.name_optional);
		dlg.addElement("textInput", "widgetName");
		dlg.setDialogId(100);
		dlg.setCursorEnd();
		dlg.requestFocus();
		dlg.setHintResource(R.string.edit_name_dialog_hint);
		dlg.setInitialValue(finalWdw.getLabel());

		dlg.addElement("SPACER_MINI", "spacer");
		dlg.putInt("height", 24);

		dlg.addElement("separator", "sepConfig");
		dlg.setH3Res(R.string.tag);
		dlg.addElement("multiLineSpinner", ActionType.TAG.name());
		dlg.putBoolean("forceSpinner", true);
		dlg.setDialogId(101);
		dlg.setList(items);
		dlg.setIntValue(itemIndexes.get(finalWdw.getOffset()));

		dlg.addElement("separator", "sepConfig");
		dlg.setH3Res(R.string.widget_progress_bar_monitor);

		int groupNumber = 100;
		String group = "at_least_minutes_group";

		dlg.addElement("group", group);
		dlg.putString3("orientation", "horizontal");

		dlg.addElement("multiLineSpinner", "condition1");
		dlg.setGroup(group);
		dlg.putBoolean("forceSpinner", true);
		dlg.setDialogId(groupNumber + 2);
		dlg.setList(AppUtils.getStringArray2(context, R.array.at_least_most));
		dlg.setIntValue(finalWdw.getFontSize());

		dlg.addElement("numberInput", "threshold");
		dlg.setGroup(group);
		dlg.setIntValue(finalWdw.getScale());

		dlg.addElement("multiLineSpinner", "condition2");
		dlg.setGroup(group);
		dlg.putBoolean("forceSpinner", true);
		dlg.setDialogId(groupNumber + 3);
		dlg.setList(AppUtils.getStringArray2(context, R.array.minutes_times));
		dlg.setIntValue(finalWdw.getPadding());

		dlg.addElement("group", "during_group");
		dlg.putString3("orientation", "horizontal");

		// beginElement starts an unnamed element whose group, type and text are then set one at a
		// time, here the label before the days input; the second one after it is the days suffix.
		dlg.beginElement();

		dlg.setGroup("during_group");
		dlg.setElementType("text");
		dlg.setTextRes(R.string.widget_progress_bar_during);

		dlg.addElement("numberInput", "period");
		dlg.setGroup("during_group");
		dlg.setDialogId(104);
		dlg.setIntValue(finalWdw.getOpacity());

		dlg.beginElement();

		dlg.setGroup("during_group");
		dlg.setElementType("text");
		dlg.setTextRes(R.string.days);

		FlexibleDialog.showDialog(context, dlg, "dialog");

		return true;
	}

	// Follows the same flow as the progress bar dialog, but for a log widget. The spinner lists
	// the logsDb titles, and a confirmed choice stores only the widget id and the tracker index in
	// columns. It then draws that tracker's widgets and sets RESULT_OK.
	public static boolean showLogChooserDialog(Context ctx, GoalistDatabase db, int widgetId,
											   Class<?> widgetProvider, List<TaskObject> logsDb)
	{
		if (ctx == null || widgetId <= 0)
		{
			return false;
		}

		final Activity activity = (Activity) ctx;

		final Intent resultValue = createResultIntent(ctx, widgetId); // Make sure we pass back the original appWidgetId.

		FlexibleDialog dlg;

		final Context context = ctx;

		int itemCount = logsDb.size();
		final String[] items = new String[itemCount];
		final SparseIntArray itemIds = new SparseIntArray();

		for (int i = 0; i < itemCount; i++)
		{
			items[i] = AppUtils.truncateText(logsDb.get(i).getTitle(), 35, true, true, true);
			itemIds.put(i, logsDb.get(i).getIndex());
		}

		dlg = new FlexibleDialog(context);
		dlg.putArgument("title", context.getString(R.string.widget_choose_log));
		dlg.putArgument("__FD_wider_landscape", "__FD_true");
		dlg.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				if (context == null || widgetId <= 0)
				{
					AppUtils.logWithTag("e", "ctx or widgetId wrong");
					activity.finish();
				}

				final int nameIdx = dlg.getSelectedIndex(ActionType.LOG.name());

				String errorMsg;

				if (nameIdx < 0)
				{
					errorMsg = "nameIdx < 0";
					AppUtils.logWithTag("e", errorMsg);
				}
				else
				{
					final int logId = itemIds.get(nameIdx, -1);

					if (logId < 0)
					{
						errorMsg = "logId < 0";
						AppUtils.logWithTag("e", errorMsg);
					}
					else
					{
						WidgetLayoutConfig wdwCfg = new WidgetLayoutConfig();
						wdwCfg.setRows(widgetId);
						wdwCfg.setColumns(logId); // Log ID.

						int dbWidgetId = db.addWidget(wdwCfg);

						if (dbWidgetId == widgetId)
						{
							updateLogWidgetsByLogId(context, null, null, widgetProvider, logId);

							activity.setResult(Activity.RESULT_OK, resultValue);
						}
						else
						{
							errorMsg = "Wrong widgetId returned";
							AppUtils.logWithTag("e", errorMsg);
						}
					}
				}

				activity.finish();
			}
		});
		dlg.setPositiveListener(DialogFactory.createFinishListener(context));
		dlg.addElement("multiLineSpinner", ActionType.LOG.name());
		dlg.putBoolean("forceSpinner", true);
		dlg.setList(items);

		FlexibleDialog.showDialog(context, dlg, "dialog");

		return true;
	}

	// Reads one numeric group from an action of the form <name>_<widgetId>_<logId>. Because \w*
	// also matches underscores, backtracking leaves exactly the last two digit runs to the groups.
	// Example: CLICK_MINUS_42_7 gives 42 for group 1 and 7 for group 2. Group numbers below 1 or
	// above 2, and actions that do not end in two digit runs, give -1; a digit run too long for an
	// int throws NumberFormatException.
	protected static int parseIdGroup(String action, int targetGroup)
	{
		if (targetGroup < 1)
		{
			return -1;
		}

		Pattern patternWidget = Pattern.compile("^\\w*_(\\d+)_(\\d+)$");
		Matcher matcherWidget = patternWidget.matcher(action);
		if (matcherWidget.find())
		{
			if (targetGroup > matcherWidget.groupCount())
			{
				return -1;
			}

			String group = matcherWidget.group(targetGroup);
			return Integer.valueOf(group);
		}
		else
		{
			AppUtils.logWithTag("e", "Failed to extract id from " + action);
			return -1;
		}
	}

	protected static int parseWidgetId(String action)
	{
		return parseIdGroup(action, 1);
	}

	protected static int parseLogId(String action)
	{
		return parseIdGroup(action, 2);
	}

	// Looks up the widget's stored configuration by the id in the action and passes its tracker
	// id, from getColumns, to AppUtils.updateOps with -1 for minus or 1 for plus. A non-positive
	// id, a closed database or a missing configuration changes nothing.
	protected static void handleCountClick(Context ctx, Intent intent)
	{
		final String action = intent.getAction();

		if (AppUtils.isBlank(action))
		{
			AppUtils.logWithTag("e", "action is null");
		}
		else
		{
			final int widgetId = parseWidgetId(action);

			if (widgetId > 0)
			{
				GoalistDatabase db = GoalistDatabase.getInstance(ctx);

				if (db == null || !db.isDatabaseOpen())
				{
					return;
				}

				WidgetLayoutConfig wdw = db.findWidgetById(widgetId);

				if (wdw != null)
				{
					if(action.startsWith(ActionType.CLICK_MINUS.name()))
					{
						AppUtils.updateOps(ctx, wdw.getColumns(), -1);
					}

					if(action.startsWith(ActionType.CLICK_PLUS.name()))
					{
						AppUtils.updateOps(ctx, wdw.getColumns(), 1);
					}
				}
				else
				{
					AppUtils.logWithTag("e", "widget is null");
				}
			}
			else
			{
				AppUtils.logWithTag("e", "widgetId=" + widgetId);
			}
		}
	}
}
