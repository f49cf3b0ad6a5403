package com.elverel.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stands in DriverManager for the drivers loaded in isolated class loaders, which DriverManager does
 * not hand to this code: it passes each URL on to the isolated driver that accepts it.
 */
public class StubDriver implements Driver
{
  /**
   * Read and written only inside the synchronized register().
   */
  private static boolean registered = false;

  /**
   * Registers one instance per class loading of StubDriver. Later calls do nothing.
   */
  public static synchronized void register() throws SQLException
  {
    if (!registered) {
      DriverManager.registerDriver(new StubDriver());
      registered = true;
    }
  }

  private static Driver findDriver(String url)
  {
    try {
      return JDBCProtocolImpl.getDriverFromIsolatedDrivers(url);
    } catch (SQLException e) {
      // A failed lookup counts as no match, so acceptsURL returns false instead of throwing.
      return null;
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    // A URL no isolated driver accepts gives null, as the Driver contract asks.
    Driver driver = findDriver(url);
    return driver == null ? null : driver.connect(url, info);
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return findDriver(url) != null;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    // No connection properties are described; an empty array, never null.
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    // This driver has no logger of its own.
    throw new SQLFeatureNotSupportedException();
  }
}
