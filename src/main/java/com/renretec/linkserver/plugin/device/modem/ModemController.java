/*
 * Drives a modem over the connection described by ConnectionProperties, using the request and
 * reply handling of StandardDeviceController. Connecting installs a ModemCommandParser on the
 * input stream, and the parser asks this controller for its active commands to split replies.
 * Login always succeeds. Each send clears partial data left in the parser before handing the
 * command to the base class. Unsolicited Sms replies become an event on the administration context
 * when a device context was given.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.event.EventLevel;

import java.io.IOException;

import org.apache.log4j.Logger;

public class ModemController extends StandardDeviceController<ModemCommand, ModemCommand>
{
  private final DeviceContext modemDeviceContext;
  
  public ModemController(ConnectionProperties connectionProperties, DeviceContext modemDeviceContext)
  {
    super(connectionProperties);
    
    this.modemDeviceContext = modemDeviceContext;
  }
  
  @Override
  protected boolean connectImpl() throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    super.connectImpl();
    
    // The parser can only be created after the base connect has opened the stream it reads.
    setCommandParser(new ModemCommandParser(this, getInputStream()));

    return true;
  }
  
  @Override
  protected boolean loginImpl() throws ContextException
  {
    return true;
  }
  
  @Override
  protected void disconnectImpl() throws IOException, InterruptedException, RemoteDeviceErrorException
  {
    super.disconnectImpl();
  }
  
  /**
   * Plain text gets neither reply setting, so its reply ends at the first non-empty line.
   */
  public synchronized ModemCommand sendCommand(String command) throws DisconnectionException, RemoteDeviceErrorException, ContextException, IOException, InterruptedException
  {
    return sendCommand(new ModemCommand(command));
  }

  @Override
  public synchronized ModemCommand sendCommand(ModemCommand cmd) throws DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException, ContextException
  {
    // Checked for null because the parser is installed only by connectImpl; resetting drops bytes
    // left over from an earlier reply.
    if (getCommandParser() != null)
      getCommandParser().reset();
    
    return super.sendCommand(cmd);
  }
  
  @Override
  protected void send(ModemCommand cmd) throws DisconnectionException, IOException, InterruptedException
  {
    cmd.send(getOutputStream());
  }

  @Override
  protected void processAsyncCommand(ModemCommand cmd)
  {
    super.processAsyncCommand(cmd);
    
    // With a null context, as in the test, async commands receive only the base handling.
    if (modemDeviceContext != null)
    {
      if (cmd instanceof Sms)
      {
        Sms sms = (Sms) cmd;
        
        Context administrationContext = modemDeviceContext.getRoot().get("administration", modemDeviceContext.getCallerController());
        // The event arguments are the sender first, then the message text.
        administrationContext.fireEvent("sms", EventLevel.INFO, new Object[] { sms.getSender(), sms.getMessage() });
      }
      else
        Logger.getLogger("ag.device").warn("Unrecognized async modem command: " + cmd);
    }
  }
}
