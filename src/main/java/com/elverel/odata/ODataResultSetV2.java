package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import org.apache.olingo.odata2.api.edm.EdmElement;
import org.apache.olingo.odata2.api.edm.EdmStructuralType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

/**
 * Streams an OData V2 feed as blocks, one row per entry, following the feed's next links. The
 * cells of a row follow the entity type's properties in the order of
 * ODataProtocolImpl.exploreMetadataV2, complex properties flattened into their leaves.
 */
public class ODataResultSetV2 extends ProtobufResultSet {

    private final ODataProtocolImpl m_protocol;
    private final URI m_uri;
    private final MetadataMessage m_metadata;
    private final EdmStructuralType m_entityType;
    private final BlockBuilder m_builder = new BlockBuilder();
    private Iterator<ODataEntry> m_entries;
    private String m_nextLink;

    /**
     * Fetches the first page, so a failing query throws here.
     */
    public ODataResultSetV2(ODataProtocolImpl protocol, String url) throws Exception {
        m_protocol = protocol;
        m_uri = new URI(url);
        ODataProtocolImpl.ODataResults results = protocol.fetchV2(m_uri, true);
        m_metadata = results.metadata;
        // The entity type read here sets the cell order for every page, including the pages
        // fetched later from next links.
        m_entityType = results.edmEntitySet.get().getEntityType();
        setPage(results);
    }

    private void setPage(ODataProtocolImpl.ODataResults results) {
        m_entries = results.iteratorv2.get();
        // A null next link marks the last page. hasMoreData reads this field.
        m_nextLink = results.nextLinkV2.orElse(null);
    }

    @Override
    protected DataStream.Block nextBlockImpl() throws Exception {
        int capacity = getDefaultBlockCapacity();
        int rows = 0;
        // A page with no entries adds no row and only fetches the next page. The loop stops early
        // only when the feed ends, so a block holds fewer rows than the capacity only at the end.
        while (rows < capacity && hasMoreData()) {
            if (m_entries.hasNext()) {
                addValues(m_entityType, m_entries.next().getProperties());
                // The row is closed only after addValues has written every leaf cell of the
                // entity.
                m_builder.next();
                rows++;
            } else {
                // a relative next link is resolved against the query URL
                setPage(m_protocol.fetchV2(m_uri.resolve(m_nextLink), false));
            }
        }
        return m_builder.getBlock();
    }

    /**
     * Writes one cell per leaf property; a missing or null complex value gives nulls for all its
     * leaves.
     */
    @SuppressWarnings("unchecked")
    private void addValues(EdmStructuralType type, Map<String, Object> values) throws Exception {
        for (String name : type.getPropertyNames()) {
            EdmElement element = (EdmElement) type.getProperty(name);
            // A null map stands for a missing or null complex value. It flows down the recursion,
            // so all its leaves read as null.
            Object value = (values == null) ? null : values.get(name);
            if (element.getType().getKind().equals(EdmTypeKind.COMPLEX)) {
                // A complex value is read as a map from inner property names to values. Its leaves
                // are written in the complex type's own property order.
                addValues((EdmStructuralType) element.getType(), (Map<String, Object>) value);
            } else {
                m_protocol.addDataToBlockV2(m_builder, value,
                        ODataProtocolImpl.getRemoteDataType(m_protocol.getFQDNFromEDMTyped(element)));
            }
        }
    }

    @Override
    public boolean hasMoreData() {
        // True while the current page still has entries or another page is linked.
        return m_entries.hasNext() || m_nextLink != null;
    }

    @Override
    public MetadataMessage getProtobufMetadata() {
        return m_metadata;
    }
}
