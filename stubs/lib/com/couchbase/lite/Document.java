/*
 * Stand-in for Couchbase Lite 1.x's Document (no registry serves Couchbase Lite 1.x): the
 * properties of one document, kept as a JSON file with its _id and _rev.
 */
package com.couchbase.lite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Document {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Database database;
    private final String id;

    Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    File file() {
        try {
            return new File(database.getDirectory(), URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh copy of the stored properties, or null when nothing is stored. */
    public Map<String, Object> getProperties() {
        synchronized (database) {
            File file = file();
            if (!file.exists()) {
                return null;
            }
            try {
                return MAPPER.readValue(file, new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read document " + id, e);
            }
        }
    }

    public Object getProperty(String name) {
        Map<String, Object> properties = getProperties();
        return properties == null ? null : properties.get(name);
    }

    /**
     * Saves the properties as the next revision. They must carry the _rev of the stored revision
     * (none for a new document), else the save is a conflict, as in Couchbase Lite.
     */
    public void putProperties(Map<String, Object> properties) throws CouchbaseLiteException {
        synchronized (database) {
            Map<String, Object> stored = getProperties();
            Object currentRev = stored == null ? null : stored.get("_rev");
            Object givenRev = properties.get("_rev");
            if (currentRev == null ? givenRev != null : !currentRev.equals(givenRev)) {
                throw new CouchbaseLiteException("Document update conflict: " + id);
            }
            int generation = currentRev == null ? 0 : Integer.parseInt(((String) currentRev).split("-")[0]);
            Map<String, Object> saved = new HashMap<>(properties);
            saved.put("_id", id);
            saved.put("_rev", (generation + 1) + "-" + UUID.randomUUID().toString().replace("-", ""));
            try {
                File file = file();
                File temp = new File(file.getPath() + ".tmp");
                MAPPER.writeValue(temp, saved);
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot write " + file);
                }
            } catch (IOException e) {
                throw new CouchbaseLiteException(e.getMessage());
            }
        }
    }

    public boolean delete() throws CouchbaseLiteException {
        synchronized (database) {
            // Only removes the stored file and returns whether it existed in this stub, unlike
            // Couchbase Lite, which saves a deleted revision (a tombstone) and keeps the
            // document's history.
            return file().delete();
        }
    }
}
