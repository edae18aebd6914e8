/*
 * Edits a binary Data cell value. It keeps a clone of the cell's Data, accepts a single uploaded
 * file that replaces its bytes and name, serves the bytes and an image preview under temporary
 * style/temp URLs, and can open the bytes as text in a text-area dialog whose confirmed text is
 * written back into the table row. setEditor and createAccessor take the clone, saveFile and the
 * text dialog replace the bytes, and the cached resource handler is cleared whenever the bytes
 * change so getTemporaryURL registers a fresh one. Title and icon come from metadata rebuilt after
 * each successful upload.
 */
package com.renretec.web.model;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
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
import org.icefaces.component.fileentry.FileEntry;
import org.icefaces.component.fileentry.FileEntryEvent;
import org.icefaces.component.fileentry.FileEntryResults;
import org.icefaces.component.fileentry.FileEntryStatus;
import org.icefaces.component.fileentry.FileEntryStatuses;

public class EmbeddedFileEditor extends AbstractRenderable implements EmbeddedEditor {
	
	public static final String FACELET = "file-dialog-facelet.xhtml";
	
	public static final String PARAM_NAME = "fileEditor";

    private CellEditor editor;

    private int percent;

    /**
     * Status text for the dialog: starts as the before-upload prompt and is replaced by success,
     * failure or too-large messages in action.
     */
    private String message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadBefore");

    private InputStreamResourceHandler resourceHandler;

    /**
     * Kept together with resourceHandler; both are cleared whenever the bytes change.
     */
    private FilePatternMask tempMask;

    private String icon;

    private String title;

    private Data data;

    /**
     * When set, a successful upload clears the session's upload target and closes the dialog
     * instead of showing the success message.
     */
    private boolean autoUpload;
    
    private String fileNamePattern = ".+";
    
    /**
     * Set by the OK button's check in the text dialog and read when that dialog closes, so only a
     * confirmed dialog writes the text back; editText resets it on each start.
     */
    private boolean dialogSubmitted;

    public EmbeddedFileEditor(SessionContext sessionContext) {
        super(sessionContext);
    }

    public CellEditor getEditor() {
        return editor;
    }

    public void setEditor(CellEditor editor) {
        CellEditor oldEditor = this.editor;
        this.editor = editor;
        // Rebuilds the clone when none exists, when a different cell editor is bound, or when the
        // cell's value no longer equals the clone; rebinding the same editor with unchanged data
        // keeps the clone and its registered URL.
        if ((getData() == null) || (editor != oldEditor) || !Util.equals(getData(), editor.getData())){
            createAccessor((Data) editor.getData());
        }
    }

    public int getPercent() {
        return percent;
    }

    public String getTemporaryURL() {
        return getTemporaryURL(SessionContext.getSessionContext());
    }
    
    public String getTemporaryURL(SessionContext sessionContext) {
        Object data = getData();
        if (data == null) {
            return null;
        }
        if (getData() == null) {
            return null;
        }
        // The URL is keyed by the identity hash of the byte array, fetched first if not yet
        // loaded, so the same array keeps the same URL; a file named a.png gives
        // style/temp/<hash>.png.
        String url = "style/temp/" + System.identityHashCode(getData(true).getData());
        String filename = getData().getName();
        String extension = FilenameUtils.getExtension(filename);
        
        // Sound fields whose extension comes back null are served as mp3.
        if ((extension == null) && (getEditor() != null) && "sound".equals(getEditor().getFieldFormat().getEditor())) {
        	extension = "mp3";
        }
        
        url += "." + extension;
        
        // The handler is registered once and reused. saveFile, createAccessor and the text-edit
        // close listener null it out, which forces a new registration for new bytes.
        if (resourceHandler == null) {
            // close rewinds instead of releasing, so the handler can serve the same bytes again on
            // later requests.
            ByteArrayInputStream bais = new ByteArrayInputStream(getData().getData()) {
                public void close() {
                    reset();
                }
            };
            resourceHandler = new InputStreamResourceHandler(bais, 
                    WebImportExportHelper.getMimeTypeByExtension(extension),
                    false, Long.valueOf(getData().getData().length));
            tempMask = new FilePatternMask(url);
            ResourceManager rm = getResourceManager();
            rm.addTemporaryResourceHandler(this, tempMask, resourceHandler);
        }
        return url;
    }

    public Data getData() {
        return data;
    }
    
    public Data getData(boolean fetch) {
    	if (fetch) {
    		fetchDataIfNecessary();
    	}
    	
        return data;
    }
    
