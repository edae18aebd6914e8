/*
 * Evaluates an expression, taken from the "acquisition" parameter, to a data table and shows it in
 * a data window. The window gets title, help and icon from the "presentation" parameter, plus an
 * optional location. The expression and refresh period are passed to the window with the data. The
 * three parameters are declared in the constructor as commands with default one-record tables in
 * the formats below.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;

public class ShowDataAction extends ServerActionDefinition {
  
  /**
   * Non-static inner class, created through instantiate on a definition object.
   */
  public class ShowDataActionImpl extends ServerAction {

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
      try {
        DataTable acquisitionData = getParameter(parameters, PARAMETER_ACQUISITION);
        
        // Without acquisition settings nothing is evaluated or shown.
        if (acquisitionData == null) return null;
        
        String expression = acquisitionData.rec().getString(FIELD_EXPRESSION);
        long period = acquisitionData.rec().getLong(FIELD_PERIOD);
        
        DataTable presentationData = getParameter(parameters, PARAMETER_PRESENTATION);
        
        // Presentation settings are required too; a null here ends the action after reading the
        // acquisition values.
        if (presentationData == null) return null;
        
        String title = presentationData.rec().getString(FIELD_TITLE);
        String help = presentationData.rec().getString(FIELD_HELP);
        String icon = presentationData.rec().getString(FIELD_ICON);
       
        DataTable locationData = getParameter(parameters, "location");
        
        WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
        
        // The expression is evaluated in the caller's security scope with no default context or
        // data table.
        Evaluator evaluator = new Evaluator(Server.getContextManager(), getCallerController());
        
        DataTable data = evaluator.evaluateToDataTable(new Expression(expression));
        
        // Empty icon and help strings are passed as null, and the expression and period are handed
        // to the window along with the first result.
        getProcessor().editData(title, data, true, true, icon != null && icon.length() > 0 ? icon : null, null, help != null && help.length() > 0 ? help : null, null, location, expression, period);
        
        return null;
      } catch (Exception ex) {
        // Evaluation and display errors are rewrapped as ContextException with the original
        // message.
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Field names shared by the format definitions below and the reads in execute; a rename must
   * change both.
   */
  private static final String FIELD_EXPRESSION = "expression";
  private static final String FIELD_PERIOD = "period";
  
  private static final String FIELD_TITLE = "title";
  private static final String FIELD_HELP = "help";
  private static final String FIELD_ICON = "icon";

  /**
   * Public keys of the registered commands, read back through getParameter in execute.
   */
  public static final String PARAMETER_ACQUISITION = "acquisition";
  public static final String PARAMETER_PRESENTATION = "presentation";  
  
  /**
   * The field string holds the expression and the refresh period; the period is read with getLong
   * in execute.
   */
  public static final TableFormat ACQUISITION_FORMAT = new TableFormat(1, 1);
  static {
    ACQUISITION_FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + FIELD_EXPRESSION + ">");
    ACQUISITION_FORMAT.addField("<" + FIELD_PERIOD + "><L><A=60000><D=" + Cres.get().getString("acRefreshPeriod") + "><E=" + FIELD_PERIOD + ">");
  }
  
  /**
   * Title, help and icon; empty help or icon values are treated as absent when the window is
   * shown.
   */
  public static final TableFormat PRESENTATION_FORMAT = new TableFormat(1, 1);
  static {
    PRESENTATION_FORMAT.addField("<" + FIELD_TITLE + "><S><D=" + Cres.get().getString("title") + ">");
    PRESENTATION_FORMAT.addField("<" + FIELD_HELP + "><S><F=N><D=" + Cres.get().getString("help") + "><E=text><O=html>");
    PRESENTATION_FORMAT.addField("<" + FIELD_ICON + "><S><F=N><D=" + Cres.get().getString("icon") + ">");
  }  
  
  public ShowDataAction() {
    // No implementation class is passed here; instantiate supplies the inner action instead.
    super("showData", Lsres.get().getString("acShowData"));
    this.registerCommand(new GenericActionCommand(PARAMETER_ACQUISITION, Lsres.get().getString("acDataAcquisition"), new DataTable(ACQUISITION_FORMAT, true)));
    this.registerCommand(new GenericActionCommand(PARAMETER_PRESENTATION, Lsres.get().getString("acDataPresentation"), new DataTable(PRESENTATION_FORMAT, true)));
    // Registers the optional "location" parameter with a default WindowLocation table.
    this.registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
  }
  
  public Action instantiate() {
    return new ShowDataActionImpl();
  }
}
