/*
 * Drives the chat feature end to end under Robolectric against one shared stub server, with Alice
 * and Bob both signed in and the current account swapped by signedIn. Each test opens
 * MessageActivity through intents built by chatWith, or reaches it from the profile, search, home
 * or notification screens. It then checks the message list, the recent-chat rows, the
 * notifications and the activities started. The helpers type into the edit field and press send,
 * store Bob's messages straight through MessageManager, and read stored messages and recent chats
 * back through callbacks. Background work only lands once the main looper is idled or a waitFor
 * condition holds, so every assertion follows idle(), open(), send() or waitFor.
 */
package com.leo.privacyshare.chat;

import static com.leo.privacyshare.TestSupport.signIn;
import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.chat.notification.PushReceiver;
import com.leo.privacyshare.search.SearchActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static {
        // Touches the shared StubServer once, when the class loads, ahead of every setUp and test.
        StubServer.get();
    }

    /**
     * Chat id the tests expect for the pair Alice (1001) and Bob (1002): both uids joined by an
     * underscore, the smaller first, as the Bob and Carol chat uses 1002_1003.
     */
    private static final String CHAT = "1001_1002";
    /**
     * Accounts returned by signIn in setUp; signedIn swaps between them without another server
     * round trip.
     */
    private AccountBean alice, bob;

    @Before
    public void setUp() {
        // Every shared store is reset before signing in again, so state left by one test cannot
        // leak into the next.
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
        FirebaseDatabase.reset();
        // Play Services report SUCCESS by default; tests that need them missing set another status
        // themselves.
        GoogleApiAvailability.setStatusForTest(ConnectionResult.SUCCESS);
        alice = signIn("alice@example.com", "alice-pass");
        bob = signIn("bob@example.com", "bob-pass");
        // Both sign-ins happen first, then Alice is made current, so every test starts as Alice
        // unless it switches.
        signedIn(alice);
    }

    @Test
    public void twoUsersChatInOrderWithTheirRecentChatsAndUnreadCounts() {
        // extra_from 2 opens the chat the way a member of base 1 would; "#2" in the lists below is
        // a message of type 2, as texts() renders it.
        MessageActivity aliceChat = open(chatWith(2, "1002", "Bob"));
        send(aliceChat, "Hi Bob");
        // the first message to a new peer brings the card of the base they met in
        assertEquals(List.of("Hi Bob", "#2"), texts(aliceChat.messages));
        // Bob's row counts 1 though the list holds two entries: the "Hi Bob" text counts, and the
        // base card does not.
        assertEquals(1, recentChat("1002").getCounter());
        assertEquals("Alice", recentChat("1002").getSenderName());

        // From here Bob is current, so the second activity opens from his side of the same chat.
        signedIn(bob);
        MessageActivity bobChat = open(chatWith(2, "1001", "Alice"));
        assertEquals(List.of("Hi Bob", "#2"), texts(bobChat.messages));
        // Opening the chat as Bob brings his unread counter back to 0.
        assertEquals(0, recentChat("1002").getCounter());
        send(bobChat, "Hello Alice");
        send(bobChat, "How are you?");

        signedIn(alice);
        // Alice's activity, opened earlier and still alive, shows Bob's replies, so both
        // activities track the one stored chat.
        assertEquals(List.of("Hi Bob", "#2", "Hello Alice", "How are you?"), texts(aliceChat.messages));
        assertEquals(texts(aliceChat.messages), texts(bobChat.messages));
        // Alice's row counts Bob's two replies and shows the later one; Bob's row stays at 0
        // because he sent them.
        assertEquals(2, recentChat("1001").getCounter());
        assertEquals("How are you?", recentChat("1001").getLastMessage());
        assertEquals(0, recentChat("1002").getCounter());
    }

    @Test
    public void eachWayIntoTheChatOpensItsConversationAndSendsItsMessage() {
        // Stores one message, "m0", from Bob, so each way in can be checked against the same
        // history.
        store(1);
        BaseMemberBean member = new BaseMemberBean();
        member.uid = "1002";
        member.name = "Bob";
        // Bob's member profile in base 1; its send button starts the chat, which the next line
        // opens.
        Activity profile = Robolectric.buildActivity(MembersAccountActivity.class, new Intent().putExtra("bean", member)
                .putExtra("base_id", "1").putExtra("basename", "Mountain trips")).setup().get();
        profile.findViewById(R.id.send_btn).performClick();
        MessageActivity chat = open(shadowOf(profile).getNextStartedActivity());
        assertEquals(List.of("m0"), texts(chat.messages));
        send(chat, "Hi Bob");
        // Each entry pairs an intent with the type of the message that should end the list: the
        // report route (from 3) ends with "#3" and the base-code route (from 6) ends with "#10".
        Object[][] ways = {
                {chatWith(3, "1002", "Bob").putExtra("extra_is_report", true).putExtra("extra_is_file_id", "5"), "#3"},
                {chatWith(6, "1002", "Bob").putExtra("extra_base_code", "3579"), "#10"}};
        for (Object[] way : ways) {
            chat = open((Intent) way[0]);
            // Every route reaches the same chat id, whatever extras it carries.
            assertEquals(CHAT, chat.chatId);
            // History is unchanged at the top: the stored m0, Alice's text, and the card that her
            // first message brought.
            assertEquals(List.of("m0", "Hi Bob", "#2"), texts(chat.messages).subList(0, 3));
            // the invite is sent as from the peer: its row comes once it is stored
            assertEquals(way[1], texts(chat.messages).get(chat.messages.size() - 1));
        }
        // without extra_from it wants a recent chat, and closes without one
        assertTrue(open(chatWith(0, "1002", "Bob")).isFinishing());

        // Bob asks Alice for the code of a base he found
        signedIn(bob);
        // Bob searches for a base and asks Alice for its code through the share button and the
        // confirm dialog.
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText("family");
        search.findViewById(R.id.search_button).performClick();
        RecyclerView results = search.findViewById(R.id.search_result_list);
        // Results arrive asynchronously, so it waits until the single row is laid out with its
        // share button.
        waitFor(() -> results.getChildCount() == 1 && results.getChildAt(0).findViewById(R.id.btn_share) != null);
        results.getChildAt(0).findViewById(R.id.btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        chat = open(shadowOf(search).getNextStartedActivity());
        assertEquals(CHAT, chat.chatId);
        // The chat opened from search is with Alice, and it starts with the same m0 history as
        // Alice's own view.
        assertEquals("Alice", chat.nickname);
        assertEquals("m0", chat.messages.get(0).getContent());
    }

    @Test
    public void sendingWhileSignedOutGoesThroughTheLoginGate() {
        // No one is signed in, so opening the chat has to route through the login screen.
        AccountManager.getInstance().clearSession();
        // The controller is kept so the test can drive pause, stop, restart and destroy later.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, chatWith(2, "1002", "Bob")).setup();
        MessageActivity chat = controller.get();
        Intent gate = shadowOf(chat).getNextStartedActivity();
        assertEquals(LoginSignupGuidActivity.class.getName(), gate.getComponent().getClassName());

        // The login screen is built from the very intent the chat started.
        Activity login = Robolectric.buildActivity(LoginSignupGuidActivity.class, gate).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("alice-pass");
        login.findViewById(R.id.btn_sign_in).performClick();
        // The chat sets up its messageManager only once sign-in has reached it; waitFor polls
        // until that happens.
        waitFor(() -> chat.messageManager != null);
        assertEquals(CHAT, chat.chatId);
        send(chat, "Hi after login");
        // The message is found in storage, not just in the list, so it was sent after the delayed
        // sign-in.
        assertEquals("Hi after login", storedTexts().get(0));
        // left with a draft and back again, it keeps the draft and hears the peer
        ((EditText) chat.findViewById(R.id.edit)).setText("half written");
        // Pausing and stopping saves the typed text as the draft on Alice's recent-chat row.
        controller.pause().stop();
        idle();
        assertEquals("half written", recentChat("1001").getDraft());
        // Once resumed, a message Bob stores afterwards appears at the end of the list.
        controller.restart().resume();
        store(1);
        assertEquals("m0", chat.messages.get(chat.messages.size() - 1).getContent());
        // closed, it waits for no later sign-in
        controller.destroy();
    }

    @Test
    public void aFailedMessageIsSentAgainFromItsFailedIcon() {
        // Clearing the active network below takes the app offline; the original network info is
        // kept so it can be restored.
        ConnectivityManager connectivity = (ConnectivityManager) getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        MessageActivity chat = open(chatWith(2, "1002", "Bob"));
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Without an active network the send fails, so nothing reaches storage and row 0 shows the
        // failed icon.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(chat, "Hi Bob");
        assertFalse(storedTexts().contains("Hi Bob"));
        View failed = row(chat.messageList, 0).findViewById(R.id.chat_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Tapping the failed icon asks for confirmation; confirming sends the message again with
        // the network back.
        failed.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertTrue(storedTexts().contains("Hi Bob"));
        assertEquals("Hi Bob", chat.messages.get(chat.messages.size() - 1).getContent());
        // The resent message is now last in the list, with send status 1.
        assertEquals(1, chat.messages.get(chat.messages.size() - 1).getSendStatus());
    }

    @Test
    public void anInviteOpensItsBaseByCodeFromTheChat() {
        // pushed invites are kept for the whole process: each test has its own sender
        GoogleApiAvailability.setStatusForTest(1);
        // Two invites from Carol (1003): code 1357 is expected to open a base and code 0000 to
        // find none.
        push(invite("1003", "1357", "2"));
        // Pauses 5 ms, so the second invite arrives measurably later; the rows below are expected
        // in push order.
        sleep(5);
        push(invite("1003", "0000", "2"));
        MessageActivity chat = open(chatWith(2, "1003", "Carol"));
        // Pushed invites are loaded asynchronously, so it waits until both rows are present.
        waitFor(() -> chat.messageAdapter.getItemCount() == 2);
        // The first invite's action starts BaseDetailActivity, which may take a while, hence the
        // wait below.
        row(chat.messageList, 0).findViewById(R.id.chat_action).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent base = shadowOf(chat).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), base.getComponent().getClassName());
        assertEquals("Mountain trips", ((MyBaseBean) base.getSerializableExtra("baseInfo")).getShareBaseName());

        // The second code matches no base, so its action shows the base_not_found toast instead of
        // opening anything.
        row(chat.messageList, 1).findViewById(R.id.chat_action).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(chat.getString(R.string.base_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushesShowNotificationsAndAnInviteOpensItsOwnChat() {
        // a push without its text is still shown
        push(Map.of("userName", "Bob", "userId", "1002", "baseCode", "1357", "authPublic", "0"));
        // A count with no desc text is pushed as well; the one with count 0 below shows no
        // notification.
        push(Map.of("count", "2"));
        // Both invites come from Bob (1002); the later one, with code 3579, is the one kept.
        push(invite("1002", "1357", "0"));
        push(invite("1002", "3579", "0"));
        // a count of the server's messages is told only when some are new
        push(Map.of("count", "0", "desc", "%d new"));
        push(Map.of("count", "3", "desc", "%d new"));
        // Collects every notification's text and keeps the intent stack of the one from Bob, to
        // open it below.
        List<String> texts = new ArrayList<>();
        Intent[] stack = null;
        for (Notification shown : shadowOf((NotificationManager) getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(shadowOf(shown).getContentText().toString());
            if (texts.get(texts.size() - 1).startsWith("Bob")) {
                stack = shadowOf(shown.contentIntent).getSavedIntents();
            }
        }
        // Sorting makes the check independent of the order in which the manager lists
        // notifications.
        texts.sort(null);
        // a later invite replaces the earlier one and opens its own chat
        assertEquals(List.of("3 new", "Bob invites you"), texts);
        // The invite's stack puts HomeActivity beneath the chat, and the chat intent carries the
        // later code, 3579.
        assertEquals(HomeActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals("3579", stack[1].getStringExtra("extra_base_code"));
        MessageActivity chat = open(stack[1]);
        assertEquals(CHAT, chat.chatId);
        assertEquals("Bob", chat.nickname);

        // A new push token is uploaded for the current account, Alice, which the stub server then
        // records.
        Robolectric.buildService(PushReceiver.class).create().get().onNewToken("token-1");
        waitFor(() -> "token-1".equals(StubServer.get().account("alice@example.com").pushToken));
    }

    @Test
    public void withoutPlayServicesTheChatShowsTheUsersPresetReplies() {
        // Both invites come from Dan (1004), the first for Alice and the second for Bob, so
        // Alice's chat should hold only her own.
        push(invite("1004", "1357", "1"));
        signedIn(bob);
        push(invite("1004", "3579", "1"));
        signedIn(alice);
        GoogleApiAvailability.setStatusForTest(1);
        MessageActivity chat = open(chatWith(2, "1004", "Dan"));
        waitFor(() -> chat.messageAdapter.getItemCount() > 0);
        // Only Alice's invite is listed; Bob's, pushed while he was current, is not.
        assertEquals(1, chat.messageAdapter.getItemCount());
        // Without Play Services the action copies the base code to the clipboard rather than
        // opening the base.
        row(chat.messageList, 0).findViewById(R.id.chat_action).performClick();
        assertEquals("1357", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the edit field disables it and sends the user to HomeActivity.
        chat.findViewById(R.id.edit).performClick();
        assertFalse(chat.findViewById(R.id.edit).isEnabled());
        assertEquals(HomeActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMalformedInviteInAReusedRowShowsNothingAndOpensNothing() {
        // Stores six messages in order: for types 8, 9 and 10, first a well-formed invite and then
        // one that is not JSON.
        MessageManager manager = new MessageManager(CHAT);
        for (int type = 8; type <= 10; type++) {
            for (String content : new String[]{"{\"invite_message\":\"Join %s\",\"base_code\":\"1357\"}", "not json"}) {
                ChatMessage2 invite = manager.createMessage(content, "Bob", null, "1002");
                invite.setType(type);
                manager.send(invite, new MessageManager.MessageLoadCallback());
            }
        }
        idle();
        MessageActivity chat = open(chatWith(2, "1002", "Bob"));
        for (int i = 0; i < 3; i++) {
            // View type 20 × (8 + i) is the one the test builds for a message of type 8 + i; for i
            // = 1, type 9 gives 180.
            RecyclerView.ViewHolder holder = chat.messageAdapter.createViewHolder(chat.messageList, 20 * (8 + i));
            // The holder is bound first to the valid invite (index 2i) and then reused for the
            // malformed one (2i + 1), so nothing from the first binding may stay.
            chat.messageAdapter.bindViewHolder(holder, 2 * i);
            chat.messageAdapter.bindViewHolder(holder, 2 * i + 1);
            assertEquals("", text(holder.itemView, R.id.chat_content));
            holder.itemView.findViewById(R.id.chat_action).performClick();
            // The malformed row's action must copy nothing to the clipboard.
            assertFalse(((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        }
    }

    @Test
    public void aGreetingLeavesThePeersRecentChatAndStillUpdatesTheUsersOwn() {
        // Creates both sides' recent-chat rows for CHAT, one for each user.
        RecentChatManager.Instance.createRecentChat(CHAT, "1002", null, "Alice", "1001");
        RecentChatManager.Instance.createRecentChat(CHAT, "1001", null, "Bob", "1002");
        ChatMessage2 greeting = new MessageManager(CHAT).createGreetingMessage();
        // The greeting goes through the same update path as any message, with false as the last
        // argument.
        RecentChatManager.Instance.updateOnMessage(greeting, CHAT, false);
        idle();
        // Alice's row (1001) counts the greeting and shows its text, while Bob's row (1002) stays
        // at 0.
        assertEquals(1, recentChat("1001").getCounter());
        assertEquals(greeting.getContent(), recentChat("1001").getLastMessage());
        assertEquals(0, recentChat("1002").getCounter());
    }

    @Test
    public void olderMessagesLoadPageByPageWhenScrolledToTheTop() {
        // Stores m0 to m119 from Bob.
        store(120);
        MessageActivity chat = open(chatWith(2, "1002", "Bob"));
        // The first page holds the newest 50: 120 − 50 = 70, so the list starts at m70.
        assertEquals("m70", chat.messages.get(0).getContent());
        for (int page = 0; page < 3; page++) {
            chat.messageList.scrollToPosition(0);
            // Laying out row 0 first gives the list real children, so the scroll can be detected
            // at the top.
            row(chat.messageList, 0);
            // An upward scroll of 1 px at position 0 asks for the next older page; stopping it and
            // idling lets the page load.
            chat.messageList.smoothScrollBy(0, -1);
            chat.messageList.stopScroll();
            idle();
        }
        // Three rounds are enough to load all 120, after which hasMore turns false.
        assertEquals(120, chat.messages.size());
        assertEquals("m0", chat.messages.get(0).getContent());
        assertFalse(chat.hasMore);
    }

    @Test
    public void theMessagesPanelListsTheRecentChatsAndOpensEachWithItsDraft() {
        // Home starts signed out, so the messages panel shows its sign-in prompt instead of the
        // list.
        AccountManager.getInstance().clearSession();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // choose_tab 1 switches to the messages panel, which hides home_container.
        home.newIntent(new Intent().putExtra("choose_tab", 1));
        assertEquals(View.GONE, home.get().findViewById(R.id.home_container).getVisibility());
        home.get().findViewById(R.id.recent_chat_sign_in).performClick();
        assertEquals(LoginSignupGuidActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        // back from signing in, it lists the user's chats: none yet
        signedIn(bob);
        // A full stop-and-restart makes the panel reload for Bob, who has no chats yet.
        home.pause().stop().restart().resume();
        idle();
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.tv_empty).getVisibility());

        // Alice writes to Bob: his panel shows her message with its counter
        signedIn(alice);
        // Alice's chat stays alive while Bob's home panel, built earlier, is checked.
        ActivityController<MessageActivity> aliceChat = Robolectric.buildActivity(MessageActivity.class, chatWith(2, "1002", "Bob")).setup();
        send(aliceChat.get(), "Hi Bob");
        RecyclerView list = home.get().findViewById(R.id.recent_chat_list);
        // The home panel refreshes without a resume: row 0 shows the sender Alice, her message and
        // an unread count of 1.
        assertEquals(List.of("Alice", "Hi Bob", "1"), List.of(text(row(list, 0), R.id.name), text(row(list, 0), R.id.last_message), text(row(list, 0), R.id.count)));
        assertEquals(View.GONE, home.get().findViewById(R.id.tv_empty).getVisibility());

        // with the app in the background, a new message is notified and its notification opens the chat
        aliceChat.pause().stop();
        home.pause().stop();
        MessageManager manager = new MessageManager(CHAT);
        // A second text message in CHAT, sent and recorded on the recent chats with true as the
        // last argument.
        ChatMessage2 late = manager.createTextMessage("Still there?", 1);
        manager.send(late, new MessageManager.MessageLoadCallback());
        RecentChatManager.Instance.updateOnMessage(late, CHAT, true);
        idle();
        Notification shown = shadowOf((NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's intent carries the recent chat as extra_chat, with CHAT as its group
        // id.
        assertEquals(CHAT, ((RecentChatModel) shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra("extra_chat")).getGroupId());

        signedIn(bob);
        home.restart().resume();
        row(list, 0).performClick();
        // Tapping Bob's row starts a chat; it is built with a controller so it can be stopped with
        // a draft.
        ActivityController<MessageActivity> bobChat = Robolectric.buildActivity(MessageActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        idle();
        assertEquals(List.of("Hi Bob", "#2", "Still there?"), texts(bobChat.get().messages));
        ((EditText) bobChat.get().findViewById(R.id.edit)).setText("half written");
        bobChat.pause().stop();
        idle();
        // After leaving with a draft, the row hides its count and shows the draft with a "Draft: "
        // prefix.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.count).getVisibility());
        assertEquals("Draft: half written", text(row(list, 0), R.id.draft));
        row(list, 0).performClick();
        MessageActivity again = open(shadowOf(home.get()).getNextStartedActivity());
        // Reopening the row restores the draft into the edit field, and send is enabled for it.
        assertEquals("half written", ((EditText) again.findViewById(R.id.edit)).getText().toString());
        assertTrue(again.findViewById(R.id.send).isEnabled());

        // A long press asks to delete the chat; confirming removes the row and Bob's stored recent
        // chat.
        row(list, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.tv_empty).getVisibility());
        assertEquals(null, recentChat("1002"));
    }

    @Test
    public void thePanelShowsAReportAsItsLineAndDeletesThePressedChatAfterAnotherArrives() {
        // Bob's chat with Carol is set up first, so it is a second row on his panel later.
        signedIn(bob);
        sendAndLeave(chatWith(2, "1003", "Carol"), "Hi Carol");
        signedIn(alice);
        sendAndLeave(chatWith(2, "1002", "Bob"), "Hi Bob");
        // A null text only opens the chat; the report route sends its own message.
        sendAndLeave(chatWith(3, "1002", "Bob").putExtra("extra_is_report", true).putExtra("extra_is_file_id", "5"), null);
        signedIn(bob);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("choose_tab", 1)).setup();
        idle();
        RecyclerView list = home.get().findViewById(R.id.recent_chat_list);
        // Alice's row shows the report's line rather than her earlier "Hi Bob".
        assertEquals(List.of("Alice", "I reported a file in the base Mountain trips."), List.of(text(row(list, 0), R.id.name), text(row(list, 0), R.id.last_message)));

        // Carol writes while the delete of Alice's chat waits for its confirm, with the app in the background
        row(list, 0).performLongClick();
        // The confirm dialog from the long press stays open while the app goes to the background.
        home.pause().stop();
        MessageManager manager = new MessageManager("1002_1003");
        ChatMessage2 late = manager.createMessage("Hello Bob", "Carol", null, "1003");
        manager.send(late, new MessageManager.MessageLoadCallback());
        // Carol's message reaches Bob's chat with her (1002_1003) while Bob's panel is stopped.
        RecentChatManager.Instance.updateOnMessage(late, "1002_1003", false);
        idle();
        Notification shown = shadowOf((NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification gives the unread count in words: one message from Carol.
        assertEquals("1 unread message", shadowOf(shown).getContentText().toString());
        home.restart().resume();
        // Confirming now, after Carol's row has arrived, deletes the chat that was pressed
        // (Alice's), not whichever row is first.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carol", text(row(list, 0), R.id.name));
        assertEquals(null, recentChat("1002"));
    }

    /**
     * Changes only the current account in AccountManager; no server call is made.
     */
    private static void signedIn(AccountBean account) {
        AccountManager.getInstance().setAccount(account);
    }

    /**
     * from 0 leaves extra_from out, which the chat treats as a request for a recent chat; every
     * intent names base 1, "Mountain trips".
     */
    private static Intent chatWith(int from, String uid, String name) {
        Intent intent = new Intent(getApplication(), MessageActivity.class);
        if (from > 0) {
            intent.putExtra("extra_from", from);
        }
        return intent.putExtra("extra_uid", uid).putExtra("extra_nickname", name)
                .putExtra("extra_base_id", "1").putExtra("extra_base_name", "Mountain trips");
    }

    /**
     * setup() runs the activity through create, start and resume, and the idle flushes the work
     * queued by it.
     */
    private static MessageActivity open(Intent intent) {
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        idle();
        return chat;
    }

    /**
     * Types the text and presses send; the idle lets the send and its list update finish.
     */
    private static void send(MessageActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit)).setText(text);
        chat.findViewById(R.id.send).performClick();
        idle();
    }

    /**
     * Opens the chat, sends the text if one is given, then stops the activity so it leaves the
     * foreground.
     */
    private static void sendAndLeave(Intent intent, String text) {
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        idle();
        if (text != null) {
            send(chat.get(), text);
        }
        chat.pause().stop();
    }

    /**
     * Invite payload with the sender always named "Bob", so its notification reads "Bob invites
     * you" through the %s in desc.
     */
    private static Map<String, String> invite(String uid, String code, String authPublic) {
        return Map.of("userName", "Bob", "userId", uid, "baseCode", code, "baseName", "Mountain trips", "authPublic", authPublic, "desc", "%s invites you");
    }

    /**
     * Each push builds a fresh PushReceiver service and delivers the map as the message's data.
     */
    private static void push(Map<String, String> payload) {
        Robolectric.buildService(PushReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").setData(payload).build());
    }

    /**
     * Stores messages m0, m1, … from Bob (1002) in CHAT directly, without any activity.
     */
    private static void store(int count) {
        MessageManager manager = new MessageManager(CHAT);
        for (int i = 0; i < count; i++) {
            manager.send(manager.createMessage("m" + i, "Bob", null, "1002"), new MessageManager.MessageLoadCallback());
        }
        idle();
    }

    /**
     * A type 1 message maps to its text; any other maps to "#" plus its type, e.g. "#2" for a type
     * 2 message.
     */
    private static List<String> texts(List<ChatMessage2> messages) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage2 message : messages) {
            texts.add(message.getType() == 1 ? message.getContent() : "#" + message.getType());
        }
        return texts;
    }

    /**
     * Reads back up to 1000 of the latest stored messages in CHAT; the callback only fires once
     * the looper is idled.
     */
    private static List<String> storedTexts() {
        List<ChatMessage2> stored = new ArrayList<>();
        new MessageManager(CHAT).loadLatest(1000, new MessageManager.MessageLoadCallback() {
            @Override
            public void onMessagesLoaded(List<ChatMessage2> messages) {
                stored.addAll(messages);
            }
        });
        idle();
        return texts(stored);
    }

    /**
     * Finds the given user's recent chat for CHAT; it returns null when the listener is never
     * called, as after a delete.
     */
    private static RecentChatModel recentChat(String userId) {
        RecentChatModel[] found = new RecentChatModel[1];
        RecentChatManager.Instance.findChatForUser(userId, CHAT, new RecentChatManager.RecentChatListener() {
            @Override
            public void onChatAdded(RecentChatModel chat) {
                found[0] = chat;
            }
        });
        idle();
        return found[0];
    }

    /**
     * Measures and lays out the list at 480 × 800, so holders exist for the rows in view; a
     * position outside that view has no holder.
     */
    private static View row(RecyclerView list, int position) {
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task queued on the main looper, which is where the chat callbacks land.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An interrupt while sleeping fails the test as an AssertionError.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
