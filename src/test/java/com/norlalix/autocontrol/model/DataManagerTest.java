/*
 * Drives DataManager's login and form-sending calls against the inherited `server` and checks both
 * what the callback receives and what ends up stored or sent. Each asynchronous call gets a Result
 * that records success, error and completion. The test blocks with waitFor until completed is set
 * before reading the other fields. Login goes through a freshly built LoginActivity because
 * authenticate takes an activity argument. The form tests save a form to the database before
 * sending it, so its sent flag and the pending list can be read back afterwards.
 */
package com.norlalix.autocontrol.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.common.TaskCallback;
import com.norlalix.autocontrol.common.TaskError;
import com.norlalix.autocontrol.server.ServerManager;
import com.norlalix.autocontrol.view.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * DataManager against the server stand-in.
 */
public class DataManagerTest extends AppTest {

    /** What a TaskCallback received. */
    static class Result<T> implements TaskCallback<T> {
        /**
         * Holds the value passed to success and stays null when the task fails, so an outcome is
         * told apart by which of success and error is set.
         */
        T success;
        String error;
        /**
         * Set by completed; tests poll this flag with waitFor and only then read success or error.
         */
        boolean completed;

        @Override
        public void success(@NonNull T result) {
            success = result;
        }

        @Override
        public void error(@NonNull TaskError error) {
            // Only the message text is kept, because the assertions compare it against the
            // server's wording.
            this.error = error.getError();
        }

        @Override
        public void completed() {
            completed = true;
        }
    }

    /**
     * Runs one login through DataManager and blocks until the callback reports completion. The
     * boolean arguments are passed as they stand, and a set-up activity is built for every call.
     */
    private Result<UserResponse> authenticate(String login, String password) {
        Result<UserResponse> result = new Result<>();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        DataManager.getSingleton().authenticate(login, password, false, activity, true, result);
        waitFor(() -> result.completed);
        return result;
    }

    /**
     * Arguments come in code/value pairs. For form("1", "ph", "7.5", "cloro_libre", "1.2") the
     * loop runs with i = 0 and i = 2, giving ph=7.5 and cloro_libre=1.2. Each parameter uses its
     * code as its label, has no limits and has the numeric type.
     */
    static PoolForm form(String vaso, String... codesAndValues) {
        ArrayList<VasoParameterValue> values = new ArrayList<>();
        for (int i = 0; i < codesAndValues.length; i += 2) {
            values.add(new VasoParameterValue(new VasoParameter(codesAndValues[i], codesAndValues[i], null, null, null, null, "numeric"), codesAndValues[i + 1]));
        }
        // Every form built here gets the same fixed date, and that date is the key
        // loadPoolFormFromDatabase later looks the form up by.
        return new PoolForm(new Date(1765000000000L), vaso, "vaso", new VasoParameterValueList(values));
    }

    @Test
    public void loginAnswersTheUsersActiveVasosAndBadgeCounts() {
        Result<UserResponse> result = authenticate("operario", "agua2024");
        assertNotNull(result.success);
        assertTrue(DataManager.getSingleton().isUserAuthenticated());
        ArrayList<String> labels = new ArrayList<>();
        for (Vaso vaso : result.success.getListVasos()) {
            labels.add(vaso.getLabel());
        }
        assertEquals(Arrays.asList("Piscina grande", "Piscina infantil"), labels);
        assertEquals("7", result.success.getUserId());
        assertEquals(2, DataManager.getSingleton().getIncidencesBadge());
        assertEquals(3, DataManager.getSingleton().getPlanIncidencesBadge());
        // The raw count of 120 is kept here; the drawer shows it as +99 new.
        assertEquals(120, DataManager.getSingleton().getPlanWorkRequestsBadge());
        assertEquals("operario", AppPreferencesManager.getSingleton().getLastUserRole());
    }

    @Test
    public void refusedLoginGivesTheServersMessageAndAServerDownAnError() {
        assertEquals("Usuario o contraseña incorrectos", authenticate("operario", "mal").error);
        assertEquals("Usuario o contraseña incorrectos", authenticate("nadie", "agua2024").error);
        assertFalse(DataManager.getSingleton().isUserAuthenticated());

        // The two refusals above, a wrong password and an unknown user, give the same server
        // message and leave no session. Once the server is stopped, the callback gets a connection
        // error instead and the synchronous call returns null.
        server.stop();
        Result<UserResponse> down = authenticate("operario", "agua2024");
        assertEquals("No se puede conectar con el servidor", down.error);
        assertEquals(null, ServerManager.getSingleton().authenticateSync("operario", "agua2024"));
    }

    @Test
    public void aSentFormReachesTheServerWithItsValuesAndIsMarkedSent() {
        authenticate("operario", "agua2024");
        PoolForm form = form("1", "ph", "7.5", "cloro_libre", "1.2");
        DataManager.getSingleton().saveFormIntoDataBase(form, context());
        Result<Boolean> result = new Result<>();
        DataManager.getSingleton().sendFormToServer(form, true, context(), result);
        waitFor(() -> result.completed);

        assertEquals(Boolean.TRUE, result.success);
        JsonObject sent = server.getForms().get(0);
        assertEquals("1", sent.get("vaso").getAsString());
        // The first valueList entry carries the first pair given to form, so its valueParameter is
        // ph's 7.5.
        assertEquals("7.5", sent.getAsJsonArray("valueList").get(0).getAsJsonObject().get("valueParameter").getAsString());
        // A successful send flips the stored copy to sent, so the pending list that a later resend
        // would read is empty.
        assertTrue(DataManager.getSingleton().loadPoolFormFromDatabase(form.getDate(), context()).isSentToServer());
        assertTrue(DataManager.getSingleton().loadPendingPoolFormsFromDatabase(context()).isEmpty());
    }

    @Test
    public void aFormWithoutASessionIsRefusedAndStaysPending() {
        PoolForm form = form("1", "ph", "7.5");
        DataManager.getSingleton().saveFormIntoDataBase(form, context());
        // Without a login the synchronous call returns the refusal text rather than a result.
        // DataManager passes the same text to error, nothing reaches the server, and the saved
        // form stays pending.
        assertEquals("Sesión no iniciada", ServerManager.getSingleton().sendFormToServer(form));
        Result<Boolean> result = new Result<>();
        DataManager.getSingleton().sendFormToServer(form, true, context(), result);
        waitFor(() -> result.completed);
        assertEquals("Sesión no iniciada", result.error);
        assertTrue(server.getForms().isEmpty());
        assertEquals(1, DataManager.getSingleton().loadPendingPoolFormsFromDatabase(context()).size());
    }

    @Test
    public void theStoredPushTokenIsSentAfterLogin() {
        AppPreferencesManager.getSingleton().setPushRegistrationToken("token-abc");
        authenticate("operario", "agua2024");
        // The token is sent with no callback to wait on, so the test polls the server's map, which
        // is keyed by the user id 7 returned at login.
        waitFor(() -> server.getPushTokens().containsKey("7"));
        assertEquals("token-abc", server.getPushTokens().get("7"));
    }
}
