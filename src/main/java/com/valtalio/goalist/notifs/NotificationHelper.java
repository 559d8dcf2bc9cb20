/*
 * Schedules and posts the app's Android notifications for the day plan, periodic tasks and logs,
 * goal alerts and reminders, and builds the ongoing service notification. refreshNotifications,
 * rescheduleReminders and fireDueReminders run on new threads and decide what to show now and what
 * to schedule next. They show through showNotif, and they schedule through scheduleTaskNotif,
 * schedulePlanningReminder and scheduleNotif, which reach AlarmManager via setAlarm and
 * makeAlarmIntent; the broadcasts go to AlarmReceiver. showNotif runs its checks and waits under
 * one shared lock, and it records the last posted id and time in static fields so that posts stay
 * apart. Times are limited to a daily window made from preference offsets added to the day start
 * from Ops.
 */
package com.valtalio.goalist.notifs;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.NoteMgr;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.auxiliary.ActionType;
import com.valtalio.goalist.auxiliary.Conf;
import com.valtalio.goalist.auxiliary.DateTimeUtils;
import com.valtalio.goalist.auxiliary.PrefKey;
import com.valtalio.goalist.cards.GoalCard;
import com.valtalio.goalist.cards.ManualTrackingCard;
import com.valtalio.goalist.cards.Modules;
import com.valtalio.goalist.cards.Reminders;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.GoalSettings;
import com.valtalio.goalist.checklist.ViewSettings;
import com.valtalio.goalist.checklist.ReminderSettings;
import com.valtalio.goalist.checklist.TaskObject;
import com.valtalio.goalist.filesystem.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Static-only helper; its state lives in the static fields below and is shared by the threads that
 * the scheduling methods start.
 */
public class NotificationHelper {
	/**
	 * Epoch milliseconds at which showNotif last posted. It is written only at the end of a
	 * successful pass under lock and read to keep at least 10 s between posts.
	 */
	private static volatile long lastNotifTime = 0;
	/**
	 * Id of the last posted notification, or -1 before any post. A new request for this same id
	 * within 30 s of the last post is dropped by showNotif.
	 */
	private static volatile int lastNotifId = -1;
	/**
	 * Toggled by getLateMessageText so that consecutive late messages alternate between the
	 * current-time sentence and a random late message; it is also passed as the last argument to
	 * savePrefLong.
	 */
	private static boolean itsAlreadySaid = false;
	
	/**
	 * Monitor held through nearly all of showNotif, including its sleeps, so one notification is
	 * prepared and posted at a time and other callers wait.
	 */
	private static Object lock = new Object();
	/**
	 * False until buildServiceNotification has run once; that first build leaves out the title and
	 * detail text, and later builds include them.
	 */
	public static boolean persistentShown = false;
	
	/**
	 * Removes the posted notification and the Ops bookkeeping for the reminder's id (derived from
	 * its sort order), then hands the reminder to Reminders.processReminder with true. Callers
	 * must use the returned object rather than the argument.
	 */
	public static ReminderSettings resetReminder(Context context, ReminderSettings rem) {
		int notifId = Ops.planNotifId(rem.getSortOrder());
		cancelNotif(context, notifId);
		rem = Reminders.processReminder(context, rem, true);
		return rem;
	}
	
	/**
	 * Stores a per-id hold time under the key "MNID" plus the id; showNotif skips an id whose
	 * stored time is still in the future. A null context or a negative id stores nothing.
	 */
	public static void saveNotifTime(Context context, int notifId, long time) {
		if (context == null || notifId < 0) {
			return;
		}
		// Only times at least one second ahead are kept; for example now plus 500 ms is ignored,
		// so a hold never ends before it can matter.
		if (time <= System.currentTimeMillis() + 1000L) {
			return;
		}
		AppUtils.savePrefLong(context, "MNID" + notifId, time, itsAlreadySaid);
	}
	
	/**
	 * Reads the hold time saved by saveNotifTime for the same id.
	 */
	public static long loadNotifTime(Context context, int notifId) {
		return AppUtils.getLongPref(context, "MNID" + notifId);
	}
	
	/**
	 * Start of today's notification window: day start plus the "notifsFrom" minutes. For example,
	 * 480 minutes gives day start plus 28,800,000 ms.
	 */
	public static long getNotifsWindowStart(Context context) {
		return Ops.getDayStart(context) + getNotifsFromOffset(context);
	}
	
	/**
	 * Same offset applied from the end of the current day, giving the start of the following day's
	 * window.
	 */
	public static long getNextWindowStart(Context context) {
		return Ops.getDayEndMillis(context) + getNotifsFromOffset(context);
	}
	
	/**
	 * End of today's window: day start plus the "notifsTo" minutes. With the default of 1440 it
	 * equals day start plus 24 hours.
	 */
	public static long getNotifsWindowEnd(Context context) {
		return Ops.getDayStart(context) + getNotifsToOffset(context);
	}
	
	/**
	 * A time before today's notification window moves to its start, and a time after it, up to
	 * the next window, moves to the next window's start.
	 */
	public static long nextAllowedTime(Context context, long time) {
		// Example with a window of 08:00 to 22:00: 07:30 becomes 08:00, 23:00 becomes the next
		// day's 08:00, and 12:00 is returned unchanged. A time at or beyond the next window's
		// start also passes through unchanged.
		if (time < getNotifsWindowStart(context)) {
			return getNotifsWindowStart(context);
		}
		if (time > getNotifsWindowEnd(context) && time < getNextWindowStart(context)) {
			return getNextWindowStart(context);
		}
		return time;
	}
	
	/**
	 * True only when notifications are enabled, the current time lies inside today's window with
	 * both ends inclusive, and the global mute no longer applies to this reason.
	 */
	public static boolean isNotifAllowed(Context context, String reason) {
		if (context == null) return false;
		long now = System.currentTimeMillis();
		long mutedUntil = Conf.getLong(context, PrefKey.MUTED_UNTIL.name());
		// For the reasons "plan", "prds", "gmon" and "rem", the global mute applies only when that
		// category's N flag is set and its S flag is not. Any other reason leaves this false, so
		// the mute time is ignored for it.
		boolean hasSomeSetting = false;
		if (reason == "plan") {
			hasSomeSetting = Conf.getBoolean(context, PrefKey.MUTED_UNTIL_SN.name()) && !Conf.getBoolean(context, PrefKey.MUTED_UNTIL_SS.name());
		} else if (reason == "prds") {
			hasSomeSetting = Conf.getBoolean(context, PrefKey.MUTED_UNTIL_PN.name()) && !Conf.getBoolean(context, PrefKey.MUTED_UNTIL_PS.name());
		} else if (reason == "gmon") {
			hasSomeSetting = Conf.getBoolean(context, PrefKey.MUTED_UNTIL_GAN.name()) && !Conf.getBoolean(context, PrefKey.MUTED_UNTIL_GAS.name());
		} else if (reason == "rem") {
			hasSomeSetting = Conf.getBoolean(context, PrefKey.MUTED_UNTIL_REMN.name()) && !Conf.getBoolean(context, PrefKey.MUTED_UNTIL_REMS.name());
		}
		// Example: MUTED_UNTIL is one hour ahead and the reason is "rem" with REMN set and REMS
		// unset, so the result is false. With REMS also set, the mute is bypassed and only the
		// window and the enabled flag count.
		return notificationsEnabled(context)
				&& now >= getNotifsWindowStart(context)
				&& now <= getNotifsWindowEnd(context)
				&& (mutedUntil < now || !hasSomeSetting);
	}
	
	public static boolean notificationsEnabled(Context context) {
		if (context == null) {
			return false;
		}
		return Conf.getBoolean(context, "enableNotifications");
	}
	
	/**
	 * Registers a default of 0 minutes before reading, so an unset window starts at day start.
	 */
	public static int getNotifsFromMinutes(Context context) {
		Conf.setDefaultInt("notifsFrom", 0);
		return AppUtils.getIntPref(context, "notifsFrom");
	}
	
	public static long getNotifsFromOffset(Context context) {
		// Minutes to milliseconds in long arithmetic; 90 becomes 5,400,000.
		return getNotifsFromMinutes(context) * 60000L;
	}
	
	/**
	 * A stored or default 0 is turned into 1440, so the window end falls on the next day boundary
	 * and start and end cannot coincide at day start.
	 */
	public static int getNotifsToMinutes(Context context) {
		Conf.setDefaultInt("notifsTo", 1440);
		int minutes = AppUtils.getIntPref(context, "notifsTo");
		if (minutes == 0) {
			return 1440;
		}
		return minutes;
	}
	
	public static long getNotifsToOffset(Context context) {
		return getNotifsToMinutes(context) * 60000L;
	}
	
	/**
	 * The reminder is on by default; a null context counts as off.
	 */
	public static boolean isPlanningReminderEnabled(Context context) {
		if (context == null) {
			return false;
		}
		Conf.setDefaultBoolean("enablePlanningReminder", true);
		return Conf.getBoolean(context, "enablePlanningReminder");
	}
	
	/**
	 * Default 600 minutes after day start.
	 */
	public static int getPlanningReminderFromMinutes(Context context) {
		Conf.setDefaultInt("planningReminderFrom", 600);
		return AppUtils.getIntPref(context, "planningReminderFrom");
	}
	
	public static long getPlanningReminderFromOffset(Context context) {
		return getPlanningReminderFromMinutes(context) * 60000L;
	}
	
	/**
	 * Default 960 minutes after day start; as with the window end, 0 is read as 1440.
	 */
	public static int getPlanningReminderToMinutes(Context context) {
		Conf.setDefaultInt("planningReminderTo", 960);
		int minutes = AppUtils.getIntPref(context, "planningReminderTo");
		if (minutes == 0) {
			return 1440;
		}
		return minutes;
	}
	
	public static long getPlanningReminderToOffset(Context context) {
		return getPlanningReminderToMinutes(context) * 60000L;
	}
	
