/*
 * Defines a server action that opens an address in the client through the processor's browse call.
 * A URI given to the constructor is used as is. With none, the definition registers a
 * non-interactive EditData command under request id "url". The implementation then looks for the
 * address in a string field "url" of the input, then a string field "browse", then a "url"
 * parameter table, and finally asks the user with the one-field table from createUrlTable.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.net.URI;
import java.net.URISyntaxException;

public class BrowseAction extends ServerActionDefinition
{
  private static final String PARAMETER_URL = "url";
  private static final String PARAMETER_BROWSE = "browse";
  
  /**
   * Fixed target address; null means the address is resolved on each execution.
   */
  private final URI uri;

  public BrowseAction(String name, String description, URI uri)
  {
    super(name, BrowseActionImpl.class);
    setDescription(description);
    this.uri = uri;
    
    // The URL parameter command is registered only when there is no fixed address to fall back on.
    if (uri == null)
    {
      DataTable data = createUrlTable();
      EditData ed = new EditData(Cres.get().getString(PARAMETER_URL), data, false);
      ed.setInteractive(false);
      ed.setRequestId(new RequestIdentifier(PARAMETER_URL));
      registerCommand(ed);
    }
  }
  
  public static class BrowseActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      try
      {
        BrowseAction def = (BrowseAction) getActionDefinition();
        URI url = def.uri;
        
        if (url == null)
        {
          // Both the field's presence and its string type 'S' are checked, so a "url" field of
          // another type falls through to the next source.
          if (parameters.getData().hasField(PARAMETER_URL) && parameters.getData().getFormat().getField(PARAMETER_URL).getType() == 'S')
          {
            url = new URI(parameters.getData().rec().getString(PARAMETER_URL));
          }
          else if (url == null && parameters.getData().hasField(PARAMETER_BROWSE) && parameters.getData().getFormat().getField(PARAMETER_BROWSE).getType() == 'S')
          {
            url = new URI(parameters.getData().rec().getString(PARAMETER_BROWSE));
          }
          else
          {
            // The parameter table is read by the field named after this action, the same name
            // createUrlTable uses.
            DataTable urlData = getParameter(parameters, PARAMETER_URL);
            if (urlData != null)
              url = new URI(urlData.rec().getString(def.getName()));
            
            if (url == null)
            {
              DataTable userUrlData = getProcessor().editData(Cres.get().getString(PARAMETER_URL), def.createUrlTable());
              // If the user cancels the address dialog, execution ends with null and nothing is
              // opened.
              if (userUrlData == null)
                return null;
              
              url = new URI(userUrlData.rec().getString(def.getName()));
            }
          }
        }
        
        getProcessor().browse(url);
        
        return null;
      }
      catch (URISyntaxException ex)
      {
        // A malformed address from any source is rethrown as a ContextException with the parser's
        // message.
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  }
  
  protected DataTable createUrlTable()
  {
    // One-row table with a single string field named after the action and labelled with the "url"
    // resource string.
    return new DataRecord(FieldFormat.create(getName(), 'S', Cres.get().getString(PARAMETER_URL)).wrapSimple()).wrap();
  }
}
