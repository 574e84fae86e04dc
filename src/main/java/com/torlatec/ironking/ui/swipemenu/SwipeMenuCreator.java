package com.torlatec.ironking.ui.swipemenu;

/**
 * Menu creator.
 * 
 */
public interface SwipeMenuCreator {

    /**
     * Create menu which is can see and can open with swipe gesture.
     * 
     * @param menu
     *            the container' menu.
     */
    void create(SwipeMenu menu);
}
