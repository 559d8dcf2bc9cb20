/*
 * Collects per-name totals of duration and occurrence count over a range of days, and derives
 * percentages, averages and sort orders from them. getStats is the entry point. It sums each day's
 * remaining minutes into the collector's total. Then, depending on queryType, it walks day lists,
 * tags, values, goals, projects or categories in the database and feeds each result through add or
 * addEntry, which merge values that share a display name into one StatEntry. Callers then read
 * totals, per-entry shares and percentages, and can reorder the entries with sortEntries. Progress
 * goes to an optional loading dialog on the UI thread, and in the by-task query a dialog closed by
 * its button makes getStats return null.
 */
package com.valtalio.goalist.auxiliary;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.GoalistDatabase;
import com.valtalio.goalist.Main;
import com.valtalio.goalist.Ops;
import com.valtalio.goalist.R;
import com.valtalio.goalist.ThemeHelper;
import com.valtalio.goalist.checklist.ChecklistEntry;
import com.valtalio.goalist.checklist.ChecklistTask;
import com.valtalio.goalist.checklist.ElementStyle;
import com.valtalio.goalist.checklist.GoalProgress;
import com.valtalio.goalist.checklist.ListOption;
import com.valtalio.goalist.checklist.ReminderItem;
import com.valtalio.goalist.checklist.TaskSchedule;
import com.valtalio.goalist.checklist.TaskSnapshot;
import com.valtalio.goalist.dialogs.DialogFactory;
import com.valtalio.goalist.dialogs.FlexibleDialog;
import com.valtalio.goalist.graphs.GraphData;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Accumulates durations and occurrences per named entry over a range of days
public class StatsCollector {
	/**
	 * Display names are appended together with each new entry; addEntry finds an existing entry by
	 * looking the name up here and using the same index in entries.
	 */
	private List<String> names = new ArrayList<String>();
	private List<StatEntry> entries = new ArrayList<StatEntry>();

	/**
	 * Set once in the constructor; getStats passes the summed remaining minutes of every day in
	 * the range. It is the fallback base for percentages and the base of getRemainingDuration.
	 */
	private int total = 0;
    private int dayCount = 0;
    /**
     * When true getTotal returns total, otherwise the sum of entry durations; getStats sets it
     * from actual_elapses.
     */
    public boolean fixedTotal = true;
    
    /**
     * Reset to 0 by every addEntry; getTotalDuration returns it instead of summing only while it
     * is positive.
     */
    private int cachedSum = 0;

	public StatsCollector(int total) {
		this.total = total;
	}

	/**
	 * Inner (non-static) class, so its shares and percentages read the enclosing collector's
	 * dayCount and total.
	 */
	public class StatEntry {
		private String name;
		private int duration = 0;
		private int occurrences = 0;

		public StatEntry(String name, int duration, int occurrences, int kind) {
			this.name = name;
			this.duration = duration;

            setKind(kind);

			// An occurrence count of 1 or less, including the -1 passed by add, is recorded as a
			// single occurrence.
			if (occurrences > 1) {
				this.occurrences = occurrences;
			} else {
				this.occurrences = 1;
			}
		}

        public void setKind(int kind) {

        }

		/**
		 * As in the constructor, a count of 1 or less adds exactly one occurrence. Example:
		 * accumulate(30, -1) on an entry with 2 occurrences gives 3, while accumulate(30, 4) gives
		 * 6.
		 */
		public void accumulate(int millis, int occurrences) {
			this.duration += millis;
			if (occurrences > 1) {
				this.occurrences += occurrences;
			} else {
				this.occurrences++;
			}
		}

        /**
         * Duration times 60 spread over the collector's day count, with integer division; 0 when
         * no day count is set. Example: duration 90 over 3 days gives 90*60/3 = 1800.
         */
        public int getDurationShare() {
            if (getDayCount()==0) {
                return 0;
            } else {
                return getDuration()*60 / getDayCount();
            }
        }

        /**
         * Duration times 60 divided by occurrences, with integer division. Example: duration 100
         * over 3 occurrences gives 6000/3 = 2000.
         */
        public int getAverageDuration() {
            if (getOccurrences()==0) {
                return 0;
            } else {
                return getDuration()*60 / getOccurrences();
            }
        }

