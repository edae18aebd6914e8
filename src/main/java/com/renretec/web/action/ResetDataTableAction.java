/*
 * Toolbar action, created disabled, that puts a data table editor back to its model's original
 * table and rebuilds the editor.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;

public class ResetDataTableAction extends GenericToolbarAction
{
    private final WebDataTableEditor editor;

    public ResetDataTableAction(WebDataTableEditor editor)
    {
        this.editor = editor;
        setIcon(ResourceManager.getIconPath("dte_reset"));
        setTitle(Cres.get().getString("dteResetTooltip"));
        setDescription(Cres.get().getString("dteResetTooltip"));
        setEnabled(false);
    }

    @Override
    public void actionPerformed(WebActionEvent e)
    {
        editor.getEditorModel().changeTable(editor.getEditorModel().getOriginal());
        editor.reinit();
        // After a reset, the editor counts as changed only when the model is dynamic, so a static
        // table returns to an unchanged state.
        editor.setDataChanged(editor.getEditorModel().isDynamic());
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }
}
