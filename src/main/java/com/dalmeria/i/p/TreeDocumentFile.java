/*
 * Implements DocumentFile with one ContentResolver query or DocumentsContract call per operation.
 * Nothing is cached, so every getName, exists or isDirectory asks the provider again. Children and
 * created documents are built from this document's Uri and stay under the same granted tree.
 * Failures come back as null, false or an empty array instead of being thrown.
 */
package com.dalmeria.i.p;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * A document under a granted tree, over DocumentsContract and the ContentResolver.
 */
public class TreeDocumentFile extends DocumentFile {
    private final Context mContext;
    private final Uri mUri;

    /**
     * parent is null for a tree's root document.
     */
    public TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public String getName() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public boolean exists() {
        // A missing document and a failed query both give null, so both read as absent.
        return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
    }

    @Override
    public boolean isDirectory() {
        // A document whose type can't be read counts as a file.
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    @Override
    public DocumentFile[] listFiles() {
        // Children are listed through the tree Uri, which is what the grant covers; only the ID
        // column is asked for, and names are queried later per child.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mUri, DocumentsContract.getDocumentId(mUri));
        List<DocumentFile> files = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                files.add(new TreeDocumentFile(this, mContext, DocumentsContract.buildDocumentUriUsingTree(mUri, cursor.getString(0))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return files.toArray(new DocumentFile[0]);
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        return create(mimeType, displayName);
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    @Override
    public boolean delete() {
        try {
            // False both when the provider reports no deletion and when the call throws.
            return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null when the provider could not create it.
     */
    private DocumentFile create(String mimeType, String displayName) {
        try {
            Uri uri = DocumentsContract.createDocument(mContext.getContentResolver(), mUri, mimeType, displayName);
            // The provider returns the new document's Uri, which becomes a child node of this one.
            return uri == null ? null : new TreeDocumentFile(this, mContext, uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One column of this document, or null when it can't be read.
     */
    private String queryString(String column) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(mUri, new String[]{column}, null, null, null);
            // Only the first row is read; an empty cursor yields null, the same as an error.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
