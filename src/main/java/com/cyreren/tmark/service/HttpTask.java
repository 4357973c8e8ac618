/*
 * Runs one HTTP request on a background thread and returns its status code and body text in a map.
 * The caller passes an optional map to the constructor, which Gson turns into a JSON request body,
 * then executes the task with the URL, the method and an optional Authorization value.
 * doInBackground sends the request and uses isSuccess to choose between the normal stream and the
 * error stream for the body. onPostExecute does nothing with the map.
 */
package com.cyreren.tmark.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpTask extends AsyncTask<String, Integer, Map<String, Object>> {

    private static final String TAG = "PSP";

    public static final String HTTP_GET = "GET";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";
    public static final String KEY_RESULT = "result";
    public static final String KEY_RESPONSECODE = "responseCode";

    /**
     * Request body; when null, output is never enabled and the request carries no body.
     */
    Map json;

    public HttpTask(Map json) {
        this.json = json;
    }

    /**
     * Only 200, 201, 202 and 204 count as success. Any other code, such as 404, makes the body be
     * read from the error stream.
     */
    public static boolean isSuccess(Integer responseCode) {
        return responseCode == 200 || responseCode == 201
                || responseCode == 202 || responseCode == 204;
    }

    // params: [0] URL, [1] HTTP method, [2] optional Authorization header value
    @Override
    protected Map<String, Object> doInBackground(String... params) {
        HttpURLConnection connection = null;
        InputStream is = null;
        // Keeps 0 and a null result if an exception happens before a response arrives. Since
        // isSuccess(0) is false, such a failure reads as unsuccessful.
        Integer responseCode = 0;
        String result = null;
        BufferedReader reader = null;
        Map<String, Object> response = new HashMap<String, Object>();

        try {
            URL serviceUrl = null;
            try {
                Log.d("TIMEOUTERR", "URL: " + params[0]);
                serviceUrl = new URL(params[0]);

            } catch (Exception ex) {
                throw ex;
            }
            connection = (HttpURLConnection) serviceUrl.openConnection();
            // Both limits are 15000 ms, i.e. 15 seconds; exceeding either throws and lands in the
            // outer catch.
            connection.setConnectTimeout(15000) ;
            connection.setReadTimeout(15000) ;
            connection.setRequestMethod(params[1]);
            connection.setDoInput(true);

            // Must be set before connect(), or getOutputStream below would fail.
            if(json != null)
                connection.setDoOutput(true);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("charset", "utf-8");

            try {
                // A missing third parameter throws ArrayIndexOutOfBoundsException and an empty
                // string is skipped; in both cases no Authorization header is sent.
                if (!"".equals(params[2])) {
                    String authorization = params[2];
                    connection.setRequestProperty("Authorization", authorization);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                // no authorization parameter supplied
            }

            connection.connect();
            if(json != null) {
                OutputStream os = connection.getOutputStream();

                Gson gson = new GsonBuilder().create();
                String str_json = gson.toJson(json);
                Log.d(TAG,"params : "+ str_json);
                os.write(str_json.getBytes());
                os.flush();
                os.close();
            }

            responseCode = connection.getResponseCode();
            Log.i(TAG, "Response code : " + responseCode);

            if(isSuccess(responseCode)) {
                is = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str;
                StringBuffer sb = new StringBuffer();
                // readLine drops line terminators, so a multi-line body comes back joined with no
                // newlines.
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                result = sb.toString();
            } else {
                is = connection.getErrorStream();
                reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str;
                StringBuffer sb = new StringBuffer();
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                Log.e(TAG, params[1] + " HTTP error URL -" + params[0] + " ; " + connection.getResponseCode() + " : " + sb.toString());
                result = sb.toString();
            }

        } catch (Exception ex) {
            // Failures are logged and swallowed, so the map below is still returned with whatever
            // code and result were reached.
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            // Runs on success and failure alike, closing the reader, then the stream, then the
            // connection.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The map always holds both keys; result may be null.
        response.put(KEY_RESULT, result);
        response.put(KEY_RESPONSECODE, responseCode);
        return response;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Logs only the first value passed.
        Log.d(TAG, "Progress " + progress[0]);
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
    }
}
