/*
 * Turns an XML template into text for one data record. Each call works on a copy of the template.
 * First it removes every p or e element whose enabled attribute evaluates to false. Then it
 * flattens what remains, in document order, into strings and ValueWrappers holding each e
 * element's text and the value it evaluates to against the record. parameterize joins these into
 * one string and collapses the whitespace. The prompt variant first lets the user edit a
 * one-record table of the format and keeps that table for getParameters.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.query.ValueWrapper;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Text;

public class Parameterizer {

  /**
   * A field name used only to build a FieldFormat that turns an expression value into text.
   */
  private static final String TEMP_FIELD_NAME = "name";

  protected static final String PARAGRAPH_ELEMENT = "p";
  protected static final String EXPRESSION_ELEMENT = "e";
  protected static final String PARAGRAPH_ENABLE_ATTRIBUTE = "enabled";
  protected static final String TRUE_VALUE = "true";
  protected static final String FALSE_VALUE = "false";

  /**
   * The template root; it is never changed, because process works on a clone.
   */
  private final Element expression;
  private final ExpressionProcessor processor;
  /**
   * Set only by the prompt variant of parameterize; it is null until that runs.
   */
  private DataTable parameters;

  /**
   * Both arguments are required. The ExpressionProcessor built here holds the format that
   * getFormat returns, and it evaluates every expression and enabled attribute.
   */
  protected Parameterizer(Element expression, TableFormat tableFormat) {
    if (expression == null) {
      throw new IllegalArgumentException("expression is null");
    }
    if (tableFormat == null) {
      throw new IllegalArgumentException("tableFormat is null");
    }

    this.expression = expression;
    processor = new ExpressionProcessor(tableFormat);
  }

  public TableFormat getFormat() {
    return processor.getTableFormat();
  }

  public DataTable getParameters() {
    return parameters;
  }

  public String getExpression() {
    return expression.getValue();
  }

  /**
   * Runs the whole pipeline against a new record of the format. A template with a wrong element
   * name, a non-Boolean enabled value or a bad expression therefore throws here.
   */
  public void validate() throws SyntaxErrorException, ParameterizerException {
    process(new DataRecord(getFormat()));
  }

  public List process(DataRecord data) throws ParameterizerException, SyntaxErrorException {
    // Cloned so that removing disabled elements leaves the template intact and repeated calls see
    // the same content.
    Element expr = (Element) expression.clone();
    filterParagraphs(expr, data);

    // The items are Strings for text and ValueWrappers for evaluated expressions, in template
    // order.
    LinkedList result = new LinkedList();

    // The root's own name is never checked; only its content is walked.
    for (Object elem : expr.getContent()) {
      filterExpressions(elem, data, result);
    }

    return result;
  }

  public String parameterize(DataRecord data) throws ParameterizerException, SyntaxErrorException {
    List list = process(data);
    StringBuffer result = new StringBuffer();
    for (Object elem : list) {
      if (elem instanceof ValueWrapper) {
        ValueWrapper wrapper = (ValueWrapper) elem;
        String value;
        if (wrapper.getValue() == null) {
          value = null;
        } else {
          try {
            // The value is formatted the way a field of the value's own class would format it. If
            // creating or using that field format fails, the failure is logged as a warning and
            // toString is used.
            FieldFormat ff = FieldFormat.create(TEMP_FIELD_NAME, wrapper.getValue().getClass());
            value = ff.valueToString(wrapper.getValue());
          } catch (Exception ex) {
            Log.CORE.warn(ex);
            value = wrapper.getValue().toString();
          }
        }
        result.append(value);
      } else {
        result.append(elem);
      }
    }

    // Collapses whitespace, so indentation and line breaks in the XML layout don't reach the
    // result.
    return allTrim(result.toString());
  }

  /**
   * Old name of {@link #parameterize(DataRecord)}.
   */
  public String processAsString(DataRecord data) throws ParameterizerException, SyntaxErrorException {
    return parameterize(data);
  }

  /**
   * Depth-first, so text and expression results keep the order they have in the template.
   */
  private void filterExpressions(Object entry, DataRecord data, List result) throws SyntaxErrorException {
    if (entry instanceof String) {
      result.add(entry);
      return;
    }

    if (entry instanceof Text) {
      result.add(((Text) entry).getText());
      return;
    }

    if (entry instanceof CDATA) {
      result.add (((CDATA) entry).getText());
      return;
    }

    if (!(entry instanceof Element)) {
      return;
    }

    Element paragraph = (Element) entry;

    if (EXPRESSION_ELEMENT.equals(paragraph.getName())) {
      String text = paragraph.getTextTrim();

      // An e element may hold only text, and its trimmed text is the expression.
      if (paragraph.getChildren().size() > 0) {
        throw new SyntaxErrorException(Lsres.get().getString("parameterizerBadFormat") + text);
      }

      // The expression text is kept next to its value in the wrapper.
      Object value = processor.evaluateExpression(text, data);
      result.add(new ValueWrapper(text, value));
    } else {
      // Any other element (p, since filterParagraphs lets only p and e through) adds nothing of
      // its own; its content is flattened into the same list.
      List children = paragraph.getContent();
      for (Object elem : children) {
        filterExpressions(elem, data, result);
      }
    }
  }

  /**
   * Runs of whitespace become one space, and a single space is kept at either end where the text
   * had whitespace there. For example, "\n  a \t b\n" gives " a b ".
   */
  private String allTrim(String text) {
    if (text.length() == 0) {
      return text;
    }

    StringBuffer textContent = new StringBuffer();

    StringTokenizer tokenizer = new StringTokenizer(text);

    while (tokenizer.hasMoreTokens()) {
      String str = tokenizer.nextToken();
      textContent.append(str);
      if (tokenizer.hasMoreTokens()) {
        textContent.append(" ");
      }
    }

    String result = "";
    if (Character.isWhitespace(text.charAt(0))) {
      result += " ";
    }
    result += textContent.toString();
    if (Character.isWhitespace(text.charAt(text.length() - 1))) {
      result += " ";
    }

    return result;
  }

  private Element filterParagraphs(Element expr, DataRecord data) throws ParameterizerException {
    return filterParagraphs(expr, data, processor);
  }

  /**
   * Static so it can run with any processor. It changes expr in place and returns it.
   */
  static Element filterParagraphs(Element expr, DataRecord data, ExpressionProcessor processor) throws ParameterizerException {
    // getDescendants leaves out expr itself, so the root may have any name and its enabled
    // attribute is never read.
    Iterator i = expr.getDescendants();

    while (i.hasNext()) {
      Object o = i.next();

      if (!(o instanceof Element)) {
        continue;
      }

      Element elem = (Element) o;

      // Below the root only p and e are allowed; any other element name fails the whole call.
      if (!PARAGRAPH_ELEMENT.equals(elem.getName()) && !EXPRESSION_ELEMENT.equals(elem.getName())) {
        throw new ParameterizerException(MessageFormat.format(Lsres.get().getString("parameterizerParagraphName"), PARAGRAPH_ELEMENT, elem.getName()));
      }

      // Applies to e elements as well, so a disabled e drops its expression.
      String enabledString = elem.getAttributeValue(PARAGRAPH_ENABLE_ATTRIBUTE);
      boolean enabled = true;

      // A missing attribute means enabled. A present one is an expression evaluated against the
      // record, and it must give a Boolean.
      if (enabledString != null) {
        Object value;
        try {
          value = processor.evaluateExpression(enabledString, data);
        } catch (SyntaxErrorException ex) {
          // Syntax errors here are rethrown as ParameterizerException, while those from e elements
          // reach the caller as SyntaxErrorException.
          throw new ParameterizerException(ex.getMessage(), ex);
        }

        if (!(value instanceof Boolean)) {
          throw new ParameterizerException(Lsres.get().getString("parameterizerBooleanRequired"));
        }

        enabled = (Boolean) value;
      }

      if (!enabled) {
        // Removes the element and its content from the clone through the iterator.
        i.remove();
      }
    }

    return expr;
  }

  public String parameterize(String prompt, String helpId, ServerActionCommandProcessor processor) throws ParameterizerException, SyntaxErrorException {
    // getFormat returns the processor's own format, so the one-record limits set below stay on it.
    TableFormat format = getFormat();

    format.setMaxRecords(1);
    format.setMinRecords(1);
    // This table is what getParameters returns. Without a processor no editing happens, and it is
    // used as built.
    parameters = new SimpleDataTable(format, true);

    if (processor != null) {
      // The user edits a separate table; a null result makes this method return null.
      DataTable edited = processor.editData(prompt, new SimpleDataTable(format, true), null, helpId, null);

      if (edited == null) {
        return null;
      }

      // The edited values are copied into parameters.
      DataTableReplication.copy(edited, parameters, true, true, true, true, false);
    }

    // The single record of parameters supplies the values.
    return parameterize(parameters.rec());
  }
}
