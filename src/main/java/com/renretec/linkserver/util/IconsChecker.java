/*
 * Command-line check that each public field of Icons has a matching PNG file in every folder given
 * as an argument. The field values name the files. The first missing file is printed and the
 * process exits with status 1, while a folder where all files exist prints a count.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.util.Icons;

import java.io.File;
import java.lang.reflect.Field;

public class IconsChecker
{
  public static void main(String[] args)
  {
    try
    {
      for (int i = 0; i < args.length; i++)
      {
        File iconsFolder = new File(args[i]);
        checkFolder(iconsFolder);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
  }

  private static void checkFolder(File iconsFolder) throws IllegalAccessException
  {
    Class icons = Icons.class;

    for (int i = 0; i < icons.getFields().length; i++)
    {
      Field f = icons.getFields()[i];
      // f.get(null) reads the field as a static field; e.g. value "save" checked in folder "icons"
      // gives icons/save.png on Unix-like systems.
      String value = f.get(null).toString();
      String iconPath = iconsFolder.getPath() + File.separator + value + "." + "png";

      if (!new File(iconPath).exists())
      {
        System.out.println("Icon file not exists: " + iconPath);
        System.exit(1);
      }
    }

    System.out.println(icons.getFields().length + " icons checked in " + iconsFolder.getAbsolutePath());
  }
}
