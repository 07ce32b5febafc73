/*
 * Shows the locally stored pool forms in a list and sends pending forms to the server when the
 * device is online. onResume reloads the list and the pending forms from the database and tries a
 * send at once. It then registers an observer that retries on each connection change until onPause
 * removes it. A send runs on a background thread; the UI thread then clears the sending flag,
 * shows each non-empty error and reloads the list. The adapter holds m_listForms by reference, so
 * updateView refills that same list rather than replacing it.
 */
package com.norlalix.autocontrol.view.list_pool_forms;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.common.UtilsHelper;
import com.norlalix.autocontrol.model.ConnectionStatusManager;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.PoolForm;
import com.norlalix.autocontrol.view.new_pool_form.NewPoolFormActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Main fragment, show the list of forms, allow create new forms and go to NewPoolFormActivity to
 * create o show form details.
 */
public class ListPoolFormsFragment extends Fragment {
    /**
     * Set while a background send is running so that network callbacks cannot start a second one.
     * The end of the send and onResume clear it.
     */
    private boolean m_isSendingPendingForms;
    /**
     * Shared with the adapter by reference. It must be cleared and refilled in place, never
     * reassigned, or the adapter would keep showing the old list.
     */
    private List<PoolForm> m_listForms = new ArrayList<>();
    private PoolFormAdapter m_adapter;
    private TextView m_tvNoData;
    /**
     * Filled in onResume from the pending-forms query and handed as a whole to the server call on
     * the send thread.
     */
    private List<PoolForm> m_listFormsPendingToSent = new ArrayList<>();

    /**
     * Receives connection-status notifications only between onResume and onPause, and retries the
     * send on each one.
     */
    private Observer m_obsNetworkChange = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            checkConnectionToSendPendingForms();
        }
    };

    public static ListPoolFormsFragment newInstance() {
        // Gets an empty arguments bundle, so the fragment reads nothing from its arguments.
        ListPoolFormsFragment fragment = new ListPoolFormsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_pool_forms, container, false);
        initializeView(view);

        return view;
    }

    /**
     * Set content, adapters and listeners
     *
     * @param view root view
     */
    private void initializeView(View view) {
        // Starts empty because the view may be created before onResume loads the real pending
        // forms.
        m_listFormsPendingToSent = new ArrayList<>();
        m_adapter = new PoolFormAdapter(getContext(), m_listForms);

        m_tvNoData = view.findViewById(R.id.textView_noData);
        m_tvNoData.setVisibility(View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout puts index 0 at the bottom, so the last form in the database list is
        // drawn at the top.
        layoutManager.setReverseLayout(true); //New data to top
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(m_adapter);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddNewForm();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();

        // A send thread that finds its activity gone or finishing returns without clearing the
        // flag. Resetting it here keeps a resumed fragment from being locked out of sending.
        m_isSendingPendingForms = false;
        m_listFormsPendingToSent = DataManager.getSingleton().loadPendingPoolFormsFromDatabase(getContext());

        // Tries once right away, because the observer registered next only fires on later
        // connection changes.
        checkConnectionToSendPendingForms();
        ConnectionStatusManager.getSingleton().addObserverConnectionStatus(m_obsNetworkChange);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no connection callback starts a send while the fragment
        // is paused.
        ConnectionStatusManager.getSingleton().deleteObserverConnectionStatus(m_obsNetworkChange);
        super.onPause();
    }

    /**
     * Check connection and send pending forms if exists any and connection ok
     */
    private void checkConnectionToSendPendingForms() {
        boolean isOnline = UtilsHelper.isNetworkOnline(getContext());
        if (isOnline) {
            tryToSendPendingPoolForms();
        } else if (getView() != null) {
            Snackbar.make(getView(), R.string.offline_mode, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Try to send pending forms
     */
    private void tryToSendPendingPoolForms() {
        if (m_isSendingPendingForms) {
            return;
        }

        //Check if exist some ready to sent
        boolean anyPending = false;
        // Stops at the first form still flagged pending. If none is found, no snackbar is shown
        // and no thread is started.
        for (PoolForm form : m_listFormsPendingToSent) {
            if (form.isPendingToSent()) {
                anyPending = true;
                break;
            }
        }

        //Send pending
        if (anyPending) {
            // Set on the calling thread before the worker starts, so a repeat call during the send
            // returns early at the guard.
            m_isSendingPendingForms = true;
            if (getView() != null) {
                Snackbar.make(getView(), R.string.sending_pending_forms, Snackbar.LENGTH_SHORT).show();
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //- Start sending
                    List<String> errors = DataManager.getSingleton().sendFormsToServerSync(m_listFormsPendingToSent, getContext());

                    //- Update UI
                    Activity activity = getActivity();
                    // If the activity is gone or finishing, the UI callback is never posted and
                    // the flag stays set until the next onResume.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The send is over, so a later connection event may try again.
                            m_isSendingPendingForms = false;
                            // Detached meanwhile: the next resume refreshes the list.
                            if (getContext() == null) {
                                return;
                            }
                            // Each non-empty message gets its own long toast, so three errors give
                            // three toasts in a row.
                            for (String s: errors) {
                                if (!TextUtils.isEmpty(s)) {
                                    Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                                }
                            }
                            // Reloads from the database so rows that were sent show their new
                            // status icon.
                            updateView();
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * Start activity to crate a new form.
     */
    public void onClickAddNewForm() {
        // A null date starts a new form; the adapter passes a form's date to open an existing one.
        NewPoolFormActivity.startActivity(getContext(), null);
    }

    /**
     * Fill list and notify data changes
     */
    private void updateView() {
        // Cleared first, so if the load returns null the list ends empty and the error toast is
        // shown instead.
        m_listForms.clear();

        List<PoolForm> list = DataManager.getSingleton().loadPoolFormsFromDatabase(getContext());
        if (list != null) {
            m_listForms.addAll(list);
        } else {
            Toast.makeText(getContext(), R.string.error_reading_local_data, Toast.LENGTH_SHORT).show();
        }

        m_adapter.notifyDataSetChanged();
        // For example, a load with zero rows gives an item count of 0, so the no-data text becomes
        // visible.
        m_tvNoData.setVisibility(m_adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }
}
