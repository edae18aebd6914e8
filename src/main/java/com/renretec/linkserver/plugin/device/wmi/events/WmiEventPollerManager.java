/*
 * Keeps the event pollers by name, polls them all together, and reconciles them against a table of
 * configured queries. update adds or replaces pollers whose query text changed and drops those no
 * longer listed, so a poller whose query is unchanged keeps its existing reader.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WmiEventPollerManager
{
  Map<String, WmiEventPoller> pollers = new HashMap<String, WmiEventPoller>();
  
  public WmiEventPoller get(String requestNameString)
  {
    return pollers.get(requestNameString);
  }
  
  public void putPoller(WmiEventPoller aPoller)
  {
    // A poller whose name is already present replaces the old one.
    pollers.put(aPoller.getName(), aPoller);
  }
  
  public Map<String, List<WmiEvent>> poll(WmiProxy aWmiProxy) throws WmiException
  {
    Map<String, List<WmiEvent>> results = new HashMap<String, List<WmiEvent>>();
    
    // A WmiException from any poller propagates, and the results gathered so far are lost.
    for (WmiEventPoller each : pollers.values())
      results.put(each.getName(), each.poll(aWmiProxy));
    
    return results;
  }
  
  public void update(DataTable eventQueriesDataTable, WmiProxy aWmiProxy, Evaluator queryTextEvaluator) throws SyntaxErrorException, EvaluationException,
      WmiException
  {
    // Every current name starts as a candidate for removal, and names still present in the table
    // are struck off below. Example: pollers a and b with table rows a (same query) and c keep a,
    // create c and remove b.
    Set<String> pollersToRemove = new HashSet<String>(pollers.keySet());
    
    for (DataRecord eachRecord : eventQueriesDataTable)
    {
      String query = eachRecord.getString("query");
      
      // The query text is evaluated as an expression only when the record's expressions flag is
      // set.
      if (eachRecord.getBoolean("expressions"))
        query = queryTextEvaluator.evaluateToString(new Expression(query));
      
      String pollerName = eachRecord.getString("name");
      pollersToRemove.remove(pollerName);
      
      WmiEventPoller oldPoller = this.pollers.get(pollerName);
      
      // The comparison uses the final, evaluated text, so an expression that yields the same query
      // leaves the poller in place.
      if (oldPoller == null || !oldPoller.getRequest().equals(query))
        putPoller(aWmiProxy.createPoller(pollerName, query));
    }
    
    for (String each : pollersToRemove)
      this.pollers.remove(each);
  }
}
