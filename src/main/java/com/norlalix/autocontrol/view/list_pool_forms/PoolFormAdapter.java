/*
 * Binds each pool form to a list row showing its date, a description built from its vaso and toma,
 * and a status icon. Tapping a row opens the form screen for that form's date. The constructor
 * loads the vaso list and the two label strings once, and every row's description is built from
 * that snapshot. The form list belongs to the caller and is read directly, so getItemCount follows
 * whatever the caller puts in it.
 */
package com.norlalix.autocontrol.view.list_pool_forms;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.model.Vaso;
import com.norlalix.autocontrol.view.new_pool_form.NewPoolFormActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the list of PoolForms shown in the ListPoolFormsFragment
 */
public class PoolFormAdapter extends RecyclerView.Adapter<PoolFormAdapter.PoolFormViewHolder> {
    private List<PoolForm> m_listForms;
    /**
     * Weak reference, so get() may return null once the context has been collected, and that value
     * goes straight to the click handler.
     */
    private WeakReference<Context> m_context;
    private DateFormat m_dateFormat;
    private List<Vaso> m_listVasos;
    private String m_literalVaso;
    private String m_literalToma;

    public PoolFormAdapter(Context context, List<PoolForm> list) {
        m_listForms = list;
        m_context = new WeakReference<>(context);
        // Short date plus short time in the default locale.
        m_dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        DataManager dataManager = DataManager.getSingleton();
        // Loaded once here, so vasos added later appear in descriptions only after a new adapter
        // is built.
        m_listVasos = dataManager.getListVasos(context);
        m_literalVaso = context.getString(R.string.vaso);
        m_literalToma = context.getString(R.string.toma);
    }

    @Override
    public PoolFormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_pool_form, parent, false);
        return new PoolFormViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PoolFormViewHolder holder, int position) {
        final PoolForm form = m_listForms.get(position);
        holder.mDate.setText(m_dateFormat.format(form.getDate()));

        String description = getFormDescription(form);
        holder.mDescription.setText(description);

        // Drafts get the history icon whatever their sent state. Other forms get a green check if
        // sent, or a warning icon if not.
        if (form.isDraft()) {
            holder.mStatus.setImageResource(R.drawable.ic_history_orange_24dp);
        } else {
            holder.mStatus.setImageResource(form.isSentToServer()? R.drawable.ic_check_green_24dp : R.drawable.ic_warning_orange);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is identified only by its date, which is captured from the final local.
                onClickPoolForm(form.getDate());
            }
        });
    }

    /**
     * Start NewPoolFormActivity with form
     *
     * @param date form date
     */
    private void onClickPoolForm(Date date) {
        NewPoolFormActivity.startActivity(m_context.get(), date);
    }

    /**
     * Return formatted form description, build with form information
     *
     * @param form PoolForm
     * @return Formatted form description
     */
    public String getFormDescription(@NonNull PoolForm form) {
        String description = "";
        String vaso = form.getVaso();
        if (vaso != null) {
            Vaso item = null;
            // Matches by comparing the stored string with each id's decimal text. The loop does
            // not break, so with duplicate ids the last match wins.
            for (Vaso v: m_listVasos) {
                if (vaso.equals("" + v.getId())) {
                    item = v;
                }
            }
            // A vaso with no matching entry adds nothing, and the description falls through to the
            // toma part alone.
            if (item != null) {
                description = m_literalVaso + ": " + item.getLabel() + "; ";
            }
        }

        String punto = form.getPuntoToma();
        // Example: vaso "3" matching label L and toma "P" gives vaso-literal + ": L; " +
        // toma-literal + ": P". If both are null, the result is the empty string.
        if (punto != null) {
            description += m_literalToma + ": " + punto;
        }
        return description;
    }

    @Override
    public int getItemCount() {
        return m_listForms.size();
    }

    /**
     * Class to hold views
     */
    static class PoolFormViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row's root view, which receives the click listener in onBindViewHolder.
         */
        View mView;
        TextView mDate;
        TextView mDescription;
        ImageView mStatus;

        public PoolFormViewHolder(View view) {
            super(view);
            mView = view;
            mDate = view.findViewById(R.id.textView_date);
            mDescription = view.findViewById(R.id.textView_description);
            mStatus = view.findViewById(R.id.imageView_status);
        }
    }
}
