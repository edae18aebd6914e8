/*
 * Converts JFreeChart ImageTitle objects to and from table records that extend the common title
 * layout with an image and an auto-size flag. Building a title decodes the stored image bytes into
 * an ImageTitleExtended, which remembers the flag. Writing a title encodes its image back to bytes
 * with a preview. When auto-size is on, width and height are taken from the image and written into
 * the record, and bindings disable those two fields for editing.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jfree.chart.title.ImageTitle;
import org.jfree.ui.RectangleEdge;

public class FCImageTitle extends FCTitle<ImageTitle> {
  public static final TableFormat FORMAT = FCTitle.FORMAT.clone();

  public static final String VF_IMAGE = "image";
  public static final String VF_AUTO_SIZE = "autoSize";

  static {
    // Inserted at the index of the visible field, so the image comes before it in the layout.
    FORMAT.addField(FieldFormat.create("<" + VF_IMAGE + "><A><D=" + Cres.get().getString("wImage") + "><E=image>"), FORMAT.getFieldIndex("visible"));
    FORMAT.addField(FieldFormat.create("<" + VF_AUTO_SIZE + "><B><D=" + Res.get().getString("chAutoSize") + "><A=1>"), FORMAT.getFieldIndex("width"));
    // Width and height can be edited only while autoSize is false.
    FORMAT.addBinding("width" + "#enabled", "!{" + VF_AUTO_SIZE + "}");
    FORMAT.addBinding("height" + "#enabled", "!{" + VF_AUTO_SIZE + "}");
    FORMAT.getField("position").setDefault(ChartConverters.FC_RECTANGLE_EDGE.convertToTable(RectangleEdge.TOP));
    DataTableConversion.registerFormatConverter(new FCImageTitle());
  }

  public FCImageTitle() {
    super(ImageTitle.class, FORMAT);
  }

  @Override
  public ImageTitle createTitle(DataRecord rec) {
    BufferedImage image = ImageUtils.readBufferedImage(rec.getData(VF_IMAGE).getData());
    Boolean autoSize = rec.getBoolean(VF_AUTO_SIZE);
    final ImageTitleExtended result = new ImageTitleExtended(image, autoSize);
    // Writes the computed size back into the caller's record, so this method changes its input.
    if (autoSize) {
      rec.setValue("height", (float) result.getHeight());
      rec.setValue("width", (float) result.getWidth());
    }
    return result;
  }

  @Override
  public Object convertToTable(ImageTitle value, TableFormat format) {
    return toTable(value);
  }

  public static Object toTable(ImageTitle value) {
    DataRecord rec;

    if (value == null) {
      rec = new DataRecord(FCImageTitle.FORMAT);
      rec.setValue("isNull", true);
    } else {
      rec = FCTitle.buildRecord(value, FCImageTitle.FORMAT);
      Boolean autoSize = false;
      // A plain ImageTitle has no auto-size flag and is stored as false.
      if (value instanceof ImageTitleExtended) {
        final ImageTitleExtended imageTitleExtended = (ImageTitleExtended) value;
        autoSize = imageTitleExtended.isAutoSize();
      }
      byte[] imageData = ImageUtils.getImageData(ImageUtils.toBufferedImage(value.getImage()));
      Data data = new Data(VF_IMAGE, imageData);
      // A failed preview is only logged; the record is still built with the image data but without
      // a preview.
      try {
        data.setPreview(ImageUtils.makeImagePreview(imageData, true));
      } catch (IOException e) {
        Logger.getLogger("ag.widgets").error("Unable to make a preview of loaded image", e);
      }
      rec.setValue(VF_IMAGE, data);
      rec.setValue(VF_AUTO_SIZE, autoSize);
      if (autoSize) {
        // With a null observer these give the image's pixel size, so a 120 by 40 image stores
        // width 120.0 and height 40.0.
        rec.setValue("width", (float) value.getImage().getWidth(null));
        rec.setValue("height", (float) value.getImage().getHeight(null));
      }
    }
    return rec.wrap();
  }

  public static class ImageTitleExtended extends ImageTitle {
    /**
     * Set once in the constructor so that toTable can restore the flag on a round trip.
     */
    private final boolean autoSize;

    public ImageTitleExtended(Image image, Boolean autoSize) {
      super(image);
      this.autoSize = autoSize;
    }

    public boolean isAutoSize() {
      return autoSize;
    }
  }
}
