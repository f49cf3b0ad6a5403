package com.vallalor.connect.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor shared by the query tasks and their cancellations. Its threads are daemons, so they
 * never keep the process alive.
 */
public class Threading
{
    /**
     * A cached pool starts threads on demand with no upper bound and reuses idle ones.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
}
