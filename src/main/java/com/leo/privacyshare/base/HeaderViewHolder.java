package com.leo.privacyshare.base;

/**
 * The actions of a row of a list of bases (edit, remove), which go to an OnHeaderActionListener
 * with the row's position.
 */
public class HeaderViewHolder {

    public interface OnHeaderActionListener {
        void onEditClick(int position);

        void onRemoveClick(int position);
    }
}
