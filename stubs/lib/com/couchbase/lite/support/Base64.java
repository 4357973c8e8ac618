/*
 * Stand-in for Couchbase Lite 1.x's support Base64 (no registry serves Couchbase Lite 1.x): the
 * one encoder the app calls, on java.util.Base64.
 */
package com.couchbase.lite.support;

public class Base64 {

    /** Standard alphabet with padding, on one line. */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
