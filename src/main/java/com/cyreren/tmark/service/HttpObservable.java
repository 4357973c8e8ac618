/*
 * Wraps java.util.Observable so a service can report one request's outcome as a success flag plus
 * data. setResult packs both into a map, and HttpObserver unpacks it into success or fail,
 * followed by complete.
 */
package com.cyreren.tmark.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class HttpObservable extends Observable {

    public HttpObservable() { super();}

    public void setResult(boolean result, Object data) {
        // This must come first, because without it notifyObservers does nothing.
        setChanged();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("result", result);
        map.put("data", data);
        notifyObservers(map);
    }

    public static abstract class HttpObserver implements Observer {
        public abstract void success(Object data);
        public abstract void fail(Object data);
        public void complete(){};

        @Override
        public void update(Observable observable, Object data) {
            Map<String, Object> map = (Map<String, Object>) data;

            // A null argument, as from a plain notifyObservers() call, counts as failure with no
            // data.
            if (data != null) {
                Boolean result = (Boolean) map.get("result");
                Object d = map.get("data");

                if (result) {
                    success(d);
                } else {
                    fail(d);
                }
            } else {
                fail(null);
            }

            complete();
        }
    }
}
