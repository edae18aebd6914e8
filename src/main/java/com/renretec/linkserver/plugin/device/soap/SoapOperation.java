package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

import javax.wsdl.Port;

/**
 * This interface represents SOAP operation as a behavioural entity - operation can be executed and
 * gives back some result. Function definition describing structure of input and output parameters of
 * the operation could be obtained from it.
 */
public interface SoapOperation {

  FunctionDefinition asFunctionDefinition();

  /**
   * Input and output both use data tables; the format comes from the operation's parameters.
   */
  DataTable invoke(DataTable aTable) throws SoapException;

  String getName();

  /**
   * The WSDL port this operation is bound through.
   */
  Port getPort();

}
