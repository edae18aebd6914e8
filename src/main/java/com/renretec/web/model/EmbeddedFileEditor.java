/*
 * Edits a file-valued table cell held as a Data object. setEditor takes a clone of the cell's
 * value, and getTemporaryURL publishes its bytes under a temporary style/temp URL so they can be
 * played or downloaded. An upload event copies the saved file into the Data through
 * DataOutputAdapter, and editText round-trips the bytes through a text dialog and writes them back
 * into the table. Whenever the bytes change, resourceHandler and tempMask are cleared so the next
 * URL request registers a fresh handler.
 */
package com.renretec.web.model;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.web.SessionContext;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.action.WebImportExportHelper;
import com.renretec.web.databinding.access.AccessException;
import com.renretec.web.databinding.access.DefaultObjectMetaData;
import com.renretec.web.databinding.access.ObjectMetaData;
import com.renretec.web.resource.FilePatternMask;
import com.renretec.web.resource.InputStreamResourceHandler;
import com.renretec.web.resource.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.icefaces.ace.component.fileentry.FileEntry;
import org.icefaces.ace.component.fileentry.FileEntryEvent;
import org.icefaces.ace.component.fileentry.FileEntryResults;
import org.icefaces.ace.component.fileentry.FileEntryStatus;
import org.icefaces.ace.component.fileentry.FileEntryStatuses;

public class EmbeddedFileEditor extends AbstractRenderable implements EmbeddedEditor
{

  public static final String FACELET = "file-dialog-facelet.xhtml";
  public static final String PARAM_NAME = "fileEditor";
  /**
   * The cell being edited; setData pushes every new Data to it, so it must be set before setData
   * or saveFile run.
   */
  private CellEditor editor;
  private int percent;
  /**
   * The text shown in the dialog; action replaces it with the success, failed or too-large text.
   */
  private String message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadBefore");  //NON-NLS
  /**
   * Caches the handler serving the current bytes; null means the temporary URL is not registered
   * yet.
   */
  private InputStreamResourceHandler resourceHandler;
  private FilePatternMask tempMask;
  private String icon;
  private String title;
  private Data data;
  private boolean autoUpload;
  /**
   * As a regular expression, the default ".+" accepts any non-empty file name.
   */
  private String fileNamePattern = ".+";
  /**
   * Set by the OK button in editText and consumed by that dialog's close listener.
   */
  private boolean dialogSubmitted;

  public EmbeddedFileEditor(SessionContext sessionContext)
  {
    super(sessionContext);
  }

  public CellEditor getEditor()
  {
    return editor;
  }

  public int getPercent()
  {
    return percent;
  }

  public String getTemporaryURL()
  {
    return getTemporaryURL(SessionContext.getSessionContext());
  }

  /**
   * Builds "style/temp/<identity hash of the byte array>.<extension>", for example
   * "style/temp/12345.pdf" for "report.pdf". The handler is registered only on the first call
   * after a reset; later calls just return the URL.
   */
  public String getTemporaryURL(final SessionContext sessionContext)
  {
    Object data = getData();
    if (data == null)
    {
      return null;
    }
    if (getData() == null)
    {
      return null;
    }

    // getData(true) loads the bytes if they are absent, so the hash is taken from the loaded
    // array.
    String url = "style/temp/" + (System.identityHashCode(getData(true).getData()));

    String filename = getData().getName();
    String extension = FilenameUtils.getExtension(filename);

    // commons-io returns an empty string for a name without a dot, so the mp3 fallback applies
    // only when getExtension returns null, which happens for a null name.
    if (extension == null && getEditor() != null && "sound".equals(getEditor().getFieldFormat().getEditor()))
    {
      extension = "mp3";
    }

    url = url + "." + extension;

    if (resourceHandler == null)
    {
      // Rewinds on close so the stream can be served more than once
      ByteArrayInputStream bais = new ByteArrayInputStream(getData().getData())
      {

          public void close()
          {
              reset();
          }
      };

      // The MIME type comes from the extension, and the content length is the byte array's length.
      resourceHandler = new InputStreamResourceHandler(bais, WebImportExportHelper.getMimeTypeByExtension(extension), false, Long.valueOf(getData().getData().length));
      tempMask = new FilePatternMask(url);
      ResourceManager rm = getResourceManager();
      // The handler is registered with this editor as its owner.
      rm.addTemporaryResourceHandler(this, tempMask, resourceHandler);
    }
    return url;
  }

  public Data getData()
  {
    return data;
  }

  /**
   * Passing true loads missing bytes first; passing false behaves like getData().
   */
  public Data getData(boolean fetch)
  {
    if (fetch)
    {

      fetchDataIfNecessary();
    }
    return data;
  }

