/*
 * Serves one SQLite file through a content provider: each URI is matched to an integer code that
 * picks a table, and query, insert, update and delete switch on that code to run the same
 * statement against one of seven tables. A path ending in a number limits the work to the row with
 * that _id, combined with any selection the caller passes. Queries first reject projections that
 * name columns outside a fixed per-table list. Every write notifies observers of the URI it was
 * given, and query registers its cursor on the requested URI so watchers are refreshed. onCreate
 * also adds memo_table to an existing file that lacks it.
 */
package com.gc.afirehouse.haru.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

public class HaruContentProvider extends ContentProvider {
    /**
     * Built in onCreate and shared by every operation; each call asks it for the writable database
     * instead of keeping its own handle.
     */
    private HaruDatabaseHelper database;

    /**
     * Match codes: each table has a directory code in the hundreds and a single-row code ten above
     * it, so PURCHASE 100 pairs with PURCHASE_ID 110. The codes only need to differ from each
     * other and from UriMatcher.NO_MATCH (-1).
     */
    private static final int PURCHASE = 100;
    private static final int PURCHASE_ID = 110;

    private static final int BG = 200;
    private static final int BG_ID = 210;

    private static final int HARU_ICON = 300;
    private static final int HARU_ICON_ID = 310;

    private static final int MONTH = 400;
    private static final int MONTH_ID = 410;

    private static final int DAY = 500;
    private static final int DAY_ID = 510;

    private static final int SETTINGS = 600;
    private static final int SETTINGS_ID = 610;

    private static final int MEMO = 700;
    private static final int MEMO_ID = 710;

    /**
     * Every matcher entry and every public URI uses this authority, so a URI with any other
     * authority gets NO_MATCH and is rejected.
     */
    private static final String AUTHORITY = "com.afirehouse.haru.contentprovider";

    private static final String BASE_PATH = "haru";

    private static final String PURCHASE_PATH = "haru/purchase";
    private static final String HARUICON_PATH = "haru/haruicon";
    private static final String BG_PATH = "haru/bg";
    private static final String MONTH_PATH = "haru/month";
    private static final String DAY_PATH = "haru/day";
    private static final String SETTINGS_PATH = "haru/settings";
    private static final String MEMO_PATH = "haru/memo";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final Uri CONTENT_URI_HARUICON = Uri.parse("content://" + AUTHORITY + "/" + HARUICON_PATH);
    public static final Uri CONTENT_URI_MONTH = Uri.parse("content://" + AUTHORITY + "/" + MONTH_PATH);
    public static final Uri CONTENT_URI_DAY = Uri.parse("content://" + AUTHORITY + "/" + DAY_PATH);

    public static final Uri CONTENT_URI_BG = Uri.parse("content://" + AUTHORITY + "/" + BG_PATH);
    public static final Uri CONTENT_URI_PURCHASE = Uri.parse("content://" + AUTHORITY + "/" + PURCHASE_PATH);
    public static final Uri CONTENT_URI_SETTINGS = Uri.parse("content://" + AUTHORITY + "/" + SETTINGS_PATH);
    public static final Uri CONTENT_URI_MEMO = Uri.parse( "content://" + AUTHORITY + "/" + MEMO_PATH);


    /**
     * Standard cursor MIME types with a haru suffix, giving vnd.android.cursor.dir/haru and
     * vnd.android.cursor.item/haru.
     */
    public final static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/haru";
    public final static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/haru";

