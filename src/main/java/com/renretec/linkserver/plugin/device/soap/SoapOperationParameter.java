/*
 * Describes an operation parameter by its Axis type entry and resolvable class.
 */
package com.renretec.linkserver.plugin.device.soap;

import org.apache.axis.wsdl.symbolTable.TypeEntry;

public interface SoapOperationParameter {

  TypeEntry getType();
  
  Class getParameterClass() throws ClassNotFoundException;

}
