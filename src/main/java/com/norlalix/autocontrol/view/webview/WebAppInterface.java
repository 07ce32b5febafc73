/*
 * Exposes showToast to page JavaScript; the fragment registers it under the name "android", so a
 * page calls android.showToast(text).
 */
package com.norlalix.autocontrol.view.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Interface exposed to the JavaScript of the WebView
 */
public class WebAppInterface {
    private Context mContext;

    WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }


}
