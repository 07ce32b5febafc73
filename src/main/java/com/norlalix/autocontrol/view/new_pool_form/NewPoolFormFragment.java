package com.norlalix.autocontrol.view.new_pool_form;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.common.UtilsHelper;
import com.norlalix.autocontrol.common.ViewHelper;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.Vaso;
import com.norlalix.autocontrol.model.VasoParameter;
import com.norlalix.autocontrol.model.VasoParameterSelectOption;
import com.norlalix.autocontrol.model.VasoParameterValue;
import com.norlalix.autocontrol.model.VasoParameterValueList;
import com.norlalix.autocontrol.model.preference.PreferenceOption;
import com.norlalix.autocontrol.model.preference.PreferenceValue;
import com.norlalix.autocontrol.persistence.DataSQLiteDbHelper;
import com.norlalix.autocontrol.view.new_pool_form.prefrence.PreferencesAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Form for a pool measurement. The first row selects a vaso, and choosing one adds a punto toma
 * selector and one row per vaso parameter. When a form date is passed, the saved form is loaded
 * for editing.
 */
public class NewPoolFormFragment extends Fragment {

    /**
     * Holds the form date in milliseconds since the epoch. If it is missing, a new form is
     * created.
     */
    private static final String ARGS_FORM_DATE = "iFormDate";

    private static final String TAG_LOG = "NewPoolFormFragment";

    /**
     * Enum that specifies the result of the form input data validation
     * <p>
     * correct: The input data is correct
     * containErrors: The input data contain error values. It is a warning, not an error
     * empty_values: The input data contain empty values (values not introduced by user)
     * invalid: The input data is not valid because no vaso is selected
     */
    private enum EnumValidateResult {
        correct, containErrors, empty_values, invalid
    }

    /**
     * Its order matches the order of the vaso selector options.
     */
    private List<Vaso> m_vasoList;

    private PreferencesAdapter m_preferencesAdapter;

    private Vaso m_vasoSelected;

    /**
     * Non-null only while editing a form loaded from the database.
     */
    private PoolForm m_poolFormToLoad;

    /**
     * "vaso" or "circuito", and null until one is chosen.
     */
    private String m_puntoTomaSelected;

    public NewPoolFormFragment() {
    }

    /**
     * A null date gives an empty new form. Otherwise the form saved with that date is loaded.
     */
    public static NewPoolFormFragment getInstance(@Nullable Date iFormDate) {

        NewPoolFormFragment retFragment = newInstance();

        Bundle args = new Bundle();
        if (iFormDate != null) {

            args.putLong(ARGS_FORM_DATE, iFormDate.getTime());
        }
        retFragment.setArguments(args);

        return retFragment;
    }

