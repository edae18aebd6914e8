/*
 * Converts a DataTable to and from a DOM tree and serializes it with the JAXP transformer.
 * Encoding walks the records and the chosen format, writes one field element per encodable field
 * and recurses into nested tables. Decoding parses with DOCTYPE disabled and rebuilds records
 * field by field through the given or embedded format. Text that XML 1.0 cannot carry goes through
 * the backslash escaping, and the flag attributes tell the reader when to undo it.
 */
package com.renretec.aggregate.common.datatable.encoding;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The XML form of a table, for web services and files:
 * <dataTable><format>text form</format><records><record><field name="n">text</field>...
 * Nested tables are nested dataTable elements, null values carry null="true". A text or id holding a
 * character that XML 1.0 forbids is written with escaped="true" (or as escapedId): each such character
 * as a backslash, u and its four hex digits, each backslash doubled.
 */
public class XMLEncodingHelper
{
  /**
   * These names are shared by encode and decode, so changing one changes the written form in both
   * directions.
   */
  public static final String ELEMENT_DATA_TABLE = "dataTable";
  public static final String ELEMENT_FORMAT = "format";
  public static final String ELEMENT_RECORDS = "records";
  public static final String ELEMENT_RECORD = "record";
  public static final String ELEMENT_FIELD = "field";
  public static final String ATTRIBUTE_NAME = "name";
  public static final String ATTRIBUTE_ID = "id";
  public static final String ATTRIBUTE_NULL = "null";
  public static final String ATTRIBUTE_ESCAPED = "escaped";
  public static final String ATTRIBUTE_ESCAPED_ID = "escapedId";
  
