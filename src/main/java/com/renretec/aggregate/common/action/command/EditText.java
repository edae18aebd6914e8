/*
 * Builds an editText or editCode command from a text and a syntax mode, and supplies a default
 * answer when nobody is asked. Both command types use CFT_EDIT_TEXT for their parameters and
 * RFT_EDIT_TEXT for their answers.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Opens a text editor (mode tells the syntax, e.g. "sql" or "java"). The answer holds how the
 * editor was closed ("saved", "closed") and the text.
 */
public class EditText extends GenericActionCommand
{
  public static final String CMD_EDIT_TEXT = "editText";
  public static final String CMD_EDIT_CODE = "editCode";
  
  public static final String CF_TEXT = "text";
  public static final String CF_MODE = "mode";
  
  public static final String RF_RESULT = "result";
  public static final String RF_TEXT = "text";
  
  public static final TableFormat CFT_EDIT_TEXT = new TableFormat(1, 1);
  static
  {
    CFT_EDIT_TEXT.addField("<" + CF_TEXT + "><S><F=N>");
    CFT_EDIT_TEXT.addField("<" + CF_MODE + "><S><F=N>");
  }
  
  public static final TableFormat RFT_EDIT_TEXT = new TableFormat(1, 1);
  static
  {
    RFT_EDIT_TEXT.addField("<" + RF_RESULT + "><S>");
    RFT_EDIT_TEXT.addField("<" + RF_TEXT + "><S><F=N>");
  }
  
  public EditText(String title, String text, String mode)
  {
    this(CMD_EDIT_TEXT, title, text, mode);
  }
  
  /**
   * Type editCode asks for a code editor rather than a plain text one.
   */
  public EditText(String type, String title, String text, String mode)
  {
    super(type, title, new SimpleDataTable(CFT_EDIT_TEXT, true), null);
    // Written after super() because Java allows nothing before it, and the values go into the
    // record of the table that was just passed up.
    getParameters().rec().setValue(CF_TEXT, text);
    getParameters().rec().setValue(CF_MODE, mode);
  }
  
  /**
   * The text kept as it is, when nobody is asked.
   */
  @Override
  public GenericActionResponse createDefaultResponse()
  {
    // Answers "saved" together with the text currently held in the parameters, in the field order
    // of RFT_EDIT_TEXT: the result first, the text second.
    return new GenericActionResponse(new SimpleDataTable(RFT_EDIT_TEXT, new Object[] { "saved", getParameters().rec().getString(CF_TEXT) }), false, getRequestId());
  }
}
