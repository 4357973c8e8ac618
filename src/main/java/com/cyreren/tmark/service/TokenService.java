/*
 * Gets and stores API tokens for the app. requestGuestToken posts client and device details to get
 * a guest token. requestFreshToken exchanges the stored refresh token for a new access token and a
 * new refresh token. Each success writes the token, its type and an absolute expiry time in
 * milliseconds to SharedPreferences. isGuestTokenExpired and isAccessTokenExpired read those
 * expiry times back. Results go to two separate observables.
 */
package com.cyreren.tmark.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cyreren.tmark.R;
import com.cyreren.tmark.TMarkApplication;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TokenService {

    private HttpObservable requestGuestTokenObservable = new HttpObservable();
    private HttpObservable requestFreshTokenObservable = new HttpObservable();

    /**
     * These static finals are read through the application context when the class loads, so
     * TMarkApplication's context must already exist before this class is first used.
     */
    private static final String android_client_id = TMarkApplication.getContext().getString(R.string.android_client_id);
    private static final String android_client_secret = TMarkApplication.getContext().getString(R.string.android_client_secret);

    private String android_os;
    private String android_id;

    /**
     * The field is static, so each new TokenService replaces the context used by every instance,
     * including callbacks still pending.
     */
    private static Context context;

    public TokenService(Context c) {
        context = c;
        // The device id and the OS string are sent as device_id and device_os in both token
        // requests.
        android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The release string and the SDK level, separated by two spaces.
        android_os = Build.VERSION.RELEASE + "  " + Build.VERSION.SDK_INT;
    }

    public void addRequestGuestTokenObserver(HttpObservable.HttpObserver observer) {
        this.requestGuestTokenObservable.addObserver(observer);
    }

    public void addRequestFreshTokenObservable(HttpObservable.HttpObserver observer) {
        this.requestFreshTokenObservable.addObserver(observer);
    }

    /**
     * Posts the client credentials and device details, with no authorization header. On success it
     * stores the guest token, its type and its expiry.
     */
    public void requestGuestToken() {
        Map<String, String> json = new HashMap<String, String>();
        json.put("client_id", android_client_id);
        json.put("client_secret", android_client_secret);
        json.put("device_id", android_id);
        json.put("device_os", android_os);
        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map map) {
                super.onPostExecute(map);
                String result = (String) map.get("result");
                Integer responseCode = (Integer) map.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    try {
                        JSONTokener jsonTokener = new JSONTokener(result);
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        String token = jsonObject.getString("guest_token");
                        Long expire_in = jsonObject.getLong("expires_in");
                        String token_type = jsonObject.getString("token_type");
                        Log.d("PSP", "Token received expireIn " + expire_in + " token_type " + token_type);
                        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(context.getString(R.string.key_guest_token), token);
                        // expires_in is in seconds and is stored as an absolute time in
                        // milliseconds. For example, 3600 gives now + 3,600,000.
                        editor.putLong(context.getString(R.string.key_guest_token_expire_time), Calendar.getInstance().getTimeInMillis() + expire_in * 1000);
                        editor.putString(context.getString(R.string.key_guest_token_type), token_type);
                        // commit writes synchronously, so the new token is in preferences before
                        // observers are notified.
                        editor.commit();
                        // Observers get the raw response body. A parse failure or an HTTP failure
                        // passes null.
                        requestGuestTokenObservable.setResult(true, result);
                    } catch (JSONException e) {
                        Log.e("PSP", e.getMessage(), e);
                        requestGuestTokenObservable.setResult(false, null);
                    }
                } else {
                    requestGuestTokenObservable.setResult(false, null);
                }
            }
        };
        task.execute(TMarkApplication.getAPI_HOST() + "/tokens/guest", "POST", "");
    }

    public boolean isGuestTokenExpired() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        // With no stored expiry the default is 0, so this returns true and a guest token is
        // requested. A time equal to now still counts as not expired.
        long expire_time = sharedPref.getLong(context.getString(R.string.key_guest_token_expire_time), 0);
        Calendar now = Calendar.getInstance();
        Long now_time = now.getTimeInMillis();
        if (now_time > expire_time) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isAccessTokenExpired() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        // With no stored expiry the default is -1, and the method returns false. A missing access
        // token therefore reads as not expired.
        long expire_time = sharedPref.getLong(context.getString(R.string.key_access_token_expire_time), -1);
        if (expire_time != -1) {
            Calendar now = Calendar.getInstance();
            Long now_time = now.getTimeInMillis();
            if (now_time > expire_time) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void requestFreshToken() {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
        // "" is sent when no refresh token is stored.
        String refresh_token = sharedPref.getString(context.getString(R.string.key_refresh_token), "");

        Map<String, String> json = new HashMap<String, String>();
        json.put("client_id", android_client_id);
        json.put("client_secret", android_client_secret);
        json.put("device_id", android_id);
        json.put("device_os", android_os);
        json.put("refresh_token", refresh_token);

        HttpTask task = new HttpTask(json) {
            @Override
            protected void onPostExecute(Map map) {
                super.onPostExecute(map);
                String result = (String) map.get("result");
                Integer responseCode = (Integer) map.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    try {
                        JSONTokener jsonTokener = new JSONTokener(result);
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        String token = jsonObject.getString("access_token");
                        Long expire_in = jsonObject.getLong("expires_in");
                        // The response carries a new refresh token, which overwrites the stored
                        // one.
                        String refresh_token = jsonObject.getString("refresh_token");
                        String token_type = jsonObject.getString("token_type");

                        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(context.getString(R.string.key_access_token), token);
                        editor.putString(context.getString(R.string.key_refresh_token), refresh_token);
                        editor.putLong(context.getString(R.string.key_access_token_expire_time), Calendar.getInstance().getTimeInMillis() + expire_in * 1000);
                        editor.putString(context.getString(R.string.key_access_token_type), token_type);
                        editor.commit();
                        // Unlike the guest request, observers get the whole result map (body and
                        // responseCode) in every outcome.
                        requestFreshTokenObservable.setResult(true, map);
                    } catch (JSONException e) {
                        Log.e("PSP", e.getMessage(), e);
                        requestFreshTokenObservable.setResult(false, map);
                    }
                } else {
                    requestFreshTokenObservable.setResult(false, map);
                }

            }
        };

        task.execute(TMarkApplication.getAPI_HOST() + "/tokens/refresh", "POST", "");
    }

}
