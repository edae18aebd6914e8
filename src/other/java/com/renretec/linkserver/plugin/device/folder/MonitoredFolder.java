/*
 * Describes a watched folder for the file device driver. It lists the folder's entries through the
 * driver's filter, optionally descending into subfolders. From that list it fills size and entry
 * count into the base attributes record and builds a contents table of type, relative path and
 * size. Each request walks the disk again instead of caching a listing. Paths in the contents are
 * made relative to the folder path this object was created with.
 */
package com.renretec.linkserver.plugin.device.folder;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.file.FileDeviceDriver;
import com.renretec.linkserver.plugin.device.file.MonitoredFile;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MonitoredFolder extends MonitoredFile
{
  private static final String VF_FILE_COUNT = "fileCount";
  
  protected static final String VF_ITEM_TYPE = "itemType";
  protected static final String VF_ITEM_PATH = "itemPath";
  protected static final String VF_ITEM_SIZE = "itemSize";
  
  public static final TableFormat VFT_FOLDER_ATTRIBUTES = new TableFormat(1, 1);
  public static final TableFormat VFT_FOLDER_CONTENTS;
  
  static
  {
    VFT_FOLDER_ATTRIBUTES.addField(FieldFormat.create("modificationTime", 'D', Lres.get().getString("lastModificationTime")));
    VFT_FOLDER_ATTRIBUTES.addField(FieldFormat.create("size", 'L', Lres.get().getString("size")).setNullable(true));
    VFT_FOLDER_ATTRIBUTES.addField(FieldFormat.create(VF_FILE_COUNT, 'I', Lres.get().getString("fileCount")).setNullable(true));
    
    VFT_FOLDER_CONTENTS = new TableFormat();
    // The item type is a flag whose only allowed values are true for a folder and false for a
    // file, each with a localized label.
    VFT_FOLDER_CONTENTS.addField(FieldFormat.create(VF_ITEM_TYPE, 'B', Lres.get().getString("itemType")).setSelectionValues(new HashMap<Object, String>()
    {
      {
        put(true, Lres.get().getString("folder"));
        put(false, Lres.get().getString("file"));
      }
    }).setExtendableSelectionValues(false));
    VFT_FOLDER_CONTENTS.addField(FieldFormat.create(VF_ITEM_PATH, 'S', Lres.get().getString("itemRelativePath")));
    VFT_FOLDER_CONTENTS.addField(FieldFormat.create(VF_ITEM_SIZE, 'L', Lres.get().getString("itemSize")).setNullable(true));
  }
  
  public MonitoredFolder(String pathString)
  {
    super(pathString);
  }
  
  public void isOfCorrectType(File f) throws DeviceException
  {
    if (!f.isDirectory())
      throw new DeviceException(MessageFormat.format(Lres.get().getString("errNotAFolder"), path));
  }

  @Override
  public DataTable getAttributesDataTable(FileDeviceDriver driver) throws DeviceException, ContextException
  {
    DataTable data = super.getAttributesDataTable(driver);
    // Size and count stay null when the driver does not read contents, which is why both fields
    // are nullable.
    data.rec().setValue("size", driver.getReadContents() ? getTotalSize(getAllFiles(driver.getFilter(), driver.getRecursive())) : null);
    data.rec().setValue(VF_FILE_COUNT, driver.getReadContents() ? getAllFiles(driver.getFilter(), driver.getRecursive()).size() : null);
    return data;
  }
  
  /**
   * Adds up File.length() of each listed entry: lengths 10, 20 and 30 give 60, and an empty list
   * gives 0.
   */
  private Long getTotalSize(List<File> files)
  {
    Long size = 0L;
    for (File eachFile : files)
    {
      size += eachFile.length();
    }
    return size;
  }
  
  public DataTable getContentsDataTable(FileDeviceDriver aFileDeviceDriver) throws DeviceException, ContextException
  {
    List<File> allFiles = getAllFiles(aFileDeviceDriver.getFilter(), aFileDeviceDriver.getRecursive());    
    DataTable contents = createContentsDataTable(allFiles, aFileDeviceDriver);
    return contents;
  }

  private List<File> getAllFiles(FileFilter aFilter, boolean recursive) throws DeviceException
  {
    List<File> allFiles = new LinkedList<File>();    
    addFilesInToFilteredBy(new File(path), allFiles, aFilter, recursive);
    return allFiles;
  }
  
  private DataTable createContentsDataTable(List<File> files, FileDeviceDriver aFileDeviceDriver)
  {
    DataTable dt = new DataTable(aFileDeviceDriver.contentsVariableFormat());
    for (File eachFile : files)
    {
      DataRecord record = dt.addRecord();
      boolean isFolder = eachFile.isDirectory();
      record.setValue(VF_ITEM_TYPE, isFolder);
      record.setValue(VF_ITEM_PATH, getRelativePath(eachFile));
      // Only files get a size; a folder row leaves itemSize unset.
      if (!isFolder) record.setValue(VF_ITEM_SIZE, eachFile.length());
    }
    return dt;
  }

  public String getRelativePath(File eachFile)
  {
    String fullPath = eachFile.getPath();
    // Uses the path's own separator: a backslash where it has one, else the platform's. Example:
    // path "c:\a" and file "c:\a\b\f.txt" give "b\f.txt".
    String separator = path.indexOf('\\') >= 0 ? "\\" : File.separator;
    // The separator is appended only when missing, so c:\a and c:\a\ both give the prefix c:\a\.
    String prefix = path + (path.endsWith(separator) ? "" : separator);
    // Requiring the separator keeps c:\ab\f.txt from being cut by folder c:\a; paths outside the
    // prefix are returned whole.
    if (!fullPath.startsWith(prefix))
    {
      return fullPath;
    }
    return fullPath.substring(prefix.length());
  }

  private void addFilesInToFilteredBy(File file, List<File> filesCollection, FileFilter aFilter, boolean recursive) throws DeviceException
  {
    // Entries of this folder are added first, through the filter. Only then, when recursive, each
    // subfolder is walked depth-first, so a parent's entries come before its subfolders' entries.
    addFilesInToFilteredBy(file, filesCollection, aFilter);
    
    if(!recursive)
      return;
    
    // Subfolders to descend into are found without the filter, so a folder the filter rejects is
    // still searched, though it does not appear as an entry itself.
    List<File> files = getFileList(file, null);
    for (File eachFile : files)
    {
      if (eachFile.isDirectory())
        addFilesInToFilteredBy(eachFile, filesCollection, aFilter, recursive);
    }
  }

  private void addFilesInToFilteredBy(File file, List<File> filesCollection, FileFilter aFilter) throws DeviceException
  {
    List<File> files = getFileList(file, aFilter);
    for (File eachFile : files)
    {
      filesCollection.add(eachFile);
    }
  }

  private List<File> getFileList(File file, FileFilter aFilter) throws DeviceException
  {
    // listFiles returns null when the file is not a directory or cannot be read; that case is
    // reported here as a DeviceException.
    File[] array = (aFilter == null) ? file.listFiles() : file.listFiles(aFilter);
    if (array == null)
      throw new DeviceException(Lres.get().getString("errDoesNotExist"));
    return Arrays.asList(array);
  }
}
