/*
 * Edits an image-valued data field. It shows a small preview icon in the field's label and offers
 * a file chooser that lists image files and draws a live thumbnail of the selected one. It checks
 * that chosen bytes decode as an image, or as SVG when the editor's extensions include "svg", and
 * releasing the mouse on the preview opens a full-size viewer dialog. The preview icon is cached
 * in the data's attachments map under "icon"; makePreview replaces the preview bytes and drops
 * that entry, so getPreviewIcon rebuilds it on the next initLabel. When the bytes are not loaded
 * yet, the viewer loads them on the IO thread pool while its dialog is open and refreshes the
 * dialog when loading finishes.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.component.ComponentHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Supplies image-specific versions of the base editor's hooks for preview, label, file chooser,
 * file filter and format check.
 */
class DataFieldEditorImage extends DataFieldEditorBase {
    /**
     * One filter instance is returned by getFileFilter for every chooser.
     */
    private final FileFilter imageFileFilter = new ImageFilesFilter();
    
    public DataFieldEditorImage(DataEditor dataEditor, ContextManager cm, Context defaultContext) {
        super(dataEditor, cm, defaultContext);
    }
    
    @Override
    public void initView() {
        super.initView();
        // Releasing the mouse on the preview label opens the full image viewer; the listener is
        // attached after the base view has been built.
        getPreview().addMouseListener(new ImageViewer());
    }
    
    @Override
    public void initLabel() {
        // The label shows the cached or rebuilt icon, or the no-preview text when getPreviewIcon
        // returns null.
        setLabel(getPreview(), getPreviewIcon());
        getPreview().setToolTipText(getData().getName());
    }
    
    /**
     * Returns the cached preview icon, creating and caching it from the preview bytes if needed
     */
    private ImageIcon getPreviewIcon() {
        // Without an attachments map there is nowhere to cache the icon, so no icon is shown.
        if (getData().getAttachments() == null) {
            return null;
        }
        
        // The icon is built lazily from the preview bytes and stored, so later calls reuse it
        // until makePreview removes it.
        if (getData().getAttachments().get("icon") == null) {
            if (getData().getPreview() != null) {
                ImageIcon ico = new ImageIcon(getData().getPreview());
                getData().getAttachments().put("icon", ico);
                return ico;
            } else {
                return null;
            }
            
        } else {
            return (ImageIcon) getData().getAttachments().get("icon");
        }
    }
    
    @Override
    protected void makePreview(byte[] currData) throws IOException {
        // Reset preview if needed
        if (currData != null) {
            // The flag is true when the editor accepts "svg", so SVG bytes can also yield a
            // preview; a null result means no preview could be made.
            byte[] b = ImageUtils.makeImagePreview(currData, getEditor().getExtensions().contains("svg"));
            if (b != null) {
                getData().setPreview(b);
                // Removing the cached icon makes the next getPreviewIcon call build a new one from
                // the new preview bytes.
                getData().getAttachments().remove("icon");
                return;
            }
        }
        // Reached for null data or a failed preview: the label gets the no-preview text, and the
        // stored preview bytes are left unchanged.
        setLabel(getPreview(), null);
    }
    
    /**
     * Create File Chooser and it Preview panel
     * 
     * @return - file chooser ready for using
     */
    @Override
    protected JFileChooser createFileChooser() {
        // The chooser starts in the main frame's data directory when there is one, and otherwise
        // in its own default directory.
        JFileChooser chooser = new ThumbnailFileChooser();
        File dir = ComponentHelper.getMainFrame() != null ? ComponentHelper.getMainFrame().getDataDirectory() : null;
        if (dir != null) {
            chooser.setCurrentDirectory(dir);
        }
        ImagePreviewPanel preview = new ImagePreviewPanel();
        chooser.setAccessory(preview);
        // The accessory is also registered as a listener, so it receives the chooser's
        // selected-file change events.
        chooser.addPropertyChangeListener(preview);
        return chooser;
    }
    
    private void setLabel(JLabel label, Icon image) {
        // If image is null or empty set "no format label"
        if (image == null || image.getIconHeight() <= 0) {
            label.setIcon(null);
            label.setText(Pres.get().getString("dteNoPreview"));
            return;
        }
        
        label.setIcon(image);
        label.setText("");
    }
    
    @Override
    protected FileFilter getFileFilter() {
        return imageFileFilter;
    }
    
    /**
     * Creating a new preview label, instead of standard can't be resized
     * 
     * @return a new JLabel instance for image preview
     */
    @Override
    protected JLabel createPreviewLabel() {
        return new JLabel() {
            @Override
            public Dimension getPreferredSize() {
                // A fixed 120x80 preferred size keeps the label from growing with the image; it
                // matches the 120x80 thumbnail box used by the chooser accessory.
                return new Dimension(120, 80);
            }
        };
    }
    
