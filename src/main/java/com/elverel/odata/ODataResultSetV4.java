package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;

/**
 * Streams an OData V4 entity set as blocks, one row per entity, following the next links. The
 * row layout comes from the column names of the query metadata: a complex column "A_B_C" makes
 * A a top-level complex property with inner B, and B a complex type with inner C.
 */
public class ODataResultSetV4 extends ProtobufResultSet {

    private final ODataProtocolImpl m_protocol;
    private final URI m_uri;
    private final MetadataMessage m_metadata;
    private final BlockBuilder m_builder = new BlockBuilder();
    /** Top-level property names in column order. */
    private final LinkedList<String> m_properties = new LinkedList<>();
    /** Inner property names of each complex property, keyed by its name. */
    private final Map<String, LinkedList<String>> m_complexTypes = new HashMap<>();
    private final Map<String, ODataProtocolImpl.LocalDataType> m_columnTypes = new HashMap<>();
    private ClientEntitySetIterator<ClientEntitySet, ClientEntity> m_entities;

    /**
     * Fetches the first page, so a failing query throws here.
     */
    public ODataResultSetV4(ODataProtocolImpl protocol, String url) throws Exception {
        m_protocol = protocol;
        m_uri = new URI(url);
        ODataProtocolImpl.ODataResults results = protocol.fetchV4(m_uri, true);
        m_metadata = results.metadata;
        m_entities = results.iterator.get();

        for (ColumnMetadata column : m_metadata.getColumnMetadataList()) {
            // Only complex columns are split on "_". A plain column name keeps its underscores
            // whole. For example, a complex "Address_City" gives the tokens ["Address", "City"].
            String[] tokens = column.getComplexType()
                    ? column.getRemoteName().split("_") : new String[] {column.getRemoteName()};
            // Several columns share one top-level name, so it is added once, at the position of
            // its first column.
            addOnce(m_properties, tokens[0]);
            for (int i = 1; i < tokens.length; i++) {
                // Each token becomes an inner name of the token before it. "A_B_C" gives A -> [B]
                // and B -> [C], and an inner name is never listed twice.
                addOnce(m_complexTypes.computeIfAbsent(tokens[i - 1], k -> new LinkedList<>()), tokens[i]);
            }
            // A later column with the same top-level name overwrites this entry. addEntity reads
            // the map only for names without inner properties.
            m_columnTypes.put(tokens[0], ODataProtocolImpl.getLocalDataType(column.getRemoteType()));
        }
    }

    private static void addOnce(List<String> list, String name) {
        if (!list.contains(name)) {
            list.add(name);
        }
    }

    @Override
    protected DataStream.Block nextBlockImpl() throws Exception {
        int capacity = getDefaultBlockCapacity();
        int rows = 0;
        while (rows < capacity && hasMoreData()) {
            // getNext is read only once the page's entities are exhausted.
            if (m_entities.hasNext()) {
                addEntity(m_entities.next());
                m_builder.next();
                rows++;
            } else {
                // hasMoreData has just found getNext non-null, so resolve gets a link. A page with
                // no entities adds no row and only fetches the next page.
                m_entities = m_protocol.fetchV4(m_uri.resolve(m_entities.getNext()), false).iterator.get();
            }
        }
        return m_builder.getBlock();
    }

    private void addEntity(ClientEntity entity) throws Exception {
        for (String name : m_properties) {
            ClientProperty property = entity.getProperty(name);
            // Complex properties are checked first. They get their inner names and the whole map
            // of complex types, so nested levels can be looked up.
            if (m_complexTypes.containsKey(name)) {
                m_protocol.addDataToBlock(m_builder, property, m_complexTypes.get(name), m_complexTypes);
            } else if (property != null && property.hasPrimitiveValue() && !property.hasNullValue()) {
                // the value is converted from its own type to the column's type
                ClientValue value = property.getValue();
                m_protocol.bindDataValue(m_builder, value,
                        ODataProtocolImpl.getLocalDataType(value.getTypeName()), m_columnTypes.get(name));
            } else {
                // Missing properties, null values and non-primitive values go to addDataToBlock
                // without inner names.
                m_protocol.addDataToBlock(m_builder, property, null, null);
            }
        }
    }

    /**
     * The next link can be read only after the page's entities are exhausted, which the
     * short-circuit ensures.
     */
    @Override
    public boolean hasMoreData() {
        return m_entities.hasNext() || m_entities.getNext() != null;
    }

    @Override
    public MetadataMessage getProtobufMetadata() {
        return m_metadata;
    }
}
