/*
 * Event with no fields, so posting it carries meaning through its type alone.
 */
package com.torlatec.ironking.event;

public class UpdateUnReadMessageCountEvent {

	public UpdateUnReadMessageCountEvent() {
	}

}
