/*
 * Keeps event processing rules grouped by event name, each list in priority order, and finds the
 * first rule whose mask matches an event's context. Every add goes through ruleExists, so at most
 * one rule is kept per event name and mask. replaceRule first removes equal rules from all lists.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.util.Util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventProcessingManager
{

  private Map<String, List<EventProcessingRule>> rules = new ConcurrentHashMap<String, List<EventProcessingRule>>();

  public void setRules(List<EventProcessingRule> rules)
  {
    // Existing rules are dropped first. If the new list holds duplicates, only the first
    // occurrence is kept.
    this.rules.clear();
    for (EventProcessingRule rule : rules)
    {
      addRule(rule);
    }
  }

  public List<EventProcessingRule> getRules()
  {
    // Across event names the order follows the map's iteration order. Within one name, list order
    // is kept.
    List<EventProcessingRule> res = new LinkedList<EventProcessingRule>();

    for (List<EventProcessingRule> cur : rules.values())
    {
      res.addAll(cur);
    }

    return res;
  }

  public void insertRule(EventProcessingRule rule)
  {
    if (ruleExists(rule))
    {
      return;
    }

    List<EventProcessingRule> rl = rules.get(rule.getEvent());

    if (rl == null)
    {
      rl = new LinkedList<EventProcessingRule>();
      rules.put(rule.getEvent(), rl);
    }

    // Index 0 makes this rule checked before the others for the same event.
    rl.add(0, rule);
  }

  public void addRule(EventProcessingRule rule)
  {
    if (ruleExists(rule))
    {
      return;
    }

    List<EventProcessingRule> rl = rules.get(rule.getEvent());

    if (rl == null)
    {
      rl = new LinkedList<EventProcessingRule>();
      rules.put(rule.getEvent(), rl);
    }

    rl.add(rule);
  }

  public void replaceRule(EventProcessingRule rule)
  {
    for (List<EventProcessingRule> rl : rules.values())
    {
      Iterator<EventProcessingRule> iterator = rl.iterator();
      while (iterator.hasNext())
      {
        EventProcessingRule cur = iterator.next();

        // Rules are compared with Util.equals rather than by mask, and matches are removed from
        // every event's list.
        if (Util.equals(rule, cur))
        {
          iterator.remove();
        }
      }
    }

    addRule(rule);
  }

  private boolean ruleExists(EventProcessingRule rule)
  {
    List<EventProcessingRule> rl = rules.get(rule.getEvent());

    if (rl == null)
    {
      return false;
    }

    for (EventProcessingRule cur : rl)
    {
      if (Util.equals(cur.getMask(), rule.getMask()))
      {
        return true;
      }
    }

    return false;
  }

  public EventProcessingRule getEventProcessingRule(Event event)
  {
    List<EventProcessingRule> rl = rules.get(event.getName());

    if (rl == null)
    {
      return null;
    }

    for (EventProcessingRule rule : rl)
    {
      // A null mask matches any context, and the first match in list order wins. For example, with
      // the rules [mask a, null mask], an event from context a gets the first rule.
      if (rule.getMask() == null
          || ContextUtils.matchesToMask(rule.getMask(), event.getContext()))
      {
        return rule;
      }
    }

    return null;
  }
}
