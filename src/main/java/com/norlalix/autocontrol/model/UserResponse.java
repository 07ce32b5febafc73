/*
 * Gson-mapped user reply from the server, carrying login, user id, role, badge counts and the list
 * of vasos on top of whatever ServerResponse holds. Callers read the vasos through getListVasos,
 * which filters the raw list by Vaso.isActive.
 */
package com.norlalix.autocontrol.model;

import com.norlalix.autocontrol.server.ServerResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserResponse extends ServerResponse {

    @SerializedName("login")
    @Expose
    private String mUsername;

    /**
     * Gson leaves this null when "vasos" is absent, and then getListVasos() returns an empty list.
     */
    @SerializedName("vasos")
    @Expose
    private List<Vaso> mListVasos;

    @SerializedName("usuario_id")
    @Expose
    private String mUserId;

    @SerializedName("perfil")
    @Expose
    private String mRole;

    /**
     * Badge counts are plain ints, so a key missing from the reply leaves them at 0 rather than
     * null.
     */
    @SerializedName("numincidencias")
    @Expose
    private int mBadgeIncidences;

    @SerializedName("numalarmas")
    @Expose
    private int mBadgeAlarms;

    @SerializedName("plan_incidencias")
    @Expose
    private int mBadgePlanIncidences;

    @SerializedName("plan_ordenes")
    @Expose
    private int mBadgePlanWorkRequests;

    @SerializedName("plan_tareas")
    @Expose
    private int mBadgePlanTasks;

    public String getUserName() {
        return mUsername;
    }

    public void setUserName(String username) {
        this.mUsername = username;
    }

    // Only the active vasos are returned
    public List<Vaso> getListVasos() {
        // A fresh list is built on each call, so callers may change it without touching
        // mListVasos; null entries and vasos whose activo is not 1 are dropped, e.g. activo values
        // 1, 0 and null keep only the first.
        List<Vaso> list = new ArrayList<>();
        if (mListVasos == null) {
            return list;
        }
        for (Vaso vaso : mListVasos) {
            if (vaso != null && vaso.isActive()) {
                list.add(vaso);
            }
        }
        return list;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getRole() {
        return mRole;
    }

    public int getBadgeIncidences() {
        return mBadgeIncidences;
    }

    public int getBadgeAlarms() {
        return mBadgeAlarms;
    }

    public int getBadgePlanIncidences() {
        return mBadgePlanIncidences;
    }

    public int getBadgePlanWorkRequests() { return mBadgePlanWorkRequests; }

    public int getBadgePlanTasks() { return mBadgePlanTasks; }
}