  public static void encodeToXML(DataTable table, CallerController caller, ContextManager contextManager, XMLEncodingSettings settings, Writer writer) throws ParserConfigurationException,
      TransformerException
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // Missing settings are replaced by a default set, so encode never receives null.
    doc.appendChild(encode(doc, table, settings != null ? settings : new XMLEncodingSettings(true, null, true, null)));
    Transformer tr = TransformerFactory.newInstance().newTransformer();
    tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    tr.setOutputProperty(OutputKeys.INDENT, "yes");
    tr.transform(new DOMSource(doc), new StreamResult(writer));
  }
  
  public static String encodeToXML(DataTable table, CallerController caller, ContextManager contextManager, XMLEncodingSettings settings) throws ParserConfigurationException, TransformerException
  {
    // Collects the same output as the writer variant into a string.
    StringWriter writer = new StringWriter();
    encodeToXML(table, caller, contextManager, settings, writer);
    return writer.toString();
  }
  
  private static Element encode(Document doc, DataTable table, XMLEncodingSettings settings)
  {
    Element root = doc.createElement(ELEMENT_DATA_TABLE);
    // A format from settings overrides the table's own; its fields decide which columns are
    // written, and in what order.
    TableFormat format = settings.getFormat() != null ? settings.getFormat() : table.getFormat();
    // Without a format element, decode throws unless a format is passed to it.
    if (settings.isEncodeFormat())
    {
      Element fe = doc.createElement(ELEMENT_FORMAT);
      setText(fe, format.encode());
      root.appendChild(fe);
    }
    Element records = doc.createElement(ELEMENT_RECORDS);
    root.appendChild(records);
    for (DataRecord rec : table)
    {
      Element re = doc.createElement(ELEMENT_RECORD);
      if (rec.getId() != null)
      {
        // An id that needs escaping goes into escapedId so the reader knows to unescape it; other
        // ids use the plain id attribute.
        re.setAttribute(needsEscape(rec.getId()) ? ATTRIBUTE_ESCAPED_ID : ATTRIBUTE_ID, escape(rec.getId()));
      }
      for (FieldFormat ff : format)
      {
        // A field is skipped when the record lacks it, when it is hidden and all fields were not
        // requested, or when a field list is set and omits it.
        if (!rec.hasField(ff.getName()) || (ff.isHidden() && !settings.isAllFields()) || (settings.getFieldsToEncode() != null && !settings.getFieldsToEncode().contains(ff.getName())))
        {
          continue;
        }
        Element field = doc.createElement(ELEMENT_FIELD);
        field.setAttribute(ATTRIBUTE_NAME, ff.getName());
        Object value = rec.getValue(ff.getName());
        if (value == null)
        {
          // Null is marked by the attribute, which keeps an empty string and null distinct.
          field.setAttribute(ATTRIBUTE_NULL, "true");
        }
        else if (value instanceof DataTable)
        {
          // Nested tables get fresh settings that carry only the all-fields flag, so the outer
          // format override and field list apply only at the top level.
          field.appendChild(encode(doc, (DataTable) value, new XMLEncodingSettings(true, null, settings.isAllFields(), null)));
        }
        else
        {
          // The text comes from the record's own field format, which may differ from an override
          // format that has the same field name.
          setText(field, rec.getFormat(ff.getName()).valueToString(value));
        }
        re.appendChild(field);
      }
      records.appendChild(re);
    }
    return root;
  }
  
  public static DataTable decodeFromXML(String xml, String charset, TableFormat format) throws ParserConfigurationException, SAXException, IOException
  {
    try
    {
      // Without a charset the string is encoded as UTF-8 before parsing; an unknown charset
      // becomes an IOException.
      return decodeFromXML(new ByteArrayInputStream(xml.getBytes(charset != null ? charset : "UTF-8")), format);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IOException(ex.getMessage(), ex);
    }
  }
  
  /**
   * The format written in the XML is used unless one is given; fields are matched by name.
   */
  public static DataTable decodeFromXML(InputStream in, TableFormat format) throws ParserConfigurationException, SAXException, IOException
  {
    if (in == null)
    {
      throw new IOException("No XML input");
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // A document carrying a DOCTYPE fails to parse, and XInclude and entity-reference expansion
    // are also off. A parser without this feature makes setFeature throw
    // ParserConfigurationException.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    Document doc = factory.newDocumentBuilder().parse(in);
    return decode(doc.getDocumentElement(), format);
  }
  
  private static DataTable decode(Element root, TableFormat format) throws SAXException
  {
    TableFormat tf = format;
    Element formatElement = child(root, ELEMENT_FORMAT);
    // A given format wins over the one written in the XML, which is then ignored.
    if (tf == null)
    {
      if (formatElement == null)
      {
        throw new SAXException("No format in XML and none given");
      }
      tf = new TableFormat(text(formatElement), new ClassicEncodingSettings(true));
    }
    DataTable table = new DataTable(tf);
    Element records = child(root, ELEMENT_RECORDS);
    // A table without a records element decodes as empty but keeps its format.
    if (records == null)
    {
      return table;
    }
    for (Element re : children(records, ELEMENT_RECORD))
    {
      DataRecord rec = table.addRecord();
      // The plain id attribute is preferred when both are present.
      if (re.hasAttribute(ATTRIBUTE_ID))
      {
        rec.setId(re.getAttribute(ATTRIBUTE_ID));
      }
      else if (re.hasAttribute(ATTRIBUTE_ESCAPED_ID))
      {
        rec.setId(unescape(re.getAttribute(ATTRIBUTE_ESCAPED_ID)));
      }
      for (Element field : children(re, ELEMENT_FIELD))
      {
        String name = field.getAttribute(ATTRIBUTE_NAME);
        // Fields unknown to the format are skipped silently, so XML written from a wider format
        // still decodes.
        if (!rec.hasField(name))
        {
          continue;
        }
        FieldFormat ff = rec.getFormat(name);
        try
        {
          if ("true".equals(field.getAttribute(ATTRIBUTE_NULL)))
          {
            rec.setValue(name, null);
          }
          else if (ff.getType() == FieldFormat.DATATABLE_FIELD)
          {
            Element nested = child(field, ELEMENT_DATA_TABLE);
            DataTable def = (DataTable) ff.getDefaultValue();
            // The default's format is used only when it has fields and the nested element brings
            // no format of its own. Otherwise null is passed and the nested element must carry a
            // format: a bare nested dataTable under a field whose default table is empty throws
            // SAXException.
            TableFormat nestedFormat = def != null && def.getFormat().getFieldCount() > 0 && (nested == null || child(nested, ELEMENT_FORMAT) == null) ? def.getFormat() : null;
            // A table field without a nested dataTable element is set to null.
            rec.setValue(name, nested != null ? decode(nested, nestedFormat) : null);
          }
          else
          {
            rec.setValue(name, ff.valueFromString(text(field)));
          }
        }
        catch (RuntimeException ex)
        {
          // Any value error reaches the caller as a SAXException that names the field.
          throw new SAXException("Illegal value of field '" + name + "': " + ex.getMessage(), ex);
        }
      }
    }
    return table;
  }
  
  private static void setText(Element element, String text)
  {
    // The flag is set only when the text is changed by escaping, so texts without it keep their
    // backslashes literally when read.
    if (needsEscape(text))
    {
      element.setAttribute(ATTRIBUTE_ESCAPED, "true");
    }
    element.setTextContent(escape(text));
  }
  
  private static String text(Element element)
  {
    // Texts without the flag come back unchanged, backslashes included.
    return "true".equals(element.getAttribute(ATTRIBUTE_ESCAPED)) ? unescape(element.getTextContent()) : element.getTextContent();
  }
  
  private static boolean isXMLChar(String text, int i)
  {
    char c = text.charAt(i);
    // A surrogate counts only as half of a complete pair; a lone half is escaped.
    if (Character.isHighSurrogate(c))
    {
      return i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
    }
    if (Character.isLowSurrogate(c))
    {
      return i > 0 && Character.isHighSurrogate(text.charAt(i - 1));
    }
    // Other characters pass from 0x20 up to 0xFFFD, plus tab, LF and CR; 0x01 or 0xFFFF is
    // escaped.
    return c >= 0x20 ? c < 0xFFFE : c == '\t' || c == '\n' || c == '\r';
  }
  
  private static boolean needsEscape(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      if (!isXMLChar(text, i))
      {
        return true;
      }
    }
    return false;
  }
  
  private static String escape(String text)
  {
    // Returns the text itself when nothing needs escaping, so the escaped flag and the content
    // always agree.
    if (!needsEscape(text))
    {
      return text;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\')
      {
        // Backslashes are doubled only inside escaped texts, so the reader can tell a written code
        // from a literal backslash.
        sb.append("\\\\");
      }
      else if (!isXMLChar(text, i))
      {
        // Each forbidden char becomes a backslash, u and four upper-case hex digits: 0x1 is
        // written as backslash, u, 0001.
        sb.append(String.format("\\u%04X", (int) c));
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  private static String unescape(String text)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'u')
      {
        // Reads exactly four hex digits after the u; together with the loop step, the increment
        // skips all six characters.
        sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else
      {
        sb.append(c);
        // A backslash not followed by u is taken as the first of a doubled pair: it is kept once
        // and the next character is skipped, so two backslashes decode to one.
        i += c == '\\' ? 1 : 0;
      }
    }
    return sb.toString();
  }
  
  private static Element child(Element parent, String name)
  {
    // Searches direct children only and passes over text nodes such as indentation whitespace; the
    // first match wins.
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (n instanceof Element && name.equals(n.getNodeName()))
      {
        return (Element) n;
      }
    }
    return null;
  }
  
  private static java.util.List<Element> children(Element parent, String name)
  {
    // Direct children only, in document order, so records and fields keep the order in which they
    // were written.
    java.util.List<Element> res = new java.util.ArrayList<Element>();
    NodeList nl = parent.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      if (n instanceof Element && name.equals(n.getNodeName()))
      {
        res.add((Element) n);
      }
    }
    return res;
  }
}
