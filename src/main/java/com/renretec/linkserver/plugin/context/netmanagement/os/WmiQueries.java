/*
 * Empty class passed as the implementation class of both WMI query resources.
 */
package com.renretec.linkserver.plugin.context.netmanagement.os;

public class WmiQueries
{
  ////////////////////////////////////////////////////////////////////////////
  //Constructors
  public WmiQueries()
  {
  }
}
