/*
 * Declares the push interface that result values are written through. Each value adder and
 * setStatus return a DataValueSink, so one row's values can be written as a single chain, which
 * next() ends because it returns nothing.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Receives the values of a result row by row; next() ends the current row.
 */
public interface DataValueSink
{
  void next() throws Exception;

  DataValueSink addLong(long value) throws Exception;

  /**
   * Returns the sink like the adders do, so a row's status can sit in the same chain as its
   * values.
   */
  DataValueSink setStatus(DataStream.Row.RowStatus status) throws Exception;

  DataValueSink addBytes(ByteString value) throws Exception;

  /**
   * Pairs a piece of bytes with a ValueStatus from the generated DataStream messages.
   */
  DataValueSink addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus status) throws Exception;

  DataValueSink addDouble(double value) throws Exception;

  DataValueSink addBoolean(boolean value) throws Exception;

  DataValueSink addString(String value) throws Exception;

  DataValueSink addByteString(ByteString value) throws Exception;

  DataValueSink addTimestamp(Timestamp value) throws Exception;

  DataValueSink addTime(Time value) throws Exception;

  DataValueSink addDate(Date value) throws Exception;

  DataValueSink addNull() throws Exception;
}
