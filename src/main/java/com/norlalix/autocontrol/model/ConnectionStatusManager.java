/*
 * Holds one app-wide online flag and broadcasts its changes to registered observers through a
 * GenericObservable. The status starts as online. Observers are told only when a new value differs
 * from the stored one, and they get the new boolean as the argument. isConnectionOnline ignores
 * the stored flag and asks UtilsHelper about the network for the given context on each call.
 */
package com.norlalix.autocontrol.model;

import android.content.Context;

import com.norlalix.autocontrol.common.GenericObservable;
import com.norlalix.autocontrol.common.UtilsHelper;

import java.util.Observer;

public class ConnectionStatusManager {
    private static final String TAG_LOG = "ConnectionStatusManager";
    private static ConnectionStatusManager m_singleton;
    private GenericObservable m_obsConnectionStatus;
    private boolean m_bConnectionOnline;

    private ConnectionStatusManager() {
        m_bConnectionOnline = true;
        m_obsConnectionStatus = new GenericObservable();
    }

    public static ConnectionStatusManager getSingleton() {
        if (m_singleton  == null) { // check before instantiate and synchronizing.
            synchronized(ConnectionStatusManager.class){
                if (m_singleton == null) { // check after synchronized
                    m_singleton = new ConnectionStatusManager();
                }
            }
        }
        return m_singleton;
    }

    public void setConnectionStatusOnline(boolean bConnectionOnline) {
        // Setting the same value again does nothing, so observers see only transitions, for
        // example a single true-to-false change.
        if (m_bConnectionOnline != bConnectionOnline) {
            m_bConnectionOnline = bConnectionOnline;
            // The observable is marked changed before notifying, because Observable-style
            // notification skips observers otherwise.
            m_obsConnectionStatus.setChanged();
            m_obsConnectionStatus.notifyObservers(bConnectionOnline);
        }
    }
    public void addObserverConnectionStatus(Observer o) {
        m_obsConnectionStatus.addObserver(o);
    }
    public void deleteObserverConnectionStatus(Observer o) {
        m_obsConnectionStatus.deleteObserver(o);
    }
    public boolean isConnectionOnline(Context context) {
        return UtilsHelper.isNetworkOnline(context);
    }
}
