/*
 * Stores history rows keyed by a MAC address string, each holding a date and a delay, in one
 * SQLite table behind a process-wide helper returned by getInstance. The History-specific methods
 * build ContentValues or a where clause and pass them to the generic insert, update, delete and
 * query wrappers on the writable or readable database. Query results become a History object by
 * reading the first cursor row by fixed column index, so historyAllColumns must list columns in
 * the IDX order. History can be written to a Parcel and rebuilt from one, with the address, date
 * and delay kept in the same order.
 */
package so1.sp.smartportal13.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class EventDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "sp_event.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate, and makeSqlToCreateTable only builds SQL for version 1.
     */
    static final int DATABASE_VERSION = 1;

    public interface Columns
    {
        /**
         * As an integer primary key this column takes the SQLite rowid, so inserts that omit it
         * get a new id.
         */
        String ID = "_id";
    }
    public interface Tables
    {
    String HISTORY = "history";
    }
    public interface HistoryColumns extends Columns {
        String MAC_ADDR = "mac_addr";
        String DATE = "date";
        String DELAY = "delay";
        /**
         * Table-qualified names, used only in historyAllColumns for queries.
         */
        String CONCRETE_ID = Tables.HISTORY + "." + ID;
        String CONCRETE_MAC_ADDR = Tables.HISTORY + "." + MAC_ADDR;
        String CONCRETE_DATE = Tables.HISTORY + "." + DATE;
        String CONCRETE_DELAY = Tables.HISTORY + "." + DELAY;
        /**
         * These positions must match the order of historyAllColumns, because makeHistory reads the
         * cursor by index.
         */
        int IDX_ID = 0; int IDX_MAC_ADDR = 1; int IDX_DATE = 2; int IDX_DELAY = 3;
    }

    /**
     * The order here must stay in step with the IDX constants in HistoryColumns.
     */
    String[] historyAllColumns = { HistoryColumns.CONCRETE_ID, HistoryColumns.CONCRETE_MAC_ADDR, HistoryColumns.CONCRETE_DATE, HistoryColumns.CONCRETE_DELAY };

    EventDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * SQLiteOpenHelper hands back the same open database on each getWritableDatabase call, so
     * these three act on one connection; call beginTransaction, then setTransactionSuccessful,
     * then endTransaction, since ending without marking success rolls the work back.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    private static EventDatabaseHelper sSingleton = null;

    /**
     * Builds the helper lazily from the first caller's context, and later calls return that same
     * instance whatever context they pass.
     */
    public static EventDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new EventDatabaseHelper(context);
        }

        return sSingleton;
    }

    /**
     * For ("history", 1) this yields "create table history (_id integer primary key, mac_addr text
     * not null, date integer not null, delay integer not null);"; any other table or version
     * yields null.
     */
    String makeSqlToCreateTable(String table, int version) {
        String s;
        if (table.equals(Tables.HISTORY) && version == 1)
        {
            s = "create table " + Tables.HISTORY + " (";
            s += HistoryColumns.ID + " integer primary key, ";
            s += HistoryColumns.MAC_ADDR + " text not null, ";
            s += HistoryColumns.DATE + " integer not null, ";
            s += HistoryColumns.DELAY + " integer not null";
        }
        else
            s = null;

        // The closing parenthesis is appended only when a statement was built, so unknown tables
        // stay null.
        if (s != null)
            s = s + ");";
        return s;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL(makeSqlToCreateTable(Tables.HISTORY, 1));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs, so the table keeps the shape it had when it was created.
        Log.d("SmartPortal", "EventDatabaseHelper, onUpgrade oldVersion:" + oldVersion + ", newVersion:" + newVersion);
    }

    public long insert(SQLiteDatabase db, String table, ContentValues cv)
    {
        // Returns the new row id, or -1 when the insert fails.
        return db.insert(table, null, cv);
    }

    /**
     * The where string is passed as raw SQL; its ? marks take whereArgs.
     */
    public long update(SQLiteDatabase db, String table, ContentValues cv, String where, String... whereArgs) {
        return db.update(table, cv, where, whereArgs);
    }

    public boolean delete(SQLiteDatabase db, String table, String where) {
        // The where string has no arguments, so callers put escaped literals into it; the result
        // is true when at least one row was removed.
        return db.delete(table, where, null) > 0;
    }

    public Cursor query(SQLiteDatabase db, String table, String[] columns, String where, String groupBy, String orderBy, String limit)
    {
        // Builds a SELECT DISTINCT with no HAVING clause and runs it without bind arguments.
        String sql = SQLiteQueryBuilder.buildQueryString(true, table, columns, where, groupBy, null, orderBy, limit);
        return db.rawQuery(sql, null);
    }

    /****************************************
     * History
     */
    History makeHistory(Cursor c) {
        History history;
        // Only the first row is read and the _id column is skipped; an empty cursor gives null.
        if (c.moveToFirst()) {
            history = new History();
            history.macAddr = c.getString(HistoryColumns.IDX_MAC_ADDR);
            history.date = c.getLong(HistoryColumns.IDX_DATE);
            history.delay = c.getLong(HistoryColumns.IDX_DELAY);
        } else {
            history = null;
        }

        return history;
    }

    public long insertHistory(String mac_addr, long date, long delay) {
        ContentValues cv = new ContentValues();
        cv.put(EventDatabaseHelper.HistoryColumns.MAC_ADDR, mac_addr);
        cv.put(EventDatabaseHelper.HistoryColumns.DATE, date);
        cv.put(EventDatabaseHelper.HistoryColumns.DELAY, delay);

        // mac_addr has no uniqueness constraint, so each call adds a row; EventService deletes the
        // address's old row before inserting.
        return insert(getWritableDatabase(), EventDatabaseHelper.Tables.HISTORY, cv);
    }

    public boolean updateHistoryDateByMacAddr(long date, String mac_addr) {
        ContentValues cv = new ContentValues();
        cv.put(EventDatabaseHelper.HistoryColumns.DATE, date);

        // Gives false when no row has this address, and in that case nothing is inserted.
        return update(getWritableDatabase(), EventDatabaseHelper.Tables.HISTORY, cv, HistoryColumns.MAC_ADDR + " = ?", mac_addr) > 0;
    }

    public boolean updateHistoryDelayByMacAddr(long delay, String mac_addr) {
        ContentValues cv = new ContentValues();
        cv.put(EventDatabaseHelper.HistoryColumns.DELAY, delay);

        return update(getWritableDatabase(), EventDatabaseHelper.Tables.HISTORY, cv, HistoryColumns.MAC_ADDR + " = ?", mac_addr) > 0;
    }

    /**
     * Sets both date and delay on every row whose address matches; the address itself is left
     * unchanged.
     */
    public boolean updateHistoryMacAddr(long date, long delay, String mac_addr) {
        ContentValues cv = new ContentValues();
        cv.put(EventDatabaseHelper.HistoryColumns.DATE, date);
        cv.put(EventDatabaseHelper.HistoryColumns.DELAY, delay);

        return update(getWritableDatabase(), EventDatabaseHelper.Tables.HISTORY, cv, HistoryColumns.MAC_ADDR + " = ?", mac_addr) > 0;
    }

    public boolean deleteHistoryByMacAddr(String mac_addr) {
        // String.valueOf turns a null address into the text "null", and sqlEscapeString quotes it,
        // e.g. aa:bb becomes mac_addr = 'aa:bb'.
        return delete(getWritableDatabase(), Tables.HISTORY, HistoryColumns.MAC_ADDR + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(mac_addr)));
    }

    public History queryHistoryByMacAddr(String mac_addr) {
        String where = HistoryColumns.MAC_ADDR + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(mac_addr));
        // No ordering or limit is given, so if several rows share the address, makeHistory takes
        // whichever comes first.
        Cursor c = query(getReadableDatabase(), Tables.HISTORY, historyAllColumns, where, null, null, null);

        History history = makeHistory(c);
        // Closing here is done after makeHistory, which has already copied the values out of the
        // cursor.
        c.close();

        return history;
    }

    public static class History implements Parcelable {
        public String macAddr;
        public long date;
        public long delay;

        public History(Parcel in) {
            // Fields are read in the order writeToParcel writes them; writeValue boxes the longs,
            // so readValue returns Long, which is then unboxed.
            ClassLoader loader = Long.class.getClassLoader();

            macAddr = in.readString();
            date = (Long)in.readValue(loader);
            delay = (Long)in.readValue(loader);
        }

        public History() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(macAddr);
            dest.writeValue(date);
            dest.writeValue(delay);
        }

        /**
         * Parcelable uses this to rebuild History instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
            public History createFromParcel(Parcel in) {
                return new History(in);
            }

            public History[] newArray(int size) {
                return new History[size];
            }
        };
    }
}
