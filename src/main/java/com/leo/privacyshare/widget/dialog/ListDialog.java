/*
 * Backs the dialog's list with an ArrayAdapter over the caller's items, one single-text row each,
 * so a position passed on is also an index into that same list.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.leo.privacyshare.R;

import java.util.List;

/**
 * A choice among a list of entries. A tap on one tells the listener its index and closes the
 * dialog.
 */
public class ListDialog extends BaseDialog {
    private final ListView listView;

    public interface OnItemClick {
        void onItemClick(int which);
    }

    public ListDialog(Context context, List<String> items) {
        super(context, R.layout.shared_dialog_list);
        listView = findViewById(R.id.dialog_list);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
    }

    public void setOnItemClickListener(final OnItemClick listener) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs, so whatever the listener shows
                // next opens after this one has closed.
                dismiss();
                listener.onItemClick(position);
            }
        });
    }
}