		public int getDuration() {
			return duration;
		}

		public String getName() {
			return name;
		}

		public int getOccurrences() {
			return occurrences;
		}

		/**
		 * Falls back to the collector's total when n is 0, and returns 0 when both are 0. The
		 * quotient is computed in float and rounded half-down, so duration 45 of n 120 gives 37.5,
		 * which rounds to 37.
		 */
		public int getPercentOf(int n) {
			if (n == 0) {
				n = total;
			}
			if (n == 0) {
				return 0;
			}
			BigDecimal numerator = new BigDecimal(Float.valueOf(getDuration()
					* 100.0F) / Float.valueOf(n));
			int answer = numerator
					.setScale(0, BigDecimal.ROUND_HALF_DOWN).intValue();

			return answer;

		}

		/**
		 * Unlike getPercentOf, an n of 0 gives 0 rather than falling back to total.
		 */
		public float getFraction(int n) {
			if (n == 0) {
				return 0;
			}
			float answer = Float.valueOf(getDuration()) / Float.valueOf(n);

			return answer;
		}
	}

    /**
     * Returns the theme's deselected category background for the first category whose getWidth
     * equals category_id and that has a color name; with no match, the fixed dark-blue resource is
     * returned.
     */
    public static int getCategoryColor(List<ElementStyle> categories, int category_id, ThemeHelper themes) {
        for (ElementStyle category: categories) {
            if (category.getWidth()==category_id && category.getColor()!=null) {
                return themes.getColorMap(category.getColor()).get("deselected").get("category_bg");
            }
        }
        return R.color.darkblue_dark;
    }

    // queryType: 0 by task, 1 by tag, 2 by value, 3 by goal, 4 by project, 5 by category
    public static StatsCollector getStats(Context context, GoalistDatabase mGoalistDatabase,final String list_name, String startDay, String endDay, int queryType, boolean actual_elapses, boolean include_unfinished, final FlexibleDialog dialog,final int dialog_id) {
        ThemeHelper themes = ThemeHelper.getInstance(context, AppUtils.getThemeId(context));
        int total = 0;
        final StatsCollector stats;
        // Inclusive day count: the same start and end day gives 1. A reversed range is only logged
        // and is still processed.
        int count_days = DateTimeUtils.daysBetween(startDay, endDay) + 1;
        if (count_days < 1) AppUtils.logWithTag("e", "Days in range < 1");
        String tempDay = startDay;
        final Context final_context = context;
        // The do-while adds at least the start day's remaining minutes, even for a reversed range,
        // then steps day by day until tempDay passes endDay.
        do {
            Calendar cal = DateTimeUtils.parseDate(tempDay);
            total+= Main.getRemainingMinutes(context, cal);
            tempDay = DateTimeUtils.nextDayString(cal);
        } while (DateTimeUtils.daysBetween(tempDay, endDay) >=0);

        // The collector starts with the range total, the day count for per-day averages, and
        // actual_elapses choosing whether getTotal reports that fixed total.
        stats = new StatsCollector(total);
        stats.setDayCount(count_days);
        stats.setFixedTotal(actual_elapses);

        int list_id;
        int i, j, count;


        if (queryType == 0) {
            // [by task]
            AppUtils.logWithTag("i","getStats: Getting data by task");
            for (i = 0; i < count_days; i++) {
                // Checked once per day, before the day is read; a dialog closed by its button
                // abandons the whole query and returns null instead of partial stats.
                if (dialog!=null && dialog.isClosedByButton()){
                    AppUtils.logWithTag("e", "getStats: loading dialog cancelled, interrupting");
                    return null;
                }
                // Progress reaches 100 only after the loop; with 4 days the updates are 0, 25, 50
                // and 75.
                final int percent = i*100/count_days;
                tempDay = DateTimeUtils.formatDateOffset(context, startDay, i);
                // Dialog updates are posted to the UI thread through a cast, so context must be an
                // Activity whenever a dialog is passed.
                if (dialog!=null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            DialogFactory.setLoadingProgress(final_context, dialog, dialog_id, percent);
                        }
                    });
                }
                AppUtils.logError("getStats processing day " + tempDay+" count so far="+stats.getEntryCount());
                List<ChecklistTask> tasks;
                // Today's tasks come from Ops rather than the database; other days use their
                // stored day list, and a day without one is skipped.
                if (tempDay.equals(Ops.getTodayKey(context))) {
                    list_id = Ops.getTodayId(context);
                    tasks = Ops.getDayList(context);
                } else {
                    ListOption today = mGoalistDatabase.getOrAddDayList(tempDay, list_name, false);
                    if (today==null) continue;
                    list_id = today.getSortNumber();
                    tasks = mGoalistDatabase.getDayTasksForList(list_id,"getStats");
                }

