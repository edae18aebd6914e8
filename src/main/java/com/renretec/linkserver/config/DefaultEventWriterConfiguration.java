/*
 * Describes one configured event writer as a bean: its type, name, context mask, event name and a
 * format string, with a data-table layout given by the static FORMAT. The static block builds
 * FORMAT once at class load and registers a converter, so instances can be turned into and out of
 * tables with that layout. buildWriter turns any configuration into a database-backed writer or a
 * CSV writer according to its type.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.CsvEventWriter;

public class DefaultEventWriterConfiguration implements EventWriterConfiguration {

  private static final String FIELD_TYPE = "type";
  private static final String FIELD_NAME = "name";
  private static final String FIELD_MASK = "mask";
  private static final String FIELD_EVENT = "event";
  private static final String FIELD_STRING = "format";

  /**
   * These type codes are stored in the type field and switched on in buildWriter. They also supply
   * the two selection values of that field.
   */
  public static final int DATABASE_WRITER = 0;
  public static final int CSV_WRITER = 1;

  public static final TableFormat FORMAT = new TableFormat();

  static {
    // Table-wide validation over key fields, added before the fields themselves.
    FORMAT.addTableValidator(new TableKeyFieldsValidator());

    // Offers the type field as a choice between the two writer codes, with localized labels and
    // help.
    FieldFormat type = FieldFormat.create("<" + FIELD_TYPE + "><I><A=0><D=" + Lsres.get().getString("confWriterType") + "><H=" + Lsres.get().getString("customEventWritersHelpType") + ">");
    type.addSelectionValue(DATABASE_WRITER, Lsres.get().getString("confDatabase"));
    type.addSelectionValue(CSV_WRITER, Lsres.get().getString("confCSVFile"));
    FORMAT.addField(type);

    FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=K><A=custom><D=" + Cres.get().getString("name") + "><H=" + Lsres.get().getString("customEventWritersHelpName") + "><V=<R=\\w+{1,30}>>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><H=" + Lsres.get().getString("customEventWritersHelpMask") + "><E=contextmask>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EVENT + "><S><F=E><V=<L=1 2147483647>><D=" + Cres.get().getString("efEventName") + "><H=" + Lsres.get().getString("customEventWritersHelpEventName") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_STRING + "><S><F=NRH>"));

    // Binds the event field's choices to an expression over the mask field, so the events offered
    // follow the mask chosen in the same row.
    String ref = FIELD_EVENT + "#choices";
    String exp = "{utilities:eventsByMask('{" + FIELD_MASK + "}')}";
    FORMAT.addBinding(ref, exp);

    // Links this class to FORMAT for data-table conversion; this runs once, when the class is
    // initialized.
    DataTableConversion.registerFormatConverter(new DefaultFormatConverter(DefaultEventWriterConfiguration.class, FORMAT));
  }

  private int type;
  private String name;
  private String mask;
  private String event;
  private String format;

  public DefaultEventWriterConfiguration() {
  }

  @Override
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  @Override
  public String getMask() {
    return mask;
  }

  public void setMask(String mask) {
    this.mask = mask;
  }

  @Override
  public String getEvent() {
    return event;
  }

  public void setEvent(String event) {
    this.event = event;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Not part of the interface; backs the format field of FORMAT.
   */
  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  /**
   * Type 0 asks the server's DAO factory for an event writer and rewraps a DaoException as a
   * ContextException. Type 1 builds a CsvEventWriter from the same configuration, and any other
   * type throws IllegalStateException. Example: a conf with type 1 yields a CsvEventWriter without
   * touching the DAO layer.
   */
  public static EventWriter buildWriter(EventWriterConfiguration conf) throws ContextException {
    switch (conf.getType()) {
      case DATABASE_WRITER:
        try {
          DaoFactory df = Server.getDaoFactory();
          return df.getEventDao().createEventWriter(conf);
        } catch (DaoException ex) {
          throw new ContextException(ex.getMessage(), ex);
        }
      case CSV_WRITER:
        return new CsvEventWriter(conf);
      default:
        throw new IllegalStateException("Unknown event writer type: " + conf.getType());
    }
  }
}
