/*
 * Converts between encoded image bytes and BufferedImages through ImageIO, always writing PNG, and
 * draws SVG documents into ARGB images with the SVG library. makeImagePreview tries ImageIO first
 * and falls back to renderSvg. It then shrinks the image with the private scale helper and encodes
 * it through getImageData. getPngBytesFromSVG uses the same renderSvg step. The class keeps no
 * state beyond its constants.
 */
package com.renretec.aggregate.client.util;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGException;
import com.kitfox.svg.SVGUniverse;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Conversions of images: encoded bytes to images and back as PNG, previews, and SVG drawn to PNG.
 */
public class ImageUtils
{
  /**
   * Largest width and height of a preview.
   */
  public static final int PREVIEW_SIZE = 100;
  
  /**
   * The format name passed to ImageIO.write for every encoding in this class.
   */
  private static final String PNG = "png";
  
  /**
   * A PNG preview no larger than PREVIEW_SIZE in either direction, keeping the proportions; null
   * when there are no bytes.
   * 
   * @param svgAllowed whether the bytes may be an SVG document
   * @throws IOException when the bytes are no readable image
   */
  public static byte[] makeImagePreview(byte[] data, boolean svgAllowed) throws IOException
  {
    if (data == null || data.length == 0)
    {
      return null;
    }
    
    // ImageIO returns null, not an exception, when no installed reader recognizes the bytes; that
    // null is what triggers the SVG attempt.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
    
    if (image == null && svgAllowed)
    {
      // A new stream is needed because the first read consumed the bytes. The -1 sizes make the
      // drawing use the document's own size. Bytes that are not SVG make renderSvg throw, so that
      // IOException is the one reported.
      image = renderSvg(new ByteArrayInputStream(data), -1, -1);
    }
    
    // Null can reach this point only when SVG is not allowed, because renderSvg either returns an
    // image or throws.
    if (image == null)
    {
      throw new IOException("Unsupported image format");
    }
    
    int w = image.getWidth();
    int h = image.getHeight();
    if (w > PREVIEW_SIZE || h > PREVIEW_SIZE)
    {
      // The smaller ratio keeps both sides within the limit. A 400x200 image gives min(0.25, 0.5)
      // = 0.25 and becomes 100x50. An image already within 100x100 is never enlarged.
      double scale = Math.min((double) PREVIEW_SIZE / w, (double) PREVIEW_SIZE / h);
      // Rounding can turn a very thin side into 0, which BufferedImage rejects, so each side is at
      // least 1. For example, 1000x4 scaled by 0.1 gives 100x0.4, which is kept as 100x1.
      image = scale(image, Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale)));
    }
    
    return getImageData(image);
  }
  
  /**
   * The SVG document drawn at its own size, as PNG bytes.
   */
  public static ByteArrayOutputStream getPngBytesFromSVG(byte[] svg) throws IOException
  {
    return getPngBytesFromSVG(new ByteArrayInputStream(svg), -1, -1);
  }
  
  /**
   * The SVG document drawn into the given size (its own size where a size is not positive), as PNG
   * bytes.
   */
  public static ByteArrayOutputStream getPngBytesFromSVG(InputStream svg, int width, int height) throws IOException
  {
    // The stream is closed here whatever happens, so the caller hands ownership of it to this
    // method.
    try
    {
      BufferedImage image = renderSvg(svg, width, height);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, PNG, out);
      return out;
    }
    finally
    {
      svg.close();
    }
  }
  
  private static BufferedImage renderSvg(InputStream svg, int width, int height) throws IOException
  {
    SVGUniverse universe = new SVGUniverse();
    // Each call builds its own universe and loads the document under a name taken from the
    // nanosecond clock.
    URI uri = universe.loadSVG(svg, "image" + System.nanoTime());
    // A null URI or a null diagram means the stream held no parsable SVG.
    SVGDiagram diagram = uri != null ? universe.getDiagram(uri) : null;
    if (diagram == null)
    {
      throw new IOException("Not an SVG document");
    }
    
    float dw = diagram.getWidth();
    float dh = diagram.getHeight();
    // Without a positive width and height, the document cannot give the image size or the scale
    // factors below, which divide by these values.
    if (dw <= 0 || dh <= 0)
    {
      throw new IOException("SVG document has no size");
    }
    
    // A non-positive request falls back to the document size, rounded; a width of 24.6 becomes 25.
    int w = width > 0 ? width : Math.round(dw);
    int h = height > 0 ? height : Math.round(dh);
    
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    try
    {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Stretches the document to fill the image, separately on each axis. A 50x20 document drawn
      // into 100x100 is scaled 2 by 5, so its proportions change unless the caller's size keeps
      // them.
      g.scale(w / dw, h / dh);
      diagram.setIgnoringClipHeuristic(true);
      diagram.render(g);
    }
    catch (SVGException ex)
    {
      // Rendering errors from the library are rethrown as IOException, so callers handle a single
      // exception type.
      throw new IOException("Error drawing SVG document: " + ex.getMessage(), ex);
    }
    finally
    {
      g.dispose();
    }
    return image;
  }
  
  /**
   * The image decoded from its bytes, or null when the bytes hold no image of a known format.
   */
  public static BufferedImage readBufferedImage(byte[] data)
  {
    if (data == null)
    {
      return null;
    }
    try
    {
      return ImageIO.read(new ByteArrayInputStream(data));
    }
    catch (IOException ex)
    {
      // A read failure is rethrown unchecked, so callers need no throws clause. Bytes in an
      // unknown format still give null rather than this exception.
      throw new IllegalArgumentException("Error reading image: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * The image encoded as PNG.
   */
  public static byte[] getImageData(BufferedImage image)
  {
    if (image == null)
    {
      return null;
    }
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, PNG, out);
      return out.toByteArray();
    }
    catch (IOException ex)
    {
      // Reported unchecked so callers need no throws clause.
      throw new IllegalStateException("Error encoding image: " + ex.getMessage(), ex);
    }
  }
  
  public static BufferedImage toBufferedImage(Image image)
  {
    // Null passes through, and a BufferedImage is returned itself rather than redrawn, so drawing
    // on the result changes the argument.
    if (image == null || image instanceof BufferedImage)
    {
      return (BufferedImage) image;
    }
    
    // Loading through an icon waits until the image is complete, so its size is known.
    ImageIcon icon = new ImageIcon(image);
    // The icon reports -1 when the image could not be loaded. The minimum of 1 still gives a
    // valid, blank image.
    int w = Math.max(1, icon.getIconWidth());
    int h = Math.max(1, icon.getIconHeight());
    BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = res.createGraphics();
    g.drawImage(icon.getImage(), 0, 0, null);
    g.dispose();
    return res;
  }
  
  /**
   * Draws the whole source into a new ARGB image of the target size in one bilinear pass. Here it
   * is used only to shrink previews.
   */
  private static BufferedImage scale(BufferedImage image, int w, int h)
  {
    BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = res.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return res;
  }
}
