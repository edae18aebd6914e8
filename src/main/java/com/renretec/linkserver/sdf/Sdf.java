package com.renretec.linkserver.sdf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Sdf implements Iterable<SdfEntry>
{
  public static final String SDF_ELEMENTS_SEPARATOR = ";";
  public static final String SDF_ELEMENT_NAME_VALUE_SEPARATOR = "=";
  public static final String SDF_EL_NAME_NAME = "I";
  public static final String SDF_EL_NAME_DESCRIPTION = "D";
  public static final String SDF_EL_NAME_TYPE = "T";
  public static final String SDF_EL_NAME_SELECTION_VALUES = "O";
  public static final String SDF_EL_NAME_CONTROL = "C";
  public static final String SDF_GROUP_NAME_PREFIX = "$";
  public static final String SDF_SELECTION_VALUES_SEPARATOR = "/";
  public static final String SDF_CONTROL_NAME_STATIC = "STATIC";
  private List<SdfEntry> entries = new LinkedList<SdfEntry>();

  public void addEntry(String source)
  {
    try
    {
      // An empty line adds nothing; a null source throws inside the try and is only logged.
      if (source.length() == 0)
      {
        return;
      }
      String[] elems = source.split(SDF_ELEMENTS_SEPARATOR);
      Map<String, String> elements = new LinkedHashMap<String, String>();
      for (String elem : elems)
      {
        if (elem.length() != 0)
        {
          // Limit 2 keeps any further "=" in the value, e.g. "D=a=b" gives name D and value "a=b";
          // a repeated name overwrites the earlier value.
          String[] nameVal = elem.split(SDF_ELEMENT_NAME_VALUE_SEPARATOR, 2);
          if (nameVal.length < 2)
          {
            throw new Exception("Invalid element '" + elem + "' in SDF entry: " + source);
          }
          elements.put(nameVal[0].trim(), nameVal[1].trim());
        }
      }
      String name = elements.get(SDF_EL_NAME_NAME);
      if (name == null)
      {
        throw new Exception(
            "Name element ('" + SDF_EL_NAME_NAME + "') not found in SDF entry: " + source);
      }
      // For "I=$Net;D=Network" the name is "$Net", so a group entry is added.
      if (name.startsWith(SDF_GROUP_NAME_PREFIX))
      {
        entries.add(new GroupSdfEntry(elements));
      } else
      {
        entries.add(new NormalSdfEntry(elements));
      }
    } catch (Exception ex)
    {
      // A malformed line is logged and skipped rather than thrown, so callers keep reading the
      // following lines.
      Logger.getLogger("ag.device_server").warn("Error constructing SDF entry from string: " + source, ex);
    }
  }

  public Iterator<SdfEntry> iterator()
  {
    return entries.iterator();
  }
}
