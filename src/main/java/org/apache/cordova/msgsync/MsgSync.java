/*
 * Mirrors chat sync payloads from the JavaScript side into a local SQLite database. execute routes
 * actions: "init" opens the file named by db_name into mDB and creates the shared tables, while
 * "clubMsg", "prvMsg" and "clubMember" parse their first argument as JSON and hand it to a
 * background AsyncTask that uses the same mDB, so they rely on a prior successful init. Per-chat
 * tables are created on demand. Messages are deduplicated by mtime, users are inserted once and
 * club rows are upserted. The two message tasks report a status object as a MsgSyncEvent on
 * EventBus; the member task reports nothing.
 */
package org.apache.cordova.msgsync;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import io.sqlc.SQLiteAndroidDatabase;

import java.io.File;
import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSync extends CordovaPlugin {


    /**
     * The one open database, replaced by each init call and used by every helper and background
     * task; it stays null until init runs.
     */
    private SQLiteAndroidDatabase mDB;

    private static final String TAG = "MsgSync";

    public MsgSync(){

    }

    /**
     * Each recognised action reads args[0] as a JSON string, so a non-JSON argument throws
     * JSONException before any work starts; returning false for any other action tells Cordova the
     * action is unknown. Only init answers callbackContext; the three sync actions return true as
     * soon as their task is queued.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.e(TAG, "execute: '----> " + action);
        if (action.equals("clubMsg")) {
            executeClub(new JSONObject(args.getString(0)));
            return true;
        } else if (action.equals("prvMsg")) {
            executePrv(new JSONObject(args.getString(0)));
            return true;
        } else if (action.equals("clubMember")) {
            executeClubMember(new JSONObject(args.getString(0)));
            return true;
        } else if (action.equals("init")) {
            init(new JSONObject(args.getString(0)), callbackContext);
            return true;
        }
        return false;
    }

    private void init(JSONObject params, CallbackContext callbackContext) {
        try {
            // A missing or empty db_name, or a database that fails to open, gets error code 1.
            String dbName = params.getString("db_name");
            if (TextUtils.isEmpty(dbName)) {
                callbackContext.error(1);
                return;
            }
            // Closing the previous handle lets init be called again, for example with another
            // db_name, without leaving the earlier database open.
            if (mDB != null) {
                mDB.close();
            }
            mDB = new SQLiteAndroidDatabase();
            File dbfile = cordova.getActivity().getDatabasePath(dbName);

            // getDatabasePath only builds a path; on a fresh install its parent directory may not
            // exist yet, and open needs it.
            if (!dbfile.exists()) {
                dbfile.getParentFile().mkdirs();
            }
            mDB.open(dbfile);
            // Creates tb_user and tb_club when missing; its boolean result does not change which
            // callback is sent.
            judgeBaseTable();
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(1);
        }
    }

    /**
     * The callback is not passed on, so club and private syncs finish only through the event
     * posted in the task's onPostExecute. Each call needs a fresh task because an AsyncTask
     * instance can execute once.
     */
    private void executeClub(JSONObject params){
        new ClubAsyncTask().execute(params);
    }

    private void executePrv(JSONObject params){
        new PrvAsyncTask().execute(params);
    }

    private void executeClubMember(JSONObject params) {
        new ClubMemberAsyncTask().execute(params);
    }

    /**
     * Inserts a tb_user row only when no row with uid equal to key exists; existing users are
     * never updated. The lookup uses the map key while the insert takes uid from userInfo,
     * defaulting to the key. Nickname falls back to "U_" + key, e.g. "U_1024". A failed lookup
     * skips the user silently.
     */
    private void upUser(JSONObject userInfo, String key) {

        JSONArray params = new JSONArray();
        params.put(key);
        JSONObject args = parseResult(mDB.myExecute("SELECT uid FROM tb_user WHERE uid = ? LIMIT 1", params));
        if (args == null)
            return;
        if (!judgeExist(args)) {
            Log.e(TAG, "ClubAsyncTask: -----> upUser not exist ..." + key);
            params = new JSONArray();
            params.put(userInfo.optString("uid", key));
            params.put(userInfo.optString("nickname", "U_" + key));
            params.put(userInfo.optString("avatar", ""));
            params.put(userInfo.optInt("sex", 1));
            params.put(userInfo.optInt("is_auth", 0));
            params.put(userInfo.optInt("level", 0));
            params.put(userInfo.optString("birthday", ""));
            params.put(userInfo.optInt("is_vip", 0));
            mDB.myExecute("INSERT INTO tb_user (uid, nickname, avatar, sex, is_auth, level, birthday, is_vip) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", params);
        }
    }

    /**
     * tb_user and tb_club, shared by every chat; created on init when missing. tb_club's columns
     * follow the order of the positional insert in upClubInfo.
     */
    private boolean judgeBaseTable() {
        String sql = "CREATE TABLE IF NOT EXISTS tb_user (uid INTEGER PRIMARY KEY, nickname varchar(100), avatar varchar(500), sex INTEGER, is_auth INTEGER, level INTEGER, birthday varchar(50), is_vip INTEGER)";
        JSONArray params = new JSONArray();
        // A null parse means the first CREATE failed, so tb_club is not attempted.
        if (parseResult(mDB.myExecute(sql, params)) == null) {
            return false;
        }
        sql = "CREATE TABLE IF NOT EXISTS tb_club (club_id varchar(64) PRIMARY KEY, club_name varchar(100), club_logo varchar(500), is_top INTEGER, status INTEGER, active_count INTEGER, members_num INTEGER, male_num INTEGER, female_num INTEGER, remark varchar(500))";

        return parseResult(mDB.myExecute(sql, params)) != null;
    }

    /**
     * Ensures the private-chat table for one chat, for example chat_id 42 gives tb_msg_42, with
     * indexes on (ctime, m_type) and mtime. IF NOT EXISTS turns repeated calls into no-ops; the
     * first statement whose result fails to parse returns false and skips the rest.
     */
    private boolean judgePrvTable(int chat_id) {

        String tablename = "tb_msg_" + chat_id;
        String sql = "CREATE TABLE IF NOT EXISTS " + tablename + " (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, send_uid INTEGER, mtime INTEGER, ctime INTEGER, msg_type INTEGER, msg_content varchar(500), status INTEGER, m_type INTEGER, remark varchar(500))";
        JSONArray params = new JSONArray();
        if (parseResult(mDB.myExecute(sql, params)) == null) {
            return false;
        }
        sql = "CREATE index IF NOT EXISTS idx_ctime on " + tablename + "(ctime, m_type)";
        if (parseResult(mDB.myExecute(sql, params)) == null) {
            return false;
        }
        sql = "CREATE index IF NOT EXISTS idx_mtime on " + tablename + "(mtime)";

        return parseResult(mDB.myExecute(sql, params)) != null;
    }

    /**
     * Returns false only when a query fails, which makes the caller stop the batch; a message with
     * mtime or send_uid of 0 is skipped and still reports true. mtime is the deduplication key: if
     * this chat's table already has that mtime, nothing is written.
     */
    private boolean upPrvMsg(int chat_id, JSONObject msg, int chat_type) {

        long mtime = msg.optLong("mtime", 0);
        int send_uid = msg.optInt("send_uid", 0);
        if (mtime == 0){
            return true;
        }
        if (send_uid == 0){
            return true;
        }

        Log.e(TAG, "PrvAsyncTask: -----> upPrvMsg mtime = " + mtime);

        String sql = "SELECT id FROM tb_msg_" + chat_id + " WHERE mtime = ? LIMIT 1";
        JSONArray params = new JSONArray();
        params.put(mtime);

        JSONObject args = parseResult(mDB.myExecute(sql, params));
        if (args == null) {
            return false;
        }
        // 判断消息是否存在
        if (judgeExist(args)) {
            return true;
        }

        // 消息不存在， 插入到
        sql = "INSERT INTO tb_msg_" + chat_id + " (chat_id,send_uid,mtime,ctime,msg_type,msg_content,status,m_type,remark) ";
        sql += "VALUES (?,?,?,?,?,?,?,?,?)";
        params = new JSONArray();
        params.put(chat_id);
        params.put(send_uid);
        params.put(mtime);
        // ctime is the millisecond mtime passed through getUTCTimestamp, so 1600000000500 is
        // stored as 1599971201.
        params.put(getUTCTimestamp(mtime));
        params.put(msg.optInt("msg_type", 0));
        params.put(msg.optString("msg_content", ""));
        // New rows start with status 0 and, two values later, an empty remark.
        params.put(0);
        // m_type is 1 for chat_type 3 and 0 for any other chat type; it is the second column of
        // the ctime index.
        params.put(chat_type == 3 ? 1 : 0);
        params.put("");
        args = parseResult(mDB.myExecute(sql, params));
        return args != null;
    }

    /**
     * Club counterpart of judgePrvTable: tb_club_<chat_id> has no m_type column, so its ctime
     * index covers ctime alone.
     */
    private boolean judgeClubTable(int chat_id) {

        String tablename = "tb_club_" + chat_id;

        String sql = "CREATE TABLE IF NOT EXISTS " + tablename + " (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, send_uid INTEGER, mtime INTEGER, ctime INTEGER, msg_type INTEGER, msg_content varchar(500), status INTEGER, remark varchar(500))";
        JSONArray params = new JSONArray();
        if (parseResult(mDB.myExecute(sql, params)) == null) {
            return false;
        }
        sql = "CREATE index IF NOT EXISTS idx_ctime on " + tablename + "(ctime)";
        if (parseResult(mDB.myExecute(sql, params)) == null) {
            return false;
        }
        sql = "CREATE index IF NOT EXISTS idx_mtime on " + tablename + "(mtime)";

        return parseResult(mDB.myExecute(sql, params)) != null;
    }

    /**
     * Same flow as upPrvMsg against tb_club_<chat_id>: a zero mtime or send_uid skips with true,
     * an already stored mtime skips, and false means a query failed.
     */
    private boolean upClubMsg(int chat_id, JSONObject msg) {

        long mtime = msg.optLong("mtime", 0);
        int send_uid = msg.optInt("send_uid", 0);
        if (mtime == 0){
            return true;
        }
        if (send_uid == 0){
            return true;
        }

        Log.e(TAG, "ClubAsyncTask: -----> upClubMsg mtime = " + mtime);

        String sql = "SELECT id FROM tb_club_" + chat_id + " WHERE mtime = ? LIMIT 1";
        JSONArray params = new JSONArray();
        params.put(mtime);

        JSONObject args = parseResult(mDB.myExecute(sql, params));
        if (args == null) {
            return false;
        }
        // 判断消息是否存在
        if (judgeExist(args)) {
            return true;
        }

        // 消息不存在， 插入到
        sql = "INSERT INTO tb_club_" + chat_id + " (chat_id,send_uid,mtime,ctime,msg_type,msg_content,status,remark) ";
        sql += "VALUES (?,?,?,?,?,?,?,?)";
        params = new JSONArray();
        params.put(chat_id);
        params.put(send_uid);
        params.put(mtime);
        params.put(getUTCTimestamp(mtime));
        params.put(msg.optInt("msg_type", 0));
        params.put(msg.optString("msg_content", ""));
        params.put(0);
        params.put("");
        args = parseResult(mDB.myExecute(sql, params));
        return args != null;
    }

    /**
     * Writes a tb_club row only when club_id and all six descriptive fields are non-empty;
     * otherwise, or when the lookup fails, it returns without writing. The counts are read with
     * optString, so a JSON 12 arrives as "12" and is passed on as text for the INTEGER columns.
     */
    private void upClubInfo(JSONObject clubInfo) {

        Log.e(TAG, "ClubMemberAsyncTask upClubInfo: '----> " + clubInfo.toString());

        String club_id = clubInfo.optString("club_id", "");
        if (TextUtils.isEmpty(club_id)) {
            return;
        }
        JSONArray params = new JSONArray();
        params.put(club_id);
        // The lookup runs before the fields are checked; its result picks update or insert below.
        JSONObject args = parseResult(mDB.myExecute("SELECT club_id FROM tb_club WHERE club_id = ? LIMIT 1", params));
        if (args == null)
            return;
        try {
            String club_name = clubInfo.optString("club_name", "");
            if (TextUtils.isEmpty(club_name)) {
                return;
            }
            String club_logo = clubInfo.optString("club_logo", "");
            if (TextUtils.isEmpty(club_logo)) {
                return;
            }
            String active_count = clubInfo.optString("active_count", "");
            if (TextUtils.isEmpty(active_count)) {
                return;
            }
            String members_num = clubInfo.optString("members_num", "");
            if (TextUtils.isEmpty(members_num)) {
                return;
            }
            String male_num = clubInfo.optString("male_num", "");
            if (TextUtils.isEmpty(male_num)) {
                return;
            }
            String female_num = clubInfo.optString("female_num", "");
            if (TextUtils.isEmpty(female_num)) {
                return;
            }

            // Updating leaves is_top, status and remark as they were.
            if (judgeExist(args)) {

                params = new JSONArray();
                params.put(club_name);
                params.put(club_logo);
                params.put(active_count);
                params.put(members_num);
                params.put(male_num);
                params.put(female_num);
                params.put(club_id);
                mDB.myExecute("UPDATE tb_club SET club_name = ?, club_logo = ?, active_count = ?, members_num = ?, male_num = ?, female_num = ? WHERE club_id = ?", params);

                Log.e(TAG, "ClubMemberAsyncTask tb_club is exist ...");

            } else {
                params = new JSONArray();
                params.put(club_id);
                params.put(club_name);
                params.put(club_logo);
                // New clubs start with is_top 0, status 1 and an empty remark; because the insert
                // names no columns, the ten values follow tb_club's column order.
                params.put(0);
                params.put(1);
                params.put(active_count);
                params.put(members_num);
                params.put(male_num);
                params.put(female_num);
                params.put("");
                mDB.myExecute("INSERT INTO tb_club VALUES (?,?,?,?,?,?,?,?,?,?)", params);
                Log.e(TAG, "ClubMemberAsyncTask tb_club no exist ...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One member table per club, for example club_id "abc_1" gives tb_club_member_abc_1; uid is
     * the primary key, so each user has at most one row. club_id is concatenated into the name,
     * and the member task admits only word characters.
     */
    private boolean judgeClubMemberTable(String club_id) {
        String sql = "CREATE TABLE IF NOT EXISTS tb_club_member_" + club_id + " (uid INTEGER PRIMARY KEY, sex INTEGER, is_founder INTEGER, is_mute INTEGER, is_auth INTEGER, is_exp INTEGER, join_type INTEGER, join_time INTEGER, active_time INTEGER, value VARCHAR(500))";
        JSONArray params = new JSONArray();
        if (parseResult(mDB.myExecute(sql, params)) == null) {
            return false;
        }
        sql = "CREATE index IF NOT EXISTS idx_auth on tb_club_member_" + club_id + "(is_auth)";

        return parseResult(mDB.myExecute(sql, params)) != null;
    }

    /**
     * Registers the user through upUser first, so a tb_user row can appear even when the member is
     * rejected afterwards. uid, sex, is_founder, is_auth and join_type are required (0 for uid, -1
     * for the others means absent and the member is skipped); is_mute, is_exp and both times
     * default to 0. Query failures return silently.
     */
    private void upClubMember(JSONObject member, String club_id) {

        int uid = member.optInt("uid", 0);
        if (uid == 0) {
            return;
        }
        upUser(member, "" + uid);

        String sql = "SELECT * FROM tb_club_member_" + club_id + " WHERE uid = ? LIMIT 1";
        JSONArray params = new JSONArray();
        params.put(uid);
        JSONObject args = parseResult(mDB.myExecute(sql, params));
        if (args == null)
            return;
        boolean bExist = judgeExist(args);

        int sex = member.optInt("sex", -1);
        if (sex == -1) {
            return;
        }

        int is_founder = member.optInt("is_founder", -1);
        if (is_founder == -1) {
            return;
        }

        int is_mute = member.optInt("is_mute", 0);

        int is_auth = member.optInt("is_auth", -1);
        if (is_auth == -1) {
            return;
        }

        int is_exp = member.optInt("is_exp", 0);

        int join_type = member.optInt("join_type", -1);
        if (join_type == -1) {
            return;
        }

        long join_time = member.optLong("join_time", 0);

        long active_time = member.optLong("active_time", 0);

        if (bExist) {

            // The update leaves the value column as stored.
            sql = "UPDATE tb_club_member_" + club_id + " SET sex = ?, is_founder = ?, is_mute = ?, is_auth = ?, is_exp = ?, join_type = ?, join_time = ?, active_time = ? WHERE uid = ?";
            params = new JSONArray();
            params.put(sex);
            params.put(is_founder);
            params.put(is_mute);
            params.put(is_auth);
            params.put(is_exp);
            params.put(join_type);
            params.put(join_time);
            params.put(active_time);
            params.put(uid);
            mDB.myExecute(sql, params);
            Log.e(TAG, "ClubMemberAsyncTask tb_club is exist ...");

        } else {
            // The insert names no columns, so the ten values follow the table's column order,
            // ending with an empty value.
            sql = "INSERT INTO tb_club_member_" + club_id + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            params = new JSONArray();
            params.put(uid);
            params.put(sex);
            params.put(is_founder);
            params.put(is_mute);
            params.put(is_auth);
            params.put(is_exp);
            params.put(join_type);
            params.put(join_time);
            params.put(active_time);
            params.put("");
            mDB.myExecute(sql, params);
            Log.e(TAG, "ClubMemberAsyncTask upClubMember: end");
        }
    }

    /**
     * Removes one member row; a uid with no row deletes nothing, and the result is not checked.
     */
    private void delClubMemberByUid(String club_id, String uid) {

        String sql = "DELETE FROM tb_club_member_" + club_id + " WHERE uid = ?";
        JSONArray params = new JSONArray();
        params.put(uid);
        mDB.myExecute(sql, params);
    }

    /**
     * Drops a club's whole member table for a full resync; IF EXISTS makes an absent table
     * succeed. Returns false only when the statement's result fails to parse.
     */
    private boolean delClubMemberTab(String club_id) {
        // DROP TABLE IF EXISTS tb_name
        String sql = "DROP TABLE IF EXISTS tb_club_member_" + club_id;
        JSONArray params = new JSONArray();
        return parseResult(mDB.myExecute(sql, params)) != null;
    }

    // 判断查询结果是否存在
    public static boolean judgeExist(JSONObject args) {
        // isNull is true both for a missing "rows" key and for a JSON null, so {"rows":null} and
        // {} both read as no match.
        return !args.isNull("rows");
    }

    /**
     * myExecute answers with an array whose first object carries "type" and "result"; only type
     * "success" yields the result object. Any other type, an empty array, a missing key or a null
     * array ends in null, which every caller reads as failure.
     */
    private JSONObject parseResult(JSONArray args) {
        try {
            JSONObject res = args.getJSONObject(0);
            if (res.getString("type").equals("success")) {
                return res.getJSONObject("result");
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Divides by 1000 rounding half up, then subtracts eight hours (28800 s). Example:
     * 1600000000500 becomes 1600000001, then 1599971201.
     */
    private long getUTCTimestamp(long ts) {
        BigDecimal tmpTs = new BigDecimal(ts);
        BigDecimal tmpFen = new BigDecimal(1000);
        return tmpTs.divide(tmpFen, 0, BigDecimal.ROUND_HALF_UP).longValue() - 28800L;
    }

    /**
     * Builds the status object posted with each message-sync event: success is 1 or 0 and the rest
     * is echoed from the request. Both sync times become decimal strings, e.g. 1600000000500
     * becomes "1600000000500", so every digit survives, whereas a JavaScript number holds integers
     * exactly only up to 2^53. If a put throws, an empty object is returned.
     */
    private JSONObject parseClubResult(int success, int chat_type, int chat_id, long local_sync_time, long next_sync_time, int has_more) {
        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("local_sync_time", "" + local_sync_time);
            result.put("next_sync_time", "" + next_sync_time);
            result.put("has_more", has_more);
            result.put("chat_id", chat_id);
            result.put("chat_type", chat_type);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * 私信，保存所有消息，不用担心重复消息
     */
    private class PrvAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {
        /**
         * Runs off the main thread. chat_type and last_mtime default to 1, while chat_id, has_more
         * and last_sync_mtime default to 0; all are echoed unchanged in the result. The table is
         * ensured first, then users, then messages in list order. A missing user_infos or list
         * throws, which the catch turns into success 0.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... params) {

            JSONObject syncInfo = params[0];
            int chat_id = syncInfo.optInt("chat_id");
            int chat_type = syncInfo.optInt("chat_type", 1);
            int has_more = syncInfo.optInt("has_more");
            long last_sync_mtime = syncInfo.optLong("last_sync_mtime");
            long last_mtime = syncInfo.optLong("last_mtime", 1L);

            // 判断表是否存在
            if (!judgePrvTable(chat_id)) {
                return parseClubResult(0, chat_type, chat_id, last_sync_mtime, last_mtime, has_more);
            }
            JSONObject msg = null;
            try {
                // 更新user_infos
                JSONObject user_infos = syncInfo.getJSONObject("user_infos");
                JSONArray list = syncInfo.getJSONArray("list");
                // Each user_infos key is a uid mapped to a profile object; a value that is not an
                // object throws and ends the task with success 0 before any message is saved.
                Iterator<String> keys = user_infos.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject value = user_infos.getJSONObject(key);
                    Log.e(TAG, "PrvAsyncTask: ----->  key = " + key + "   value = " + value.toString());
                    upUser(value, key);
                }
                // 保存消息
                for (int i = 0, sz = list.length(); i < sz; i++) {
                    msg = list.getJSONObject(i);
                    Log.e(TAG, "PrvAsyncTask: sdsad  " + msg.toString());
                    if (!upPrvMsg(chat_id, msg, chat_type)) {
                        return parseClubResult(0, chat_type, chat_id, last_sync_mtime, last_mtime, has_more);
                    }
                    Log.e(TAG, "PrvAsyncTask: ----->  up msg success");

                }
                return parseClubResult(1, chat_type, chat_id, last_sync_mtime, last_mtime, has_more);
            } catch (Exception e) {
                e.printStackTrace();
                return parseClubResult(0, chat_type, chat_id, last_sync_mtime, last_mtime, has_more);
            }
        }

        /**
         * Runs on the main thread and posts the status object as a SYNC_PRV event, for success and
         * failure alike.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            Log.e(TAG, "PrvAsyncTask: -----> finish ...");
            MsgSyncEvent msgSyncEvent = new MsgSyncEvent(MsgSyncEvent.SYNC_PRV, result);
            EventBus.getDefault().post(msgSyncEvent);
        }
    }

    /**
     * Club counterpart of PrvAsyncTask: chat_type is always reported as 2, and an optional
     * club_info is upserted into tb_club before users and messages.
     */
    private class ClubAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            Log.e(TAG, "ClubAsyncTask: ----->  key = start ");
            JSONObject syncInfo = params[0];
            int chat_id = syncInfo.optInt("chat_id");
            int has_more = syncInfo.optInt("has_more");
            long last_sync_mtime = syncInfo.optLong("last_sync_mtime");
            long last_mtime = syncInfo.optLong("last_mtime", 1L);
            if (!judgeClubTable(chat_id)) {
                return parseClubResult(0, 2, chat_id, last_sync_mtime, last_mtime, has_more);
            }
            JSONObject msg = null;

            try {
                // 更新club_info
                JSONObject club_info = syncInfo.optJSONObject("club_info");
                // upClubInfo reports nothing back, so a rejected or failed club row does not
                // change the reported success.
                if (club_info != null) {
                    upClubInfo(club_info);
                }
                // 更新user_infos
                JSONObject user_infos = syncInfo.getJSONObject("user_infos");
                JSONArray list = syncInfo.getJSONArray("list");
                Iterator<String> keys = user_infos.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject value = user_infos.getJSONObject(key);
                    Log.e(TAG, "ClubAsyncTask: ----->  key = " + key + "   value = " + value.toString());
                    upUser(value, key);
                }
                // 保存消息
                for (int i = 0, sz = list.length(); i < sz; i++) {
                    msg = list.getJSONObject(i);
                    if (!upClubMsg(chat_id, msg)) {
                        return parseClubResult(0, 2, chat_id, last_sync_mtime, last_mtime, has_more);
                    }
                    Log.e(TAG, "ClubAsyncTask: ----->  up msg success");
                }
                return parseClubResult(1, 2, chat_id, last_sync_mtime, last_mtime, has_more);
            } catch (Exception e) {
                e.printStackTrace();
                return parseClubResult(0, 2, chat_id, last_sync_mtime, last_mtime, has_more);
            }
        }

        /**
         * Posts the status object as a SYNC_CLUB event, for success and failure alike.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            Log.e(TAG, "ClubAsyncTask: -----> finish ...");
            MsgSyncEvent msgSyncEvent = new MsgSyncEvent(MsgSyncEvent.SYNC_CLUB, result);
            EventBus.getDefault().post(msgSyncEvent);
        }
    }

    /**
     * Syncs one club's member table. doInBackground returns null on every path and the class
     * defines no onPostExecute, so its effects show only in the tables it writes.
     */
    private class ClubMemberAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {

            Log.e(TAG, "ClubMemberAsyncTask: ----->  key = start " + params[0].toString());

            JSONObject syncInfo = params[0];
            String club_id = syncInfo.optString("club_id", "");
            if (TextUtils.isEmpty(club_id)) {
                return null;
            }
            // club_id 拼接进表名，只允许字母、数字和下划线
            if (!club_id.matches("\\w+")) {
                return null;
            }
            int sync_type = syncInfo.optInt("sync_type", -1); // 同步类型 1:全量 2:删除退出成员 3:更新成员
            if (sync_type == -1) {
                return null;
            }
            // Unlike the club message task, club_info is required here; without it nothing is
            // synced.
            JSONObject info = syncInfo.optJSONObject("club_info");
            if (info == null) {
                return null;
            }
            // 更新c端club表
            upClubInfo(info);

            // Ensuring the table before branching lets removals and updates work for a club seen
            // for the first time.
            if (!judgeClubMemberTable(club_id)) {
                return null;
            }

            JSONObject msg = null;
            JSONArray list = null;
            try {
                // sync_type values other than 1, 2 and 3 match no branch, leaving only the club
                // row update and table creation done.
                if (sync_type == 1) {
                    // list is read before the drop, so a payload without it throws into the catch
                    // and leaves the old table intact. The drop and recreate remove members absent
                    // from list; a member that upClubMember rejects is simply left out.
                    list = syncInfo.getJSONArray("list");
                    boolean bSuccess = delClubMemberTab(club_id);
                    if (!bSuccess) {
                        return null;
                    }
                    bSuccess = judgeClubMemberTable(club_id);
                    if (!bSuccess) {
                        return null;
                    }
                    for (int i = 0, sz = list.length(); i < sz; i++) {
                        msg = list.getJSONObject(i);

                        upClubMember(msg, club_id);
                    }
                } else if (sync_type == 2) {
                    list = syncInfo.getJSONArray("exit_list");
                    for (int i = 0, sz = list.length(); i < sz; i++) {
                        // Each exit_list entry is cast to Integer; an entry that is not one, such
                        // as a string or a number beyond int range, throws ClassCastException and
                        // the remaining removals are skipped, while earlier ones stay applied.
                        int uid = (Integer) list.get(i);
                        delClubMemberByUid(club_id, "" + uid);
                    }
                } else if (sync_type == 3) {
                    // Updates or inserts each listed member and leaves members not listed
                    // untouched.
                    list = syncInfo.getJSONArray("list");
                    for (int i = 0, sz = list.length(); i < sz; i++) {
                        msg = list.getJSONObject(i);
                        upClubMember(msg, club_id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return null;
        }

    }
}
