/*
 * Holds the ids a reminder can point at and reduces them to a three-string target through
 * buildTarget.
 */
package com.valtalio.goalist.checklist;

import com.valtalio.goalist.AppUtils;

public class ReminderTarget {
    private int valueId, goalId, projectId, taskId, taskType;

    /**
     * Picks the most specific positive id in the order task, project, goal, value and returns
     * {kind, id, task type}, with "", "-1", "-1" for parts not set. A task also needs taskType
     * above -1; otherwise it logs and returns the defaults without trying the project. E.g. taskId
     * 0, projectId 7 gives {"project", "7", "-1"}; taskId 5 with taskType -1 and projectId 7 gives
     * {"", "-1", "-1"}.
     */
    public static String[] buildTarget(int valueId, int goalId, int projectId, int taskId, int taskType) {
        String tempFor = "";
        String tempForId = "-1";
        String tempTaskType = "-1";
        if (taskId > 0) {
            if (taskType > -1 ) {
                tempFor = "task";
                tempForId = taskId + "";
                tempTaskType = taskType + "";
            } else AppUtils.logWithTag("e", "Forgot to extra taskType");
        } else if (projectId > 0) {
            tempFor = "project";
            tempForId = projectId + "";
        } else if (goalId > 0) {
            tempFor = "goal";
            tempForId = goalId + "";
        } else if (valueId > 0) {
            tempFor = "value";
            tempForId = valueId + "";
        } else AppUtils.logWithTag("e", "could not determine the FOR");
        return new String [] { tempFor, tempForId, tempTaskType } ;
    }

    public String[] getTarget() {
        return buildTarget(valueId, goalId, projectId, taskId, taskType);
    }

    public int getValueId() {
        return valueId;
    }

    public int getGoalId() {
        return goalId;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setGoalId(int goalId) {
        this.goalId = goalId;
    }

    public void ignoreInt(int p) {}

    public void ignoreString(String p) {}

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setValueId(int valueId) {
        this.valueId = valueId;
    }
}
