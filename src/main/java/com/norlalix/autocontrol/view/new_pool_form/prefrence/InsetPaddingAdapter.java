/*
 * Wraps a subclass's item list with optional blank spacer rows of fixed pixel height above and
 * below it. RecyclerView calls the public adapter methods with raw positions; each one sets aside
 * the top spacer's slot, handles spacer rows itself, and passes the rest to the matching Ex method
 * with an index into the subclass's own data. A height of zero or less turns that spacer off, and
 * getItemCount counts only the spacers that are on.
 */
package com.norlalix.autocontrol.view.new_pool_form.prefrence;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class InsetPaddingAdapter<T extends GeneralRecyclerViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG_LOG = InsetPaddingAdapter.class.getSimpleName();

    /**
     * View-type ids for the spacer rows; subclass view types must differ from 100 and 101, because
     * onCreateViewHolder checks these first and would build a spacer instead.
     */
    final private static int VIEW_TYPE_EMPTY_SPACE_TOP = 100;
    final private static int VIEW_TYPE_EMPTY_SPACE_BOTTOM = 101;

    private int m_iEmptySpaceTop;
    private int m_iEmptySpaceBottom;

    public InsetPaddingAdapter(int emptySpaceTop, int emptySpaceBottom) {
        this.m_iEmptySpaceTop = emptySpaceTop;
        this.m_iEmptySpaceBottom = emptySpaceBottom;
    }

    @Override
    public int getItemViewType(int position) {
        // With a top spacer, a bottom spacer and 3 items, position 0 is the top spacer, positions
        // 1 to 3 become data indexes 0 to 2, and position 4 becomes 3, which is >= 3 and so the
        // bottom spacer.
        if (m_iEmptySpaceTop > 0) {
            if (position == 0) {
                return VIEW_TYPE_EMPTY_SPACE_TOP;
            } else {
                position--;
            }
        }

        if (m_iEmptySpaceBottom > 0) {
            if (position >= getItemCountEx()) {
                return VIEW_TYPE_EMPTY_SPACE_BOTTOM;
            }
        }

        return getItemViewTypeEx(position);
    }

    protected View getEmptyView(Context context, int height) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));

        return view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_EMPTY_SPACE_TOP:
                return new GeneralRecyclerViewHolder(getEmptyView(parent.getContext(), m_iEmptySpaceTop));

            case VIEW_TYPE_EMPTY_SPACE_BOTTOM:
                return new GeneralRecyclerViewHolder(getEmptyView(parent.getContext(), m_iEmptySpaceBottom));
        }

        return onCreateViewHolderEx(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spacer rows have nothing to bind; the same shift as in getItemViewType turns the rest
        // into a data index, and the cast needs every non-spacer holder to be a
        // GeneralRecyclerViewHolder.
        if (m_iEmptySpaceTop > 0) {
            if (position == 0) {
                return;
            } else {
                position--;
            }
        }

        if (m_iEmptySpaceBottom > 0) {
            if (position >= getItemCountEx()) {
                return;
            }
        }

        onBindViewHolderEx((GeneralRecyclerViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        int itemCount = getItemCountEx();
        if (m_iEmptySpaceTop > 0) {
            itemCount++;
        }
        if (m_iEmptySpaceBottom > 0) {
            itemCount++;
        }
        return itemCount;
    }

    abstract int getItemViewTypeEx(int position);

    abstract int getItemCountEx();

    abstract RecyclerView.ViewHolder onCreateViewHolderEx(ViewGroup viewGroup, int viewType);

    abstract void onBindViewHolderEx(GeneralRecyclerViewHolder holder, int position);

}
