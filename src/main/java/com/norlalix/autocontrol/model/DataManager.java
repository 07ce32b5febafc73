/*
 * Holds the app's in-memory session. It logs in through ServerManager and keeps the resulting
 * UserResponse, the password and the time of the last server success, which it then uses for
 * badges, vaso lists, notifications and the push token. Forms go to the server either
 * asynchronously with callbacks or synchronously as a batch. Each form the server accepts is
 * stamped with a send date and rewritten to the local database through PoolFormDataSource. Vasos
 * returned at login are saved to the database so getListVasos can fall back to them when no
 * response is held.
 */
package com.norlalix.autocontrol.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.norlalix.autocontrol.MyApplication;
import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.common.TaskCallback;
import com.norlalix.autocontrol.common.TaskError;
import com.norlalix.autocontrol.common.ViewHelper;
import com.norlalix.autocontrol.persistence.DataSQLiteDbHelper;
import com.norlalix.autocontrol.persistence.PoolFormDataSource;
import com.norlalix.autocontrol.persistence.VasoDataSource;
import com.norlalix.autocontrol.server.ServerManager;
import com.norlalix.autocontrol.server.ServerResponse;
import com.norlalix.autocontrol.server.ServerResults;
import com.norlalix.autocontrol.view.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class DataManager {
    private static final String TAG_LOG = "DataManager";
    /**
     * Stays null until the first successful authenticate. The badge and user-name getters then
     * fall back to zero or an empty string.
     */
    private UserResponse m_userResponse;
    private String mPwdUserSession; // Para mantener la sesión de usuario sin tener que volver a introducirla
    private Date m_dtAuthenticated; // fecha última autenticación para control
    private static DataManager m_singleton;
    /**
     * Starts empty and is replaced whole by each successful loadNotificationsFromServer.
     */
    private List<Notification> m_listNotifications;
    private HashSet<Long> m_downloadFilesPending; // Guarda el id de los downloadmanager que no han finalizado

    private boolean m_bUpdateBadgesPending; // True si hay que actualizar el número de badges

    private DataManager() {
        m_listNotifications = new ArrayList<>();
        m_downloadFilesPending = new HashSet<>();
        m_bUpdateBadgesPending = false;
    }

    public static DataManager getSingleton() {
        //Double check locking pattern
        if (m_singleton  == null) { // check before instantiate and synchronizing.
            synchronized(DataManager.class){
                if (m_singleton == null) { // check after synchronized
                    m_singleton = new DataManager();
                }
            }
        }
        return m_singleton;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Conectividad / Última autenticación realizada
    ////////////////////////////////////////////////////////////////////////////

    public void setUpdateBadgesPendingTrue() {
        m_bUpdateBadgesPending = true;
    }

    /**
     * Silently reruns authenticate with the session's user name and password to refresh the
     * UserResponse, whose badge counts updateViewBadges then reads. Only a MainActivity gets a
     * view refresh. It is held weakly so a pending request does not keep a closed activity alive.
     */
    public void updateBadgesIfPending(Activity activity) {
        if (! m_bUpdateBadgesPending) return;
        final WeakReference<MainActivity> weakMainActivity = (activity instanceof MainActivity) ? new WeakReference<>((MainActivity)activity) : null;
        // Clearing the flag before the request makes any further call that arrives while this one
        // is in flight return at once. The error callback sets the flag again.
        m_bUpdateBadgesPending = false; // reset flag sin saber si luego irá bien o no
        authenticate(getUserName(), mPwdUserSession, true, activity, AppPreferencesManager.getSingleton().isRememberPwd(), new TaskCallback<UserResponse>() {
            @Override
            public void success(@NonNull UserResponse item) {
                if (weakMainActivity != null) {
                    MainActivity mainActivity = weakMainActivity.get();
                    // isFinishing is checked so the views of an activity that is closing are not
                    // touched.
                    if ((mainActivity != null) && (! mainActivity.isFinishing())) {
                        mainActivity.updateViewBadges();
                    }
                }
            }

            @Override
            public void error(@NonNull TaskError error) {
                m_bUpdateBadgesPending = true; // Mantiene el flag de pendiente si no se puede hacer el update
            }

            @Override
            public void completed() {}
        });
    }




    /**
     * Needs a successful response and a server success less than five minutes old. An older
     * session counts as not authenticated even though the response is still held.
     */
    public boolean isUserAuthenticated() {
        return (  (m_userResponse != null) && (m_userResponse.isSuccess()) && (! isNeededToAuthenticate()) );
    }
    public String getUserName() {
        return (m_userResponse != null) ? m_userResponse.getUserName() : "";
    }


    ////////////////////////////////////////////////////////////////////////////
    // logIn
    ////////////////////////////////////////////////////////////////////////////

    public void authenticate(final String sLogin, final String sPassword, final boolean silent, final Activity context, final boolean rememberPwd, @Nullable final TaskCallback<UserResponse> callback) {
        // A dialog appears only for a non-silent call that has an activity. It is dismissed only
        // in completed().
        final ProgressDialog pDlg = ((! silent) && (context != null))
                ? ViewHelper.showLoadingProgressDialog(context, context.getString(R.string.please_wait)) : null;
        ServerManager.getSingleton().authenticate(sLogin, sPassword, new TaskCallback<UserResponse>() {
            @Override
            public void success(@NonNull UserResponse response) {
                if (response.isSuccess()) {
                    // The session state is replaced only on a successful response. The stored user
                    // name is then overwritten with the login that was used.
                    mPwdUserSession = sPassword;
                    m_dtAuthenticated = new Date();
                    m_userResponse = response;
                    m_userResponse.setUserName(sLogin);
                    // When rememberPwd is false, credentials saved earlier are left as they are,
                    // not cleared.
                    if (rememberPwd) {
                        AppPreferencesManager.getSingleton().setLastUserLogin(sLogin, sPassword, m_userResponse.getRole());
                    }
                    // The token is sent after m_userResponse and m_dtAuthenticated are set,
                    // because sendPushRegistrationToken checks isUserAuthenticated and would skip
                    // otherwise.
                    saveVasosIntoDataBase(context, response.getListVasos());
                    sendPushRegistrationToken(AppPreferencesManager.getSingleton().getPushRegistrationToken());
                    if (callback != null) {
                        callback.success(m_userResponse);
                    }
                } else {
                    if (callback != null) {
                        callback.error(new TaskError(response.getMessage("Server response unexpected")));
                    }
                }
            }

            @Override
            public void error(@NonNull TaskError error) {
                Log.e(TAG_LOG, "authenticate() error " + error.getError());
                if (callback != null) {
                    callback.error(error);
                }
            }

            @Override
            public void completed() {
                if (pDlg != null) {
                    pDlg.dismiss();
                }
                if (callback != null) {
                    callback.completed();
                }
            }
        });
    }

    /**
     * Follows the same dialog and callback pattern as authenticate, but for one form. The callback
     * receives true only when the local save reports updated; any other result gives false, even
     * though the server accepted the form.
     */
    public void sendFormToServer(@NonNull final PoolForm form, final boolean silent, @NonNull final Context context, @Nullable final TaskCallback<Boolean> callback) {
        final ProgressDialog pDlg = (! silent)
                ? ViewHelper.showLoadingProgressDialog(context, context.getString(R.string.please_wait)) : null;
        ServerManager.getSingleton().sendFormToServer(form, new TaskCallback<ServerResponse>() {
            @Override
            public void success(@NonNull ServerResponse response) {
                if (response.isSuccess()) {
                    // A successful send refreshes the five-minute session window just as a login
                    // does.
                    m_dtAuthenticated = new Date();
                    // Actualiza el formulario con la fecha de envio de hoy y lo guarda en la base de datos
                    DataSQLiteDbHelper.EnumDataBaseResult result = onFormSentToServerOk(form);
                    if (callback != null) {
                        callback.success(result == DataSQLiteDbHelper.EnumDataBaseResult.updated);
                    }
                } else {
                    if (callback != null) {
                        callback.error(new TaskError(response.getMessage("Error desconocido")));
                    }
                }
            }

            @Override
            public void error(@NonNull TaskError error) {
                if (callback != null) {
                    callback.error(error);
                }
            }

            @Override
            public void completed() {
                if (pDlg != null) {
                    pDlg.dismiss();
                }
                if (callback != null) {
                    callback.completed();
                }
            }
        });
    }

    @NonNull
    private DataSQLiteDbHelper.EnumDataBaseResult onFormSentToServerOk(PoolForm form) {
        form.setDateSentToServer(new Date());
        final DataSQLiteDbHelper.EnumDataBaseResult savedResultIntoDb = saveFormIntoDataBase(form, MyApplication.getContext());
        Log.d(TAG_LOG, "onFormSentToServerOk() savedResultIntoDb: " + savedResultIntoDb.toString());
        return savedResultIntoDb;
    }

    @NonNull
    public List<String> sendFormsToServerSync(@NonNull List<PoolForm> list,  Context context) {
        boolean isAuthenticatedOk = true;
        if (isNeededToAuthenticate()) {
            AppPreferencesManager sets = AppPreferencesManager.getSingleton();
            String sLogin = sets.getLastLogin();
            String sPwd = sets.getLastPwd();
            UserResponse ur = ServerManager.getSingleton().authenticateSync(sLogin, sPwd);
            isAuthenticatedOk = ((ur != null) && (ur.isSuccess()));
        }

        List<String> listErrors = new ArrayList<>();
        if (isAuthenticatedOk) {
            for (PoolForm form : list) {
                if (! form.isDraft()) {
                    String err = ServerManager.getSingleton().sendFormToServer(form);
                    listErrors.add(err);
                    // TextUtils.isEmpty treats both null and "" as success.
                    if (TextUtils.isEmpty(err)) {
                        onFormSentToServerOk(form);
                        m_dtAuthenticated = new Date();
                    }
                }
            }
        } else {
            listErrors.add(context.getString(R.string.error_auth_background));
        }
        return listErrors;
    }

    private boolean isNeededToAuthenticate() {
        // The limit is 5·60·1000 = 300000 ms. A login 300001 ms ago needs a new one; one exactly
        // 300000 ms ago does not. With no login yet, the answer is always true.
        final long maxInterval = 5  * 60 * 1000;
        return			    (m_dtAuthenticated == null)
                || ((System.currentTimeMillis() - m_dtAuthenticated.getTime()) > maxInterval);
    }

    ////////////////////////////////////////////////////////////////////////////
    // E/S Formularios de la base de datos
    ////////////////////////////////////////////////////////////////////////////

    public DataSQLiteDbHelper.EnumDataBaseResult saveFormIntoDataBase(PoolForm form, @NonNull Context context)  {
        // Opens a new data source for each call and closes it afterwards. Any exception is logged
        // and reported as the error result.
        DataSQLiteDbHelper.EnumDataBaseResult result;
        try {
            PoolFormDataSource sds = new PoolFormDataSource(context);
            sds.openForWrite();
            result = sds.savePoolForm(form);
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "saveFormIntoDataBase() error: " + ex.getMessage());
            result = DataSQLiteDbHelper.EnumDataBaseResult.error;
        }
        return result;
    }

    public boolean removeFormIntoDataBase(PoolForm form, @NonNull Context context)  {
        boolean result;
        try {
            PoolFormDataSource sds = new PoolFormDataSource(context);
            sds.openForWrite();
            result = sds.removePoolForm(form);
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "removeFormIntoDataBase() error: " + ex.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Returns null on failure, while loadPendingPoolFormsFromDatabase returns an empty list.
     */
    public List<PoolForm> loadPoolFormsFromDatabase(Context context) {
        List<PoolForm> list = null;
        try {
            PoolFormDataSource sds = new PoolFormDataSource(context);
            sds.openForRead();
            list = sds.getListPoolForms();
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "loadPoolFormsFromDatabase() error: " + ex.getMessage());
        }
        return list;
    }

    /**
     * The form's date is the lookup key. The result is null when an exception occurs; otherwise it
     * is whatever getPoolForm returns.
     */
    public PoolForm loadPoolFormFromDatabase(Date formDate, Context context) {
        PoolForm form = null;
        try {
            PoolFormDataSource sds = new PoolFormDataSource(context);
            sds.openForRead();
            form = sds.getPoolForm(formDate);
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "loadPoolFormsFromDatabase() error: " + ex.getMessage());
        }
        return form;
    }

   public List<PoolForm> loadPendingPoolFormsFromDatabase(Context context) {
        // The list starts empty and is filled only from a non-null database result, so the caller
        // never gets null.
        List<PoolForm> list = new ArrayList<>();
       List<PoolForm> listDB;
        try {
            PoolFormDataSource sds = new PoolFormDataSource(context);
            sds.openForRead();
            listDB = sds.getListPoolFormsPendingToSend();
            if (listDB != null) {
                list.addAll(listDB);
            }
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "loadPoolFormsFromDatabase() error: " + ex.getMessage());
        }
        return list;
    }

    ////////////////////////////////////////////////////////////////////////////
    // E/S lista de vasos
    ////////////////////////////////////////////////////////////////////////////

    public List<Vaso> getListVasos(Context context) {
        // A held response, fresh or not, supplies the server's list. Otherwise the list saved at
        // the last successful login is read from the database.
        return (m_userResponse != null) ? m_userResponse.getListVasos() : loadVasosFromDataBase(context);
    }

    private List<Vaso> loadVasosFromDataBase(Context context) {
        // The empty list is kept if reading throws before the assignment.
        List<Vaso> res = new ArrayList<>();
        try {
            VasoDataSource sds = new VasoDataSource(context);
            sds.openForRead();
            res = sds.getListVasos();
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "loadVasosFromDataBase() error " + ex.getMessage());
        }
        return res;
    }

    private boolean saveVasosIntoDataBase(Context context, List<Vaso> listVasos) {
        boolean result = false;
        try {
            VasoDataSource sds = new VasoDataSource(context);
            sds.openForWrite();
            result = sds.saveItems(listVasos);
            sds.close();
        } catch (Exception ex) {
            Log.e(TAG_LOG, "saveVasosIntoDataBase() error " + ex.getMessage());
        }
        // A false result, whether from an exception or from saveItems, is logged as a warning.
        // Login goes on regardless.
        if (! result) {
            Log.w(TAG_LOG, "saveVasosIntoDataBase() warning, not saved OK");
        }
        return result;
    }



    ////////////////////////////////////////////////////////////////////////////
    // Notificaciones
    ////////////////////////////////////////////////////////////////////////////

    public void sendPushRegistrationToken(@Nullable String sRegistrationToken) {
        // Needs both a token and a live session. Otherwise it returns after a debug log. Server
        // results are only logged.
        if ((sRegistrationToken == null) || (! isUserAuthenticated())) {
            Log.d(TAG_LOG, "sendPushRegistrationToken() undone due to not enought data available");
            return;
        }
        ServerManager.getSingleton().sendPushRegistrationToken(m_userResponse.getUserId(), sRegistrationToken, new TaskCallback<ServerResponse>() {
            @Override
            public void success(@NonNull ServerResponse res) {
                Log.d(TAG_LOG, "sendPushRegistrationToken() result: " + res.getMessage(""));
            }

            @Override
            public void error(@NonNull TaskError error) {
                Log.d(TAG_LOG, "sendPushRegistrationToken() error: " + error.getError());
            }

            @Override
            public void completed() {

            }
        });
    }

    /**
     * Needs a held user response but not a fresh one. Without one, the callback gets an offline
     * error and completed() is not called.
     */
    public void loadNotificationsFromServer(@NonNull final Context context, @NonNull final TaskCallback<Boolean> callback) {
        if (m_userResponse == null) {
            callback.error(new TaskError(context.getString(R.string.not_available_offline)));
            return;
        }
        ServerManager.getSingleton().loadNotifications(m_userResponse.getUserId(), new TaskCallback<ServerResults<Notification>>() {
            @Override
            public void success(@NonNull ServerResults<Notification> results) {
                if (results.isSuccess()) {
                    m_listNotifications = results.getResults();
                    callback.success(true);
                } else {
                    callback.error(new TaskError(results.getMessage("Error desconocido")));
                }

            }

            @Override
            public void error(@NonNull TaskError error) {
                Log.e(TAG_LOG, "loadNotificationsFromServer() error " + error.getError());
                callback.error(error);
            }

            @Override
            public void completed() {
                callback.completed();
            }
        });
    }
    public List<Notification> getListNotifications() {
        return m_listNotifications;
    }

    /**
     * Each badge getter returns 0 when no user response is held.
     */
    public int getIncidencesBadge() {
        return (m_userResponse != null) ? m_userResponse.getBadgeIncidences() : 0;
    }
    public int getAlarmsBadge() {
        return (m_userResponse != null) ? m_userResponse.getBadgeAlarms() : 0;
    }
    public int getPlanIncidencesBadge() {
        return (m_userResponse != null) ? m_userResponse.getBadgePlanIncidences() : 0;
    }
    public int getPlanTasksBadge() {
        return (m_userResponse != null) ? m_userResponse.getBadgePlanTasks() : 0;
    }
    public int getPlanWorkRequestsBadge() {
        return (m_userResponse != null) ? m_userResponse.getBadgePlanWorkRequests() : 0;
    }

    /**
     * Nothing in this class removes ids, so the set only grows.
     */
    public void addDownloadIdPending(long downloadId) {
        m_downloadFilesPending.add(downloadId);
    }

    public boolean isDownloadPending(long downloadId) {
        return m_downloadFilesPending.contains(downloadId);
    }
}
