/*
 * Answers queries with the rows a test loads through serve, kept in static fields so the instance
 * Robolectric creates sees them. serve must run before the code under test queries; it replaces
 * earlier rows and registers the provider under the given authority, while writes and type lookups
 * do nothing.
 */
package com.yl.musica;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A device's content provider serving the rows a test puts in, under the asked or given columns. */
public class RowsProvider extends ContentProvider {
    static String[] columns;
    /**
     * Each row's length must match the column count used in query, or MatrixCursor.addRow throws.
     */
    static final List<Object[]> rows = new ArrayList<>();

    static void serve(String authority, String[] columns, Object[]... rows) {
        RowsProvider.columns = columns;
        RowsProvider.rows.clear();
        RowsProvider.rows.addAll(Arrays.asList(rows));
        Robolectric.setupContentProvider(RowsProvider.class, authority);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Selection, arguments and order are ignored, so all stored rows return in insertion
        // order; a projection only relabels columns by position.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
        rows.forEach(cursor::addRow);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
