/*
 * Lists the accepted version numbers, rejects any other number with an exception, and names the
 * format of a stored parser id for display.
 */
package com.renretec.linkserver.plugin.context.netflow.protocol;

/**
 * The export versions the collector reads. NetFlow versions keep their numbers; sFlow versions are
 * numbered from 100, so sFlow 5 is 105 (0x69), which is also the parser id of its flows.
 */
public class VersionManager
{
  public static final int NETFLOW_V5 = 5;
  public static final int NETFLOW_V9 = 9;
  public static final int IPFIX = 10;
  public static final int SFLOW_V5 = 105;
  
  public static boolean isSupported(int version)
  {
    return version == NETFLOW_V5 || version == NETFLOW_V9 || version == IPFIX || version == SFLOW_V5;
  }
  
  public static void checkVersion(int version) throws UnsupportedNetflowPacketVersionException
  {
    if (!isSupported(version))
    {
      // Numbers above 100 are shown as sFlow versions. 104 gives "Unsupported packet version:
      // sFlow 4", while 7 gives "Unsupported packet version: 7".
      throw new UnsupportedNetflowPacketVersionException("Unsupported packet version: " + (version > 100 ? "sFlow " + (version - 100) : String.valueOf(version)));
    }
  }
  
  /**
   * The name of the export format a flow was read from, by the parser id stored with it.
   */
  public static String getParserIdDescription(Integer parserId)
  {
    if (parserId == null)
    {
      return "";
    }
    switch (parserId)
    {
      case NETFLOW_V5:
        return "NetFlow v5";
      case NETFLOW_V9:
        return "NetFlow v9";
      case IPFIX:
        return "IPFIX";
      case SFLOW_V5:
        return "sFlow v5";
      default:
        // An unknown id is shown as its number. Null has already returned an empty string above.
        return String.valueOf(parserId);
    }
  }
}
