/*
 * Takes the preset first and the current data second; the returned table is what answers the
 * command.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Combines an answer supplied in advance for an editData command (the preset) with the data the
 * command carries (the current data) into the answer used.
 */
public interface EditDataMerger
{
  DataTable merge(DataTable preset, DataTable current);
}
