/*
 * Robolectric tests of the home screen's square list and of the category screen, run against
 * StubServer. They check paging, the placeholder cover, the hot badge, the country setting filled
 * in from the server, reloads on a country change, offline retry, and the square restored from the
 * back stack. setUp resets the server, clears the session and clears the stored country before
 * each test, so the country assertions start from nothing. addTravelBases creates extra bases
 * through the real API client while signed in as Alice, then signs out again. The row, titles and
 * badge helpers scroll to and bind the row they read.
 */
package com.leo.privacyshare.square;

import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.POSTBaseBean;
import com.leo.network.model.POSTBaseBeanWrap;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {
    static {
        // Runs once when the class is first initialized, so the StubServer instance exists before
        // setUp resets it.
        StubServer.get();
    }

    @Before
    public void setUp() {
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
        // Clearing the country lets the tests check that loading the square fills it in.
        AppSettings.getInstance().setCountry(null);
    }

    @Test
    public void theStartShowsTheSquaresBasesFromTheServer() {
        RecyclerView list = startHome();
        // the category grid, the recommended owners, then the bases; 3 bases end paging (no loading row)
        assertEquals(5, list.getAdapter().getItemCount());
        // Positions 2 to 4 are the three bases, after the category grid at 0 and the owners row at
        // 1.
        assertEquals(Arrays.asList("Mountain trips", "City walks", "Cats and dogs"), titles(list, 2, 5));
        // Of the first two bases, only the first is expected to show the hot badge.
        assertEquals(View.VISIBLE, badge(list, 2));
        assertEquals(View.GONE, badge(list, 3));
        // setUp cleared the country, so "US" here can only have come from loading the square.
        assertEquals("US", AppSettings.getInstance().getCountry());
    }

    @Test
    public void theLoadingRowAtTheEndBringsTheNextPages() {
        addTravelBases(19); // 22 listed bases: pages of 10, 10 and 2
        RecyclerView list = startHome();
        // 13 items: the two header rows, the first page of ten bases and the loading row.
        assertEquals(2 + 10 + 1, list.getAdapter().getItemCount());
        showLast(list);
        // Scrolling to the loading row brings the second page: 2 + 20 + 1 = 23.
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 20 + 1);
        // Listed bases start at position 2 with the three seeded ones, so position 12 is the 11th
        // listed base, Trip 8.
        assertEquals(Arrays.asList("Trip 8", "Trip 9"), titles(list, 12, 14));
        // a base without pictures keeps the square placeholder as its cover
        ImageView cover = row(list, 12).findViewById(R.id.cover);
        assertEquals(R.drawable.default_square_pic, shadowOf(cover.getDrawable()).getCreatedFromResId());
        showLast(list);
        // The last page holds only 2 bases, fewer than ten, so paging ends and the loading row
        // goes: 2 + 22 = 24.
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 22);
        // Positions 22 and 23 are the 21st and 22nd listed bases, Trip 18 and Trip 19.
        assertEquals(Arrays.asList("Trip 18", "Trip 19"), titles(list, 22, 24));
    }

    @Test
    public void aCountryChangeReloadsFromTheFirstPage() {
        addTravelBases(19);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.rv_discovery);
        waitFor(() -> list.getAdapter().getItemCount() == 2 + 10 + 1);
        // The rename happens on the server only, so the new title can only appear if page 1 is
        // fetched again.
        StubServer.get().base("1").info.name = "Mountain trips again";
        AppSettings.getInstance().setCountry("FR");
        // The stop and restart cycle brings the screen back to the foreground after the country
        // change.
        home.pause().stop().restart().start().resume();
        waitFor(() -> "Mountain trips again".equals(titles(list, 2, 3).get(0)));
        // The count is back to 13, one page plus the loading row, so the reload replaced the list
        // rather than adding to it.
        assertEquals(2 + 10 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void aTapOnACategoryShowsItsBasesPageByPage() {
        addTravelBases(39); // "travel" holds 41 bases: pages of 20, 20 and 1
        RecyclerView square = startHome();
        // The category grid is the adapter's row 0, and its first cell is expected to be Travel.
        ViewGroup grid = square.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.classify_list);
        assertEquals("Travel", ((TextView) grid.getChildAt(0).findViewById(R.id.classify_name)).getText().toString());
        grid.getChildAt(0).performClick();
        Intent intent = shadowOf((HomeActivity) square.getContext()).getNextStartedActivity();
        BaseClassifyActivity classify = Robolectric.buildActivity(BaseClassifyActivity.class, intent).setup().get();
        // The category screen pages by 20, not by 10 like the square.
        waitFor(() -> classify.items.size() == 20);
        assertEquals(Arrays.asList("Mountain trips", "City walks"), titles(classify.recyclerView, 0, 2));
        // Each pass scrolls to the last row to ask for the next page: the count goes to 40, then
        // to the final 41.
        for (int size : new int[]{40, 41}) {
            classify.recyclerView.smoothScrollToPosition(classify.recyclerView.getAdapter().getItemCount() - 1);
            waitFor(() -> classify.items.size() == size);
        }
        assertEquals("Trip 39", classify.items.get(40).getShareBaseName());
        // The third page held one base, so hasMore is false.
        assertFalse(classify.hasMore);
    }

    @Test
    public void anOfflineCategoryListOffersARetryThatLoadsIt() {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The current network is kept so it can be restored later. A null active network makes the
        // app see itself as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        // The intent is built by hand with the two extras the category screen reads, instead of
        // being taken from a grid tap.
        Intent intent = new Intent().putExtra("extra_classify_name", "Pets").putExtra("extra_category", "pets");
        BaseClassifyActivity classify = Robolectric.buildActivity(BaseClassifyActivity.class, intent).setup().get();
        View empty = classify.findViewById(R.id.rl_empty);
        SwipeRefreshLayout refresh = classify.findViewById(R.id.refresh_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        classify.findViewById(R.id.tv_retry).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
        // A retry while offline keeps the empty view and does not leave the refresh indicator
        // spinning.
        assertFalse(refresh.isRefreshing());
        connectivity.setActiveNetworkInfo(network);
        classify.findViewById(R.id.tv_retry).performClick();
        // Once online again, the retry loads the single base in pets.
        waitFor(() -> classify.items.size() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        assertFalse(refresh.isRefreshing());
        assertEquals("Cats and dogs", classify.items.get(0).getShareBaseName());
    }

    @Test
    public void aReplyAfterTheSquareIsLeftStillFillsInTheCountry() {
        addTravelBases(19); // a full first page, which brings the loading row
        // The whole life of the screen, from create to destroy, runs while this thread holds the
        // server's lock.
        synchronized (StubServer.get()) { // the reply waits until the screen is gone
            Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        }
        // The reply is handled after the activity is destroyed, and the country is still expected
        // to become US.
        waitFor(() -> "US".equals(AppSettings.getInstance().getCountry()));
    }

    @Test
    public void theSquareShownAgainFromTheBackStackKeepsItsCategoriesAndOwners() {
        HomeActivity home = (HomeActivity) startHome().getContext();
        FragmentManager fragments = home.getSupportFragmentManager();
        fragments.beginTransaction().replace(R.id.home_container, new Fragment()).addToBackStack(null).commit();
        // Running the pending transaction first makes sure the replacement is in place before it
        // is popped.
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        RecyclerView list = home.findViewById(R.id.rv_discovery);
        // After the pop, the restored square is expected to have its two header rows and three
        // bases again.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("Travel", ((TextView) row(list, 0).findViewById(R.id.classify_list)
                .findViewById(R.id.classify_name)).getText().toString());
    }

    private static RecyclerView startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.rv_discovery);
        // Waits only until the adapter has any items, not until a given page has loaded.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** Bases "Trip 1".."Trip n" made by Alice in the category travel. */
    private static void addTravelBases(int n) {
        StubServer.Account alice = StubServer.get().account("alice@example.com");
        // Signs in by building an AccountBean from Alice's uid and session held by StubServer,
        // without going through the sign-in screens.
        AccountManager.getInstance().setAccount(new Gson().fromJson(
                "{uid:'" + alice.profile.uid + "',session:'" + alice.session + "'}", AccountBean.class));
        for (int i = 1; i <= n; i++) {
            POSTBaseBean base = new POSTBaseBean();
            base.name = "Trip " + i;
            base.authPublic = true;
            OkJson<JSONMyBaseBean> reply = XbaseRequestClient.Instance.getTestApiService()
                    .getBaseOperation(XBaseHeader.Instance.getHeadersMap(), "new", new POSTBaseBeanWrap(base))
                    .toBlocking().first();
            // The category is set on the server's own record after creation.
            StubServer.get().base(reply.data.id).category = "travel";
        }
        // Signs out again, so the test itself runs with no account.
        AccountManager.getInstance().clearSession();
    }

    private static void showLast(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Idling lets the scroll take effect and the loading row be bound, which is what asks for
        // the next page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null, and so a NullPointerException here, if the scroll and idle did not bind that
        // position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list, int from, int to) {
        List<String> titles = new ArrayList<>();
        // from is included and to is not: titles(list, 2, 5) reads positions 2, 3 and 4.
        for (int i = from; i < to; i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static int badge(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.hot_tag).getVisibility();
    }

}
