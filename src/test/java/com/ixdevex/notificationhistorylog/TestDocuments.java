/*
 * A content provider that answers DocumentsContract queries by mapping each document id onto a
 * real file under Robolectric's external storage directory. This lets code that walks a document
 * tree be tested against files the test writes itself. install registers it under the
 * primary-storage authority. file() turns an id into a path, and query uses it both for the
 * document itself and, for a children uri, for each entry of the directory. Writes are not served:
 * insert returns null, and delete and update report zero rows.
 */
package com.ixdevex.notificationhistorylog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/** Primary storage's documents provider, over the files under Robolectric's external storage. */
public class TestDocuments extends ContentProvider {

    /** Serves this provider under the system's authority for primary storage. */
    public static void install() {
        // Registering under this authority makes the content resolver route matching document uris
        // here, so it has to run before the code under test queries them.
        Robolectric.buildContentProvider(TestDocuments.class).create("com.android.externalstorage.documents");
    }

    private static File file(String documentId) {
        // For an id such as "primary:Download/a", indexOf(':') is 7 and the substring from 8 is
        // "Download/a". With no colon, indexOf gives -1, so the whole id is used as the path.
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String mime(File file) {
        // Directories get the DocumentsContract directory type, and every other file is reported
        // as generic binary.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The cursor's columns are exactly the caller's projection, so each row below is built in
        // that same column order.
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        // A uri whose path ends in "/children" lists the directory. Each child id is the parent id
        // plus "/" plus the name, so "primary:Download" with entry "a.txt" gives
        // "primary:Download/a.txt", which file() maps back to Download/a.txt.
        String[] ids = uri.getPath().endsWith("/children")
                ? Arrays.stream(file(id).list()).map(name -> id + "/" + name).toArray(String[]::new) : new String[]{id};
        for (String documentId : ids) {
            File f = file(documentId);
            Map<String, Object> values = Map.of(Document.COLUMN_DOCUMENT_ID, documentId,
                    Document.COLUMN_DISPLAY_NAME, f.getName(), Document.COLUMN_MIME_TYPE, mime(f),
                    Document.COLUMN_LAST_MODIFIED, f.lastModified(), Document.COLUMN_SIZE, f.length());
            // values::get returns null for any projected column outside these five, so unknown
            // columns come back empty rather than failing.
            cursor.addRow(Arrays.stream(projection).map(values::get).toArray());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Uses the same directory-or-binary rule as the MIME column in query, so the two answers
        // agree.
        return mime(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public boolean onCreate() {
        return true;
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
