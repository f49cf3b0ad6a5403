package com.elverel.util;

/**
 * Facts about the process that hosts this library.
 */
public class AppConfig {
    /**
     * Volatile, so a value set once at start is seen by threads that read it later, without
     * locking.
     */
    private static volatile boolean s_isProtocolServer = false;

    /**
     * The protocol server marks its process at start; other hosts of the library leave it unset.
     */
    public static void SetProtocolServer(boolean isProtocolServer) {
        s_isProtocolServer = isProtocolServer;
    }

    public static boolean IsProtocolServer() {
        return s_isProtocolServer;
    }
}
