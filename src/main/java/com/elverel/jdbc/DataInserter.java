package com.elverel.jdbc;

import com.elverel.data.generated.DataStream;
import com.google.protobuf.ByteString;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Inserts column-wise data through a prepared statement, one batch entry per row. Values are
 * decoded as BlockBuilder encodes them.
 */
public class DataInserter
{
  /**
   * Calendar is mutable, so each inserter has its own rather than one shared copy.
   */
  private final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

  private final PreparedStatement statement;
  private final boolean preExecute;
  /**
   * True while rows are in the batch but not yet executed. It keeps executeBatch from running an
   * empty batch.
   */
  private boolean pending;

  /**
   * @param statement the prepared insert statement, closed by close()
   * @param preExecute execute the batch at the end of each insertData call instead of in close()
   */
  public DataInserter(PreparedStatement statement, boolean preExecute)
  {
    this.statement = statement;
    this.preExecute = preExecute;
  }

  /**
   * Each ByteString is one column: a serialized Row holding that column's numRows values.
   *
   * @return false when the driver reports a failed row
   */
  public boolean insertData(List<ByteString> columnData, long numRows) throws Exception
  {
    List<DataStream.Row> columns = new ArrayList<>();
    for (ByteString column : columnData) {
      // Each column must hold at least numRows values, or getValues(r) fails inside the row loop.
      columns.add(DataStream.Row.parseFrom(column));
    }
    for (int r = 0; r < numRows; r++) {
      for (int c = 0; c < columns.size(); c++) {
        // JDBC parameter indices are 1-based: column 0 binds to parameter 1.
        bind(c + 1, columns.get(c).getValues(r));
      }
      statement.addBatch();
      pending = true;
    }
    // Without preExecute, rows build up across calls until close() and true is returned.
    return !preExecute || executeBatch();
  }

  private void bind(int index, DataStream.Value value) throws SQLException
  {
    switch (value.getUnionCase()) {
      case STR:
        statement.setString(index, value.getStr());
        break;
      case I:
        statement.setLong(index, value.getI());
        break;
      case D:
        statement.setDouble(index, value.getD());
        break;
      case B:
        statement.setBoolean(index, value.getB());
        break;
      case BT:
        statement.setBytes(index, value.getBt().toByteArray());
        break;
      case TS: {
        // Microseconds since the epoch, UTC.
        long micros = value.getTs().getValue();
        // floorDiv and floorMod keep times before the epoch right. Example: -1 µs gives -1000 ms
        // plus 999,999,000 ns. The int cast holds because the nanos stay below 10^9.
        Timestamp ts = new Timestamp(Math.floorDiv(micros, 1000000L) * 1000);
        ts.setNanos((int) Math.floorMod(micros, 1000000L) * 1000);
        statement.setTimestamp(index, ts, UTC);
        break;
      }
      case DT:
        // Seconds since the epoch, UTC.
        statement.setDate(index, new Date(value.getDt().getValue() * 1000), UTC);
        break;
      case T:
        // Seconds since midnight.
        statement.setTime(index, Time.valueOf(LocalTime.ofSecondOfDay(value.getT().getValue())));
        break;
      default:
        // Every other union case, including an unset value, binds SQL NULL.
        statement.setNull(index, Types.NULL);
        break;
    }
  }

  private boolean executeBatch() throws SQLException
  {
    if (!pending) {
      return true;
    }
    // Cleared before executing, so a batch that throws is not run again by close().
    pending = false;
    for (int count : statement.executeBatch()) {
      // Only EXECUTE_FAILED counts as a failure. SUCCESS_NO_INFO and row counts count as success.
      if (count == Statement.EXECUTE_FAILED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Executes the pending rows, then closes the statement.
   */
  public void close() throws Exception
  {
    // The statement is closed even when the last execution throws.
    try {
      executeBatch();
    } finally {
      statement.close();
    }
  }
}
