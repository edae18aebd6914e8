/*
 * Gives the server a concrete EventStorage type. Every constructor passes its arguments unchanged
 * to the matching EventStorage constructor. A storage can therefore be described by a table with
 * context and event names, by a context with an event definition and a name maker, or by a data
 * record.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.util.UniqueNameMaker;

/**
 * The event storage kept by the server's storage managers in the "eventStorages" property: the
 * main table, or a table dedicated to one event of one context (or of all contexts).
 */
public class DefaultEventStorage extends EventStorage
{
  public DefaultEventStorage()
  {
  }
  
  public DefaultEventStorage(String table, String context, String event)
  {
    super(table, context, event);
  }
  
  public DefaultEventStorage(Context context, EventDefinition def, UniqueNameMaker nameMaker)
  {
    super(context, def, nameMaker);
  }
  
  public DefaultEventStorage(DataRecord rec)
  {
    super(rec);
  }
}
