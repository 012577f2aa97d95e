package com.taltara.common.logging;

/**
 * Keys of the key-value pairs added to log events.
 */
public final class LogConstants {

    public static final String LOG_KEY_ACTION = "action";

    private LogConstants() {
    }

}
