/*
 * Subclasses SdfEnabledContext inline so the stored password and every device reply come from the
 * test instead of a connection. It then sends one command and inspects the ContextException that
 * results.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;

/**
 * A command denied by the device leads to one login with the stored password; when the device
 * refuses that login, the error names the login command without the password.
 */
public class TestSdfEnabledContextLogin extends ServerTestCase
{
  public TestSdfEnabledContextLogin()
  {
    super(SetupType.MINIMAL);
  }
  
  public void testRefusedLoginErrorHidesPassword() throws Exception
  {
    SdfEnabledContext context = new SdfEnabledContext("ds")
    {
      @Override
      protected String getPassword(CallerController caller)
      {
        return "secret42";
      }
      
      @Override
      protected IncomingDSCommand sendCommandImpl(CallerController caller, String command, boolean waitForReply) throws IOException
      {
        try
        {
          // Any command starting with L gets the reply F and every other command gets D. The
          // denial of GON leads to a login, whose refusal produces the error under test.
          return new IncomingDSCommand(command.startsWith("L") ? "F" : "D");
        }
        catch (Exception ex)
        {
          throw new IOException(ex);
        }
      }
    };
    
    try
    {
      // The caller is null because neither override reads it.
      context.sendCommand(null, "GON", true);
      // Reached only if sendCommand returns normally, which the refused login must prevent.
      fail();
    }
    catch (ContextException ex)
    {
      // The message itself is the assertion text, so a failure shows what was leaked.
      assertFalse(ex.getMessage(), ex.getMessage().contains("secret42"));
    }
  }
}
