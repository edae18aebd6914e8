/*
 * Describes one per-event expiration entry as a bean with mask, event and period properties, plus
 * a shared table format whose fields carry the same names. The static block builds that format
 * once when the class loads. It then registers a converter that pairs the class with the format,
 * so conversion between instances and data tables relies on the format being complete before that
 * registration.
 */
package com.renretec.linkserver.config;

import static com.renretec.aggregate.common.datatable.FieldFormat.create;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.linkserver.Lsres;

public class EventExpirationTime {

  private static final String FIELD_MASK = "mask";
  
  private static final String FIELD_EVENT = "event";
  
  private static final String FIELD_PERIOD = "period";  
  
  public static final TableFormat FORMAT = new TableFormat();
  static
  {
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
    
    FORMAT.addField(create("<" + FIELD_MASK + "><S><F=K><D=" + Cres.get().getString("conContextMask")
            + "><E=contextmask>"));
    FORMAT.addField(create("<" + FIELD_EVENT + "><S><F=EK><V=<L=1 " + Integer.MAX_VALUE + ">><D="
            + Cres.get().getString("efEventName") + ">"));
    FORMAT.addField(create("<" + FIELD_PERIOD + "><L><A=" + 8640000000L + "><D="  
                          + Lsres.get().getString("confExpirationPeriod") + "><V=<L=1 " + Long.MAX_VALUE + ">>"  
                          + "<E=" + FIELD_PERIOD + ">" 
                          + "<O=" + LongFieldFormat.encodePeriodEditorOptions(3, 8) + ">")); 
    // Ties the event field's choices to an expression that embeds the mask field's value, so the
    // events offered depend on the chosen mask.
    FORMAT.addBinding("event#choices", "{utilities:eventsByMask('{" + FIELD_MASK + "}')}");
    
    // This runs last so that the converter receives the format with its validator, all fields and
    // the binding already in place.
    DataTableConversion.registerFormatConverter(new DefaultFormatConverter(EventExpirationTime.class, FORMAT));
  }    
  
  private String mask;
  private String event;
  private long period;
  
  
  public String getEvent()
  {
    return event;
  }
  
  
  public String getMask()
  {
    return mask;
  }
  
  
  public long getPeriod()
  {
    return period;
  }
  
  
  public void setEvent(String event)
  {
    this.event = event;
  }
  
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  
  public void setPeriod(long period)
  {
    this.period = period;
  }
  
  
  /**
   * Returns the single static format shared by every instance, not a copy, so any change to it
   * affects all instances.
   */
  public TableFormat getFormat()
  {
    return FORMAT;
  }  
}
