package com.norlalix.autocontrol.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A server answer that carries a list of results.
 */
public class ServerResults<T> extends ServerResponse {

    @Expose
    @SerializedName("results")
    private List<T> mResults;

    public List<T> getResults() {
        return (mResults != null) ? mResults : new ArrayList<T>();
    }
}
