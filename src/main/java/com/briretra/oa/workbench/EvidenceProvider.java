/*
 * Serves JPEG files from the cache's evidence directory through content URIs. create removes
 * day-old files, makes an empty file with a random UUID name and returns its URI, which can then
 * be opened for writing through openFile. file maps a URI back into that directory and rejects
 * anything not shaped like a name create makes. Only getType, openFile and query are supported.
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
import java.io.IOException;
import java.util.UUID;

public final class EvidenceProvider extends ContentProvider {
    static final String AUTH = "com.briretra.oa.workbench.evidence";
    static Uri create(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "evidence");
        if (!directory.isDirectory() && !directory.mkdir()) throw new IOException();
        // Remove evidence files older than one day.
        File[] old = directory.listFiles();
        // 86,400,000 ms is 24 hours; any file last modified before that is deleted before the new
        // one is made.
        if (old != null) for (File file : old)
            if (System.currentTimeMillis() - file.lastModified() > 86400000L) file.delete();
        String name = UUID.randomUUID() + ".jpg";
        if (!new File(directory, name).createNewFile()) throw new IOException();
        return new Uri.Builder().scheme("content").authority(AUTH)
                .appendPath(name).build();
    }
    private File file(Uri uri) {
        // Accepts one path segment of 36 lowercase hex or hyphen characters plus ".jpg", which
        // every name from create matches; another authority, extra segments or names such as "..",
        // throw IllegalArgumentException.
        if (!AUTH.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1
                || !uri.getLastPathSegment().matches("[a-f0-9-]{36}\\.jpg"))
            throw new IllegalArgumentException();
        return new File(new File(getContext().getCacheDir(), "evidence"), uri.getLastPathSegment());
    }
    @Override public String getType(Uri uri) { file(uri); return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File source = file(uri);
        if (!source.isFile()) throw new FileNotFoundException();
        // Mode "r" opens read-only; any other mode, such as "w" or "rw", opens read-write and
        // truncates the file.
        return ParcelFileDescriptor.open(source,
                "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY
                        : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        File source = file(uri);
        // With no projection the row has the display name and size; any other requested column
        // gets null.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            row.add(OpenableColumns.SIZE.equals(column) ? source.length()
                    : OpenableColumns.DISPLAY_NAME.equals(column) ? source.getName() : null);
        }
        return cursor;
    }
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
