package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * How a user sees dates and times: the date and time patterns and the time zone from the user's
 * account ("childInfo" of the user's context), or the defaults; and the actions offered for
 * variables and events.
 */
public class UserSettings
{
  public static final String DEFAULT_DATE_PATTERN = "dd.MM.yyyy";
  public static final String DEFAULT_TIME_PATTERN = "HH:mm:ss";
  
  private static final String V_USER_INFO = "childInfo";
  private static final String F_DATE_PATTERN = "datepattern";
  private static final String F_TIME_PATTERN = "timepattern";
  private static final String F_TIME_ZONE = "timezone";
  
  private String username;
  private String datePattern = DEFAULT_DATE_PATTERN;
  private String timePattern = DEFAULT_TIME_PATTERN;
  private String timeZone = TimeZone.getDefault().getID();
  private List<EntityRelatedActionDescriptor> variableActions;
  private List<EntityRelatedActionDescriptor> eventActions;
  
  public UserSettings()
  {
  }
  
  /**
   * Reads the settings of the caller's user; what cannot be read keeps its default.
   */
  public UserSettings(ContextManager contextManager, CallerController callerController)
  {
    username = callerController != null ? callerController.getUsername() : null;
    
    if (contextManager == null || username == null)
    {
      return;
    }
    
    try
    {
      Context user = contextManager.get(ContextUtils.userContextPath(username), callerController);
      if (user == null)
      {
        return;
      }
      
      DataTable info = user.getVariable(V_USER_INFO, callerController);
      if (info == null || info.getRecordCount() == 0)
      {
        return;
      }
      
      DataRecord rec = info.rec();
      
      String dp = rec.hasField(F_DATE_PATTERN) ? rec.getString(F_DATE_PATTERN) : null;
      if (dp != null && dp.length() > 0)
      {
        datePattern = dp;
      }
      
      String tp = rec.hasField(F_TIME_PATTERN) ? rec.getString(F_TIME_PATTERN) : null;
      if (tp != null && tp.length() > 0)
      {
        timePattern = tp;
      }
      
      String tz = rec.hasField(F_TIME_ZONE) ? rec.getString(F_TIME_ZONE) : null;
      if (tz != null && tz.length() > 0)
      {
        timeZone = tz;
      }
    }
    catch (Exception ex)
    {
      Log.CORE.debug("Cannot read settings of user '" + username + "', using defaults: " + ex.getMessage(), ex);
    }
  }
  
  public String getUsername()
  {
    return username;
  }
  
  public String getDatePattern()
  {
    return datePattern;
  }
  
  public void setDatePattern(String datePattern)
  {
    this.datePattern = datePattern;
  }
  
  public String getTimePattern()
  {
    return timePattern;
  }
  
  public void setTimePattern(String timePattern)
  {
    this.timePattern = timePattern;
  }
  
  public String getDateTimePattern()
  {
    return DateUtils.getDateTimePattern(datePattern, timePattern);
  }
  
  /**
   * The ID of the user's time zone.
   */
  public String getTimeZone()
  {
    return timeZone;
  }
  
  public void setTimeZone(String timeZone)
  {
    this.timeZone = timeZone;
  }
  
  /**
   * A formatter of the user's date and time pattern, in the user's time zone.
   */
  public SimpleDateFormat createDateFormatter()
  {
    return createDateFormatter(getDateTimePattern());
  }
  
  public SimpleDateFormat createDateFormatter(String pattern)
  {
    SimpleDateFormat res = new SimpleDateFormat(pattern);
    res.setTimeZone(TimeZone.getTimeZone(timeZone));
    return res;
  }
  
  public List<EntityRelatedActionDescriptor> getVariableActions()
  {
    return variableActions;
  }
  
  public void setVariableActions(List<EntityRelatedActionDescriptor> variableActions)
  {
    this.variableActions = variableActions;
  }
  
  public List<EntityRelatedActionDescriptor> getEventActions()
  {
    return eventActions;
  }
  
  public void setEventActions(List<EntityRelatedActionDescriptor> eventActions)
  {
    this.eventActions = eventActions;
  }
}
