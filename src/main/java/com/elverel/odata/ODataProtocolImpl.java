/*
 * Connects a data-source protocol to an OData HTTP endpoint. The constructor probes the input URL
 * once: it sets m_odataVersion and m_isODataV4 from the OData-Version header, marks the URL as a
 * service document or a feed, and derives m_serviceUrl. Those fields choose between two paths. V4
 * goes through the Olingo client in m_client; V2 opens raw HttpURLConnections and parses $metadata
 * with the Olingo V2 entity provider, with parser fallbacks. enumerateTables and readMetadata turn
 * entity sets and their properties into ColumnMetadata, flattening complex types into
 * underscore-joined names. runQuery builds the data URL for the V4 or V2 result set, while
 * fetchV4/fetchV2 and the addDataToBlock/addValueToRow/bindDataValue helpers write typed values
 * into a BlockBuilder.
 */
package com.elverel.odata;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.elverel.util.ODataJavaClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.communication.request.retrieve.EdmMetadataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataEntitySetIteratorRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataServiceDocumentRequest;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientServiceDocument;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.core.edm.EdmPropertyImpl;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmTimeOfDay;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmComplexType;
import org.apache.olingo.odata2.api.edm.EdmElement;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import org.apache.olingo.odata2.api.edm.EdmNamed;
import org.apache.olingo.odata2.api.edm.EdmStructuralType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderReadProperties;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODataProtocolImpl extends Protocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(ODataProtocolImpl.class);

    /**
     * Local names of the XML root elements that mark a service document and an Atom feed;
     * parseInputXML stops at the first start element whose local name is one of these.
     */
    private static final String TAG_NAME_SERVICE = "service";
    private static final String TAG_NAME_FEED = "feed";
    /**
     * Table name that readMetadataImpl treats like an empty name on a service URL, returning no
     * columns.
     */
    private static final String TABLEAU_ODATA_DEFAULT_TABLE = "_tableau_odata_default_table";
    /**
     * Response header read by isODataVersion4; it is looked up both as written and in lower case,
     * so either spelling from the server is found.
     */
    private static final String ODATA_VERSION = "OData-Version";

    static final String HTTP_HEADER_ACCEPT = "Accept";
    static final String HTTP_HEADER_AUTH = "Authorization";
    static final String HTTP_METHOD_GET = "GET";
    static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String MIME_TYPE_APPLICATION_JSON = "application/json";
    static final String MIME_TYPE_APPLICATION_XML = "application/xml";

    /**
     * Keys of the JSON response that carry the metadata context URL; parseInputJSON accepts either
     * spelling.
     */
    private static final String ANNO_ODATA_CONTEXT = "@odata.context";
    private static final String ANNO_CONTEXT = "@context";

    /**
     * URL given by the caller without one trailing slash; replaced by the Location header on
     * redirects, and fetched directly as the data URL for feeds.
     */
    private String m_inputUrl;
    /**
     * Root of the service to which /$metadata and entity set names are appended; equal to
     * m_inputUrl for a service URL, derived from the feed URL otherwise.
     */
    private String m_serviceUrl;
    /**
     * Basic credentials sent on the probe request, on every connectHTTP request and as a custom
     * header of m_client.
     */
    private final String m_authHeader;

    /**
     * Raw OData-Version header value starting with 4, or null when no such value was seen;
     * reported by getDriverVersionString and passed to the client.
     */
    private String m_odataVersion;
    /**
     * Chooses the V4 (Olingo client) or V2 (raw HTTP) path in table enumeration, metadata reading
     * and queries, and decides whether a JSON probe response is accepted.
     */
    private boolean m_isODataV4;
    /**
     * Set by parseInputXML or parseInputJSON; the constructor fails unless it ends up FEED or
     * SERVICE, so later methods compare it without a null check.
     */
    private UrlType m_urlType;
    private final ODataJavaClient m_client;

    /**
     * Flags set by callers through setCapability; only values that parse as true enable a
     * capability.
     */
    private Map<String, String> capabilities;

    /**
     * Order matters: the auth header must exist before the probe, and the probe must set
     * m_odataVersion before initializeClientV4 builds the client with it. Any probe failure aborts
     * construction.
     */
    public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties) throws Exception {
        super(protocolId);
        m_inputUrl = url.endsWith("/")? url.substring(0, url.length() - 1) : url;
        // Missing credentials default to empty strings, so a header is always built, encoding just
        // a colon when both are absent.
        String username = properties.getOrDefault("username", "");
        String password = properties.getOrDefault("password", "");
        m_authHeader = getAuthenticationHeader(username, password);

        // assumes only one OData version is served on the URL
        isODataVersion4();

        m_client = initializeClientV4();
        capabilities = new HashMap<>();
    }

    /**
     * Probes m_inputUrl with one GET and sets several fields: m_odataVersion and m_isODataV4 from
     * the version header, then m_urlType and m_serviceUrl through checkServiceVsFeedURL. A 301,
     * 302 or 303 restarts the probe at the Location URL by recursion, one call per hop. Any other
     * non-200 code raises ODataException carrying the status code.
     */
    private void isODataVersion4() throws Exception {
        URL url = new URL(m_inputUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(HTTP_METHOD_GET);
        connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);

        // empty Accept header for the initial GET
        connection.setRequestProperty(HTTP_HEADER_ACCEPT, "");

        try {
            connection.connect();
        } catch (Exception e) {
            // Connection failures are rethrown with the URL in the message and the original
            // exception as cause.
            throw new Exception(String.format("Unable to access OData URL %s ", m_inputUrl), e);
        }

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            final Map<String, List<String>> headers = connection.getHeaderFields();
            // Tries the exact header name first, then its lower-case form; null when neither is
            // present, leaving the defaults of false and null.
            List<String> versionList = headers.getOrDefault(ODATA_VERSION, headers.getOrDefault(ODATA_VERSION.toLowerCase(), null));

            if (null != versionList) {
                for (String version : versionList) {
                    // Only values starting with 4 count, e.g. a header of 4.0 sets V4, while 2.0
                    // or 3.0 leave m_isODataV4 false and m_odataVersion null.
                    if (version.startsWith("4")) {
                        m_odataVersion = version;
                        m_isODataV4 = true;
                        break;
                    }
                }
            }

            // A missing Content-Type gives an empty list, so neither parser runs and
            // checkServiceVsFeedURL rejects the URL because m_urlType stays null.
            List<String> contentTypeHeader = headers.getOrDefault(HTTP_HEADER_CONTENT_TYPE,
                    headers.getOrDefault(HTTP_HEADER_CONTENT_TYPE.toLowerCase(), new ArrayList<>()));

            checkServiceVsFeedURL(connection, contentTypeHeader);
        }
        else if (isRedirect(responseCode))
        {
            // Probing restarts with the redirect target, which also becomes m_inputUrl for later
            // table-name and feed-query use.
            m_inputUrl = connection.getHeaderField("Location");
            isODataVersion4();
        }
        else
        {
            // The error body is drained line by line and the scanner closed; a null error stream
            // is replaced by an empty one so Scanner has input. The thrown message uses only the
            // URL, status code and status message.
            InputStream is = connection.getErrorStream();
            Scanner sc = new Scanner(is == null ? InputStream.nullInputStream() : is);
            StringBuilder sb = new StringBuilder();
            while(sc.hasNext()) {
                sb.append(sc.nextLine());
            }
            sc.close();
            throw new ODataException(
                    String.format(
                            "Unable to access OData URL %s with server response %s %s ",
                            m_inputUrl,
                            connection.getResponseCode(),
                            connection.getResponseMessage()
                    ),
                    responseCode);
        }
    }

    /**
     * Any Content-Type value containing xml wins over JSON, and JSON is accepted only for V4
     * services, so a V2 endpoint answering JSON fails here. Whichever parser runs must set
     * m_urlType to FEED or SERVICE, otherwise the URL is rejected; a content type that is neither
     * xml nor application/json always ends in that rejection.
     */
    private void checkServiceVsFeedURL(HttpURLConnection connection, List<String> contentTypeHeader) throws IOException, XMLStreamException, ODataException {

        if (contentTypeHeader.stream().anyMatch(s -> s.contains("xml"))) {
            parseInputXML(connection);
        } else if (contentTypeHeader.stream().anyMatch(s -> s.contains(MIME_TYPE_APPLICATION_JSON))) {
            if (!m_isODataV4) {
                throw new ODataException("Unsupported format Exception." +
                        " OData JSON support in Tableau starts with OData version 4", 0);
            }
            parseInputJSON(connection);
        }
        if (m_urlType == null || m_urlType.equals(UrlType.UNSUPPORTED)) {
            throw new ODataException("This input OData URL is not supported by Tableau", 0);
        }

    }

    /**
     * Streams the response until the first service or feed start element, skipping every other
     * element before it. feed marks a feed URL and triggers service URL discovery from xml:base;
     * service marks the input URL as the service root. If neither element appears, m_urlType is
     * left unchanged and the caller rejects the URL.
     */
    private void parseInputXML(HttpURLConnection connection) throws IOException, XMLStreamException {
        InputStream stream = connection.getInputStream();
        // Find TAG_NAME_SERVICE or TAG_NAME_FEED
        String[] arr = {TAG_NAME_SERVICE, TAG_NAME_FEED};
        HashSet<String> identifierTags = new HashSet<>(Arrays.asList(arr));

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // External entities and DTDs are turned off in the StAX factory, so parsing does not
        // resolve external entities or process DTDs.
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);

        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream);
        try {
            while (reader.hasNext()) {
                reader.next();
                if (!reader.isStartElement()) continue;

                String tagName = reader.getLocalName();
                if (identifierTags.contains(tagName)) {
                    switch(tagName) {
                        // this tag tells us if it is a service or feed endpoint
                        case TAG_NAME_FEED:
                            m_urlType = UrlType.FEED;
                            setServiceURLBestEffort(reader);
                            return;
                        case TAG_NAME_SERVICE:
                            // this tag tells us if it is a service or feed endpoint
                            m_urlType = UrlType.SERVICE;
                            // A service document URL is itself the root to which $metadata and
                            // entity set names are appended.
                            m_serviceUrl = m_inputUrl;
                            return;
                        default:
                            m_urlType = UrlType.UNSUPPORTED;
                            return;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while parsing the xml", e);
            throw e;
        } finally {
            reader.close();
            stream.close();
        }
    }

    private void parseInputJSON(HttpURLConnection connection) throws IOException, ODataException {
        JsonFactory factory = new MappingJsonFactory();
        JsonParser jp = factory.createParser(connection.getInputStream());
        try {
            // We are checking the first token in the output json corresponding to the input url
            JsonToken current = jp.nextToken();
            // Anything other than a JSON object at the root, such as an array, is rejected.
            if (current != JsonToken.START_OBJECT) {
                throw new ODataException(
                        "Cannot parse JSON response. Error: root should be object",
                        0);
            }

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getValueAsString();
                if (!fieldName.equals(ANNO_ODATA_CONTEXT) && !fieldName.equals(ANNO_CONTEXT)) continue;
                String val = jp.nextTextValue();
                if (val.contains("$metadata#")) {
                    // we are in a feed URL
                    m_urlType = UrlType.FEED;
                    String prefix = StringUtils.substringBefore(val, "$metadata#");
                    if (prefix.isEmpty()) {
                        m_serviceUrl = getServiceURLFromFeedURL(m_inputUrl);
                    } else if (prefix.contains("../")) {
                        m_serviceUrl = getServiceURLFromNestedURL(m_inputUrl, prefix);
                    } else {
                        // An absolute prefix is used as given, trailing slash included; runQuery
                        // adds a slash only when the service URL lacks one, so none is doubled.
                        m_serviceUrl = prefix;
                    }
                    return;
                } else if (val.contains("$metadata")) {
                    // we are in a service URL
                    m_urlType = UrlType.SERVICE;
                    m_serviceUrl = m_inputUrl;
                }
                // Once a context key is seen the method returns even if its value holds no
                // $metadata, leaving m_urlType null.
                return;
            }
        } catch (Exception e) {
            LOGGER.error("Exception occurred while parsing the json", e);
            throw e;
        }
        finally {
            // The parser is closed on every exit, including the early returns.
            jp.close();
        }
    }

    /**
     * This is used only for enums defining the type of url
     */
    enum UrlType {
        FEED, SERVICE, UNSUPPORTED
    }

    private String getServiceURLFromNestedURL(String inputUrl, String prefix) throws ODataException {
        // this can be a nested URL. Based on the number of ../ in the prefix shorten the incoming url by how many ../
        int depth = StringUtils.countMatches(prefix, "../") + 1;
        String result = inputUrl;
        while (depth > 0) {
            result = StringUtils.substringBeforeLast(result, "/");
            depth--;
        }
        if (result.contains("$metadata")) {
            throw new ODataException("Unsupported OData URL Exception." +
                    " Navigation not supported into properties from Reference services", 0);
        } else {
            return result;
        }
    }

    /**
     * Takes the service URL from the xml:base attribute of the feed element,
     * otherwise derives it from the input URL.
     */
    private void setServiceURLBestEffort(XMLStreamReader reader) {
        // Only the first xml:base attribute found on the feed element is used, with its value
        // taken as given.
        int count = reader.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if ( (reader.getAttributePrefix(i).equals("xml")) &&
                    (reader.getAttributeLocalName(i).equals("base")) ) {
                m_serviceUrl = reader.getAttributeValue(i);
                break;
            }
        }

        if (m_serviceUrl == null) {
            m_serviceUrl = getServiceURLFromFeedURL(m_inputUrl);
        }
    }

    /**
     * A later value for the same key replaces the earlier one; values are read at each use, so a
     * change applies to rows converted afterwards.
     */
    @Override
    public void setCapability(String key, String value) {
        capabilities.put(key, value);
    }

    /**
     * True only when the key is present and its value equals true ignoring case, per
     * Boolean.valueOf; e.g. TRUE enables it, while yes or 1 do not.
     */
    private boolean hasCapability(String key) {
        return capabilities.containsKey(key) &&
                Boolean.valueOf(capabilities.get(key)).booleanValue();
    }

    private static final String CAP_ODATA_TRIM_STRING_PADDING = "CAP_ODATA_TRIM_STRING_PADDING";

    /**
     * Checked for each string value written, so toggling the capability affects later rows only.
     */
    private boolean trimStringPadding() {
        return hasCapability(CAP_ODATA_TRIM_STRING_PADDING);
    }

    /**
     * Returns the raw V4 version header value, or an empty string for services not detected as V4.
     */
    @Override
    public String getDriverVersionString() {
        return (m_odataVersion != null)? m_odataVersion : "";
    }

    /**
     * Result set listing the given entity names as tables.
     */
    private static class ODataEnumerateTablesResultSet extends ProtobufResultSet {
        /**
         * All rows sit in one block; nextBlockImpl hands it out once and then clears it.
         */
        DataStream.Block block;
        MetadataMessage metadataMessage;

        /**
         * Each entity becomes one row with null catalog and schema and the name in TABLE_NAME; an
         * empty list adds no rows.
         */
        ODataEnumerateTablesResultSet(List<String> entities) throws Exception {
            BlockBuilder builder = new BlockBuilder();
            // one row per entity: TABLE_CAT, TABLE_SCHEMA, TABLE_NAME
            for (String entity : entities) {
                builder.addNull();
                builder.addNull();
                builder.addString(entity);
                builder.next();
            }
            this.block = builder.getBlock();

            // The column order here must match the three values added per row above.
            MetadataMessage.Builder metadataBuilder = MetadataMessage.newBuilder();

            // TABLE_CAT
            metadataBuilder.addColumnMetadata(ColumnMetadata.newBuilder()
                    .setRemoteType(RemoteDataType.RDT_STR)
                    .setRemoteAlias("TABLE_CAT")
                    .setRemoteName("TABLE_CAT")
                    .setNullable(true)
                    .setCharacterLength(1024)
                    .build());

            // TABLE_SCHEMA
            metadataBuilder.addColumnMetadata(ColumnMetadata.newBuilder()
                    .setRemoteType(RemoteDataType.RDT_STR)
                    .setRemoteAlias("TABLE_SCHEMA")
                    .setRemoteName("TABLE_SCHEMA")
                    .setNullable(true)
                    .setCharacterLength(1024)
                    .build());

            // TABLE_NAME
            metadataBuilder.addColumnMetadata(ColumnMetadata.newBuilder()
                    .setRemoteType(RemoteDataType.RDT_STR)
                    .setRemoteAlias("TABLE_NAME")
                    .setRemoteName("TABLE_NAME")
                    .setNullable(true)
                    .setCharacterLength(1024)
                    .build());

            this.metadataMessage = metadataBuilder.build();
        }

        /**
         * The first call returns the block and clears it, so hasMoreData turns false and any later
         * call returns null.
         */
        @Override
        public DataStream.Block nextBlockImpl() throws Exception {
            DataStream.Block next = block;
            block = null;
            return next;
        }

        @Override
        public boolean hasMoreData() {
            return block != null;
        }

        @Override
        public MetadataMessage getProtobufMetadata() throws Exception {
            return metadataMessage;
        }
    }

    @Override
    public ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean bIncludeSystemTables, boolean enableEscapeUnderscoreInNames) throws Exception {
        List<String> result = new ArrayList<>();
        if (m_urlType.equals(UrlType.SERVICE)) {
            if (m_isODataV4) {
                return new ODataEnumerateTablesResultSet(enumerateEntitySetsV4());
            }
            return new ODataEnumerateTablesResultSet(enumerateEntitySetsV2());
        } else if (m_urlType.equals(UrlType.FEED)) {
            String feedName = StringUtils.substringAfterLast(m_inputUrl, "/");
            result.add(StringUtils.substringBeforeLast(feedName, "?"));
        }
        return new ODataEnumerateTablesResultSet(result);
    }

    /**
     * Lists entity sets from the V2 $metadata through Olingo, in the order Olingo returns them. On
     * any failure it logs, downloads $metadata a second time and asks ODataMetadataParser instead,
     * whose exceptions reach the caller.
     */
    private List<String> enumerateEntitySetsV2() throws Exception {
        try {
            HttpURLConnection connection = connectHTTP(m_serviceUrl + "/$metadata");
            InputStream stream = connection.getInputStream();
            // The second argument false asks Olingo to parse the metadata document without
            // validating it.
            Edm metadata = EntityProvider.readMetadata(stream, false);
            List<EdmEntitySet> entitySets = metadata.getEntitySets();
            List<String> result = new ArrayList<>();
            for (EdmEntitySet es : entitySets) {
                String name = es.getName();
                result.add(name);
            }
            return result;
        }
        catch (Exception e) {
            LOGGER.error("Fail to use Olingo to enumerate table, try to use ODataMetadataParser.", e);
            HttpURLConnection connection = connectHTTP(m_serviceUrl + "/$metadata");
            InputStream stream = connection.getInputStream();
            ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream);
            return odataMetadataParser.enumerateEntitySets();
        }
    }

    /**
     * Tries four sources in turn, each only after the previous one throws. First Olingo's V2 parse
     * of $metadata using the default container, then ODataMetadataParser on a fresh $metadata
     * download, then ODataFeedMetadataParser on the entity set fetched with $top=1, finally the
     * same parser on the unfiltered entity set URL. Only the last failure reaches the caller.
     */
    private List<ColumnMetadata> readMetadataForEntitySetV2(String entitySetName) throws Exception {
        try {
            HttpURLConnection connection = connectHTTP(m_serviceUrl + "/$metadata");
            InputStream stream = connection.getInputStream();
            Edm edmMetadata = EntityProvider.readMetadata(stream, false);
            EdmEntityContainer container = edmMetadata.getDefaultEntityContainer();
            EdmEntitySet entitySet = container.getEntitySet(entitySetName);

            // A missing entity set is thrown here and so also sends control to the fallbacks
            // below.
            if (entitySet == null) {
                throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
            }

            ArrayList<ColumnMetadata> metadata = new ArrayList<>();
            // nameTokens is the path of property names from the entity type down to the current
            // property; exploreMetadataV2 pushes and pops it.
            LinkedList<String> nameTokens = new LinkedList<>();
            EdmEntityType entityType = entitySet.getEntityType();
            exploreMetadataV2(edmMetadata, entityType, nameTokens, metadata);
            return metadata;
        }
        catch (Exception e) {
            LOGGER.error("Failed to use Olingo to read metadata, try to use ODataMetadataParser.", e);
            HttpURLConnection connection = connectHTTP(m_serviceUrl + "/$metadata");
            InputStream stream = connection.getInputStream();
            try {
                ODataMetadataParser odataMetadataParser = new ODataMetadataParser(stream);
                return odataMetadataParser.readMetadataForEntitySet(entitySetName);
            } catch (Exception ex) {
                LOGGER.error("Failed to use ODataMetadataParser to read metadata, trying to extract metadata from feed", ex);
                try {
                    // $top=1 asks the server for at most one entry of the entity set.
                    HttpURLConnection conn = connectHTTP(m_serviceUrl + "/" + entitySetName + "?$top=1");
                    InputStream feedStream = conn.getInputStream();
                    ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
                    return parser.readMetadata();
                }
                catch (Exception exc) {
                    LOGGER.error("Failed to use $top=1 to read metadata, will try to load entire first page of feed and read metadata", exc);
                    // Without $top the server returns its whole first page.
                    HttpURLConnection conn = connectHTTP(m_serviceUrl + "/" + entitySetName);
                    InputStream feedStream = conn.getInputStream();
                    ODataFeedMetadataParser parser = new ODataFeedMetadataParser(feedStream);
                    return parser.readMetadata();
                }
            }
        }
    }

    /**
     * Walks an entity or complex type depth-first: complex properties recurse into their complex
     * type, and other properties become one column each, in declaration order. nameTokens grows by
     * one name per level and is restored after each property, so a column's name is its full path,
     * e.g. Address then City gives Address_City. Any other type, including a null complex type
     * lookup, adds nothing.
     */
    private void exploreMetadataV2(Edm edmMetadata, EdmNamed entityType, LinkedList<String> nameTokens, List<ColumnMetadata> metadata)
            throws Exception {
        if (entityType instanceof EdmEntityType || entityType instanceof EdmComplexType) {
            EdmStructuralType edmStructuralType =  (EdmStructuralType) entityType;
            List<String> propertyNamesList = edmStructuralType.getPropertyNames();

            for (String propertyName : propertyNamesList) {
                nameTokens.add(propertyName);
                EdmElement edmElement = (EdmElement) edmStructuralType.getProperty(propertyName);
                if (isV2ComplexProperty(edmElement)) {
                    String namespace = edmElement.getType().getNamespace();
                    EdmComplexType matchingEntityType = edmMetadata.getComplexType(namespace, edmElement.getType().getName());
                    exploreMetadataV2(edmMetadata, matchingEntityType, nameTokens, metadata);
                } else {
                    metadata.add(makeMetadataRecordV2(edmElement, nameTokens));
                }
                nameTokens.removeLast();
            }
        }
    }

    /**
     * Builds one column: its name from the joined path, its remote type from namespace.name of the
     * EDM type (RDT_NULL without a type), and its facets mapped to precision, scale, length and
     * nullability. A missing or zero scale is stored as -1, e.g. Scale 2 stays 2 while Scale 0
     * gives -1. A typed column without facets is nullable; an RDT_NULL column gets no facet fields
     * or nullable flag.
     */
    ColumnMetadata makeMetadataRecordV2(EdmElement edmElement, LinkedList<String> nameTokens) throws Exception {
        ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();
        String columnName = StringUtils.join(nameTokens, "_");
        builder.setRemoteName(columnName);

        String typeFQN = "null";
        if (edmElement.getType() != null) {
            typeFQN = getFQDNFromEDMTyped(edmElement);
        }

        RemoteDataType dataType = getRemoteDataType(typeFQN);
        builder.setRemoteType(dataType);

        Optional<EdmFacets> facets = Optional.ofNullable(edmElement.getFacets());

        if (dataType != RemoteDataType.RDT_NULL) {
            if (facets.isPresent()) {
                Optional<Integer> precision = Optional.ofNullable(facets.get().getPrecision());
                precision.ifPresent(builder::setPrecision);

                Optional<Integer> scale = Optional.ofNullable(facets.get().getScale());
                if (!scale.isPresent() || (scale.get() == 0)) {
                    builder.setScale(-1);
                } else {
                    builder.setScale(scale.get());
                }

                Optional<Integer> maxLength = Optional.ofNullable(facets.get().getMaxLength());
                maxLength.ifPresent(builder::setCharacterLength);

                Optional<Boolean> isNullable = Optional.ofNullable(facets.get().isNullable());
                builder.setNullable(isNullable.isPresent() ? isNullable.get() : true);
            } else {
                builder.setNullable(true);
            }
        }
        // String columns are marked as variable length.
        if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
            builder.setVarChar(true);
        }

        // A path of more than one name means the column came from inside a complex property.
        if (nameTokens.size() > 1) {
            builder.setComplexType(true);
        }

        return builder.build();
    }

    private boolean isV2ComplexProperty(EdmTyped edmTyped) throws Exception {
        return edmTyped.getType().getKind().equals(EdmTypeKind.COMPLEX);
    }

    /**
     * Opens a GET for V2 traffic with Basic auth and XML/Atom Accept values, connects, and throws
     * ODataException for status codes 400 to 599. Other codes pass unchecked, and reading the
     * response stream is left to the caller.
     */
    public HttpURLConnection connectHTTP(String absolutUri) throws Exception {
        final URL url = new URL(absolutUri);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty(HTTP_HEADER_AUTH, m_authHeader);
        connection.setRequestMethod(HTTP_METHOD_GET);
        connection.setRequestProperty(HTTP_HEADER_ACCEPT, "application/xml,application/atom+xml,text/html,application/xhtml+xml");
        connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, "application/xml,application/atom+xml");
        connection.connect();
        handleODataV2Response(connection, absolutUri);
        return connection;
    }

    /**
     * The range is inclusive at both ends, e.g. 404 and 503 throw with their code while 204
     * passes.
     */
    private void handleODataV2Response(HttpURLConnection connection, String url) throws Exception {
        int responseCode = connection.getResponseCode();
        if (responseCode >= 400 && responseCode <= 599) {
            throw new ODataException(
                    String.format(
                            "Unable to access OData URL %s with server response %s %s ",
                            url,
                            responseCode,
                            connection.getResponseMessage()
                    ), responseCode);
        }
    }

    /**
     * Requests the service document as JSON through the Olingo client; a null response or a
     * non-200 status throws and is logged with the service URL. The names are copied into a new
     * ArrayList for the caller.
     */
    private List<String> enumerateEntitySetsV4() throws Exception {
        final ODataServiceDocumentRequest req = m_client.getRetrieveRequestFactory().getServiceDocumentRequest(m_serviceUrl);
        req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_JSON);

        ClientServiceDocument serviceDocument;
        try {
            final ODataRetrieveResponse<ClientServiceDocument> res = req.execute();
            handleODataV4Response(res, m_serviceUrl);
            serviceDocument = res.getBody();
        }
        catch (Exception e) {
            LOGGER.error(String.format("Error retrieving service document data for OData URL %s ", m_serviceUrl), e);
            throw e;
        }
        return new ArrayList<>(serviceDocument.getEntitySetNames());
    }

    /**
     * Keeps the order of columnMetadata, so the column order follows the EDM walk.
     */
    private MetadataMessage metadataMessageFromColumns(List<ColumnMetadata> columnMetadata) {
        final MetadataMessage.Builder builder = MetadataMessage.newBuilder();
        columnMetadata.stream().forEach(builder::addColumnMetadata);
        return builder.build();
    }

    /**
     * For a feed URL the table argument is replaced by the feed's last path segment. For a service
     * URL an empty table or the default table name returns no columns without any request. The
     * remaining name is resolved against m_serviceUrl with the V4 or V2 path.
     */
    public List<ColumnMetadata> readMetadataImpl(String table) throws Exception {
        if (m_urlType.equals(UrlType.FEED)) {
            // a feed URL names its own table
            table = getTableNameFromURL(m_inputUrl);
        } else if (m_urlType.equals(UrlType.SERVICE) &&
                (table.isEmpty() || table.equals(TABLEAU_ODATA_DEFAULT_TABLE))) {
            return new ArrayList<>();
        }
        if (m_isODataV4) {
            return readMetadataForEntitySetV4(table);
        } else {
            return readMetadataForEntitySetV2(table);
        }
    }

    @Override
    public MetadataMessage readMetadata(String catalog, String schema, String table,
                                        boolean enableEscapeUnderscoreInNames) throws Exception {
        // Wraps the column list from readMetadataImpl into a MetadataMessage in the same order.
        return metadataMessageFromColumns(readMetadataImpl(table));
    }

    /**
     * Must run after the version probe, because the client is created with m_odataVersion, which
     * is null for services not detected as V4.
     */
    private ODataJavaClient initializeClientV4() {
        final ODataJavaClient client = new ODataJavaClient(m_odataVersion);
        client.addCustomHeader(HTTP_HEADER_AUTH, m_authHeader);
        return client;
    }

    /**
     * Encodes username:password as UTF-8 bytes, then Base64, prefixed with Basic for the
     * Authorization header.
     */
    private String getAuthenticationHeader(String username, String password) {
        return "Basic " + Base64.encodeBase64String(
                String.format("%s:%s", username, password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fetches the V4 $metadata as XML, then searches each schema's entity container for the named
     * entity set and takes the first match; a lookup that throws counts as no match. The matching
     * entity type is walked by exploreMetadata into columns.
     */
    private List<ColumnMetadata> readMetadataForEntitySetV4(String entitySetName) throws Exception {
        final EdmMetadataRequest req = m_client.getRetrieveRequestFactory().getMetadataRequest(m_serviceUrl);
        // $metadata is requested as XML, while entity data requests in fetchV4 use JSON.
        req.addCustomHeader(HTTP_HEADER_ACCEPT, MIME_TYPE_APPLICATION_XML);
        org.apache.olingo.commons.api.edm.Edm edmRoot;
        try {
            final ODataRetrieveResponse<org.apache.olingo.commons.api.edm.Edm> response = req.execute();
            handleODataV4Response(response, m_serviceUrl);
            edmRoot = response.getBody();
        } catch (Exception e) {
            LOGGER.error(String.format("Error retrieving metadata for OData URL %s ", m_serviceUrl), e);
            throw e;
        }
        List<EdmSchema> schemas = edmRoot.getSchemas();

        Optional<org.apache.olingo.commons.api.edm.EdmEntitySet> edmEntitySet = schemas.stream().map(
                EdmSchema::getEntityContainer).map(
                        edmEntityContainer -> {
                            try {
                                return edmEntityContainer.getEntitySet(entitySetName);
                            } catch(Exception e) {
                                return null;
                            }
                        }).filter(Objects::nonNull).findFirst();

        // An unknown name throws with both the entity set name and the service URL in the message.
        if (!edmEntitySet.isPresent()) {
            throw new Exception(String.format("Requested entity %s not found for URL: %s", entitySetName, m_serviceUrl));
        }

        ArrayList<ColumnMetadata> metadata = new ArrayList<>();
        LinkedList<String> nameTokens = new LinkedList<>();
        org.apache.olingo.commons.api.edm.EdmEntityType edmEntityType = edmEntitySet.get().getEntityType();
        exploreMetadata(edmEntityType, edmRoot, nameTokens, metadata);
        return metadata;
    }

    private boolean isComplexProperty(EdmProperty edmProperty) {
        return edmProperty.getType().getKind().equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.COMPLEX);
    }

    private boolean isEnumProperty(EdmProperty edmProperty) {
        return edmProperty.getType().getKind().equals(org.apache.olingo.commons.api.edm.constants.EdmTypeKind.ENUM);
    }

    /**
     * V4 counterpart of exploreMetadataV2 with the same name-path handling, checking each property
     * in this order. Enum properties become string columns and collections become one column built
     * from the property as is. Complex properties recurse into the complex type of the same name
     * in the schema of the type's namespace, and everything else is a single column.
     */
    private void exploreMetadata(org.apache.olingo.commons.api.edm.EdmNamed edmType, org.apache.olingo.commons.api.edm.Edm edmRoot,
                                 LinkedList<String> nameTokens, List<ColumnMetadata> metadata) {
        if (edmType instanceof org.apache.olingo.commons.api.edm.EdmEntityType || edmType instanceof org.apache.olingo.commons.api.edm.EdmComplexType) {
            //It is one of the EdmEntityType or EdmComplexType
            EdmStructuredType edmStructuredType =  (EdmStructuredType) edmType;
            List<String> propertyNamesList = edmStructuredType.getPropertyNames();

            for (String propertyName : propertyNamesList) {
                nameTokens.add(propertyName);
                EdmProperty edmProperty = edmStructuredType.getStructuralProperty(propertyName);
                if (isEnumProperty(edmProperty)) {
                    // enum values are read as strings, so describe the column
                    // with a string property that keeps max length, nullable
                    // and name of the original edmProperty
                    CsdlProperty csdlProperty = new CsdlProperty();
                    csdlProperty.setMaxLength(edmProperty.getMaxLength());
                    csdlProperty.setNullable(edmProperty.isNullable());
                    csdlProperty.setName(edmProperty.getName());
                    FullQualifiedName fqn = new FullQualifiedName("Edm", "String");
                    csdlProperty.setType(fqn);
                    EdmProperty edmStringProperty = new EdmPropertyImpl(edmRoot, csdlProperty);
                    metadata.add(makeMetadataRecord(edmStringProperty, nameTokens));
                } else if (edmProperty.isCollection()) {
                    // Cannot represent Collections
                    metadata.add(makeMetadataRecord(edmProperty, nameTokens));
                } else if (isComplexProperty(edmProperty)) {
                    // A complex type name not found in that schema gives null, and the recursive
                    // call then adds no columns for this property.
                    org.apache.olingo.commons.api.edm.EdmSchema edmSchema = edmRoot.getSchema(edmProperty.getType().getNamespace());
                    org.apache.olingo.commons.api.edm.EdmComplexType matchingEntityType =
                                    edmSchema.getComplexTypes().stream().filter(
                                            edmComplexType -> edmComplexType.getName().equals(edmProperty.getType().getName())
                                    ).findFirst().orElse(null);
                    exploreMetadata(matchingEntityType, edmRoot, nameTokens, metadata);
                } else {
                    metadata.add(makeMetadataRecord(edmProperty, nameTokens));
                }
                nameTokens.removeLast();
            }
        }
    }

    /**
     * Only 301, 302 and 303 count as redirects; 307 and 308 fall into the error branch of
     * isODataVersion4.
     */
    private boolean isRedirect(int responseCode) {
        return
               responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
    }

    /**
     * V4 counterpart of makeMetadataRecordV2. The type name is the EDM full qualified name, e.g.
     * Edm.Int32 gives RDT_I4, and precision, scale and max length come straight from the property,
     * again storing a zero or missing scale as -1. Nullability is only ever set to true here, and
     * is set regardless of the data type.
     */
    private ColumnMetadata makeMetadataRecord(EdmProperty edmProperty, LinkedList<String> nameTokens) {
        ColumnMetadata.Builder builder = ColumnMetadata.newBuilder();
        String columnName = StringUtils.join(nameTokens, "_");
        builder.setRemoteName(columnName);

        String typeFQN = "null";
        if (edmProperty.getType() != null) {
            typeFQN = edmProperty.getType().getFullQualifiedName().toString();
        }

        RemoteDataType dataType = getRemoteDataType(typeFQN);
        builder.setRemoteType(dataType);

        if (dataType != RemoteDataType.RDT_NULL) {
            Optional<Integer> precision = Optional.ofNullable(edmProperty.getPrecision());
            precision.ifPresent(builder::setPrecision);

            Optional<Integer> scale = Optional.ofNullable(edmProperty.getScale());
            if (!scale.isPresent() || (scale.get() == 0)) {
                builder.setScale(-1);
            } else {
                builder.setScale(scale.get());
            }
            Optional<Integer> maxLength = Optional.ofNullable(edmProperty.getMaxLength());
            maxLength.ifPresent(builder::setCharacterLength);
        }
        if (dataType == RemoteDataType.RDT_STR || dataType == RemoteDataType.RDT_WSTR) {
            builder.setVarChar(true);
        }

        if (edmProperty.isNullable()) {
            builder.setNullable(true);
        }

        if (nameTokens.size() > 1) {
            builder.setComplexType(true);
        }
        return builder.build();
    }

    /**
     * Maps an OData type name to the remote data type.
     */
    public static RemoteDataType getRemoteDataType(String odataType) {
        // Matching ignores case, e.g. EDM.INT64 and Edm.Int64 both give RDT_I8. The bare name edm,
        // the literal null and any unlisted name, such as a complex type name, all give RDT_NULL.
        // V2 names Edm.DateTime and Edm.Time share their results with Edm.DateTimeOffset and
        // Edm.TimeOfDay.
        switch (odataType.toLowerCase()) {
            // data type cannot be determined
            case "edm":
            case "null":
                return RemoteDataType.RDT_NULL;
            case "edm.string":
            case "edm.guid":
            case "edm.binary": // base64 encoded string
                return RemoteDataType.RDT_STR;
            case "edm.byte":
            case "edm.sbyte":
                return RemoteDataType.RDT_I1;
            case "edm.int16":
                return RemoteDataType.RDT_I2;
            case "edm.int32":
                return RemoteDataType.RDT_I4;
            case "edm.int64":
                return RemoteDataType.RDT_I8;
            case "edm.boolean":
                return RemoteDataType.RDT_BOOL;
            case "edm.single":
                return RemoteDataType.RDT_R4;
            case "edm.double":
                return RemoteDataType.RDT_R8;
            case "edm.decimal":
                return RemoteDataType.RDT_DECIMAL;
            case "edm.date":
                return RemoteDataType.RDT_DBDATE;
            case "edm.datetime":
            case "edm.datetimeoffset":
                return RemoteDataType.RDT_DBTIMESTAMP;
            case "edm.time":
            case "edm.timeofday":
                return RemoteDataType.RDT_DBTIME;
            // returning null - fallbacks to what we cannot understand
            default:
                return RemoteDataType.RDT_NULL;
        }
    }

    /**
     * Coarse value kinds that the row writers switch on; several remote types share one kind.
     */
    public enum LocalDataType {
        NULL,
        STRING,
        INTEGER,
        BOOLEAN,
        REAL,
        DATE,
        TIME,
        DATETIME
    }

    /**
     * Maps a remote data type to the local data type.
     */
    static LocalDataType getLocalDataType(RemoteDataType remoteDataType) {
        // Integer widths collapse to INTEGER and all float and decimal types to REAL, e.g. RDT_I2
        // and RDT_I8 both give INTEGER. RDT_NULL and any type not listed, RDT_WSTR included, give
        // NULL.
        switch (remoteDataType) {
            case RDT_STR:
                return LocalDataType.STRING;
            case RDT_I1:
            case RDT_I2:
            case RDT_I4:
            case RDT_I8:
                return LocalDataType.INTEGER;
            case RDT_BOOL:
                return LocalDataType.BOOLEAN;
            case RDT_R4:
            case RDT_R8:
            case RDT_DECIMAL:
                return LocalDataType.REAL;
            case RDT_DBDATE:
                return LocalDataType.DATE;
            case RDT_DBTIMESTAMP:
                return LocalDataType.DATETIME;
            case RDT_DBTIME:
                return LocalDataType.TIME;
            // data type cannot be interpreted
            default:
                return LocalDataType.NULL;
        }
    }

    /**
     * This is for data rows
     */
    static LocalDataType getLocalDataType(String odataType) {
        // Uses the same name table as getRemoteDataType but returns the local kind directly;
        // addDataToBlock uses it on the type name each V4 value reports.
        switch (odataType.toLowerCase()) {
            // data type cannot be determined
            case "edm":
            case "null":
                return LocalDataType.NULL;
            case "edm.string":
            case "edm.guid":
            case "edm.binary": // base64 encoded string
                return LocalDataType.STRING;
            case "edm.byte":
            case "edm.sbyte":
            case "edm.int16":
            case "edm.int32":
            case "edm.int64":
                return LocalDataType.INTEGER;
            case "edm.boolean":
                return LocalDataType.BOOLEAN;
            case "edm.single":
            case "edm.double":
            case "edm.decimal":
                return LocalDataType.REAL;
            case "edm.date":
                return LocalDataType.DATE;
            case "edm.datetime":
            case "edm.datetimeoffset":
                return LocalDataType.DATETIME;
            case "edm.time":
            case "edm.timeofday":
                return LocalDataType.TIME;
            // returning null - fallbacks to what we cannot understand
            default:
                return LocalDataType.NULL;
        }
    }

    private MetadataMessage readQueryMetadata(String url) throws Exception {
        String tableName = getTableNameFromURL(url);
        return metadataMessageFromColumns(readMetadataImpl(tableName));
    }

    /**
     * Last path segment of the URL, without an optional query string at the end
     */
    String getTableNameFromURL(String url) {
        String lastPart = StringUtils.substringAfterLast(url, "/");
        return StringUtils.substringBeforeLast(lastPart, "?");
    }

    String getServiceURLFromFeedURL(String url) {
        return StringUtils.substringBeforeLast(url, "/");
    }

    /**
     * required to align the intermediate results from the fetch
     * calls on V4 and V2
     */
    static class ODataResults {
        /**
         * Each constructor fills at most one of iterator and iteratorv2; nextLinkV2 and
         * edmEntitySet are only filled by the V2 constructor.
         */
        final Optional<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> iterator;
        /**
         * Holds column metadata only for a first fetch; later fetches carry the default empty
         * message.
         */
        final MetadataMessage metadata;
        final Optional<Iterator<ODataEntry>> iteratorv2;
        final Optional<String> nextLinkV2;
        final Optional<EdmEntitySet> edmEntitySet;

        public ODataResults(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator,
                            MetadataMessage metadata) {
            this.iterator = Optional.ofNullable(iterator);
            this.metadata = metadata;
            this.nextLinkV2 = Optional.empty();
            this.iteratorv2 = Optional.empty();
            this.edmEntitySet = Optional.empty();
        }

        public ODataResults(Iterator<ODataEntry> iteratorv2,
                            MetadataMessage metadata,
                            String nextLinkV2,
                            EdmEntitySet edmEntitySet) {
            this.iteratorv2 = Optional.ofNullable(iteratorv2);
            this.metadata = metadata;
            this.nextLinkV2 = Optional.ofNullable(nextLinkV2);
            iterator = Optional.empty();
            // Optional.of requires a non-null edmEntitySet here.
            this.edmEntitySet = Optional.of(edmEntitySet);
        }
    }

    /**
     * Runs one JSON entity-set request for the URI through the Olingo client and returns its
     * iterator. When firstFetch is true it also reads column metadata for the URI's table, which
     * costs an extra $metadata request. A null or non-200 response is logged and rethrown.
     */
    ODataResults fetchV4(URI uri, boolean firstFetch) throws Exception {
        final ODataEntitySetIteratorRequest<ClientEntitySet, ClientEntity> req =
                m_client.getRetrieveRequestFactory().getEntitySetIteratorRequest(uri);
        req.setAccept(MIME_TYPE_APPLICATION_JSON);
        ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator;
        try {
            final ODataRetrieveResponse<ClientEntitySetIterator<ClientEntitySet, ClientEntity>> response = req.execute();
            handleODataV4Response(response, uri.toString());
            iterator = response.getBody();
        } catch (Exception e) {
            LOGGER.error(String.format("Error retrieving data for OData URL %s ", uri), e);
            throw e;
        }

        // Later pages skip the metadata request and carry the empty default message.
        MetadataMessage metadata = MetadataMessage.getDefaultInstance();
        if (firstFetch) {
            metadata = readQueryMetadata(uri.toString());
        }

        return new ODataResults(iterator, metadata);
    }

    /**
     * Downloads and parses the V2 $metadata only to see whether it throws; the parsed model is
     * discarded.
     */
    public void tryReadMetadataV2() throws Exception {
        HttpURLConnection connection = connectHTTP(m_serviceUrl + "/$metadata");
        InputStream stream = connection.getInputStream();
        EntityProvider.readMetadata(stream, false);
    }

    ODataResults fetchV2(URI uri, boolean firstFetch) throws Exception {
        HttpURLConnection connection = connectHTTP(m_serviceUrl + "/$metadata");
        InputStream stream = connection.getInputStream();
        Edm edmMetadata = EntityProvider.readMetadata(stream, false);
        stream.close();

        HttpURLConnection contentConnection = connectHTTP(uri.toString());
        InputStream content = contentConnection.getInputStream();
        EdmEntitySet edmEntitySet = edmMetadata.getDefaultEntityContainer().getEntitySet(getTableNameFromURL(uri.toString()));
        EntityProviderReadProperties entityProviderReadProperties = EntityProviderReadProperties.init().build();
        // The feed is parsed as XML with default read properties, matching the XML Accept values
        // sent by connectHTTP.
        ODataFeed feed = EntityProvider.readFeed(
                MIME_TYPE_APPLICATION_XML, edmEntitySet, content, entityProviderReadProperties);
        content.close();

        MetadataMessage metadata = MetadataMessage.getDefaultInstance();
        if (firstFetch) {
            metadata = readQueryMetadata(uri.toString());
        }

        return new ODataResults(feed.getEntries().iterator(),
                metadata,
                feed.getFeedMetadata().getNextLink(),
                edmEntitySet);
    }

    @Override
    public ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception {
        // if service url we get a table name in quoted form
        if (m_urlType.equals(UrlType.SERVICE) ) {
            query = query.replace("\"", "");
            query = (m_serviceUrl.endsWith("/") ? m_serviceUrl: m_serviceUrl + "/") + query;
        }
        // if feed we query the input URL itself
        else {
            query = m_inputUrl;
        }

        if (m_isODataV4) {
            return new ODataResultSetV4(this, query);
        }
        else {
            try {
                return new ODataResultSetV2(this, query);
            }
            // fall back to the V4 implementation when the V2 one fails
            catch(Exception e) {
                // The V4 result set is tried with the same URL when building the V2 one throws;
                // its own exceptions reach the caller.
                return new ODataResultSetV4(this, query);
            }
        }
    }

    ProtobufResultSet runQuery(String query) throws Exception {
        // Overload with an empty parameter list.
        return runQuery(query, new ArrayList<>());
    }

    /**
     * Any status other than 200 fails, including other 2xx codes such as 204; the ODataException
     * carries the status code.
     */
    private void handleODataV4Response(ODataRetrieveResponse response, String url) throws Exception {
        if (response == null) {
            throw new Exception(String.format("Null response received for URL: %s. ", url));
        } else if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new ODataException(
                    String.format(
                            "Error retrieving data for URL: %s. %s",
                            url,
                            response.getStatusMessage()
                    ), response.getStatusCode()
            );
        }
    }

    /**
     * Writes one V4 property as one or more cells. requiredProperties lists the inner names a
     * complex column must fill, and complexTypes maps each inner name to its own list, or to null
     * for a simple one. With a list, every declared inner property gets a cell even when the value
     * is missing, so the cell count matches the flattened columns. Without one, a complex value
     * writes one cell per inner property present.
     */
    void addDataToBlock(BlockBuilder blockBuilder, ClientProperty property,
                        LinkedList<String> requiredProperties,
                        Map<String, LinkedList<String>> complexTypes) throws Exception {

        // complex properties are exploded into columns, recursing into complex types
        // embedded in complex types. For inner complex types, the map gives the
        // property names that need to be populated
        if (property == null) {
            // A missing property still fills its columns: each required inner name recurses with
            // null, down to one null per leaf; e.g. a missing Address whose inner names City and
            // Zip map to null writes two nulls.
            if (requiredProperties != null) {
                for (int i = 0; i < requiredProperties.size(); i++) {
                    addDataToBlock(blockBuilder, null, complexTypes.get(requiredProperties.get(i)), complexTypes);
                }
            } else {
                blockBuilder.addNull();
            }
            return;
        }

        // Enum values are checked before the complex branch and written as strings.
        if (property.hasEnumValue()) {
            if (property.getEnumValue() != null) {
                final ClientValue value = property.getEnumValue();
                addValueToRow(blockBuilder, value, LocalDataType.STRING);
            } else {
                addUnknownValueToRow(blockBuilder);
            }
        } else if (property.hasComplexValue() || (requiredProperties != null)) {
            // This branch is also taken when a required list was supplied for a property without a
            // complex value; a null complex value is handled per inner name below.
            ClientComplexValue cv = property.getComplexValue();
            if (requiredProperties == null) {
                Iterator<ClientProperty> innerIterator = cv.iterator();
                // Without a required list, each inner property present is written in iteration
                // order with no list of its own; an empty complex value writes a single null.
                if (innerIterator.hasNext()) {
                    while (true) {
                        final ClientProperty inner_property = innerIterator.next();
                        addDataToBlock(blockBuilder, inner_property, null, null);
                        if (!innerIterator.hasNext()) {
                            break;
                        }
                    }
                } else {
                    addUnknownValueToRow(blockBuilder);
                }
            } else {
                for (int j = 0; j < requiredProperties.size(); j++) {
                    if (cv == null) {
                        addDataToBlock(blockBuilder, null, complexTypes.get(requiredProperties.get(j)), complexTypes);
                    } else {
                        // Inner properties are looked up by name, so the cell order follows
                        // requiredProperties rather than the order in the payload.
                        final ClientProperty inner_property = cv.get(requiredProperties.get(j));
                        addDataToBlock(blockBuilder, inner_property, complexTypes.get(requiredProperties.get(j)), complexTypes);
                    }
                }
            }
        } else if (property.hasCollectionValue()) {
            // Collections are written as a single null, matching the one column exploreMetadata
            // produces for them.
            addUnknownValueToRow(blockBuilder);
        } else {
            final ClientValue value = property.getValue();
            // The cell kind comes from the type name the value itself reports, not from the column
            // metadata.
            if (value != null && !property.hasNullValue()) {
                addValueToRow(blockBuilder, value, getLocalDataType(value.getTypeName()));
            } else {
                addUnknownValueToRow(blockBuilder);
            }
        }
    }

    /**
     * Writes one V2 entry value converted by the column's remote type; a null value, or any
     * conversion failure such as a failed cast or number parse, becomes a null cell.
     */
    void addDataToBlockV2(BlockBuilder blockBuilder, Object value, RemoteDataType remoteDataType) throws Exception {
        if (value == null) {
            blockBuilder.addNull();
            return;
        }

        try {
            addValueToRowV2(blockBuilder, value, getLocalDataType(remoteDataType));
        } catch (Exception ex) {
            addUnknownValueToRow(blockBuilder);
        }
    }

    /**
     * Removes trailing space characters only, e.g. "ab  " becomes "ab" while tabs and leading
     * spaces remain; an all-space string becomes empty.
     */
    String stripTrailing(String str)
    {
        int len = str.length();
        while (len > 0 && str.charAt(len - 1) == ' ')
            len--;

        return str.substring(0, len);
    }

    /**
     * Converts a V2 value by local kind. Numbers go through their text form and are parsed, so
     * text that is not a whole number throws for INTEGER and addDataToBlockV2 then writes null.
     * TIME and DATETIME expect Calendar values, BOOLEAN a Boolean and STRING a String.
     */
    void addValueToRowV2(BlockBuilder blockBuilder, Object value, LocalDataType valueType) throws Exception {
        switch (valueType) {
            case INTEGER:
                blockBuilder.addLong(Long.valueOf(value.toString()));
                break;
            case REAL:
                blockBuilder.addDouble(Double.valueOf(value.toString()));
                break;
            case TIME:
                Calendar calendar = (Calendar) value;
                blockBuilder.addTime(new Time(calendar.getTimeInMillis()));
                break;
            case DATETIME:
                calendar = (Calendar) value;
                // DATETIME keeps the Calendar's instant; TIME above is built from its full
                // millisecond time, date part included.
                blockBuilder.addTimestamp(Timestamp.from(calendar.toInstant()));
                break;
            case BOOLEAN:
                blockBuilder.addBoolean((Boolean) value);
                break;
            case STRING:
                String v = (String) value;
                if (trimStringPadding()) {
                    v = stripTrailing(v);
                }
                blockBuilder.addString(v);
                break;
            case NULL:
                blockBuilder.addNull();
                break;
        }
    }

    /**
     * Unreadable, absent or unrepresentable values all end here as a null cell.
     */
    private void addUnknownValueToRow(BlockBuilder blockBuilder) throws Exception {
        blockBuilder.addNull();
    }

    /**
     * Writes a V4 value by local kind, casting the primitive through Olingo's toCastValue. Strings
     * use toString, except enum values, which use their value; plain strings lose trailing spaces
     * when the capability is on.
     */
    void addValueToRow(BlockBuilder blockBuilder, ClientValue value, LocalDataType valueType) throws Exception {
        switch (valueType) {
            case INTEGER:
                blockBuilder.addLong(
                        value.asPrimitive().toCastValue(Long.class));
                break;
            case REAL:
                blockBuilder.addDouble(
                        value.asPrimitive().toCastValue(Double.class));
                break;
            case TIME:
                blockBuilder.addTime(
                        (value.asPrimitive().toCastValue(Time.class)));
                break;
            case DATETIME:
                blockBuilder.addTimestamp(
                        (value.asPrimitive().toCastValue(Timestamp.class)));
                break;
            case BOOLEAN:
                blockBuilder.addBoolean(
                        (value.asPrimitive().toCastValue(Boolean.class)));
                break;
            case STRING:
                if (value.isEnum()) {
                    blockBuilder.addString(value.asEnum().getValue());
                } else {
                    String v = value.toString();
                    if (trimStringPadding()) {
                        v = stripTrailing(v);
                    }
                    blockBuilder.addString(v);
                }
                break;
            case NULL:
                blockBuilder.addNull();
                break;
            case DATE:
                blockBuilder.addDate(
                        value.asPrimitive().toCastValue(Date.class));
                break;
        }
    }

    String getFQDNFromEDMTyped(EdmTyped edmTyped) throws Exception {
        // Joins namespace and name with a dot, e.g. Edm and Int32 give Edm.Int32, the form
        // getRemoteDataType expects.
        return edmTyped.getType().getNamespace() + '.' + edmTyped.getType().getName();
    }

    /**
     * Binds a value to the block, converting it from its value type to the column type.
     */
    void bindDataValue(BlockBuilder blockBuilder, ClientValue value,
                       LocalDataType valueType,
                       LocalDataType columnType) throws Exception {

        // The outer switch is the target column kind and the inner switch the kind the value
        // reports; pairs not listed go to addValueToRow with the column kind, which casts the
        // primitive directly.
        switch (columnType) {
            case INTEGER:
                switch(valueType){
                    case REAL:
                        double num = value.asPrimitive().toCastValue(Double.class);
                        // REAL to INTEGER truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives
                        // -2.
                        blockBuilder.addLong((long) num);
                        break;
                    case STRING:
                        // An empty string becomes null in numeric, boolean, time, datetime and
                        // date columns; other strings must parse fully, e.g. 12 gives 12 while
                        // 12.0 throws NumberFormatException.
                        if(value.toString().isEmpty()){
                            blockBuilder.addNull();
                        } else {
                            blockBuilder.addLong(Long.parseLong(value.toString()));
                        }
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            case REAL:
                switch(valueType){
                    case INTEGER:
                        // INTEGER to REAL parses the integer's text, e.g. 7 gives 7.0.
                        double num = Double.parseDouble(value.toString());
                        blockBuilder.addDouble(num);
                        break;
                    case STRING:
                        if(value.toString().isEmpty()){
                            blockBuilder.addNull();
                        } else {
                            blockBuilder.addDouble(Double.parseDouble(value.toString()));
                        }
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            case TIME:
                switch(valueType){
                    case INTEGER:
                        // Integers in time, datetime and date columns are read as epoch seconds,
                        // e.g. 3600 becomes a Time one hour after the epoch.
                        Long epochSecond = value.asPrimitive().toCastValue(Long.class);
                        blockBuilder.addTime(new Time(epochSecond * 1000));
                        break;
                    case STRING:
                        if (value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            bindStringToTime(blockBuilder, value.toString());
                        }
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            case DATETIME:
                switch(valueType){
                    case INTEGER:
                        // E.g. 86400 gives the timestamp one day after the epoch.
                        Instant instant = Instant.ofEpochSecond(value.asPrimitive().toCastValue(Long.class));
                        blockBuilder.addTimestamp(Timestamp.from(instant));
                        break;
                    case STRING:
                        if (value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            bindStringToDateTime(blockBuilder, value.toString());
                        }
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            case BOOLEAN:
                switch(valueType) {
                    case INTEGER:
                        // Zero is false and any other integer true, e.g. 2 gives true.
                        blockBuilder.addBoolean(value.asPrimitive().toCastValue(Integer.class) != 0);
                        break;
                    case REAL:
                        double num = value.asPrimitive().toCastValue(Double.class);
                        blockBuilder.addBoolean(num != 0.0D);
                        break;
                    case STRING:
                        if(value.toString().isEmpty()){
                            blockBuilder.addNull();
                        } else {
                            // Only true, ignoring case, gives true; any other non-empty text such
                            // as yes or 1 gives false.
                            blockBuilder.addBoolean(Boolean.parseBoolean(value.toString()));
                        }
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            case STRING:
                switch(valueType) {
                    case INTEGER:
                        // Numbers in string columns keep the value's own text form, without the
                        // trailing-space trimming that addValueToRow applies.
                        blockBuilder.addString(value.toString());
                        break;
                    case REAL:
                        blockBuilder.addString(value.toString());
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            case DATE:
                switch(valueType) {
                    case INTEGER:
                        Long epochSecond = value.asPrimitive().toCastValue(Long.class);
                        // E.g. 86400 gives a date one day after the epoch.
                        blockBuilder.addDate(new java.sql.Date(epochSecond*1000));
                        break;
                    case STRING:
                        if(value.toString().isEmpty()) {
                            blockBuilder.addNull();
                        } else {
                            bindStringToDate(blockBuilder, value.toString());
                        }
                        break;
                    default:
                        addValueToRow(blockBuilder, value, columnType);
                        break;
                }
                break;
            default:
                addValueToRow(blockBuilder, value, columnType);
        }
    }

    /**
     * Parses the text as an Edm.DateTimeOffset literal with Olingo's default precision and scale;
     * text in another format makes valueOfString throw, which reaches the caller.
     */
    private void bindStringToDateTime(BlockBuilder blockBuilder, String value) throws Exception {
        EdmDateTimeOffset type = new EdmDateTimeOffset();
        Timestamp ts = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION,
                Constants.DEFAULT_SCALE, null, Timestamp.class);
        blockBuilder.addTimestamp(ts);
    }

    /**
     * Parses the text as an Edm.Date literal the same way; other formats throw to the caller.
     */
    private void bindStringToDate(BlockBuilder blockBuilder, String value) throws Exception {
        EdmDate type = new EdmDate();
        Date date = type.valueOfString(value, null, null, Constants.DEFAULT_PRECISION,
                Constants.DEFAULT_SCALE, null, Date.class);
        blockBuilder.addDate(date);
    }

    /**
     * Cuts at the first dot, so a time with fractional seconds is parsed to whole seconds, e.g.
     * 10:15:30.250 becomes 10:15:30.
     */
    private void bindStringToTime(BlockBuilder blockBuilder, String value) throws Exception {
        // fractional seconds are dropped before parsing
        String val = StringUtils.substringBefore(value,".");
        EdmTimeOfDay type = new EdmTimeOfDay();
        Time time = type.valueOfString(val, null, null, Constants.DEFAULT_PRECISION,
                Constants.DEFAULT_SCALE, null, Time.class);
        blockBuilder.addTime(time);
    }
}