    public static NewPoolFormFragment newInstance() {

        NewPoolFormFragment fragment = new NewPoolFormFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // -1 marks a missing date. A form dated exactly one millisecond before the epoch would
            // be read as a new form.
            long iFormDate = getArguments().getLong(ARGS_FORM_DATE, -1);
            if (iFormDate != -1) {

                loadPoolFormData(new Date(iFormDate));
            }
        }
    }

    private void loadPoolFormData(@NonNull Date iFormDate) {

        // Loading happens in onCreate, before onCreateView, so initializeView can already tell
        // whether the form was sent to the server.
        m_poolFormToLoad = DataManager.getSingleton().loadPoolFormFromDatabase(iFormDate, getContext());
        if (m_poolFormToLoad == null) {
            // If form cannot be loaded, show error and exit this fragment
            showErrorAndExit(getString(R.string.error_loading_form_data));
        }
    }

    private void showErrorAndExit(String iMessage) {

        ViewHelper.showDialogMessage(R.string.error, iMessage, getContext(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface iDialog, int iButton) {

                        getActivity().finish();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View retView = inflater.inflate(R.layout.fragment_pool_form, container, false);

        initializeView(retView);

        showInitialOptions();

        return retView;
    }

    private void initializeView(View iView) {

        m_preferencesAdapter = new PreferencesAdapter(getActivity(), new ArrayList<PreferenceValue>(),
                                      0, 200);

        RecyclerView cardList = iView.findViewById(R.id.recycler_view_pool_form_fragment_parameters);

        DividerItemDecoration separatorItemDecoration = new DividerItemDecoration(cardList.getContext(),
                                                                                  DividerItemDecoration.VERTICAL);
        separatorItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.new_pool_fragment_list_divider));
        cardList.addItemDecoration(separatorItemDecoration);
        cardList.setLayoutManager(new LinearLayoutManager(getContext()));
        cardList.setAdapter(m_preferencesAdapter);

        FloatingActionButton send_fab = iView.findViewById(R.id.fab_send);
        // A form already sent to the server loses both save buttons, so it cannot be saved again
        // from here.
        if (m_poolFormToLoad != null && m_poolFormToLoad.isSentToServer()) {

            send_fab.setVisibility(View.GONE);
        }
        else {

            send_fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    onClickSaveForm(view, false);
                }
            });

            send_fab.requestFocus();
        }

        FloatingActionButton draft_fab = iView.findViewById(R.id.fab_draft);
        if (m_poolFormToLoad != null && m_poolFormToLoad.isSentToServer()) {

            draft_fab.setVisibility(View.GONE);
        }
        else {

            draft_fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    onClickSaveForm(view, true);
                }
            });
        }
    }

    /**
     * Shows initial options on fragment, just the selector for the Vaso list to be measured
     */
    public void showInitialOptions() {

        //1 - Create the structure with all the user data.
        ArrayList<PreferenceValue> values = new ArrayList<>();

        // Get the list of Vasos
        m_vasoList = DataManager.getSingleton().getListVasos(getContext());
        // With no vaso list the adapter keeps its current items.
        if (m_vasoList != null) {

            // 1.1 Create the array of data to load: vaso select
            List<PreferenceOption> listVasoOptions = new ArrayList<>(m_vasoList.size() + 1);
            for (Vaso itemVaso : m_vasoList) {
                listVasoOptions.add(new PreferenceOption(itemVaso.getValue(), itemVaso.getLabel()));
            }

            // Create the vaso selector
            final PreferenceValue vasoPreferences = new PreferenceValue(getString(R.string.select_vaso), "", "",
                                                                        PreferenceValue.EnumUserDataType.select, "",
                                                                        getString(R.string.select_vaso));
            vasoPreferences.setListOptions(listVasoOptions);
            vasoPreferences.setOnValueChangedListener(new PreferenceValue.PreferenceValueListener() {
                @Override
                public boolean onValueChanged(String value, Integer selectedOption, int position) {

                    Vaso vasoUpdate = null;
                    // The option index maps straight into m_vasoList because the options were
                    // built from it in the same order. A null or negative index means no vaso.
                    if (selectedOption != null && selectedOption >= 0) {

                        vasoUpdate = m_vasoList.get(selectedOption);
                    }

                    // Show the parameters of the selected vaso
                    onVasoSelected(vasoUpdate);

                    m_preferencesAdapter.notifyItemChanged(position);

                    // Return false because we manage update ui here
                    return false;
                }
            });
            // The vaso selector is always the first adapter item. updateDataItemsKeepingFirst
            // relies on that.
            values.add(vasoPreferences);

            // 1.2 Update the list
            m_preferencesAdapter.updateDataItems(values);

            // 1.3 Load saved data in the preferences if we are editing a saved form
            if (m_poolFormToLoad != null) {

                // This fires the selector's listener, which calls onVasoSelected and builds the
                // parameter rows. Those rows then receive their saved values.
                vasoPreferences.setValueAndNotify(m_poolFormToLoad.getVaso());
            }
        }
        else {

            Toast.makeText(getContext(), R.string.error_no_vasos_loaded, Toast.LENGTH_SHORT).show();
        }
    }

    private void onVasoSelected(@Nullable Vaso iNewVasoSelected) {

        // The reset only happens when a vaso was selected before. A null selection with nothing
        // selected does nothing, so showInitialOptions is not re-entered. In edit mode the rebuilt
        // selector is given the saved vaso again.
        if (iNewVasoSelected == null && m_vasoSelected != null) {

            // Just went back to the _Select vaso_ options. Show the options again
            m_vasoSelected = null;
            showInitialOptions();
        }
        else if (iNewVasoSelected != null) {

            // Picking the same vaso again keeps the rows and the values already entered.
            if (m_vasoSelected == null || !iNewVasoSelected.equals(m_vasoSelected)) {

                m_vasoSelected = iNewVasoSelected;

                List<PreferenceValue> formParameterList = new ArrayList<>();

                // Add the toma_punto selection field
                final PreferenceValue puntoTomaOptions = new PreferenceValue(getString(R.string.select_toma), "", "punto_toma",
                                                                             PreferenceValue.EnumUserDataType.select,
                                                                             null, "");

                List<PreferenceOption> listPuntoTomaOptions = new ArrayList<>();
                // These option values are what m_puntoTomaSelected holds and what the PoolForm
                // stores.
                listPuntoTomaOptions.add(new PreferenceOption("vaso", "Vaso"));
                listPuntoTomaOptions.add(new PreferenceOption("circuito","Circuito"));

                puntoTomaOptions.setListOptions(listPuntoTomaOptions);
                puntoTomaOptions.setOnValueChangedListener(new PreferenceValue.PreferenceValueListener() {
                    @Override
                    public boolean onValueChanged(String value, Integer selectedOption, int position) {

                        // Update punto toma selected
                        m_puntoTomaSelected = value;

                        m_preferencesAdapter.notifyItemChanged(position);

                        // Return false because we manage update ui here
                        return false;
                    }
                });

                formParameterList.add(puntoTomaOptions);

                List<VasoParameter> parameters = m_vasoSelected.getParameters();
                // A vaso without parameters keeps only the vaso selector, so the punto toma row is
                // not shown.
                if (parameters != null && parameters.size() > 0) {

                    // Generate the corresponding preferences for each vasoParameters
                    for (VasoParameter itemParam : parameters) {

                        if (itemParam != null) {

                            PreferenceValue preferenceFromVasoParameter = getPreferenceFromVasoParameter(itemParam);
                            if (preferenceFromVasoParameter != null) {

                                formParameterList.add(preferenceFromVasoParameter);
                            }
                        }
                    }

                    // Update the data list
                    m_preferencesAdapter.updateDataItemsKeepingFirst(formParameterList);
                }
                else {

                    m_preferencesAdapter.updateDataItemsKeepingFirst(new ArrayList<PreferenceValue>());
                    Toast.makeText(getContext(), R.string.error_vaso_with_no_params, Toast.LENGTH_LONG).show();
                }

                // 1.3 Load saved data in the preferences if we are editing a saved form
                if (m_poolFormToLoad != null) {

                    // Saved values are applied only after the rows exist. The punto toma value
                    // goes through its listener, so m_puntoTomaSelected is restored as well.
                    puntoTomaOptions.setValueAndNotify(m_poolFormToLoad.getPuntoToma());

                    for (PreferenceValue itemPref : formParameterList) {

                        // Rows are matched to saved values by code. Rows with no saved value stay
                        // empty.
                        VasoParameterValue parameterValue = m_poolFormToLoad.getVasoParameterValueByCode(itemPref.getCode());
                        if (parameterValue != null) {

                            itemPref.setValueAndNotify(parameterValue.getValue());
                        }
                    }
                }
            }
        }
    }

    private PreferenceValue getPreferenceFromVasoParameter(@NonNull final VasoParameter iParam) {

        PreferenceValue.EnumUserDataType retDataType;
        List<PreferenceOption> options = null;

        // A switch on a String needs a non-null type. Unknown types fall back to a numeric field.
        switch (iParam.getType()) {

            case "numeric":
                retDataType = PreferenceValue.EnumUserDataType.number_float;
                break;
            case "text":
                retDataType = PreferenceValue.EnumUserDataType.text;
                break;
            case "text_area":
                retDataType = PreferenceValue.EnumUserDataType.text_area;
                break;
            case "select":
                retDataType = PreferenceValue.EnumUserDataType.select;
                options = getPreferenceOptionsForSelectParameter(iParam.getSelectOptions());
                break;
            default:
                retDataType = PreferenceValue.EnumUserDataType.number_float;
                break;
        }

        PreferenceValue retPref = new PreferenceValue(iParam.getName(), "", iParam.getCode(),
                                                      retDataType, "", iParam.getPlaceholder());
        // This is null for every type except select.
        retPref.setListOptions(options);

        retPref.setOnValueChangedListener(new PreferenceValue.PreferenceValueListener() {
            @Override
            public boolean onValueChanged(String value, Integer selectedOption, int position) {

                // Return false because we manage update ui here
                boolean retResult = false;

                // Only numeric rows are range-checked, and an error takes precedence over a
                // warning. An empty value clears any previous mark.
                if (value != null && value.length() > 0) {

                    // Validate the value in case we have min & max limits for the value
                    if (retDataType == PreferenceValue.EnumUserDataType.number_float) {

                        try {
                            // Text that does not parse, such as "12,5" with a comma, is marked
                            // as an error. parseDouble accepts "1e3" as 1000.
                            Double fValue = Double.parseDouble(value);
                            if (iParam.isError(fValue)) {

                                retPref.setError(getString(R.string.error_incorrect_value), false);
                            }
                            else if (iParam.isWarning(fValue)) {

                                retPref.setError(getString(R.string.error_warning_value), true);

                                // Send true because in this case we need to update the UI
                                retResult = true;
                            }
                            else {

                                retPref.setError(null, false);
                            }
                        }
                        catch (Exception ex) {

                            Log.e(TAG_LOG, "setOnValueChangedListener() error parsing float: " +
                                    ex.getMessage());
                            retPref.setError(getString(R.string.error_incorrect_value), false);
                        }
                    }
                }
                else {
                    retPref.setError(null, false);
                }

                return retResult;
            }
        });

        return retPref;
    }

    /**
     * A null option list gives an empty list.
     */
    private List<PreferenceOption> getPreferenceOptionsForSelectParameter(ArrayList<VasoParameterSelectOption> iParameterSelectOptions) {

        List<PreferenceOption> retOptions = new ArrayList<>();

        if (iParameterSelectOptions != null) {

            for (VasoParameterSelectOption itemOption : iParameterSelectOptions) {

                retOptions.add(new PreferenceOption(itemOption.getValue(), itemOption.getLabel()));
            }
        }

        return retOptions;
    }

    private void onClickSaveForm(final View view, final boolean iIsDraft) {

        UtilsHelper.hideKeyboard(getActivity());

        // Validate input values
        EnumValidateResult validateResult = isInputDataValid();
        // A form with no vaso cannot be saved, not even as a draft.
        if (validateResult == EnumValidateResult.invalid) {

            Toast.makeText(getContext(), R.string.error_input_form_not_vaso_selected, Toast.LENGTH_SHORT).show();
        }
        else if (validateResult == EnumValidateResult.correct || iIsDraft) {

            onSaveForm(iIsDraft);
        }
        else {
            // Show error/warning dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.are_you_sure)
                    .setIcon(validateResult == EnumValidateResult.containErrors ?
                                     R.drawable.ic_error_red_24dp : R.drawable.ic_info_outline_blue_24dp)
                    .setMessage(validateResult == EnumValidateResult.containErrors ?
                                        R.string.warning_close_pool : R.string.warning_empty_values)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface iDialog, int iButton) {

                            onSaveForm(iIsDraft);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);

            dialog.create().show();
        }
    }

    /**
     * Tries to save the form data in the local SQL DB
     * @param iIsDraft True if the data must be saved as a draft. A draft is saved without asking
     *                 the user to confirm errors or empty values
     */
    private void onSaveForm(final boolean iIsDraft) {

        // Get the form data to save
        final PoolForm form = getFormDataFromView();
        // The saved form gets a new date, taken in getFormDataFromView, rather than the date of
        // the form being edited.
        form.setDraft(iIsDraft);

        // In case we are updating a previously saved form, remove it
        if (m_poolFormToLoad != null) {

            // The previous copy is deleted before the new form is saved. It is saved back if the
            // save below returns error or the user cancels it.
            DataManager.getSingleton().removeFormIntoDataBase(m_poolFormToLoad, getContext());
        }

        // Try to save the form into database
        DataSQLiteDbHelper.EnumDataBaseResult saveResult =
                DataManager.getSingleton().saveFormIntoDataBase(form, getContext());

        // Any result other than error counts as a successful save.
        if (saveResult != DataSQLiteDbHelper.EnumDataBaseResult.error) {

            // Show floating snack bar message to inform the user
            final Snackbar.Callback onCancelSnackBar = new Snackbar.Callback() {

                @Override
                public void onDismissed(Snackbar snackbar, int event) {

                    // After the snack bar is dismissed, if the activity is still active, close it
                    if (getActivity() != null) {

                        getActivity().finish();
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {

                }
            };

            // Create and show snack bar
            final Snackbar snackBar = Snackbar.make(getView(),
                    getString(iIsDraft ? R.string.saving_pool_form_as_draft : R.string.saving_pool_form),
                    Snackbar.LENGTH_LONG);

            // In case we are saving a draft, use another color for the background
            if (iIsDraft) {

                snackBar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.button_draft));
            }
            snackBar.setAction(getString(R.string.cancel), new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The callback is removed before the form is deleted, so the dismissal caused
                    // by this action does not finish the activity and the user stays on the form
                    // to edit it.
                    snackBar.removeCallback(onCancelSnackBar);

                    onClickCancelSaveForm(form);
                }
            });
            snackBar.addCallback(onCancelSnackBar);
            snackBar.show();
        }
        else {

            // Show error to user
            Toast.makeText(getContext(), R.string.error_saving_data, Toast.LENGTH_LONG).show();
            restorePoolFormToLoad();
        }
    }

    /**
     * Checks if the data introduced by the user is valid
     * data correct (correct), contain errors (warnings) or if it's empty (the user just did not introduce some data),
     * or the data is invalid because no vaso is selected
     * @return a value between empty_values, containErrors, correct, or invalid
     * @see EnumValidateResult
     */
    private EnumValidateResult isInputDataValid() {

        // An error stops the scan at once and wins. An empty value does not stop it, so a later
        // error still overrides it. For example, [empty, error] gives containErrors and [empty,
        // ok] gives empty_values. The scan covers every row, including the vaso and punto toma
        // selectors.
        EnumValidateResult retResult = EnumValidateResult.correct;

        if (m_vasoSelected != null) {

            // Check every parameter for errors or empty values
            retResult = EnumValidateResult.correct;
            for (PreferenceValue itemPref : m_preferencesAdapter.getItems()) {

                if (itemPref.containsErrors()) {

                    // At least contains one error
                    retResult = EnumValidateResult.containErrors;
                    break;
                }
                else if (itemPref.isValueEmpty()) {

                    // At least one value is empty
                    retResult = EnumValidateResult.empty_values;
                }
            }
        }
        else {

            // No vaso selected, no params
            retResult = EnumValidateResult.invalid;
        }

        return retResult;
    }

    /**
     * Invoked when user clicks in cancel after saving a form. In this case, if the pool form was saved into database,
     * just remove it from de db, and save back the form being edited
     * @param iForm the PoolForm just saved into de local db
     */
    private void onClickCancelSaveForm(PoolForm iForm) {

        // Deletes only the form that was just saved.
        DataManager.getSingleton().removeFormIntoDataBase(iForm, getContext());
        restorePoolFormToLoad();
    }

    /**
     * Saves back the form being edited, which onSaveForm removed before saving the new one
     */
    private void restorePoolFormToLoad() {

        if (m_poolFormToLoad != null) {

            DataManager.getSingleton().saveFormIntoDataBase(m_poolFormToLoad, getContext());
        }
    }

    /**
     * Returns the form data saved in the view
     * @return the PoolForm object with the form data introduced in the fragment
     */
    private PoolForm getFormDataFromView() {

        ArrayList<VasoParameterValue> vasoParameterValueList = new ArrayList<>();

        for (PreferenceValue itemPref : m_preferencesAdapter.getItems()) {

            VasoParameter itemParam = m_vasoSelected.getParameter(itemPref.getCode());
            // Rows whose code is not a parameter of the selected vaso, such as the selector rows,
            // are skipped and logged.
            if (itemParam != null) {

                VasoParameterValue paramValue = new VasoParameterValue(itemParam, itemPref.getValue());
                vasoParameterValueList.add(paramValue);
            }
            else {
                Log.e(TAG_LOG, "getFormDataFromView() error param is null for code: " +
                        itemPref.getCode());
            }
        }

        VasoParameterValueList parameterValueList = new VasoParameterValueList(vasoParameterValueList);
        // The vaso is stored by its value. Punto toma is null if it was never chosen.
        return new PoolForm(new Date(), m_vasoSelected.getValue(), m_puntoTomaSelected, parameterValueList);
    }
}
