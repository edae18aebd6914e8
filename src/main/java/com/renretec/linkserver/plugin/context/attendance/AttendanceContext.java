/*
 * Publishes attendance events for cardholders and answers attendance queries about them. A static
 * initializer builds the event record format, its in/out type choices, a cardholder-name binding
 * and the persistence keys, and setupMyself registers that event and the query functions on this
 * context. Report functions read a context mask and dates from the first parameter record,
 * delegate to AttendanceEventHelper, and rethrow its DaoException as ContextException. The
 * presence functions read each cardholder context's lastTransaction variable and compare it with
 * the current time. The name lookup resolves a card ID to a cardholder context through
 * CardholdersHelper.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RootContext;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;
import com.renretec.linkserver.plugin.context.cardholders.DepartmentContext;
import com.renretec.linkserver.plugin.context.cardholders.DivisionContext;
import com.renretec.linkserver.plugin.context.cardholders.OrganizationContext;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttendanceContext extends BaseServerContext 
{
  /**
   * Persistence key names that the static block binds to the card ID and timestamp event fields.
   */
  public static final String KEY_CARD = "card";
  public static final String KEY_TIME = "time";
  
  public static final String CTX_ATTENDANCE = "attendance";
  
  /**
   * Variable read from each cardholder context by the presence functions; its first record must
   * provide the timestamp and type fields of an attendance event.
   */
  public static final String V_LAST_TRANSACTION = "lastTransaction";
  
  //Functions
  public static final String F_DAILY_ACTIVITY_DATA = "dailyActivityData";
  public static final String F_ATTENDANCE_DATA = "attendanceData";
  public static final String F_DAILY_UTILIZATION = "dailyUtilizationData";
  public static final String F_TIMERECORDER_EVENTS = "timeRecorderEvData";
  public static final String F_TIMECARD = "timecardData";
  public static final String F_WHO_IS_IN = "whoIsIn";
  public static final String F_WHO_IS_OUT = "whoIsOut";
  /**
   * The cardholder binding built in the static block also uses this name inside its expression, so
   * the function name and that expression change together.
   */
  public static final String F_GET_CARDHOLDER = "getCardholder";
  
  //Events
  public static final String  E_ATTENDANCE = "attendance";
  /**
   * Field names of the attendance event record; the static block adds them in the order timestamp,
   * card ID, cardholder, type, device.
   */
  public static final String EF_ATTENDANCE_TIMESTAMP = "timestamp";
  public static final String EF_ATTENDANCE_CARD_ID = "cardId";
  public static final String EF_ATTENDANCE_CARDHOLDER = "cardholder";
  public static final String EF_ATTENDANCE_DEVICE = "device";
  public static final String EF_ATTENDANCE_TYPE = "type";
  
  /**
   * Stored values of the type field; the presence functions count a holder as in only when the
   * last transaction carries IN_EVENT_TYPE.
   */
  public static final String IN_EVENT_TYPE = "in";
  public static final String OUT_EVENT_TYPE = "out";
  
  //Reports
  public static final String ATTENDANCE_REPORT = "attendance";
  public static final String DAILY_ACTIVITY_REPORT = "dailyActivity";
  public static final String DAILY_UTILIZATION_REPORT = "dailyUtilization";
  public static final String TIMERECORDER_EVENTS_REPORT = "timeRecorderEvents";
  public static final String TIMECARD_REPORT = "timecard";
  public static final String WHO_IS_IN_REPORT = "whoIsIn";
  public static final String WHO_IS_OUT_REPORT = "whoIsOut";
  
  /**
   * Static initializers run in text order, so these descriptions are resolved before the static
   * block below puts them into the selection map.
   */
  public static final String IN_EVENT_DESCRIPTION = Lres.get().getString("inEventDescr");
  public static final String OUT_EVENT_DESCRIPTION = Lres.get().getString("outEventDescr");
  
  public static final EventDefinition ATTENDANCE_EVENT_DEFINITION;
  /**
   * Insertion-ordered map from stored type value to display text, so the choices keep the order
   * in, then out.
   */
  public static final Map<String, String> ATTENDANCE_EVENT_TYPES_SVS;
  
  public static TableFormat EFT_ATTENDANCE = new TableFormat(1,1);
  
  /**
   * Runs once at class load; the final event definition and type map can only be assigned here.
   */
  static
  {
    FieldFormat timestampF = FieldFormat.create(EF_ATTENDANCE_TIMESTAMP, 'D', Lres.get().getString("timeRecorderTimestamp"));
    
    timestampF.setNullable(true);
    
    EFT_ATTENDANCE.addField(timestampF);
    
    FieldFormat idF = FieldFormat.create(EF_ATTENDANCE_CARD_ID, 'S', Lres.get().getString("cardId"));
    
    idF.setNullable(false);
    
    EFT_ATTENDANCE.addField(idF);
    
    FieldFormat cardholderF = FieldFormat.create(EF_ATTENDANCE_CARDHOLDER, 'S', Lres.get().getString("cardholder"));
    
    cardholderF.setNullable(true);
    
    EFT_ATTENDANCE.addField(cardholderF);
    
    // The type field may not be null and offers the keys of ATTENDANCE_EVENT_TYPES_SVS as its
    // choices, showing their descriptions.
    FieldFormat<String> typeF = FieldFormat.create(EF_ATTENDANCE_TYPE, 'S', Cres.get().getString("type"));
    
    typeF.setNullable(false);
    
    ATTENDANCE_EVENT_TYPES_SVS = new LinkedHashMap<String, String>();
    ATTENDANCE_EVENT_TYPES_SVS.put(IN_EVENT_TYPE, IN_EVENT_DESCRIPTION);
    ATTENDANCE_EVENT_TYPES_SVS.put(OUT_EVENT_TYPE, OUT_EVENT_DESCRIPTION);
    
    typeF.setSelectionValues(ATTENDANCE_EVENT_TYPES_SVS);
    
    EFT_ATTENDANCE.addField(typeF);
    
    FieldFormat deviceF = FieldFormat.create(EF_ATTENDANCE_DEVICE, 'S');
    
    deviceF.setNullable(false);
    
    EFT_ATTENDANCE.addField(deviceF);
    
    // The expression built here is {attendance:getCardholder('{cardId}')$name}: it calls this
    // context's getCardholder function with the record's own cardId value and fills the cardholder
    // field from the name field of the result.
    EFT_ATTENDANCE.addBinding(EF_ATTENDANCE_CARDHOLDER, "{" + CTX_ATTENDANCE + ":" + F_GET_CARDHOLDER + "('{" + EF_ATTENDANCE_CARD_ID + "}')$name}");
    
    ATTENDANCE_EVENT_DEFINITION = new EventDefinition(E_ATTENDANCE, EFT_ATTENDANCE, Lres.get().getString("attendanceEvent"), "default");
    
    // Keeps stored events for 315360000000 ms, which is 3650 days of 86400000 ms each.
    ATTENDANCE_EVENT_DEFINITION.setExpirationPeriod(315360000000l);
    ATTENDANCE_EVENT_DEFINITION.setLevel(EventLevel.INFO);
    ATTENDANCE_EVENT_DEFINITION.setDedicatedTablePreferred(true);
    // Maps the card ID to a string key named card and the timestamp to a timestamp key named time,
    // using the identifiers s1 and t1.
    ATTENDANCE_EVENT_DEFINITION.addPersistenceBinding(PersistentEvent.createPersistenceBinding(KEY_CARD, "string", "s1", EF_ATTENDANCE_CARD_ID));
    ATTENDANCE_EVENT_DEFINITION.addPersistenceBinding(PersistentEvent.createPersistenceBinding(KEY_TIME, "timestamp", "t1", EF_ATTENDANCE_TIMESTAMP));
  }
  
  public AttendanceContext()
  {
    super(CTX_ATTENDANCE);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("attendance"));
    
    // Each function registered below is served by a method in this class named callF followed by
    // the function name, such as callFwhoIsIn for whoIsIn.
    addEventDefinition(ATTENDANCE_EVENT_DEFINITION);
    FunctionDefinition afd = new FunctionDefinition(F_ATTENDANCE_DATA, AttendanceEventHelper.FIFT_ATTENDANCE_DATA, AttendanceEventHelper.FOFT_ATTENDANCE_DATA, Lres.get().getString("getAttendanceData"));
    addFunctionDefinition(afd);

    FunctionDefinition dafd = new FunctionDefinition(F_DAILY_ACTIVITY_DATA, AttendanceEventHelper.FIFT_DAILY_ACTIVITY_DATA, AttendanceEventHelper.FOFT_DAILY_ACTIVITY_DATA, Lres.get().getString("getDailyActivityData"));
    addFunctionDefinition(dafd);
    
    FunctionDefinition dufd = new FunctionDefinition(F_DAILY_UTILIZATION, AttendanceEventHelper.FIFT_DAILY_UTILIZATION_DATA, AttendanceEventHelper.FOFT_DAILY_UTILIZATION_DATA, Lres.get().getString("getDailyActivityData"));
    addFunctionDefinition(dufd);
    
    FunctionDefinition eefd = new FunctionDefinition(F_TIMERECORDER_EVENTS, AttendanceEventHelper.FIFT_TIMERECORDER_EVENTS, AttendanceEventHelper.FOFT_TIMERECORDER_EVENTS, Lres.get().getString("getTimeRecorderEvData"));
    addFunctionDefinition(eefd);
    
    FunctionDefinition hwdfd = new FunctionDefinition(F_TIMECARD, AttendanceEventHelper.FIFT_TIMECARD, AttendanceEventHelper.FOFT_TIMECARD, Lres.get().getString("getTimecardData"));
    addFunctionDefinition(hwdfd);
    
    FunctionDefinition whoIsInFD = new FunctionDefinition(F_WHO_IS_IN, AttendanceEventHelper.FIFT_WHO_IS_IN, AttendanceEventHelper.FOFT_WHO_IS_IN, Lres.get().getString("getInCardholders"));
    
    addFunctionDefinition(whoIsInFD);
    
    // Who-is-out reuses the who-is-in input and output formats, so both functions take a mask and
    // return the same columns.
    FunctionDefinition whoIsOutFD = new FunctionDefinition(F_WHO_IS_OUT, AttendanceEventHelper.FIFT_WHO_IS_IN, AttendanceEventHelper.FOFT_WHO_IS_IN, Lres.get().getString("getOutCardholders"));
    
    addFunctionDefinition(whoIsOutFD);
    
    FunctionDefinition getCardholderFD = new FunctionDefinition(F_GET_CARDHOLDER, AttendanceEventHelper.FIFT_GET_CARDHOLDER, AttendanceEventHelper.FOFT_GET_CARDHOLDER, "Get cardholder name by card ID");
    
    addFunctionDefinition(getCardholderFD);
  }
  
  /**
   * Reads contextMask, startDate and endDate from the first parameter record and passes them with
   * the caller to the helper, which builds the report table. A DaoException is rethrown as
   * ContextException with its message and cause kept.
   */
  public DataTable callFattendanceData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String contextMask = parameters.rec().getString("contextMask");
    
    Date startDate = parameters.rec().getDate("startDate");
    Date endDate = parameters.rec().getDate("endDate");    
    
    try
    {
      DataTable dt = AttendanceEventHelper.createAttendanceReportData(contextMask, startDate, endDate, caller);
      
      return dt;
    } catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
    /**
     * Same parameter handling and error wrapping as callFattendanceData, delegating to the daily
     * activity report builder.
     */
    public DataTable callFdailyActivityData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String contextMask = parameters.rec().getString("contextMask");
    
    Date startDate = parameters.rec().getDate("startDate");
    Date endDate = parameters.rec().getDate("endDate");
    
    try
    {
      DataTable dt = AttendanceEventHelper.createDailyActivityReportData(contextMask, startDate, endDate, caller);
      
      return dt;
    } catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Unlike the range reports, this one takes a single reportDate.
   */
  public DataTable callFdailyUtilizationData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String contextMask = parameters.rec().getString("contextMask");
    
    Date reportDate = parameters.rec().getDate("reportDate");
    
    try
    {
      DataTable dt = AttendanceEventHelper.createDailyUtilizationReportData(contextMask, reportDate, caller);
      
      return dt;
    } catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Same flow as callFattendanceData, delegating to the time recorder events report builder.
   */
  public DataTable callFtimeRecorderEvData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String contextMask = parameters.rec().getString("contextMask");
    
    Date startDate = parameters.rec().getDate("startDate");
    Date endDate = parameters.rec().getDate("endDate");
    
    try
    {
      DataTable dt = AttendanceEventHelper.createTimerecorderEventsReportData(contextMask, startDate, endDate, caller);
      
      return dt;
    } catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Lists cardholders whose last transaction is an in event less than 24 hours old. A null mask
   * selects every cardholder; otherwise the helper resolves the mask. Each row holds the holder's
   * path, description, event time and organizational parent chain.
   */
  public DataTable callFwhoIsIn(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String mask = parameters.rec().getString("mask");
    
    Map<Cardholder, CardholderContext> cardholders;
    
    if (mask != null)
    {
      cardholders = CardholdersHelper.getCardholdersMap(mask, caller, true);
    }
    else 
    {
      cardholders = CardholdersHelper.getAllCardholdersMap(caller);
    }
    
    DataTable dt = new DataTable(AttendanceEventHelper.FOFT_WHO_IS_IN);
    
    // One current time is taken before the loop so every holder is judged against the same
    // instant.
    Date date = new Date();
    
    for (Cardholder holder : cardholders.keySet())
    {
      CardholderContext holderCtx = cardholders.get(holder);
      
      // Holders with no lastTransaction value are skipped, so a holder that has never swiped is
      // not listed as in.
      DataTable lastTrans = holderCtx.getVariable(V_LAST_TRANSACTION, caller);
      
      if (lastTrans == null)
      {
        continue;
      }
      
      // 24 * 60 * 60 * 1000 is 86400000 ms. Example: an in event at 08:00 checked at 17:00 the
      // same day is 9 hours old; 08:00 plus 24 hours is later than now, so the holder is listed.
      // The same event checked 30 hours later is not.
      Date evDate = lastTrans.rec().getDate(AttendanceContext.EF_ATTENDANCE_TIMESTAMP);
      String evType = lastTrans.rec().getString(AttendanceContext.EF_ATTENDANCE_TYPE);
      
      // Only "in" transactions from the last 24 hours count
      if (evDate != null && evDate.getTime() + 24 * 60 * 60 * 1000 > date.getTime() && evType.equals(AttendanceContext.IN_EVENT_TYPE))
      {
        DataRecord rec = dt.addRecord();
        
        rec.setValue("path", holderCtx.getPath());
        rec.setValue("description", holderCtx.toString());
        rec.setValue("time", evDate);
        
        rec.setValue("parent", extractHoldersParentDescription(holderCtx));   
      }      
	}
    
    return dt;
  }
  
  /**
   * Builds a path of organization, division and department descriptions from the top down, joined
   * by " > ". Example: for a holder under Dept C in Div B in Org A, the walk meets Dept C, giving
   * "Dept C", then Div B, giving "Div B > Dept C", then Org A, giving "Org A > Div B > Dept C". It
   * returns an empty string when no such ancestor exists.
   */
  private String extractHoldersParentDescription(CardholderContext holderCtx)
  {
    String parentDescr = "";
    
    // Starts two levels up, skipping the holder's direct parent. Each step calls getParent on the
    // current context, so the chain must reach a RootContext.
    Context parentCtx = holderCtx.getParent().getParent();
    
    while (!(parentCtx instanceof RootContext))
    {
      if (parentCtx instanceof DepartmentContext || parentCtx instanceof DivisionContext|parentCtx instanceof OrganizationContext)
      {
        if (parentDescr.length() > 0)
        {
          parentDescr = " > " + parentDescr;
        }
        
        parentDescr = parentCtx.toString() + parentDescr;
      }
      
      parentCtx = parentCtx.getParent();
    }
    
    return parentDescr;
  }
  
  /**
   * Complement of callFwhoIsIn over the same holder set. A holder is listed when it has no last
   * transaction, no timestamp, a timestamp 24 hours old or more, or a type other than in. Holders
   * with no transaction get a null time.
   */
  public DataTable callFwhoIsOut(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String mask = parameters.rec().getString("mask");
    
    Map<Cardholder, CardholderContext> cardholders;
    
    if (mask != null)
    {
      cardholders = CardholdersHelper.getCardholdersMap(mask, caller, true);
    }
    else 
    {
      cardholders = CardholdersHelper.getAllCardholdersMap(caller);
    }
    
    DataTable dt = new DataTable(AttendanceEventHelper.FOFT_WHO_IS_IN);
    
    Date date = new Date();
    
    for (Cardholder holder : cardholders.keySet())
    {
      CardholderContext holderCtx = cardholders.get(holder);
      
      DataTable lastTrans = holderCtx.getVariable(V_LAST_TRANSACTION, caller);
      
      Date evDate = lastTrans != null ? lastTrans.rec().getDate(AttendanceContext.EF_ATTENDANCE_TIMESTAMP) : null;
      String evType = lastTrans != null ? lastTrans.rec().getString(AttendanceContext.EF_ATTENDANCE_TYPE) : null;
      
      // An in event exactly 24 hours old meets the second test with equality and counts as out,
      // matching the strict comparison in callFwhoIsIn.
      if (evDate == null || evDate.getTime() + 24 * 60 * 60 * 1000 <= date.getTime() || !evType.equals(AttendanceContext.IN_EVENT_TYPE))
      {
        DataRecord rec = dt.addRecord();
        
        rec.setValue("path", holderCtx.getPath());
        rec.setValue("description", holderCtx.toString());
        rec.setValue("time", evDate);
        
        rec.setValue("parent", extractHoldersParentDescription(holderCtx));   
      }      
	}
    
    return dt;
  }
  
  /**
   * Returns a one-record table holding the name of the cardholder who has cardId at the given
   * date, or at the current time when no date is passed. The name is null when no cardholder
   * context is found. The cardholder binding of the event format calls this function.
   */
  public DataTable callFgetCardholder(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String cardId = parameters.rec().getString("cardId");
    Date date = parameters.rec().getDate("date");
    
    if (date == null)
      date = new Date();

    CardholderContext con = getCardholder(cardId, date);
    
    String name = con != null ? con.toString() : null;
    
    return new DataRecord(AttendanceEventHelper.FOFT_GET_CARDHOLDER).addString(name).wrap();
  }
  
  /**
   * Loads all cardholders with the context manager's caller controller rather than a request's
   * caller. It finds the holder of the card at the given date among the map's values and returns
   * the context mapped to that holder.
   */
  public CardholderContext getCardholder(String cardID, Date date) throws ContextException
  {
    Map<Cardholder, CardholderContext> map = CardholdersHelper.getAllCardholdersMap(getContextManager().getCallerController());
    
    Cardholder holder = CardholdersHelper.getCardholderByCardID(cardID, map.values(), date);
    
    return map.get(holder);
  }
  
  /**
   * Same parameter handling and error wrapping as callFattendanceData, delegating to the timecard
   * report builder.
   */
  public DataTable callFtimecardData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String contextMask = parameters.rec().getString("contextMask");
    
    Date startDate = parameters.rec().getDate("startDate");
    Date endDate = parameters.rec().getDate("endDate");    
    
    try
    {
      DataTable dt = AttendanceEventHelper.createTimecardReportData(contextMask, startDate, endDate, caller);
      
      return dt;
    } catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}
