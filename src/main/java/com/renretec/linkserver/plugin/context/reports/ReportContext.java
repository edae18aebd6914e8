/*
 * A server context for one stored report. Its settings live in the childInfo variable, and
 * getReport rebuilds a Report bean from that variable on each call, so every method sees the
 * current settings. It also holds a parameters table, a history table and a sendByMail function.
 * fill evaluates the data and parameter expressions, compiles the template and fills it. generate
 * serializes the filled report and can append it to history, while callFsendByMail exports it and
 * mails it. install, uninstall and setVchildInfo keep the per-context launch actions matching the
 * report type and description.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.report.JRDataTableDataSource;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ResourceHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * One user's report: a source data expression and a report template. Generating the report
 * evaluates the expression (relative to a target context), fills the template with the resulting
 * table and the report parameters, and gives the filled report in its serialized form, as the
 * clients show it. Relative reports (type 0) add a show action to every context their validity
 * expression accepts.
 */
public class ReportContext extends InstallableContext
{
  /**
   * Begins each launch action name. For example, user "admin" and report "daily" give
   * "report_admin_daily", and without a user context the name is "report_daily".
   */
  private static final String LAUNCH_ACTION_PREFIX = "report_";
  
  public static final String V_PARAMETERS = "parameters";
  public static final String V_HISTORY = "history";
  public static final String F_SEND_BY_MAIL = "sendByMail";
  
  public static final String VF_PARAMETERS_PARAMETER = "parameter";
  public static final String VF_PARAMETERS_VALUE = "value";
  
  public static final String FIF_SEND_BY_MAIL_RECIPIENTS = "recipients";
  public static final String FIF_SEND_BY_MAIL_SUBJECT = "subject";
  public static final String FIF_SEND_BY_MAIL_FORMAT = "format";
  
  /**
   * callFsendByMail exports PDF for any format value other than FORMAT_HTML.
   */
  public static final String FORMAT_PDF = "pdf";
  public static final String FORMAT_HTML = "html";
  
  /**
   * Parameters given to the report template: each value is an expression, evaluated relative to
   * the target context with the parameterizer parameters as default table.
   */
  public static final TableFormat VFT_PARAMETERS = new TableFormat();
  
  /**
   * One row per generated report: the time it was generated and the serialized report as data.
   * generate appends the rows.
   */
  private static final TableFormat VFT_HISTORY = new TableFormat();
  
  private static final TableFormat FIFT_SEND_BY_MAIL = new TableFormat(1, 1);
  
