/*
 * Drives SettingsActivity and HomeActivity under Robolectric against StubServer, checking that
 * profile and country edits reach the server as well as AccountManager and AppSettings, that a
 * refused change alters neither, and that signing out ends the session. setUp resets the server,
 * the session and the stored country before each test, since all three are shared; pick and square
 * read the UI as a user sees it.
 */
package com.leo.privacyshare.Settings;

import static com.leo.privacyshare.TestSupport.signIn;
import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.DateFormatter;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    static {
        StubServer.get();
    }

    @Before
    public void setUp() {
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
        AppSettings.getInstance().setCountry(null);
    }

    /** Taps an entry of the list dialog shown last. */
    private static void pick(String entry) {
        // ShadowDialog.getLatestDialog gives the dialog shown last, so pick must run right after
        // the click that opens the list; an entry not found fails the test with its own text as
        // the message.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail(entry);
    }

    /** The base names that the square lists, all rows laid out. */
    private static List<String> square(HomeActivity home) {
        View list = home.findViewById(R.id.rv_discovery);
        // A fixed 1080 by 20000 pixel layout makes the RecyclerView bind every base's row, since
        // it only creates views for rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        collect(list, names);
        // Every text in the list is gathered, labels too, so only the known base names are kept,
        // in the order the rows show them.
        names.retainAll(Arrays.asList("Mountain trips", "City walks", "Cats and dogs"));
        return names;
    }

    /**
     * Walks the view tree depth first and adds each TextView's text, so the list keeps screen
     * order.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void theProfileEditedInSettingsReachesTheServerAndTheAccount() throws Exception {
        signIn("alice@example.com", "alice-pass");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText nickname = settings.findViewById(R.id.settings_nickname);
        TextView birthday = settings.findViewById(R.id.settings_birthday);
        TextView gender = settings.findViewById(R.id.settings_gender);
        assertEquals("Alice", nickname.getText().toString());
        assertEquals(DateFormatter.format("1990-05-01"), birthday.getText().toString());
        assertEquals(settings.getString(R.string.settings_female), gender.getText().toString());

        // The spaces around the new nickname are there to be trimmed: the save must store it
        // without them.
        nickname.setText(" Alicia ");
        settings.findViewById(R.id.settings_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date listener is called directly; its month argument is zero-based as in
        // DatePickerDialog, so 4 is stored as month 05.
        shadowOf(date).getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), 1990, 4, 17);
        settings.findViewById(R.id.settings_gender).performClick();
        pick(settings.getString(R.string.settings_female));
        settings.findViewById(R.id.settings_save).performClick();
        // Saving is asynchronous, so the test waits until the account holds the new nickname
        // before reading the server's copy.
        waitFor(() -> "Alicia".equals(AccountManager.getInstance().getNickName()));

        BaseMemberBean profile = StubServer.get().account("alice@example.com").profile;
        assertEquals("Alicia", profile.name);
        assertEquals("1990-05-17", profile.birthday);
        assertEquals(1, profile.gender);
        // opened again, it shows what was saved
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(DateFormatter.format("1990-05-17"),
                ((TextView) settings.findViewById(R.id.settings_birthday)).getText().toString());
    }

    @Test
    public void aCountryPickedInSettingsReachesTheServerAndTheSquareFollowsIt() throws Exception {
        signIn("alice@example.com", "alice-pass");
        // Moving base 2 to DE splits the bases: the first square, for the account's US country,
        // lists two, and after the switch to DE only City walks.
        StubServer.get().base("2").country = "DE";
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> square(home.get()).size() == 2);
        assertEquals("US", AppSettings.getInstance().getCountry());

        // Home is paused and stopped while settings is in front and restarted after, so the square
        // is expected to reload on resume rather than only at creation.
        home.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_country).performClick();
        // Entries are matched by the country's display name in the default locale, as the settings
        // list shows it.
        pick(new Locale("", "DE").getDisplayCountry());
        waitFor(() -> "DE".equals(AppSettings.getInstance().getCountry()));
        assertEquals("DE", StubServer.get().account("alice@example.com").profile.country);
        assertEquals(new Locale("", "DE").getDisplayCountry(),
                ((TextView) settings.findViewById(R.id.settings_country)).getText().toString());

        home.restart().resume();
        waitFor(() -> square(home.get()).equals(Arrays.asList("City walks")));
    }

    @Test
    public void aCountryChangeRefusedForAnExpiredSessionChangesNothing() throws Exception {
        signIn("alice@example.com", "alice-pass");
        AppSettings.getInstance().setCountry("US");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Changing the session on the server leaves this client's session out of date, so the
        // country request is refused.
        StubServer.get().account("alice@example.com").session = "signed-in-elsewhere";

        settings.findViewById(R.id.settings_country).performClick();
        pick(new Locale("", "DE").getDisplayCountry());
        // The refusal signs the client out; the stored country and the server's profile must both
        // keep US.
        waitFor(() -> !AccountManager.getInstance().isLoggedIn());
        assertEquals("US", AppSettings.getInstance().getCountry());
        assertEquals("US", StubServer.get().account("alice@example.com").profile.country);
    }

    @Test
    public void signingOutEndsTheSessionAndReturnsToTheSquare() {
        signIn("bob@example.com", "bob-pass");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_sign_out).performClick();
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull(AccountManager.getInstance().getUserId());
        // getNextStartedActivity returns the intent recorded for the app, showing that sign-out
        // opened HomeActivity and finished settings.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
