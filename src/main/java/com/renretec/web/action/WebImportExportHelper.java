/*
 * Adapts the shared import and export logic to the web UI. editData shows the table in an editor
 * dialog, blocks until it closes and returns the editor's table. exportDataTable lets the user
 * pick a format from FILTERS and waits on that choice, then exports into memory. HTML output is
 * wrapped in a page, and the bytes are served from a temporary URL with content disposition and
 * opened for download. The canceled flag is shared between the Cancel button and the export
 * method; getMimeTypeByExtension maps file extensions to MIME types for downloads.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ImportExportHelper;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.controller.ModalComponents;
import com.renretec.web.lang.Res;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

import java.io.ByteArrayOutputStream;

import javax.faces.model.SelectItem;
import javax.swing.filechooser.FileFilter;

/**
 * Utility class for data import and export.
 */
public class WebImportExportHelper extends ImportExportHelper
{
  /**
   * Session used by editData, which has no session parameter.
   */
  private SessionContext sessionContext;
  
  public static final String TEXT_PLAIN_MIME_TYPE = "text/plain";
  public static final String TEXT_HTML = "text/html";
  public static final String EXTENSION_MP3 = "mp3";
  public static final String EXTENSION_WAV = "wav";
  public static final String AUDIO_WAV_MIME_TYPE = "audio/wav";
  public static final String AUDIO_MP3_MIME_TYPE = "audio/mp3";
  
  /**
   * Set to false at the start of each export and to true by the Cancel button of the format
   * chooser.
   */
  private Boolean canceled;
  
  public WebImportExportHelper(SessionContext sessionContext) 
  {
    this.sessionContext = sessionContext;
  }

  
  
  /**
   * The OK button requires a valid table. The editor's table is read after the blocking dialog
   * closes and before the editor is shut down.
   */
  @Override
  protected DataTable editData(String title, DataTable data) throws AggreGateException
  {
    final DataTableUIProducer datatableUI = new DataTableUIProducer(data, title, false, sessionContext, null, null);
    final WebDataTableEditor dataEditor = datatableUI.execute();

    Toolbar dialogButtons = new OkCancelButtons(sessionContext) {

      @Override
      public boolean additionalOkCondition()
      {
        return dataEditor.isCorrect();
      }
    };
    Utilities.showDialogAndWait(sessionContext, dataEditor, dialogButtons);
    DataTable dataTable = dataEditor.getEditorModel().getDataTable();
    dataEditor.shutdown();
    return dataTable;
  }
  
  public void exportDataTable(final SessionContext sessionContext, DataTable originalTable)
  {
    canceled = false;
    RadioSelector extensionChooser = new RadioSelector(sessionContext);
    // One radio item per FILTERS entry, with the key as value and the filter description as label,
    // in key set iteration order.
    SelectItem[] si = new SelectItem[FILTERS.size()];
    int i = 0;
    for (Integer key : FILTERS.keySet())
    {
      si[i] = new SelectItem(key, FILTERS.get(key).getDescription());
      i++;
    }

    extensionChooser.setSelectItems(si);
    // Preselects the entry whose key is 0.
    extensionChooser.setSelectionValue(0);

    Toolbar extensionButtons = new Toolbar(sessionContext);
    extensionButtons.addAction(new OkWindowClose());
    extensionButtons.addAction(new GenericToolbarAction()
    {
      {
        setTitle(Cres.get().getString("cancel"));
      }

      @Override
      public void actionPerformed(WebActionEvent e)
      {
        ModalComponents modalComponents = e.getSessionContext().getModalComponents();
        // Removes the current modal renderable and flags the cancellation, which is checked once
        // showDialogAndWait returns.
        modalComponents.remove(modalComponents.getRenderable());
        canceled = true;
      }
    });
    Utilities.showDialogAndWait(sessionContext, extensionChooser, extensionButtons);
    
    if (canceled)
      return;

    // The selected value is a FILTERS key; it selects the extension and is passed as the export
    // type.
    int type = extensionChooser.getSelectionValue();
    String extension = EXTENSIONS.get(type);
    
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try
    {
      // Writes the whole export into the in-memory stream.
      exportDataTable(originalTable, (ContextManager) Server.getContextManager(), null, type, os);

      if (canceled)
        return;

      String mimeType = null;
      StringBuilder sb = new StringBuilder();
      // HTML output is decoded as UTF-8 and placed in the body of a page whose meta tag declares
      // UTF-8.
      if (extension.equals("html"))
      {
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        sb.append("<body>");
        sb.append(new String(os.toByteArray(), StringUtils.UTF8_CHARSET));
        sb.append("</body>");
        sb.append("</html>");
        mimeType = TEXT_HTML;
      }
      else
      {
        // Other formats are decoded as UTF-8 here and re-encoded as UTF-8 below; the MIME type
        // comes from the extension.
        sb.append(new String(os.toByteArray(), StringUtils.UTF8_CHARSET));
        mimeType = getMimeTypeByExtension(extension);
      }
      
      // The size test uses the raw export stream, so an empty export triggers no download even for
      // the HTML wrapper.
      if (os.size() > 0)
      {
        // Served with content disposition; download queues the script in the frame model, and the
        // render that follows sends it to the client.
        String url = Utilities.addTemporaryURL(sessionContext, sb.toString().getBytes(StringUtils.UTF8_CHARSET), extension, mimeType, true);
        Utilities.download(sessionContext, url, false);
        sessionContext.render();
      }
    }
    catch (Exception ex)
    {
      // Export failures are shown in a non-blocking error dialog, followed by a render.
      Utilities.showError(sessionContext, ex, Res.get().getString("wdImportFailed"), false);
      sessionContext.render();
    }
  }
  
  /**
   * Returns globally accepted mime-type by common application file extension
   */
  public static String getMimeTypeByExtension(String fileExtension)
  {
    if (fileExtension == null)
      return TEXT_PLAIN_MIME_TYPE;
    if (fileExtension.toLowerCase().contains("xml"))
      return "text/xml";
    if (fileExtension.toLowerCase().contains("pdf"))
      return "application/pdf";
    if (fileExtension.toLowerCase().contains("rtf"))
      return "text/richtext";
    if (fileExtension.toLowerCase().contains("xls"))
      return "application/vnd.ms-excel";
    if (fileExtension.toLowerCase().contains("odt"))
      return "application/vnd.oasis.opendocument.text";    
    if (fileExtension.toLowerCase().contains("htm"))
      return TEXT_HTML;
    if (fileExtension.equals("tbl"))
      return TEXT_PLAIN_MIME_TYPE;
    if (fileExtension.equals("csv"))
      return "text/csv";
    if (fileExtension.equals(EXTENSION_MP3))
      return AUDIO_MP3_MIME_TYPE;
    if (fileExtension.equals(EXTENSION_WAV))
      return AUDIO_WAV_MIME_TYPE;
    return null;
  }

}
