/*
 * Hosts the home screen's two panels and keeps the recent-chat list tied to whoever is signed in.
 * The square is a fragment added once into home_container, and the messages panel is a
 * RecyclerView over the chats list. chatsUserId records whose chats are listed. A LoginEvent on
 * the bus, or a return to this screen, calls refreshChats, which rebuilds the list only when the
 * account has changed. showChats loads the stored chats first and only then observes additions and
 * changes. showChat places each chat into the list by update time.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.leo.bus.RxBus;
import com.leo.bus.event.LoginEvent;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.RecentChatAdapter;
import com.leo.privacyshare.chat.RecentChatManager;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.square.SquareFragment;
import com.leo.privacyshare.widget.ItemClickListener;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The launcher screen: the square (panel 0) and the messages panel of recent chats (panel 1), with
 * a tab row to switch them; the intent's "choose_tab" picks one.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, ItemClickListener {

    private View squareTab, messagesTab, squarePanel, messagesPanel, emptyView, signInButton;
    /**
     * Rows in display order, latest update first; passed to chatAdapter, and each change here is
     * followed by notifyDataSetChanged so the list redraws.
     */
    private final List<RecentChatModel> chats = new ArrayList<>();
    private RecentChatAdapter chatAdapter;
    /** The user whose chats are listed; null while signed out. */
    private String chatsUserId;
    private Subscription loginSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // After recreation the fragment manager restores the square itself, so adding it again
        // would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, new SquareFragment())
                    .commit();
        }
        squareTab = findViewById(R.id.home_tab_square);
        messagesTab = findViewById(R.id.home_tab_messages);
        squarePanel = findViewById(R.id.home_container);
        messagesPanel = findViewById(R.id.messages_panel);
        emptyView = findViewById(R.id.tv_empty);
        signInButton = findViewById(R.id.recent_chat_sign_in);
        squareTab.setOnClickListener(this);
        messagesTab.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        RecyclerView chatList = findViewById(R.id.recent_chat_list);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new RecentChatAdapter(chats, this);
        chatList.setAdapter(chatAdapter);
        // Any value other than 0 or 1 selects neither tab and hides both panels.
        selectTab(getIntent().getIntExtra("choose_tab", 0));

        // observeOn moves login events to the main thread, because refreshChats ends up touching
        // views.
        loginSubscription = RxBus.getInstance().ofType(LoginEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LoginEvent>() {
                    @Override
                    public void call(LoginEvent event) {
                        refreshChats();
                    }
                });
        // Lists the chats of the account signed in at creation; later account changes go through
        // refreshChats.
        showChats();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTab(intent.getIntExtra("choose_tab", 0));
    }

    /**
     * Back from another screen, the square follows a country changed in the settings, and the
     * messages panel an account signed in or out.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // The cast expects the container to hold the SquareFragment added in onCreate; a null
        // result skips the country update.
        SquareFragment square = (SquareFragment) getSupportFragmentManager().findFragmentById(R.id.home_container);
        if (square != null) {
            square.changeCountry();
        }
        refreshChats();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the bus subscription so later login events no longer reach this activity.
        RxBus.getInstance().unsubscribe(loginSubscription);
    }

    private void selectTab(int panel) {
        squareTab.setSelected(panel == 0);
        messagesTab.setSelected(panel == 1);
        squarePanel.setVisibility(panel == 0 ? View.VISIBLE : View.GONE);
        messagesPanel.setVisibility(panel == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == signInButton) {
            startActivity(new Intent(this, LoginSignupGuidActivity.class));
        } else {
            selectTab(v == squareTab ? 0 : 1);
        }
    }

    private void refreshChats() {
        // TextUtils.equals treats two nulls as equal, so staying signed out does nothing. Signing
        // in, signing out or switching users rebuilds the list.
        if (!TextUtils.equals(chatsUserId, AccountManager.getInstance().getUserId())) {
            showChats();
        }
    }

    /**
     * Lists the signed-in user's recent chats: loaded first, then followed as they are added or
     * changed, which also notifies them while the app is in the background. Signed out, it offers
     * sign-in.
     */
    private void showChats() {
        // The previous observer is stopped and the manager's user id refreshed before anything is
        // cleared or loaded.
        RecentChatManager.Instance.stopObserving();
        RecentChatManager.Instance.refreshUserId();
        chatsUserId = AccountManager.getInstance().getUserId();
        chats.clear();
        chatAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        // Signed out, the list stays empty with only the sign-in button. The empty text stays
        // hidden until a load reports no chats.
        signInButton.setVisibility(chatsUserId == null ? View.VISIBLE : View.GONE);
        if (chatsUserId == null) {
            return;
        }
        RecentChatManager.Instance.loadRecentChats(new RecentChatManager.RecentChatListener() {
            @Override
            public void onChatsLoaded(List<RecentChatModel> loaded) {
                for (RecentChatModel chat : loaded) {
                    showChat(chat);
                }
                // Observing starts only after the stored chats are shown; a chat that arrives
                // again replaces its row through showChat instead of being listed twice.
                RecentChatManager.Instance.observeRecentChats(chatListener);
            }

            @Override
            public void onLoadEmpty() {
                emptyView.setVisibility(View.VISIBLE);
                RecentChatManager.Instance.observeRecentChats(chatListener);
            }
        });
    }

    private final RecentChatManager.RecentChatListener chatListener = new RecentChatManager.RecentChatListener() {
        @Override
        public void onChatAdded(RecentChatModel chat) {
            showChat(chat);
        }

        @Override
        public void onChatChanged(RecentChatModel chat) {
            showChat(chat);
        }
    };

    /** Puts the chat in place of its earlier row, newest change first. */
    private void showChat(RecentChatModel chat) {
        // Removing by id first means a changed chat moves to its new place rather than appearing
        // twice.
        removeChat(chat.getId());
        int position = 0;
        // Skips every chat updated strictly later, so a chat ties ahead of existing equal times.
        // For example, with times 30, 20 and 10, a chat at 20 goes to index 1.
        while (position < chats.size() && chats.get(position).getUpdateTime() > chat.getUpdateTime()) {
            position++;
        }
        chats.add(position, chat);
        chatAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
    }

    private void removeChat(String id) {
        for (int i = 0; i < chats.size(); i++) {
            if (chats.get(i).getId().equals(id)) {
                chats.remove(i);
                break;
            }
        }
    }

    /** Opens the chat, with its history and its draft. */
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("extra_from", 1);
        // The whole model goes into the intent as an extra, so RecentChatModel has to be
        // Serializable or Parcelable.
        intent.putExtra("extra_chat", chats.get(position));
        startActivity(intent);
    }

    /** Deletes the chat's entry once confirmed; the list may have moved by then, so by its id. */
    @Override
    public void onItemLongClick(int position, View view) {
        final String id = chats.get(position).getId();
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setContentText(getString(R.string.recent_chat_delete));
        dialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onClick(int which) {
                // Only answer 1 deletes; any other value leaves the chat in place.
                if (which == 1) {
                    RecentChatManager.Instance.deleteRecentChat(id);
                    // The stored entry and the on-screen row are both removed, matched by the id
                    // captured when the dialog opened.
                    removeChat(id);
                    chatAdapter.notifyDataSetChanged();
                    // Shows the empty text when the deleted chat was the last one.
                    emptyView.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
        dialog.show();
    }
}
