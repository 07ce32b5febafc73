/*
 * Covers MainActivity after a real login: drawer badges and the toolbar icon, the home counters,
 * and server pages loaded into the content fragment. It also covers what those pages reach through
 * their WebView (JavaScript toasts and alerts, file uploads and downloads), plus the QR reader and
 * the about dialog. The tests take the WebViewClient, WebChromeClient, download listener and
 * JavaScript interface from the WebView's shadow and call them as a page would.
 * ShadowFileChooserParams supplies parseResult, and MediaScanner answers the media authority the
 * camera path calls. Permissions are granted through the application's shadow between calls, so a
 * refused call can be repeated once granted.
 */
package com.norlalix.autocontrol.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.Result;
import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.view.webview.WebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends AppTest {
    /**
     * Prefix of every URL the app loads in these tests; expected URLs append the controller and
     * &app=true, for example SERVER + "alarma&app=true".
     */
    private static final String SERVER = "https://pool-control.example/index.php?controller=";

    /**
     * Runs pending main-looper work first so that a just-committed fragment transaction is in
     * place, then returns whatever fills content_main.
     */
    private static Fragment front(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /**
     * The badge is the drawer item's action view. A hidden badge gives null, so an assertion can
     * tell no badge from a badge with text.
     */
    private static String badge(Menu menu, int id) {
        TextView badge = (TextView) menu.findItem(id).getActionView();
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    /**
     * Resource id the toolbar's navigation icon was created from, used to tell ic_menu from
     * ic_menu_badge.
     */
    private static int navigationIcon(MainActivity main) {
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    /**
     * Fails unless the drawer accepts the id, then returns the WebView inside the fragment that
     * now fills content_main.
     */
    private static WebView openPage(MainActivity main, int navigationId) {
        assertTrue(main.navigateTo(navigationId));
        return front(main).getView().findViewById(R.id.webView);
    }

    /**
     * Grants at application level, so the activity's later permission checks pass.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void theDrawerShowsTheBadgesAndTheToolbarIconMarksThem() {
        Menu menu = ((NavigationView) login("operario", "agua2024").findViewById(R.id.nav_view)).getMenu();
        assertEquals("3 new", badge(menu, R.id.nav_incidencia));
        assertEquals("1 new", badge(menu, R.id.nav_alarms));
        assertNull(badge(menu, R.id.nav_tasks_mine));
        // Counts show as "N new", a zero count hides the view so badge gives null, and the 120
        // work requests are shown capped as +99 new.
        assertEquals("+99 new", badge(menu, R.id.nav_work_request));

        // plan_tareas on the admin user drives both the my-tasks badge and the toolbar icon: 0
        // gives the plain ic_menu, and 5 gives ic_menu_badge with 5 new. The value is set before
        // each login so that login's reply carries it.
        server.getUser("admin").addProperty("plan_tareas", 0);
        MainActivity main = login("admin", "admin2024");
        assertEquals(R.drawable.ic_menu, navigationIcon(main));
        server.getUser("admin").addProperty("plan_tareas", 5);
        main = login("admin", "admin2024");
        assertEquals(R.drawable.ic_menu_badge, navigationIcon(main));
        assertEquals("5 new", badge(((NavigationView) main.findViewById(R.id.nav_view)).getMenu(), R.id.nav_tasks_mine));
    }

    @Test
    public void homeShowsTheCountsOpensTheirPagesAndRefreshesThemOnReturn() {
        MainActivity main = login("operario", "agua2024");
        Fragment home = front(main);
        assertTrue(home instanceof HomeFragment);
        assertEquals("Incidencias: 3", ((Button) home.getView().findViewById(R.id.button_incidences)).getText().toString());
        assertEquals("Órdenes de trabajo: 120", ((Button) home.getView().findViewById(R.id.button_work_requests)).getText().toString());

        // The alarms button opens the alarma page in a WebView fragment and sets the action bar
        // title to Alarmas.
        home.getView().findViewById(R.id.button_alarms).performClick();
        assertEquals(SERVER + "alarma&app=true", shadowOf((WebView) front(main).getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Alarmas", main.getSupportActionBar().getTitle());

        // Going back from the page returns home and the counts are fetched again, so the changed
        // numalarmas of 4 shows both on the button and in the drawer. The wait is needed because
        // that refresh completes asynchronously. A second back from home finishes the activity.
        server.getUser("operario").addProperty("numalarmas", 4);
        main.onBackPressed();
        waitFor(() -> front(main).getView() != null
                && ((Button) front(main).getView().findViewById(R.id.button_alarms)).getText().toString().equals("Alarmas: 4"));
        assertEquals("4 new", badge(((NavigationView) main.findViewById(R.id.nav_view)).getMenu(), R.id.nav_alarms));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDrawerEntryOpensItsPageOfflineNothingAndBackStepsThroughThePages() {
        MainActivity main = login("operario", "agua2024");
        WebView web = openPage(main, R.id.nav_calendar);
        assertEquals(SERVER + "task_calendar&app=true", shadowOf(web).getLastLoadedUrl());
        // JavaScript is enabled on the page's WebView.
        assertTrue(web.getSettings().getJavaScriptEnabled());

        setOnline(false);
        Fragment calendar = front(main);
        // Offline, navigateTo returns false, shows the not-available-offline toast and leaves the
        // calendar fragment in front.
        assertFalse(main.navigateTo(R.id.nav_tools));
        assertEquals(main.getString(R.string.not_available_offline), ShadowToast.getTextOfLatestToast());
        assertSame(calendar, front(main));

        setOnline(true);
        // The two onPageFinished calls build a page history inside the same fragment. The first
        // back reloads the earlier calendar URL in the same WebView without changing fragment, and
        // only the second back returns to home.
        shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "task_calendar&app=true");
        shadowOf(web).getWebViewClient().onPageFinished(web, SERVER + "task_calendar&mes=2&app=true");
        main.onBackPressed();
        assertSame(calendar, front(main));
        assertEquals(SERVER + "task_calendar&app=true", shadowOf(web).getLastLoadedUrl());
        main.onBackPressed();
        assertTrue(front(main) instanceof HomeFragment);
    }

    @Test
    public void thePageCanShowAToastAndAnAlertThatOkConfirms() {
        WebView web = openPage(login("operario", "agua2024"), R.id.nav_tasks_mine);
        ((WebAppInterface) shadowOf(web).getJavascriptInterface("android")).showToast("Tarea guardada");
        assertEquals("Tarea guardada", ShadowToast.getTextOfLatestToast());

        // One-slot array, because the anonymous receiver can only capture effectively final
        // locals.
        final boolean[] confirmed = {false};
        // The receiver runs when the alert's result is completed, which is how the test sees the
        // OK button confirm the page's alert.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = true;
            }
        });
        // onJsAlert returns true and shows the page's message in a support AlertDialog instead of
        // the engine's own alert.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, SERVER, "Faltan datos", result));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Faltan datos", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
    }

    /** What a page's file input asks for. */
    private static WebChromeClient.FileChooserParams accepting(final String type) {
        // Only getMode and getAcceptTypes carry values. createIntent returns null, yet the tests
        // still see a chooser intent whose type follows getAcceptTypes.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Robolectric has no WebView provider: this answers as the platform's does. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            // A file comes back only for RESULT_OK with an intent that carries data; a cancel, a
            // null intent or an intent without data all give null.
            return (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) ? new Uri[]{intent.getData()} : null;
        }
    }

    /** The platform hands a camera's file to the media scanner, which Robolectric lacks. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void anUploadAsksForPermissionsThenHandsThePickedFileOrNothingToThePage() {
        MainActivity main = login("operario", "agua2024");
        WebView web = openPage(main, R.id.nav_incidencia);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        WebChromeClient.FileChooserParams pdf = accepting("application/pdf");
        WebChromeClient.FileChooserParams image = accepting("image/*");
        // One-slot holder, because the lambda can only capture effectively final variables; each
        // page callback replaces its content.
        final Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> page = value -> received[0] = value;

        // Without the camera permission the chooser is refused with false and CAMERA is requested.
        // After the camera and both storage permissions are granted, the same call is accepted.
        assertFalse(client.onShowFileChooser(web, page, pdf));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        assertTrue(client.onShowFileChooser(web, page, pdf));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The started chooser wraps an intent whose type is the page's accept type, and the picked
        // URI reaches the page callback as a one-element array.
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://documents/informe.pdf");
        main.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        assertTrue(client.onShowFileChooser(web, page, pdf));
        // A cancelled pick passes null to the page callback.
        main.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // received is preset to an empty array so the null delivery can be seen. RESULT_OK with an
        // intent lacking data shows the upload error toast, passes null and clears uploadMessage.
        received[0] = new Uri[0];
        assertTrue(client.onShowFileChooser(web, page, pdf));
        main.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent());
        assertEquals(main.getString(R.string.error_uploading_file), ShadowToast.getTextOfLatestToast());
        assertNull(received[0]);
        assertNull(main.uploadMessage);

        // Registering a camera activity for ACTION_IMAGE_CAPTURE and the MediaScanner provider
        // lets the image chooser add a capture intent as its single initial intent. A RESULT_OK
        // with no intent is then taken as the photo and returned as a file in the public Pictures
        // directory.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        assertTrue(client.onShowFileChooser(web, page, image));
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        main.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, null);
        assertEquals(pictures.getPath(), new File(received[0][0].getPath()).getParent());

        assertTrue(client.onShowFileChooser(web, page, accepting("")));
        chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void aDownloadNeedsThePermissionThenIsQueuedAndItsEndIsTold() {
        MainActivity main = login("operario", "agua2024");
        WebView web = openPage(main, R.id.nav_admin_doc_management);
        String url = SERVER + "gestordoc&file=7";
        // The first download is attempted before storage permission, so it only requests
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=informe.pdf", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A blob: URL is refused with the download error toast.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + SERVER + "gestordoc", "agent", null, "application/pdf", 10);
        assertEquals(main.getString(R.string.error_downloading_file), ShadowToast.getTextOfLatestToast());
        // A normal URL shows Descargando plus the filename taken from the Content-Disposition
        // header, and queues a DownloadManager request titled with that name.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=informe.pdf", "application/pdf", 10);
        assertEquals("Descargando informe.pdf", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request is queued asynchronously, so the test waits for the count and then scans ids
        // from 0 for the one the shadow holds, because the id is not handed to the test.
        waitFor(() -> downloads.getRequestCount() == 1);
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        final long downloadId = id;
        // DataManager records the id as pending; the completion broadcast for that id then shows
        // the download_completed toast.
        waitFor(() -> DataManager.getSingleton().isDownloadPending(downloadId));
        assertEquals("informe.pdf", shadowOf(downloads.getRequest(id)).getTitle());

        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals(main.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theQrReaderNeedsTheCameraAndOpensOnlyTheServersPages() {
        MainActivity main = login("operario", "agua2024");
        // Without CAMERA the QR entry only requests the permission and adds no dialog. Once the
        // permission is granted, the dialog is added under its class's simple name as tag, and
        // Cancel dismisses it.
        main.navigateTo(R.id.nav_qr_reader);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(QrReaderFragmentDialog.class.getSimpleName()));

        grant(Manifest.permission.CAMERA);
        main.navigateTo(R.id.nav_qr_reader);
        QrReaderFragmentDialog dialog = (QrReaderFragmentDialog) main.getSupportFragmentManager().findFragmentByTag(QrReaderFragmentDialog.class.getSimpleName());
        assertTrue(dialog.getDialog().isShowing());
        dialog.getView().findViewById(R.id.fragment_qr_reader_button_cancel).performClick();
        assertFalse(dialog.getDialog().isShowing());

        Fragment home = front(main);
        // A URL on another host and plain text both leave the home fragment in front.
        main.onQrReaded("https://otro.example/index.php");
        main.onQrReaded("texto");
        assertSame(home, front(main));

        main.navigateTo(R.id.nav_qr_reader);
        dialog = (QrReaderFragmentDialog) main.getSupportFragmentManager().findFragmentByTag(QrReaderFragmentDialog.class.getSimpleName());
        // A scan of a server page fed through handleResult loads that URL in a WebView page titled
        // with qr_reader_url.
        dialog.handleResult(new Result(SERVER + "vaso&id=2", null, null, null));
        assertEquals(SERVER + "vaso&id=2", shadowOf((WebView) front(main).getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.qr_reader_url), main.getSupportActionBar().getTitle());
    }

    @Test
    public void aboutShowsTheAppNameVersionAndLegalStatement() {
        MainActivity main = login("operario", "agua2024");
        // The about item opens a platform AlertDialog, not the support one used for page alerts.
        // Its message is the version, a blank line and the legal statement.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("AutoControl", shadowOf(dialog).getTitle().toString());
        assertEquals("1.12\n\n" + main.getString(R.string.app_legal_statement), shadowOf(dialog).getMessage().toString());
    }
}
