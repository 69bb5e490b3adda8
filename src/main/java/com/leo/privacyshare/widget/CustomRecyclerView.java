/*
 * Adds nothing to RecyclerView but the two-argument constructor that layout inflation calls.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView of the app's layouts.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
