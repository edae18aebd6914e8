// Stand-in for ArrayOfManagedObjectReference of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): a list of managed object references, as a property
// value.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference
{
  protected List<ManagedObjectReference> managedObjectReference;
  
  public List<ManagedObjectReference> getManagedObjectReference()
  {
    if (managedObjectReference == null)
    {
      managedObjectReference = new ArrayList<ManagedObjectReference>();
    }
    return managedObjectReference;
  }
}
