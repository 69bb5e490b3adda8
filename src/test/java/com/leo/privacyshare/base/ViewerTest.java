/*
 * Exercises the file viewers over the stub server. Each test resets the server, signs alice in by
 * writing her account straight into the account manager, and empties the cache and save folders.
 * The helpers open a base's feed, tap its first row into the paging viewer and pick an album in
 * the chooser; each screen is built from the intent the one before it started, and asynchronous
 * loads are awaited on the main looper. Some tests grow base 1 to two pages of files or serve a
 * video from a separate local HTTP server that holds its bytes until a latch opens, so that paging
 * and downloads can be timed.
 */
package com.leo.privacyshare.base;

import static com.leo.privacyshare.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.leo.network.model.BaseMemberBean;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.message.MessageAdapter;
import com.leo.privacyshare.chat.model.ChatMessage2;
import com.leo.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pl.droidsonroids.gif.GifDrawable;

/** The viewers of a base's files, opened from the feed and from a chat message, and saving a file. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    static {
        // Fetching the stub server when the class loads makes the instance exist before any test
        // runs.
        StubServer.get();
    }

    @Before
    public void setUp() {
        StubServer.get().reset();
        AccountManager.getInstance().clearSession();
        // alice is signed in before each test; tests that act as bob switch accounts with signIn.
        signIn("alice@example.com");
        // Files left by earlier tests would make downloads look finished already; listFiles gives
        // null for a missing folder, which the loop treats as empty.
        for (String dir : new String[]{AppPaths.CACHE_DIR, AppPaths.SAVE_DIR}) {
            File[] files = new File(dir).listFiles();
            for (File f : files == null ? new File[0] : files) {
                f.delete();
            }
        }
    }


    /**
     * No login request is made: the AccountBean is parsed from JSON built from the stub account's
     * uid, current session and name, so the app sends the session the server last issued for that
     * account.
     */
    private static void signIn(String email) {
        StubServer.Account a = StubServer.get().account(email);
        AccountManager.getInstance().setAccount(new Gson().fromJson("{uid:'" + a.profile.uid + "',session:'"
                + a.session + "',nickname:'" + a.profile.name + "'}", AccountBean.class));
    }

    /** The base's feed as loaded from the server. */
    private static BaseDetailActivity feed(String baseId) throws InterruptedException {
        // Only the id is set on the bean, so the activity must fetch the rest of the base from the
        // server.
        MyBaseBean base = new MyBaseBean();
        base.setId(baseId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseDetailActivity.class);
        BaseDetailActivity host = Robolectric.buildActivity(BaseDetailActivity.class,
                intent.putExtra("baseInfo", base)).setup().get();
        // A bound view holder at position 0 means the first page has arrived and been laid out.
        waitFor(() -> row(host, 0) != null);
        return host;
    }

    /**
     * Returns null while the row is not laid out, whether not yet loaded or scrolled away, which
     * is what callers wait on.
     */
    private static View row(BaseDetailActivity host, int position) {
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Taps the view and builds the screen its tap started. */
    private static <T extends Activity> T open(Activity from, View tapped, Class<T> screen) {
        // Under Robolectric a click only records the started intent; it is read back, its target
        // class checked, and the screen built and set up from it so it receives the extras the app
        // sent.
        tapped.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ContentsDetailViewPager viewer(BaseDetailActivity host) throws InterruptedException {
        // The first row's content_layout is the tap that opens the paging viewer.
        ContentsDetailViewPager viewer = open(host, row(host, 0).findViewById(R.id.content_layout),
                ContentsDetailViewPager.class);
        // A non-empty caption means the viewer's current file has loaded.
        waitFor(() -> caption(viewer).length() > 0);
        return viewer;
    }

    private static String caption(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.viewer_caption)).getText().toString();
    }

    /** Picks the album at the top of the chooser's list (the 'Private Album' row). */
    private static Intent chooseAlbum(ChooseClassifyActivity chooser) throws InterruptedException {
        // The chooser must finish with result code 2003 and a result intent, which tests hand to
        // the opener with receiveResult because Robolectric does not deliver results between built
        // activities itself.
        ListView albums = (ListView) chooser.findViewById(R.id.classify_list);
        assertEquals("Private Album", albums.getAdapter().getItem(0));
        albums.performItemClick(null, 0, 0);
        waitFor(chooser::isFinishing);
        assertEquals(2003, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void aPictureAndAGifOpenFullScreenFromTheFeed() throws InterruptedException {
        // a base that asks for a share opens one file at a time, counted by the share gate
        StubServer.get().base("2").info.needShare = 1;
        // With needShare set, the feed of base 2 still opens the first two files below, one at a
        // time.
        BaseDetailActivity host = feed("2");
        ContentDetailActivity gif = open(host, row(host, 0).findViewById(R.id.content_layout),
                ContentDetailActivity.class);
        ImageView gifView = (ImageView) gif.findViewById(R.id.gif_img);
        // The GIF decodes asynchronously, so the wait ends once the view holds a GifDrawable.
        waitFor(() -> gifView.getDrawable() instanceof GifDrawable);
        // Tapping the full-screen GIF closes its screen.
        gifView.performClick();
        assertTrue(gif.isFinishing());

        RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        // Row 1 is bound only after the list scrolls to it, hence the wait.
        list.scrollToPosition(1);
        waitFor(() -> row(host, 1) != null);
        ContentDetailActivity picture = open(host, row(host, 1).findViewById(R.id.content_layout),
                ContentDetailActivity.class);
        ImageView photo = (ImageView) picture.findViewById(R.id.alt_image_view);
        waitFor(() -> photo.getDrawable() != null);
        // The progress view is hidden once the picture is shown.
        assertEquals(View.GONE, picture.findViewById(R.id.progress).getVisibility());
    }

    /** Nine more pictures in base 1 from index at on, so that its files take two pages. */
    private static StubServer.Base addCopies(int at) {
        // Base 1 starts with three files, and each copy reuses file 2's picture and size, is owned
        // by uid 1001 and gets an id from "200" to "208". With at 3 the twelve files run originals
        // 0 to 2, then Copy 0 to Copy 8, so the first page of ten ends at Copy 6; with at 0 the
        // copies come first and original file 0 lands at index 9.
        StubServer.Base base = StubServer.get().base("1");
        StubServer.File picture = base.files.get(2);
        for (int i = 0; i < 9; i++) {
            StubServer.File copy = new StubServer.File();
            copy.item.id = "20" + i;
            copy.item.type = 2;
            copy.item.file = picture.item.file;
            copy.item.wh = picture.item.wh;
            copy.item.ownerId = "1001";
            copy.item.desc = "Copy " + i;
            copy.bid = "1";
            base.files.add(at + i, copy);
        }
        return base;
    }

    @Test
    public void swipingShowsTheNextFileAndLoadsTheNextPage() throws InterruptedException {
        // Copies from index 3 leave the first two positions to base 1's own files and put Copy 7
        // at position 10.
        StubServer.Base base = addCopies(3);
        BaseDetailActivity host = feed("1");
        ContentsDetailViewPager viewer = viewer(host);
        assertEquals("Walking the ridge", caption(viewer));
        // the video downloads into the cache folder and plays from there
        File video = new File(AppPaths.CACHE_DIR + base.files.get(0).item.hash);
        waitFor(video::exists);
        viewer.findViewById(R.id.viewer_page_play).performClick();
        // Play starts the player with the cached path in "filepath", not the remote URL.
        assertEquals(video.getPath(), shadowOf(viewer).getNextStartedActivity().getStringExtra("filepath"));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewer_pager);
        pager.setCurrentItem(1);
        assertEquals("Lake on the way", caption(viewer));

        // Position 9 is the last of the first ten files; showing it makes the viewer fetch the
        // next page, which grows the adapter to twelve.
        pager.setCurrentItem(9);
        waitFor(() -> pager.getAdapter().getCount() == 12);
        pager.setCurrentItem(10);
        assertEquals("Copy 7", caption(viewer));
        // Backing out after browsing sets result code 3003.
        viewer.findViewById(R.id.viewer_back).performClick();
        assertEquals(3003, shadowOf(viewer).getResultCode());
        // the feed takes the files the viewer loaded
        shadowOf(host).receiveResult(viewer.getIntent(), 3003, null);
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void aFileIsLikedAndReportedFromTheViewer() throws InterruptedException {
        // In base 3, file 11 is the second file, which has the caption checked below.
        BaseDetailActivity host = feed("3");
        ContentsDetailViewPager viewer = viewer(host);
        ((ViewPager) viewer.findViewById(R.id.viewer_pager)).setCurrentItem(1);
        assertEquals("Dog catching a ball", caption(viewer));
        viewer.findViewById(R.id.viewer_like).performClick();
        // The like is sent as alice, uid 1001, and the count shown becomes 1 once the server has
        // it.
        waitFor(() -> StubServer.get().file("11").likers.contains("1001"));
        assertEquals("1", ((TextView) viewer.findViewById(R.id.viewer_like_count)).getText().toString());

        // Entry 0 of the popup menu opens a dialog of reasons; choosing its item 1 has the server
        // record the report as "1001: B".
        viewer.findViewById(R.id.viewer_more).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 1, 1);
        waitFor(() -> StubServer.get().file("11").reports.contains("1001: B"));
        // After the report the viewer opens a chat with the file's owner, 1002, flagged as a
        // report.
        Intent chat = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("extra_uid"));
        assertTrue(chat.getBooleanExtra("extra_is_report", false));
    }

    /** Base 1's viewer on Bob's picture (file 6): the admin picks the entry which of the three in its menu. */
    private static ContentsDetailViewPager adminMenuOnBobsPicture(int which) throws InterruptedException {
        // Position 1 of base 1 is bob's file 6; signed in as alice, the admin, the menu on it must
        // have three entries.
        ContentsDetailViewPager viewer = viewer(feed("1"));
        ((ViewPager) viewer.findViewById(R.id.viewer_pager)).setCurrentItem(1);
        viewer.findViewById(R.id.viewer_more).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, menu.getAdapter().getCount());
        menu.performItemClick(null, which, which);
        return viewer;
    }

    /** Serves the video's bytes from a server of its own, once bytesGo is counted down. */
    private static HttpServer slowVideo(StubServer.File video, CountDownLatch bytesGo) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The handler thread blocks on the latch, so the download stays pending until the
                // test counts it down.
                bytesGo.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The body is exactly 1024 zero bytes, enough to be taken as the video's file.
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        slow.start();
        // Pointing the stub file at this server makes the app download it from here.
        video.item.file = "http://127.0.0.1:" + slow.getAddress().getPort() + "/video.mp4";
        return slow;
    }

    private static void waitForPlayButton(ViewPager pager) {
        waitFor(() -> {
            // Every page the pager holds is checked, since offscreen pages stay among its children
            // and the current page is not always child 0.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(R.id.viewer_page_play).getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aVideoOnTheLastLoadedPageShowsItsPlayButtonOnceDownloaded() throws Exception {
        // the video is the last file of the first page, and its bytes come only once the next page is in
        CountDownLatch nextPageIn = new CountDownLatch(1);
        // With copies at index 0, index 9 holds base 1's original video, the last file of the
        // first page.
        HttpServer slow = slowVideo(addCopies(0).files.get(9), nextPageIn);
        ContentsDetailViewPager viewer = viewer(feed("1"));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewer_pager);
        // The latch opens only after the second page has arrived and the adapter has grown, so the
        // download completes while the page showing the video is a newly loaded one; its play
        // button must still appear.
        pager.setCurrentItem(9);
        waitFor(() -> pager.getAdapter().getCount() == 12);
        nextPageIn.countDown();
        waitForPlayButton(pager);
        // stop(0) shuts the extra server without waiting.
        slow.stop(0);
    }

    @Test
    public void aVideoWhoseDownloadWasPausedOrCancelledIsSavedOnceDownloaded() throws Exception {
        CountDownLatch back = new CountDownLatch(1);
        HttpServer slow = slowVideo(StubServer.get().base("1").files.get(0), back);
        BaseDetailActivity host = feed("1");
        row(host, 0).findViewById(R.id.content_layout).performClick();
        // The controller is kept so that the test can pause and resume the viewer.
        ActivityController<ContentsDetailViewPager> screen = Robolectric.buildActivity(ContentsDetailViewPager.class,
                shadowOf(host).getNextStartedActivity()).setup();
        ContentsDetailViewPager viewer = screen.get();
        waitFor(() -> caption(viewer).length() > 0);
        // the screen pauses and resumes while the video downloads, then leaving its page cancels
        // the download and coming back starts it again
        screen.pause().resume();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewer_pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        back.countDown();
        waitForPlayButton(pager);
        // Opening the chooser from collect after the play button appears shows the download was
        // kept and can be saved.
        open(viewer, viewer.findViewById(R.id.viewer_collect), ChooseClassifyActivity.class);
        slow.stop(0);
    }

    @Test
    public void anUploaderMutedFromTheViewerCannotUploadThere() throws Exception {
        // Menu entry 2 leads to a dialog whose item 0 removes file 6 and, as the upload below
        // shows, stops bob from uploading to base 1.
        adminMenuOnBobsPicture(2);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, 0, 0);
        waitFor(() -> StubServer.get().file("6") == null);

        signIn("bob@example.com");
        // A one-byte picture is enough, since the upload must be refused regardless of its
        // content.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lake.png");
        Files.write(picture.toPath(), new byte[]{1});
        LocalBaseManager.UploadTask upload = new LocalBaseManager.UploadTask(picture.getPath(), "1", false, 2, 0);
        LocalBaseManager.Instance.addTasks(Collections.singletonList(upload));
        // The task must end failed, and base 1 keeps only its two remaining files.
        waitFor(() -> upload.failed);
        assertEquals(2, StubServer.get().base("1").files.size());
    }

    @Test
    public void theAdminDeletesAnotherUsersFileFromTheViewer() throws InterruptedException {
        // Menu entry 1 deletes file 6; the viewer then holds two pages and shows "Summit at dawn".
        ContentsDetailViewPager viewer = adminMenuOnBobsPicture(1);
        waitFor(() -> StubServer.get().file("6") == null);
        waitFor(() -> ((ViewPager) viewer.findViewById(R.id.viewer_pager)).getAdapter().getCount() == 2);
        assertEquals("Summit at dawn", caption(viewer));
        viewer.findViewById(R.id.viewer_back).performClick();
        // A delete makes back return 3002 rather than the 3003 returned after plain browsing.
        assertEquals(3002, shadowOf(viewer).getResultCode());
    }

    @Test
    public void aFileSavedIntoAnAlbumIsFoundSavedAgain() throws InterruptedException {
        BaseDetailActivity host = feed("2");
        // Position 1 of base 2 is file 8, the picture saved here.
        ContentsDetailViewPager viewer = viewer(host);
        ((ViewPager) viewer.findViewById(R.id.viewer_pager)).setCurrentItem(1);
        ChooseClassifyActivity chooser = open(viewer, viewer.findViewById(R.id.viewer_collect),
                ChooseClassifyActivity.class);
        Intent answer = chooseAlbum(chooser);
        StubServer.File picture = StubServer.get().file("8");
        // A save writes the file into the save folder under its hash with ".png.xtmi" appended,
        // and records that path in the "private_albums" preferences under the album's name.
        File saved = new File(AppPaths.SAVE_DIR + picture.item.hash + ".png.xtmi");
        assertTrue(saved.exists());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("private_albums", 0)
                .getStringSet("Private Album", null).contains(saved.getPath()));
        // The server counts the save once, and the viewer shows 1 after receiving the chooser's
        // result.
        waitFor(() -> picture.item.nSave == 1);
        shadowOf(viewer).receiveResult(chooser.getIntent(), 2003, answer);
        assertEquals("1", ((TextView) viewer.findViewById(R.id.viewer_collect_count)).getText().toString());
        // saved again, it is not counted again
        chooser = open(viewer, viewer.findViewById(R.id.viewer_collect), ChooseClassifyActivity.class);
        answer = chooseAlbum(chooser);
        shadowOf(viewer).receiveResult(chooser.getIntent(), 2003, answer);
        assertEquals("1", ((TextView) viewer.findViewById(R.id.viewer_collect_count)).getText().toString());

        // the feed's save button finds the file saved already
        RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        list.scrollToPosition(1);
        waitFor(() -> row(host, 1) != null);
        // The feed's save button on the same file opens a chooser whose result carries have_hide
        // set, meaning the feed found the file saved already.
        chooser = open(host, row(host, 1).findViewById(R.id.download_count), ChooseClassifyActivity.class);
        assertTrue(chooseAlbum(chooser).getBooleanExtra("have_hide", false));
    }

    @Test
    public void aFailedSaveIsTriedAgain() throws InterruptedException {
        BaseDetailActivity host = feed("2");
        StubServer.File gif = StubServer.get().file("9");
        // a folder where the download's part file goes makes the download fail
        File part = new File(AppPaths.CACHE_DIR + gif.item.hash + ".tmp");
        assertTrue(part.mkdirs());
        ChooseClassifyActivity chooser = open(host, row(host, 0).findViewById(R.id.download_count),
                ChooseClassifyActivity.class);
        Intent answer = chooseAlbum(chooser);
        // The file is not in the cache, so the chooser's result asks for a download.
        assertTrue(answer.getBooleanExtra("need_download", false));
        shadowOf(host).receiveResult(chooser.getIntent(), 2003, answer);
        // The failed download brings up a dialog with a confirm button; the folder is removed
        // before confirming so that the second attempt succeeds.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm) != null);
        assertTrue(part.delete());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        File saved = new File(AppPaths.SAVE_DIR + gif.item.hash + ".gif.xtmi");
        // The retried save lands as ".gif.xtmi" and the server counts one save.
        waitFor(saved::exists);
        waitFor(() -> gif.item.nSave == 1);
    }

    @Test
    public void aChatMessageOpensItsFileInTheViewer() throws InterruptedException {
        // A plain activity is enough to host the adapter and record the intent its span starts.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMessage2 message = new ChatMessage2();
        message.setSenderId("1002");
        // The message has type 3 and JSON content naming base 2 and file 8, the file the viewer
        // must open.
        message.setType(3);
        message.setContent("{report_content:'Look at this',baseId:'2',fileId:'8',baseName:'City walks'}");
        MessageAdapter adapter = new MessageAdapter(new ArrayList<>(Collections.singletonList(message)),
                new ArrayList<>(), chat, "Bob");
        // The view holder is created and bound by hand, without a RecyclerView.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(chat), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView text = (TextView) holder.itemView.findViewById(2131493470);
        Spanned content = (Spanned) text.getText();
        // Clicking the first clickable span in the message's text opens the viewer for file 8.
        content.getSpans(0, content.length(), ClickableSpan.class)[0].onClick(text);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        ContentsDetailViewPager viewer = Robolectric.buildActivity(ContentsDetailViewPager.class, intent).setup().get();
        // The viewer, opened from the chat and not the feed, loads file 8's caption "Old town".
        waitFor(() -> caption(viewer).equals("Old town"));
        viewer.findViewById(R.id.viewer_like).performClick();
        waitFor(() -> StubServer.get().file("8").likers.contains("1001"));
        // Tapping the author's name opens a profile whose "bean" holds uid 1002.
        viewer.findViewById(R.id.viewer_author_name).performClick();
        BaseMemberBean author = (BaseMemberBean) shadowOf(viewer).getNextStartedActivity().getSerializableExtra("bean");
        assertEquals("1002", author.uid);
    }
}
