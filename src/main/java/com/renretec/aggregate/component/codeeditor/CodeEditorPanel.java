/*
 * Wraps a given code editor in a panel, with the editor's overlay in the center and a bottom strip
 * holding a status bar and a search bar. The status bar gets one extra item that opens a dialog
 * for the shared shortcut settings when clicked. The search bar uses a custom installer that adds
 * it to and removes it from that same bottom strip. It is bound to Ctrl+Shift+F and opened once
 * during construction, so it is visible from the start.
 */
package com.renretec.aggregate.component.codeeditor;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.status.AbstractCodeEditorStatusBarItem;
import com.jidesoft.editor.status.CodeEditorStatusBar;
import com.jidesoft.shortcut.ShortcutEditor;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.SearchableBar;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class CodeEditorPanel extends JPanel
{
    private final CodeEditor editor;
    
    public CodeEditorPanel (CodeEditor editor)
    {
        super(new BorderLayout());
        
        this.editor = editor;
        
        // With BorderLayout and no constraint, the overlay goes to the CENTER region and fills all
        // space not taken by the bottom strip.
        add(editor.createOverlay());
        
        JPanel barPanel = new JPanel(new BorderLayout());
        
        CodeEditorStatusBar statusBar = new CodeEditorStatusBar(editor);
        
        statusBar.add(new EditShortcutsMenuItem());
        
        barPanel.add(statusBar, BorderLayout.CENTER);
        
        add(barPanel, BorderLayout.PAGE_END);
        
        Searchable searchable = editor.getSearchable();
        
        // Searching continues from the other end once the first or last match is passed, instead
        // of stopping there.
        searchable.setRepeats(true);
        
        SearchableBar.Installer installer = new SearchableBar.Installer()
        {
            @Override
            public void openSearchBar(SearchableBar searchableBar)
            {
                // The search bar goes below the status bar in the strip, and the relayout lets the
                // strip grow or shrink to fit it.
                barPanel.add(searchableBar, BorderLayout.PAGE_END);
                barPanel.invalidate();
                barPanel.revalidate();
            }
            
            @Override
            public void closeSearchBar(SearchableBar searchableBar)
            {
                barPanel.remove(searchableBar);
                barPanel.invalidate();
                barPanel.revalidate();
            }
        };
        
        SearchableBar textAreaSearchableBar = SearchableBar.install(searchable, KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), installer);
        
        // Opening the bar through its own installer places it in the strip right away, instead of
        // waiting for the shortcut.
        textAreaSearchableBar.getInstaller().openSearchBar(textAreaSearchableBar);
    }
    
    public CodeEditor getEditor()
    {
        return editor;
    }
    
    private final class EditShortcutsMenuItem extends AbstractCodeEditorStatusBarItem
    {
        @Override
        protected void configureLabel(JLabel label)
        {
            super.configureLabel(label);
            
            label.setText(Pres.get().getString("codeEditorConfigureShortcuts"));
            addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // The shortcuts edited here belong to the global default input handler, not to
                    // this panel's editor alone. The cast fails if the defaults hold another
                    // handler type.
                    DefaultInputHandler inputHandler = (DefaultInputHandler) DefaultSettings.getDefaults().getInputHandler();
                    final ShortcutEditor shortcutEditor = new ShortcutEditor(inputHandler.getShortcutSchemaManager(), true);
                    OkCancelDialog dialog = new OkCancelDialog(null, Pres.get().getString("codeEditorShortcuts"), true, false);
                    
                    dialog.setMainComponent(shortcutEditor);
                    dialog.run();
                }
            });
        }
        
        /**
         * The item shows fixed text and reacts only to clicks, so it needs no setup and no editor
         * listeners.
         */
        @Override
        public void initialize()
        {
        }
        
        @Override
        public void registerListener(CodeEditor editor)
        {
        }
        
        @Override
        public void unregisterListener(CodeEditor editor)
        {
        }
    }
}
