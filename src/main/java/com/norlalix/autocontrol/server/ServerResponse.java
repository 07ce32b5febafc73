package com.norlalix.autocontrol.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Common part of every answer of the server.
 */
public class ServerResponse {

    @Expose
    @SerializedName("success")
    private boolean mSuccess;

    @Expose
    @SerializedName("message")
    private String mMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * The server's message, or sDefault when it sent none.
     */
    public String getMessage(String sDefault) {
        return (mMessage != null && mMessage.length() > 0) ? mMessage : sDefault;
    }
}
