/*
 * Exercises the content provider through the application's ContentResolver under Robolectric:
 * insert, query, update and delete on each of the seven table URIs and their item URIs, how an
 * item URI limits a selection, which URIs and projection columns are rejected with
 * IllegalArgumentException, and that starting the provider restores a dropped memo table. row()
 * supplies an insertable row for any of the tables and ex1() reads one column back, so the tests
 * need no other per-table knowledge. Each test expects the tables to start empty, which is why the
 * first two inserts are checked against ids 1 and 2.
 */
package com.gc.afirehouse.haru.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HaruContentProviderTest {

    /**
     * Resolver of the Robolectric application, fetched again before each test; every provider call
     * in the tests goes through it.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A row each table takes: its not-null columns, and ex1 to update. */
    private static ContentValues row(Uri uri) {
        ContentValues values = new ContentValues();
        if (uri.equals(HaruContentProvider.CONTENT_URI_PURCHASE)) {
            values.put("is_free", 1);
            values.put("order_id", "o");
            values.put("product_id", "p");
            values.put("purchase_time", "t");
            values.put("purchase_state", 0);
            values.put("purchase_token", "k");
        } else if (uri.equals(HaruContentProvider.CONTENT_URI_BG)) {
            values.put("bg_link", "haru_basic");
            values.put("font_link", "haru_basic");
            values.put("purchase_id", 1);
        } else if (uri.equals(HaruContentProvider.CONTENT_URI_HARUICON)) {
            values.put("purchase_id", 1);
            values.put("bg_id", 1);
            values.put("haru_icon_maker", "haru");
            values.put("haru_icon_package", "basic");
            values.put("haru_icon_name", "clover");
        } else if (uri.equals(HaruContentProvider.CONTENT_URI_MONTH)) {
            values.put("date", "2026-12");
            values.put("haru_icon_id", 1);
            values.put("haru_state", 0);
            for (int i = 1; i <= 4; i++)
                values.put("description" + i, "plan " + i);
            values.put("bg_id", 1);
        } else if (uri.equals(HaruContentProvider.CONTENT_URI_DAY)) {
            values.put("date", "2026-12-18");
            values.put("month_id", 1);
            values.put("bg_id", 1);
            values.put("haru_value", 1010);
        } else if (uri.equals(HaruContentProvider.CONTENT_URI_SETTINGS)) {
            values.put("first_date", "2026-12-18");
            values.put("first_database", 1);
            values.put("db_version", 1);
        } else {
            // Any other URI gets a memo-shaped row; in these tests that is only CONTENT_URI_MEMO.
            values.put("date", "2026-12-18");
            values.put("memo1", "memo");
        }
        // Every row carries ex1 = first so the update checks can tell a changed row from an
        // untouched one.
        values.put("ex1", "first");
        return values;
    }

    /**
     * Returns ex1 of the first row the URI yields, or null when the query finds none; the cursor
     * is closed in finally even if reading fails. Given an item URI it reads just that row.
     */
    private String ex1(Uri uri) {
        Cursor cursor = mResolver.query(uri, new String[] { "ex1" }, null, null, null);
        try {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void everyTableTakesInsertQueryUpdateAndDeleteOnItsCollectionAndItemUris() {
        Uri[] tables = { HaruContentProvider.CONTENT_URI_PURCHASE, HaruContentProvider.CONTENT_URI_BG,
                HaruContentProvider.CONTENT_URI_HARUICON, HaruContentProvider.CONTENT_URI_MONTH,
                HaruContentProvider.CONTENT_URI_DAY, HaruContentProvider.CONTENT_URI_SETTINGS,
                HaruContentProvider.CONTENT_URI_MEMO };
        // Each table runs the same sequence, and each count depends on the step before: two rows
        // in, one changed by id, both changed by table, one deleted by id, the rest deleted by
        // table.
        for (Uri table : tables) {
            Uri first = mResolver.insert(table, row(table));
            Uri second = mResolver.insert(table, row(table));
            // insert returns the collection URI with the new row id appended, so an empty table
            // gives /1 and then /2.
            assertEquals(table + "/1", first.toString());
            assertEquals(table + "/2", second.toString());

            ContentValues changed = new ContentValues();
            changed.put("ex1", "second");
            assertEquals(1, mResolver.update(second, changed, null, null));
            assertEquals("second", ex1(second));
            // The first row still reads first, so the item-URI update touched only row 2.
            assertEquals("first", ex1(first));
            // With no selection the collection URI matches both rows, even though row 2 already
            // holds second.
            assertEquals(2, mResolver.update(table, changed, null, null));

            assertEquals(1, mResolver.delete(first, null, null));
            assertEquals(1, mResolver.query(table, null, null, null, null).getCount());
            // Only one row is left after the item delete, so deleting by the table URI reports 1.
            assertEquals(1, mResolver.delete(table, null, null));
            assertEquals(0, mResolver.query(table, null, null, null, null).getCount());
        }
    }

    @Test
    public void anItemUriWithASelectionMatchesOnlyInsideItsId() {
        Uri table = HaruContentProvider.CONTENT_URI_MEMO;
        Uri first = mResolver.insert(table, row(table));
        mResolver.insert(table, row(table));
        // The OR term alone makes this selection true for every row.
        String everyRow = "memo1 = ? or 1 = 1";
        String[] args = { "memo" };

        // A count of 1 out of two rows shows the item's id still restricts the match even though
        // the selection on its own matches both.
        assertEquals(1, mResolver.query(first, null, everyRow, args, null).getCount());
        ContentValues changed = new ContentValues();
        changed.put("memo2", "changed");
        assertEquals(1, mResolver.update(first, changed, everyRow, args));
        assertEquals(1, mResolver.delete(first, everyRow, args));
        // The item delete removed only the first row; the second survives.
        assertEquals(1, mResolver.query(table, null, null, null, null).getCount());
    }

    @Test
    public void unknownUrisAndProjectionColumnsThrow() {
        // The bare base URI names no table, so each operation on it is expected to throw.
        Uri unknown = HaruContentProvider.CONTENT_URI;
        Uri item = Uri.parse(HaruContentProvider.CONTENT_URI_DAY + "/1");
        try {
            mResolver.query(unknown, null, null, null, null);
            fail("query");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Inserts are accepted only on collection URIs; an item URI is refused even with a
            // valid row.
            mResolver.insert(item, row(HaruContentProvider.CONTENT_URI_DAY));
            fail("insert on an item uri");
        } catch (IllegalArgumentException expected) {
        }
        try {
            mResolver.update(unknown, new ContentValues(), null, null);
            fail("update");
        } catch (IllegalArgumentException expected) {
        }
        try {
            mResolver.delete(unknown, null, null);
            fail("delete");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // memo_ids is not a column the day projection lists, so naming it in a query is
            // rejected.
            mResolver.query(HaruContentProvider.CONTENT_URI_DAY, new String[] { "memo_ids" }, null, null, null);
            fail("a column the day projection does not list");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anExistingDatabaseWithoutMemoTableGetsItWhenTheProviderStarts() {
        // Opening the helper creates the full schema; dropping memo_table then leaves a database
        // that lacks only that table.
        SQLiteDatabase db = new HaruDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("DROP TABLE memo_table");
        db.close();

        // Creating the provider is the step under test; it must add memo_table back to the
        // existing database file.
        Robolectric.setupContentProvider(HaruContentProvider.class);

        SQLiteDatabase reopened = new HaruDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor tables = reopened.rawQuery("select name from sqlite_master where type = 'table' and name = ?",
                new String[] { "memo_table" });
        assertTrue(tables.moveToNext());
        tables.close();
        // SQLiteDatabase.insert returns -1 when a row cannot be stored; the check expects a real
        // id at the end of the URI, so the restored table must accept rows.
        assertFalse(mResolver.insert(HaruContentProvider.CONTENT_URI_MEMO, row(HaruContentProvider.CONTENT_URI_MEMO))
                .toString().endsWith("/-1"));
    }
}
