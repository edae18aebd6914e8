/*
 * Turns an XML template plus a data record into text, with the parameter table format held by an
 * ExpressionProcessor. process copies the template and removes p and e elements whose enabled
 * expression is false. It then walks what is left, collecting plain text as strings and each e
 * element's evaluated expression as a ValueWrapper. processAsString renders and joins those items
 * and collapses whitespace. parameterize first asks the user for a one-record table and keeps it
 * for getParameters.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionCommandProcessor;
import com.renretec.linkserver.query.ValueWrapper;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Text;

/**
 * Class for parameters input and substitution.
 * 
 * Each parameterizer has an XML expression (form), describing parameters
 * that have to be substituted and a table format describing these parameters.
 */
public class Parameterizer
{

    /**
     * Field name given only to the throwaway FieldFormat that processAsString uses to render a
     * value.
     */
    private static final String TEMP_FIELD_NAME = "name";
    protected static final String PARAGRAPH_ELEMENT = "p";
    protected static final String EXPRESSION_ELEMENT = "e";
    protected static final String PARAGRAPH_ENABLE_ATTRIBUTE = "enabled";
    protected static final String TRUE_VALUE = "true";
    protected static final String FALSE_VALUE = "false";

    /**
     * Template shared by every call; process works on a clone because paragraph filtering removes
     * children in place.
     */
    private Element expression;

    private ExpressionProcessor processor;
    
    /**
     * Null until parameterize runs, and set back to null when the user cancels the edit.
     */
    private DataTable parameters; 
    
    protected Parameterizer(Element expression, TableFormat tableFormat)
    {
        if (expression == null)
        {
            throw new IllegalArgumentException("expression is null");
        }

        if (tableFormat == null)
        {
            throw new IllegalArgumentException("tableFormat is null");
        }

        this.expression = expression;
        this.processor = new ExpressionProcessor(tableFormat);
    }

    /**
     * Returns format of parameters.
     */
    public TableFormat getFormat()
    {
        return processor.getTableFormat();
    }

    /**
     * Returns parameters specified during last invocation of "parameterize()"
     */
    public DataTable getParameters()
    {
        return parameters;
    }
    
    /**
     * Checks the parameterizer for consistency.
     * 
     * @throws SyntaxErrorException on syntax error
     */
    public void validate() throws SyntaxErrorException, ParameterizerException
    {
        // Runs the full pipeline on a record built from the format alone, so a bad element name, a
        // non-boolean enabled expression or an unparsable e expression surfaces as an exception
        // before any real data exists.
        process(new DataRecord(getFormat()));
    }

    /**
     * Processes XML expression and list of given arguments.
     * 
     * Takes values of input fields and loads them to XML expression as
     * values of replacement expressions. 
     *
     * @param data values to substitute
     * @return list of objects describing parameterized expression
     * @throws ParameterizerException on processing error 
     * @throws SyntaxErrorException is thrown if expression cannot be parsed
     */
    @SuppressWarnings("unchecked")
    public List process(DataRecord data) throws ParameterizerException, SyntaxErrorException
    {
        // Cloning is required: filterParagraphs deletes disabled paragraphs from the element it is
        // given, and without the copy one record's disabled paragraphs would be lost for every
        // later call.
        Element expr = (Element) expression.clone();  
        filterParagraphs(expr, data);
        LinkedList result = new LinkedList();
        for (Object elem : expr.getContent())
        {
            filterExpressions(elem, data, result);
        }

        return result;
    }
    
    /**
     * Same as {@link #process}, but will return the result as string.
     */
    public String processAsString(DataRecord data) throws ParameterizerException, SyntaxErrorException
    {
        List list = process(data);
        StringBuffer result = new StringBuffer();
        
    	for (Object elem : list)
        {
        	if (elem instanceof ValueWrapper)
        	{
        		ValueWrapper wrapper = (ValueWrapper) elem;
        		String value;
        		
        		if (wrapper.getValue() == null)
        		{
        			value = null;
        		}
        		else
        		{
	        		try
	        		{
	        			// The FieldFormat is chosen by the value's runtime class, so each type is
	        			// rendered by its own format; if creating or rendering fails, a warning is
	        			// logged and toString is used instead.
	        			FieldFormat ff = FieldFormat.create(TEMP_FIELD_NAME, wrapper.getValue().getClass());
	        			value = ff.valueToString(wrapper.getValue());
	        		} catch (Exception ex)
	        		{
	        			Logger.getLogger("ag.core").warn(ex);
	        			value = wrapper.getValue().toString();
	        		}
        		}
        		
        		result.append(value);
        	}
        	else
        	{
        		result.append(elem);
        	}
        }
        
        // The joined text still carries the template's indentation and line breaks, which allTrim
        // collapses.
        return allTrim(result.toString());
    }

