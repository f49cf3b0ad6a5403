/*
 * Implements the generated gRPC protocol service by turning each request into a call on
 * ProtocolService and each result into a protobuf response. Every handler runs its work through
 * wrap. wrap puts a per-protocol logging context on the thread, logs the call, times it into a
 * meter registry and turns any exception into onError on the response stream. The registry is
 * chosen once, at construction: a New Relic one when enabled, otherwise a logging one.
 * ProtocolService registers its own meters on that same registry with the same tags. Each handler
 * sends one response and then completes.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.service.ConstructProtocolResult;
import com.vallalor.connect.service.ProtocolDescription;
import com.vallalor.connect.service.ProtocolService;
import com.vallalor.connect.service.QueryResults;
import com.vallalor.connect.util.GrpcServiceHelper;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.odata.ODataException;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.CloseableThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcProtocolService extends ProtocolServiceGrpc.ProtocolServiceImplBase
{
    private static final Logger m_logger = LoggerFactory.getLogger(GrpcProtocolService.class);
    /**
     * RPC names that logRpc logs at trace rather than info; wrap also uses them as the timer names
     * for these two calls.
     */
    private static final String FETCH_RESULTS = "fetchResults";
    private static final String INSERT_DATA = "insertData";

    /**
     * Does the protocol work itself; this class only converts between protobuf messages and its
     * calls.
     */
    private final ProtocolService m_protocolService;
    /**
     * The constructor sets only one of these two registries, and wrap checks each for null before
     * recording.
     */
    private MeterRegistry m_meterRegistry;
    private MeterRegistry m_newrelicMeterRegistry;
    private Tags m_tags;

    GrpcProtocolService(ProtocolService protocolService, boolean newrelicEnabled, Tags tags)
    {
        m_protocolService = protocolService;
        // Every timer and meter carries the server's pod and host tags plus this service tag.
        m_tags = tags.and("service", "JavaProtocolService");
        if (newrelicEnabled)
        {
            // Giving ProtocolService the same registry and tags reports its meters alongside the
            // per-RPC timers.
            m_newrelicMeterRegistry = GrpcServiceHelper.initMeterRegistry("newRelic", true, m_tags);
            // register metrics
            m_protocolService.registerMeters(m_newrelicMeterRegistry, m_tags);
        }
        else
        {
            m_meterRegistry = GrpcServiceHelper.initMeterRegistry("logging", true, m_tags);
            // register metrics
            m_protocolService.registerMeters(m_meterRegistry, m_tags);
        }
    }

    @Override
    public void constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest request, StreamObserver<ProtocolServiceProtos.ConstructProtocolResponse> responseObserver)
    {
        // The request carries no protocol id for wrap, so 0 is used for the logging context.
        wrap(responseObserver, "constructProtocol",0,
                () -> {
                    ConstructProtocolResult result = m_protocolService.constructProtocol(
                            request.getType(),
                            request.getUrl(),
                            request.getPropertiesMap(),
                            request.getAttrMap());

                    // The version strings from the result are copied into a nested message
                    // returned beside the new protocol id.
                    ProtocolServiceProtos.VersionDetails versionDetails = ProtocolServiceProtos.VersionDetails.newBuilder()
                            .setDbmsVersionString(result.getDBMSVersionString())
                            .setDriverInternalVersionString(result.getDriverInternalVersionString())
                            .setDriverJDBCVersionString(result.getJDBCVersionString())
                            .setDriverName(result.getDriverName()).build();
                    ProtocolServiceProtos.ConstructProtocolResponse response = ProtocolServiceProtos.ConstructProtocolResponse.newBuilder()
                            .setProtocolId(result.getProtocolId())
                            .setVersionDetails(versionDetails).build();

                    // onNext and onCompleted sit inside the action. When the delegate throws, both
                    // are skipped, and wrap sends onError so the client sees an error in place of
                    // a response.
                    responseObserver.onNext(response);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void setCapability(ProtocolServiceProtos.SetCapabilityRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver)
    {
        wrap(responseObserver, "setCapability",request.getProtocolId(),
                () -> {
                    m_protocolService.setCapability(request.getProtocolId(), request.getKey(), request.getValue());

                    // The empty default instance acknowledges success; the client learns of a
                    // failure only through onError.
                    responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
                    responseObserver.onCompleted();
                });
    }


    @Override
    public void closeProtocol(ProtocolServiceProtos.CloseProtocolRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver)
    {
        wrap(responseObserver, "closeProtocol",request.getProtocolId(),
                () -> {
                    m_protocolService.closeProtocol(request.getProtocolId());

                    responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void runQuery(ProtocolServiceProtos.QueryRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver)
    {
        wrap(responseObserver, "runQuery", request.getProtocolId(),
                () -> {
                    // Returns only an acknowledgement: fetchResults takes just the protocol id, so
                    // the query's results stay with ProtocolService under that id.
                    m_protocolService.runQuery(request.getProtocolId(),request.getQuery(), request.getParameters());

                    responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void fetchResults(ProtocolServiceProtos.ProtocolRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver)
    {
        wrap(responseObserver, FETCH_RESULTS,request.getProtocolId(),
                () -> {
                    // ProtocolService builds the whole TuplesMessage, so it is forwarded
                    // unchanged.
                    ProtocolServiceProtos.TuplesMessage tuples = m_protocolService.fetchResults(request.getProtocolId());

                    responseObserver.onNext(tuples);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void closeQuery(ProtocolServiceProtos.ProtocolRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver)
    {
        wrap(responseObserver, "closeQuery",request.getProtocolId(),
                () -> {
                    m_protocolService.closeQuery(request.getProtocolId());

                    responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void readTableMetadata(ProtocolServiceProtos.ReadTableMetadataRequest request, StreamObserver<ProtobufMetadata.MetadataMessage> responseObserver)
    {
        wrap(responseObserver,"readTableMetadata",request.getProtocolId(),
                () -> {
                    ProtobufMetadata.MetadataMessage metadata = m_protocolService.readTableMetadata(
                            request.getProtocolId(),
                            request.getCatalog(),
                            request.getSchema(),
                            request.getTable(),
                            request.getEscapeUnderscore()
                    );

                    responseObserver.onNext(metadata);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void readQueryMetadata(ProtocolServiceProtos.ReadQueryMetadataRequest request, StreamObserver<ProtobufMetadata.MetadataMessage> responseObserver)
    {
        wrap(responseObserver, "readQueryMetadata", request.getProtocolId(),
                () -> {
                    ProtobufMetadata.MetadataMessage metadata = m_protocolService.readQueryMetadata(
                            request.getProtocolId(),
                            request.getQuery(),
                            request.getUsePreparedQuery()
                    );

                    responseObserver.onNext(metadata);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void readKeys(ProtocolServiceProtos.ReadKeysRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver)
    {
        wrap(responseObserver,"readKeys",request.getProtocolId(),
                () -> {
                    // The whole request is handed to ProtocolService, and the returned metadata
                    // and data are packed into one TuplesMessage, the same shape fetchResults
                    // returns.
                    QueryResults results = m_protocolService.readKeys(request);
                    ProtocolServiceProtos.TuplesMessage tuplesMessage = ProtocolServiceProtos.TuplesMessage.newBuilder()
                        .setMetadata(results.metadata)
                        .setData(results.data).build();

                    responseObserver.onNext(tuplesMessage);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void isConnected(ProtocolServiceProtos.ConnectionCheckRequest request, StreamObserver<ProtocolServiceProtos.ConnectionCheckResponse> responseObserver)
    {
        wrap(responseObserver,"isConnected",request.getProtocolId(),
                () -> {
                    // A false result is a normal reply; only an exception from the check becomes
                    // an error status.
                    boolean connected = m_protocolService.checkConnectionState(request.getProtocolId());
                    ProtocolServiceProtos.ConnectionCheckResponse response = ProtocolServiceProtos.ConnectionCheckResponse.newBuilder().setConnected(connected).build();

                    responseObserver.onNext(response);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void listProtocols(ProtocolServiceProtos.EmptyMessage request, StreamObserver<ProtocolServiceProtos.ListProtocolsResponse> responseObserver)
    {
        // Not tied to one protocol, so 0 is the id. Each open protocol becomes one id-and-url
        // entry, and with none open the response is an empty list.
        wrap(responseObserver,"listProtocols",0,
                () -> {
                    ProtocolServiceProtos.ListProtocolsResponse.Builder responseBuilder = ProtocolServiceProtos.ListProtocolsResponse.newBuilder();

                    for (ProtocolDescription pds : m_protocolService.listProtocols())
                    {
                        ProtocolServiceProtos.ProtocolDescription desc = ProtocolServiceProtos.ProtocolDescription.newBuilder().setProtocolId(pds.protocolId).setUrl(pds.url).build();
                        responseBuilder.addProtocols(desc);
                    }

                    responseObserver.onNext(responseBuilder.build());
                    responseObserver.onCompleted();
                });
    }



    @Override
    public void startInsertData(ProtocolServiceProtos.StartInsertDataRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver)
    {
        wrap(responseObserver, "startInsertData",request.getProtocolId(),
                () -> {
                    // Acknowledged with an empty message; insertData and endInsertData then act on
                    // the same protocol id.
                    m_protocolService.startInsertData(request.getProtocolId(),request.getQuery());

                    responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void insertData(ProtocolServiceProtos.InsertDataRequest request, StreamObserver<ProtocolServiceProtos.InsertDataResponse> responseObserver)
    {
        wrap(responseObserver,INSERT_DATA,request.getProtocolId(),
                () -> {
                    // The success flag is returned as data, so a false result reaches the client
                    // as a normal response, not as an error.
                    boolean success = m_protocolService.insertData(
                            request.getProtocolId(),
                            request.getColumnDataList(), request.getNumRows());
                    ProtocolServiceProtos.InsertDataResponse response = ProtocolServiceProtos.InsertDataResponse.newBuilder().setSuccess(success).build();

                    responseObserver.onNext(response);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void endInsertData(ProtocolServiceProtos.EndInsertDataRequest request, StreamObserver<ProtocolServiceProtos.EmptyMessage> responseObserver)
    {
        wrap(responseObserver,"endInsertData",request.getProtocolId(),
                () -> {
                    m_protocolService.endInsertData(request.getProtocolId());

                    responseObserver.onNext(ProtocolServiceProtos.EmptyMessage.getDefaultInstance());
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request, StreamObserver<ProtocolServiceProtos.TuplesMessage> responseObserver)
    {
        wrap(responseObserver,"enumerateNames",request.getProtocolId(),
                () -> {
                    QueryResults results = m_protocolService.enumerateNames(request);
                    ProtocolServiceProtos.TuplesMessage tuplesMessage = ProtocolServiceProtos.TuplesMessage.newBuilder().setMetadata(results.metadata).setData(results.data).build();

                    responseObserver.onNext(tuplesMessage);
                    responseObserver.onCompleted();
                });
    }

    @Override
    public void getDialectProperties(ProtocolServiceProtos.ProtocolRequest request, StreamObserver<ProtocolServiceProtos.GetDialectPropertiesResponse> responseObserver)
    {
        wrap(responseObserver, "getDialectProperties", request.getProtocolId(),
                () -> {
                    String dialectProperties = m_protocolService.getDialectProperties(request.getProtocolId());
                    // The string goes into the response as returned; a null would make the
                    // protobuf builder throw, which wrap reports as INTERNAL.
                    ProtocolServiceProtos.GetDialectPropertiesResponse response = ProtocolServiceProtos.GetDialectPropertiesResponse.newBuilder().setDialectProperties(dialectProperties).build();

                    responseObserver.onNext(response);
                    responseObserver.onCompleted();
                });
    }

    void logRpc(String rpcName)
    {
        // Every RPC except fetchResults and insertData is logged at info; those two go to trace
        // only.
        if(!rpcName.equals(FETCH_RESULTS) && !rpcName.equals(INSERT_DATA))
            m_logger.info("RPC {}. ", rpcName);
        else
            m_logger.trace(rpcName);
    }

    @FunctionalInterface
    interface Action
    {
        /**
         * Declared to throw Exception so handlers can call ProtocolService methods that throw
         * checked exceptions and leave the handling to wrap.
         */
        void doit() throws Exception;
    }

    void wrap(StreamObserver<?> responseObserver, String caller, long protocolId, Action action)
    {
        // Started before anything else, so the recorded time includes logging and error handling.
        Timer.Sample timerSample = Timer.start();
        Map<String,String> ctx = GrpcServiceHelper.getLoggingContext(protocolId);
        // The logging context entries for this protocol id stay on the thread, and so on every log
        // line of this call, until close in finally removes them.
        CloseableThreadContext.Instance ctc = CloseableThreadContext.putAll(ctx);
        try
        {
            logRpc(caller);
            action.doit();
        }
        catch (SQLException e)
        {
            // A SQLException is logged with its SQLState and vendor code, then mapped to a gRPC
            // status by GrpcServiceHelper.
            m_logger.error("Failed in {}. SQLState={}, ErrorCode={}.", caller, e.getSQLState(), e.getErrorCode(), e);
            GrpcServiceHelper.handleSQLException(responseObserver, e);
        }
        catch (ODataException e)
        {
            m_logger.error("Failed in {}. ResponseCode={}.", caller, e.GetResponseCode(), e);
            GrpcServiceHelper.handleODataException(responseObserver, e);
        }
        catch (InvocationTargetException ie)
        {
            // Exceptions thrown through reflection arrive wrapped. A SQLException cause is
            // unwrapped and sent down the same SQL path as a direct one, so the client gets the
            // same status either way.
            if (ie.getCause() instanceof SQLException)
            {
                SQLException se = (SQLException) ie.getCause();
                m_logger.error("Failed in {}. SQLState={}, ErrorCode={}.", caller, se.getSQLState(), se.getErrorCode(), se);
                GrpcServiceHelper.handleSQLException(responseObserver, se);
            }
            else
            {
                m_logger.error("Failed in {}.", caller, ie.getCause());
                // Any other cause becomes INTERNAL, using the cause's message rather than the
                // wrapper's, formatted by GrpcServiceHelper.
                String msg = GrpcServiceHelper.formatExceptionMessageForResponse(ie.getCause().getMessage());
                Status status = Status.INTERNAL.withDescription(msg);
                responseObserver.onError(status.asException());
            }
        }
        catch (Throwable t)
        {
            // Catches everything else, Errors included, and turns it into an INTERNAL status so
            // the call still ends with onError.
            m_logger.error("Failed in {}.", caller, t);
            String msg = GrpcServiceHelper.formatExceptionMessageForResponse(t.getMessage());
            Status status = Status.INTERNAL.withDescription(msg);
            responseObserver.onError(status.asException());
        }
        finally
        {
            // Runs on success and failure alike, so failed calls are timed too. The timer is named
            // after the RPC and carries the service tags, and only the registry set at
            // construction records it.
            if(null != m_newrelicMeterRegistry)
            {
                timerSample.stop(m_newrelicMeterRegistry.timer(caller, m_tags));
            }
            if(null != m_meterRegistry)
            {
                timerSample.stop(m_meterRegistry.timer(caller, m_tags));
            }
            ctc.close();
        }
    }
}
