/*
 * Lets the user pick a MIB file through RemoveMibAction's prompt, shows its text in a text editor
 * field and writes the text back only when it changed. Reading and writing use the same charset. A
 * null answer at either prompt ends the action without a result.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.linkserver.plugin.device.snmp.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;

/**
 * Server action that shows the text of a MIB file of the directory for editing and saves the edited
 * text back. The MIBs are read again when the server restarts, which the plugin chains after this
 * action.
 */
public class EditMibAction extends ServerAction
{
  private static final String FIELD_TEXT = "text";

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    String mibFileName = RemoveMibAction.getMibFileName(getDefiningContext(), parameters, getProcessor());
    // Null means the user cancelled the selection, and nothing follows (no restart either).
    if (mibFileName == null || mibFileName.isEmpty())
    {
      return null;
    }

    File mibFile = new File(MIBDirectory.getMibDirectory().getMibFullPath(mibFileName));
    String text;
    // A listed file that is missing on disk opens as empty text; saving a non-empty text then
    // creates it.
    try
    {
      // MIB files are ASCII; ISO-8859-1 keeps any other byte as it is.
      text = mibFile.isFile() ? FileUtils.readFileToString(mibFile, StandardCharsets.ISO_8859_1) : "";
    }
    catch (IOException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }

    FieldFormat ff = FieldFormat.create(FIELD_TEXT, FieldFormat.STRING_FIELD);
    ff.setDescription(Lres.get().getString("mibFile") + ": " + mibFileName);
    ff.setEditor(StringFieldFormat.EDITOR_TEXT);
    // Exactly one record, holding the whole text.
    TableFormat rf = new TableFormat(1, 1, ff);
    DataTable edited = getProcessor().editData(Lres.get().getString("editMibFile"), new DataTable(rf, text));
    if (edited == null)
    {
      return null;
    }

    String newText = edited.rec().getString(FIELD_TEXT);
    // A null or unchanged text writes nothing, yet the action still returns a result, just as
    // after a save.
    if (newText != null && !newText.equals(text))
    {
      try
      {
        // Written with the charset used for reading, so bytes the user did not touch go back
        // unchanged.
        FileUtils.writeStringToFile(mibFile, newText, StandardCharsets.ISO_8859_1);
      }
      catch (IOException ex)
      {
        throw new ContextException(MessageFormat.format(Lres.get().getString("unableToSaveMibFile"), mibFileName), ex);
      }
      SnmpLog.mibs().debug("MIB file " + mibFileName + " saved after editing");
    }
    return new DefaultActionResult();
  }
}
