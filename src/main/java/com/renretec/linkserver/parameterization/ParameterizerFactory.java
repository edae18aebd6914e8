/*
 * Builds Parameterizer objects from three inputs (an XML form, a DataTable holding a nested format
 * table and an expression string, or a format text with an expression fragment), and also
 * generates that XML form from an event's TableFormat. Each reading path parses the XML through
 * parseXML, takes the expression element and builds a TableFormat fixed to exactly one record
 * before constructing the Parameterizer. Parse, format and structure failures all surface as
 * ParameterizerException with a localized bad-format prefix. Generation clones the source format,
 * inserts a boolean enable flag per field with a binding on its hidden property, and emits one <p>
 * paragraph per field.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Verifier;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/*
   Each field of the source format gets a boolean parameter named enable_*fieldname*,
   placed before the field. The field is hidden while its parameter is off.

   Structure:
   <form>
     <format>format_as_string</format>
     <expression>
         <p>true</p>
         <p enabled="{enable_field1}"> && {comparison_field1} == <e>{field1}</e></p>
         <p enabled="{enable_field2}"> && contains({comparison_field2}, '<e>{field2}</e>')</p>
         ...
     </expression>
   </form>

   The first paragraph always evaluates to true.
   Strings are matched with contains() unless exact match is set in the customization map,
   dates are compared with >, other types with ==.
   Order of fields is the same as in the source format.
 */
public abstract class ParameterizerFactory {
    /**
     * Name of the required root element; checkRoot rejects any other root name.
     */
    protected static final String ROOT_ELEMENT = "form";
    protected static final String FORMAT_ELEMENT = "format";
    protected static final String EXPRESSION_ELEMENT = "expression";


    /**
     * Reads the nested table under "format" and the string under "parameterizedExspression" from
     * the first record, then rebuilds the TableFormat from the nested table and re-encodes it so
     * the text-based factory method can parse it again. A ContextException while rebuilding is
     * wrapped with the bad-format message.
     */
    public static Parameterizer fromDataTable(DataTable parameterizer) throws ParameterizerException {
      DataTable format = parameterizer.rec().getDataTable(FORMAT_ELEMENT);
      String parameterizedExpression = parameterizer.rec().getString("parameterizedExspression");
      TableFormat tableFormat;
      try {
        tableFormat = DataTableBuilding.createTableFormat(format);
      } catch (ContextException ex) {
        throw new ParameterizerException(Lsres.get().getString("parameterizerBadFormat") + ": " + ex.getMessage(), ex);
      }
      return fromFormatAndParameterizedExpression(tableFormat.encode(true), parameterizedExpression);
    }


    /**
     * Passes a new DataTable as format parameters; when it has no records, extractFormat takes the
     * format text as written.
     */
    public static Parameterizer fromXML(String xml) throws ParameterizerException {
      return fromXML(xml, new DataTable());
    }

    /**
     * Reads a Parameterizer from its XML form (see above). With format parameters (a table with a
     * record), the format text is itself parameterized by them first.
     */
    public static Parameterizer fromXML(String xml, DataTable formatParams) throws ParameterizerException {
      try {
        Element root = parseXML(xml);
        Element expression = extractExpression(root);
        TableFormat tableFormat = extractFormat(root, formatParams);

        return new Parameterizer(expression, tableFormat);
      } catch (ParameterizerException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new ParameterizerException(Lsres.get().getString("parameterizerBadFormat") + ": " + ex.getMessage(), ex);
      }
    }