    public void fetchDataIfNecessary() {
    	// Bytes are loaded through the server's context manager only when absent, and a failure is
    	// rethrown as an unchecked AccessException; data itself must already be set.
    	if (data.getData() == null) {
            try {
				data.fetchData((ContextManager) LinkServer.getContextManager(), sessionContext.getCallerController());
			} catch (ContextException e) {
				throw new AccessException(e);
			}
         }
    }

    public void setData(Data data) {
        this.data = data;
        // Also passes the Data to the bound cell editor, so a cell editor must be bound before
        // this is called.
        getEditor().setData(data);
    }

    public void cancel(ActionEvent e) {
        sessionContext.setFileUpload(null);
        setData(getData());
    }
    
    public boolean isAutoUpload() {
        return autoUpload;
    }

    public void playSound(ActionEvent e) {
        String url = getTemporaryURL();
        Utilities.playSoundUrl(getSessionContext(), getData().getData(), url, true);
    }

    public void editText(ActionEvent e) {
        dialogSubmitted = false;
        // Called for its side effect of registering the temporary resource for the current bytes.
        getTemporaryURL();
        
        if (getData() == null) {
        	return;
        }
        
        // A single string field shown as a text area holds the bytes decoded with the platform
        // default charset.
        FieldFormat dataFormat = FieldFormat.create("<data><S><F=N>");
        dataFormat.setEditor("textarea");
        
        final Editor textEditor = new Editor(sessionContext, dataFormat, null);

        byte[] data = getData().getData();
        if (data != null) {
            textEditor.getCellEditor().setData(new String(data));
        }
        
        textEditor.getCellEditor().setLargeEditor(true);        
        textEditor.setTitle(title != null ? title : editor.getFieldDescription());
        
        OkCancelButtons dialogButtons = new OkCancelButtons(getSessionContext()) {
            public boolean additionalOkCondition() {
                dialogSubmitted = true;
                return true;
            }
        };
        
        // store the edited text back into the table once the dialog was confirmed
        textEditor.addCloseListener(new Renderable.RenderableClosedListener() {
            
            @Override
            public void renderableClosed() {
            	if (dialogSubmitted) {
                    // The text is encoded with the platform default charset, the cached handler is
                    // dropped, and the value is written into the row the cell's record belongs to.
                    WebDataTableEditor dte = editor.getEditor();
                    int rIndex = dte.getRecordIndex(editor.getRecord());
                    String text = (String) textEditor.getCellEditor().getData();
                    Data value = EmbeddedFileEditor.this.getData();
                    value.setData(text.getBytes());
                    resourceHandler = null;
                    tempMask = null;
                    dte.setValueAt(value, rIndex, editor.getRecord(), editor.getFieldFormat(), true);
            	}
            }
        });
        
        Utilities.showDialog(sessionContext, textEditor, dialogButtons, null, true);
    }
    
