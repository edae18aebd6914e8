/*
 * Shorthands that forward to XMLEncodingHelper. The overloads fill in a null caller and context
 * manager, and a fixed XMLEncodingSettings, before the full encode is reached.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingSettings;

/**
 * Shorthands for the XML form of tables (see XMLEncodingHelper).
 */
public class EncodingUtils
{
  public static String encodeToXML(DataTable table) throws Exception
  {
    return encodeToXML(table, null, null);
  }
  
  public static String encodeToXML(DataTable table, CallerController caller, ContextManager contextManager) throws Exception
  {
    // Encodes with the settings built here; pass settings explicitly to the four-argument form to
    // use others.
    return encodeToXML(table, caller, contextManager, new XMLEncodingSettings(true, null, true, null));
  }
  
  public static String encodeToXML(DataTable table, CallerController caller, ContextManager contextManager, XMLEncodingSettings settings) throws Exception
  {
    return XMLEncodingHelper.encodeToXML(table, caller, contextManager, settings);
  }
  
  public static DataTable decodeFromXML(String xml) throws Exception
  {
    // Decodes with the charset name UTF-8 and null as the third argument.
    return XMLEncodingHelper.decodeFromXML(xml, "UTF-8", null);
  }
}
