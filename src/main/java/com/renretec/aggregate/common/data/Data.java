/*
 * Holds a named byte block with an optional preview and ID, and copies, compares and converts it
 * to text and back. encode writes only the non-null parts, and decode reads them back. When the
 * text is not in that form, decode takes it as raw UTF-8 bytes. fetchData loads the bytes from the
 * server by ID once and keeps them, so later calls return the held bytes. Attachments are
 * transient and start empty again after deserialization.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.EncodingHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A block of data held in a field: bytes with a name (e.g. a file name), a preview (e.g. a small
 * image), an ID when it is stored apart from its table, and attachments that live in memory only.
 * Text form: "<I=id><N=name><P=preview base64><D=data base64>".
 */
public class Data implements Cloneable, java.io.Serializable
{
  public static final String UTILITIES_CONTEXT = "utilities";
  public static final String FUNCTION_GET_DATA = "getData";
  
  private Long id;
  private String name;
  private byte[] preview;
  private byte[] data;
  /**
   * Transient: not serialized, not encoded and not compared by equals.
   */
  private transient Map<String, Object> attachments = new HashMap<String, Object>();
  
  public Data()
  {
  }
  
  public Data(byte[] data)
  {
    this.data = data;
  }
  
  public Data(String name, byte[] data)
  {
    this.name = name;
    this.data = data;
  }
  
  public Long getId()
  {
    return id;
  }
  
  public void setId(Long id)
  {
    this.id = id;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public byte[] getPreview()
  {
    return preview;
  }
  
  public void setPreview(byte[] preview)
  {
    this.preview = preview;
  }
  
  public byte[] getData()
  {
    return data;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  /**
   * The bytes, fetched once from the server's utilities context by ID when not held yet.
   */
  public byte[] fetchData(ContextManager contextManager, CallerController caller) throws ContextException
  {
    // Returns early when the bytes are held, there is no ID to ask for, or there is no manager to
    // ask through; in the last two cases the result can be null.
    if (data != null || id == null || contextManager == null)
    {
      return data;
    }
    Context utilities = contextManager.get(UTILITIES_CONTEXT, caller);
    if (utilities == null)
    {
      throw new ContextException("Context '" + UTILITIES_CONTEXT + "' not available");
    }
    DataTable res = utilities.callFunction(FUNCTION_GET_DATA, caller, id);
    if (res != null && res.getRecordCount() > 0 && res.getFieldCount() > 0)
    {
      // Only the first field of the first record is used. A Data result also supplies the name
      // when this one has none, and any other type leaves data unchanged.
      Object value = res.rec().getValue(0);
      if (value instanceof Data)
      {
        data = ((Data) value).getData();
        if (name == null)
        {
          name = ((Data) value).getName();
        }
      }
      else if (value instanceof byte[])
      {
        data = (byte[]) value;
      }
    }
    return data;
  }
  
  public Map<String, Object> getAttachments()
  {
    return attachments;
  }
  
  public void setAttachments(Map<String, Object> attachments)
  {
    this.attachments = attachments;
  }
  
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // defaultReadObject skips transient fields, so without this the map would be null after
    // deserialization.
    attachments = new HashMap<String, Object>();
  }
  
  public String encode()
  {
    StringBuilder sb = new StringBuilder();
    if (id != null)
    {
      // Elements come in the order I, N, P, D; only the name is escaped, and byte fields are
      // written in Base64.
      sb.append(EncodingHelper.element("I", id.toString()));
    }
    if (name != null)
    {
      sb.append(EncodingHelper.element("N", EncodingHelper.escape(name)));
    }
    if (preview != null)
    {
      sb.append(EncodingHelper.element("P", Base64.getEncoder().encodeToString(preview)));
    }
    if (data != null)
    {
      sb.append(EncodingHelper.element("D", Base64.getEncoder().encodeToString(data)));
    }
    return sb.toString();
  }
  
  /**
   * Reads the text form; any other text is taken as the data itself, in UTF-8.
   */
  public static Data decode(String text)
  {
    Data res = new Data();
    // Empty text gives a Data with every field null.
    if (text.length() == 0)
    {
      return res;
    }
    if (!text.startsWith("<"))
    {
      res.setData(text.getBytes(StandardCharsets.UTF_8));
      return res;
    }
    try
    {
      // Unknown element names are ignored, and a repeated name keeps the last value.
      for (EncodingHelper.Element el : EncodingHelper.parse(text))
      {
        String key = el.getName();
        if ("I".equals(key))
        {
          res.id = Long.valueOf(el.getValue());
        }
        else if ("N".equals(key))
        {
          res.name = EncodingHelper.unescape(el.getValue());
        }
        else if ("P".equals(key))
        {
          res.preview = Base64.getDecoder().decode(el.getValue());
        }
        else if ("D".equals(key))
        {
          res.data = Base64.getDecoder().decode(el.getValue());
        }
      }
    }
    catch (IllegalArgumentException ex)
    {
      // Bad Base64 and a non-numeric ID both raise IllegalArgumentException, since
      // NumberFormatException extends it. The whole text then becomes the data, and any elements
      // already read are discarded.
      res = new Data(text.getBytes(StandardCharsets.UTF_8));
    }
    return res;
  }
  
  @Override
  public Data clone()
  {
    try
    {
      // super.clone copies fields shallowly: the arrays are copied below, but the clone shares the
      // attachments map with the original.
      Data obj = (Data) super.clone();
      obj.data = data != null ? data.clone() : null;
      obj.preview = preview != null ? preview.clone() : null;
      return obj;
    }
    catch (CloneNotSupportedException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Data))
    {
      return false;
    }
    Data other = (Data) obj;
    return (id == null ? other.id == null : id.equals(other.id)) && (name == null ? other.name == null : name.equals(other.name)) && Arrays.equals(data, other.data) && Arrays.equals(preview, other.preview);
  }
  
  @Override
  public int hashCode()
  {
    // Uses only data and name, both of which equals compares, so equal objects get the same hash.
    return Arrays.hashCode(data) * 31 + (name != null ? name.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    // Example: name report.csv with 120 bytes gives "report.csv (120 bytes)".
    return (name != null ? name : "") + " (" + (data != null ? data.length : 0) + " bytes)";
  }
}
