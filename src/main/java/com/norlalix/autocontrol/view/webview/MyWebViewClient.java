/*
 * Decides per navigation whether a URL stays in the WebView or goes to an external browser. Both
 * shouldOverrideUrlLoading variants first report the load start through onPageLoadStarted, then
 * handleUri checks the URL's host against the external-host set. A match calls
 * launchExternalBrowser and returns true so the WebView does not load it; any other URL returns
 * false and loads in place. onPageFinished is forwarded to onPageLoadFinished, so a subclass
 * supplies all three hooks.
 */
package com.norlalix.autocontrol.view.webview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.List;

/** Class view client to embed webView */
public abstract class MyWebViewClient extends WebViewClient {

    // Logging
    private static final String      TAG                          = MyWebViewClient.class.getSimpleName();

    /**
     * Stays null until addHostsToOpenExternally is called; while null, every URL loads inside the
     * WebView.
     */
    @Nullable
    private HashSet<String> m_hostsOpenExternally;


    /**
     * Add a list of hosts to open externally (outside of the WebView)
     * @param hosts hosts to open in the external browser
     */
    public void addHostsToOpenExternally(@NonNull List<String> hosts) {
        // Each call replaces the whole set rather than adding to it.
        m_hostsOpenExternally = new HashSet<>(hosts.size());
        for(int i=0, iSize=hosts.size(); i<iSize; ++i) {
            m_hostsOpenExternally.add(hosts.get(i));
        }
    }


    /**
     * Legacy variant; on Android N and later the WebView calls the WebResourceRequest overload
     * instead.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String strUrl)
    {
        onPageLoadStarted(strUrl);
        Uri urlHRef = Uri.parse(strUrl);
        return handleUri(urlHRef);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest webResourceRequest)
    {
        Uri urlHRef = webResourceRequest.getUrl();
        onPageLoadStarted(urlHRef.toString());
        return handleUri(urlHRef);
    }


    private boolean handleUri(Uri urlHRef) {
        Log.i(TAG, "Uri =" + urlHRef);
        String host = urlHRef.getHost();

        // A URL with no host, such as a data: URI, gives a null host, which the set does not
        // contain.
        if( m_hostsOpenExternally!=null && m_hostsOpenExternally.contains( host )) {
            launchExternalBrowser(urlHRef);
            return true;
        }

        return false;
    }

    public abstract void onPageLoadStarted(String strUrl);
    public abstract void onPageLoadFinished(String strUrl);

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onPageLoadFinished( url );
    }


    public abstract void launchExternalBrowser(Uri urlHRef);


}
