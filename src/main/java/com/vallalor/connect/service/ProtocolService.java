/*
 * Exposes protocol operations keyed by protocol id, backed by a ProtocolPool of connections, a
 * QueryTaskManager of running queries and a map of open data inserters. A protocol is first built
 * with constructProtocol, and its returned id then selects it for queries, metadata, key and name
 * enumeration, and inserts. A query starts with runQuery, then fetchResults is called repeatedly
 * until a message flags end of data, at which point the query is closed. Inserts follow
 * startInsertData, any number of insertData calls, then endInsertData, and closeProtocol ends any
 * query before closing the connection.
 */
package com.vallalor.connect.service;

import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolService.class);
    private static final String[] CLIENT_INFO_PROPERTIES = {"sess", "user", "req"};
    private static final int CHECK_CONNECTION_TIMEOUT_SECONDS = 10;

    /**
     * These three stores belong to this service instance and are sampled by the gauges in
     * registerMeters.
     */
    private ProtocolPool m_protocolPool = new ProtocolPool();
    private QueryTaskManager m_queries = new QueryTaskManager();
    private Map<Long, DataInserter> m_dataInserters = new ConcurrentHashMap<Long, DataInserter>();

    public ProtocolService() {
    }

    //
    //  Connect the protocol to a database.
    //  @param type The protocol type
    //  @param url The connection URL
    //  @param properties The map of properties used for connection.
    //  @param attr The protocol attributes.
    //
    public ConstructProtocolResult constructProtocol(ProtocolServiceProtos.ProtocolType type, String url, Map<String, String> properties, Map<String, String> attr) throws Exception {
        // Construction failures propagate; the version lookups below only log and fall back to an
        // empty string, so a protocol whose version queries fail is still returned and stays
        // registered.
        Protocol protocol = m_protocolPool.constructProtocol(type, url, properties, attr);

        String driverName = protocol.getDriverName();
        String driverVersionString = getDriverVersionString(protocol);
        String serverVersionString = getServerVersionString(protocol);

        return new ConstructProtocolResult(serverVersionString, driverVersionString, "", driverName, protocol.getProtocolId());
    }

    private String getDriverVersionString(Protocol protocol) {
        try {
            return protocol.getDriverVersionString();
        } catch (Exception e) {
            LOGGER.error("Error getting the driver version string, still trying to connect.");
        }
        return "";
    }

    private String getServerVersionString(Protocol protocol) {
        try {
            return protocol.getServerVersionString();
        } catch (Exception e) {
            LOGGER.error("Error in getting the server version string, still trying to connect.");
        }
        return "";
    }

    public void closeProtocol(long protocolId) throws Exception {
        // The query is closed first and its failure ignored here, but a failing closeQuery orphans
        // the protocol, after which the pool no longer holds it and the next step finds nothing to
        // close.
        closeQueryNoThrow(protocolId);
        m_protocolPool.closeProtocol(protocolId);
    }

    public boolean checkConnectionState(long protocolId) throws Exception {
        // Waits up to CHECK_CONNECTION_TIMEOUT_SECONDS (10); an unknown id throws the pool's
        // SQLException instead of returning false.
        return m_protocolPool.getProtocol(protocolId).isConnected(CHECK_CONNECTION_TIMEOUT_SECONDS);
    }

    public void runQuery(long protocolId, String query, DataStream.Row parameters) throws Exception {
        LOGGER.info("Running query {}", QueryHelpers.formatQueryForLogs(query));
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        // Client info is pushed before every query on protocols that require it, taken from the
        // log4j ThreadContext of the calling thread.
        if (protocol.mustSetClientInfo()) {
            Map<String, String> clientInfo = extractClientInfo(ThreadContext.getImmutableContext());
            protocol.setClientInfo(clientInfo);
        }
        m_queries.runQuery(protocol, query, parameters);
    }

    /**
     * Copies only those of sess, user and req that exist; e.g. a context of {user=a, other=b}
     * yields {user=a}, and an empty context yields an empty map.
     */
    private Map<String, String> extractClientInfo(Map<String, String> ctx) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < CLIENT_INFO_PROPERTIES.length; i++) {
            String prop = CLIENT_INFO_PROPERTIES[i];
            if (ctx.containsKey(prop)) {
                result.put(prop, ctx.get(prop));
            }
        }
        return result;
    }

    public ProtocolServiceProtos.TuplesMessage fetchResults(long protocolId) throws Exception
    {
        try
        {
            // Blocks until the query task has queued the next message or an error, which is
            // rethrown here.
            ProtocolServiceProtos.TuplesMessage tuples = m_queries.getTask(protocolId).next();
            // Close query immediately, if last fetch.
            if (tuples.getEndOfData()) {
                closeQueryNoThrow(protocolId);
            }
            return tuples;
        }
        catch(Exception e)
        {
            // In the event of an error or interrupt, close the query and bubble the error.
            closeQueryNoThrow(protocolId);
            // The query is closed before the original exception is rethrown, so the caller sees
            // the fetch error rather than any close error.
            throw e;
        }
    }

    /**
     * Any exception is dropped; closeQuery has already logged it and orphaned the protocol by
     * then.
     */
    private void closeQueryNoThrow(long protocolId) {
        try {
            closeQuery(protocolId);
        } catch(Exception e) {

        }
    }

    public void closeQuery(long protocolId) throws Exception {
        try {
            m_queries.close(protocolId);
        } catch (Exception e) {
            LOGGER.error("There was an error closing the query, orphan the protocol.");
            // The orphaned protocol leaves the pool unclosed, so later calls with this id fail in
            // getProtocol.
            m_protocolPool.orphan(protocolId);
            throw e;
        }
    }

    //
    //  List all active protocols
    //
    public List<ProtocolDescription> listProtocols() { return m_protocolPool.listProtocols(); }

    //
    //  Returns the metadata of a table
    //
    public ProtobufMetadata.MetadataMessage readTableMetadata(long protocolId, String catalog, String schema, String table,
                                             boolean escapeUnderscore)
            throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.readMetadata(catalog, schema, table, escapeUnderscore);
    }

    //
    //  Returns the metadata of a query
    //
    public ProtobufMetadata.MetadataMessage readQueryMetadata(long protocolId, String query, boolean usePreparedQuery)
            throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.readMetadata(query, usePreparedQuery);
    }

    // Insert Data APIs

    public void startInsertData(long protocolId, String query)
            throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        LOGGER.info("Creating dataInserter for protocol {}", protocolId);

        DataInserter dataInserter = protocol.makeDataInserter(query);
        // A second start for the same id replaces the earlier inserter in the map without closing
        // it.
        m_dataInserters.put(protocolId, dataInserter);
    }

    public boolean insertData(long protocolId, List<ByteString> columnDataList, long numRows)
            throws Exception {
        DataInserter dataInserter = m_dataInserters.get(protocolId);
        if (dataInserter != null) {
            // Rows go to the inserter registered by startInsertData, and its return value is
            // passed back unchanged.
            return dataInserter.insertData(columnDataList, numRows);
        } else {
            throw new Exception ("Could not find DataInserter for protocol.");
        }
    }

    public void endInsertData(long protocolId)
            throws Exception {
        DataInserter dataInserter = m_dataInserters.get(protocolId);
        // TODO catch exceptions
        dataInserter.close();
        // The inserter is removed only after close returns, so if close throws it stays
        // registered.
        m_dataInserters.remove(protocolId);
    }

    public String getDialectProperties(long protocolId) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.getDialectProperties();
    }

    public void setCapability(long protocolId, String key, String value) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        protocol.setCapability(key, value);
    }

    //
    //  Returns the metadata and block of a ResultSet of primary or foreign keys of a table.
    //
    public QueryResults readKeys(ProtocolServiceProtos.ReadKeysRequest request) throws Exception {
        ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType type = request.getType();
        // Only UNRECOGNIZED is rejected; any recognized type other than PRIMARY reads foreign
        // keys.
        if (ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.UNRECOGNIZED == type) throw new Exception("Failed in readKeys, no type was provided.");
        long protocolId = request.getProtocolId();

        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        // Empty schema or catalog strings, the protobuf default, become null; the table name is
        // passed through as given.
        String schema = (request.getSchema().length() > 0) ? request.getSchema() : null;
        String catalog = (request.getCatalog().length() > 0) ? request.getCatalog() : null;
        ProtobufResultSet resultSet;
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.PRIMARY) {
            resultSet = protocol.readPrimaryKeys(catalog, schema, request.getTable());
        } else {
            resultSet = protocol.readForeignKeys(catalog, schema, request.getTable());
        }
        QueryResults queryResults;
        try{
            // Only the first block of the result set is returned, and the finally closes the
            // result set even when reading metadata or the block throws.
            queryResults = new QueryResults(resultSet.getProtobufMetadata(), resultSet.nextBlock());
        } finally {
            resultSet.close();
        }
        return queryResults;
    }

    //
    //  Returns the metadata and the block of a ResultSet of requested tables, schemas or catalogs
    //
    public QueryResults enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request) throws Exception {
        ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType type = request.getType();
        if (ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.UNRECOGNIZED == type) throw new Exception("Failed in enumerateNames, no type was provided.");

        long protocolId = request.getProtocolId();

        ProtobufResultSet resultSet;
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        String schema = (request.getSchema().length() > 0) ? request.getSchema() : null;
        String catalog = (request.getCatalog().length() > 0) ? request.getCatalog() : null;
        // The table filter is used only by TABLE enumeration.
        String table = (request.getTable().length() > 0) ? request.getTable() : null;

        // Any recognized type other than TABLE and SCHEMA enumerates catalogs, ignoring all three
        // filters.
        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE) {
            resultSet = protocol.enumerateTables(catalog, schema, table, request.getIncludeSystemTables(), request.getEnableEscapeUnderscoresInNames());
        } else if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.SCHEMA) {
            resultSet = protocol.enumerateSchemas(catalog, schema, request.getEnableEscapeUnderscoresInNames());
        } else {
            resultSet = protocol.enumerateCatalogs();
        }

        QueryResults queryResults;
        try {
            queryResults = new QueryResults(resultSet.getProtobufMetadata(), resultSet.nextBlock());
        } finally {
            resultSet.close();
        }
        return queryResults;
    }

    public void registerMeters(MeterRegistry meterRegistry, Tags tags) {
        // Each gauge reads its object whenever it is sampled; the pool size goes through the
        // synchronized getSize and the inserter count through Map::size.
        Gauge.builder("javaprotocolservice.protocolpool.size", m_protocolPool, ProtocolPool::getSize)
                .tags(tags)
                .register(meterRegistry);
        Gauge.builder("javaprotocolservice.datainserters.size", m_dataInserters, Map::size)
                .tags(tags)
                .register(meterRegistry);
        Gauge.builder("javaprotocolservice.activequeries.size", m_queries, QueryTaskManager::getActiveQueriesCount)
                .tags(tags)
                .register(meterRegistry);
    }
}
