/*
 * A content provider registered under the authority media that answers every query with the
 * picture paths a test installed, one row each, in the order given. install must run before the
 * code under test queries, since it clears the static list and registers the provider. call()
 * turns its argument into a file Uri under EXTRA_STREAM, and the write methods change nothing.
 */
package com.fenrimex.planbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the system's media store ("media"): lists the picture paths a test adds; a file
 * that the system scans (a camera's EXTRA_OUTPUT) is handed back under its file Uri.
 */
public class MediaRows extends ContentProvider {

    /**
     * Static so that install and the provider instance Robolectric creates share one list.
     */
    static final List<String> paths = new ArrayList<String>();

    static void install(String... pictures) {
        paths.clear();
        java.util.Collections.addAll(paths, pictures);
        Robolectric.setupContentProvider(MediaRows.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each row holds only the path, so the projection must name exactly one column;
        // MatrixCursor rejects a row whose length differs from the column count.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String path : paths) {
            cursor.addRow(new Object[] {path});
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
        return out;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
