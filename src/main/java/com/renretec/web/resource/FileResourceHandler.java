package com.renretec.web.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Serves one fixed file with a given MIME type, whatever path is asked for. The length comes from
 * the file.
 */
public class FileResourceHandler extends DefaultResourceHandler
{

private final File resource;
private final String mimeType;

public FileResourceHandler(String resource, String mimeType)
{
  this(new File(resource), mimeType);
}

public FileResourceHandler(File resource, String mimeType)
{
  this.resource = resource;
  this.mimeType = mimeType;
}

@Override
public InputStream getResourceAsStream(String name)
{
  try
  {
    return new FileInputStream(resource);
  }
  catch (FileNotFoundException ex)
  {
    // A missing or unreadable file surfaces as IllegalArgumentException rather than null.
    throw new IllegalArgumentException(ex.getMessage(), ex);
  }
}

@Override
public Long getLength(String path)
{
  return resource.length();
}

@Override
public String getMimeType(String path)
{
  return mimeType;
}

}
