/*
 * Serves resources over HTTP. It turns the request URI into a resource path, picks the session's
 * resource manager or the shared default, and streams bytes from the matching handler. A missing
 * path, handler or stream gets a warning and a 404. getLastModified uses the same path resolution,
 * so conditional requests rely on the handler's modification time.
 */
package com.renretec.web.resource;

import com.renretec.web.SessionContext;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StyleServlet extends HttpServlet
{
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    InputStream is = null;

    try
    {
      ServletOutputStream outputStream = resp.getOutputStream();

      String path = getResourcePath(req);
      if (path == null)
      {
        Logger.getLogger("ag.web").warn("No resource path for: " + req);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      ResourceManager styleManager = getResourceManager(req);

      ResourceHandler rh = styleManager.getResourceHandler(path);
      if (rh == null)
      {
        Logger.getLogger("ag.web").warn("Resource handler not available for: " + path);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      is = rh.getResourceAsStream(path);
      if (is == null)
      {
        Logger.getLogger("ag.web").warn("Resource not available: " + path);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // Headers are set before the first write, because writing the body may commit the response.
      Long length = rh.getLength(path);
      if (length != null)
      {
        resp.setContentLength(length.intValue());
      }

      String mimeType = rh.getMimeType(path);
      if (mimeType != null)
      {
        resp.setContentType(mimeType);
      }
      
      if (rh.isContentDisposition())
      {
        // The whole resource path, slashes included, becomes the suggested file name.
        resp.setHeader("Content-Disposition", "attachment;filename=\"" + path + "\"");
      }

      Logger.getLogger("ag.web").debug("Reading resource " + path + ", " + (length != null ? length : "?") + " bytes" + ", " + (mimeType != null ? mimeType : "?") + " type");

      long size = 0;
      // Copies in 512-byte chunks until read returns -1 at end of stream; size counts the bytes
      // actually written.
      byte[] buf = new byte[512];
      int read = 0;

      do
      {
        read = is.read(buf);
        if (read > 0)
        {
          outputStream.write(buf, 0, read);
          size += read;
        }
      }
      while (read > 0);

      is.close();
      outputStream.flush();
      outputStream.close();
      Logger.getLogger("ag.web").debug("Sent resource " + path + ", " + size + " bytes");
    }
    catch (Exception ex)
    {
      // Any failure, including I/O errors while copying, surfaces as a ServletException carrying
      // the original cause.
      throw new ServletException(ex.getMessage(), ex);
    }
  }

  private ResourceManager getResourceManager(HttpServletRequest req)
  {
    final SessionContext ctx = SessionContext.getSessionContext(req);
    final ResourceManager styleManager;
    if (ctx != null)
    {
      styleManager = ctx.getStyleManager();
    }
    else
    {
      styleManager = ResourceManager.getDefaultResourceManager();
    }

    return styleManager;
  }

  private String getResourcePath(HttpServletRequest req)
  {
    String path = req.getRequestURI();
    if (path == null || path.length() == 0)
    {
      return null;
    }
    // Trace: URI /ctx/style/a.css with context path /ctx drops the leading slash, then removes ctx
    // and the slash after it, leaving style/a.css; in the root context only the first slash goes.
    path = path.substring(1);

    String contextPath = req.getContextPath();
    if (contextPath.length() > 0)
    {
      contextPath = contextPath.substring(1);
      path = path.substring(contextPath.length() + 1);
    }

    return path;
  }

  @Override
  protected long getLastModified(HttpServletRequest req)
  {
    String path = getResourcePath(req);
    if (path == null)
    {
      // -1 tells HttpServlet the time is unknown, so it runs doGet without a conditional check.
      return -1;
    }

    ResourceManager styleManager = getResourceManager(req);
    return styleManager.getResourceModificationTime(path);
  }
}
