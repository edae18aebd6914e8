/*
 * A one-method hook that maps a DataTable read in an older format onto the current format and
 * returns the result.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Turns a stored value of an older format into a value of the current one. The new value passed
 * in is already of the current format and may be filled from the old one.
 */
public interface CompatibilityConverter
{
  DataTable convert(DataTable oldValue, DataTable newValue);
}
