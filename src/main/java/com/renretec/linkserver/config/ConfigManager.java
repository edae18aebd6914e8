/*
 * Maps server.xml to a DefaultServerConfig with XStream. A fresh XStream, with the same alias and
 * type permission, is set up for every load and save, so reading and writing agree on the format.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.server.ServerConfig;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the server configuration file (server.xml). A value missing from the file keeps
 * the default of a new DefaultServerConfig; an element the current version does not know is
 * skipped.
 */
public class ConfigManager
{
  private static final String ROOT_ELEMENT = "serverConfig";
  
  private static XStream createXStream()
  {
    XStream xstream = new XStream();
    // Permits DefaultServerConfig to be instantiated when the file is read.
    xstream.allowTypes(new Class[] { DefaultServerConfig.class });
    // The root is written as a serverConfig element instead of the full class name.
    xstream.alias(ROOT_ELEMENT, DefaultServerConfig.class);
    xstream.ignoreUnknownElements();
    return xstream;
  }
  
  public static DefaultServerConfig load(String filename) throws FileNotFoundException, IOException
  {
    InputStream is = new BufferedInputStream(new FileInputStream(filename));
    
    try
    {
      return (DefaultServerConfig) createXStream().fromXML(is, new DefaultServerConfig());
    }
    finally
    {
      is.close();
    }
  }
  
  public static void save(String filename, ServerConfig config) throws IOException
  {
    // False opens the file for overwriting, so its previous contents are replaced.
    OutputStream os = new BufferedOutputStream(new FileOutputStream(filename, false));
    
    try
    {
      createXStream().toXML(config, os);
    }
    finally
    {
      // Closing the buffered stream also flushes the last buffered bytes to the file.
      os.close();
    }
  }
}
