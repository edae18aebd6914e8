/*
 * Aggregation context that reports the plain AggregationContext type and puts extra children
 * before those its base class shows. The extra children come from the constructor and
 * addAdditionalChild, and are looked up from the root by path on each call.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class StandardAggregationContext<C extends ServerContext, M extends ServerContextManager> extends AggregationContext<C, M>
{
  private final List<String> additionalChildren;

  public StandardAggregationContext(String name, String description, String containerPattern, String iconId, String helpId, String... additionalChildren)
  {
    super(name, description, containerPattern, iconId, helpId);
    
    // Copied into a LinkedList because the list from Arrays.asList is fixed-size and
    // addAdditionalChild must be able to append.
    this.additionalChildren = new LinkedList<>(Arrays.asList(additionalChildren));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // Set after the base setup, so this context reports the same type as a plain
    // AggregationContext.
    setType(ContextUtils.getTypeForClass(AggregationContext.class));
  }
  
  public void addAdditionalChild(String path)
  {
    additionalChildren.add(path);
  }

  @Override
  public List<C> getVisibleChildren(CallerController caller)
  {
    List<C> children = new LinkedList<>();
    
    for (String additionalChildPath : additionalChildren)
    {
      // Paths that resolve to nothing for this caller are skipped rather than failing the listing.
      C additionalChild = (C) getRoot().get(additionalChildPath, caller);
      
      if (additionalChild != null)
        children.add(additionalChild);
    }
    
    children.addAll(super.getVisibleChildren(caller));
    return children;
  }
}
