/*
 * Day-list task built on Task, adding start and end times, a count, a reminder time, "Y"/"N" flags
 * and a status. The pending flag and the count decide scheduling: a positive count with flag "N"
 * is pending, and with "Y" it is completed; markCompleted and clearReminder move a task between
 * these states. Start and end times cache their formatted text, which the setters clear when the
 * time changes and the getters rebuild through DateTimeUtils. Several accessors re-expose fields
 * under day-list names, and some override Task so the day list reads its own position and fixed
 * flags.
 */
package com.valtalio.goalist.checklist;

import android.content.Context;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.auxiliary.DateTimeUtils;

import java.util.Calendar;

public class ChecklistTask extends Task {
    public boolean isFinished() {
        return finished;
    }

    /**
     * Sets the pending flag to "Y" and keeps a positive count, otherwise takes the duration. For
     * example, a count of 30 stays 30, while a count of 0 becomes getDuration(). The task counts
     * as completed only if the resulting count is above 0.
     */
    public void markCompleted() {
        this.pendingFlag = "Y";
        this.count = computeCount();
    }

    public void markEnabled() {
        this.enabledFlag = "Y";
    }

    private long startTime;
    private long endTime;
    private String note;
    private int progress = 0;
    private int count;
    private long reminderTime;
    private String pendingFlag = "N";
    private int listPosition;
    private String enabledFlag = "Y";
    private boolean finished = false;
    private String statusName = "active";
    private int activeNumber;

