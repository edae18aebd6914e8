/*
 * Defines a server action that shows a side-by-side difference of two text values, each with a
 * title, through the processor's showDiff. Values fixed in the constructor are used directly. If
 * either value is missing, the definition registers a non-interactive EditData command with
 * request id "compare". At run time the four strings then come from the input table when it
 * carries all four as string fields, and otherwise from a dialog built by createParametersTable.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

public class CompareAction extends ServerActionDefinition
{
  /**
   * These field names are shared by createParametersTable, which builds the table, and the execute
   * code that reads it, so renaming one side breaks the other.
   */
  private static final String PARAMETER_LEFT_TITLE = "leftTitle";
  private static final String PARAMETER_LEFT_VALUE = "leftValue";
  private static final String PARAMETER_RIGHT_TITLE = "rightTitle";
  private static final String PARAMETER_RIGHT_VALUE = "rightValue";
  private static final String RI_ID = "compare";
  
  private final String leftTitle;
  private final String leftValue;
  private final String rightTitle;
  private final String rightValue;

  public CompareAction(String name, String description, String leftTitle, String leftValue, String rightTitle, String rightValue)
  {
    super(name, CompareActionImpl.class);
    setDescription(description);
    this.leftTitle = leftTitle;
    this.leftValue = leftValue;
    this.rightTitle = rightTitle;
    this.rightValue = rightValue;
    
    // Only a missing value triggers the parameter command; missing titles alone do not.
    if (leftValue == null || rightValue == null)
    {
      DataTable data = createParametersTable();
      EditData ed = new EditData(getDescription(), data, false);
      ed.setInteractive(false);
      ed.setRequestId(new RequestIdentifier(RI_ID));
      registerCommand(ed);
    }
  }
  
  public static class CompareActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      CompareAction def = (CompareAction) getActionDefinition();
      String leftTitle = def.leftTitle;
      String leftValue = def.leftValue;
      String rightTitle = def.rightTitle;
      String rightValue = def.rightValue;
      
      // If even one fixed value is missing, all four strings, including any fixed ones, are
      // replaced from the input or the dialog.
      if (leftValue == null || rightValue == null)
      {
        DataTable parametersData = parameters.getData();
        
        // All four fields must exist and be string-typed; for example, input holding leftTitle,
        // leftValue and rightValue but no rightTitle falls through to the dialog.
        if (parametersData.hasField(PARAMETER_LEFT_TITLE) && parametersData.getFormat().getField(PARAMETER_LEFT_TITLE).getType() == 'S' &&
            parametersData.hasField(PARAMETER_LEFT_VALUE) && parametersData.getFormat().getField(PARAMETER_LEFT_VALUE).getType() == 'S' && 
            parametersData.hasField(PARAMETER_RIGHT_TITLE) && parametersData.getFormat().getField(PARAMETER_RIGHT_TITLE).getType() == 'S' && 
            parametersData.hasField(PARAMETER_RIGHT_VALUE) && parametersData.getFormat().getField(PARAMETER_RIGHT_VALUE).getType() == 'S')
        {
          leftTitle = parametersData.rec().getString(PARAMETER_LEFT_TITLE);
          leftValue = parametersData.rec().getString(PARAMETER_LEFT_VALUE);
          rightTitle = parametersData.rec().getString(PARAMETER_RIGHT_TITLE);
          rightValue = parametersData.rec().getString(PARAMETER_RIGHT_VALUE);
        }
        else if (leftValue == null || rightValue == null)
        {
          // The dialog reuses the "compare" request id registered in the constructor; cancelling
          // it ends execution with null and no diff.
          parametersData = getProcessor().editData(new RequestIdentifier(RI_ID), def.getDescription(), def.createParametersTable());
          if (parametersData == null)
            return null;
          
          leftTitle = parametersData.rec().getString(PARAMETER_LEFT_TITLE);
          leftValue = parametersData.rec().getString(PARAMETER_LEFT_VALUE);
          rightTitle = parametersData.rec().getString(PARAMETER_RIGHT_TITLE);
          rightValue = parametersData.rec().getString(PARAMETER_RIGHT_VALUE);
        }
      }
      
      getProcessor().showDiff(def.getDescription(), leftTitle, leftValue, rightTitle, rightValue);
      
      return null;
    }
  }
  
  /**
   * One-row table of four string fields, labelled from resource strings, with field names matching
   * what execute reads.
   */
  protected DataTable createParametersTable()
  {
    TableFormat tf = new TableFormat(1, 1);
    
    tf.addField("<" + PARAMETER_LEFT_TITLE + ">" + "<S>" + "<D=" + Lsres.get().getString("compareLeftTitle") + ">");
    tf.addField("<" + PARAMETER_LEFT_VALUE + ">" + "<S>" + "<D=" + Lsres.get().getString("compareLeftValue") + ">");
    tf.addField("<" + PARAMETER_RIGHT_TITLE + ">" + "<S>" + "<D=" + Lsres.get().getString("compareRightTitle") + ">");
    tf.addField("<" + PARAMETER_RIGHT_VALUE + ">" + "<S>" + "<D=" + Lsres.get().getString("compareRightValue") + ">");

    return new SimpleDataTable(tf, true);
  }
}
