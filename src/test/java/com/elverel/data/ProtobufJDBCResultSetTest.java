/*
 * Tests ProtobufJDBCResultSet in two ways. With a small block byte limit, one large binary value
 * must be split across partial rows whose chunks join back to its bytes. Against an in-memory H2
 * table, binary and text serialized blocks and the metadata blobs must parse back to the same
 * objects the result set returns directly.
 */
package com.elverel.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.jdbc.SerializedResultSet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.TextFormat;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

public class ProtobufJDBCResultSetTest
{
  /** The driver object of a geometry value: its bytes come from toBytes(). */
  public static class Geometry
  {
    public byte[] toBytes()
    {
      // 100 bytes valued 0 to 99, more than the 40-byte limit the split test sets, so the value
      // cannot fit in one row.
      byte[] bytes = new byte[100];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) i;
      }
      return bytes;
    }
  }

  /** A one-row result set of (ID INTEGER, SHAPE MDSYS.SDO_GEOMETRY, NAME VARCHAR). */
  static ResultSet geometryResultSet()
  {
    ResultSetMetaData metadata = (ResultSetMetaData) Proxy.newProxyInstance(ResultSetMetaData.class.getClassLoader(),
        new Class<?>[] {ResultSetMetaData.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getColumnCount": return 3;
            // args[0] is the 1-based column index, hence the -1. Column 2 is a STRUCT carrying the
            // geometry type name.
            case "getColumnType": return new int[] {Types.INTEGER, Types.STRUCT, Types.VARCHAR}[(int) args[0] - 1];
            case "getColumnTypeName": return new String[] {"INTEGER", "MDSYS.SDO_GEOMETRY", "VARCHAR"}[(int) args[0] - 1];
            case "getColumnLabel": case "getColumnName": return "C" + args[0];
            // Any other call gets "", false or 0, chosen by its return type.
            default: return method.getReturnType() == String.class ? "" : method.getReturnType() == boolean.class ? false : 0;
          }
        });
    // A one-element array, so the lambda can change the counter. next is true only on its first
    // call, giving exactly one row.
    int[] row = {0};
    return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getMetaData": return metadata;
            case "next": return ++row[0] == 1;
            case "wasNull": return false;
            case "getLong": return 7L;
            case "getObject": return new Geometry();
            case "getString": return "after";
            default: return null;
          }
        });
  }

  @Test
  void largeValueIsSplitIntoPartialRowsThatJoinToItsBytes() throws Exception
  {
    // A static override of the block byte limit, reset to -1 in the finally so later tests run
    // with the normal limit.
    ProtobufJDBCResultSet.BLOCK_SIZE_BYTES_MAX_TEST = 40;
    List<DataStream.Row> rows = new ArrayList<>();
    try {
      ProtobufJDBCResultSet rs = new ProtobufJDBCResultSet(geometryResultSet(), SerializedResultSet.Format.Binary,
          Optional.empty(), 10, false, false, false);
      while (rs.hasMoreData()) {
        rows.addAll(rs.nextBlock().getRowsList());
      }
    } finally {
      ProtobufJDBCResultSet.BLOCK_SIZE_BYTES_MAX_TEST = -1;
    }

    // Every row but the last is PARTIAL and carries a chunk of column 1. The row before the last
    // holds the chunk marked LAST, while the last row ends the logical row.
    assertTrue(rows.size() > 2);
    ByteString joined = ByteString.EMPTY;
    for (int i = 0; i < rows.size() - 1; i++) {
      assertEquals(DataStream.Row.RowStatus.PARTIAL, rows.get(i).getStatus());
      joined = joined.concat(rows.get(i).getValues(1).getLv().getBt());
    }
    DataStream.Row last = rows.get(rows.size() - 1);
    assertEquals(DataStream.Row.RowStatus.LAST, last.getStatus());
    // ID arrives in the first partial row, and NAME only in the last.
    assertEquals(7, rows.get(0).getValues(0).getI());
    assertEquals("after", last.getValues(2).getStr());
    assertEquals(DataStream.LargeValue.ValueStatus.LAST, rows.get(rows.size() - 2).getValues(1).getLv().getStatus());
    assertArrayEquals(new Geometry().toBytes(), joined.toByteArray());
  }

  @Test
  void serializedBlocksAndMetadataBlobsParseBack() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the separate
    // connection opened for the text check still sees table T.
    JDBCProtocolImpl protocol = new JDBCProtocolImpl("jdbc:h2:mem:blobs;DB_CLOSE_DELAY=-1", new HashMap<>(), new HashMap<>());
    try {
      protocol.runQuery("CREATE TABLE T(ID INT, NAME VARCHAR(10))", List.of()).close();
      protocol.runQuery("INSERT INTO T VALUES (1, 'one'), (2, NULL)", List.of()).close();
      String query = "SELECT ID, NAME FROM T ORDER BY ID";

      ProtobufJDBCResultSet rs = (ProtobufJDBCResultSet) protocol.runQuery(query, List.of());
      ByteBuffer small = ByteBuffer.allocate(4);
      // A 4-byte buffer is too small for the block, so the call returns the size needed instead of
      // SUCCESS.
      int required = rs.nextBlock(small);
      ByteBuffer buffer = ByteBuffer.allocate(required);
      assertEquals(ProtobufJDBCResultSet.SUCCESS, rs.nextBlock(buffer));
      // The binary layout is a fixed32 length followed by that many bytes of a serialized Block.
      CodedInputStream input = CodedInputStream.newInstance(buffer);
      int length = input.readFixed32();
      DataStream.Block block = DataStream.Block.parseFrom(input.readRawBytes(length));
      // Both rows came in the first block, so the next call reports NO_MORE_BLOCKS.
      assertEquals(ProtobufJDBCResultSet.NO_MORE_BLOCKS, rs.nextBlock(buffer));
      assertEquals(ObjectMapperNames(rs.getJsonMetadata()), List.of("ID", "NAME"));
      assertEquals(rs.getProtobufMetadata(), ProtobufMetadata.MetadataMessage.parseFrom(rs.getProtobufMetadataBlob()));
      rs.close();

      // A text block needs more room than the binary size, and the size returned is enough.
      ProtobufJDBCResultSet text = new ProtobufJDBCResultSet(DriverManager.getConnection("jdbc:h2:mem:blobs")
          .createStatement().executeQuery(query), SerializedResultSet.Format.Text, Optional.empty(), 10, false, false, false);
      buffer = ByteBuffer.allocate(text.nextBlock(small));
      assertEquals(ProtobufJDBCResultSet.SUCCESS, text.nextBlock(buffer));
      // The text form is the block's TextFormat rendering followed by an "endblock" line.
      assertEquals(TextFormat.printToString(block) + "endblock\n", StandardCharsets.UTF_8.decode(buffer).toString());
      text.close();

      ProtobufResultSet again = protocol.runQuery(query, List.of());
      // A fresh run of the same query gives a block equal to the one parsed from bytes.
      assertEquals(again.nextBlock(), block);
      ProtobufMetadata.MetadataMessage metadata = again.getProtobufMetadata();
      again.close();
      // The prepared and executed metadata blobs both parse to the message the result set reports.
      assertEquals(metadata, ProtobufMetadata.MetadataMessage.parseFrom(protocol.readPreparedQueryMetadataBlob(query)));
      assertEquals(metadata, ProtobufMetadata.MetadataMessage.parseFrom(protocol.readExecutedQueryMetadataBlob(query)));
      assertEquals(protocol.readMetadata(null, "PUBLIC", "T", false),
          ProtobufMetadata.MetadataMessage.parseFrom(protocol.readMetadataBlob(null, "PUBLIC", "T", false)));
    } finally {
      protocol.close();
    }
  }

  static List<String> ObjectMapperNames(String json) throws Exception
  {
    List<String> names = new ArrayList<>();
    // Reads remoteName from each element of the JSON array, in column order.
    new ObjectMapper().readTree(json).forEach(column -> names.add(column.get("remoteName").asText()));
    return names;
  }
}
