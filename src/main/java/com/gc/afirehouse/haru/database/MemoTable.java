/*
 * Describes the memo table: each row holds a date, four memo text columns, four int columns named
 * deleted1 to deleted4, and four spare text columns. It offers onCreate and onUpgrade hooks on an
 * open SQLiteDatabase. onCreate runs the CREATE statement. onUpgrade drops the table and calls
 * onCreate, so after an upgrade the table is empty. Unlike the icon and month tables, this one
 * declares no foreign keys.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table
 */
public class MemoTable {
    public static final String TABLE_NAME = "memo_table";
    public static final String COLUMN_ID = "_id";
    /**
     * Only date is not null. Its declared type "date" gives it NUMERIC affinity in SQLite, so a
     * value that looks numeric is stored as a number and other text stays text.
     */
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MEMO_1 = "memo1";
    public static final String COLUMN_MEMO_2 = "memo2";
    public static final String COLUMN_MEMO_3 = "memo3";
    public static final String COLUMN_MEMO_4 = "memo4";
    /**
     * Like the memo columns, these four int columns have no not-null constraint, so a row may
     * leave them null unless the insert sets them.
     */
    public static final String COLUMN_DELETED_1 = "deleted1";
    public static final String COLUMN_DELETED_2 = "deleted2";
    public static final String COLUMN_DELETED_3 = "deleted3";
    public static final String COLUMN_DELETED_4 = "deleted4";
    public static final String COLUMN_EXPANSION_FIELD_1= "ex1";
    public static final String COLUMN_EXPANSION_FIELD_2= "ex2";
    public static final String COLUMN_EXPANSION_FIELD_3= "ex3";
    public static final String COLUMN_EXPANSION_FIELD_4= "ex4";


    /**
     * This is the SQL statement that creates the memo_table
     */
    private static final String DATABASE_CREATE = "create table  IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_DATE
            + " date not null,"
            + COLUMN_MEMO_1
            + " text ,"
            + COLUMN_MEMO_2
            + " text , "
            + COLUMN_MEMO_3
            + " text , "
            + COLUMN_MEMO_4
            + " text , "
            + COLUMN_DELETED_1
            + " int , "
            + COLUMN_DELETED_2
            + " int , "
            + COLUMN_DELETED_3
            + " int , "
            + COLUMN_DELETED_4
            + " int , "
            + COLUMN_EXPANSION_FIELD_1
            + " text, "
            + COLUMN_EXPANSION_FIELD_2
            + " text, "
            + COLUMN_EXPANSION_FIELD_3
            + " text, "
            + COLUMN_EXPANSION_FIELD_4
            + " text"
            + " );";

    /**
     * IF NOT EXISTS makes this a no-op when memo_table already exists, even if its columns differ
     * from the statement.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // The warning is tagged with HaruIconTable's class name, so upgrade messages from this
        // table appear under that tag.
        Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The drop must come before onCreate, because otherwise IF NOT EXISTS would keep the old
        // table. All memo rows are deleted here.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
