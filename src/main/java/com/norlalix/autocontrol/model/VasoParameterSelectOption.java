package com.norlalix.autocontrol.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One option of a select parameter: the label shown and the value stored.
 */
public class VasoParameterSelectOption {

    @Expose
    @SerializedName("label")
    private String mLabel;

    @Expose
    @SerializedName("value")
    private String mValue;

    public VasoParameterSelectOption(String label, String value) {
        mLabel = label;
        mValue = value;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getValue() {
        return mValue;
    }
}
