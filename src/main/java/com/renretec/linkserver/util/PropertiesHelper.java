/*
 * Converts between Properties and a two-column DataTable of string fields "property" and "value".
 * The column descriptions are looked up through Cres.get().getString when the class loads. The two
 * static methods are inverses over the pairs they carry.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Properties;

public class PropertiesHelper
{
  public final static String FIELD_VALUE = "value";
  public final static String FIELD_PROPERTY = "property";

  public final static TableFormat FORMAT = new TableFormat();

  static
  {
    FORMAT.addField("<" + FIELD_PROPERTY + "><S><D=" + Cres.get().getString(FIELD_PROPERTY) + ">");
    FORMAT.addField("<" + FIELD_VALUE + "><S><D=" + Cres.get().getString(FIELD_VALUE) + ">");
  }

  public static DataTable propertiesToTable(Properties properties)
  {
    DataTable res = new DataTable(FORMAT);

    // Records follow the key set's iteration order, which Properties does not fix; each value is
    // stored as its toString.
    for(Object property: properties.keySet())
    {
      res.addRecord().addString(property.toString()).addString(properties.get(property).toString());
    }

    return res;
  }

  public static Properties tableToProperties(DataTable table)
  {
    Properties res = new Properties();

    for(DataRecord rec: table)
    {
      // When two records share a property name, the value from the later record wins.
      res.put(rec.getString(FIELD_PROPERTY), rec.getString(FIELD_VALUE));
    }

    return res;
  }
}
