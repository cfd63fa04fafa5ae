/*
 * Carries a document with its name, path and the flags a copy needs, as a plain holder of public
 * fields.
 */
package com.dalmeria.i.p;

/**
 * A DocumentFile with its absolute path, as collected or created for a copy.
 */
public class DocumentFileBean {
    /** True when collected from an existing file, false when created. */
    public boolean isExists;
    public boolean isDir;
    /**
     * Not set by the constructor, so it starts false.
     */
    public boolean isCopy;
    public DocumentFile documentFile;
    public String name;
    public String path;

    public DocumentFileBean(boolean isExists, boolean isDir, DocumentFile documentFile, String name, String path) {
        this.isExists = isExists;
        this.isDir = isDir;
        this.documentFile = documentFile;
        this.name = name;
        this.path = path;
    }
}
