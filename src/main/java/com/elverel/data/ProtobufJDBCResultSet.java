package com.elverel.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.jdbc.SerializedResultSet;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a JDBC result set as protobuf blocks. A value too large for one block is split across
 * several PARTIAL rows, which are continued on later calls.
 */
public class ProtobufJDBCResultSet extends ProtobufResultSet implements SerializedResultSet
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufJDBCResultSet.class);
  /**
   * Calendar of this result set, used to read timestamps and dates as UTC. Drivers may change it,
   * so it is not shared.
   */
  private final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

  public static final int NO_MORE_BLOCKS = -1;
  public static final int SUCCESS = 0;

  ResultSet resultset;
  ResultSetMetaData metadata;
  int numColumns;
  Statement statement;
  List<ProtobufType> pbtypes;
  SerializedResultSet.Format format;
  DataStream.Block block;
  BlockBuilder builder = new BlockBuilder();
  boolean trimCharPadding;
  boolean trimStringPadding;
  boolean bindBigDecimalToString;
  int blockCapacity;
  boolean hasMoreData;
  LargeValueSerializer largeValueSerializer;
  /**
   * 1-based index of the column whose large value is being split; 0 when no split is in progress.
   */
  int largeValueColumn;
  DataStream.Row.RowStatus lastRowStatus;
  DataStream.LargeValue.ValueStatus lastValueStatus;

  // This is a test hook. When this is set to anything other than -1, it will be used as the max block size when
  // building blocks instead of the normal 2MB.
  public static int BLOCK_SIZE_BYTES_MAX_TEST = -1;

  /**
   * ProtobufJDBCResultSet reads data from a JDBC ResultSet, chunks it into protocol buffers, and
   * provides protocol buffers via its nextBlockImpl() API.
   *
   * @param resultset is the query result read from JDBC
   * @param format is the type of result set to return
   * @param statement is an optional statement to be closed when the result set is closed
   * @param blockCapacity is the max number of rows to include in a block
   * @param trimCharPadding trim char values to the actual string length
   * @param trimStringPadding trim string padding if present
   * @param bindBigDecimalToString bind big decimals to string instead of float/double
   */
  public ProtobufJDBCResultSet(ResultSet resultset, SerializedResultSet.Format format, Optional<Statement> statement,
                               int blockCapacity, boolean trimCharPadding, boolean trimStringPadding, boolean bindBigDecimalToString)
    throws SQLException
  {
    this.resultset = resultset;
    this.format = format;
    this.trimCharPadding = trimCharPadding;
    this.bindBigDecimalToString = bindBigDecimalToString;
    this.trimStringPadding = trimStringPadding;

    // When a statement is given, close() closes it instead of the result set.
    if (statement.isPresent()) {
      this.statement = statement.get();
    }

    pbtypes = new ArrayList<ProtobufType>();


    this.blockCapacity = blockCapacity;
    this.hasMoreData = true;
    this.largeValueSerializer = null;
    this.largeValueColumn = 0;
    this.lastRowStatus = DataStream.Row.RowStatus.FULL;
    this.lastValueStatus = DataStream.LargeValue.ValueStatus.FULL;

    try {
      metadata = resultset.getMetaData();
      numColumns = metadata.getColumnCount();
      bindColumns();
    } catch (SQLException e) {
      try {
        // Release JDBC resources before rethrowing, since the caller gets no object to close.
        close();
      } catch (Exception e2) {
        // ignore
      }
      throw e;
    }
  }

  public ProtobufJDBCResultSet()
  {
  }

  /**
   * bindColumns maps the JDBC column types to protobuf types
   * @throws SQLException
   */
  void bindColumns() throws SQLException
  {
    for (int i = 1; i <= numColumns; i++) {
      int type = metadata.getColumnType(i);
      String typeName = metadata.getColumnTypeName(i);
      String label = metadata.getColumnLabel(i);

      ProtobufType pbtype = ProtobufType.fromSQLType(type, typeName);
      // Unknown JDBC types fall back to STRING, so reading a column never fails on its type alone.
      if (pbtype.equals(ProtobufType.UNKNOWN)) {
        LOGGER.warn(MessageFormat.format("Protobuf-java-binding: Unexpected JDBC type {0} \'\'{1}\'\' for column \'\'{2}\'\'. Binding to protobuf type STRING.",
                    type, typeName, label));
        pbtypes.add(ProtobufType.STRING);
      } else {
        LOGGER.debug(MessageFormat.format("Protobuf-java-binding: Binding JDBC type {0} \'\'{1}\'\' for column \'\'{2}\'\' to protobuf type {3}",
                     type, typeName, label, pbtype.toString()));
        pbtypes.add(pbtype);
      }
    }
  }

  /**
   * ProtobufJDBCResultSet reads data from a JDBC ResultSet, chunks it into protocol buffers, and
   * provides protocol buffers via its nextBlockImpl() API.
   *
   * @param resultset is the query result read from JDBC
   * @param format is the type of result set to return
   * @param trimCharPadding trim char values to the actual string length
   */
  ProtobufJDBCResultSet(ResultSet resultset, SerializedResultSet.Format format, boolean trimCharPadding)
    throws SQLException
  {
    this(resultset, format, Optional.empty(), getDefaultBlockCapacity(), trimCharPadding, false, false);
  }

  // Convenience constructor using the binary format.
  ProtobufJDBCResultSet(ResultSet resultset, boolean trimCharPadding) throws SQLException
  {
    this(resultset, SerializedResultSet.Format.Binary, trimCharPadding);
  }

  private void writeBlock(ByteBuffer buf) throws Exception
  {
    buf.clear();
    if (format.equals(SerializedResultSet.Format.Text)) {
      writeTextBlock(block, buf);
    } else {
      writeBinaryBlock(block, buf);
    }
    buf.flip();
    // Clears the pending block so the next nextBlock call fetches new rows.
    this.block = null;
  }

  static void writeTextBlock(DataStream.Block block, ByteBuffer buf)
  {
    buf.put(textBlock(block));
  }

  static byte[] textBlock(DataStream.Block block)
  {
    // Text blocks are ended by an "endblock" line so a reader can find block boundaries.
    return (TextFormat.printToString(block) + "endblock\n").getBytes();
  }

  static void writeBinaryBlock(DataStream.Block block, ByteBuffer buf) throws Exception
  {
    CodedOutputStream output = CodedOutputStream.newInstance(buf);
    // A 4-byte length prefix comes first, which is why nextBlock reserves len + 4 bytes.
    output.writeFixed32NoTag(block.getSerializedSize());
    block.writeTo(output);
    output.flush();
  }

  private int fetchRows() throws Exception
  {
    if (resultset == null || !hasMoreData) {
      return 0;
    }

    // If the last row wasn't finished, finish it.
    if (this.lastRowStatus == DataStream.Row.RowStatus.PARTIAL) {
      // If the large value needs more splitting, add it again.
      if (this.lastValueStatus != DataStream.LargeValue.ValueStatus.LAST) {
        this.lastRowStatus = addPartialLargeValueRow(builder);
      } else {
        // Otherwise the large value was written and all we need to do is add the remaining values.
        this.lastRowStatus = addLastRowRemainingValues(builder);
      }

      return 1;
    }

    int rowCount = 0;
    while (rowCount < blockCapacity
       && builder.getEstimatedSize() < getBlockSizeBytesMax() && hasMoreData) {
      hasMoreData = resultset.next();
      if (!hasMoreData) {
        break;
      }
      this.lastRowStatus = addRow(builder);
      ++rowCount;

      // If the row is partial, the block is full.
      if (this.lastRowStatus == DataStream.Row.RowStatus.PARTIAL) {
        break;
      }
    }
    return rowCount;
  }

  public int getBlockSizeBytesMax() {
    if (BLOCK_SIZE_BYTES_MAX_TEST != -1) return BLOCK_SIZE_BYTES_MAX_TEST;
    else return BLOCK_SIZE_BYTES_MAX;
  }

  private DataStream.LargeValue.ValueStatus addLargeValue(DataValueSink sink, boolean firstTime)
    throws Exception
  {
    if (this.largeValueSerializer == null) {
      throw new IllegalStateException("LargeValueSerializer can't be null");
    }

    final int currentSize = builder.getEstimatedSize();
    final int maxSize = getBlockSizeBytesMax();
    // When the block is already full, still ask for at least 1 byte so the serializer always makes
    // progress.
    final int availableSize = (currentSize < maxSize ? maxSize - currentSize : 1);

    final byte[] buf = this.largeValueSerializer.next(availableSize);
    final boolean needsSplitting = this.largeValueSerializer.hasNext();

    // A value that fits in one piece is FULL. Otherwise every piece is PARTIAL except the final
    // one, which is LAST.
    final DataStream.LargeValue.ValueStatus status =
      needsSplitting ? DataStream.LargeValue.ValueStatus.PARTIAL :
        (firstTime ? DataStream.LargeValue.ValueStatus.FULL : DataStream.LargeValue.ValueStatus.LAST);

    sink.addLargeValue(ByteString.copyFrom(buf), status);
    return status;
  }

  @Override
  public DataStream.Block nextBlockImpl() throws Exception
  {
    // Even when no rows are fetched, this returns a block, which may be empty.
    fetchRows();
    int estimatedSize = builder.getEstimatedSize();
    DataStream.Block block = builder.getBlock();

    if (LOGGER.isTraceEnabled()) {
      int serializedSize = block.getSerializedSize();
      LOGGER.trace("Created tuples block of size {}, estimated size {}.", serializedSize, estimatedSize);
    }

    return block;
  }

  public int nextBlock(ByteBuffer buf) throws Exception
  {
    if (block == null) {
      int rowCount = fetchRows();
      if (rowCount == 0) {
        return NO_MORE_BLOCKS;
      }

      block = builder.getBlock();
    }

    int len = block.getSerializedSize();
    // A text block takes its printed size, as writeTextBlock writes it, instead of len + 4.
    int required = format.equals(SerializedResultSet.Format.Text)
        ? textBlock(block).length : len + 4;
    // When the buffer is too small, the block is kept and the required size is returned, so the
    // caller can retry with a larger buffer.
    if (buf.capacity() < required) {
      LOGGER.debug(MessageFormat.format("ProtobufColumnResultSet: Not enough space in buffer. Space required: {0}. Remaining: {1}.", required, buf.capacity()));
      return required;
    }

    writeBlock(buf);
    return SUCCESS;
  }

  @Override
  public boolean hasMoreData()
  {
    return hasMoreData;
  }

  private DataStream.Row.RowStatus addPartialLargeValueRow(DataValueSink sink) throws Exception {
    // Columns before the split one were already sent, so only nulls stand in for them.
    for (int i = 1; i < largeValueColumn; ++i) {
      sink.addNull();
    }

    this.lastValueStatus = addLargeValue(sink, false);

    for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
      sink.addNull();
    }

    DataStream.Row.RowStatus rowStatus = DataStream.Row.RowStatus.PARTIAL;
    sink.setStatus(rowStatus);
    sink.next(); // very important to call this to end the row!
    return rowStatus;
  }

  private DataStream.Row.RowStatus addLastRowRemainingValues(DataValueSink sink) throws Exception {
    // Columns up to and including the split one were already sent; the real values resume after
    // it.
    for (int i = 1; i <= largeValueColumn; ++i) {
      sink.addNull();
    }

    boolean anotherLargeValueNeedsSplitting = false;
    for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
      this.lastValueStatus = addValue(sink, i);
      // A second large value in the same row starts a new split at this column.
      if (this.lastValueStatus != DataStream.LargeValue.ValueStatus.FULL) {
        anotherLargeValueNeedsSplitting = true;
        largeValueColumn = i;
        break;
      }
    }

    if (anotherLargeValueNeedsSplitting) {
      for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
        sink.addNull();
      }
    } else {
      largeValueColumn = 0;
    }

    // LAST closes a split row; PARTIAL means another value in the row still needs continuing.
    DataStream.Row.RowStatus rowStatus = anotherLargeValueNeedsSplitting ? DataStream.Row.RowStatus.PARTIAL : DataStream.Row.RowStatus.LAST;

    sink.setStatus(rowStatus);
    sink.next(); // very important to call this to end the row!
    return rowStatus;
  }

  private DataStream.Row.RowStatus addRow(DataValueSink sink) throws Exception {
    boolean largeValueNeedsSplitting = false;
    for (int i = 1; i <= numColumns; ++i) {
      this.lastValueStatus = addValue(sink, i);
      if (lastValueStatus != DataStream.LargeValue.ValueStatus.FULL) {
        largeValueNeedsSplitting = true;
        largeValueColumn = i;
        break;
      }
    }

    if (largeValueNeedsSplitting) {
      // Columns after the split are filled with nulls and sent later by addLastRowRemainingValues.
      for (int i = largeValueColumn + 1; i <= numColumns; ++i) {
        sink.addNull();
      }
    }

    DataStream.Row.RowStatus rowStatus = largeValueNeedsSplitting ? DataStream.Row.RowStatus.PARTIAL : DataStream.Row.RowStatus.FULL;

    sink.setStatus(rowStatus);
    sink.next(); // very important to call this to end the row!
    return rowStatus;
  }

  private DataStream.LargeValue.ValueStatus addValue(DataValueSink sink, int colIndex) throws Exception {
    ProtobufType type = pbtypes.get(colIndex - 1);
    DataStream.LargeValue.ValueStatus status = DataStream.LargeValue.ValueStatus.FULL;

    switch (type) {
      case BOOL: {
          boolean b = resultset.getBoolean(colIndex);
          // wasNull() must be checked after the getter call, since it reports on the last value
          // read.
          if (resultset.wasNull()) {
            sink.addNull();
          }
          else {
            sink.addBoolean(b);
          }
          break;
        }
    case LONG: {
      long l = resultset.getLong(colIndex);
      if (resultset.wasNull()) {
        sink.addNull();
      } else {
        sink.addLong(l);
      }
      break;
    }

    case DOUBLE: {
      double d = resultset.getDouble(colIndex);
      if (resultset.wasNull()) {
        sink.addNull();
      } else {
        sink.addDouble(d);
      }
      break;
    }

      case STRING: {
        String s = resultset.getString(colIndex);
        if (resultset.wasNull()) {
          sink.addNull();
        } else {
          if (trimStringPadding) {
            s = stripTrailing(s);
          }
          // Strings are sent as UTF-8 bytes rather than as String.
          ByteString byteString = ByteString.copyFrom(s, "UTF-8");
          sink.addByteString(byteString);
        }
        break;
      }

   case CHAR: {
       String charOfN = resultset.getString(colIndex);
       if (resultset.wasNull()) {
         sink.addNull();
       } else {
         if (trimCharPadding) {
           charOfN = stripTrailing(charOfN);
         }
         ByteString byteString = ByteString.copyFrom(charOfN, "UTF-8");
         sink.addByteString(byteString);
       }
       break;
      }

      case TIMESTAMP: {
        Timestamp ts = resultset.getTimestamp(colIndex, UTC);
        if (resultset.wasNull()) {
          sink.addNull();
        } else {
          sink.addTimestamp(ts);
        }
        break;
      }

      case TIMESTAMP_TZ: {
        Timestamp timestamp = resultset.getTimestamp(colIndex, UTC);
        // The value is formatted in the JVM's default time zone, and any zone information is
        // dropped from the text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        if (resultset.wasNull()) {
          sink.addNull();
        } else {
          sink.addString(sdf.format(timestamp));
        }
        break;
      }

      case DATE: {
        Date date = resultset.getDate(colIndex, UTC);
        if (resultset.wasNull()) {
          sink.addNull();
        } else {
          sink.addDate(date);
        }
        break;
      }

      case TIME: case TIME_TZ: {
        Time t = resultset.getTime(colIndex);
        if (resultset.wasNull()) {
          sink.addNull();
        } else {
          sink.addTime(t);
        }
        break;
      }

      case DECIMAL: {
        BigDecimal bd = resultset.getBigDecimal(colIndex);
        if (resultset.wasNull()) {
          sink.addNull();
        } else if (bindBigDecimalToString) {
          sink.addString(bd.toPlainString());
        } else {
          sink.addDouble(bd.doubleValue());
        }
        break;
      }

      case ORACLE_SPATIAL: {
        Object obj = resultset.getObject(colIndex);
        if (resultset.wasNull()) {
          sink.addNull();
        } else {
          this.largeValueSerializer = LargeValueSerializerFactory.newInstance(obj);
          status = this.addLargeValue(sink, true);
          // The serializer is kept only while the value still has pieces to send.
          if (status == DataStream.LargeValue.ValueStatus.FULL) {
            this.largeValueSerializer = null;
          }
        }
        break;
      }

      default:
        throw new RuntimeException("Unexpected type.");
    }

    return status;
  }

  /**
   * stripTrailing removes space characters from the tail of the string
   * @param input is an arbitrary string that might have padding characters
   * @return the string without trailing spaces
   */
  String stripTrailing(String input)
  {
    int len;
    // Only the ' ' character is stripped; tabs and other whitespace stay.
    for (len = input.length(); len > 0 && input.charAt(len-1) == ' '; --len);
    return input.substring(0, len);
  }

  public String getJsonMetadata() throws Exception
  {
    return JDBCMetadataRecord.toString(JDBCMetadataRecord.makeJDBCMetadataRecords(metadata));
  }

  public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception
  {
    return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(metadata));
  }

  public ByteBuffer getProtobufMetadataBlob() throws Exception
  {
    ProtobufMetadata.MetadataMessage metadata = getProtobufMetadata();
    return JDBCMetadataRecord.serializeMetadataByteBuffer(metadata);
  }

  public void close() throws Exception
  {
    if (statement != null) {
      // Closing the statement also closes its result set, as JDBC requires.
      statement.close();
    } else if (resultset != null) {
      resultset.close();
    }
  }
}
