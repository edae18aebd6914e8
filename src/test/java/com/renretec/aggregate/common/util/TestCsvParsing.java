package com.renretec.aggregate.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TestCsvParsing
{
  @Test
  public void testQualifiedFieldsKeepDelimitersLineBreaksAndQualifiers()
  {
    // Qualified fields keep delimiters and line breaks, a doubled qualifier gives one, CRLF and LF
    // both end rows, and a trailing line break adds no empty row.
    List<List<String>> rows = ImportExportHelper.parseCsv("a,b\r\n\"x,1\",\"say \"\"hi\"\"\nthere\"\n", ',', '"');
    assertEquals(2, rows.size());
    assertEquals(Arrays.asList("a", "b"), rows.get(0));
    assertEquals(Arrays.asList("x,1", "say \"hi\"\nthere"), rows.get(1));
  }
  
  @Test
  public void testEmptyFieldsAndOtherDelimiter()
  {
    // Two delimiters in a row give an empty string, not null.
    List<List<String>> rows = ImportExportHelper.parseCsv("1;;3", ';', '"');
    assertEquals(Arrays.asList(Arrays.asList("1", "", "3")), rows);
  }
}