  /**
   * Requires data to be non-null and fetches only while its bytes are null; a ContextException is
   * rethrown as AccessException.
   */
  public void fetchDataIfNecessary()
  {
    if (data.getData() == null)
    {
      try
      {
        data.fetchData((ContextManager) Server.getContextManager(), sessionContext.getCallerController());
      }
      catch (ContextException ex)
      {
        throw new AccessException(ex);
      }
    }
  }

  public void setData(Data data)
  {
    this.data = data;
    getEditor().setData(data);
  }

  /**
   * Drops this editor as the session's upload target and pushes the current Data back to the cell
   * editor.
   */
  public void cancel(ActionEvent e)
  {
    sessionContext.setFileUpload(null);
    setData(getData());
  }

  public boolean isAutoUpload()
  {
    return autoUpload;
  }

  public void playSound(ActionEvent e)
  {
    String url = getTemporaryURL();

    Utilities.playSoundUrl(getSessionContext(), getData().getData(), url, true);
  }

  public void editText(ActionEvent e)
  {

    // Called first so the bytes are fetched before getData().getData() is read below.
    getTemporaryURL();
    if (getData() == null)
    {
      return;
    }
    // A single string field shown as a text area holds the file content as text.
    final FieldFormat dataFormat = FieldFormat.create("<data><S><F=N>");
    dataFormat.setEditor("textarea");
    final Editor textEditor = new Editor(sessionContext, dataFormat, null);
    byte[] data = getData().getData();
    if (data != null)
    {
      // Decodes with the platform default charset, the same charset that text.getBytes() uses when
      // the text is written back.
      textEditor.getCellEditor().setData(new String(data));
    }

    textEditor.getCellEditor().setLargeEditor(true);
    textEditor.setTitle(title != null ? title : editor.getFieldDescription());
    OkCancelButtons dialogButtons = new OkCancelButtons(getSessionContext())
    {

      // Marks the dialog as confirmed; returning true means OK imposes no extra condition.
      public boolean additionalOkCondition()
      {
        dialogSubmitted = true;
        return true;
      }
    };

    textEditor.addCloseListener(new Renderable.RenderableClosedListener()
    {

      public void renderableClosed()
      {
        // dialogSubmitted is reset here, so only a close that follows OK writes the text back.
        if (dialogSubmitted)
        {
          dialogSubmitted = false;
          // Writes the edited Data into the table at the record's row index and clears the cached
          // handler so the next URL serves the new bytes.
          WebDataTableEditor dte = editor.getEditor();
          int rIndex = dte.getRecordIndex(editor.getRecord());
          String text = (String) textEditor.getCellEditor().getData();
          Data e = getData();

          e.setData(text.getBytes());
          resourceHandler = null;
          tempMask = null;

          dte.setValueAt(e, rIndex, editor.getRecord(), editor.getFieldFormat(), true);

        }
      }
    });

    Utilities.showDialog(sessionContext, textEditor, dialogButtons, null, true);

  }

  public void setAutoUpload(boolean autoUpload)
  {
    this.autoUpload = autoUpload;
  }

  /**
   * Makes this editor the session's current upload target.
   */
  public void actionPerformed(ActionEvent e)
  {
    SessionContext.getSessionContext().setFileUpload(this);
  }

  /**
   * Only one file is accepted; an empty list makes get(0) throw. A successful save with autoUpload
   * on closes the editor and returns before any status checks. Otherwise the status checks below
   * can still overwrite the message, and percent is reset to 0.
   */
  public void action(FileEntryEvent event)
  {
    FileEntry fileEntry = (FileEntry) event.getSource();
    org.icefaces.ace.component.fileentry.FileEntryResults results = fileEntry.getResults();

    if (results.getFiles().size() > 1)
    {
      throw new IllegalStateException("Multiple files upload not supported");
    }

    org.icefaces.ace.component.fileentry.FileEntryResults.FileInfo fileInfo = results.getFiles().get(0);

    if (fileInfo.isSaved())
    {
      if (saveFile(fileInfo.getFile()))
      {
        if (isAutoUpload())
        {
          sessionContext.setFileUpload(null);
          close();
          return;

        }
        else
        {
          message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadSuccess");
          setupNameAndIcon();
        }
      }
      else
      {
        message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadFailed");
      }
    }
    FileEntryStatus status = fileInfo.getStatus();
    FacesMessage mess = status.getFacesMessage(FacesContext.getCurrentInstance(), fileEntry, fileInfo);
    if (status == FileEntryStatuses.INVALID)
    {
      Logger.getLogger("ag.web").debug("Error uploading file: " + mess);
      message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadFailed");
    }
    if (status == FileEntryStatuses.MAX_FILE_SIZE_EXCEEDED || status == FileEntryStatuses.UNKNOWN_SIZE)
    {
      Logger.getLogger("ag.web").debug("Error uploading file: " + mess);
      message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadFileTooLarge");
    }
    percent = 0;
  }