    public void setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
    }

    public void actionPerformed(ActionEvent e) {
        SessionContext.getSessionContext().setFileUpload(this);
    }

    public void action(FileEntryEvent ae) {
        FileEntry fileEntry = (FileEntry) ae.getSource();
        FileEntryResults results = fileEntry.getResults();
        
        // Only one file per upload is handled; more than one raises an exception.
        if (results.getFiles().size() > 1) {
            throw new IllegalStateException("Multiple files upload not supported");
        }
        
        FileEntryResults.FileInfo fileInfo = (FileEntryResults.FileInfo) results.getFiles().get(0);
        // Only a file the component saved to disk is copied in, and the status checks below may
        // still replace the resulting message.
        if (fileInfo.isSaved()) {
            if (saveFile(fileInfo.getFile())) {
                if (isAutoUpload()) {
                    sessionContext.setFileUpload(null);
                    close();
                    return;
                }
                message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadSuccess");
                setupNameAndIcon();
            } else {
                message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadFailed");
            }
        }
        // Invalid uploads report a failure, and size-limit or unknown-size statuses report
        // too-large, both logged at debug level; percent goes back to zero at the end.
        FileEntryStatus status = fileInfo.getStatus();
        FacesMessage mess =
            status.getFacesMessage(FacesContext.getCurrentInstance(), fileEntry, fileInfo);
        if (status == FileEntryStatuses.INVALID) {
            Logger.getLogger("ag.web").debug("Error uploading file: " 
                    + mess);
            message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadFailed");
        }
        if (status == FileEntryStatuses.MAX_FILE_SIZE_EXCEEDED
                || status == FileEntryStatuses.UNKNOWN_SIZE) {
            Logger.getLogger("ag.web").debug("Error uploading file: " 
                    + mess);
            message = getResourceManager().getResourceString("webDesktop_FileEditor_uploadFileTooLarge");
        }
        percent = 0;
    }

    protected boolean saveFile(File file) {
        try {
            // With no Data yet, a new one is created and passed to the cell before it is filled.
            if (getData() == null) {
                Data data = new Data();
                setData(data);
            }
            getData().setId(null);
            DataOutputAdapter adapter = new DataOutputAdapter();
            adapter.setDataName(file.getName());
            InputStream fis = new FileInputStream(file);
            int i;
            // Copies byte by byte into the adapter; closing the adapter is what stores the bytes,
            // name and preview into the Data.
            while ((i = fis.read()) >= 0) {
                adapter.write(i);
            }
            fis.close();
            adapter.close();
            // The uploaded temporary file is deleted and the cached handler dropped, so the next
            // URL serves the new bytes.
            file.delete();
            resourceHandler = null;
            tempMask = null;
        } catch (Exception ex) {
            // Any failure, including one from the preview step in the adapter's close, is logged
            // and reported as false.
            Logger.getLogger("ag.web").warn("Error saving file", ex);
            return false;
        }
        return true;
    }

    public String getMessage() {
        return message;
    }

    public void progress(EventObject ae) {} 

    public void createAccessor(Data value) {
        sessionContext.getCallerController();
        Data data = value;
        if (data != null) {
            // Works on a clone so that uploads and text edits reach the cell only when written
            // back; a null value leaves the current state as it is.
            this.data = data.clone();
            resourceHandler = null;
            tempMask = null;
            setupNameAndIcon();
        }
    }

    public String getFacelet() {
        return FACELET;
    }
    
    public String getTitle() {
        // Falls back to a localized open label; getIcon likewise falls back to a fixed file image.
        if (title == null) {
            return getResourceManager().getResourceString("webDesktop_FileEditor_open");
        }
        return title;
    }

    public String getIcon() {
        if (icon == null) {
            return "style/img/file.png";
        }
        return icon;
    }

    private void setupNameAndIcon() {
        ObjectMetaData md = getObjectMetaData();
        // With no Data there is no metadata, and the previous title and icon stay.
        if (md == null) {
            return;
        }
        title = md.getTitle();
        icon = md.getIcon();
    }
    
    public String getFileNamePattern() {
        return fileNamePattern;
    }

    public void setFileNamePattern(String fileNamePattern) {
        this.fileNamePattern = fileNamePattern;
    }
    
    /**
     * Collects uploaded bytes in memory and, on close, moves them into the outer editor's current
     * Data along with the file name and an ImageUtils preview; a preview IOException becomes an
     * IllegalStateException.
     */
    public class DataOutputAdapter extends ByteArrayOutputStream {
        private String dataName;

        public String getDataName() {
            return dataName;
        }

        public void setDataName(String dataName) {
            this.dataName = dataName;
        }

        public void close() {
            data.setData(toByteArray());
            data.setName(dataName);
            try {
                data.setPreview(ImageUtils.makeImagePreview(data.getData(), false));
            } catch (IOException ex) {
                throw new IllegalStateException("Failed to create image preview: " 
                        + ex.getMessage(), ex);
            }
        }

    }
    
    public String getParamName() {
        return PARAM_NAME;
    }

    public void shutdown() {
    }
    
    public ObjectMetaData getObjectMetaData() {
        if (data == null) {
            return null;
        }
        // The title is the Data name; a preview, when present, is registered under a temporary URL
        // keyed by the identity hash of this new metadata object, with the Data as owner, so each
        // call registers another resource.
        DefaultObjectMetaData md = new DefaultObjectMetaData();
        md.setTitle(data.getName());
        if (data.getPreview() != null) {
            String url = "style/temp/" + System.identityHashCode(md) + ".jpg";
            ByteArrayInputStream is = new ByteArrayInputStream(data.getPreview()) {
                public void close() {
                    reset();
                }
            };
            InputStreamResourceHandler resourceHandler = new InputStreamResourceHandler(is);
            FilePatternMask tempMask = new FilePatternMask(url);
            ResourceManager rm = sessionContext.getStyleManager();
            rm.addTemporaryResourceHandler(data, tempMask, resourceHandler);
            md.setIcon(url);
        }
        return md;
    }
}
