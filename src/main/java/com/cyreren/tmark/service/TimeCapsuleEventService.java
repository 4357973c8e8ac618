/*
 * Keeps a member's time capsule events for each product in step between the REST API and a local
 * Couchbase Lite document. Each network method reads the member id and token from
 * SharedPreferences and sends one HTTP request through an HttpTask. The get, add and remove
 * methods then rewrite the "MyTimeCapsuleList" map in the member's document with a DatabaseTask,
 * and only when that write ends do they report to observers. That map is keyed by product id, and
 * each value is a list of event maps. getTimeCapsuleEventsDb reads that cache without any network
 * call.
 */
package com.cyreren.tmark.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.couchbase.lite.Document;
import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimeCapsuleEventService {

    /**
     * Each operation has its own observable, and each method reports only to its own. Observers
     * must be added through the matching add…Observer method before the call whose outcome they
     * need.
     */
    private HttpObservable getTimeCapsuleEventObservable = new HttpObservable();
    private HttpObservable addTimeCapsuleEventObservable = new HttpObservable();
    private HttpObservable editTimeCapsuleEventObservable = new HttpObservable();
    private HttpObservable removeTimeCapsuleEventObservable = new HttpObservable();

    /**
     * Preferences and resource strings are read through this context on every call, so the member
     * id or token in use is whatever was stored at call time.
     */
    private Context context;

    public TimeCapsuleEventService(Context c) {
        context = c;
    }

    public void addGetTimeCapsuleEventObserver(HttpObservable.HttpObserver observer) {
        this.getTimeCapsuleEventObservable.addObserver(observer);
    }

    public void addAddTimeCapsuleEventObserver(HttpObservable.HttpObserver observer) {
        this.addTimeCapsuleEventObservable.addObserver(observer);
    }

    public void addEditTimeCapsuleEventObserver(HttpObservable.HttpObserver observer) {
        this.editTimeCapsuleEventObservable.addObserver(observer);
    }

    public void addRemoveTimeCapsuleEventObserver(HttpObservable.HttpObserver observer) {
        this.removeTimeCapsuleEventObservable.addObserver(observer);
    }

    /**
     * Reads only the local copy. Returns null when there is no document, the document has no
     * "MyTimeCapsuleList" map or that map has no entry for product_id.
     */
    public List<Map<String, Object>> getTimeCapsuleEventsDb(String product_id) {
        Log.d("timecapsule", "Getting time capsule events");
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        // If no member is stored, this is "", and the document lookup below uses that empty id.
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        // getExistingDocument returns null for an id with no document, so this read never creates
        // an empty member document.
        Document document = TMarkApplication.getDatabaseInstance().getExistingDocument(member_id);
        Map<String, Object> timeCapsules = document == null ? null : (Map<String, Object>) document.getProperty("MyTimeCapsuleList");

        if (timeCapsules != null) {
            // Entries are maps as the network methods stored them, with numeric fields held as
            // Double.
            List<Map<String, Object>> list = (List<Map<String, Object>>) timeCapsules.get(product_id);
            return list;
        } else {
            return null;
        }
    }

    /**
     * Fetches the product's events from the server and replaces the cached list with them. A 204
     * reply clears the cached list instead.
     */
    public void getTimeCapsuleEvents(final String product_id) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String token_type = sharedPref.getString(context.getString(R.string.key_access_token_type), "");
        String access_token = sharedPref.getString(context.getString(R.string.key_access_token), "");
        // Built as type plus space plus token. With nothing stored, the header value is a single
        // space.
        String token = token_type + " " + access_token;

        HttpTask task = new HttpTask(null) {
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);
                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    // A 204 is a success with no body, so it takes the branch that removes the
                    // cache entry rather than parsing an empty result.
                    if (responseCode != 204) {
                        Gson gson = new Gson();
                        // Gson turns JSON numbers inside these maps into Double, and
                        // removeTimeCapsuleEvent depends on that when it compares ids.
                        final List<Map<String, Object>> list = gson.fromJson(result, new TypeToken<List<Map<String, Object>>>() {
                        }.getType());
                        //save to db
                        Document document = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                        Map<String, Object> updatedProperties = new HashMap<String, Object>();
                        if (document.getProperties() != null) {
                            updatedProperties.putAll(document.getProperties());
                        }
                        Map<String, Object> timeCapsules = (Map<String, Object>) updatedProperties.get("MyTimeCapsuleList");
                        // The first fetch for a member creates the per-product map and attaches it
                        // to the properties that will be written.
                        if (timeCapsules == null) {
                            timeCapsules = new HashMap<String, Object>();
                            updatedProperties.put("MyTimeCapsuleList", timeCapsules);
                        }
                        // The server list replaces the product's whole cached list, so any local
                        // entry the server did not return is dropped.
                        timeCapsules.put(product_id, list);
                        // DatabaseTask writes updatedProperties to the document. Observers get the
                        // write's success flag together with the parsed list, so a failed write
                        // still passes the list with false.
                        new DatabaseTask(document) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                getTimeCapsuleEventObservable.setResult(result, list);
                            }
                        }.execute(updatedProperties);
                    } else {
                        //no content, delete time capsule
                        Document document = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                        Map<String, Object> updatedProperties = new HashMap<String, Object>();
                        if (document.getProperties() != null) {
                            updatedProperties.putAll(document.getProperties());
                        }
                        // This drops product_id's cached list only. Observers then receive null.
                        Map<String, Object> timeCapsules = (Map<String, Object>) updatedProperties.get("MyTimeCapsuleList");
                        if (timeCapsules != null) {
                            timeCapsules.remove(product_id);
                        }
                        new DatabaseTask(document) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                super.onPostExecute(result);
                                getTimeCapsuleEventObservable.setResult(result, null);
                            }
                        }.execute(updatedProperties);
                    }
                } else {
                    // On an HTTP failure the cache is left as it was.
                    getTimeCapsuleEventObservable.setResult(false, null);
                }
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/" + product_id + "/time_capsules", "GET", token);
    }

    //json: event_dt, event_decs, event_note, event_name_diamond, image
    public void addTimeCapsuleEvent(final String product_id, String event_dt, String event_desc, String event_note, String event_name_diamond, String image) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String token_type = sharedPref.getString(context.getString(R.string.key_access_token_type), "");
        String access_token = sharedPref.getString(context.getString(R.string.key_access_token), "");
        String token = token_type + " " + access_token;

        Map<String, String> json = new HashMap<String, String>();
        json.put("event_dt", event_dt);
        json.put("event_decs", event_desc);
        json.put("event_note", event_note);
        json.put("event_name_diamond", event_name_diamond);
        json.put("image", image);

        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);
                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    Gson gson = new Gson();
                    final Map<String, Object> m = gson.fromJson(result, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    // The server-assigned id comes back as a Double through Gson. For example, 17
                    // in the JSON becomes 17.0 here.
                    final Double capsule_event_id = (Double) m.get("capsule_event_id");
                    //SaveToDb
                    Document document = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                    Map<String, Object> updatedProperties = new HashMap<String, Object>();
                    if (document.getProperties() != null) {
                        updatedProperties.putAll(document.getProperties());
                    }
                    Map<String, Object> timeCapsules = (Map<String, Object>) updatedProperties.get("MyTimeCapsuleList");
                    if (timeCapsules == null) {
                        timeCapsules = new HashMap<String, Object>();
                        updatedProperties.put("MyTimeCapsuleList", timeCapsules);
                    }
                    List<Map<String, Object>> productTimeCapsules = (List<Map<String, Object>>) timeCapsules.get(product_id);
                    // The first event for a product starts a new list under that product id.
                    if (productTimeCapsules == null) {
                        productTimeCapsules = new ArrayList<Map<String, Object>>();
                        timeCapsules.put(product_id, productTimeCapsules);
                    }
                    // The task's request body map becomes the cached entry. It carries the same
                    // keys that were sent, plus the new id.
                    this.json.put("capsule_event_id", capsule_event_id);
                    productTimeCapsules.add(this.json);
                    new DatabaseTask(document) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            // Observers get the write's result and the parsed response map, not
                            // the cached entry.
                            addTimeCapsuleEventObservable.setResult(result, m);
                        }
                    }.execute(updatedProperties);
                } else {
                    // On failure, observers get the raw response body, whereas the get and remove
                    // paths pass null.
                    addTimeCapsuleEventObservable.setResult(false, result);
                }
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/" + product_id + "/time_capsules", "POST", token);
    }

    //json: event_dt, event_decs, event_note, event_name_diamond, image
    public void editTimeCapsuleEvent(String product_id, Integer capsule_event_id, String event_dt, String event_desc, String event_note, String event_name_diamond, String image) {

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String token_type = sharedPref.getString(context.getString(R.string.key_access_token_type), "");
        String access_token = sharedPref.getString(context.getString(R.string.key_access_token), "");
        String token = token_type + " " + access_token;

        Map<String, String> json = new HashMap<String, String>();
        json.put("event_dt", event_dt);
        json.put("event_decs", event_desc);
        json.put("event_note", event_note);
        // event_name_diamond is the only field left out when null. The other fields are put in the
        // body even if they are null.
        if (event_name_diamond != null) {
            json.put("event_name_diamond", event_name_diamond);
        }
        json.put("image", image);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);
                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {

                }
                // The flag is the HTTP success check, and the payload is the raw body in both
                // outcomes.
                editTimeCapsuleEventObservable.setResult(HttpTask.isSuccess(responseCode), result);
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/" + product_id + "/time_capsules/" + capsule_event_id, "PUT", token);
    }


    /**
     * Sends a DELETE for one event and, on success, removes every cached entry of that product
     * with a matching id.
     */
    public void removeTimeCapsuleEvent(final String product_id, final Integer capsule_event_id) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String token_type = sharedPref.getString(context.getString(R.string.key_access_token_type), "");
        String access_token = sharedPref.getString(context.getString(R.string.key_access_token), "");
        String token = token_type + " " + access_token;
        HttpTask task = new HttpTask(null) {
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);
                String result = (String) resultMap.get("result");

                Integer responseCode = (Integer) resultMap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    // Observers are told once the local removal is written, with that write's
                    // result.
                    //remove from db
                    Document document = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                    Map<String, Object> updatedProperties = new HashMap<String, Object>();
                    if (document.getProperties() != null) {
                        updatedProperties.putAll(document.getProperties());
                    }
                    Map<String, Object> timeCapsules = (Map<String, Object>) updatedProperties.get("MyTimeCapsuleList");
                    List<Map<String, Object>> productTimeCapsules = timeCapsules == null ? null : (List<Map<String, Object>>) timeCapsules.get(product_id);
                    // A missing product map or list gives an empty iterator. The loop is then
                    // skipped and the unchanged properties are still written, so observers are
                    // still notified.
                    Iterator<Map<String, Object>> iter = productTimeCapsules == null ? Collections.<Map<String, Object>>emptyIterator() : productTimeCapsules.iterator();
                    while (iter.hasNext()) {
                        Map<String, Object> m = iter.next();
                        // The stored id is a Double from Gson, so it is cut to an int before
                        // comparing. For example, 42.0 becomes 42 and matches capsule_event_id 42.
                        Integer cei = ((Double) m.get("capsule_event_id")).intValue();
                        if (cei.intValue() == capsule_event_id) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException. Duplicate entries with the same id
                            // are all removed.
                            iter.remove();
                        }
                    }
                    new DatabaseTask(document) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            removeTimeCapsuleEventObservable.setResult(result, null);
                        }
                    }.execute(updatedProperties);
                } else {
                    // On failure the cache is left as it was and observers get false with no
                    // payload.
                    removeTimeCapsuleEventObservable.setResult(false, null);
                }
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/" + product_id + "/time_capsules/" + capsule_event_id, "DELETE", token);
    }
}
