package com.torlatec.ironking.ui.swipemenu;

/**
 * Mode for left or right view.
 * 
 */
public enum Mode {

    /**
     * You can't slide to left or right.
     */
    DISABLE,

    /**
     * Only can slide to menu view.
     */
    ENABLE;

}
