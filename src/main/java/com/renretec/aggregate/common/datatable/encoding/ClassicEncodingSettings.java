/*
 * Mutable option holder passed to format and table encoding. The cache and collector are set only
 * when IDs are to replace whole formats, and stay null otherwise.
 */
package com.renretec.aggregate.common.datatable.encoding;

/**
 * Options of the text encoding of formats and tables. Both separator styles write the same
 * bracket syntax; a format cache with a collector of the formats a peer already knows lets tables
 * carry format IDs instead of whole formats.
 */
public class ClassicEncodingSettings
{
  private boolean useVisibleSeparators;
  /**
   * On by default, so the format is part of the encoding unless a caller switches it off.
   */
  private boolean encodeFormat = true;
  /**
   * Null unless given to the two-argument constructor or the setter.
   */
  private FormatCache formatCache;
  /**
   * Null by default; only the setter fills it.
   */
  private KnownFormatCollector knownFormatCollector;
  
  public ClassicEncodingSettings(boolean useVisibleSeparators)
  {
    this.useVisibleSeparators = useVisibleSeparators;
  }
  
  public ClassicEncodingSettings(boolean useVisibleSeparators, FormatCache formatCache)
  {
    this(useVisibleSeparators);
    this.formatCache = formatCache;
  }
  
  public boolean isUseVisibleSeparators()
  {
    return useVisibleSeparators;
  }
  
  public void setUseVisibleSeparators(boolean useVisibleSeparators)
  {
    this.useVisibleSeparators = useVisibleSeparators;
  }
  
  public boolean isEncodeFormat()
  {
    return encodeFormat;
  }
  
  public void setEncodeFormat(boolean encodeFormat)
  {
    this.encodeFormat = encodeFormat;
  }
  
  public FormatCache getFormatCache()
  {
    return formatCache;
  }
  
  public void setFormatCache(FormatCache formatCache)
  {
    this.formatCache = formatCache;
  }
  
  public KnownFormatCollector getKnownFormatCollector()
  {
    return knownFormatCollector;
  }
  
  public void setKnownFormatCollector(KnownFormatCollector knownFormatCollector)
  {
    this.knownFormatCollector = knownFormatCollector;
  }
}
