/*
 * Binds each Notification in a caller-owned list to a row showing its message and date/time.
 * Unread rows get a tinted background and a click handler that marks the notification read and
 * rebinds just that row. The rebound row then takes the read branch, with a transparent background
 * and no click handler.
 */
package com.norlalix.autocontrol.view.notifications;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlalix.autocontrol.R;
import com.norlalix.autocontrol.model.Notification;

import java.lang.ref.WeakReference;
import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    private List<Notification> m_listNotifications;
    /**
     * Colors are resolved through this context on each bind.
     */
    private WeakReference<Context> m_context;

    public NotificationsAdapter(Context context, List<Notification> listNotifications) {
        this.m_listNotifications = listNotifications;
        this.m_context = new WeakReference<>(context);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, final int position) {
        final Notification notification = m_listNotifications.get(position);

        holder.mDescription.setText(notification.getMessage());
        holder.mDate.setText(notification.getDateTime());

        // Both branches set the background and the listener, because a recycled holder keeps
        // whatever the previous notification left on it.
        if (!notification.isRead()) {
            holder.mItemView.setBackgroundColor(ContextCompat.getColor(m_context.get(), R.color.colorPrimarySoftExtra));
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notification.setAsRead();
                    // The captured position comes from this bind; notifyItemChanged rebinds that
                    // row so it switches to the read look.
                    notifyItemChanged(position);
                }
            });

        }
        else {
            holder.mContainer.setOnClickListener(null);
            holder.mItemView.setBackgroundColor(ContextCompat.getColor(m_context.get(), android.R.color.transparent));
        }
    }

    @Override
    public int getItemCount() {
        return this.m_listNotifications.size();
    }

    /**
     * mItemView is the row root that takes the background color; mContainer, found inside it, is
     * the click target.
     */
    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View mItemView;

        View mContainer;
        TextView mDate;
        TextView mDescription;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;

            mContainer = itemView.findViewById(R.id.container);
            mDate = itemView.findViewById(R.id.textView_date);
            mDescription = itemView.findViewById(R.id.textView_description);
        }

    }
}
