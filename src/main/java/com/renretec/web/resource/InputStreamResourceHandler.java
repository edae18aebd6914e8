package com.renretec.web.resource;

import java.io.InputStream;

/**
 * Serves one stream that was supplied up front, whatever path is asked for. The MIME type,
 * disposition flag and length are as given to the constructor.
 */
public class InputStreamResourceHandler implements ResourceHandler
{

private long creationTime = System.currentTimeMillis();
private InputStream inputStream;
private final String mimeType;
private final boolean contentDisposition;
private Long length;

public InputStreamResourceHandler(InputStream inputStream)
{
  // The one-argument form leaves the MIME type and length null and the disposition flag false.
  this(inputStream, null, false, null);
}

public InputStreamResourceHandler(InputStream inputStream, String mimeType, boolean contentDisposition, Long length)
{
  if (inputStream == null)
    throw new NullPointerException();
  
  this.mimeType = mimeType;
  this.contentDisposition = contentDisposition;
  this.length = length;
  this.inputStream = inputStream;
}

@Override
public InputStream getResourceAsStream(String path)
{
  // Every call hands back the same stream object; nothing reopens or rewinds it.
  return inputStream;
}

@Override
public long getModificationTime(String path)
{
  // The time is fixed when the handler is created.
  return creationTime;
}

@Override
public Long getLength(String path)
{
  return length;
}

@Override
public String getMimeType(String path)
{
  return mimeType;
}

@Override
public boolean isContentDisposition()
{
  return contentDisposition;
}

}
