/*
 * Holds the client's saved accounts, per-frame data and per-dashboard layouts in memory and writes
 * all three to one XML file with java.beans.XMLEncoder. The constructor reads them back in the
 * order save writes them: account list, frame data map, layout map. Every accessor is
 * synchronized, since saving may run on the shutdown thread while the event thread reads or
 * writes.
 */
package com.renretec.aggregate.client;

import com.renretec.aggregate.client.gui.FrameDataStorage;
import com.renretec.aggregate.common.protocol.AggreGateDevice;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What the client keeps between runs in its user folder: the server accounts, the data of each
 * frame by frame key and the window layout of each dashboard, written as one bean XML file.
 */
public class Workspace implements FrameDataStorage
{
  /**
   * Read once by the constructor and overwritten on every save.
   */
  private final File file;
  /**
   * These defaults stay when no file exists, so a new workspace is empty rather than null.
   */
  private List<AggreGateDevice> devices = new LinkedList<AggreGateDevice>();
  private Map<String, Object> frameData = new HashMap<String, Object>();
  private Map<String, byte[]> layouts = new HashMap<String, byte[]>();
  
  /**
   * Reads the file when it exists; a new workspace has no accounts.
   */
  @SuppressWarnings("unchecked")
  public Workspace(File file) throws IOException
  {
    this.file = file;
    
    // With no file yet the empty defaults remain, and the file first appears on save.
    if (!file.isFile())
    {
      return;
    }
    
    // XMLDecoder reports failures unchecked, for example when the file holds fewer than three
    // objects; they are turned into IOException so callers handle a single kind of failure.
    try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file))))
    {
      devices = (List<AggreGateDevice>) decoder.readObject();
      frameData = (Map<String, Object>) decoder.readObject();
      layouts = (Map<String, byte[]>) decoder.readObject();
    }
    catch (RuntimeException ex)
    {
      throw new IOException("Error reading workspace " + file + ": " + ex.getMessage(), ex);
    }
  }
  
  public synchronized List<AggreGateDevice> getDevices()
  {
    // A copy, so callers can change the list without touching the workspace.
    return new LinkedList<AggreGateDevice>(devices);
  }
  
  public synchronized void setDevices(List<AggreGateDevice> devices)
  {
    // Copied, so later changes to the caller's list are not saved.
    this.devices = new LinkedList<AggreGateDevice>(devices);
  }
  
  public synchronized Object getFrameData(String frameKey)
  {
    return frameData.get(frameKey);
  }
  
  public synchronized void setFrameData(String frameKey, Object data)
  {
    frameData.put(frameKey, data);
  }
  
  public synchronized byte[] getLayoutData(String dashboardName)
  {
    return layouts.get(dashboardName);
  }
  
  public synchronized void setLayoutData(String dashboardName, byte[] data)
  {
    layouts.put(dashboardName, data);
  }
  
  public synchronized void save() throws IOException
  {
    // The folder is created when missing; a failed write throws IOException to the caller.
    file.getParentFile().mkdirs();
    
    try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file))))
    {
      // This order must match the reads in the constructor.
      encoder.writeObject(devices);
      encoder.writeObject(frameData);
      encoder.writeObject(layouts);
    }
  }
}
