/*
 * Converts a widget template to and from an XML DOM. Export walks the component list and writes,
 * for each component, its container's constraints and every encodable property whose value differs
 * from the default a fresh context reports; it then writes the bindings as records and the scripts
 * as CDATA. Import parses with DOCTYPE declarations rejected and rebuilds components in document
 * order, so each parent is found by name before its children. It sets properties through a
 * component context, then adds bindings and scripts. Each context is set up before use and stopped
 * in a finally block, on both paths.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.beanutils.PropertyUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes widgets as XML. The "view" element holds one element per component (named by
 * the component type, with its name in the "resourceID" attribute and the name of its container in
 * "parent"), in the order of the widget's component list, so that each container comes before its
 * content. A component element holds the component's constraints and the properties that differ
 * from those of a new component of the same type, each a table of the format of the property's
 * variable: the fields of a one-record table directly, other tables as "record" elements. The
 * widget's bindings and scripts follow the view.
 */
public class WidgetExport
{
  public static final String VERSION = "1";
  
  public static final String E_WIDGET = "widget";
  public static final String E_VIEW = "view";
  public static final String E_CONSTRAINTS = "constraints";
  public static final String E_BINDINGS = "bindings";
  public static final String E_BINDING = "binding";
  public static final String E_SCRIPTS = "scripts";
  public static final String E_SCRIPT = "script";
  public static final String E_RECORD = "record";
  /**
   * An element whose only child is this one stands for null, so null can be told apart from an
   * empty text or an empty table.
   */
  public static final String E_NULL = "nullValue";
  
  public static final String A_VERSION = "version";
  public static final String A_RESOURCE_ID = "resourceID";
  public static final String A_PARENT = "parent";
  public static final String A_NAME = "name";
  public static final String A_FORMAT = "format";
  public static final String A_LAYOUT = "layout";
  
  private static final String LAYOUT_GRID = "grid";
  private static final String LAYOUT_ABSOLUTE = "absolute";
  
  /**
   * ${key} in a text of a widget stands for the text of that key of the widget's resource bundle.
   */
  private static final Pattern BUNDLE_KEY = Pattern.compile("\\$\\{([^}]+)\\}");
  
  // Export
  
  public static Document exportToDOM(WidgetTemplate widget)
  {
    // Any failure, including one from a component's context, becomes an IllegalStateException
    // whose message is the resource text followed by the cause's message.
    try
    {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document doc = builder.newDocument();
      
      Element root = doc.createElement(E_WIDGET);
      root.setAttribute(A_VERSION, VERSION);
      doc.appendChild(root);
      
      Element view = doc.createElement(E_VIEW);
      root.appendChild(view);
      
      // Import resolves the parent attribute by looking up components it has already decoded, so
      // this list order must put every container before its content.
      for (WComponent comp : widget.getFullComponentList())
      {
        view.appendChild(encodeComponent(doc, widget, comp));
      }
      
      Element bindings = doc.createElement(E_BINDINGS);
      root.appendChild(bindings);
      // The bindings become one table in the VFT_BINDINGS format, and each record turns into a
      // binding element of field elements; decodeFromDOM rebuilds a table of that format from
      // them.
      DataTable bt = WBindingUtils.bindingSetAsTable(widget.getBindings(), WComponentContext.VFT_BINDINGS);
      for (DataRecord rec : bt)
      {
        Element be = doc.createElement(E_BINDING);
        encodeRecordFields(doc, be, rec);
        bindings.appendChild(be);
      }
      
      Element scripts = doc.createElement(E_SCRIPTS);
      root.appendChild(scripts);
      for (Map.Entry<String, String> en : widget.getScripts().entrySet())
      {
        Element se = doc.createElement(E_SCRIPT);
        se.setAttribute(A_NAME, en.getKey());
        // CDATA keeps the script text unescaped; a null script is written empty and so reads back
        // as an empty string.
        se.appendChild(doc.createCDATASection(en.getValue() != null ? en.getValue() : ""));
        scripts.appendChild(se);
      }
      
      return doc;
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(Res.get().getString("wErrExportingWidget") + ex.getMessage(), ex);
    }
  }
  
