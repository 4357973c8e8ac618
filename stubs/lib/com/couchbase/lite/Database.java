/*
 * Stand-in for Couchbase Lite 1.x's Database (no registry serves Couchbase Lite 1.x): a folder
 * that holds one JSON file per document.
 */
package com.couchbase.lite;

import java.io.File;

public class Database {

    private final File directory;
    /**
     * Only stored and returned in this stub, which keeps one revision per document, unlike
     * Couchbase Lite, where the depth limits the kept revision tree.
     */
    private int maxRevTreeDepth = 20;
    private boolean deleted;

    Database(File directory) throws CouchbaseLiteException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new CouchbaseLiteException("Cannot create database " + directory.getName());
        }
    }

    /** A document object even when nothing is stored under the id yet. */
    public Document getDocument(String id) {
        // A new object on every call in this stub, unlike Couchbase Lite, which hands back its
        // cached instance for the same id.
        return new Document(this, id);
    }

    /** Null when nothing is stored under the id. */
    public Document getExistingDocument(String id) {
        Document document = new Document(this, id);
        return document.file().exists() ? document : null;
    }

    /** Old revisions are not kept, so there is nothing to drop. */
    public void compact() throws CouchbaseLiteException {
    }

    /** Removes every document; the next Manager.getDatabase starts an empty one. */
    public synchronized void delete() throws CouchbaseLiteException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        directory.delete();
        deleted = true;
    }

    boolean isDeleted() {
        return deleted;
    }

    File getDirectory() {
        return directory;
    }

    public int getMaxRevTreeDepth() {
        return maxRevTreeDepth;
    }

    public void setMaxRevTreeDepth(int maxRevTreeDepth) {
        this.maxRevTreeDepth = maxRevTreeDepth;
    }
}
