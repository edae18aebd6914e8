/*
 * Defines a server action that opens a fixed URI. The definition stores the URI and registers
 * BrowseActionImpl as its implementation. When run, the implementation reads the URI back from its
 * definition and asks the processor to browse it.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;

import java.net.URI;

public class BrowseAction extends ServerActionDefinition {
  private URI uri;

  public static class BrowseActionImpl extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput parameters) {
      // The cast assumes the action was created from a BrowseAction definition; being nested lets
      // it read the private uri directly. The action produces no result.
      getProcessor().browse(((BrowseAction) getActionDefinition()).uri);
      return null;
    }
  }

  public BrowseAction(String name, String description, URI uri) {
    super(name, BrowseActionImpl.class);
    setDescription(description);
    this.uri = uri;
  }
}
