/*
 * Exercises the local SQLite layer under Robolectric: ask codes remembered per user and code,
 * paging of stored messages with their unread counts, the album table with its built-in "Private
 * Album", and the upgrade of upload.db from version 3 to 10. Most tests call the DAO singletons
 * directly; ClassifyDao is built with a context and opened before use, and the upgrade test writes
 * a version 3 database by hand before DatabaseHelper opens it.
 */
package com.leo.privacyshare.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.fileclassify.FileClassify;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Builds a type 1 message owned by myUid, with fixed peer and base fields; a read status of 0
     * counts as unread in the test below.
     */
    private static ChatMessage message(String myUid, int readStatus) {
        ChatMessage m = new ChatMessage();
        m.setMsgType(1);
        m.setReadStatus(readStatus);
        m.setmUserId("peer");
        m.setmUserImg("");
        m.setmNickName("Peer");
        m.setmThumbnail("");
        m.setTime(System.currentTimeMillis());
        m.setFileId("f");
        m.setMyUid(myUid);
        m.setBaseId("b");
        m.setBaseName("Base");
        return m;
    }

    @Test
    public void askCodeIsRememberedPerUserAndCode() {
        AskCodeDao.Instance.addAskCode("u1", "1234");
        assertTrue(AskCodeDao.Instance.hasAskCode("u1", "1234"));
        // A lookup matches only when both the user and the code match.
        assertFalse(AskCodeDao.Instance.hasAskCode("u1", "9999"));
        assertFalse(AskCodeDao.Instance.hasAskCode("u2", "1234"));
    }

    @Test
    public void messagesPageNewestFirstAndCountUnread() {
        List<ChatMessage> incoming = new ArrayList<>();
        // Thirty messages for "me", the first five unread (status 0) and the other 25 read.
        for (int i = 0; i < 30; i++) {
            incoming.add(message("me", i < 5 ? 0 : 1));
        }
        MessageDao.INSTANCE.saveMessages(incoming);
        // A single unread message for another owner shows that paging and counts are scoped by
        // owner.
        MessageDao.INSTANCE.insertMessage(message("other", 0));

        // A cursor of 0 gives the newest 20, ids in descending order.
        List<ChatMessage> first = MessageDao.INSTANCE.getMessagesPage("me", 0, 20);
        assertEquals(20, first.size());
        assertTrue(first.get(0).getId() > first.get(19).getId());
        // Passing the 20th message's id as the cursor gives the 10 older ones left, all below that
        // id.
        List<ChatMessage> second = MessageDao.INSTANCE.getMessagesPage("me", first.get(19).getId(), 20);
        assertEquals(10, second.size());
        assertTrue(second.get(0).getId() < first.get(19).getId());
        // Even with no upper bound, the messages before a cursor come back capped at 20.
        assertEquals(20, MessageDao.INSTANCE.getMessagesBefore(Long.MAX_VALUE, "me").size());

        assertEquals(5, MessageDao.INSTANCE.getUnreadCount("me"));
        // Marking the five unread messages as read clears "me" and leaves "other" at 1.
        MessageDao.INSTANCE.markListAsRead(MessageDao.INSTANCE.getUnreadMessages("me"));
        assertEquals(0, MessageDao.INSTANCE.getUnreadCount("me"));
        assertEquals(1, MessageDao.INSTANCE.getUnreadCount("other"));
    }

    @Test
    public void albumsStartWithThePrivateAlbum() throws Exception {
        ClassifyDao dao = new ClassifyDao(RuntimeEnvironment.getApplication());
        // The DAO needs openDatabase before any query.
        dao.openDatabase();
        assertEquals("Private Album", dao.getAllClassify().get(0).name);

        FileClassify trips = dao.insertClassify("Trips", 1L);
        // A newly inserted album is listed ahead of "Private Album".
        assertEquals("Trips", dao.getAllClassify().get(0).name);
        assertTrue(dao.renameClassify(trips.id, "Travel"));
        assertEquals("Travel", dao.getAllClassify().get(0).name);
        dao.deleteClassify(trips.id);
        // After the delete only "Private Album" is left.
        assertEquals(1, dao.getAllClassify().size());
    }

    @Test
    public void upgradeFromVersionThreeKeepsAlbumsAndAddsTables() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = context.openOrCreateDatabase("upload.db", Context.MODE_PRIVATE, null);
        // Hand-builds the version 3 schema, with the albums 'Now Sharing' and 'Holidays' and an
        // upload_table.
        old.execSQL("CREATE TABLE classify_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT NOT NULL, _timestamp INTEGER, UNIQUE(_name) ON CONFLICT REPLACE);");
        old.execSQL("INSERT INTO classify_table (_name, _timestamp) VALUES ('Now Sharing', 1), ('Holidays', 2)");
        old.execSQL("CREATE TABLE upload_table(_id INTEGER PRIMARY KEY)");
        old.setVersion(3);
        old.close();

        // Opening through DatabaseHelper runs the upgrade from version 3 to 10.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(10, db.getVersion());
        Cursor albums = db.rawQuery("SELECT _name FROM classify_table", null);
        // Only 'Holidays' is kept; 'Now Sharing' is removed by the upgrade.
        assertEquals(1, albums.getCount());
        albums.moveToFirst();
        assertEquals("Holidays", albums.getString(0));
        albums.close();
        // Each table added by the upgrade is checked by name in sqlite_master.
        for (String table : new String[]{"message_table", "upload_cache_table", "share_base_table", "ask_code_table", "recommend_message_table"}) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
            assertEquals(table, 1, c.getCount());
            c.close();
        }
        // The old upload_table is no longer present after the upgrade.
        Cursor upload = db.rawQuery("SELECT name FROM sqlite_master WHERE name='upload_table'", null);
        assertEquals(0, upload.getCount());
        upload.close();
        db.close();
    }
}
