/*
 * Drives the JDBC-backed protocol calls through the gRPC stub from ServerFixture, against
 * in-memory H2 databases whose names differ between tests. A test prepares tables directly over
 * JDBC with sql(), then constructs a protocol for the same URL, which yields the protocol id that
 * every later call carries. Queries go through run(), and their rows come back through fetchAll(),
 * which keeps fetching blocks until one is marked end of data. Server-side failures arrive as
 * StatusRuntimeException, and sqlState() reads the SQLSTATE placed in the trailers. Tests that
 * shrink the block capacity through a system property clear it in a finally block, so the other
 * tests see the default.
 */
package com.vallalor.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType;
import com.vallalor.connect.service.QueryTaskManager;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Test;

/**
 * The JDBC calls, through the started server and a gRPC client, against in-memory H2 databases.
 */
public class JdbcProtocolTest
{
    /**
     * Each construct takes the next value, starting at 101; starting far from ODataProtocolTest's
     * 500 keeps the ids of the two classes apart.
     */
    private static final AtomicLong s_ids = new AtomicLong(100);
    private static final Metadata.Key<String> SQLSTATE = Metadata.Key.of("sqlstate", Metadata.ASCII_STRING_MARSHALLER);

    static String url(String db)
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so tables made by sql() are still there when the server connects to the same name.
        return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    static void sql(String db, String... statements) throws Exception
    {
        // Statements run in the given order; an exception from any of them stops the rest and
        // fails the test.
        try (Connection connection = DriverManager.getConnection(url(db)); Statement statement = connection.createStatement())
        {
            for (String s : statements)
            {
                statement.execute(s);
            }
        }
    }

