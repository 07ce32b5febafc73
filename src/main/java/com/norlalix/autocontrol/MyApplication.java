/*
 * Holds the application context in a static field and, for the whole life of the process, listens
 * to two system broadcasts. Network changes go to ConnectionStatusManager as an online flag. A
 * finished download raises a toast when DataManager still tracks that download id.
 */
package com.norlalix.autocontrol;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.norlalix.autocontrol.common.UtilsHelper;
import com.norlalix.autocontrol.model.ConnectionStatusManager;
import com.norlalix.autocontrol.model.DataManager;

public class MyApplication extends Application {
    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static Context m_context;

    // Keeps ConnectionStatusManager up to date, so its observers know when the connection returns
    private final BroadcastReceiver m_connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectionStatusManager.getSingleton().setConnectionStatusOnline(UtilsHelper.isNetworkOnline(context));
        }
    };

    // Tells the user when a download started from a web page has finished
    private final BroadcastReceiver m_downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra gives -1, which DataManager then looks up like any
            // other id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (DataManager.getSingleton().isDownloadPending(downloadId)) {
                Toast.makeText(context, R.string.download_completed, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        m_context = getApplicationContext();
        // Registered on the application and never unregistered, so both receivers live as long as
        // the process.
        registerReceiver(m_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(m_downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static Context getContext() {
        return m_context;
    }
}
