package com.elverel.jdbc;

/**
 * Names of the columns of the result sets returned by java.sql.DatabaseMetaData.
 */
public class SchemaIndices
{
  public static class DatabaseMetadata_GetColumns
  {
    /**
     * Kept in getColumns result order: index 1 is TABLE_CAT. Reordering shifts every name.
     */
    private static final String[] NAMES = {
      "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
      "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
      "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
      "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE",
      "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN"
    };

    /**
     * The name of the getColumns column at the 1-based index, or the index itself when out of range.
     */
    public static String toString(int columnIndex)
    {
      // Example: 5 gives "DATA_TYPE", while 0 or 25 gives "0" or "25".
      return (columnIndex >= 1 && columnIndex <= NAMES.length) ? NAMES[columnIndex - 1] : String.valueOf(columnIndex);
    }
  }
}
