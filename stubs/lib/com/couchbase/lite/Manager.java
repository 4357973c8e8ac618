/*
 * Stand-in for Couchbase Lite 1.x's Manager (no registry serves Couchbase Lite 1.x): opens the
 * app's databases, each a folder of JSON documents under the app's files dir.
 */
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Manager {

    /** The only options the app passes; this store takes none. */
    public static final Object DEFAULT_OPTIONS = null;

    private final File directory;
    private final Map<String, Database> databases = new HashMap<>();

    public Manager(AndroidContext context, Object options) throws IOException {
        // The options argument is ignored in this stub, unlike Couchbase Lite, which applies it.
        directory = new File(context.getFilesDir(), "couchbase-lite");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
    }

    /** Opens the database, creating it when it does not exist yet. */
    public synchronized Database getDatabase(String name) throws CouchbaseLiteException {
        Database database = databases.get(name);
        if (database == null || database.isDeleted()) {
            // Any name is accepted in this stub, unlike Couchbase Lite, which rejects a name that
            // is not a valid database name with an exception.
            database = new Database(new File(directory, name));
            databases.put(name, database);
        }
        return database;
    }
}
