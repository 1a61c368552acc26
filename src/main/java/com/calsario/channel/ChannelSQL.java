/*
 * Stores analytics events and key/value pairs in two content-provider tables reached through
 * Util.getUri and tracks each event's upload state (none, sending, back to none or deleted). A
 * send cycle can fetch due rows with getEventListCur or getEventList, mark them with
 * updateSendState, and then either delete them with deleteSend or return them with updateSendFail
 * or updateSendToNone. Nearly every method is static synchronized, so calls share the ChannelSQL
 * class lock, and private helpers run inside their caller's lock. Almost every method catches
 * exceptions and reports failure as null, false, 0 or a silent no-op instead of throwing.
 */
package com.calsario.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calsario.channel.Constants.EventTable;
import com.calsario.channel.Constants.FileDataTable;

import java.util.ArrayList;
import java.util.List;

public class ChannelSQL {

    private static final String TAG = "Channel_SQL";

    /**
     * Marks rows with this exact SEND_TIME and SEND_NET at or above net, the same filter
     * getEventList uses, so a batch fetched with (time, net) can be flagged with the same pair; it
     * may also catch rows past that call's 1000-row limit.
     */
    synchronized static void updateSendState(Context context, long time, int net, int state) {
        try {
            ContentValues values = new ContentValues();
            values.put(EventTable.SEND_STATE, state);
            context.getContentResolver().update(Util.getUri(context, EventTable.TABLE_NAME), values,
                    EventTable.SEND_TIME + "=? AND " + EventTable.SEND_NET + ">=?",
                    new String[] {String.valueOf(time), String.valueOf(net)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the row whose ID equals event.getId(), so the Event must come from one of the
     * query methods here that fill the id.
     */
    synchronized static void updateSendState(Context context, Event event, int state) {
        try {
            ContentValues values = new ContentValues();
            values.put(EventTable.SEND_STATE, state);
            context.getContentResolver().update(Util.getUri(context, EventTable.TABLE_NAME), values,
                    EventTable._ID + "=?", new String[] {String.valueOf(event.getId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns rows stuck in the sending state to the queue and pushes their delay forward so they
     * are not retried at once; exceptions are printed and swallowed.
     */
    synchronized static void updateSendFail(Context context) {
        try {
            List<Event> list = getEventListByeState(context, Constants.SQL_STATE_SEND);
            for (Event event : list) {
                ContentValues values = new ContentValues();
                values.put(EventTable.SEND_STATE, Constants.SQL_STATE_NONE);
                // New delay is the old delay plus CHECKIN_TIME (21,600,000 ms); a row with time
                // 600,000 becomes 22,200,000, so with DATE unchanged it is next due in
                // getEventListCur that much later.
                values.put(EventTable.SEND_TIME, event.getTime() + Constants.CHECKIN_TIME);
                context.getContentResolver().update(
                        Util.getUri(context, EventTable.TABLE_NAME),
                        values, EventTable._ID + "=?",
                        new String[] {String.valueOf(event.getId())});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every sending row to none in one update and, unlike updateSendFail, leaves SEND_TIME
     * unchanged, so the rows are due again at once.
     */
    synchronized static void updateSendToNone(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(EventTable.SEND_STATE, Constants.SQL_STATE_NONE);
            context.getContentResolver().update(Util.getUri(context, EventTable.TABLE_NAME),
                    values, EventTable.SEND_STATE + "=?",
                    new String[] {String.valueOf(Constants.SQL_STATE_SEND)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the oldest events that are due at time cur and allowed on network level net, at most
     * NET_MAX_COUNT (1000), or null when nothing matches or the query fails.
     */
    synchronized static List<Event> getEventListCur(Context context, long cur, int net) {
        List<Event> list = null;
        Cursor cursor = null;
        try {
            // A row is due when DATE plus SEND_TIME is at most cur: date 1,000,000 with time
            // 600,000 is due once cur reaches 1,600,000. ORDER BY and LIMIT are appended to the
            // selection text, so they reach the provider's SQL as part of the WHERE clause.
            cursor = context.getContentResolver().query(
                    Util.getUri(context, EventTable.TABLE_NAME),
                    null,
                    "(" + EventTable.SEND_TIME + " + " + EventTable.DATE + " )<=" + String.valueOf(cur)
                    + " AND " + EventTable.SEND_NET + ">=" + net + " ORDER BY " + EventTable.DATE + " ASC limit 0,"
                            + Constants.NET_MAX_COUNT, null, null);
            // An empty cursor leaves list null, so callers get null rather than an empty list for
            // no rows.
            if (cursor != null && cursor.getCount() != 0) {
                list = new ArrayList<Event>();
                while (cursor.moveToNext()) {
                    Event e = new Event();
                    e.setId(cursor.getInt(cursor.getColumnIndex(EventTable._ID)));
                    e.setType(cursor.getInt(cursor.getColumnIndex(EventTable.EVENT_TYPE)));
                    e.setDate(cursor.getLong(cursor.getColumnIndex(EventTable.DATE)));
                    e.setKey(cursor.getString(cursor.getColumnIndex(EventTable.KEY)));
                    e.setValue(cursor.getString(cursor.getColumnIndex(EventTable.VALUE)));
                    e.setTime(cursor.getLong(cursor.getColumnIndex(EventTable.SEND_TIME)));
                    e.setNet(cursor.getInt(cursor.getColumnIndex(EventTable.SEND_NET)));
                    e.setEventNet(cursor.getInt(cursor.getColumnIndex(EventTable.EVENT_NET)));
                    list.add(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Same mapping as getEventListCur, but it matches SEND_TIME exactly instead of comparing it
     * with the current time; returns null for no rows or on error.
     */
    synchronized static List<Event> getEventList(Context context, long time, int net) {
        List<Event> list = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    Util.getUri(context, EventTable.TABLE_NAME),
                    null,
                    EventTable.SEND_TIME + "=? AND "
                            + EventTable.SEND_NET + ">=? ORDER BY " + EventTable.DATE + " ASC limit 0,"
                            + Constants.NET_MAX_COUNT, new String[] {
                            String.valueOf(time), String.valueOf(net)
                    }, null);
            if (cur != null && cur.getCount() != 0) {
                list = new ArrayList<Event>();
                while (cur.moveToNext()) {
                    Event e = new Event();
                    e.setId(cur.getInt(cur.getColumnIndex(EventTable._ID)));
                    e.setType(cur.getInt(cur.getColumnIndex(EventTable.EVENT_TYPE)));
                    e.setDate(cur.getLong(cur.getColumnIndex(EventTable.DATE)));
                    e.setKey(cur.getString(cur.getColumnIndex(EventTable.KEY)));
                    e.setValue(cur.getString(cur.getColumnIndex(EventTable.VALUE)));
                    e.setTime(cur.getLong(cur.getColumnIndex(EventTable.SEND_TIME)));
                    e.setNet(cur.getInt(cur.getColumnIndex(EventTable.SEND_NET)));
                    e.setEventNet(cur.getInt(cur.getColumnIndex(EventTable.EVENT_NET)));
                    list.add(e);
                }
            } else {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Loads every event in the given send state with no ordering or limit; returns null when none
     * match, which is what updateSendFail receives when nothing is sending.
     */
    synchronized static List<Event> getEventListByeState(Context context, int state) {
        List<Event> list = null;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    Util.getUri(context, EventTable.TABLE_NAME), null,
                    EventTable.SEND_STATE + "=?", new String[] {String.valueOf(state)}, null);
            if (cur != null && cur.getCount() != 0) {
                list = new ArrayList<Event>();
                while (cur.moveToNext()) {
                    Event e = new Event();
                    e.setId(cur.getInt(cur.getColumnIndex(EventTable._ID)));
                    e.setType(cur.getInt(cur.getColumnIndex(EventTable.EVENT_TYPE)));
                    e.setDate(cur.getLong(cur.getColumnIndex(EventTable.DATE)));
                    e.setKey(cur.getString(cur.getColumnIndex(EventTable.KEY)));
                    e.setValue(cur.getString(cur.getColumnIndex(EventTable.VALUE)));
                    e.setTime(cur.getLong(cur.getColumnIndex(EventTable.SEND_TIME)));
                    e.setNet(cur.getInt(cur.getColumnIndex(EventTable.SEND_NET)));
                    e.setEventNet(cur.getInt(cur.getColumnIndex(EventTable.EVENT_NET)));
                    list.add(e);
                }
            } else {
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return list;
    }

    /**
     * Adds an event row unless one with the same key and date already exists, so repeat calls with
     * one (key, date) keep the first value.
     */
    synchronized static void insertEvent(Context context, long date, String key, String value,
            long time, int type, int net) {
        if (haveEventData(context, key, date)) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(EventTable.EVENT_TYPE, type);
            values.put(EventTable.DATE, date);
            values.put(EventTable.KEY, key);
            values.put(EventTable.VALUE, value);
            values.put(EventTable.SEND_TIME, time);
            values.put(EventTable.SEND_NET, net);
            // EVENT_NET holds the network read at insert time, separate from the SEND_NET upload
            // threshold given by the caller.
            values.put(EventTable.EVENT_NET, Util.getNetwork(context));
            context.getContentResolver()
                    .insert(Util.getUri(context, EventTable.TABLE_NAME), values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites VALUE for every row matching key and date; only addCount calls it, so it runs under
     * that method's lock.
     */
    private static void updateEvent(Context context, long date, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put(EventTable.VALUE, value);
            context.getContentResolver()
                    .update(Util.getUri(context, EventTable.TABLE_NAME), values,
                            EventTable.KEY + "=? AND " + EventTable.DATE + "=?",
                            new String[] {key, String.valueOf(date)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts rows for (key, date); a null cursor, an empty result or an exception all give false,
     * which lets insertEvent go ahead.
     */
    private static synchronized boolean haveEventData(Context context, String key, long date) {
        Cursor cur = null;
        boolean ret = false;
        try {
            cur = context.getContentResolver().query(
                    Util.getUri(context, EventTable.TABLE_NAME),
                    new String[] {
                        "COUNT(*) AS r_count"
                    }, EventTable.KEY + "=? AND " + EventTable.DATE + "=?", new String[] {
                            key, String.valueOf(date)
                    }, null);
            if (cur != null && cur.moveToFirst()) {
                if (cur.getInt(0) >= 1) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return ret;
    }

    /**
     * Keeps a per-(key, date) counter stored in VALUE after passing through
     * Php2EncryptOperate.encryptStr. No row gives count 0, then 1, then an insert; a stored 4
     * gives 5 and an update.
     */
    synchronized static void addCount(Context context, String key, long date) {
        int count = getEventCount(context, key, date);
        ++count;
        String value = Php2EncryptOperate.encryptStr(String.valueOf(count));
        // First hit inserts a type-6 row with delay 86,400,000 ms (24 hours) and DEFAULT_NET; if
        // the stored value cannot be parsed, count also lands on 1, but insertEvent then returns
        // without a change because the row already exists.
        if (count == 1) {
            insertEvent(context, date, key, value, 24 * 60 * 60 * 1000, Constants.EVENT_TYPE_6,
                    Constants.DEFAULT_NET);
        } else {
            updateEvent(context, date, key, value);
        }
    }

    /**
     * Reads the counter for (key, date) from the first matching row; any failure to query, decode
     * or parse leaves it at 0.
     */
    private static synchronized int getEventCount(Context context, String key, long date) {
        Cursor cur = null;
        int count = 0;
        try {
            cur = context.getContentResolver().query(
                    Util.getUri(context, EventTable.TABLE_NAME),
                    new String[] {EventTable.VALUE}, EventTable.KEY + "=? AND " + EventTable.DATE + "=?",
                    new String[] {key, String.valueOf(date)}, null);
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                String value = cur.getString(cur.getColumnIndex(EventTable.VALUE));
                // VALUE is passed back through Php2EncryptOperate.deencryptByte before parsing,
                // matching the encryptStr call in addCount.
                String number = Php2EncryptOperate.deencryptByte(value);
                try {
                    count = Util.parseInt(number);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;

    }

    /**
     * Upserts one key in the file-data table: update when getFileData returns non-null, insert
     * otherwise. A query exception there returns "", which also takes the update path.
     */
    synchronized public static void setFileData(Context context, String key, String value) {
        try {
            if (getFileData(context, key) != null) {
                ContentValues values = new ContentValues();
                values.put(FileDataTable.KEY, key);
                values.put(FileDataTable.VALUE, value);
                context.getContentResolver().update(
                        Util.getUri(context, FileDataTable.TABLE_NAME),
                        values, FileDataTable.KEY + "=?", new String[] {key});
            } else {
                ContentValues values = new ContentValues();
                values.put(FileDataTable.KEY, key);
                values.put(FileDataTable.VALUE, value);
                context.getContentResolver().insert(
                        Util.getUri(context, FileDataTable.TABLE_NAME),
                        values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first VALUE for key, null when the cursor is null or has no rows, and "" when
     * the query throws.
     */
    synchronized public static String getFileData(Context context, String key) {
        Cursor cur = null;
        String value = null;
        try {
            cur = context.getContentResolver().query(
                    Util.getUri(context, FileDataTable.TABLE_NAME),
                    new String[] {FileDataTable.VALUE}, FileDataTable.KEY + "=?",
                    new String[] {String.valueOf(key)}, null);
            if (cur != null && cur.getCount() != 0) {
                if (cur.moveToFirst()) {
                    value = cur.getString(0);
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return value;
    }

    /**
     * Deletes every event row with this key; true means only that no exception was thrown, not
     * that any row was removed.
     */
    synchronized static boolean deleteByKey(Context context, String key) {
        boolean ret = true;
        try {
            context.getContentResolver().delete(Util.getUri(context, EventTable.TABLE_NAME),
                    EventTable.KEY + "=?", new String[] {
                        key
                    });
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Removes all rows still in the sending state, the step after a batch marked with
     * updateSendState has been delivered; true only means no exception.
     */
    synchronized static boolean deleteSend(Context context) {
        boolean ret = true;
        try {
            context.getContentResolver().delete(Util.getUri(context, EventTable.TABLE_NAME),
                    EventTable.SEND_STATE + "=?", new String[] {
                        String.valueOf(Constants.SQL_STATE_SEND)
                    });
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Counts all event rows; it is not synchronized and returns 0 on a null cursor or an
     * exception, which are logged rather than thrown.
     */
    static int countRecord(Context context) {
        Cursor cur = null;
        int count = 0;
        try {
            /* count FROM EventTable */
            cur = context.getContentResolver().query(
                    Util.getUri(context, EventTable.TABLE_NAME),
                    new String[] {
                        "COUNT(*) AS r_count"
                    }, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                count = cur.getInt(0);
                LogUtil.v(TAG, "countRecord count:" + count);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "countRecord exception:" + e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;
    }

    /**
     * Deletes up to 3000 of the oldest events of types 3, 4 and 5 in chunks; returns false when
     * none match or on error, true otherwise.
     */
    synchronized static boolean deleteMoreData(Context context) {
        boolean ret = true;
        Cursor cur = null;
        // Chunk size bounds the number of bound arguments passed to one delete in process.
        int executeSize = 500;
        List<String> deleteIds = new ArrayList<String>();
        try {
            cur = context.getContentResolver().query(Util.getUri(context, EventTable.TABLE_NAME),
                    null,
                    EventTable.EVENT_TYPE + "=? OR "
                            + EventTable.EVENT_TYPE + "=? OR "
                            + EventTable.EVENT_TYPE + "=? ORDER BY " + EventTable.DATE + " ASC limit 0,3000",
                    new String[] {String.valueOf(Constants.EVENT_TYPE_3),
                            String.valueOf(Constants.EVENT_TYPE_4),
                            String.valueOf(Constants.EVENT_TYPE_5)}, null);
            // Returning here still runs the finally block, so the cursor is closed.
            if (cur == null || cur.getCount() == 0) {
                return false;
            }
            while (cur.moveToNext()) {
                deleteIds.add(String.valueOf(cur.getInt(cur.getColumnIndex(EventTable._ID))));
                // Flushes each time 500 ids have built up: 1,234 matching rows delete as 500, 500,
                // then the 234 left over after the loop.
                if (deleteIds.size() > 0
                        && deleteIds.size() % executeSize == 0) {
                    process(context, deleteIds.toArray(new String[deleteIds.size()]));
                    deleteIds.clear();
                }
            }
            if (!deleteIds.isEmpty()) {
                process(context, deleteIds.toArray(new String[deleteIds.size()]));
                deleteIds.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.toString());
            ret = false;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return ret;
    }

    /**
     * Deletes the given IDs with one statement whose placeholder count equals strings.length; it
     * does not catch, so failures reach deleteMoreData's handler.
     */
    private static void process(Context context, String[] strings) {
        StringBuilder ins = new StringBuilder();
        // Three ids build "?,?,?", giving the selection "ID in (?,?,?)" bound to those ids in
        // order.
        for (int i = 0; i < strings.length; i++) {
            if (i != 0) {
                ins.append(",");
            }
            ins.append("?");
        }
        LogUtil.v(TAG, "process....... " + ins);
        context.getContentResolver().delete(
                Util.getUri(context, EventTable.TABLE_NAME),
                EventTable._ID + " in (" + ins.toString() + ")", strings);
    }
}
