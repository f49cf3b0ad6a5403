/*
 * Scans the feed with a StAX reader until the first properties start tag in the metadata
 * namespace, then walks that element's subtree and stops at its end tag. Depth tracking makes only
 * direct children into columns, built by ODataMetadataParser.makeColumn with a one-token name and
 * no facets, so any column whose type is not RDT_NULL is marked nullable. The reader refuses DTDs
 * and external entities and is closed before readMetadata returns or throws.
 */
package com.elverel.odata;

import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Derives columns from the data of an Atom feed: one column per property of the first entry's
 * m:properties, typed by its m:type attribute (Edm.String when absent). A feed without entries
 * gives no columns.
 */
public class ODataFeedMetadataParser {

    private static final String NS_METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

    private final InputStream m_stream;

    public ODataFeedMetadataParser(InputStream stream) {
        m_stream = stream;
    }

    public List<ColumnMetadata> readMetadata() throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(m_stream);
        List<ColumnMetadata> metadata = new ArrayList<>();
        try {
            while (reader.hasNext()) {
                // Every event other than a properties start tag in the metadata namespace is
                // skipped, so a properties element in another namespace is never used.
                if (reader.next() != XMLStreamConstants.START_ELEMENT
                        || !reader.getLocalName().equals("properties")
                        || !NS_METADATA.equals(reader.getNamespaceURI())) continue;

                // only the direct children of m:properties are columns
                int depth = 0;
                while (depth >= 0) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        // Post-increment: depth is 0 only at a direct child, while elements nested
                        // inside a child raise the depth and add no column.
                        if (depth++ == 0) {
                            // The type attribute is looked up in the metadata namespace, so an
                            // unqualified type attribute is ignored and the column falls back to
                            // Edm.String.
                            String type = reader.getAttributeValue(NS_METADATA, "type");
                            metadata.add(ODataMetadataParser.makeColumn(
                                    Collections.singletonList(reader.getLocalName()),
                                    type == null ? "Edm.String" : type, null));
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        // The end tag of properties itself brings depth to -1, which ends the
                        // walk.
                        depth--;
                    }
                }
                // Leaves after the first properties element, so later entries are never read.
                break;
            }
        } finally {
            reader.close();
        }
        return metadata;
    }
}