    private static TableFormat extractFormat(Element root, DataTable formatParams) throws ParameterizerException, SyntaxErrorException {
      checkRoot(root);
      // Exactly one <format> child is required; zero or two both fail with the same message naming
      // the root and the child.
      if (root.getChildren(FORMAT_ELEMENT).size() != 1) {
        throw new ParameterizerException(MessageFormat.format(Lsres.get().getString("parameterizerOneElement"), ROOT_ELEMENT, FORMAT_ELEMENT));
      }

      Element formatElement = root.getChild(FORMAT_ELEMENT);
      String formatText;
      // With a parameter table holding at least one record, the <format> element is treated as a
      // template: a Parameterizer over the parameters' own format fills it from their first
      // record, and the result becomes the format text. A null or empty table skips this and uses
      // the trimmed element text.
      if (formatParams != null && formatParams.getRecordCount() > 0) {
        formatText = new Parameterizer(formatElement, formatParams.getFormat()).parameterize(formatParams.rec());
      } else {
        formatText = formatElement.getTextTrim();
      }

      TableFormat tableFormat = new TableFormat(formatText, new ClassicEncodingSettings(true));
      // A minimum and maximum of one make the resulting table a single-record form.
      tableFormat.setMinRecords(1);
      tableFormat.setMaxRecords(1);
      return tableFormat;
    }

    private static Element extractExpression(Element root) throws ParameterizerException {
      checkRoot(root);
      if (root.getChildren(EXPRESSION_ELEMENT).size() != 1) {
        throw new ParameterizerException(MessageFormat.format(Lsres.get().getString("parameterizerOneElement"), ROOT_ELEMENT, EXPRESSION_ELEMENT));
      }
      return root.getChild(EXPRESSION_ELEMENT);
    }

    private static void checkRoot(Element root) throws ParameterizerException {
      if (!ROOT_ELEMENT.equals(root.getName())) {
        throw new ParameterizerException(MessageFormat.format(Lsres.get().getString("parameterizerRootName"), ROOT_ELEMENT, root.getName()));
      }
    }

    public static Parameterizer fromFormatAndParameterizedExpression(String formatText, String parameterizedExpression) throws ParameterizerException {
      try {
        // The fragment is a run of <p> elements with no single root, so it is wrapped in
        // <expression> to make well-formed XML, and the root returned is that wrapper; no
        // root-name check applies on this path.
        Element parameterizedExpressionElement = parseXML("<expression>" + parameterizedExpression + "</expression>");

        TableFormat tableFormat = new TableFormat(formatText, new ClassicEncodingSettings(true));
        tableFormat.setMinRecords(1);
        tableFormat.setMaxRecords(1);

        Parameterizer parameterizer = new Parameterizer(parameterizedExpressionElement, tableFormat);
        return parameterizer;
      } catch (Exception ex) {
        throw new ParameterizerException(Lsres.get().getString("parameterizerBadFormat") + ": " + ex.getMessage(), ex);
      }
    }

    private static Element parseXML(String xml) throws JDOMException, IOException {
      SAXBuilder builder = new SAXBuilder("com.sun.org.apache.xerces.internal.parsers.SAXParser");
      // External entities and DTDs are not resolved.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = builder.build(new StringReader(xml));
      Element root = doc.getRootElement();

      return root;
    }


    public static String xmlForEventFormat(TableFormat src, Map<String, String> prefixedToField) {
      // An empty customization map means every string field is compared with contains().
      return xmlForEventFormat(src, prefixedToField, new HashMap<String, Object>());
    }

