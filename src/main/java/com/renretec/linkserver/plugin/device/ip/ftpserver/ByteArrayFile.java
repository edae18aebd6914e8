/*
 * Represents one in-memory entry of a user's file area, either a regular file or that user's
 * single root directory. Existence, parent, listing, moving and deleting all go through the shared
 * FileManager, keyed by name and owner. A file object exists only while the manager holds this
 * same object, which happens after create(), a write stream is opened, or createFile. Data is
 * swapped whole under the object's lock, so readers see either the old array or the new one.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.sshd.server.SshFile;

/**
 * A file of the local file servers, kept in memory and owned by one user. The same object serves
 * the FTP server (FtpFile) and the SSH/SCP server (SshFile). A directory object stands for the
 * user's root folder and lists the user's files. A file made "on write" joins its manager only
 * when something is written to it.
 */
public class ByteArrayFile implements FtpFile, SshFile
{
  private final FileManager manager;
  private final String name;
  private final String owner;
  /**
   * A directory has no name of its own: its path and name are "/", it has no data, and it cannot
   * be created, deleted, moved or written.
   */
  private final boolean directory;
  
  private byte[] data = new byte[0];
  private long lastModified = System.currentTimeMillis();
  
  ByteArrayFile(FileManager manager, String name, String owner, boolean directory)
  {
    this.manager = manager;
    this.name = name;
    this.owner = owner;
    this.directory = directory;
  }
  
  public synchronized byte[] getData()
  {
    // Returns the held array itself, not a copy.
    return data;
  }
  
  public synchronized void setData(byte[] data)
  {
    this.data = data != null ? data : new byte[0];
    lastModified = System.currentTimeMillis();
  }
  
  public String toString(String charsetName) throws UnsupportedEncodingException
  {
    return new String(getData(), charsetName);
  }
  
  @Override
  public String getAbsolutePath()
  {
    return directory ? "/" : "/" + name;
  }
  
  @Override
  public String getName()
  {
    return directory ? "/" : name;
  }
  
  @Override
  public String getOwner()
  {
    return owner;
  }
  
  @Override
  public String getOwnerName()
  {
    return owner;
  }
  
  @Override
  public String getGroupName()
  {
    return owner;
  }
  
  @Override
  public int getLinkCount()
  {
    return directory ? 3 : 1;
  }
  
  @Override
  public boolean isHidden()
  {
    return false;
  }
  
  @Override
  public boolean isDirectory()
  {
    return directory;
  }
  
  @Override
  public boolean isFile()
  {
    return !directory;
  }
  
  @Override
  public boolean doesExist()
  {
    // Checks identity, so an object that was never registered, or one replaced by another object
    // of the same name and owner, does not exist.
    return directory || manager.getFile(name, owner) == this;
  }
  
  @Override
  public boolean isReadable()
  {
    return true;
  }
  
  @Override
  public boolean isWritable()
  {
    return true;
  }
  
  @Override
  public boolean isExecutable()
  {
    return directory;
  }
  
  @Override
  public boolean isRemovable()
  {
    return !directory;
  }
  
  @Override
  public SshFile getParentFile()
  {
    return directory ? null : manager.getRoot(owner);
  }
  
  @Override
  public synchronized long getLastModified()
  {
    return lastModified;
  }
  
  @Override
  public synchronized boolean setLastModified(long time)
  {
    lastModified = time;
    return true;
  }
  
  @Override
  public synchronized long getSize()
  {
    return directory ? 0 : data.length;
  }
  
  @Override
  public boolean mkdir()
  {
    return false;
  }
  
  @Override
  public boolean delete()
  {
    if (directory)
    {
      return false;
    }
    return manager.deleteFile(name, owner);
  }
  
  @Override
  public boolean create() throws IOException
  {
    if (directory)
    {
      return false;
    }
    manager.register(this);
    return true;
  }
  
  @Override
  public synchronized void truncate() throws IOException
  {
    setData(new byte[0]);
  }
  
  @Override
  public boolean move(SshFile destination)
  {
    return move(destination.getName());
  }
  
  @Override
  public boolean move(FtpFile destination)
  {
    return move(destination.getName());
  }
  
  private boolean move(String newName)
  {
    if (directory || !doesExist())
    {
      return false;
    }
    // Moving copies the data into a file under the new name and then removes the old entry; only
    // the name of the destination is used, so the owner never changes.
    ByteArrayFile target = manager.createFile(newName, owner);
    target.setData(getData());
    return manager.deleteFile(name, owner);
  }
  
  @Override
  public List<SshFile> listSshFiles()
  {
    return directory ? new ArrayList<SshFile>(manager.getFiles(owner)) : null;
  }
  
  @Override
  public List<FtpFile> listFiles()
  {
    return directory ? new ArrayList<FtpFile>(manager.getFiles(owner)) : null;
  }
  
  /**
   * The file is held in memory, with no file on disk behind it.
   */
  @Override
  public Object getPhysicalFile()
  {
    return null;
  }
  
  /**
   * Writing at an offset keeps the bytes before it and replaces the rest; what is written shows in
   * the file when the stream is closed.
   */
  @Override
  public OutputStream createOutputStream(final long offset) throws IOException
  {
    if (directory)
    {
      throw new IOException("Cannot write to a directory");
    }
    
    // Registering before any write makes the file exist as soon as it is opened for writing.
    manager.register(this);
    
    return new ByteArrayOutputStream()
    {
      private boolean closed;
      
      @Override
      public synchronized void flush()
      {
        store();
      }
      
      @Override
      public void close() throws IOException
      {
        if (!closed)
        {
          closed = true;
          store();
        }
      }
      
      private void store()
      {
        synchronized (ByteArrayFile.this)
        {
          byte[] written = toByteArray();
          // The offset is clamped to the current length; for example, with 10 bytes held, offset 4
          // and 3 bytes written, 4 old bytes are kept and the file becomes 7 bytes, while offset
          // 20 keeps all 10.
          int keep = (int) Math.min(Math.max(offset, 0), data.length);
          byte[] res = new byte[keep + written.length];
          System.arraycopy(data, 0, res, 0, keep);
          System.arraycopy(written, 0, res, keep, written.length);
          // Each write and flush rebuilds the whole file from the kept prefix and everything
          // written so far, so readers see partial content while writing goes on.
          setData(res);
        }
      }
      
      @Override
      public synchronized void write(byte[] b, int off, int len)
      {
        super.write(b, off, len);
        store();
      }
      
      @Override
      public synchronized void write(int b)
      {
        super.write(b);
        store();
      }
    };
  }
  
  @Override
  public InputStream createInputStream(long offset) throws IOException
  {
    if (directory)
    {
      throw new IOException("Cannot read a directory");
    }
    // The stream reads a snapshot: writes made later replace the array and do not show in a stream
    // that is already open.
    byte[] content = getData();
    // The offset is clamped; with 10 bytes, offset 4 yields the last 6, and an offset past the end
    // yields an empty stream.
    int start = (int) Math.min(Math.max(offset, 0), content.length);
    return new ByteArrayInputStream(content, start, content.length - start);
  }
  
  @Override
  public void handleClose() throws IOException
  {
  }
  
  @Override
  public String toString()
  {
    return getAbsolutePath() + " (" + owner + ")";
  }
}
