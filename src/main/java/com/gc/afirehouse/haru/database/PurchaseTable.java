/*
 * Describes the purchase table: one row per recorded purchase with a free flag, order and product
 * ids, time, state and token, plus three spare text columns. It offers onCreate and onUpgrade
 * hooks on an open SQLiteDatabase. The icon table's foreign key points at this table's _id.
 * onUpgrade drops the table and calls onCreate, so no purchase rows survive it.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table
 */
public class PurchaseTable {
    public static final String TABLE_NAME = "purchase_table";
    public static final String COLUMN_ID = "_id";
    /**
     * is_free and purchase_state are not-null ints. Every text column except the ex ones is also
     * not null.
     */
    public static final String COLUMN_IS_FREE = "is_free";
    public static final String COLUMN_ORDER_ID = "order_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    /**
     * purchase_time is declared text, so ORDER BY compares it as a string. For example, "9" sorts
     * after "10" unless values are stored in a fixed-width form.
     */
    public static final String COLUMN_PURCHASE_TIME = "purchase_time";
    public static final String COLUMN_PURCHASE_STATE = "purchase_state";
    public static final String COLUMN_PURCHASE_TOKEN = "purchase_token";
    public static final String COLUMN_EXPANSION_FIELD_1= "ex1";
    public static final String COLUMN_EXPANSION_FIELD_2= "ex2";
    public static final String COLUMN_EXPANSION_FIELD_3= "ex3";

    /**
     * This is the SQL statement that creates the purchase_table
     */
    private static final String DATABASE_CREATE = "create table  IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_IS_FREE
            + " int not null, "
            + COLUMN_ORDER_ID
            + " text not null,"
            + COLUMN_PRODUCT_ID
            + " text not null,"
            + COLUMN_PURCHASE_TIME
            + " text not null,"
            + COLUMN_PURCHASE_STATE
            + " int not null,"
            + COLUMN_PURCHASE_TOKEN
            + " text not null,"
            + COLUMN_EXPANSION_FIELD_1
            + " text, "
            + COLUMN_EXPANSION_FIELD_2
            + " text, "
            + COLUMN_EXPANSION_FIELD_3
            + " text);";

    /**
     * IF NOT EXISTS makes this a no-op when the table already exists.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // The warning is tagged with HaruIconTable's class name.
        Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Dropping before onCreate makes the rebuilt table follow the current schema. Icon rows
        // that reference these ids are left pointing at rows that no longer exist.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
