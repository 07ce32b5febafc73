/*
 * Holds one filled-in form: its date, vaso, puntoToma, parameter values, draft flag and the date
 * it was sent to the server. Its state follows from two values. It counts as sent once a send date
 * is set, and as pending when it is neither sent nor a draft.
 */
package com.norlalix.autocontrol.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;

public class PoolForm {
    private Date m_date;
    private String m_vaso;
    private String m_puntoToma;
    private boolean m_draft;
    private VasoParameterValueList m_vasoParameterValueList;
    @Nullable
    private Date m_dtSentToServer; // Fecha que se envio al servidor el formulario

    public PoolForm(@NonNull Date date,
                    @NonNull String vaso,
                    @NonNull String puntoToma,
                    @NonNull VasoParameterValueList parameterValueList) {
        this.m_date = date;
        this.m_vaso = vaso;
        this.m_puntoToma = puntoToma;
        this.m_vasoParameterValueList = parameterValueList;
        // A new form starts unsent, and m_draft defaults to false, so every new form counts as
        // pending.
        m_dtSentToServer = null;
    }

    public Date getDate() {
        return m_date;
    }

    public String getVaso() {
        return m_vaso;
    }

    @NonNull
    public ArrayList<VasoParameterValue> getVasoParameterValueList() {
        // Never returns null; a new empty list stands in when no value list is held.
        return (m_vasoParameterValueList != null) ? m_vasoParameterValueList.getValuesList() : new ArrayList<VasoParameterValue>();
    }
    @Nullable
    public Date getDateSentToServer() {
        return m_dtSentToServer;
    }
    public void setDateSentToServer(Date dateSentToServer) {
        this.m_dtSentToServer = dateSentToServer;
    }

    public boolean hasParameters() {
        return ((m_vasoParameterValueList != null) && (m_vasoParameterValueList.getValuesList().size() > 0));
    }
    public boolean isSentToServer() {
        return (m_dtSentToServer != null);
    }

    public String getPuntoToma() {
        return m_puntoToma;
    }

    public boolean isDraft() {
        return m_draft;
    }

    public void setDraft(boolean draft) {
        this.m_draft = draft;
    }

    /**
     * Searches in order and returns the first value whose code equals the argument. It returns
     * null when nothing matches or no list is held.
     */
    public VasoParameterValue getVasoParameterValueByCode(String code) {
        if (m_vasoParameterValueList != null) {
            for (VasoParameterValue val : m_vasoParameterValueList.getValuesList()) {
                if (val.getCode().equals(code)) return val;
            }
        }
        return null;
    }

    /**
     * Example: with draft false and no send date this gives true. Once onFormSentToServerOk sets
     * the date it gives false, and the form drops out of the batch send.
     */
    public boolean isPendingToSent() {
        return ((! isSentToServer()) && (! isDraft()));
    }
}
