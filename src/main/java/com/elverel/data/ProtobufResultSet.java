package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProtobufResultSet
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufResultSet.class);

  /**
   * BLOCK_CAPACITY_DEFAULT defines how many rows should be read from JDBC at once
   * and packed into a protocol buffer.
   */
  public static final int BLOCK_CAPACITY_DEFAULT = 512;
  /**
   * Upper limit for block capacity.
   */
  public static final int BLOCK_CAPACITY_MAX = 16384;

  public static final String PROP_BLOCK_CAPACITY = "tableau.data.protobuf.block.capacity";

  /**
   * Target size for a block. Block building checks the estimate against this limit only before
   * each row, so a block can exceed it.
   */
  public static final int BLOCK_SIZE_BYTES_MAX = 2 * 1024 * 1024; // 2MB.

  public static final int GRPC_SIZE_BYTES_MAX = 4 * 1024 * 1024; // 4MB.

  /**
   * getDefaultBlockCapacity returns the default number of rows to write in a protocol buffer.
   *
   * @return the default value
   */
  public static int getDefaultBlockCapacity()
  {
    // The system property overrides the default. A value that is not a number throws
    // NumberFormatException.
    String cap = System.getProperty(PROP_BLOCK_CAPACITY);
    if (cap != null) {
      return Integer.parseInt(cap);
    } else {
      return BLOCK_CAPACITY_DEFAULT;
    }
  }

  protected abstract DataStream.Block nextBlockImpl() throws Exception;

  /**
   * Every block passes through a size check against the 4MB gRPC limit, so the limit cannot be
   * bypassed.
   */
  public final DataStream.Block nextBlock() throws Exception {
    DataStream.Block block = nextBlockImpl();

    // Check the size of block to make sure it is less than GRPC limit.
    int serializedSize = block.getSerializedSize();
    if (serializedSize > GRPC_SIZE_BYTES_MAX) {
      // Integer division rounds the reported size down to whole MB.
      String message = String.format("Tuples block of size %d MB exceeded GRPC limit of 4 MB.", serializedSize / 1048576);
      throw new Exception(message);
    }

    return block;
  }

  public abstract boolean hasMoreData();

  public abstract ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;

  public void close() throws Exception
  {
  }
}
