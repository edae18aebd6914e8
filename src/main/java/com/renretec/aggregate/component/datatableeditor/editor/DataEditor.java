/*
 * Edits a table cell holding a Data value by handing the work to one of four field editor panels,
 * picked once in the constructor by the type code. On each edit, getTableCellEditorComponent
 * clones the cell value, reads the column's editor options (mode, folder, allowed extensions and
 * their description) into shared fields, and rebinds the panel to the clone. The panel reads those
 * fields back through getMode, getFolder, getExtensions and getOriginalFileFilter. When the panel
 * calls stopCellEditing, Swing collects the result through getCellEditorValue, which returns the
 * panel's current Data.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;

import org.apache.commons.io.FilenameUtils;

public class DataEditor extends AbstractCellEditor implements TableCellEditor {

  
  public static final int DATA_FIELD_COMPONENT = 1;
  public static final int IMAGE_FIELD_COMPONENT = 2; 
  public static final int SOUND_FIELD_COMPONENT = 3;
  public static final int TEXT_FILE_COMPONENT = 4;
  
  public static final String CHANGED_KEY = "changed";
  public static final String DATA_KEY = "data";
  public static final String ICON_KEY = "icon";
  
  public static final String[] IMAGE_EXTENSIONS = new String[] {"jpg", "jpeg", "gif", "png"};
  public static final String[] PREVIEW_EXTENSIONS = new String[] {"svg", "jpg", "jpeg", "gif", "png"};
  
  private final DataTableEditor dataTableEditor;
  private DataFieldEditorBase fieldComponent;
  private String description;
  private String mode;
  private String extensionsDescr;
  private final List<String> extensions = new LinkedList<String>();
  private FileFilter originalFileFilter;
 
  private String folder;
  
  public DataEditor(final DataTableEditor dataTableEditor, final ContextManager cm, final Context c, final int type)
  {
    this.dataTableEditor = dataTableEditor;
    // DATA_FIELD_COMPONENT has no case of its own, so it and any unknown code fall to the default
    // file editor.
    switch (type)
    {
      case IMAGE_FIELD_COMPONENT:
        fieldComponent = new DataFieldEditorImage(this, cm, c);
        break;
      case SOUND_FIELD_COMPONENT:
        fieldComponent = new DataFieldEditorSound(this, cm, c);
        break;
      case TEXT_FILE_COMPONENT:
        fieldComponent = new DataFieldEditorText(this, cm, c);
        break;
      default:
        fieldComponent = new DataFieldEditorFile(this, cm, c);
    }
  }
  
  public Object getCellEditorValue() 
  {
    // This is the clone bound in getTableCellEditorComponent, or a fresh empty Data if none was
    // bound, so the table receives the edited copy.
    return fieldComponent.getData();
  }
  
  public FileFilter getOriginalFileFilter()
  {
    return originalFileFilter;
  }

  public String getFolder()
  {
    return folder;
  }
      
  /**
   * The clone gets a fresh attachments map with only the changed flag, icon and cached bytes
   * copied over. Other attachments are dropped, and puts during editing do not reach the source
   * value's map.
   */
  private Data cloneWithAttachments(final Data source)
  {
    Data d =  source.clone();
    d.setAttachments(new HashMap<String, Object>());
    if (source.getAttachments().containsKey(CHANGED_KEY))
      d.getAttachments().put(CHANGED_KEY, source.getAttachments().get(CHANGED_KEY));
    
    if (source.getAttachments().containsKey(ICON_KEY))
      d.getAttachments().put(ICON_KEY, source.getAttachments().get(ICON_KEY));
    
    if (source.getAttachments().containsKey(DATA_KEY))
      d.getAttachments().put(DATA_KEY, source.getAttachments().get(DATA_KEY));
    
    return d;
  }
    
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) 
  {
    Data mValue = null;
    if (value != null)
      mValue = cloneWithAttachments((Data) value);
    
    // Bytes cached under DATA_KEY by an earlier server load are put back into the clone, but not
    // when the value carries the changed flag, so a newly chosen file is never replaced by stale
    // bytes.
    if (value != null && mValue.getAttachments() != null && mValue.getAttachments().containsKey(DATA_KEY) && !mValue.getAttachments().containsKey(CHANGED_KEY))
      mValue.setData((byte[]) mValue.getAttachments().get(DATA_KEY));

    // The view row and column are mapped to a field of the underlying DataTable, and that field's
    // format supplies the description and editor options.
    FieldFormat ff = dataTableEditor.getDataTable().getFormat().getField(dataTableEditor.convertTableToDataTableField(row, column));
    this.description = ff.toString();

    String eOpts = ff.getEditorOptions();
      
    try
    {
      // Settings left by an earlier cell are cleared first; without editor options they stay empty.
      mode = null;
      extensionsDescr = null;
      folder = null;
      originalFileFilter = null;
      extensions.clear();
      if (eOpts != null)
      {

        // The options string is parsed as a DataTable, and its first record holds the settings;
        // "extensions" is a nested table with one "extension" string per record.
        DataTable dt = new DataTable(eOpts);
        mode = dt.rec().getString("mode");
        extensionsDescr = dt.rec().getString("extensionsDescr");
        folder = dt.rec().getString("folder");
        DataTable exts = dt.rec().getDataTable("extensions");

        // Extensions are added to the list cleared above, so it holds only this cell's list.
        if (exts != null)
          for (DataRecord dr : exts.getRecords())
            extensions.add(dr.getString("extension"));

        // A filter is built when either a description or an extensions table is present.
        if (extensionsDescr != null || exts != null)
        {
          originalFileFilter =  new FileFilter()
          {
            public boolean accept(File file)
            {
              // The filter reads the extensions and extensionsDescr fields when it is called, not
              // when it is built, so a chooser holding it follows whatever cell was configured
              // last. Directories always pass so the user can navigate.
              if (!file.isDirectory() && !FilenameUtils.isExtension(file.getName(), extensions))
                return false;
                        
              return true;
            } 

            public String getDescription()
            {
              return extensionsDescr;
            }
          };
        }
      }
    } catch (RuntimeException ex)
    {
      // Any runtime failure while parsing the options is rethrown as IllegalStateException
      // carrying the original cause.
      throw new IllegalStateException("Failed to read editor options :" + ex.getMessage(), ex);
    }
    
    fieldComponent.setData(mValue);
    fieldComponent.reInitView();
    return fieldComponent.getComponentPanel();
  }
  
  public DataTableEditor getDataTableEditor()
  {
    return dataTableEditor;
  }

  public String getDescription()
  {
    return description;
  }

  public String getMode()
  {
    return mode;
  }

  public List<String> getExtensions()
  {
    return extensions;
  }
  
}
