/*
 * Describes one row of an access table: an access point chosen from device contexts, the readers
 * on it, a timezone chosen from timezone contexts, and a permit or deny action. The static block
 * builds the shared FORMAT once at class load and takes its display labels from Lres. It also
 * binds the readers field to the getReaders function, so the reader list is rebuilt from the
 * chosen access point. AclSynchronizationHandler reads these entries through the getters and
 * expands each reader into its own row.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.NonNullValidator;
import com.renretec.aggregate.common.device.DeviceContext;

import java.util.List;

public class AccessTableEntry extends AggreGateBean
{

  public static String FIELD_ACCESS_POINT = "accessPoint";
  public static String FIELD_READERS = "readers";
  public static String FIELD_TIMEZONE = "timezone";
  public static String FIELD_ACTION = "action";

  public static TableFormat FORMAT = new TableFormat();

  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_ACCESS_POINT + "><S><F=N><D=" + Lres.get().getString("accessPoint") + "><E=context>");
    // The editor is a context mask limited to DeviceContext, and the validator rejects null, so
    // validation fails when no access point is chosen.
    ff.setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(DeviceContext.class));
    ff.addValidator(new NonNullValidator());
    FORMAT.addField(ff);
    ff = FieldFormat.create("<" + FIELD_READERS + "><T><D=" + Lres.get().getString("readers") + ">");
    // A new entry starts with an empty table in the Reader format until the binding fills it.
    ff.setDefault(new DataTable(Reader.FORMAT));
    FORMAT.addField(ff);
    ff = FieldFormat.create("<" + FIELD_TIMEZONE + "><S><F=N><D=" + Lres.get().getString("timezone") + "><E=context>");
    ff.setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(TimezoneContext.class));
    ff.addValidator(new NonNullValidator());
    FORMAT.addField(ff);
    ff = FieldFormat.create("<" + FIELD_ACTION + "><I><D=" + Lres.get().getString("action") + ">");
    // Action codes are 0 for permit and 1 for deny, and new entries default to permit;
    // AclSynchronizationHandler copies this value unchanged into its policy column.
    ff.addSelectionValue(0, Lres.get().getString("permit"));
    ff.addSelectionValue(1, Lres.get().getString("deny"));
    ff.setDefault(0);
    FORMAT.addField(ff);
    String ref = FIELD_READERS;
    // With the constants filled in, this reads {utilities:getReaders({accessPoint}, {readers})}.
    // The current access point and reader table become the function's two inputs, and the result
    // is bound back into readers.
    String exp = "{utilities:" + GetReadersFunction.NAME + "({" + FIELD_ACCESS_POINT + "}, {" + FIELD_READERS + "})}";
    FORMAT.addBinding(ref, exp);
  }

  private String accessPoint;
  private List<Reader> readers;
  private String timezone;
  private int action;

  public AccessTableEntry()
  {
    super(FORMAT);
  }

  public AccessTableEntry(DataRecord data)
  {
    super(data);
  }

  public String getAccessPoint()
  {
    return accessPoint;
  }

  public void setAccessPoint(String accessPoint)
  {
    this.accessPoint = accessPoint;
  }

  public List<Reader> getReaders()
  {
    return readers;
  }

  public void setReaders(List<Reader> readers)
  {
    this.readers = readers;
  }

  public String getTimezone()
  {
    return timezone;
  }

  public void setTimezone(String timezone)
  {
    this.timezone = timezone;
  }

  public int getAction()
  {
    return action;
  }

  public void setAction(int action)
  {
    this.action = action;
  }

}
