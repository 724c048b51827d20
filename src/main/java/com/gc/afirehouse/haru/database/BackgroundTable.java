/*
 * Holds the SQLite schema for the background table. Public column-name constants are there for use
 * in queries, and a private CREATE statement is built from them. onCreate runs that statement.
 * onUpgrade drops the table and then calls onCreate, so each upgrade discards every stored row,
 * whatever the two version numbers are.
 */
package com.gc.afirehouse.haru.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * 背景テーブル。背景画像、フォント、背景色、フォント色、購入IDを持つ
 */
public class BackgroundTable
{

	public static final String TABLE_NAME = "bg_table";

	/**
	 * Uses the Android BaseColumns _ID name, so the key column is _id, which is what DayTable's
	 * foreign key refers to.
	 */
	public static final String COLUMN_ID = BaseColumns._ID;

	/**
	 * Required integer tied to purchase_table(_id) by the foreign key at the end of the create
	 * statement.
	 */
	public static final String COLUMN_PURCHASE_ID = "purchase_id";


	public static final String COLUMN_BACKGROUND_LINK = "bg_link";

	public static final String COLUMN_FONT_LINK = "font_link";

	public static final String COLUMN_BG_COLOR_1ST = "bg_color_1st";

	public static final String COLUMN_BG_COLOR_2ND = "bg_color_2nd";

	public static final String COLUMN_BG_COLOR_3RD = "bg_color_3rd";

	public static final String COLUMN_BG_COLOR_4TH = "bg_color_4th";

	public static final String COLUMN_FONT_COLOR_1ST = "font_color_1st";
	public static final String COLUMN_FONT_COLOR_2ND = "font_color_2nd";
	public static final String COLUMN_FONT_COLOR_3RD = "font_color_3rd";
	public static final String COLUMN_FONT_COLOR_4TH = "font_color_4th";

	public static final String COLUMN_EXPANSION_FIELD_1 = "ex1";
	public static final String COLUMN_EXPANSION_FIELD_2 = "ex2";
	public static final String COLUMN_EXPANSION_FIELD_3 = "ex3";

	/**
	 * IF NOT EXISTS turns the statement into a no-op when the table already exists, so calling
	 * onCreate twice raises no error. Only the two links and the purchase id are not null; the
	 * eight colour columns and the three ex columns may be null.
	 */
	private static final String DATABASE_CREATE = "create table " +
            " IF NOT EXISTS "+ TABLE_NAME
			             + "(" +
			                    COLUMN_ID + " integer primary key autoincrement, " +
			                    COLUMN_BACKGROUND_LINK + " text not null, " +
			                    COLUMN_FONT_LINK + " text not null, " +
			                    COLUMN_BG_COLOR_1ST + " text , " +
			                    COLUMN_BG_COLOR_2ND + " text , " +
			                    COLUMN_BG_COLOR_3RD + " text , " +
			                    COLUMN_BG_COLOR_4TH + " text , " +
			                    COLUMN_FONT_COLOR_1ST +  " text , " +
			                    COLUMN_FONT_COLOR_2ND +  " text , " +
			                    COLUMN_FONT_COLOR_3RD +  " text , " +
			                    COLUMN_FONT_COLOR_4TH +  " text , " +
			                    COLUMN_PURCHASE_ID +" int not null, " +
			                    COLUMN_EXPANSION_FIELD_1 + " text, " +
			                    COLUMN_EXPANSION_FIELD_2 + " text, " +
			                    COLUMN_EXPANSION_FIELD_3 + " text, " +
			                    "FOREIGN KEY("+ COLUMN_PURCHASE_ID + ") REFERENCES purchase_table(_id)" +
			  " );";


	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Log.w(HaruIconTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion + ", which will destroy all old data");
		// The drop must come before onCreate; otherwise IF NOT EXISTS would skip creation and
		// leave the old layout in place.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
