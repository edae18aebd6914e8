package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.datatable.encoding.KnownFormatCollector;

import java.awt.Color;
import java.util.Date;

import org.junit.Test;

public class TestEncodingRoundTrip
{
  /**
   * Covers every field type plus a nested table, nulls, and text with brackets, '=' and '%', all
   * of which have to survive encoding.
   */
  private static DataTable sample()
  {
    TableFormat nestedFormat = new TableFormat();
    nestedFormat.addField("<v><S>");
    
    TableFormat tf = new TableFormat();
    tf.addField("<s><S><F=N><D=Text with <brackets> = and %25>");
    tf.addField("<i><I>");
    tf.addField("<l><L>");
    tf.addField("<f><F>");
    tf.addField("<e><E>");
    tf.addField("<b><B>");
    tf.addField("<d><D><F=N>");
    tf.addField("<c><C>");
    tf.addField("<a><A><F=N>");
    tf.addField(FieldFormat.create("t", 'T', "Nested", new DataTable(nestedFormat)));
    
    DataTable nested = new DataTable(nestedFormat);
    nested.addRecord("x<y>=z%3C");
    nested.addRecord("");
    
    DataTable table = new DataTable(tf);
    // Edge values: Long.MAX_VALUE, a negative byte in the binary data, and a colour with an alpha
    // part.
    table.addRecord("<a=b> %", -7, Long.MAX_VALUE, 0.1f, Math.PI, true, new Date(123456789L), new Color(1, 2, 3, 4), new Data("f.bin", new byte[] { 0, 1, 2, -1 }), nested);
    // Null string, date and binary, negative zero, 1e300 and an empty nested table.
    table.addRecord(null, 0, 0L, -0f, 1e300, false, null, Color.WHITE, null, new DataTable(nestedFormat));
    table.getRecord(0).setId("first");
    table.setTimestamp(new Date(42));
    return table;
  }
  
  @Test
  public void tableSurvivesEncoding()
  {
    DataTable table = sample();
    String text = table.encode();
    DataTable back = new DataTable(text);
    assertEquals(table, back);
    // Re-encoding the decoded table gives the same text, so the encoding is deterministic.
    assertEquals(text, back.encode());
    assertEquals("first", back.getRecord(0).getId());
    assertEquals(new Date(42), back.getTimestamp());
    assertNull(back.getRecord(1).getString("s"));
    assertEquals("x<y>=z%3C", back.getRecord(0).getDataTable("t").getRecord(0).getString("v"));
  }
  
  @Test
  public void knownFormatIsSentById()
  {
    DataTable table = sample();
    FormatCache cache = new FormatCache("test");
    KnownFormatCollector collector = new KnownFormatCollector();
    ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
    settings.setFormatCache(cache);
    settings.setKnownFormatCollector(collector);
    
    String first = table.encode(settings);
    // Once the format is marked known, the second encoding refers to it by id and comes out
    // shorter.
    collector.markAll();
    String second = table.encode(settings);
    assertEquals(true, second.length() < first.length());
    
    ClassicEncodingSettings peer = new ClassicEncodingSettings(false);
    peer.setFormatCache(new FormatCache("peer"));
    // The first text, carrying the full format, is decoded before the second through the same peer
    // settings.
    assertEquals(table, new DataTable(first, peer));
    assertEquals(table, new DataTable(second, peer));
  }
  
  @Test
  public void recordsWithoutFormat() throws DataTableException
  {
    DataTable table = sample();
    ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
    settings.setEncodeFormat(false);
    // Records only. The receiver supplies the format itself.
    DataTable back = new DataTable(table.getFormat(), table.encode(settings), new ClassicEncodingSettings(false));
    assertEquals(table, back);
  }
}
