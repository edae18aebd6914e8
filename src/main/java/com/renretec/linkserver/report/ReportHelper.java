/*
 * Static helpers for the report actions and builders. buildTemplate derives editable template
 * properties from a sample table and optionally lets a processor adjust or cancel them. It then
 * builds a JasperReports design and serialises it to a JRXML string through convertDesignToString.
 * fetchSourceData evaluates a report expression against live server contexts.
 */
package com.renretec.linkserver.report;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.report.DesignBuilder;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;

public class ReportHelper
{
  
  /**
   * Writes the design as XML into memory and decodes the bytes as UTF-8. UTF-8 support is required
   * of every Java runtime, so the catch branch is not expected to run.
   */
  public static String convertDesignToString(JasperDesign design) throws JRException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
    JasperCompileManager.writeReportToXmlStream(design, baos);
    
    try
    {
      return baos.toString(StringUtils.UTF8_CHARSET.name());
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * References are resolved through the server context manager with the given caller's rights.
   * References without an explicit context resolve against defaultContext.
   */
  public static DataTable fetchSourceData(CallerController caller, Expression expression, Context defaultContext)
      throws ContextException, EvaluationException, SyntaxErrorException
  {
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setCallerController(caller);
    resolver.setContextManager(Server.getContextManager());
    resolver.setDefaultContext(defaultContext);
    
    Evaluator evaluator = new Evaluator(resolver);
    return evaluator.evaluateToDataTable(expression);
  }
  
  /**
   * Returns null only when a processor returns null, which callers treat as cancellation. With a
   * null processor the derived properties are used unchanged. The title is set after the
   * properties are processed and before makeDesign.
   */
  public static String buildTemplate(DataTable source, String name, String description, TemplatePropertiesProcessor processor) throws JRException
  {
    DesignBuilder designBuilder = new DesignBuilder();
    
    DataTable templateProperties = designBuilder.getParameters(source);
    
    if (processor != null)
    {
      templateProperties = processor.process(templateProperties);
      if (templateProperties == null)
        return null;
    }
    
    designBuilder.setTitle(description);
    JasperDesign design = designBuilder.makeDesign(name, source, templateProperties);
    return convertDesignToString(design);
  }
}