    public String getNote() {
        return this.note;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getProgress() {
        return this.progress;
    }

    public long getEndTime() {
        return this.endTime;
    }

    /**
     * Formats lazily, only when the cached text is blank, the time is positive and both arguments
     * are present. The result is cached until setEndTime changes the time.
     */
    public String getEndTimeText(Context con, Calendar calendar) {
        if (AppUtils.isBlank(this.endTimeText) && getEndTime() > 0 && con != null && calendar != null) {
            setEndTimeText(DateTimeUtils.formatTimeWithBase(con, getEndTime(), calendar));
        }
        return this.endTimeText;
    }

    public int getCount() {
        return this.count;
    }

    public long getReminderTime() {
        return this.reminderTime;
    }

    public String getPendingFlag() {
        return this.pendingFlag;
    }

    public int getListPosition() {
        return this.listPosition;
    }

    public String getEnabledFlag() {
        return this.enabledFlag;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Formats lazily when the cached text is blank and the start time is positive, and caches the
     * result until setStartTime changes the time.
     */
    public String getStartTimeText(Context con, Calendar calendar) {
        if (AppUtils.isBlank(this.startTimeText) && getStartTime() > 0) {
            setStartTimeText(DateTimeUtils.formatTimeWithBase(con, getStartTime(), calendar));
        }
        return this.startTimeText;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * True for any positive count whose pending flag is "Y" or "N". Any other flag value makes it
     * false.
     */
    public boolean isScheduled() {
        return isCompleted() || isPending();
    }

    public boolean hasCount() {
        return count > 0;
    }

    public boolean isPending() {
        // For example, count 30 with flag "N" is pending; markCompleted makes it completed;
        // clearReminder sets "N" again, so it is pending once more. A count of 0 is neither.
        return count > 0 && this.pendingFlag.equals("N");
    }

    public boolean isCompleted() {
        return this.pendingFlag.equals("Y") && count > 0;
    }

    public boolean isEnabled() {
        return this.enabledFlag.equals("Y");
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setEndTime(long endTime) {
        // Only a real change drops the cached text, so setting the same time keeps the formatted
        // string.
        if(this.endTime!=endTime) {
            this.endTime = endTime;
            this.endTimeText = null;
        }
    }
    public void setEndTimeText(String s) {
        this.endTimeText = s;
    }
    public void setCount(int count) {
        this.count = count;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public void setPendingFlag(String pendingFlag) {
        this.pendingFlag = pendingFlag;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public void setEnabledFlag(String enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public void setStartTime(long startTime) {
        if (this.startTime != startTime) {
            this.startTime = startTime;
            this.startTimeText = null;
        }
    }
    public void setStartTimeText(String s) {
        this.startTimeText = s;
    }
    public void setStatus(String val) {
        this.status = val;
        // finished follows the status and is true only for exactly "done". val must not be null,
        // because equals is called on it.
        this.finished = val.equals("done");
    }

    private int priority;
    private String status = "active";
    private String endTimeText = "";
    private String startTimeText = "";

    public void addProgress(int progToAdd) {
        setProgress(this.progress + progToAdd);
    }

    public void resetCount() {
        setCount(0);
    }

    /**
     * Setting the reminder time to -1 and the flag to "N" turns a completed task back into a
     * pending one if its count is positive.
     */
    public void clearReminder() {
        setReminderTime(-1L);
        setPendingFlag("N");
    }

    /**
     * Status is copied after the flags, so finished is recomputed from the copied status.
     * setStartTime and setEndTime clear the cached texts only when the times differ.
     */
    public void copyFrom(Context con, ChecklistTask other) {
        super.copyFrom(con, other);
        setActiveNumber(other.getActiveNumber());
        setPriority(other.getPriority());
        setStartTime(other.getStartTime());
        setEndTime(other.getEndTime());
        setCount(other.getCount());
        setReminderTime(other.getReminderTime());
        setPendingFlag(other.getPendingFlag());
        setEnabledFlag(other.getEnabledFlag());
        setStatus(other.getStatus());
        setNote(other.getNote());
        setListPosition(other.getListPosition());
    }

    /**
     * Appends the day-list fields as extra lines after Task's own description.
     */
    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.describe());
        builder.append("\nlist posit: ").append(getListPosition());
        builder.append("\nstart time: ").append(getStartTime());
        builder.append("\nend time:   ").append(getEndTime());
        return builder.append("\nactive nr:  ").append(getActiveNumber()).toString();
    }

    @Override
    public int getActiveNumber() {
        return activeNumber;
    }

    @Override
    public void setActiveNumber(int activeNumber) {
        this.activeNumber = activeNumber;
    }

    public void markDisabled() {
        this.enabledFlag = "N";
    }

    /**
     * A fixed start also fixes the duration: a fixed duration already set is kept, otherwise the
     * current duration becomes the fixed one.
     */
    private int computeCount() {
        return count > 0 ? count : getDuration();
    }

    // Ordinal among the active tasks of the day list, 1 for the first one.
    private int listNumber;

    public void setListNumber(int listNumber) {
        this.listNumber = listNumber;
    }

    public int getListNumber() {
        return listNumber;
    }

    /**
     * A day task's position is its place in the day list.
     */
    @Override
    public int getPosition() {
        return getListPosition();
    }

    // The position and status of the task's own new_task row.
    public void setNewTaskPosition(int position) {
        // Writes Task's position, which getPosition in this class no longer returns.
        super.setPosition(position);
    }

    /**
     * Calls Task's setStatus, leaving this class's status and finished flag unchanged.
     */
    public void setNewTaskStatus(String status) {
        super.setStatus(status);
    }

    // In the day list, a positive count is the fixed duration and a completed task has a fixed
    // start.
    @Override
    public boolean isFixedDuration() {
        return hasCount();
    }

    public boolean isFixed() {
        return hasCount();
    }

    @Override
    public boolean isFixedStart() {
        return isCompleted();
    }

    public boolean isDefaulted() {
        return isCompleted();
    }

    public long getFixedStartMillis() {
        // The reminder time serves as the fixed start.
        return getReminderTime();
    }

    public boolean isDone() {
        return isFinished();
    }

    public int getSortPosition() {
        return getListPosition();
    }

    // The day list id is kept in priority.
    public int getListId() {
        return getPriority();
    }

    public String getKey() {
        // Returns Task's colour name as the key.
        return getColorName();
    }
}
