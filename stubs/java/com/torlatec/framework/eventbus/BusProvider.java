package com.torlatec.framework.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in for the maker's framework piece eventbus.BusProvider: the one event bus of the app.
 */
public final class BusProvider {

    private BusProvider() {
    }

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
