/*
 * Turns a stream into a PersistentProperties through one XStream instance, shared by all calls and
 * restricted to allowed types when the class loads.
 */
package com.renretec.aggregate.common.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads properties files (.prs): XML of a PersistentProperties, in UTF-8. Only the project's own
 * classes (and colors) may appear in such a file.
 */
public class PersistentPropertiesHelper
{
  private static final XStream XSTREAM = createXStream();
  
  private static XStream createXStream()
  {
    XStream xstream = new XStream();
    // Default security forbids all but a basic set of types, so the lists below name everything
    // else a file may contain; "**" takes in every subpackage too.
    XStream.setupDefaultSecurity(xstream);
    xstream.allowTypesByWildcard(new String[] { "com.renretec.aggregate.**" });
    xstream.allowTypes(new Class[] { Color.class });
    return xstream;
  }
  
  public static PersistentProperties importProperties(InputStream is) throws IOException
  {
    if (is == null)
    {
      throw new IOException("Properties file not found");
    }
    
    // Closing the reader at the end also closes the given stream.
    try (InputStreamReader reader = new InputStreamReader(is, StringUtils.UTF8_CHARSET))
    {
      Object res = XSTREAM.fromXML(reader);
      if (!(res instanceof PersistentProperties))
      {
        throw new IOException("Not a properties file: " + (res != null ? res.getClass().getName() : null));
      }
      return (PersistentProperties) res;
    }
    catch (XStreamException ex)
    {
      // Malformed XML and forbidden types both end here, as an IOException that keeps the cause.
      throw new IOException("Invalid properties file: " + ex.getMessage(), ex);
    }
  }
}
