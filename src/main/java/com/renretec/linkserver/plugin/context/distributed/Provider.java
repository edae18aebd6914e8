/*
 * Holds one distributed provider's settings (name, connection type, address, port, credentials and
 * mount points) as a bean whose shared static FORMAT describes the same data as a table record.
 * The static block builds that format once, when the class loads. Both constructors hand it to
 * AggreGateBean, and the one taking a DataRecord also passes the record. The two CONNECTION_TYPE
 * constants serve as the connection type field's selection values and also in the bindings that
 * enable or disable the address and port fields.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

import java.util.List;

public class Provider extends AggreGateBean
{

  
  /**
   * Selection values of the connection type field; 1 (outgoing) is also the value the address and
   * port bindings compare against.
   */
  public static final int CONNECTION_TYPE_INCOMING = 0;
  public static final int CONNECTION_TYPE_OUTGOING = 1;

  private static final String FIELD_NAME = "name";
  private static final String FIELD_CONNECTION_TYPE = "connectionType";
  private static final String FIELD_ADDRESS = "address";
  private static final String FIELD_PORT = "port";

  private static final String FIELD_USERNAME = "username";
  private static final String FIELD_PASSWORD = "password";

  private static final String FIELD_MOUNT_POINTS = "mountPoints";
  
  /**
   * Shared by every instance and filled once by the static block below before any constructor can
   * pass it to the superclass.
   */
  public static final TableFormat FORMAT = new TableFormat();

  private String name;
  private int connectionType;
  private String address;
  private int port;

  private String username;
  private String password;

  private List<MountPoint> mountPoints;

  static 
  {
    // Name field, checked by both a length validator and a syntax validator; its description text
    // comes from Cres at class-load time.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=K><D=" + Cres.get().getString("name") + ">");
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    // Connection type is an integer field limited to the two selection values added next, each
    // labelled with an Lres string.
    ff = FieldFormat.create("<" + FIELD_CONNECTION_TYPE + "><I><A=" + CONNECTION_TYPE_INCOMING +
        "><D=" + Lres.get().getString("connectionType") + ">");
    ff.addSelectionValue(CONNECTION_TYPE_INCOMING, Lres.get().getString("connectionIncoming"));
    ff.addSelectionValue(CONNECTION_TYPE_OUTGOING, Lres.get().getString("connectionOutgoing"));
    FORMAT.addField(ff);

    FORMAT.addField("<" + FIELD_ADDRESS + "><S><D=" + Cres.get().getString("address") + ">");

    // Port gets the port validator on top of its descriptor.
    ff = FieldFormat.create("<" + FIELD_PORT + "><I><A=6420><D=" + Cres.get().getString("port") + ">");
    ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
    FORMAT.addField(ff);

    FORMAT.addField("<" + FIELD_USERNAME + "><S><D=" + Cres.get().getString("username") + ">");
    FORMAT.addField("<" + FIELD_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">");

    // Mount points are a nested table whose default is an empty table in MountPoint.FORMAT, so its
    // rows follow that format.
    ff = FieldFormat.create("<" + FIELD_MOUNT_POINTS + "><T><D=" + Lres.get().getString("mountPoints") + ">");
    ff.setDefault(new DataTable(MountPoint.FORMAT));
    FORMAT.addField(ff);

    // Binds the enabled property of address to {connectionType} == 1, so address is enabled only
    // for outgoing providers; type 0 leaves it disabled.
    String ref = FIELD_ADDRESS + "#" + "enabled";
    String exp = "{" + FIELD_CONNECTION_TYPE + "} == " + Provider.CONNECTION_TYPE_OUTGOING;
    FORMAT.addBinding(ref, exp);

    // Same expression for port, so address and port are always enabled or disabled together.
    ref = FIELD_PORT + "#" + "enabled";
    exp = "{" + FIELD_CONNECTION_TYPE + "} == " + Provider.CONNECTION_TYPE_OUTGOING;
    FORMAT.addBinding(ref, exp);

    // Adds a whole-table check of key fields on top of the per-field validators above.
    FORMAT.addTableValidator(new TableKeyFieldsValidator());
  }

  // special constructor for AggreGate bean
  public Provider()
  {
    super(FORMAT);
  }

  // special constructor for AggreGate bean
  public Provider(DataRecord data)
  {
    super(FORMAT, data);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getConnectionType()
  {
    return connectionType;
  }

  public void setConnectionType(int connectionType)
  {
    this.connectionType = connectionType;
  }

  public String getAddress()
  {
    return address;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getUsername()
  {
    return username;
  }

  /**
   * The parameter is named login but it sets username, the value getUsername returns.
   */
  public void setUsername(String login)
  {
    this.username = login;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public List<MountPoint> getMountPoints()
  {
    return mountPoints;
  }

  public void setMountPoints(List<MountPoint> mountPoints)
  {
    this.mountPoints = mountPoints;
  }

  /**
   * Appends to the list held in mountPoints, the same list getMountPoints returns, so that field
   * must already refer to a list.
   */
  public void addMountPoint(MountPoint mp)
  {
    mountPoints.add(mp);
  }

  @Override
  public String toString()
  {
    // Shows only the name; credentials and the other fields do not appear in the text.
    return "Provider [name=" + name + "]";
  }
  
}
