/*
 * Holds a login access token and open id as passed to the constructor, and returns them through
 * the two getters.
 */
package com.cyreren.tmark.event;

public class WeChatLoggedInEvent {
    private String _access_token;
    private String _open_id;
    public WeChatLoggedInEvent(String access_token, String open_id) {
        this._access_token = access_token;
        this._open_id = open_id;
    }

    public String get_access_token() {
        return _access_token;
    }

    public String get_open_id() {
        return _open_id;
    }
}
