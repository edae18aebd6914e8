// Stand-in for VimPortType of the vSphere Web Services SDK (a commercial SDK not served by any
// registry): the web service port of a vSphere server, with the operations this project calls.
package com.vmware.vim25;

import java.util.List;

/**
 * Only the operations listed here exist in this stub, unlike the SDK's VimPortType, which declares
 * every vSphere operation, such as login and retrieveServiceContent.
 */
public interface VimPortType
{
  RetrieveResult retrievePropertiesEx(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet, RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
  
  RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference propertyCollector, String token) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;
  
  void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg;
  
  List<PerfEntityMetricBase> queryPerf(ManagedObjectReference performanceManager, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg;
  
  ManagedObjectReference createContainerView(ManagedObjectReference viewManager, ManagedObjectReference container, List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;
  
  ManagedObjectReference powerOnVMTask(ManagedObjectReference vm, ManagedObjectReference host) throws FileFaultFaultMsg, InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg;
  
  ManagedObjectReference powerOffVMTask(ManagedObjectReference vm) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg;
  
  ManagedObjectReference resetVMTask(ManagedObjectReference vm) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg;
  
  ManagedObjectReference suspendVMTask(ManagedObjectReference vm) throws InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg;
}
