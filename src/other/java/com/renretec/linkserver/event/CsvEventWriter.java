/*
 * Appends events as comma-separated rows to a file named after the configuration in the server
 * home directory. The file is opened lazily in append mode on the first write. Each write emits
 * one row and flushes it, and terminate closes the writer if it was ever opened.
 */
package com.renretec.linkserver.event;

import com.csvreader.CsvWriter;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.config.EventWriterConfiguration;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CsvEventWriter extends AbstractEventWriter {
  
  private static final String CSV_FILE_EXTENSION = ".csv";

  private CsvWriter writer;

  public CsvEventWriter(EventWriterConfiguration configuration) throws ContextException {
    super(configuration);
  }

  public synchronized void write(Event ev) throws EventHandlingException {
    // If opening fails, writer stays null, so the next write tries again.
    if (writer == null) {
      String fileName = getConfiguration().getName() + CSV_FILE_EXTENSION;
      try {
        // Append mode keeps rows from earlier runs.
        FileOutputStream fos = new FileOutputStream(LinkServer.getRuntimeConfig().getHomeDirectory() + fileName, true);
        writer = new CsvWriter(new OutputStreamWriter(fos), ',');
      } catch (FileNotFoundException ex) {
        throw new EventHandlingException(ex);
      }
    }

    try {
      writer.write(String.valueOf(ev.getId()));
      writer.write(DateUtils.createDateFormatter().format(ev.getCreationtime()));
      writer.write(ev.getContext());
      writer.write(ev.getName());
      writer.write(String.valueOf(ev.getLevel()));
      // Field values follow the five fixed columns only when the data table has a record;
      // otherwise the row holds just those five.
      if (ev.getData() !=  null && ev.getData().getRecordCount() > 0) {
        for (FieldFormat ff : ev.getData().getFormat()) {
          writer.write(ff.valueToString(ev.getData().rec().getValue(ff.getName())));
        }
      }

      writer.endRecord();

      // Flushing after each event keeps the file current, at the cost of one flush per row.
      writer.flush();
    } catch (IOException ex) {
      throw new EventHandlingException(ex);
    }
  }

  public void terminate() {
    if (writer != null) {
      writer.close();
    }
  }
}