    @SuppressWarnings("unchecked")
    private void filterExpressions(Object entry, DataRecord data, List result)
            throws SyntaxErrorException
    {
        // Text content is copied as is. A comment or any other non-element node falls through to
        // the return below and produces nothing.
        if (entry instanceof String)
        {
            result.add(entry);
            return;
        } else if (entry instanceof Text)
        {
            Text text_entry = (Text) entry;
            result.add(text_entry.getText());
            return;
        } else if (entry instanceof CDATA)
        {
            CDATA cdata_entry = (CDATA) entry;
            result.add(cdata_entry.getText());
            return;
        }
        if (!(entry instanceof Element))
        {
            return;
        }

         
        Element paragraph = (Element) entry;
        if (EXPRESSION_ELEMENT.equals(paragraph.getName()))
        {
            String text = paragraph.getTextTrim();

            // An e element must hold only text. Any child element makes the template invalid, and
            // the message carries the element's trimmed text.
            if (paragraph.getChildren().size() > 0)
            {
              throw new SyntaxErrorException(
                Lsres.get().getString("parameterizerBadFormat") +
                text);
            }
            
            Object value = processor.evaluateExpression(text, data);
            // The wrapper keeps the expression text beside its value, so callers of process can
            // tell substituted values from literal text.
            result.add(new ValueWrapper(text, value));
        } else
        {
            // A p element contributes nothing itself; its mixed content is walked in document
            // order, so text and values keep their positions.
            List children = paragraph.getContent();
            for (Object elem : children)
            {
                filterExpressions(elem, data, result);
            }
        }

    }


    /**
     * Collapses every whitespace run to one space and keeps at most one leading and one trailing
     * space. For example, "  a \n b  " gives tokens a and b, joined as "a b", and both edge spaces
     * are kept, giving " a b ". An all-whitespace input of three spaces gives "  " (two spaces),
     * since the joined text is empty but both edges are whitespace.
     */
    private String allTrim(String text)
    {
        if (text.length() == 0)
        {
            return text;
        }

        StringBuffer textContent = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(text);

        while (tokenizer.hasMoreTokens())
        {
            String str = tokenizer.nextToken();
            textContent.append(str);

            if (tokenizer.hasMoreTokens())
            {
                textContent.append(" ");
            }
        }


        String result = "";

        if (Character.isWhitespace(text.charAt(0)))
        {
            result += " ";
        }

        result += textContent.toString();

        if (Character.isWhitespace(text.charAt(text.length() - 1)))
        {
            result += " ";
        }

        return result;
    }

    /**
     * Discards all paragraphs, where enable-attribute is false. 
     */    
    private Element filterParagraphs(
            Element expr,  DataRecord data)
            throws ParameterizerException
    {
        return filterParagraphs(expr, data, processor);
    }

    /**
     * Package-level static form that takes the processor explicitly. The instance method above
     * delegates here with its own processor.
     */
    @SuppressWarnings("unchecked")
	static Element filterParagraphs(
        Element expr, DataRecord data, ExpressionProcessor processor) throws ParameterizerException
    {
        // The iterator is used so that disabled children can be removed from the live child list
        // during the walk.
        Iterator i = expr.getChildren().iterator();
        while (i.hasNext())
        {
            Object o = i.next();
            if (!(o instanceof Element))
            {
                continue;
            }
            Element elem = (Element) o;
            // Every element child at any depth must be p or e; anything else aborts the whole call
            // with ParameterizerException.
            if (!PARAGRAPH_ELEMENT.equals(elem.getName()) 
                && !EXPRESSION_ELEMENT.equals(elem.getName()))
            {
                throw new ParameterizerException(MessageFormat.format(
                		Lsres.get().getString("parameterizerParagraphName"), PARAGRAPH_ELEMENT, elem.getName()));
            }
            String enabledString = elem.getAttributeValue(PARAGRAPH_ENABLE_ATTRIBUTE);
            // A missing enabled attribute means enabled. When present, it is evaluated against the
            // record and must yield a Boolean; a syntax error is rethrown as
            // ParameterizerException.
            boolean enabled = true;
            if (enabledString != null)
            {
                Object value = null;
                try
                {
                    value = processor.evaluateExpression(enabledString, data);
                } catch (SyntaxErrorException ex)
                {
                    throw new ParameterizerException(ex.getMessage(), ex);
                }

                if (value instanceof Boolean)
                {
                    enabled = ((Boolean) value).booleanValue();
                } else
                {
                    throw new ParameterizerException(
                    		Lsres.get().getString("parameterizerBooleanRequired"));
                }
            }

            if (enabled)
            {
                // Only kept elements are descended into, so the attributes and names inside a
                // removed paragraph are never evaluated or checked.
                filterParagraphs(elem, data, processor);
            } else
            {
                i.remove();
            }
        }

        return expr;
    }

    /**
     * Asks user for all necessary parameters for this parameterized expression. 
     */
	public String parameterize(String prompt, String helpId, ServerActionCommandProcessor processor) throws ParameterizerException, SyntaxErrorException
	{
		TableFormat format = getFormat();
		
		// Limiting the table to exactly one record is what makes rec() below read the single row
		// the user filled in.
		format.setMaxRecords(1);
		format.setMinRecords(1);
		
		parameters = new DataTable(format, true);
		
		// The edited table replaces the fresh one. A null result means the user cancelled, and in
		// that case getParameters also returns null.
		parameters = processor.editData(prompt, parameters, null, helpId, null);
		
		if (parameters == null)
			return null;
		
		return processAsString(parameters.rec());
	}

    
}
