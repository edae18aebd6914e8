/*
 * Event writer that appends each event as one CSV row to a file in the server home directory,
 * named after the writer configuration with a .csv suffix. The file is opened on the first write
 * and stays open until terminate closes it. Because write is synchronized, rows from concurrent
 * callers do not interleave.
 */
package com.renretec.linkserver.event;

import com.csvreader.CsvWriter;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.linkserver.Server;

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

  
  @Override
  public synchronized void write(Event ev) throws EventHandlingException {
    if (writer == null){
      String fileName = getConfiguration().getName() + CSV_FILE_EXTENSION;
      try {        
        // The stream is opened in append mode, so rows from earlier runs are kept.
        FileOutputStream fos = new FileOutputStream(Server.getRuntimeConfig().getHomeDirectory() + fileName, true);
        writer = new CsvWriter(new OutputStreamWriter(fos), ',');        
      } catch (FileNotFoundException ex) {
        throw new EventHandlingException(ex);
      } 
    }
    
    try {
      // The fixed columns come first: id, formatted creation time, context, name and level. Data
      // fields follow only when the data has at least one record.
      writer.write(String.valueOf(ev.getId()));
      writer.write(DateUtils.createDateFormatter().format(ev.getCreationtime()));
      writer.write(ev.getContext());
      writer.write(ev.getName());
      writer.write(String.valueOf(ev.getLevel()));
      if (ev.getData() != null && ev.getData().getRecordCount() > 0){
        for (FieldFormat ff : ev.getData().getFormat()){
          // Only the first record is written, one column per field in format order.
          writer.write(ff.valueToString(ev.getData().rec().getValue(ff.getName())));
        }
        
      }
      writer.endRecord();
      // Flushing after each row puts it in the file even if terminate is never called.
      writer.flush();
    } catch (IOException ex) {
      throw new EventHandlingException(ex);
    }
  }

  
  @Override
  public void terminate(){
    if (writer != null)
      writer.close();
  }  
}
