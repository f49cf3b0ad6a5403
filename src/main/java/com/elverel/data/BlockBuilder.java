/*
 * Collects typed column values into protobuf rows, and rows into a block, while keeping a rough
 * count of the encoded bytes. Each add method appends one value to the current row and raises the
 * estimate. After a row's values and status, next() closes the row, and getBlock() hands over the
 * finished block and starts an empty one. ProtobufJDBCResultSet compares getEstimatedSize() with
 * its block byte limit to decide when to stop adding rows. Date, time and timestamp values are
 * first turned into plain numbers by the encode overloads.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;

public class BlockBuilder implements DataValueSink
{
  /**
   * One builder per message type is kept for the life of the object and reused for every value
   * instead of being created per call.
   */
  DataStream.Block.Builder blockBuilder;
  DataStream.Row.Builder rowBuilder;
  DataStream.Value.Builder valueBuilder;
  DataStream.Timestamp.Builder timestampBuilder;
  DataStream.Date.Builder dateBuilder;
  DataStream.Time.Builder timeBuilder;
  DataStream.LargeValue.Builder largeValueBuilder;
  /**
   * Running estimate of the block's encoded size; it only grows until getBlock() resets it to
   * zero.
   */
  int estimatedSizeInBytes;
  static final int FIXED_SIZE_FOR_VALUE = 4;

  public BlockBuilder()
  {
    blockBuilder = DataStream.Block.newBuilder();
    rowBuilder = DataStream.Row.newBuilder();
    valueBuilder = DataStream.Value.newBuilder();
    timestampBuilder = DataStream.Timestamp.newBuilder();
    dateBuilder =  DataStream.Date.newBuilder();
    timeBuilder = DataStream.Time.newBuilder();
    largeValueBuilder = DataStream.LargeValue.newBuilder();
    estimatedSizeInBytes = 0;
  }

  @Override
  public void next() throws Exception
  {
    // Call after all of a row's values and its status; clearing the row builder afterwards keeps
    // the next row from inheriting them.
    blockBuilder.addRows(rowBuilder.build());
    estimatedSizeInBytes += 3; // Add a tag and two bytes which is the upper bound for the size of a row tag/length.
    rowBuilder.clear();
  }

  @Override
  public DataValueSink addLong(long value) throws Exception
  {
    rowBuilder.addValues(valueBuilder.setI(value).build());
    // A long counts as 8 + 4 = 12 bytes through addSizeForValue.
    addSizeForValue(8);
    return this;
  }

  @Override
  public DataValueSink setStatus(DataStream.Row.RowStatus status) throws Exception
  {
    rowBuilder.setStatus(status);
    addSizeForValue(FIXED_SIZE_FOR_VALUE); // OK to add this after the set since we don't measure Row size accurately.
    return this;
  }

  @Override
  public DataValueSink addBytes(ByteString value) throws Exception
  {
    rowBuilder.addValues(valueBuilder.setBt(value).build());
    // Bytes count their length plus 6, so a 10-byte value adds 16.
    addSizeForStringValue(value.size());
    return this;
  }

  @Override
  public DataValueSink addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus status) throws Exception
  {
    largeValueBuilder.setBt(value).setStatus(status);
    valueBuilder.setLv(largeValueBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForStringValue(value.size());
    addSizeForValue(FIXED_SIZE_FOR_VALUE);
    return this;
  }

  private void addSizeForValue(int size) {
    estimatedSizeInBytes += size + 4; // Add in tag and min 2 bytes for length prefix.
  }

  private void addSizeForStringValue(int size){
    estimatedSizeInBytes += size + 4 + 2; // Add in tag and 2 bytes for string value tag + length prefix.
  }

  @Override
  public DataValueSink addDouble(double value) throws Exception
  {
    rowBuilder.addValues(valueBuilder.setD(value).build());
    addSizeForValue(8);
    return this;
  }

  @Override
  public DataValueSink addBoolean(boolean value) throws Exception
  {
    rowBuilder.addValues(valueBuilder.setB(value).build());
    addSizeForValue(1);
    return this;
  }

  @Override
  public DataValueSink addString(String value) throws Exception
  {
    // For "abc" this adds 3 * 4 + 6 = 18 bytes to the estimate.
    rowBuilder.addValues(valueBuilder.setStr(value).build());
    addSizeForStringValue(value.length() * 4); // Upper bound of 4 bytes per character.
    return this;
  }

  @Override
  public DataValueSink addByteString(ByteString value) throws Exception
  {
    rowBuilder.addValues(valueBuilder.setStrBytes(value).build());
    addSizeForStringValue(value.size());
    return this;
  }

  @Override
  public DataValueSink addTimestamp(Timestamp value) throws Exception
  {
    timestampBuilder.setValue(encode(value));
    valueBuilder.setTs(timestampBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(8);
    return this;
  }

  @Override
  public DataValueSink addTime(Time value) throws Exception
  {
    timeBuilder.setValue(encode(value));
    valueBuilder.setT(timeBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(FIXED_SIZE_FOR_VALUE);
    return this;
  }

  @Override
  public DataValueSink addDate(Date value) throws Exception
  {
    dateBuilder.setValue(encode(value));
    valueBuilder.setDt(dateBuilder);
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(8);
    return this;
  }

  long encode(Timestamp timestamp)
  {
    // Timestamp.getTime() already holds milliseconds, and getNanos() holds the fraction within the
    // second. Floor division drops the milliseconds here, also before 1970, and the fraction comes
    // only from the nanos field.
    long secondsPart = Math.floorDiv(timestamp.getTime(), 1000);
    // Example: getTime() 1500 with nanos 500000000 gives 1 second and 500000 micros, so 1500000;
    // getTime() -500 floors to -1 second and yields -500000.
    long microsPart = timestamp.getNanos() / 1000;
    return ((secondsPart * 1000 * 1000) + microsPart);
  }

  long encode(Date date)
  {
    // Milliseconds become whole seconds since the epoch, e.g. 86400000 becomes 86400.
    return date.getTime() / 1000;
  }

  int encode(Time time)
  {
    LocalTime localTime = time.toLocalTime();
    // Seconds since midnight with fractions dropped: 01:02:03 gives 3600 + 120 + 3 = 3723.
    return (3600 * localTime.getHour())
            + (60 * localTime.getMinute())
            + localTime.getSecond();
  }

  @Override
  public DataValueSink addNull() throws Exception
  {
    // Clearing leaves the value with no field set, which is how a null is written; it still counts
    // 4 bytes.
    valueBuilder.clear();
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(0);
    return this;
  }

  public DataStream.Block getBlock()
  {
    DataStream.Block block = blockBuilder.build();
    // Only the block builder and the estimate are reset; a row whose next() has not run yet stays
    // in rowBuilder and goes into the following block.
    blockBuilder.clear();
    estimatedSizeInBytes = 0;
    return block;
  }

  public void close() throws Exception
  {
  }

  /**
   * This is only an estimate, not the serialized size; callers use it to stop filling a block.
   */
  public int getEstimatedSize()
  {
    return estimatedSizeInBytes;
  }
}
