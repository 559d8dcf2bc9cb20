/*
 * Holds a task id, a label, a threshold and a count; getId and getName return the id and label.
 */
package com.valtalio.goalist.checklist;

public class TaskSet {
	
	private int threshold;
	private int count;
	private int taskId;
	private String label;
	
	/**
	 * Copies only the task id and label. Threshold and count keep the values already on this
	 * object.
	 */
	public void copyFrom(TaskSet other){
		
		if(other==null)
			return;
		
		setTaskId(other.getTaskId());
		setLabel(other.getLabel());
	}
	
	public int getThreshold() {
		return threshold;
	}
	public int getCount() {
		return count;
	}
	public int getTaskId() {
		return taskId;
	}
	public String getLabel() {
		return label;
	}
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public int getId() {
		return taskId;
	}

	public String getName() {
		return label;
	}
}
