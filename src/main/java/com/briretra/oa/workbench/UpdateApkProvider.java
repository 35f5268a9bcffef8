/*
 * Serves one cached APK to other apps through a single fixed content URI, read-only. getType,
 * openFile and query all pass through check, so any other URI fails with IllegalArgumentException.
 * openFile opens the cache file named by archive, and query reports a display name and that file's
 * current length. Insert, update and delete always throw.
 */
package com.briretra.oa.workbench;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final Uri URI = Uri.parse("content://com.briretra.oa.workbench.update/workbench.apk");

    static File archive(Context context) {
        return new File(context.getCacheDir(), "verified-update.apk");
    }

    @Override public boolean onCreate() { return true; }
    private void check(Uri uri) { if (!URI.equals(uri)) throw new IllegalArgumentException("Unknown document"); }
    @Override public String getType(Uri uri) { check(uri); return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" or "wt" end in FileNotFoundException
        // before the file is touched.
        check(uri); if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(archive(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        // A null projection falls back to display name and size; any other requested column is
        // given a null value.
        check(uri); if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        // The size is read at query time, and File.length returns 0 when the cache file does not
        // exist.
        for (String c : columns) row.add(OpenableColumns.SIZE.equals(c) ? archive(getContext()).length() : OpenableColumns.DISPLAY_NAME.equals(c) ? "京东工作台.apk" : null);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