	/**
	 * Rounds to the nearest minute in the local calendar by flooring seconds and milliseconds and
	 * adding a minute when more than 30 s were cut. Example: 10:15:31.200 becomes 10:16:00, while
	 * exactly 10:15:30.000 becomes 10:15:00.
	 */
	public static long roundToMinute(Context context, long timestamp) {
		Calendar todayCalDenum = Calendar.getInstance();
		todayCalDenum.setTimeInMillis(timestamp);
		todayCalDenum.set(Calendar.SECOND, 0);
		todayCalDenum.set(Calendar.MILLISECOND, 0);
		long flooredTS = todayCalDenum.getTimeInMillis();
		if ((timestamp - flooredTS) > 30 * 1000) {
			flooredTS = flooredTS + 1 * 60 * 1000; //set to start of next minute
		}
		return flooredTS;
	}
	
	/**
	 * Corrects the time, updates the Ops bookkeeping for plan and reminder actions, maps the
	 * notification action to a receiver action name and sets the alarm. exactAlarm is passed on as
	 * setAlarm's allowToFireImmediately.
	 */
	public static void scheduleNotif(Context context, int notifId, long notifTime, String intentAction, boolean exactAlarm) {
		//safeguard, if notif time is not sane or in the past, adjust to +1 minute and log error
		long now = System.currentTimeMillis();
		// An insane or past time is moved to now plus one minute, so an alarm is not set for a
		// moment that has already gone.
		if (!AppUtils.isTimestampSane(notifTime)) {
			AppUtils.log("e", "timestamp not sane WRONG setting to now + minute");
			notifTime = now + 60000L;
		}
		if (notifTime < now) {
			AppUtils.log("e", "notifTime < now WRONG setting to now + minute");
			notifTime = now + 60000L;
		}
		
		// Both plan actions record their planned time for this id in Ops.
		if (intentAction.equals("NOTIF_START_NEXT_TASK") || intentAction.equals("NOTIF_LIST_END")) {
			Ops.setPlanNotifTime(notifId, notifTime);
		}
		// Reminders register a timed action before the receiver name is chosen; the reminder
		// branch below calls the same method again with false.
		if (intentAction.equals("NOTIF_REM")) {
			Ops.manageTimedAction(context, 10, notifId, notifTime, true);
		}
		String intentName;
		// Periodic task, periodic log and goal-alert actions fire ACTION_INTERRUPT, reminders fire
		// ACTION_REM_NOTIF, and everything else fires ACTION_PLAN_NOTIF. makeAlarmIntent appends
		// the id to the chosen name.
		if (AppUtils.containsString(intentAction, "NOTIF_EVERYN_SINGLE", "NOTIF_EVERYN_MULTI", "NOTIF_EVERYN_LOG_SINGLE", "NOTIF_EVERYN_LOG_MULTI", "NOTIF_GA")) {
			intentName = "ACTION_INTERRUPT";
		} else if (intentAction == "NOTIF_REM") {
			Ops.manageTimedAction(context, 10, notifId, notifTime, false);
			intentName = "ACTION_REM_NOTIF";
		} else {
			intentName = "ACTION_PLAN_NOTIF";
		}
		
		setAlarm(context, intentName, notifId, notifTime, exactAlarm);
	}
	
	/**
	 * Returns false when nothing was scheduled, and every caller then falls back to
	 * scheduleNextTaskStart. The list end is day start plus the summed task durations; the
	 * planning period is the reminder's from/to offsets clipped to the notification window.
	 */
	private static boolean schedulePlanningReminder(Context context, long now, boolean nagger, long naggerInterval,
			List<ChecklistTask> tasks, int listId) {
		if (!notificationsEnabled(context)) {
			AppUtils.log("e", "Notifs OFF");
			return false;
		}
		// While the enable preference has never been cached, a day without items returns false
		// before the default is even consulted.
		if (!Conf.hasCachedValue(context, "enablePlanningReminder")) {
			if (!Ops.hasDayItems(context)) {
				return false;
			}
		}
		if (!isPlanningReminderEnabled(context)) {
			return false;
		}
		int allTasksDuration = Main.sumTaskDurations(tasks);
		// Example: tasks of 90 and 30 minutes give an end of list at day start plus 7,200,000 ms.
		long endOfList = Ops.getDayStart(context) + allTasksDuration * 60000L;
		long planningNotifTime = Ops.getGoalNotifTime(0);
		long windowStart = getNotifsWindowStart(context);
		long windowEnd = getNotifsWindowEnd(context);
		long fromPlanningTime = Ops.getDayStart(context) + getPlanningReminderFromOffset(context);
		// Clipping example: with planning from 10:00 and a window opening at 11:00, planning
		// starts at 11:00; with planning until 16:00 and a window closing at 15:00, it ends at
		// 15:00.
		if (fromPlanningTime < windowStart) {
			fromPlanningTime = windowStart;
		}
		long toPlanningTime = Ops.getDayStart(context) + getPlanningReminderToOffset(context);
		if (toPlanningTime > windowEnd) {
			toPlanningTime = windowEnd;
		}
		// While the list is still running, the reminder is aimed at the exact end of the list.
		if (now <= endOfList) {
			fromPlanningTime = endOfList; //set to exact end of list
		} else { //end of list passed, make day-planning reminders
			// Past the end of the planning period, nothing is scheduled.
			if (now > toPlanningTime) {
				return false; //already past above threshold
			}
			if (now >= fromPlanningTime) {
				// Inside the period, a list-end notification is shown now if the last one for id 0
				// is at least one nagger interval old, and the next one follows an interval later.
				// Otherwise the next one is the last time plus an interval: with 15 min, a last
				// one at 13:00 and now 13:10, the next is at 13:15.
				if (planningNotifTime <= now - naggerInterval) { //first reminder or after nagger if on
					String suffix = NotificationHelper.getYouAreLateText(context, endOfList, null);
					showNotif(context, "NOTIF_LIST_END", null, listId, 0, null, null, null, null, "plan", suffix);
					fromPlanningTime = now + naggerInterval;
				} else {
					fromPlanningTime = planningNotifTime + naggerInterval;
				}
			}
		}
		// Always id 0 and an inexact alarm; before the period starts this is the clipped from
		// time.
		scheduleNotif(context, 0, fromPlanningTime, "NOTIF_LIST_END", false);
		return true;
	}
	
	/**
	 * Exact alarm at day end under id 0, so planning starts again at the day boundary.
	 */
	private static void scheduleNextTaskStart(Context context) {
		scheduleNotif(context, 0, Ops.getDayEndMillis(context), "NOTIF_START_NEXT_TASK", true);
	}
	
