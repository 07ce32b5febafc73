/*
 * Holds a fixed label and value pair for choice lists; toString returns the label, so anything
 * that prints the object shows the label.
 */
package com.norlalix.autocontrol.model;

public class SpinnerKeyValue implements SpinnerKeyValueInterface {

    private String mLabel;

    private String mValue;

    public SpinnerKeyValue(String key, String value) {
        mLabel = key;
        mValue = value;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
