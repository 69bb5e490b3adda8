/*
 * Robolectric tests of the app-update flow: the offer notification, the update screen, a failed
 * and a retried download, and install. Each test runs against StubServer, and ReleasedApp sets a
 * system property before start-up for the test that needs a release on offer. FreshApp clears the
 * UpdateUiHelper singleton before the app starts, so that state from one test's application cannot
 * reach the next. The tests act on notifications through their PendingIntents, idle the main
 * looper, and then read the started activities from Robolectric's shadows.
 */
package com.leo.privacyshare.sdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.leo.privacyshare.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leo.analytics.update.UpdateManager;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.utils.SizeFormatter;
import com.leo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = UpdateUiHelperTest.FreshApp.class)
public class UpdateUiHelperTest {
    static {
        // Runs once when the class is first initialized, before any of its test methods, so the
        // StubServer instance exists from then on.
        StubServer.get();
    }

    /** The app as it starts, with an update helper of this start instead of one left by an earlier test. */
    public static class FreshApp extends App {
        @Override
        public void onCreate() {
            try {
                // Clears the static field named instance by reflection. It is done before
                // super.onCreate(), which is where the app's start-up code runs.
                Field instance = UpdateUiHelper.class.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                // If the field is missing or not accessible, the application cannot be set up, and
                // the test fails instead of running with an old helper.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This shadow records what the app posts, so tests can fetch a notification by its id or
        // count the posted ones.
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    private String text(int id, Object... args) {
        // Formats the string resource with the app's own resources, so expected texts match
        // whatever the strings resource holds.
        return app.getString(id, args);
    }

    private UpdateActivity open(Intent started) {
        // Fails early if the intent does not target UpdateActivity. setup() then drives the
        // activity through create, start and resume.
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateActivity.class, started).setup().get();
    }

    private Intent tap(PendingIntent action) throws Exception {
        action.send();
        // send() only queues the work; idling the main looper lets any resulting activity start be
        // recorded. Gives null if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The app started while the stand-in server has a release 2.0 (of the default release type). */
    public static class ReleasedApp extends FreshApp {
        @Override
        public void onCreate() {
            // The property is set before super.onCreate(), because the start-up code must already
            // see it.
            System.setProperty("leo.stub.release", "2.0");
            super.onCreate();
        }
    }

    @After
    public void noRelease() {
        // System properties are shared by the whole JVM, so leaving one set would give a later
        // test a release it did not ask for.
        System.clearProperty("leo.stub.release");
    }

    @Test
    @Config(application = ReleasedApp.class)
    public void theServersReleaseIsOfferedAtStartTakenFromTheUpdateScreenAgainAfterAFailedDownloadAndInstalled() throws Exception {
        // The offer arrives asynchronously after start-up, so the test polls for notification 1002
        // before reading it.
        waitFor(() -> notifications.getNotification(1002) != null);
        Notification offer = notifications.getNotification(1002);
        assertEquals(text(R.string.update_version, "2.0"), offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        UpdateActivity screen = open(tap(offer.contentIntent));
        // 256 * 1024 = 262144 bytes is the package size the test expects from the server,
        // formatted the same way the screen formats it.
        assertEquals(text(R.string.update_version_size, "2.0", SizeFormatter.format(256 * 1024)),
                ((TextView) screen.findViewById(R.id.update_message)).getText().toString());

        // With the property cleared, the download started by the next tap cannot find the package.
        System.clearProperty("leo.stub.release"); // the package is gone from the server
        screen.findViewById(R.id.update_take).performClick();
        // The tap starts an activity at once with the extra _layout_type_ equal to 2. The failure
        // screen comes as a second, later start, which the next line waits for.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("_layout_type_", 0));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        screen = open(shadowOf(app).getNextStartedActivity());
        assertEquals(text(R.string.update_download_failed),
                ((TextView) screen.findViewById(R.id.update_message)).getText().toString());

        // The release is restored before the retry so the second download can succeed.
        System.setProperty("leo.stub.release", "2.0");
        Button retry = screen.findViewById(R.id.update_take);
        assertEquals(text(R.string.update_retry), retry.getText().toString());
        retry.performClick();
        // The screen finishes once the download completes. Only then are the progress bar,
        // notifications and install intent checked.
        waitFor(screen::isFinishing);
        assertTrue(((ProgressBar) screen.findViewById(R.id.update_progress)).getProgress() > 0);
        assertEquals(0, notifications.size());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's URI must open through the content resolver to a file of exactly
        // 262144 bytes, the full package.
        assertEquals(256 * 1024, app.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
    }

    @Test
    public void onlyANewVersionIsOfferedAndAtMostOnceIn12HoursUnlessTheUserAsked() {
        UpdateManager updates = UpdateManager.getInstance();
        // Offering the installed version name is expected to post nothing.
        updates.offerUpdate(AppUtils.getVersionName(app), 1, 4096, false);
        assertEquals(0, notifications.size());
        updates.offerUpdate("2.0", 1, 4096, false);
        assertEquals(1, notifications.size());
        ((NotificationManager) app.getSystemService(NotificationManager.class)).cancelAll();
        // The notification from the earlier offer was cancelled, yet a repeat offer of 2.0 still
        // posts nothing and opens no screen.
        updates.offerUpdate("2.0", 1, 4096, false);
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the last argument true, the same offer opens the update screen straight away (extra
        // 4) instead of posting a notification.
        updates.offerUpdate("2.0", 1, 4096, true);
        assertEquals(0, notifications.size());
        assertEquals(4, shadowOf(app).getNextStartedActivity().getIntExtra("_layout_type_", 0));
    }

    @Test
    public void theDownloadsProgressShowsOnTheScreenAndDismissingItsNotificationClosesTheScreen() throws Exception {
        UpdateManager.getInstance().offerUpdate("2.0", 1, 4096, true);
        UpdateActivity screen = open(shadowOf(app).getNextStartedActivity());

        // 2048 of 4096 is 50, shown both as the text "50%" on notification 1001 and as the bar's
        // progress.
        UpdateUiHelper.getInstance(app).onProgress(2048, 4096);
        Notification progress = notifications.getNotification(1001);
        assertEquals("50%", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(50, ((ProgressBar) screen.findViewById(R.id.update_progress)).getProgress());
        // Firing the deleteIntent stands for the user dismissing the progress notification, and
        // the open screen is then expected to finish.
        tap(progress.deleteIntent);
        assertTrue(screen.isFinishing());
    }
}
