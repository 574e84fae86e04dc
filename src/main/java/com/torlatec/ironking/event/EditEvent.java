package com.torlatec.ironking.event;

/**
 * Posted when the message list enters (true) or leaves (false) edit mode.
 */
public class EditEvent {

    private boolean editable;

    public EditEvent(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }
}
