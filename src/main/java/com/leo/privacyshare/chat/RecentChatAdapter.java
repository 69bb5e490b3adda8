/*
 * Binds recent-chat entries to rows. The constructor hands the chat list to the base adapter,
 * which passes each item to bindViewHolder as a plain Object, so every item must be a
 * RecentChatModel. lastLine picks the preview text from the last message's type and, for
 * structured messages, its JSON body. Each holder sends taps and long taps on its whole row to the
 * one listener given at construction, along with the row's adapter position.
 */
package com.leo.privacyshare.chat;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.R;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.MessageFormatter;
import com.leo.privacyshare.widget.ItemClickListener;
import com.leo.privacyshare.widget.recycler.BaseRecyclerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Rows of the recent chats: the peer's avatar and name, the last message, the draft when there is
 * one and the unread counter when above 0.
 */
public final class RecentChatAdapter extends BaseRecyclerAdapter {
    /**
     * Shared by every holder this adapter creates, so one listener receives the events of all
     * rows.
     */
    private final ItemClickListener listener;

    public RecentChatAdapter(List<RecentChatModel> chats, ItemClickListener listener) {
        super(chats);
        this.listener = listener;
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder holder, Object data, int position) {
        // The cast assumes that both the list and createViewHolder hold only these two types;
        // anything else fails here with a ClassCastException.
        RecentChatModel chat = (RecentChatModel) data;
        ChatViewHolder h = (ChatViewHolder) holder;
        ImageLoader.getInstance().displayImage(chat.getSenderAvatar(), h.avatar, AppUtils.getAvatarOptions());
        h.name.setText(chat.getSenderName());
        h.lastMessage.setText(lastLine(chat));
        // The draft text is set even when empty; the next line then hides the view, so an empty or
        // null draft takes no space in the row.
        h.draft.setText(h.draft.getContext().getString(R.string.recent_chat_draft, chat.getDraft()));
        h.draft.setVisibility(TextUtils.isEmpty(chat.getDraft()) ? View.GONE : View.VISIBLE);
        h.counter.setText(String.valueOf(chat.getCounter()));
        // Hidden at 0 and below, so a counter of 0 never shows as a "0" badge.
        h.counter.setVisibility(chat.getCounter() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Texts and greetings as they are; cards, reports, invites and asks for a code by the line
     * that the chat shows for them, with the base's code and name filled in.
     */
    private static CharSequence lastLine(RecentChatModel chat) {
        // Types 1 and 4 store plain text, so they skip JSON parsing.
        if (chat.getLastMessageType() == 1 || chat.getLastMessageType() == 4) {
            return chat.getLastMessage();
        }
        try {
            JSONObject json = new JSONObject(chat.getLastMessage());
            // Takes the first key present: content, then report_content, then invite_message. If
            // none is there, the text is the empty string.
            String text = json.optString("content", json.optString("report_content", json.optString("invite_message")));
            return MessageFormatter.format(text, json.optString("base_code"), json.optString("basename"));
        } catch (JSONException e) {
            // A body that is not a JSON object is shown raw rather than dropped.
            return chat.getLastMessage();
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Passing the parent with attach set to false gives the row the parent's layout params,
        // while leaving it to the RecyclerView to add the row itself.
        return new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_chat, parent, false));
    }

    final class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView avatar;
        final TextView name, lastMessage, draft, counter;

        ChatViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            name = itemView.findViewById(R.id.name);
            lastMessage = itemView.findViewById(R.id.last_message);
            draft = itemView.findViewById(R.id.draft);
            counter = itemView.findViewById(R.id.count);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it reflects moves made since the row was bound.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getAdapterPosition(), v);
            // Returning true marks the long tap as handled, so no ordinary click follows it on
            // release.
            return true;
        }
    }
}
