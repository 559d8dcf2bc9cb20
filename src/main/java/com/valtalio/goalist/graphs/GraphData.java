/*
 * Holds one series of chart points together with a label and the rule fields threshold, goal,
 * rangeFrom and rangeTo. The addPoint methods append points, and getY reads them back by index,
 * parsing the stored text and yielding 0 for any missing or unparsable value. Every statistic
 * (sum, average, min, max, first and last value, achieved count) is built on getY, and an empty
 * series gives 0 from each of them.
 */
package com.valtalio.goalist.graphs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphData {
	
	private String label = "notSet";
	
	private List<String> xValues = new ArrayList<String>();
	private List<String> yValues = new ArrayList<String>();

	/**
	 * Each point is a map with "x", "y" and, from addPointWithColor only, "color"; all values are
	 * stored as text.
	 */
	private List<Map<String,String>> points = new ArrayList<Map<String,String>>();
	
	private int threshold = 0;
	
	private int goal = 0;
	private int rangeFrom = 0;
	private int rangeTo = 0;
	
	
	public GraphData() {
	}
	
	
	public int count() {
		return points.size();
	}
	
	
	/**
	 * One line per point as x / y / color / diff; keys a point lacks print as "null".
	 */
	public String toText() {
		String str = "";
		for (Map<String,String> e : points) {
			str += e.get("x") + "  / " + e.get("y") + " / " + e.get("color")
				+ " / " + e.get("diff") + "\n";
		}
		return str;
	}


	/**
	 * Integer division truncates: y values 3, 4, 4 sum to 11 and average 3.
	 */
	public int getAverage() {
		if (points==null  ||  points.size()==0) {
			return 0;
		} else {
			return (getSum() / points.size());
		}
	}


	/**
	 * Yields 0 when the point has no "color", since parsing null fails, or when idx is out of
	 * range.
	 */
	public int getColor(int idx) {
		try {
			return Integer.valueOf(points.get(idx).get("color"));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}


	public int getThreshold() {
		return threshold;
	}
	
	
	public Integer getLastValue() {
		if (points==null  ||  points.size()==0) {
			return 0;
		} else {
			return getY(points.size() - 1);
		}
	}


	public int getMax() {
		if (points==null  ||  points.size()==0) {
			return 0;

		} else {
			int max = getY(0);

			for (int i=1; i<points.size(); i++) {
				if (getY(i)>max) {
					max = getY(i);
				}
			}

			return max;
		}
	}


	public int getMin() {
		if (points==null  ||  points.size()==0) {
			return 0;

		} else {
			int min = getY(0);

			for (int i=1; i<points.size(); i++) {
				if (getY(i)<min) {
					min = getY(i);
				}
			}

			return min;
		}
	}


	public String getLabel() {
		return label;
	}


	public int getSum() {
		if (points==null  ||  points.size()==0) {
			return 0;
		} else {
			int total = getY(0);
	
			for (int i=1; i<points.size(); i++) {
				total += getY(i);
			}
	
			return total;
		}
	}
	
	
	
	
	public int getGoal() {
		return goal;
	}

	
	public int getRangeFrom() {
		return rangeFrom;
	}

	
	public int getRangeTo() {
		return rangeTo;
	}
	
	
	
	
	
	

	public String getX(int idx) {
		try {
			return points.get(idx).get("x");
		} catch (Exception e) {
			return "";
		}
	}


	/**
	 * Any failure, including an index out of range, returns 0, which the aggregates then count as
	 * a real value.
	 */
	public int getY(int idx) {
		try {
			return Integer.valueOf(points.get(idx).get("y"));
		} catch (Exception e) {
			return 0;
		}
	}


	
	
	public void onLabelChanged(String label) {
		setLabel(label);
	}


	
	
	
	
	public void addPoint (int x, int y) {
		Map<String,String> point = new HashMap<String,String>();
		point.put("x", ""+x);
		point.put("y", ""+y);
		
		xValues.add( ""+x );
		yValues.add( ""+y );
		
		points.add( point );
	}
	
	
	public void addPoint (String x, int y) {
		Map<String,String> point = new HashMap<String,String>();
		point.put("x", x);
		point.put("y", ""+y);
		
		xValues.add( x );
		yValues.add( ""+y );
		
		points.add( point );
	}

	public void addPointWithColor (String x, int y, int color) {
		Map<String,String> point = new HashMap<String,String>();
		point.put("x", x);
		point.put("y", ""+y);
		point.put("color", ""+color);

		xValues.add( x );
		yValues.add( ""+y );

		points.add( point );
	}


	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}


	public void setLabel(String label) {
		this.label = label;
	}


	public void setGoal(int goal) {
		this.goal = goal;
	}


	public void setRangeFrom(int rangeFrom) {
		this.rangeFrom = rangeFrom;
	}


	public void setRangeTo(int rangeTo) {
		this.rangeTo = rangeTo;
	}


	public int getValue(int idx) {
		return getY(idx);
	}


	public int getIntValue(int idx) {
		return getY(idx);
	}


	public int getFirstValue() {
		return getY(0);
	}


	/**
	 * Points that meet the series' rule, as AppUtils.resolveStatusIndex applies it: the threshold
	 * field holds the condition, goal the value to reach, and the limits the range for condition
	 * 2.
	 */
	public int getAchievedCount() {
		int achieved = 0;
		for (int i = 0; i < points.size(); i++) {
			int y = getY(i);
			// Example with threshold 0 and goal 5: y values 3, 5, 8 give 2 achieved,
			// getMissedCount 1 and getSuccessRate 200 / 3 = 66. A threshold outside 0 to 2 counts
			// nothing as achieved.
			if ((threshold == 0 && y >= goal) || (threshold == 1 && y <= goal)
					|| (threshold == 2 && y >= rangeFrom && y <= rangeTo)) {
				achieved++;
			}
		}
		return achieved;
	}


	public int getMissedCount() {
		return points.size() - getAchievedCount();
	}


	/**
	 * Achieved points in percent of all points, 0 for an empty series.
	 */
	public int getSuccessRate() {
		return points.isEmpty() ? 0 : getAchievedCount() * 100 / points.size();
	}
}
