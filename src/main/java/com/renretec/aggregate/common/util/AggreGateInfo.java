/*
 * Maps version XML with an info root element onto this bean, through one shared XStream.
 */
package com.renretec.aggregate.common.util;

import com.thoughtworks.xstream.XStream;

/**
 * Version information of a release, stored as XML (version.xml).
 */
public class AggreGateInfo
{
  public static final XStream XSTREAM = createXStream();
  
  private static XStream createXStream()
  {
    XStream xstream = new XStream();
    // XStream's default security plus the allowTypes call lets this class be built from XML while
    // other named classes are refused.
    XStream.setupDefaultSecurity(xstream);
    xstream.allowTypes(new Class[] { AggreGateInfo.class });
    xstream.alias("info", AggreGateInfo.class);
    return xstream;
  }
  
  private String version;
  
  public String getVersion()
  {
    return version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
}
