/*
 * Turns a DataTable into a WebDataTableEditor for a web session. The constructor stores the table,
 * session and presentation options and calls splitFormat on the table at once. Optional settings
 * such as expression, period, help, coloring field, variable name and cell relator are plain
 * fields set afterwards. execute reads them when it runs, so setters must be called before it, and
 * each call builds a new editor and model around the same table.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableEditorModel;
import com.renretec.web.SessionContext;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.model.WebDataTableEditorModel;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.visualization.UIProducer;

public class DataTableUIProducer implements UIProducer<WebDataTableEditor> {

  private String expression;
  private Long period;
  private DataTable dataTable;
  private String title;
  private boolean readonly;
  private SessionContext sessionContext;
  private String iconId;
  private String help;
  private Context context;
  private String coloringField;
  private boolean showReportButton = true;
  private boolean disableVerticalModel;
  /**
   * Optional; handed to the context menu generator in execute and may stay null.
   */
  private CellToContextRelator cellToContextRelator;
  private boolean showNonReplicatedFields = true;
  private String varName;

  /**
   * dataTable and sessionContext are required; title, iconId and context may be null, as
   * AutoregisterUIProducer passes null for all three.
   */
  public DataTableUIProducer(DataTable dataTable, String title, boolean readonly, SessionContext sessionContext, String iconId, Context context) {
    if (dataTable == null) {
      throw new NullPointerException();
    }

    if (sessionContext == null) {
      throw new NullPointerException();
    }

    this.dataTable = dataTable;
    this.title = title;
    this.readonly = readonly;
    this.sessionContext = sessionContext;
    this.iconId = iconId;
    this.context = context;

    // The format split happens here, before any editor exists.
    dataTable.splitFormat();
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public Long getPeriod() {
    return period;
  }

  public void setPeriod(Long period) {
    this.period = period;
  }

  public String getVarName() {
    return varName;
  }

  public void setVarName(String varName) {
    this.varName = varName;
  }

  public boolean isDisableVerticalModel() {
    return disableVerticalModel;
  }

  public CellToContextRelator getCellToContextRelator() {
    return cellToContextRelator;
  }

  public void setCellToContextRelator(CellToContextRelator cellToContextRelator) {
    this.cellToContextRelator = cellToContextRelator;
  }
  
  public void setDisableVerticalModel(boolean disableVerticalModel) {
    this.disableVerticalModel = disableVerticalModel;
  }

  public String getHelp() {
    return help;
  }

  public void setHelp(String help) {
    this.help = help;
  }

  public boolean isShowReportButton() {
    return showReportButton;
  }

  public void setShowReportButton(boolean showReportButton) {
    this.showReportButton = showReportButton;
  }

  public SessionContext getSessionContext() {
    return sessionContext;
  }

  public Context getContext() {
    return context;
  }

  public boolean isShowNonReplicatedFields() {
    return showNonReplicatedFields;
  }

  public void setShowNonReplicatedFields(boolean showNonReplicatedFields) {
    this.showNonReplicatedFields = showNonReplicatedFields;
  }

  @Override
  public WebDataTableEditor execute() {
    DataTableEditorModel model = new WebDataTableEditorModel();
    // The model gets the session's caller controller and the optional context, which may be null.
    model.setCallerController(sessionContext.getCallerController());
    model.setContext(context);
    // expression and period are passed as they are set, both null unless their setters were
    // called.
    WebDataTableEditor editor = new WebDataTableEditor(sessionContext, model, expression, period);

    editor.setTitle(title);
    editor.setHelp(help);

    // No icon is set when iconId is null; otherwise the id is resolved to a path by
    // ResourceManager.
    if (iconId != null) {
      editor.setIcon(ResourceManager.getIconPath(iconId));
    }

    // The menu generator receives the context, variable name, coloring field and relator as they
    // stand now; later setter calls do not reach this editor.
    editor.setContextMenuGenerator(new VariableRecordStyleSupport(editor, context, varName, getColoringField(), getCellToContextRelator()));

    // setupModel is called last; the literal true is fixed, while readonly, disableVerticalModel
    // and showNonReplicatedFields come from this producer.
    editor.setupModel(dataTable, readonly, true, disableVerticalModel, showNonReplicatedFields);

    return editor;
  }

  public DataTable getDataTable() {
    return dataTable;
  }

  public String getColoringField() {
    return coloringField;
  }

  public void setColoringField(String coloringField) {
    this.coloringField = coloringField;
  }

  /**
   * Supplies a String for a given cell editor; execute hands any relator to
   * VariableRecordStyleSupport.
   */
  public interface CellToContextRelator {
    String contextForCell(CellEditor cellEditor);
  }
  
}
