/*
 * Tracks at most one running query per protocol id in two maps, one for the task and one for the
 * future the shared executor returned for it. runQuery submits a task and getTask lets callers
 * reach it. close removes both entries under the lock and then waits on the future outside it,
 * first briefly, then again after submitting the task's cancel.
 */
package com.vallalor.connect.service;

import com.vallalor.connect.core.Threading;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTaskManager
{
    private static final Logger m_logger =
        LoggerFactory.getLogger(QueryTaskManager.class); // logging
    static final int s_cancelQueryTimeoutSeconds = 3;
    static final int s_waitQueryBeforeCancelMs = 100;
    static final int s_waitQueryAfterCancelSeconds = 3;

    final Map<Long, QueryTask> m_tasks = new HashMap<>();
    final Map<Long, Future<Void>> m_futures = new HashMap<>();

    /**
     * A second query on a protocol that already has a task first closes the old one, and waits for
     * it while this lock is held.
     */
    public synchronized void runQuery(Protocol protocol, String query, DataStream.Row parameters)
        throws Exception
    {
        long protocolId = protocol.getProtocolId();
        if (m_tasks.containsKey(protocolId))
        {
            m_logger.warn("Cannot run parallel queries on the same "
                + "connection. Cancelling active query.");
            close(protocolId);
        }

        // create a query task and kick it off
        QueryTask task =
            new QueryTask(protocol, query, parameters.getValuesList());
        Future<Void> future = Threading.EXECUTOR.submit(task);
        m_tasks.put(protocol.getProtocolId(), task);
        m_futures.put(protocol.getProtocolId(), future);
    }

    public synchronized QueryTask getTask(long protocolId) throws Exception
    {
        QueryTask task = m_tasks.get(protocolId);
        if (null == task)
        {
            throw new Exception("Could not find query task for protocol");
        }
        return task;
    }

    /**
     * Throws if the task outlives the final wait (TimeoutException), or if the task failed,
     * because the last get rethrows the task's exception.
     */
    public void close(long protocolId) throws Exception
    {
        QueryTask task;
        Future<Void> future;
        synchronized (this)
        {
            task = m_tasks.remove(protocolId);
            future = m_futures.remove(protocolId);
        }
        if (task != null && future != null)
        {
            /*
             * Fall back to calling cancel if the task does not finish within
             * 100ms, then wait up to 3 seconds for the task to acknowledge the
             * cancellation.
             */
            if (!waitForFuture(future, s_waitQueryBeforeCancelMs)
                && task.canCancel())
            {
                Threading.EXECUTOR
                    .submit(task::cancelWithLoggingContext)
                    .get(s_cancelQueryTimeoutSeconds, TimeUnit.SECONDS);
            }
            // wait for task to honor the cancel request
            future.get(s_waitQueryAfterCancelSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Any exception from get counts as not finished, whether it is a timeout or the task's own
     * failure.
     */
    private boolean waitForFuture(Future<Void> future, int millis)
    {
        try
        {
            future.get(millis, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            // timed fetching the future, i.e. task not done
            return false;
        }
        // check futures
        return future.isDone();
    }

    /**
     * Counts entries in the task map, so a query stays counted after it finishes until close
     * removes it.
     */
    public synchronized long getActiveQueriesCount()
    {
        return m_tasks.size();
    }
}
