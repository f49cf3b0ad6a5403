package com.vallalor.connect.service;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.CloseableThreadContext;
import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces result blocks on a worker thread while next() consumes them on the request thread. The
 * two hand off through a small bounded queue.
 */
public class QueryTask implements Callable<Void>
{
    static private final Logger m_logger = LoggerFactory.getLogger(QueryTask.class);

    static class QueryTaskData
    {
        ProtocolServiceProtos.TuplesMessage tuples;
        Exception exception;

        QueryTaskData(ProtocolServiceProtos.TuplesMessage tuples)
        {
            this.tuples = tuples;
        }
        QueryTaskData(Exception exception)
        {
            this.exception = exception;
        }
    }

    Protocol m_protocol;
    String m_query;
    Statement m_statement;
    ProtobufResultSet m_resultSet;
    List<DataStream.Value> m_params;
    /**
     * A capacity of 3 lets the producer run at most three blocks ahead. After that, put blocks
     * until the consumer takes one.
     */
    BlockingQueue<QueryTaskData> m_queue = new ArrayBlockingQueue<QueryTaskData>(3);
    boolean m_firstFetch;
    // Store logging context from the request-made thread, and copy over into this thread.
    Map<String, String> m_loggingContext;
    boolean m_closed;

    QueryTask(Protocol protocol, String query, List<DataStream.Value> parameters) throws SQLException
    {
        m_protocol = protocol;
        m_firstFetch = true;
        m_query = query;
        m_params = parameters;
        // Captured on the request thread when the task is constructed, and replayed later on the
        // worker thread and during cancel.
        m_loggingContext = ThreadContext.getImmutableContext();
        m_closed = false;
    }

    //
    //  Runs the query and queues its result blocks, or the error it failed with.
    //
    @Override
    public Void call() throws Exception
    {
        // Copy log context over from the requesting thread.

        try(CloseableThreadContext.Instance ctc =
                    CloseableThreadContext.putAll(m_loggingContext)) {
            // Errors reach the consumer through the queue, not as a return value. next() rethrows
            // them.
            try {
                readData();
            } catch (Exception ex) {
                // If this thread is interrupted, but an exception is thrown by putting data in the
                // queue, that exception is thrown instead of the interrupt exception.  This causes
                // the wrong exception to be visible in the main thread waiting on the associated
                // results.  Thus, clear the interrupt flag, put the actual exception on the queue,
                // close the task, and reinterrupt this thread.
                final boolean interrupted = Thread.interrupted();

                // Buffered blocks are discarded so that the error is the next item the consumer
                // sees. Clearing also frees space, so this put does not wait for the consumer.
                m_queue.clear();
                m_queue.put(new QueryTaskData(ex));
                close();

                if (interrupted) {
                    Thread.currentThread().interrupt();
                }

                m_logger.error("Query for protocol {} exiting with error {}",
                        m_protocol.getProtocolId(), ex.getClass());
                return null;
            } catch (Throwable t) {
                m_logger.error("Throwable caught in query task", t);
                // Queued as for an Exception, so the consumer waiting in next() gets the failure.
                m_queue.clear();
                m_queue.put(new QueryTaskData(new Exception(t)));
            }

            close();
            m_logger.info("Query task for protocol {} completed.", m_protocol.getProtocolId());
            return null;
        }
    }

    private void readData() throws Exception
    {
        // a null m_resultSet means there is no query running.

        m_resultSet = m_protocol.runQuery(m_query, convertValuesToObjects(m_params));
        boolean hasMoreData = true;

        // An interrupt stops the read loop between blocks. The task then closes normally without
        // queuing an end-of-data message.
        while (!Thread.currentThread().isInterrupted() && hasMoreData)
        {
            ProtocolServiceProtos.TuplesMessage.Builder builder = ProtocolServiceProtos.TuplesMessage.newBuilder();
            DataStream.Block block = m_resultSet.nextBlock();

            builder.setData(block);
            // Only the first message carries result metadata. Later blocks carry data only.
            if (m_firstFetch)
            {
                builder.setMetadata(m_resultSet.getProtobufMetadata());
                m_firstFetch = false;
            }
            if (!m_resultSet.hasMoreData())
            {
                builder.setEndOfData(true);
                hasMoreData = false;
            }
            QueryTaskData message = new QueryTaskData(builder.build());

            // Blocks while the queue is full. An interrupt at this point throws
            // InterruptedException into the error path above.
            m_queue.put(message);
        }
    }

    private List<Object> convertValuesToObjects(List<DataStream.Value> values)
    {
        int size = values.size();
        Object[] result = new Object[size];

        for (int i = 0; i < size; i++)
        {
            DataStream.Value value = values.get(i);
            DataStream.Value.UnionCase type = value.getUnionCase();
            Object resultingValue = new Object();

            if (type == DataStream.Value.UnionCase.STR)
            {
                resultingValue = value.getStr();
            }
            else if (type == DataStream.Value.UnionCase.I)
            {
                resultingValue = value.getI();
            }
            else if (type == DataStream.Value.UnionCase.D)
            {
                resultingValue = value.getD();
            }
            else
            {
                m_logger.error("Unsupported type: {}", type);
            }
            result[i] = resultingValue;
        }

        // The list has the same size and order as the parameters, so the positional bindings keep
        // their indices.
        return Arrays.asList(result);
    }

    //
    //  Gets the next TuplesMessage
    //
    //  @throws InterruptedException
    //
    public ProtocolServiceProtos.TuplesMessage next() throws Exception
    {
        QueryTaskData results;
        try
        {
            // Wait for the query to return data.
            results = m_queue.take();
        }
        catch (InterruptedException e)
        {
            m_logger.info("Interrupted in QueryTask.next.");
            throw e;
        }

        // An error that was queued is rethrown on the consumer's thread.
        if (results.exception != null) throw results.exception;
        assert(results.tuples != null);
        return results.tuples;
    }

    public boolean canCancel()
    {
        return m_protocol.canCancelQueries();
    }

    //
    //  Cancels running asynchronous query, if the task is not closed and the protocol can cancel.
    //
    public synchronized boolean cancel() throws Exception
    {
        m_logger.info("Cancelling query {}", QueryHelpers.formatQueryForLogs(m_query));
        if (!m_closed && canCancel())
        {
            m_protocol.cancelQuery();
        }

        // Always returns true, whether or not a cancel was actually sent.
        return true;
    }

    public boolean cancelWithLoggingContext() throws Exception
    {
        try(CloseableThreadContext.Instance ctc =
                    CloseableThreadContext.putAll(m_loggingContext)) {
            cancel();
        }
        return true;
    }


    /**
     * Can run twice on the error path, once in the catch and once at the end. The result set's
     * close is called on each run.
     */
    private synchronized void close()
    {
        try
        {
            if (m_resultSet != null)
            {
                m_resultSet.close();
            }
        }
        catch (Exception e)
        {
            m_logger.error("Error occurred while closing query task.", e);
        }

        m_closed = true;
    }
}
