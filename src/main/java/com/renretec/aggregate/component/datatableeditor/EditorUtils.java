/*
 * Static helpers for the data table editor: turning selection keys into display labels, copying
 * and pasting single cell values as text, reading the system clipboard, and marking a cell error
 * with a red border and a short-lived popup. Copy and paste take table view coordinates and go
 * through the editor's conversions, both to a data table record and field and to the original
 * model's row and column.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.datatableeditor.renderer.GenericRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

public class EditorUtils {
  
  public static String getChoicedValueRepresentation(Map<Object, String> selVals, Object val) {
    String ov = selVals.get(val);
    
    // Gives the label for a key, else the value's string form, else the localized notSelected text
    // for null: with {1: Low}, 1 gives Low and 7 gives 7.
    return (ov != null) ? ov : (val != null) ? val.toString() : Cres.get().getString("notSelected");
  }
  
  static String copyValue(DataTableEditor editor, int r, int c) {
    if ((r == -1) || (c == -1)) {
      return null;
    }
    
    int record = editor.convertTableToDataTableRecord(r, c);
    int field = editor.convertTableToDataTableField(r, c);
    
    if (record == -1 || field == -1) {
      return null;
    }
    
    int er = editor.getTable().getEditingRow();
    int ec = editor.getTable().getEditingColumn();
    
    // While a text editor is open in a cell whose row and column are both above 0, the copy is
    // that editor's selected text, which may be null, instead of the stored value.
    if (er > 0 && ec > 0) {
      Component cellEditor = editor.getTable().getEditorComponent();
      
      if (cellEditor instanceof JTextComponent) {
        JTextComponent jtc = (JTextComponent) cellEditor;
        return jtc.getSelectedText();
      }
    }
    
    // Reading through the original model means a selection field yields its label, which is then
    // formatted with the table format's field.
    Object value = editor.getOriginalTableModel().getValueAt(editor.convertTableToOriginalModelRow(r), editor.convertTableToOriginalModelColumn(c));
    
    if (value == null) {
      return null;
    }
    
    FieldFormat ff = editor.getDataTable().getFormat().getField(field);
    
    return DataTableUtils.fieldValueToString(ff, value);
  }
  
  static void pasteValue(DataTableEditor editor, int r, int c, String stringValue) {
    if ((r == -1) || (c == -1)) {
      return;
    }
    
    // Only editable cells accept pasted text; it is parsed with the table format's field and
    // written through the three-argument setValueAt, which shows errors to the user.
    if (editor.getTable().isCellEditable(r, c)) {
      int dataTableField = editor.convertTableToDataTableField(r, c);
      int dataTableRecord = editor.convertTableToDataTableRecord(r, c);
      
      if (dataTableRecord == -1 || dataTableField == -1) {
        return;
      }
      
      FieldFormat ff = editor.getDataTable().getFormat().getField(dataTableField);
      
      try {
        Object value = ff.valueFromString(stringValue);
        editor.getOriginalTableModel().setValueAt(value, editor.convertTableToOriginalModelRow(r), editor.convertTableToOriginalModelColumn(c));
      } catch (Exception e) {
        // Values that cannot be parsed are silently ignored
      }
    }
  }
  
  static String getSystemClipboardAsString() {
    Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
    // Gives null when the clipboard holds no text; read failures become an IllegalStateException.
    if (!system.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
      return null;
    }
    try {
      return (String) system.getData(DataFlavor.stringFlavor);
    } catch (Exception ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public static void showCellError(int row, int column, String message, final JComponent editorComponent, final DataTableEditor editor) {
    if (message != null) {
      message = message.replace("\n", "<br>");
    }
    
    // The border and tooltip are set even for a null message, which clears the tooltip.
    editorComponent.setBorder(new LineBorder(Color.RED));
    editorComponent.setToolTipText(message);
    
    if (message != null) {
      
      final JidePopup popup = JidePopupFactory.getSharedInstance().createPopup();
      // A key press in the editor component or a click on the label hides the popup, and either
      // one removes the key listener.
      final KeyListener keyListener = new KeyAdapter() {
        
        @Override
        public void keyPressed(KeyEvent e) {
          editorComponent.removeKeyListener(this);
          popup.hidePopup();
        }
      };
      JLabel label = new JLabel("<html><b>" + message);
      label.addMouseListener(new MouseAdapter() {
        
        @Override
        public void mouseClicked(MouseEvent e) {
          editorComponent.removeKeyListener(keyListener);
          popup.hidePopup();
        }
      });
      label.setBorder(GenericRenderer.BORDER);
      label.setForeground(Color.RED);
      editorComponent.addKeyListener(keyListener);
      popup.setLayout(new BorderLayout());
      popup.add(label, BorderLayout.CENTER);
      // The popup also hides itself after 3000 ms.
      popup.setTimeout(3000);
      
      Rectangle rect = editor.getTable().getCellRect(editor.getTable().convertRowIndexToView(row), editor.getTable().convertColumnIndexToView(column), false);
      Point point = new Point(new Double(rect.getX()).intValue(), new Double(rect.getY()).intValue());
      SwingUtilities.convertPointToScreen(point, editor.getTable());
      
      // Centres the popup on the cell: a cell at screen (100, 200) sized 80x20 with a 60x30 popup
      // gives x = 100 + 40 - 30 = 110 and y = 200 + 10 - 15 = 195.
      int x = new Double(point.getX() + rect.getWidth() / 2 - popup.getPreferredSize().getWidth() / 2).intValue();
      int y = new Double(point.getY() + rect.getHeight() / 2 - popup.getPreferredSize().getHeight() / 2).intValue();
      
      popup.showPopup(x, y, editorComponent);
    }
  }
  
}