  static
  {
    VFT_PARAMETERS.addField(FieldFormat.create("<" + VF_PARAMETERS_PARAMETER + "><S><D=" + Cres.get().getString("parameter") + ">"));
    VFT_PARAMETERS.addField(FieldFormat.create("<" + VF_PARAMETERS_VALUE + "><S><D=" + Cres.get().getString("value") + "><E=expression>"));
    
    VFT_HISTORY.addField(FieldFormat.create("<date><D><D=" + Cres.get().getString("date") + ">"));
    VFT_HISTORY.addField(FieldFormat.create("<report><A><D=" + Cres.get().getString("report") + ">"));
    
    FIFT_SEND_BY_MAIL.addField(FieldFormat.create("<" + FIF_SEND_BY_MAIL_RECIPIENTS + "><S><D=" + Cres.get().getString("recipients") + ">"));
    // An empty subject is allowed; callFsendByMail then uses this context's toString() as the
    // subject.
    FIFT_SEND_BY_MAIL.addField(FieldFormat.create("<" + FIF_SEND_BY_MAIL_SUBJECT + "><S><F=N><D=" + Cres.get().getString("subject") + ">"));
    // The format field offers the choices pdf and html.
    FieldFormat ff = FieldFormat.create("<" + FIF_SEND_BY_MAIL_FORMAT + "><S><A=" + FORMAT_PDF + "><D=" + Cres.get().getString("format") + ">");
    ff.addSelectionValue(FORMAT_PDF, "PDF");
    ff.addSelectionValue(FORMAT_HTML, "HTML");
    FIFT_SEND_BY_MAIL.addField(ff);
    
    // Runs once, when the class is loaded, and registers two context masks for this context type.
    String type = ContextUtils.getTypeForClass(ReportContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.reportContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.reportContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  private final UserContext userContext;
  
  public ReportContext(UserContext userContext, String name, boolean allowMakeCopy)
  {
    // Without a user context, the server's caller controller is used and the launch action name
    // has no user part.
    super(name, allowMakeCopy, Log.REPORTS, userContext != null ? userContext.getCallerController() : Server.getCallerController());
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // childInfo stores the Report fields; getReport and setVchildInfo read and write them.
    addChildInfoVariable(Report.FORMAT, false, Report.class, "ls_reports_properties");
    
    VariableDefinition vd = new VariableDefinition(V_PARAMETERS, VFT_PARAMETERS, true, true, Cres.get().getString("parameters"), "default");
    // Writing report parameters requires manager permissions, and the sendByMail function below
    // requires them too.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_HISTORY, VFT_HISTORY, true, false, Lsres.get().getString("rptSaveHistory"), "default");
    addVariableDefinition(vd);
    
    FunctionDefinition fd = new FunctionDefinition(F_SEND_BY_MAIL, FIFT_SEND_BY_MAIL, null, Cres.get().getString("sendByMail"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    addConfigureAction(false);
    
    // The show action on the report itself is the default action and has no validity check of its
    // own.
    ShowReportActionDefinition show = new ShowReportActionDefinition("show", toString(), this);
    show.setIconId("st_report");
    show.setDefault(true);
    addActionDefinition(show);
    
    ServerActionDefinition editOp = new ServerActionDefinition("editTemplate", Lsres.get().getString("rptReportTemplate"), EditReportTemplateAction.class);
    editOp.setConcurrent(false);
    editOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(editOp);
    
    ServerActionDefinition viewData = new ServerActionDefinition("viewData", Lsres.get().getString("rptPreviewSourceData"), ViewDataAction.class);
    addActionDefinition(viewData);
    
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    
    setIconId("st_report");
    addHelpAction("ls_reports");
    
    enableStatus();
    // Runs after the definitions above are added, because getReport reads the childInfo variable.
    updateStatus(getReport().getType());
  }
  
  private void updateStatus(int type)
  {
    // The status code is the report type itself. Its text is "relative" for TYPE_RELATIVE and
    // "absolute" for every other type.
    setStatus(type, type == Report.TYPE_RELATIVE ? Cres.get().getString("relative") : Cres.get().getString("absolute"));
  }
  
  public Report getReport()
  {
    try
    {
      // Reads with the context manager's caller controller rather than the caller's. A
      // ContextException is rethrown as the unchecked ContextRuntimeException, so callers such as
      // setupMyself and install do not declare it. Each call builds a new Report, so changing that
      // object does not change the stored settings.
      return new Report(getVariable("childInfo", getContextManager().getCallerController()).rec());
    }
    catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }
  
  /**
   * The context the report's source data expression is relative to when it is not shown for a
   * context of its own: the report's default context, or null when it has none or it is not
   * available.
   */
  public Context getDefaultContext()
  {
    String path = getReport().getDefaultContext();
    // A null or empty path gives null; the lookup itself may also return null.
    return path != null && path.length() > 0 ? getContextManager().get(path, getContextManager().getCallerController()) : null;
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The old settings must be read before super.setVchildInfo stores the new value, because
    // getReport then returns the new settings.
    Report oldReport = getReport();
    Report newReport = DataTableConversion.beanFromTable(value, Report.class, Report.FORMAT, true);
    
    // A report that is not relative counts as having no validity expression. A switch from
    // relative to absolute therefore passes null as the new expression.
    Expression newValidityExpression = newReport.getType() == Report.TYPE_RELATIVE ? newReport.getCachedValidityExpression() : null;
    Expression oldValidityExpression = oldReport.getType() == Report.TYPE_RELATIVE ? oldReport.getCachedValidityExpression() : null;
    
    // Actions installed with the old description are removed first and installed again below
    if (!Util.equals(newReport.getDescription(), oldReport.getDescription()))
    {
      updateValidityExpression(null, oldValidityExpression);
    }
    
    // After this call, getReport returns the new settings, which install and the status update
    // read.
    super.setVchildInfo(def, caller, request, value);
    
    updateValidityExpression(newValidityExpression, oldValidityExpression);
    
    List<ValidityListenerInfo> newValidityListeners = newReport.getType() == Report.TYPE_RELATIVE ? newReport.getValidityListeners() : null;
    // Listeners are compared only for relative reports; for any other type they are null.
    List<ValidityListenerInfo> oldValidityListeners = oldReport.getType() == Report.TYPE_RELATIVE ? oldReport.getValidityListeners() : null;
    updateValidityListeners(newValidityListeners, oldValidityListeners);
    
    updateStatus(newReport.getType());
  }
  
  @Override
  protected Expression getCurrentValidityExpression()
  {
    Report report = getReport();
    // Absolute reports give null.
    return report.getType() == Report.TYPE_RELATIVE ? report.getCachedValidityExpression() : null;
  }
  
  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    // Returns the listeners whatever the report type, unlike getCurrentValidityExpression.
    return getReport().getValidityListeners();
  }
  
  @Override
  protected void install(ServerContext context) throws ContextException
  {
    // Absolute reports add no launch action to other contexts.
    if (getReport().getType() != Report.TYPE_RELATIVE)
    {
      return;
    }
    
    // An action already installed under this name is never added a second time. Only its
    // description is refreshed, and only when it is a ShowReportActionDefinition.
    ActionDefinition existing = context.getActionDefinition(getLaunchActionName());
    if (existing != null)
    {
      if (existing instanceof ShowReportActionDefinition)
      {
        ((ShowReportActionDefinition) existing).setDescription(toString());
      }
      return;
    }
    
    ShowReportActionDefinition action = new ShowReportActionDefinition(getLaunchActionName(), toString(), this);
    action.setIconId("st_report");
    action.setPermissions(getInstallPermissions(context));
    action.setIndex(-90);
    context.addActionDefinition(action);
  }
  
  @Override
  protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException
  {
    // Removes by name, whatever the current report type.
    context.removeActionDefinition(getLaunchActionName());
  }
  
  private String getLaunchActionName()
  {
    return LAUNCH_ACTION_PREFIX + (userContext != null ? userContext.getName() + "_" : "") + getName();
  }
  
  /**
   * Generates the report for the target context (the default context is used when it is null) from
   * the given source data expression.
   * 
   * @param parameterizerParameters the values the parameterizer asked for, or null
   * @return the filled report, serialized
   */
  public byte[] generate(CallerController caller, Context target, String expression, DataTable parameterizerParameters) throws ContextException
  {
    // Any failure to get data, compile the template, evaluate a parameter or fill the report
    // arrives here as a ContextException with a descriptive prefix.
    JasperPrint print = fill(caller, target, expression, parameterizerParameters);
    
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      JRSaver.saveObject(print, bos);
      byte[] data = bos.toByteArray();
      
      // The history record is added only when saving history is enabled, and it holds the same
      // bytes that are returned.
      if (getReport().isSaveHistory())
      {
        DataRecord rec = new DataRecord(VFT_HISTORY);
        rec.setValue("date", new Date());
        rec.setValue("report", new Data(getName() + ".jrprint", data));
        // Written with the context manager's caller controller, not the caller passed in.
        addVariableRecord(V_HISTORY, getContextManager().getCallerController(), rec);
      }
      
      return data;
    }
    catch (ContextException ex)
    {
      // A ContextException passes through unchanged; any other exception, such as one from
      // JRSaver, is wrapped with its message.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  private JasperPrint fill(CallerController caller, Context target, String expression, DataTable parameterizerParameters) throws ContextException
  {
    Report report = getReport();
    
    if (target == null)
    {
      // The default context can itself be null, and the null target is then passed on.
      target = getDefaultContext();
    }
    
    DataTable data;
    try
    {
      // Any exception while fetching data, including a parse error in the expression, becomes a
      // ContextException prefixed with the data error text.
      data = ReportHelper.fetchSourceData(caller, new Expression(expression), target, parameterizerParameters);
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
    }
    
    JasperReport jasperReport;
    try
    {
      // The template text is compiled from its UTF-8 bytes on every fill, so template edits take
      // effect on the next generation.
      JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(report.getTemplate().getBytes(StandardCharsets.UTF_8)));
      jasperReport = JasperCompileManager.compileReport(design);
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("rptErrCompilingReportTemplate") + ex.getMessage(), ex);
    }
    
    Map<String, Object> parameters = new HashMap<String, Object>();
    
    Evaluator evaluator = new Evaluator(getContextManager(), target, parameterizerParameters, caller);
    // Rows with no name, or with a null or empty value, are skipped. For example, a row with name
    // "title" and value "" adds no parameter.
    for (DataRecord rec : getVariable(V_PARAMETERS, getContextManager().getCallerController()))
    {
      String name = rec.getString(VF_PARAMETERS_PARAMETER);
      String value = rec.getString(VF_PARAMETERS_VALUE);
      if (name == null || value == null || value.length() == 0)
      {
        continue;
      }
      try
      {
        // When two rows share a name, the later row's value replaces the earlier one in the map.
        parameters.put(name, evaluator.evaluate(new Expression(value)));
      }
      catch (Exception ex)
      {
        // The first parameter that fails stops the fill, and the message names that parameter.
        throw new ContextException(Lsres.get().getString("rptErrObtainingReportData") + name + ": " + ex.getMessage(), ex);
      }
    }
    
    // A bundle that fails to load is only logged, and the report is filled without it.
    if (report.getResourceBundle() != null && report.getResourceBundle().length() > 0)
    {
      try
      {
        ResourceBundle bundle = ResourceHelper.loadResourceBundle(report.getResourceBundle());
        parameters.put(JRParameter.REPORT_RESOURCE_BUNDLE, bundle);
      }
      catch (Exception ex)
      {
        Log.REPORTS.error("Error loading resource bundle '" + report.getResourceBundle() + "' for report '" + getName() + "': " + ex.getMessage(), ex);
      }
    }
    
    try
    {
      return JasperFillManager.fillReport(jasperReport, parameters, new JRDataTableDataSource(data, true));
    }
    catch (Exception ex)
    {
      throw new ContextException(Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Generates the report for the default context and mails it, as PDF or HTML, to the
   * comma-separated recipients.
   */
  public DataTable callFsendByMail(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Only the first record of the parameters table is read.
    DataRecord rec = parameters.rec();
    String format = rec.getString(FIF_SEND_BY_MAIL_FORMAT);
    String subject = rec.getString(FIF_SEND_BY_MAIL_SUBJECT);
    if (subject == null || subject.length() == 0)
    {
      subject = toString();
    }
    
    List<InternetAddress> recipients = new LinkedList<InternetAddress>();
    
    try
    {
      for (String address : rec.getString(FIF_SEND_BY_MAIL_RECIPIENTS).split("[,;]"))
      {
        if (address.trim().length() > 0)
        {
          // A malformed address throws from the InternetAddress constructor, and the catch below
          // wraps it.
          recipients.add(new InternetAddress(address.trim()));
        }
      }
      
      if (recipients.isEmpty())
      {
        // With no recipients, no report is generated and no mail is sent.
        return null;
      }
      
      Report report = getReport();
      // A null target makes fill use the default context, and no parameterizer parameters are
      // given. Calling fill instead of generate means nothing is added to history.
      JasperPrint print = fill(caller, null, report.getExpression(), null);
      
      MimeBodyPart body = new MimeBodyPart();
      MimeBodyPart attachment = new MimeBodyPart();
      
      // Any other format value, null included, takes the PDF branch.
      if (FORMAT_HTML.equals(format))
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        net.sf.jasperreports.engine.export.HtmlExporter exporter = new net.sf.jasperreports.engine.export.HtmlExporter();
        exporter.setExporterInput(new net.sf.jasperreports.export.SimpleExporterInput(print));
        exporter.setExporterOutput(new net.sf.jasperreports.export.SimpleHtmlExporterOutput(bos, StandardCharsets.UTF_8.name()));
        exporter.exportReport();
        // In both branches the message body is this context's toString(), and the report is sent
        // only as the attachment.
        body.setText(toString());
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(bos.toByteArray(), "text/html")));
        attachment.setFileName(getName() + ".html");
      }
      else
      {
        body.setText(toString());
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(JasperExportManager.exportReportToPdf(print), "application/pdf")));
        attachment.setFileName(getName() + ".pdf");
      }
      
      // The text body comes first and the report attachment second.
      MimeMultipart content = new MimeMultipart();
      content.addBodyPart(body);
      content.addBodyPart(attachment);
      
      Message message = Server.getMailManager().createEmptyMessage(subject);
      message.setContent(content);
      
      Server.getMailManager().send(recipients, message);
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    // Returns null after a send and also when there were no recipients, so callers cannot tell the
    // two cases apart from the result.
    return null;
  }
}
