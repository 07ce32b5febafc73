/*
 * Pairs a VasoParameter with an entered value, kept as text under the key valueParameter, copying
 * the parent's code, name, limits, type, select options and text area length.
 */
package com.norlalix.autocontrol.model;

import com.google.gson.annotations.SerializedName;

public class VasoParameterValue extends VasoParameter {

    @SerializedName("valueParameter")
    private String value;

    public VasoParameterValue(VasoParameter parent, String value){
        // The parent's placeholder is not passed on, so it stays null here.
        super(parent.getCode(), parent.getName(), parent.getMinRecommended(), parent.getMaxRecommended(), parent.getMinCloseVaso(), parent.getMaxCloseVaso(), parent.getType());
        this.value = value;
        setSelectOptions(parent.getSelectOptions());
        setMaxTextAreaLength(parent.getMaxTextAreaLength());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
