package com.leo.privacyshare.widget.scroll;

/**
 * Told which way a list moves: EndlessScrollListener.STATE_SHOW (4097) when it scrolls back
 * up, so that hidden controls may show again, and STATE_HIDE (4098) when it scrolls on down.
 */
public interface ScrollStateListener {
    void onScrolling(int state);
}
