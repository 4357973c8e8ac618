/*
 * Keeps a member's product selection, product collection and per-product data in the local
 * Couchbase Lite database in step with a remote HTTP API. Each public operation reads the member
 * id and access token from SharedPreferences and starts an HttpTask. On success it copies the
 * target document's current properties into a fresh map, edits that map and hands it to a
 * DatabaseTask for that document. The outcome is then pushed to one of five HttpObservable
 * instances, so callers register an observer before starting the matching call. Selection entries
 * live in a list on the member document plus one document per product and member; collection
 * entries live in a second list on the member document; product detail and images share a document
 * keyed by the product id.
 */
package com.cyreren.tmark.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProductService {

    /**
     * Receives results from both addMySelectionProduct and addMyCollectionProductNFC, so an
     * observer registered here sees both kinds of add.
     */
    private HttpObservable addProductObservable;
    private HttpObservable removeProductObservable;
    /**
     * Fed only by getProductDetail.
     */
    private HttpObservable productDetailObservable;
    /**
     * Fed by both saveMySelectionProductImage and getProductImage.
     */
    private HttpObservable productImageObservable;
    private HttpObservable getMyCollectionObservable;

    /**
     * Static, so every instance shares one Context, and each new ProductService replaces the one
     * earlier instances use.
     */
    private static Context context;

    public ProductService(Context c) {
        super();
        addProductObservable = new HttpObservable();
        removeProductObservable = new HttpObservable();
        productDetailObservable = new HttpObservable();
        productImageObservable = new HttpObservable();
        getMyCollectionObservable = new HttpObservable();
        context = c;
    }

    public void addAddProductObserver(HttpObservable.HttpObserver observer) {
        this.addProductObservable.addObserver(observer);
    }

    /**
     * Registers for the results of removeMyCollectionProduct.
     */
    public void addRemoveProductObservable(HttpObservable.HttpObserver observer) {
        this.removeProductObservable.addObserver(observer);
    }

    public void addProductDetailObserver(HttpObservable.HttpObserver observer) {
        this.productDetailObservable.addObserver(observer);
    }

    public void addProductImageObserver(HttpObservable.HttpObserver observer) {
        this.productImageObservable.addObserver(observer);
    }

    public void addGetMyCollectionObserver(HttpObservable.HttpObserver observer) {
        this.getMyCollectionObservable.addObserver(observer);
    }

    /**
     * Returns the member's selection list with expired entries removed, or null when the member
     * document or its selection list does not exist. getExistingDocument is used so a missing
     * member document is not created here.
     */
    public List<Map<String, Object>> getMySelectionProducts() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");

        Document doc = TMarkApplication.getDatabaseInstance().getExistingDocument(member_id);
        List<Map<String, Object>> list = null;
        if (doc != null) {
            list = (List<Map<String, Object>>) doc.getProperty(context.getString(R.string.id_my_selection));
            if (list != null) {
                List<String> removeList = new LinkedList<String>();
                // An entry is dropped when now is later than its expiry; for example, with
                // expire_date 1000 and now 2000 the entry goes, while an expire_date of exactly
                // now stays.
                for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext(); ) {
                    Map<String, Object> m = it.next();
                    Calendar now = Calendar.getInstance();
                    Calendar c = Calendar.getInstance();
                    // Expects a Long in epoch milliseconds, the form addMySelectionProduct stores.
                    c.setTimeInMillis((Long) m.get("expire_date"));
                    if (now.getTimeInMillis() > c.getTimeInMillis()) {
                        String productId = (String) m.get("product_id");
                        removeList.add(productId);
                        it.remove();
                    }
                }
                // The database updates run after the loop ends, with one removeMySelectionProduct
                // call for each expired id. Each call reloads the member document and writes its
                // own filtered copy.
                for (String pId : removeList) {
                    removeMySelectionProduct(pId);
                }
            }
        }

        return list;
    }

    /**
     * Returns true only when the scanned text parses as JSON and matches the schema in assets. The
     * schema is read again on every call. Malformed JSON in scanResult raises a Jackson exception
     * that is an IOException, so it is logged and reported as false, the same as a schema read
     * failure.
     */
    public boolean validMySelectionProduct(String scanResult) {
        boolean isValid = false;
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonSchemaFactory jsonSchemaFactory = JsonSchemaFactory.byDefault();

            InputStream is = context.getAssets().open("json_schema_my_selection_product_info.json");
            JsonNode schemaNode = mapper.readTree(is);
            is.close();
            JsonSchema schema = jsonSchemaFactory.getJsonSchema(schemaNode);

            JsonNode resultNode = mapper.readTree(scanResult);
            ProcessingReport pr = schema.validate(resultNode);
            Log.d("PSP", "PR   - " + pr);
            isValid = pr.isSuccess();

        } catch (IOException ioe) {
            Log.e("PSP", "Read schema error", ioe);
        } catch (ProcessingException pe) {
            Log.e("PSP", "ProcessingError", pe);
        }

        return isValid;
    }

    /**
     * Posts the scanned product to the member's selection endpoint. On success it writes two
     * documents: a new entry in the member's selection list, then a per-product document holding
     * the scan data and the server reply. Only the second write's outcome reaches
     * addProductObservable.
     */
    public void addMySelectionProduct(final Map qr_data) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        // The Authorization value is token type, one space, then token. For example, type "T" and
        // token "X" give "T X", and with neither stored it is a single space.
        String accessToken = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");

        Map<String, Object> json = new HashMap<String, Object>();
        json.put("uhf_uid", (String) qr_data.get("uhf_uid"));
        // The casts expect Double, which Gson produces for every number in an untyped map; for
        // example, 12.0 is sent as 12.
        json.put("store_id", ((Double) qr_data.get("store_id")).intValue());
        json.put("product_client_code", ((Double) qr_data.get("product_client_code")).intValue());

        HttpTask task = new HttpTask(json) {

            // The raw Map parameter means the calls below use unchecked casts on the "result" and
            // "responseCode" entries.
            protected void onPostExecute(Map map) {
                super.onPostExecute(map);
                String result = (String) map.get("result");
                Integer responseCode = (Integer) map.get("responseCode");

                if (isSuccess(responseCode)) {
                    // The reply must carry string fields product_id and expire_date; expire_date
                    // must be a string that TMarkApplication.df can parse.
                    Map<String, Object> m = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    final String product_id = (String) m.get("product_id");
                    final String str_expire_date = (String) m.get("expire_date");

                    // getDocument creates the member document when it is missing, and a new
                    // document has null properties, hence the guard before copying.
                    Document doc = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                    final Map<String, Object> updatedProperties = new HashMap<String, Object>();
                    if (doc.getProperties() != null) updatedProperties.putAll(doc.getProperties());
                    // A missing selection list is replaced by an empty one in the copy, so the
                    // duplicate scan and the append below always have a list.
                    if (doc.getProperty(context.getString(R.string.id_my_selection)) == null) {
                        updatedProperties.put(context.getString(R.string.id_my_selection), new LinkedList<Map<String, Object>>());
                    }
                    List<Map<String, Object>> list = (List<Map<String, Object>>) updatedProperties.get(context.getString(R.string.id_my_selection));
                    // the product is already in the selection
                    for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext(); ) {
                        Map<String, Object> m0 = it.next();
                        if (m0.get("product_id").equals(m.get("product_id"))) {
                            // A duplicate reports FALSE with a null payload and writes nothing. An
                            // HTTP failure instead passes the response code, which lets observers
                            // tell the two apart.
                            addProductObservable.setResult(Boolean.FALSE, null);
                            return;
                        }
                    }

                    Map<String, Object> newMySelection = new HashMap<String, Object>();
                    newMySelection.put("product_id", product_id);
                    // add_dt is the local time of the add in epoch milliseconds; it is not taken
                    // from the server.
                    newMySelection.put("add_dt", Calendar.getInstance().getTimeInMillis());

                    try {
                        // The server's date string is turned into epoch milliseconds. If parsing
                        // fails, nothing is stored and the add fails.
                        newMySelection.put("expire_date", TMarkApplication.df.parse(str_expire_date).getTime());
                    } catch (ParseException pe) {
                        addProductObservable.setResult(Boolean.FALSE, null);
                        return;
                    }
                    list.add(newMySelection);

                    // The write of the member document has no callback of its own, so its success
                    // or failure is not reported.
                    DatabaseTask databaseTask = new DatabaseTask(doc) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                        }
                    };
                    databaseTask.execute(updatedProperties);

                    // The per-product document id is the prefix resource, the product id, a hyphen
                    // and the member id; for example, product 42 for member 7 gives prefix +
                    // "42-7".
                    Document mySelectionProductDoc = TMarkApplication.getDatabaseInstance().getDocument(context.getString(R.string.id_my_selection_product_prefix) + product_id + "-" + member_id);
                    final Map<String, Object> updatedMySelectionProductProperties = new HashMap<String, Object>();
                    if (mySelectionProductDoc.getProperties() != null)
                        updatedMySelectionProductProperties.putAll(mySelectionProductDoc.getProperties());
                    // Stores the scan map as given and the server reply map, replacing earlier
                    // values under these keys while keeping other properties such as PhotoImage.
                    updatedMySelectionProductProperties.put("MySelectionProductDetail", qr_data);
                    updatedMySelectionProductProperties.put("MySelectionProductInfo", m);

                    databaseTask = new DatabaseTask(mySelectionProductDoc) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            // Observers receive the write result with the product id as payload.
                            addProductObservable.setResult(aBoolean, product_id);
                        }
                    };
                    databaseTask.execute(updatedMySelectionProductProperties);
                } else {
                    // On an HTTP failure the payload is the Integer response code.
                    addProductObservable.setResult(Boolean.FALSE, responseCode);
                }
            }
        };
        task.execute(new String[]{TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/selection", "POST", accessToken});
    }

    /**
     * PNG is lossless, so the quality argument 100 does not change the output. The bytes go to the
     * byte-array overload, which stores them.
     */
    public void saveMySelectionProductImage(final String product_id, Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        saveMySelectionProductImage(product_id, byteArray);
    }

    /**
     * Stores the image as Base64 text under PhotoImage in the per-product selection document,
     * using the same id scheme as addMySelectionProduct. Other properties of that document are
     * kept. Base64.DEFAULT wraps the output with line breaks.
     */
    public void saveMySelectionProductImage(final String product_id, byte[] byteArray) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");

        Document mySelectionProductDoc = TMarkApplication.getDatabaseInstance().getDocument(context.getString(R.string.id_my_selection_product_prefix) + product_id + "-" + member_id);
        final Map<String, Object> updatedMySelectionProductProperties = new HashMap<String, Object>();
        if (mySelectionProductDoc.getProperties() != null)
            updatedMySelectionProductProperties.putAll(mySelectionProductDoc.getProperties());

        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        updatedMySelectionProductProperties.put("PhotoImage", encoded);
        DatabaseTask databaseTask = new DatabaseTask(mySelectionProductDoc) {
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Reports the write result with the product id, on the same observable
                // getProductImage uses.
                productImageObservable.setResult(aBoolean, product_id);
            }

        };
        databaseTask.execute(updatedMySelectionProductProperties);
    }

    /**
     * Fetches the member's whole collection from the server and replaces the cached collection
     * list on the member document with it. Observers get the parsed list on success or the raw
     * response text on failure. Database compaction runs first, and any failure from it is
     * ignored.
     */
    public void getMyCollectionProducts() {

        try {
            TMarkApplication.getDatabaseInstance().compact();
        } catch (CouchbaseLiteException e) {
        }

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String accessToken = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");

        HttpTask task = new HttpTask(null) {

            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);

                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");

                if (isSuccess(responseCode)) {
                    // Gson turns numbers in these maps into Double values, so code that reads them
                    // back has to cast accordingly.
                    final List<Map<String, Object>> list = new Gson().fromJson(result, new TypeToken<List<Map<String, Object>>>() {}.getType());

                    Document doc = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                    final Map<String, Object> updatedProperties = new HashMap<>();
                    if (doc.getProperties() != null) updatedProperties.putAll(doc.getProperties());

                    // The server list replaces the stored list outright, so local entries absent
                    // from the reply are dropped.
                    updatedProperties.put(context.getString(R.string.id_my_collection), list);

                    DatabaseTask databaseTask = new DatabaseTask(doc) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            getMyCollectionObservable.setResult(aBoolean, list);
                        }
                    };
                    databaseTask.execute(updatedProperties);
                } else {
                    getMyCollectionObservable.setResult(Boolean.FALSE, result);
                }
            }
        };
        task.execute(new String[]{TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection", "GET", accessToken});
    }

    /**
     * Reads only the cached collection and makes no network call. It returns null when no list is
     * stored; a NullPointerException during the lookup is swallowed and also yields null.
     */
    public List<Map<String, Object>> getMyCollectionProductsFromDB() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");

        Document doc = TMarkApplication.getDatabaseInstance().getDocument(member_id);
        List<Map<String, Object>> list = null;
        try {
            list = (List<Map<String, Object>>) doc.getProperty(context.getString(R.string.id_my_collection));
        } catch (NullPointerException e) {
        }
        return list;
    }

    /**
     * Registers a collection item read over NFC by posting its uid and message. On success the
     * server's reply map becomes the collection entry for its product_id. The write result and
     * that map go to addProductObservable; on failure the payload is the raw response text.
     */
    public void addMyCollectionProductNFC(String nfc_uid, String nfc_enc_msg) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String accessToken = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");

        Map<String, String> json = new HashMap<String, String>();
        json.put("nfc_uid", nfc_uid);
        json.put("nfc_enc_msg", nfc_enc_msg);

        HttpTask task = new HttpTask(json) {

            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);
                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");


                if (isSuccess(responseCode)) {

                    final Map<String, Object> m = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                    }.getType());

                    String product_id = (String) m.get("product_id");

                    Document doc = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                    final Map<String, Object> updatedProperties = new HashMap<>();
                    if (doc.getProperties() != null) updatedProperties.putAll(doc.getProperties());

                    // Creates the list in the copy when absent. Otherwise it removes every entry
                    // with the same product_id, so the new entry replaces it at the end; for
                    // example, [A, B] with a reply for A becomes [B, A'].
                    List<Map<String, Object>> myCollection = (List<Map<String, Object>>) updatedProperties.get(context.getString(R.string.id_my_collection));
                    if (myCollection == null) {
                        myCollection = new LinkedList<Map<String, Object>>();
                        updatedProperties.put(context.getString(R.string.id_my_collection), myCollection);
                    } else {
                        for (Iterator<Map<String, Object>> it = myCollection.iterator(); it.hasNext(); ) {
                            Map<String, Object> m0 = it.next();
                            // Every stored entry must carry a product_id, since it is dereferenced
                            // for the comparison.
                            if (m0.get("product_id").equals(product_id)) {
                                it.remove();
                            }
                        }

                    }
                    myCollection.add(m);

                    DatabaseTask databaseTask = new DatabaseTask(doc) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            addProductObservable.setResult(aBoolean, m);
                        }
                    };
                    databaseTask.execute(updatedProperties);

                } else {
                    addProductObservable.setResult(Boolean.FALSE, result);
                }
            }
        };
        task.execute(new String[]{TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/nfc", "POST", accessToken});
    }

    /**
     * Removes a product from the local selection only, with no HTTP call and no observer. It needs
     * the member document to exist with a selection list, and removes every entry with a matching
     * product_id.
     */
    public void removeMySelectionProduct(String product_id) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
            String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");

            Document memberDoc = TMarkApplication.getDatabaseInstance().getDocument(member_id);
            final Map<String, Object> updatedProperties = new HashMap<>();
            updatedProperties.putAll(memberDoc.getProperties());

            List<Map<String, Object>> mySelection = (List<Map<String, Object>>) updatedProperties.get(context.getString(R.string.id_my_selection));
            for (Iterator<Map<String, Object>> it = mySelection.iterator(); it.hasNext(); ) {
                Map<String, Object> m = it.next();
                if (m.get("product_id").equals(product_id)) it.remove();
            }

            // getExistingDocument avoids creating an empty document just to delete it. This delete
            // runs before the member write is queued, so if it throws, the selection list is not
            // rewritten and the error is only logged.
            Document productDetail = TMarkApplication.getDatabaseInstance().getExistingDocument(context.getString(R.string.id_my_selection_product_prefix) + product_id + "-" + member_id);
            if (productDetail != null) productDetail.delete();

            DatabaseTask databaseTask = new DatabaseTask(memberDoc);
            databaseTask.execute(updatedProperties);

        } catch (CouchbaseLiteException e) {
            Log.e("PSP", "Cannot remove my selection product " + product_id, e);
        }
    }

    /**
     * Deletes a product from the member's collection on the server, then updates local data. Only
     * a 204 response counts as success here, not the broader isSuccess check. On success the entry
     * leaves the collection list and its time-capsule key is nulled. Once the member write
     * finishes, the product's own document is deleted.
     */
    public void removeMyCollectionProduct(final String product_id) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        final String member_id = sharedPref.getString(context.getString(R.string.key_member_id), "");
        String accessToken = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");

        HttpTask task = new HttpTask(null) {

            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);

                String s = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");

                if (responseCode == 204) {

                    Document memberDoc = TMarkApplication.getDatabaseInstance().getDocument(member_id);
                    final Map<String, Object> updatedProperties = new HashMap<>();
                    updatedProperties.putAll(memberDoc.getProperties());

                    // Every entry in the collection list must have a product_id; all matching
                    // entries are removed.
                    List<Map<String, String>> myCollection = (List<Map<String, String>>) updatedProperties.get(context.getString(R.string.id_my_collection));
                    for (Iterator<Map<String, String>> it = myCollection.iterator(); it.hasNext(); ) {
                        Map<String, String> m = it.next();
                        if (m.get("product_id").equals(product_id)) it.remove();
                    }

                    Map timeCapsules = (Map) updatedProperties.get("MyTimeCapsuleList");
                    if (timeCapsules != null) {
                        // Puts a null value rather than removing the key, so the map keeps an
                        // entry for this product id.
                        timeCapsules.put(product_id, null);
                    }


                    DatabaseTask databaseTask = new DatabaseTask(memberDoc) {
                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);

                            // Deletion errors are ignored, and TRUE is reported once the member
                            // write task finishes, whatever Boolean that task passed back.
                            Document productDoc = TMarkApplication.getDatabaseInstance().getDocument(product_id);
                            if (productDoc != null) {
                                try {
                                    productDoc.delete();
                                } catch (Exception e) {
                                }
                            }

                            removeProductObservable.setResult(Boolean.TRUE, product_id);
                        }
                    };
                    databaseTask.execute(updatedProperties);
                } else {
                    // Any status other than 204 reports FALSE with a null payload.
                    removeProductObservable.setResult(Boolean.FALSE, null);
                }
            }
        };
        task.execute(new String[]{TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/" + product_id, "DELETE", accessToken});
    }

    /**
     * Returns the stored properties of the product document, or null when it does not exist.
     * getExistingDocument means no empty document is created by the lookup.
     */
    public Map<String, Object> getProductFromDB(String product_id) {

        Document product = TMarkApplication.getDatabaseInstance().getExistingDocument(product_id);
        return product != null ? product.getProperties() : null;
    }

    /**
     * Fetches product details and stores them under product_detail in the document keyed by the
     * product id, keeping other properties such as product_images. Observers always get the
     * product id, on success and on failure.
     */
    public void getProductDetail(final String product_id) {

        HttpTask task = new HttpTask(null) {

            protected void onPostExecute(Map map) {
                super.onPostExecute(map);
                String result = (String) map.get("result");
                Integer responseCode = (Integer) map.get("responseCode");
                if (isSuccess(responseCode)) {
                    Map<String, Object> m = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                    }.getType());

                    Document productDoc = TMarkApplication.getDatabaseInstance().getDocument(product_id);
                    final Map<String, Object> updatedProperties = new HashMap<String, Object>();
                    if (productDoc.getProperties() != null)
                        updatedProperties.putAll(productDoc.getProperties());
                    updatedProperties.put("product_detail", m);
                    DatabaseTask databaseTask = new DatabaseTask(productDoc) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            productDetailObservable.setResult(result, product_id);
                        }
                    };
                    databaseTask.execute(updatedProperties);
                } else {
                    productDetailObservable.setResult(Boolean.FALSE, product_id);
                }
            }
        };

        // The token is read here, after the task object is built but before it runs, so it is
        // current at the time of the request.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");

        task.execute(new String[]{TMarkApplication.getAPI_HOST() + "/products/" + product_id, "GET", accessToken});
    }

    /**
     * Fetches product images and stores the reply map under product_images in the same product
     * document that getProductDetail writes. Results go to productImageObservable with the product
     * id as payload.
     */
    public void getProductImage(final String product_id) {
        HttpTask task = new HttpTask(null) {

            protected void onPostExecute(Map map) {
                super.onPostExecute(map);
                String result = (String) map.get("result");
                Integer responseCode = (Integer) map.get("responseCode");
                Log.d("1234", product_id);
                if (isSuccess(responseCode)) {
                    Map<String, Object> m = new Gson().fromJson(result, new TypeToken<Map<String, Object>>() {
                    }.getType());

                    Document productDoc = TMarkApplication.getDatabaseInstance().getDocument(product_id);
                    final Map<String, Object> updatedProperties = new HashMap<String, Object>();
                    if (productDoc.getProperties() != null)
                        updatedProperties.putAll(productDoc.getProperties());

                    // Replaces any earlier images map as a whole and leaves product_detail
                    // untouched.
                    updatedProperties.put("product_images", m);
                    DatabaseTask databaseTask = new DatabaseTask(productDoc) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            productImageObservable.setResult(result, product_id);
                        }
                    };
                    databaseTask.execute(updatedProperties);
                } else {
                    productImageObservable.setResult(Boolean.FALSE, product_id);
                }
            }
        };

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " " + sharedPref.getString(context.getString(R.string.key_access_token), "");

        task.execute(new String[]{TMarkApplication.getAPI_HOST() + "/products/" + product_id + "/images", "GET", accessToken});
    }
}
