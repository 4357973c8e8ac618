/*
 * Adds a product to a member's collection through three separate HttpObservable channels: a
 * scanned token, the product registration, and a token request. Callers register HttpObserver
 * instances on the channel they need and then call the matching method, and each outcome reaches
 * them through setResult. Both web calls read the member id, token type and token from the app's
 * private shared preferences, then run an HttpTask. On a success response they pass on the body's
 * "errors" string; on any other response they pass the raw body with failure.
 */
package com.cyreren.tmark.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthorizeMemberAddCollectionService {
    /**
     * Used only to reach shared preferences and string resources for the two web calls.
     */
    private Context context;
    //region Observables
    private HttpObservable scanAuthTokenObservable = new HttpObservable();
    private HttpObservable addProductObservable = new HttpObservable();
    private HttpObservable requestAuthTokenObservable = new HttpObservable();
    //endregion

    public AuthorizeMemberAddCollectionService(Context context) {
        this.context = context;
    }

    public void addScanAuthTokenObserver(HttpObservable.HttpObserver observer) {
        scanAuthTokenObservable.addObserver(observer);
    }

    public void addAddProductObserver(HttpObservable.HttpObserver observer) {
        addProductObservable.addObserver(observer);
    }

    public void addRequestTokenObserver(HttpObservable.HttpObserver observer) {
        requestAuthTokenObservable.addObserver(observer);
    }

    /**
     * Makes no network call: an empty string reports failure with null data, and any other
     * non-empty string reports success with that string as the token.
     */
    public void readAuthTokenFromQRCode(String qr_data) {
        String auth_token = qr_data;
        // An exception raised while notifying, including one thrown by an observer, is only
        // logged.
        try {
            if("".equals(auth_token)) {
                scanAuthTokenObservable.setResult(false,null );
            } else {
                Log.d("auth_token",auth_token);
                scanAuthTokenObservable.setResult(true, auth_token);
            }
        } catch (Exception e) {
            // log the exception
            Log.d("QRCode Error" ,e.toString(),e);
        }
    }

    public void addMyCollectionProductNFC(String nfc_uid, String nfc_enc_msg, String auth_token) {

        //Read Access token
        SharedPreferences sharedPref = this.context.getSharedPreferences(
                this.context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        // Missing values read as empty. With no member id the path becomes
        // /members//collection/auth_reg, and with no token type or token the header value is a
        // single space.
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id),"");
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " "
                + sharedPref.getString(context.getString(R.string.key_access_token),"");

        // The three values are put in as given, and HashMap accepts nulls.
        Map<String, String> json = new HashMap<String, String>();
        json.put("nfc_uid", nfc_uid);
        json.put("nfc_enc_msg", nfc_enc_msg);
        json.put("auth_token", auth_token);

        //Call HttpTask write to WebAPI
        HttpTask task = new HttpTask(json){
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);

                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                // On success, observers receive the JSON object's "errors" string as data, so a
                // success can still carry error text.
                if (isSuccess(responseCode)) {
                    try{
                        JSONTokener tokenizer = new JSONTokener(result);
                        JSONObject jsonObj = (JSONObject) tokenizer.nextValue();
                        String response = jsonObj.getString("errors");

                        addProductObservable.setResult(true, response);
                    } catch (JSONException | ClassCastException e) {
                        // A body that is not a JSON object, or that lacks "errors", is reported raw
                        // and still counted as success.
                        addProductObservable.setResult(true, result);
                    }
                } else {
                    addProductObservable.setResult(false, result);
                }
            }
        };
        // Posts to the API host with the pre-built header; the reply is handled by onPostExecute
        // above.
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/collection/auth_reg","POST",authHeader);
    }

    /**
     * Sends a GET with null content and reports the same way as addMyCollectionProductNFC: the
     * "errors" string on success, or the raw body when the reply is not a JSON object with that
     * key.
     */
    public void requestAuthTokenFromAPI() {

        //Read Access token
        SharedPreferences sharedPref = this.context.getSharedPreferences(
                this.context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        String member_id = sharedPref.getString(context.getString(R.string.key_member_id),"");
        String authHeader = sharedPref.getString(context.getString(R.string.key_access_token_type), "") + " "
                + sharedPref.getString(context.getString(R.string.key_access_token),"");

        //Call HttpTask write to WebAPI
        HttpTask task = new HttpTask(null){
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);

                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                if (isSuccess(responseCode)) {
                    try{
                        JSONTokener tokenizer = new JSONTokener(result);
                        JSONObject jsonObj = (JSONObject) tokenizer.nextValue();
                        String response = jsonObj.getString("errors");

                        requestAuthTokenObservable.setResult(true, response);
                    } catch (JSONException | ClassCastException e) {
                        requestAuthTokenObservable.setResult(true, result);
                    }
                } else {
                    // On a non-success code, the raw body goes to observers as failure data.
                    requestAuthTokenObservable.setResult(false, result);
                }
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/members/" + member_id + "/authorization/collection","GET",authHeader);
    }
}
