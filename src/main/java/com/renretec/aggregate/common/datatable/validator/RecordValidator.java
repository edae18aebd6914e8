/*
 * Contract for checking a single DataRecord, given its DataTable when there is one; an
 * implementation reports a failure by throwing ValidationException.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;

/**
 * Checks one record of a table (the table may be null for a record on its own).
 */
public interface RecordValidator
{
  public void validate(DataTable table, DataRecord record) throws ValidationException;
}
