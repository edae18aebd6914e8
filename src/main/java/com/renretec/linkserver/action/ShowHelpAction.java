/*
 * Defines the help action bound to F1. Executing it asks the processor to browse a page whose
 * address is a fixed prefix, the docs subdirectory and the action's id with an htm extension. The
 * nested implementation reads the id from its definition at execution time.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;

import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URISyntaxException;

public class ShowHelpAction extends ServerActionDefinition
{
  private static final String A_HELP = "help";
  public static final String DOCS_SUBDIR = "docs/";
  
  private String id;

  public static class ShowHelpActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      ShowHelpAction def = (ShowHelpAction) getActionDefinition();
      
      try
      {
        // For an id of alerts, the string built is $root$docs/alerts.htm.
        getProcessor().browse(new URI("$root$" + DOCS_SUBDIR + def.id + "." + "htm"));
      }
      catch (URISyntaxException ex)
      {
        // An id that makes the string an invalid URI, for example one containing a space, surfaces
        // as a ContextException, which is the checked exception execute declares.
        throw new ContextException(ex);
      }
      
      return null;
    }
  }
  
  public ShowHelpAction(String id)
  {
    super(A_HELP, Cres.get().getString(A_HELP), ShowHelpActionImpl.class);
    this.setIcon("cm_help");
    this.setIndex(-400);
    // F1 with no modifier keys triggers this action.
    this.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    
    this.id = id;
  }

}
