/*
 * Runs the main screen: a navigation drawer whose entries each put a fragment into the content
 * container. Most entries open a server page in a web view; the others open home, notifications,
 * the form pool, the QR scanner or logout. onCreate sets up the toolbar and drawer, shows or hides
 * entries by the stored user role, and keeps the drawer menu in a weak reference. It then styles
 * four badge views and navigates home, and navigateTo depends on that stored menu. Badge counts
 * come from the DataManager singleton. The activity also returns file-chooser results to a pending
 * web callback and loads scanned QR URLs that point at the server.
 */
package com.norlalix.autocontrol.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.common.UtilsHelper;
import com.norlalix.autocontrol.model.AppPreferencesManager;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.view.list_pool_forms.ListPoolFormsFragment;
import com.norlalix.autocontrol.view.notifications.NotificationsFormsFragment;
import com.norlalix.autocontrol.view.webview.WebViewFragment;
import com.serarni.aboutdialog.AboutDialog;

import java.lang.ref.WeakReference;

/**
 * Implementing the QR dialog listener is required, because QrReaderFragmentDialog.onAttach throws
 * if its context does not implement it.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, QrReaderFragmentDialog.QrReaderFragmentDialogListener {
    private DrawerLayout m_drawer;
    private Toolbar m_toolbar;


    /**
     * The badge views are taken from the drawer items' action views in onCreate. Each may be null,
     * so every use checks for null first.
     */
    private TextView m_tvBadgeIncidents;
    @Nullable
    private TextView m_tvBadgeAlarms;
    private TextView m_tvBadgePlanTasks;
    private TextView m_tvBadgePlanWorkRequest;

    /**
     * Holds the drawer menu weakly. navigateTo returns false if this was never set or the menu has
     * been collected.
     */
    private WeakReference<Menu> m_weakMenu;

    /**
     * Public so code outside this class can store the camera photo Uri and the pending chooser
     * callback. onActivityResult reads both.
     */
    public Uri mPathPhotoUploadedFromCamera;
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * onActivityResult matches this request code and ignores any other.
     */
    public static final int REQUEST_SELECT_FILE = 1234;
    /**
     * Holds the item checked last, so it can be unchecked before another is checked and only one
     * entry shows as selected.
     */
    private WeakReference<MenuItem> m_lastItemChecked;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other request code is ignored. Without a pending callback there is nothing to
        // answer, so the method returns.
        if(requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;

            // On a cancel the page's chooser gets null, meaning no file was picked.
            if (resultCode == RESULT_CANCELED) {
                uploadMessage.onReceiveValue(null);
            }
            else if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // When the chooser returns no Uri, as with a camera capture, the photo Uri
                    // stored in mPathPhotoUploadedFromCamera is delivered instead; without one the
                    // page gets null, as on a cancel.
                    Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    if (results == null) {
                        if (mPathPhotoUploadedFromCamera == null) {
                            Toast.makeText(this, R.string.error_uploading_file, Toast.LENGTH_SHORT).show();
                        } else {
                            results = new Uri[]{mPathPhotoUploadedFromCamera};
                        }
                    }
                    uploadMessage.onReceiveValue(results);
                }
                // The callback is cleared once answered, so a later result cannot be delivered to
                // it a second time.
                uploadMessage = null;
           }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        m_toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(m_toolbar);

        // Inicialitzar el drawMenu
        m_drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar button to the drawer. Its onDrawerSlide override also hides
        // the soft keyboard while the drawer moves.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, m_drawer, m_toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Se oculta el teclado por si estaba visible al desplazar el drawer
                UtilsHelper.hideKeyboard(MainActivity.this);
            }

        };
        m_drawer.setDrawerListener(toggle);
        // syncState matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This must run before navigateTo, because it stores the menu that navigateTo searches.
        updateViewNavigationOptions(navigationView);

        // A menu item may have no action view. In that case the badge field stays null and is
        // skipped in initializeBadge and updateViewBadges.
        m_tvBadgeIncidents = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_incidencia));
        initializeBadge(m_tvBadgeIncidents);
        m_tvBadgeAlarms = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_alarms));
        initializeBadge(m_tvBadgeAlarms);
        m_tvBadgePlanTasks = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_tasks_mine));
        initializeBadge(m_tvBadgePlanTasks);
        m_tvBadgePlanWorkRequest = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_work_request));
        initializeBadge(m_tvBadgePlanWorkRequest);
        // Shows the starting counts once the badge views have been styled.
        updateViewBadges();

        // Goes through the same path as a tap, so the home item is checked, the home fragment is
        // put in place and the title is set.
        navigateTo(R.id.nav_home);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads four counts from DataManager and turns each into badge text. A view is shown with that
     * text when the text is non-empty and hidden otherwise. If any badge is shown, the toolbar
     * icon switches to its badge variant. When HomeFragment is in front, it is told to refresh its
     * own badges too.
     */
    public void updateViewBadges() {
        int nIncidencies = DataManager.getSingleton().getPlanIncidencesBadge();
        int nAlarmas = DataManager.getSingleton().getAlarmsBadge();
        int nPlanifPlanEnCurso = DataManager.getSingleton().getPlanTasksBadge();
        int nPlanifPresupuesto = DataManager.getSingleton().getPlanWorkRequestsBadge();

        boolean tieneNotificaciones = false;
        if(m_tvBadgeIncidents != null) {
            String sIncidencia = getBadgeString(nIncidencies);
            if(sIncidencia.length() > 0) {
                m_tvBadgeIncidents.setVisibility(View.VISIBLE);
                m_tvBadgeIncidents.setText(sIncidencia);
                tieneNotificaciones = true;
            } else {
                m_tvBadgeIncidents.setVisibility(View.GONE);
            }
        }

        if(m_tvBadgeAlarms != null) {
            String sAlarma = getBadgeString(nAlarmas);
            if(sAlarma.length() > 0) {
                m_tvBadgeAlarms.setVisibility(View.VISIBLE);
                m_tvBadgeAlarms.setText(sAlarma);
                tieneNotificaciones = true;
            } else {
                m_tvBadgeAlarms.setVisibility(View.GONE);
            }

        }

        if(m_tvBadgePlanTasks != null) {
            String sTareaPlan = getBadgeString(nPlanifPlanEnCurso);
            if(sTareaPlan.length() > 0) {
                m_tvBadgePlanTasks.setVisibility(View.VISIBLE);
                m_tvBadgePlanTasks.setText(sTareaPlan);
                tieneNotificaciones = true;
            } else {
                m_tvBadgePlanTasks.setVisibility(View.GONE);
            }
        }

        if(m_tvBadgePlanWorkRequest != null) {
            String sPlanifTrabajo = getBadgeString(nPlanifPresupuesto);
            if(sPlanifTrabajo.length() > 0) {
                m_tvBadgePlanWorkRequest.setVisibility(View.VISIBLE);
                m_tvBadgePlanWorkRequest.setText(sPlanifTrabajo);
                tieneNotificaciones = true;
            } else {
                m_tvBadgePlanWorkRequest.setVisibility(View.GONE);
            }
        }

        // One icon stands for "some badge visible" and the other for "none visible".
        m_toolbar.setNavigationIcon(tieneNotificaciones ? R.drawable.ic_menu_badge : R.drawable.ic_menu);

        Fragment f = getFragmentInFront();
        if(f instanceof HomeFragment) {
            HomeFragment homeFragment = (HomeFragment) f;
            homeFragment.updateBadges();
        }
    }
    /**
     * Formats a count: 150 gives "+99 new", 7 gives "7 new", and 0 or any negative count gives "".
     * updateViewBadges hides a badge when it gets the empty string.
     */
    private String getBadgeString(int nBadges) {
        String sReturn;
        if(nBadges > 99) {
            sReturn = "+99";
        } else if(nBadges > 0) {
            sReturn = "" + nBadges;
        } else {
            sReturn = "";
        }

        // Muestra "new" despues del numero de notificaciones
        if(sReturn.length() > 0) {
            sReturn += " new";
        }
        return sReturn;
    }

    /**
     * Skips null views, because a menu item may have no action view.
     */
    private void initializeBadge(@Nullable  TextView tv) {
        if(tv!= null) {
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTypeface(null,Typeface.BOLD);
            tv.setTextColor(ContextCompat.getColor(this,R.color.badge_menu));
        }
    }

    /**
     * Fills the header with the last login name and shows or hides entries by the stored role,
     * compared without regard to case. "admin" and "superadmin" show the admin and configuration
     * groups, and only "superadmin" also shows the super-admin group. Any role that contains
     * "operario" hides three planning entries. With a null role the menu keeps its default
     * visibility.
     */
    private void updateViewNavigationOptions(NavigationView navigationView){
        View v = navigationView.getHeaderView(0);
        TextView tvUserName = v.findViewById(R.id.textView_userName);
        if (tvUserName != null) {
            tvUserName.setText(AppPreferencesManager.getSingleton().getLastLogin());
        }

        String sRole = AppPreferencesManager.getSingleton().getLastUserRole();
        Menu menu = navigationView.getMenu();
        if(sRole != null) {
            if(sRole.toLowerCase().equals("admin") || sRole.toLowerCase().equals("superadmin")) {
                menu.findItem(R.id.admin).setVisible(true);
                menu.findItem(R.id.configuration).setVisible(true);
            }

            if(sRole.toLowerCase().equals("superadmin")) {
                menu.findItem(R.id.super_admin).setVisible(true);
            }

            if(sRole.toLowerCase().contains("operario")) {
                menu.findItem(R.id.nav_tasks_plan).setVisible(false);
                menu.findItem(R.id.nav_tasks_templates).setVisible(false);
                menu.findItem(R.id.nav_work_templates).setVisible(false);
            }
        }

        // Stored only here, so navigation by id works only after this method has run.
        m_weakMenu = new WeakReference<>(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A null title falls back to the app name. Nothing happens if there is no action bar.
     */
    private void updateViewTabBarTitle(@Nullable String title) {
        if(title == null) {
            title = getString(R.string.app_name);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
                actionBar.setTitle(title);
        }
    }

    /**
     * The back key closes the drawer first. A FragmentEx that reports back as blocked swallows the
     * press. On the home screen the default handling runs and leaves the activity; on any other
     * screen it returns to home.
     */
    @Override
    public void onBackPressed() {
        if (m_drawer.isDrawerOpen(GravityCompat.START)) {
            m_drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragmentInFront = getFragmentInFront();
            if (fragmentInFront != null && fragmentInFront instanceof FragmentEx && ((FragmentEx) fragmentInFront).isBackKeyBlocked()) {
                // Se comprueba si esta el Fragment bloqueado
            } else {
                if(fragmentInFront instanceof HomeFragment) {
                    super.onBackPressed();
                } else {
                    navigateTo(R.id.nav_home);
                }
            }
        }
    }

    /**
     * Returns whatever fragment sits in the content container, or null if there is none.
     */
    private Fragment getFragmentInFront() {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentById(R.id.content_main);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Looks up the id in the stored drawer menu and handles it exactly as a user tap would. It
     * returns false if the menu is unavailable or does not contain the item.
     */
    public boolean navigateTo(@IdRes int itemId) {
        if(m_weakMenu != null) {
            Menu menu = m_weakMenu.get();
            if(menu != null) {
                MenuItem item = menu.findItem(itemId);
                if(item != null) {
                    return onNavigationItemSelected(item);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch(id) {
            // The toolbar notifications action reuses drawer navigation, so that entry gets
            // checked as well.
            case R.id.action_notifications:
                navigateTo(R.id.nav_notifications);
                return true;
            case R.id.action_about:
                AboutDialog dlg = new AboutDialog(this, R.string.app_name, "1.12", -1, R.string.app_legal_statement, R.mipmap.ic_launcher);
                dlg.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        if(m_lastItemChecked != null && m_lastItemChecked.get() != null) {
            MenuItem itemLastChecked = m_lastItemChecked.get();
            itemLastChecked.setChecked(false);
        }

        int id = item.getItemId();
        item.setChecked(true);
        m_lastItemChecked = new WeakReference<>(item);

        String sTitle = item.getTitle().toString();
        return onNavigationItemSelectedById(id, sTitle);
    }

    /**
     * Picks a fragment and title for the id. Two flags go with the choice: checkNetwork defaults
     * to true, and updateBadges marks badge counts for refresh. The badge flag is applied before
     * the network test, so it is set even when the method then returns false offline. In that case
     * no fragment is replaced, the title is unchanged and the drawer stays open. Entries that
     * create no fragment leave the current screen in place.
     */
    private boolean onNavigationItemSelectedById(@IdRes int id, String sTitle) {
        Fragment fragment = null;
        String title = null;
        boolean checkNetwork = true;
        boolean updateBadges = false;
        switch(id) {
            case R.id.nav_home:
                fragment = HomeFragment.newInstance();
                title = sTitle;
                break;
            case R.id.nav_notifications:
                fragment = NotificationsFormsFragment.newInstance();
                title = sTitle;
                break;
            // The form pool is the only fragment screen allowed offline.
            case R.id.nav_pool_forms:
                fragment = ListPoolFormsFragment.newInstance();
                title = sTitle;
                checkNetwork = false;
                break;
            case R.id.nav_work_reports:
                // Each web entry opens the same server page script, and the query string selects
                // which list or module to show.
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_list&tipo=PT&app=true");
                title = sTitle;
                break;
            case R.id.nav_work_request:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_list&tipo=OT&app=true");
                title = sTitle;
                break;
            case R.id.nav_work_templates:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_list_recur&tipo=OT&p=1&app=true");
                title = sTitle;
                break;
            // Task, planned-task, incident and alarm screens all set updateBadges, because
            // visiting them can change the counts.
            case R.id.nav_tasks_mine:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_list&tipo=T&app=true");
                title = sTitle;
                updateBadges = true;
                break;
            case R.id.nav_tasks_templates:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_list_recur&tipo=T&p=1&app=true");
                title = sTitle;
                break;
            case R.id.nav_tasks_plan:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_list_recur&tipo=T&app=true");
                title = sTitle;
                updateBadges = true;
                break;
            case R.id.nav_calendar:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_calendar&app=true");
                title = sTitle;
                break;
            case R.id.nav_incidencia:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_incidencia&app=true");
                title = sTitle;
                updateBadges = true;
                break;
            case R.id.nav_alarms:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=alarma&app=true");
                title = sTitle;
                updateBadges = true;
                break;
            case R.id.nav_control_pannel:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=home&app=true");
                title = sTitle;
                break;
            // The QR entry opens a dialog instead of a screen. Title stays null, so the toolbar
            // title is not changed.
            case R.id.nav_qr_reader:
                openQrReader();
                fragment = null;
                break;
            case R.id.nav_medicion:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=medicion&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_user:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=usuario&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_vaso:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=vaso&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_plans_areas:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_categories&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_email:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=email&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_stats:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=estadistica&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_notificaciones_app:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=notificacion&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_lab:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=medicion_lab&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_task_informe:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_informe&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_informe:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=informe&app=true");
                title = sTitle;
                break;
            case R.id.nav_admin_doc_management:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=gestordoc&app=true");
                title = sTitle;
                break;
            // Logout does not need the network. The activity finishes, so the later fragment and
            // title steps have no screen to show.
            case R.id.nav_close_session:
                redirectToLoginView();
                fragment = null;
                title = sTitle;
                checkNetwork = false;
                break;
            case R.id.nav_tools:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_herramienta_list&app=true");
                title = sTitle;
                break;
            case R.id.nav_teams:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_elemento_list&app=true");
                title = sTitle;
                break;
            case R.id.nav_supplies:
                fragment = WebViewFragment.newInstance("https://pool-control.example/index.php?controller=task_suministro_list&app=true");
                title = sTitle;
                break;
            // An unknown id only sets the title and closes the drawer.
            default:
                title = sTitle;
                break;
        }

        if(updateBadges) {
            // Only raises a pending flag in DataManager. The badge views are not redrawn here.
            DataManager.getSingleton().setUpdateBadgesPendingTrue();
        }

        // Entries that need the network show a toast offline and stop before anything changes on
        // screen.
        if(checkNetwork && !UtilsHelper.isNetworkOnline(this)) {
            Toast.makeText(this, R.string.not_available_offline, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // The fragment's simple class name is used as its tag.
            fm.beginTransaction().replace(R.id.content_main, fragment, fragment.getClass().getSimpleName()).commit();
        }

        if(title != null) {
            updateViewTabBarTitle(title);
        }
        // Closes the drawer after every successful selection.
        m_drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Without camera permission, only the system request is made. The dialog opens on a later call
     * once permission has been granted.
     */
    private void openQrReader(){
        if(!isPermissionCamera(this)){
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.CAMERA}, 2
            );
        } else {
            QrReaderFragmentDialog frag = new QrReaderFragmentDialog();
            // showNow commits at once, so the dialog is attached before this method returns.
            frag.showNow(getSupportFragmentManager(), QrReaderFragmentDialog.class.getSimpleName());
        }
    }

    /**
     * Finishing here removes the main screen, so back from the login screen does not return to it.
     */
    private void redirectToLoginView() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Static so any context can test camera permission without an instance of this activity.
     */
    public static boolean isPermissionCamera(Context context){
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionExternalFiles(Context context){
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Loads scanned text in a web view only if isServerUrl accepts it; anything else is silently
     * ignored. For example, a plain http address, or an https address on another host, leaves the
     * current screen unchanged. The toolbar shows a fixed QR title instead of the page title.
     */
    @Override
    public void onQrReaded(String qrContent) {
        if (!isServerUrl(qrContent)) {
            return;
        }
        WebViewFragment fragment = WebViewFragment.newInstance(qrContent);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment, fragment.getClass().getSimpleName())
                .commit();
        updateViewTabBarTitle(getString(R.string.qr_reader_url));
    }

    /**
     * Null gives false. Uri.parse does not reject bad input, but unparseable text yields a null
     * scheme or host, and the case-insensitive equality tests on those also give false. Only the
     * https scheme on the one expected host passes.
     */
    private static boolean isServerUrl(@Nullable String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "pool-control.example".equalsIgnoreCase(uri.getHost());
    }
}