    /**
     * The root is built with NO_MATCH, so any URI that fits none of the fourteen registered
     * patterns yields -1 and falls to the default branch of each switch.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, PURCHASE_PATH, PURCHASE);
        sURIMatcher.addURI(AUTHORITY, MONTH_PATH, MONTH);
        sURIMatcher.addURI(AUTHORITY, DAY_PATH, DAY);
        sURIMatcher.addURI(AUTHORITY, HARUICON_PATH, HARU_ICON);
        sURIMatcher.addURI(AUTHORITY, BG_PATH, BG);
        sURIMatcher.addURI(AUTHORITY, SETTINGS_PATH, SETTINGS);
        sURIMatcher.addURI(AUTHORITY, MEMO_PATH, MEMO);

        // The # wildcard matches a single segment of digits only, so for these codes
        // getLastPathSegment is always a number such as 42. That is what lets the switches below
        // splice it into _id= clauses as plain text. A path like haru/day/abc matches nothing.
        sURIMatcher.addURI(AUTHORITY, PURCHASE_PATH + "/#", PURCHASE_ID);
        sURIMatcher.addURI(AUTHORITY, MONTH_PATH + "/#", MONTH_ID);
        sURIMatcher.addURI(AUTHORITY, DAY_PATH + "/#", DAY_ID);
        sURIMatcher.addURI(AUTHORITY, HARUICON_PATH + "/#", HARU_ICON_ID);
        sURIMatcher.addURI(AUTHORITY, BG_PATH + "/#", BG_ID);
        sURIMatcher.addURI(AUTHORITY, SETTINGS_PATH + "/#", SETTINGS_ID);
        sURIMatcher.addURI(AUTHORITY, MEMO_PATH + "/#", MEMO_ID);
    }

    /**
     * Creating the helper does not open the file; existMemoTable opens it with
     * getWritableDatabase. On a brand-new file that runs the helper's onCreate, which already
     * creates memo_table. The explicit MemoTable.onCreate therefore only runs for an existing
     * version-1 file without memo_table: there the helper's onCreate is skipped, and onUpgrade
     * does not fire at an unchanged version.
     */
    @Override
    public boolean onCreate() {
        database = new HaruDatabaseHelper(getContext());
        if (database == null)
            return false;

        if (!existMemoTable()) {
            Log.d("HaruContentProvider","Create MemoTable");
            SQLiteDatabase db = database.getWritableDatabase();
            MemoTable.onCreate(db);
        }

        return true;
    }

