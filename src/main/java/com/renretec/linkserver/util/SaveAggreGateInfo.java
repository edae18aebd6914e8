/*
 * Writes a version info object as XML to version.xml in the working directory, replacing any
 * existing file, through the shared XStream instance.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.util.AggreGateInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SaveAggreGateInfo
{
  public static void main(String[] args)
  {
    try
    {
      AggreGateInfo info = new AggreGateInfo();
      info.setVersion("4.50.00");
      
      File fFile = new File("version.xml");
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fFile, false));
      AggreGateInfo.XSTREAM.toXML(info, bos);
      bos.close();
    } catch (Exception ex) {
      ex.printStackTrace(); }
  }
}
