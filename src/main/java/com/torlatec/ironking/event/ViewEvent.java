package com.torlatec.ironking.event;

/**
 * Posted to show (true) or hide (false) the edit button, i.e. whether the message list has rows.
 */
public class ViewEvent {

    private boolean visible;

    public ViewEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
