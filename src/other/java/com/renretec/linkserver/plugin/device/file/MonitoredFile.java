/*
 * Turns the file at a stored path into DataTables for the driver: attributes (modification time,
 * size, optional Adler-32 checksum) and text contents. It also writes text contents back to the
 * file. Each method builds a fresh File from the path, so results reflect the disk at call time.
 * check rejects paths that are missing or are not regular files, and both connect and
 * getAttributesDataTable call it first.
 */
package com.renretec.linkserver.plugin.device.file;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

public class MonitoredFile
{
  protected static final String VF_SIZE = "size";

  protected static final String VF_MODIFICATION_TIME = "modificationTime";
  protected static final String VF_CONTENTS = "contents";
  protected static final String VF_CHECKSUM = "checksum";

  /**
   * The anonymous subclass's initializer adds the fields. Checksum is nullable because it is set
   * to null when checksums are disabled.
   */
  public static final TableFormat VFT_FILE_ATTRIBUTES = new TableFormat(1, 1)
  {
    {
      addField(FieldFormat.create(VF_MODIFICATION_TIME, 'D', Lres.get().getString("lastModificationTime")));
      addField(FieldFormat.create(VF_SIZE, 'L', Lres.get().getString("size")));
      addField(FieldFormat.create(VF_CHECKSUM, 'L', Lres.get().getString("checksum")).setNullable(true));
    }
  };

  public static final TableFormat VFT_FILE_CONTENTS = new TableFormat(1, 1);

  static
  {
    FieldFormat fieldFormat = FieldFormat.create(VF_CONTENTS, 'S', Lres.get().getString("contents"));
    fieldFormat.setEditor("text");
    VFT_FILE_CONTENTS.addField(fieldFormat);
  }

  protected String path;

  public MonitoredFile(String pathString)
  {
    this.path = pathString;
  }

  public DataTable getAttributesDataTable(FileDeviceDriver driver) throws DeviceException, ContextException
  {
    // Without this check, a missing file would report modification time 0 (the epoch) and size 0
    // instead of raising a localized error.
    check();
    DataRecord record = new DataRecord(driver.attibutesVariableFormat());

    File f = new File(path);

    record.setValue(VF_MODIFICATION_TIME, new Date(f.lastModified()));
    record.setValue(VF_SIZE, f.length());

    // If the path is not a regular file, the checksum field is left unset.
    if (f.isFile())
    {
      record.setValue(VF_CHECKSUM, driver.getCalculateChecksum() ? checkSumOf(f) : null);
    }

    return record.wrap();
  }

  private Long checkSumOf(File f) throws DeviceException
  {
    try
    {
      // The checksum covers the whole file; the 128-byte buffer only sets the read chunk size.
      CheckedInputStream cis = new CheckedInputStream(new FileInputStream(f), new Adler32());

      try
      {
        final byte[] tempBuf = new byte[128];

        // Reading the whole stream updates the checksum
        while (cis.read(tempBuf) >= 0)
        {
        }

        // An Adler-32 value fits in 32 bits and is returned unsigned inside a long.
        return cis.getChecksum().getValue();
      }
      finally
      {
        // Closing in finally releases the handle even when a read fails; an IOException from close
        // also becomes a DeviceException.
        cis.close();
      }
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errCalculatingChecksum") + f, ex);
    }
  }

  public void check() throws DeviceException
  {
    File f = new File(path);
    if (!f.exists())
    {
      // The path is passed as the MessageFormat argument of the localized message.
      throw new DeviceException(MessageFormat.format(Lres.get().getString("errDoesNotExist"), path));
    }
    isOfCorrectType(f);
  }

  /**
   * Despite the name, this method returns nothing and throws when the path is not a regular file.
   */
  public void isOfCorrectType(File f) throws DeviceException
  {
    if (!f.isFile())
    {
      throw new DeviceException(MessageFormat.format(Lres.get().getString("errNotAFile"), path));
    }
  }

  public DataTable getContentsDataTable(FileDeviceDriver driver) throws DeviceException, ContextException
  {
    try
    {
      // check is not called here, so a missing file surfaces only if reading throws IOException.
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

  public void setContents(DataTable value) throws DeviceException
  {
    FileWriter f = null;
    try
    {
      // FileWriter truncates an existing file or creates a new one, and encodes text with the
      // platform default charset.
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
        if (f != null)
        {
          // Closing flushes the written text. If write already threw, an exception thrown here
          // replaces the earlier one.
          f.close();
        }
      }
      catch (IOException ex)
      {
        throw new DeviceException(Lres.get().getString("errClosingFile") + ex.getMessage(), ex);
      }
    }
  }
}
