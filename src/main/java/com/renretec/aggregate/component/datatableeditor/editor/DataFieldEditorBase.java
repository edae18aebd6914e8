/*
 * Provides the shared panel for a Data cell editor: a preview label plus a button that loads a
 * file's bytes into the current Data. Subclasses customise it through hooks for the preview label,
 * format check, preview rendering, file filter, file view and an extra button. A chosen file sets
 * the name, bytes and changed flag, then stops cell editing so DataEditor hands the value back.
 * loadData fetches bytes from the server's "utilities" context when only an id is known, and
 * caches them under DATA_KEY for later edits.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class DataFieldEditorBase implements DataFieldEditor
{
  
  private JLabel preview;
  private JFileChooser chooser;
  private Data data;     
  private final ContextManager contextManager;
  private final Context defaultContext;
  private final JPanel componentPanel = new JPanel();
  private final DataEditor editor;
   
  public DataFieldEditorBase(final DataEditor editor, final ContextManager cm, final Context defaultContext)
  {
    this.editor = editor;
    this.contextManager = cm;
    this.defaultContext = defaultContext;
    // initView runs from the constructor, so any subclass override of it or of its hooks runs
    // before the subclass's own field initialisers.
    this.setData(new Data());
    initView();
  }
          
  public void setData(Data data)
  {
    this.data = data;
  }
    
  public void setPreview(JLabel preview)
  {
    this.preview = preview;
  }
  
  /**
   * Never returns null; a missing value is replaced by an empty Data that is kept.
   */
  public Data getData()
  {
    if (data == null)
      data = new Data();
    
    return data;
  }
  
  public JPanel getComponentPanel()
  {
    return componentPanel;
  }

  public JLabel getPreview()
  {
    return preview;
  }

  public DataEditor getEditor()
  {
    return editor;
  }
  
  protected void loadData() throws ContextException
  {
    try
    {
      // The id is captured before the server call so the result can be matched against the value
      // still bound afterwards.
      Long loadingDataId = new Long(getData().getId());

      // The call goes through the given default context, or the manager's root when none was
      // given.
      Context base = defaultContext != null ? defaultContext : contextManager.getRoot();
      DataTable dt = base.get("utilities").callFunction("getData", getData().getId());

      // Bytes are stored only if the bound value still lacks them and still has the same id; if
      // the editor was rebound or a file was chosen meanwhile, the result is discarded.
      if (getData().getData() == null && loadingDataId.equals(getData().getId()))
      {
        getData().setData(dt.rec().getData("data").getData());
        // Caching the bytes under DATA_KEY lets DataEditor restore them the next time this cell is
        // edited without another server call.
        getData().getAttachments().put(DataEditor.DATA_KEY, getData().getData());
        reInitView();
      }
      
    } catch (Exception ex)
    {
      // Failures caused by an interrupted thread are only logged at debug level; all others become
      // a ContextException.
      if (!(ex.getCause() instanceof InterruptedException))
        throw new ContextException("Failed to load data from server: " + ex.getMessage(), ex);
      else
        Logger.getLogger("ag.data_table_editor").debug("Failed to load data from server: " + ex.getMessage(), ex);
    }   
  }
  
  public byte[] readFileAsBytes(final File file) throws IOException
  {
    byte[] currentData = FileUtils.readFile(file);
    try
    {

      // testFileFormat is a subclass hook that rejects bad content by throwing IOException; the
      // base version accepts anything.
      testFileFormat(currentData);
      return currentData;

    } catch (IOException e)
    {
      Logger.getLogger("ag.data_table_editor").warn("Can't read svg from: '" + file.getName() + "': " + e.getMessage(), e);
      throw e;
    }
  }

  public void initView()
  {        
    JPanel mainPanel = new JPanel(new GridBagLayout());
    preview = createPreviewLabel(); 
    
    initLabel(); 
    
    final JButton chooseBut = new JButton();
    chooseBut.setText(Pres.get().getString("dteChooseFile"));

    chooseBut.addActionListener(new ActionListener()
    {
      // This listener creates its chooser on the first click and reuses it on later clicks, so the
      // editor's filter and folder are applied to it only once.
      JFileChooser fileChooser = null;
            
      public void actionPerformed(ActionEvent e)
      {          
        initFileChooserIfNeeded();
        
        int res = fileChooser.showOpenDialog(editor.getDataTableEditor().getOwner());

        if (res == JFileChooser.APPROVE_OPTION)
        {
          if (ComponentHelper.getMainFrame() != null)
            ComponentHelper.getMainFrame().setDataDirectory(fileChooser.getCurrentDirectory());
             
          // The preview is blanked and shows a progress text before the file is read and
          // previewed.
          preview.setIcon(new ImageIcon());
          preview.setText(Pres.get().getString("dteCreatingPreview"));
          preview.setToolTipText(Pres.get().getString("dteCreatingPreview"));
            
          try
          {
            File file = fileChooser.getSelectedFile();
            byte[] currentData = readFileAsBytes(file);
            makePreview(currentData);
            
            getData().setName(file.getName());
            getData().setData(currentData); 
            // The changed flag stops DataEditor from restoring cached server bytes over this new
            // content, and disables the file editor's save button.
            getData().getAttachments().put(DataEditor.CHANGED_KEY, true);
            // Stopping editing makes the table fetch the updated Data through getCellEditorValue.
            editor.stopCellEditing();

          } catch (Exception ex)
          {
            ClientUtils.showError(editor.getDataTableEditor().getOwner(), Level.WARN, null, Pres.get().getString("dteFailedLoadFromFile"), ex);
          }
          
          // Runs after both success and failure, so the label always reflects the current name and
          // byte count.
          reInitView();
        }          
      }
      
      private void initFileChooserIfNeeded()
      {
        if (fileChooser == null)
        {
          fileChooser = getFileChooser();
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
          if (getFileView() != null && fileChooser.getFileView() != getFileView())
            fileChooser.setFileView(getFileView());
        }
      }            
    });
        
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;  
        
    mainPanel.add(preview, c);
    // The hook receives the same constraints object, and gridx is advanced after it, so the choose
    // button lands one column past whatever gridx the hook leaves.
    addOptionalButton(mainPanel, c);
    c.gridx++;
    mainPanel.add(chooseBut, c); 
       
    componentPanel.setLayout(new BorderLayout());
    componentPanel.add(mainPanel, BorderLayout.CENTER); 
  }
  
  protected void addOptionalButton(JPanel mainPanel, GridBagConstraints c)
  {
  
  }
   
  @Override
  public void onCellGetValue()
  {

  }
  
  protected JFileChooser createFileChooser()
  {
    JFileChooser chooser = new JFileChooser();    
    // The chooser opens in the main frame's remembered data directory when there is one.
    File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getDataDirectory() : null;
   
    if (dir != null)
      chooser.setCurrentDirectory(dir);
    
    return chooser;
  }
    
  protected JFileChooser getFileChooser()
  {
    if (chooser == null)
    {
      chooser = createFileChooser();
      chooser.setAcceptAllFileFilterUsed(true);
    } 
       
    // The editor's filter from the column options takes precedence over the subclass filter. Each
    // call adds the chosen filter to the cached chooser.
    if (editor.getOriginalFileFilter() != null)
      chooser.addChoosableFileFilter(editor.getOriginalFileFilter());
    else if (getFileFilter() != null)
       chooser.addChoosableFileFilter(getFileFilter());
    else
       chooser.setAcceptAllFileFilterUsed(true); // Default implementation - allow the user to choose any file
        
    if (editor.getFolder() != null)
    {
      // The path is plain string concatenation of the home directory and the configured folder,
      // with no separator added between them.
      String path = ComponentHelper.getConfig().getHomeDirectory() + editor.getFolder();
      File folder = new File(path);
      chooser.setCurrentDirectory(folder);
    }
    
    return chooser;
  }
  
  public void initLabel() 
  {
    if (getData().getName() == null)
      getPreview().setText(Pres.get().getString("dteNoFile"));
    else
    {
      String text = getData().getName();
      // With bytes present the label shows the name plus a formatted byte count: a name "logo.png"
      // with 2048 bytes gives "logo.png " followed by the dteBytes pattern filled with 2048.
      if (getData().getData()!=null)
        text += " " + MessageFormat.format(Pres.get().getString("dteBytes"), getData().getData().length);
      getPreview().setText(text);
    }
    getPreview().setToolTipText(getData().getName());
  }

  public void reInitView()
  { 
    initLabel();
  };
  
 
  protected void makePreview(byte[] b) throws IOException
  {
    // simple implementation - do nothing
  }
    
  protected FileFilter getFileFilter()
  {
    return null;
  }
  
  protected FileView getFileView()
  {
    return null;
  }
  
  protected JLabel createPreviewLabel()
  {
    return new JLabel();
  }
  
  protected void testFileFormat(byte[] b) throws IOException
  {
    // simple implementation - do nothing
  }
        
}
