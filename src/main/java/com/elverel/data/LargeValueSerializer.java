package com.elverel.data;

/**
 * The interface class for serializing values inside the large value wrapper.
 * Objects of such type will be broken down into multiple protobuf values.
 */
public interface LargeValueSerializer
{
  /**
  * Get the next byte array to write to the protobuf
  *
  * @param blockSpaceRemaining the block size left for the next method call
  * @return the next byte array for the protobuf
  */
  byte[] next(int blockSpaceRemaining) throws Exception;

  /**
   * Check if all information has been returned
   *
   * @return true if there are more values to fetch
   */
  boolean hasNext();
}
