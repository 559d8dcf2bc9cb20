/*
 * Keeps one tracked value's numbers, status and indicator, loads them from and writes them to a
 * KeyValueStore string, and derives a cached difference from the compare, last and threshold
 * fields through AppUtils. The setters mark the state changed, so serialize rebuilds the string
 * instead of returning the stored one. formatDiff turns the int and BigDecimal differences into a
 * signed percent label. The view, goal settings and graph summary fields are held alongside but
 * never serialized.
 */
package com.valtalio.goalist.checklist;

import android.view.View;

import com.valtalio.goalist.AppUtils;
import com.valtalio.goalist.auxiliary.KeyValueStore;

import java.math.BigDecimal;

public class Category {
	
	private View view;
	private GoalSettings goalSettings;
	
	public void setMinValue(int minValue) {
		
		changed=true;
		
		this.minValue = minValue;
	}

	private int lastValue=0;
	private int minValue=0;

	private int maxValue=0;
	private int sumValue=0;
	/**
	 * The four diff fields are filled on first read by the diff getters and then kept. No setter
	 * clears them, so a read made before a value or threshold change keeps the earlier result.
	 */
	private Integer diffCache=null;
	private Integer absDiffCache=null;
	private BigDecimal diffDecimal;
	private BigDecimal absDiffDecimal;

	private int compareValue;
	private int thresholdValue=0;
	private int thresholdFlag=0;

	private int thresholdTime=0;

	private Integer indicator=0;
	// graph summary values, not part of the serialized state
	private int average;
	private int firstValue;
	private int achievedCount;
	private int missedCount;
	private int successRate;
	private String status="U";
	private boolean changed=false;
	private String serializedCache;

	public Category(){
	}

	public Category(String encodedState){
		parseState(encodedState);
	}
	
	/**
	 * Rounding is HALF_DOWN at the scale chosen below. For example (3, 12.5) gives "+12%", and (3,
	 * 0.456) gives "+0.46%". (0, 5) keeps two decimals and gives "+5.00%". (-1, -0.004) rounds to
	 * zero and gives "0%", while other negatives carry their own minus.
	 */
	public String formatDiff(int diffValue, BigDecimal diffDecimal){

		if(diffDecimal==null){
			AppUtils.logWithTag("e", "diffPct=null, returning "+"0%");
			return "0%";
		}

		BigDecimal formatString=diffDecimal;

		int roundScale=2;

		// whole percents once the difference reaches one percent in its direction
		if((diffValue>0&&diffDecimal.compareTo(new BigDecimal(1))>=0)
				||(diffValue<0&&diffDecimal.compareTo(new BigDecimal(-1))<=0))
			roundScale=0;

		formatString=formatString.setScale(roundScale, BigDecimal.ROUND_HALF_DOWN);

		String diffStr;

		if(formatString.compareTo(new BigDecimal(0))==0)
			diffStr="0%";
		else{
			diffStr=(formatString.compareTo(new BigDecimal(0))>0?"+":"")
					+ formatString.toPlainString()+"%";
		}

		return diffStr;
	}
	
	/**
	 * The string is kept as serializedCache, but the setter calls below set changed again. So the
	 * next serialize rebuilds the string rather than returning it.
	 */
	public void parseState(String encodedState){
		
		this.serializedCache=encodedState; 
		changed=false;
		
		KeyValueStore ps=new KeyValueStore();
		ps.load(encodedState);
		
		// Status, indicator and LAST are read first because each later key except SUM passes the
		// freshly read lastValue as its default. A string holding only LAST=5 gives 5 for min,
		// max, sum, compare and all three threshold fields.
		setStatus(ps.getNullableString("ST", getStatus()));
		setIndicator(ps.getInt("IR", getIndicator()));
		setLastValue(ps.getInt("LAST", getLastValue()));
		
		setMinValue(ps.getInt("MIN", getLastValue()));
		setMaxValue(ps.getInt("MAX", getLastValue()));
		// AVG is read into sumValue and then serves as the default for SUM. So SUM wins when
		// present, and a string with only AVG still fills the sum.
		setSumValue(ps.getInt("AVG", getLastValue()));
		setSumValue(ps.getInt("SUM", getSumTotal()));
		setCompareValue(ps.getInt("CMP", getLastValue()));
		setThreshold(ps.getInt("TH", getLastValue()));
		setThresholdFlag(ps.getInt("THF", getLastValue()));
		setThresholdTime(ps.getInt("THT", getLastValue()));
	}

	public int getSumValue() {
		return sumValue;
	}

	public int getDiffValue() {

		if(diffCache==null){

			diffCache=AppUtils.computeRangeDelta(
					getCompareValue(), 
					getLastValue(), 
					getThreshold(),
					getThresholdFlag(),
					getThresholdTime());

		}
		return diffCache;
	}

