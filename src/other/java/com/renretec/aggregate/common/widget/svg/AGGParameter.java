/*
 * Turns the single agg:params element of an SVG DOM into a list of parameter objects.
 * getAggParamsContents serializes the first such element to an XML string, fromXML feeds that
 * string to a shared, lazily built XStream, and fromDOM chains the two. The XStream instance first
 * denies every type and then allows only strings, string arrays, lists and the parameter and state
 * classes, with agg:params mapped to List. Comma-separated attributes become string arrays through
 * CommaSeparatedConverter. The array getters and isForceRepaint replace a null field with a
 * default on first read.
 */
package com.renretec.aggregate.common.widget.svg;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.AbstractParentNode;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * AGGParameter reads and stores parameters parsed from the agg:params XML of an SVG document.
 */

@XStreamAlias("agg:param")
public class AGGParameter
{
  private static final Logger LOGGER = Logger.getLogger("ag.widgets");

  private static final char SEPARATOR = ',';

  /**
   * Built on the first getXStream call and reused afterwards; it is touched only inside that
   * synchronized method, so concurrent first calls still create a single instance.
   */
  private static XStream X_STREAM = null;

  private static final String AGG_PARAMS = "agg:params";

  public static synchronized XStream getXStream()
  {
    if (X_STREAM == null)
    {
      X_STREAM = new XStream();
      // NONE removes every permission granted so far, so the allow calls below form the complete
      // whitelist for deserialization.
      X_STREAM.addPermission(NoTypePermission.NONE);
      X_STREAM.addPermission(NullPermission.NULL);
      X_STREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
      X_STREAM.allowTypes(new Class[]{String.class, String[].class, List.class, ArrayList.class,
          AGGParameter.class, AGGState.class});
      // The root agg:params element is read as a List, and its children are read as the types
      // named by the processed annotations.
      X_STREAM.alias(AGG_PARAMS, List.class);
      X_STREAM.processAnnotations(AGGParameter.class);
      X_STREAM.processAnnotations(AGGState.class);
    }
    return X_STREAM;
  }

  /**
   * Return the first agg:params element serialized as XML,
   * or null if the document has none.
   */
  public static String getAggParamsContents(AbstractParentNode doc)
  {
    // Only the first agg:params element is used; getElementsByTagName searches the whole document
    // tree, not just direct children.
    final NodeList aggParamsNodes =
        doc.getElementsByTagName(AGG_PARAMS);
    final int paramsNodeLength = aggParamsNodes.getLength();
    if (paramsNodeLength > 0)
    {
      // More than one element is only logged, not rejected, and parsing continues with item(0).
      if (paramsNodeLength != 1)
        LOGGER.error("Document must not have more than one <agg:params> tag. All tags except first will be ignored.");
      try
      {
        final TransformerFactory factory = TransformerFactory.newInstance();
        final Transformer transformer = factory.newTransformer();
        // Leaving out the declaration makes the string start directly with the agg:params element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final StringWriter writer = new StringWriter();
        final Result result = new StreamResult(writer);
        final Source source = new DOMSource(aggParamsNodes.item(0));
        transformer.transform(source, result);
        writer.close();
        return writer.toString();
      }
      catch (Exception e)
      {
        // Serialization failures are rethrown unchecked, whereas fromXML logs parse failures and
        // returns an empty list.
        throw new IllegalStateException(e.getMessage(), e);
      }
    }
    return null;
  }

  /**
   * A null or empty string gives the immutable empty list, and a parse failure is logged and also
   * yields that empty list, so callers never receive null.
   */
  public static List<AGGParameter> fromXML(String parametersXML)
  {
    List<AGGParameter> result = Collections.emptyList();
    if (!StringUtils.isEmpty(parametersXML))
    {
      XStream xStream = getXStream();
      try
      {
        // The cast is unchecked: XStream returns whatever the root element maps to, and the
        // element types are not verified here.
        result = (List<AGGParameter>) xStream.fromXML(parametersXML);
      }
      catch (Exception e)
      {
        LOGGER.error(e.getMessage(), e);
      }
    }
    return result;
  }

  /**
   * A null document gives an empty list; a document without agg:params makes getAggParamsContents
   * return null, which fromXML also turns into an empty list.
   */
  public static List<AGGParameter> fromDOM(AbstractParentNode doc)
  {
    if (doc == null)
      return Collections.emptyList();
    final String parametersXML =
        AGGParameter.getAggParamsContents(doc);
    return fromXML(parametersXML);
  }

