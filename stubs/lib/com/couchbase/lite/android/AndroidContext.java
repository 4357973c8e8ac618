/*
 * Stand-in for Couchbase Lite 1.x's AndroidContext (no registry serves Couchbase Lite 1.x): hands
 * the store the app's files dir.
 */
package com.couchbase.lite.android;

import android.content.Context;

import java.io.File;

public class AndroidContext {

    private final Context context;

    public AndroidContext(Context context) {
        this.context = context;
    }

    public File getFilesDir() {
        return context.getFilesDir();
    }
}
