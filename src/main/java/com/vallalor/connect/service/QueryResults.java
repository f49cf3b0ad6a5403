package com.vallalor.connect.service;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

/**
 * The metadata and the one block of a result that is read whole.
 */
public class QueryResults
{
    /**
     * Both fields are public and not final, so any holder may reassign them.
     */
    public ProtobufMetadata.MetadataMessage metadata;
    public DataStream.Block data;

    public QueryResults(ProtobufMetadata.MetadataMessage metadata, DataStream.Block data)
    {
        this.metadata = metadata;
        this.data = data;
    }
}
