/*
 * Shows a list of PreferenceValue entries as editable form rows between optional spacer rows, and
 * writes user edits back into those same objects. Each entry's eType picks one of four row
 * layouts. Select entries open a single-choice dialog when tapped, and every other type gets a
 * text field with a watcher. Both paths set data.value and call the entry's listener with the new
 * value, the option index or null, and the entry's index in the data list. The update methods
 * change the held list in place.
 */
package com.norlalix.autocontrol.view.new_pool_form.prefrence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.preference.PreferenceValue;

import java.lang.ref.WeakReference;
import java.util.List;

public class PreferencesAdapter extends InsetPaddingAdapter<PreferencesAdapter.ViewHolderPreferences> {

    private static final String TAG_LOG = PreferencesAdapter.class.getSimpleName();

    private final static int VIEW_TYPE_PREFERENCE_DEFAULT = 0;
    private final static int VIEW_TYPE_PREFERENCE_SELECT = 1;
    private final static int VIEW_TYPE_PREFERENCE_TEXT_AREA = 2;
    private final static int VIEW_TYPE_PREFERENCE_NUMBER = 3;

    /**
     * Held, not copied: the update methods clear and refill this same list, so the caller's list
     * changes too and must support clear and addAll.
     */
    private List<PreferenceValue> m_listData;
    /**
     * Weak reference to the activity; the select dialog is built on m_context.get() at click time.
     */
    private WeakReference<Activity> m_context;

    /**
     * Holds whichever of the two widgets the inflated layout has, and findViewById leaves the
     * other one null. m_textWatcher keeps the watcher added at the last bind so that a recycled
     * holder can drop it before it is bound again.
     */
    public static class ViewHolderPreferences extends GeneralRecyclerViewHolder {
        TextInputLayout m_etValue;
        TextView m_spinnerText;
        TextWatcher m_textWatcher;

        ViewHolderPreferences(View view) {
            super(view);

            m_etValue = view.findViewById(R.id.text_input_layout_item_preference);
            m_spinnerText = view.findViewById(R.id.text_view_item_preference);
            if (m_etValue != null && m_etValue.getEditText() != null) {
                m_etValue.getEditText().setImeOptions(EditorInfo.IME_ACTION_NONE);
            }
        }
    }

    public List<PreferenceValue> getItems() {
        return m_listData;
    }

    public PreferencesAdapter(Activity context, List<PreferenceValue> data, int emptySpaceTop, int emptySpaceBottom) {
        super(emptySpaceTop, emptySpaceBottom);
        this.m_listData = data;
        this.m_context = new WeakReference<>(context);
    }

    @Override
    public int getItemViewTypeEx(int position) {
        // position is already a data index here, because InsetPaddingAdapter has set aside the top
        // spacer's slot.
        PreferenceValue data = m_listData.get(position);

        switch (data.eType) {
            case number_float:
                return VIEW_TYPE_PREFERENCE_NUMBER;
            case select:
                return VIEW_TYPE_PREFERENCE_SELECT;
            case text_area:
                return VIEW_TYPE_PREFERENCE_TEXT_AREA;
            default:
                return VIEW_TYPE_PREFERENCE_DEFAULT;
        }
    }

