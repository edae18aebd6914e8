/*
 * Configures the file device driver base for a local folder. It supplies the connection-properties
 * format, which holds the path, the read-contents flag, the recursion flag and a nested
 * include-filter table. It also creates a MonitoredFolder for each path and hands out the folder
 * attribute and contents formats. Recursion and the filter are read from the connectionProperties
 * variable of the device context on every call, so property edits apply to the next listing.
 * FileFilterFactory turns the filter table into a FileFilter.
 */
package com.renretec.linkserver.plugin.device.folder;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.file.FileDeviceDriver;

import java.io.FileFilter;

public class FolderDeviceDriver extends FileDeviceDriver
{
  public static final String DEVICE_TYPE = "folder";
  
  public static final String VF_RECURSIVE = "recursive";
  public static final String VF_FILES_TO_INCLUDE = "filesToInclude";
  
  private static final TableFormat VFT_FOLDER_DEVICE_PROPERTIES = new TableFormat(1, 1);
  
  static
  {
    VFT_FOLDER_DEVICE_PROPERTIES.addField(FieldFormat.create("path", 'S', Lres.get().getString("path")));
    VFT_FOLDER_DEVICE_PROPERTIES.addField(FieldFormat.create("readContents", 'B', Lres.get().getString("readContents"), true));
    VFT_FOLDER_DEVICE_PROPERTIES.addField(FieldFormat.create(VF_RECURSIVE, 'B', Lres.get().getString("recursive")));
    // Referencing FileFilterFactory's format here initializes that class before this static block
    // completes.
    VFT_FOLDER_DEVICE_PROPERTIES.addField(FieldFormat.create(VF_FILES_TO_INCLUDE, 'T', Lres.get().getString("filesToInclude"), new DataTable(FileFilterFactory.FORMAT_FILTER, true)));
  }
  
  public FolderDeviceDriver()
  {
    // Passes a localized display name and the properties format to the base driver.
    super(Lres.get().getString("localFolder"), VFT_FOLDER_DEVICE_PROPERTIES);
  }
  
  @Override
  public MonitoredFolder createMonitoredObject(String path)
  {
    return new MonitoredFolder(path);
  }

  public String attributesVariableName()
  {
    return "attributes";
  }
  
  public String contentsVariableName()
  {
    return "contents";
  }
  
  public void writeVariableValue(VariableDefinition vd, DataTable value) throws ContextException, DeviceException
  {
    
  }

  public String deviceType()
  {
    return DEVICE_TYPE;
  }

  public String propertiesVariableHelpId()
  {
    return "ls_drivers_local_folder";
  }
  
  public Boolean getAllowEditing() throws ContextException
  {
    return false;
  }
  
  @Override
  public Boolean getRecursive() throws ContextException
  {
    // Reads the recursive field from the record of the connectionProperties variable, as seen by
    // the context's caller controller; the field is declared in VFT_FOLDER_DEVICE_PROPERTIES
    // above.
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getBoolean(VF_RECURSIVE);
  }
  
  public DataTable getFilesToIncludeTable() throws ContextException
  {
    return getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec().getDataTable(VF_FILES_TO_INCLUDE);
  }

  @Override
  public FileFilter getFilter() throws ContextException
  {
    // Builds a new filter from the current filesToInclude table on each call instead of caching
    // one.
    return FileFilterFactory.createFilter(getFilesToIncludeTable());
  }
  
  @Override
  public TableFormat contentsVariableFormat()
  {
    // MonitoredFolder fills its contents table using this format, so the field names it writes
    // must exist here.
    return MonitoredFolder.VFT_FOLDER_CONTENTS;
  }
  
  public TableFormat attibutesVariableFormat()
  {
    return MonitoredFolder.VFT_FOLDER_ATTRIBUTES;
  }
  
  public String propertiesDescriptionString()
  {
    return Lres.get().getString("localFolderProperties");
  }
  
  public String contentsDescriptionString()
  {
    return Lres.get().getString("folderContents");
  }
  
  public String attributesDescriptionString()
  {
    return Lres.get().getString("folderAttributes");
  }
}
