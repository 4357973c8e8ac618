/*
 * Stand-in for Couchbase Lite 1.x's CouchbaseLiteException (no registry serves Couchbase Lite
 * 1.x): a failed store operation.
 */
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {

    public CouchbaseLiteException(String message) {
        // Holds only a message in this stub, unlike Couchbase Lite, whose exception also carries a
        // Status.
        super(message);
    }
}
