/*
 * Relays an HTTP request to a device server reached through the link server, and writes the
 * device's reply back to the servlet response. doGet splits the path into user, device server and
 * remaining path, checks that both contexts exist and that the device server runs this plugin,
 * then builds one byte buffer holding the request line, the allowed headers and the body, closed
 * by a marker string, and sends it to the device. The reply is read from the controller's client
 * data queue with readUntilSeparator: first the status line, then headers up to an empty line,
 * then the body up to the same marker. doPost is handled by doGet.
 */
package com.renretec.linkserver.plugin.device.httpproxy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.ByteOutputBuffer;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerContext;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerController;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HttpProxyServlet extends HttpServlet
{
  /**
   * Size of each body read chunk and of the reply buffer's starting capacity; the request buffer
   * gets this much room beyond the content length for the request line and headers.
   */
  private static final int BLOCK_LENGTH = 1024;
  
  private static final String STATUS_FIELDS_SEPARATOR = " ";
  private static final String HEADER_FIELDS_SEPARATOR = ": ";
  private static final String CRLF = "\r\n";
  
  /**
   * Closes both the request sent to the device and the reply body read back from it.
   */
  private static final String REQUEST_SEPARATOR = "<renretec_linkserver_http_proxy_end_of_output>";
  
  /**
   * Header names forwarded to the device; all other request headers are dropped. Matching is exact
   * String equality.
   */
  private static final List<String> allowedHeaders = new LinkedList<String>();
  
  @Override
  public void init() throws ServletException
  {
    // The list is static, so each call of init adds another entry shared by all instances.
    allowedHeaders.add("if-modified-since");
  }
  
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
  {
    try
    {
      Logger.getLogger(HttpProxyDevicePlugin.LOG).info("HTTP proxy request to " + req.getRequestURL());
      
      String pathInfo = req.getPathInfo();
      if(pathInfo == null)
      {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, Lres.get().getString("emptyPath"));
        return;
      }
      
      // Limit 4 keeps later slashes: "/alice/ds1/a/b.html" gives "", "alice", "ds1", "a/b.html",
      // so path is "/a/b.html"; "/alice/ds1" gives three parts and is rejected.
      String[] udp = pathInfo.split("/", 4);
      if(udp.length < 4)
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Lres.get().getString("invalidPath"));
        return;
      }
      
      String user = udp[1];
      String ds = udp[2];
      String path = "/" + udp[3];
      
      Logger.getLogger(HttpProxyDevicePlugin.LOG).info("HTTP proxy request to: user " + user + ", device server " + ds + ", path " + path);
      
      if(Server.getContextManager().get(ContextUtils.userContextName(user), Server.getCallerController()) == null)
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Lres.get().getString("userNotFound") + ": " + user);
        return;
      }
      
      if(Server.getContextManager().get(ContextUtils.deviceServerContextName(user, ds), Server.getCallerController()) == null)
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Lres.get().getString("dsNotFound") + ": " + user + "." + ds);
        return;
      }

      // Same lookup as the check above, cast to reach the controller.
      DeviceServerContext con = (DeviceServerContext) Server.getContextManager().get(ContextUtils.deviceServerContextName(user, ds), Server.getCallerController());
      DeviceServerController dsc = con != null ? con.getController() : null;
      
      if(dsc == null)
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Lres.get().getString("dsOfflineOrNotAvail") + ": " + user + "." + ds);
        return;
      }
      
      if(!dsc.getDeviceServer().getDeviceplugin().equals(HttpProxyDevicePlugin.ID)) 
      {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Lres.get().getString("dsNotInHttpProxyMode") + ": " + user + "." + ds);
        return;
      }

      // Holding the controller's lock for the whole exchange keeps two requests to one device
      // server from interleaving on its queue.
      synchronized(dsc)
      {
        ByteOutputBuffer buf = new ByteOutputBuffer(req.getContentLength() + BLOCK_LENGTH);
        // The request line uses only the path after the user and device server, e.g. "GET
        // /a/b.html HTTP/1.1".
        buf.write(req.getMethod() + " " + path + " " + req.getProtocol() + CRLF);

        for(Enumeration en = req.getHeaderNames(); en.hasMoreElements();)
        {
          String name = (String) en.nextElement();
          if(!allowedHeaders.contains(name))
          {
            continue;
          }
          
          for(Enumeration valuesEnum = req.getHeaders(name); valuesEnum.hasMoreElements();)
          {
            String value = (String) valuesEnum.nextElement();
            buf.write(name + ": " + value + CRLF);
          }
        }
        
        // An empty line ends the header block, as in HTTP.
        buf.write(CRLF);
         
        int read = 0;
        do
        {
          byte[] bb = new byte[BLOCK_LENGTH];
          // Body is copied until read returns -1 at end of stream, or 0.
          read = req.getInputStream().read(bb);
          
          if(read > 0)
          {
            buf.write(bb, 0, read);
          }
        }
        while(read > 0);
        
        buf.write(REQUEST_SEPARATOR);
        
        dsc.getClientDataQueue().clear(); // drops what a device sent after an earlier request timed out
        dsc.sendToDevice(buf.toByteArray());
        buf.reset();
        
        // "HTTP/1.1 404 Not Found" splits with limit 3 into version, "404" and "Not Found", so the
        // reason phrase keeps its spaces.
        String status = readUntilSeparator(dsc.getClientDataQueue(), CRLF).toString();
        String[] statusFields = status.split(STATUS_FIELDS_SEPARATOR, 3);
        int code = Integer.parseInt(statusFields[1]);
        
        //read headers
        while(true)
        {
          String header = readUntilSeparator(dsc.getClientDataQueue(), CRLF).toString();
                    
          if(header.length() == 0)
          {
            break;
          }
          
          // "Content-Type: text/html" gives name "Content-Type" and value "text/html".
          String[] headerFields = header.split(HEADER_FIELDS_SEPARATOR);
          res.addHeader(headerFields[0], headerFields[1]);
        }
        
        ByteOutputBuffer content = readUntilSeparator(dsc.getClientDataQueue(), REQUEST_SEPARATOR);
        
        Logger.getLogger(HttpProxyDevicePlugin.LOG).debug("Content length: " + content.size());
        // A 200, or any code with a body, passes the device's status and body through; otherwise
        // an error page is sent, carrying the path for 404 and the reason phrase for other codes.
        if(code == HttpServletResponse.SC_OK || content.size() > 0)
        {
          res.setStatus(code);
          res.getOutputStream().write(content.toByteArray());
        }
        else if(code == HttpServletResponse.SC_NOT_FOUND)
        {
          res.sendError(code, path);
        }
        else
        {
          res.sendError(code, statusFields[2]);
        } 
      }
    }
    catch (IOException ex)
    {
      // IOException, including SocketTimeoutException from readUntilSeparator, passes through
      // unchanged; other exceptions become ServletException.
      throw ex;
    }    
    catch (Exception ex)
    {
      throw new ServletException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    doGet(request, response);
  }
  
  // Takes bytes from the queue until the separator is met; returns the bytes before it, or throws when no byte comes within the command timeout
  private ByteOutputBuffer readUntilSeparator(BlockingQueue<Byte> queue, String separator) throws InterruptedException, SocketTimeoutException
  {
    // sepPos counts separator characters matched so far; temp holds those bytes until the match
    // completes or breaks.
    int sepPos = 0;
    ByteOutputBuffer res = new ByteOutputBuffer(BLOCK_LENGTH);
    ByteOutputBuffer temp = new ByteOutputBuffer(separator.length());
    
    while(true)
    {
      // The timeout, in seconds, applies to each byte, not to the whole reply.
      Byte data = queue.poll(Server.getConfig().getTimeoutDsCommands(), TimeUnit.SECONDS);
      if(data == null)
      {
        throw new SocketTimeoutException(Cres.get().getString("timeout"));
      }
      
      // The byte is widened and compared with the char code. For CRLF, '\r' then '\n' completes
      // the match and returns the bytes before them.
      if(data == separator.charAt(sepPos))
      {
        temp.write(data);
        
        sepPos++;
        if(sepPos == separator.length())
        {
          return res;
        }
      }
      else
      {
        // On a mismatch the held partial match bytes go back into the result ahead of the current
        // byte.
        sepPos = 0;
        
        if(temp.size() > 0)
        {
          res.write(temp.toByteArray(), 0, temp.toByteArray().length);
          temp.reset();
        }
        
        res.write(data);
      }
    }
  }
  
  /**
   * No resources are held, so there is nothing to release.
   */
  @Override
  public void destroy()
  {

  }
}
