/*
 * Holds the values entered for a vaso under the key valueList and lets callers fetch one by
 * measurement code.
 */
package com.norlalix.autocontrol.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VasoParameterValueList {

    @SerializedName("valueList")
    private ArrayList<VasoParameterValue> valuesList;

    public VasoParameterValueList() {
        this.valuesList = new ArrayList<>();

    }

    public VasoParameterValueList(ArrayList<VasoParameterValue> valuesList) {
        this.valuesList = valuesList;
    }

    public ArrayList<VasoParameterValue> getValuesList() {
        return valuesList;
    }

    public void setValuesList(ArrayList<VasoParameterValue> valuesList) {
        this.valuesList = valuesList;
    }

    @Nullable
    public String getValue(@NonNull String code) {
        // Returns the value of the first item whose code equals the given one; a null list, no
        // match or a null value all give null, e.g. items ph=7.4 and cloro_libre=1.0 with code
        // "ph" give "7.4".
        if (valuesList != null) {
            for (VasoParameterValue item: valuesList)
                if (code.equals(item.getCode()))
                    return item.getValue();
        }

        return null;
    }


}