    @Override
    public ViewHolderPreferences onCreateViewHolderEx(ViewGroup parent, int viewType) {
        View itemView;

        // The select layout must contain text_view_item_preference and the other three must
        // contain text_input_layout_item_preference, since each bind method dereferences only one
        // of those fields.
        switch (viewType) {
            case VIEW_TYPE_PREFERENCE_SELECT:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_select, parent, false);
                break;
            case VIEW_TYPE_PREFERENCE_NUMBER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_number_value, parent, false);
                break;
            case VIEW_TYPE_PREFERENCE_DEFAULT:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_text, parent, false);
                break;
            case VIEW_TYPE_PREFERENCE_TEXT_AREA:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_text_area, parent, false);
                break;
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_preference_text, parent, false);
                break;
        }
        return new ViewHolderPreferences(itemView);
    }

    @Override
    public void onBindViewHolderEx(GeneralRecyclerViewHolder holder, int position) {
        final ViewHolderPreferences _holder = (ViewHolderPreferences) holder;
        final PreferenceValue data = m_listData.get(position);

        // Only select rows get the dialog binder; number, text-area and default rows all share the
        // text-field binder.
        switch (data.eType) {
            case select:
                bindSelectPreferenceInformation(data, _holder, position);
                break;

            case number_float:
            default: // Feito para preencher o restante
                bindNumberPreferenceInformation(data, _holder, position);
                break;
        }
    }

    private void bindSelectPreferenceInformation(final PreferenceValue data, final ViewHolderPreferences holder, final int position) {
        // A new listener is set on every bind and replaces the one a recycled row still has. It
        // captures this bind's data and position, and it goes on the text view's parent, so the
        // whole field area opens the dialog.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context.get());
                // The dialog opens with the current option checked. Picking an item stores its
                // value and index, notifies the listener, updates the row and closes. The positive
                // button, labelled cancel, only closes. The negative button clears the value,
                // sends an empty string and a null index, and closes.
                builder.setTitle(data.label)
                        .setSingleChoiceItems(data.getOptionsArray(), data.getPositionSelectedOption(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String optionValue = data.getOptionValue(which);
                                        data.value = optionValue;
                                        data.setSelectedOption(which);
                                        data.listener.onValueChanged(optionValue, which, position);
                                        updateTextForSelect(holder.m_spinnerText, data);
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                data.value = "";
                                data.setSelectedOption(null);
                                data.listener.onValueChanged("", null, position);
                                updateTextForSelect(holder.m_spinnerText, data);
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }
        };

        ((View) holder.m_spinnerText.getParent()).setOnClickListener(l);
        updateTextForSelect(holder.m_spinnerText, data);

        String label = data.label;
        // The label is also the hint, so it stays visible when updateTextForSelect leaves the text
        // empty.
        holder.m_spinnerText.setHint(label);
    }

    private void updateTextForSelect(TextView tv, PreferenceValue data) {
        // For label "pH" and option label "7.2" the text becomes "pH: 7.2"; a null or empty option
        // label clears the text so that only the hint shows.
        String label = data.getOptionLabel();
        if (null == label || label.length() <= 0) {
            label = "";
        } else {
            label = data.label + ": " + label;
        }
        tv.setText(label);
    }


    private void bindNumberPreferenceInformation(final PreferenceValue data, final ViewHolderPreferences holder, final int position) {
        // Returns early when the layout has no edit text; m_etValue itself must be non-null here.
        if (null == holder.m_etValue.getEditText()) {
            return;
        }

        // The old watcher must go before setText. Otherwise setting the text would fire it and
        // write this row's value into the previous entry, and watchers would pile up on recycled
        // rows.
        if (null != holder.m_textWatcher) {
            holder.m_etValue.getEditText().removeTextChangedListener(holder.m_textWatcher);
        }

        String placeHolder = data.getPlaceHolder();
        String label = data.label;
        String value = data.getValue();
        String units = data.units;

        // For example, label "Volume", placeholder "(max 50)" and units "L" give the hint
        // "Volume (max 50) L". The text is the value alone, as the watcher stores it back.
        String hint = (label == null ? "" : label) + (placeHolder == null ? "" : " " + placeHolder) + (units == null ? "" : " " + units);
        String text = value == null ? "" : value;

        // Trimming removes the leading space left when label is null but placeholder or units are
        // set.
        hint = hint.trim();
        text = text.trim();


        holder.m_etValue.setHint(hint);
        holder.m_etValue.getEditText().setText(text);
        holder.m_etValue.getEditText().setSelection(text.length());

        holder.m_textWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Skips events where the text already equals the stored value; data.value must be
                // non-null here, since equals is called on it.
                if (!data.value.equals(s.toString())) {
                    data.value = s.toString();
                    data.listener.onValueChanged(data.value, null, position);
                    setErrorMessage(holder.m_etValue, data.getError(), data.isWarningError());
                }

            }
        };

        holder.m_etValue.getEditText().addTextChangedListener(holder.m_textWatcher);

        setErrorMessage(holder.m_etValue, data.getError(), data.isWarningError());
    }

    /**
     * A null message removes the end icon (resource 0) and hides the error. Otherwise a warning
     * gets the orange icon and the warning text style, and an error gets the red icon and the
     * error style.
     */
    private void setErrorMessage(TextInputLayout inputLayout, String errorMsg, boolean isWarning) {
        if (inputLayout.getEditText() != null) {
            int resDrawable = 0;

            if (errorMsg != null) {
                resDrawable = isWarning ? R.drawable.ic_warning_orange : R.drawable.ic_error_red_24dp;
            }

            inputLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, resDrawable, 0);
        }

        inputLayout.setError(errorMsg);
        inputLayout.setErrorEnabled(errorMsg != null);
        inputLayout.setErrorTextAppearance(isWarning ? R.style.TextWarningAppearance : R.style.TextErrorAppearance);
    }

    @Override
    public int getItemCountEx() {
        return this.m_listData.size();
    }

    /**
     * newDataArray must be a different list from the held one, since clear runs before addAll and
     * would empty it first.
     */
    public void updateDataItems(List<PreferenceValue> newDataArray) {
        m_listData.clear();
        m_listData.addAll(newDataArray);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps the current first entry, if there is one, and replaces everything after it; on an
     * empty list the result is just the entries of refreshedPreferences.
     */
    public void updateDataItemsKeepingFirst(List<PreferenceValue> refreshedPreferences) {
        PreferenceValue firstValue = null;

        if (m_listData.size() > 0) {
            firstValue = m_listData.get(0);
        }

        m_listData.clear();

        if (firstValue != null) {
            m_listData.add(firstValue);
        }

        m_listData.addAll(refreshedPreferences);
        this.notifyDataSetChanged();
    }

}
