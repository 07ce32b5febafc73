/*
 * Shows four buttons, each labelled with a count read from DataManager and each opening a screen
 * of MainActivity through navigateTo. The counts are written when the fragment resumes, and
 * DataManager may then refresh them. updateBadges is public, so it can run again while the view
 * exists.
 */
package com.norlalix.autocontrol.view;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.DataManager;

/**
 * Home screen: the counts that the drawer's badges show, each a button to its screen.
 */
public class HomeFragment extends Fragment {

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated but not attached; the fragment manager adds the returned view to
        // the container.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Pairs each button with the drawer item MainActivity should open, for example the alarms
        // button with nav_alarms.
        initializeButton(view, R.id.button_incidences, R.id.nav_incidencia);
        initializeButton(view, R.id.button_alarms, R.id.nav_alarms);
        initializeButton(view, R.id.button_tasks, R.id.nav_tasks_mine);
        initializeButton(view, R.id.button_work_requests, R.id.nav_work_request);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the counts DataManager holds now, before any pending refresh replaces them.
        updateBadges();
        // Refresca los contadores si alguna página de tareas, incidencias o alarmas los dejó pendientes
        DataManager.getSingleton().updateBadgesIfPending(getActivity());
    }

    private void initializeButton(View view, @IdRes int buttonId, @IdRes final int navigationId) {
        view.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is also false when the fragment is detached and getActivity is null, so the
                // tap then does nothing.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateTo(navigationId);
                }
            }
        });
    }

    public void updateBadges() {
        View view = getView();
        // No view exists before onCreateView or after onDestroyView; then there are no buttons to
        // update.
        if (view == null) {
            return;
        }
        DataManager dataManager = DataManager.getSingleton();
        setCount(view, R.id.button_incidences, R.string.home_incidences, dataManager.getPlanIncidencesBadge());
        setCount(view, R.id.button_alarms, R.string.home_alarms, dataManager.getAlarmsBadge());
        setCount(view, R.id.button_tasks, R.string.home_tasks, dataManager.getPlanTasksBadge());
        setCount(view, R.id.button_work_requests, R.string.home_work_requests, dataManager.getPlanWorkRequestsBadge());
    }

    /**
     * The count is the format argument of textId, so the resource must hold a placeholder for it.
     */
    private void setCount(View view, @IdRes int buttonId, @StringRes int textId, int count) {
        ((Button) view.findViewById(buttonId)).setText(getString(textId, count));
    }
}
