/*
 * Opens resource streams by trying several sources in turn. The first source is custom bytes
 * registered under the file name. The second is a .png bundled beside the Resource class. The last
 * is a file under the desktop directory, or under the debug doc base when web.desktop.debug is
 * "1". Files resolving outside that base are refused. The modification time is when the handler
 * was created, and the length and MIME type are not given.
 */
package com.renretec.web.resource;

import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.web.WebUtils;
import com.renretec.web.WebDesktop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class DefaultResourceHandler implements ResourceHandler
{

private long creationTime = System.currentTimeMillis();

@Override
public InputStream getResourceAsStream(String path)
{
  String fullPath;
  String base;
  String debug = System.getProperty("web.desktop.debug");
  
  if (Integer.toString(1).equals(debug))
  {
    base = String.valueOf(WebUtils.getDebugWebDesktopDocBase());
  }
  else
  {
    base = String.valueOf(WebDesktop.getWebDesktop().getResourceManager().getDesktopAbsolutePath());
  }
  
  // String.valueOf turns a null base into the text "null" instead of throwing.
  fullPath = base + path;
  
  File file = new File(fullPath);
  
  String resName = file.getName();
  
  // Only the file name is used for this lookup, so /a/x.png and /b/x.png get the same custom
  // bytes.
  byte[] custom = com.renretec.aggregate.common.resource.ResourceManager.getResource(resName);

  
  if (custom != null)
  {
    return new ByteArrayInputStream(custom);
  }
  
  if (resName.endsWith(".png"))
  {
    InputStream stream = Resource.class.getResourceAsStream(resName);
    
    if (stream != null)
      return stream;
  }
  
  // Canonical paths resolve ".." and symlinks. For example, base /srv/doc with path /../etc/x
  // resolves to /srv/etc/x, which lacks the /srv/doc/ prefix and returns null.
  if (!isWithinBase(base, file))
  {
    Logger.getLogger("ag.web").warn("Resource file '" + path + "' not found");
    return null;
  }
  
  try
  {
    // The caller owns the returned stream and must close it.
    return new FileInputStream(file);
  }
  catch (FileNotFoundException e)
  {
    Logger.getLogger("ag.web").warn("Resource file '" + path + "' not found: " + e.getMessage(), e);
    return null;
  }
}

private static boolean isWithinBase(String base, File file)
{
  try
  {
    String basePath = new File(base).getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator keeps /srv/doc2 from counting as inside /srv/doc.
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }
  catch (IOException e)
  {
    return false;
  }
}

@Override
public long getModificationTime(String path)
{
  return creationTime;
}

@Override
public Long getLength(String path)
{
  return null;
}

@Override
public String getMimeType(String path)
{
  return null;
}

@Override
public boolean isContentDisposition()
{
  return false;
}

}
