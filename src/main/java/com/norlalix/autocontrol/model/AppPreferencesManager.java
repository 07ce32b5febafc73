/*
 * Keeps the last login, password, role, push registration token, remember-password flag and the
 * set of read push ids in memory, backed by the app's default SharedPreferences. The single
 * instance loads every value once when it is built. Each setter then changes its field and
 * rewrites all values together, so reads always come from the in-memory fields. The read ids are
 * stored as one comma-joined string.
 */
package com.norlalix.autocontrol.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.norlalix.autocontrol.MyApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppPreferencesManager {
    private static AppPreferencesManager m_singleton;
    private SharedPreferences m_preferences;
    private String m_lastLogin;
    private String m_lastPwd;
    private String m_lastUserRole;
    private String m_pushRegistrationToken;
    private Set<String> m_pushNotificationsRead;
    private boolean m_rememberPwd;

    /**
     * m_rememberPwd is set to true before loading so that true becomes its default when no stored
     * value exists. The string fields start null and stay null when their key is absent.
     */
    private AppPreferencesManager() {
        m_pushNotificationsRead = new HashSet<>();
        m_rememberPwd = true;
        m_preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        loadUserPreferences();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two threads that both saw null from each building one.
     */
    public static AppPreferencesManager getSingleton() {
        if (m_singleton  == null) { // check before instantiate and synchronizing.
            synchronized(AppPreferencesManager.class){
                if (m_singleton == null) { // check after synchronized
                    m_singleton = new AppPreferencesManager();
                }
            }
        }
        return m_singleton;
    }

    private void loadUserPreferences() {
        // Each field's current value is passed as the default, so a missing key leaves it as the
        // constructor set it.
        m_lastLogin = m_preferences.getString("m_lastLogin", m_lastLogin);
        m_lastPwd = m_preferences.getString("m_lastPwd", m_lastPwd);
        m_lastUserRole = m_preferences.getString("m_lastUserRole", m_lastUserRole);
        m_pushRegistrationToken = m_preferences.getString("m_pushRegistrationToken", m_pushRegistrationToken);
        m_rememberPwd = m_preferences.getBoolean("m_rememberPwd", m_rememberPwd);
        String pushNotificationsRead = m_preferences.getString("m_pushNotificationsRead", "");
        // An empty stored string means no ids are stored; splitting it would add one empty-string
        // id, so it is skipped.
        if ((pushNotificationsRead != null) && (pushNotificationsRead.length() > 0)) {
            m_pushNotificationsRead.clear();
            final String delims = ",";
            String[] tokens = pushNotificationsRead.split(delims);
            m_pushNotificationsRead.addAll(Arrays.asList(tokens));
        }
    }

    private void saveUserPreferences() {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putString("m_lastLogin", m_lastLogin);
        editor.putString("m_lastPwd", m_lastPwd);
        editor.putString("m_lastUserRole", m_lastUserRole);
        editor.putString("m_pushRegistrationToken", m_pushRegistrationToken);
        editor.putBoolean("m_rememberPwd", m_rememberPwd);
        String pushNotificationsRead = "";
        if (m_pushNotificationsRead.size() > 0) {
            // Example: the set {a1, b2} prints as "[a1, b2]". Removing spaces gives "[a1,b2]", and
            // the substring drops the brackets to give "a1,b2", the form loadUserPreferences
            // splits on commas.
            pushNotificationsRead = m_pushNotificationsRead.toString().replace(" ", "");
            pushNotificationsRead = pushNotificationsRead.substring(1, pushNotificationsRead.length() - 1);
        }
        editor.putString("m_pushNotificationsRead", pushNotificationsRead);
        // apply writes in the background; the fields are already updated, so reads made right
        // after see the new values.
        editor.apply();
    }

    public void setLastUserLogin(String sLastLogin, String sLastPwd, String sLastUserRole) {
        m_lastLogin = sLastLogin;
        m_lastPwd = sLastPwd;
        m_lastUserRole = sLastUserRole;
        saveUserPreferences();
    }
    public void setPushRegistrationToken(String sPushRegistrationToken) {
        m_pushRegistrationToken = sPushRegistrationToken;
        saveUserPreferences();
    }

    public String getLastLogin() {
        return m_lastLogin;
    }
    public String getLastPwd() {
        return m_lastPwd;
    }
    public String getPushRegistrationToken() {
        return m_pushRegistrationToken;
    }
    public String getLastUserRole() {
        return m_lastUserRole;
    }
    /**
     * The id is trimmed before storing so that isPushAsRead, which also trims, matches ids with
     * stray whitespace. A null id is ignored and nothing is saved.
     */
    public void addPushAsRead(@Nullable String sid) {
        if (sid != null) {
            m_pushNotificationsRead.add(sid.trim());
            saveUserPreferences();
        }
    }
    public boolean isPushAsRead(@Nullable String sId) {
        if (sId != null) {
            return m_pushNotificationsRead.contains(sId.trim());
        }
        return false;
    }

    public boolean isRememberPwd() {
        return m_rememberPwd;
    }

    public void setRememberPwd(boolean rememberPwd) {
        this.m_rememberPwd = rememberPwd;
        saveUserPreferences();
    }
}
