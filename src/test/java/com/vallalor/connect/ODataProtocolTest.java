/*
 * Runs the OData-backed protocol calls through the gRPC stub against a local Jetty server that
 * ODataStandIn starts once for the whole class. Tests construct protocols either on the service
 * root or on a feed URL. They then check version strings, HTTP failure codes carried in trailers,
 * table names, flattened column metadata and query rows. Row checks reuse JdbcProtocolTest's
 * static helpers and compare each cell, rendered as kind:text by cell(), against the set's CSV
 * file under stubs/odata-service/data.
 */
package com.vallalor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType;

import com.sun.net.httpserver.HttpServer;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OData calls, through the started server and a gRPC client, against the stand-in OData service
 * (V4 JSON under /v4/, V2 Atom under /v2/, two rows a page).
 */
public class ODataProtocolTest
{
    private static final AtomicLong s_ids = new AtomicLong(500);
    /**
     * Trailer key that holds the HTTP status code of a failed request as text.
     */
    private static final Metadata.Key<String> RESPONSE_CODE = Metadata.Key.of("responsecode", Metadata.ASCII_STRING_MARSHALLER);
    /** Value kind a CSV column type arrives as; V2 serves Date as DateTime. */
    private static final Map<String, String> KINDS = Map.of("String", "STR", "Byte", "I", "Int16", "I", "Int32", "I",
            "Int64", "I", "Double", "D", "Decimal", "D", "Boolean", "B", "DateTimeOffset", "TS", "TimeOfDay", "T");
    private static Server s_standIn;
    private static String s_url;

    @BeforeAll
    static void startStandIn() throws Exception
    {
        // The stand-in lives in the default package, so it is reached by reflection.
        Method start = Class.forName("ODataStandIn").getDeclaredMethod("start", int.class);
        start.setAccessible(true);
        // Port 0 lets the server pick any free port; the port it actually bound is read back from
        // its URI.
        s_standIn = (Server) start.invoke(null, 0);
        s_url = "http://127.0.0.1:" + s_standIn.getURI().getPort() + "/";
    }

    @AfterAll
    static void stopStandIn() throws Exception
    {
        s_standIn.stop();
    }

