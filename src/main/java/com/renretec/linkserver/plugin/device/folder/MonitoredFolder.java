/*
 * Lists a monitored folder's entries for a file device driver and turns them into data tables. It
 * checks that the path is a directory, then walks the folder's entries through the driver's
 * filter, optionally descending into subfolders. getAttributesDataTable adds the total size and
 * entry count to the parent's attribute record, but only when the driver's readContents setting is
 * on. getContentsDataTable builds one row per entry with its type, its path relative to the folder
 * and its size. Both go through getAllFiles, which lists the disk again on every call, so nothing
 * is cached between calls.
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

  /**
   * Size and file count are nullable because getAttributesDataTable stores null in both when the
   * driver does not read folder contents.
   */
  public static final TableFormat VFT_FOLDER_ATTRIBUTES = new TableFormat(1, 1);
  static
  {
    VFT_FOLDER_ATTRIBUTES.addField(FieldFormat.create("modificationTime", 'D', Lres.get().getString("lastModificationTime")));
    VFT_FOLDER_ATTRIBUTES.addField(FieldFormat.create("size", FieldFormat.LONG_FIELD, Lres.get().getString("size")).setNullable(true).setEditor("bytes"));
    VFT_FOLDER_ATTRIBUTES.addField(FieldFormat.create(VF_FILE_COUNT, FieldFormat.INTEGER_FIELD, Lres.get().getString("fileCount")).setNullable(true));
  }

  public static final TableFormat VFT_FOLDER_CONTENTS = new TableFormat();
  static
  {
    // True marks a folder and false a file, matching what createContentsDataTable stores from
    // isDirectory.
    VFT_FOLDER_CONTENTS.addField(FieldFormat.create(VF_ITEM_TYPE, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("itemType")).setSelectionValues(
        new HashMap<Object, String>()
        {
          {
            put(true, Lres.get().getString("folder"));
            put(false, Lres.get().getString("file"));
          }
        }).setExtendableSelectionValues(false));
    VFT_FOLDER_CONTENTS.addField(FieldFormat.create(VF_ITEM_PATH, FieldFormat.STRING_FIELD, Lres.get().getString("itemRelativePath")));
    // Nullable because folder rows never get a size.
    VFT_FOLDER_CONTENTS.addField(FieldFormat.create(VF_ITEM_SIZE, FieldFormat.LONG_FIELD, Lres.get().getString("itemSize")).setNullable(true));
  }

  public MonitoredFolder(String pathString)
  {
    super(pathString);
  }

  /**
   * Fails with a DeviceException naming the path whenever the given file is not a directory.
   */
  public void isOfCorrectType(File f) throws DeviceException
  {
    if (!f.isDirectory())
    {
      throw new DeviceException(MessageFormat.format(Lres.get().getString("errNotAFolder"), path));
    }
  }

  @Override
  public DataTable getAttributesDataTable(FileDeviceDriver driver) throws DeviceException, ContextException
  {
    DataTable data = super.getAttributesDataTable(driver);
    // The size is the sum of length over every listed entry that passed the filter, folders
    // included. Each of these two lines walks the folder separately.
    data.rec().setValue("size", driver.getReadContents().booleanValue() ? getTotalSize(getAllFiles(driver.getFilter(), driver.getRecursive().booleanValue())) : null);
    data.rec().setValue(VF_FILE_COUNT, driver.getReadContents().booleanValue() ? getAllFiles(driver.getFilter(), driver.getRecursive().booleanValue()).size() : null);
    return data;
  }

  private Long getTotalSize(List<File> files)
  {
    // An empty list gives 0; lengths of 10 and 20 bytes give 30.
    Long size = 0L;
    for (File eachFile : files)
    {
      size += eachFile.length();
    }
    return size;
  }

  public DataTable getContentsDataTable(FileDeviceDriver fileDeviceDriver) throws DeviceException, ContextException
  {
    List<File> allFiles = getAllFiles(fileDeviceDriver.getFilter(), fileDeviceDriver.getRecursive().booleanValue());
    DataTable contents = createContentsDataTable(allFiles, fileDeviceDriver);
    return contents;
  }

  private List<File> getAllFiles(FileFilter filter, boolean recursive) throws DeviceException
  {
    List<File> allFiles = new LinkedList<File>();
    addFilesInToFilteredBy(new File(path), allFiles, filter, recursive);
    return allFiles;
  }

  private DataTable createContentsDataTable(List<File> files, FileDeviceDriver fileDeviceDriver)
  {
    // Rows follow the driver's contents format rather than VFT_FOLDER_CONTENTS directly, so that
    // format must contain the three item fields set below.
    DataTable dt = new DataTable(fileDeviceDriver.contentsVariableFormat());
    for (File eachFile : files)
    {
      DataRecord record = dt.addRecord();
      boolean isFolder = eachFile.isDirectory();
      record.setValue(VF_ITEM_TYPE, isFolder);
      record.setValue(VF_ITEM_PATH, getRelativePath(eachFile));
      if (!isFolder)
      {
        record.setValue(VF_ITEM_SIZE, eachFile.length());
      }
    }
    return dt;
  }

  public String getRelativePath(File eachFile)
  {
    String fullPath = eachFile.getPath();
    // The prefix ends with the folder path's own separator: a backslash where the path has one,
    // else the platform's, matching the paths that listFiles returns.
    String separator = path.indexOf('\\') >= 0 ? "\\" : File.separator;
    // With path C:\data and entry C:\data\a\b.txt, the prefix is C:\data\ and the result is
    // a\b.txt. A path already ending in a backslash gets no second one.
    String prefix = path + (path.endsWith(separator) ? "" : separator);
    if (!fullPath.startsWith(prefix))
    {
      // An entry outside the folder keeps its full path instead of being cut.
      return fullPath;
    }
    return fullPath.substring(prefix.length());
  }

  private void addFilesInToFilteredBy(File file, List<File> filesCollection, FileFilter filter, boolean recursive) throws DeviceException
  {
    addFilesInToFilteredBy(file, filesCollection, filter);
    if (!recursive)
    {
      return;
    }

    // Descent uses an unfiltered listing, so subfolders that the filter rejects are still
    // searched. A folder's own matches come before those of its subfolders.
    List<File> files = getFileList(file, null);
    for (File eachFile : files)
    {
      if (eachFile.isDirectory())
      {
        addFilesInToFilteredBy(eachFile, filesCollection, filter, recursive);
      }
    }
  }

  private void addFilesInToFilteredBy(File file, List<File> filesCollection, FileFilter filter) throws DeviceException
  {
    List<File> files = getFileList(file, filter);
    for (File eachFile : files)
    {
      filesCollection.add(eachFile);
    }
  }

  private List<File> getFileList(File file, FileFilter filter) throws DeviceException
  {
    // listFiles returns null when the file is not a directory or cannot be read. Any such
    // subfolder therefore aborts the whole walk with a DeviceException.
    File[] array = (filter == null) ? file.listFiles() : file.listFiles(filter);
    if (array == null)
    {
      throw new DeviceException(Lres.get().getString("errDoesNotExist"));
    }
    return Arrays.asList(array);
  }
}
