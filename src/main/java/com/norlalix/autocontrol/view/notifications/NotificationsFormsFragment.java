/*
 * Shows the notification list held by DataManager in a pull-to-refresh RecyclerView, with a
 * no-data message when the list is empty. A load starts when the view is created, on a swipe, and
 * after a background re-authentication that the network observer triggers while the fragment is
 * resumed. Each load fetches from the server and, on success, copies DataManager's list into the
 * adapter's list. The fragment owns m_listNotifications and the adapter reads it directly, so
 * updateView refills it in place and then notifies the adapter. Callbacks check that the activity
 * is still alive before they touch views.
 */
package com.norlalix.autocontrol.view.notifications;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.common.TaskCallback;
import com.norlalix.autocontrol.common.TaskError;
import com.norlalix.autocontrol.common.UtilsHelper;
import com.norlalix.autocontrol.model.AppPreferencesManager;
import com.norlalix.autocontrol.model.ConnectionStatusManager;
import com.norlalix.autocontrol.model.DataManager;
import com.norlalix.autocontrol.model.Notification;
import com.norlalix.autocontrol.model.UserResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NotificationsFormsFragment extends Fragment {

    private SwipeRefreshLayout m_swipeLayout;
    private TextView m_tvNoData;

    /**
     * Shared with the adapter, so it is refilled in place and never reassigned.
     */
    private List<Notification> m_listNotifications = new ArrayList<>();
    private NotificationsAdapter m_adapter;

    public static NotificationsFormsFragment newInstance() {
        NotificationsFormsFragment fragment = new NotificationsFormsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on network changes. When online but not authenticated, it logs in again with the last
     * saved credentials and loads on success. When already authenticated it does nothing. When
     * offline it shows a snackbar if the view exists.
     */
    private void checkConnectionToLoadNotifications() {
        if (UtilsHelper.isNetworkOnline(getContext())) {
            if (!DataManager.getSingleton().isUserAuthenticated()) {
                AppPreferencesManager prefsManager = AppPreferencesManager.getSingleton();

                DataManager.getSingleton().authenticate(prefsManager.getLastLogin(), prefsManager.getLastPwd(), false, getActivity(), false, new TaskCallback<UserResponse>() {
                    @Override
                    public void success(@NonNull UserResponse result) {
                        // A response with isSuccess false loads nothing and shows no message.
                        if (result.isSuccess()) {
                            loadDataFromServer();
                        }
                    }

                    @Override
                    public void error(@NonNull TaskError error) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getContext(), R.string.error_auth_background, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void completed() {

                    }
                });
            }
        } else {
            if (getView() != null) {
                Snackbar.make(getView(), R.string.offline_mode, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so network changes are acted on only while
     * the fragment is resumed.
     */
    private Observer m_obsNetworkChange = new Observer() {

        @Override
        public void update(Observable observable, Object o) {
            checkConnectionToLoadNotifications();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        initializeView(view);
        // initializeView must run first because loadDataFromServer uses m_swipeLayout.
        loadDataFromServer();

        return view;
    }

    private void initializeView(View rootView) {
        m_adapter = new NotificationsAdapter(getContext(), m_listNotifications);
        m_tvNoData = rootView.findViewById(R.id.textView_noData);
        m_tvNoData.setVisibility(View.GONE);
        m_swipeLayout = rootView.findViewById(R.id.swipeLayout);
        m_swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataFromServer();
            }
        });

        RecyclerView rvNotifications = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager llmLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvNotifications.setLayoutManager(llmLayoutManager);
        rvNotifications.setAdapter(m_adapter);
    }

    private void loadDataFromServer() {
        // Offline, only a toast is shown and the refresh indicator is not started; otherwise the
        // indicator shows until the callback clears it.
        if (!ConnectionStatusManager.getSingleton().isConnectionOnline(getContext())) {
            Toast.makeText(getContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            return;
        }

        m_swipeLayout.setRefreshing(true);
        DataManager.getSingleton().loadNotificationsFromServer(getContext(), new TaskCallback<Boolean>() {
            @Override
            public void success(@NonNull Boolean result) {
                // The Boolean result is not read; on any success the view is refilled from
                // DataManager's list.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    updateView();
                }
            }

            @Override
            public void error(@NonNull TaskError error) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getContext(), error.getError(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void completed() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Clears the refresh indicator, which updateView also does on success.
                    m_swipeLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registar para updates de rede.
        ConnectionStatusManager.getSingleton().addObserverConnectionStatus(m_obsNetworkChange);

        // Refills from DataManager's current list on every resume, without a server fetch.
        updateView();
    }

    @Override
    public void onPause() {
        ConnectionStatusManager.getSingleton().deleteObserverConnectionStatus(m_obsNetworkChange);

        super.onPause();
    }

    private void updateView() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (m_swipeLayout.isRefreshing()) {
                m_swipeLayout.setRefreshing(false);
            }

            m_listNotifications.clear();
            m_listNotifications.addAll(DataManager.getSingleton().getListNotifications());
            m_adapter.notifyDataSetChanged();

            // The adapter's count equals the list size, so the no-data text shows only for an
            // empty list.
            m_tvNoData.setVisibility(m_adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
