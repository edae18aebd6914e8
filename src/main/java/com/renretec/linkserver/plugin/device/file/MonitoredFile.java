/*
 * Wraps one path and reads or writes that file on demand, holding no open handle between calls.
 * check rejects a missing path or anything that is not a regular file; connect uses it, and so
 * does attribute reading. Attributes come from java.io.File plus an optional Adler-32 checksum.
 * Contents are read either whole or through an IncrementalReader over a RandomAccessFile adapter,
 * and setContents overwrites the file.
 */
package com.renretec.linkserver.plugin.device.file;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.IncrementalReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Date;

public class MonitoredFile
{
  protected static final String VF_SIZE = "size";
  protected static final String VF_MODIFICATION_TIME = "modificationTime";
  protected static final String VF_CONTENTS = "contents";
  protected static final String VF_CHECKSUM = "checksum";
  
  /**
   * Single attribute record holding modification time, size and checksum; the checksum is left
   * null when checksum calculation is off.
   */
  public static final TableFormat VFT_FILE_ATTRIBUTES = new TableFormat(1, 1)
  {
    {
      addField(FieldFormat.create(VF_MODIFICATION_TIME, 'D', Lres.get().getString("lastModificationTime")));
      addField(FieldFormat.create(VF_SIZE, 'L', Lres.get().getString("size")).setNullable(true).setEditor("bytes"));
      addField(FieldFormat.create(VF_CHECKSUM, 'L', Lres.get().getString("checksum")).setNullable(true));
    }
  };
  
  public static final TableFormat VFT_FILE_CONTENTS = new TableFormat(1, 1);
  
  protected String path;

  static
  {
    FieldFormat ff = FieldFormat.create(VF_CONTENTS, 'S', Lres.get().getString("contents"));
    ff.setEditor("text");
    VFT_FILE_CONTENTS.addField(ff);
  }
  
  public MonitoredFile(String pathString)
  {
    path = pathString;
  }
  
  public DataTable getAttributesDataTable(FileDeviceDriver driver) throws DeviceException, ContextException
  {
    // check runs first because File.lastModified and File.length return 0 for a missing file
    // instead of failing.
    check();
    DataRecord record = new DataRecord(driver.attibutesVariableFormat());
    
    File f = new File(path);
    record.setValue(VF_MODIFICATION_TIME, new Date(f.lastModified()));
    record.setValue(VF_SIZE, f.length());
    // With checksums disabled the field is set to null explicitly rather than left out.
    if (f.isFile()) record.setValue(VF_CHECKSUM, driver.getCalculateChecksum() ? checkSumOf(f) : null);
    
    return record.wrap();
  }
  
  private Long checkSumOf(File f) throws DeviceException
  {
    Long sum = FileUtils.makeChecksumAdler32(f);
    // A null checksum (also a file that cannot be opened) is turned into a DeviceException, so
    // callers never get a null return from this method.
    if (sum == null) throw new DeviceException(Lres.get().getString("errCalculatingChecksum") + f);
    return sum;
  }
  
  public void check() throws DeviceException
  {
    File f = new File(path);
    
    if (!f.exists()) 
      throw new DeviceException(MessageFormat.format(Lres.get().getString("errDoesNotExist"), path));

    isOfCorrectType(f);
  }

  public void isOfCorrectType(File f) throws DeviceException
  {
    // The message reports the stored path, not the path of the File argument.
    if (!f.isFile()) 
      throw new DeviceException(MessageFormat.format(Lres.get().getString("errNotAFile"), path));
  }
  
  public DataTable getContentsDataTable(FileDeviceDriver driver) throws DeviceException, ContextException
  {
    try
    {
      // Reads the whole file on each call; an IOException becomes a DeviceException carrying its
      // message.
      String contents = FileUtils.readTextFile(path);
      
      DataRecord record = new DataRecord(VFT_FILE_CONTENTS);
      record.addString(contents);
      
      return record.wrap();
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errReadingFileContents") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Inner adapter that lets IncrementalReader seek in, read and measure a RandomAccessFile by
   * plain delegation; read returns -1 at end of file, as RandomAccessFile does.
   */
  class RAFSeekableFile implements IncrementalReader.SeekableFile
  {
    RandomAccessFile file;

    RAFSeekableFile(RandomAccessFile file)
    {
      this.file = file;
    }

    public void seek(long pos) throws IOException
    {
      file.seek(pos);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      return file.read(b, off, len);
    }

    public long length() throws IOException
    {
      return file.length();
    }
  }

  
  public DataTable getContentsDataTable(FileDeviceDriver driver, IncrementalReader reader) throws DeviceException, ContextException
  {
    try
    {
      // A missing file shows up here as FileNotFoundException, which is an IOException and is
      // reported as a DeviceException; check is not called on this path.
      reader.setFile(new RAFSeekableFile(new RandomAccessFile(path, "r")));

      String contents = reader.readFileToString();

      DataRecord record = new DataRecord(VFT_FILE_CONTENTS);
      record.addString(contents);

      return record.wrap();
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errReadingFileContents") + ex.getMessage(), ex);
    }
  }
  
  public void setContents(DataTable value) throws DeviceException
  {
    FileWriter f = null;
    try
    {
      // FileWriter given only a path truncates the file and writes with the platform default
      // charset, so the first record's contents string replaces everything.
      f = new FileWriter(path);
      f.write(value.rec().getString(VF_CONTENTS));
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errWritingFileContents") + ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        // Close runs in finally even after a failed write, and a failed close is reported as its
        // own DeviceException.
        if (f != null) f.close();
      }
      catch (IOException ex)
      {
        throw new DeviceException(Lres.get().getString("errClosingFile") + ex.getMessage(), ex);
      }
    }
  }
}
