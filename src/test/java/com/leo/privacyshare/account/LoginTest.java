/*
 * Drives the login gate through Robolectric against the stub server. Before each test the server's
 * accounts are reset and the app's session is cleared; each test then types an email and password
 * into the gate, clicks sign-up or sign-in, and waits on the main looper for the gate to finish or
 * for a toast. Sign-up and sign-in must both leave the account manager holding the session the
 * server issued last. Refusals and taken emails must show a toast and keep the gate open, and an
 * empty password must reach no server. A chat opened while signed out must send the user to the
 * gate and show its contact once signed in.
 */
package com.leo.privacyshare.account;

import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.privacyshare.Settings.SettingsActivity;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.MembersAccountActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static {
        // Fetching the stub server when the class loads makes the instance exist before any test
        // or activity runs.
        StubServer.get();
    }

    @Before
    public void setUp() {
        // Resetting the server and then clearing the local session starts every test signed out
        // against the seeded accounts, so an account carol signed up in one test is not taken in
        // the next.
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
    }

    @Test
    public void signUpThenSignIn() {
        // carol is not a seeded account, so this creates her; the gate finishing marks success.
        LoginSignupGuidActivity gate = submit("carol@example.com", "carol-pass", R.id.btn_sign_up);
        waitFor(gate::isFinishing);
        StubServer.Account carol = StubServer.get().account("carol@example.com");
        // The server gave carol uid 1003, and the account manager must now hold it.
        assertEquals("1003", AccountManager.getInstance().getUserId());
        assertEquals(carol.session, AccountManager.getInstance().getAccountInfo().getSession());

        // Only the local session is cleared, so carol stays on the server and the second pass
        // tests sign-in rather than a second sign-up.
        AccountManager.getInstance().clearSession();
        gate = submit("carol@example.com", "carol-pass", R.id.btn_sign_in);
        waitFor(gate::isFinishing);
        assertEquals("1003", AccountManager.getInstance().getUserId());
        // every sign-in issues a new session, which the headers must sign with
        assertEquals(StubServer.get().account("carol@example.com").session,
                AccountManager.getInstance().getAccountInfo().getSession());
    }

    @Test
    public void aNewAccountShowsNoBirthdayOrGenderUntilSet() {
        // The settings screen built right after sign-up reads the new account, and an unset
        // birthday and gender must show as empty text.
        LoginSignupGuidActivity gate = submit("carol@example.com", "carol-pass", R.id.btn_sign_up);
        waitFor(gate::isFinishing);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("", ((TextView) settings.findViewById(R.id.settings_birthday)).getText().toString());
        assertEquals("", ((TextView) settings.findViewById(R.id.settings_gender)).getText().toString());

        // The profile screen gets carol's profile bean from the server through the "bean" extra,
        // as other screens pass it.
        MembersAccountActivity profile = Robolectric.buildActivity(MembersAccountActivity.class,
                new Intent().putExtra("bean", StubServer.get().account("carol@example.com").profile)).setup().get();
        TextView empty = profile.findViewById(R.id.empty_text);
        // Waiting for the no_base text in the empty view means the screen's asynchronous load has
        // ended before its other fields are checked.
        waitFor(() -> profile.getString(R.string.no_base).equals(empty.getText().toString()));
        assertEquals("", ((TextView) profile.findViewById(R.id.birthday_text)).getText().toString());
        assertNull(((ImageView) profile.findViewById(R.id.image_gender)).getDrawable());
    }

    @Test
    public void aRefusedSignInOrSignUpSaysWhyAndAnEmptyFieldMakesNoCall() {
        // alice exists with another password, so the server refuses this; the gate must say why in
        // a toast and stay open, still signed out.
        LoginSignupGuidActivity gate = submit("alice@example.com", "wrong", R.id.btn_sign_in);
        String refused = gate.getString(R.string.login_refused);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gate.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // Signing up with alice's existing email must give the login_email_taken toast instead.
        gate = submit("alice@example.com", "other-pass", R.id.btn_sign_up);
        String taken = gate.getString(R.string.login_email_taken);
        waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gate.isFinishing());

        gate = submit("dave@example.com", "", R.id.btn_sign_up);
        // The empty-field toast is checked without waiting: the gate rejects the empty password
        // before any request, and dave is still absent from the server.
        assertEquals(gate.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        waitFor(() -> true);
        assertNull(StubServer.get().account("dave@example.com"));
        assertFalse(gate.isFinishing());
    }

    @Test
    public void aGateWaitingForLoginEventOpensOnceSignedIn() {
        Intent chat = new Intent().putExtra("extra_uid", "1002").putExtra("extra_nickname", "Bob");
        // Opened signed out, the chat screen starts the gate instead of showing the conversation;
        // the gate is built from that same intent so it receives whatever the chat screen put in
        // it.
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, chat).setup().get();
        Intent next = shadowOf(message).getNextStartedActivity();
        assertEquals(LoginSignupGuidActivity.class.getName(), next.getComponent().getClassName());
        LoginSignupGuidActivity gate = Robolectric.buildActivity(LoginSignupGuidActivity.class, next).setup().get();
        fill(gate, "alice@example.com", "alice-pass", R.id.btn_sign_in);
        waitFor(gate::isFinishing);
        // After the gate finishes, the chat screen that waited shows the nickname it was opened
        // with.
        TextView nickname = message.findViewById(R.id.nickname);
        assertEquals("Bob", nickname.getText().toString());
    }

    /**
     * submit builds a gate with no intent extras; fill is used directly when the gate must come
     * from another screen's intent.
     */
    private static LoginSignupGuidActivity submit(String email, String password, int button) {
        LoginSignupGuidActivity gate = Robolectric.buildActivity(LoginSignupGuidActivity.class).setup().get();
        fill(gate, email, password, button);
        return gate;
    }

    private static void fill(LoginSignupGuidActivity gate, String email, String password, int button) {
        ((EditText) gate.findViewById(R.id.login_email)).setText(email);
        ((EditText) gate.findViewById(R.id.login_password)).setText(password);
        // The click only starts the request, so callers wait for its reply with waitFor.
        gate.findViewById(button).performClick();
    }

}
