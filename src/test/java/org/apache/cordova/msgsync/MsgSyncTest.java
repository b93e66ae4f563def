/*
 * Drives the MsgSync plugin, which writes synced chats into an SQLite file named by init, and
 * checks the rows by opening that file read-only. Before each test the main activity is launched
 * and chat.db is initialized. Message syncs are awaited through their javascript:MsgSync callback,
 * while club member syncs are awaited by polling the member table for a row count.
 */
package org.apache.cordova.msgsync;

import static org.apache.cordova.TestHost.exec;
import static org.apache.cordova.TestHost.lastUrl;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ig.live.chat.call.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.HostedTest;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.junit.Before;
import org.junit.Test;

public class MsgSyncTest extends HostedTest {

    private MainActivity main;

    @Before
    public void openDatabase() throws Exception {
        main = TestHost.launchMain();
        // Every test depends on chat.db, so init must answer OK before any test body runs.
        assertEquals(PluginResult.Status.OK.ordinal(), exec(main, "MsgSync", "init", "{\"db_name\":\"chat.db\"}").last().getStatus());
    }

    @Test
    public void emptyDatabaseNameIsRefused() throws Exception {
        // An empty database name is refused with message 1.
        assertEquals("1", exec(main, "MsgSync", "init", "{\"db_name\":\"\"}").last().getMessage());
    }

    @Test
    public void privateMessagesAreStoredOnceAndReported() throws Exception {
        exec(main, "MsgSync", "prvMsg", "{\"chat_id\":11,\"chat_type\":3,\"has_more\":1,\"last_sync_mtime\":1600000000000,"
                + "\"last_mtime\":1600000009000,\"user_infos\":{\"1001\":{\"uid\":1001,\"nickname\":\"Ann\",\"is_vip\":1},\"1002\":{\"uid\":1002}},"
                + "\"list\":[" + msg(1600000001000L, 1001, "hi") + "," + msg(1600000001000L, 1001, "hi again") + ","
                + msg(1600000002000L, 0, "system") + "," + msg(1600000003000L, 1002, "yo") + "]}");
        // Event 2 ends a private message sync; the writes happen in the background, so the test
        // waits for it.
        TestHost.await(() -> lastUrl(main).startsWith("javascript:MsgSync.onEventDocument(2, "));

        // The sync times come back as strings, while has_more, chat_id and chat_type stay numbers.
        assertEquals("javascript:MsgSync.onEventDocument(2, {\"success\":1,\"local_sync_time\":\"1600000000000\","
                + "\"next_sync_time\":\"1600000009000\",\"has_more\":1,\"chat_id\":11,\"chat_type\":3})", lastUrl(main));
        // Of the four messages only two rows remain: the repeated mtime keeps the first text, hi,
        // and the message from sender 0 is dropped. Adding 28800 to ctime gives mtime in seconds;
        // for example, 1600000001000 ms gives 1600000001.
        assertEquals(List.of("1001|hi|1|1600000001", "1002|yo|1|1600000003"),
                rows("SELECT send_uid, msg_content, m_type, ctime + 28800 FROM tb_msg_11 ORDER BY mtime"));
        // A user without a nickname gets U_ plus the uid, and a missing is_vip is stored as 0.
        assertEquals(List.of("1001|Ann|1", "1002|U_1002|0"), rows("SELECT uid, nickname, is_vip FROM tb_user ORDER BY uid"));
    }

    @Test
    public void clubMessagesStoreTheClub() throws Exception {
        exec(main, "MsgSync", "clubMsg", "{\"chat_id\":5,\"last_sync_mtime\":1,\"club_info\":" + club("Divers", 12)
                + ",\"user_infos\":{\"7\":{\"uid\":7,\"nickname\":\"Kai\"}},\"list\":[" + msg(1700000000000L, 7, "dive!") + "]}");
        TestHost.await(() -> lastUrl(main).startsWith("javascript:MsgSync.onEventDocument(1, "));

        // The regex keeps the final brace-enclosed argument of the callback URL so its success
        // field can be parsed.
        assertEquals(1, new org.json.JSONObject(lastUrl(main).replaceAll(".*?(\\{.*})\\)$", "$1")).getInt("success"));
        assertEquals(List.of("7|dive!"), rows("SELECT send_uid, msg_content FROM tb_club_5"));
        // The club row takes values from club_info and the sync, and its last column is NULL,
        // which rows() shows as empty.
        assertEquals(List.of("5|Divers|logo.png|0|1|3|12|7|5|"), rows("SELECT * FROM tb_club"));
    }

    @Test
    public void clubMembersReplaceExitAndUpsert() throws Exception {
        // sync_type 1 replaces the member list with three members, 2 removes the uids in
        // exit_list, and 3 upserts. So 8 leaves, 9 becomes founder and 10 joins, giving 3 members
        // again.
        memberSync("{\"club_id\":\"5\",\"sync_type\":1,\"club_info\":" + club("Divers", 12) + ",\"list\":["
                + member(7, 1) + "," + member(8, 0) + "," + member(9, 0) + "]}", 3);
        memberSync("{\"club_id\":\"5\",\"sync_type\":2,\"club_info\":" + club("Divers", 11) + ",\"exit_list\":[8]}", 2);
        memberSync("{\"club_id\":\"5\",\"sync_type\":3,\"club_info\":" + club("Divers+", 12) + ",\"list\":["
                + member(9, 1) + "," + member(10, 0) + "]}", 3);

        assertEquals(List.of("7|1", "9|1", "10|0"), rows("SELECT uid, is_founder FROM tb_club_member_5 ORDER BY uid"));
        // There is only one row for club 5, and it follows the latest club_info.
        assertEquals(List.of("Divers+|12"), rows("SELECT club_name, members_num FROM tb_club"));
        // A later full replace shrinks the table to member 10 alone, and memberSync waits until
        // exactly one row is left.
        memberSync("{\"club_id\":\"5\",\"sync_type\":1,\"club_info\":" + club("Divers", 1) + ",\"list\":[" + member(10, 1) + "]}", 1);
    }

    /**
     * Polls the member table for club 5 only, whatever club_id the JSON holds, until it has the
     * expected number of rows.
     */
    private void memberSync(String json, int expectedMembers) throws Exception {
        exec(main, "MsgSync", "clubMember", json);
        TestHost.await(() -> {
            try {
                return rows("SELECT uid FROM tb_club_member_5").size() == expectedMembers;
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Opens a new read-only handle on each call, so every query reads the file as it stands at
        // that moment.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("chat.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns are joined with a pipe, and NULL becomes an empty string.
                    row.append(i > 0 ? "|" : "").append(cursor.isNull(i) ? "" : cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static String msg(long mtime, int sendUid, String content) {
        // Every built message has msg_type 1, and content is inserted without escaping, so it must
        // not contain quotes.
        return "{\"mtime\":" + mtime + ",\"send_uid\":" + sendUid + ",\"msg_type\":1,\"msg_content\":\"" + content + "\"}";
    }

    private static String club(String name, int members) {
        return "{\"club_id\":\"5\",\"club_name\":\"" + name + "\",\"club_logo\":\"logo.png\",\"active_count\":3,\"members_num\":"
                + members + ",\"male_num\":7,\"female_num\":5}";
    }

    private static String member(int uid, int founder) {
        return "{\"uid\":" + uid + ",\"sex\":1,\"is_founder\":" + founder + ",\"is_auth\":0,\"join_type\":1,\"join_time\":1700000000}";
    }
}
