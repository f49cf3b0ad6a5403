package com.vallalor.connect.service;

/**
 * One entry of the protocol list.
 */
public class ProtocolDescription
{
    /**
     * Public and not final, so any holder can reassign either field.
     */
    public long protocolId;
    public String url;

    public ProtocolDescription(long protocolId, String url)
    {
        this.protocolId = protocolId;
        this.url = url;
    }
}