  /**
   * Creates a Data if none exists and copies the file byte by byte into a DataOutputAdapter.
   * close() then stores the bytes, name and preview. The temporary file is deleted only on
   * success; any exception is logged and makes the method return false.
   */
  protected boolean saveFile(File file)
  {
    try
    {
      if (getData() == null)
      {
        Data data = new Data();
        setData(data);
      }

      getData().setId(null); // new data

      DataOutputAdapter adapter = new DataOutputAdapter();
      if (adapter == null)
      {
        return false;
      }

      adapter.setDataName(file.getName());

      InputStream fis = new FileInputStream(file);

      int i;
      while ((i = fis.read()) >= 0)
      {
        adapter.write(i);
      }
      fis.close();
      adapter.close();
      file.delete();
      resourceHandler = null;
      tempMask = null;

      return true;
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.web").warn("Error saving file", ex);
      return false;
    }
  }

  public String getMessage()
  {
    return message;
  }

  public void progress(EventObject event)
  {
  }

  /**
   * Rebuilds the working copy when there is no data, the cell changed, or the cell's value
   * differs. For the same editor with an equal value, the cached URL handler is kept.
   */
  @Override
  public void setEditor(CellEditor editor)
  {
    CellEditor oldEditor = this.editor;
    this.editor = editor;

    if (getData() == null || editor != oldEditor || !Util.equals(getData(), editor.getData()))
    {
      resourceHandler = null;
      tempMask = null;
      createAccessor((Data) editor.getData());
    }
  }

  /**
   * Keeps a clone of the cell's value and refreshes the title and icon from it; a null value
   * leaves the current data in place.
   */
  public void createAccessor(Data value)
  {
    sessionContext.getCallerController();
    Data data = value;

    if (data != null)
    {
      this.data = data.clone();
      setupNameAndIcon();
    }
  }

  public String getFacelet()
  {
    return FACELET;
  }

  /**
   * Falls back to the localized "open" text until metadata supplies a title.
   */
  public String getTitle()
  {
    if (title == null)
    {
      return getResourceManager().getResourceString("webDesktop_FileEditor_open");
    }
    else
    {
      return title;
    }
  }

  public String getIcon()
  {
    if (icon == null)
    {
      return "style/img/file.png";
    }
    else
    {
      return icon;
    }
  }

  /**
   * Copies the title and icon from freshly built metadata; it does nothing while data is null.
   */
  private void setupNameAndIcon()
  {
    ObjectMetaData md = this.getObjectMetaData();
    if (md == null)
    {
      return;
    }
    this.title = md.getTitle();
    this.icon = md.getIcon();
  }

  @Override
  public void shutdown()
  {
  }

  /**
   * Builds new metadata on each call, with the title taken from the data's name. When a preview
   * exists, its bytes are registered with the style manager, owned by data, under a ".jpg" URL
   * keyed by the new metadata object's hash. Each call therefore registers a new URL.
   */
  public ObjectMetaData getObjectMetaData()
  {
    if (data == null)
    {
      return null;
    }
    DefaultObjectMetaData md = new DefaultObjectMetaData();
    md.setTitle(data.getName());
    if (data.getPreview() != null)
    {
      String url = "style/temp/" + System.identityHashCode(md) + ".jpg";
      final ByteArrayInputStream is = new ByteArrayInputStream(data.getPreview())
      {

        public void close()
        {
          reset();
        }
      };

      final InputStreamResourceHandler resourceHandler = new InputStreamResourceHandler(is);
      final FilePatternMask tempMask = new FilePatternMask(url);
      ResourceManager rm = sessionContext.getStyleManager();
      rm.addTemporaryResourceHandler(data, tempMask, resourceHandler);
      md.setIcon(url);
    }
    return md;
  }

  public String getFileNamePattern()
  {
    return fileNamePattern;
  }

  public void setFileNamePattern(String fileNamePattern)
  {
    this.fileNamePattern = fileNamePattern;
  }

  public String getParamName()
  {
    return PARAM_NAME;
  }

  /**
   * Collects written bytes and, on close, stores them in the enclosing editor's data.
   */
  public class DataOutputAdapter extends ByteArrayOutputStream
  {

    private String dataName;

    public String getDataName()
    {
      return dataName;
    }

    public void setDataName(String dataName)
    {
      this.dataName = dataName;
    }

    /**
     * Bytes and name are set before the preview is built. If the preview fails, they stay set, and
     * the IllegalStateException reaches saveFile's catch, which then returns false.
     */
    public void close()
    {
      data.setData(this.toByteArray());
      data.setName(this.dataName);
      try
      {
        data.setPreview(ImageUtils.makeImagePreview(data.getData(), false));
      }
      catch (IOException ex)
      {
        throw new IllegalStateException("Failed to create image preview: " + ex.getMessage(), ex);
      }
    }
  }
}