    static ProtocolServiceProtos.ConstructProtocolResponse construct(String db) throws Exception
    {
        // The :protocol-id attribute chooses the id the server registers; without it construction
        // is refused, as the first test shows.
        return ServerFixture.stub().constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest.newBuilder()
                .setType(ProtocolServiceProtos.ProtocolType.JDBC).setUrl(url(db))
                .putAttr(":protocol-id", Long.toString(s_ids.incrementAndGet())).build());
    }

    static ProtocolServiceProtos.ProtocolRequest request(long id)
    {
        return ProtocolServiceProtos.ProtocolRequest.newBuilder().setProtocolId(id).build();
    }

    static void run(long id, String query, DataStream.Value... parameters) throws Exception
    {
        // The parameters row is always set, empty when no values are given; its values bind to the
        // ? markers by position.
        ServerFixture.stub().runQuery(ProtocolServiceProtos.QueryRequest.newBuilder().setProtocolId(id).setQuery(query)
                .setParameters(DataStream.Row.newBuilder().addAllValues(List.of(parameters))).build());
    }

    static List<ProtocolServiceProtos.TuplesMessage> fetchAll(long id) throws Exception
    {
        List<ProtocolServiceProtos.TuplesMessage> messages = new ArrayList<>();
        // A do-while loop, so at least one block is always fetched; collection stops only at a
        // block flagged end of data, and that final block is kept too.
        do
        {
            messages.add(ServerFixture.stub().fetchResults(request(id)));
        } while (!messages.get(messages.size() - 1).getEndOfData());
        return messages;
    }

    static List<DataStream.Row> rows(List<ProtocolServiceProtos.TuplesMessage> messages)
    {
        return messages.stream().flatMap(m -> m.getData().getRowsList().stream()).collect(Collectors.toList());
    }

    static String sqlState(StatusRuntimeException e)
    {
        return Status.trailersFromThrowable(e).get(SQLSTATE);
    }

    static void setCapability(long id, String key, String value) throws Exception
    {
        ServerFixture.stub().setCapability(ProtocolServiceProtos.SetCapabilityRequest.newBuilder()
                .setProtocolId(id).setKey(key).setValue(value).build());
    }

    @Test
    void constructProtocolReportsVersionsAndRefusesMissingIdOrDriver() throws Exception
    {
        // Construction itself connects, so its response already carries the driver name and the
        // driver and DBMS version strings.
        ProtocolServiceProtos.VersionDetails details = construct("versions").getVersionDetails();
        assertEquals("H2 JDBC Driver", details.getDriverName());
        assertTrue(details.getDriverInternalVersionString().startsWith("2.3.232"));
        assertTrue(details.getDbmsVersionString().startsWith("2.3.232"));

        ProtocolServiceGrpc.ProtocolServiceBlockingStub stub = ServerFixture.stub();
        assertThrows(StatusRuntimeException.class, () -> stub.constructProtocol(ProtocolServiceProtos.ConstructProtocolRequest.newBuilder()
                .setType(ProtocolServiceProtos.ProtocolType.JDBC).setUrl(url("versions")).build()));
        // A URL that no driver accepts fails with a SQLSTATE in the trailers, not only a bare
        // status.
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> stub.constructProtocol(
                ProtocolServiceProtos.ConstructProtocolRequest.newBuilder().setType(ProtocolServiceProtos.ProtocolType.JDBC)
                        .setUrl("jdbc:nosuchdriver:x").putAttr(":protocol-id", "99").build()));
        assertEquals("IM003", sqlState(e));
    }

    @Test
    void parameterizedQuerySpansBlocksAndBadSqlReportsItsState() throws Exception
    {
        // Worked case: NAME <> 'x' drops ID 5, ID > 1 drops ID 1 and AMOUNT < 6.0 drops ID 6
        // (6.5), which leaves IDs 2, 3 and 4.
        sql("query", "CREATE TABLE T(ID INT, NAME VARCHAR(10), AMOUNT DOUBLE)",
                "INSERT INTO T VALUES (1, 'a', 1.5), (2, 'b', 2.5), (3, 'c', 3.5), (4, 'd', 4.5), (5, 'x', 5.5), (6, 'e', 6.5)");
        long id = construct("query").getProtocolId();
        List<ProtocolServiceProtos.TuplesMessage> messages;
        // With two rows per block, the three matching rows come back as a block of two and then a
        // block of one, which is what the counts below check.
        System.setProperty("tableau.data.protobuf.block.capacity", "2");
        try
        {
            run(id, "SELECT ID, NAME, AMOUNT FROM T WHERE NAME <> ? AND ID > ? AND AMOUNT < ? ORDER BY ID",
                    DataStream.Value.newBuilder().setStr("x").build(), DataStream.Value.newBuilder().setI(1).build(),
                    DataStream.Value.newBuilder().setD(6.0).build());
            messages = fetchAll(id);
        }
        finally
        {
            // Cleared in finally, so a failed assertion cannot leave the small capacity in place
            // for later tests.
            System.clearProperty("tableau.data.protobuf.block.capacity");
        }
        assertEquals(List.of(2, 1), messages.stream().map(m -> m.getData().getRowsCount()).collect(Collectors.toList()));
        // Column metadata rides only on the first block; later blocks carry rows alone.
        assertTrue(messages.get(0).hasMetadata());
        assertFalse(messages.get(1).hasMetadata());
        assertFalse(messages.get(0).getEndOfData());
        assertEquals(List.of("ID", "NAME", "AMOUNT"), messages.get(0).getMetadata().getColumnMetadataList().stream()
                .map(ProtobufMetadata.ColumnMetadata::getRemoteName).collect(Collectors.toList()));
        DataStream.Row last = rows(messages).get(2);
        assertEquals(4, last.getValues(0).getI());
        assertEquals("d", last.getValues(1).getStr());
        assertEquals(4.5, last.getValues(2).getD());

        // Half a second before the epoch, not half a second after it.
        run(id, "SELECT TIMESTAMP '1969-12-31 23:59:59.5'");
        // Timestamps arrive as microseconds from the epoch, so 0.5 s before it is -500000.
        assertEquals(-500000, rows(fetchAll(id)).get(0).getValues(0).getTs().getValue());

        // runQuery accepts the failing query without throwing; the error surfaces on the following
        // fetch, together with its SQLSTATE.
        run(id, "SELECT * FROM NO_SUCH_TABLE");
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> ServerFixture.stub().fetchResults(request(id)));
        assertEquals("42S02", sqlState(e));
    }

    @Test
    void queryFailingWithAnErrorReachesTheFetch() throws Exception
    {
        // A hand-made Protocol with id 7 whose runQuery throws an Error rather than an Exception;
        // it is driven through QueryTaskManager directly, without the gRPC server.
        Protocol protocol = new Protocol(7)
        {
            public ProtobufResultSet runQuery(String query, List<Object> parameters)
            {
                throw new NoClassDefFoundError("some/driver/Type");
            }
            public ProtobufResultSet enumerateTables(String catalog, String schema, String table, boolean system, boolean escape)
            {
                return null;
            }
            public ProtobufMetadata.MetadataMessage readMetadata(String catalog, String schema, String table, boolean escape)
            {
                return null;
            }
            public void setCapability(String key, String value) {}
            public String getDriverVersionString()
            {
                return "";
            }
        };
        QueryTaskManager queries = new QueryTaskManager();
        // runQuery returns normally, and the failure has to appear when next() is called on the
        // task registered under the protocol's id 7.
        queries.runQuery(protocol, "SELECT 1", DataStream.Row.getDefaultInstance());
        // The preemptive timeout turns a next() that would wait forever for a result into a test
        // failure within ten seconds, instead of a hung build.
        Exception e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(Exception.class, () -> queries.getTask(7).next()));
        // The Exception thrown by next() must still carry the missing class name from the Error's
        // message.
        assertTrue(e.getMessage().contains("some/driver/Type"), e.getMessage());
    }

    @Test
    void closeQueryStopsAnUnfinishedQuery() throws Exception
    {
        sql("close", "CREATE TABLE T(ID INT)", "INSERT INTO T VALUES (1), (2), (3)");
        long id = construct("close").getProtocolId();
        // At one row per block, the first fetch of three rows stops before end of data, so the
        // query is still unfinished when closeQuery is called.
        System.setProperty("tableau.data.protobuf.block.capacity", "1");
        try
        {
            run(id, "SELECT ID FROM T");
            assertFalse(ServerFixture.stub().fetchResults(request(id)).getEndOfData());
        }
        finally
        {
            System.clearProperty("tableau.data.protobuf.block.capacity");
        }
        ServerFixture.stub().closeQuery(request(id));
        assertThrows(StatusRuntimeException.class, () -> ServerFixture.stub().fetchResults(request(id)));
    }

    @Test
    void capabilitiesTrimPaddingAndBindDecimalsAsStrings() throws Exception
    {
        // CHAR(5) pads 'ab' with three spaces, and VARCHAR keeps the two trailing spaces it was
        // given; these are the defaults checked next.
        sql("caps", "CREATE TABLE P(C CHAR(5), V VARCHAR(10), D DECIMAL(10, 2))", "INSERT INTO P VALUES ('ab', 'cd  ', 12.50)");
        long id = construct("caps").getProtocolId();
        run(id, "SELECT C, V, D FROM P");
        DataStream.Row row = rows(fetchAll(id)).get(0);
        assertEquals("ab   ", row.getValues(0).getStr());
        assertEquals("cd  ", row.getValues(1).getStr());
        // By default the DECIMAL arrives as a double, so its scale is lost and 12.50 reads as
        // 12.5.
        assertEquals(12.5, row.getValues(2).getD());

        // The three capabilities apply to later queries on this protocol: both string columns come
        // back trimmed, and the DECIMAL comes back as a string that keeps scale 2, giving 12.50.
        setCapability(id, "CAP_JDBC_TRIM_CHAR_PADDING", "true");
        setCapability(id, "CAP_JDBC_TRIM_STRING_PADDING", "true");
        setCapability(id, "CAP_JDBC_BIND_BIGDECIMAL_STRING", "true");
        run(id, "SELECT C, V, D FROM P");
        row = rows(fetchAll(id)).get(0);
        assertEquals("ab", row.getValues(0).getStr());
        assertEquals("cd", row.getValues(1).getStr());
        assertEquals("12.50", row.getValues(2).getStr());
    }

    /**
     * Turns metadata into name:type strings such as ID:RDT_I4, so a whole column list compares in
     * one assertEquals; ODataProtocolTest uses it too.
     */
    static List<String> describe(ProtobufMetadata.MetadataMessage metadata)
    {
        return metadata.getColumnMetadataList().stream().map(c -> c.getRemoteName() + ":" + c.getRemoteType())
                .collect(Collectors.toList());
    }

    @Test
    void tableAndQueryMetadataNameColumnsWithTheirTypes() throws Exception
    {
        // MYXTAB differs from MY_TAB only where MY_TAB has its underscore, so it matches that name
        // whenever the underscore acts as a wildcard.
        sql("meta", "CREATE TABLE MY_TAB(ID INT NOT NULL, NAME VARCHAR(20), WHEN_DONE TIMESTAMP)", "CREATE TABLE MYXTAB(OTHER BIGINT)");
        long id = construct("meta").getProtocolId();
        ProtocolServiceProtos.ReadTableMetadataRequest.Builder table = ProtocolServiceProtos.ReadTableMetadataRequest.newBuilder()
                .setProtocolId(id).setSchema("PUBLIC").setTable("MY_TAB");
        List<String> expected = List.of("ID:RDT_I4", "NAME:RDT_STR", "WHEN_DONE:RDT_DBTIMESTAMP");
        assertEquals(expected, describe(ServerFixture.stub().readTableMetadata(table.setEscapeUnderscore(true).build())));
        // Unescaped, the underscore matches any character, so MY_TAB's three columns plus MYXTAB's
        // one give 4.
        assertEquals(4, ServerFixture.stub().readTableMetadata(table.setEscapeUnderscore(false).build()).getColumnMetadataCount());

        ProtocolServiceProtos.ReadQueryMetadataRequest.Builder query = ProtocolServiceProtos.ReadQueryMetadataRequest.newBuilder()
                .setProtocolId(id).setQuery("SELECT ID, NAME, WHEN_DONE FROM MY_TAB");
        // Query metadata must give the same names and types whether the prepared-query route is
        // used or not.
        assertEquals(expected, describe(ServerFixture.stub().readQueryMetadata(query.setUsePreparedQuery(true).build())));
        assertEquals(expected, describe(ServerFixture.stub().readQueryMetadata(query.setUsePreparedQuery(false).build())));
    }

    @Test
    void keysAndNamesAreEnumerated() throws Exception
    {
        // CHILD.PARENT_ID references PARENT, so CHILD has one foreign key, and each table has one
        // primary key column.
        sql("keys", "CREATE TABLE PARENT(ID INT PRIMARY KEY)",
                "CREATE TABLE CHILD(ID INT PRIMARY KEY, PARENT_ID INT REFERENCES PARENT(ID))");
        long id = construct("keys").getProtocolId();
        ProtocolServiceProtos.ReadKeysRequest.Builder keys = ProtocolServiceProtos.ReadKeysRequest.newBuilder().setProtocolId(id);
        assertEquals(1, ServerFixture.stub().readKeys(keys.setType(ReadKeysRequestType.PRIMARY).setTable("PARENT").build()).getData().getRowsCount());
        ProtocolServiceProtos.TuplesMessage foreign = ServerFixture.stub().readKeys(keys.setType(ReadKeysRequestType.FOREIGN).setTable("CHILD").build());
        assertEquals(1, foreign.getData().getRowsCount());
        // Value 2 of the foreign-key row holds the referenced table's name.
        assertEquals("PARENT", foreign.getData().getRows(0).getValues(2).getStr());

        ProtocolServiceProtos.EnumerateNamesRequest.Builder names = ProtocolServiceProtos.EnumerateNamesRequest.newBuilder().setProtocolId(id);
        ProtocolServiceProtos.TuplesMessage tables = ServerFixture.stub().enumerateNames(names.setType(EnumerateNamesType.TABLE).setTable("CHILD").build());
        assertEquals(1, tables.getData().getRowsCount());
        assertEquals("CHILD", tables.getData().getRows(0).getValues(2).getStr());
        // clearTable removes the table filter left on the reused builder, so the schema request is
        // sent without it.
        assertTrue(rows(List.of(ServerFixture.stub().enumerateNames(names.clearTable().setType(EnumerateNamesType.SCHEMA).build())))
                .stream().anyMatch(r -> r.getValues(0).getStr().equals("PUBLIC")));
        // The catalog comes back as the database name in upper case, KEYS for the database named
        // keys.
        assertEquals("KEYS", ServerFixture.stub().enumerateNames(names.setType(EnumerateNamesType.CATALOG).build())
                .getData().getRows(0).getValues(0).getStr());
    }

    @Test
    void connectionStateListAndDialectProperties() throws Exception
    {
        long id = construct("state").getProtocolId();
        assertTrue(ServerFixture.stub().isConnected(ProtocolServiceProtos.ConnectionCheckRequest.newBuilder().setProtocolId(id).build()).getConnected());
        assertTrue(ServerFixture.stub().listProtocols(ProtocolServiceProtos.EmptyMessage.getDefaultInstance()).getProtocolsList()
                .stream().anyMatch(p -> p.getProtocolId() == id));
        String dialect = ServerFixture.stub().getDialectProperties(request(id)).getDialectProperties();
        // Dialect properties arrive as a JSON string; its sql92Level field is read with Jackson.
        assertEquals("SQL92_ENTRY", new ObjectMapper().readTree(dialect).get("sql92Level").asText());
    }

    static ByteString column(DataStream.Value first)
    {
        // Serializes a two-row column: the given value first, then a default Value with no case
        // set, which is stored as NULL.
        return DataStream.Row.newBuilder().addValues(first).addValues(DataStream.Value.getDefaultInstance()).build().toByteString();
    }

    @Test
    void insertedRowsOfEveryKindReadBackWithAndWithoutPreExecute() throws Exception
    {
        // One value of each kind, in table column order from S to T; the VARBINARY value is added
        // separately because it is read back as hex text.
        List<DataStream.Value> sent = List.of(
                DataStream.Value.newBuilder().setStr("text").build(),
                DataStream.Value.newBuilder().setI(1234567890123L).build(),
                DataStream.Value.newBuilder().setD(2.25).build(),
                DataStream.Value.newBuilder().setB(true).build(),
                DataStream.Value.newBuilder().setTs(DataStream.Timestamp.newBuilder().setValue(1700000000123456L)).build(),
                DataStream.Value.newBuilder().setDt(DataStream.Date.newBuilder().setValue(1699920000L)).build(),
                DataStream.Value.newBuilder().setT(DataStream.Time.newBuilder().setValue(3723)).build());
        // Each pass uses its own database, because a second CREATE TABLE INS in the first
        // database, which is still open, would fail.
        for (String preExecute : List.of("true", "false"))
        {
            String db = "insert" + preExecute;
            sql(db, "CREATE TABLE INS(S VARCHAR(10), I BIGINT, D DOUBLE, B BOOLEAN, TS TIMESTAMP(6), DT DATE, T TIME, BT VARBINARY(4))");
            long id = construct(db).getProtocolId();
            // Set before startInsertData, so each pass inserts with pre-execute turned on or off.
            setCapability(id, "CAP_JDBC_DATA_INSERT_PRE_EXECUTE", preExecute);
            ServerFixture.stub().startInsertData(ProtocolServiceProtos.StartInsertDataRequest.newBuilder().setProtocolId(id)
                    .setQuery("INSERT INTO INS VALUES (?, ?, ?, ?, ?, ?, ?, ?)").build());
            ProtocolServiceProtos.InsertDataRequest.Builder insert = ProtocolServiceProtos.InsertDataRequest.newBuilder()
                    .setProtocolId(id).setNumRows(2);
            sent.forEach(v -> insert.addColumnData(column(v)));
            // Bytes 1, 2 and -1 for the eighth column BT; -1 is 0xff as an unsigned byte.
            insert.addColumnData(column(DataStream.Value.newBuilder().setBt(ByteString.copyFrom(new byte[] {1, 2, -1})).build()));
            assertTrue(ServerFixture.stub().insertData(insert.build()).getSuccess());
            ServerFixture.stub().endInsertData(ProtocolServiceProtos.EndInsertDataRequest.newBuilder().setProtocolId(id).build());

            // NULLS LAST puts the full row before the all-NULL row; RAWTOHEX turns BT into text so
            // it can be compared as a string.
            run(id, "SELECT S, I, D, B, TS, DT, T, RAWTOHEX(BT) FROM INS ORDER BY I NULLS LAST");
            List<DataStream.Row> rows = rows(fetchAll(id));
            assertEquals(2, rows.size());
            // The first seven values read back must equal exactly what was sent, so each value's
            // kind and its full precision, such as the timestamp's microseconds, survive the round
            // trip.
            assertEquals(sent, rows.get(0).getValuesList().subList(0, 7));
            assertEquals("0102ff", rows.get(0).getValues(7).getStr());
            // Every column of the second row reads back with no value case set, which is how NULL
            // arrives.
            assertTrue(rows.get(1).getValuesList().stream().allMatch(v -> v.getUnionCase() == DataStream.Value.UnionCase.UNION_NOT_SET));
        }
    }

    @Test
    void customPropertiesFromTheAttributeAndTheFileReachTheDriver() throws Exception
    {
        java.nio.file.Path file = java.nio.file.Files.createTempFile("custom", ".properties");
        java.nio.file.Files.writeString(file, "INIT=CREATE TABLE FROM_FILE(X INT)\n");
        // One request passes driver properties in the jdbcproperties attribute, and the other
        // names a properties file through custom-properties-file; each request uses its own
        // database.
        for (ProtocolServiceProtos.ConstructProtocolRequest.Builder request : List.of(
                ProtocolServiceProtos.ConstructProtocolRequest.newBuilder().setUrl(url("attr"))
                        .putAttr("jdbcproperties", "INIT=CREATE TABLE FROM_ATTR(X INT)"),
                ProtocolServiceProtos.ConstructProtocolRequest.newBuilder().setUrl(url("file"))
                        .putProperties("custom-properties-file", file.toString())))
        {
            long id = ServerFixture.stub().constructProtocol(request.putAttr(":protocol-id", Long.toString(s_ids.incrementAndGet())).build()).getProtocolId();
            run(id, "SELECT COUNT(*) FROM " + (request.getAttrMap().containsKey("jdbcproperties") ? "FROM_ATTR" : "FROM_FILE"));
            // A count of 0 shows that the table exists, so that protocol's INIT property reached
            // the driver; without it the SELECT would fail.
            assertEquals(0, rows(fetchAll(id)).get(0).getValues(0).getI());
        }
    }

    @Test
    void integratedAsIsLoginFromTheKeytabConnectsAndAStaleKeytabIsRefused() throws Exception
    {
        // A Kerberos KDC in a temporary directory; the krb5.conf in that directory is passed on
        // through java.security.krb5.conf.
        java.io.File dir = java.nio.file.Files.createTempDirectory("kdc").toFile();
        java.io.File keytab = new java.io.File(dir, "svc.keytab"), stale = new java.io.File(dir, "stale.keytab");
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setAllowUdp(false);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("svc@EXAMPLE.COM");
        // The principal is exported, then deleted and created again, so stale.keytab holds keys
        // the KDC no longer has, while svc.keytab holds the current ones.
        kdc.exportPrincipal("svc@EXAMPLE.COM", stale);
        kdc.deletePrincipal("svc@EXAMPLE.COM");
        kdc.createPrincipal("svc@EXAMPLE.COM");
        kdc.exportPrincipal("svc@EXAMPLE.COM", keytab);
        // These system properties name the service account and its keytab; they are set in this
        // JVM and cleared in finally, even when an assertion fails.
        java.util.Map<String, String> properties = java.util.Map.of("java.security.krb5.conf", new java.io.File(dir, "krb5.conf").toString(),
                "tableau.isServer", "true", "tableau.kerb.runas.service.account", "svc@EXAMPLE.COM",
                "tableau.kerb.runas.service.account.keytab", keytab.toString());
        properties.forEach(System::setProperty);
        // Requests integrated authentication in as-is mode; the builder is reused, and each
        // construction overwrites :protocol-id with a fresh value.
        ProtocolServiceProtos.ConstructProtocolRequest.Builder request = ProtocolServiceProtos.ConstructProtocolRequest.newBuilder()
                .setUrl(url("kerberos")).putAttr("authentication", "auth-integrated").putAttr("class", "h2")
                .putAttr("workgroup-auth-mode", "as-is");
        try
        {
            long id = ServerFixture.stub().constructProtocol(request.putAttr(":protocol-id", Long.toString(s_ids.incrementAndGet())).build()).getProtocolId();
            run(id, "SELECT 7");
            assertEquals(7, rows(fetchAll(id)).get(0).getValues(0).getI());

            // After the switch to the stale keytab, the next construction fails, and its status
            // description names PREAUTH_FAILED.
            System.setProperty("tableau.kerb.runas.service.account.keytab", stale.toString());
            StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> ServerFixture.stub().constructProtocol(
                    request.putAttr(":protocol-id", Long.toString(s_ids.incrementAndGet())).build()));
            assertTrue(e.getStatus().getDescription().contains("PREAUTH_FAILED"), e.getStatus().getDescription());
        }
        finally
        {
            properties.keySet().forEach(System::clearProperty);
            kdc.stop();
        }
    }

    @Test
    void closedProtocolIsGone() throws Exception
    {
        long id = construct("closed").getProtocolId();
        ServerFixture.stub().closeProtocol(ProtocolServiceProtos.CloseProtocolRequest.newBuilder().setProtocolId(id).build());
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> ServerFixture.stub().isConnected(
                ProtocolServiceProtos.ConnectionCheckRequest.newBuilder().setProtocolId(id).build()));
        // A call that names a closed protocol's id fails with a SQLSTATE rather than a bare error.
        assertEquals("01002", sqlState(e));
    }
}
