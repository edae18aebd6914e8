/*
 * Checks ChangeSet with mocked Change objects: storing a change, applying each one with the same
 * proxy, starting empty, and clearing.
 */
package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.LinkedList;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class ChangeSetTests
{
  protected JUnit4Mockery context = new JUnit4Mockery()
  {
    {
      setImposteriser(ChaetalClassImposteriser.INSTANCE);
    }
  };
  
  protected ChangeSet changeSet = new ChangeSet();
  
  @Test
  public void testStoresValueChanges()
  {
    changeSet.setChanges(new LinkedList<Change>());
    
    // assertSame below proves that addChange stores the very object passed in.
    Change expectedChange = context.mock(Change.class);
    changeSet.addChange(expectedChange);
    
    List<Change> changes = changeSet.getChanges();
    Assert.assertEquals(1, changes.size());
    
    Change actualChange = changes.get(0);
    Assert.assertSame(expectedChange, actualChange);
  }
  
  @Test
  public void testAppliesChanges() throws Exception
  {
    final LinkedList<Change> changes = new LinkedList<Change>()
    {
      {
        add(context.mock(Change.class, "Change 1"));
        add(context.mock(Change.class, "Change 2"));
        add(context.mock(Change.class, "Change 3"));
      }
    };
    
    changeSet.setChanges(changes);
    
    // A real proxy is passed; the test only checks that each change receives this same instance.
    final WmiProxy wmiProxy = new WmiProxy(500000);
    
    context.checking(new Expectations()
    {
      {
        // Each mock must be applied exactly once; no sequence is declared, so the order is not
        // checked.
        for (Change each : changes)
          oneOf(each).apply(wmiProxy);
      }
    });
    changeSet.apply(wmiProxy);
  }
  
  @Test
  public void testHasEmptyChangesByDefault()
  {
    Assert.assertTrue(changeSet.getChanges().isEmpty());
  }
  
  @Test
  public void testResetsChanges()
  {
    changeSet.setChanges(new LinkedList<Change>()
    {
      {
        add(context.mock(Change.class, "Change 1"));
        add(context.mock(Change.class, "Change 2"));
        add(context.mock(Change.class, "Change 3"));
      }
    });
    
    // reset clears the list supplied through setChanges in place, so getChanges afterwards returns
    // that same, now empty, list.
    changeSet.reset();
    Assert.assertTrue(changeSet.getChanges().isEmpty());
  }
}
