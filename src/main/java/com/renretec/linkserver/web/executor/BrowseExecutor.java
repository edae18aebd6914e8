/*
 * Opens the URI from the command's "uri" parameter for the session after expanding a root
 * placeholder, then renders and returns an empty response.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.Utilities;

public class BrowseExecutor extends WebExecutor
{
  public BrowseExecutor()
  {
    super("browse");
  }
  
  @Override
  public ActionResponse execute(ActionCommand actionCommand)
  {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    String uriText = cmd.getParameters().rec().getString("uri");
    uriText = substitute(uriText);
    Utilities.browse(getSessionContext(), uriText, false);

    getSessionContext().render();
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
  
  /**
   * Every "$root$" is replaced with the "urlAggregate" string from Cres, with its backslashes
   * turned into forward slashes. For example, with a value of a\b, "$root$/c" becomes "a/b/c".
   */
  private String substitute(String uriText)
  {
    uriText = uriText.replace("$root$", Cres.get().getString("urlAggregate").replace("\\", "/"));
    return uriText;
  }
}
