/*
 * Robolectric tests of the search screen, opened from the home screen's search button and run
 * against StubServer. They cover results loaded ten per page with no page fetched twice, a blank
 * keyword sending no search, a result grid built from a null list, and a base behind a code that
 * opens after the right code and is then joined. setUp resets the server and clears the session
 * before each test, so every test starts signed out with only the server's seeded bases. The tests
 * read the activity's results field by reflection and poll it with waitFor, because answers arrive
 * off the main thread.
 */
package com.leo.privacyshare.search;

import static com.leo.privacyshare.TestSupport.signIn;
import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.leo.network.model.SearchBaseModel;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.InputBaseCodeActivity;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static {
        // Runs once when the class is first initialized, so the StubServer instance exists before
        // setUp resets it.
        StubServer.get();
    }

    @Before
    public void setUp() {
        StubServer.get().reset();
        // Without this, an account signed in by an earlier test would still be active and could
        // change what the server returns.
        AccountManager.getInstance().clearSession();
    }

    /** Opens the search screen from the home screen's search button. */
    private SearchActivity openSearch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_search).performClick();
        // The search button is expected to start SearchActivity. That intent is then used to build
        // the screen, so any extras the home screen puts in it are kept.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    private static void layOut(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // With no window, a RecyclerView binds rows only when measured and laid out. A fixed 480
        // by 100 box makes it bind the rows around the scrolled-to position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
    }

    @Test
    public void aSearchShowsTheMatchingBasesPageByPageFetchingEachPageOnce() throws Exception {
        // Ten more bases with "trip" in their names: with "Mountain trips", two pages of ten.
        signIn("alice@example.com", "alice-pass");
        // A one-element array lets the anonymous callback change the counter. Only successful
        // creations are counted, so a failed one keeps the wait below from ending.
        final int[] created = {0};
        for (int i = 0; i < 10; i++) {
            BaseManager.getInstance().createBase("Trip " + i, "", true, true, new BaseManager.CreateCallback() {
                @Override
                public void onResult(boolean ok, String reason, MyBaseBean baseBean, Throwable err) {
                    created[0] += ok ? 1 : 0;
                }
            });
        }
        waitFor(() -> created[0] == 10);

        SearchActivity search = openSearch();
        final RecyclerView list = search.findViewById(R.id.search_result_list);
        // The waits poll this reference, so they only see results added to this same list object.
        final List<SearchBaseModel> results = ReflectionHelpers.getField(search, "results");
        ((EditText) search.findViewById(R.id.search_input)).setText("trip");
        search.findViewById(R.id.search_button).performClick();
        // The first page holds ten of the eleven matching bases.
        waitFor(() -> results.size() == 10);
        // Ten bases plus one extra row, the footer that asks for the next page.
        assertEquals(11, list.getAdapter().getItemCount());

        // In a short window the footer comes into view, scrolls away and comes back before the
        // next page arrives: it is bound twice.
        for (int position : new int[]{10, 0, 4, 10}) {
            layOut(list, position);
        }
        waitFor(() -> results.size() >= 11);
        // The pause and idle give a second request, if one was sent, time to be answered and
        // posted before the count is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> ids = new HashSet<>();
        for (SearchBaseModel base : results) {
            assertTrue(base.mName.toLowerCase().contains("trip"));
            ids.add(base.mId);
        }
        assertEquals(11, results.size());
        // Eleven distinct ids among eleven results show the second page was appended once and not
        // twice.
        assertEquals(11, ids.size());
        // The item count equals the result count here, so no footer row is left after the last
        // page.
        assertEquals(11, list.getAdapter().getItemCount());
    }

    @Test
    public void aResultGridMadeWithoutAListShowsItsEmptyRow() {
        // A plain Activity is enough to give the RecyclerView a context. No search screen is
        // involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 2));
        grid.setAdapter(new SearchResultAdapter(null));
        layOut(grid, 0);
        // A null list still yields exactly one bound row.
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void anEmptyKeywordSendsNoSearch() throws Exception {
        SearchActivity search = openSearch();
        final List<SearchBaseModel> results = ReflectionHelpers.getField(search, "results");
        EditText input = search.findViewById(R.id.search_input);
        input.setText("trip");
        search.findViewById(R.id.search_button).performClick();
        // After the reset only one seeded base matches "trip", which the last assertion checks is
        // "Mountain trips".
        waitFor(() -> results.size() == 1);

        // A search for nothing would be answered with no bases and empty the grid.
        input.setText("");
        // A blank keyword is sent both ways: the empty string through the button, and spaces only
        // through the keyboard's Done action.
        search.findViewById(R.id.search_button).performClick();
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // About half a second of sleeping and idling gives any request that went out time to
        // return and change the list.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        assertEquals("Mountain trips", results.get(0).mName);
    }

    @Test
    public void aBaseBehindACodeOpensOnlyWithItsCodeAndIsJoined() throws Exception {
        signIn("bob@example.com", "bob-pass");
        SearchActivity search = openSearch();
        final RecyclerView list = search.findViewById(R.id.search_result_list);
        ((EditText) search.findViewById(R.id.search_input)).setText("family");
        search.findViewById(R.id.search_button).performClick();
        // The wait checks for the favour button as well as the row, because the tap below needs
        // that view to be bound.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.btn_favor) != null);
        list.getChildAt(0).findViewById(R.id.btn_favor).performClick();
        Intent started = shadowOf(search).getNextStartedActivity();
        assertEquals(InputBaseCodeActivity.class.getName(), started.getComponent().getClassName());
        InputBaseCodeActivity codeScreen = Robolectric.buildActivity(InputBaseCodeActivity.class, started).setup().get();
        EditText[] boxes = {codeScreen.findViewById(R.id.input_1), codeScreen.findViewById(R.id.input_2),
                codeScreen.findViewById(R.id.input_3), codeScreen.findViewById(R.id.input_4)};

        // After a wrong code, every box is expected to be empty, a password error toast to show,
        // focus to be back on the first box, and nothing to be started.
        type(boxes, "1357"); // another base's code
        for (EditText box : boxes) {
            assertEquals("", box.getText().toString());
        }
        assertEquals(codeScreen.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(boxes[0].hasFocus());
        assertFalse(codeScreen.isFinishing());
        assertNull(shadowOf(codeScreen).getNextStartedActivity());

        type(boxes, "2468");
        // The right code starts BaseDetailActivity with the base (id 4, code 2468) passed as a
        // serializable extra. The code screen then finishes.
        Intent detail = shadowOf(codeScreen).getNextStartedActivity();
        assertEquals(BaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        MyBaseBean base = (MyBaseBean) detail.getSerializableExtra("baseInfo");
        assertEquals("4", base.getId());
        assertEquals("2468", base.getCode());
        assertTrue(codeScreen.isFinishing());

        BaseDetailActivity baseScreen = Robolectric.buildActivity(BaseDetailActivity.class, detail).setup().get();
        RecyclerView feed = baseScreen.findViewById(R.id.recyclerview);
        // The join tap is made only once the base's feed has rows.
        waitFor(() -> feed.getChildCount() > 0);
        baseScreen.findViewById(R.id.join_btn).performClick();
        // Passes once StubServer lists the key 1002 among base 4's members.
        waitFor(() -> StubServer.get().base("4").members.containsKey("1002"));
    }

    /** Taps the first box and types a code one digit at a time into the box that has the focus. */
    private static void type(EditText[] boxes, String code) {
        // Each digit goes to whichever box has focus at that moment, so the code only fills all
        // four boxes if the screen moves focus after each entry. A digit typed while no box has
        // focus is dropped.
        boxes[0].requestFocus();
        for (char digit : code.toCharArray()) {
            for (EditText box : boxes) {
                if (box.hasFocus()) {
                    box.setText(String.valueOf(digit));
                    break;
                }
            }
        }
    }
}
