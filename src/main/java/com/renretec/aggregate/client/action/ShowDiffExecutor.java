/*
 * Builds and opens the comparison dialog later on the Swing thread and answers at once with an
 * empty response, so the action never waits for the dialog. Each side is a read-only text area
 * under its title label.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.datatable.DataRecord;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the command's two texts side by side under their titles, without waiting for the user.
 */
public class ShowDiffExecutor extends AbstractCommandExecutor
{
  public ShowDiffExecutor()
  {
    super(ServerActionCommandProcessor.CMD_SHOW_DIFF);
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, final GenericActionCommand cmd)
  {
    final DataRecord rec = cmd.getParameters().rec();
    
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // One row of two equally wide columns with a 5-pixel gap between them, left text first.
        JPanel texts = new JPanel(new GridLayout(1, 2, 5, 0));
        texts.add(createText(rec.getString("leftTitle"), rec.getString("leftValue")));
        texts.add(createText(rec.getString("rightTitle"), rec.getString("rightValue")));
        OkCancelDialog dialog = new OkCancelDialog(DefaultExecutors.getOwner(), cmd.getTitle(), false, true, false);
        dialog.setMainComponent(texts);
        // Packing is turned off so that the fixed 800 by 500 size set next stays in effect however
        // long the texts are.
        dialog.setPackOnRun(false);
        dialog.setSize(new Dimension(800, 500));
        dialog.run();
      }
    });
    
    return new GenericActionResponse(null, false, cmd.getRequestId());
  }
  
  private static JComponent createText(String title, String value)
  {
    // A missing value shows as an empty area; the scroll pane lets long texts be read inside the
    // fixed-size dialog.
    JTextArea text = new JTextArea(value != null ? value : "");
    text.setEditable(false);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(title), BorderLayout.NORTH);
    panel.add(new JScrollPane(text), BorderLayout.CENTER);
    return panel;
  }
}
