package com.elverel.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The StAX fallbacks give the columns that the Olingo readers give, on documents of the stand-in.
 */
public class ODataMetadataParserTest {

    private static Server s_standIn;
    private static String s_url;

    @BeforeAll
    static void startStandIn() throws Exception {
        // ODataStandIn is in the unnamed package, which a named package cannot import, so it is
        // loaded by name. setAccessible lets the call through even if start is not public.
        Method start = Class.forName("ODataStandIn").getDeclaredMethod("start", int.class);
        start.setAccessible(true);
        s_standIn = (Server) start.invoke(null, 0);
        // The port is read back from the running server rather than assumed.
        s_url = "http://127.0.0.1:" + s_standIn.getURI().getPort() + "/";
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        s_standIn.stop();
    }

    static InputStream get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(s_url + path).openConnection();
        // Asking for XML and Atom makes V2 feeds come back as Atom, which the StAX parsers read.
        connection.setRequestProperty("Accept", "application/xml,application/atom+xml");
        return connection.getInputStream();
    }

    static List<ColumnMetadata> olingo(String version, String set) throws Exception {
        // The Olingo path, read with an empty catalog and schema, gives the reference columns.
        return new ODataProtocolImpl(s_url + version, 1, Map.of()).readMetadata("", "", set, false).getColumnMetadataList();
    }

    static List<String> describe(List<ColumnMetadata> columns) {
        // Name:type pairs compare columns without their facets.
        return columns.stream().map(c -> c.getRemoteName() + ":" + c.getRemoteType()).collect(Collectors.toList());
    }

    @Test
    void metadataDocumentGivesTheColumnsOfOlingo() throws Exception {
        for (String version : List.of("v2", "v4")) {
            ODataMetadataParser parser = new ODataMetadataParser(get(version + "/$metadata"));
            // The order of the entity sets is part of what is checked.
            assertEquals(List.of("Customers", "Products"), parser.enumerateEntitySets());
            for (String set : List.of("Customers", "Products")) {
                List<ColumnMetadata> parsed = parser.readMetadataForEntitySet(set);
                if (version.equals("v2")) {
                    // the parser follows the V2 reader, facets included
                    assertEquals(olingo(version, set), parsed);
                } else {
                    // V4's Olingo path sets scale -1 on every column; the parser only with facets
                    assertEquals(describe(olingo(version, set)), describe(parsed));
                }
            }
        }
    }

    @Test
    void atomFeedGivesTheNamesOfOlingoAndTheTypesItCarries() throws Exception {
        // The stand-in's Olingo V2 writer sends no m:type, so a property reads as Edm.String unless
        // the feed types it; here one property is given its type. Facets (Cost scale 2) are not in a feed.
        String feed = new String(get("v2/Products").readAllBytes(), StandardCharsets.UTF_8)
                .replace("<d:Serial>", "<d:Serial m:type=\"Edm.Int64\">");
        // String.replace types every Serial element in the feed. Serial is expected as RDT_I8 and
        // every other property as RDT_STR.
        List<String> expected = olingo("v2", "Products").stream()
                .map(c -> c.getRemoteName() + ":" + (c.getRemoteName().equals("Serial") ? "RDT_I8" : "RDT_STR"))
                .collect(Collectors.toList());
        // The parser reads the edited feed from memory, not from the server.
        assertEquals(expected, describe(new ODataFeedMetadataParser(
                new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8))).readMetadata()));
    }
}
