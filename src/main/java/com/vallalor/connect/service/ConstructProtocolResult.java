/*
 * Holds the version strings, driver name and id of a newly constructed protocol. The constructor
 * sets all five once, and they are read only through the getters.
 */
package com.vallalor.connect.service;

/**
 * The version details and id of a newly constructed protocol.
 */
public class ConstructProtocolResult
{
    private final String m_dbmsVersionString;
    private final String m_driverInternalVersionString;
    private final String m_jdbcVersionString;
    private final String m_driverName;
    private final long m_protocolId;

    /**
     * Argument order is three version strings, then the driver name, then the id. Values, null
     * included, are stored as given.
     */
    public ConstructProtocolResult(String dbmsVersionString, String driverInternalVersionString, String jdbcVersionString,
                                   String driverName, long protocolId)
    {
        m_dbmsVersionString = dbmsVersionString;
        m_driverInternalVersionString = driverInternalVersionString;
        m_jdbcVersionString = jdbcVersionString;
        m_driverName = driverName;
        m_protocolId = protocolId;
    }

    public String getDBMSVersionString() { return m_dbmsVersionString; }

    public String getDriverInternalVersionString() { return m_driverInternalVersionString; }

    public String getJDBCVersionString() { return m_jdbcVersionString; }

    public String getDriverName() { return m_driverName; }

    public long getProtocolId() { return m_protocolId; }
}
