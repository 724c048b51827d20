/*
 * Describes the settings table: a first_date text, two not-null ints (first_database and
 * db_version) and nine spare text columns. It offers onCreate and onUpgrade hooks on an open
 * SQLiteDatabase. Nothing in the schema limits the table to one row, since the autoincrement _id
 * accepts any number of inserts. onUpgrade drops the table and recreates it with no rows.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table
 */
public class SettingsTable {

    public static final String TABLE_NAME = "settings_table";
    public static final String COLUMN_ID = "_id";
    /**
     * first_date is text, not a date type, so its format is whatever the writer stores. Like the
     * next two columns, it cannot be null.
     */
    public static final String COLUMN_FIRST_DATE = "first_date";
    public static final String COLUMN_FIRST_DATABASE = "first_database";
    /**
     * db_version is an ordinary column. Nothing here compares it with the version numbers passed
     * to onUpgrade, and the upgrade leaves the table with no row to read it from.
     */
    public static final String COLUMN_DB_VERSION = "db_version";
    public static final String COLUMN_EXPANSION_FIELD_1= "ex1";
    public static final String COLUMN_EXPANSION_FIELD_2= "ex2";
    public static final String COLUMN_EXPANSION_FIELD_3= "ex3";
    public static final String COLUMN_EXPANSION_FIELD_4= "ex4";
    public static final String COLUMN_EXPANSION_FIELD_5= "ex5";
    public static final String COLUMN_EXPANSION_FIELD_6= "ex6";
    public static final String COLUMN_EXPANSION_FIELD_7= "ex7";
    public static final String COLUMN_EXPANSION_FIELD_8= "ex8";
    public static final String COLUMN_EXPANSION_FIELD_9= "ex9";

    /**
     * This is the SQL statement that creates the settings_table
     */
    private static final String DATABASE_CREATE = "create table  IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_FIRST_DATE
            + " text not null,"
            + COLUMN_FIRST_DATABASE
            + " int not null, "
            + COLUMN_DB_VERSION
            + " int not null, "
            + COLUMN_EXPANSION_FIELD_1
            + " text, "
            + COLUMN_EXPANSION_FIELD_2
            + " text, "
            + COLUMN_EXPANSION_FIELD_3
            + " text, "
            + COLUMN_EXPANSION_FIELD_4
            + " text, "
            + COLUMN_EXPANSION_FIELD_5
            + " text, "
            + COLUMN_EXPANSION_FIELD_6
            + " text, "
            + COLUMN_EXPANSION_FIELD_7
            + " text, "
            + COLUMN_EXPANSION_FIELD_8
            + " text, "
            + COLUMN_EXPANSION_FIELD_9
            + " text"
            +");";

    /**
     * With IF NOT EXISTS, a second call, or a call on a database that already has settings_table,
     * changes nothing.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Logged under HaruIconTable's class name. For 3 to 4 the message reads "Upgrading
        // database from version 3 to 4, which will destroy all old data".
        Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The drop must come before onCreate, or the old table would be kept. Any stored settings
        // are lost here.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
