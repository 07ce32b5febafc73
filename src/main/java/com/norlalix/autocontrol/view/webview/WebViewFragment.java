/*
 * Fragment that shows one URL in a WebView. newInstance stores the URL in the arguments, onCreate
 * reads it back, and onCreateView inflates the layout and runs initialize, which attaches the
 * chrome client, a navigation client, the JavaScript bridge, the settings and a download listener
 * before loading the URL. Each finished page load is appended to m_listUrlsLoaded, and
 * isBackKeyBlocked uses that list to step back by reloading the previous URL.
 */
package com.norlalix.autocontrol.view.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.view.FragmentEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to show webviews
 */
public class WebViewFragment extends FragmentEx {

    // Logging
    private static final String      TAG_LOG             = "WebViewFragment";

    /**
     * Key shared by newInstance, which writes the URL, and onCreate, which reads it.
     */
    private static final String ARG_URL = "sURLToLoad";

    // Views
    private WebView                  m_webView;
    /**
     * Shown when a load starts and hidden when the page's content becomes visible or the page
     * finishes.
     */
    private ContentLoadingProgressBar m_loadingView;

    // Variables
    private String                   m_urlToLoad;

    /**
     * Grows by one entry per finished load, repeats included; isBackKeyBlocked takes entries from
     * its end.
     */
    private List<String> m_listUrlsLoaded = new ArrayList<>();      // Control of urls loaded

    /**
     * Keeping the URL in the arguments Bundle lets it survive when the framework recreates the
     * fragment.
     */
    public static WebViewFragment newInstance(String urlToLoad) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, urlToLoad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments m_urlToLoad stays null, and initialize then sets nothing up and loads
        // nothing.
        if (getArguments() != null) {
            m_urlToLoad = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

        initialize(rootView);

        return rootView;
    }


    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initialize(View view) {
        m_loadingView = view.findViewById(R.id.loadingView);
        m_webView = view.findViewById(R.id.webView);

        // A null or empty URL skips all setup, leaving a blank WebView with default clients.
        if( m_urlToLoad!=null && m_urlToLoad.length()>0 ) {

            // The callbacks reach the progress bar only through this weak reference and check it
            // for null before each use.
            final WeakReference<ContentLoadingProgressBar> weakLoading = new WeakReference<>(m_loadingView);

            // Its file chooser only proceeds when the hosting activity is MainActivity.
            m_webView.setWebChromeClient( new MyChromeWebViewClient( getActivity() ) );

            m_webView.setWebViewClient(new MyWebViewClient() {

                @Override
                public void launchExternalBrowser(Uri urlHRef) {
                    // Hands the URL to whatever app handles ACTION_VIEW for it, normally a
                    // browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(urlHRef);
                    WebViewFragment.this.startActivity(intent);
                }

                @Override
                public void onPageLoadFinished(String strUrl) {
                    if( weakLoading.get() != null )
                        weakLoading.get().hide();

                    // Recorded in completion order.
                    m_listUrlsLoaded.add( strUrl );

                }

                @Override
                public void onPageLoadStarted(String strUrl) {
                    // Covers loads started by link clicks.
                    if( weakLoading.get() != null )
                        weakLoading.get().show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String strUrl)
                {
                    return super.shouldOverrideUrlLoading(webview, strUrl);
                }


                // Also covers loads started by loadUrl, which do not pass through
                // shouldOverrideUrlLoading.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if( weakLoading.get() != null )
                        weakLoading.get().show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The super call is what reaches onPageLoadFinished; without it the URL list
                    // would stop growing and back navigation would stop working.
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    // Hides the spinner once the new page is about to be drawn, which is earlier
                    // than onPageFinished; this callback exists from API 23.
                    super.onPageCommitVisible(view, url);
                    if( weakLoading.get() != null )
                        weakLoading.get().hide();
                }

            });

            // Add javascript capability with the name android
            m_webView.addJavascriptInterface( new WebAppInterface( getContext()) , "android");

            WebSettings webSettings = m_webView.getSettings();
            // JavaScript is needed both by the pages and by the "android" bridge above.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            webSettings.setSupportMultipleWindows(true);

            // Pages loaded from file: URLs may not read other files or other origins; these
            // setters exist only from Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }

            m_webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(final String url, String userAgent, final String contentDisposition, String mimeType, long contentLength) {

                    // The download callback can arrive after the fragment has left its activity,
                    // so nothing is started then.
                    final Activity activity = getActivity();
                    if( activity==null || activity.isFinishing() )
                        return;

                    // check download permission
                    int permission = ActivityCompat.checkSelfPermission(WebViewFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean isPermissionOk = permission == PackageManager.PERMISSION_GRANTED;

                    if(!isPermissionOk ) {       // Must request to user need permission
                        // The permission is requested from the fragment with request code 0 and
                        // the download is dropped, so the user must start it again once access is
                        // granted.
                        final int RC_WRITE_EXTERNAL_STORAGE = 0;
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                RC_WRITE_EXTERNAL_STORAGE);
                        return;
                    }


                    // Start download

                    // DownloadManager takes only http and https URLs; a blob or data URL lives
                    // in the page.
                    if (!URLUtil.isNetworkUrl(url)) {
                        Toast.makeText(activity, R.string.error_downloading_file, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The page's cookies and user agent are copied onto the request so that
                    // downloads behind a session are fetched as the page would fetch them.
                    final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setMimeType(mimeType);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getString(R.string.downloading_file));
                    final String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    request.setTitle( fileName );
                    // The system notification stays visible after the download completes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved in the public Downloads folder under the same guessed name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));

                    final DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    Toast
                            .makeText(WebViewFragment.this.getContext(), WebViewFragment.this.getString( R.string.downloading_file_name, fileName ), Toast.LENGTH_SHORT)
                            .show();

                    // enqueue inserts into the download provider, so it runs off the UI thread;
                    // the returned ID is only available inside this thread.
                    new Thread("Browser download") {
                        public void run() {
                            long downloadID = dm.enqueue(request);
                            // Save the downloadID list to display the message on download completed.
                            DataManager.getSingleton().addDownloadIdPending( downloadID );
                        }
                    }.start();

                }
            });

            m_webView.loadUrl( m_urlToLoad );
        }
    }

    /**
     * Returns true when the back press was used to go back a page in the WebView.
     */
    @Override
    public boolean isBackKeyBlocked() {
        // Check if we had more than one url loaded in the webView. In this case go back deleting the last url
        if( m_listUrlsLoaded.size()>1 ) {
            // Example: with [A, B] loaded, B is dropped and then A is removed and reloaded; when A
            // finishes, onPageLoadFinished adds it back and the list is [A] again.
            m_listUrlsLoaded.remove( m_listUrlsLoaded.size()-1 );

            String lastUrl = m_listUrlsLoaded.remove( m_listUrlsLoaded.size()-1 );

            // Load the previous url
            m_webView.loadUrl( lastUrl );

            return true;        // Block back key
        }

        // With zero or one URL recorded, the back key falls through to its default handling.
        return false;       // Back key inactive
    }

}
