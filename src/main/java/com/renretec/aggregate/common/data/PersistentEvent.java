/*
 * Flattens an Event into column values for storage. The constructor copies the plain fields,
 * encodes permissions to text, and encodes acknowledgements, enrichments, the data format and the
 * records to UTF-8 bytes. The keys map holds persistence binding values under their bare names,
 * while the static helpers build a binding and its prefixed column name. getKey and setKey accept
 * either spelling, so column-based and binding-based callers meet on one entry. clone copies that
 * map so a clone can change keys independently.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.PersistenceBinding;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * An event as a database row: plain columns, the data format and records as encoded text (UTF-8),
 * acknowledgements and enrichments as encoded tables, and the values of persistence bindings by
 * name (columns "key_" + name).
 */
public class PersistentEvent implements Cloneable
{
  public static final String KEY_PREFIX = "key_";
  
  private Long id;
  private String context;
  private String name;
  private Date creationtime;
  private Date expirationtime;
  private Integer level;
  private String permissions;
  private Integer count;
  private byte[] ack;
  private byte[] enrichments;
  private byte[] format;
  private byte[] data;
  private Map<String, Object> keys = new HashMap<String, Object>();
  
  public PersistentEvent()
  {
  }
  
  public PersistentEvent(Event event, EventDefinition definition)
  {
    id = event.getId();
    context = event.getContext();
    // The event's own name wins; the definition's name is used only when the event has none, and
    // the result is null when both are missing.
    name = event.getName() != null ? event.getName() : definition != null ? definition.getName() : null;
    creationtime = event.getCreationtime();
    expirationtime = event.getExpirationtime();
    // The int level is boxed, so a converted event never has a null level.
    level = event.getLevel();
    permissions = event.getPermissions() != null ? event.getPermissions().encode() : null;
    count = event.getCount();
    // Empty acknowledgements and enrichments leave ack and enrichments null instead of storing an
    // empty encoded table.
    if (event.getAcknowledgements() != null && !event.getAcknowledgements().isEmpty())
    {
      ack = bytes(event.getAcknowledgementsTable().encode());
    }
    // getEnrichmentsTable never returns null, so no null check is needed here.
    if (event.getEnrichmentsTable().getRecordCount() > 0)
    {
      enrichments = bytes(event.getEnrichmentsTable().encode());
    }
    DataTable table = event.getData();
    if (table != null)
    {
      // The format is stored apart, and the records are encoded without it, as in
      // PersistentDataTable.
      format = bytes(table.getFormat().encode(false));
      ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
      settings.setEncodeFormat(false);
      data = bytes(table.encode(settings));
    }
  }
  
  private static byte[] bytes(String text)
  {
    return text.getBytes(StandardCharsets.UTF_8);
  }
  
  /**
   * A binding whose value is taken from the event data field given, or from the field of its name
   * when none is given.
   */
  public static PersistenceBinding createPersistenceBinding(String name, String type, String index, String field)
  {
    // E.g. name "host" with a null field gives the expression "{host}"; with field "ip" it gives
    // "{ip}".
    return new PersistenceBinding(name, type, index, "{" + (field != null ? field : name) + "}");
  }
  
  public static String createPersistentFieldName(String bindingName)
  {
    return KEY_PREFIX + bindingName;
  }
  
  public Object getKey(String name)
  {
    if (keys.containsKey(name))
    {
      return keys.get(name);
    }
    // An exact entry wins. Otherwise a prefixed name is looked up bare, so getKey("key_host")
    // finds what setKey("host", v) or setKey("key_host", v) stored. Any other missing name gives
    // null.
    return name.startsWith(KEY_PREFIX) ? keys.get(name.substring(KEY_PREFIX.length())) : null;
  }
  
  public void setKey(String name, Object value)
  {
    // The prefix is stripped before storing, so both spellings land on one entry.
    keys.put(name.startsWith(KEY_PREFIX) ? name.substring(KEY_PREFIX.length()) : name, value);
  }
  
  public Map<String, Object> getKeys()
  {
    return keys;
  }
  
  public Long getId()
  {
    return id;
  }
  
  public void setId(Long id)
  {
    this.id = id;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public Date getCreationtime()
  {
    return creationtime;
  }
  
  public void setCreationtime(Date creationtime)
  {
    this.creationtime = creationtime;
  }
  
  public Date getExpirationtime()
  {
    return expirationtime;
  }
  
  public void setExpirationtime(Date expirationtime)
  {
    this.expirationtime = expirationtime;
  }
  
  public Integer getLevel()
  {
    return level;
  }
  
  public void setLevel(Integer level)
  {
    this.level = level;
  }
  
  public String getPermissions()
  {
    return permissions;
  }
  
  public void setPermissions(String permissions)
  {
    this.permissions = permissions;
  }
  
  public Integer getCount()
  {
    return count;
  }
  
  public void setCount(Integer count)
  {
    this.count = count;
  }
  
  public byte[] getAck()
  {
    return ack;
  }
  
  public void setAck(byte[] ack)
  {
    this.ack = ack;
  }
  
  public byte[] getEnrichments()
  {
    return enrichments;
  }
  
  public void setEnrichments(byte[] enrichments)
  {
    this.enrichments = enrichments;
  }
  
  public byte[] getFormat()
  {
    return format;
  }
  
  public void setFormat(byte[] format)
  {
    this.format = format;
  }
  
  public byte[] getData()
  {
    return data;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  @Override
  public PersistentEvent clone()
  {
    try
    {
      PersistentEvent pe = (PersistentEvent) super.clone();
      // Only the keys map is copied. The byte arrays stay shared with the original, so either copy
      // must replace them rather than change them in place.
      pe.keys = new HashMap<String, Object>(keys);
      return pe;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
