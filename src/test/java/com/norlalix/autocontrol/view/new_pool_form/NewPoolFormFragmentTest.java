/*
 * Drives the pool-form editor, NewPoolFormActivity, from outside. The tests open it through its
 * startActivity entry point, either with no date for a new form or with a stored form's date. They
 * work its parameter rows by clicking select rows and picking from the dialog that opens, or by
 * typing into text rows. Then they press the send or draft button and check what DataManager
 * stored. Rows are looked up again through rows() on every use, because choosing a vaso changes
 * how many rows there are.
 */
package com.norlalix.autocontrol.view.new_pool_form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlalix.autocontrol.AppTest;
import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.VasoParameter;
import com.norlalix.autocontrol.model.VasoParameterValue;
import com.norlalix.autocontrol.model.VasoParameterValueList;
import com.norlalix.autocontrol.model.preference.PreferenceOption;
import com.norlalix.autocontrol.model.preference.PreferenceValue;
import com.norlalix.autocontrol.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewPoolFormFragmentTest extends AppTest {

    /**
     * A null date opens an empty new form; a stored form's date opens that form with its values.
     * next returns the activity this start created.
     */
    private static NewPoolFormActivity open(MainActivity main, Date date) {
        NewPoolFormActivity.startActivity(main, date);
        return next(main, NewPoolFormActivity.class);
    }

    private static RecyclerView rows(NewPoolFormActivity activity) {
        // getChildAt counts laid-out children, not adapter positions. The two match here only
        // while every row fits on screen.
        idle();
        return laidOut((RecyclerView) activity.findViewById(R.id.recycler_view_pool_form_fragment_parameters));
    }

    private static String selectText(NewPoolFormActivity activity, int row) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(R.id.text_view_item_preference)).getText().toString();
    }

    /**
     * Clicking the row opens its option dialog. performItemClick needs an item view, so one is
     * made from the dialog's adapter, and option is passed as both the position and the id.
     */
    private static void choose(NewPoolFormActivity activity, int row, int option) {
        rows(activity).getChildAt(row).performClick();
        // Takes the newest AlertDialog, so it relies on the row click just above having opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(option, null, list), option, option);
        idle();
    }

    private static TextInputLayout input(NewPoolFormActivity activity, int row) {
        return rows(activity).getChildAt(row).findViewById(R.id.text_input_layout_item_preference);
    }

    private static void type(NewPoolFormActivity activity, int row, String text) {
        // setText fires the row's text watchers without focus or key events, and the error checks
        // below depend on that.
        input(activity, row).getEditText().setText(text);
    }

    /**
     * Collects every label in the latest dialog, then dismisses it so that no dialog is left open
     * for the next row click.
     */
    private static List<String> options() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            labels.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        dialog.dismiss();
        return labels;
    }

    /** A new form for the first vaso with all its values filled in. */
    private NewPoolFormActivity filledForm() {
        // Both selects take their first option. pH 7.5 is a value the first test shows raises no
        // error. Row 4 gets option 1, the "No, no hay espumas" answer.
        NewPoolFormActivity activity = open(login("operario", "agua2024"), null);
        choose(activity, 0, 0);
        choose(activity, 1, 0);
        type(activity, 2, "7.5");
        type(activity, 3, "1.0");
        choose(activity, 4, 1);
        type(activity, 5, "sin olor");
        return activity;
    }

    @Test
    public void choosingAVasoShowsItsParametersAndMarksOutOfRangeValues() {
        NewPoolFormActivity activity = open(login("operario", "agua2024"), null);
        // Before a vaso is chosen, the vaso select offers the user's two vasos.
        rows(activity).getChildAt(0).performClick();
        assertEquals(List.of("Piscina grande", "Piscina infantil"), options());

        choose(activity, 0, 0);
        // Choosing the first vaso grows the list to seven rows. The tests only rely on rows 0 to
        // 5.
        assertEquals(6 + 1, rows(activity).getAdapter().getItemCount());
        // A chosen select shows its label followed by the chosen option's name.
        assertEquals("Seleccione el vaso: Piscina grande", selectText(activity, 0));
        rows(activity).getChildAt(4).performClick();
        assertEquals(List.of("Si, hay espumas", "No, no hay espumas"), options());
        choose(activity, 4, 1);
        rows(activity).getChildAt(4).performClick();
        // The dialog's negative button clears the choice and leaves the row's text empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", selectText(activity, 4));

        // pH is graded in three bands: 7.9 gets the warning error, 9.5 the incorrect-value error,
        // and both empty and 7.5 get none. Each band limit lies between these numbers.
        type(activity, 2, "7.9");
        assertEquals(activity.getString(R.string.error_warning_value), input(activity, 2).getError());
        type(activity, 2, "9.5");
        assertEquals(activity.getString(R.string.error_incorrect_value), input(activity, 2).getError());
        type(activity, 2, "");
        assertNull(input(activity, 2).getError());
        type(activity, 2, "7.5");
        assertNull(input(activity, 2).getError());
    }

    @Test
    public void savingAsksFirstForEmptyOrWrongValuesAndNeedsAVaso() {
        NewPoolFormActivity activity = open(login("operario", "agua2024"), null);
        // With no vaso chosen, send only shows a toast, and draft saves nothing either.
        activity.findViewById(R.id.fab_send).performClick();
        assertEquals(activity.getString(R.string.error_input_form_not_vaso_selected), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.fab_draft).performClick();
        assertTrue(DataManager.getSingleton().loadPoolFormsFromDatabase(context()).isEmpty());

        choose(activity, 0, 0);
        // A value in the incorrect band makes send ask first, and declining saves nothing.
        type(activity, 2, "9.5");
        activity.findViewById(R.id.fab_send).performClick();
        // This confirm dialog is the support-library AlertDialog, not the framework one the select
        // rows use, so it is fetched through ShadowDialog and cast to that class.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_close_pool), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(DataManager.getSingleton().loadPoolFormsFromDatabase(context()).isEmpty());

        activity.findViewById(R.id.fab_send).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<PoolForm> saved = DataManager.getSingleton().loadPoolFormsFromDatabase(context());
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isPendingToSent());
        assertEquals("9.5", saved.get(0).getVasoParameterValueByCode("ph").getValue());
    }

    @Test
    public void aDraftIsSavedWithoutAskingAndTheScreenClosesWhenTheMessageGoes() {
        NewPoolFormActivity activity = filledForm();
        // Emptying row 3 shows that a draft is saved even with a value missing, and with no
        // dialog.
        type(activity, 3, "");
        activity.findViewById(R.id.fab_draft).performClick();
        idle();
        List<PoolForm> saved = DataManager.getSingleton().loadPoolFormsFromDatabase(context());
        assertTrue(saved.get(0).isDraft());
        assertEquals("1", saved.get(0).getVaso());
        assertEquals("vaso", saved.get(0).getPuntoToma());
        // The screen is still open right after saving. It closes only once the snackbar has run
        // its time, which five seconds of looper time covers.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMessagesCancelRemovesTheFormJustSavedAndKeepsTheScreen() {
        NewPoolFormActivity activity = filledForm();
        // A fully valid form is saved at once on send, with no confirm dialog.
        activity.findViewById(R.id.fab_send).performClick();
        idle();
        assertEquals(1, DataManager.getSingleton().loadPoolFormsFromDatabase(context()).size());
        // The snackbar's action button undoes the save.
        View action = activity.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        action.performClick();
        // Once the snackbar's time has passed, the form is gone and the screen stays open, unlike
        // the draft case where the message was left alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(DataManager.getSingleton().loadPoolFormsFromDatabase(context()).isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSavedFormOpensWithItsValuesAndASentOneCannotBeSavedAgain() {
        MainActivity main = login("operario", "agua2024");
        ArrayList<VasoParameterValue> values = new ArrayList<>();
        values.add(new VasoParameterValue(new VasoParameter("ph", "pH", null, null, null, null, "numeric"), "7.4"));
        // Saved with punto de toma "circuito", which the select then shows as Circuito.
        PoolForm form = new PoolForm(new Date(1765000000000L), "1", "circuito", new VasoParameterValueList(values));
        DataManager.getSingleton().saveFormIntoDataBase(form, context());

        NewPoolFormActivity activity = open(main, form.getDate());
        assertEquals("Seleccione el vaso: Piscina grande", selectText(activity, 0));
        assertEquals("Punto de toma: Circuito", selectText(activity, 1));
        assertEquals("7.4", input(activity, 2).getEditText().getText().toString());
        // A stored form that is not yet sent still shows both buttons.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_send).getVisibility());
        assertEquals(R.drawable.ic_fab_send, shadowOf(((ImageView) activity.findViewById(R.id.fab_send)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_fab_save_draft, shadowOf(((ImageView) activity.findViewById(R.id.fab_draft)).getDrawable()).getCreatedFromResId());

        // The test changes pH to 7.6, saves a draft, then undoes it. Afterwards one form remains
        // under the same date with the old 7.4, so the undo brings back the earlier stored version
        // instead of deleting it.
        type(activity, 2, "7.6");
        activity.findViewById(R.id.fab_draft).performClick();
        idle();
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        List<PoolForm> saved = DataManager.getSingleton().loadPoolFormsFromDatabase(context());
        assertEquals(1, saved.size());
        assertEquals(form.getDate(), saved.get(0).getDate());
        assertEquals("7.4", saved.get(0).getVasoParameterValueByCode("ph").getValue());

        // Once a send date is stored, reopening the form hides both buttons, so it can't be saved
        // again.
        form.setDateSentToServer(new Date());
        DataManager.getSingleton().saveFormIntoDataBase(form, context());
        activity = open(main, form.getDate());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_send).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_draft).getVisibility());
    }

    @Test
    public void aSelectFindsItsOptionByTheValueItHolds() {
        // The select holds the value "0", which is the second option's code, so the position is 1.
        // Options are matched by their value, not read as an index.
        PreferenceValue select = new PreferenceValue("Espumas", "0", "espumasgrasas", PreferenceValue.EnumUserDataType.select, "", "");
        select.setListOptions(List.of(new PreferenceOption("1", "Si, hay espumas"), new PreferenceOption("0", "No, no hay espumas")));
        assertEquals(1, select.getPositionSelectedOption());
    }

    @Test
    public void offlineANewFormOffersTheVasosOfTheLastLogin() throws Exception {
        MainActivity main = login("operario", "agua2024");
        // With DataManager forgotten and the app offline, the vasos offered can only come from
        // what the earlier login left behind.
        forget(DataManager.class);
        setOnline(false);
        NewPoolFormActivity activity = open(main, null);
        rows(activity).getChildAt(0).performClick();
        assertEquals(List.of("Piscina grande", "Piscina infantil"), options());
        choose(activity, 0, 1);
        // The second vaso gives five rows, against seven for the first.
        assertEquals(2 + 2 + 1, rows(activity).getAdapter().getItemCount());
    }
}
