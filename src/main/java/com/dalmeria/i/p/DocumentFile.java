/*
 * Gives the installer a File-like view of storage-access documents: fromTreeUri turns a granted
 * tree into its root node, and each node lists, creates and deletes children through its subclass,
 * while findFile is built on listFiles and getName.
 */
package com.dalmeria.i.p;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A file or folder of a documents provider, reached through a tree Uri that the user granted.
 */
public abstract class DocumentFile {

    /**
     * The root document of a granted tree.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // getTreeDocumentId gives the tree's top document, so the result is the granted folder
        // itself rather than one of its children.
        return new TreeDocumentFile(null, context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public abstract Uri getUri();

    public abstract String getName();

    public abstract boolean exists();

    public abstract boolean isDirectory();

    public abstract DocumentFile[] listFiles();

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract DocumentFile createDirectory(String displayName);

    public abstract boolean delete();

    /**
     * The first child with that name, or null.
     */
    public DocumentFile findFile(String displayName) {
        // Each comparison calls getName, which may query the provider once per child; a child
        // whose name can't be read never matches, and a null displayName throws.
        for (DocumentFile file : listFiles()) {
            if (displayName.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }
}
