/*
 * Base class for a connection to one source. Subclasses must implement querying, table
 * enumeration, table metadata, capability setting and the driver version string, and they inherit
 * defaults for everything else. The optional metadata, key, schema, catalog and insert operations
 * throw UnsupportedOperationException until a subclass overrides them. The descriptive getters
 * return an empty string, the client-info, cancel and close hooks do nothing, and the id is fixed
 * at construction and read back unchanged.
 */
package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.jdbc.DataInserter;

import java.util.List;
import java.util.Map;

/**
 * A connection to one data source, opened for a client and known by its protocol id. The
 * operations that only some sources offer default to doing nothing or to refusing.
 */
public abstract class Protocol
{
  private final long protocolId;

  public Protocol(long protocolId)
  {
    this.protocolId = protocolId;
  }

  public long getProtocolId()
  {
    return protocolId;
  }

  public abstract ProtobufResultSet runQuery(String query, List<Object> parameters) throws Exception;

  public abstract ProtobufResultSet enumerateTables(String catalog, String schema, String table,
                                                    boolean bIncludeSystemTables,
                                                    boolean enableEscapeUnderscoreInNames) throws Exception;

  public abstract MetadataMessage readMetadata(String catalog, String schema, String table,
                                               boolean enableEscapeUnderscoreInNames) throws Exception;

  public abstract void setCapability(String key, String value) throws Exception;

  public abstract String getDriverVersionString() throws Exception;

  public String getDriverName() throws Exception
  {
    return "";
  }

  public String getServerVersionString() throws Exception
  {
    return "";
  }

  public String getDialectProperties() throws Exception
  {
    return "";
  }

  /**
   * Reports connected for any timeout by default, so a source without its own liveness check is
   * never seen as dropped.
   */
  public boolean isConnected(int timeout) throws Exception
  {
    return true;
  }

  /**
   * Pairs with setClientInfo: with both defaults, client info is never needed and setting it has
   * no effect.
   */
  public boolean mustSetClientInfo()
  {
    return false;
  }

  /**
   * False by default, which matches cancelQuery doing nothing here.
   */
  public boolean canCancelQueries()
  {
    return false;
  }

  public void setClientInfo(Map<String, String> infos) throws Exception
  {
  }

  public void cancelQuery() throws Exception
  {
  }

  public void close() throws Exception
  {
  }

  /**
   * Overload of the abstract table readMetadata that describes a query's result columns; only
   * subclasses that override it support this.
   */
  public MetadataMessage readMetadata(String query, boolean usePreparedQuery) throws Exception
  {
    throw new UnsupportedOperationException("readMetadata for a query is not supported.");
  }

  /**
   * Returns the jdbc package's inserter; the default refusal means inserts work only on subclasses
   * that override this.
   */
  public DataInserter makeDataInserter(String sql) throws Exception
  {
    throw new UnsupportedOperationException("makeDataInserter is not supported.");
  }

  public ProtobufResultSet readPrimaryKeys(String catalog, String schema, String table) throws Exception
  {
    throw new UnsupportedOperationException("readPrimaryKeys is not supported.");
  }

  public ProtobufResultSet readForeignKeys(String catalog, String schema, String table) throws Exception
  {
    throw new UnsupportedOperationException("readForeignKeys is not supported.");
  }

  public ProtobufResultSet enumerateSchemas(String catalog, String schemaPattern,
                                            boolean enableEscapeUnderscoreInNames) throws Exception
  {
    throw new UnsupportedOperationException("enumerateSchemas is not supported.");
  }

  public ProtobufResultSet enumerateCatalogs() throws Exception
  {
    throw new UnsupportedOperationException("enumerateCatalogs is not supported.");
  }
}
