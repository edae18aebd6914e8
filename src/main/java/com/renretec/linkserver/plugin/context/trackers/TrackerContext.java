/*
 * Periodically evaluates a tracker's expression for its owning user, caches the result, picks the
 * first status whose condition holds and publishes any change. setupMyself declares the tracker
 * variable, the statuses table, the statusChange event and statistics, then reads the Tracker
 * settings from childInfo. start schedules a TrackerTimerTask on a static pool shared by all
 * trackers, using the period from childInfo, and stop cancels it. Each run calls track, which
 * evaluates the expression and then the status conditions through trackerEvaluator, which exposes
 * the cached value to them. Writes to childInfo or statuses run track again, so value, status and
 * enabled are shared by the timer thread and the setters.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.AbstractReferenceResolver;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.TrackerContextConstants;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ThreadPoolDescriptor;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrackerContext extends EditableChildContext implements TrackerContextConstants
{
  /**
   * Payload of the statusChange event: the hidden flag, the value text and the status description,
   * filled in that order by track.
   */
  private static final TableFormat EFT_STATUS_CHANGE = new TableFormat(1, 1);
  
  static
  {
    EFT_STATUS_CHANGE.addField(FieldFormat.create("<hidden><B><F=H><D=" + Cres.get().getString("hidden") + ">"));
    EFT_STATUS_CHANGE.addField(FieldFormat.create("<value><S><D=" + Cres.get().getString("value") + ">"));
    EFT_STATUS_CHANGE.addField(FieldFormat.create("<status><S><D=" + Cres.get().getString("status") + ">"));
  }
  
  /**
   * Names both the variable that holds the value text and the expression schema that
   * trackerEvaluator binds to the cached value.
   */
  private static final String SCHEMA_TRACKER = "tracker";
  
  /**
   * One record with a single string field; used for the published variable and as the default
   * table for status conditions.
   */
  private static final TableFormat VFT_TRACKER;
  
  /**
   * Clone of the general statistics properties with defaults that point statistics at the tracker
   * variable.
   */
  public static final TableFormat CHANNEL_STATISTICS_PROPERTIES;
  
  /**
   * A single executor for every tracker context; each context schedules its own periodic task on
   * it.
   */
  private static ScheduledThreadPoolExecutor trackersPool;
  
  static
  {
    VFT_TRACKER = new TableFormat(1, 1, "<value><S><D=" + Cres.get().getString("value") + "><F=N>");
    CHANNEL_STATISTICS_PROPERTIES = ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES.clone();
    CHANNEL_STATISTICS_PROPERTIES.getField("name").setDefault("tracker");
    CHANNEL_STATISTICS_PROPERTIES.getField("variable").setDefault("tracker");
    // The parameters default is a table, and its record's expression is set so statistics read
    // this tracker's value.
    DataTable properties = (DataTable) CHANNEL_STATISTICS_PROPERTIES.getField("parameters").getDefaultValue();
    properties.rec().setValue("expression", "{tracker/}");
    
    String type = ContextUtils.getTypeForClass(TrackerContext.class);
    
    Server.getMaskRepository().registerMask(type, ContextUtils.trackerContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.trackerContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
    
    // The core size of 5 passed here is replaced at once by the configured tracker timer count.
    trackersPool = new ScheduledThreadPoolExecutor(5, new NamedThreadFactory("TrackerTimer"));
    trackersPool.setCorePoolSize(Server.getConfig().getExtTrackerTimers());
    Server.getThreadPoolManager().registerPool(new ThreadPoolDescriptor(Cres.get().getString("trackers")), trackersPool);
  }
  
  /**
   * Handle of the current periodic run, replaced by reinitTimerTask and cancelled by stop.
   */
  private ScheduledFuture timerTask;
  /**
   * Copy of the Tracker's enabled flag, set by updateStatus; timer runs do nothing while it is
   * false.
   */
  private boolean enabled;
  /**
   * Last evaluation result, or the Exception from a failed one; track compares it with the
   * previous result to decide what to publish.
   */
  protected Object value;
  /**
   * Last matching status, or null when no condition matched or status detection failed.
   */
  private TrackerStatus status;
  /**
   * Its caller controller is used for every expression this tracker evaluates.
   */
  private final UserContext userContext;

  public TrackerContext(UserContext userContext, String name) throws ContextException
  {
    super(name, true);
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    VariableDefinition vd = new VariableDefinition(SCHEMA_TRACKER, VFT_TRACKER, true, false, Cres.get().getString("tracker"), "status");
    vd.setIconId("cm_status");
    addVariableDefinition(vd);
    
    super.setupMyself();
    
    // childInfo holds the Tracker settings, and getTracker reads it back as a Tracker bean.
    addChildInfoVariable(Tracker.FORMAT, false, Tracker.class, "ls_trackers_properties");
    
    // Rows convert to TrackerStatus objects that getStatus checks in table order; only managers
    // may write the table.
    vd = new VariableDefinition("statuses", TrackerStatus.FORMAT, true, true, Lsres.get().getString("trkStatusTable"), "default");
    vd.setHelpId("ls_trackers_status_table");
    vd.setIconId("cm_status");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(TrackerStatus.class);
    addVariableDefinition(vd);
    
    enableContextStatistics("default", CHANNEL_STATISTICS_PROPERTIES);
    
    EventDefinition ed = new EventDefinition("statusChange", EFT_STATUS_CHANGE, Lsres.get().getString("trkStatusChange"), "default");
    addEventDefinition(ed);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[]
        {
            getType()
        });
    // childInfo exists at this point because addChildInfoVariable ran above, so enabled and the
    // history expiration are set before the first run.
    enableStatus();
    updateStatus(getTracker());
    updateHistoryStorageTime(getTracker());
    setIconId("st_tracker");
    
    addHelpAction("ls_trackers");
  }
  
  
  /**
   * The anonymous subclass makes statistics expressions such as {tracker/} evaluate through
   * trackerEvaluator and ignore the given caller, context and table. Its valueEvaluator declares
   * no checked exceptions, so a ContextException is wrapped in IllegalStateException.
   */
  protected ContextStatistics createContextStatistics(TableFormat statisticsPropertiesFormat) throws ContextException
  {
    return new ContextStatistics(getPath(), statisticsPropertiesFormat,
        getVariable("contextStatistics", getContextManager().getCallerController()))
    {
      protected Evaluator valueEvaluator(CallerController callerController, Context defaultContext, DataTable defaultTable)
      {
        try
        {
          return TrackerContext.this.trackerEvaluator();
        } catch (ContextException e)
        {
          throw new IllegalStateException(e.getMessage(), e);
        }
      }
    };
  }
  
  /**
   * Reads the period from childInfo and schedules the runs; a ContextException is rethrown
   * unchecked.
   */
  public void start()
  {
    try
    {
      reinitTimerTask(getVariable("childInfo", getContextManager().getCallerController()).rec());
    } catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }
  
  @Override
  public void stop()
  {
    // timerTask is null if start never ran; cancel(true) may interrupt a run that is in progress.
    if (timerTask != null)
      timerTask.cancel(true);
    super.stop();
  }

  /**
   * After storing the new settings, it reschedules with the new period, which also starts a run at
   * once. It then refreshes enabled and the history time and forces a track, so the value is
   * republished even if it is unchanged or the tracker is disabled.
   */
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    super.setVchildInfo(def, caller, request, value);
    DataRecord childInfo = value.rec();
    reinitTimerTask(childInfo);
    updateStatus(getTracker());
    updateHistoryStorageTime(getTracker());
    track(true);
  }
  
  /**
   * Unforced, so a disabled tracker keeps its old status, and an enabled one publishes only when
   * the value or status changed.
   */
  public void setVstatuses(VariableDefinition def, CallerController<CallerData> caller, RequestController request, DataTable value) throws ContextException
  {
    executeDefaultSetter(def, caller, value);
    track(false);
  }

  private void updateStatus(Tracker tracker)
  {
    enabled = tracker.isEnabled();
    // Enabled maps to status code 0 with the enabled caption, and disabled maps to 1 with the
    // disabled caption.
    setStatus(enabled ? 0 : 1, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
  }

  private void updateHistoryStorageTime(Tracker tracker)
  {
    // The storage time, null included, is passed unchanged as the expiration period of change
    // events for the tracker variable.
    Long storageTimeInMillis = tracker.getHistoryStorageTime();
    VariableDefinition vd = getVariableDefinition(SCHEMA_TRACKER);
    vd.setChangeEventsExpirationPeriod(storageTimeInMillis);
  }
  
  protected void reinitTimerTask(DataRecord childInfo) throws ContextException
  {
    // Cancelling first keeps a single periodic task per context.
    if (timerTask != null)
      timerTask.cancel(true);
    
    Runnable task = new TrackerTimerTask();
    Long periodInMillis = childInfo.getLong("period");
    // The initial delay is 0, so a period of 5000 runs at 0 ms, 5000 ms, 10000 ms and so on. A
    // null period fails on unboxing, and a period of zero or less makes scheduleAtFixedRate throw
    // IllegalArgumentException. track catches Exception, so a failed evaluation does not stop
    // later runs.
    timerTask = trackersPool.scheduleAtFixedRate(task, 0, periodInMillis, TimeUnit.MILLISECONDS);
  }
  
  private static Object evaluate(CallerController<ServerCallerData> caller, Expression expression) throws ContextException, EvaluationException, SyntaxErrorException
  {
    // Unlike trackerEvaluator, this sets no default context, no default table and no tracker
    // schema resolver, and it builds a fresh resolver for each call.
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setCallerController(caller);
    resolver.setContextManager(Server.getContextManager());
    Evaluator evaluator = new Evaluator(resolver);
    return evaluator.evaluate(expression);
  }
  
  
  /**
   * Converts tracker cached value to a human-readable string. If the value is an
   * exception, returns an error message built from it.
   */
  static String valueToString(Object value)
  {
    String valstr = null;
    // A null value gives null, not an empty string; an exception whose message is "timeout" gives
    // the error caption followed by ": timeout".
    if (value != null)
    {
      if (value instanceof Exception)
      {
        Exception exception = ((Exception) value);
        valstr = Cres.get().getString("error") + ": " + exception.getMessage();
      } else
        valstr = value.toString();
    }
    return valstr;
  }

  /**
   * Conditions are checked in table order and the first that yields true wins, while false moves
   * on to the next row. A null or non-Boolean result, or an exception, stops the search with a
   * warning in the log and as an event, and returns null as if nothing matched. For rows A false,
   * B true, C true the result is B.
   */
  private TrackerStatus getStatus(CallerController<ServerCallerData> caller) throws ContextException, SyntaxErrorException
  {
    // One evaluator serves every row; its default table wraps value as it stands now, and track
    // has already updated it.
    Evaluator evaluator = trackerEvaluator();
    
    List<TrackerStatus> statuses = (List<TrackerStatus>) getVariableObject("statuses", caller);
    for (TrackerStatus cur : statuses)
    {
      Expression expression = cur.getParsedExpression();
      Object result;
      try
      {
        result = evaluator.evaluate(expression);
      } catch (Exception ex)
      {
        String msg = Lsres.get().getString("trkErrDetectingStatus") + ex.getMessage();
        Log.TRACKERS.warn(msg, ex);
        EventHelper.fireInfoEvent(this, EventLevel.WARNING, msg);
        return null;
      }
      if (result != null && result instanceof Boolean)
      {
        if ((Boolean) result)
          return cur;
      } else
      {
        String msg = Lsres.get().getString("trkErrDetectingStatus") + MessageFormat.format(Lsres.get().getString("trkTrackerStateExprInvalidRes"), expression.toString()) + result;
        Log.TRACKERS.warn(msg);
        EventHelper.fireInfoEvent(this, EventLevel.WARNING, msg);
        return null;
      }
    }
    
    return null;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public TrackerStatus getTrackerStatus()
  {
    return status;
  }
  
  /**
   * Uses the cached enabled flag, so during a forced run on a disabled tracker the result is
   * always true.
   */
  public boolean shouldBeHidden(Tracker tracker, TrackerStatus status)
  {
    return !enabled || (tracker.isHideIfNoStatus() && status == null);

    
  }
  
  private void track(boolean force)
  {
    try
    {
      // Reading childInfo each run means a disabled tracker skips unforced evaluation, so value
      // and status keep their last results; a forced run still publishes the new settings.
      Tracker tracker = getTracker(); // получает поле childInfo
      // A forced run publishes the variable and the track event even when nothing changed.
      if (!force && !tracker.isEnabled())
        return;
      
      Expression expression = tracker.getParsedExpression();
      // The previous results are kept to decide afterwards what changed.
      Object oldValue = value;
      TrackerStatus oldStatus = status;
      
      try
      {
        value = evaluate(userContext.getCallerController(), expression);
        // Status is detected after the value is updated, so conditions see the new value.
        status = getStatus(userContext.getCallerController());
        
        String valstr = valueToString(value);
        
        boolean statusChanged = !Util.equals(status, oldStatus);
        
        boolean forceOrValueChanged = force || !Util.equals(value, oldValue);
        
        // Example: the value stays 5 while the status goes from none to a match, so the variable
        // is not rewritten, but the track event and statusChange both fire.
        if (forceOrValueChanged)
          setVariable(SCHEMA_TRACKER, getContextManager().getCallerController(), new DataTable(VFT_TRACKER, valstr));
        
        if (forceOrValueChanged || statusChanged)
        {
          String statusDescription = status != null ? status.getDescription() : "";
          // The parent gets the name, description, hidden flag, value text, status description
          // (empty when none) and color (null when none).
          getParent().fireEvent("track",
              new Object[]
                  {
                      getName(), getDescription(), shouldBeHidden(tracker, status), valstr, statusDescription, status != null ? status.getColor() : null
                  });
          if (statusChanged)
          {
            DataTable eventData = new DataTable(getEventDefinition("statusChange").getFormat(), shouldBeHidden(tracker, status), valstr, statusDescription);
            // The level comes from the new status, or INFO when the status became null.
            fireEvent("statusChange", status != null ? status.getLevel() : EventLevel.INFO, eventData);
          }
        }
      } catch (Exception ex)
      {
        // A failed evaluation stores the exception as the value; its error text is logged and
        // published when it differs from the previous text.
        value = ex;
        Log.TRACKERS.info("Error during tracking", ex);
        String valstr = valueToString(value);
        // Error texts are compared, not exception objects, so the same error repeated on every run
        // is published once; statusChange never fires from this path.
        if (force || !Util.equals(valstr, valueToString(oldValue)))
        {
          setVariable(SCHEMA_TRACKER, getContextManager().getCallerController(), new DataTable(VFT_TRACKER, valstr));
          getParent().fireEvent("track", new Object[] { getName(), getDescription(), shouldBeHidden(tracker, status), valstr, status != null ? status.getDescription() : "", status != null ? status.getColor() : null });
        }
      }
    } catch (Exception ex)
    {
      // Catches failures in reading childInfo and in publishing the error, logging them only.
      Log.TRACKERS.info("Error during tracking", ex);
    }
  }
  
  /**
   * A reference in the tracker schema resolves to the field value at resolve time, whatever the
   * reference says. References without a context use this context and a one-row table holding
   * value as it was when the evaluator was built.
   */
  private Evaluator trackerEvaluator() throws ContextException
  {
    AbstractReferenceResolver trackerSchemaResolver = new AbstractReferenceResolver()
    {
      @Override
      public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException
      {
        return TrackerContext.this.value;
      }
    };
    
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setCallerController(userContext.getCallerController());
    resolver.setContextManager(Server.getContextManager());
    resolver.setDefaultContext(this);
    resolver.setDefaultTable(new DataTable(VFT_TRACKER, value));
    
    Evaluator evaluator = new Evaluator(resolver);
    evaluator.setResolver(SCHEMA_TRACKER, trackerSchemaResolver);
    
    return evaluator;
  }
  
  public Tracker getTracker()
  {
    // Reads childInfo with the context manager's caller controller and casts it to Tracker.
    return (Tracker) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  

  /**
   * Runs on a pool thread. The enabled field is checked first so a disabled tracker does no work,
   * and track then checks childInfo as well.
   */
  private class TrackerTimerTask implements Runnable
  {
    @Override
    public void run()
    {
      if (!enabled)
        return;
      track(false);
    }
  }
  
}
