/*
 * Wraps one SQLiteDatabase that open sets and close releases. myExecute is the entry point. It
 * runs one SQL string with JSON parameters through execute, which picks a path from the
 * statement's leading keyword. SELECT statements go through a cursor whose rows become JSON
 * objects via columnValue. Every other statement is compiled, bound by JSON type and executed. Any
 * exception from that work becomes an error entry instead of escaping, so callers always get the
 * one-element array back.
 */
package io.sqlc;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SQLite database file, run statement by statement with bound parameters.
 */
public class SQLiteAndroidDatabase {

    /**
     * Null until open is called. close checks for this, so it is harmless before open.
     */
    private SQLiteDatabase mydb;

    /**
     * openOrCreateDatabase creates the file when it does not yet exist.
     */
    public void open(File dbfile) throws Exception {
        mydb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
    }

    public void close() {
        if (mydb != null) {
            mydb.close();
        }
    }

    /**
     * Runs one statement and answers a JSONArray of one entry: {"type":"success","result":{…}} or
     * {"type":"error","result":{"message":…}}. A query's result holds "rows" only when it returned
     * any; a write's holds rowsAffected and insertId.
     */
    public JSONArray myExecute(String sql, JSONArray params) {
        JSONObject entry = new JSONObject();
        try {
            try {
                entry.put("result", execute(sql, params));
                entry.put("type", "success");
            } catch (Exception e) {
                // String.valueOf turns an exception without a message into the text "null" rather
                // than a JSON null.
                entry.put("result", new JSONObject().put("message", String.valueOf(e.getMessage())));
                entry.put("type", "error");
            }
        } catch (JSONException e) {
            // Only puts with literal keys and string or object values happen here. JSONException
            // is checked, so it is rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
        return new JSONArray().put(entry);
    }

    private JSONObject execute(String sql, JSONArray params) throws JSONException {
        JSONObject result = new JSONObject();
        // getSqlStatementType classifies by the leading keyword. INSERT, UPDATE, DELETE and
        // REPLACE all come back as STATEMENT_UPDATE, and only SELECT takes the cursor path.
        int type = DatabaseUtils.getSqlStatementType(sql);
        if (type == DatabaseUtils.STATEMENT_SELECT) {
            String[] args = new String[params.length()];
            for (int i = 0; i < args.length; i++) {
                // rawQuery takes only strings, so a number 5 is passed as "5" and SQLite applies
                // its own type affinity.
                args[i] = params.isNull(i) ? null : params.get(i).toString();
            }
            Cursor cursor = mydb.rawQuery(sql, args);
            try {
                JSONArray rows = new JSONArray();
                while (cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int c = 0; c < cursor.getColumnCount(); c++) {
                        // Keys are column names. If two columns share a name, JSONObject.put keeps
                        // only the last value.
                        row.put(cursor.getColumnName(c), columnValue(cursor, c));
                    }
                    rows.put(row);
                }
                if (rows.length() > 0) {
                    result.put("rows", rows);
                }
            } finally {
                // Closed in finally so an exception while building rows does not leak the cursor.
                cursor.close();
            }
            return result;
        }
        SQLiteStatement statement = mydb.compileStatement(sql);
        try {
            for (int i = 0; i < params.length(); i++) {
                Object value = params.get(i);
                if (value == JSONObject.NULL) {
                    // Statement parameters are 1-based while the JSON array is 0-based, hence i +
                    // 1.
                    statement.bindNull(i + 1);
                } else if (value instanceof Integer || value instanceof Long) {
                    statement.bindLong(i + 1, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    statement.bindDouble(i + 1, ((Number) value).doubleValue());
                } else {
                    // Anything that is not null or a number is bound as text. For example, true
                    // binds as "true" and a nested object as its JSON text.
                    statement.bindString(i + 1, value.toString());
                }
            }
            // Only a trimmed text that starts with INSERT, in any case, reports insertId, and its
            // rowsAffected is always 1. REPLACE, UPDATE and DELETE take the next branch and report
            // the real count.
            if (type == DatabaseUtils.STATEMENT_UPDATE && sql.trim().regionMatches(true, 0, "INSERT", 0, 6)) {
                result.put("insertId", statement.executeInsert());
                result.put("rowsAffected", 1);
            } else if (type == DatabaseUtils.STATEMENT_UPDATE) {
                result.put("rowsAffected", statement.executeUpdateDelete());
            } else {
                // DDL, transaction and other statements run without a row count, so 0 is reported.
                statement.execute();
                result.put("rowsAffected", 0);
            }
        } finally {
            statement.close();
        }
        return result;
    }

    /**
     * Maps the column's SQLite storage class to a JSON value: NULL to JSONObject.NULL, INTEGER to
     * Long, FLOAT to Double. Every other class is read as a string.
     */
    private static Object columnValue(Cursor cursor, int column) {
        switch (cursor.getType(column)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(column);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(column);
            default:
                return cursor.getString(column);
        }
    }
}
