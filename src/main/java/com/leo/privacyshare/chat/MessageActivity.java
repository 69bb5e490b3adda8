/*
 * Runs a one-to-one chat screen. It reads the peer and any base context from the launching intent;
 * when logged out, it waits for a login event on the bus and then reads invite extras. After the
 * views are built, it loads history through MessageManager if Google Play services is available,
 * and otherwise loads preset replies from ChatHistoryStore. Every send goes through the single
 * pendingMessage slot: refreshChatStatus makes sure both users have recent-chat entries, then
 * checkChatStatus adds a greeting, sends cards first, or sends directly. onStop saves the input as
 * a draft, and onDestroy releases the bus subscription and the manager.
 */
package com.leo.privacyshare.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.leo.bus.RxBus;
import com.leo.bus.event.LoginEvent;
import com.leo.imageloader.DisplayImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.BaseMemberBean;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.message.MessageAdapter;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.database.AskCodeDao;
import com.leo.privacyshare.database.ChatHistoryStore;
import com.leo.privacyshare.helper.ChatIdHelper;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.PreferenceUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Handles its own back and send clicks; all other listeners are anonymous classes created in
 * initViews and as fields.
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = MessageActivity.class.getSimpleName();

    private ImageView avatarView;
    private TextView nicknameView;
    CustomRecyclerView messageList;
    private EditText inputEdit;
    private Button sendButton;

    /**
     * Id of the logged-in account, which is one side of chatId.
     */
    String userId;
    /**
     * Id of the peer, which is the other side of chatId and the key for chat status and
     * recent-chat lookups.
     */
    String uid;
    String avatar;
    String nickname;
    private String draft;
    private RecommendChatBean recommendChat;
    /**
     * Built over the same messages and presetReplies lists this class changes in place, so every
     * change must be followed by an adapter notify call.
     */
    MessageAdapter messageAdapter;
    List<ChatMessage2> messages = new ArrayList<>();
    /**
     * Reset from each onLoadFinished, and checked before scroll-up paging starts.
     */
    boolean hasMore = true;

    //intent params
    String baseId;
    String baseName;
    boolean isAdmin;
    String fileId;
    /**
     * Defaults to 1, which is handled like 4 and reads a RecentChatModel.
     */
    int fromType = 1;
    boolean isReport = false;
    String chatId;
    boolean isAskCode = false;
    boolean isInvite = false;
    private boolean isStar = false;
    String inviteDesc;
    /**
     * Set once a follow-up ask-code message has been started or the code is already on record, so
     * at most one follow-up is sent per screen.
     */
    boolean replySent = false;
    private int baseType = 0;
    String baseCode;

    MessageManager messageManager;
    /**
     * The status callbacks read this field when they run, not when refreshChatStatus is called, so
     * they send whatever it holds at that moment.
     */
    ChatMessage2 pendingMessage;

    /**
     * Page size for both the first load and each older page.
     */
    private int pageSize = 50;
    /**
     * Set in loadMessages; it gates scroll paging and whether tapping the input is allowed.
     */
    private boolean gmsAvailable = false;

    /**
     * Filled only when Play services is unavailable; the adapter shares this list.
     */
    private List<ChatNotifyData> presetReplies = new ArrayList<>();

    /**
     * Becomes true only after uid has been newly added to the stored set, and it lasts for this
     * activity instance only.
     */
    private boolean sendCounted = false; //whether send message userStats counted.

    /**
     * Only the logged-out path sets this; onDestroy releases it.
     */
    private Subscription subscription;

    /**
     * This is non-null only while a screen created logged out waits for the login; onStop checks it.
     */
    Intent launchIntent = null;

    /**
     * Blocks overlapping code lookups from onReject; it is cleared in both onNext and onError.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903072);

        // When logged out, the screen builds no views here; everything waits for the login
        // callback below.
        if (!AccountManager.getInstance().isLoggedIn()) {

            // Keeping the intent supplies the extras later and also tells onStop that there is
            // still no input view or chat id to save.
            launchIntent = getIntent();
            subscription = RxBus.getInstance().ofType(LoginEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            // Because launchIntent is cleared below, only the first login event
                            // that arrives while logged in sets up the screen; later events do
                            // nothing.
                            if (AccountManager.getInstance().isLoggedIn() && launchIntent != null) {
                                // Reads the same extras as fromType 6 and always treats the launch
                                // as an invite, whatever extra_from holds.
                                uid = launchIntent.getStringExtra("extra_uid");
                                avatar = launchIntent.getStringExtra("extra_avatar");
                                nickname = launchIntent.getStringExtra("extra_nickname");
                                inviteDesc = launchIntent.getStringExtra("invite_desc");
                                baseCode = launchIntent.getStringExtra("extra_base_code");
                                baseName = launchIntent.getStringExtra("extra_base_name");
                                launchIntent = null;
                                userId = AccountManager.getInstance().getUserId();
                                chatId = ChatIdHelper.buildChatId(userId, uid);
                                isInvite = true;
                                initViews();
                                loadMessages();
                            }
                        }
                    });

            // Returning here leaves messageAdapter, inputEdit and messageManager null until the
            // login callback runs.
            startActivity(new Intent(MessageActivity.this, LoginSignupGuidActivity.class));
            return;
        }

        userId = AccountManager.getInstance().getAccountInfo().getUserId();
        Intent intent = getIntent();
        fromType = intent.getIntExtra("extra_from", 1);
        // Each case sets uid, nickname, avatar and chatId; any field a case does not read keeps
        // its default.
        switch (fromType) {
            // Cases 2 and 7 carry base context plus the ask-code, star and base-type values that
            // sendMessage and sendInitialMessage use.
            case 2:
            case 7:
                uid = intent.getStringExtra("extra_uid");
                nickname = intent.getStringExtra("extra_nickname");
                avatar = intent.getStringExtra("extra_avatar");
                baseId = intent.getStringExtra("extra_base_id");
                baseName = intent.getStringExtra("extra_base_name");
                isAdmin = intent.getBooleanExtra("extra_is_admin", false);
                isAskCode = intent.getBooleanExtra("extra_is_askcode", false);
                baseCode = intent.getStringExtra("extra_base_code");
                isStar = intent.getBooleanExtra("extra_is_star", false);
                baseType = intent.getIntExtra("extra_base_type", 0);
                chatId = ChatIdHelper.buildChatId(userId, uid);
                break;
            // Case 3 carries the report flag and file id, which sendInitialMessage and the card in
            // checkChatStatus use.
            case 3:
                uid = intent.getStringExtra("extra_uid");
                nickname = intent.getStringExtra("extra_nickname");
                avatar = intent.getStringExtra("extra_avatar");
                baseId = intent.getStringExtra("extra_base_id");
                baseName = intent.getStringExtra("extra_base_name");
                isAdmin = intent.getBooleanExtra("extra_is_admin", false);
                isReport = intent.getBooleanExtra("extra_is_report", false);
                fileId = intent.getStringExtra("extra_is_file_id");
                chatId = ChatIdHelper.buildChatId(userId, uid);
                break;
            // Case 5 takes every value from the parcelable bean and reads no other extra.
            case 5:
                recommendChat = intent.getParcelableExtra("extra_chat");
                uid = recommendChat.getUid();
                avatar = recommendChat.getAvatar();
                nickname = recommendChat.getNickname();
                chatId = ChatIdHelper.buildChatId(userId, uid);
                break;
            // Case 6 matches the deferred logged-out path and records an analytics event.
            case 6:
                uid = intent.getStringExtra("extra_uid");
                avatar = intent.getStringExtra("extra_avatar");
                nickname = intent.getStringExtra("extra_nickname");
                inviteDesc = intent.getStringExtra("invite_desc");
                baseCode = intent.getStringExtra("extra_base_code");
                baseName = intent.getStringExtra("extra_base_name");
                chatId = ChatIdHelper.buildChatId(userId, uid);
                isInvite = true;
                Analytics.onEvent("ap_click_reactive_msg");
                break;
            // This is the only path that restores a draft, and the only one that takes chatId from
            // the stored group id instead of building it.
            case 1:
            case 4:
                RecentChatModel recentChatModel = intent.getParcelableExtra("extra_chat");
                if (recentChatModel == null) {
                    // Nothing says which chat to open.
                    finish();
                    return;
                }
                uid = recentChatModel.getSenderId();
                nickname = recentChatModel.getSenderName();
                avatar = recentChatModel.getSenderAvatar();
                draft = recentChatModel.getDraft();
                chatId = recentChatModel.getGroupId();
                break;
            // Any other value sets no peer and no chat id.
            default:
                break;
        }
        // initViews must run first, because the load callbacks use messageAdapter and messageList.
        initViews();
        loadMessages();

        Analytics.onEvent("chat_show");

    }

    /**
     * The new row's index is size minus one after the add; for example, three rows become four and
     * row 3 is inserted and scrolled to.
     */
    void addMessage(final ChatMessage2 message) {
        messages.add(message);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        messageList.smoothScrollToPosition(messages.size() - 1);
    }

    /**
     * Only messages whose sender is the current user are appended at once. Others get their row
     * when the send succeeds.
     */
    void sendMessage(final ChatMessage2 message) {
        if (message.getSenderId().equals(userId)) {
            addMessage(message);
        }

        // Success is handled in onMessageAdded; nothing in this method acts on a failed send.
        messageManager.send(message, new MessageManager.MessageLoadCallback() {
            @Override
            public void onMessageAdded(ChatMessage2 sentMessage) {
                sentMessage.setSendStatus(1);
                // The row is looked up by the original object, not by the callback argument. A
                // message sent as the peer has no row yet: it is shown once stored.
                int index = messages.indexOf(message);
                if (index < 0) {
                    addMessage(message);
                } else {
                    messageAdapter.notifyItemChanged(index);
                }
                // Drops the message from the manager's queue by id once it has been stored.
                messageManager.removeQueued(message.getId());
                RecentChatManager.Instance.updateOnMessage(sentMessage, chatId, true);

                // A follow-up ask-code message can start only after a type 1 message succeeds, and
                // only when the launch asked for a code, the star flag is set, no reply was sent,
                // the code is non-empty and the DAO has no record of it.
                if (sentMessage.getType() == 1) {
                    // ask for the base code once, if it has not been asked for yet
                    if (isAskCode && isStar && !replySent && !TextUtils.isEmpty(baseCode)
                            && !AskCodeDao.Instance.hasAskCode(userId, baseCode)) {
                        Map<String, Object> extras = new HashMap<>();
                        extras.put("base_code", baseCode);
                        extras.put("invite_message", getString(2131099769));
                        extras.put("base_type", baseType);
                        JSONObject jsonObject = new JSONObject(extras);
                        if (null != jsonObject) {
                            // Built with the peer's nickname, avatar and uid, so it goes through
                            // the peer branch of sendMessage and gets its row only once stored.
                            ChatMessage2 askCodeMessage = messageManager.createMessage(
                                    jsonObject.toString(), nickname, avatar, uid);
                            askCodeMessage.setType(9);
                            sendMessage(askCodeMessage);
                            Analytics.onEvent("ar_reply_msg");
                            // Set as soon as the send starts, not on success, so a second type 1
                            // message cannot start another follow-up.
                            replySent = true;
                        }
                    }
                }
                if (sentMessage.getType() == 9) {
                    // Recording the code after a type 9 succeeds makes hasAskCode true, which
                    // blocks later asks both here and in sendInitialMessage.
                    AskCodeDao.Instance.addAskCode(userId, baseCode);
                }
            }
        });
    }

    /**
     * Runs once per screen, from onCreate or from the login callback, after uid, nickname, avatar
     * and chatId are known.
     */
    void initViews() {
        messageAdapter = new MessageAdapter(messages, presetReplies, this, nickname);
        messageAdapter.setListener(adapterListener);
        avatarView = (ImageView) findViewById(R.id.avatar);
        nicknameView = (TextView) findViewById(R.id.nickname);
        messageList = (CustomRecyclerView) findViewById(R.id.message_list);
        messageList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        messageList.setAdapter(messageAdapter);
        findViewById(R.id.back).setOnClickListener(this);
        inputEdit = (EditText) findViewById(R.id.edit);
        sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(this);

        // The draft comes only from the recent-chat path. The button is enabled by hand because
        // the text watcher is attached after setText and does not fire for it.
        if (!TextUtils.isEmpty(draft)) {
            inputEdit.setText(draft);
            sendButton.setEnabled(true);
        }
        // Opening the chat clears its unread count.
        RecentChatManager.Instance.clearUnread(chatId);

        DisplayImageOptions options = AppUtils.getDisplayOptions();
        ImageLoader.getInstance().displayImage(avatar, avatarView, options);

        nicknameView.setText(nickname);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar does nothing when uid is "0".
                if (!uid.equals("0")) {
                    openMessageAccount();
                }
            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming keeps whitespace-only input from enabling send; for example "  "
                // becomes empty and the button is disabled.
                String text = s.toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                int position = linearLayoutManager.findFirstVisibleItemPosition();
                // Paging starts when scrolling stops with row 0 first visible. An empty list
                // reports no position (-1), so messages.get(0) runs only when a row exists.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && position == 0 && hasMore && gmsAvailable) {
                    messageManager.loadBefore(messages.get(0).getId(), pageSize,
                            new MessageManager.MessageLoadCallback() {
                                @Override
                                public void onMessageAdded(ChatMessage2 message) {

                                }

                                @Override
                                public void onMessagesLoaded(List<ChatMessage2> loadedMessages) {
                                    // Older rows go in at the front; for example, 50 loaded over
                                    // 20 existing rows become rows 0 to 49, and the old rows move
                                    // to 50 to 69.
                                    messages.addAll(0, loadedMessages);
                                    messageAdapter.notifyItemRangeInserted(0, loadedMessages.size());
                                }

                                @Override
                                public void onLoadFinished(boolean loadMore) {
                                    // Paging up stops once no older message is left.
                                    hasMore = loadMore;
                                }
                            });
                    Analytics.onEvent("chat_loadmore");
                }
            }
        });

        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without Play services, the input is disabled on tap and a panel opens instead;
                // nothing in this class enables the input again.
                if (!gmsAvailable) {
                    inputEdit.setEnabled(false);//do not allow input when Google Play Service unavailable
                    AppUtils.openPanel(MessageActivity.this, 1);
                }
            }
        });
    }

    /**
     * Created with the activity instance, before onCreate, so it is ready when initViews passes it
     * to the adapter.
     */
    private MessageAdapter.OnMessageActionListener adapterListener =
            new MessageAdapter.OnMessageActionListener() {

        @Override
        public void onResend(final int position) {
            // Asks for confirmation first; only button value 1 goes on to resend.
            ConfirmDialog dialog = new ConfirmDialog(MessageActivity.this);
            dialog.setContentText(getString(2131100006));
            dialog.setConfirmText(getString(2131099785));
            dialog.setCancelText(getString(2131099806));
            dialog.setListener(new ConfirmDialog.Listener() {
                @Override
                public void onClick(int which) {
                    if (which != 1) {
                        return;
                    }
                    // Moves the failed row into the pending slot and removes it from the list; the
                    // normal send flow then appends it again at the end if the current user sent
                    // it.
                    pendingMessage = messages.remove(position);
                    messageAdapter.notifyItemRemoved(position);
                    refreshChatStatus();
                }
            });
            dialog.show();
        }

        @Override
        public void onAccept(String code) {
            // Copies the code to the clipboard and confirms with a toast.
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("text", code));
            ToastUtils.show(2131099808);
        }

        @Override
        public void onReject(String code) {
            // Taps that arrive while a lookup is running are dropped.
            if (!isSending) {
                isSending = true;
                BaseManager.getInstance().fetchBaseDetailByCode(
                        code, new XbaseSubscriber() {
                            @Override
                            public void onNext(Object o) {
                                OkJson okJson = (OkJson) o;
                                super.onNext(okJson);
                                isSending = false;
                                // There are three outcomes. An ok response with base info opens
                                // the detail screen, an ok response without info shows one toast,
                                // and a failed response or an error shows another.
                                if (okJson.ok) {
                                    if (((BaseDetailDataResponse) okJson.data).info == null) {
                                        ToastUtils.show(2131099779);
                                    } else {
                                        // The detail screen receives the wrapped info as a
                                        // serializable extra named "baseInfo".
                                        MyBaseBean base = new MyBaseBean(((BaseDetailDataResponse) okJson.data).info);
                                        Intent intent = new Intent(MessageActivity.this, BaseDetailActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("baseInfo", base);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                } else {
                                    ToastUtils.show(2131099947);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                ToastUtils.show(2131099947);
                                isSending = false;
                            }
                        });
            }
        }
    };

    void loadMessages() {
        // A new manager is made for the chat id each time this runs, which is once per screen
        // path.
        messageManager = new MessageManager(chatId);
        gmsAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) ==
                ConnectionResult.SUCCESS);
        if (gmsAvailable) {
            messageManager.loadLatest(pageSize, new MessageManager.MessageLoadCallback() {
                @Override
                public void onMessageAdded(ChatMessage2 message) { }

                @Override
                public void onMessagesLoaded(final List<ChatMessage2> loadedMessages) {
                    // A null result is handled as empty history: it still listens for new messages
                    // and sends any initial message.
                    if (loadedMessages == null) {
                        loadNewMessages();
                        sendInitialMessage();
                    } else {
                        messages.addAll(loadedMessages);
                        messageAdapter.notifyDataSetChanged();
                        // Jumps to the newest row without animation after the first load.
                        messageList.scrollToPosition(messages.size() - 1);
                        // Runs after addAll so that its start time comes from the last loaded
                        // message.
                        loadNewMessages();
                        sendInitialMessage();
                    }
                }

                @Override
                public void onLoadFinished(boolean loadMore) {
                    // Scroll-up paging goes on while older messages are left.
                    hasMore = loadMore;
                }
            });
        } else { // Google Play Service Unavailable, load preset replies

            // Loads the preset replies for this user pair on a new thread and delivers them on the
            // main thread.
            Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object o) {
                    Subscriber subscriber = (Subscriber) o;
                    subscriber.onNext(ChatHistoryStore.Instance.loadPresetReplies(userId, uid));
                    subscriber.onCompleted();
                }
            })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                    // Ends the subscription once the single value has been delivered.
                    unsubscribe();
                }

                // A failed load is ignored and presetReplies stays empty.
                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Object o) {
                    List<ChatNotifyData> loadedMessages = (List<ChatNotifyData>) o;
                    if (loadedMessages != null) {
                        // The adapter holds this same list, so adding to it and notifying is
                        // enough to show the replies.
                        presetReplies.addAll(loadedMessages);
                        messageAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Hides the keyboard before closing so it does not stay open over the previous
                // screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                }
                finish();
                break;
            case R.id.send:
                // A per-account counter that goes up on every send tap, including taps whose
                // message is later replaced by a greeting.
                PreferenceUtils.put("send.message.count" + userId,
                        PreferenceUtils.getInt("send.message.count" + userId) + 1);
                // When uid is already in the stored set, the flag stays false and this check
                // repeats on each tap without writing anything.
                if (!sendCounted) {
                    Set<String> pref = PreferenceUtils.getStringSet("send.message.people" + userId);
                    if (pref == null || !pref.contains(uid)) {
                        if (pref == null) {
                            pref = new HashSet<>();
                        }
                        pref.add(uid);
                        PreferenceUtils.put("send.message.people" + userId, pref);
                        sendCounted = true;
                    }
                }
                ChatStatusManager.Instance.markActive(uid);
                Analytics.onEvent("chat_send");
                String text = inputEdit.getText().toString();
                // Clearing the input fires the text watcher, which disables the button until new
                // text is typed.
                inputEdit.setText("");
                // The untrimmed text is sent; only the check that enables the button trims it.
                pendingMessage = messageManager.createTextMessage(text, 1);
                // The message is sent from the status callbacks, not here.
                refreshChatStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the current user's recent chat if it does not exist, then checks the chat status
     * with uid through {@link ChatStatusManager} and sends the pending message.
     */
    void refreshChatStatus() {
        // Two lookups run here. The current user's entry is created if missing, and the result of
        // the peer's lookup decides the argument passed to checkChatStatus.
        RecentChatManager.Instance.findChatForUser(userId, chatId, new RecentChatManager.RecentChatListener() {
            @Override
            public void onLoadEmpty() {
                // Creates the current user's entry, showing the peer's avatar and nickname.
                RecentChatManager.Instance.createRecentChat(chatId, userId, avatar, nickname, uid);
            }
        });
        RecentChatManager.Instance.findChatForUser(uid, chatId, new RecentChatManager.RecentChatListener() {
            @Override
            public void onChatAdded(RecentChatModel chatModel) {
                checkChatStatus(false);
            }

            @Override
            public void onLoadEmpty() {
                checkChatStatus(true);
            }
        });
    }

    /**
     * @param peerChatMissing true when uid has no recent chat for this conversation yet
     */
    private void checkChatStatus(final boolean peerChatMissing) {
        ChatStatusManager.Instance.checkChatStatus(uid, new ChatStatusManager.ChatStatusCallback() {
            @Override
            public void onStatusResult(boolean isNew) {
                // A new status only adds a local greeting row; the pending message is not sent in
                // this branch.
                if (isNew) {
                    addMessage(messageManager.createGreetingMessage());
                } else if (peerChatMissing) {
                    // Creates the peer's entry, owned by uid, with this account's avatar and
                    // nickname as the other party.
                    RecentChatManager.Instance.createRecentChat(chatId,
                            uid,
                            AccountManager.getInstance().getAvatar(),
                            AccountManager.getInstance().getNickName(),
                            userId);

                    // A type 3 pending message is sent without a card.
                    if (pendingMessage.getType() == 3) {
                        sendMessage(pendingMessage);
                    } else {
                        // Cards go out before the pending message: fromType 2 adds the admin flag
                        // and fromType 3 adds the file id.
                        if (fromType == 2) {
                            String cardJson = MessageManager.buildCardJson(baseName, baseId, isAdmin);
                            messageManager.sendCard(cardJson);
                        }
                        if (fromType == 3) {
                            String cardJson = MessageManager.buildCardJson(baseName, baseId, fileId);
                            messageManager.sendCard(cardJson);
                        }
                        sendMessage(pendingMessage);
                        // If the list holds exactly one row after the send, the pending message
                        // was the first row; for example, an empty chat gets the user's own
                        // message and the size becomes 1.
                        if (messages.size() == 1) {
                            Analytics.onEvent("chat_first");
                        }
                    }
                } else {
                    sendMessage(pendingMessage);
                }
            }
        });
    }

    /**
     * Receives messages newer than the last one in the list.
     */
    private void loadNewMessages() {
        // Starts from the last row's create time, or 0 when the list is empty, so it must run
        // after the first page has been added.
        messageManager.loadAfter(new MessageManager.MessageLoadCallback() {
            @Override
            public void onMessagesLoaded(List<ChatMessage2> loadedMessages) {
            }

            @Override
            public void onLoadFinished(boolean loadMore) {
            }

            @Override
            public void onMessageAdded(ChatMessage2 message) {
                // Appends and scrolls the same way addMessage does, for each message that arrives.
                messages.add(message);
                messageAdapter.notifyItemInserted(messages.size() - 1);
                messageList.smoothScrollToPosition(messages.size() - 1);
            }
        }, messages.isEmpty() ? 0L : messages.get(messages.size() - 1).getCreateTime());
    }

    /**
     * Sends the report, ask-code or invite message requested by the launching intent.
     */
    private void sendInitialMessage() {
        // Report, ask-code and invite are checked in that order; each one that applies replaces
        // pendingMessage and starts its own status check.
        if (isReport) {
            pendingMessage = messageManager.createReportMessage(baseName, baseId, fileId);
            refreshChatStatus();
        }
        if (isAskCode) {
            // An empty code returns from the whole method, which also skips the invite check
            // below.
            if (TextUtils.isEmpty(baseCode)) {
                return;
            }
            if (!AskCodeDao.Instance.hasAskCode(userId, baseCode)) {
                pendingMessage = messageManager.createAskCodeMessage(baseId, baseName);
                refreshChatStatus();
            } else {
                // The code was already asked for, so the follow-up in sendMessage is blocked as
                // well.
                replySent = true;
            }
        }
        if (isInvite) {
            // The invite is built as a type 10 message sent as the peer, with the formatted text
            // and base code in its JSON body.
            String inviteMessage = String.format(getString(2131099769), baseCode);
            Map<String, Object> extras = new HashMap<>();
            extras.put("invite_message", inviteMessage);
            extras.put("base_code", baseCode);
            ChatMessage2 inviteChatMessage = messageManager.createMessage(
                    new JSONObject(extras).toString(), nickname, avatar, uid);
            inviteChatMessage.setType(10);
            pendingMessage = inviteChatMessage;
            refreshChatStatus();
        }
    }

    /**
     * Passes the peer's id, name and avatar with the base context; paths that set no base leave
     * baseName and baseId null.
     */
    private void openMessageAccount() {
        Analytics.onEvent("msg_account");
        Intent intent = new Intent(this, MembersAccountActivity.class);
        BaseMemberBean bean = new BaseMemberBean();
        bean.uid = uid;
        bean.name = nickname;
        bean.avatar = avatar;
        intent.putExtra("bean", bean);
        intent.putExtra("basename", baseName);
        intent.putExtra("base_id", baseId);
        intent.putExtra("isadmin", isAdmin);
        startActivity(intent);
        Analytics.onEvent("chat_account");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the logged-out path has a subscription, and messageManager stays null if login
        // never completed.
        if (subscription != null) {
            RxBus.getInstance().unsubscribe(new Subscription[]{subscription});
        }
        if (messageManager != null) {
            messageManager.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // While the screen is still waiting for login there is no input view or chat id, so no
        // draft is saved; otherwise the raw text, even an empty one, replaces the draft.
        if (launchIntent == null) {
            RecentChatManager.Instance.setDraft(chatId, inputEdit.getText().toString());
        }
    }
}
