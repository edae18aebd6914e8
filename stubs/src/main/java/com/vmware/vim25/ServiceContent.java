// Stand-in for ServiceContent of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the references to the service's managers and its root folder.
package com.vmware.vim25;

public class ServiceContent
{
  protected AboutInfo about;
  protected ManagedObjectReference rootFolder;
  protected ManagedObjectReference propertyCollector;
  protected ManagedObjectReference viewManager;
  protected ManagedObjectReference perfManager;
  
  public AboutInfo getAbout()
  {
    return about;
  }
  
  public void setAbout(AboutInfo value)
  {
    this.about = value;
  }
  
  public ManagedObjectReference getRootFolder()
  {
    return rootFolder;
  }
  
  public void setRootFolder(ManagedObjectReference value)
  {
    this.rootFolder = value;
  }
  
  public ManagedObjectReference getPropertyCollector()
  {
    return propertyCollector;
  }
  
  public void setPropertyCollector(ManagedObjectReference value)
  {
    this.propertyCollector = value;
  }
  
  public ManagedObjectReference getViewManager()
  {
    return viewManager;
  }
  
  public void setViewManager(ManagedObjectReference value)
  {
    this.viewManager = value;
  }
  
  public ManagedObjectReference getPerfManager()
  {
    return perfManager;
  }
  
  public void setPerfManager(ManagedObjectReference value)
  {
    this.perfManager = value;
  }
}
