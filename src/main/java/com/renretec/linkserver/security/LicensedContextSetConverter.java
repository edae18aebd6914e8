/*
 * Writes a map of plugin ids to descriptions as XStream child elements and reads it back. marshal
 * writes one plugin element per entry, with the map value in the description attribute and the key
 * as the element text. unmarshal walks the children of the current node and rebuilds a HashMap
 * from that same layout.
 */
package com.renretec.linkserver.security;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

public class LicensedContextSetConverter implements Converter
{
    public static final String PLUGIN = "plugin";
    public static final String DESCRIPTION = "description";

    @Override
    public boolean canConvert(Class type)
    {
        return Map.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        HashMap<String, String> plugins = (HashMap<String, String>) source;

        // Entries come out in HashMap iteration order, so the order of elements in the XML is not
        // fixed.
        for(Map.Entry<String, String> plugin : plugins.entrySet())
        {
            writer.startNode(PLUGIN);
            writer.addAttribute(DESCRIPTION, plugin.getValue());
            writer.setValue(plugin.getKey());
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        HashMap<String, String> plugins = new HashMap<>();

        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            // Element text becomes the key and the description attribute the value. A repeated
            // text keeps the last description read, and a missing attribute gives a null value.
            plugins.put(reader.getValue(), reader.getAttribute(DESCRIPTION));
            // moveUp returns to the parent so that hasMoreChildren looks at the next sibling.
            reader.moveUp();
        }

        return plugins;
    }
}
