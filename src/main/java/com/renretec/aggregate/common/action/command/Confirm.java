/*
 * Builds a confirm command from a message and JOptionPane option and message types, and builds the
 * matching answer table that holds one option integer. The parameters are written into the record
 * once the command exists. Answers, whether real or default, are made by createResponse, so they
 * all share RFT_CONFIRM.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import javax.swing.JOptionPane;

/**
 * Asks a question. Option and message types are those of JOptionPane; the answer holds the option
 * chosen.
 */
public class Confirm extends GenericActionCommand
{
  public static final String CMD_CONFIRM = "confirm";
  
  public static final String CF_MESSAGE = "message";
  public static final String CF_OPTION_TYPE = "optionType";
  public static final String CF_MESSAGE_TYPE = "messageType";
  
  public static final String RF_OPTION = "option";
  
  public static final TableFormat CFT_CONFIRM = new TableFormat(1, 1);
  static
  {
    CFT_CONFIRM.addField("<" + CF_MESSAGE + "><S><F=N>");
    CFT_CONFIRM.addField("<" + CF_OPTION_TYPE + "><I>");
    CFT_CONFIRM.addField("<" + CF_MESSAGE_TYPE + "><I>");
  }
  
  public static final TableFormat RFT_CONFIRM = new TableFormat(1, 1, "<" + RF_OPTION + "><I>");
  
  /**
   * A yes/no question without a title.
   */
  public Confirm(String message)
  {
    this(null, message, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
  }
  
  public Confirm(String title, String message, int optionType, int messageType)
  {
    super(CMD_CONFIRM, title, new SimpleDataTable(CFT_CONFIRM, true), null);
    // Java allows no statements before super(), so the three values are written afterwards,
    // through getParameters(), into the table that was just passed up.
    getParameters().rec().setValue(CF_MESSAGE, message);
    getParameters().rec().setValue(CF_OPTION_TYPE, optionType);
    getParameters().rec().setValue(CF_MESSAGE_TYPE, messageType);
  }
  
  /**
   * Yes (equal to OK), when nobody is asked.
   */
  @Override
  public GenericActionResponse createDefaultResponse()
  {
    // The answer carries this command's request id, which ties it to the command.
    return new GenericActionResponse(createResponse(JOptionPane.YES_OPTION), false, getRequestId());
  }
  
  public static DataTable createResponse(int option)
  {
    // Builds an answer with a single field; for example, createResponse(JOptionPane.NO_OPTION)
    // gives a table whose option field holds NO_OPTION.
    return new SimpleDataTable(RFT_CONFIRM, new Object[] { option });
  }
}
