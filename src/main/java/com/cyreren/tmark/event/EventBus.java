/*
 * Every caller of getInstance gets the same static Bus, so posts reach all registered subscribers.
 */
package com.cyreren.tmark.event;

import com.squareup.otto.Bus;

/**
 * The app's one Otto bus. Events are posted and received on the main thread.
 */
public class EventBus {

    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