	public int getAbsDiff() {
		if(absDiffCache==null)
			absDiffCache=Math.abs(getDiffValue());

		return absDiffCache;
	}
	
	public BigDecimal getDiffDecimal() {
		
		if(diffDecimal==null){
			diffDecimal=AppUtils.computeRangeDeltaDecimal(
					getCompareValue(),
					getLastValue(),
					getThreshold(),
					getThresholdFlag(),
					getThresholdTime());
		}
		
		return diffDecimal;
	}

	public BigDecimal getAbsDiffDecimal() {
		
		if(absDiffDecimal==null)
			absDiffDecimal=getDiffDecimal().abs();

		return absDiffDecimal;
	}

	public String formatDiffPercent() {
		return formatDiff(getDiffValue(), getDiffDecimal());
	}

	public View getView() {
		return view;
	}

	public int getLastValue() {
		return lastValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public String getStatus() {
		return status;
	}

	public Integer getIndicator() {
		return indicator;
	}

	public int getSumTotal() {
		return sumValue;
	}

	public int getCompareValue() {
		return compareValue;
	}

	public int getThreshold(){
		return thresholdValue;
	}

	public int getThresholdFlag() {
		return thresholdFlag;
	}

	public int getThresholdTime() {
		return thresholdTime;
	}

	public GoalSettings getGoalSettings() {
		return goalSettings;
	}

	/**
	 * Returns the stored string only when nothing changed and it is not blank; otherwise it writes
	 * all eleven keys, with AVG and SUM both taken from sumValue. changed is not cleared here, so
	 * each later call rebuilds too. getKey and getTrackerKey return this same string.
	 */
	public String serialize() {

		if(!changed&&!AppUtils.isBlank(serializedCache))
			return serializedCache;

		KeyValueStore ps=new KeyValueStore();

		ps.putString("ST", getStatus());
		ps.putInt("IR", getIndicator());
		ps.putInt("LAST", getLastValue());
		ps.putInt("MIN", getMinValue());
		ps.putInt("MAX", getMaxValue());
		ps.putInt("AVG", getSumValue());
		ps.putInt("SUM", getSumTotal());
		ps.putInt("CMP", getCompareValue());
		ps.putInt("TH", getThreshold());
		ps.putInt("THF", getThresholdFlag());
		ps.putInt("THT", getThresholdTime());

		serializedCache = ps.serialize("TrackerDate.serializeState()");

		return serializedCache;
	}

	public void setSumValue(int sumValue) {
		
		changed=true;
		
		this.sumValue = sumValue;
	}

	public void setCompareValue(int compareValue) {
		
		changed=true;
		
		this.compareValue = compareValue;
	}

	/**
	 * Unlike the value setters, this does not mark the state changed, because the view is not part
	 * of the serialized string.
	 */
	public void setView(View view) {
		this.view = view;
	}

	public void setLastValue(int lastValue) {
		changed=true;
		this.lastValue = lastValue;
	}

	public void setMaxValue(int maxValue) {
		changed=true;
		this.maxValue = maxValue;
	}

	public void setStatus(String status) {
		changed=true;
		this.status = status;
	}

	public void setIndicator(Integer indicator) {
		changed=true;
		this.indicator = indicator;
	}

	/**
	 * Marks the state changed so the next serialize rebuilds the string; no field is altered.
	 */
	public void touch(int maxSessions) {
		changed=true;
	}
	
	public void setThreshold(int threshold) {
		changed=true;
		this.thresholdValue = threshold;
	}
	
	public void setThresholdFlag(int thresholdFlag) {
		changed=true;
		this.thresholdFlag = thresholdFlag;
	}
	
	public void setThresholdTime(int thresholdTime) {
		changed=true;
		this.thresholdTime = thresholdTime;
	}

	public void setGoalSettings(GoalSettings goalSettings) {
		this.goalSettings=goalSettings;
	}

	public int getCurrentValue() {
		return lastValue;
	}

	public int getDuration() {
		return getDiffValue();
	}

	public String getKey() {
		return serialize();
	}

	public String getTrackerKey() {
		return serialize();
	}

	public GoalSettings getTracker() {
		return goalSettings;
	}

	public void setAverage(int average) {
		this.average = average;
	}

	public void setFirstValue(int firstValue) {
		this.firstValue = firstValue;
	}

	public void setAchievedCount(int achievedCount) {
		this.achievedCount = achievedCount;
	}

	public void setMissedCount(int missedCount) {
		this.missedCount = missedCount;
	}

	public void setSuccessRate(int successRate) {
		this.successRate = successRate;
	}
}
