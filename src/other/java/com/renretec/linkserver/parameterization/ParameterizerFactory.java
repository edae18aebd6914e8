/*
 * Builds Parameterizer instances from form XML and generates such XML for filtering table events.
 * fromXML parses the text with external entities and external DTD loading turned off. It requires
 * a form root with exactly one format child and one expression child. The TableFormat is built
 * from the format text, which is first expanded through a Parameterizer when parameter records are
 * given. xmlForEventFormat works the other way: it adds an enable field and a comparison paragraph
 * for every field of a format, then writes the extended format as CDATA next to the expression.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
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

/**
 * Creates {@link Parameterizer}s from XML expressions and
 * default filter expressions for table events.
 */
public abstract class ParameterizerFactory
{

    protected static final String ROOT_ELEMENT = "form";
    protected static final String FORMAT_ELEMENT = "format";
    protected static final String EXPRESSION_ELEMENT = "expression";

    /**
     * Delegates with a newly created DataTable as format parameters; when that table has no
     * records, the format text is used as written.
     */
    public static Parameterizer fromXML(String xml) throws ParameterizerException
    {
        return fromXML(xml, new DataTable());
    }
    /**
     * Every failure, including XML parse errors and the element checks, is rethrown as one
     * ParameterizerException that starts with the bad-format message.
     */
    public static Parameterizer fromXML(String xml, 
            DataTable formatParams) throws ParameterizerException
    {
        try
        {
            Element root = parseXML(xml);
            // Both extract methods check the root name again, so the order of these calls does not
            // change which error is reported for a wrong root.
            Element expression = extractExpression(root);
            TableFormat tableFormat = extractFormat(root, formatParams);
            
            Parameterizer parameterizer = new Parameterizer(expression, tableFormat);   
            return parameterizer;
        } catch (Exception ex)
        {
            throw new ParameterizerException(Lsres.get().getString(
                    "parameterizerBadFormat") + ": " + ex.getMessage(), ex);
        }
    }

    private static TableFormat extractFormat(Element root, DataTable filterParams) throws ParameterizerException
    {
        checkRoot(root);
        int formatElementCount = root.getChildren(FORMAT_ELEMENT).size();
        if (formatElementCount != 1)
        {
            throw new ParameterizerException(MessageFormat.format(Lsres.get().getString(
            		"parameterizerOneElement"), ROOT_ELEMENT, FORMAT_ELEMENT));        	
        }
        
        Element formatElement = root.getChild(FORMAT_ELEMENT);
        String formatText = null;
        // When there is at least one parameter record, the format element is treated as a template
        // and expanded against filterParams.rec(). Otherwise its trimmed text is used as it is.
        if ((filterParams != null) && (filterParams.getRecordCount() > 0))
        {
            try
            {
                formatText = new Parameterizer(formatElement, filterParams.getFormat()).processAsString(filterParams.rec());
            } catch (SyntaxErrorException ex)
            {
                throw new ParameterizerException(ex);
            }        	                    
        } else
        {
            formatText = formatElement.getTextTrim();
        }

        TableFormat tableFormat = new TableFormat(formatText, new ClassicEncodingSettings(true));
        // The built format always requires exactly one record, because min and max are both set to
        // 1.
        tableFormat.setMinRecords(1);
        tableFormat.setMaxRecords(1);
        return tableFormat;
    }


    private static Element extractExpression(Element root) throws ParameterizerException
    {
        checkRoot(root);
        int expressionElementCount = root.getChildren(EXPRESSION_ELEMENT).size();
        if (expressionElementCount != 1)
        {
            throw new ParameterizerException(MessageFormat.format(Lsres.get().getString(
            		"parameterizerOneElement"), ROOT_ELEMENT, FORMAT_ELEMENT));        	
        }
        Element expressionElement = root.getChild(EXPRESSION_ELEMENT);
        return expressionElement;
    }


    private static void checkRoot(Element root) throws ParameterizerException
    {
        if (!ROOT_ELEMENT.equals(root.getName()))
        {
            throw new ParameterizerException(MessageFormat.format(Lsres.get().getString(
    				"parameterizerRootName"), ROOT_ELEMENT, FORMAT_ELEMENT));
        }
    }


