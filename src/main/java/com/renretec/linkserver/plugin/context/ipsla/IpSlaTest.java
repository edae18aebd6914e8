/*
 * Holds one IP SLA test as a bean. The four properties name, description, source and testNumber
 * match FORMAT and are the ones exchanged with a DataRecord. The parameters, schedule, reactions,
 * statistic and history objects are held only in the bean and are set through the full constructor
 * or their setters. FORMAT is built once at class load, with descriptions from the resource
 * bundles.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * One IP SLA test: the device it runs on (source), its operation number there, and the tables read
 * from the device. Only the fields of FORMAT are stored as the test's info; parameters, schedule,
 * reactions, statistic and history are separate variables of the test context.
 */
public class IpSlaTest extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_SOURCE = "source";
  public static final String FIELD_TEST_NUMBER = "testNumber";
  
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The name field gets the name length and syntax validators, so a name breaking those rules is
    // rejected when the record is validated.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // The description is checked the same way, with the description validators.
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // source is edited with the context editor because it holds a device context path. testNumber
    // is an integer field whose label comes from this package's Lres rather than Cres.
    FORMAT.addField(FieldFormat.create("<" + FIELD_SOURCE + "><S><A=><D=" + Cres.get().getString("source") + "><E=context>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_TEST_NUMBER + "><I><D=" + Lres.get().getString("testNumber") + ">"));
  }
  
  private String name;
  private String description;
  private String source;
  /**
   * Zero until set, including after the no-arg constructor.
   */
  private int testNumber;
  
  /**
   * None of these five is a FORMAT field; they stay null until the full constructor or a setter
   * sets them.
   */
  private IpSlaParameters parameters;
  private IpSlaSchedule schedule;
  private IpSlaReactions reactions;
  private IpSlaStatistic statistic;
  private IpSlaHistory history;
  
  public IpSlaTest()
  {
    super(FORMAT);
  }
  
  public IpSlaTest(DataRecord data)
  {
    // Hands the record and FORMAT to AggreGateBean; only the four FORMAT properties correspond to
    // the record's fields.
    super(FORMAT, data);
  }
  
  public IpSlaTest(String name, String description, String source, int testNumber, IpSlaParameters parameters, IpSlaSchedule schedule, IpSlaReactions reactions,
      IpSlaStatistic statistic, IpSlaHistory history)
  {
    // this() installs FORMAT first; the arguments are then stored as given, null values included.
    this();
    this.name = name;
    this.description = description;
    this.source = source;
    this.testNumber = testNumber;
    this.parameters = parameters;
    this.schedule = schedule;
    this.reactions = reactions;
    this.statistic = statistic;
    this.history = history;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  /**
   * Path of the device context the test runs on; empty, never null, when not set.
   */
  public String getSource()
  {
    return source != null ? source : "";
  }
  
  public void setSource(String source)
  {
    this.source = source;
  }
  
  public int getTestNumber()
  {
    return testNumber;
  }
  
  public void setTestNumber(int testNumber)
  {
    this.testNumber = testNumber;
  }
  
  public IpSlaParameters getParameters()
  {
    return parameters;
  }
  
  public void setParameters(IpSlaParameters parameters)
  {
    this.parameters = parameters;
  }
  
  public IpSlaSchedule getSchedule()
  {
    return schedule;
  }
  
  public void setSchedule(IpSlaSchedule schedule)
  {
    this.schedule = schedule;
  }
  
  public IpSlaReactions getReactions()
  {
    return reactions;
  }
  
  public void setReactions(IpSlaReactions reactions)
  {
    this.reactions = reactions;
  }
  
  public IpSlaStatistic getStatistic()
  {
    return statistic;
  }
  
  public void setStatistic(IpSlaStatistic statistic)
  {
    this.statistic = statistic;
  }
  
  public IpSlaHistory getHistory()
  {
    return history;
  }
  
  public void setHistory(IpSlaHistory history)
  {
    this.history = history;
  }
}
