/*
 * A plain bean whose getters and setters have property names that line up with FORMAT's fields, so
 * its values can be moved to and from a job info record.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Bean for a scheduled job's info record: the action to run on the contexts matching a mask, with
 * its input. The properties match the fields of JobHelper.createJobInfoFormat.
 */
public class ScheduledJob
{
  /**
   * Built once at class load by JobHelper; the bean itself does not use it anywhere else.
   */
  public static final TableFormat FORMAT = JobHelper.createJobInfoFormat(false);
  
  private String name;
  private String jobGroup;
  private String description;
  /**
   * A new job is enabled unless set otherwise, and this holds for both constructors.
   */
  private boolean jobEnabled = true;
  private String context;
  private String action;
  private DataTable input;
  
  public ScheduledJob()
  {
  }
  
  /**
   * jobGroup is left null and jobEnabled keeps its true default; input is stored as given, not
   * copied.
   */
  public ScheduledJob(String name, String description, String context, String action, DataTable input)
  {
    this.name = name;
    this.description = description;
    this.context = context;
    this.action = action;
    this.input = input;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getJobGroup()
  {
    return jobGroup;
  }
  
  public void setJobGroup(String jobGroup)
  {
    this.jobGroup = jobGroup;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public boolean isJobEnabled()
  {
    return jobEnabled;
  }
  
  public void setJobEnabled(boolean jobEnabled)
  {
    this.jobEnabled = jobEnabled;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public String getAction()
  {
    return action;
  }
  
  public void setAction(String action)
  {
    this.action = action;
  }
  
  public DataTable getInput()
  {
    return input;
  }
  
  public void setInput(DataTable input)
  {
    this.input = input;
  }
}
