package com.renretec.aggregate.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import org.junit.Test;

/**
 * What a definition tells before its action runs: the commands whose answers may be prepared, and
 * its accelerator.
 */
public class TestActionDefinitionCommands
{
  /**
   * The test's tables share one format: a single record with a string field named "url".
   */
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<url><S><F=N>");
  
  @Test
  public void testCommandsAreListedByRequestId()
  {
    ServerActionDefinition def = new ServerActionDefinition("test", TestServerActionStepping.TwoMessagesAction.class)
    {
      @Override
      protected void registerCommands()
      {
        // The assertions expect this command after the ones the test registers directly, so it is
        // listed last.
        registerCommand(new GenericActionCommand("late", "Late", new SimpleDataTable(FORMAT, true)));
      }
    };
    
    DataTable data = new SimpleDataTable(FORMAT, true);
    EditData url = new EditData("Url", data, false);
    url.setRequestId(new RequestIdentifier("url"));
    def.registerCommand(url);
    def.registerCommand(new GenericActionCommand("location", "Old", new SimpleDataTable(FORMAT, true)));
    // A second command with the same request id replaces the first and keeps its place. Three
    // commands remain, and "location" holds "New".
    def.registerCommand(new GenericActionCommand("location", "New", new SimpleDataTable(FORMAT, true)));
    // Unregistering an id that was never registered is expected to change nothing.
    def.unregisterCommand("nothing");
    
    List<ActionCommand> commands = def.getCommands();
    
    assertEquals(3, commands.size());
    assertEquals("url", commands.get(0).getRequestId().toString());
    assertEquals("New", ((GenericActionCommand) commands.get(1)).getTitle());
    assertEquals("late", commands.get(2).getRequestId().toString());
    // The default answer is the very table given to EditData, not a copy.
    assertSame("The answer prepared by default for editData is its data", data, url.createDefaultResponse().getParameters());
  }
  
  @Test
  public void testAcceleratorIsReadBackBySwing()
  {
    KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
    // Swing parses the text of our KeyStroke, so toString must stay in the form
    // javax.swing.KeyStroke.getKeyStroke(String) accepts.
    javax.swing.KeyStroke swing = javax.swing.KeyStroke.getKeyStroke(ks.toString());
    
    assertEquals(KeyEvent.VK_C, swing.getKeyCode());
    // Only the Ctrl bit is compared, since the modifiers Swing reports may carry more bits.
    assertEquals(InputEvent.CTRL_DOWN_MASK, swing.getModifiers() & InputEvent.CTRL_DOWN_MASK);
    // Key code 127 is VK_DELETE, so both must print the same text.
    assertEquals(KeyStroke.getKeyStroke(127, 0).toString(), javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0).toString());
    // The old CTRL_MASK and CTRL_DOWN_MASK must give equal key strokes.
    assertEquals(ks, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
  }
}