    private static Element parseXML(String xml) throws JDOMException, IOException
    {
        SAXBuilder builder = new SAXBuilder("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The XML comes from a StringReader, so any encoding named in the XML declaration plays no
        // part in decoding.
        Document doc = builder.build(new StringReader(xml));
        Element root = doc.getRootElement();
        return root;
    }
    
    /**
     * Converts given format to filter XML expression for table events.
     * 
     * @param src format to convert
     * @param prefixedToField names of fields to compare with, keyed by source field name
     */
    @SuppressWarnings("unchecked")
	public static String xmlForEventFormat(TableFormat src, Map<String, String> prefixedToField)
    {
        // New fields and bindings go into rf, while the loop below iterates over src.
        TableFormat rf = src.clone();

        Element expression = new Element(EXPRESSION_ELEMENT);
        // Every later paragraph starts with " && ", so this leading TRUE_VALUE paragraph gives
        // them a left operand.
        Element defaultParagaraph = new Element(Parameterizer.PARAGRAPH_ELEMENT);
        defaultParagaraph.setText(Parameterizer.TRUE_VALUE);
        expression.addContent(defaultParagaraph);
        int index = 0;
        for (FieldFormat sff : src)
        {
            String name = "enable_" + sff.getName();
            
            FieldFormat ff = FieldFormat.create(name, 'B');
            ff.setDescription(MessageFormat.format(Lsres.get().getString(
            		"parameterizerFilterBy"), sff.getDescription()));
            // Each insert shifts the source field right by one, so index grows by 2. For fields a
            // and b, enable_a goes in at 0, giving [enable_a, a, b], and enable_b goes in at 2,
            // giving [enable_a, a, enable_b, b]. Each enable field ends up just before its source
            // field.
            rf.addField(ff, index);
            // Binds field X's hidden property to !{enable_X}, so X is hidden whenever its enable
            // flag is false.
            Binding binding = new Binding(new Reference(sff.getName() + "#" + "hidden"), 
                    new Expression("!{" + name + "}"));
            rf.addBinding(binding);
            
            Element p = new Element(Parameterizer.PARAGRAPH_ELEMENT);
            // The enable flag is set as the paragraph attribute. For a field name of type 'S'
            // compared with p_name, the content becomes " && contains({p_name}, '", then an
            // expression element holding {name}, then "')".
            p.setAttribute(Parameterizer.PARAGRAPH_ENABLE_ATTRIBUTE, "{" + name +"}");
            LinkedList mixedContent = new LinkedList();
            mixedContent.add(" && ");
            // If prefixedToField has no entry for the field, string concatenation writes {null} as
            // the comparison reference.
            mixedContent.addAll(xmlForFieldComparison(sff, 
            		prefixedToField.get(sff.getName())));            
            p.addContent(mixedContent);
            
            expression.addContent(p);
            index += 2;
        }
        
        Element form = new Element(ROOT_ELEMENT);
        Element format = new Element(FORMAT_ELEMENT);

        form.addContent(format);
        
        // The extended format is encoded, then passed through escape, then wrapped in CDATA; it is
        // placed in the form ahead of the expression.
        CDATA cdata = new CDATA(escape(rf.encode(new ClassicEncodingSettings(true))));
        format.addContent(cdata);
        form.addContent(expression);
        // Raw format writes the mixed content exactly as it was built, so spaces such as those
        // around && are kept.
        Format outputFormat = Format.getRawFormat();
        XMLOutputter outputter = new XMLOutputter(outputFormat);
        return outputter.outputString(form);
    }
    
    @SuppressWarnings("unchecked")
    private static List xmlForFieldComparison(FieldFormat src, String comparisonField)
    {
        List mixedContent = new LinkedList();
        
        switch (src.getType())
        {
        case 'B':
        case 'E':
        case 'F':
        case 'I':
        case 'L':
            mixedContent.add("{" + comparisonField + "} == ");
            Element expr = new Element(Parameterizer.EXPRESSION_ELEMENT);
            expr.setText("{" + src.getName() + "}");
            mixedContent.add(expr);
            break;
        case 'D':
            mixedContent.add("{" + comparisonField + "} > '");
            expr = new Element(Parameterizer.EXPRESSION_ELEMENT);
            expr.setText("{" + src.getName() + "}");
            mixedContent.add(expr);
            mixedContent.add("'");
            break;
        case 'S':
            mixedContent.add("contains({" + comparisonField + "}, '");
            expr = new Element(Parameterizer.EXPRESSION_ELEMENT);
            expr.setText("{" + src.getName() + "}");
            mixedContent.add(expr);
            mixedContent.add("')");        	
            break;
        default:
            mixedContent.add("{" + comparisonField + "} == '");
            expr = new Element(Parameterizer.EXPRESSION_ELEMENT);
            expr.setText("{" + src.getName() + "}");
            mixedContent.add(expr);
            mixedContent.add("'");
            break;
        }        
        
        return mixedContent;
        
    }
    
    /**
     * Copies characters that Verifier accepts as XML characters. Any other character becomes a
     * decimal character reference; for example, a char with code 1 becomes &#1;.
     */
    private static String escape(String src)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < src.length(); i++)
        {
            char c = src.charAt(i);
            if (Verifier.isXMLCharacter(c))
            {
                sb.append(c);
            } else
            {
            	sb.append("&#" + Integer.toString(c) + ";");
            }
        }
        return sb.toString();
    }
    
    
}
