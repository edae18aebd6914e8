/*
 * Wraps image bytes as Data, reading them from a file path when given a name, and stores a preview
 * built from those bytes.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class ImageData extends Data
{
  public ImageData(String fileNameString) throws IOException
  {
    this(FileUtils.readFile(new File(fileNameString)));
  }
  
  public ImageData(byte[] bytes) throws IOException
  {
    // setData must run first because the preview is built from getData().
    setData(bytes);
    setPreview(ImageUtils.makeImagePreview(getData(), true));
  }
}