    public static String xmlForEventFormat(TableFormat src, Map<String, String> prefixedToField, Map<String, Object> customizationMap) {
      // Fields are added to the clone, so the caller's format keeps its fields while the loop
      // walks them.
      TableFormat rf = src.clone();
      Element expression = new Element(EXPRESSION_ELEMENT);

      Element defaultParagaraph = new Element("p");
      defaultParagaraph.setText("true");
      expression.addContent(defaultParagaraph);

      // Each enable flag goes directly before its field, and each insertion shifts later fields by
      // one, hence the step of two: for fields a and b the flag for a goes in at 0, giving
      // enable_a, a, b, then the flag for b at 2, giving enable_a, a, enable_b, b.
      int index = 0;
      for (FieldFormat sff : src) {
        String name = "enable_" + sff.getName();
        FieldFormat ff = FieldFormat.create(name, 'B');
        ff.setDescription(MessageFormat.format(Lsres.get().getString("parameterizerFilterBy"), sff.getDescription()));
        ff.setGroup(sff.getGroup());
        rf.addField(ff, index);

        // Binds the field's hidden property to the negation of its flag, for example hidden =
        // !{enable_price} for a field named price.
        Binding binding = new Binding(new Reference(sff.getName() + "#" + "hidden"), new Expression("!{" + name + "}"));
        rf.addBinding(binding);

        Element p = new Element("p");
        // The enabled attribute names the flag, and the text starts with " && " so the paragraph
        // chains onto the preceding true paragraph.
        p.setAttribute("enabled", "{" + name + "}");
        List mixedContent = new LinkedList();

        mixedContent.add(" && ");
        // The comparison field is looked up in prefixedToField by the source field name and passed
        // on together with the customization map.
        mixedContent.addAll(xmlForFieldComparison(sff, prefixedToField.get(sff.getName()), customizationMap));

        p.addContent(mixedContent);
        expression.addContent(p);
        index += 2;
      }

      Element form = new Element(ROOT_ELEMENT);
      Element format = new Element(FORMAT_ELEMENT);
      form.addContent(format);
      // The encoded extended format is passed through escape and stored as CDATA, so the format's
      // own characters need no further entity escaping.
      CDATA cdata = new CDATA(escape(rf.encode(new ClassicEncodingSettings(true))));
      format.addContent(cdata);
      form.addContent(expression);

      // Raw output adds no indentation or line breaks, so the mixed text around the <e> elements
      // is written exactly as built.
      Format outputFormat = Format.getRawFormat();
      XMLOutputter outputter = new XMLOutputter(outputFormat);


      return outputter.outputString(form);
    }


    /**
     * Returns the mixed content for one field's comparison, with text pieces around an <e> element
     * whose text is {fieldname}. For a string field price with comparison field ev_price and no
     * customization entry it yields contains({ev_price}, '<e>{price}</e>'); with exact match set
     * to true it yields {ev_price} == '<e>{price}</e>'.
     */
    private static List xmlForFieldComparison(FieldFormat src, String comparisonField, Map<String, Object> customizationMap) {
      List mixedContent = new LinkedList();
      Element expr;
      switch (src.getType()) {
        case 'S':
          Boolean exactMatch = false;
          
          // The customization map is keyed by the comparison field name, not the source field
          // name, and its value is cast to Boolean.
          if (customizationMap.containsKey(comparisonField)) {
            exactMatch = (Boolean)customizationMap.get(comparisonField);
          }
          
          if (exactMatch) {
            mixedContent.add("{" + comparisonField + "} == '");
            expr = new Element("e");
            expr.setText("{" + src.getName() + "}");
            mixedContent.add(expr);
            mixedContent.add("'");
          } else {
            mixedContent.add("contains({" + comparisonField + "}, '");
            expr = new Element("e");
            expr.setText("{" + src.getName() + "}");
            mixedContent.add(expr);
            mixedContent.add("')");
          }
          break;
        case 'D':
          // Type D compares with > and quotes the value, for example {ev_time} > '<e>{time}</e>'.
          mixedContent.add("{" + comparisonField + "} > '");
          expr = new Element("e");
          expr.setText("{" + src.getName() + "}");
          mixedContent.add(expr);
          mixedContent.add("'");
          break;
        case 'E':
        case 'F':
        case 'I':
        case 'L':
        case 'B':
          // Types E, F, I, L and B compare with == and leave the value unquoted; every other type
          // falls to the quoted == form below.
          mixedContent.add("{" + comparisonField + "} == ");
          expr = new Element("e");
          expr.setText("{" + src.getName() + "}");
          mixedContent.add(expr);
          break;
        default:
          mixedContent.add("{" + comparisonField + "} == '");
          expr = new Element("e");
          expr.setText("{" + src.getName() + "}");
          mixedContent.add(expr);
          mixedContent.add("'");
          break;
      }

      return mixedContent;
    }


    /**
     * Copies the text, replacing each char that Verifier.isXMLCharacter rejects with a decimal
     * character reference, so a char with code 1 becomes &#1;.
     */
    private static String escape(String src) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < src.length(); i++) {
        char c = src.charAt(i);
        if (Verifier.isXMLCharacter(c))
          sb.append(c);
        else
          sb.append("&#" + Integer.toString(c) + ";");
      }

      return sb.toString();
    }
}
