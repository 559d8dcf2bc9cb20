/*
 * Mutable holder for one widget layout's settings (label, grid size, offset, opacity, scale, font
 * size, padding), plus class-wide defaults and minimum sizes.
 */
package com.valtalio.goalist.widgets;

public class WidgetLayoutConfig {

    /**
     * These static fields are shared by every instance and by any caller that changes them;
     * minWidth and minHeight start at 0.
     */
    public static int defaultScale = 1;
    public static int defaultOpacity = 1;
    public static int minWidth;
    public static int minHeight;
    private String label = "";
    private int columns = 0;
    /**
     * rows has no initializer and so starts at 0. A new instance has an empty label, an opacity
     * and scale of 1, and every other number at 0.
     */
    private int rows;
    private int offset = 0;
    private int opacity = 1;
    private int scale = 1;
    private int fontSize = 0;
    private int padding = 0;

    public int getFontSize() {
        return fontSize;
    }

    public int getPadding() {
        return padding;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public String getLabel() {
        return label;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getOffset() {
        return offset;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Setters store values as given, with no range checks.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
