/*
 * Maps IP addresses to country ids, and country ids to English names, from a bundled
 * SQL-dump-style resource parsed once by the private constructor of the eager singleton. Lines
 * after the `net_country` INSERT marker are country rows. Lines after the `net_country_ip` marker
 * are numeric address ranges, which go into a TreeMap keyed by HostRange. getCountryId converts a
 * dotted address through NetFlowHelper and looks it up in that map, and getCountryNameByCountryId
 * turns the resulting id into a name.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.Cres;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CountryResolver {

  private static String resourceName = "geo_country_2011_12.txt";

  private static Map <Object, String> mapCodeCountry;

  private static List <Integer> countries;

  private final TreeMap<HostRange, Integer> hostRangeMap;

  private static CountryResolver INSTANCE = new CountryResolver();

  public static Integer ID_LOCAL_IP = 1000;

  private CountryResolver() {
    long startTime=System.currentTimeMillis();
    mapCodeCountry = new HashMap <Object, String> ();
    countries = new ArrayList <Integer> ();
    hostRangeMap = new TreeMap <HostRange, Integer> ();
    String file = NetFlowHelper.getResourceFileText(resourceName, CountryResolver.class);
    // Step 0 means no marker has been seen yet; the switch has no case for it, so lines before the
    // first marker are ignored, and marker lines themselves are never parsed as data.
    int step = 0;
    for (String str : file.split("\r\n")) {
      if (str.contains("INSERT INTO `net_country`")) {
        step = 1;
      } else
        if (str.contains("INSERT INTO `net_country_ip`")) {
          step = 2;
        } else {
          switch (step) {
            case 1:
              // A country row has the form (id,'code','english name','other name'); only the id
              // and the third group are kept.
              Matcher countryMatcher = Pattern.compile("\\((\\d+),'(.+)','(.+)','(.+)'\\)").matcher(str);
              if (countryMatcher.find()) {
                Integer id = new Integer(countryMatcher.group(1));
                {
                  String code = countryMatcher.group(2);
                }
                String engName = countryMatcher.group(3);
                {
                  String ruName = countryMatcher.group(4);
                }
                mapCodeCountry.put(id, engName);
              }
              break;
            case 2:
              // A range row has the form (id,'start','stop'), with both bounds parsed as decimal
              // long values of the address.
              Matcher ipRangeMatcher = Pattern.compile("\\((\\d+),'(.+)','(.+)'\\)").matcher(str);
              if (ipRangeMatcher.find()) {
                Integer id = new Integer(ipRangeMatcher.group(1));
                Long start = new Long(ipRangeMatcher.group(2));
                Long stop = new Long(ipRangeMatcher.group(3));
                countries.add(id);
                hostRangeMap.put(new HostRange(start, stop), id);
              }
              break;
          }

          // Ensures that id 0, which getCountryId returns for unmatched addresses, has a name.
          getMapCodeCountry().put(0, "Unknown");
        }
    }
    NetFlowContextPlugin.LOGGER.debug("HostResolver runtime initialization: " + (System.currentTimeMillis() - startTime) + " ms");
  }

  public static CountryResolver get() {
    return INSTANCE;
  }

  public Integer getCountryId(String address) {
    Long addrId = NetFlowHelper.ipAddressToLong(address);
    return getCountryId(addrId);
  }

  public Integer getCountryId(Long addrId) {
    if (addrId == null)
      return null;
    // A one-address range compares equal to whichever stored range contains it, so get finds the
    // covering range. For example, with stored (10,20) and key (15,15), neither 15 > 20 nor 15 <
    // 10 holds, so the comparison gives 0.
    Integer id = hostRangeMap.get(new HostRange(addrId, addrId));
    // If no range covers the address, or the stored id is -1, the result is 0.
    if (id != null && id != -1)
      return id;
    else
      return 0;
  }

  public String getCountryNameByCountryId(Integer countryId) {
    if (mapCodeCountry.containsKey(countryId))
      return mapCodeCountry.get(countryId);
    else
      return Cres.get().getString("unknown");
  }

  public Map<Object, String> getMapCodeCountry() {
    return mapCodeCountry;
  }

  private class HostRange implements Comparable<HostRange> {

    private final long start;
    private final long stop;

    public HostRange(Long start, Long stop) {
      this.start = start;
      this.stop  = stop;
    }

    /**
     * Overlapping ranges count as equal. Disjoint ranges get a sign that is consistent for both
     * put and get, which is all TreeMap needs.
     */
    @Override
    public int compareTo(HostRange range) {
      if (range.start > stop)
        return 1;
      else
        if (range.stop < start)
          return -1;
        else
          return 0;
    }

    /**
     * TreeMap uses only compareTo and ignores hashCode and equals, which compare the exact bounds
     * and the enclosing resolver.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + getOuterType().hashCode();
      result = prime * result + (int) (start ^ (start >>> 32));
      result = prime * result + (int) (stop ^ (stop >>> 32));
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      HostRange other = (HostRange) obj;
      if (!getOuterType().equals(other.getOuterType()))
        return false;
      if (start != other.start)
        return false;
      if (stop != other.stop)
        return false;
      return true;
    }

    private CountryResolver getOuterType() {
      return CountryResolver.this;
    }

  }

}
