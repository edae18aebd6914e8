package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class ThreadUtils
{
  public static final TableFormat STACK_TRACE_FORMAT = new TableFormat();
  
  static
  {
    STACK_TRACE_FORMAT.addField("<class><S><D=" + Cres.get().getString("class") + ">");
    STACK_TRACE_FORMAT.addField("<method><S><D=" + Cres.get().getString("method") + ">");
    STACK_TRACE_FORMAT.addField("<file><S><F=N><D=" + Cres.get().getString("file") + ">");
    STACK_TRACE_FORMAT.addField("<line><I><D=" + Cres.get().getString("line") + ">");
  }
  
  /**
   * One record per stack frame, innermost first. A line number below 0 means it is not known.
   */
  public static DataTable createStackTraceTable(StackTraceElement[] elements)
  {
    DataTable res = new SimpleDataTable(STACK_TRACE_FORMAT);
    
    if (elements != null)
    {
      for (StackTraceElement el : elements)
      {
        DataRecord rec = res.addRecord();
        rec.addString(el.getClassName());
        rec.addString(el.getMethodName());
        rec.addString(el.getFileName());
        rec.addInt(el.getLineNumber());
      }
    }
    
    return res;
  }
}
