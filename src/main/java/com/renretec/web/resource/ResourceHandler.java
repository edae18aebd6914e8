package com.renretec.web.resource;

import java.io.InputStream;

/**
 * Supplies a resource's stream, modification time, optional length and MIME type, and a
 * disposition flag.
 */
public interface ResourceHandler
{

public InputStream getResourceAsStream(String path);

public long getModificationTime(String path);

public Long getLength(String path);

public String getMimeType(String path);

public boolean isContentDisposition();

}
