package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class TestReplication
{
  @Test
  public void valuesAreCopiedByNameAndConverted()
  {
    TableFormat sf = new TableFormat();
    sf.addField("<name><S>");
    sf.addField("<count><S>");
    sf.addField("<extra><S>");
    DataTable source = new DataTable(sf);
    source.addRecord("a", "1", "x");
    source.addRecord("b", "2", "y");
    
    TableFormat tf = new TableFormat();
    tf.addField("<name><S><F=C>");
    tf.addField("<count><I>");
    tf.addField("<ro><I><F=R><A=9>");
    DataTable target = new DataTable(tf);
    target.addRecord("keep", 0, 9);
    target.addRecord("keep2", 0, 9);
    target.addRecord("removed", 0, 9);
    
    // "extra" has no target field and is ignored. "name" stays "keep". "count" gets "2" converted
    // to an int. The third target record is dropped to match the source's two.
    Set<String> errors = DataTableReplication.copy(source, target, false, false, true, true);
    assertTrue(errors.isEmpty());
    assertEquals(Integer.valueOf(2), target.getRecordCount());
    assertEquals("keep", target.getRecord(0).getString("name"));
    assertEquals(Integer.valueOf(2), target.getRecord(1).getInt("count"));
  }
  
  @Test
  public void recordsAreMatchedByKeyFields()
  {
    TableFormat f = new TableFormat();
    f.addField("<id><S><F=K>");
    f.addField("<value><I>");
    DataTable source = new DataTable(f);
    source.addRecord("b", 20);
    source.addRecord("c", 30);
    DataTable target = new DataTable(f.clone());
    target.addRecord("a", 1);
    target.addRecord("b", 2);
    
    // Matched on the key "id": "a" is kept, "b" is updated to 20, and "c" is added.
    Set<String> errors = DataTableReplication.copy(source, target, true, true, false, true);
    assertTrue(errors.isEmpty());
    assertEquals(Integer.valueOf(3), target.getRecordCount());
    assertEquals(Integer.valueOf(1), target.select("id", "a").getInt("value"));
    assertEquals(Integer.valueOf(20), target.select("id", "b").getInt("value"));
    assertEquals(Integer.valueOf(30), target.select("id", "c").getInt("value"));
  }
  
  @Test
  public void badValuesAreReported()
  {
    TableFormat sf = new TableFormat();
    sf.addField("<n><S>");
    DataTable source = new DataTable(sf);
    source.addRecord("not a number");
    DataTable target = new DataTable(new TableFormat(FieldFormat.create("n", 'I')));
    target.addRecord();
    // "not a number" can't be converted to an int. This gives one error, and the target keeps 0.
    Set<String> errors = DataTableReplication.copy(source, target);
    assertEquals(1, errors.size());
    assertEquals(Integer.valueOf(0), target.rec().getInt("n"));
  }
}
