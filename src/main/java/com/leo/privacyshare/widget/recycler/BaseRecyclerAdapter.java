package com.leo.privacyshare.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * Rows over one list of data, with an optional footer row after them. Subclasses make and fill
 * the rows' holders.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<?> data;
    private int footerLayout;

    public BaseRecyclerAdapter(List<?> data) {
        this.data = data;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    protected abstract void bindViewHolder(RecyclerView.ViewHolder holder, Object data, int position);

    /** The layout of the row after the data; 0 for none. */
    public void setFooterLayout(int layoutRes) {
        footerLayout = layoutRes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size() + (footerLayout != 0 ? 1 : 0);
    }

    /** Rows are type 0; the footer's type is its layout, so a changed footer is inflated anew. */
    @Override
    public int getItemViewType(int position) {
        return position < data.size() ? 0 : footerLayout;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 0) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false)) {
            };
        }
        return createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < data.size()) {
            bindViewHolder(holder, data.get(position), position);
        }
    }
}