                for (ChecklistTask task : tasks) {
                    // Unfinished tasks count only when include_unfinished is set; each task adds
                    // one occurrence under its title.
                    if (include_unfinished || task.isFinished()){
                        stats.add(getCategoryBg(themes, task.getColorName()), task.getTitle(), task.getDuration());
                    }
                }
                // When actual elapsed time is not requested, the day's parallel schedule items are
                // also added, with the unfinished filter passed through to the query.
                if (!actual_elapses){
                    for (TaskSchedule task : mGoalistDatabase.getParallelsForDayList(list_id, include_unfinished,null,null,null) ) {
                        stats.add(getCategoryBg(themes, task.getColorName()), task.getTitle(), task.getDuration());
                    }
                }
                }

        } else if (queryType == 1) {
            // [by tag]
            AppUtils.logWithTag("i","getStats: Getting data by tag");
            List<ReminderItem> tags = mGoalistDatabase.getAllTagsSorted();
            count = tags.size();
            ReminderItem tag;
            for (i = 0; i < count; i++) {
                tag = tags.get(i);
                final int percent = i*100/count;
                if (dialog!=null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            DialogFactory.setLoadingProgress(final_context, dialog, dialog_id, percent);
                        }
                    });
                }
                // In these points X is read as a duration sum and Y as an occurrence count for the
                // tag over the whole range.
                GraphData rawDataPoints = mGoalistDatabase.getTagDurations(tag.getItemId(), startDay, endDay,true, actual_elapses, include_unfinished);

                int durationSum;
                int occurrences;

                for (j = 0; j < rawDataPoints.count(); j++) {
                    durationSum = Integer.valueOf(rawDataPoints.getX(j));
                    occurrences = rawDataPoints.getY(j);
                    // Points with a duration sum or count of zero or less are dropped.
                    if (durationSum > 0 && occurrences > 0) {
                        // Tag entries get color 0 and keep the point's own occurrence count rather
                        // than one occurrence per point.
                        stats.addEntry(0,tag.getItemName(),durationSum,occurrences);
                    }

                }
            }
        }else if (queryType == 2) {
            AppUtils.logWithTag("i","getStats: Getting data by value");
            final List<GoalProgress> values = mGoalistDatabase.listNamedItems();
            count = values.size();
            GoalProgress gvalue;
            for  (i = 0; i < count; i++) {
                gvalue = values.get(i);
                // Values, goals and projects share addDataPoints, each passing its own type code
                // and element id to buildGraphData.
                addDataPoints(context, mGoalistDatabase, stats,100,gvalue.getGoalId(),gvalue.getLabel(),i,count,startDay,endDay,dialog,dialog_id,!actual_elapses,include_unfinished);
            }
        }else if (queryType==3) {
            AppUtils.logWithTag("i","getStats: Getting data by goal");
            List<ChecklistEntry> subdays = mGoalistDatabase.getGoalsBetweenDays(startDay, endDay);
            // No goals in the range returns the collector with its total and day count but no
            // entries.
            if (subdays == null || subdays.size() == 0) return stats;
            count = subdays.size();
            ChecklistEntry goal;
            for (i=0; i<count; i++) {
                goal = subdays.get(i);
                addDataPoints(context, mGoalistDatabase, stats,101, goal.getSequence(), goal.getTitle(),i,count,startDay,endDay, dialog, dialog_id,!actual_elapses, include_unfinished);
            }

        }else if (queryType==4) {
            AppUtils.logWithTag("i","getStats: Getting data by project");
            // Projects are read in localized name order, excluding the one whose name equals the
            // filter argument.
            List<TaskSnapshot> projects = mGoalistDatabase.getProjects("name != ? ", new String[]{"-_"}, "name COLLATE LOCALIZED ");
            count = projects.size();
            TaskSnapshot project;
            for (i=0; i<count; i++) {
                project = projects.get(i);
                addDataPoints(context, mGoalistDatabase, stats,102, project.getRevision(), project.getLabel(),i,count,startDay,endDay,dialog,dialog_id,!actual_elapses,include_unfinished);
            }
        }else if (queryType==5) {
            AppUtils.logWithTag("i","getStats: Getting data by category");
            List<ElementStyle> categories = mGoalistDatabase.getCategories(1, true);

            // categoryNames is keyed by category id; its keys drive both the per-category query
            // and the color lookup.
            SparseArray<String> categoryNames = AppUtils.buildCategoryNames(context, categories, true,false);
            count = categoryNames.size();
            for (i=0; i<count; i++) {
                AppUtils.logWithTag("i", "getStats: Getting data by category " + categoryNames.valueAt(i));
                final int percent = i*100/count;
                if (dialog!=null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            DialogFactory.setLoadingProgress(final_context, dialog, dialog_id, percent);
                        }
                    });
                }
                GraphData rawDataPoints = mGoalistDatabase.getSummaryDataPointByCategory(categoryNames.keyAt(i), startDay, endDay,!actual_elapses, include_unfinished);
                int durationSum;
                int occurrences;
                AppUtils.logError("getStats rawDataPoints dump: "+rawDataPoints.toText());
                for (j = 0; j < rawDataPoints.count(); j++) {
                    durationSum = Integer.valueOf(rawDataPoints.getX(j));
                    occurrences = rawDataPoints.getY(j);
                    if (durationSum > 0 && occurrences > 0) {
                        // Entries are colored from the category list, falling back to the fixed
                        // dark blue when no category matches.
                        stats.addEntry(getCategoryColor(categories,categoryNames.keyAt(i), themes), categoryNames.valueAt(i),durationSum,occurrences);
                    }

                }
            }
        }

        AppUtils.logError("getStats returns stats count="+stats.getEntryCount());
        // An unrecognised queryType reaches here with no entries added.
        return stats;
    }

    /**
     * A null color name gives the same dark-blue fallback as getCategoryColor; otherwise the name
     * selects a theme color map.
     */
    public static int getCategoryBg(ThemeHelper themes, String category_name) {
        if (category_name==null) return R.color.darkblue_dark;
        return themes.getColorMap(category_name).get("deselected").get("category_bg");
    }

    /**
     * Reports progress, then adds every point of the element's graph data under one name. Y is
     * taken as the duration, so each point counts one occurrence and may carry its own color.
     */
    private static void addDataPoints(final Context context, GoalistDatabase mGoalistDatabase, final StatsCollector stats, int type, int element_id, String name, int i, int count, String startDay, String endDay, final FlexibleDialog dialog, final int dialog_id, boolean parallels, boolean includeUnfinished) {

        int duration;
        // i is the element's position among count elements; for example, element 2 of 5 reports
        // 40.
        int percent = i*100/count;
        if (dialog!=null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    DialogFactory.setLoadingProgress(context, dialog, dialog_id, percent);
                }
            });
        }
        GraphData rawDataPoints = mGoalistDatabase.buildGraphData(type,element_id, startDay, endDay,parallels,includeUnfinished);
        for (int j = 0; j < rawDataPoints.count(); j++) {
            duration = rawDataPoints.getY(j);
            stats.add(rawDataPoints.getColor(j), name,duration);
        }
    }

	/**
	 * Adds one occurrence, because StatEntry treats the -1 count as one.
	 */
	public void add(int list_color, String displayName, int durationMillis) {
        addEntry(list_color, displayName, durationMillis,-1);
	}

    /**
     * Merges into the existing entry when displayName was seen before, keeping that entry's first
     * color; otherwise appends a new entry and its name.
     */
    public void addEntry(int list_color, String displayName, int durationMillis, int occurrences) {

        // indexOf uses equals, so names that differ only in case become separate entries.
        int index = names.indexOf(displayName);
        if (index > -1) {
            entries.get(index).accumulate(durationMillis, occurrences);
        } else {

            StatEntry entry = new StatEntry(displayName, durationMillis,occurrences, list_color);
            entries.add(entry);
            names.add(displayName);
        }
        cachedSum = 0;
    }

	public int getEntryCount() {
		return entries.size();
	}

    /**
     * Total duration times 60 per day, with integer division; 0 before a day count is set.
     */
    public int getAverageMinutesPerDay() {
        if (getDayCount()==0) {
            return 0;
        } else {
            return getTotalDuration()*60 / getDayCount();
        }
    }

    /**
     * Uses total minus the summed durations, so the result is negative when the entries exceed the
     * total.
     */
    public int getAverageRemainingMinutesPerDay() {
        if (getDayCount()==0) {
            return 0;
        } else {
            return getRemainingDuration()*60 / getDayCount();
        }
    }

    public int getAverageMinutesPerEntry() {
        if (getTotalOccurrences()==0) {
            return 0;
        } else {
            return getTotalDuration()*60 / getTotalOccurrences();
        }
    }

	public StatEntry getEntry(int index) {
		// An index at or past the end gives null; a negative index goes to List.get, which throws.
		if (index < getSize()) {
			return entries.get(index);
		} else
			return null;
	}

    public int getDayCount(){
        return dayCount;
    }

	/**
	 * Sums every entry's duration on each call unless cachedSum is positive.
	 */
	public int getTotalDuration() {
		if (entries.size() == 0) {
			return 0;
		} else {
            if (cachedSum>0) return cachedSum;
			int sum = 0;
			for (StatEntry entry : entries) {
				sum += entry.getDuration();
			}
			return sum;
		}
	}

	public int getTotalOccurrences() {
		if (entries.size() == 0) {
			return 0;
		} else {
			int sum = 0;
			for (StatEntry entry : entries) {
				sum += entry.getOccurrences();
			}
			return sum;
		}
	}

	/**
	 * With fixedTotal the range's remaining minutes are the base; otherwise the base is the
	 * entries' own sum, so their shares add up to the whole.
	 */
	public int getTotal() {
        if (fixedTotal) {
            return total;
        } else {
            return getTotalDuration();
        }
	}

	/**
	 * Like StatEntry.getPercentOf, but for the sum of all entries. Example: a sum of 30 with n 0
	 * and total 200 gives 3000/200 = 15, and getRemainingPercent then gives 85.
	 */
	public int getPercent(int n) {
		if (n == 0) {
			n = total;
		}
		if (n == 0) {
			return 0;
		}
        int totalDur = getTotalDuration();
		BigDecimal numerator = new BigDecimal(Float.valueOf(totalDur * 100.0F) / Float.valueOf(n));
		int answer = numerator
				.setScale(0, BigDecimal.ROUND_HALF_DOWN).intValue();

		return answer;

	}
    /**
     * An n of 0 gives 0 without falling back to total, so getRemainingFraction(0) is 1.
     */
    public float getFraction(int n) {
        if (n == 0) {
            return 0;
        }
        float answer = Float.valueOf(getTotalDuration()) / Float.valueOf(n);

        return answer;
    }

    public int getRemainingDuration() {
        return total - getTotalDuration();
    }
	public int getRemainingPercent(int n) {
		return 100 - getPercent(n);
	}

    public float getRemainingFraction(int n) {
        return 1 - getFraction(n);
    }

    public void setFixedTotal(boolean fixed){
        fixedTotal = fixed;
    }

    public void setDayCount(int days){
        dayCount = days;
    }

	public int getSize() {
		return getEntryCount();
	}

	/**
	 * Only entries is reordered, and an unrecognised sortName leaves the order unchanged;
	 * percentOf is used only by the duration sort.
	 */
	public void sortEntries(String sortName, String sortOrder, int percentOf) {
		if (sortName.equals("sortName")) {
			Collections.sort(entries, new ByName(sortOrder));
		} else if (sortName.equals("sortDuration")) {
			Collections.sort(entries, new ByDurationThenCount(sortOrder,percentOf));
		} else if (sortName.equals("sortOccurrences")) {
			Collections.sort(entries, new ByOccurrences(sortOrder));
		} else if (sortName.equals("sortAvgX")) {
            Collections.sort(entries, new ByAverageDuration(sortOrder));
        } else if (sortName.equals("sortAvgD")) {
            Collections.sort(entries, new ByDurationShare(sortOrder));
        }
	}

	/**
	 * Any order other than "desc" sorts ascending; the two cases pass different mode arguments to
	 * AppUtils.compareStrings, with a collator for the default locale.
	 */
	static class ByName implements Comparator<StatEntry> {
		String order = "asc";
		final Collator collator = Collator.getInstance();

		public ByName(String order) {
			this.order = order;
		}

		@Override
		public int compare(StatEntry a, StatEntry b) {
            boolean desc = order.equals("desc");
            int c = AppUtils.compareStrings(a.getName(),b.getName(), desc?22:11,collator);
			return c;
		}
	}

    /**
     * Orders by getDurationShare in the requested direction; ties fall back to names compared with
     * the mode ByName uses for ascending, whatever the direction.
     */
    class ByDurationShare implements Comparator<StatEntry> {
        String order = "desc";
        final Collator collator = Collator.getInstance();

        public ByDurationShare(String order) {
            this.order = order;
        }

        @Override
        public int compare(StatEntry a, StatEntry b) {

            int c;
            if (order.equals("desc")) {
                c = b.getDurationShare() - a.getDurationShare();
            } else {
                c = a.getDurationShare() - b.getDurationShare();
            }
            if (c == 0) {
                c = AppUtils.compareStrings(a.getName(),b.getName(), 11,collator);
            }
            return c;
        }
    }

    /**
     * Same scheme as ByDurationShare, but using the average duration per occurrence.
     */
    class ByAverageDuration implements Comparator<StatEntry> {
        String order = "desc";
        final Collator collator = Collator.getInstance();

        public ByAverageDuration(String order) {
            this.order = order;
        }

        @Override
        public int compare(StatEntry a, StatEntry b) {

            int c;
            if (order.equals("desc")) {
                c = b.getAverageDuration() - a.getAverageDuration();
            } else {
                c = a.getAverageDuration() - b.getAverageDuration();
            }
            if (c == 0) {
                c = AppUtils.compareStrings(a.getName(),b.getName(), 11,collator);
            }
            return c;
        }
    }

    /**
     * Compares rounded percentages of percentOf first, so close durations can tie; then raw
     * duration in the same direction, then name. Example: durations 41 and 43 of 1000 both round
     * to 4%, and 43 goes first when descending.
     */
    class ByDurationThenCount implements Comparator<StatEntry> {
        String order = "desc";
        int percentOf = 0;
        final Collator collator = Collator.getInstance();

        public ByDurationThenCount(String order, int percentOf) {
            this.order = order;
            this.percentOf = percentOf;
        }

        @Override
        public int compare(StatEntry a, StatEntry b) {

            int c;
            if (order.equals("desc")) {
                c = b.getPercentOf(percentOf) - a.getPercentOf(percentOf);
            } else {
                c = a.getPercentOf(percentOf) - b.getPercentOf(percentOf);
            }
            if (c == 0) {

                if (order.equals("desc")) {
                    c = b.getDuration() - a.getDuration();
                } else {
                    c = a.getDuration() - b.getDuration();
                }
                if (c == 0) {
                    c = AppUtils.compareStrings(a.getName(),b.getName(), 11,collator);
                }
            }
            return c;
        }
    }

    /**
     * Orders by occurrence count in the requested direction, then by name in ascending mode.
     */
    class ByOccurrences implements Comparator<StatEntry> {
        String order = "desc";
        final Collator collator = Collator.getInstance();

        public ByOccurrences(String order) {
            this.order = order;
        }

        @Override
        public int compare(StatEntry a, StatEntry b) {

            int c;
            if (order.equals("desc")) {
                c = b.getOccurrences() - a.getOccurrences();
            } else {
                c = a.getOccurrences() - b.getOccurrences();
            }
            if (c == 0) {
                c = AppUtils.compareStrings(a.getName(),b.getName(), 11,collator);
            }
            return c;
        }
    }

}