    @Override
    protected void testFileFormat(byte[] b) throws IOException {
        // Undecodable bytes are rejected unless SVG is accepted and converting them to PNG
        // succeeds; the converted bytes are discarded, because the conversion serves only as a
        // test.
        if (new ImageIcon(b).getIconHeight() <= 0) {
            String errorMess = "Format of selected image file is not supported or it is not an image file";
            
            if (getEditor().getExtensions().contains("svg")) {
                
                try {
                    ImageUtils.getPngBytesFromSVG(b);
                } catch (Exception ex) {
                    throw new IOException(errorMess);
                }
                
            } else {
                throw new IOException(errorMess);
            }
        }
    }
    
    /**
     * File Chooser accessory panel, provide the image preview as soon as user select the
     * image file
     * 
     */
    public class ImagePreviewPanel extends JPanel implements PropertyChangeListener {
        /**
         * width and height are scratch values for scaleImage; image is what paintComponent draws
         * and stays null until a previewable file is selected.
         */
        private int         width;
        private int         height;
        private ImageIcon   icon;
        private java.awt.Image image;
        
        /**
         * Width of the accessory; a preferred height of -1 leaves the height to the chooser's
         * layout.
         */
        private static final int ACCSIZE = 155;
        private final Color      bg;
        
        public ImagePreviewPanel() {
            setPreferredSize(new Dimension(ACCSIZE, -1));
            
            // The background colour is captured once and used to clear the area before each paint.
            bg = getBackground();
        }
        
        @Override
        public void propertyChange(final PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();
            
            // Make preview
            if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
                // A null new value means the selection was cleared; the previous thumbnail stays
                // in place.
                File selection = (File) e.getNewValue();
                if (selection == null) {/* Stop if nothing selected */
                    return;
                }
                String name = selection.getAbsolutePath();
                // Only extensions in PREVIEW_EXTENSIONS get a thumbnail; selecting any other file
                // leaves the previous image showing.
                if (FilenameUtils.isExtension(name, DataEditor.PREVIEW_EXTENSIONS)) {
                    if (FilenameUtils.isExtension(name, "svg")) {
                        try {
                            // SVG is rendered directly at 120x80, so it skips scaleImage; on
                            // failure a warning is logged and the previous image stays.
                            ByteArrayOutputStream baos = ImageUtils.getPngBytesFromSVG(new FileInputStream(name),
                                    120, 80);
                            ImageIcon imageIcon = new ImageIcon(baos.toByteArray());
                            image = imageIcon.getImage();
                            repaint();
                            baos.close();
                        } catch (Exception ex) {
                            Logger.getLogger("ag.data_table_editor")
                                    .warn("Error while geting preview of '" + name + "': " + ex.getMessage(), ex);
                        }
                    } else {
                        // Raster files are loaded from their path and then scaled to fit the
                        // thumbnail box.
                        icon = new ImageIcon(name);
                        image = icon.getImage();
                        scaleImage();
                        repaint();
                    }
                }
            }
        }
        
        /**
         * Fits the image into the 120x80 box while keeping its aspect ratio, because
         * getScaledInstance derives a negative dimension from the other one. A height-to-width
         * ratio of at least 2/3 means height is the limiting side: 300x600 (ratio 2.0) becomes
         * 40x80, and 600x300 (ratio 0.5) becomes 120x60.
         */
        private void scaleImage() {
            width = image.getWidth(this);
            height = image.getHeight(this);
            double ratio = (double) height / width;
            if (ratio >= (double) 2 / 3) {
                width = -1;
                height = 80;
            } else {
                width = 120;
                height = -1;
            }
            image = image.getScaledInstance(width, height, java.awt.Image.SCALE_DEFAULT);
        }
        
