package com.elverel.data.oracle;

import com.elverel.data.LargeValueSerializer;

import java.util.Arrays;

/**
 * Hands out the bytes of an Oracle geometry in pieces that fit the space left in a block.
 */
public class SpatialSerializer implements LargeValueSerializer
{
  private final byte[] bytes;
  private int offset;

  private SpatialSerializer(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /**
   * The geometry needs a public no-argument toBytes() returning byte[]. Otherwise reflection
   * throws or the cast fails.
   */
  public static LargeValueSerializer newInstance(Object geometry) throws Exception
  {
    // The driver's geometry class is no compile dependency, so its toBytes() is called reflectively.
    return new SpatialSerializer((byte[]) geometry.getClass().getMethod("toBytes").invoke(geometry));
  }

  @Override
  public byte[] next(int blockSpaceRemaining)
  {
    // Example: 10 bytes, offset 6, 8 bytes of space gives a 4-byte piece and offset 10. Zero space
    // gives an empty piece without advancing.
    int end = offset + Math.min(blockSpaceRemaining, bytes.length - offset);
    byte[] piece = Arrays.copyOfRange(bytes, offset, end);
    offset = end;
    return piece;
  }

  @Override
  public boolean hasNext()
  {
    return offset < bytes.length;
  }
}
