/*
 * Holds a ListView as its content. setItems gives the list an adapter that builds each row from an
 * ActionMenuItem, and toggle() drops the menu under the anchor kept from construction. Call
 * setItems before the first toggle, or the menu opens with nothing in it.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.R;

import java.util.List;

/**
 * A menu of entries (an icon and a title each) that drops down from its anchor view.
 */
public class ActionMenu extends PopupWindow {
    private final View anchor;
    private final ListView listView;

    public static class ActionMenuItem {
        public String title;
        /** 0 for no icon. */
        public int iconRes;
    }

    public ActionMenu(View anchor, Context context) {
        // The popup takes the anchor's context, while the list and background use the context
        // passed in.
        super(anchor.getContext());
        this.anchor = anchor;
        listView = new ListView(context);
        setContentView(listView);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.shared_menu_background));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes touches and the back key; together with outside touch, a
        // tap elsewhere dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setItems(final List<ActionMenuItem> items, AdapterView.OnItemClickListener listener) {
        // Resource id 0 because getView inflates the rows itself, so the adapter's own inflation
        // is never used.
        listView.setAdapter(new ArrayAdapter<ActionMenuItem>(listView.getContext(), 0, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused when the list offers one.
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_action_menu_item, parent, false);
                }
                ActionMenuItem item = items.get(position);
                ImageView icon = view.findViewById(R.id.action_menu_icon);
                // Set even for 0, which clears an icon left on a recycled row before the view is
                // hidden.
                icon.setImageResource(item.iconRes);
                icon.setVisibility(item.iconRes == 0 ? View.GONE : View.VISIBLE);
                ((TextView) view.findViewById(R.id.action_menu_title)).setText(item.title);
                return view;
            }
        });
        // The listener gets the list position, which indexes the items list.
        listView.setOnItemClickListener(listener);
    }

    /** Shows the menu under its anchor, or hides it when it shows. */
    public void toggle() {
        if (isShowing()) {
            dismiss();
        } else {
            showAsDropDown(anchor);
        }
    }
}
