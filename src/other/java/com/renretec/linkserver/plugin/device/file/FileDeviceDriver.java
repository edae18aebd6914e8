/*
 * Exposes one local file as a device. Its settings (path, readContents, allowEditing,
 * calculateChecksum) live in the device context's "connectionProperties" variable and are re-read
 * on each getter call. setupDeviceContext registers that variable, connect verifies the file, and
 * readVariableDefinitions publishes an attributes variable plus an optional contents variable.
 * Reads and writes go to a new MonitoredFile built from the current path on every call, so no file
 * state is held between calls. Names, formats, descriptions and the help id come from public
 * methods that can be overridden, so subclasses can reuse this flow.
 */
package com.renretec.linkserver.plugin.device.file;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import java.io.FileFilter;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

 public class FileDeviceDriver extends AbstractDeviceDriver
{
  public static final String DEVICE_TYPE = "file";

  public static final String V_ATTRIBUTES = "attributes";
  public static final String V_CONTENTS = "contents";

  public static final String VF_PATH = "path";
  public static final String VF_READ_CONTENTS = "readContents";
  
  private static final String VF_ALLOW_EDITING = "allowEditing";
  private static final String VF_CALCULATE_CHECKSUM = "calculateChecksum";
  
  /**
   * Fields are added in the static block below; the getters read the first record of this table
   * through rec().
   */
  private static final TableFormat VFT_PROPERTIES = new TableFormat(1, 1);
  
  public static final String LOG_FILE_DEVICE = "ag.device.file";

  static
  {
    // Runs at class load, so the Lres bundle must already resolve these label keys.
    VFT_PROPERTIES.addField(FieldFormat.create(VF_PATH, 'S', Lres.get().getString("path")));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_READ_CONTENTS, 'B', Lres.get().getString("readContents")));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_ALLOW_EDITING, 'B', Lres.get().getString("allowEditing")));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_CALCULATE_CHECKSUM, 'B', Lres.get().getString("calculateChecksum")));
  }

  public FileDeviceDriver()
  {
    super(Lres.get().getString("localFile"), VFT_PROPERTIES);
  }

  public FileDeviceDriver(String description, TableFormat connectionPropertiesFormat)
  {
    super(description, connectionPropertiesFormat);
  }

  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);
    deviceContext.setDefaultSynchronizationPeriod(30000);
    // The getters look this variable up by name, and its format is whatever the constructor
    // received. A replacement format therefore still needs the path and flag fields those getters
    // read.
    VariableDefinition vd = new VariableDefinition("connectionProperties", getConnectionPropertiesFormat(), true, true, propertiesDescriptionString(), "access");
    vd.setHelpId(propertiesVariableHelpId());
    // Only manager permissions may change the connection settings.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    deviceContext.setDeviceType(deviceType());
  }

  @Override
  public void connect() throws DeviceException
  {
    String path = getPath();

    // Connecting only validates: check throws DeviceException if the path is missing or is not a
    // regular file, and no handle stays open.
    MonitoredFile file = createMonitoredObject(path);
    file.check();
  }

  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
    // The attributes variable is readable but never writable.
    defs.add(new VariableDefinition(attributesVariableName(), attibutesVariableFormat(), true, false, attributesDescriptionString(), "remote"));

    // Contents are published only when readContents is set, and they are writable only when
    // allowEditing is set.
    if (getReadContents())
    {
      defs.add(new VariableDefinition(contentsVariableName(), contentsVariableFormat(), true, getAllowEditing(), contentsDescriptionString(), "remote"));
    }

    return defs;
  }

  /**
   * Factory hook used for reads and by connect, so an override can supply a MonitoredFile
   * subclass.
   */
  public MonitoredFile createMonitoredObject(String path)
  {
    return new MonitoredFile(path);
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    if (vd.getName().equals(attributesVariableName()))
    {
      return createMonitoredObject(getPath()).getAttributesDataTable(this);
    }
    if (vd.getName().equals(contentsVariableName()))
    {
      return createMonitoredObject(getPath()).getContentsDataTable(this);
    }
    // Any other variable name yields an empty table rather than an error.
    return new DataTable();
  }

  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException
  {
    // Writes to any variable other than contents are ignored.
    if (vd.getName().equals(contentsVariableName()))
    {
      new MonitoredFile(getPath()).setContents(value);
    }
  }

  public String deviceType()
  {
    return DEVICE_TYPE;
  }

  public String propertiesVariableHelpId()
  {
    return "ls_drivers_local_file";
  }

  public String attributesVariableName()
  {
    return V_ATTRIBUTES;
  }

  public String contentsVariableName()
  {
    return V_CONTENTS;
  }

  public TableFormat contentsVariableFormat()
  {
    return MonitoredFile.VFT_FILE_CONTENTS;
  }

  public TableFormat attibutesVariableFormat()
  {
    return MonitoredFile.VFT_FILE_ATTRIBUTES;
  }

  /**
   * Wraps ContextException in DeviceException, so callers such as connect only need to declare
   * DeviceException.
   */
  public String getPath() throws DeviceException
  {
    try
    {
      return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getString(VF_PATH);
    }
    catch (ContextException ex)
    {
      throw new DeviceException(ex);
    }
  }

  /**
   * Unlike getPath, the flag getters let ContextException propagate.
   */
  public Boolean getReadContents() throws ContextException
  {
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_READ_CONTENTS);
  }
  
  public Boolean getAllowEditing() throws ContextException
  {
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_ALLOW_EDITING);
  }
  
  public Boolean getCalculateChecksum() throws ContextException
  {
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_CALCULATE_CHECKSUM);
  }

  /**
   * Fixed at false in this driver; the method is public and can be overridden.
   */
  public Boolean getRecursive() throws ContextException
  {
    return false;
  }

  /**
   * log4j returns the same logger instance for the same name, so looking it up on each call is
   * cheap.
   */
  public static Logger getLogger()
  {
    return Logger.getLogger(LOG_FILE_DEVICE);
  }

  /**
   * Builds a new filter that accepts every file.
   */
  public FileFilter getFilter() throws ContextException
  {
    return new AllFilesFilter();
  }

  public String contentsDescriptionString()
  {
    return Lres.get().getString("fileContents");
  }

  public String attributesDescriptionString()
  {
    return Lres.get().getString("fileAttributes");
  }

  public String propertiesDescriptionString()
  {
    return Lres.get().getString("localFileProperties");
  }
}
