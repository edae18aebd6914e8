/*
 * Opens a URI from the action command in the desktop browser, first putting the resource string
 * urlAggregate, with its backslashes turned into forward slashes, in place of each $root$. A
 * failure is shown to the user as a warning, and the step still answers with an empty response.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Level;

/**
 * Opens the command's URI in the system browser; "$root$" in it stands for the product's site.
 */
public class BrowseExecutor extends AbstractCommandExecutor
{
  public BrowseExecutor()
  {
    super("browse");
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, GenericActionCommand cmd)
  {
    String uri = cmd.getParameters().rec().getString("uri");
    uri = uri.replace("$root$", Cres.get().getString("urlAggregate").replace("\\", "/"));
    try
    {
      // Bad URI syntax, or a desktop without browse support, ends in the catch below.
      Desktop.getDesktop().browse(new URI(uri));
    }
    catch (Exception ex)
    {
      ClientUtils.showError(Level.WARN, cmd.getTitle(), uri, ex);
    }
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
}
