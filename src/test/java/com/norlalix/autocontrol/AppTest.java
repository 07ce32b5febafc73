package com.norlalix.autocontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norlalix.autocontrol.model.AppPreferencesManager;
import com.norlalix.autocontrol.model.ConnectionStatusManager;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.server.ServerManager;
import com.norlalix.autocontrol.view.LoginActivity;
import com.norlalix.autocontrol.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.PoolControlServer;

/**
 * Each test gets the server stand-in on a free port of this machine, the app pointed at it, and
 * the app's singletons new, as after a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PoolControlServer server;
    private NetworkInfo m_onlineNetwork;

    @Before
    public void startServer() throws Exception {
        for (Class<?> singleton : new Class<?>[]{DataManager.class, AppPreferencesManager.class,
                ConnectionStatusManager.class, ServerManager.class}) {
            forget(singleton);
        }
        server = new PoolControlServer(0, "stubs/server-data.json");
        server.start();
        System.setProperty(ServerManager.PROPERTY_SERVER_URL, server.getUrl());
        m_onlineNetwork = connectivity().getActiveNetworkInfo();
    }

    /** Drops a singleton, as a restart of the app does. */
    protected static void forget(Class<?> singleton) throws ReflectiveOperationException {
        Field field = singleton.getDeclaredField("m_singleton");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Switches the device's network and broadcasts the change, as the system does. */
    protected void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(online ? m_onlineNetwork : null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while the app's server calls answer. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Lays the list out on a screen large enough for all its rows, as a frame does. */
    protected static RecyclerView laidOut(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    /** Types the login and password into the launcher's screen and taps the login button. */
    protected static LoginActivity submitLogin(String login, String password, boolean rememberPwd) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_login)).setText(login);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBox_rememberPwd)).setChecked(rememberPwd);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    /** Starts the activity that the given one started, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the launcher, waits for MainActivity and opens it. */
    protected static MainActivity login(String login, String password) {
        LoginActivity activity = submitLogin(login, password, true);
        waitFor(activity::isFinishing);
        return next(activity, MainActivity.class);
    }
}
