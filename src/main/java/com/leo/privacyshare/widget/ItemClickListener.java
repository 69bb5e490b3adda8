package com.leo.privacyshare.widget;

import android.view.View;

/**
 * Taps on the rows of a list, by adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);

    void onItemLongClick(int position, View view);
}
