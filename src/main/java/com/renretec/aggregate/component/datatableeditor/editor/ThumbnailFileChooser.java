/*
 * Replaces the icons of image files in a JFileChooser with 16-pixel previews. Each preview is
 * scaled once per file and cached in a map for the chooser's lifetime. Every other entry returns
 * null, so the look and feel's own icon is used.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import java.awt.Image;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

import org.apache.commons.io.FilenameUtils;

/**
 * File chooser that shows small pictures of image files in place of their file icons.
 */
public class ThumbnailFileChooser extends JFileChooser
{
  private static final int ICON_SIZE = 16;
  private static final String[] IMAGE_EXTENSIONS = { "png", "jpg", "jpeg", "gif", "bmp" };
  
  private final Map<File, Icon> thumbnails = new ConcurrentHashMap<File, Icon>();
  
  public ThumbnailFileChooser()
  {
    setFileView(new FileView()
    {
      @Override
      public Icon getIcon(File f)
      {
        // The extension test ignores case, e.g. PHOTO.JPG matches jpg; folders and missing files
        // keep their usual icons.
        if (f == null || !f.isFile() || !FilenameUtils.isExtension(f.getName().toLowerCase(), IMAGE_EXTENSIONS))
        {
          return null;
        }
        
        Icon icon = thumbnails.get(f);
        if (icon == null)
        {
          ImageIcon image = new ImageIcon(f.getAbsolutePath());
          // An unreadable or non-image file gives a zero or negative size. Such a file is not
          // cached, so it is tried again on the next call.
          if (image.getIconWidth() <= 0 || image.getIconHeight() <= 0)
          {
            return null;
          }
          icon = new ImageIcon(image.getImage().getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_SMOOTH));
          thumbnails.put(f, icon);
        }
        return icon;
      }
    });
  }
}
