/*
 * Adds a save button to the file cell editor that writes the cell's bytes to a user-chosen file.
 * If only a server id is known, the bytes are first fetched on the IO thread pool while a modal
 * loading dialog is shown. A counter, bumped when that dialog returns, lets the worker's
 * completion step skip the save dialog when the two no longer match.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.log4j.Level;

class DataFieldEditorFile extends DataFieldEditorWithButton
{      
  private File selectedFile;
  private int diagCanceledCounter = 0;
  private final OkCancelDialog loadingCancelDialog = new OkCancelDialog(getEditor().getDataTableEditor().getOwner(), Pres.get().getString("elLoading"), true, true, false);
  
  
  public DataFieldEditorFile(final DataEditor dataEditor, final ContextManager cm, final Context defaultContext)
  {
    super(dataEditor, cm, defaultContext);
  }
          
  protected void initActionButton()
  {
    // Saving is offered only when there is something to fetch or write and the value was not just
    // replaced by a local file; the stored name then becomes the save dialog's suggested file.
    if ((getData().getId() == null && getData().getData() == null) || getData().getAttachments().get(DataEditor.CHANGED_KEY) != null)
      getActionButton().setEnabled(false);
    else
    {
      getActionButton().setEnabled(true);
      selectedFile = new File(getData().getName());
    }
  }
  
  protected JButton createActionButton()
  {
    JButton actionButton = new JButton();
    actionButton.setText(Cres.get().getString("save"));

    actionButton.addActionListener(new ActionListener() 
    {      
      public void actionPerformed(ActionEvent e)
      { 
        // The same condition is checked again at click time, since the value may have changed
        // after the button was enabled.
        if (getData().getAttachments().get(DataEditor.CHANGED_KEY) != null || (getData().getId() == null && getData().getData() == null))
          return;
            
        SwingWorker sw = new SwingWorker<Integer, Object>()
        {
          @Override
          public Integer doInBackground()
          {
            // The counter is read before any loading, so done() can tell whether it was bumped
            // meanwhile.
            Integer counter = getDiagCanceledCounter();
            
            if (getData().getId() != null && getData().getData() == null)
            {
              try
              {
                loadData();
              } catch (ContextException ex)
              {
                ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null, Pres.get().getString("dteFailedLoadFile"), ex);
                loadingCancelDialog.dispose();
                // A null result tells done() that loading failed and nothing should be saved.
                return null;
              }
            }
            
            return counter;
         }
          
         @Override
         public void done()
         {
           try
           {
             Integer counter = get();
             
             // done() stops when loading failed or when the counter captured at the start no
             // longer equals the current one.
             if (counter == null || counter != getDiagCanceledCounter()) 
                return ;
                
             loadingCancelDialog.dispose();
            
             getFileChooser().setFileSelectionMode(JFileChooser.FILES_ONLY);
             getFileChooser().setSelectedFile(selectedFile);
            
             int result = getFileChooser().showSaveDialog(getEditor().getDataTableEditor().getOwner());

             if (result == JFileChooser.APPROVE_OPTION)
             {
               try
               {
                 if (ComponentHelper.getMainFrame() != null)
                   ComponentHelper.getMainFrame().setDataDirectory(getFileChooser().getCurrentDirectory());
              
                 saveBytesToFile(getFileChooser().getSelectedFile());    
                 getActionButton().setEnabled(false);
             
               } catch (Exception ex)
               {
                 ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null, Pres.get().getString("dteFailedSaveFile") + getFileChooser().getSelectedFile().getName(), ex);
               }                
            }
          } catch (Exception ex)
          {
            // Failures from get(), such as an exception escaping the background work, are rethrown
            // unchecked.
            throw new IllegalStateException(ex);
          }
        }                          
      };
           
      ComponentHelper.getIoThreadPool().submit(sw);

      JLabel lab = new JLabel(Pres.get().getString("dteDataBeingLoaded"));
      lab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      loadingCancelDialog.getContentPane().add(lab, BorderLayout.CENTER);
      // The counter is bumped only once run() returns, and done() compares against this new value.
      loadingCancelDialog.run();
      diagCanceledCounter++;  
      
      }
    });
    return actionButton;
  }  
  
  public int getDiagCanceledCounter()
  {
    return diagCanceledCounter;
  }
  
  private void saveBytesToFile(final File file) throws IOException
  {
    // Opening in "rw" mode creates the file when it does not exist; all of the value's bytes are
    // then written from the start.
    RandomAccessFile rf = new RandomAccessFile(file, "rw");
    // drop any old content longer than the new data
    rf.setLength(0);
    rf.write(getData().getData());
    rf.close(); 
  }      
}
