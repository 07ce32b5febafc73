/*
 * Bare RecyclerView holder around a view, used for the inset adapter's spacer rows and as the base
 * of item holders.
 */
package com.norlalix.autocontrol.view.new_pool_form.prefrence;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GeneralRecyclerViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG_LOG = GeneralRecyclerViewHolder.class.getSimpleName();

    public GeneralRecyclerViewHolder(View view) {
        super(view);
    }
}
