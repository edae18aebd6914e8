/*
 * Translates between JDBC type codes, its own column type enum and data table field type chars,
 * and gives the SQL text for each column type. Reading a result set goes from JDBC code to Type to
 * field type; creating a table goes from field type to Type to SQL text. The maps are not
 * inverses: several JDBC codes share one Type, a data table field maps to CLOB, and CLOB maps back
 * to a string field.
 */
package com.renretec.aggregate.common.query;

import com.renretec.aggregate.common.datatable.FieldFormat;

import java.sql.Types;

/**
 * Maps the field types of data tables to the SQL column types that hold them, and back.
 */
public class TypeMapper
{
  /**
   * The column types a query table is made of.
   */
  public enum Type
  {
    /**
     * CLOB has no SQL text of its own and is written as the wide VARCHAR.
     */
    VARCHAR, INTEGER, BIGINT, REAL, DOUBLE, BOOLEAN, TIMESTAMP, CLOB, BLOB
  }
  
  /**
   * The column type of the JDBC type; an unknown type is read as text.
   */
  public static Type getTypeForSqlType(int sqlType)
  {
    switch (sqlType)
    {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return Type.INTEGER;
      case Types.BIGINT:
        return Type.BIGINT;
      case Types.REAL:
        return Type.REAL;
      // JDBC FLOAT is double precision, so it maps to DOUBLE while REAL stays single precision.
      // NUMERIC and DECIMAL also become DOUBLE.
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.NUMERIC:
      case Types.DECIMAL:
        return Type.DOUBLE;
      case Types.BIT:
      case Types.BOOLEAN:
        return Type.BOOLEAN;
      // DATE and TIME columns are read as timestamps too.
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return Type.TIMESTAMP;
      case Types.CLOB:
      case Types.NCLOB:
        return Type.CLOB;
      case Types.BLOB:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return Type.BLOB;
      // Codes not listed, such as CHAR and VARCHAR, are read as text.
      default:
        return Type.VARCHAR;
    }
  }
  
  /**
   * The type of the field that holds values of a column of this type.
   */
  public static char getFieldFormatByType(Type type)
  {
    // A null type counts as text; without this check the switch would throw NullPointerException
    // on a null enum.
    if (type == null)
    {
      return FieldFormat.STRING_FIELD;
    }
    switch (type)
    {
      case INTEGER:
        return FieldFormat.INTEGER_FIELD;
      case BIGINT:
        return FieldFormat.LONG_FIELD;
      case REAL:
        return FieldFormat.FLOAT_FIELD;
      case DOUBLE:
        return FieldFormat.DOUBLE_FIELD;
      case BOOLEAN:
        return FieldFormat.BOOLEAN_FIELD;
      case TIMESTAMP:
        return FieldFormat.DATE_FIELD;
      case BLOB:
        return FieldFormat.DATA_FIELD;
      // VARCHAR and CLOB both come back as string fields, so through this method a table stored as
      // CLOB is read back as text, not as a table.
      default:
        return FieldFormat.STRING_FIELD;
    }
  }
  
  /**
   * The column type that holds values of a field of this type, or null if the field's values are
   * kept as their text.
   */
  public static Type getSqlTypeForFieldFormat(char fieldType)
  {
    switch (fieldType)
    {
      case FieldFormat.STRING_FIELD:
        return Type.VARCHAR;
      case FieldFormat.INTEGER_FIELD:
        return Type.INTEGER;
      case FieldFormat.LONG_FIELD:
        return Type.BIGINT;
      case FieldFormat.FLOAT_FIELD:
        return Type.REAL;
      case FieldFormat.DOUBLE_FIELD:
        return Type.DOUBLE;
      case FieldFormat.BOOLEAN_FIELD:
        return Type.BOOLEAN;
      case FieldFormat.DATE_FIELD:
        return Type.TIMESTAMP;
      case FieldFormat.DATATABLE_FIELD:
        return Type.CLOB;
      // Any other field type, data fields included, gives null.
      default:
        return null;
    }
  }
  
  /**
   * The type as written in a CREATE TABLE statement. Text and encoded tables (CLOB) go in the same
   * VARCHAR type as the string parameters of the query functions (EVALUATE_TO_*), which take them;
   * formats and tables exceed 32768 characters.
   */
  public static String getSqlStringForType(Type type)
  {
    if (type == null)
    {
      // A null type gets the same text as VARCHAR and CLOB.
      return "VARCHAR(1000000000)";
    }
    switch (type)
    {
      case INTEGER:
        return "INTEGER";
      case BIGINT:
        return "BIGINT";
      case REAL:
        return "REAL";
      case DOUBLE:
        return "DOUBLE";
      case BOOLEAN:
        return "BOOLEAN";
      case TIMESTAMP:
        return "TIMESTAMP";
      case BLOB:
        return "BLOB";
      default:
        return "VARCHAR(1000000000)";
    }
  }
}