    static ProtocolServiceProtos.ConstructProtocolResponse construct(String url) throws Exception
    {
        return ServerFixture.stub().constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest.newBuilder()
                .setType(ProtocolServiceProtos.ProtocolType.ODATA).setUrl(url)
                .putAttr(":protocol-id", Long.toString(s_ids.incrementAndGet())).build());
    }

    @Test
    void constructReportsTheVersionAndFailuresTheirResponseCode() throws Exception
    {
        assertEquals("4.0", construct(s_url + "v4/").getVersionDetails().getDriverInternalVersionString());
        assertEquals("", construct(s_url + "v2/").getVersionDetails().getDriverInternalVersionString());

        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> construct(s_url + "nothing/here"));
        // An unknown path fails, and the HTTP 404 comes back as the responsecode trailer.
        assertEquals("404", Status.trailersFromThrowable(e).get(RESPONSE_CODE));
        // An error status with no body keeps its response code too.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 401 with no response body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try
        {
            e = assertThrows(StatusRuntimeException.class, () -> construct("http://127.0.0.1:" + server.getAddress().getPort() + "/v4/"));
            assertEquals("401", Status.trailersFromThrowable(e).get(RESPONSE_CODE));
        }
        finally
        {
            server.stop(0);
        }
        // Binding port 0 and then closing the socket gives a local port with nothing listening, so
        // the connection attempt is refused.
        ServerSocket socket = new ServerSocket(0);
        int closed = socket.getLocalPort();
        socket.close();
        // A refused connection is a plain Exception, so no response code is sent.
        e = assertThrows(StatusRuntimeException.class, () -> construct("http://127.0.0.1:" + closed + "/v4/"));
        assertEquals(Status.Code.INTERNAL, e.getStatus().getCode());
        assertNull(Status.trailersFromThrowable(e).get(RESPONSE_CODE));
    }

    @Test
    void tableNamesAreTheEntitySetsOrTheFeed() throws Exception
    {
        // URLs are tried with and without a trailing slash; the service root lists both entity
        // sets, while a feed URL lists only its own.
        for (String url : List.of("v4/", "v2", "v4/Customers", "v2/Customers"))
        {
            long id = construct(s_url + url).getProtocolId();
            // Value 2 of each row is the table name, as in the JDBC listing.
            List<String> names = ServerFixture.stub().enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest.newBuilder()
                    .setProtocolId(id).setType(EnumerateNamesType.TABLE).build()).getData().getRowsList().stream()
                    .map(r -> r.getValues(2).getStr()).sorted().collect(Collectors.toList()); // V4's service document keeps no order
            assertEquals(url.contains("Customers") ? List.of("Customers") : List.of("Customers", "Products"), names, url);
        }
    }

    @Test
    void tableMetadataFlattensTheComplexProperty() throws Exception
    {
        for (String version : List.of("v4", "v2"))
        {
            long id = construct(s_url + version).getProtocolId();
            ProtocolServiceProtos.ReadTableMetadataRequest.Builder table = ProtocolServiceProtos.ReadTableMetadataRequest.newBuilder()
                    .setProtocolId(id);
            // The Address complex property becomes one column per field, named Address_ followed
            // by the field name.
            assertEquals(List.of("ID:RDT_I4", "Name:RDT_STR", "Address_Street:RDT_STR", "Address_City:RDT_STR"),
                    JdbcProtocolTest.describe(ServerFixture.stub().readTableMetadata(table.setTable("Customers").build())));
            ProtobufMetadata.MetadataMessage products = ServerFixture.stub().readTableMetadata(table.setTable("Products").build());
            // ReleaseDate's type is the only column type that differs between the two versions.
            assertEquals(List.of("ID:RDT_I4", "Name:RDT_STR", "Rating:RDT_I1", "Stock:RDT_I2", "Quantity:RDT_I4", "Serial:RDT_I8",
                    "Price:RDT_R8", "Cost:RDT_DECIMAL", "Discontinued:RDT_BOOL",
                    "ReleaseDate:" + (version.equals("v4") ? "RDT_DBDATE" : "RDT_DBTIMESTAMP"), "UpdatedAt:RDT_DBTIMESTAMP",
                    "OpensAt:RDT_DBTIME"), JdbcProtocolTest.describe(products));
            // Column 7 is Cost, the DECIMAL, and its scale of 2 has to come through.
            assertEquals(2, products.getColumnMetadata(7).getScale());
        }
    }

    /** A cell as kind:text, text written as in the data file ("" for null). */
    static String cell(DataStream.Value v)
    {
        switch (v.getUnionCase())
        {
            case STR: return "STR:" + v.getStr();
            case I: return "I:" + v.getI();
            // Trailing zeros are stripped and plain notation is kept, so the text matches the
            // file: 2.50 gives 2.5, and 10.0 gives 10, not 1E+1.
            case D: return "D:" + BigDecimal.valueOf(v.getD()).stripTrailingZeros().toPlainString();
            case B: return "B:" + v.getB();
            // Dates arrive in seconds from the epoch and are multiplied by 1000 for the
            // millisecond constructor.
            case DT: return "DT:" + new java.sql.Date(v.getDt().getValue() * 1000).toLocalDate();
            // Timestamps arrive in microseconds; multiplying by 1000 gives nanoseconds, and
            // Instant prints ISO-8601 ending in Z.
            case TS: return "TS:" + Instant.ofEpochSecond(0, v.getTs().getValue() * 1000);
            // Times arrive as seconds of the day.
            case T: return "T:" + LocalTime.ofSecondOfDay(v.getT().getValue()).format(DateTimeFormatter.ISO_LOCAL_TIME);
            // A value with no case set, which is how null arrives, renders as empty text, matching
            // an empty CSV field.
            default: return "";
        }
    }

    /** Runs the query on the URL, reads every block and checks the rows against the set's data file. */
    static void assertRowsAreTheData(String url, String query, String set) throws Exception
    {
        long id = construct(url).getProtocolId();
        JdbcProtocolTest.run(id, query);
        List<List<String>> actual = JdbcProtocolTest.rows(JdbcProtocolTest.fetchAll(id)).stream()
                .map(r -> r.getValuesList().stream().map(ODataProtocolTest::cell).collect(Collectors.toList()))
                .collect(Collectors.toList());
        List<String> lines = Files.readAllLines(Path.of("stubs/odata-service/data", set + ".csv"));
        // The header holds name:Type pairs; removing each name and its colon leaves only the
        // types, so ID:Int32,Name:String becomes Int32,String.
        String[] types = lines.get(0).replaceAll("[^,]*:", "").split(",");
        List<List<String>> expected = new ArrayList<>();
        for (String line : lines.subList(1, lines.size()))
        {
            // The limit -1 keeps trailing empty fields, so a null in the last column still gives a
            // cell.
            String[] fields = line.split(",", -1);
            List<String> row = new ArrayList<>();
            for (int i = 0; i < fields.length; i++)
            {
                // Empty fields expect null. Date columns expect DT on V4, and on V2 a TS at
                // midnight UTC, written the way cell() prints an Instant. Every other type takes
                // its kind from KINDS.
                row.add(fields[i].isEmpty() ? "" : !types[i].equals("Date") ? KINDS.get(types[i]) + ":" + fields[i]
                        : url.contains("v4") ? "DT:" + fields[i] : "TS:" + fields[i] + "T00:00:00Z");
            }
            expected.add(row);
        }
        assertEquals(expected, actual, url);
    }

    @Test
    void entitySetQueryReadsEveryPageWithEachType() throws Exception
    {
        for (String version : List.of("v4", "v2"))
        {
            // The quoted entity set name is the query; fetchAll has to follow the service's paging
            // to get every row.
            assertRowsAreTheData(s_url + version, "\"Products\"", "Products");
        }
    }

    @Test
    void feedUrlQueryReadsTheComplexValues() throws Exception
    {
        for (String version : List.of("v4", "v2"))
        {
            // An empty query on a feed URL reads that feed itself, including its flattened complex
            // values.
            assertRowsAreTheData(s_url + version + "/Customers", "", "Customers");
        }
    }
}