  public static String exportToXML(WidgetTemplate widget)
  {
    StringWriter writer = new StringWriter();
    // Failures arrive here as IllegalStateException, whereas exportToFile wraps the same failures
    // in WidgetException.
    writeDocument(exportToDOM(widget), new StreamResult(writer));
    return writer.toString();
  }
  
  public static void exportToFile(File file, WidgetTemplate widget) throws WidgetException
  {
    try
    {
      OutputStream os = new FileOutputStream(file);
      try
      {
        writeDocument(exportToDOM(widget), new StreamResult(os));
      }
      finally
      {
        // Closed in finally so the file is released even when writing fails; a failing close also
        // ends up as WidgetException.
        os.close();
      }
    }
    catch (Exception ex)
    {
      throw new WidgetException(Res.get().getString("wErrExportingWidget") + ex.getMessage(), ex);
    }
  }
  
  private static void writeDocument(Document doc, StreamResult result)
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // The declared UTF-8 matches the bytes importWidget(String) produces before parsing.
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(new DOMSource(doc), result);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(Res.get().getString("wErrExportingWidget") + ex.getMessage(), ex);
    }
  }
  
  private static Element encodeComponent(Document doc, WidgetTemplate widget, WComponent comp) throws Exception
  {
    // The element name is the component key, which import hands back to WidgetComponentFactory;
    // the keys "root" and "buttonGroup" are instead resolved against the template.
    Element element = doc.createElement(comp.getKey());
    element.setAttribute(A_RESOURCE_ID, comp.getName());
    
    WContainer parent = WidgetUtils.getComponentParent(comp, widget);
    // Only a component inside a container gets a parent attribute and constraints; import takes a
    // missing parent to mean the root panel.
    if (parent != null)
    {
      element.setAttribute(A_PARENT, parent.getName());
      WConstraints cs = parent.getChildConstraints(comp);
      if (cs != null)
      {
        element.appendChild(encodeConstraints(doc, cs));
      }
    }
    
    // A temporary context supplies the variable definitions, the current values and the defaults;
    // it is stopped in finally even if encoding fails.
    WComponentContext<?, ?> context = createContext(comp, widget);
    try
    {
      for (VariableDefinition vd : context.getVariableDefinitions(null, true))
      {
        if (!isEncodedProperty(context, vd))
        {
          continue;
        }
        
        DataTable value = context.getVariable(vd.getName(), null);
        DataTable defaultValue = context.getVariableDefaultValue(vd);
        
        // Unset values and default values are left out, so on import such a property keeps the
        // fresh component's own value.
        if (value == null || value.equals(defaultValue))
        {
          continue;
        }
        
        Element pe = doc.createElement(vd.getName());
        // Passing the variable's format lets encodeTable omit the format attribute in the usual
        // case.
        encodeTable(doc, pe, value, vd.getFormat());
        element.appendChild(pe);
      }
    }
    finally
    {
      context.stop();
    }
    
    return element;
  }
  
  private static boolean isEncodedProperty(WComponentContext context, VariableDefinition vd)
  {
    // Bindings have their own section and constraints are written by encodeConstraints, so both
    // are excluded here.
    if (WComponentContext.V_BINDINGS.equals(vd.getName()) || WContainerContext.GROUP_CONSTRAINTS.equals(vd.getGroup()))
    {
      return false;
    }
    // Hidden variables are skipped, except customProperties, which carries all custom properties
    // in one table.
    if (vd.isHidden() && !"customProperties".equals(vd.getName()))
    {
      return false;
    }
    // A property that import could not set, or that export could not read, is not written.
    if (!vd.isReadable() || !vd.isWritable())
    {
      return false;
    }
    if (context.getComponent().shouldSkipPropertyEncoding(vd.getName()))
    {
      return false;
    }
    // Custom properties are written as a whole, in the "customProperties" variable.
    if (context.getComponent() instanceof com.renretec.aggregate.common.widget.component.WAbstractComponent
        && ((com.renretec.aggregate.common.widget.component.WAbstractComponent) context.getComponent()).getCustomProperty(vd.getName()) != null)
    {
      return false;
    }
    return true;
  }
  
  private static Element encodeConstraints(Document doc, WConstraints cs) throws Exception
  {
    Element element = doc.createElement(E_CONSTRAINTS);
    // Import creates WAbsoluteConstraints for "absolute" and WGridConstraints for any other value.
    element.setAttribute(A_LAYOUT, cs.isAbsolute() ? LAYOUT_ABSOLUTE : LAYOUT_GRID);
    for (PropertyDescriptor pd : PropertyUtils.getPropertyDescriptors(cs))
    {
      // Read-only bean properties such as class, and absolute from isAbsolute, have no setter and
      // are skipped; for WGridConstraints this leaves gridx through weighty, e.g. a weightx
      // element with the text 1.0.
      if (pd.getReadMethod() == null || pd.getWriteMethod() == null)
      {
        continue;
      }
      Object value = PropertyUtils.getProperty(cs, pd.getName());
      Element pe = doc.createElement(pd.getName());
      pe.setTextContent(String.valueOf(value));
      element.appendChild(pe);
    }
    return element;
  }
  
  private static void encodeTable(Document doc, Element element, DataTable table, TableFormat expectedFormat)
  {
    if (table == null)
    {
      element.appendChild(doc.createElement(E_NULL));
      return;
    }
    
    // The format attribute appears only when the table's format differs from the expected one;
    // when it is absent, import falls back to the variable's or the field's format.
    if (expectedFormat == null || !table.getFormat().equals(expectedFormat))
    {
      element.setAttribute(A_FORMAT, table.getFormat().encode(false));
    }
    
    // Example: a table limited to one record and holding one record writes its fields directly
    // under the property element; with zero records, several records or another limit, each record
    // gets its own record element, and zero records leave the element empty.
    boolean singleRecord = table.getFormat().getMaxRecords() == 1 && table.getRecordCount() == 1;
    
    if (singleRecord)
    {
      encodeRecordFields(doc, element, table.rec());
      return;
    }
    
    for (DataRecord rec : table)
    {
      Element re = doc.createElement(E_RECORD);
      encodeRecordFields(doc, re, rec);
      element.appendChild(re);
    }
  }
  
  private static void encodeRecordFields(Document doc, Element element, DataRecord rec)
  {
    for (FieldFormat ff : rec.getFormat())
    {
      Element fe = doc.createElement(ff.getName());
      Object value = rec.getValue(ff.getName());
      if (value == null)
      {
        fe.appendChild(doc.createElement(E_NULL));
      }
      else if (value instanceof DataTable)
      {
        DataTable nested = (DataTable) value;
        // A nested table's expected format is the format of the field's default value when that
        // value is a table; decodeRecordFields derives it the same way, so a nested table written
        // without a format attribute still reads back.
        TableFormat known = ff.getDefaultValue() instanceof DataTable ? ((DataTable) ff.getDefaultValue()).getFormat() : null;
        encodeTable(doc, fe, nested, known);
      }
      else
      {
        fe.setTextContent(ff.valueToString(value));
      }
      element.appendChild(fe);
    }
  }
  
  // Import
  
  public static WidgetTemplate importWidget(String xml) throws WidgetException
  {
    // Without a bundle no ${key} text is replaced, and without an error processor the first
    // component or property error fails the import.
    return importWidget(xml, null, null);
  }
  
  public static WidgetTemplate importWidget(InputStream is) throws WidgetException
  {
    return importWidget(is, null, null);
  }
  
  public static WidgetTemplate importWidget(File file) throws WidgetException
  {
    try
    {
      // The stream is closed in finally, also when the import fails; an IOException from opening,
      // reading or closing is wrapped with the reading-error text.
      InputStream is = new FileInputStream(file);
      try
      {
        return importWidget(is, null, null);
      }
      finally
      {
        is.close();
      }
    }
    catch (IOException ex)
    {
      throw new WidgetException(Res.get().getString("wErrReadingWidget") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Reads a widget; texts of the form ${key} are replaced by the texts of the bundle. Errors of single
   * components and properties go to the error processor when one is given (the component or
   * property is then skipped), otherwise they fail the import.
   */
  public static WidgetTemplate importWidget(String xml, ResourceBundle bundle, LoadErrorProcessor errorProcessor) throws WidgetException
  {
    if (xml == null)
    {
      throw new WidgetException(Res.get().getString("wErrNoWidgetTemplate"));
    }
    // The text goes through the stream overload as UTF-8 bytes, so both overloads share the same
    // parser settings.
    return importWidget(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), bundle, errorProcessor);
  }
  
  public static WidgetTemplate importWidget(InputStream is, ResourceBundle bundle, LoadErrorProcessor errorProcessor) throws WidgetException
  {
    if (is == null)
    {
      throw new WidgetException(Res.get().getString("wErrNoWidgetTemplate"));
    }
    Document doc;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A document with a DOCTYPE fails to parse, so no DTD or entity declaration is processed; a
      // parser that lacks this feature also fails at this call, and either way the error becomes a
      // WidgetException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = factory.newDocumentBuilder().parse(is);
    }
    catch (Exception ex)
    {
      throw new WidgetException(Res.get().getString("wErrReadingWidget") + ex.getMessage(), ex);
    }
    return decodeFromDOM(doc, bundle, errorProcessor);
  }
  
  public static WidgetTemplate decodeFromDOM(Document doc, ResourceBundle bundle, LoadErrorProcessor errorProcessor) throws WidgetException
  {
    Element root = doc.getDocumentElement();
    // getDocumentElement is null for a document with no element; that case, or a different root
    // name, fails the import.
    if (root == null || !E_WIDGET.equals(root.getNodeName()))
    {
      throw new WidgetException(Res.get().getString("wErrReadingWidget") + E_WIDGET);
    }
    
    WidgetTemplate widget = new WidgetTemplate();
    
    Element view = getChild(root, E_VIEW);
    if (view != null)
    {
      for (Element ce : getChildren(view))
      {
        try
        {
          decodeComponent(widget, ce, bundle, errorProcessor);
        }
        catch (Exception ex)
        {
          String name = ce.getAttribute(A_RESOURCE_ID);
          // A true answer from the processor skips this component and continues with the next one;
          // otherwise the whole import fails with the component's name in the message.
          if (errorProcessor == null || !errorProcessor.processComponentLoadError(ex, name))
          {
            throw new WidgetException(Res.get().getString("wErrReadingComponent") + name + ": " + ex.getMessage(), ex);
          }
        }
      }
    }
    
    Element bindings = getChild(root, E_BINDINGS);
    if (bindings != null)
    {
      // All binding records are read into one table before conversion; a bad binding always fails
      // the import, because the error processor is not consulted here.
      DataTable bt = new DataTable(WComponentContext.VFT_BINDINGS);
      for (Element be : getChildren(bindings))
      {
        try
        {
          decodeRecordFields(bt.addRecord(), be, bundle);
        }
        catch (Exception ex)
        {
          throw new WidgetException(Res.get().getString("wErrReadingWidget") + ex.getMessage(), ex);
        }
      }
      for (ExtendedBinding eb : WBindingUtils.getBindingsFromDataTable(bt))
      {
        widget.addBinding(eb);
      }
    }
    
    Element scripts = getChild(root, E_SCRIPTS);
    if (scripts != null)
    {
      for (Element se : getChildren(scripts))
      {
        // A script without a name attribute is added under the empty string, since getAttribute
        // returns "" for a missing attribute.
        widget.addScript(se.getAttribute(A_NAME), se.getTextContent());
      }
    }
    
    return widget;
  }
  
  private static void decodeComponent(WidgetTemplate widget, Element element, ResourceBundle bundle, LoadErrorProcessor errorProcessor) throws Exception
  {
    String key = element.getNodeName();
    String name = element.getAttribute(A_RESOURCE_ID);
    
    WComponent comp;
    
    // A new template already has its root panel, and it is reused; a button group is registered by
    // name and then looked up. Neither gets a parent or constraints.
    if ("root".equals(key))
    {
      comp = widget.getRootPanel();
    }
    else if ("buttonGroup".equals(key))
    {
      widget.addButtonGroup(name);
      comp = WidgetUtils.getButtonGroupByID(widget, name);
    }
    else
    {
      comp = WidgetComponentFactory.createWComponent(key, name);
      
      String parentName = element.getAttribute(A_PARENT);
      // getAttribute gives "" when the attribute is absent, which selects the root panel; any
      // lookup result that is not a container raises WidgetException.
      WComponent parent = parentName == null || parentName.length() == 0 ? widget.getRootPanel() : WidgetUtils.getComponentByName(widget, parentName);
      if (!(parent instanceof WContainer))
      {
        throw new WidgetException(Res.get().getString("wErrNoParentContainer") + parentName);
      }
      
      Element ce = getChild(element, E_CONSTRAINTS);
      WConstraints cs = ce != null ? decodeConstraints(ce) : null;
      ((WContainer) parent).add(comp, cs);
    }
    
    // A null component, for example a button group that the lookup did not find, is left without
    // properties.
    if (comp == null)
    {
      return;
    }
    
    WComponentContext context = createContext(comp, widget);
    try
    {
      List<Element> properties = getChildren(element);
      
      // Custom properties first: they define variables that other properties may need.
      for (Element pe : properties)
      {
        if ("customProperties".equals(pe.getNodeName()))
        {
          decodeProperty(context, pe, bundle, errorProcessor);
        }
      }
      
      for (Element pe : properties)
      {
        if (!E_CONSTRAINTS.equals(pe.getNodeName()) && !"customProperties".equals(pe.getNodeName()))
        {
          decodeProperty(context, pe, bundle, errorProcessor);
        }
      }
    }
    finally
    {
      context.stop();
    }
  }
  
  private static void decodeProperty(WComponentContext context, Element pe, ResourceBundle bundle, LoadErrorProcessor errorProcessor) throws Exception
  {
    String property = pe.getNodeName();
    try
    {
      // An unknown property name raises an error here and, like any error below, goes to the error
      // processor with the property and context name; an accepted error skips only this property.
      VariableDefinition vd = context.getVariableDefinition(property);
      if (vd == null)
      {
        throw new WidgetException(Res.get().getString("wErrUnknownProperty") + property);
      }
      DataTable value = decodeTable(pe, vd.getFormat(), bundle);
      // A null result leaves a single-record variable unchanged but resets a multi-record one to
      // an empty table of its format; e.g. a list property holding only nullValue becomes a table
      // with no records.
      if (value != null)
      {
        context.setVariable(property, (com.renretec.aggregate.common.context.CallerController) null, value);
      }
      else if (vd.getFormat() != null && !vd.getFormat().isSingleRecord())
      {
        context.setVariable(property, (com.renretec.aggregate.common.context.CallerController) null, new DataTable(vd.getFormat()));
      }
    }
    catch (Exception ex)
    {
      if (errorProcessor == null || !errorProcessor.processPropertyLoadError(ex, property, context.getName()))
      {
        throw ex;
      }
    }
  }
  
  private static WConstraints decodeConstraints(Element element) throws Exception
  {
    WConstraints cs = LAYOUT_ABSOLUTE.equals(element.getAttribute(A_LAYOUT)) ? new WAbsoluteConstraints() : new WGridConstraints();
    for (Element pe : getChildren(element))
    {
      // Elements without a matching setter are ignored, so a property of another layout does not
      // fail the component.
      if (!PropertyUtils.isWriteable(cs, pe.getNodeName()))
      {
        continue;
      }
      Class type = PropertyUtils.getPropertyType(cs, pe.getNodeName());
      String text = pe.getTextContent().trim();
      // The text is converted by the setter's type: "2" becomes Integer 2 for gridx, "1.0" becomes
      // Double 1.0 for weightx, and other types get the string. A malformed number throws
      // NumberFormatException, which fails the component.
      Object value = type == double.class ? (Object) Double.valueOf(text) : type == int.class ? (Object) Integer.valueOf(text) : text;
      PropertyUtils.setProperty(cs, pe.getNodeName(), value);
    }
    return cs;
  }
  
  private static DataTable decodeTable(Element element, TableFormat format, ResourceBundle bundle) throws Exception
  {
    // The result is null only when nullValue is the sole child element, mirroring how
    // encodeRecordFields writes null.
    if (getChild(element, E_NULL) != null && getChildren(element).size() == 1)
    {
      return null;
    }
    
    String encodedFormat = element.getAttribute(A_FORMAT);
    if (encodedFormat != null && encodedFormat.length() > 0)
    {
      // An explicit format takes precedence over the expected one; ClassicEncodingSettings(false)
      // matches encode(false) on export.
      format = new TableFormat(encodedFormat, new ClassicEncodingSettings(false));
    }
    
    if (format == null)
    {
      // Without a format nothing can be decoded, and callers treat the result like null.
      return null;
    }
    
    DataTable table = new DataTable(format);
    
    List<Element> records = new ArrayList<Element>();
    for (Element child : getChildren(element))
    {
      if (E_RECORD.equals(child.getNodeName()))
      {
        records.add(child);
      }
    }
    
    if (records.isEmpty())
    {
      // No record elements means the fields sit directly in the element, as export writes a single
      // record. An empty element still yields one record when the format requires at least one;
      // otherwise it yields an empty table.
      if (!getChildren(element).isEmpty() || format.getMinRecords() > 0)
      {
        decodeRecordFields(table.addRecord(), element, bundle);
      }
    }
    else
    {
      for (Element re : records)
      {
        decodeRecordFields(table.addRecord(), re, bundle);
      }
    }
    
    return table;
  }
  
  private static void decodeRecordFields(DataRecord rec, Element element, ResourceBundle bundle) throws Exception
  {
    for (Element fe : getChildren(element))
    {
      // Fields the format does not know are skipped, and fields absent from the element keep
      // whatever the new record holds.
      if (!rec.getFormat().hasField(fe.getNodeName()))
      {
        continue;
      }
      FieldFormat ff = rec.getFormat().getField(fe.getNodeName());
      Object value;
      if (getChild(fe, E_NULL) != null)
      {
        value = null;
      }
      else if (ff.getType() == FieldFormat.DATATABLE_FIELD)
      {
        TableFormat known = ff.getDefaultValue() instanceof DataTable ? ((DataTable) ff.getDefaultValue()).getFormat() : null;
        value = decodeTable(fe, known, bundle);
      }
      else
      {
        String text = fe.getTextContent();
        if (ff.getType() == FieldFormat.STRING_FIELD)
        {
          // Only string fields are localized, before parsing with valueFromString.
          text = localize(text, bundle);
        }
        value = ff.valueFromString(text);
      }
      rec.setValue(ff.getName(), value);
    }
  }
  
  private static String localize(String text, ResourceBundle bundle)
  {
    if (bundle == null || text == null || text.indexOf("${") < 0)
    {
      return text;
    }
    Matcher m = BUNDLE_KEY.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String replacement;
      try
      {
        // Group 1 is the key between the braces; with a bundle that maps name to World, "Hello
        // ${name}" becomes "Hello World".
        replacement = bundle.getString(m.group(1));
      }
      catch (MissingResourceException ex)
      {
        // A missing key keeps the original ${key} text.
        replacement = m.group(0);
      }
      // quoteReplacement makes $ and backslash in bundle text literal rather than group
      // references.
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(sb);
    return sb.toString();
  }
  
  // Helpers
  
  private static WComponentContext createContext(WComponent comp, WidgetTemplate widget)
  {
    WComponentContext context = WidgetComponentFactory.createWComponentContext(comp, widget);
    // The context is set up without a context manager before any variable is read or written.
    context.setup((ContextManager) null);
    // As at launch, the container edits the variables of its child (a chart in a mixed or combined
    // chart gets its axis indices or weight there)
    WContainer parent = WidgetUtils.getComponentParent(comp, widget);
    if (parent != null)
    {
      // A separate context of the parent is created only to adjust the child's variables before
      // export or import uses them.
      WidgetComponentFactory.createWComponentContext(parent, widget).editAcceptedChildVariables(context);
    }
    return context;
  }
  
  private static Element getChild(Element parent, String name)
  {
    // Looks at direct children only, unlike getElementsByTagName, so a same-named element deeper
    // inside a property does not match; the first match wins.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && name.equals(n.getNodeName()))
      {
        return (Element) n;
      }
    }
    return null;
  }
  
  private static List<Element> getChildren(Element parent)
  {
    List<Element> res = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      // Text nodes, whitespace from indentation, CDATA and comment nodes are dropped, leaving the
      // elements in document order.
      if (nodes.item(i) instanceof Element)
      {
        res.add((Element) nodes.item(i));
      }
    }
    return res;
  }
}
