/*
 * Static helpers that turn tabular data into a JasperReports design serialized as a string.
 * buildTemplate gets default template properties for a source table from DesignBuilder. It passes
 * them through an optional TemplatePropertiesProcessor, builds a design from the table and the
 * properties, and serializes it with convertDesignToString. fetchSourceData evaluates an
 * expression to a table, with a resolver bound to the server's context manager and the given
 * defaults.
 */
package com.renretec.linkserver.plugin.context.reports;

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
   * Writes the design as JRXML into memory and decodes the bytes with StringUtils.UTF8_CHARSET.
   * The encoding exception is rethrown unchecked, so JRException stays the only checked exception.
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
   * References resolve through the server's global context manager under the given caller, with
   * defaultContext and defaultTable set as the resolver's defaults.
   */
  public static DataTable fetchSourceData(CallerController caller, Expression expression, Context defaultContext, DataTable defaultTable) throws ContextException, EvaluationException, SyntaxErrorException
  {
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setCallerController(caller);
    resolver.setContextManager(Server.getContextManager());
    resolver.setDefaultContext(defaultContext);
    resolver.setDefaultTable(defaultTable);

    Evaluator evaluator = new Evaluator(resolver);

    return evaluator.evaluateToDataTable(expression);
  }

  public static String buildTemplate(DataTable source, String name, String description, TemplatePropertiesProcessor processor) throws JRException
  {
    DesignBuilder designBuilder = new DesignBuilder();

    // Properties start as the defaults derived from the source table; the processors in
    // ReportsContext edit entries such as grouping, stretch and field widths.
    DataTable templateProperties = designBuilder.getParameters(source);

    // let the processor adjust template properties; null result cancels building

    if (processor != null)
    {
      // The processor may return the same table after editing it, or null to cancel.
      templateProperties = processor.process(templateProperties);

      if (templateProperties == null)
      {
        return null;
      }
    }

    // The description becomes the title, while name names the design itself.
    designBuilder.setTitle(description);

    JasperDesign design = designBuilder.makeDesign(name, source, templateProperties);

    return convertDesignToString(design);
  }
}
