/*
 * Defines the icon table's schema as column-name constants plus a CREATE statement, and offers two
 * static hooks that work on an already open SQLiteDatabase. onCreate runs the statement. onUpgrade
 * drops the table and calls onCreate, so the table comes back empty. Each icon row points at a
 * purchase row through purchase_id, so the statement names purchase_table and takes that table's
 * key column from PurchaseTable.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table
 */
public class HaruIconTable {
    /**
     * Column names are public so queries elsewhere can use the same spelling as the CREATE
     * statement. Renaming one here changes only tables created afterwards, because IF NOT EXISTS
     * leaves an existing table as it is.
     */
    public static final String TABLE_NAME = "haru_icon_table";
    public static final String COLUMN_ID = "_id";
    /**
     * purchase_id, bg_id and the three haru_icon columns are not null, so an insert without any of
     * them fails. The dp_, maker_description and ex columns may stay null.
     */
    public static final String COLUMN_PURCHASE_ID = "purchase_id";
    public static final String COLUMN_BG_ID = "bg_id";
    public static final String COLUMN_HARU_ICON_MAKER = "haru_icon_maker";
    public static final String COLUMN_HARU_ICON_PACKAGE = "haru_icon_package";
    public static final String COLUMN_HARU_ICON_NAME = "haru_icon_name";
    public static final String COLUMN_DISPLAY_MAKER = "dp_maker";
    public static final String COLUMN_DISPLAY_PACKAGE = "dp_package";
    public static final String COLUMN_DISPLAY_NAME = "dp_name";
    public static final String COLUMN_MAKER_DESCRIPTION = "maker_description";
    public static final String COLUMN_EXPANSION_FIELD_1= "ex1";
    public static final String COLUMN_EXPANSION_FIELD_2= "ex2";
    public static final String COLUMN_EXPANSION_FIELD_3= "ex3";

    /**
     * This is the SQL statement that creates the haru_icon_table
     */
    private static final String DATABASE_CREATE = "create table  IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_PURCHASE_ID
            + " int not null,"
            + COLUMN_BG_ID
            + " int not null,"
            + COLUMN_HARU_ICON_MAKER
            + " text not null, "
            + COLUMN_HARU_ICON_PACKAGE
            + " text not null, "
            + COLUMN_HARU_ICON_NAME
            + " text not null, "
            + COLUMN_DISPLAY_MAKER
            + " text ,"
            + COLUMN_DISPLAY_PACKAGE
            + " text , "
            + COLUMN_DISPLAY_NAME
            + " text ,"
            + COLUMN_MAKER_DESCRIPTION
            + " text ,"
            + COLUMN_EXPANSION_FIELD_1
            + " text, "
            + COLUMN_EXPANSION_FIELD_2
            + " text, "
            + COLUMN_EXPANSION_FIELD_3
            + " text, FOREIGN KEY("
            + COLUMN_PURCHASE_ID
            + ") REFERENCES purchase_table("
            + PurchaseTable.COLUMN_ID
            + ") );";

    /**
     * Because of IF NOT EXISTS, calling this when the table is already there changes nothing, and
     * the old columns stay. SQLite checks the purchase_table reference only when foreign-key
     * enforcement is on for the connection.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // The version numbers appear only in this message. Going from 1 to 2 it reads "Upgrading
        // database from version 1 to 2, which will destroy all old data".
        Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Dropping first is what lets the rebuild use the current schema. Without it, IF NOT
        // EXISTS in onCreate would keep the old table and its rows. Every stored icon row is lost
        // here.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
