/*
 * Checks the notifications screen. Each test logs in, opens the screen from the options menu and
 * waits until the two notifications held for the user are listed. The helpers find the fragment in
 * MainActivity's content container, read a row's background colour to tell unread from read, and
 * add a notification to the server's user data so that a later load can be seen picking it up.
 */
package com.norlalix.autocontrol.view.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.AppPreferencesManager;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

public class NotificationsFormsFragmentTest extends AppTest {

    private static RecyclerView list(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // Fails at once if another screen occupies the container, rather than later on a missing
        // view.
        assertTrue(fragment instanceof NotificationsFormsFragment);
        return laidOut((RecyclerView) fragment.getView().findViewById(R.id.recyclerView));
    }

    private static int background(View row) {
        // Rows must have a ColorDrawable background, or the cast throws.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private void addNotification(String id, String message) {
        JsonObject notification = new JsonObject();
        notification.addProperty("id", id);
        notification.addProperty("msj", message);
        notification.addProperty("Date", "2026-12-03");
        notification.addProperty("Time", "08:00");
        // Adds to the same user object the server answers from, so the next load of notifications
        // includes it.
        server.getUser("operario").getAsJsonArray("notificaciones").add(notification);
    }

    private MainActivity openNotifications() {
        MainActivity main = login("operario", "agua2024");
        // A RoboMenuItem carrying the action id lets the test call the menu handler directly.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_notifications));
        idle();
        // Notifications load asynchronously, so the list is polled until both of the user's
        // entries have arrived.
        waitFor(() -> list(main).getAdapter().getItemCount() == 2);
        return main;
    }

    @Test
    public void notificationsAreListedAndATapMarksOneReadForGood() throws Exception {
        MainActivity main = openNotifications();
        RecyclerView recycler = list(main);
        View first = recycler.getChildAt(0);
        // The first row joins date and time with " - " and shows the message as its description.
        assertEquals("2026-12-01 - 09:30", ((TextView) first.findViewById(R.id.textView_date)).getText().toString());
        assertEquals("Alarma de pH en la piscina grande", ((TextView) first.findViewById(R.id.textView_description)).getText().toString());
        // Unread rows use the soft primary colour.
        int unread = main.getResources().getColor(R.color.colorPrimarySoftExtra);
        assertEquals(unread, background(first));

        // Tapping the first row marks only that one read. Its background colour then reads 0 while
        // the second row stays unread.
        first.findViewById(R.id.container).performClick();
        recycler = list(main);
        assertEquals(0, background(recycler.getChildAt(0)));
        assertEquals(unread, background(recycler.getChildAt(1)));

        // After a restart the preferences are read again from storage
        forget(AppPreferencesManager.class);
        // Reading the mark back through DataManager after the reset shows it was written to stored
        // preferences at the tap.
        assertTrue(DataManager.getSingleton().getListNotifications().get(0).isRead());
    }

    @Test
    public void aSwipeReloadsFromTheServer() throws Exception {
        MainActivity main = openNotifications();
        addNotification("103", "Tercera");
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling its
        // onRefresh runs the same handler a pull-down would, with no gesture to simulate.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipeLayout))).onRefresh();
        // A third row appears only if the refresh asked the server again.
        waitFor(() -> list(main).getAdapter().getItemCount() == 3);
    }

    @Test
    public void offlineTheScreenSaysThereIsNoConnection() {
        MainActivity main = openNotifications();
        setOnline(false);
        // A new fragment is swapped in while offline so that its start-up finds no connection.
        // commitNow runs the transaction at once, so the toast exists by the check.
        Fragment fragment = NotificationsFormsFragment.newInstance();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_main, fragment).commitNow();
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheConnectionReturnsAnExpiredSessionLogsInAgainAndLoads() throws Exception {
        MainActivity main = openNotifications();
        setOnline(false);
        Field authenticated = DataManager.class.getDeclaredField("m_dtAuthenticated");
        authenticated.setAccessible(true);
        // The authentication time is set 10 × 60 × 1000 = 600,000 ms back so the session counts as
        // expired, and the app has to log in again when the connection returns.
        authenticated.set(DataManager.getSingleton(), new Date(System.currentTimeMillis() - 10 * 60 * 1000));
        addNotification("103", "Tercera");

        setOnline(true);
        // The third row shows that the reload after reconnecting reached the server with a valid
        // session.
        waitFor(() -> list(main).getAdapter().getItemCount() == 3);
        assertTrue(DataManager.getSingleton().isUserAuthenticated());
    }
}
