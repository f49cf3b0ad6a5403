/*
 * The constructor loads the whole document into two collections: the attribute maps of the entity
 * sets and the property lists of each type. enumerateEntitySets and readMetadataForEntitySet then
 * answer from these without rereading the stream. A set's columns come from resolving its
 * EntityType attribute in the type map and recursing into every property whose Type is itself a
 * known type, so nested complex properties become flattened leaf columns. makeColumn, which the
 * feed parser shares, turns each leaf's name path, type and attributes into a ColumnMetadata.
 */
package com.elverel.odata;

import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a $metadata (CSDL) document with StAX; used when the Olingo reader rejects the document.
 * Elements are matched by local name only, so any EDMX/CSDL namespace version is read the same.
 */
public class ODataMetadataParser {

    /** A property with none of these attributes has no facets, as in the Olingo reader. */
    private static final List<String> FACETS = Arrays.asList("Nullable", "MaxLength", "Precision", "Scale",
            "FixedLength", "Unicode", "ConcurrencyMode", "DefaultValue", "Collation");

    /** Unqualified attributes of each EntitySet element, in document order. */
    private final List<Map<String, String>> m_entitySets = new ArrayList<>();
    /** Properties of each entity and complex type, by namespace- and alias-qualified name. */
    private final Map<String, List<Map<String, String>>> m_types = new HashMap<>();

