/*
 * Maps a BACnet CharacterString to a one-record table holding its text and its encoding code, with
 * the code shown as one of a list of named character sets. Both directions address the fields by
 * index, 0 for the text and 1 for the encoding, so the order of the addField calls must stay as it
 * is.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCCharacterString extends BacnetFormatConverter<CharacterString> {

  public static final String V_VALUE    = "value";
  public static final String V_ENCODING = "encoding";

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  static {
    FORMAT.addField(FieldFormat.create(V_VALUE, 'S', desc(V_VALUE)));
    FORMAT.addField(FieldFormat.create(V_ENCODING, 'I', desc(V_ENCODING)).
        addSelectionValue(0, "ANSI X3.4").
        addSelectionValue(1, "IBM/Microsoft DBCS").
        addSelectionValue(2, "JIS C 6226").
        addSelectionValue(3, "ISO 10646 (UCS 4)").
        addSelectionValue(4, "ISO 10646 (UCS 2)").
        addSelectionValue(5, "ISO 8859-1"));
    FORMAT.setNamingExpression("{" + V_VALUE + "}");
  }

  public static final FCCharacterString INSTANCE = new FCCharacterString();

  public FCCharacterString() {
    super(CharacterString.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends CharacterString> valueClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(CharacterString value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    rec.setValue(0, value.getValue());
    // The encoding byte widens to an Integer for the integer field, so code 4 is stored as 4 and
    // shown as ISO 10646 (UCS 2).
    rec.setValue(1, Integer.valueOf(value.getEncoding()));
    return rec.wrap();
  }

  @Override
  public CharacterString toBean(DataTable table) {
    DataRecord rec = table.rec();
    // Narrows back to a byte; codes 0 to 5 from the selection list pass through unchanged.
    return new CharacterString(rec.getInt(1).byteValue(), rec.getString(0));
  }

}
