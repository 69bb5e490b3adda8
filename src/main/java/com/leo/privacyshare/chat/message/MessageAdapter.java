/*
 * Shows a chat conversation in a RecyclerView, either as a list of ChatMessage2 rows or, when that
 * list is empty, as a list of ChatNotifyData rows. getItemViewType turns each message's type into
 * a view type: the raw type for the current user's messages and twenty times it for anyone else's.
 * onCreateViewHolder uses that view type to choose a layout and one of three holder classes, and
 * onBindViewHolder fills the holder, parsing JSON content for most types. Taps on the resend,
 * accept and reject controls go to the OnMessageActionListener given to setListener.
 */
package com.leo.privacyshare.chat.message;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.ChatNotifyData;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.MessageFormatter;
import com.leo.privacyshare.utils.TimeUtils;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter {

    private static final String TAG = MessageAdapter.class.getSimpleName();
    // The view type of a notify item: negative, so that no message type can reach it.
    private static final int NOTIFY_ITEM = -7;
    private List<ChatMessage2> messages = new ArrayList<>();
    private List<ChatNotifyData> items = new ArrayList<>();
    private String userId;
    private String userName;
    private MessageAdapter.OnMessageActionListener listener;
    private Activity activity;

    /**
     * Both lists are kept by reference and read again on every count and bind, so a caller that
     * changes them must notify the adapter. The current user id is read once here, so a later
     * account change does not alter how existing messages are typed.
     */
    public MessageAdapter(List<ChatMessage2> messages, List<ChatNotifyData> items, Activity activity, String userName) {
        this.messages = messages;
        this.items = items;
        this.activity = activity;
        // Compared with each message's sender id in getItemViewType to tell own messages from
        // received ones.
        this.userId = AccountManager.getInstance().getUserId();
        this.userName = userName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Each type maps to a layout and holder class, and onBindViewHolder casts to that class. A
        // new type must be added here and there together. Types 1, 3, 5, 8, 9 and 10 fall to the
        // default branch and get a StatusViewHolder.
        switch (viewType) {
            case 2:
            case 6:
            case 40:
            case 120: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2130903123, parent, false);
                viewHolder = new TextViewHolder(view);
            }
            break;
            case 4:
            case 80: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2130903180, parent, false);
                viewHolder = new TextViewHolder(view);
            }
            break;
            // Notify items share the action layout with received invites (160, 180, 200), so all
            // of them get a content view, a time view and an action button.
            case NOTIFY_ITEM:
            case 160:
            case 180:
            case 200: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2130903183, parent, false);
                viewHolder = new ActionViewHolder(view);
            }
            break;
            case 20:
            case 60:
            case 100: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2130903182, parent, false);
                viewHolder = new StatusViewHolder(view);
            }
            break;
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(2130903185, parent, false);
                viewHolder = new StatusViewHolder(view);
            }
            break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Types below 20 are the user's own messages, NOTIFY_ITEM is a notify item, and multiples of
        // 20 are received messages (message type times 20). For example, a received type-3 share
        // binds as 60.
        switch (getItemViewType(position)) {
            case 1:
            case 3: {
                final ChatMessage2 message = messages.get(position);
                StatusViewHolder viewHolder = (StatusViewHolder) holder;
                // Status 0 shows only the sending icon, 1 hides both icons and 2 shows only the
                // failed icon. Any other value leaves both icons as a recycled holder last set
                // them.
                switch (message.getSendStatus()) {
                    case 0: {
                        viewHolder.failedIcon.setVisibility(View.GONE);
                        viewHolder.sendingIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                    case 1: {
                        viewHolder.failedIcon.setVisibility(View.GONE);
                        viewHolder.sendingIcon.setVisibility(View.GONE);
                    }
                    break;
                    case 2: {
                        viewHolder.failedIcon.setVisibility(View.VISIBLE);
                        viewHolder.sendingIcon.setVisibility(View.GONE);
                    }
                    break;
                }
                // Own type 3 carries share content in JSON, while own type 1 is plain text that
                // goes straight to MessageFormatter.
                if (getItemViewType(position) == 3) {
                    String[] params = parseShareContent(message.getContent());
                    viewHolder.contentView.setText(
                            MessageFormatter.format(activity, params[0], params[1], params[2], params[3], 2131361818)
                    );
                } else {
                    viewHolder.contentView.setText(
                            MessageFormatter.format(activity, message.getContent(), 2131361818)
                    );
                }
                // Without LinkMovementMethod, clickable spans that MessageFormatter puts in the
                // text would not respond to taps.
                viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
                // A tap on the failed icon reports the row's current position. It is ignored
                // while no listener is set.
                viewHolder.failedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is
                            // being removed, and that value is passed on unchanged.
                            listener.onResend(holder.getAdapterPosition());
                        }
                    }
                });
            }
            break;
            case 2:
            case 40: {
                final ChatMessage2 message = messages.get(position);
                TextViewHolder viewHolder = (TextViewHolder) holder;
                try {
                    // The content must be a JSON object whose "type" picks the format. Type 1 uses
                    // content and baseId, and type 2 also uses fileId and baseName.
                    JSONObject json = new JSONObject(message.getContent());
                    String content = json.optString("content");
                    String baseId = json.optString("baseId");
                    // A missing "type" reads as 0. For 0 or any other unmatched value no text is
                    // set, so the view keeps whatever it showed before.
                    switch (json.optInt("type")) {
                        case 1: {
                            viewHolder.contentView.setText(
                                    MessageFormatter.format(activity, new SpannableStringBuilder(content), baseId, 2131361825));
                        }
                        break;
                        case 2: {
                            String fileId = json.optString("fileId");
                            String baseName = json.optString("baseName");
                            viewHolder.contentView.setText(
                                    MessageFormatter.format(activity, content, baseId, fileId, baseName, 2131361825));
                        }
                        break;
                    }
                    // The movement method is set only after the JSON parses, so a parse failure
                    // skips it along with the text.
                    viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 4:
            case 80: {
                ChatMessage2 message = messages.get(position);
                TextViewHolder viewHolder = (TextViewHolder) holder;
                viewHolder.contentView.setText(message.getContent());
            }
            break;
            case 6:
            case 120: {
                ChatMessage2 message = messages.get(position);
                TextViewHolder viewHolder = (TextViewHolder) holder;
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    // This case reads the lowercase key "basename", while the share and type-2
                    // formats read "baseName"; a missing key gives an empty string.
                    String baseId = json.optString("baseId");
                    String basename = json.optString("basename");
                    String text = "";
                    // The own-message form names the user with the userName passed to the
                    // constructor, and the received form uses the sender's name. Every row that
                    // reaches this case is either 6 or 120, so the empty default is always
                    // replaced.
                    switch (getItemViewType(position)) {
                        case 6: {
                            text = activity.getString(2131099768, userName, basename);
                        }
                        break;
                        case 120: {
                            text = activity.getString(2131099989, message.getSenderName(), basename);
                        }
                        break;
                    }
                    viewHolder.contentView.setText(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case NOTIFY_ITEM: {
                // Notify items are indexed by the same position as messages, which only works
                // because getItemCount uses items just when messages is empty.
                final ChatNotifyData item = items.get(position);
                ActionViewHolder viewHolder = (ActionViewHolder) holder;
                viewHolder.contentView.setText(
                        MessageFormatter.format(item.getDesc(), item.getUserName(), item.getBaseName())
                );
                viewHolder.timeView.setText(TimeUtils.formatTime(item.getTimestamp()));
                // Only authPublic == 1 gets the accept button. Any other value, including 0, gets
                // reject.
                if (item.getAuthPublic() == 1) {
                    viewHolder.actionButton.setText(2131099809);
                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.onEvent("ac_click_msg", "0");
                            // The listener is called without a null check, so setListener must be
                            // called before these rows can be tapped.
                            listener.onAccept(item.getBaseCode());
                        }
                    });
                } else {
                    viewHolder.actionButton.setText(2131099901);
                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.onEvent("ac_click_msg", "1");
                            listener.onReject(item.getBaseCode());
                        }
                    });
                }
            }
            break;
            case 8: {
                StatusViewHolder viewHolder = (StatusViewHolder) holder;
                final ChatMessage2 message = messages.get(position);
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    // Own invites (type 8) use the three-argument MessageFormatter with base code
                    // and base name. Types 9 and 10 below use formatInviteMessage with the base
                    // code alone.
                    String inviteMessage = json.optString("invite_message");
                    String baseCode = json.optString("base_code");
                    String baseName = json.optString("basename");
                    viewHolder.contentView.setText(
                            MessageFormatter.format(inviteMessage, baseCode, baseName)
                    );
                    viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 9:
            case 10: {
                StatusViewHolder viewHolder = (StatusViewHolder) holder;
                final ChatMessage2 message = messages.get(position);
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    String inviteMessage = json.optString("invite_message");
                    String baseCode = json.optString("base_code");
                    viewHolder.contentView.setText(
                            formatInviteMessage(inviteMessage, baseCode)
                    );
                    // On a JSONException neither text nor time is set, and the row keeps what it
                    // showed before.
                    viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 20: {
                final ChatMessage2 message = messages.get(position);
                StatusViewHolder viewHolder = (StatusViewHolder) holder;
                // Received plain text uses the same formatter as own type 1 but with the style
                // resource used for received rows.
                viewHolder.contentView.setText(
                        MessageFormatter.format(activity, message.getContent(), 2131361825)
                );
                viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
            }
            break;
            case 60: {
                ChatMessage2 message = messages.get(position);
                StatusViewHolder viewHolder = (StatusViewHolder) holder;
                // Received type-3 shares go through parseShareContent just as own type 3 does,
                // differing only in style resource and in having no send-status icons.
                String[] params = parseShareContent(message.getContent());
                viewHolder.contentView.setText(
                        MessageFormatter.format(activity, params[0], params[1], params[2], params[3], 2131361825)
                );
                viewHolder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
            }
            break;
            case 5:
            case 100: {
                final ChatMessage2 message = messages.get(position);
                StatusViewHolder viewHolder = (StatusViewHolder) holder;
                // Starts empty so that content which fails to parse shows a blank row instead of a
                // recycled row's text.
                String text = "";
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    text = json.optString("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                viewHolder.contentView.setText(text);
                viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
            }
            break;
            case 160: {
                ActionViewHolder viewHolder = (ActionViewHolder) holder;
                final ChatMessage2 message = messages.get(position);
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    String inviteMessage = json.optString("invite_message");
                    final String baseCode = json.optString("base_code");
                    // A missing "base_type" reads as 0.
                    final int baseType = json.optInt("base_type");
                    String baseName = json.optString("basename");
                    viewHolder.contentView.setText(
                            MessageFormatter.format(inviteMessage, baseCode, baseName)
                    );
                    viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
                    // Picks the button by base type. For example, base_type 1 gets accept and logs
                    // "0", while base_type 2 or above gets reject and logs "1".
                    if (baseType < 2) {
                        viewHolder.actionButton.setText(2131099809);
                        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.onEvent("ac_click_msg", "0");
                                listener.onAccept(baseCode);
                            }
                        });
                    } else {
                        viewHolder.actionButton.setText(2131099901);
                        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Analytics.onEvent("ac_click_msg", "1");
                                listener.onReject(baseCode);
                            }
                        });
                    }
                } catch (Exception e) {
                    // This case catches any Exception, not just JSONException, so a failure inside
                    // MessageFormatter or TimeUtils also clears the row.
                    e.printStackTrace();
                    // A recycled row keeps no earlier row's text or base code.
                    viewHolder.contentView.setText("");
                    viewHolder.actionButton.setOnClickListener(null);
                }
            }
            break;
            case 180: {
                ActionViewHolder viewHolder = (ActionViewHolder) holder;
                final ChatMessage2 message = messages.get(position);
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    String inviteMessage = json.optString("invite_message");
                    final String baseCode = json.optString("base_code");
                    viewHolder.contentView.setText(
                            formatInviteMessage(inviteMessage, baseCode)
                    );
                    // Received type 9 always gets an accept button, whatever the JSON holds.
                    viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
                    viewHolder.actionButton.setText(2131099809);
                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logs under a different event name from the other accept taps, with
                            // no second argument.
                            Analytics.onEvent("ar_click_msg");
                            listener.onAccept(baseCode);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The time view is not reset here, so a recycled row can keep an earlier
                    // timestamp.
                    viewHolder.contentView.setText("");
                    viewHolder.actionButton.setOnClickListener(null);
                }
            }
            break;
            case 200: {
                ActionViewHolder viewHolder = (ActionViewHolder) holder;
                final ChatMessage2 message = messages.get(position);
                try {
                    JSONObject json = new JSONObject(message.getContent());
                    String inviteMessage = json.optString("invite_message");
                    final String baseCode = json.optString("base_code");
                    viewHolder.contentView.setText(
                            formatInviteMessage(inviteMessage, baseCode)
                    );
                    viewHolder.timeView.setText(TimeUtils.formatTime(message.getCreateTime()));
                    viewHolder.actionButton.setText(2131099809);
                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The only accept tap that logs no Analytics event.
                            listener.onAccept(baseCode);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.contentView.setText("");
                    viewHolder.actionButton.setOnClickListener(null);
                }
            }
            break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is returned only when both lists are empty, and getItemCount is then 0, so no row is
        // ever bound with it.
        int type = 0;
        if (messages.size() > 0) {
            try {
                // Example: with userId "u1", a type-9 message from "u1" gives 9, and the same
                // message from "u2" gives 180.
                type = messages.get(position).getSenderId().equals(userId)
                        ? messages.get(position).getType()
                        : 20 * messages.get(position).getType();
            } catch (Exception e) {
                // If reading the sender throws, for example when getSenderId returns null, the raw
                // type is used, so the row is shown as one of the user's own messages.
                type = messages.get(position).getType();
            }
        } else if (items.size() > 0) {
            type = NOTIFY_ITEM;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // Messages take priority: with 3 messages and 5 notify items the count is 3, and no notify
        // item is shown until the message list is empty.
        return messages.size() > 0 ? messages.size() : items.size() > 0 ? items.size() : 0;
    }

    /**
     * Treats inviteMessage as a format string with baseCode as its only argument.
     */
    private static String formatInviteMessage(String inviteMessage, String baseCode) {
        try {
            // Example: "Join %s" with "AB12" gives "Join AB12", and a template without specifiers
            // comes back unchanged because the extra argument is ignored.
            return String.format(inviteMessage, baseCode);
        } catch (IllegalFormatException e) {
            // A template the argument cannot fill, such as one with "%d" or two specifiers, throws
            // IllegalFormatException and is shown as written.
            return inviteMessage;
        }
    }

    /**
     * Returns four strings in fixed order: report_content, baseId, fileId, baseName. Callers pass
     * them to MessageFormatter by index in that order. Content that is not valid JSON comes back
     * as the text with empty ids.
     */
    private static String[] parseShareContent(String data) {
        JSONObject json = null;
        // Preset to the fallback so a parse failure returns it without further checks.
        String[] params = {data, "", "", ""};
        try {
            json = new JSONObject(data);
            // optString returns an empty string for a missing key, so every element is non-null
            // when the JSON parses.
            params = new String[]{
                    json.optString("report_content"),
                    json.optString("baseId"),
                    json.optString("fileId"),
                    json.optString("baseName")
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Receives the row actions. onResend gets an adapter position, and onAccept and onReject get
     * the base code from a notify item or from a message's "base_code".
     */
    public interface OnMessageActionListener {
        void onResend(int position);

        void onAccept(String baseCode);

        void onReject(String baseCode);
    }

    /**
     * Click handlers read this field when tapped, not when bound, so setting or replacing the
     * listener also affects rows already on screen.
     */
    public final void setListener(MessageAdapter.OnMessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Holder for notify items and received invites. Its content and time view ids are the same as
     * those in StatusViewHolder, so all layouts that use them must have those ids.
     */
    private final class ActionViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        private TextView timeView;
        private TextView actionButton;

        public ActionViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(2131493470);
            timeView = (TextView) view.findViewById(2131493471);
            actionButton = (TextView) view.findViewById(2131493473);
        }
    }

    /**
     * Holds only a content view, so the text, share and base-name types bound to it show no time.
     */
    private final class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;

        public TextViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(2131493305);
        }
    }

    /**
     * Holder for the user's own statused messages and most received ones. Layouts without the icon
     * ids would leave failedIcon or sendingIcon null, which is only safe for types whose binding
     * never touches them.
     */
    private final class StatusViewHolder extends RecyclerView.ViewHolder {
        private TextView contentView;
        private TextView timeView;
        private View failedIcon;
        private View sendingIcon;

        public StatusViewHolder(View view) {
            super(view);
            contentView = (TextView) view.findViewById(2131493470);
            timeView = (TextView) view.findViewById(2131493471);
            failedIcon = view.findViewById(2131493476);
            sendingIcon = view.findViewById(2131493477);
        }
    }
}
