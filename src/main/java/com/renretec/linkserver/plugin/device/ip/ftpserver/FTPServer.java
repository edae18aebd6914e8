/*
 * Runs an Apache FtpServer on one port, using the inherited user manager to check logins and the
 * inherited file manager for files. start builds the listener, hands over the user manager and a
 * factory that gives each logged-in user a UserView over that user's files, then starts the
 * server. stop ends the server. Each user sees only a root folder.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;

/**
 * The local FTP server: each user sees one flat folder holding its own in-memory files.
 */
public class FTPServer extends AbstractFileServer
{
  public static final int FTP_PORT = 21;
  
  private FtpServer server;
  
  public FTPServer(ServerAddress addressGetter)
  {
    super(addressGetter);
  }
  
  public synchronized void start(int port) throws FtpException
  {
    // Stopping first lets start be called again, for example with another port, without leaving
    // the old server running.
    stop();
    
    FtpServerFactory serverFactory = new FtpServerFactory();
    
    ListenerFactory listenerFactory = new ListenerFactory();
    // A negative port means the default: start(-1) listens on 21 and start(2121) listens on 2121.
    listenerFactory.setPort(port < 0 ? FTP_PORT : port);
    serverFactory.addListener("default", listenerFactory.createListener());
    
    serverFactory.setUserManager(userManager);
    serverFactory.setFileSystem(new FileSystemFactory()
    {
      @Override
      public FileSystemView createFileSystemView(User user)
      {
        // The view keeps only the login name, and every lookup goes through the shared file
        // manager keyed by that name.
        return new UserView(user.getName());
      }
    });
    
    server = serverFactory.createServer();
    server.start();
    
    IpHostDeviceDriver.LOGGER.info("FTP Server started at port " + listenerFactory.getPort());
  }
  
  @Override
  public synchronized void stop()
  {
    if (server != null)
    {
      server.stop();
      server = null;
    }
  }
  
  private class UserView implements FileSystemView
  {
    private final String userName;
    
    UserView(String userName)
    {
      this.userName = userName;
    }
    
    @Override
    public FtpFile getHomeDirectory()
    {
      return fileManager.getRoot(userName);
    }
    
    @Override
    public FtpFile getWorkingDirectory()
    {
      return fileManager.getRoot(userName);
    }
    
    @Override
    public boolean changeWorkingDirectory(String dir)
    {
      // True only for names the file manager resolves to a folder, which is only the root (an
      // empty name or "."), so the working directory stays at the root.
      return fileManager.getFile(dir, userName) != null && fileManager.getFile(dir, userName).isDirectory();
    }
    
    @Override
    public FtpFile getFile(String file)
    {
      ByteArrayFile res = fileManager.getFile(file, userName);
      // A name not stored yet gives a fresh file that joins the user's files only once it is
      // written, so an upload can create it while a lookup of a missing name adds nothing to the
      // listing.
      return res != null ? res : fileManager.createFile(file, userName, true);
    }
    
    @Override
    public boolean isRandomAccessible()
    {
      return true;
    }
    
    @Override
    public void dispose()
    {
    }
  }
}
