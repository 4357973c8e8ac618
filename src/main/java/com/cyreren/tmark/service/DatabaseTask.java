/*
 * Saves one property map to a Couchbase Lite document in the background and returns whether the
 * save worked. Only the first map passed to execute is used, and a CouchbaseLiteException is
 * logged and yields false.
 */
package com.cyreren.tmark.service;

import android.os.AsyncTask;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;

import java.util.Map;

public class DatabaseTask  extends AsyncTask<Map<String, Object>, Void, Boolean> {
    Document document;

    public DatabaseTask(Document document) {
        this.document = document;
    }

    @Override
    protected Boolean doInBackground(Map<String, Object> ...contents) {
        boolean result = false;

        try {
            document.putProperties(contents[0]);
            result = true;
        }
        catch (CouchbaseLiteException e) {
            Log.e("PSP", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Adds nothing to the base; callers override it, as DiamondService does, to act on the saved
     * flag.
     */
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
