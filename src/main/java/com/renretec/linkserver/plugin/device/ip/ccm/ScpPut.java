/*
 * Uploads a Data payload to a named remote file over SCP, using the connection settings read by
 * ScpCommand. Each execute call makes and closes its own connection. Unlike ScpGet, it neither
 * forces a key exchange nor checks the offered auth methods before trying the password.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;

public class ScpPut extends ScpCommand
{
  
  
  final public static String FIELD_FILE= "filename";
  final public static TableFormat FORMAT_SETTINGS= new TableFormat(1, 1)
  {
    {
      addField(CommonFieldFormat.port(FIELD_PORT, Cres.get().getString("port"), 22));
      addField(CommonFieldFormat.userName(FIELD_USER, Cres.get().getString("username")));
      addField(CommonFieldFormat.password(FIELD_PASSWORD, Cres.get().getString("password")));
      addField(FieldFormat.create("<"+ FIELD_FILE+"><S><D="+Lres.get().getString("fileName")+">"));
    }
  };
  final String fileName;
  /**
   * The payload whose getData() bytes execute writes out.
   */
  Data data;

  public ScpPut(String address, DataRecord settings, Data data)
  {
    super(address, settings);
    fileName = settings.getString(FIELD_FILE);
    this.data= data;
  }

  
  /**
   * Steps run in this order: connect, authenticate, create the SCP client, then write. Each
   * failure closes the connection where one exists and is rethrown as a DeviceException.
   */
  public void execute() throws DeviceException
  {

    Connection conn = new Connection(address, port);
    try
    {
      conn.connect();
    }
    catch(IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errorConnecting"), ex);
    }

    try
    {
      if (!conn.authenticateWithPassword(userName, password))
      {
        conn.close();
        throw new DeviceException(Lres.get().getString("errorAuthenticating"));
      }
    }
    catch(IOException ex)
    {
      conn.close();
      throw new DeviceException(Lres.get().getString("errorAuthenticating"), ex);
    }

    SCPClient scpClientGet;
    try
    {
      scpClientGet = conn.createSCPClient();
    }
    catch(IOException ex)
    {
      conn.close();
      throw new DeviceException(Lres.get().getString("errorCreatingScpClient"), ex);
    }
    
    SCPOutputStream scpPut= null;
    try
    {
      // The length is declared before any data is written and must match what follows. Both values
      // come from getData(), so a 512-byte array is announced as 512 and then written in full.
      scpPut = scpClientGet.put(fileName, data.getData().length, "", null);
      scpPut.write(data.getData());
      scpPut.flush();
      scpPut.close();
      // Clearing the reference after a successful close stops the finally block from closing the
      // stream a second time. If the write fails, the stream is still open, and the finally block
      // closes it while ignoring close errors so that the upload exception is the one that
      // propagates.
      scpPut = null;
    }
    catch(IOException ex)
    {
      throw new DeviceException(Lres.get().getString("scpErrorUploading"), ex);
    }
    finally
    {
      if (scpPut != null)
        try
        {
          scpPut.close();
        }
        catch (IOException ex)
        {
        }
      conn.close();
    }
    
  }  
    

}
