/*
 * Converts a set of plugin ids to and from XStream's hierarchical format. Marshalling writes one
 * plugin element per entry, and unmarshalling reads the text of each child element back into a new
 * set.
 */
package com.renretec.linkserver.security;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Set;

public class PluginsConverter implements Converter
{
  public static final String PLUGIN = "plugin";

  // ////////////////////////////////////////////////////////
  // Public operations
  // ////////////////////////////////////////////////////////

  public boolean canConvert(Class type)
  {
    // Claims every Set type, so marshal expects the elements to be strings.
    return Set.class.isAssignableFrom(type);
  }

  @SuppressWarnings("unchecked")
  public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
  {
    Set<String> plugins = (Set<String>) source;

    for (String plugin : plugins)
    {
      writer.startNode(PLUGIN);
      writer.setValue(plugin);
      writer.endNode();
    }
  }

  public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
  {
    Set<String> plugins = new HashSet<String>();

    // Child element names are not checked, so any child counts as a plugin. Duplicate values
    // collapse in the HashSet, and the order is not kept.
    while (reader.hasMoreChildren())
    {
      reader.moveDown();
      plugins.add(reader.getValue());
      reader.moveUp();
    }

    return plugins;
  }
}
