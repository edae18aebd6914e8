/*
 * Builds the choice lists for SMPP connection and message settings, each as a new
 * insertion-ordered map from a protocol code to the text shown for it. Every call returns a fresh
 * map, so a caller changing one does not affect later calls. The order of the put calls is each
 * map's iteration order. The expiry list also takes its wording from the current resources each
 * time it is built.
 */
package com.renretec.linkserver.plugin.device.smpp;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.smpp.SmppConstants;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.TimeHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Selection values of the driver's connection properties: SMPP codes with their names, in code
 * order.
 */
public class SmppHelper
{
  public static Map<Integer, String> getInterfaceVersionMap()
  {
    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
    // The SmppConstants codes are bytes, and the cast widens each one to its int key, keeping the
    // sign; the version labels are fixed text, not localized.
    map.put((int) SmppConstants.VERSION_3_3, "3.3");
    map.put((int) SmppConstants.VERSION_3_4, "3.4");
    map.put((int) SmppConstants.VERSION_5_0, "5.0");
    return map;
  }

  /**
   * Type of number (TON) of source and destination addresses.
   */
  public static Map<Integer, String> getTonMap()
  {
    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
    map.put((int) SmppConstants.TON_UNKNOWN, "Unknown");
    map.put((int) SmppConstants.TON_INTERNATIONAL, "International");
    map.put((int) SmppConstants.TON_NATIONAL, "National");
    map.put((int) SmppConstants.TON_NETWORK, "Network Specific");
    map.put((int) SmppConstants.TON_SUBSCRIBER, "Subscriber Number");
    map.put((int) SmppConstants.TON_ALPHANUMERIC, "Alphanumeric");
    map.put((int) SmppConstants.TON_ABBREVIATED, "Abbreviated");
    return map;
  }

  /**
   * Numbering plan indicator (NPI) of source and destination addresses.
   */
  public static Map<Integer, String> getNpiMap()
  {
    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
    map.put((int) SmppConstants.NPI_UNKNOWN, "Unknown");
    map.put((int) SmppConstants.NPI_E164, "ISDN (E.163/E.164)");
    map.put((int) SmppConstants.NPI_X121, "Data (X.121)");
    map.put((int) SmppConstants.NPI_TELEX, "Telex (F.69)");
    map.put((int) SmppConstants.NPI_LAND_MOBILE, "Land Mobile (E.212)");
    map.put((int) SmppConstants.NPI_NATIONAL, "National");
    map.put((int) SmppConstants.NPI_PRIVATE, "Private");
    map.put((int) SmppConstants.NPI_ERMES, "ERMES");
    map.put((int) SmppConstants.NPI_INTERNET, "Internet (IP)");
    map.put((int) SmppConstants.NPI_WAP_CLIENT_ID, "WAP Client Id");
    return map;
  }

  /**
   * The data_coding values of submit_sm.
   */
  public static Map<Integer, String> getDataCodingMap()
  {
    Map<Integer, String> map = new LinkedHashMap<Integer, String>();
    map.put((int) SmppConstants.DATA_CODING_DEFAULT, "SMSC Default Alphabet");
    map.put((int) SmppConstants.DATA_CODING_IA5, "IA5 (CCITT T.50)/ASCII (ANSI X3.4)");
    // This label is shared with the entry two lines down and "Reserved" is used twice, but the
    // keys differ, so all four entries stay.
    map.put((int) SmppConstants.DATA_CODING_8BITA, "Octet unspecified (8-bit binary)");
    map.put((int) SmppConstants.DATA_CODING_LATIN1, "Latin 1 (ISO-8859-1)");
    map.put((int) SmppConstants.DATA_CODING_8BIT, "Octet unspecified (8-bit binary)");
    map.put((int) SmppConstants.DATA_CODING_JIS, "JIS (X 0208-1990)");
    map.put((int) SmppConstants.DATA_CODING_CYRLLIC, "Cyrillic (ISO-8859-5)");
    map.put((int) SmppConstants.DATA_CODING_HEBREW, "Latin/Hebrew (ISO-8859-8)");
    map.put((int) SmppConstants.DATA_CODING_UCS2, "UCS2 (ISO/IEC-10646)");
    map.put((int) SmppConstants.DATA_CODING_PICTO, "Pictogram Encoding");
    map.put((int) SmppConstants.DATA_CODING_MUSIC, "ISO-2022-JP (Music Codes)");
    map.put((int) SmppConstants.DATA_CODING_RSRVD, "Reserved");
    map.put((int) SmppConstants.DATA_CODING_RSRVD2, "Reserved");
    map.put((int) SmppConstants.DATA_CODING_EXKANJI, "Extended Kanji JIS (X 0212-1990)");
    map.put((int) SmppConstants.DATA_CODING_KSC5601, "KS C 5601");
    return map;
  }

  /**
   * Charset names that the message text can be encoded with; each is its own label.
   */
  public static Map<String, String> getMessageEncodingMap()
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    // The name is both key and label, so a name listed twice would give one entry in its first
    // position.
    for (String name : new String[] { CharsetUtil.NAME_GSM, CharsetUtil.NAME_GSM7, CharsetUtil.NAME_GSM8, CharsetUtil.NAME_PACKED_GSM, CharsetUtil.NAME_UCS_2,
        CharsetUtil.NAME_UTF_8, CharsetUtil.NAME_MODIFIED_UTF8, CharsetUtil.NAME_ISO_8859_1, CharsetUtil.NAME_ISO_8859_15, CharsetUtil.NAME_AIRWIDE_IA5,
        CharsetUtil.NAME_AIRWIDE_GSM, CharsetUtil.NAME_VFD2_GSM, CharsetUtil.NAME_VFTR_GSM, CharsetUtil.NAME_TMOBILENL_GSM })
    {
      map.put(name, name);
    }
    return map;
  }

  /**
   * Request expiry timeouts in milliseconds; -1 keeps requests waiting for ever.
   */
  public static Map<Long, String> getRequestExpiryTimeoutMap()
  {
    Map<Long, String> map = new LinkedHashMap<Long, String>();
    // -1 comes first and is labelled with the shared localized word for disabled.
    map.put(-1L, Cres.get().getString("disabled"));
    // Keys are milliseconds, so 10 * SECOND_IN_MS is ten seconds, and the label joins the count
    // with the plural unit name.
    map.put(10 * TimeHelper.SECOND_IN_MS, "10 " + TimeHelper.getUnitDescriptionPlural(TimeHelper.SECOND));
    map.put(30 * TimeHelper.SECOND_IN_MS, "30 " + TimeHelper.getUnitDescriptionPlural(TimeHelper.SECOND));
    // The singular unit name is used only for the one-minute entry.
    map.put(TimeHelper.MINUTE_IN_MS, "1 " + TimeHelper.getUnitDescription(TimeHelper.MINUTE));
    map.put(5 * TimeHelper.MINUTE_IN_MS, "5 " + TimeHelper.getUnitDescriptionPlural(TimeHelper.MINUTE));
    return map;
  }
}
