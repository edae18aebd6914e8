/*
 * An alert trigger fired by events that match a context mask and an event name. It has an optional
 * filter expression, the alert level, an optional correlated event and correlator, a
 * count-within-period threshold and a message. For each source ServerContext it keeps an
 * EventTriggerStatus, which the direct and correlated listeners update through processEvent and
 * then activateFor or deactivateFor. isActive, getActivationDetails and getCurrentEventCount read
 * the same status map. equals and hashCode compare only the configured settings, never the
 * listeners or the statuses.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EventTrigger extends AlertTrigger
{
  /**
   * These package-private names are used both in FORMAT and for the instance fields of the same
   * names.
   */
  static final String FIELD_MASK = "mask";
  static final String FIELD_EVENT = "event";
  static final String FIELD_EXPRESSION = "expression";
  static final String FIELD_LEVEL = "level";
  static final String FIELD_CORRELATED = "correlated";
  static final String FIELD_CORRELATOR = "correlator";
  static final String FIELD_COUNT = "count";
  static final String FIELD_PERIOD = "period";
  static final String FIELD_MESSAGE = "message";

  /**
   * This sentinel level means "use the level of the triggering event", and DirectEventListener
   * resolves it when raising the alert.
   */
  public static final int ALERT_LEVEL_AS_EVENT = -1;

  private String mask;
  private String event;
  private String expression;
  private int level;
  private String correlated;
  private String correlator;
  private int count;
  private long period;
  private String message;
  /**
   * The listener references are only stored here, through the setters, and play no part in equals
   * or hashCode.
   */
  private ContextEventListener directListener;
  private ContextEventListener correlatedListener;

  /**
   * Holds one status per source context; as a WeakHashMap, an entry can disappear once its
   * ServerContext is no longer strongly referenced anywhere else.
   */
  private final Map<ServerContext, EventTriggerStatus> statuses = new WeakHashMap<ServerContext, EventTriggerStatus>();

  /**
   * This single format is shared by every instance and is filled in once by the static block.
   */
  public static TableFormat FORMAT = new TableFormat();

  static
  {
    FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=" + "contextmask" + "><I=" + "fi_context" + ">");
    FORMAT.addField("<" + FIELD_EVENT + "><S><F=E><D=" + Cres.get().getString("event") + "><I=" + "fi_event" + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + "expression" + "><I=" + "fi_expression" + ">");

    // The level field's descriptor refers to ALERT_LEVEL_AS_EVENT, and its choices are set just
    // below.
    FieldFormat ff = FieldFormat.create("<" + FIELD_LEVEL + "><I><A=" + ALERT_LEVEL_AS_EVENT + "><D=" + Cres.get().getString("level") + ">");
    // A LinkedHashMap keeps insertion order, so "same as event" is listed before the standard
    // EventLevel choices.
    Map<Object, String> levels = new LinkedHashMap<Object, String>();
    levels.put(ALERT_LEVEL_AS_EVENT, Lsres.get().getString("alSameAsEvent"));
    levels.putAll(EventLevel.getSelectionValues());
    ff.setSelectionValues(levels);
    FORMAT.addField(ff);

    FORMAT.addField("<" + FIELD_CORRELATED + "><S><F=E><D=" + Lsres.get().getString("alCorrelated") + "><H=" + Lsres.get().getString("alCorrelatedEvent") + ">");
    FORMAT.addField("<" + FIELD_CORRELATOR + "><S><D=" + Lsres.get().getString("alCorrelator") + "><H=" + Lsres.get().getString("alCorrelationExpr") + "><E=" + "expression" + ">");
    FORMAT.addField("<" + FIELD_COUNT + "><I><A=1><D=" + Cres.get().getString("count") + "><V=<L=1 " + Integer.MAX_VALUE + ">><E=" + "spinner" + ">");
    ff = FieldFormat.create("<" + FIELD_PERIOD + "><L><A=60000><D=" + Cres.get().getString("period") + "><E=" + "period" + ">");
    ff.setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(1, 4));
    FORMAT.addField(ff);
    FORMAT.addField("<" + FIELD_MESSAGE + "><S><F=N><D=" + Cres.get().getString("message") + "><E=" + "expression" + ">");

    // The bindings make the event and correlated choices depend on the mask, make the expression
    // and correlator options depend on the mask and event, and enable period only when count is
    // above 1.
    String ref = FIELD_EVENT + "#" + "choices";
    String exp = "{utilities:eventsByMask('{" + FIELD_MASK + "}')}";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_EXPRESSION + "#" + "options";
    exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_EVENT + "}, 4)";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_CORRELATED + "#" + "choices";
    exp = "{utilities:eventsByMask('{" + FIELD_MASK + "}')}";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_CORRELATOR + "#" + "options";
    exp = "expressionEditorOptions({" + FIELD_MASK + "}, {" + FIELD_EVENT + "}, 4)";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_PERIOD + "#" + "enabled";
    exp = "{" + FIELD_COUNT + "} > 1";
    FORMAT.addBinding(ref, exp);
  }

  public EventTrigger()
  {
    super(FORMAT);
  }

  /**
   * Sets only the mask and event fields.
   */
  public EventTrigger(String mask, String event)
  {
    this();
    this.mask = mask;
    this.event = event;
  }

  public EventTrigger(DataRecord data)
  {
    super(FORMAT, data);
  }

  public Map<ServerContext, EventTriggerStatus> getStatuses()
  {
    return statuses;
  }

  /**
   * Only triggers with a non-empty correlated event name support activation. A null or empty name
   * gives false.
   */
  public boolean isActivationSupported()
  {
    return correlated != null && correlated.length() != 0;
  }

  /**
   * Returns true if any tracked context is both resolvable under the given caller and marked
   * active. Contexts the caller cannot resolve are skipped.
   */
  public boolean isActive(CallerController caller)
  {
    for (Map.Entry<ServerContext, EventTriggerStatus> entry : statuses.entrySet())
    {
      if (entry.getKey().getContextManager().get(entry.getKey().getPath(), caller) != null && entry.getValue().isActive())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * A context that has never been processed has no status, and reports inactive.
   */
  public boolean isActiveFor(Context con)
  {
    EventTriggerStatus st = statuses.get(con);
    return st != null ? st.isActive() : false;
  }

  /**
   * Lists the string forms of the active contexts that the caller can resolve. The order follows
   * the map's iteration and is not defined.
   */
  public List<String> getActivationDetails(CallerController caller)
  {
    List<String> list = new LinkedList<String>();

    for (Map.Entry<ServerContext, EventTriggerStatus> entry : statuses.entrySet())
    {
      if (entry.getKey().getContextManager().get(entry.getKey().getPath(), caller) != null && entry.getValue().isActive())
      {
        list.add(entry.getKey().toString());
      }
    }

    return list;
  }

  /**
   * Creates the context's status on first use. If the status is already in the requested state
   * (for example, activating while active), it returns false without counting the event. Otherwise
   * it adds the event first, prunes events older than period, and compares what remains with
   * count. For example, with count 3, the third event within the window returns true. If the first
   * event has aged out, 2 remain and the result is false.
   */
  public boolean processEvent(boolean activate, ServerContext context, Event event)
  {
    EventTriggerStatus status = statuses.get(context);
    if (status == null)
    {
      status = new EventTriggerStatus();
      statuses.put(context, status);
    }

    if (status.isActive() == activate)
    {
      return false;
    }

    status.addEvent(event);

    int currentCount = status.deleteOldEventsAndGetRemainingEventCount(period);
    if (currentCount >= count)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Pruning old events is a side effect of reading the count. An untracked context gives 0.
   */
  public int getCurrentEventCount(Context con)
  {
    EventTriggerStatus status = statuses.get(con);
    return status != null ? status.deleteOldEventsAndGetRemainingEventCount(period) : 0;
  }

  /**
   * Does nothing for a context that has no status yet, meaning processEvent was never called for
   * it. Otherwise it stores the alert in the status before notifying the alert context.
   */
  public void activateFor(AlertContext alertContext, ServerContext context, Event alert)
  {
    EventTriggerStatus status = statuses.get(context);

    if (status != null)
    {
      status.updateActivationDetails(true, alert);

      alertContext.activateAlert(context, alert, 1);
    }
  }

  /**
   * Passes the alert stored at activation to deactivateAlert before the status is updated with
   * false and null.
   */
  public void deactivateFor(AlertContext alertContext, ServerContext context)
  {
    EventTriggerStatus status = statuses.get(context);
    if (status != null)
    {
      alertContext.deactivateAlert(context, status.getAlert());

      status.updateActivationDetails(false, null);
    }
  }

  /**
   * Field-based implementation of {@link Object#hashCode()}.
   */
  @Override
  public int hashCode()
  {
    // Combines the same nine settings that equals compares, with period folded to an int by
    // XOR-ing its two halves. So two triggers with equal settings hash alike, whatever their
    // runtime statuses.
    final int prime = 31;
    int result = 1;
    result = prime * result + (correlated == null ? 0 : correlated.hashCode());
    result = prime * result + (correlator == null ? 0 : correlator.hashCode());
    result = prime * result + count;
    result = prime * result + (event == null ? 0 : event.hashCode());
    result = prime * result + (expression == null ? 0 : expression.hashCode());
    result = prime * result + level;
    result = prime * result + (mask == null ? 0 : mask.hashCode());
    result = prime * result + (message == null ? 0 : message.hashCode());
    result = prime * result + (int) (period ^ (period >>> 32));
    return result;
  }

  /**
   * Field-based implementation of {@link Object#equals(Object)}.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    // Each nullable string is compared null-safely. Two nulls count as equal, and a null never
    // equals a non-null value.
    final EventTrigger other = (EventTrigger) obj;
    if (correlated == null)
    {
      if (other.correlated != null)
      {
        return false;
      }
    }
    else if (!correlated.equals(other.correlated))
    {
      return false;
    }
    if (correlator == null)
    {
      if (other.correlator != null)
      {
        return false;
      }
    }
    else if (!correlator.equals(other.correlator))
    {
      return false;
    }
    if (count != other.count)
    {
      return false;
    }
    if (event == null)
    {
      if (other.event != null)
      {
        return false;
      }
    }
    else if (!event.equals(other.event))
    {
      return false;
    }
    if (expression == null)
    {
      if (other.expression != null)
      {
        return false;
      }
    }
    else if (!expression.equals(other.expression))
    {
      return false;
    }
    if (level != other.level)
    {
      return false;
    }
    if (mask == null)
    {
      if (other.mask != null)
      {
        return false;
      }
    }
    else if (!mask.equals(other.mask))
    {
      return false;
    }
    if (message == null)
    {
      if (other.message != null)
      {
        return false;
      }
    }
    else if (!message.equals(other.message))
    {
      return false;
    }
    if (period != other.period)
    {
      return false;
    }
    return true;
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }

  public String getMask()
  {
    return mask;
  }

  public void setMask(String mask)
  {
    this.mask = mask;
  }

  public String getEvent()
  {
    return event;
  }

  public void setEvent(String event)
  {
    this.event = event;
  }

  public ContextEventListener getDirectListener()
  {
    return directListener;
  }

  public void setDirectListener(ContextEventListener listener)
  {
    directListener = listener;
  }

  public ContextEventListener getCorrelatedListener()
  {
    return correlatedListener;
  }

  public void setCorrelatedListener(ContextEventListener correlationListener)
  {
    correlatedListener = correlationListener;
  }

  public String getExpression()
  {
    return expression;
  }

  /**
   * The parameter named filter is stored as the expression field.
   */
  public void setExpression(String filter)
  {
    expression = filter;
  }

  public String getCorrelated()
  {
    return correlated;
  }

  public void setCorrelated(String correlated)
  {
    this.correlated = correlated;
  }

  public String getCorrelator()
  {
    return correlator;
  }

  public void setCorrelator(String correlator)
  {
    this.correlator = correlator;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public long getPeriod()
  {
    return period;
  }

  public void setPeriod(long period)
  {
    this.period = period;
  }

  /**
   * Returns the configured message text exactly as stored, without evaluating it.
   */
  @Override
  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }
}
