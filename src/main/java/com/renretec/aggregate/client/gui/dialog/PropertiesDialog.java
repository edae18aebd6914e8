/*
 * Wraps a properties editor in an OK/Cancel dialog whose OK saves the editor and closes only after
 * the editor reports the result and agrees to shut down. The constructor attaches and starts the
 * editor, then re-packs and centres the dialog whenever the editor loads, saves or reports an
 * error. The close paths overridden here go through onCancel, which lets the editor refuse to
 * close.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditorEvent;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditorListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class PropertiesDialog extends OkCancelDialog
{
    
    protected PropertiesEditor propertiesEditor;
    
    public PropertiesDialog(Frame owner, String title, boolean modal, PropertiesEditor propertiesEditor)
    {
        // The Cancel button is shown only for an editable model. A read-only model gets only an OK
        // button, which jbInit makes the default.
        super(owner, title, modal, true, !propertiesEditor.getModel().isReadOnly());        
        this.propertiesEditor = propertiesEditor;
        this.propertiesEditor.setOwner(this);
            
        // The editor is started before the listeners below are attached, so events it fires during
        // run() itself do not reach them.
        propertiesEditor.run();
        
        setSize(new Dimension(700, 500));
        
        setLimitSize(true);
        
        if (this.propertiesEditor.getIconId() != null)
          setIconImage(ResourceManager.getImageIcon(this.propertiesEditor.getIconId()).getImage());
        
        setPreferredWidthIncrease(100);
        setPreferredHeightIncrease(50);
        
        // Hiding the editor component disposes the dialog directly, without going through
        // onCancel, so no canShutdown check happens on this path.
        propertiesEditor.addComponentListener(new ComponentAdapter()
        {
            public void componentHidden(ComponentEvent e)
            {
                dispose();
            }
        });
        
        propertiesEditor.addListener(new PropertiesEditorListener()
        {
            public void saved(PropertiesEditorEvent e)
            {
                updateLayout();
            }

            public void closed(PropertiesEditorEvent e)
            {
                // ignore
            }

            public void loaded(PropertiesEditorEvent e)
            {
                updateLayout();
            }

            public void error(PropertiesEditorEvent e)
            {
                updateLayout();
            }

            public void editorShown(PropertiesEditorEvent e)
            {
                // ignore
            }

            public void editorHidden(PropertiesEditorEvent e)
            {
                // ignore
            }
            
            public void updateLayout()
            {
                PropertiesDialog.this.pack();
                PropertiesDialog.this.center();
            }
        });
        
        getContentPane().add(propertiesEditor, BorderLayout.CENTER);

        // Swing does nothing on its own when the window is closed, which leaves dismissal to the
        // close and onClosing overrides below.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * Both overrides route through onCancel instead of the parent's reset-and-close, so the editor
     * can refuse and keep the dialog open.
     */
    @Override
    protected void close()
    {
        onCancel();
    }
    
    @Override
    protected void onClosing()
    {
        onCancel();
    }
    
    @Override
    public void onOk()
    {
        // If the model cannot stop its current edit, OK does nothing and the dialog stays as it
        // was.
        if (!propertiesEditor.getModel().stopEditing()) return;
        
        // This one-shot listener is attached before save() is called, so it catches the result
        // even if save fires it immediately. It removes itself on saved, loaded or error.
        propertiesEditor.addListener(new PropertiesEditorListener()
        {
            
            public void saved(PropertiesEditorEvent e)
            {
                shutdownOnOk();
            }
            
            public void error(PropertiesEditorEvent e)
            {
                // After a failed save, the buttons are re-enabled so the user can change values
                // and press OK again.
                propertiesEditor.removeListener(this);
                getOkButton().setEnabled(true);
                getCancelButton().setEnabled(true);
            }
            
            public void loaded(PropertiesEditorEvent e)
            {
                shutdownOnOk();
            }
            
            public void editorShown(PropertiesEditorEvent e)
            {
                // ignore
            }
            
            public void editorHidden(PropertiesEditorEvent e)
            {
                // ignore
            }
            
            public void closed(PropertiesEditorEvent e)
            {
                // ignore
            }
            
            private void shutdownOnOk()
            {
                propertiesEditor.removeListener(this);
                if (propertiesEditor.canShutdown(true))
                {
                    propertiesEditor.shutdown();
                    // Calls OkCancelDialog.onOk directly to set OK_OPTION and dispose; calling
                    // this class's onOk here would start another save.
                    PropertiesDialog.super.onOk();
                }
                
            }
        });

        // The buttons stay disabled while the save is pending, so a second OK or a Cancel cannot
        // run alongside it.
        getOkButton().setEnabled(false);
        getCancelButton().setEnabled(false);
        propertiesEditor.save();
    }
    
    @Override
    public void onCancel()
    {
        // If canShutdown(false) refuses, the dialog stays open and the selected option is left
        // unchanged.
        if (propertiesEditor.canShutdown(false))
        {
            propertiesEditor.shutdown();
            super.onCancel();
        }
    }
    
}
