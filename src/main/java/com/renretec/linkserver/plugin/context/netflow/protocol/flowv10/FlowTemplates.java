/*
 * One shared instance from get() keeps, for each exporter key, a map from template id to template,
 * and that inner map is created with the exporter's first template. Parsers call add while reading
 * template sets and getTemplate before decoding data records, so records that arrive before their
 * template cannot be decoded.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol.flowv10;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The templates received from each exporter, by template id. A template received again replaces
 * the earlier one of the same id.
 */
public class FlowTemplates
{
  private static final FlowTemplates INSTANCE = new FlowTemplates();
  
  private final Map<String, Map<Integer, FlowTemplate>> templates = new ConcurrentHashMap<String, Map<Integer, FlowTemplate>>();
  
  public static FlowTemplates get()
  {
    return INSTANCE;
  }
  
  public void add(String exporter, FlowTemplate template)
  {
    Map<Integer, FlowTemplate> map = templates.get(exporter);
    if (map == null)
    {
      map = new ConcurrentHashMap<Integer, FlowTemplate>();
      templates.put(exporter, map);
    }
    map.put(template.getTemplateId(), template);
  }
  
  /**
   * Null when the exporter has not sent that template yet.
   */
  public FlowTemplate getTemplate(String exporter, int templateId)
  {
    Map<Integer, FlowTemplate> map = templates.get(exporter);
    return map != null ? map.get(templateId) : null;
  }
}
