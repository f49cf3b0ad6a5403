package com.elverel.jdbc;

import com.elverel.data.ProtobufType;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The description of one JDBC column, as read from ResultSetMetaData or DatabaseMetaData.getColumns.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class JDBCMetadataRecord
{
  /**
   * Field names are the JSON keys written by toString(List). Renaming a field changes the output.
   */
  private String remoteName;
  private String remoteAlias;
  /**
   * A java.sql.Types value.
   */
  private int remoteType;
  private String remoteTypeName;
  private int precision;
  private int scale;
  private boolean nullable;
  private int ordinal;
  private int characterLength;
  /**
   * makeJDBCMetadataRecords never sets this, so it stays 0 for query metadata.
   */
  private int numPrecRadix;

  public void setRemoteName(String remoteName)
  {
    this.remoteName = remoteName;
  }

  public void setRemoteAlias(String remoteAlias)
  {
    this.remoteAlias = remoteAlias;
  }

  public void setRemoteType(int remoteType)
  {
    this.remoteType = remoteType;
  }

  public void setRemoteTypeName(String remoteTypeName)
  {
    this.remoteTypeName = remoteTypeName;
  }

  public void setPrecision(int precision)
  {
    this.precision = precision;
  }

  public void setScale(int scale)
  {
    this.scale = scale;
  }

  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }

  public void setOrdinal(int ordinal)
  {
    this.ordinal = ordinal;
  }

  public void setCharacterLength(int characterLength)
  {
    this.characterLength = characterLength;
  }

  public void setNumPrecRadix(int numPrecRadix)
  {
    this.numPrecRadix = numPrecRadix;
  }

  /**
   * One record per column, filled as readMetadata fills them from getColumns (the character length
   * is the column size, that is the precision). Null metadata gives an empty list.
   */
  public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata) throws SQLException
  {
    List<JDBCMetadataRecord> records = new ArrayList<>();
    if (metadata == null) {
      return records;
    }
    // JDBC column indices are 1-based, and the ordinal keeps that numbering.
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      JDBCMetadataRecord r = new JDBCMetadataRecord();
      // Name and alias both take the column label, which is the AS name when one is given.
      r.setRemoteName(metadata.getColumnLabel(i));
      r.setRemoteAlias(metadata.getColumnLabel(i));
      r.setRemoteType(metadata.getColumnType(i));
      r.setRemoteTypeName(metadata.getColumnTypeName(i));
      r.setPrecision(metadata.getPrecision(i));
      r.setScale(metadata.getScale(i));
      // columnNullableUnknown counts as nullable. Only columnNoNulls gives false.
      r.setNullable(metadata.isNullable(i) != ResultSetMetaData.columnNoNulls);
      r.setOrdinal(i);
      // The character length is the precision, as getColumns reports COLUMN_SIZE for both.
      r.setCharacterLength(metadata.getPrecision(i));
      records.add(r);
    }
    return records;
  }

  public static MetadataMessage toProtobuf(List<JDBCMetadataRecord> records)
  {
    MetadataMessage.Builder message = MetadataMessage.newBuilder();
    for (JDBCMetadataRecord r : records) {
      // Numeric fields are always set. Values never read go out as 0.
      ColumnMetadata.Builder column = ColumnMetadata.newBuilder()
          .setRemoteType(toRemoteDataType(r.remoteType, r.remoteTypeName))
          .setPrecision(r.precision)
          .setScale(r.scale)
          .setNullable(r.nullable)
          .setOrdinal(r.ordinal)
          .setCharacterLength(r.characterLength)
          .setNumPrecRadix(r.numPrecRadix);
      // Strings that could not be read are null, which protobuf does not take: they stay unset.
      if (r.remoteName != null) {
        column.setRemoteName(r.remoteName);
      }
      if (r.remoteAlias != null) {
        column.setRemoteAlias(r.remoteAlias);
      }
      if (r.remoteTypeName != null) {
        column.setRemoteTypeName(r.remoteTypeName);
      }
      message.addColumnMetadata(column);
    }
    return message.build();
  }

  /**
   * The type a column's values arrive as: ProtobufJDBCResultSet sends timestamps with time zone,
   * character data and unknown types as text, times with time zone as times, and spatial values as
   * raw bytes, which have no remote type.
   */
  static RemoteDataType toRemoteDataType(int sqlType, String typeName)
  {
    switch (sqlType) {
      case Types.BIT: case Types.BOOLEAN:
        return RemoteDataType.RDT_BOOL;
      case Types.TINYINT:
        return RemoteDataType.RDT_I1;
      case Types.SMALLINT:
        return RemoteDataType.RDT_I2;
      case Types.INTEGER:
        return RemoteDataType.RDT_I4;
      case Types.BIGINT:
        return RemoteDataType.RDT_I8;
      case Types.REAL:
        return RemoteDataType.RDT_R4;
      // FLOAT is double precision in JDBC, so only REAL maps to a 4-byte real.
      case Types.FLOAT: case Types.DOUBLE:
        return RemoteDataType.RDT_R8;
      case Types.NUMERIC: case Types.DECIMAL:
        return RemoteDataType.RDT_DECIMAL;
      // Only national-character types are wide. CHAR, VARCHAR, LONGVARCHAR and CLOB fall to the
      // default and become RDT_STR.
      case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
        return RemoteDataType.RDT_WSTR;
      case Types.DATE:
        return RemoteDataType.RDT_DBDATE;
      // A time with time zone maps like a plain time, matching how its values are sent.
      case Types.TIME: case Types.TIME_WITH_TIMEZONE:
        return RemoteDataType.RDT_DBTIME;
      case Types.TIMESTAMP:
        return RemoteDataType.RDT_DBTIMESTAMP;
      default:
        // Only a STRUCT named ...SDO_GEOMETRY gives RDT_NULL. Every other unlisted type, including
        // TIMESTAMP_WITH_TIMEZONE and BINARY, gives RDT_STR.
        return ProtobufType.fromSQLType(sqlType, typeName) == ProtobufType.ORACLE_SPATIAL
            ? RemoteDataType.RDT_NULL : RemoteDataType.RDT_STR;
    }
  }

  /**
   * The records as a JSON array of objects keyed by field name.
   */
  public static String toString(List<JDBCMetadataRecord> records) throws Exception
  {
    // The array keeps the order of the list.
    return new ObjectMapper().writeValueAsString(records);
  }

  public static ByteBuffer serializeMetadataByteBuffer(MetadataMessage metadata)
  {
    // Wraps a fresh array: position 0 and limit equal to the serialized size.
    return ByteBuffer.wrap(metadata.toByteArray());
  }
}
