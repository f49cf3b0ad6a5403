package com.vallalor.connect;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks every few seconds whether the parent process is alive, and exits the process once it is
 * gone. The shutdown hook then stops the server.
 */
public class HeartBeatTask implements Runnable
{
    private static final Logger m_logger = LoggerFactory.getLogger(HeartBeatTask.class);
    static final int CHECK_INTERVAL_SECONDS = 3;

    private final int m_parentPid;

    public HeartBeatTask(int parentPid)
    {
        m_parentPid = parentPid;
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "HeartBeatTask");
            // A daemon thread, so the scheduler does not keep the process alive by itself.
            thread.setDaemon(true);
            return thread;
        });
        // The first check runs three seconds after construction, then every three seconds.
        scheduler.scheduleAtFixedRate(this, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void run()
    {
        // A pid with no live process gives an empty Optional, which counts as gone.
        boolean alive = ProcessHandle.of(m_parentPid).map(ProcessHandle::isAlive).orElse(false);
        if (!alive)
        {
            m_logger.info("Parent process {} is gone, exiting.", m_parentPid);
            // System.exit runs the shutdown hooks before the JVM ends.
            System.exit(0);
        }
    }
}