    /**
     * Takes the table name and any _id limit from the matched URI, and the projection, selection,
     * arguments and sort order from the caller. For an _id URI the appended clause and the
     * caller's selection are joined with AND, so .../haru/day/7 with selection date=? returns only
     * the row with _id 7, and only if its date matches. Group and having are always null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Strict mode has the builder validate the caller's selection on its own before merging it
        // with the appended _id clause.
        queryBuilder.setStrict(true);

        // Check if the caller has requested a column which does not exists
        int uriType = sURIMatcher.match(uri);
        // Every branch checks the projection against that table's column list before picking the
        // table, so an unknown column throws before the database is touched.
        switch (uriType) {
            case PURCHASE_ID:
                checkPurchaseColumns(projection);
                // The table names are string literals repeated in insert, update and delete, so a
                // rename has to change each copy.
                queryBuilder.setTables("purchase_table");
                // adding the ID to the original query
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case PURCHASE:
                checkPurchaseColumns(projection);
                queryBuilder.setTables("purchase_table");
                break;
            case BG_ID:
                checkBgColumns(projection);
                queryBuilder.setTables("bg_table");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case BG:
                checkBgColumns(projection);
                queryBuilder.setTables("bg_table");
                break;
            case MONTH_ID:
                checkMonthColumns(projection);
                queryBuilder.setTables("month_table");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case MONTH:
                checkMonthColumns(projection);
                queryBuilder.setTables("month_table");
                break;
            case DAY_ID:
                checkDayColumns(projection);
                queryBuilder.setTables("day_table");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case DAY:
                checkDayColumns(projection);
                queryBuilder.setTables("day_table");
                break;
            case HARU_ICON_ID:
                checkHaruColumns(projection);
                queryBuilder.setTables("haru_icon_table");
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case HARU_ICON:
                checkHaruColumns(projection);
                queryBuilder.setTables("haru_icon_table");
                break;
            case SETTINGS_ID:
                checkSettingsColumns(projection);
                queryBuilder.setTables("settings_table");
                // adding the ID to the original query
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case SETTINGS:
                checkSettingsColumns(projection);
                queryBuilder.setTables("settings_table");
                break;
            case MEMO_ID:
                checkMemoColumns(projection);
                queryBuilder.setTables("memo_table");
                // adding the ID to the original query
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case MEMO:
                checkMemoColumns(projection);
                queryBuilder.setTables("memo_table");
                break;
            // Reached by the bare base URI and by any unregistered path.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A writable handle is requested even for reads. Opening the file here can run the
        // helper's create or upgrade steps.
        SQLiteDatabase db = database.getWritableDatabase();
        // A null projection passes the column check and returns every column; a null sortOrder
        // leaves SQLite's default order.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Returns null for every URI, matched or not, so the resolver reports no MIME type for this
     * provider's data.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only directory URIs are accepted; an _id URI such as .../haru/memo/3 has no case here and
     * throws. The values go in unchanged, with no column check, so unknown keys are left to
     * SQLite, where SQLiteDatabase.insert logs the error and returns -1.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        String tableUri = "";
        // id keeps its start value of 0 only on the throwing default branch; every matched case
        // overwrites it.
        long id = 0;

        switch (uriType) {
            case PURCHASE:
                // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails, and
                // that value goes as-is into the returned URI.
                id = sqlDB.insert("purchase_table", null, values);
                tableUri = PURCHASE_PATH;
                break;
            case MONTH:
                id = sqlDB.insert("month_table", null, values);
                tableUri = MONTH_PATH;
                break;
            case DAY:
                id = sqlDB.insert("day_table", null, values);
                tableUri = DAY_PATH;
                break;
            case HARU_ICON:
                id = sqlDB.insert("haru_icon_table", null, values);
                tableUri = HARUICON_PATH;
                break;
            case BG:
                id = sqlDB.insert("bg_table", null, values);
                tableUri = BG_PATH;
                break;
            case SETTINGS:
                id = sqlDB.insert("settings_table", null, values);
                tableUri = SETTINGS_PATH;
                break;
            case MEMO:
                id = sqlDB.insert("memo_table", null, values);
                tableUri = MEMO_PATH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified on the URI the caller passed, which is the table's directory URI
        // and not the new row's URI. This happens even when id is -1.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse("content://"+AUTHORITY+"/"+ tableUri + "/" + id);
    }

    /**
     * Directory codes pass the caller's selection straight through, so a null or empty selection
     * removes every row in that table. Single-row codes build the clause from the URI's numeric
     * _id. When a selection is present it is ANDed in parentheses, so its own OR terms cannot
     * widen the match: .../haru/bg/4 with selection bg_link=? becomes _id=4 and (bg_link=?).
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
            case PURCHASE:
                rowsDeleted = sqlDB.delete("purchase_table", selection, selectionArgs);
                break;
            case PURCHASE_ID:
                id = uri.getLastPathSegment();
                // With no selection, null is passed in place of the arguments, because the bare
                // _id clause has no placeholders to bind.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("purchase_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("purchase_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case MONTH:
                rowsDeleted = sqlDB.delete("month_table", selection, selectionArgs);
                break;
            case MONTH_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("month_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("month_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case DAY:
                rowsDeleted = sqlDB.delete("day_table", selection, selectionArgs);
                break;
            case DAY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("day_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("day_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case HARU_ICON:
                rowsDeleted = sqlDB.delete("haru_icon_table", selection, selectionArgs);
                break;
            case HARU_ICON_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("haru_icon_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("haru_icon_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case BG:
                rowsDeleted = sqlDB.delete("bg_table",selection,selectionArgs);
                break;
            case BG_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("bg_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("bg_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case SETTINGS:
                rowsDeleted = sqlDB.delete("settings_table", selection, selectionArgs);
                break;
            case SETTINGS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("settings_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("settings_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case MEMO:
                rowsDeleted = sqlDB.delete("memo_table", selection, selectionArgs);
                break;
            case MEMO_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("memo_table", "_id=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("memo_table", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies even when rowsDeleted is 0, using the URI as given, then returns the count
        // reported by SQLiteDatabase.delete.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Works like delete: directory codes update whatever the caller's selection matches, which is
     * every row when it is empty, and single-row codes limit the update to the URI's _id, ANDed
     * with any selection. Values are not checked against the column lists. The return is the
     * affected row count, which is 0 when the id does not exist.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        switch (uriType) {
            case PURCHASE:
                rowsUpdated = sqlDB.update("purchase_table", values, selection, selectionArgs);
                break;
            case PURCHASE_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("purchase_table", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("purchase_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case MONTH:
                rowsUpdated = sqlDB.update("month_table", values, selection, selectionArgs);
                break;
            case MONTH_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("month_table", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("month_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case DAY:
                rowsUpdated = sqlDB.update("day_table", values, selection, selectionArgs);
                break;
            case DAY_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("day_table", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("day_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case HARU_ICON:
                rowsUpdated = sqlDB.update("haru_icon_table", values, selection, selectionArgs);
                break;
            case HARU_ICON_ID:
                id = uri.getLastPathSegment();
                if(TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("haru_icon_table", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("haru_icon_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case BG:
                rowsUpdated = sqlDB.update("bg_table",values,selection,selectionArgs);
                break;
            case BG_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("bg_table",values,"_id=" + id,null);
                } else {
                    rowsUpdated = sqlDB.update("bg_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case SETTINGS:
                rowsUpdated = sqlDB.update("settings_table", values, selection, selectionArgs);
                break;
            case SETTINGS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("settings_table", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("settings_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            case MEMO:
                rowsUpdated = sqlDB.update("memo_table", values, selection, selectionArgs);
                break;
            case MEMO_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("memo_table", values, "_id=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("memo_table", values, "_id=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Column list for haru_icon_table, checked by query for both HARU_ICON codes.
     */
    private void checkHaruColumns(String[] projection) {
        String[] available = { "_id",
                "purchase_id",
                "bg_id",
                "haru_icon_maker",
                "haru_icon_name",
                "haru_icon_package",
                "dp_name",
                "dp_package",
                "dp_maker",
                "maker_description",
                "ex1",
                "ex2",
                "ex3"};

        // A null projection means all columns and is not checked. Otherwise the requested names
        // must be a subset of the list: {"_id", "dp_name"} passes, while {"_id", "name"} throws.
        // An empty array passes, duplicates collapse in the set, and the comparison is
        // case-sensitive.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                // The exception leaves query at once, so the caller gets IllegalArgumentException
                // instead of an SQLite error about the column.
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
    /**
     * Column list for month_table, with the same subset test. Each numbered description and
     * tint_color column must be named exactly, e.g. tint_color3.
     */
    private void checkMonthColumns(String[] projection) {
        String[] available = { "_id",
                "date",
                "haru_icon_id",
                "haru_state",
                "description1",
                "description2",
                "description3",
                "description4",
                "tint_color1",
                "tint_color2",
                "tint_color3",
                "tint_color4",
                "bg_id",
                "ex1",
                "ex2",
                "ex3"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
    /**
     * Column list for day_table, checked for both DAY and DAY_ID queries.
     */
    private void checkDayColumns(String[] projection) {
        String[] available = { "_id",
                "date",
                "month_id",
                "bg_id",
                "haru_value",
                "date_field1",
                "date_field2",
                "date_field3",
                "date_field4",
                "geo_tag",
                "ex1",
                "ex2",
                "ex3"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
    /**
     * Column list for settings_table, whose ex columns run from ex1 to ex9.
     */
    private void checkSettingsColumns(String[] projection) {
        String[] available = { "_id",
                "first_date",
                "first_database",
                "db_version",
                "ex1",
                "ex2",
                "ex3",
                "ex4",
                "ex5",
                "ex6",
                "ex7",
                "ex8",
                "ex9"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
    /**
     * Column list for purchase_table, checked for both purchase codes.
     */
    private void checkPurchaseColumns(String[] projection) {
        String[] available = { "_id",
                "is_free",
                "order_id",
                "product_id",
                "purchase_time",
                "purchase_state",
                "purchase_token",
                "ex1",
                "ex2",
                "ex3" };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
    /**
     * Column list for bg_table, covering the four bg and four font colour columns.
     */
    private void checkBgColumns(String[] projection) {
        String[] available = { "_id",
                "bg_link",
                "font_link",
                "bg_color_1st",
                "bg_color_2nd",
                "bg_color_3rd",
                "bg_color_4th",
                "font_color_1st",
                "font_color_2nd",
                "font_color_3rd",
                "font_color_4th",
                "purchase_id",
                "ex1",
                "ex2",
                "ex3"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Column list for memo_table, whose ex columns run from ex1 to ex4.
     */
    private void checkMemoColumns(String[] projection) {
        String[] available = { "_id",
                "date",
                "memo1",
                "memo2",
                "memo3",
                "memo4",
                "deleted1",
                "deleted2",
                "deleted3",
                "deleted4",
                "ex1",
                "ex2",
                "ex3",
                "ex4"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Looks in sqlite_master, which lists the tables in the file, for one named memo_table. Only
     * the first row is read before the cursor is closed.
     */
    private boolean existMemoTable() {
        String memoTableName = "";
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursorTables = db.rawQuery("select name from sqlite_master where type='table' and name='memo_table'",null);
        while (cursorTables.moveToNext()) {
            memoTableName = cursorTables.getString(0);
            break;
        }
        if (cursorTables != null) {
            cursorTables.close();
        }
        // memoTableName stays empty when no row came back, so the comparison is false and onCreate
        // creates the table.
        if (memoTableName.equals("memo_table")) {
            return true;
        }
        return false;
    }

}
