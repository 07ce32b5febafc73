/*
 * Reads a login and a password and checks that both are filled in. When the device is online it
 * authenticates through DataManager; offline, it compares them with the login and password that
 * AppPreferencesManager last stored. Either success starts MainActivity and finishes this
 * activity, and failures show a toast. The remember-password choice is stored before any check and
 * prefills the password field on the next start.
 */
package com.norlalix.autocontrol.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.common.TaskCallback;
import com.norlalix.autocontrol.common.TaskError;
import com.norlalix.autocontrol.common.UtilsHelper;
import com.norlalix.autocontrol.model.AppPreferencesManager;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.UserResponse;

/**
 * Launcher: logs the user in and opens MainActivity. Offline, the remembered login and password
 * open MainActivity without the server.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText m_etLogin;
    private EditText m_etPassword;
    private CheckBox m_cbRememberPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        m_etLogin = findViewById(R.id.editText_login);
        m_etPassword = findViewById(R.id.editText_password);
        m_cbRememberPwd = findViewById(R.id.checkBox_rememberPwd);

        // Prefills the last login always, and the stored password only when remembering was
        // chosen.
        AppPreferencesManager prefs = AppPreferencesManager.getSingleton();
        m_etLogin.setText(prefs.getLastLogin());
        m_cbRememberPwd.setChecked(prefs.isRememberPwd());
        if (prefs.isRememberPwd()) {
            m_etPassword.setText(prefs.getLastPwd());
        }

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });
    }

    /**
     * The login is trimmed but the password is not, so spaces in a password count; an empty field
     * gets an error mark and stops the login.
     */
    private void onClickLogin() {
        UtilsHelper.hideKeyboard(this);
        String sLogin = m_etLogin.getText().toString().trim();
        String sPassword = m_etPassword.getText().toString();
        if (TextUtils.isEmpty(sLogin)) {
            m_etLogin.setError(getString(R.string.error_field_required));
            return;
        }
        if (TextUtils.isEmpty(sPassword)) {
            m_etPassword.setError(getString(R.string.error_field_required));
            return;
        }

        boolean rememberPwd = m_cbRememberPwd.isChecked();
        AppPreferencesManager prefs = AppPreferencesManager.getSingleton();
        // Saved before the network check, so the choice is kept even when the login then fails.
        prefs.setRememberPwd(rememberPwd);

        // Offline, the entry is checked only against the stored login and password; a correct
        // password for a different user, for example, is refused with the not-available toast.
        if (!UtilsHelper.isNetworkOnline(this)) {
            // Sin conexión solo se entra con las credenciales recordadas: los formularios funcionan en local
            if (sLogin.equals(prefs.getLastLogin()) && sPassword.equals(prefs.getLastPwd())) {
                openMainActivity();
            } else {
                Toast.makeText(this, R.string.not_available_offline, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Only success leaves this screen; on error the TaskError text is shown and the fields
        // stay as typed.
        DataManager.getSingleton().authenticate(sLogin, sPassword, false, this, rememberPwd, new TaskCallback<UserResponse>() {
            @Override
            public void success(@NonNull UserResponse result) {
                openMainActivity();
            }

            @Override
            public void error(@NonNull TaskError error) {
                Toast.makeText(LoginActivity.this, error.getError(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void completed() {
            }
        });
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so back from MainActivity does
        // not return here.
        finish();
    }
}
