// Stand-in for the media tool library (com.media.tool.callback): the listener GLMediaPlayer reports to.
// All calls arrive on the main looper.
package com.media.tool.callback;

public interface PlayerCallback {
    void onPrepared();

    void onCompletion();

    void onStopped();

    default void onFirstFrame() {
    }

    default void onPaused() {
    }

    default void onResumed() {
    }

    /** isBuffering true while the player waits for data; percent of the wanted buffer held. */
    default void onStateChanged(boolean isBuffering, int percent) {
    }

    /**
     * type 20: obj is a record (byte[]) carrying a location; 30: cur is the seconds of media held since
     * the source was set; 31: the duration given to startRecord has been recorded;
     * GLMediaPlayer.EVENT_ERROR: the source cannot be read, obj is the reason (String).
     */
    default void onEvent(int type, int cur, int total, Object obj) {
    }
}