  /**
   * Converts between a comma-joined attribute string and a String array, so an attribute such as
   * ids="a,b" becomes {"a", "b"} and is joined back with a comma on output.
   */
  public static class CommaSeparatedConverter implements SingleValueConverter
  {
    public String toString(Object obj)
    {
      return StringUtils.join((String[]) obj, SEPARATOR);
    }

    public Object fromString(String str)
    {
      return AGGParameter.splitString(str);
    }

    public boolean canConvert(Class type)
    {
      return type.equals(String.class);
    }
  }

  /**
   * Whitespace is deleted everywhere, not just trimmed, and empty tokens are dropped: " a, b ,,c "
   * gives {"a","b","c"}, and "fill opacity" becomes the single token "fillopacity". Null or empty
   * input gives a zero-length array.
   */
  static private String[] splitString(String commasString)
  {
    if (StringUtils.isEmpty(commasString))
      return new String[]{};
    return StringUtils.split(StringUtils.deleteWhitespace(commasString), SEPARATOR);
  }

  /**
   * Name index over states, built lazily by getStatesByNames and not rebuilt if states changes
   * afterwards.
   */
  private Map<String, AGGState> statesByNames = null;
  @XStreamAsAttribute
  private String name;
  @XStreamAsAttribute
  private String description;
  @XStreamAsAttribute
  private String type;
  /**
   * The initializers give empty arrays, and the getters below also replace a null field with an
   * empty array, so callers can iterate without null checks.
   */
  @XStreamAsAttribute
  @XStreamConverter(CommaSeparatedConverter.class)
  private String[] cssAttributes = new String[]{};
  @XStreamAsAttribute
  @XStreamConverter(CommaSeparatedConverter.class)
  private String[] attributes = new String[]{};
  @XStreamAsAttribute
  @XStreamConverter(CommaSeparatedConverter.class)
  private String[] classes = new String[]{};
  @XStreamAsAttribute
  @XStreamConverter(CommaSeparatedConverter.class)
  private String[] ids = new String[]{};
  @XStreamAsAttribute
  private String value;
  @XStreamAsAttribute
  private String max;
  @XStreamAsAttribute
  private String min;
  @XStreamAsAttribute
  private String pattern;
  @XStreamAsAttribute
  private String animation;
  @XStreamAsAttribute
  private Boolean forceRepaint;
  /**
   * Implicit collection: agg:state child elements are gathered straight into this list without a
   * wrapping element.
   */
  @XStreamImplicit
  @XStreamAsAttribute
  private List<AGGState> states = new ArrayList<AGGState>();

  public String getName()
  {
    return name;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getType()
  {
    return type;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setType(String type)
  {
    this.type = type;
  }

  /**
   * Returns the stored array itself, so changing its elements changes this parameter.
   */
  public String[] getCssAttributes()
  {
    if (cssAttributes == null)
      cssAttributes = new String[]{};
    return cssAttributes;
  }

  public String[] getClasses()
  {
    if (classes == null)
      classes = new String[]{};
    return classes;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setClasses(String[] classes)
  {
    this.classes = classes;
  }

  public String[] getIds()
  {
    if (ids == null)
      ids = new String[]{};
    return ids;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setIds(String[] value)
  {
    ids = value;
  }

  public String[] getAttributes()
  {
    if (attributes == null)
      attributes = new String[]{};
    return attributes;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setAttributes(String[] attributes)
  {
    this.attributes = attributes;
  }

  public List<AGGState> getStates()
  {
    return states;
  }

  /**
   * Built once from states. With duplicate state names the later state replaces the earlier one.
   * If states is null, the method returns null.
   */
  public Map<String, AGGState> getStatesByNames()
  {
    if (states != null && statesByNames == null)
    {
      statesByNames = new HashMap<String, AGGState>(states.size());
      for (AGGState state : states)
        statesByNames.put(state.getName(), state);
    }
    return statesByNames;
  }

  public String getValue()
  {
    return value;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setValue(String value)
  {
    this.value = value;
  }

  public String getMax()
  {
    return max;
  }

  public String getMin()
  {
    return min;
  }

  public String getPattern()
  {
    return pattern;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  public String getAnimation()
  {
    return animation;
  }

  public void setAnimation(String animation)
  {
    this.animation = animation;
  }

  /**
   * A missing forceRepaint attribute reads as false, and that false is stored in the field.
   */
  public Boolean isForceRepaint()
  {
    if (forceRepaint == null)
    {
      forceRepaint = false;
    }
    return forceRepaint;
  }

  public void setForceRepaint(Boolean forceRepaint)
  {
    this.forceRepaint = forceRepaint;
  }
}
