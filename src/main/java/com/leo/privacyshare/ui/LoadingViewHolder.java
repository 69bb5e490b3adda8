package com.leo.privacyshare.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

/**
 * The "loading more" row at the end of a list: an image whose drawable is an AnimationDrawable
 * for the adapter to start and stop.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {
    public final ImageView loadingView;

    private LoadingViewHolder(View itemView) {
        super(itemView);
        loadingView = itemView.findViewById(R.id.progress_loading);
    }

    public static LoadingViewHolder create() {
        return new LoadingViewHolder(LayoutInflater.from(App.getInstance()).inflate(R.layout.footer_loading, null, false));
    }
}
