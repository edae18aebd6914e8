/*
 * Client-side property entry that owns the Swing parts of one property row: a status label, a name
 * label with a help marker, an editor component, and a lazily created table editor. fetchEditor
 * builds that editor once through the parent PropertiesEditor. From then on the data table, the
 * changed flag and stop-editing calls go through the editor rather than the inherited state. A
 * listener on the editor's "changed" property darkens both label backgrounds while the editor
 * reports changes. When the table format has a naming expression, the same listener also refreshes
 * a button editor's text with the table's description.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.property.PropertiesEditorModel;
import com.renretec.aggregate.common.property.PropertyInfo;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ClientPropertyInfo extends PropertyInfo<PropertiesEditor> {

  // Name label is in fact the combination of Name and Description (annotation)
  private AnnotatedLabel nameLabel;
  private JLabel statusLabel = new JLabel();
  private JComponent editorComponent;
  private DataTableEditor editor;
  
  /**
   * Both colors are captured from the status label at construction; changedBg is the darker shade
   * used while the editor reports changes.
   */
  private Color normalBg, changedBg;

  public ClientPropertyInfo(VariableDefinition def, DataTable dataTable) {
    super(def, dataTable);
    statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
    statusLabel.setOpaque(true);

    // The corner marker is drawn only when the definition has help text.
    nameLabel = new AnnotatedLabel(def.getHelp() != null);
    nameLabel.setText(def.toString());
    nameLabel.setToolTipText(PropertiesEditorModel.getToolTipText(def));
    nameLabel.setOpaque(true);
    
    normalBg = statusLabel.getBackground();
    changedBg = statusLabel.getBackground().darker();
  }
  
  @Override
  public DataTable getDataTable() {
    // Once an editor exists its table is returned, so edits made in it are seen rather than the
    // table stored in the base class.
    return editor != null ? editor.getDataTable() : super.getDataTable();
  }
  
  @Override
  public void setDataTable(DataTable dataTable) {
    super.setDataTable(dataTable);
    if(editor != null)
      editor.setDataTable(dataTable);
    
  }

  @Override
  public void setStatusComment(String statusComment) {
    super.setStatusComment(statusComment);
    statusLabel.setToolTipText(statusComment);
  }

  protected void changeStatusIcon(String status) {
    statusLabel.setIcon(status != null ? ResourceManager.getImageIcon(status) : null);
  }

  public boolean isDataChanged() {   
    if(editor != null && editor.isDataChanged())
      return true;
    
    return false;
  }
  
  public void setDataChanged(boolean dataChanged) {   
    // Call only after fetchEditor has created the editor.
    editor.setDataChanged(dataChanged); 
  }
  
  public boolean stopEditing() {
    // With no editor there is nothing pending, so editing counts as stopped.
    return editor != null ? editor.stopEditing() : true;
  }
  
  public DataTableEditor getEditor() {
    return editor;
  }

  @Override
  public void fetchEditor(PropertiesEditor parent) {
    if (editor == null)
      editor = createEditor(parent);
  }
  
  private DataTableEditor createEditor(final PropertiesEditor propertiesEditor) {
    DataTableEditor editor = propertiesEditor.createTableEditor(this);
    editor.addPropertyChangeListener("changed", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        // The new value is unboxed as Boolean, so the "changed" property must carry a non-null
        // Boolean.
        if ((Boolean) e.getNewValue()) {
          statusLabel.setBackground(changedBg);
          nameLabel.setBackground(changedBg);
        } else {
          statusLabel.setBackground(normalBg);
          nameLabel.setBackground(normalBg);
        }
        statusLabel.repaint();
        nameLabel.repaint();
        
        if (getDataTable().getFormat().getNamingExpression() != null && editorComponent != null) {         
          if (editorComponent instanceof JButton) {
            JButton editButton = (JButton) editorComponent;
            editButton.setText(editor.getDataTable().getDescription());            
          }
        }
      }
    });
    return editor;
  }

  public JLabel getStatusLabel() {
    return statusLabel;
  }

  public JLabel getNameLabel() {
    return nameLabel;
  }
  
  public JComponent getEditorComponent() {
    return editorComponent;
  }
  
  public void setEditorComponent(JComponent editorComponent) {
    this.editorComponent = editorComponent;
  }
}
