/*
 * Checks ChangeFinder against a mocked ChangeSet, so each test states exactly which addChange
 * calls are expected. JUnit builds a fresh instance per test, giving two records keyed by path and
 * an identical clone to edit. jMock fails a test on any call not listed, so an empty expectations
 * block asserts that nothing is recorded.
 */
package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.WmiService;

import java.util.Date;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class ChangeFinderTests
{
  protected JUnit4Mockery context = new JUnit4Mockery()
  {
    {
      setImposteriser(ChaetalClassImposteriser.INSTANCE);
    }
  };
  
  protected ChangeFinder changeFinder = new ChangeFinder();
  
  protected DataTable oldValue;
  protected DataTable newValue;
  protected ChangeSet changeSet = context.mock(ChangeSet.class, "changes");
  
  public ChangeFinderTests()
  {
    // Injects the mock so changes are observed instead of being accumulated in a real set.
    changeFinder.setChangeSet(changeSet);
    
    this.oldValue = new DataTable(FORMAT);
    this.oldValue.addRecord(new Object[] { "path1", "initialField11", 11, new Date() });
    this.oldValue.addRecord(new Object[] { "path2", "initialField21", 21, new Date() });
    
    // The clone starts equal to the old table, so only the edits made in a test count as changes.
    this.newValue = oldValue.clone();
  }
  
  @Test
  public void testNothingChanged() throws Exception
  {
    context.checking(new Expectations()
    {
      {
        
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testFirstFieldInFirstRecordChanged() throws Exception
  {
    final DataRecord record = newValue.getRecord(0);
    record.setValue(FIELD1.getName(), "newValue");
    
    context.checking(new Expectations()
    {
      {
        // jMock matches the argument by equals, so the expected RecordFieldChange must equal the
        // one ChangeFinder builds for the same record and field.
        oneOf(changeSet).addChange(new RecordFieldChange(newValue.getRecord(0), FIELD1));
      }
    });
    
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testSecondFieldInFirstRecordChanged() throws Exception
  {
    final DataRecord record = newValue.getRecord(0);
    record.setValue(FIELD2.getName(), 101);
    changeFinder.setChangeSet(changeSet);
    
    context.checking(new Expectations()
    {
      {
        oneOf(changeSet).addChange(new RecordFieldChange(newValue.getRecord(0), FIELD2));
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testSecondFieldInSecondRecordChanged() throws Exception
  {
    final DataRecord record = newValue.getRecord(1);
    record.setValue(FIELD2.getName(), 1001);
    changeFinder.setChangeSet(changeSet);
    
    context.checking(new Expectations()
    {
      {
        oneOf(changeSet).addChange(new RecordFieldChange(newValue.getRecord(1), FIELD2));
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testIgnoresChangesInKey() throws Exception
  {
    final DataRecord record = newValue.getRecord(1);
    // Once the key value differs, the edited record finds no old record under its key and the old
    // key is absent from the new table, so both sides are skipped and no field change is reported.
    record.setValue("path", "new path");
    changeFinder.setChangeSet(changeSet);
    
    context.checking(new Expectations()
    {
      {
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testIgnoresRecordAddition() throws Exception
  {
    // Only the key is given; the new record has no old counterpart and is skipped.
    newValue.addRecord(new Object[] { "new key" });
    changeFinder.setChangeSet(changeSet);
    
    context.checking(new Expectations()
    {
      {
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testIgnoresRecordDeletion() throws Exception
  {
    // The removed record's key remains only in the old table, so it is treated as a removal and
    // ignored.
    newValue.removeRecord(0);
    changeFinder.setChangeSet(changeSet);
    
    context.checking(new Expectations()
    {
      {
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  @Test
  public void testHasChangeSetByDefault()
  {
    // Compares the exact class, so a subclass returned as the default would fail.
    Assert.assertEquals(ChangeSet.class, new ChangeFinder().getChangeSet().getClass());
  }
  
  @Test
  public void testResetsChangeSet()
  {
    context.checking(new Expectations()
    {
      {
        oneOf(changeSet).reset();
      }
    });
    changeFinder.resetChanges();
  }
  
  @Test
  public void testChangedToNull() throws Exception
  {
    // Old value 21, new value null: newValue is null while oldValue is not, so the equality check
    // fails and exactly one change is expected.
    newValue.getRecord(0).setValue(FIELD2.getName(), null);
    changeFinder.setChangeSet(changeSet);
    
    context.checking(new Expectations()
    {
      {
        oneOf(changeSet).addChange(new RecordFieldChange(newValue.getRecord(0), FIELD2));
      }
    });
    changeFinder.findChangesFromTo(oldValue, newValue);
  }
  
  /**
   * The value fields are declared nullable so a test can set one to null.
   */
  protected final static FieldFormat FIELD1 = FieldFormat.create("field1", 'S').setNullable(true);
  protected final static FieldFormat FIELD2 = FieldFormat.create("field2", 'I').setNullable(true);
  protected final static FieldFormat FIELD3 = FieldFormat.create("field3", 'D').setNullable(true);
  
  public static TableFormat FORMAT = new TableFormat()
  {
    {
      // FF_PATH is marked as key and added first, making it the key field that ChangeFinder
      // indexes records by.
      addField(WmiService.FF_PATH.setKeyField(true));
      addField(FIELD1);
      addField(FIELD2);
      addField(FIELD3);
    }
  };
  
}
