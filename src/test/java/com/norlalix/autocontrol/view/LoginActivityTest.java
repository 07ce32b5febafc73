/*
 * Exercises the login screen with Robolectric: prefilling from remembered preferences, empty-field
 * validation, server refusals, the offline fallback to remembered credentials, and the hand-off to
 * MainActivity with a drawer set by role and badges. The login, submitLogin, next, idle, waitFor
 * and setOnline helpers are inherited from AppTest. Tests that expect navigation read the started
 * activity, and tests that expect none check that nothing was started.
 */
package com.norlalix.autocontrol.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.AppPreferencesManager;
import com.norlalix.autocontrol.view.list_pool_forms.ListPoolFormsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * Callers also pass EditText ids; the cast works because EditText extends TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOpensTheLoginScreenPrefilledWithTheRememberedUser() {
        // The third argument is stored as the last role. After this call the screen restores both
        // fields with remember-password checked, while turning remember off afterwards keeps the
        // login but blanks the password.
        AppPreferencesManager.getSingleton().setLastUserLogin("operario", "agua2024", "operario");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("operario", text(activity, R.id.editText_login));
        assertEquals("agua2024", text(activity, R.id.editText_password));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_rememberPwd)).isChecked());

        AppPreferencesManager.getSingleton().setRememberPwd(false);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("operario", text(activity, R.id.editText_login));
        assertEquals("", text(activity, R.id.editText_password));
    }

    @Test
    public void loginOpensMainActivityWithTheUsersNameRoleAndBadges() {
        MainActivity main = login("operario", "agua2024");
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("operario", ((TextView) nav.getHeaderView(0).findViewById(R.id.textView_userName)).getText().toString());
        Menu menu = nav.getMenu();
        // The operario role hides the admin section and the task plan entry. The incidence badge
        // reads 3 new, the same count the home screen shows on its Incidencias button.
        assertFalse(menu.findItem(R.id.admin).isVisible());
        assertFalse(menu.findItem(R.id.nav_tasks_plan).isVisible());
        assertEquals("3 new", ((TextView) menu.findItem(R.id.nav_incidencia).getActionView()).getText().toString());

        // The admin role shows admin, configuration, super_admin and the task plan, and the header
        // switches to the new user's name.
        main = login("admin", "admin2024");
        menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("admin", ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.textView_userName)).getText().toString());
        assertTrue(menu.findItem(R.id.admin).isVisible());
        assertTrue(menu.findItem(R.id.configuration).isVisible());
        assertTrue(menu.findItem(R.id.super_admin).isVisible());
        assertTrue(menu.findItem(R.id.nav_tasks_plan).isVisible());

        // With the vasos list removed from the server's reply, login must still complete; reaching
        // the end of the test is the check.
        server.getUser("operario").remove("vasos");
        login("operario", "agua2024");
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity activity = submitLogin("operario", "mal", true);
        // The refusal arrives asynchronously, so the toast is awaited before its text is read.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyLoginOrPasswordMarksTheFieldAndCallsNothing() {
        // Validation runs before any server call: an empty field gets the required-field error, no
        // activity starts, and no last login is saved.
        LoginActivity activity = submitLogin("", "agua2024", true);
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.editText_login)).getError());
        activity = submitLogin("operario", "", true);
        idle();
        assertEquals(activity.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.editText_password)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(AppPreferencesManager.getSingleton().getLastLogin());
    }

    @Test
    public void offlineTheRememberedCredentialsOpenTheFormsList() {
        AppPreferencesManager.getSingleton().setLastUserLogin("operario", "agua2024", "operario");
        // While offline, only the remembered password is accepted. A different one shows the
        // not-available-offline toast and keeps the screen open. The matching one finishes the
        // login screen and opens MainActivity, where the forms list can still be reached.
        setOnline(false);
        LoginActivity refused = submitLogin("operario", "otra", true);
        assertEquals(refused.getString(R.string.not_available_offline), ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        LoginActivity activity = submitLogin("operario", "agua2024", true);
        assertTrue(activity.isFinishing());
        MainActivity main = next(activity, MainActivity.class);
        assertTrue(main.navigateTo(R.id.nav_pool_forms));
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ListPoolFormsFragment);
    }

    @Test
    public void closeSessionReturnsToTheLoginScreen() {
        MainActivity main = login("operario", "agua2024");
        // Closing the session finishes MainActivity, and the activity started next is the login
        // screen.
        main.navigateTo(R.id.nav_close_session);
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
    }
}
