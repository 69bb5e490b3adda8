/*
 * Uploads pictures to a base through its feed screen under Robolectric and checks that they reach
 * StubServer and come back as feed items. Media, a ContentProvider registered under MediaStore's
 * authority, lets the system picker see only the pictures a test writes with devicePicture, which
 * also returns each picture's MD5 for matching feed items. restartUploads clears the tasks and
 * listeners of LocalBaseManager by reflection, so upload state does not carry from one test to the
 * next. upload drives the feed's upload button, its popup and a picker, while failedTasks and
 * assertBadge read the upload queue and its badge.
 */
package com.leo.privacyshare.basedetail;

import static com.leo.privacyshare.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.database.DatabaseHelper;
import com.leo.privacyshare.utils.EncryptUtils;
import com.leo.privacyshare.utils.StorageUtils;
import com.leo.privacyshare.ui.activity.GalleryActivity;
import com.leo.privacyshare.ui.activity.SystemGalleryActivity;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    static {
        StubServer.get();
    }

    /** The device's pictures, as MediaStore lists them to SystemGalleryActivity. */
    public static class Media extends ContentProvider {
        /**
         * Rows of path and MIME type, shared by every test and therefore cleared in setUp.
         */
        static final List<Object[]> pictures = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row holds two values, and MatrixCursor.addRow throws when a row's length
            // differs from the column count, so a query for images must ask for exactly two
            // columns; any other URI gets an empty cursor with the requested columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (Object[] row : pictures) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
        // Also run here, so the first test in the class starts from the same cleared upload state
        // as the tests after it.
        restartUploads();
        Media.pictures.clear();
        // Registers Media under MediaStore.AUTHORITY, so queries for MediaStore URIs reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** As at a start of the app: the tasks are read again from the (test's own) upload_cache_table. */
    @After
    public void restartUploads() throws Exception {
        // Only these two fields are reset on the shared LocalBaseManager.Instance: tasks becomes
        // null and listeners a fresh empty list.
        for (String name : new String[]{"tasks", "listeners"}) {
            Field field = LocalBaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(LocalBaseManager.Instance, name.equals("tasks") ? null : new ArrayList<>());
        }
    }

    /** A picture on the device, listed in MediaStore; returns its MD5, the feed item's hash. */
    private static String devicePicture(String name, int rgb) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        // A 40 by 30 image with only pixel (0,0) set to the given colour, so pictures of different
        // colours differ in bytes and give different MD5s.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "png", file);
        // Listing the path is what makes the picture visible to the picker; without it the file
        // exists but is not offered.
        Media.pictures.add(new Object[]{file.getPath(), "image/png"});
        return EncryptUtils.getFileDigest(file, "MD5");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times, each round sleeping 20 ms of real time and advancing the main
        // looper by 50 ms, so a condition gets about 10 s of real waiting and 25 s of looper time
        // before the final assert fails.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    private static BaseItemListFragment openFeed(String baseId) throws Exception {
        // As in a base opened from the square, the bean holds only the id.
        MyBaseBean base = new MyBaseBean();
        base.setId(baseId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseDetailActivity.class)
                .putExtra("baseInfo", base);
        final BaseItemListFragment feed = (BaseItemListFragment) Robolectric.buildActivity(
                BaseDetailActivity.class, intent).setup().get().getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> !feed.items.isEmpty());
        return feed;
    }

    private static Set<String> feedHashes(BaseItemListFragment feed) {
        Set<String> hashes = new HashSet<>();
        for (BaseItem item : feed.items) {
            hashes.add(item.hash);
        }
        return hashes;
    }

    /** Upload button, the popup's item, the first count files picked, upload. */
    private static void upload(BaseItemListFragment feed, int popupItem, Class<? extends SystemGalleryActivity> picker, int count) {
        feed.getView().findViewById(R.id.upload_fab).performClick();
        // popupItem chooses which picker the popup starts, and the started class is checked before
        // the picker is built from the same intent.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(popupItem).performClick();
        Intent pick = shadowOf(feed.getActivity()).getNextStartedActivity();
        assertEquals(picker.getName(), pick.getComponent().getClassName());
        SystemGalleryActivity gallery = Robolectric.buildActivity(picker, pick).setup().get();
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        for (int i = 0; i < count; i++) {
            // Clicks grid positions 0 to count minus one, with no view, so the first count
            // pictures are selected.
            grid.performItemClick(null, i, i);
        }
        // The picks' layout is done before Upload is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        gallery.findViewById(R.id.gallery_upload).performClick();
        // Tapping upload must finish the picker.
        assertTrue(gallery.isFinishing());
    }

    private static int failedTasks() {
        int failed = 0;
        for (LocalBaseManager.UploadTask task : LocalBaseManager.Instance.getTasks()) {
            // Counts the tasks flagged failed in the manager's current list.
            failed += task.failed ? 1 : 0;
        }
        return failed;
    }

    private static void assertBadge(BaseItemListFragment feed, String count, int colorRes) {
        TextView text = feed.getView().findViewById(R.id.upload_count_text);
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.upload_count_badge).getVisibility());
        assertEquals(count, text.getText().toString());
        // The colour check compares resolved values: in these tests red marks failed tasks and
        // normal white marks pending ones.
        assertEquals(feed.getResources().getColor(colorRes), text.getCurrentTextColor());
    }

    @Test
    public void twoPicturesFromTheDeviceShowInTheBaseFeed() throws Exception {
        signIn("alice@example.com", "alice-pass");
        Set<String> expected = new HashSet<>();
        expected.add(devicePicture("a.png", 0xff0000));
        expected.add(devicePicture("b.png", 0x00ff00));
        final BaseItemListFragment feed = openFeed("1");
        // Base "1" starts with three items on the server, so two uploads should bring the feed to
        // five.
        assertEquals(3, feed.items.size());

        // The uploads answer before the badge's show animation has drawn a frame.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        upload(feed, R.id.upload_first, SystemGalleryActivity.class, 2);
        RxJavaHooks.reset();
        assertBadge(feed, "2", R.color.textColorWhiteNormal);

        final View badge = feed.getView().findViewById(R.id.upload_count_badge);
        // The badge must hide once the feed holds both new items, and every device picture's hash
        // must be among the feed's hashes.
        waitFor(() -> feed.items.size() == 5 && badge.getVisibility() == View.GONE);
        assertTrue(feedHashes(feed).containsAll(expected));
    }

    @Test
    public void aPictureOfAPrivateAlbumShowsInTheBaseFeed() throws Exception {
        signIn("alice@example.com", "alice-pass");
        // The picture is written under the .xtmi name and then dropped from the Media list, so it
        // reaches the base only through the private album; its hash is taken from the file before
        // the import.
        String hash = devicePicture("saved.png.xtmi", 0x0000ff);
        Media.pictures.clear();
        StorageUtils.importFile(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "saved.png.xtmi").getPath(), "Private Album", RuntimeEnvironment.getApplication(), null);
        final BaseItemListFragment feed = openFeed("1");

        // The popup's second item opens GalleryActivity instead of the system picker.
        upload(feed, R.id.upload_second, GalleryActivity.class, 1);
        waitFor(() -> feed.items.size() == 4);
        assertTrue(feedHashes(feed).contains(hash));
    }

    @Test
    public void aRefusedUploadIsRetriedFromTheUploadScreen() throws Exception {
        signIn("bob@example.com", "bob-pass");
        devicePicture("a.png", 0xff0000);
        devicePicture("b.png", 0x00ff00);
        final BaseItemListFragment feed = openFeed("1");
        // The base's owner forbids uploads after Bob opened the feed.
        StubServer.get().base("1").info.authUpload = false;
        // Both uploads fail, which leaves two failed tasks, a red badge and the server's files
        // unchanged at three.
        upload(feed, R.id.upload_first, SystemGalleryActivity.class, 2);
        waitFor(() -> failedTasks() == 2);
        assertBadge(feed, "2", R.color.textColorWhiteRed);
        assertEquals(3, StubServer.get().base("1").files.size());

        // Uploads are allowed again before the retry, and tapping the badge opens the upload
        // screen for a result.
        StubServer.get().base("1").info.authUpload = true;
        feed.getView().findViewById(R.id.upload_count_badge).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(feed.getActivity()).getNextStartedActivityForResult();
        // A start from a support Fragment keeps the fragment's own request code in the low 16
        // bits, so the mask reads 18.
        assertEquals(18, opened.requestCode & 0xffff);
        UploadActivity uploads = Robolectric.buildActivity(UploadActivity.class, opened.intent).setup().get();
        ListView list = uploads.findViewById(R.id.upload_list);
        for (int i = 0; i < 2; i++) {
            // Each retry button is tapped on a fresh row view from the adapter.
            list.getAdapter().getView(i, null, list).findViewById(R.id.upload_retry).performClick();
        }
        // Both retries must land: the feed gains the two items and the upload list empties.
        waitFor(() -> feed.items.size() == 5 && list.getAdapter().getCount() == 0);
        uploads.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(uploads).getResultCode());
        assertTrue(shadowOf(uploads).getResultIntent().getBooleanExtra("toFresh", false));
    }

    @Test
    public void tasksLeftInTheTableAreReloadedAtStart() throws Exception {
        signIn("alice@example.com", "alice-pass");
        String hash = devicePicture("left.png", 0xff0000);
        devicePicture("failed.png", 0x00ff00);
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The row for the file ending in failed.png gets _id "f" and 1 as its third bound value;
        // the other gets _id "l" and 0.
        for (Object[] row : Media.pictures) {
            boolean failed = ((String) row[0]).endsWith("failed.png");
            db.execSQL("INSERT INTO upload_cache_table VALUES (?, ?, '1', NULL, ?, 0, 2, 0)",
                    new Object[]{failed ? "f" : "l", row[0], failed ? 1 : 0});
        }
        db.close();

        // At the app's start, the one that had not failed is sent again; the failed one waits for its retry.
        RuntimeEnvironment.getApplication().onCreate();
        // onCreate reads the table back, and the server receives the one picture that had not
        // failed, four files in all.
        waitFor(() -> StubServer.get().base("1").files.size() == 4);
        final BaseItemListFragment feed = openFeed("1");
        // Only the failed task stays in the manager, shown by a red badge with the count 1.
        waitFor(() -> LocalBaseManager.Instance.getTasks().size() == 1);
        assertBadge(feed, "1", R.color.textColorWhiteRed);
        assertEquals(1, failedTasks());
        // The server's file at index 0 carries the hash of the picture that had not failed.
        assertEquals(hash, StubServer.get().base("1").files.get(0).item.hash);
        assertEquals(4, StubServer.get().base("1").files.size());
        // Only the failed row, with _id "f", is left in the table.
        Cursor left = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT _id FROM upload_cache_table", null);
        assertTrue(left.moveToFirst());
        assertEquals("f", left.getString(0));
        assertEquals(1, left.getCount());
        left.close();
    }
}
