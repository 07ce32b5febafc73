/*
 * One vaso as sent by the server or built locally, with its id, name, type, treatment, activo flag
 * and parameter list. It serves choice lists through getLabel and getValue, and getParameter looks
 * up one of its VasoParameter entries by measurement code.
 */
package com.norlalix.autocontrol.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Vaso implements SpinnerKeyValueInterface {

    public Vaso(int id, String label, String tipo, String tratamiento, @NonNull ArrayList<VasoParameter> parametros) {
        // The constructor never sets mActivo, so a Vaso made here reports isActive false and
        // getListVasos in UserResponse drops it.
        mId = id;
        this.mLabel = label;
        this.mTratamiento = tratamiento;
        this.mTipo = tipo;
        this.mParameters = parametros;
    }

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("nombre_vaso")
    private String mLabel;

    @Expose
    @SerializedName("tipo_tratamiento")
    private String mTratamiento;

    @Expose
    @SerializedName("tipo")
    private String mTipo;

    @Expose
    @SerializedName("activo")
    private Integer mActivo;

    @Expose
    @SerializedName("parametros")
    private ArrayList<VasoParameter> mParameters;


    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getValue() {
        // The int id is turned into text, e.g. id 12 gives "12".
        return "" + mId;
    }

    public String getTratamiento() {
        return mTratamiento;
    }

    public String getTipo() {
        return mTipo;
    }

    @Override
    public String toString() {
        return mLabel;
    }

    public int getId() {
        return mId;
    }

    // The server marks an active vaso with "activo" = 1
    public boolean isActive() {
        return mActivo != null && mActivo == 1;
    }

    public ArrayList<VasoParameter> getParameters() {return mParameters;}

    public VasoParameter getParameter(String code) {
        if (code != null) {
            // Linear scan returning the first parameter whose code matches; null entries are
            // skipped and no match gives null.
            for (VasoParameter parameter: mParameters)
                if (parameter != null && parameter.getCode().equals(code))
                    return parameter;

        }
        return null;
    }
}