    public ODataMetadataParser(InputStream stream) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream);
        // Namespace and alias of the Schema being read. Each Schema start tag replaces both, so a
        // Schema without an Alias attribute sets alias to null.
        String namespace = null;
        String alias = null;
        // Property list of the open EntityType or ComplexType, null outside one, so a Property
        // element anywhere else is dropped.
        List<Map<String, String>> properties = null;
        try {
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.END_ELEMENT) {
                    if (reader.getLocalName().equals("EntityType") || reader.getLocalName().equals("ComplexType")) {
                        // Ending the type stops collection, so a Property element that comes after
                        // the type closes is not added to the last type.
                        properties = null;
                    }
                    continue;
                }
                if (event != XMLStreamConstants.START_ELEMENT) continue;

                // A new map per element, so each stored property or entity set keeps its own
                // attributes.
                Map<String, String> attributes = new HashMap<>();
                for (int i = 0; i < reader.getAttributeCount(); i++) {
                    // Only attributes without a namespace are kept, so a namespaced annotation
                    // cannot replace Name, Type or a facet.
                    if (StringUtils.isEmpty(reader.getAttributeNamespace(i))) {
                        attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
                    }
                }
                switch (reader.getLocalName()) {
                    case "Schema":
                        namespace = attributes.get("Namespace");
                        alias = attributes.get("Alias");
                        break;
                    case "EntityType":
                    case "ComplexType":
                        properties = new ArrayList<>();
                        // Keyed as namespace.Name; a Schema without Namespace gives a key starting
                        // with "null". A repeated name replaces the earlier list.
                        m_types.put(namespace + "." + attributes.get("Name"), properties);
                        if (alias != null) {
                            // The same list is also stored under alias.Name, so a Type written
                            // with either qualifier resolves to it.
                            m_types.put(alias + "." + attributes.get("Name"), properties);
                        }
                        break;
                    case "Property":
                        if (properties != null) {
                            properties.add(attributes);
                        }
                        break;
                    case "EntitySet":
                        m_entitySets.add(attributes);
                        break;
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Names in document order; an entity set without a Name attribute gives a null entry.
     */
    public List<String> enumerateEntitySets() {
        List<String> result = new ArrayList<>();
        for (Map<String, String> entitySet : m_entitySets) {
            result.add(entitySet.get("Name"));
        }
        return result;
    }

    /**
     * Columns of the entity set's type, complex properties flattened into "_"-joined names as
     * ODataProtocolImpl.exploreMetadataV2 does; a type missing from the document gives no columns.
     */
    public List<ColumnMetadata> readMetadataForEntitySet(String entitySetName) throws Exception {
        for (Map<String, String> entitySet : m_entitySets) {
            // The first set with an exactly equal name wins. equals is called on the argument, so
            // a null name throws NullPointerException.
            if (entitySetName.equals(entitySet.get("Name"))) {
                List<ColumnMetadata> metadata = new ArrayList<>();
                // An EntityType missing from the map gives null, which explore treats as having no
                // properties.
                explore(m_types.get(entitySet.get("EntityType")), new LinkedList<>(), metadata);
                return metadata;
            }
        }
        throw new Exception(String.format("Requested entity %s not found in metadata", entitySetName));
    }

    private void explore(List<Map<String, String>> properties, LinkedList<String> nameTokens,
                         List<ColumnMetadata> metadata) {
        if (properties == null) return;
        for (Map<String, String> property : properties) {
            nameTokens.add(property.get("Name"));
            // A missing Type becomes the text "null", which matches no key and is passed to
            // getRemoteDataType as is.
            String type = property.getOrDefault("Type", "null");
            // A known type recurses with this property's name on the path. For example, Address of
            // type NS.Addr, which holds City, gives the column Address_City.
            if (m_types.containsKey(type)) {
                explore(m_types.get(type), nameTokens, metadata);
            } else {
                // The whole attribute map is passed as facets when it holds any name from FACETS;
                // otherwise null is passed, which makes makeColumn mark the column nullable.
                metadata.add(makeColumn(nameTokens, type,
                        Collections.disjoint(property.keySet(), FACETS) ? null : property));
            }
            // Removing this property's name after each one keeps the shared path right for the
            // next sibling and for the caller.
            nameTokens.removeLast();
        }
    }

    /**
     * Builds a column as ODataProtocolImpl.makeMetadataRecordV2 does; facets holds the property's
     * attributes, or is null when it has no facets.
     */
    static ColumnMetadata makeColumn(List<String> nameTokens, String type, Map<String, String> facets) {
        ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();
        // Path tokens are joined with underscores, e.g. [Address, City] gives Address_City.
        builder.setRemoteName(StringUtils.join(nameTokens, "_"));
        RemoteDataType dataType = ODataProtocolImpl.getRemoteDataType(type);
        builder.setRemoteType(dataType);

        // Columns whose type maps to RDT_NULL get no precision, scale, length or nullability.
        if (dataType != RemoteDataType.RDT_NULL) {
            if (facets != null) {
                // MaxLength="Max" is read as the largest int, as the Olingo reader does; other
                // non-numeric values count as absent
                if (StringUtils.isNumeric(facets.get("Precision"))) {
                    builder.setPrecision(Integer.parseInt(facets.get("Precision")));
                }
                String scale = facets.get("Scale");
                // A scale of 0, or one that is missing or non-numeric, becomes -1: Scale="2" gives
                // 2, Scale="0" gives -1. isNumeric accepts only digits, so a digit string beyond
                // int range makes parseInt throw NumberFormatException.
                builder.setScale(StringUtils.isNumeric(scale) && Integer.parseInt(scale) != 0 ? Integer.parseInt(scale) : -1);
                String maxLength = facets.get("MaxLength");
                if (StringUtils.isNumeric(maxLength)) {
                    builder.setCharacterLength(Integer.parseInt(maxLength));
                } else if ("max".equalsIgnoreCase(maxLength)) {
                    builder.setCharacterLength(Integer.MAX_VALUE);
                }
                String nullable = facets.get("Nullable");
                // A missing Nullable counts as nullable; any value other than "true", in any
                // letter case, counts as not nullable.
                builder.setNullable(nullable == null || "true".equalsIgnoreCase(nullable));
            } else {
                // A property with no facets is nullable by default.
                builder.setNullable(true);
            }
        }
        if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
            // Set for string types whether or not facets were given.
            builder.setVarChar(true);
        }
        if (nameTokens.size() > 1) {
            // Set for any name path of two or more tokens, that is, a column flattened out of a
            // complex property.
            builder.setComplexType(true);
        }
        return builder.build();
    }
}
