/*
 * Builds its content from the shared list layout and fills the ListView with one text row per
 * string. Row taps go to the listener along with the popup itself, so the listener can dismiss it.
 * The title keeps the layout's own state until setTitle fills it and makes it visible.
 */
package com.leo.privacyshare.widget;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.R;

import java.util.List;

/**
 * A list of choices under an optional title, rising from the bottom of its anchor's window. A tap
 * on one tells the listener its index; the listener closes the popup.
 */
public class ListPopup extends PopupWindow {
    private final View anchor;
    private final TextView titleView;
    private final ListView listView;

    public interface ItemClickListener {
        void onItemClick(ListPopup popup, View view, int which);
    }

    public ListPopup(View anchor, List<String> items) {
        // The last argument, true, makes the popup focusable, so it takes touches and the back
        // key.
        super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.shared_dialog_list, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.anchor = anchor;
        titleView = getContentView().findViewById(R.id.dialog_title);
        listView = getContentView().findViewById(R.id.dialog_list);
        // simple_list_item_1 shows each string in its single text view.
        listView.setAdapter(new ArrayAdapter<>(anchor.getContext(), android.R.layout.simple_list_item_1, items));
        setBackgroundDrawable(ContextCompat.getDrawable(anchor.getContext(), R.color.shared_menu_background));
        setOutsideTouchable(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setOnItemClickListener(final ItemClickListener listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // which is the list position, so it indexes the items list given to the
                // constructor.
                listener.onItemClick(ListPopup.this, view, position);
            }
        });
    }

    public void show() {
        // Gravity.BOTTOM with zero offsets pins it to the bottom of the anchor's window, not next
        // to the anchor itself.
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
