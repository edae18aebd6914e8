/*
 * Contract for something that turns an input table into a result table.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.datatable.DataTable;

public interface SoapFunction {

  DataTable invoke(DataTable inputTable) throws Exception;

}
