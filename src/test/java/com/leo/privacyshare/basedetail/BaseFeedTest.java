/*
 * Tests the base feed fragment inside BaseDetailActivity against the stub server. open builds the
 * activity from an intent carrying only the base id, takes its first fragment as the feed and
 * waits until the adapter has rows; click, confirmDialog and choose each act and then idle the
 * main looper so posted work runs before the next check. Members sign in through the server's real
 * login call, and upload posts pictures as a member before signing out, which grows base 1 past
 * one page. Tests cover paging and refresh, retry after an offline load, joining through the login
 * gate, likes, deletes, reports, the admin menu, descriptions, a failed save and the share gate.
 */
package com.leo.privacyshare.basedetail;

import static com.leo.privacyshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.ChooseClassifyActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.stubserver.StubServer;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BaseFeedTest {
    static {
        // Fetching the stub server when the class loads makes the instance exist before any test
        // runs.
        StubServer.get();
    }

    /**
     * Set by open and used by every helper and check afterwards.
     */
    private BaseDetailActivity activity;
    private BaseItemListFragment feed;

    @Before
    public void setUp() {
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
    }

    /**
     * This takes a Callable that may throw and asserts nothing: after about ten seconds it
     * returns, and the assertion that follows reports the failure.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a base as the square's list does (only its id travels) and waits for the feed's first page. */
    private void open(String baseId) throws Exception {
        MyBaseBean bean = new MyBaseBean();
        bean.setId(baseId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("baseInfo", bean);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseDetailActivity.class);
        intent.putExtras(bundle);
        activity = Robolectric.buildActivity(BaseDetailActivity.class, intent).setup().get();
        // The feed is the activity's first fragment.
        feed = (BaseItemListFragment) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> feed.adapter.getItemCount() > 0);
    }

    private void click(int position, int viewId) {
        // Scrolling and idling lets the row be bound before its holder is looked up, since
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        feed.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        feed.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(ListView list, int which) {
        // The position is also passed as the item id.
        list.performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A member uploads pictures into a base (each goes to the feed's top) and signs out. */
    private static void upload(String email, String password, String baseId, int count) {
        // Each upload blocks until the server answers, so the files are stored in order before any
        // feed is opened.
        signIn(email, password);
        for (int i = 0; i < count; i++) {
            Map<String, String> headers = XBaseHeader.Instance.getHeadersMap();
            headers.remove("Content-Type");
            XbaseRequestClient.Instance.getTestApiService().uploadFile(headers, baseId, "", 2, 0,
                    MultipartBody.Part.createFormData("file", "p.png", RequestBody.create(null, new byte[]{1})))
                    .toBlocking().first();
        }
        // Signing out leaves each test to choose who is signed in next.
        AccountManager.getInstance().clearSession();
    }

    @Test
    public void theFeedShowsItsFirstPageThenTheNext() throws Exception {
        // Base 1's three files plus nine uploads make twelve; the first page holds ten and the
        // adapter adds a footer row, giving 11, and the newest upload, 109, comes first.
        upload("bob@example.com", "bob-pass", "1", 9);
        open("1");
        assertEquals(10, feed.items.size());
        assertEquals(11, feed.adapter.getItemCount());
        assertTrue(feed.adapter.isFooterShown());
        assertEquals("109", feed.items.get(0).resourceId);

        // Scrolling to the end loads the last two files, after which there is no footer and index
        // 11 holds the oldest file, 5.
        feed.recyclerView.scrollBy(0, 100000);
        waitFor(() -> feed.items.size() == 12);
        assertEquals(12, feed.adapter.getItemCount());
        assertFalse(feed.adapter.isFooterShown());
        assertEquals("5", feed.items.get(11).resourceId);

        // Past the last page, a pull to refresh (from the top) that brings more pages lets paging go on.
        feed.recyclerView.scrollBy(0, 100000);
        feed.recyclerView.scrollBy(0, -100000);
        upload("bob@example.com", "bob-pass", "1", 9);
        feed.loadData(false);
        waitFor(() -> feed.items.size() == 10);
        feed.recyclerView.scrollBy(0, 100000);
        waitFor(() -> feed.items.size() == 20);
        assertEquals("6", feed.items.get(19).resourceId);
    }

    @Test
    public void aFailedLoadIsRetriedFromTheEmptyView() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the first load fails and the list stays empty; open's wait simply
        // runs out.
        shadowOf(manager).setActiveNetworkInfo(null);
        open("1");
        assertEquals(0, feed.items.size());
        assertEquals(View.VISIBLE, feed.emptyView.getVisibility());

        // With the network restored, tapping the empty view reloads base 1's three files, fewer
        // than a page, so no footer row is added.
        shadowOf(manager).setActiveNetworkInfo(network);
        feed.emptyView.performClick();
        waitFor(() -> feed.items.size() == 3);
        assertEquals(3, feed.adapter.getItemCount());
        assertEquals(View.GONE, feed.emptyView.getVisibility());

        // A refresh that finds the base emptied empties the list as well.
        StubServer.get().base("1").files.clear();
        feed.loadData(false);
        waitFor(() -> feed.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(0, feed.adapter.getItemCount());
    }

    @Test
    public void joiningGoesThroughSignInFirst() throws Exception {
        // Signed out, the join button of base 2 starts the login gate instead of joining.
        open("2");
        View join = activity.findViewById(R.id.join_btn);
        assertEquals(View.VISIBLE, join.getVisibility());
        join.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSignupGuidActivity.class.getName(), login.getComponent().getClassName());

        // The sign-in is done directly and RESULT_OK delivered by hand; the feed reloads the base
        // and the wait ends when its auth role is 0 for alice.
        signIn("alice@example.com", "alice-pass");
        shadowOf(activity).receiveResult(login, android.app.Activity.RESULT_OK, null);
        waitFor(() -> feed.shareBaseBean.getAuthRole() == 0);
        join.performClick();
        waitFor(() -> join.getVisibility() == View.GONE);
        assertEquals(View.GONE, join.getVisibility());
        // The server then lists alice, 1001, among base 2's members with the value 1.
        assertEquals(Integer.valueOf(1), StubServer.get().base("2").members.get("1001"));
    }

    @Test
    public void likeThenUnlikeReachTheServer() throws Exception {
        signIn("bob@example.com", "bob-pass");
        open("3");
        final StubServer.File puppy = StubServer.get().file("12");
        click(0, R.id.like_count);
        // The wait also needs the row's hidden flag off, so the like count is read only after the
        // row settles.
        waitFor(() -> puppy.likers.contains("1002") && !feed.items.get(0).hidden);
        assertTrue(puppy.likers.contains("1002"));
        assertEquals(1, feed.items.get(0).likeCount);

        // A second tap on the same row unlikes, and the server's likers become empty.
        click(0, R.id.like_count);
        waitFor(() -> puppy.likers.isEmpty() && !feed.items.get(0).hidden);
        assertTrue(puppy.likers.isEmpty());
        assertEquals(0, feed.items.get(0).likeCount);
    }

    @Test
    public void theOwnerDeletesTheirItemOnlyOnConfirm() throws Exception {
        signIn("alice@example.com", "alice-pass");
        open("3");
        // Tapping the badge on one's own file asks for confirmation; cancelling leaves file 12 on
        // the server.
        click(0, R.id.badge);
        confirmDialog(R.id.dialog_cancel);
        assertNotNull(StubServer.get().file("12"));

        // Confirming removes file 12 from the server and leaves two rows, since base 3 has too few
        // files for a footer.
        click(0, R.id.badge);
        confirmDialog(R.id.dialog_confirm);
        waitFor(() -> feed.items.size() == 2);
        assertNull(StubServer.get().file("12"));
        assertEquals(2, feed.adapter.getItemCount());
    }

    @Test
    public void aMemberReportsAnotherOnesItem() throws Exception {
        // bob taps the badge on file 7, which he does not own, so the content menu opens; its
        // entry 1 flags the row and the server records "1002: B".
        signIn("bob@example.com", "bob-pass");
        open("1");
        click(0, R.id.badge);
        waitFor(() -> feed.contentMenu != null && feed.contentMenu.isShowing());
        choose((ListView) feed.contentMenu.getContentView().findViewById(R.id.dialog_list), 1);
        waitFor(() -> feed.items.get(0).flagged);
        assertEquals("[1002: B]", StubServer.get().file("7").reports.toString());
    }

    @Test
    public void theAdminMenuActsOnTheTappedItem() throws Exception {
        // bob's single upload, file 101, sits at the top of base 1, so alice's owner menu on row 0
        // acts on his file.
        upload("bob@example.com", "bob-pass", "1", 1);
        signIn("alice@example.com", "alice-pass");
        open("1");
        click(0, R.id.badge);
        waitFor(() -> feed.ownerMenu != null && feed.ownerMenu.isShowing());
        ListView menu = (ListView) feed.ownerMenu.getContentView().findViewById(R.id.dialog_list);
        assertEquals("Message the owner", menu.getAdapter().getItem(1));
        choose(menu, 1);
        // "Message the owner" starts a chat that names the file, the base and bob's nickname.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("101", chat.getStringExtra("extra_is_file_id"));
        assertEquals("1", chat.getStringExtra("extra_base_id"));
        assertEquals("Bob", chat.getStringExtra("extra_nickname"));
        // The sent row spans the chat's list, so its bubble stands at the right.
        FirebaseDatabase.reset();
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        ((EditText) messages.findViewById(R.id.edit)).setText("Hi Bob");
        messages.findViewById(R.id.send).performClick();
        ViewGroup list = messages.findViewById(R.id.message_list);
        waitFor(() -> list.getChildCount() > 0);
        // The sent row must be as wide as the chat list, which puts its bubble at the right.
        assertEquals(list.getWidth(), list.getChildAt(0).getWidth());
        FirebaseDatabase.reset();
        // Tapping row 0's avatar opens bob's profile.
        click(0, R.id.avatar);
        assertEquals("Bob", ((BaseMemberBean) shadowOf(activity).getNextStartedActivity().getSerializableExtra("bean")).name);

        // Row 2 is bob's file 6, the order being 101, 7, 6 and 5; entry 0 deletes it, and file 101
        // surviving shows the menu acts on the tapped row and not on the first one.
        click(2, R.id.badge);
        waitFor(() -> feed.ownerMenu.isShowing());
        choose((ListView) feed.ownerMenu.getContentView().findViewById(R.id.dialog_list), 0);
        waitFor(() -> feed.items.size() == 3);
        assertNull(StubServer.get().file("6"));
        assertNotNull(StubServer.get().file("101"));
    }

    @Test
    public void theOwnerAddsADescription() throws Exception {
        // Clearing the description makes the owner's row span the whole list and offer
        // add_description.
        StubServer.get().file("12").item.desc = "";
        signIn("alice@example.com", "alice-pass");
        open("3");
        // The owner's row without a description spans the list.
        assertEquals(feed.recyclerView.getWidth(), feed.recyclerView.getChildAt(0).getWidth());
        click(0, R.id.add_description);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.description_edit)).setText("Our puppy");
        // Saving the dialog updates both the row and the server's copy of the file.
        confirmDialog(R.id.description_save);
        waitFor(() -> "Our puppy".equals(feed.items.get(0).description));
        assertEquals("Our puppy", StubServer.get().file("12").item.desc);
    }

    @Test
    public void aDownloadThatCannotBeMovedIntoTheSaveFolderIsAFailedSave() throws Exception {
        // The save folder is replaced by an empty plain file of the same name, so moving a
        // finished download into it fails; finally removes that file again.
        File saveDir = new File(AppPaths.SAVE_DIR);
        File[] saved = saveDir.listFiles();
        for (File f : saved == null ? new File[0] : saved) {
            f.delete();
        }
        saveDir.delete();
        saveDir.getParentFile().mkdirs();
        assertTrue(saveDir.createNewFile());
        try {
            signIn("alice@example.com", "alice-pass");
            open("2");
            click(0, R.id.download_count);
            Intent choose = shadowOf(activity).getNextStartedActivity();
            ChooseClassifyActivity chooser = Robolectric.buildActivity(ChooseClassifyActivity.class, choose).setup().get();
            choose((ListView) chooser.findViewById(R.id.classify_list), 0);
            shadowOf(activity).receiveResult(choose, 2003, shadowOf(chooser).getResultIntent());
            Callable<String> title = () -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
            // The failed move must show save_fail and leave the save count at 0, both in the row
            // and on the server.
            waitFor(() -> activity.getString(R.string.save_fail).equals(title.call()));
            assertEquals(activity.getString(R.string.save_fail), title.call());
            assertEquals(0, feed.items.get(0).saveCount);
            assertEquals(0, StubServer.get().file("9").item.nSave);
        } finally {
            saveDir.delete();
        }
    }

    @Test
    public void sharingAnItemLiftsTheShareGate() throws Exception {
        // With needShare set on base 3, three files open, and a fourth open is refused and shows a
        // dialog.
        StubServer.get().base("3").info.needShare = 1;
        signIn("alice@example.com", "alice-pass");
        open("3");
        for (int i = 0; i < 3; i++) {
            click(i, R.id.content_layout);
            assertNotNull(shadowOf(activity).getNextStartedActivity());
        }
        click(0, R.id.content_layout);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirmDialog(R.id.dialog_cancel);

        // Sharing file 11 through the share popup's Facebook entry raises its share count on the
        // server to 1, after which row 0 opens again.
        click(1, R.id.share_count);
        feed.sharePopup.getContentView().findViewById(R.id.share_facebook).performClick();
        waitFor(() -> StubServer.get().file("11").item.nShare == 1);
        assertEquals(1, StubServer.get().file("11").item.nShare);
        click(0, R.id.content_layout);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
