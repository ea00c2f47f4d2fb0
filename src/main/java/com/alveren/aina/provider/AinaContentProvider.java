/*
 * Exposes the aina_reading table of AinaDatabase through content URIs: the bare path addresses the
 * whole table, and a trailing segment addresses one row by its id column. Each operation maps the
 * URI to the table, and for single-row URIs puts "id = ?" in front of any caller selection with
 * the path segment as the first argument. Writes notify observers of the URI, and query cursors
 * register for that URI, so open cursors learn about later changes.
 */
package com.alveren.aina.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import database.AinaDatabase;

/**
 * Implements Aina-related resources, monitors and reacts to changes in them
 */
public class AinaContentProvider extends ContentProvider {

    public static final String logTag = AinaContentProvider.class.getName();
    public static final Uri CONTENT_URI = Uri.parse("content://com.alveren.aina.provider/aina/reading/");
    /**
     * Match code 10 is the table URI, 20 a single row whose last path segment is the id.
     */
    private static final UriMatcher uriMatcher;
    private AinaDatabase database;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.alveren.aina.provider", "aina/reading", 10);
        uriMatcher.addURI("com.alveren.aina.provider", "aina/reading/*", 20);
    }

    /**
     * Deletes rows and returns how many were removed; rows is first used as a flag, 1 for the
     * whole-table path that uses the caller's selection as given and 0 for the by-id path.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        int rows = 0;
        int uriType = uriMatcher.match(uri);
        String targetTableName = null;
        String mainColumnName = null;
        switch (uriType) {
            case 10:
                targetTableName = "aina_reading";
                mainColumnName = null;
                rows = 1;
                break;
            case 20:
                targetTableName = "aina_reading";
                mainColumnName = "id";
                rows = 0;
                break;
            default:
                targetTableName = null;
                mainColumnName = null;
                rows = 0;
        }
        if (rows == 0) {
            String rowId = uri.getLastPathSegment();
            // Example: .../aina/reading/7 with selection "x=?" and args ["a"] becomes "id=? AND
            // (x=?)" with args ["7", "a"].
            selection = mainColumnName + "=?"
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : "");
            selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] {rowId},
                    selectionArgs != null ? selectionArgs : new String[0]);
            rows = db.delete(targetTableName, selection, selectionArgs);
        } else {
            rows = db.delete(targetTableName, selection, selectionArgs);
            Log.d(logTag, "Deleted " + rows + " items.");
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the table URI accepts inserts; the returned URI is built from the "id" value in
     * initialValues, not from the row id SQLite returns, for example .../aina/reading/abc for id
     * "abc".
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int uriType = uriMatcher.match(uri);
        String targetId = null;
        String targetTableName = null;
        switch (uriType) {
            case 10:
                targetTableName = "aina_reading";
                targetId = "reading";
                break;
            default:
                targetTableName = null;
                targetId = null;
        }
        SQLiteDatabase db = this.database.getWritableDatabase();
        db.insert(targetTableName, null, initialValues);
        this.getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse("content://com.alveren.aina.provider" + "/aina/" + targetId + "/" + initialValues.getAsString("id"));
    }

    @Override
    public boolean onCreate() {
        // The database is reached through AinaDatabase.getInstance, so all calls share that
        // instance.
        this.database = AinaDatabase.getInstance(this.getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int uriType = uriMatcher.match(uri);
        String targetTableName = null;
        switch (uriType) {
            case 10:
                targetTableName = "aina_reading";
                // Table queries default to oldest reading first when no sort order is given.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "date_recorded ASC";
                }
                break;
            case 20:
                targetTableName = "aina_reading";
                // The id from the path is prepended to the caller's arguments so its placeholder
                // comes first.
                selection = "id = ?"
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] {uri.getLastPathSegment()},
                        selectionArgs != null ? selectionArgs : new String[0]);
                break;
            default:
                Log.d(this.getClass().getSimpleName(), "Default of content provider reached");
                Log.d(this.getClass().getSimpleName(), "URI is " + uri);
                targetTableName = null;
        }
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(targetTableName);
        Log.d(this.getClass().getSimpleName(),
                "Query is on table " + targetTableName + " projection " + projection
                        + ", selection " + selection + ", args " + selectionArgs + ", sortOrder "
                        + sortOrder);
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to the URI so notifyChange from insert, update or delete tells its
        // observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Updates rows and returns the count; a table URI applies the caller's selection unchanged,
     * while a row URI restricts it to the id in the path.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = database.getWritableDatabase();
        int rows = 0;
        String targetTableName = null;
        boolean isWildcard = false;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case 10:
                targetTableName = "aina_reading";
                isWildcard = true;
                break;
            case 20:
                targetTableName = "aina_reading";
                break;
            default:
                targetTableName = null;
        }
        if (!isWildcard) {
            String rowId = uri.getLastPathSegment();
            selection = "id = ?"
                    + (!TextUtils.isEmpty(selection) ? " AND ("
                    + selection + ')' : "");
            selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] {rowId},
                    selectionArgs != null ? selectionArgs : new String[0]);
        }
        rows = db.update(targetTableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
