/*
 * Classifies JDBC column types into the value kinds they are read as. fromSQLType maps
 * java.sql.Types codes to a constant and groups related codes: every integer width becomes LONG,
 * every float width becomes DOUBLE, and every variable-length text or CLOB type becomes STRING,
 * while fixed-width CHAR and NCHAR stay apart as CHAR.
 */
package com.elverel.data;

import java.sql.Types;

/**
 * The protobuf value kinds a JDBC column is read as.
 */
public enum ProtobufType
{
  BOOL,
  LONG,
  DOUBLE,
  DECIMAL,
  CHAR,
  STRING,
  DATE,
  TIME,
  TIME_TZ,
  TIMESTAMP,
  TIMESTAMP_TZ,
  ORACLE_SPATIAL,
  UNKNOWN;

  public static ProtobufType fromSQLType(int sqlType, String typeName)
  {
    switch (sqlType) {
      case Types.BIT: case Types.BOOLEAN:
        return BOOL;
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        return LONG;
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
        return DOUBLE;
      case Types.NUMERIC: case Types.DECIMAL:
        return DECIMAL;
      case Types.CHAR: case Types.NCHAR:
        return CHAR;
      case Types.VARCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.LONGNVARCHAR:
      case Types.CLOB: case Types.NCLOB:
        return STRING;
      case Types.DATE:
        return DATE;
      case Types.TIME:
        return TIME;
      case Types.TIME_WITH_TIMEZONE:
        return TIME_TZ;
      case Types.TIMESTAMP:
        return TIMESTAMP;
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return TIMESTAMP_TZ;
      case Types.STRUCT:
        // Only a STRUCT whose driver type name ends in the checked suffix counts as
        // ORACLE_SPATIAL; a null name or any other struct gives UNKNOWN.
        return (typeName != null && typeName.endsWith("SDO_GEOMETRY")) ? ORACLE_SPATIAL : UNKNOWN;
      // Every code not listed above falls to UNKNOWN, including binary and array types.
      default:
        return UNKNOWN;
    }
  }
}
