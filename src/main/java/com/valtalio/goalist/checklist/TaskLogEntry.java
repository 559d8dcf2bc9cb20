/*
 * Plain holder of one task's logged status on one day, with the date kept as separate day, month
 * and year ints next to a time int. Setters store values as given and getters return them, with no
 * range checks and no link between the fields.
 */
package com.valtalio.goalist.checklist;

/**
 * One logged state of a task on a day: status, date parts and time.
 */
public class TaskLogEntry {
    private int taskId;
    private int status;
    private int day;
    private int month;
    private int year;
    private int time;

    public int getTaskId() {
        return taskId;
    }

    public int getStatus() {
        return status;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int getTime() {
        return time;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
