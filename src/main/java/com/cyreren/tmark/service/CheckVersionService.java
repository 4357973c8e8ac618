/*
 * Fetches the latest Android app version from the API. Callers register an observer with
 * addCheckLatestAppVersion and then call getVersion. Observers receive the "app_version" string on
 * success, or null data on failure.
 */
package com.cyreren.tmark.service;

import android.util.Log;

import com.cyreren.tmark.TMarkApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckVersionService {
    private final static String API_GET_LATEST_APP_VERSION = "/apps/android/version";

    //region Observables
    private HttpObservable getLatestAppVersion = new HttpObservable();
    //endregion

    public void addCheckLatestAppVersion(HttpObservable.HttpObserver observer) {
        getLatestAppVersion.addObserver(observer);
    }

    /**
     * Each call starts a new HttpTask, and observers are notified once when its reply arrives.
     */
    public void getVersion() {
        HttpTask task = new HttpTask(null) {
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);

                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                // Every failure path passes null rather than the body, so observers never see the
                // server's reply. For example, a bare JSON string body raises ClassCastException
                // and is handled like an error code.
                if (isSuccess(responseCode)) {
                    try{
                        JSONTokener tokenizer = new JSONTokener(result);
                        JSONObject jsonObj = (JSONObject) tokenizer.nextValue();
                        String app_version = jsonObj.getString("app_version");

                        getLatestAppVersion.setResult(true, app_version);
                    } catch (JSONException | ClassCastException e) {
                        // A reply that is not a JSON object with the version fails like an error
                        // response.
                        Log.e("PSP", e.getMessage(), e);
                        getLatestAppVersion.setResult(false, null);
                    }
                } else {
                    getLatestAppVersion.setResult(false, null);
                }
            }
        };

        // No stored token is read for this request; the header argument is an empty string.
        task.execute(TMarkApplication.getAPI_HOST() + API_GET_LATEST_APP_VERSION, "GET","");
    }
}
