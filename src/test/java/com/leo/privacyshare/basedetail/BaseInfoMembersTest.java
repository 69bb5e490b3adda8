/*
 * Drives a base's detail screen, its info screen, its members tab and a member's profile under
 * Robolectric against StubServer, checking both what the screens show and what the server records.
 * setUp resets the server and the session before each test and keeps the starting network info, so
 * setOnline can cut and restore connectivity. The helpers chain together: signIn puts a server
 * account into AccountManager, listedBase loads a base the way the home list does, openDetail and
 * openInfo walk the screens, and pick, row and text tap or read views. Started intents are read
 * back with getNextStartedActivity, which consumes them, so checks must follow the order in which
 * the screens start activities.
 */
package com.leo.privacyshare.basedetail;

import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.leo.privacyshare.R;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** A base's info, its members tab and a member's profile, opened from the base's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseInfoMembersTest {
    static {
        StubServer.get();
    }

    /**
     * Connectivity service of the test application; setOnline swaps the active network on its
     * shadow.
     */
    private ConnectivityManager network;
    /**
     * Active network info as it was at setUp, kept so that setOnline(true) can put it back after a
     * test has gone offline.
     */
    private NetworkInfo online;

    @Before
    public void setUp() {
        // Each test starts from the server's reset data with no signed-in session, so a sign-in or
        // an edit from an earlier test does not carry into the next one.
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
        network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        online = network.getActiveNetworkInfo();
    }

    private void setOnline(boolean on) {
        // Offline means no active network at all (null), not a disconnected NetworkInfo; going
        // online restores the object captured in setUp.
        shadowOf(network).setActiveNetworkInfo(on ? online : null);
    }


    /**
     * Builds the session from the server's own record of the account: uid, session token and
     * nickname go into a JSON object that Gson maps onto AccountBean, so the app sends the session
     * the server holds for that account.
     */
    private static void signIn(String email) {
        StubServer.Account a = StubServer.get().account(email);
        JsonObject json = new JsonObject();
        json.addProperty("uid", a.profile.uid);
        json.addProperty("session", a.session);
        json.addProperty("nickname", a.profile.name);
        AccountManager.getInstance().setAccount(new Gson().fromJson(json, AccountBean.class));
    }

    /** The user's own (or joined) base as the home screen's list holds it. */
    private static MyBaseBean listedBase(boolean own, String id) throws Exception {
        // One-element array, so the anonymous callback can set the flag that the waiting lambda
        // reads.
        final boolean[] done = {false};
        BaseManager.StatusCallback callback = new BaseManager.StatusCallback() {
            // Both the success callback and the error-code callback end the wait; a failed load
            // then shows up as the AssertionError below rather than as a timeout.
            @Override
            public void onResult(boolean result) {
                done[0] = true;
            }

            @Override
            public void onCode(int code) {
                done[0] = true;
            }
        };
        if (own) {
            BaseManager.getInstance().loadMyBases(callback);
        } else {
            BaseManager.getInstance().loadSharedBases(callback);
        }
        waitFor(() -> done[0]);
        // The own flag picks which list is searched, matching the load call above; a base missing
        // from that list fails the test with its id.
        for (MyBaseBean base : own ? BaseManager.getInstance().getMyBases() : BaseManager.getInstance().getSharedBases()) {
            if (base.getId().equals(id)) {
                return base;
            }
        }
        throw new AssertionError("base " + id + " not listed");
    }

    private static BaseDetailActivity openDetail(MyBaseBean base) {
        // setup() runs create, start and resume, so the screen has begun loading when it is
        // returned; the bean travels as the "baseInfo" extra.
        return Robolectric.buildActivity(BaseDetailActivity.class,
                new Intent().putExtra("baseInfo", base)).setup().get();
    }

    /** The detail screen's menu, entry "info", once the base's name shows: the info screen it starts. */
    private static ActivityController<BaseInfoActivity> openInfo(BaseDetailActivity detail) {
        // The menu is tapped only after the title shows the base's name, that is once the detail
        // screen has its data; pick(null, 0) then taps the first entry of the popup that the tap
        // opened.
        waitFor(() -> !text(detail, R.id.title_bar_title).isEmpty());
        detail.findViewById(R.id.title_bar_option).performClick();
        pick(null, 0);
        Intent started = shadowOf(detail).getNextStartedActivity();
        // The started intent is checked and then reused to build BaseInfoActivity, so the info
        // screen gets exactly the extras the detail screen put in.
        assertEquals(BaseInfoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BaseInfoActivity.class, started).setup();
    }

    /** Taps entry position of a list: the popup shown last (a menu or a picker) when list is null. */
    private static void pick(View list, int position) {
        if (list == null) {
            // Falls back to the content view of the latest popup window; a list passed in by the
            // caller may be the ListView itself or a view holding one under dialog_list.
            list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        }
        ListView view = list instanceof ListView ? (ListView) list : (ListView) list.findViewById(R.id.dialog_list);
        // The adapter makes the row view fresh, with no recycled view; position is passed both as
        // the position and as the id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /** The row at position of a list, laid out. */
    private static View row(RecyclerView list, int position) {
        // Measures exactly 480 by 1600 pixels and lays out, because
        // findViewHolderForAdapterPosition only finds holders of rows that are laid out; a
        // position beyond what fits in 1600 pixels gives no holder and fails here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window through the decor view, so ids in the title bar and in the
        // content both resolve.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String startedClass(Activity activity) {
        // Consumes the next started intent, so two calls in a row read two different starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theAdminsEditsReachTheServerOnLeavingAndThePublicFlagStaysAndTheTitleFollows() throws Exception {
        signIn("alice@example.com");
        // Opened as the square opens it: the bean holds the base's id alone.
        MyBaseBean fromSquare = new MyBaseBean();
        fromSquare.setId("1");
        BaseDetailActivity detail = openDetail(fromSquare);
        ActivityController<BaseInfoActivity> info = openInfo(detail);
        BaseInfoActivity activity = info.get();
        // Name, description and the four code digits are the server's stored values for base "1";
        // the info screen loaded them although the bean held only the id.
        assertEquals("Mountain trips", text(activity, R.id.edit_name));
        assertEquals("Pictures from the hills", text(activity, R.id.edit_description));
        assertEquals("1357", text(activity, R.id.code_digit1) + text(activity, R.id.code_digit2)
                + text(activity, R.id.code_digit3) + text(activity, R.id.code_digit4));
        assertEquals(activity.getString(R.string.open), text(activity, R.id.arrow_public_text));
        // Copying puts the four-digit code, not the name, on the clipboard.
        activity.findViewById(R.id.copy_button).performClick();
        assertEquals("1357", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        ((EditText) activity.findViewById(R.id.edit_name)).setText("High trails");
        ((EditText) activity.findViewById(R.id.edit_description)).setText("Ridges and lakes");
        // Tapping the upload arrow opens a picker, and its first entry switches the text to
        // deny_upload.
        activity.findViewById(R.id.arrow_upload_text).performClick();
        pick(null, 0);
        assertEquals(activity.getString(R.string.deny_upload), text(activity, R.id.arrow_upload_text));
        // The controller runs pause, stop and destroy, so the screen has been left before the
        // server is checked for the edits.
        info.pause().stop().destroy();

        StubServer.Base base = StubServer.get().base("1");
        // The server is polled because the save completes later; the public flag was never touched
        // and must still be true, and the detail screen's title must follow the new name.
        waitFor(() -> "High trails".equals(base.info.name));
        assertEquals("Ridges and lakes", base.info.desc);
        assertFalse(base.info.authUpload);
        assertTrue(base.info.authPublic);
        waitFor(() -> "High trails".equals(text(detail, R.id.title_bar_title)));
    }

    @Test
    public void aMemberSeesTheInfoReadOnlyAndReportsTheBase() throws Exception {
        signIn("bob@example.com");
        // The base comes from the shared list, so the info screen opens for a member and not for
        // the admin.
        BaseInfoActivity activity = openInfo(openDetail(listedBase(false, "1"))).get();
        // For a member, the name field is disabled and the public-flag row is gone.
        assertFalse(activity.findViewById(R.id.edit_name).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.arrow_public).getVisibility());
        activity.findViewById(R.id.title_bar_option).performClick();
        // A member's menu holds report at position 0 and quit at position 1, read from the
        // adapter's row views.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(activity.getString(R.string.report), text(menu.getAdapter().getView(0, null, menu), R.id.action_menu_title));
        assertEquals(activity.getString(R.string.quit), text(menu.getAdapter().getView(1, null, menu), R.id.action_menu_title));
        pick(menu, 0);
        // Reporting opens a dialog listing reasons; its second entry is picked, and the server's
        // reports for base "1" must then hold the entry below.
        pick(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list), 1);
        waitFor(() -> StubServer.get().base("1").reports.contains("1002: B"));
    }

    @Test
    public void deleteAndQuitReachTheServerAndTheDeletedBaseLeavesItsScreenAndAnOpenProfile() throws Exception {
        signIn("bob@example.com");
        // The signed-in account's own profile is opened first and left open, so its list of two
        // bases can be watched while a base is deleted on other screens.
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class,
                new Intent().putExtra("bean", StubServer.get().account("bob@example.com").profile)).setup().get();
        RecyclerView bases = (RecyclerView) profile.findViewById(R.id.recycler_view);
        waitFor(() -> bases.getAdapter().getItemCount() == 2);

        BaseDetailActivity ownDetail = openDetail(listedBase(true, "2"));
        BaseInfoActivity own = openInfo(ownDetail).get();
        // For the owner, the first entry of the info menu deletes: the server drops base "2", and
        // both the info and the detail screen finish.
        own.findViewById(R.id.title_bar_option).performClick();
        pick(null, 0);
        waitFor(() -> StubServer.get().base("2") == null && own.isFinishing() && ownDetail.isFinishing());
        // The open profile's list shrinks to one base without being reopened, and the remaining
        // row is checked by name.
        waitFor(() -> bases.getAdapter().getItemCount() == 1);
        assertEquals("Cats and dogs", text(row(bases, 0), R.id.base_name));

        BaseInfoActivity joined = openInfo(openDetail(listedBase(false, "1"))).get();
        joined.findViewById(R.id.title_bar_option).performClick();
        // For a joined base the second entry quits; the home screen start is read from the
        // application's shadow rather than the activity's, and the member's id leaves the base's
        // member map.
        pick(null, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(StubServer.get().base("1").members.containsKey("1002"));
    }

    @Test
    public void theMembersTabRetriesListsTheMembersAndOpensAMembersProfileWithTheirBases() throws Exception {
        signIn("alice@example.com");
        MyBaseBean hills = listedBase(true, "1");
        // Going offline before the detail screen opens makes the members load fail and show the
        // empty view with its retry button.
        setOnline(false);
        BaseDetailActivity detail = openDetail(hills);
        waitFor(() -> detail.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        setOnline(true);
        detail.findViewById(R.id.empty_button).performClick();
        RecyclerView members = (RecyclerView) detail.findViewById(R.id.list);
        // After reconnecting and retrying, the tab lists three members, and the first row is
        // checked by its name.
        waitFor(() -> members.getAdapter().getItemCount() == 3);
        assertEquals("Alice", text(row(members, 0), R.id.name));
        // Tapping the first row opens settings, while the second row opens that member's profile.
        row(members, 0).performClick();
        assertEquals(SettingsActivity.class.getName(), startedClass(detail));
        row(members, 1).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(MembersAccountActivity.class.getName(), started.getComponent().getClassName());

        // The profile is built from the intent the members tab started, so it gets the tapped
        // member's extras.
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class, started).setup().get();
        RecyclerView bases = (RecyclerView) profile.findViewById(R.id.recycler_view);
        waitFor(() -> bases.getAdapter().getItemCount() == 2);
        assertEquals("Bob", text(profile, R.id.text_name));
        assertEquals("US", text(profile, R.id.county_text));
        assertEquals("City walks", text(row(bases, 0), R.id.base_name));
        row(bases, 1).performClick();
        // Tapping the second base row starts a screen carrying the base bean as "baseInfo"; the
        // bean is read back and its shared name is checked.
        MyBaseBean opened = (MyBaseBean) shadowOf(profile).getNextStartedActivity().getSerializableExtra("baseInfo");
        assertEquals("Cats and dogs", opened.getShareBaseName());
    }

    @Test
    public void theMembersTabStillListsTheMembersAfterTheScreenIsRecreated() throws Exception {
        signIn("alice@example.com");
        ActivityController<BaseDetailActivity> controller = Robolectric.buildActivity(BaseDetailActivity.class,
                new Intent().putExtra("baseInfo", listedBase(true, "1"))).setup();
        // Waiting for three rows before recreate means the recreated screen is compared against a
        // finished first load.
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.list)).getAdapter().getItemCount() == 3);
        // recreate() destroys and rebuilds the activity; the new instance must list the members
        // again and must not finish itself.
        BaseDetailActivity detail = controller.recreate().get();
        RecyclerView members = (RecyclerView) detail.findViewById(R.id.list);
        waitFor(() -> members.getAdapter().getItemCount() == 3);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aFailedProfileRetriesAndALockedBaseOffersToAskForOrEnterItsCode() throws Exception {
        signIn("bob@example.com");
        // Going offline before the profile is created makes the first load fail, so the empty
        // layout shows load_failed.
        setOnline(false);
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class,
                new Intent().putExtra("bean", StubServer.get().account("alice@example.com").profile)).setup().get();
        waitFor(() -> profile.getString(R.string.load_failed).equals(text(profile, R.id.empty_text)));
        setOnline(true);
        // A retry after reconnecting loads two bases and hides the empty layout.
        profile.findViewById(R.id.loading_retry).performClick();
        RecyclerView bases = (RecyclerView) profile.findViewById(R.id.recycler_view);
        waitFor(() -> bases.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, profile.findViewById(R.id.empty_layout).getVisibility());

        // Only the second base shows the lock row with its ask-code and enter-code actions.
        assertEquals(View.GONE, row(bases, 0).findViewById(R.id.lock_row).getVisibility());
        View locked = row(bases, 1);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_row).getVisibility());
        locked.findViewById(R.id.ask_code).performClick();
        // Asking for the code needs a confirm in a dialog; the message screen then gets the
        // ask-code flag and the base's code.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        Intent ask = shadowOf(profile).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("extra_is_askcode", false));
        assertEquals("2468", ask.getStringExtra("extra_base_code"));
        locked.findViewById(R.id.enter_code).performClick();
        assertEquals(InputBaseCodeActivity.class.getName(), startedClass(profile));
        // send_btn on the profile starts an activity with the profile owner's uid as "extra_uid".
        profile.findViewById(R.id.send_btn).performClick();
        assertEquals("1001", shadowOf(profile).getNextStartedActivity().getStringExtra("extra_uid"));
    }

    @Test
    public void aBaseWithoutPicturesShowsTheThumbnailPlaceholder() {
        // No sign-in here; clearing the files of base "2" on the server leaves the profile's first
        // base without a picture.
        StubServer.get().base("2").files.clear();
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class,
                new Intent().putExtra("bean", StubServer.get().account("bob@example.com").profile)).setup().get();
        RecyclerView bases = (RecyclerView) profile.findViewById(R.id.recycler_view);
        // Waits for the first row's holder instead of an item count, since the row must be bound
        // before its thumbnail is read.
        waitFor(() -> bases.findViewHolderForAdapterPosition(0) != null);
        ImageView thumb = bases.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.base_thumb);
        // The thumbnail's drawable must come from default_square_pic, checked through the resource
        // id the shadow records.
        assertEquals(R.drawable.default_square_pic, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }
}
