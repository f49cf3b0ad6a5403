/*
 * Holds the live Protocol objects in a concurrent map keyed by protocol id and shared by all
 * callers. constructProtocol picks an id, builds a JDBC or OData protocol and registers it;
 * getProtocol looks one up, and closeProtocol or orphan take it out again, only the former closing
 * it.
 */
package com.vallalor.connect.service;

import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.Protocol;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolPool {
    public static final String SQL_STATE_DISCONNECT = "01002";
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolPool.class);

    /**
     * Starts at 1 and is incremented before use, so the first generated id is 2.
     */
    private AtomicLong m_nextId = new AtomicLong(1);
    private AtomicLong m_countOrphaned = new AtomicLong(0);
    private Map<Long, Protocol> m_map = new ConcurrentHashMap<Long, Protocol>();

    private static final String TABLEAU_CONNECT_PROTOCOL_ID_GENERATE = "tableau.connect.protocol.id.generate";
    /**
     * Read once when the class loads, so later changes to the property have no effect; when false,
     * ids come from the caller's :protocol-id attribute.
     */
    private static final boolean GENERATE_ID = Boolean.valueOf(System.getProperty(TABLEAU_CONNECT_PROTOCOL_ID_GENERATE));

    Protocol constructProtocol(ProtocolServiceProtos.ProtocolType type, String url, Map<String, String> properties, Map<String, String> attr) throws Exception {
        long protocolId;
        if (GENERATE_ID) {
            protocolId = m_nextId.incrementAndGet();
        } else {
            if (!attr.containsKey(":protocol-id")) {
                throw new RuntimeException("Protocol attributes must contain protocol id.");
            }
            // A non-numeric value makes Long.valueOf throw NumberFormatException before any
            // protocol is built.
            protocolId = Long.valueOf(attr.get(":protocol-id"));
        }

        Protocol protocol;
        if (type == ProtocolServiceProtos.ProtocolType.JDBC) {
            // The JDBC protocol gets copies of properties and attr; the OData one gets properties
            // directly and no attributes.
            protocol = new JDBCProtocolImpl(url, new HashMap<>(properties),new HashMap<>(attr), protocolId);
        } else if (type == ProtocolServiceProtos.ProtocolType.ODATA) {
            protocol = new ODataProtocolImpl(url, protocolId, properties);
        } else {
            throw new Exception(String.format("Unknown protocol type: %s", type.toString()));
        }

        // Keyed by the id the protocol itself reports; an existing entry under the same id is
        // replaced without being closed.
        m_map.put(protocol.getProtocolId(), protocol);
        return protocol;
    }

    void closeProtocol(long protocolId) throws Exception {
        // Removing before closing means a failing close still leaves the protocol out of the pool;
        // unknown ids are ignored.
        Protocol protocol = m_map.remove(protocolId);
        if (protocol != null) {
            protocol.close();
        }
    }

    /**
     * Drops the protocol from the pool without closing it; the counter only grows and is logged on
     * each call.
     */
    void orphan(long protocolId) {
        m_map.remove(protocolId);
        final long count = m_countOrphaned.incrementAndGet();
        LOGGER.warn("Orphan connection count: {}", count);
    }

    List<ProtocolDescription> listProtocols() {
        List<ProtocolDescription> descriptions = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Long, Protocol> entry : m_map.entrySet()) {
                ProtocolDescription description = new ProtocolDescription(entry.getKey(), "");
                descriptions.add(description);
            }
        }

        return descriptions;
    }

    Protocol getProtocol(long protocolId) throws Exception {
        Protocol protocol = m_map.get(protocolId);

        if (null == protocol) {
            // Unknown ids raise SQLException with SQLState 01002, so callers see it as a
            // disconnect.
            throw new SQLException(String.format("Protocol id %d not found", protocolId), SQL_STATE_DISCONNECT);
        }
        return protocol;
    }

    public synchronized long getSize() { return m_map.size(); }
}
