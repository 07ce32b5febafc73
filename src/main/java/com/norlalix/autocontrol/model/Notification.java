/*
 * Holds a server notification mapped by Gson, with its fields bound to the JSON keys msj, Date,
 * Time and id. The read state is not stored in the object. It is looked up by id in
 * AppPreferencesManager, so it survives reloading the list from the server.
 */
package com.norlalix.autocontrol.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification {
    @Expose
    @SerializedName("msj")
    private String m_sMessage;

    @SerializedName("Date")
    @Expose
    private String m_sDate;

    @SerializedName("Time")
    @Expose
    private String m_sTime;

    @SerializedName("id")
    @Expose
    private String m_sid;

    /**
     * Joins the raw strings; a missing part prints as "null".
     */
    public String getDateTime() {
        return m_sDate + " - " + m_sTime;
    }
    public String getMessage() {
        return m_sMessage;
    }

    public String getDate() {
        return m_sDate;
    }

    public String getTime() {
        return m_sTime;
    }

    public boolean isRead() {
        return AppPreferencesManager.getSingleton().isPushAsRead(m_sid);
    }
    public void setAsRead() {
        AppPreferencesManager.getSingleton().addPushAsRead(m_sid);
    }
}
