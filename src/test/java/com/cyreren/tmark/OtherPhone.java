/*
 * Acts as a second member's client against a server at localhost port 18080. The constructor gets
 * a guest token with fixed client credentials, logs in with it, and keeps the member id and a
 * bearer access token, which member and authToken then send on paths under /members/<id>/. Every
 * request goes through the static call, which sends an optional JSON body and returns the JSON
 * answer as a map.
 */
package com.cyreren.tmark;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Another member's phone: calls the API server's replacement directly, as that member's app would.
 */
class OtherPhone {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final String auth;
    final String memberId;

    OtherPhone(String email, String password) throws Exception {
        Map<String, Object> client = new HashMap<>();
        client.put("client_id", "tmark-android");
        client.put("client_secret", "tmark-android-secret");
        Map<String, Object> guest = call("POST", "/tokens/guest", null, client);
        Map<String, Object> login = new HashMap<>();
        login.put("email", email);
        login.put("password", password);
        // Login needs the guest token as its bearer; the answer's token object supplies the
        // access_token that all later member requests send.
        Map<String, Object> member = call("POST", "/accounts/login/native", "Bearer " + guest.get("guest_token"), login);
        memberId = (String) member.get("member_id");
        auth = "Bearer " + ((Map<?, ?>) member.get("token")).get("access_token");
    }

    /** A request on this member's own path, e.g. "collection". */
    Map<String, Object> member(String method, String path, Map<String, Object> body) throws Exception {
        return call(method, "/members/" + memberId + "/" + path, auth, body);
    }

    String authToken() throws Exception {
        return (String) member("GET", "authorization/collection", null).get("auth_token");
    }

    static Map<String, Object> call(String method, String path, String auth, Map<String, Object> body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080" + path).openConnection();
        connection.setRequestMethod(method);
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.writeValueAsBytes(body));
            }
        }
        int code = connection.getResponseCode();
        // Any status of 300 or more throws with method, path and code, e.g. "POST /tokens/guest:
        // 401", so call returns only on success.
        if (code >= 300) {
            throw new IllegalStateException(method + " " + path + ": " + code);
        }
        // A 204 has no body to parse, so null is returned instead of a map.
        if (code == 204) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            Object value = JSON.readValue(in, Object.class);
            Map<String, Object> answer = new HashMap<>();
            // A JSON object comes back as its own map; any other value, such as an array, goes
            // under the key list, so [1, 2] comes back as {list=[1, 2]}.
            if (value instanceof Map) {
                answer.putAll((Map<String, Object>) value);
            } else {
                answer.put("list", value);
            }
            return answer;
        }
    }
}
