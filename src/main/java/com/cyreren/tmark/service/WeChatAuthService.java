/*
 * Requests an OAuth access token from an external authorization server, using the host, app id and
 * app secret held in string resources. requestAccessToken builds the GET URL from the
 * authorization code and sends it through an HttpTask. The callback reports to
 * requestAccessTokenObservable, which observers join with addRequestAccessTokenObserver.
 */
package com.cyreren.tmark.service;

import android.content.Context;

import com.cyreren.tmark.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeChatAuthService {

    /**
     * Path fragments that are appended to the wx_api_host resource string.
     */
    private final static String API_GET_ACCESS_TOKEN = "/sns/oauth2/access_token?appid=";
    private final static String API_GET_USER_INFO = "/sns/userinfo?access_token=";
    private HttpObservable requestAccessTokenObservable;
    private HttpObservable getUserInfoObservable;

    private Context context;

    public WeChatAuthService(Context c) {
        requestAccessTokenObservable = new HttpObservable();
        getUserInfoObservable = new HttpObservable();
        this.context = c;
    }

    public void addRequestAccessTokenObserver(HttpObservable.HttpObserver observer) {
        this.requestAccessTokenObservable.addObserver(observer);
    }

    public void addGetUserInfoObserver(HttpObservable.HttpObserver observer) {
        this.getUserInfoObservable.addObserver(observer);
    }

    /**
     * The code is inserted into the query as given, with grant_type set to authorization_code. No
     * authorization header argument is passed to execute.
     */
    public void requestAccessToken(String code) {
        HttpTask task = new HttpTask(null) {
            @Override
            protected void onPostExecute(Map<String, Object> resultMap) {
                super.onPostExecute(resultMap);
                String result = (String) resultMap.get("result");
                Integer responseCode = (Integer) resultMap.get("responseCode");
                if (HttpTask.isSuccess(responseCode)) {
                    try {
                        JSONTokener jsonTokener = new JSONTokener(result);
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        // getString throws JSONException when the body has no "errcode" field.
                        // That sends a normal token reply to the catch block.
                        String errorCode = jsonObject.getString("errcode");
                        // A body that has errcode still counts as success, and observers get the
                        // errcode value as a string.
                        requestAccessTokenObservable.setResult(true, errorCode);
                    } catch (JSONException e) {
                        // Here observers get true and the raw body, which holds the token reply.
                        requestAccessTokenObservable.setResult(true, result);
                    }
                } else {
                    // A non-success HTTP code gives false and no payload.
                    requestAccessTokenObservable.setResult(false, null);
                }
            }
        };
        task.execute(context.getString(R.string.wx_api_host) + API_GET_ACCESS_TOKEN + context.getString(R.string.wx_app_id) + "&secret=" + context.getString(R.string.wx_app_secret) + "&code=" + code + "&grant_type=authorization_code", "GET");
    }

}
