/*
 * Opens haru.db at version 1 for the provider. On a new file it creates all seven tables through
 * each table class's onCreate. When the stored version is lower, it passes the old and new numbers
 * to each table's onUpgrade in the same order.
 */
package com.gc.afirehouse.haru.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HaruDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "haru.db";
    private static final int DATABASE_VERSION = 1;

    public HaruDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        PurchaseTable.onCreate(database);
        HaruIconTable.onCreate(database);
        BackgroundTable.onCreate(database);
        MonthTable.onCreate(database);
        DayTable.onCreate(database);
        SettingsTable.onCreate(database);
        MemoTable.onCreate(database);
    }

    /**
     * Each table class receives the same old and new version numbers and decides for itself what
     * to change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if( newVersion > oldVersion) {
            PurchaseTable.onUpgrade(database, oldVersion, newVersion);
            HaruIconTable.onUpgrade(database, oldVersion, newVersion);
            BackgroundTable.onUpgrade(database, oldVersion, newVersion);
            MonthTable.onUpgrade(database, oldVersion, newVersion);
            DayTable.onUpgrade(database, oldVersion, newVersion);
            SettingsTable.onUpgrade(database, oldVersion, newVersion);
            MemoTable.onUpgrade(database, oldVersion, newVersion);
        }
    }
}