	/**
	 * Database work runs on a new thread. Each active reminder whose start time differs from the
	 * time Ops reports for its id is fixed: a start in the past is passed to processReminder with
	 * false, and a future start gets an exact NOTIF_REM alarm.
	 */
	public static void rescheduleReminders(Context context) {
		if (!notificationsEnabled(context)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				GoalistDatabase db = GoalistDatabase.getInstance(context);
				if (db == null || !db.isDatabaseOpen()) {
					AppUtils.logError("RD: Problem with DB, returning");
					return;
				}
				List<ReminderSettings> reminders = db.getActiveReminders();
				if (reminders != null && reminders.size() != 0) {
					long now = System.currentTimeMillis();
					for (ReminderSettings rem : reminders) {
						long foundTime = Ops.manageTimedAction(context, 70, Ops.planNotifId(rem.getSortOrder()), -1L, true);
						if (foundTime != rem.getStartTime()) {
							if (rem.getStartTime() < now) {
								AppUtils.logError("RD: getNextAlarm < now, SHOULDN'T HAPPEN!");
								Reminders.processReminder(context, rem, false);
							} else {
								scheduleNotif(context, Ops.planNotifId(rem.getSortOrder()), rem.getStartTime(), "NOTIF_REM", true);
							}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Checks the enabled flag, then delegates; rescheduleReminders repeats the same check.
	 */
	public static void rescheduleRemindersIfEnabled(Context context) {
		if (!notificationsEnabled(context)) {
			return;
		}
		rescheduleReminders(context);
	}
	
	/**
	 * Posts a single notification after a series of checks and waits, all but the first checks
	 * under lock. priority changes meaning by action: a goal tracker id, a reminder id, or the
	 * count shown in the multi-item texts. Because it can sleep for long periods, callers invoke
	 * it from background threads.
	 */
	public static void showNotif(final Context context, String intentAction, final ChecklistTask task, int priority, int notifId, Uri soundUri, TaskObject details, String suffix, Object objData, String reason, String extraMsg) {
		// A blank extra message becomes "" so that later concatenation never adds the word null.
		if (AppUtils.isBlank(extraMsg)) {
			extraMsg = "";
		}
		// Check if notifications are allowed at this point in time
		if (!isNotifAllowed(context, reason)) {
			return;
		}

		// Per-id mute stored under MUTED_UNTIL_NOTIF_ID plus the id; a mute time equal to now
		// still blocks.
		long now = System.currentTimeMillis();
		// Check if notification ID is muted
		if (Conf.getLong(context, PrefKey.MUTED_UNTIL_NOTIF_ID.name() + notifId) >= now) {
			return;
		}

		boolean isRem = intentAction.equals("NOTIF_REM");
		// A hold time saved by saveNotifTime that is still ahead blocks this id.
		if (loadNotifTime(context, notifId) > now) {
			return;
		}

		// Prevent spamming of notifications
		synchronized (lock) {
			// The time is read again inside the lock because the wait to acquire it can be long.
			now = System.currentTimeMillis();
			// The same id within 30 s of the last post does nothing at all, and the last id and
			// time stay unchanged.
			if (lastNotifId == notifId && now - lastNotifTime < 30000L) {
				// no-op
			} else {
				// Waits until 10 s have passed since the last post. Example: the last post was 4 s
				// ago, so it sleeps about 6 s. Thread.interrupted clears a pending interrupt so
				// the sleep is not cut short repeatedly.
				while (now - lastNotifTime < 10000L) {
					try {
						now = System.currentTimeMillis();
						AppUtils.log("e", "Sleeping 10s as last notif thrown less than 10s ago. Type="
								+ intentAction);
						Thread.interrupted();
						Thread.sleep(10000L - (now - lastNotifTime));
					} catch (Exception ex) {
					}
				}
				
				// When checkPermission returns false for READ_PHONE_STATE, the call state is
				// polled every 30 s until it is idle.
				if (!AppUtils.checkPermission(context, "android.permission.READ_PHONE_STATE", false)) {
					TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					while (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
						try {
							now = System.currentTimeMillis();
							AppUtils.log("e", "Sleeping 30s as call state is not IDLE");
							Thread.interrupted();
							Thread.sleep(30000L);
						} catch (Exception ex) {
						}
					}
				}
				
				// Waits in 30 s steps while the audio mode is not normal, as during a call or
				// ringing.
				while (NotificationHelper.getAudioMode(context) != AudioManager.MODE_NORMAL) {
					try {
						now = System.currentTimeMillis();
						AppUtils.log("e", "Sleeping 30s as AudioManager mode != MODE_NORMAL");
						Thread.interrupted();
						Thread.sleep(30000L);
					} catch (Exception ex) {
					}
				}
				
				// Optional setting: also waits in 30 s steps while music is playing.
				if (Conf.getBoolean(context, "suppressNotificationsWhileMusicIsPlaying")) {
					while (NotificationHelper.isMusicPlaying(context)) {
						try {
							now = System.currentTimeMillis();
							AppUtils.log("e", "Sleeping 30s as music is playing");
							Thread.interrupted();
							Thread.sleep(30000L);
						} catch (Exception ex) {
						}
					}
				}
				
				// Checks up to 10 times with 2 s sleeps while speech is in progress. On the tenth
				// check, after about 18 s of sleep, it calls ensureSpeech, schedules this action
				// again one minute after now with an exact alarm, and returns without posting.
				if (Conf.isTtsModuleAvailable(context)) {
					int TTS_WAIT_TRIES = 10;
					int ttsWaitCounter = 0;
					while (Ops.isSpeaking(context)) {
						ttsWaitCounter++;
						if (ttsWaitCounter >= TTS_WAIT_TRIES) {
							Ops.ensureSpeech(context);
							scheduleNotif(context, notifId, now + 60000L, intentAction, true);
							return;
						}
						try {
							AppUtils.log("e", "Sleeping 1s as TTS is speaking. Type=" + intentAction + ", round="
									+ ttsWaitCounter);
							Thread.interrupted();
							Thread.sleep(2000);
						} catch (Exception ex) {
						}
					}
				}

				GoalSettings goalTracker = null;
				ReminderSettings reminder = null;
				GoalistDatabase db = null;
				ChecklistEntry goal = null;
				// Goal alerts load the tracker by priority and the goal by the tracker's priority.
				// Reminders load by priority and continue only once the start or end time has been
				// reached; otherwise nothing is posted.
				if (intentAction.equals("NOTIF_GA")) {
					db = GoalistDatabase.getInstance(context);
					goalTracker = db.getGoalTracker(priority);
					goal = db.getGoalById(goalTracker.getPriority());
				} else if (intentAction.equals("NOTIF_REM")) {
					db = GoalistDatabase.getInstance(context);
					reminder = db.getReminder(priority);
					if (reminder.getStartTime() <= now || reminder.getEndTime() <= now) {
					} else {
						return;
					}
				}

				// isLeft decides only whether the "not today" button is added for the periodic and
				// goal-alert actions further down.
				boolean isLeft = false;
				if (intentAction.equals("NOTIF_START_NEXT_TASK") || intentAction.equals("NOTIF_LIST_END")) {
					isLeft = AppUtils.isNaggerEnabled(context);
				} else if (intentAction.equals("NOTIF_GA")) {
					isLeft = goalTracker.hasNotificationOffset();
				} else if (intentAction.equals("NOTIF_REM")) {
					isLeft = false;
				} else if (intentAction.equals("NOTIF_EVERYN_LOG_SINGLE")) {
					isLeft = details.hasReminders(context, false);
				} else if (intentAction.equals("NOTIF_EVERYN_SINGLE")) {
					isLeft = task.hasNotifyCount(context, false);
				}

				// Plan notifications go out at most once per 55 s per id. The recorded time is
				// what schedulePlanningReminder reads for id 0 when timing its nagging.
				if (intentAction.equals("NOTIF_START_NEXT_TASK") || intentAction.equals("NOTIF_LIST_END")) {
					// plan notifications are thrown at most once a minute per id
					if (now - Ops.getGoalNotifTime(notifId) < 55000L) {
						AppUtils.log("e", "Returning as now - last >= Common.MINUTE_MILLIS - 5000l");
						return;
					}
					Ops.removePlanNotif(notifId);
					Ops.setGoalNotifTime(notifId, now);
				} else if (intentAction.equals("NOTIF_REM")) {
					Ops.manageTimedAction(context, 20, notifId, -1L, true);
				}
				// From here the id's pending bookkeeping is cleared, even if a later check then
				// stops the post.
				Ops.manageNotifyTimes(20, notifId, -1L, true);

				// An explicit sound wins; otherwise the task's sound, then the details' script
				// string.
				if (soundUri == null) {
					if (task != null && !AppUtils.isBlank(task.getSoundUri(false))) {
						soundUri = Uri.parse(task.getSoundUri(false));
					} else if (details != null && !AppUtils.isBlank(details.getScript(context, false, false))) {
						soundUri = Uri.parse(details.getScript(context, false, false));
					}
				}
				// A sound under the external storage path that is not a local file is dropped, so
				// the default sound is used instead.
				if (soundUri != null && soundUri.toString().startsWith(AppUtils.externalStoragePath)) {
					if (!FileUtils.isLocalFileUri(soundUri)) {
						soundUri = null;
					}
				}
				Uri defaultSoundUri = getNotifSoundUri(context, reason);
				boolean allowSpeech;
				String speakLocale;
				String speakText;
				// A "TTS:" sound means speech: one option is picked from the last label part as
				// the spoken text, the locale comes from the same string, and the sound itself is
				// cleared.
				if (soundUri != null && soundUri.toString().startsWith("TTS:")) {
					String part = AppUtils.getLastLabelPart(soundUri.toString());
					speakText = AppUtils.pickRandomOption(part);
					speakLocale = AppUtils.getLocaleFromParts(context, soundUri.toString());
					soundUri = null;
					allowSpeech = true;
				} else {
					// A non-null own sound, or no default sound being available, turns speech off;
					// otherwise the default sound is used and speech stays allowed.
					if (soundUri != null && !soundUri.equals("null") || defaultSoundUri == null) {
						AppUtils.log("e", "NOT using default sound? sound=" + soundUri + ", def=" + defaultSoundUri
								+ ", soundUri==null: " + (soundUri == null)
								+ ", def!=null: " + (defaultSoundUri != null));
						speakLocale = null;
						allowSpeech = false;
					} else {
						soundUri = defaultSoundUri;
						speakLocale = null;
						allowSpeech = true;
					}
					speakText = null;
				}

				// A disabled task posts nothing, although its bookkeeping above has already been
				// cleared.
				if (task != null && !task.isEnabled()) {
					return;
				}

				long startTime;
				String itemHeading;
				List<ChecklistTask> list;
				List<ChecklistTask> prevFew;
				int tasksDone;
				// Walks the day list up to the task's position. Finished items count as done and
				// add their minutes; unfinished earlier items go into prevFew and also add
				// minutes. Example: a finished 30-min item and an unfinished 20-min item before
				// the task give tasksDone 1, one prevFew item and a start of day start plus 50
				// minutes.
				if (intentAction.equals("NOTIF_START_NEXT_TASK")) {
					int minutesDone = 0;
					tasksDone = 0;
					list = Ops.getDayList(context);
					prevFew = new ArrayList<ChecklistTask>();
					for (ChecklistTask item : list) {
						if (item.isFinished()) {
							tasksDone++;
							minutesDone += item.getDuration();
							continue;
						}
						if (item.getListPosition() == task.getListPosition()) {
							break;
						}
						prevFew.add(item);
						minutesDone += item.getDuration();
					}
					long dayStart = Ops.getDayStart(context);
					itemHeading = task.getTitle();
					startTime = dayStart + minutesDone * 60000L;
				} else {
					startTime = 0;
					itemHeading = null;
					prevFew = null;
					list = null;
					tasksDone = 0;
				}

				// text is the collapsed line, bigText the expanded one and ticker the title;
				// speakText2 is the secondary speech, seeded with the extra message.
				String text = "";
				String bigText = "";
				String ticker = "";
				String speakText2 = extraMsg;
				boolean useBigText = true;
				if (intentAction.equals("NOTIF_START_NEXT_TASK")) {
					// Locale-specific strings are used only under debugDump with a speech locale;
					// otherwise the default resources below fill in.
					if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
						if (task.getListPosition() > 1 && prevFew != null && prevFew.size() > 0) {
							ChecklistTask prevTask = prevFew.get(0);
							String str = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.notif_time_to_start_mark_prev_done);
							String prevTitle = shortenTitle(prevTask.getTitle());
							text = String.format(str, prevTitle);
						} else {
							text = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.notif_time_to_start);
						}
					}
					if (AppUtils.isBlank(text)) {
						// When earlier items are unfinished, the text names the first of them, the
						// earliest in list order.
						if (task.getListPosition() > 1 && prevFew != null && prevFew.size() > 0) {
							String str2 = context.getString(R.string.notif_time_to_start_mark_prev_done);
							String prevTitle = shortenTitle(prevFew.get(0).getTitle());
							text = String.format(str2, prevTitle);
						} else {
							text = context.getString(R.string.notif_time_to_start);
						}
					}
					if (!AppUtils.isBlank(task.getDescription())) {
						bigText = text + "\n\n" + task.getDescription();
					} else {
						bigText = text;
					}
					ticker = shortenTitle(task.getTitle());
				} else if (intentAction.equals("NOTIF_LIST_END")) {
					ticker = context.getString(R.string.day_list_end_reminder_title);
					text = context.getString(R.string.day_list_end_reminder_message);
					bigText = text;
					
					// The day quote is appended as a quoted text with an author when there are two
					// non-blank parts, or as a quoted text alone when there is one.
					String[] parts = AppUtils.pickDayQuote(context);
					if (parts != null && parts.length != 0) {
						if (parts.length >= 2 && !AppUtils.isBlank(parts[0]) && !AppUtils.isBlank(parts[1])) {
							String part1 = parts[0];
							String part2 = parts[1];
							bigText = bigText + "\n\n\"" + part1 + "\" - " + part2;
						} else if (parts.length == 1 && !AppUtils.isBlank(parts[0])) {
							String part1 = parts[0];
							bigText = bigText + "\n\n\"" + part1 + "\"";
						}
					}
					
					if (AppUtils.isBlank(speakText)) {
						speakText = ticker.toString();
					}
				} else if (intentAction.equals("NOTIF_EVERYN_SINGLE")) {
					// Periodic task: if its next due time is still ahead, the queue entry is reset
					// to -1 and nothing is posted.
					Ops.TaskQueue queue = Ops.taskQueue;
					int idx = queue.indexOfTask(task.getId());
					long nextTime = queue.getNextTaskTime(idx);
					if (now < nextTime) {
						queue.setNextTaskTime(context, idx, -1L);
						return;
					} else {
						// Values above 1,000,000 are treated as real timestamps and give an
						// elapsed "last done" text; smaller values give the "not done for over"
						// interval text.
						if (nextTime > 1000000) {
							long itemDeltaIncr = now - nextTime;
							long itemDeltaIncrFuture = now - nextTime;
							String timeElapsed = DateTimeUtils.buildDuration(context, itemDeltaIncr, true, true, true, true, false, true, true, false, true, false, null, false, speakLocale);
							String timeElapsedFuture = DateTimeUtils.buildDuration(context, itemDeltaIncrFuture, true, true, true, true, false, true, true, false, false, true, null, false, speakLocale);
							if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
								text = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.last_done_ago, timeElapsed);
								speakText2 = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.last_done_ago, timeElapsedFuture);
							} else {
								speakText2 = null;
							}
							if (AppUtils.isBlank(text)) {
								text = context.getString(R.string.last_done_ago, timeElapsed);
							}
							if (AppUtils.isBlank(speakText2)) {
								speakText2 = context.getString(R.string.last_done_ago, timeElapsedFuture);
							}
							if (!AppUtils.isBlank(extraMsg)) {
								speakText2 = speakText2 + ". " + extraMsg;
							}
							// Without slight verbosity the secondary speech is emptied.
							if (!Conf.isSlightlyVerboseEnabled(context)) {
								speakText2 = "";
							}
							// The expanded text adds the interval on a new line; the collapsed
							// text adds it after ". ".
							if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
								bigText = text + "\n" + AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.env_do_every, task.formatIntervalLocalized(context, false, false, speakLocale));
								text = text + ". " + AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.env_do_every, task.formatIntervalLocalized(context, false, false, speakLocale));
							} else {
								bigText = text + "\n" + context.getString(R.string.env_do_every, task.formatInterval(context, false, false));
								text = text + ". " + context.getString(R.string.env_do_every, task.formatInterval(context, false, false));
							}
						} else {
							if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
								text = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.env_not_done_over) + " " + task.formatIntervalLocalized(context, false, false, speakLocale);
							} else {
								text = context.getString(R.string.env_not_done_over) + " " + task.formatInterval(context, false, false);
							}
							if (AppUtils.isBlank(speakText2)) {
								speakText2 = text;
							} else {
								speakText2 = text + ". " + speakText2;
							}
							if (!Conf.isSlightlyVerboseEnabled(context)) {
								speakText2 = "";
							}
							// With no timestamp only the collapsed text carries the message; the
							// description is appended below.
							bigText = "";
						}
						if (!AppUtils.isBlank(task.getDescription())) {
							bigText = bigText + "\n\n" + task.getDescription();
						}
						ticker = shortenTitle(task.getTitle());
						itemHeading = task.getTitle();
					}
				} else if (intentAction.equals("NOTIF_EVERYN_MULTI")) {
					ticker = context.getString(R.string.module_prds_name);
					// priority is formatted into the text as the number of items.
					text = context.getString(R.string.evn_notif_detail_multi, priority);
					bigText = text;

					if (AppUtils.isBlank(speakText)) {
						speakText = context.getString(R.string.periodic_tasks_neglected);
					}
				} else if (intentAction.equals("NOTIF_EVERYN_LOG_SINGLE")) {
					// Same flow as the periodic task, using the record queue and the details;
					// useBigText false leaves the collapsed text alone.
					Ops.RecordQueue queue = Ops.recordQueue;
					int idx = queue.indexOfRecord(details.getIndex());
					long nextTime = queue.getNextRecordTime(idx);
					if (now < nextTime) {
						queue.setNextRecordTime(context, idx, -1L);
						return;
					} else {
						if (nextTime > 1000000) {
							long itemDeltaIncr = now - nextTime;
							String timeElapsed = DateTimeUtils.buildDuration(context, itemDeltaIncr, true, true, true, true, false, true, true, false, true, false, null, false, speakLocale);
							String timeElapsedFuture = DateTimeUtils.buildDuration(context, itemDeltaIncr, true, true, true, true, false, true, false, false, false, true, null, false, speakLocale);
							if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
								text = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.evn_last_logged_ago, timeElapsed);
								speakText2 = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.evn_last_logged_ago, timeElapsedFuture);
							} else {
								speakText2 = null;
							}
							if (AppUtils.isBlank(text)) {
								text = context.getString(R.string.evn_last_logged_ago, timeElapsed);
							}
							if (AppUtils.isBlank(speakText2)) {
								speakText2 = context.getString(R.string.evn_last_logged_ago, timeElapsedFuture);
							}
							if (!AppUtils.isBlank(extraMsg)) {
								speakText2 = speakText2 + ". " + extraMsg;
							}
							if (!Conf.isSlightlyVerboseEnabled(context)) {
								speakText2 = "";
							}
							if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
								bigText = text + "\n" + AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.env_log_every, details.formatDurationWith(context, false, true, speakLocale));
								text = text + ". " + AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.env_log_every, details.formatDurationWith(context, false, false, speakLocale));
							} else {
								bigText = text + "\n" + context.getString(R.string.env_log_every, details.formatDuration(context, false, false));
								text = text + ". " + context.getString(R.string.env_log_every, details.formatDuration(context, false, true));
							}
						} else {
							if (Main.debugDump && !AppUtils.isBlank(speakLocale)) {
								bigText = AppUtils.getLocalizedResources(context, speakLocale).getString(R.string.env_not_logged_over) + " " + details.formatDurationWith(context, false, true, speakLocale);
							} else {
								// Without a timestamp the expanded and collapsed texts are the
								// same "not logged for over" sentence.
								bigText = context.getString(R.string.env_not_logged_over) + " " + details.formatDurationWith(context, false, true, speakLocale);
							}
							if (AppUtils.isBlank(speakText2)) {
								speakText2 = bigText;
							} else {
								speakText2 = bigText + ". " + speakText2;
							}
							if (!Conf.isSlightlyVerboseEnabled(context)) {
								speakText2 = "";
							}
							text = bigText;
						}
						ticker = shortenTitle(details.getTitle());
						itemHeading = details.getTitle();
						useBigText = false;
					}
				} else if (intentAction.equals("NOTIF_EVERYN_LOG_MULTI")) {
					ticker = context.getString(R.string.module_prds_name);
					text = context.getString(R.string.evn_log_notif_detail_multi, priority);
					bigText = text;
					
					if (AppUtils.isBlank(speakText)) {
						speakText = context.getString(R.string.periodic_logs_neglected);
					}
					// Collapsed text only unless a suffix later forces the expanded style.
					useBigText = false;
				} else if (intentAction.equals("NOTIF_GA")) {
					ticker = shortenTitle(goal.getTitle());
					text = context.getString(R.string.monitoring_alert);
					if (goal.getLink() != null) {
						// The graph text is split into lines; exactly three lines keep the first
						// and third, and any other count is shown whole.
						String details2 = GoalCard.buildGraphText(context, goalTracker, goal.getLink());
						String[] parts = details2 != null ? details2.split("\\n") : null;
						if (!AppUtils.isBlank(details2)) {
							if (parts != null && parts.length == 3) {
								bigText = text + ":\n" + parts[0] + "\n" + parts[2];
							} else {
								bigText = text + ":\n" + details2;
							}
						} else {
							bigText = text;
						}
					} else {
						bigText = text;
					}
					if (AppUtils.isBlank(speakText)) {
						speakText = goal.getTitle();
					}
				} else if (intentAction.equals("NOTIF_REM")) {
					ticker = shortenTitle(reminder.getName());
					// The reminder's sync token is shown as its description above the scheduled
					// time.
					String description = reminder.getSyncToken();
					String timeCaller;
					// Reminders ending after today's start show the time only; earlier ones show
					// date and time.
					if (reminder.getEndTime() > Ops.getDayStart(context)) {
						timeCaller = context.getString(R.string.scheduled_for) + ": " + DateTimeUtils.formatTimeOnly(context, reminder.getEndTime());
					} else {
						timeCaller = context.getString(R.string.scheduled_for) + ": " + DateTimeUtils.formatDateTimeSeconds(context, reminder.getEndTime());
					}
					bigText = AppUtils.isBlank(description) ? timeCaller : (description + "\n\n" + timeCaller);
					text = bigText;
					if (AppUtils.isBlank(speakText)) {
						speakText = reminder.getName();
					}
				}
				// A suffix is appended to the expanded text and always turns the expanded style
				// on.
				if (!AppUtils.isBlank(suffix)) {
					if (!AppUtils.isBlank(bigText)) {
						bigText = bigText + "\n\n" + suffix;
					} else {
						bigText = suffix;
					}
					useBigText = true;
				}

				// Builds the tap target for each action. The action string includes the item or
				// id, so notifications for different items get distinct PendingIntents and
				// FLAG_UPDATE_CURRENT does not overwrite one's extras with another's.
				Intent cancelFutureNotifs = null;
				if (!AppUtils.containsString(intentAction, "NOTIF_EVERYN_SINGLE", "NOTIF_START_NEXT_TASK",
						"NOTIF_LIST_END", "NOTIF_EVERYN_MULTI")) {
					if (AppUtils.containsString(intentAction, "NOTIF_EVERYN_LOG_SINGLE", "NOTIF_EVERYN_LOG_MULTI")) {
						cancelFutureNotifs = new Intent(context, ManualTrackingCard.class);
						if (intentAction == "NOTIF_EVERYN_LOG_SINGLE" && details != null) {
							cancelFutureNotifs.putExtra(ActionType.DATA_STR.name(), "" + details.getIndex());
							cancelFutureNotifs.setAction(intentAction + details.getIndex());
						} else if (objData == null) {
							cancelFutureNotifs.setAction(intentAction);
						} else {
							cancelFutureNotifs.putExtra(ActionType.DATA_STR.name(), (String) objData);
							cancelFutureNotifs.setAction(intentAction + (String) objData);
						}
					} else if (AppUtils.containsString(intentAction, "NOTIF_GA")) {
						cancelFutureNotifs = new Intent(context, GoalCard.class);
						cancelFutureNotifs.putExtra("goalId", priority);
						cancelFutureNotifs.setAction(intentAction + priority);
					} else if (AppUtils.containsString(intentAction, "NOTIF_REM")) {
						cancelFutureNotifs = new Intent(context, Reminders.class);
						cancelFutureNotifs.putExtra("remId", priority);
						cancelFutureNotifs.setAction(intentAction + priority);
					}
				} else {
					// Plan and periodic-task actions open Main with destination 100, the
					// notification id and the task id, clearing activities above it.
					cancelFutureNotifs = new Intent(context, Main.class);
					cancelFutureNotifs.putExtra("destination", (byte) 100);
					cancelFutureNotifs.putExtra("notifId", notifId);
					if (task != null) {
						cancelFutureNotifs.putExtra(ActionType.ID.name(), task.getId());
						cancelFutureNotifs.setAction(intentAction + task.getId());
					} else {
						cancelFutureNotifs.setAction(intentAction);
					}
					cancelFutureNotifs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				cancelFutureNotifs.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				TaskStackBuilder stack = TaskStackBuilder.create(context);
				stack.addNextIntent(cancelFutureNotifs);
				// All tap stacks use request code 0 and are told apart only by their intents.
				PendingIntent pendingIntent = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

				Bitmap largeIconBm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
				boolean ttsModule = Conf.isTtsModuleAvailable(context);
				boolean ttsNameDelimiter = Conf.getBoolean(context, PrefKey.TTS_NAMES.name());
				Uri channelSoundUri = null;
				String notificationChannelId;
				// Channel choice: silent when sound is not allowed for this reason; TTS when
				// speech will be used; OWN for files under external storage; APP for other
				// non-default sounds, with the sound set on the channel; SYS otherwise.
				if (!AppUtils.canPlayNotificationSound(context, reason)) {
					notificationChannelId = context.getString(R.string.notif_channel_SILENT);
				} else if (allowSpeech && ttsModule && ttsNameDelimiter
						&& (!AppUtils.isBlank(itemHeading) || !AppUtils.isBlank(speakText))) {
					notificationChannelId = context.getString(R.string.notif_channel_TTS);
				} else if (soundUri != null && soundUri.toString().startsWith(AppUtils.externalStoragePath)) {
					notificationChannelId = context.getString(R.string.notif_channel_OWN);
				} else if (soundUri != null && !AppUtils.isDefaultRingtone(soundUri.toString())) {
					notificationChannelId = context.getString(R.string.notif_channel_APP);
					channelSoundUri = soundUri;
				} else {
					notificationChannelId = context.getString(R.string.notif_channel_SYS);
				}
				// The channel is created before the builder uses its id; below O createChannel
				// does nothing.
				createChannel(context, notificationChannelId, notificationChannelId,
						context.getString(R.string.notif_channel_desc), NotificationManager.IMPORTANCE_DEFAULT,
						null,
						channelSoundUri);
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
				builder.setLargeIcon(largeIconBm)
						.setSmallIcon(R.drawable.ic_notification)
						.setContentTitle(ticker)
						.setContentText(text)
						.setTicker(ticker)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true)
						.setPriority(2)
						.setUsesChronometer(true);
				// On O and later, channels that play nothing themselves or whose sound is played
				// by this method clear the builder sound; APP and SYS use the default flags.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					if (AppUtils.equalsNullable(notificationChannelId, context.getString(R.string.notif_channel_SILENT))) {
						builder.setSound(null);
					} else if (AppUtils.equalsNullable(notificationChannelId, context.getString(R.string.notif_channel_TTS))) {
						builder.setSound(null);
					} else if (AppUtils.equalsNullable(notificationChannelId, context.getString(R.string.notif_channel_APP))) {
						builder.setDefaults(Notification.DEFAULT_ALL);
					} else if (AppUtils.equalsNullable(notificationChannelId, context.getString(R.string.notif_channel_OWN))) {
						builder.setSound(null);
					} else if (AppUtils.equalsNullable(notificationChannelId, context.getString(R.string.notif_channel_SYS))) {
						builder.setDefaults(Notification.DEFAULT_ALL);
					}
				}
				if (useBigText) {
					NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
					bigTextStyle.bigText(bigText);
					builder.setStyle(bigTextStyle);
				}
				builder.setContentInfo("");

				if (intentAction.equals("NOTIF_START_NEXT_TASK")) {
					// The subtext appears only once at least a minute has passed since the
					// computed start; the content info shows done tasks out of the list size, for
					// example 3 of 8.
					if (now - startTime >= 60000L) {
						builder.setSubText(DateTimeUtils.formatTimeRemaining(context, null, startTime - now, true));
					}
					builder.setContentInfo(context.getString(R.string.drawer_x_tasks_done, tasksDone, list.size()));
				}
				
				final String ACTION_EXPAND1 = "DRAWER_EXPAND1";
				final String ACTION_EXPAND2 = "DRAWER_EXPAND2";
				int drawerTime1 = Conf.getInt(context, PrefKey.DRAWER_EXPAND_TIME1.name());
				int drawerTime2 = Conf.getInt(context, PrefKey.DRAWER_EXPAND_TIME2.name());
				// Drawer buttons appear only when exactly one unfinished item comes before the
				// task: a mark-done action for that item and up to two "+time" actions with the
				// configured minutes.
				if (intentAction.equals("NOTIF_START_NEXT_TASK") && prevFew != null && prevFew.size() == 1) {
					PendingIntent markDone = makeMarkDoneIntent(context, notifId, task.getId(), prevFew.get(0).getPriority());
					builder.addAction(0, context.getString(R.string.mark_done), markDone);
					
					Intent drawer1 = new Intent(context, AlarmReceiver.class);
					drawer1.setAction(ACTION_EXPAND1);
					drawer1.putExtra("NOTIF_ID", notifId);
					if (prevFew != null && prevFew.size() > 0) {
						drawer1.putExtra("LIST_ID", prevFew.get(0).getPriority());
					}
					// Fixed request codes 3333 and 4444 mean every post updates the same two
					// broadcasts.
					PendingIntent drawerTime1Intent = PendingIntent.getBroadcast(context, 3333, drawer1, PendingIntent.FLAG_UPDATE_CURRENT);
					Intent drawer2 = new Intent(context, AlarmReceiver.class);
					drawer2.setAction(ACTION_EXPAND2);
					drawer2.putExtra("NOTIF_ID", notifId);
					if (prevFew != null && prevFew.size() > 0) {
						drawer2.putExtra("LIST_ID", prevFew.get(0).getPriority());
					}
					PendingIntent drawerTime2Intent = PendingIntent.getBroadcast(context, 4444, drawer2, PendingIntent.FLAG_UPDATE_CURRENT);
					if (drawerTime1 > 0) {
						// Hours are shown when the value is over 59 minutes and not a whole hour:
						// 90 gives true, while 120 and 45 give false.
						boolean showH = drawerTime1 > 59 && (drawerTime1 % 60) != 0;
						builder.addAction(0, "+" + DateTimeUtils.formatMinutesCompact(context, drawerTime1, showH), drawerTime1Intent);
					}
					if (drawerTime2 > 0) {
						boolean showH = drawerTime2 > 59 && (drawerTime2 % 60) != 0;
						builder.addAction(0, "+" + DateTimeUtils.formatMinutesCompact(context, drawerTime2, showH), drawerTime2Intent);
					}
				} else if (intentAction.equals("NOTIF_REM")) {
					Intent markDoneIntent = new Intent(context, AlarmReceiver.class);
					markDoneIntent.setAction("DRAWER_REM_MD");
					markDoneIntent.putExtra("REM_ID", reminder.getSortOrder());
					// Offsets 5555, 6666 and 7777 on the reminder id keep the three buttons
					// separate from each other and from other reminders.
					PendingIntent markDone = PendingIntent.getBroadcast(context, priority + 5555, markDoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(0, context.getString(R.string.mark_done), markDone);
					
					Intent postponeIntent = new Intent(context, AlarmReceiver.class);
					postponeIntent.setAction("DRAWER_REM_POSTPONE");
					postponeIntent.putExtra("REM_ID", reminder.getSortOrder());
					PendingIntent postpone = PendingIntent.getBroadcast(context, priority + 6666, postponeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(0, context.getString(R.string.postpone), postpone);

					Intent disableIntent = new Intent(context, AlarmReceiver.class);
					disableIntent.setAction("DRAWER_REM_DISABLE");
					disableIntent.putExtra("REM_ID", reminder.getSortOrder());
					PendingIntent disable = PendingIntent.getBroadcast(context, priority + 7777, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(0, context.getString(R.string.disable), disable);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						// On O and later a positive snooze delay removes the notification after
						// that time.
						long snoozeTime = reminder.getSnoozeDelayMillis(context, false);
						if (snoozeTime > 0) {
							builder.setTimeoutAfter(snoozeTime);
						}
					}
				} else if (intentAction.equals("NOTIF_EVERYN_LOG_SINGLE")) {
					// "Not until" is always added; "not today" only when isLeft. Both use the id
					// as request code, but their different actions keep them separate
					// PendingIntents.
					if (isLeft) {
						Intent defaultIntent = new Intent(context, AlarmReceiver.class);
						defaultIntent.setAction("DRAWER_NOT_TODAY");
						defaultIntent.putExtra("NOTIF_ID", notifId);
						PendingIntent defaultPendingIntent = PendingIntent.getBroadcast(context, notifId, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						builder.addAction(0, context.getString(R.string.not_today), defaultPendingIntent);
					}
					
					Intent untilIntent = new Intent(context, AlarmReceiver.class);
					untilIntent.setAction("DRAWER_NOT_UNTIL");
					untilIntent.putExtra("NOTIF_ID", notifId);
					PendingIntent untilPendingIntent = PendingIntent.getBroadcast(context, notifId, untilIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(0, context.getString(R.string.not_until), untilPendingIntent);
				} else if (intentAction.equals("NOTIF_EVERYN_SINGLE")) {
					if (isLeft) {
						Intent defaultIntent = new Intent(context, AlarmReceiver.class);
						defaultIntent.setAction("DRAWER_NOT_TODAY");
						defaultIntent.putExtra("NOTIF_ID", notifId);
						PendingIntent defaultPendingIntent = PendingIntent.getBroadcast(context, notifId, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						builder.addAction(0, context.getString(R.string.not_today), defaultPendingIntent);
					}
					
					Intent untilIntent = new Intent(context, AlarmReceiver.class);
					untilIntent.setAction("DRAWER_NOT_UNTIL");
					untilIntent.putExtra("NOTIF_ID", notifId);
					PendingIntent untilPendingIntent = PendingIntent.getBroadcast(context, notifId, untilIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(0, context.getString(R.string.not_until), untilPendingIntent);
				} else if (intentAction.equals("NOTIF_GA")) {
					if (isLeft) {
						Intent defaultIntent = new Intent(context, AlarmReceiver.class);
						defaultIntent.setAction("DRAWER_NOT_TODAY");
						defaultIntent.putExtra("NOTIF_ID", notifId);
						PendingIntent defaultPendingIntent = PendingIntent.getBroadcast(context, notifId, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						builder.addAction(0, context.getString(R.string.not_today), defaultPendingIntent);
					}
					
					Intent untilIntent = new Intent(context, AlarmReceiver.class);
					untilIntent.setAction("DRAWER_NOT_UNTIL");
					untilIntent.putExtra("NOTIF_ID", notifId);
					PendingIntent untilPendingIntent = PendingIntent.getBroadcast(context, notifId, untilIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(0, context.getString(R.string.not_until), untilPendingIntent);
				}
				boolean soundHandled = true;
				if (!AppUtils.canPlayNotificationSound(context, reason)) {
					builder.setSound(null);
				} else if (allowSpeech && ttsModule && ttsNameDelimiter
						&& (!AppUtils.isBlank(itemHeading) || !AppUtils.isBlank(speakText))) {
					// Speech says speakText in its locale; without it, the item heading is spoken
					// using the configured word limit and delimiter. If neither exists, the
					// default sound is used.
					boolean speechStarted = false;
					if (!AppUtils.isBlank(speakText)) {
						AppUtils.startBackgroundTask(context, isRem, speakText, 0, 0, 100, 0, speakText2, speakLocale, false);
						speechStarted = true;
					} else if (AppUtils.isBlank(itemHeading)) {
						soundHandled = false;
					} else {
						AppUtils.startBackgroundTask(context, isRem, itemHeading, Conf.getInt(context, PrefKey.TTS_NAMES_MAX_WORDS.name()),
								Conf.getInt(context, PrefKey.TTS_NAMES_DELIMITER.name()), 100, 0, speakText2, null, false);
						speechStarted = true;
					}
					if (speechStarted) {
						// When speech starts, dismissing the notification sends
						// ACTION_DELETE_NOTIF for this id.
						PendingIntent deleteIntent = makeAlarmIntent(context, notifId, "ACTION_DELETE_NOTIF");
						builder.setDeleteIntent(deleteIntent);
					}
				} else if (soundUri == null || AppUtils.isDefaultRingtone(soundUri.toString())) {
					soundHandled = false;
				} else {
					// Below O the sound goes on the builder; from O on, the channel for these
					// files carries no sound, so a MediaPlayer plays the file here.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
						builder.setSound(soundUri);
					} else {
						// channels from O on can't carry a custom file sound, so it is played here
						final MediaPlayer mp = new MediaPlayer();
						try {
							// Playback starts before the notification is posted and the player is
							// released when it completes; a failure is logged, the player is
							// released and the notification still goes out.
							mp.setDataSource(soundUri.getPath());
							mp.prepare();
							mp.start();

							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp2) {
									mp.release();
								}

							});
						} catch (Exception e) {
							AppUtils.log("e", "Error when trying to play sound");
							mp.release();
						}
					}
				}
				if (!soundHandled) {
					//Use default sound instead
					builder.setDefaults(Notification.DEFAULT_ALL);
				}
				
				NotificationManager notificationMgr = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationMgr != null) {
					// Posting with an id that is already shown replaces that notification.
					notificationMgr.notify(notifId, builder.build());
				} else {
					AppUtils.log("e", "NOT THROWING - notifMgr is null?");
				}
				// Recorded even when no manager was found, so the spacing rules still count this
				// attempt.
				lastNotifTime = System.currentTimeMillis();
				lastNotifId = notifId;
			}
		}
	}

	/**
	 * Without allowToFireImmediately it sets an inexact RTC alarm that does not wake the device.
	 * With it, it sets an RTC_WAKEUP alarm, exact and allowed while idle on API 23 and later,
	 * exact on 19 to 22, plain before that. The PendingIntent comes from makeAlarmIntent, so
	 * scheduling the same name and id again replaces the earlier alarm.
	 */
	@SuppressLint("NewApi")
	public static void setAlarm(Context context, String intent, int notifId, long when, boolean allowToFireImmediately) {
		if (!allowToFireImmediately) {
			getAlarmManager(context).set(AlarmManager.RTC, when, NotificationHelper.makeAlarmIntent(context, notifId, intent));
		} else {
			if (Build.VERSION.SDK_INT >= 23) {
				getAlarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, NotificationHelper.makeAlarmIntent(context, notifId, intent));
			} else if (Build.VERSION.SDK_INT >= 19) {
				getAlarmManager(context).setExact(AlarmManager.RTC_WAKEUP, when, NotificationHelper.makeAlarmIntent(context, notifId, intent));
			} else {
				getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, when, NotificationHelper.makeAlarmIntent(context, notifId, intent));
			}
		}

		// Only exact alarms record their time in the Ops notify list.
		if (allowToFireImmediately) {
			Ops.manageNotifyTimes(10, notifId, when, true);
		}
	}

	/**
	 * Must be given the same id and name used when scheduling, because the alarm is found by its
	 * PendingIntent.
	 */
	public static void cancelAlarm(Context context, int notifId, String intent) {
		getAlarmManager(context).cancel(makeAlarmIntent(context, notifId, intent));
	}

	/**
	 * Clears the Ops bookkeeping before removing the posted notification; any exception is
	 * swallowed, so the call never throws.
	 */
	public static void cancelNotif(Context context, int notifId) {
		try {
			Ops.manageNotifyTimes(20, notifId, -1L, true);
			Ops.manageTimedAction(context, 20, notifId, -1L, true);
			Ops.removePlanNotif(notifId);

			NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationMgr == null) {
				return;
			}
			notificationMgr.cancel(notifId);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the plan-until time to now, then works on a new thread. Due reminders outside their
	 * alert day or hour are skipped; the others are shown with their schedule string as sound and
	 * then passed to processReminder with false. Reminders are rescheduled at the end.
	 */
	public static void fireDueReminders(final Context context) {
		if (!notificationsEnabled(context)) {
			return;
		}
		Ops.setPlanUntil(System.currentTimeMillis());
		new Thread(new Runnable() {
			@Override
			public void run() {
				GoalistDatabase db = GoalistDatabase.getInstance(context);
				List<ReminderSettings> reminders = db.getDueReminders();
				if (reminders != null && reminders.size() != 0) {
					for (ReminderSettings rem : reminders) {
						int curDayOfWeek = DateTimeUtils.getCurrentDayOfWeek();
						int curHour = DateTimeUtils.getCurrentHour();
						if (!rem.isAlertDay(context, curDayOfWeek) || !rem.isAlertHour(context, curHour)) {
							continue;
						}
						Uri sound = !AppUtils.isBlank(rem.getSchedule(context, false, false)) ? Uri.parse(rem.getSchedule(context, false, false)) : null;
						NotificationHelper.showNotif(context, "NOTIF_REM", null, rem.getSortOrder(),
								Ops.planNotifId(rem.getSortOrder()), sound, null,
								null, null, "rem", null);
						Reminders.processReminder(context, rem, false);
					}
				}

				rescheduleRemindersIfEnabled(context);
			}
		}).start();
	}

	/**
	 * On a new thread. An empty list goes to the planning reminder, or the next day start when
	 * none is scheduled. With a list, a time past the window end schedules the next window start
	 * and returns early.
	 */
	public static void refreshNotifications(final Context context, final String type) {
		if (!notificationsEnabled(context)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				boolean nagger = AppUtils.isNaggerEnabled(context);
				long naggerInterval = AppUtils.getNaggerIntervalMillis(context);
				ArrayList<ChecklistTask> list = Ops.getDayList(context);
				int listId = Ops.getTodayId(context);
				int count = list != null ? list.size() : 0;
				if (count == 0) {
					boolean reminderScheduled = schedulePlanningReminder(context, now, nagger, naggerInterval, list, listId);
					if (!reminderScheduled) {
						scheduleNextTaskStart(context);
					}
				} else {
					long endOfList = getNotifsWindowEnd(context);
					if (now > endOfList) {
						long todayStart = getNextWindowStart(context);
						scheduleNotif(context, 0, todayStart, "NOTIF_START_NEXT_TASK", true);
						return;
					}
					
					long listStart = Ops.getDayStart(context);
					// The first task is shown right away only when nothing is scheduled after the
					// list start, the list started within 80% of the minimum task duration in
					// seconds, and the first item is enabled. Example: a 300 s minimum allows up
					// to 240,000 ms after the start.
					if (!Ops.hasNotifyAfter(listStart) && (now - listStart) <= AppUtils.getTaskMinDuration(context) * 1000L * 0.8 && list.get(0).isEnabled()) {
						ChecklistTask firstTask = list.get(0);
						NotificationHelper.showNotif(context, "NOTIF_START_NEXT_TASK", firstTask, firstTask.getPriority(), Ops.getTaskId(firstTask), null, null, null, null, "plan", null);
					}
					
					// With no task found, the code takes the past-end-of-list path.
					ChecklistTask futureTask = GoalistDatabase.findTaskAt(2, true, list);
					if (futureTask != null) {
						scheduleTaskNotif(context, list, listId, listStart, futureTask, now, nagger, naggerInterval);
					} else { //past end of list
						boolean reminderScheduled = schedulePlanningReminder(context, now, nagger, naggerInterval, list, listId);
						if (!reminderScheduled) {
							scheduleNextTaskStart(context);
						}
					}
				}
				// Reached on every path except the early return after the window end.
				Ops.setSuppressUntil(now);
			}
		}).start();
	}
	
	/**
	 * Schedules or shows the start notification for relevantItem. A null item falls back to the
	 * planning reminder path.
	 */
	private static void scheduleTaskNotif(Context context, List<ChecklistTask> list, int listId, long listStart,
			ChecklistTask relevantItem, long now, boolean nagger, long naggerInterval) {
		if (relevantItem == null) {
			boolean reminderScheduled = schedulePlanningReminder(context, now, nagger, naggerInterval, list, listId);
			if (!reminderScheduled) {
				scheduleNextTaskStart(context);
			}
			return;
		}
		// start time of the item is computed from the durations of the items before it
		long startTime = Main.addDurationsUntil(relevantItem.getListPosition(), list, listStart);
		boolean allowToFireImmediately = true;
		// The computed start is written back so getLateTaskText can measure lateness from it.
		relevantItem.setStartTime(startTime);
		
		if (startTime < now) { //item start time in past
			long lastTaskNotif = Ops.getTaskNotifTime(relevantItem);
			if (lastTaskNotif >= startTime) { //item start time in past but already notified
				if (nagger) {
					// Nagging with 5 s of slack: with a 600,000 ms interval, a last notification
					// at 10:00:00 and now 10:09:56, the 596,000 ms gap reaches 595,000, so it is
					// shown again.
					if (now - lastTaskNotif >= naggerInterval - 5000) {
						NotificationHelper.showNotif(context, "NOTIF_START_NEXT_TASK", relevantItem, relevantItem.getPriority(), Ops.getTaskId(relevantItem), null, null, null, null, "plan", NotificationHelper.getLateTaskText(context, relevantItem));

						// Each nagger time is capped at day end and set as an inexact alarm.
						startTime = now + naggerInterval; //schedule notif again on now+naggerInterval
						if (startTime > Ops.getDayEndMillis(context)) {
							startTime = Ops.getDayEndMillis(context);
						}
					} else {
						startTime = lastTaskNotif + naggerInterval; //schedule notif again on last+naggerInterval
						if (startTime > Ops.getDayEndMillis(context)) {
							startTime = Ops.getDayEndMillis(context);
						}
					}
					scheduleNotif(context, Ops.getTaskId(relevantItem), startTime, "NOTIF_START_NEXT_TASK", false);
					return;
				} else {
					boolean reminderScheduled = schedulePlanningReminder(context, now, nagger, naggerInterval, list, listId);
					if (!reminderScheduled) {
						scheduleNextTaskStart(context);
					}
					return;
				}
			} else {
				// A start in the past that was never notified is shown now. With nagging, a repeat
				// follows one interval later as an inexact alarm; without it, the planning path
				// runs.
				NotificationHelper.showNotif(context, "NOTIF_START_NEXT_TASK", relevantItem, relevantItem.getPriority(), Ops.getTaskId(relevantItem), null, null, null, null, "plan", null);
				if (nagger) {
					startTime = now + naggerInterval; //schedule notif again on now+naggerInterval
					if (startTime > Ops.getDayEndMillis(context)) {
						startTime = Ops.getDayEndMillis(context);
					}
				} else {
					boolean reminderScheduled = schedulePlanningReminder(context, now, nagger, naggerInterval, list, listId);
					if (!reminderScheduled) {
						scheduleNextTaskStart(context);
					}
					return;
				}
				allowToFireImmediately = false;
			}
		}
		
		// A future start gets an exact alarm at the start itself.
		scheduleNotif(context, Ops.getTaskId(relevantItem), startTime, "NOTIF_START_NEXT_TASK", allowToFireImmediately);
	}

	/**
	 * Does nothing below O. A null sound makes a silent channel; otherwise the sound is set with
	 * sonification and notification attributes. Lights are turned off, and a non-blank soundF is
	 * set as the group after the channel is created.
	 */
	public static void createChannel(Context context, String channelId, String channelName, String channelDescription, int importance, String soundF, Uri soundUri) {
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
		channel.setDescription(channelDescription);
		channel.enableLights(false);
		if (soundUri == null) {
			channel.setSound(null, null);
		} else {
			channel.setSound(soundUri, new AudioAttributes.Builder()
	                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	                .build());
		}
		
		notificationManager.createNotificationChannel(channel);
		if (!AppUtils.isBlank(soundF)) {
			channel.setGroup(soundF);
		}
	}
	
	public static String shortenTitle(String title) {
		return shortenTitleWith(title, true);
	}
	public static String shortenTitleWith(String title, boolean newLines) {
		// Passes only the first line, with a limit of 44, to formatTextOptions.
		return AppUtils.formatTextOptions(AppUtils.firstLine(title), 44, true, newLines);
	}

	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * For id 0 or above, the action is the name plus the id, the id goes in as an extra and
	 * becomes the request code. Example: ("ACTION_PLAN_NOTIF", 0) gives "ACTION_PLAN_NOTIF0". A
	 * negative id gives the bare name, request code 0 and no extra.
	 */
	public static PendingIntent makeAlarmIntent(Context context, int notifId, String intentName) {
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setAction(notifId > -1 ? (intentName + notifId) : intentName);
		if (notifId > -1) {
			alarmIntent.putExtra("notifId", notifId);
		}
		return PendingIntent.getBroadcast(context, notifId > -1 ? notifId : 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static int getAudioMode(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.getMode();
	}

	/**
	 * Returns null when sound is not allowed for this reason or the preference is blank. The
	 * marker value and own files that are missing from external storage map to the system default
	 * URI; any other stored URI is returned parsed.
	 */
	public static Uri getNotifSoundUri(Context context, String reason) {
		if (AppUtils.canPlayNotificationSound(context, reason)) {
			Conf.setDefaultString("notifSound", "DEFAULT_NOTIFICATION_URI");
			String uriStr = AppUtils.getStringPref(context, "notifSound");
			if (!AppUtils.isBlank(uriStr)) {
				if (!uriStr.equals("DEFAULT_NOTIFICATION_URI")) {
					Uri soundUri = Uri.parse(uriStr);
					// an own sound file that no longer exists falls back to the system default
					if (soundUri == null || !soundUri.toString().startsWith(AppUtils.externalStoragePath) || FileUtils.isLocalFileUri(soundUri)) {
						return soundUri;
					}
				}
				return Settings.System.DEFAULT_NOTIFICATION_URI;
			}
		}
		return null;
	}
	
	/**
	 * Content for the ongoing service notification. With a next task it shows the title, notes,
	 * early or late subtext, progress and optionally a mark-done action. Without one, it says all
	 * tasks are done when the durations add up to 1440 and shows the list-end message otherwise.
	 * With neither a task nor any duration, it shows the no-plan text.
	 */
	public static Notification buildServiceNotification(Context context) {
		int progress = 0; // percentage
		Bitmap largeIconBm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		
		String title = null;
		String line1 = null;
		String line2 = "";
		String subText = "";
		
		boolean minTask = false, maxTask = false;
		boolean allowMarkDone = false;
		GoalistDatabase db = GoalistDatabase.getInstance(context);
		ChecklistTask nextTask = db.getNthTask(Ops.getTodayId(context), 1, false, null);
		ArrayList<ChecklistTask> itemList = Ops.getDayList(context);
		int allTaskDuration = Main.sumTaskDurations(itemList);
		boolean persistent = Modules.isModuleAvailable(context, R.integer.mod_persistent_id, 300);
		if (nextTask != null || allTaskDuration != 0) {
			if (nextTask != null) {
				title = nextTask.getTitle();
				
				List<ViewSettings> notes = db.findNotesForDay(Ops.getTodayKey(context), null, 30, 40);
				line2 = NoteMgr.buildNotesText(context, nextTask, Ops.getTodayKey(context), notes);
				Calendar baseCal = Main.selectedDate != null ? (Calendar) Main.selectedDate.clone() : AppUtils.getBaseCalendar();
				// An end time below 1,000,000 is treated as unset, and start and end are computed
				// from day start plus the minutes counted before the task.
				if (nextTask.getEndTime() < 1000000L) {
					Main.sumTaskDurations(itemList);
					List<ChecklistTask> tasksBefore = new ArrayList<ChecklistTask>();
					int minutesBefore = 0;
					for (ChecklistTask item : itemList) {
						if (item.isFinished()) {
							minutesBefore += item.getDuration();
						} else {
							tasksBefore.add(nextTask);
							if (nextTask.getListPosition() == nextTask.getListPosition()) {
								break;
							}
							minutesBefore += nextTask.getDuration();
						}
					}
					long firstItemStartTime = Ops.getDayStart(context) + (minutesBefore) * 60000L;
					nextTask.setStartTime(firstItemStartTime);
					nextTask.setEndTime(firstItemStartTime + nextTask.getDuration() * 60000);
				}
				
				long now = System.currentTimeMillis();
				long remainingMs = nextTask.getEndTime() - now;
				String remainingTimeText = null;
				// At least one minute remaining gives the early text and at least one minute over
				// gives the late text; anything in between reads as ending now. Example: five
				// minutes left gives the early text with that duration.
				if (remainingMs >= 60000L) {
					minTask = true;
				} else if (remainingMs <= -60000L) {
					maxTask = true;
				}
				remainingTimeText = DateTimeUtils.formatAbsDuration(context, baseCal, remainingMs, true, false, true, null);
				if (!AppUtils.isBlank(remainingTimeText) && (minTask || maxTask)) {
					if (minTask) {
						subText = context.getString(R.string.current_task_early, remainingTimeText);
					} else if (maxTask) {
						subText = context.getString(R.string.current_task_late, remainingTimeText);
					} else {
						subText = null;
					}
				} else {
					subText = context.getString(R.string.current_task_ends_now);
				}
				
				// Progress is elapsed minutes as a percentage of the duration, capped at 100; 15
				// of 60 minutes gives 25.
				progress = (int) (now - nextTask.getStartTime()) / 60000;
				progress = AppUtils.percentInt(progress, nextTask.getDuration());
				if (progress > 100) {
					progress = 100;
				}
				line1 = "";
				allowMarkDone = persistent;
			} else {
				if (allTaskDuration == 1440) {
					title = context.getString(R.string.all_tasks_done);
					String[] texts = AppUtils.pickRandomSplitOption(context, R.array.general_praises);
					line1 = texts != null && texts.length > 0 ? texts[0] : "";
				} else {
					title = context.getString(R.string.day_list_end_reminder_title);
					line1 = context.getString(R.string.day_list_end_reminder_message);
				}
			}
		} else { //Today list exists and has 0 tasks
			title = context.getString(R.string.no_plan);
			line1 = context.getString(R.string.day_list_start_subhead_text);
		}

		Intent notificationIntent = new Intent(context, Main.class);
		notificationIntent.putExtra("destination", (byte) 100);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stack = TaskStackBuilder.create(context);
		stack.addNextIntent(notificationIntent);
		PendingIntent pendingIntent = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		String channelName = context.getString(R.string.notif_channel_PER);
		String notificationChannelId = channelName;
		createChannel(context, notificationChannelId, channelName, context.getString(R.string.notif_channel_desc), NotificationManager.IMPORTANCE_HIGH, null, null);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
		builder.setOngoing(true)
				.setPriority(5)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setLargeIcon(largeIconBm)
				.setSmallIcon(R.drawable.ic_persistent)
				.setTicker(context.getString(R.string.foreground_service_starting))
				.setContentIntent(pendingIntent)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setUsesChronometer(false);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			builder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary));
		}
		// The first build after process start shows no title or detail text.
		if (persistentShown) {
			builder.setContentTitle(title);
		}
		builder.setSound(null);
		if (persistentShown && !AppUtils.isBlank(line2)) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(line2);
			builder.setStyle(bigTextStyle);
			builder.setContentText(line2);
			if (!AppUtils.isBlank(subText)) {
				builder.setSubText(subText);
			}
		} else if (persistentShown && !AppUtils.isBlank(subText)) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
				builder.setContentText(subText);
			} else {
				builder.setSubText(subText);
			}
		}
		// A non-blank line1 replaces any content text set above.
		if (!AppUtils.isBlank(line1)) {
			builder.setContentText(line1);
		}
		builder.setProgress(100, progress, false);
		if (persistent && allowMarkDone && nextTask != null) {
			// Fixed notification id 1, so the request code is 2223.
			PendingIntent markDone = makeMarkDoneIntent(context, 1, nextTask.getId(), nextTask.getPriority());
			builder.addAction(0, context.getString(R.string.mark_done), markDone);
		}
		persistentShown = true;
		return builder.build();
	}
	
	/**
	 * Extras are added only for positive values; the request code is notifId plus 2222.
	 */
	private static PendingIntent makeMarkDoneIntent(final Context context, int notifId, int priority2, int unfinishedItemAtStart) {
		Intent markDone = new Intent(context, AlarmReceiver.class);
		if (priority2 > 0) {
			markDone.putExtra(ActionType.ID.name(), priority2);
		}
		if (unfinishedItemAtStart > 0) {
			markDone.putExtra("LIST_ID", unfinishedItemAtStart);
		}
		markDone.setAction("DRAWER_MARK_DONE");
		markDone.putExtra("NOTIF_ID", notifId);
		return PendingIntent.getBroadcast(context, notifId + 2222, markDone, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	
	public static String getLateTrackerMessage(Context context, long deltaMs, TaskObject details) {
		// The locale comes from the details' script string.
		String localeStr = AppUtils.getLocaleFromParts(context, details.getScript(context, false, false));
		return getLateSuffix(context, deltaMs, localeStr);
	}

	public static String getLateSuffix(Context context, long deltaMs, String localeStr) {
		if (!Conf.isVerboseEnabled(context)) {
			return "";
		}
		// Empty unless verbose mode is on, the delay is at least 20 whole minutes either way and
		// the cooldown has passed. Example: -1,500,000 ms is -25 minutes, which qualifies.
		if (Math.abs((int) (deltaMs / 60000L)) < 20) {
			return "";
		}
		if (isLateMessageCoolingDown(context)) {
			return "";
		}
		String[] messages = null;
		if (!AppUtils.isBlank(localeStr) && Main.debugDump) {
			if (AppUtils.isEmptyArray(messages)) {
				messages = AppUtils.getLocalizedResources(context, localeStr).getStringArray(R.array.late_prds_task);
			}
		}
		if (AppUtils.isEmptyArray(messages)) {
			messages = context.getResources().getStringArray(R.array.late_prds_task);
		}
		// One random entry from the late periodic-task messages.
		int MSG_IDX = new Random().nextInt(messages.length);
		return messages[MSG_IDX];
	}
	
	public static String getLateTaskSuffix(Context context, long deltaMs, ChecklistTask item) {
		// The locale comes from the task's sound string.
		String localeStr = AppUtils.getLocaleFromParts(context, item.getSoundUri(false));
		return getLateSuffix(context, deltaMs, localeStr);
	}

	
	public static String getYouAreLateText(Context context, long notifTime, String localeStr) {
		if (context == null) {
			AppUtils.log("e", "ctx is null");
			return "";
		}
		if (!Conf.isSlightlyVerboseEnabled(context)) {
			return "";
		}
		if (!AppUtils.isTimestampSane(notifTime)) {
			return "";
		}
		// Empty under 20 minutes (1,200,000 ms) either way; otherwise the late sentence with the
		// absolute duration, then a delimiter, then a late message.
		long deltaMs = notifTime - System.currentTimeMillis();
		if (Math.abs(deltaMs) < 1200000L) {
			return "";
		}
		String task = getLateMessageText(context, deltaMs, localeStr);
		String msg = null;
		// When the message has no "((name))" token and a random draw is above 77, the delimiter
		// adds that token before ". ".
		String nameDelim = !task.contains("((name))") && AppUtils.randomNotInList(100, null) > 77 ? "((name))" + ". " : ". ";
		if (Main.debugDump && !AppUtils.isBlank(localeStr)) {
			String s = AppUtils.getLocalizedResources(context, localeStr).getString(R.string.notif_you_are_late);
			msg = String.format(s, DateTimeUtils.formatAbsDuration(context, null, deltaMs, false, true, false, localeStr)) + nameDelim + task;
		}
		if (AppUtils.isBlank(msg)) {
			String s = context.getString(R.string.notif_you_are_late);
			msg = String.format(s, DateTimeUtils.formatAbsDuration(context, null, deltaMs, false, true, false, null)) + nameDelim + task;
		}
		return msg;
	}
	
	public static String getLateTaskText(Context context, ChecklistTask item) {
		// A missing context or item, or a start time of 0 or less, gives "".
		if (context == null || item == null || item.getStartTime() <= 0) {
			return "";
		}
		String localeStr = AppUtils.getLocaleFromParts(context, item.getSoundUri(false));
		return getYouAreLateText(context, item.getStartTime(), localeStr);
	}
	
	public static String getLateMessageText(Context context, long deltaMs, String localeStr) {
		if (!Conf.isVerboseEnabled(context)) {
			return "";
		}
		int lateMinutes = (int) (deltaMs / 60000L);
		if (Math.abs(lateMinutes) < 20) {
			return "";
		}
		if (isLateMessageCoolingDown(context)) {
			return "";
		}
		int resId = 0;
		// 20 to 34 minutes choose the "some" array, and 35 or more the "much" array.
		if (Math.abs(lateMinutes) >= 20 && Math.abs(lateMinutes) < 35) {
			resId = R.array.late_messages_some;
		} else if (Math.abs(lateMinutes) >= 35) {
			resId = R.array.late_messages_much;
		}
		if (resId <= 0) {
			return "";
		}
		int randNum = AppUtils.randomNotInList(100, null);
		// Random draws below 50 return "", so the message is skipped part of the time.
		if (randNum < 50) {
			return "";
		}
		String[] messages = null;
		if (Main.debugDump && !AppUtils.isBlank(localeStr)) {
			messages = AppUtils.getLocalizedResources(context, localeStr).getStringArray(resId);
		}
		if (AppUtils.isEmptyArray(messages)) {
			messages = context.getResources().getStringArray(resId);
		}
		// alternates between telling the current time and a random late message
		if (!itsAlreadySaid) {
			itsAlreadySaid = true;
			String msg;
			if (Main.debugDump && !AppUtils.isBlank(localeStr)) {
				String s = AppUtils.getLocalizedResources(context, localeStr).getString(R.string.its_already);
				msg = s + " " + DateTimeUtils.formatTimeOnly(context, System.currentTimeMillis());
			} else {
				String s = context.getString(R.string.its_already);
				msg = s + " " + DateTimeUtils.formatTimeOnly(context, System.currentTimeMillis());
			}
			return msg;
		} else if (!AppUtils.isEmptyArray(messages)) {
			int MSG_IDX = new Random().nextInt(messages.length);
			itsAlreadySaid = false;
			return messages[MSG_IDX];
		}
		return "";
	}
	
	public static boolean isMusicPlaying(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am.isMusicActive();
	}
	
	private static boolean isLateMessageCoolingDown(Context context) {
		long nowMs = System.currentTimeMillis();
		long lastUsed = AppUtils.getLongPref2(context, "lastLateSuffixMsgUsed");
		// The cooldown is twice the nagger interval, at least 10 minutes; a 3 minute interval
		// gives 6, raised to 10.
		long minimumTime = AppUtils.getNaggerIntervalMillis(context) * 2L;
		if (minimumTime < 600000L) {
			minimumTime = 600000L;
		}
		if (nowMs - lastUsed < minimumTime) {
			return true;
		}
		// A false result also stores now as the last use, so each check that passes starts a new
		// cooldown, even when the caller then returns an empty message.
		AppUtils.saveRelativeTime(context, "lastLateSuffixMsgUsed", nowMs);
		return false;
	}
}
