/*
 * Supports copying out of the editor's table by turning the selected cells into variable
 * references. Each selected table cell is mapped to a data-table field and record. A Reference is
 * then built from the model's context path, the model's entity and the field's name, with the
 * record as its row. All the references go out together in one TransferableReferences.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.component.systemtree.TransferableReferences;

import java.awt.datatransfer.Transferable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class TableEditorTransferHandler extends TransferHandler {

  @Override
  protected Transferable createTransferable(JComponent c) {
    EditorTable table = (EditorTable)c;
    DataTableEditor editor = table.getEditor();
    
    List<Reference> references = new LinkedList<Reference>();
    
    // Every selected row is paired with every selected column, so 2 rows by 3 columns gives up to
    // 6 references; a cell that maps to -1 on either axis is dropped.
    if (table.getSelectedColumns().length > 0 && table.getSelectedRows().length > 0) {
      for (int i = 0; i < table.getSelectedRows().length; i++) {
        for (int j = 0; j < table.getSelectedColumns().length; j++) {
          int tableField = editor.convertTableToDataTableField(table.getSelectedRows()[i], table.getSelectedColumns()[j]);
          int tableRecord = editor.convertTableToDataTableRecord(table.getSelectedRows()[i], table.getSelectedColumns()[j]);
          if (tableField != -1 && tableRecord != -1) {
            Reference ref = createReference(editor, tableField, tableRecord);
            references.add(ref);
          }
        }
      }
    } else {
      // With no selected row or no selected column, a single reference to field 0, record 0 is
      // exported instead.
      Reference ref = createReference(editor, 0, 0);
      references.add(ref);
    }
    
    return new TransferableReferences(references.toArray(new Reference[] {}));
  }
  
  private Reference createReference(DataTableEditor editor, int tableField, int tableRecord) {
    String field = editor.getDataTable().getFormat(tableField).getName();
    Reference ref = new Reference(editor.getModel().getContext().getPath(), editor.getModel().getEntity(), Reference.ET_VARIABLE, field);
    ref.setRow(tableRecord);
    return ref;
  }

  @Override
  public int getSourceActions(JComponent c) {
    // Only copying is offered, so a drag never moves or removes data from the table.
    return COPY;
  }
}
