/*
 * Exposes one local file as a device with an "attributes" variable and, when enabled, a "contents"
 * variable, both controlled by settings in the "connectionProperties" variable. setupDeviceContext
 * registers that properties variable and a hidden "localVariables" record. connect and every read
 * build a fresh MonitoredFile from the current path, so a changed path takes effect on the next
 * call. For incremental reading, the read offset and last seen file size are loaded from
 * "localVariables" before each contents poll and written back after it, so progress carries over
 * between polls. MonitoredFile calls back into the public getters while it builds its tables.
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
import com.renretec.aggregate.common.util.IncrementalReader;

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
  public static final String VF_INCREMENTAL_READING = "incrementalReading";
  public static final String VF_MAX_READ_SIZE = "maxReadSize";
  private static final String VF_BACKLOG = "backlog";
  private static final String VF_ALLOW_EDITING = "allowEditing";
  private static final String VF_CALCULATE_CHECKSUM = "calculateChecksum";

  /**
   * Bounds of the maxReadSize field run from 1024 bytes up to 256 * 1024 * 1024 = 268435456 bytes;
   * that product still fits in int before it is widened to long.
   */
  private static final long MIN_READ_SIZE = 1024;
  private static final long MAX_READ_SIZE = 256 * 1024 * 1024;

  private static final TableFormat VFT_PROPERTIES = new TableFormat(1, 1);

  private static final String VF_LOCAL_VARIABLES = "localVariables";
  private static final String VF_CURRENT_READ_POSITION = "currentReadPosition";
  private static final String VF_PREVIOUS_FILE_SIZE = "previousFileSize";

  private static final TableFormat VFT_LOCAL_VARIABLES = new TableFormat(1, 1);

  static
  {

    VFT_PROPERTIES.addField(FieldFormat.create(VF_PATH, 'S', Lres.get().getString("path")));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_READ_CONTENTS, 'B', Lres.get().getString("readContents")));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_INCREMENTAL_READING, 'B', Lres.get().getString("incrementalReading")));
    // The encoded format string embeds MIN_READ_SIZE twice and MAX_READ_SIZE once, so changing
    // either constant also changes this field's definition.
    VFT_PROPERTIES.addField(FieldFormat.create("<" + VF_MAX_READ_SIZE + "><L><A=" + MIN_READ_SIZE + "><D=" + Lres.get().getString("maxReadSize") + "><V=<L=" + MIN_READ_SIZE + " " + MAX_READ_SIZE + ">><E=" + "bytes" + ">"));
    // Backlog is a long field whose encoded bounds are 0 and Integer.MAX_VALUE.
    VFT_PROPERTIES.addField(FieldFormat.create("<" + VF_BACKLOG + "><L><A=0><D=" + Lres.get().getString("backlog") + "><V=<L=0 " + Integer.MAX_VALUE + ">><E=" + "bytes" + ">"));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_ALLOW_EDITING, 'B', Lres.get().getString("allowEditing")));
    VFT_PROPERTIES.addField(FieldFormat.create(VF_CALCULATE_CHECKSUM, 'B', Lres.get().getString("calculateChecksum")));

    // The enabled state of incrementalReading is bound to readContents, and the enabled state of
    // maxReadSize and backlog is bound to incrementalReading. allowEditing is hidden while
    // incrementalReading is on, which matches getAllowEditing forcing false in that case.
    VFT_PROPERTIES.addBinding(VF_INCREMENTAL_READING + "#" + "enabled", "{" + VF_READ_CONTENTS + "}");
    VFT_PROPERTIES.addBinding(VF_MAX_READ_SIZE + "#" + "enabled", "{" + VF_INCREMENTAL_READING + "}");
    VFT_PROPERTIES.addBinding(VF_BACKLOG + "#" + "enabled", "{" + VF_INCREMENTAL_READING + "}");
    VFT_PROPERTIES.addBinding(VF_ALLOW_EDITING + "#" + "hidden", "{" + VF_INCREMENTAL_READING + "}");

    // currentReadPosition and previousFileSize are handed to the IncrementalReader before each
    // incremental poll and overwritten with its offset and size after it.
    VFT_LOCAL_VARIABLES.addField(FieldFormat.create("<" + VF_CURRENT_READ_POSITION + "><L><A=0>"));
    VFT_LOCAL_VARIABLES.addField(FieldFormat.create("<" + VF_PREVIOUS_FILE_SIZE + "><L><A=0>"));

  }

  public static final Logger LOG_FILE_DEVICE = Logger.getLogger("ag.device.file");

  public FileDeviceDriver()
  {
    // Uses the local-file description and the full properties format; the other constructor lets a
    // caller supply its own description and format.
    this(Lres.get().getString("localFile"), VFT_PROPERTIES);
  }

  public FileDeviceDriver(String description, TableFormat connPropsFormat)
  {
    super(description, connPropsFormat);
  }
  
  @Override
  public void setupDeviceContext(DeviceContext dc) throws ContextException
  {
    super.setupDeviceContext(dc);
    
    dc.setDefaultSynchronizationPeriod(30000);
    
    // Only manager permissions may write the connection properties, which hold the path and
    // reading mode that every other method reads back.
    VariableDefinition vd = new VariableDefinition("connectionProperties", this.getConnectionPropertiesFormat(), true, true, this.propertiesDescriptionString(), "access");
    vd.setHelpId(propertiesVariableHelpId());
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    dc.addVariableDefinition(vd);
    
    // Add local variables, to store read position
    vd = new VariableDefinition(VF_LOCAL_VARIABLES, VFT_LOCAL_VARIABLES, true, true);
    // Hidden and writable only with admin permissions; the driver itself updates it through
    // setVariableField after each incremental read.
    vd.setHidden(true);
    vd.setWritable(true);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    dc.addVariableDefinition(vd);

    dc.setDeviceType(this.deviceType());
  }
  
  @Override
  public void connect() throws DeviceException
  {
    String path = getPath();
    MonitoredFile file = createMonitoredObject(path);
    // connect opens and locks nothing. It only checks that the path exists and is a regular file,
    // and throws DeviceException otherwise.
    file.check();
  }

  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
    
    VariableDefinition vd = new VariableDefinition(this.attributesVariableName(), this.attibutesVariableFormat(), true, false, this.attributesDescriptionString(), "remote");
    defs.add(vd);
    
    
    // contents is listed only when readContents is set, and it is writable only as getAllowEditing
    // decides, which is never while incremental reading is on.
    if (getReadContents())
    {
      vd = new VariableDefinition(this.contentsVariableName(), this.contentsVariableFormat(), true, this.getAllowEditing(), this.contentsDescriptionString(), "remote");
      defs.add(vd);
    }
    
    return defs;
  }

  public MonitoredFile createMonitoredObject(String path)
  {
    return new MonitoredFile(path);
  }

  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    // Variables are matched by name, and any name other than attributes or contents yields an
    // empty DataTable.
    if (vd.getName().equals(this.attributesVariableName()))
    {
      return createMonitoredObject(getPath()).getAttributesDataTable(this);
    }
    else if (vd.getName().equals(this.contentsVariableName()))
    {
      if (getIncrementalReading())
      {
        // Order matters: the reader starts from the stored offset and previous size, reads, and
        // only then are its new offset and size stored. If the read throws, the stored state is
        // left as it was, so the next poll starts from the same point.
        IncrementalReader reader = new IncrementalReader(getCurrentReadPosition(), getMaxReadSize(), getPreviousFileSize(), getBacklog());
        DataTable dt = createMonitoredObject(getPath()).getContentsDataTable(this, reader);

        setCurrentReadPosition(reader.getOffset());
        setPreviousFileSize(reader.getSize());

        return dt;
      }
      else
      {
        // Without incremental reading, the whole file is read on every poll.
        return createMonitoredObject(getPath()).getContentsDataTable(this);
      }
    }
    
    return new DataTable();
  }

  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException
  {
    // Only the contents variable is written, and a write to any other variable is ignored; the new
    // text replaces the whole file.
    if (vd.getName().equals(this.contentsVariableName()))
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

  public String getPath() throws DeviceException
  {
    try
    {
      // Wraps ContextException in DeviceException so that connect, which may only throw
      // DeviceException, can read the path.
      return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getString(VF_PATH);
    }
    catch (ContextException ex)
    {
      throw new DeviceException(ex);
    }
  }

  public Boolean getReadContents() throws ContextException
  {
    // Reads from the first record of connectionProperties as seen by the caller controller; the
    // other property getters follow the same pattern.
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_READ_CONTENTS);
  }

  private boolean getIncrementalReading() throws ContextException
  {
    // incrementalReading field may be absent in properties saved before it was introduced
    try
    {
      return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_INCREMENTAL_READING);
    }
    catch (IllegalArgumentException exc)
    {
      return false;
    }
  }

  private long getMaxReadSize() throws ContextException
  {
    // maxReadSize and backlog have no fallback for an absent field; their only callers are on the
    // incremental branch, reached after getIncrementalReading has returned true.
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getLong(VF_MAX_READ_SIZE);
  }

  private long getBacklog() throws ContextException
  {
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getLong(VF_BACKLOG);
  }

  public Boolean getAllowEditing() throws ContextException
  {
    // Incremental reading overrides the stored allowEditing flag and forces false.
    if (getIncrementalReading())
    {
      return false;
    }

    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_ALLOW_EDITING);
  }

  public Boolean getCalculateChecksum() throws ContextException
  {
    // MonitoredFile.getAttributesDataTable reads this to decide whether to compute the checksum.
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_CALCULATE_CHECKSUM);
  }

  private long getCurrentReadPosition() throws ContextException
  {
    return getDeviceContext().getVariable(VF_LOCAL_VARIABLES, getDeviceContext().getCallerController()).rec().getLong(VF_CURRENT_READ_POSITION);

  }

  private boolean setCurrentReadPosition(long currentReadPosition) throws ContextException
  {

    // Updates only this field of the localVariables record, through the caller controller.
    return getDeviceContext().setVariableField(VF_LOCAL_VARIABLES, VF_CURRENT_READ_POSITION, currentReadPosition, getDeviceContext().getCallerController());
  }

  private long getPreviousFileSize() throws ContextException
  {
    // After each incremental read, this is set from reader.getSize().
    return getDeviceContext().getVariable(VF_LOCAL_VARIABLES, getDeviceContext().getCallerController()).rec().getLong(VF_PREVIOUS_FILE_SIZE);

  }

  private boolean setPreviousFileSize(long prevFileSize) throws ContextException
  {

    return getDeviceContext().setVariableField(VF_LOCAL_VARIABLES, VF_PREVIOUS_FILE_SIZE, prevFileSize, getDeviceContext().getCallerController());
  }

  public Boolean getRecursive() throws ContextException
  {
    // Fixed to false; the driver covers one file, and check requires it to be a regular file.
    return false;
  }

  public static Logger getLogger()
  {
    return LOG_FILE_DEVICE;
  }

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
