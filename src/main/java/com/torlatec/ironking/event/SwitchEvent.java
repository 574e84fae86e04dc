/*
 * Event object holding one private boolean, isSwitch, with the default constructor.
 */
package com.torlatec.ironking.event;

public class SwitchEvent {
	
	private boolean isSwitch;

}
