/*
 * Loads a product's diamond list from the API and caches it in that product's local Couchbase Lite
 * document before telling observers. getProductDiamond sends a GET with the stored token header
 * through HttpTask. The parsed list is then written through a DatabaseTask, and only that save's
 * outcome drives the final notification.
 */
package com.cyreren.tmark.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.couchbase.lite.Document;
import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiamondService {
    /**
     * This field is static, so each constructor call replaces the context for all instances, and
     * getProductDiamond uses whichever was set last.
     */
    private static Context context;

    //region Observables
    private HttpObservable productDiamondObservable = new HttpObservable();
    //endregion

    public DiamondService(Context context) {
        DiamondService.context = context;
    }

    public void addProductDiamondObserver(HttpObservable.HttpObserver observer) {
        productDiamondObservable.addObserver(observer);
    }

    /**
     * product_id serves both as the URL path segment and as the local document id.
     */
    public void getProductDiamond(final String product_id) {
        HttpTask task = new HttpTask(null) {
            @Override
            protected void onPostExecute(Map map) {
                super.onPostExecute(map);

                String result = (String) map.get("result");
                Integer responseCode = (Integer) map.get("responseCode");

                // A non-success response, or a body that is not a list, notifies failure. On
                // success, the parsed list is stored on the product document.
                if (isSuccess(responseCode)) {
                    // The TypeToken keeps the generic type, so Gson builds a list of maps rather
                    // than raw objects.
                    Type listType = new TypeToken<List<Map<String,Object>>>(){}.getType();
                    Gson gson = new Gson();
                    final List<Map<String,Object>> json;
                    try {
                        json = gson.fromJson(result, listType);
                    } catch (JsonParseException e) {
                        productDiamondObservable.setResult(false, result);
                        return;
                    }

                    //Update Product Document
                    Document productDoc = TMarkApplication.getDatabaseInstance().getDocument(product_id);
                    // Starts from a copy of the current properties, including the revision id,
                    // because putProperties saves the whole map as the new revision; only
                    // product_diamonds is replaced.
                    Map<String, Object> updatedProperties = new HashMap<String, Object>();
                    if (productDoc.getProperties() != null) {
                        updatedProperties.putAll(productDoc.getProperties());
                    }
                    updatedProperties.put("product_diamonds", json);

                    // Observers are notified only after the save finishes, using the save's own
                    // flag, so a failed save reports failure while still passing the fetched list.
                    new DatabaseTask(productDoc) {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);

                            productDiamondObservable.setResult(result, json);
                        }
                    }.execute(updatedProperties);
                } else {
                    productDiamondObservable.setResult(false, result);
                }
            }
        };

        // Read before the request runs; a missing token type or token leaves a header value of a
        // single space.
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_name), Context.MODE_PRIVATE);

        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " "
                + sharedPref.getString(context.getString(R.string.key_access_token),"");

        task.execute(TMarkApplication.getAPI_HOST() + "/products/" + product_id + "/diamonds", "GET",authHeader);
    }
}
