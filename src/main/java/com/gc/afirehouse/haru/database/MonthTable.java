/*
 * Describes the month table. Each row ties a date to an icon row and a background row, and also
 * holds a state int, four required description texts, four optional tint texts and three spare
 * text columns. onCreate runs the CREATE statement, and onUpgrade drops the table and recreates it
 * empty. The statement takes the icon table's key column from HaruIconTable but writes bg_table
 * and its _id column as literals.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table
 */
public class MonthTable {

    public static final String TABLE_NAME = "month_table";
    public static final String COLUMN_ID = "_id";
    /**
     * The declared type "date" gives NUMERIC affinity in SQLite, so numeric-looking values are
     * stored as numbers and other text is kept as text.
     */
    public static final String COLUMN_DATE = "date";
    /**
     * haru_icon_id and bg_id are not null, so every insert must supply both. SQLite checks them
     * against haru_icon_table and bg_table only when foreign-key enforcement is on for the
     * connection.
     */
    public static final String COLUMN_HARUICON_ID = "haru_icon_id";
    public static final String COLUMN_HARU_STATE = "haru_state";
    /**
     * All four description columns are not null. An empty string meets the constraint but null
     * does not, so an insert with a missing description fails.
     */
    public static final String COLUMN_DESCRIPTION_1 = "description1";
    public static final String COLUMN_DESCRIPTION_2 = "description2";
    public static final String COLUMN_DESCRIPTION_3 = "description3";
    public static final String COLUMN_DESCRIPTION_4 = "description4";
    /**
     * The tint columns are the only optional non-spare columns, and they are declared text, not
     * int.
     */
    public static final String COLUMN_TINT_COLOR_1 = "tint_color1";
    public static final String COLUMN_TINT_COLOR_2 = "tint_color2";
    public static final String COLUMN_TINT_COLOR_3 = "tint_color3";
    public static final String COLUMN_TINT_COLOR_4 = "tint_color4";
    public static final String COLUMN_BACKGROUND_ID = "bg_id";
    public static final String COLUMN_EXPANSION_FIELD_1= "ex1";
    public static final String COLUMN_EXPANSION_FIELD_2= "ex2";
    public static final String COLUMN_EXPANSION_FIELD_3= "ex3";

    /**
     * This is the SQL statement that creates the month_table
     */
    private static final String DATABASE_CREATE = "create table  IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "
            + COLUMN_DATE
            + " date not null,"
            + COLUMN_HARUICON_ID
            + " int not null, "
            + COLUMN_HARU_STATE
            + " int not null, "
            + COLUMN_DESCRIPTION_1
            + " text not null,"
            + COLUMN_DESCRIPTION_2
            + " text not null, "
            + COLUMN_DESCRIPTION_3
            + " text not null, "
            + COLUMN_DESCRIPTION_4
            + " text not null, "
            + COLUMN_TINT_COLOR_1
            + " text , "
            + COLUMN_TINT_COLOR_2
            + " text , "
            + COLUMN_TINT_COLOR_3
            + " text , "
            + COLUMN_TINT_COLOR_4
            + " text , "
            + COLUMN_BACKGROUND_ID
            + " int not null, "
            + COLUMN_EXPANSION_FIELD_1
            + " text, "
            + COLUMN_EXPANSION_FIELD_2
            + " text, "
            + COLUMN_EXPANSION_FIELD_3
            + " text, FOREIGN KEY("
            + COLUMN_HARUICON_ID
            + ") REFERENCES haru_icon_table("
            + HaruIconTable.COLUMN_ID
            + "), FOREIGN KEY("
            + COLUMN_BACKGROUND_ID
            + ") REFERENCES bg_table(_id) );";

    /**
     * SQLite does not require the referenced tables to exist when this statement runs, so its
     * order relative to the other tables' onCreate calls does not matter for creation. Because of
     * IF NOT EXISTS, an existing table is left unchanged.
     */
    public static void onCreate(SQLiteDatabase database){
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        // The warning is tagged with HaruIconTable's class name, not this class's.
        Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // The drop comes first so that onCreate builds the current schema. Every month row is
        // lost.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
