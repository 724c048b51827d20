/*
 * Holds the SQLite schema for the day table. Each row ties a date to a month row, a background row
 * and an integer haru value, plus optional text columns. onCreate runs the create statement.
 * onUpgrade drops the table and calls onCreate, which discards all rows. The statement takes the
 * background table's name and key column from BackgroundTable's constants, so changing those also
 * changes this schema.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * 　日付、月ID、背景ID、はるアイコン値


- memoID
- photoID
- 日付フィールド
- 位置情報
- 拡張フィールド
 */


public class DayTable {

    public static final String TABLE_NAME = "day_table";

    public static final String COLUMN_ID = BaseColumns._ID;

    /**
     * Declared with type date, which SQLite has no storage class for, so the column gets numeric
     * affinity and keeps whatever form callers insert.
     */
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_MONTH_ID = "month_id";
    public static final String COLUMN_BG_ID = "bg_id";
    public static final String COLUMN_HARU_VALUE = "haru_value";
    /**
     * Memo and photo ids are each a single nullable text column, so the writing code decides how
     * the ids are packed into one string.
     */
    public static final String COLUMN_MEMO_IDS = "memo_ids";
    public static final String COLUMN_PHOTO_IDS = "photo_ids";
    public static final String COLUMN_DATE_FIELD_1 = "date_field1";
    public static final String COLUMN_DATE_FIELD_2 = "date_field2";
    public static final String COLUMN_DATE_FIELD_3 = "date_field3";
    public static final String COLUMN_DATE_FIELD_4 = "date_field4";

    public static final String COLUMN_GEO_TAG = "geo_tag";

    public static final String COLUMN_EXPANSION_FIELD_1 = "ex1";
    public static final String COLUMN_EXPANSION_FIELD_2 = "ex2";
    public static final String COLUMN_EXPANSION_FIELD_3 = "ex3";

    /**
     * The month id, background id and haru value are required, along with the date; every other
     * column may be null. The two foreign keys point at month_table(_id) and at the background
     * table's _id. SQLite enforces them only while foreign key support is switched on for the
     * connection.
     */
    private static final String DATABASE_CREATE = "create table " +
            " IF NOT EXISTS "+ TABLE_NAME
            + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_DATE + " date not null,"+
            COLUMN_MONTH_ID + " int not null " + "," +
            COLUMN_BG_ID + " int not null" + "," +
            COLUMN_HARU_VALUE + " int not null" + "," +
            COLUMN_MEMO_IDS + " text , "+
            COLUMN_PHOTO_IDS + " text , "+
            COLUMN_DATE_FIELD_1 +" text , "+
            COLUMN_DATE_FIELD_2+" text , "+
            COLUMN_DATE_FIELD_3+" text , "+
            COLUMN_DATE_FIELD_4+" text , "+

            COLUMN_GEO_TAG+ " text , "+

            COLUMN_EXPANSION_FIELD_1 +" text, " +
            COLUMN_EXPANSION_FIELD_2 +" text, " +
            COLUMN_EXPANSION_FIELD_3 +" text,  " +
            "FOREIGN KEY("+ COLUMN_MONTH_ID + ") REFERENCES month_table(_id)" + ", " +
            "FOREIGN KEY("+ COLUMN_BG_ID + ") REFERENCES "+ BackgroundTable.TABLE_NAME + "(" + BackgroundTable.COLUMN_ID + ")" +
    " );";


    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // The drop must come first, because the IF NOT EXISTS in the create statement would
        // otherwise keep the old table unchanged.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }


}
