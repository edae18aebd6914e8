// Stand-in for the I/O helpers of a text editor component (jEdit), handing on to commons-io.
package org.gjt.sp.util;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;

public class IOUtilities
{
  public static void closeQuietly(Closeable closeable)
  {
    IOUtils.closeQuietly(closeable);
  }
}
