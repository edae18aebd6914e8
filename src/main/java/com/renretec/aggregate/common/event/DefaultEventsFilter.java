/*
 * An EventsFilter with three constructors: empty, one rule added through addRule, or a list passed
 * to the parent.
 */
package com.renretec.aggregate.common.event;

import java.util.List;

/**
 * The filter of a caller's event log.
 */
public class DefaultEventsFilter extends EventsFilter
{
  public DefaultEventsFilter()
  {
  }
  
  public DefaultEventsFilter(EventFilterRule rule)
  {
    addRule(rule);
  }
  
  public DefaultEventsFilter(List<EventFilterRule> rules)
  {
    super(rules);
  }
}
