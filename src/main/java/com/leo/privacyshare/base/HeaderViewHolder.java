package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row of a list of bases whose actions (edit, remove) go to an OnHeaderActionListener with the
 * row's position.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public interface OnHeaderActionListener {
        void onEditClick(int position);

        void onRemoveClick(int position);
    }

    public HeaderViewHolder(View itemView) {
        super(itemView);
    }
}
