/*
 * Pairs an integer code with a string value. copyFrom takes both from another instance and does
 * nothing when given null.
 */
package com.valtalio.goalist.checklist;

public class CodedValue {
    private int code;
    private String value;

    public void copyFrom(CodedValue other) {
        if (other == null) {
            return;
        }
        setCode(other.getCode());
        setValue(other.getValue());
    }

    public int getCode() {
        return this.code;
    }

    public String getValue() {
        return this.value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
