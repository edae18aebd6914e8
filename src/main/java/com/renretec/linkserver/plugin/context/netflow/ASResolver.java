/*
 * Builds a lookup from autonomous-system numbers to display names by parsing a bundled text
 * resource once, when the class loads. The private constructor fills a shared static map, and the
 * single eager instance is reached through get(). getAsNameByAsId falls back to a localized
 * unknown label for numbers not in the map.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.Cres;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASResolver {

  private static String resourceName = "as.txt";

  private static Map <Object, String> mapAS = new HashMap <Object, String> ();

  private static ASResolver INSTANCE = new ASResolver();

  private ASResolver() {
    long startTime=System.currentTimeMillis();
    String file = NetFlowHelper.getResourceFileText(resourceName, ASResolver.class);
    for (String str : file.split("\r\n")) {
      // Lines where a dot follows the first digits, such as AS1.5, are skipped entirely.
      if (!Pattern.matches("AS\\d+\\.\\d+.*", str)){
        Matcher m = Pattern.compile("AS(\\d+)\\s+(.+)$").matcher(str);
        if (m.find()) {
          Integer as   = new Integer(m.group(1));
          String name  = m.group(2) + " (" + as.toString() + ")";
          // Keys are Integer; for example, "AS64512 Example Net" stores 64512 -> "Example Net
          // (64512)". A repeated number keeps the first name and only logs a warning.
          if (mapAS.containsKey(as)) {
            NetFlowContextPlugin.LOGGER.warn("Error parsing Autonomous System: found duplicated values: " + as);
          } else {
            mapAS.put(as, name);
          }
        }
      }
    }
    NetFlowContextPlugin.LOGGER.debug("ASResolver runtime initialization: " + (System.currentTimeMillis() - startTime) + " ms");  
  }

  public static ASResolver get() {
    return INSTANCE;
  }

  public String getAsNameByAsId(Integer asId) {
    if (mapAS.containsKey(asId))
      return mapAS.get(asId);
    else
      return Cres.get().getString("unknown");
  }

  public Map<Object, String> getMapAS() {
    return mapAS;
  }

}
