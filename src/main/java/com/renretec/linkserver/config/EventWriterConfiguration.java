/*
 * Holds the settings for one event writer and turns them into a concrete writer. A static block
 * builds a shared table format whose fields carry the property names. It also labels the two
 * writer type codes, binds the event choices to the mask, and registers a converter that pairs the
 * class with that format. buildWriter then reads the type property to choose the database or CSV
 * writer implementation, passing the whole configuration to that writer's constructor.
 */
package com.renretec.linkserver.config;

import static com.renretec.aggregate.common.datatable.FieldFormat.create;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.CsvEventWriter;
import com.renretec.linkserver.event.DatabaseEventWriter;
import com.renretec.linkserver.event.EventWriter;

public class EventWriterConfiguration 
{
  private static final String FIELD_TYPE = "type";
  private static final String FIELD_NAME = "name";
  private static final String FIELD_MASK = "mask";
  private static final String FIELD_EVENT = "event";
  /**
   * The constant's name differs from its value; the value matches the format property below.
   */
  private static final String FIELD_STRING = "format";
  
  /**
   * Writer type codes stored in the type field; buildWriter switches on exactly these two values.
   */
  public static final int DATABASE_WRITER = 0;
  public static final int CSV_WRITER = 1;
  
  public static final TableFormat FORMAT = new TableFormat();
  static
  {
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
    
    FieldFormat cf = create("<" + FIELD_TYPE + "><I><A=" + DATABASE_WRITER + "><D=" + Lsres.get().getString("confWriterType") + ">");
    cf.addSelectionValue(DATABASE_WRITER, Lsres.get().getString("confDatabase"));
    cf.addSelectionValue(CSV_WRITER, Lsres.get().getString("confCSVFile"));
    FORMAT.addField(cf);
    
    cf = create("<" + FIELD_NAME + "><S><F=K><A=custom><D=" + Cres.get().getString("name") + "><V=<R=\\w+{1,30}>>");
    FORMAT.addField(cf);
    FORMAT.addField(create("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask")
            + "><E=contextmask>"));
    
    cf = create("<" + FIELD_EVENT + "><S><F=E><V=<L=1 " + Integer.MAX_VALUE + ">><D="
            + Cres.get().getString("efEventName") + ">");
  
    FORMAT.addField(cf);
    
    FORMAT.addField(create("<" +
                           FIELD_STRING + "><S>" +
                           "<F=NRH>"));
  
    
    // The event field's choices are computed from an expression that embeds the current mask field
    // value.
    FORMAT.addBinding("event#choices", "{utilities:eventsByMask('{" + FIELD_MASK + "}')}");
    
    // This is registered after every field and the binding are added, so the converter gets the
    // finished format.
    DataTableConversion.registerFormatConverter(new DefaultFormatConverter(EventWriterConfiguration.class, FORMAT));
  } 
  
  
  private int type;
  private String name;
  private String mask;
  private String event;
  private String format;
  
  /**
   * Picks the writer by type. An int field that was never set is 0, so such a configuration yields
   * a DatabaseEventWriter, while a value such as 2 throws IllegalStateException with the message
   * "Unknown event writer type: 2".
   */
  public static EventWriter buildWriter(EventWriterConfiguration conf) throws ContextException
  {
    switch (conf.getType())
    {
      case DATABASE_WRITER:
        return new DatabaseEventWriter(conf);
      
      case CSV_WRITER:
        return new CsvEventWriter(conf);
      
      default:
        throw new IllegalStateException("Unknown event writer type: " + conf.getType());
    }
  }
  
  
  public int getType()
  {
    return type;
  }
  
  
  public void setType(int type)
  {
    this.type = type;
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
  
  
  public String getName()
  {
    return name;
  }
  
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  
  public String getFormat()
  {
    return format;
  }
  
  
  public void setFormat(String format)
  {
    this.format = format;
  }
}