        @Override
        public void paintComponent(Graphics g) {
            g.setColor(bg);
            // Clearing the full accessory width removes the previous thumbnail before the new one
            // is drawn.
            g.fillRect(0, 0, ACCSIZE, getHeight());
            // Centres a 120x80 box and shifts it 5 pixels right; for a panel 155 wide and 200 tall
            // the image is drawn at x = 77 - 60 + 5 = 22 and y = 100 - 40 = 60.
            g.drawImage(image, getWidth() / 2 - 120 / 2 + 5, getHeight() / 2 - 80 / 2,
                    this);
        }
    }
    
    public class ImageFilesFilter extends FileFilter {
        @Override
        public boolean accept(File file) {
            // Directories are accepted so the user can navigate into them; files are accepted by
            // extension against IMAGE_EXTENSIONS.
            if (file.isDirectory() || FilenameUtils.isExtension(file.getName(), DataEditor.IMAGE_EXTENSIONS)) {
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public String getDescription() {
            return Pres.get().getString("dteImageFiles");
        }
    }
    
    /**
     * Mouse adapter that opens a dialog showing the full image
     * 
     */
    private class ImageViewer extends MouseAdapter {
        /**
         * The image label is reused each time the viewer opens; viewDialog and worker are replaced
         * on each release; loadingData is true while a background load is pending.
         */
        private final JLabel    image      = new JLabel();
        private OkCancelDialog viewDialog;
        private SwingWorker     worker;
        private boolean         loadingData;
        
        private void initView() {
            // Horizontal glue on both sides centres the image, and the borderless scroll pane lets
            // large images scroll.
            JPanel pan = new JPanel();
            pan.setLayout(new BoxLayout(pan, BoxLayout.X_AXIS));
            
            pan.add(Box.createHorizontalGlue());
            pan.add(image);
            pan.add(Box.createHorizontalGlue());
            
            JScrollPane scroll = new JScrollPane(pan);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            viewDialog.getContentPane().add(scroll, BorderLayout.CENTER);
            viewDialog.setTitle(Pres.get().getString("dteImageViewer"));
        }
        
        public boolean isLoadingData() {
            return loadingData;
        }
        
        @Override
        public void mouseReleased(final MouseEvent e) {
            // Popup-trigger releases are left for context menus.
            if (e.isPopupTrigger()) {
                return;
            }
            
            // With neither a stored id nor data there is nothing to show.
            if (getData().getId() == null && getData().getData() == null) {
                return;
            }
            
            viewDialog = new OkCancelDialog(getEditor().getDataTableEditor().getOwner(), true, true, false);
            
            // The data has an id but its bytes are not loaded, so they are fetched in the
            // background while the dialog shows the loading text.
            if (getData().getId() != null && getData().getData() == null) {
                worker = new SwingWorker<Exception, Object>() {
                    @Override
                    public Exception doInBackground() {
                        try {
                            loadData();
                            return null;
                        } catch (ContextException ex) {
                            return ex;
                        }
                    }
                    
                    @Override
                    public void done() {
                        try {
                            if (get() != null) {
                                // done acts only while this worker is still the current one;
                                // worker is set to null after the dialog closes, so a load that
                                // finishes after the user closed the viewer neither disposes nor
                                // refreshes it.
                                if (worker == this) {
                                    viewDialog.dispose();
                                    ClientUtils.showError(getEditor().getDataTableEditor().getOwner(), Level.WARN, null,
                                            Pres.get().getString("dteFailedLoadImage"), get());
                                }
                            } else {
                                if (worker == this) {
                                    reInitView();
                                }
                            }
                            // The loading flag is cleared whether the load failed or succeeded.
                            loadingData = false;
                        } catch (Exception ex) {
                            throw new IllegalStateException(ex);
                        }
                    }
                };
                
                ComponentHelper.getIoThreadPool().submit(worker);
                // This runs on the event thread, where done is also called, so done can never run
                // before the flag is set.
                loadingData = true;
            }
            
            // The content is built and the current state (the image or the loading text) is shown
            // before the dialog runs.
            initView();
            reInitView();
            
            viewDialog.run();
            // Once the dialog has returned, clearing worker marks any still-running load as no
            // longer current.
            worker = null;
        }
        
        /**
         * Shows the loaded image in the viewer label; a size limit is turned on when the icon is
         * wider than 700 or taller than 500, and the dialog is then packed and centred.
         */
        public void reInitView() {
            byte[] imData = getData().getData();
            if (imData != null) {
                ImageIcon pict = new ImageIcon(imData);
                // Bytes that ImageIcon cannot decode are converted from SVG to PNG, but only when
                // the editor accepts "svg".
                if (pict.getIconHeight() < 0 && getEditor().getExtensions().contains("svg")) {
                    try {
                        ByteArrayOutputStream baos = ImageUtils.getPngBytesFromSVG(imData);
                        pict = new ImageIcon(baos.toByteArray());
                    } catch (Exception ex) {
                        throw new IllegalStateException("Failed to :" + ex.getMessage(), ex);
                    }
                }
                
                setLabel(image, pict);
                image.setToolTipText(getData().getName());
                
            } else {
                // No data and no pending load: the label is left as it is and the dialog is not
                // resized.
                if (!isLoadingData()) {
                    return;
                }
                // An empty icon replaces any previous picture while the text tells the user that
                // loading is in progress.
                image.setIcon(new ImageIcon());
                image.setText(Pres.get().getString("dteLoadingData"));
            }
            
            if (image.getIcon() != null
                    && (image.getIcon().getIconWidth() > 700 || image.getIcon().getIconHeight() > 500)) {
                viewDialog.setLimitSize(true);
            }
            
            viewDialog.pack();
            viewDialog.center();
        }
    }
}
