/*
 * Defines the "help" action, bound to bare F1, which opens a documentation page for a given id.
 * The constructor stores the id, and the nested implementation builds a page URI from it and
 * passes that URI to the processor's browse call.
 */
package com.renretec.linkserver.action.common;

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
  
  private final String id;

  public ShowHelpAction(String id) 
  {
    super(A_HELP, Cres.get().getString(A_HELP), ShowHelpActionImpl.class);
    setIconId("cm_help");
    setIndex(-400);
    // Modifier mask 0 means plain F1 with no Shift, Ctrl or Alt.
    setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    
    this.id = id;
  }
  
  public static class ShowHelpActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      ShowHelpAction def = (ShowHelpAction) getActionDefinition();
      
      try
      {
        // The URI is built by concatenation, for example id "alerts" gives
        // "$root$docs/alerts.htm".
        getProcessor().browse(new URI("$root$" + DOCS_SUBDIR  + def.id + "." + "htm"));
      }
      catch (URISyntaxException ex)
      {
        // java.net.URI rejects ids with characters such as spaces; that checked URISyntaxException
        // is rewrapped so execute() only declares ContextException.
        throw new ContextException(ex);
      }
      
      return null;
    }
  }
}
