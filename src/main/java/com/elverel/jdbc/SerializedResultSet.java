package com.elverel.jdbc;

/**
 * A result set that hands out its rows as serialized blocks.
 */
public interface SerializedResultSet
{
  /**
   * The two encodings in which blocks can be handed out.
   */
  enum Format {
    Binary,
    Text
  }
}
