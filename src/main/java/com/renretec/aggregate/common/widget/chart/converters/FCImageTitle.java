/*
 * Converts JFreeChart image titles to and from a record that extends FCTitle's common layout with
 * an embedded image and an auto-size flag. The static block adds both fields and makes width and
 * height editable only while auto-size is off. It also defaults the position to the top edge and
 * registers an instance. createTitle builds an ImageTitleExtended that remembers the flag. toTable
 * reads that flag back, stores the image bytes with a preview, and under auto-size stores the
 * image's own dimensions.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.jfree.chart.title.ImageTitle;
import org.jfree.ui.RectangleEdge;

public class FCImageTitle extends FCTitle<ImageTitle>
{
  /**
   * Starts as a clone of FCTitle.FORMAT, so the fields added below extend the common title layout.
   */
  public static final TableFormat FORMAT = FCTitle.FORMAT.clone();
  
  public static final String VF_IMAGE = "image";
  public static final String VF_AUTO_SIZE = "autoSize";
  
  static
  {
    // Each new field is added with the index currently held by the visible or width field
    // respectively.
    FORMAT.addField(FieldFormat.create("<" + VF_IMAGE + "><A><D=" + Cres.get().getString("wImage") + "><E=" + VF_IMAGE + ">"),
        FORMAT.getFieldIndex("visible"));
    FORMAT.addField(FieldFormat.create("<" + VF_AUTO_SIZE + "><B><D=" + Res.get().getString("chAutoSize") + "><A=1>"),
         FORMAT.getFieldIndex("width"));
    // While autoSize is true the width and height fields are disabled, since their values come
    // from the image.
    FORMAT.addBinding("width" + "#enabled", "!{" + VF_AUTO_SIZE + "}");
    FORMAT.addBinding("height" + "#enabled", "!{" + VF_AUTO_SIZE + "}");
    FORMAT.getField("position").setDefault(ChartConverters.FC_RECTANGLE_EDGE.convertToTable(RectangleEdge.TOP));
    DataTableConversion.registerFormatConverter(new FCImageTitle());
  }

  /**
   * ImageTitle subclass that carries the auto-size choice so toTable can recover it; plain
   * ImageTitle values are stored as not auto-sized.
   */
  public static class ImageTitleExtended extends ImageTitle{
  	
  	private final boolean autoSize;

  	public ImageTitleExtended(Image image, Boolean autoSize){
  		super(image);
  		this.autoSize = autoSize;
  		
  	}
  	public boolean isAutoSize() {
			return autoSize;
		}
  }
  public FCImageTitle()
  {
    super(ImageTitle.class, FORMAT);
  }

  @Override
  public ImageTitle createTitle(DataRecord rec)
  {
    // The image field holds Data whose raw bytes are decoded into a BufferedImage.
    BufferedImage image = ImageUtils.readBufferedImage(rec.getData(VF_IMAGE).getData());
    Boolean autoSize = rec.getBoolean(VF_AUTO_SIZE);
  	ImageTitleExtended result = new ImageTitleExtended(image, autoSize);
  	// Under auto-size the caller's record has its height and width overwritten with the title's
  	// size, as a side effect of creating the title.
  	if(autoSize){
  		rec.setValue("height",new Float(result.getHeight()));
  		rec.setValue("width",new Float(result.getWidth()));
  	}
  	return result;

  }

  @Override
  public Object convertToTable(ImageTitle value, TableFormat format)
  {
    return toTable(value);
  }

  public static Object toTable(ImageTitle value)
  {
    DataRecord rec;
    if (value == null)
    {
      rec = new DataRecord(FORMAT);
      rec.setValue("isNull", true);
    }
    else
    {
      // Defaults to false for titles that are not ImageTitleExtended.
      Boolean autoSize = false;
    	rec = buildRecord(value, FORMAT);
    	if(value instanceof ImageTitleExtended ){
    		ImageTitleExtended  titleExt = (ImageTitleExtended) value;
    		autoSize = titleExt.isAutoSize(); 
    	}

    	byte[] imageData = ImageUtils.getImageData(ImageUtils.toBufferedImage(value.getImage()));
    	Data data = new Data(VF_IMAGE, imageData);
    	try
      {
        // A failed preview is only logged; the image data is still stored without one.
        data.setPreview(ImageUtils.makeImagePreview(imageData, true));
      }
      catch (IOException ex)
      {
        Log.WIDGETS.error("Unable to make a preview of loaded image", ex);
      }

    	rec.setValue(VF_IMAGE, data);

    	rec.setValue(VF_AUTO_SIZE, autoSize);
    	// Under auto-size the stored width and height are the image's own pixel size, read without
    	// an image observer.
    	if(autoSize){
    		rec.setValue("width",Float.valueOf(value.getImage().getWidth(null)));
    		rec.setValue("height",Float.valueOf(value.getImage().getHeight(null)));
    	}
    }

    return rec.wrap();
  }

}
