/*
 * Serves test files to the app through content URIs. A test puts bytes in FILES under a name and
 * hands out uri(name), and openFile looks the bytes up by the URI's last segment. query answers
 * any projection with one DISPLAY_NAME row holding that segment, and getType says image/jpeg for
 * every URI.
 */
package com.evdero.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The picker's document provider in tests: content://picked/NAME serves FILES.get(NAME). */
public class PickedFiles extends ContentProvider {
    static final Map<String, byte[]> FILES = new HashMap<>();

    static Uri uri(String name) {
        return Uri.parse("content://picked/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
        cursor.addRow(new Object[] { uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] bytes = FILES.get(uri.getLastPathSegment());
        // An unknown name fails the open as a missing file.
        if (bytes == null) throw new FileNotFoundException(uri.toString());
        try {
            // A descriptor needs a real file, so every open writes a fresh temp copy and opens it
            // read-only. These copies are not deleted here.
            File copy = File.createTempFile("picked", null);
            Files.write(copy.toPath(), bytes);
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert, delete and update change nothing.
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
