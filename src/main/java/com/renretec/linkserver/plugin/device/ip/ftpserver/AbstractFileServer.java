/*
 * Base for the local file servers that devices exchange files with. The server keeps users in an
 * FTPUserManager and in-memory files in a FileManager, and files are keyed by name and user name.
 * Callers usually create a user, put or fetch that user's files, and then delete the user, which
 * also drops those files. Subclasses supply stop().
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import java.io.IOException;

/**
 * Base of the local file servers (FTP, TFTP, SCP) that devices copy configurations to and from:
 * in-memory files kept apart for each user, and users made for one transfer.
 */
public abstract class AbstractFileServer
{
  /**
   * Tells the address at which devices reach this server.
   */
  public interface ServerAddress
  {
    String getLocalAddress();
  }
  
  protected final FTPUserManager userManager = new FTPUserManager();
  protected final FileManager fileManager = new FileManager();
  
  /**
   * May be null, and then getLocalAddress returns null.
   */
  private final ServerAddress addressGetter;
  
  public AbstractFileServer(ServerAddress addressGetter)
  {
    this.addressGetter = addressGetter;
  }
  
  /**
   * The address devices reach this server at, or null if none is configured.
   */
  public String getLocalAddress()
  {
    return addressGetter != null ? addressGetter.getLocalAddress() : null;
  }
  
  public String createRandomUser()
  {
    return userManager.createRandomUser();
  }
  
  public String addUser(String name, String password)
  {
    return userManager.addUser(name, password);
  }
  
  public String getUserPassword(String userName)
  {
    return userManager.getUserPassword(userName);
  }
  
  /**
   * Removes the user and all its files.
   */
  public void deleteUser(String userName)
  {
    userManager.delete(userName);
    // The user is removed first and then its files, so no user remains behind files being cleaned
    // up.
    fileManager.deleteAllByUser(userName);
  }
  
  public void putFile(String fileName, String userName, byte[] data) throws IOException
  {
    // createFile supplies the file object for this name and user, and setData stores the array as
    // given; null stores an empty array.
    fileManager.createFile(fileName, userName).setData(data);
  }
  
  /**
   * The user's file, or null if there is none.
   */
  public ByteArrayFile getFile(String fileName, String userName)
  {
    ByteArrayFile file = fileManager.getFile(fileName, userName);
    // The user's root directory object is filtered out, so only regular files are returned.
    return file != null && file.isFile() ? file : null;
  }
  
  public void deleteFile(String fileName, String userName)
  {
    fileManager.deleteFile(fileName, userName);
  }
  
  public FTPUserManager getUserManager()
  {
    return userManager;
  }
  
  public FileManager getFileManager()
  {
    return fileManager;
  }
  
  public abstract void stop();
}
