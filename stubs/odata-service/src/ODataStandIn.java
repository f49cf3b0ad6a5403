/*
 * Stand-in OData service for the tests: serves the entity sets in data/*.csv over Olingo's own
 * server libraries on Jetty, as OData V4 JSON under /v4/ and OData V2 Atom XML under /v2/.
 * A CSV's header lists the columns as Name:EdmType (V4 type names; V2 gets DateTime for Date and
 * Time for TimeOfDay); "Address/City" is member City of complex property Address; the first column
 * is the key; an empty field is null; Decimal has scale 2. Pages hold -DpageSize rows (default 2)
 * with $skiptoken next links. Start: main(port), or start(port) in-process (port 0 = a free one).
 */

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;
import org.apache.olingo.odata2.api.ODataService;
import org.apache.olingo.odata2.api.ODataServiceFactory;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeKind;
import org.apache.olingo.odata2.api.edm.provider.ComplexProperty;
import org.apache.olingo.odata2.api.edm.provider.ComplexType;
import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntityContainerInfo;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.Facets;
import org.apache.olingo.odata2.api.edm.provider.Key;
import org.apache.olingo.odata2.api.edm.provider.PropertyRef;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.edm.provider.SimpleProperty;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderWriteProperties;
import org.apache.olingo.odata2.api.processor.ODataContext;
import org.apache.olingo.odata2.api.processor.ODataSingleProcessor;
import org.apache.olingo.odata2.api.uri.info.GetEntitySetUriInfo;
import org.apache.olingo.odata2.core.servlet.ODataServlet;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ODataStandIn {

    static final String NS = "StandIn";
    static final String CONTAINER = "Container";
    /** Per set: columns as {property, complex member or null, V4 type}, rows as property maps. */
    static final Map<String, List<String[]>> COLUMNS = new LinkedHashMap<>();
    static final Map<String, List<Map<String, Object>>> ROWS = new LinkedHashMap<>();
    static int pageSize;

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("OData V4: " + server.getURI() + "v4/  OData V2: " + server.getURI() + "v2/");
        server.join();
    }

    static Server start(int port) throws Exception {
        pageSize = Integer.getInteger("pageSize", 2);
        File[] files = new File(System.getProperty("dataDir", "stubs/odata-service/data")).listFiles((d, n) -> n.endsWith(".csv"));
        Arrays.sort(files);
        for (File f : files) {
            load(f.getName().replace(".csv", ""), Files.readAllLines(f.toPath()));
        }
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                OData odata = OData.newInstance();
                org.apache.olingo.server.api.ODataHttpHandler handler =
                        odata.createHandler(odata.createServiceMetadata(new V4Edm(), new ArrayList<>()));
                handler.register(new V4Sets());
                handler.process(req, resp);
            }
        }), "/v4/*");
        ODataServiceFactory v2 = new ODataServiceFactory() {
            @Override
            public ODataService createService(ODataContext ctx) {
                return createODataSingleProcessorService(new V2Edm(), new V2Sets());
            }
        };
        context.addServlet(new ServletHolder(new ODataServlet() {
            @Override
            protected ODataServiceFactory getServiceFactory(HttpServletRequest req) {
                return v2;
            }
        }), "/v2/*");
        // Like lenient public services, drop a blank Accept header and a Content-Type on GET (the
        // client sends both); Olingo would answer 400/406/415.
        HandlerWrapper lenient = new HandlerWrapper() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp)
                    throws IOException, ServletException {
                HttpFields fields = base.getHttpFields();
                if (fields.get("Accept") != null && fields.get("Accept").isBlank()) fields.remove("Accept");
                if (base.getMethod().equals("GET")) fields.remove("Content-Type");
                super.handle(target, base, req, resp);
            }
        };
        lenient.setHandler(context);
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(lenient);
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    static void load(String set, List<String> lines) throws Exception {
        List<String[]> cols = new ArrayList<>();
        for (String h : lines.get(0).split(",")) {
            String[] nameType = h.split(":");
            String[] path = nameType[0].split("/");
            cols.add(new String[] {path[0], path.length > 1 ? path[1] : null, nameType[1]});
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) continue;
            String[] fields = line.split(",", -1);
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < cols.size(); i++) {
                String[] c = cols.get(i);
                EdmPrimitiveType t = EdmPrimitiveTypeFactory.getInstance(EdmPrimitiveTypeKind.valueOf(c[2]));
                // A Date is kept as UTC midnight so V2's DateTime does not shift it by the local zone.
                Object v = fields[i].isEmpty() ? null
                        : c[2].equals("Date") ? GregorianCalendar.from(LocalDate.parse(fields[i]).atStartOfDay(ZoneOffset.UTC))
                        : t.valueOfString(fields[i], true, null, null, scale(c[2]), true, t.getDefaultType());
                if (c[1] == null) {
                    row.put(c[0], v);
                } else {
                    ((Map<String, Object>) row.computeIfAbsent(c[0], k -> new LinkedHashMap<>())).put(c[1], v);
                }
            }
            rows.add(row);
        }
        COLUMNS.put(set, cols);
        ROWS.put(set, rows);
    }

    /** Decimal columns have scale 2, so values may carry two decimals. */
    static Integer scale(String type) {
        return type.equals("Decimal") ? 2 : null;
    }

    /** Columns of a set grouped by top-level property; a complex property maps to its members. */
    static Map<String, List<String[]>> properties(String set) {
        Map<String, List<String[]>> props = new LinkedHashMap<>();
        for (String[] c : COLUMNS.get(set)) {
            props.computeIfAbsent(c[0], k -> new ArrayList<>()).add(c);
        }
        return props;
    }

    static class V4Edm extends CsdlAbstractEdmProvider {
        final CsdlSchema schema = new CsdlSchema().setNamespace(NS);

        V4Edm() {
            List<CsdlEntityType> types = new ArrayList<>();
            List<CsdlComplexType> complexTypes = new ArrayList<>();
            List<CsdlEntitySet> sets = new ArrayList<>();
            for (String set : COLUMNS.keySet()) {
                List<CsdlProperty> props = new ArrayList<>();
                properties(set).forEach((name, cols) -> {
                    if (cols.get(0)[1] == null) {
                        props.add(property(name, cols.get(0)[2]));
                    } else {
                        List<CsdlProperty> members = new ArrayList<>();
                        cols.forEach(c -> members.add(property(c[1], c[2])));
                        complexTypes.add(new CsdlComplexType().setName(name).setProperties(members));
                        props.add(new CsdlProperty().setName(name).setType(new FullQualifiedName(NS, name)));
                    }
                });
                types.add(new CsdlEntityType().setName(set).setProperties(props)
                        .setKey(List.of(new CsdlPropertyRef().setName(props.get(0).getName()))));
                sets.add(new CsdlEntitySet().setName(set).setType(new FullQualifiedName(NS, set)));
            }
            schema.setEntityTypes(types).setComplexTypes(complexTypes)
                    .setEntityContainer(new CsdlEntityContainer().setName(CONTAINER).setEntitySets(sets));
        }

        static CsdlProperty property(String name, String type) {
            return new CsdlProperty().setName(name).setType(EdmPrimitiveTypeKind.valueOf(type).getFullQualifiedName())
                    .setScale(scale(type));
        }

        @Override
        public List<CsdlSchema> getSchemas() {
            return List.of(schema);
        }

        @Override
        public CsdlEntityContainer getEntityContainer() {
            return schema.getEntityContainer();
        }

        @Override
        public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
            return new CsdlEntityContainerInfo().setContainerName(new FullQualifiedName(NS, CONTAINER));
        }

        @Override
        public CsdlEntityType getEntityType(FullQualifiedName name) {
            return schema.getEntityType(name.getName());
        }

        @Override
        public CsdlComplexType getComplexType(FullQualifiedName name) {
            return schema.getComplexType(name.getName());
        }

        @Override
        public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
            return schema.getEntityContainer().getEntitySet(name);
        }
    }

    static class V4Sets implements EntityCollectionProcessor {
        OData odata;
        ServiceMetadata metadata;

        @Override
        public void init(OData odata, ServiceMetadata metadata) {
            this.odata = odata;
            this.metadata = metadata;
        }

        /**
         * Of the query options only $skiptoken is applied, read as the index of the first row of
         * the page. Options such as $filter, $top, $orderby or $select do not narrow or reorder
         * the rows here, unlike a full OData service. Since only an entity-collection processor is
         * registered, Olingo refuses a read of one entity by key with an error, where a full
         * service would return that entity.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
                                         ContentType format) throws SerializerException {
            EdmEntitySet set = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet();
            List<Map<String, Object>> rows = ROWS.get(set.getName());
            int from = uriInfo.getSkipTokenOption() == null ? 0 : Integer.parseInt(uriInfo.getSkipTokenOption().getValue());
            int to = Math.min(from + pageSize, rows.size());
            EntityCollection page = new EntityCollection();
            for (Map<String, Object> row : rows.subList(from, to)) {
                Entity entity = new Entity();
                row.forEach((name, value) -> {
                    if (value instanceof Map) {
                        ComplexValue complex = new ComplexValue();
                        ((Map<String, Object>) value).forEach((member, v) ->
                                complex.getValue().add(new Property(null, member, ValueType.PRIMITIVE, v)));
                        entity.addProperty(new Property(null, name, ValueType.COMPLEX, complex));
                    } else {
                        entity.addProperty(new Property(null, name, ValueType.PRIMITIVE, value));
                    }
                });
                page.getEntities().add(entity);
            }
            String url = request.getRawBaseUri() + "/" + set.getName();
            if (to < rows.size()) {
                page.setNext(URI.create(url + "?$skiptoken=" + to));
            }
            response.setContent(odata.createSerializer(format).entityCollection(metadata, set.getEntityType(), page,
                    EntityCollectionSerializerOptions.with().id(url)
                            .contextURL(ContextURL.with().entitySet(set).build()).build()).getContent());
            response.setStatusCode(200);
            response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
        }
    }

    static class V2Edm extends EdmProvider {
        final Schema schema = new Schema().setNamespace(NS);

        V2Edm() {
            List<EntityType> types = new ArrayList<>();
            List<ComplexType> complexTypes = new ArrayList<>();
            List<EntitySet> sets = new ArrayList<>();
            for (String set : COLUMNS.keySet()) {
                List<org.apache.olingo.odata2.api.edm.provider.Property> props = new ArrayList<>();
                properties(set).forEach((name, cols) -> {
                    if (cols.get(0)[1] == null) {
                        props.add(property(name, cols.get(0)[2]));
                    } else {
                        List<org.apache.olingo.odata2.api.edm.provider.Property> members = new ArrayList<>();
                        cols.forEach(c -> members.add(property(c[1], c[2])));
                        complexTypes.add(new ComplexType().setName(name).setProperties(members));
                        props.add(new ComplexProperty().setName(name).setType(fqn(name)));
                    }
                });
                types.add(new EntityType().setName(set).setProperties(props)
                        .setKey(new Key().setKeys(List.of(new PropertyRef().setName(props.get(0).getName())))));
                sets.add(new EntitySet().setName(set).setEntityType(fqn(set)));
            }
            schema.setEntityTypes(types).setComplexTypes(complexTypes).setEntityContainers(List.of(
                    new EntityContainer().setName(CONTAINER).setDefaultEntityContainer(true).setEntitySets(sets)));
        }

        static SimpleProperty property(String name, String type) {
            String v2 = type.equals("Date") ? "DateTime" : type.equals("TimeOfDay") ? "Time" : type;
            return new SimpleProperty().setName(name).setType(EdmSimpleTypeKind.valueOf(v2))
                    .setFacets(new Facets().setScale(scale(type)));
        }

        static org.apache.olingo.odata2.api.edm.FullQualifiedName fqn(String name) {
            return new org.apache.olingo.odata2.api.edm.FullQualifiedName(NS, name);
        }

        @Override
        public List<Schema> getSchemas() {
            return List.of(schema);
        }

        @Override
        public EntityContainerInfo getEntityContainerInfo(String name) {
            return new EntityContainerInfo().setName(CONTAINER).setDefaultEntityContainer(true);
        }

        @Override
        public EntityType getEntityType(org.apache.olingo.odata2.api.edm.FullQualifiedName name) {
            return schema.getEntityTypes().stream().filter(t -> t.getName().equals(name.getName())).findFirst().orElse(null);
        }

        @Override
        public ComplexType getComplexType(org.apache.olingo.odata2.api.edm.FullQualifiedName name) {
            return schema.getComplexTypes().stream().filter(t -> t.getName().equals(name.getName())).findFirst().orElse(null);
        }

        @Override
        public EntitySet getEntitySet(String container, String name) {
            return schema.getEntityContainers().get(0).getEntitySets().stream()
                    .filter(s -> s.getName().equals(name)).findFirst().orElse(null);
        }
    }

    static class V2Sets extends ODataSingleProcessor {
        /**
         * Only readEntitySet is overridden. Other requests, such as a read by key, fall to
         * ODataSingleProcessor's defaults, which answer not implemented, where a full service
         * would return the entity. $top, $filter and $orderby are not applied to the feed either.
         */
        @Override
        public org.apache.olingo.odata2.api.processor.ODataResponse readEntitySet(GetEntitySetUriInfo uriInfo, String contentType)
                throws org.apache.olingo.odata2.api.exception.ODataException {
            String set = uriInfo.getTargetEntitySet().getName();
            List<Map<String, Object>> rows = ROWS.get(set);
            int from = uriInfo.getSkipToken() == null ? 0 : Integer.parseInt(uriInfo.getSkipToken());
            int to = Math.min(from + pageSize, rows.size());
            URI root = getContext().getPathInfo().getServiceRoot();
            return EntityProvider.writeFeed(contentType, uriInfo.getTargetEntitySet(), rows.subList(from, to),
                    EntityProviderWriteProperties.serviceRoot(root)
                            .nextLink(to < rows.size() ? root + set + "?$skiptoken=" + to : null).build());
        }
    }
}
