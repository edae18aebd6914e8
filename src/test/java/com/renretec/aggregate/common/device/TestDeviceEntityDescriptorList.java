package com.renretec.aggregate.common.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Which device entities are read when the device's entities are managed.
 */
public class TestDeviceEntityDescriptorList
{
  @Test
  public void testEmptyListRestrictsNothing()
  {
    // An empty list treats every name as active.
    assertTrue(new DeviceEntityDescriptorList().isActive("anything"));
  }
  
  @Test
  public void testMergeKeepsChoicesAndActivatesDefaults()
  {
    DeviceEntityDescriptor chosenOff = new DeviceEntityDescriptor("a", null);
    chosenOff.setActive(false);
    DeviceEntityDescriptorList previous = new DeviceEntityDescriptorList(Collections.singletonList(chosenOff));
    
    DeviceEntityDescriptorList read = new DeviceEntityDescriptorList(Arrays.asList(new DeviceEntityDescriptor("a", null), new DeviceEntityDescriptor("b", null),
        new DeviceEntityDescriptor("c", null)));
    // "a" keeps its earlier "off". "b" is new and listed as a default, so it becomes active. "c"
    // is new and not a default, so it stays inactive. Once the list is non-empty, names not in it
    // are inactive.
    read.merge(previous, Collections.singleton("b"));
    
    assertFalse(read.isActive("a"));
    assertTrue(read.isActive("b"));
    assertFalse(read.isActive("c"));
    assertFalse(read.isActive("unknown"));
  }
}
