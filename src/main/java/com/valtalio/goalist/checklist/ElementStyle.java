/*
 * Style settings for a drawn element: size, padding, border, line count, spacing, scale, colour,
 * title and tag. The fields are public and also reachable through getters and setters, so both
 * routes change the same value. By default there is one line, spacing and scale are 1, padding and
 * border are 0, the colour is "darkblue" and the tag is empty.
 */
package com.valtalio.goalist.checklist;

public class ElementStyle {
	public int width;
	public int getWidth() {
		return width;
	}

	public int height;

	public int padding = 0, borderWidth = 0;

	public int lineCount = 1;

	public int spacing = 1;

	public String title;

	public int scale = 1;
	
	public String color = "darkblue";
	
	public String tag = "";

	public String getColor() {
		return color;
	}

	public int getBorderWidth() {
		return borderWidth;
	}

	public int getPadding() {
		return padding;
	}

	public String getTitle() {
		return title;
	}

	public int getScale() {
		return scale;
	}

	public String getTag() {
		return tag;
	}

	public int getHeight() {
		return height;
	}

	public int getSpacing() {
		return spacing;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	public int getId() {
		return width;
	}
}
