/*
 * Builds right-click menus for property rows. On a popup trigger, the listener from addListener
 * collects the settings' variable actions whose target context resolves for the property. It then
 * adds the editor's custom actions after a separator and shows the menu at the click point. Each
 * variable action, when run, packs context path, variable name, record and field into a parameter
 * table and invokes the action on its target.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.property.PropertyInfo;
import com.renretec.aggregate.component.datatableeditor.EditorMenuAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

public class ContextMenuHelper {

  static void addListener(final PropertiesEditor editor, JComponent jc, final PropertyInfo pi) {
    MouseListener ml = createMouseListener(editor, pi);
    jc.addMouseListener(ml);
  }

  static List<EditorMenuAction> getVariableMenuActions(final PropertiesEditor editor, final String varName) {
    List<EditorMenuAction> items = new LinkedList();
    
    // Without settings or a variable action list the result is empty, so the popup holds only
    // custom actions or is not shown.
    List<EntityRelatedActionDescriptor> actions = (editor.getSettings() != null ? editor.getSettings().getVariableActions() : null);
    
    if (actions == null)
      return items;
    
    for (final EntityRelatedActionDescriptor ad : actions) {
      final Context target = EntityRelatedActions.getTargetContext(ad, editor.getModel().getContext(), varName, EntityRelatedActions.ENTITY_VARIABLE, null);
      // Actions whose target context cannot be resolved for this variable are left out.
      if (target != null) {
        final EditorMenuAction item = new EditorMenuAction(ad.getDescription(), ad.getIcon()) {
          @Override
          public void execute(String entity, DataRecord record, String field) {
            try {
              // The row follows EntityRelatedActions.EXECUTION_FORMAT: remote context path,
              // variable name, the wrapped record or null, and the field.
              DataTable parameters = new DataTable(EntityRelatedActions.EXECUTION_FORMAT, new Object[] {editor.getModel().getContext().getRemotePath(), varName, record != null ? record.wrap() : null, field});
              InvokeActionOperation.invoke(ad.getAction(), target, editor.getSettings(), parameters);
            } catch (Exception ex) {
              Logger.getLogger("ag.properties_editor").error("Error executing action", ex);
            }
          }
        };
        items.add(item);
      }
    }

    return items;

  }

  private static MouseAdapter createMouseListener(final PropertiesEditor editor, final PropertyInfo pi) {
    return new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }

      private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {

          List<EditorMenuAction> items = getVariableMenuActions(editor, pi.getVariableDefinition().getName());

          if (editor.getCustomMenuActions().size() > 0) {
            if (items.size() > 0) {
              // A null entry marks a separator, added only when both kinds of action exist; two
              // variable actions and one custom action give action, action, separator, action.
              items.add(null);
            }
            items.addAll(editor.getCustomMenuActions());
          }

          if (items.size() == 0)
            return;

          JPopupMenu pm = new JPopupMenu();
          for (EditorMenuAction mi : items) {
            if (mi == null) {
              pm.add(new JSeparator());
              continue;
            }
            pm.add(mi.createMenuItem(pi.getName(), null, null));
          }
          pm.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    };
  }

}
