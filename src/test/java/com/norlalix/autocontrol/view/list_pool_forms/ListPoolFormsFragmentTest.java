/*
 * Checks the pool-form list screen that MainActivity navigates to. Each test writes forms straight
 * into the database through DataManager, opens the list, and checks the rows, their status icons,
 * the empty-state text and what reaches the server. save builds and stores a form with a single pH
 * value. list navigates and returns the laid-out RecyclerView. icon reads the resource a row's
 * status image was made from. sent reloads the form from the database, so the check sees what the
 * app stored rather than the test's own object.
 */
package com.norlalix.autocontrol.view.list_pool_forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.VasoParameter;
import com.norlalix.autocontrol.model.VasoParameterValue;
import com.norlalix.autocontrol.model.VasoParameterValueList;
import com.norlalix.autocontrol.view.MainActivity;
import com.norlalix.autocontrol.view.new_pool_form.NewPoolFormActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

public class ListPoolFormsFragmentTest extends AppTest {

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to space saved forms a day
     * apart so their order is known.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Builds a form for vaso "1" and punto de toma "vaso" with pH 7.4, dated at time, sets its
     * draft flag and, when sent is true, a server send date, then stores it and returns the
     * object.
     */
    private PoolForm save(long time, boolean draft, boolean sent) {
        ArrayList<VasoParameterValue> values = new ArrayList<>();
        values.add(new VasoParameterValue(new VasoParameter("ph", "pH", null, null, null, null, "numeric"), "7.4"));
        PoolForm form = new PoolForm(new Date(time), "1", "vaso", new VasoParameterValueList(values));
        form.setDraft(draft);
        if (sent) {
            // The first test expects a form saved this way to show the green check icon.
            form.setDateSentToServer(new Date(time));
        }
        // The form's date is also what sent() uses to load it back, so every form saved within one
        // test needs a distinct time.
        DataManager.getSingleton().saveFormIntoDataBase(form, context());
        return form;
    }

    private static RecyclerView list(MainActivity main) {
        // Navigating on every call, even when the list is already showing, is how forms saved
        // since the last visit get shown. idle lets queued main-thread work run before the view is
        // looked up.
        main.navigateTo(R.id.nav_pool_forms);
        idle();
        return laidOut((RecyclerView) main.findViewById(R.id.recyclerView));
    }

    private static int icon(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // pass a list that has come through laidOut.
        ImageView status = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageView_status);
        // Drawables can't be compared directly, so this compares the resource id Robolectric
        // recorded when the drawable was inflated.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    private boolean sent(PoolForm form) {
        // Reads the stored copy because the upload happens inside the app, and the test's object
        // is never updated by it.
        return DataManager.getSingleton().loadPoolFormFromDatabase(form.getDate(), context()).isSentToServer();
    }

    @Test
    public void theListShowsTheSavedFormsNewestFirstOrSaysThereAreNone() {
        MainActivity main = login("operario", "agua2024");
        // Offline, so the forms saved below stay in the states they were saved with while the list
        // is open.
        setOnline(false);
        assertEquals(View.VISIBLE, list(main).getRootView().findViewById(R.id.textView_noData).getVisibility());
        assertEquals(R.drawable.ic_fab_new_pool_form, shadowOf(((ImageView) main.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());

        long now = System.currentTimeMillis();
        // Three forms one day apart: the oldest already sent, then a draft, and the newest still
        // pending.
        save(now - 3 * DAY, false, true);
        save(now - 2 * DAY, true, false);
        save(now - DAY, false, false);
        RecyclerView list = list(main);
        assertEquals(View.GONE, main.findViewById(R.id.textView_noData).getVisibility());
        assertEquals(3, list.getAdapter().getItemCount());
        // Adapter position 2 holds the newest form, yet its row sits above position 0's. Positions
        // run oldest first while the screen shows newest first.
        View newest = list.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(newest.getTop() < list.findViewHolderForAdapterPosition(0).itemView.getTop());
        // The description shows the vaso by its name ("1" becomes Piscina grande) and the punto de
        // toma code as stored.
        assertEquals("Vaso: Piscina grande; Toma: vaso", ((TextView) newest.findViewById(R.id.textView_description)).getText().toString());
        // Icons by state: the sent form gets the green check, the draft the orange history icon,
        // and the pending form the orange warning.
        assertEquals(R.drawable.ic_check_green_24dp, icon(list, 0));
        assertEquals(R.drawable.ic_history_orange_24dp, icon(list, 1));
        assertEquals(R.drawable.ic_warning_orange, icon(list, 2));

        // Tapping a row starts the form editor.
        newest.performClick();
        assertEquals(NewPoolFormActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingFormsGoToTheServerWhenTheListOpensOnlineAndWhenTheConnectionReturns() {
        MainActivity main = login("operario", "agua2024");
        long now = System.currentTimeMillis();
        PoolForm draft = save(now - 2 * DAY, true, false);
        PoolForm first = save(now - DAY, false, false);
        // The test has not gone offline, so opening the list uploads the pending form and skips
        // the draft, and exactly one form reaches the server.
        list(main);
        // The upload ends on another thread, so the stored copy is polled until its send date is
        // set.
        waitFor(() -> sent(first));
        assertEquals(1, server.getForms().size());

        setOnline(false);
        // Leaving the list makes the next list() call open it afresh with the new form.
        main.navigateTo(R.id.nav_home);
        PoolForm second = save(now, false, false);
        RecyclerView list = list(main);
        assertTrue(!sent(second));
        // Coming back online, without reopening the list, is enough to upload the waiting form.
        setOnline(true);
        waitFor(() -> sent(second));
        assertEquals(2, server.getForms().size());
        // The draft stays unsent through both uploads.
        assertTrue(!sent(draft));
        // Lays the list out again so the newest row, at position 2, shows its updated icon.
        laidOut(list);
        assertEquals(R.drawable.ic_check_green_24dp, icon(list, 2));
    }

    @Test
    public void aSendErrorIsToldAndTheFormStaysPending() {
        MainActivity main = login("operario", "agua2024");
        PoolForm form = save(System.currentTimeMillis(), false, false);
        // With the server stopped, the upload started by opening the list fails.
        server.stop();
        list(main);
        // The failure is reported in a toast mentioning the server. It arrives asynchronously, so
        // the test polls for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("servidor"));
        assertTrue(!sent(form));
        // The failed form keeps the pending warning icon.
        assertEquals(R.drawable.ic_warning_orange, icon(laidOut((RecyclerView) main.findViewById(R.id.recyclerView)), 0));
    }
}
