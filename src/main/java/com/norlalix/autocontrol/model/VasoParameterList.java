/*
 * Wraps a list of VasoParameter under the JSON key paramList. The no-argument constructor starts
 * with an empty list; the other stores the given list itself, so a null passed in stays null.
 */
package com.norlalix.autocontrol.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VasoParameterList {

    @SerializedName("paramList")
    private ArrayList<VasoParameter> valuesList;

    public VasoParameterList() {
        this.valuesList = new ArrayList<>();

    }

    public VasoParameterList(ArrayList<VasoParameter> valuesList) {
        this.valuesList = valuesList;
    }

    public ArrayList<VasoParameter> getValuesList() {
        return valuesList;
    }

    public void setValuesList(ArrayList<VasoParameter> valuesList) {
        this.valuesList = valuesList;
    }



}
