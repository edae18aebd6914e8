/*
 * Wraps a vSphere web-service connection to list inventory objects, read performance counter
 * definitions, query metrics and start VM power tasks. connect() must run first, because it caches
 * the port, service content, property collector and performance manager that every other call
 * uses; they stay null until then. Inventory listings go through getAllObjectsByType, which builds
 * a container view over a folder or datacenter and asks the property collector for the named
 * properties of each object of one type. It follows page tokens to the last page and then destroys
 * the view. Single-object reads use getProperties, which targets one reference with no traversal.
 */
package com.renretec.linkserver.plugin.device.vmware;

import com.renretec.linkserver.plugin.device.vmware.managed.ClusterComputeResource;
import com.renretec.linkserver.plugin.device.vmware.managed.Datacenter;
import com.renretec.linkserver.plugin.device.vmware.managed.HostSystem;
import com.vmware.connection.Connection;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.FileFaultFaultMsg;
import com.vmware.vim25.InsufficientResourcesFaultFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInProgressFaultMsg;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VmConfigFaultFaultMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VSphereClient {
    /**
     * Property of the performance manager that holds the definitions of its counters.
     */
    public static final String PROP_PERF_COUNTER = "perfCounter";

    public static final String MOR_TYPE_VIRTUAL_MACHINE = "VirtualMachine";

    public static final String MOR_PROP_NAME = "name";
    public static final String VM_PROP_SUMMARY = "summary";
    public static final String VM_PROP_CONFIG = "config";
    public static final String VM_PROP_GUEST_HEARTBEAT_STATUS = "guestHeartbeatStatus";
    public static final String HOST_PROP_RUNTIME = "runtime";
    public static final String HOST_PROP_HARDWARE = "hardware";
    public static final String HOST_PROP_CONFIG = "config";
    public static final String CLUSTER_PROPERTY_HOST = "host";

    /**
     * Property paths fetched for each type, made unmodifiable because every call shares them and
     * passes them straight into PropertySpec path sets.
     */
    public static final List<String> MOR_PROPERTIES_VM;
    public static final List<String> MOR_PROPERTIES_HOST;
    public static final List<String> MOR_PROPERTIES_CLUSTER;

    static {
        // The VM and host lists both ask for "config"; each list is paired with its own type in
        // the PropertySpec, so the path resolves against that type.
        List<String> vmProps = new ArrayList<>();
        vmProps.add(MOR_PROP_NAME);
        vmProps.add(VM_PROP_SUMMARY);
        vmProps.add(VM_PROP_CONFIG);
        vmProps.add(VM_PROP_GUEST_HEARTBEAT_STATUS);
        MOR_PROPERTIES_VM = Collections.unmodifiableList(vmProps);
        List<String> hostProps = new ArrayList<>();
        hostProps.add(MOR_PROP_NAME);
        hostProps.add(HOST_PROP_RUNTIME);
        hostProps.add(HOST_PROP_HARDWARE);
        hostProps.add(HOST_PROP_CONFIG);
        MOR_PROPERTIES_HOST = Collections.unmodifiableList(hostProps);
        List<String> clusterProps = new ArrayList<>();
        clusterProps.add(MOR_PROP_NAME);
        clusterProps.add(CLUSTER_PROPERTY_HOST);
        MOR_PROPERTIES_CLUSTER = Collections.unmodifiableList(clusterProps);
    }

    /**
     * Used by connect, isConnected and disconnect; the four fields below are copied from it in
     * connect and are null before that.
     */
    private Connection connection;
    private VimPortType vimPort;
    private ServiceContent serviceContent;
    private ManagedObjectReference propertyCollectorRef;
    private ManagedObjectReference performanceManagerRef;

    public VSphereClient(Connection connection) {
        this.connection = connection;
    }

    public void connect() {
        connection.connect();
        vimPort = connection.getVimPort();
        serviceContent = connection.getServiceContent();
        // The property collector serves every retrieve call, while the performance manager serves
        // counter and metric queries.
        propertyCollectorRef = serviceContent.getPropertyCollector();
        performanceManagerRef = serviceContent.getPerfManager();
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public List<ObjectContent> getAllVmObjects() throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        return getAllObjectsByType(MOR_TYPE_VIRTUAL_MACHINE, MOR_PROPERTIES_VM);
    }

    public AboutInfo getServiceInfo() {
        return serviceContent.getAbout();
    }

    public List<ObjectContent> getAllDatacenterObjects() throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        // Datacenters need only their name, so a one-element list is passed instead of a shared
        // constant.
        return getAllObjectsByType(Datacenter.MOR_TYPE, Collections.singletonList(MOR_PROP_NAME));
    }

    public List<ObjectContent> getAllClusterComputeResources() throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        return getAllObjectsByType(ClusterComputeResource.MOR_TYPE, MOR_PROPERTIES_CLUSTER);
    }

    public List<ObjectContent> getAllHostObjects(ManagedObjectReference dataCenterObject) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        // Scoping the view to the datacenter reference limits results to hosts beneath it rather
        // than the whole inventory.
        return getAllObjectsByType(HostSystem.MOR_TYPE, MOR_PROPERTIES_HOST, dataCenterObject);
    }

    public List<PerfCounterInfo> getCountersInfo() throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        // The filter names only the performance manager, so at most one ObjectContent comes back.
        List<ObjectContent> properties = getProperties(performanceManagerRef, Collections.singletonList(PROP_PERF_COUNTER));
        if (!properties.isEmpty()) {
            List<DynamicProperty> propSet = properties.get(0).getPropSet();
            if (!propSet.isEmpty()) {
                // The perfCounter value arrives wrapped as ArrayOfPerfCounterInfo, so it is
                // unwrapped to the plain list.
                return ((ArrayOfPerfCounterInfo) propSet.get(0).getVal()).getPerfCounterInfo();
            }
        }
        // An empty list is returned when neither the object nor the property came back.
        return new ArrayList<>(0);
    }

    private List<ObjectContent> getProperties(ManagedObjectReference managedObjectRef, List<String> properties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(managedObjectRef);
        // Passing null for the all flag leaves it unset, so only the named paths are requested.
        PropertySpec propertySpec = VSphereHelper.getPropertySpec(managedObjectRef.getType(), null, properties);
        PropertyFilterSpec propFilterSpec = VSphereHelper.getPropertyFilterSpec(propertySpec, objSpec);
        // With no traversal spec, the collector reports only this one object.
        RetrieveResult retrieveResult = vimPort.retrievePropertiesEx(propertyCollectorRef, Collections.singletonList(propFilterSpec), new RetrieveOptions());
        if (retrieveResult != null) {
            return retrieveResult.getObjects();
        }
        return Collections.emptyList();
    }

    public List<PerfEntityMetric> queryPerformanceMetric(List<PerfQuerySpec> querySpecs) throws RuntimeFaultFaultMsg {
        // The loop below casts each entry, so the method relies on every returned entry being a
        // PerfEntityMetric.
        List<PerfEntityMetricBase> perfEntityMetricBases = vimPort.queryPerf(performanceManagerRef, querySpecs);
        List<PerfEntityMetric> ret = new ArrayList<>(perfEntityMetricBases.size());
        for (PerfEntityMetricBase pemb : perfEntityMetricBases) {
            ret.add((PerfEntityMetric) pemb);
        }
        return ret;
    }

    public List<ObjectContent> getAllObjectsByType(String type, List<String> morProperties) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        // Starting at the root folder covers the whole inventory.
        return getAllObjectsByType(type, morProperties, serviceContent.getRootFolder());
    }

    public List<ObjectContent> getAllObjectsByType(String type, List<String> morProperties, ManagedObjectReference container)
            throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        PropertyFilterSpec propFilterSpec = createViewPropertyFilterSpec(container, type, morProperties);
        // The view reference is read back from the spec's only ObjectSpec so the finally block can
        // destroy it.
        ManagedObjectReference containerView = propFilterSpec.getObjectSet().get(0).getObj();
        try {
            RetrieveResult retrieveResult = vimPort.retrievePropertiesEx(propertyCollectorRef, Collections.singletonList(propFilterSpec), new RetrieveOptions());
            List<ObjectContent> objects = new ArrayList<>();
            // The collector may split results into pages, and each non-null token fetches the next
            // one. For example, three pages mean one retrievePropertiesEx call and two
            // continueRetrievePropertiesEx calls, with all objects appended in order.
            while (retrieveResult != null) {
                objects.addAll(retrieveResult.getObjects());
                String token = retrieveResult.getToken();
                if (token == null) {
                    break;
                }
                retrieveResult = vimPort.continueRetrievePropertiesEx(propertyCollectorRef, token);
            }
            return objects;
        } finally {
            // Destroying the view in finally releases it on the server even when a retrieve call
            // throws.
            vimPort.destroyView(containerView);
        }
    }

    private PropertyFilterSpec createViewPropertyFilterSpec(ManagedObjectReference container, String morType, List<String> morProperties) throws RuntimeFaultFaultMsg {
        ManagedObjectReference viewManager = serviceContent.getViewManager();
        // The final true makes the view recursive, so objects in nested folders are included.
        ManagedObjectReference containerView = vimPort.createContainerView(viewManager, container, Collections.singletonList(morType), true);

        // Setting all to false restricts the result to the given paths.
        PropertySpec propertySpec = VSphereHelper.getPropertySpec(morType, false, morProperties);
        // Follows the view property of the ContainerView to reach its member objects.
        TraversalSpec traversalSpec = VSphereHelper.getTraversalSpec("view", "view", "ContainerView", false);
        // Setting skip to true leaves the view object itself out of the results, so only its
        // members are reported.
        ObjectSpec objectSpec = VSphereHelper.getObjectSpec(containerView, true, traversalSpec);
        return VSphereHelper.getPropertyFilterSpec(propertySpec, objectSpec);
    }

    public void powerOnVm(ManagedObjectReference vm) throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, FileFaultFaultMsg {
        // Starts the power-on task and returns without waiting for it; the task reference is not
        // kept, so the task's outcome is not observed here. The null leaves the optional host
        // argument unset.
        vimPort.powerOnVMTask(vm, null);
    }

    public void powerOffVm(ManagedObjectReference vm) throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, FileFaultFaultMsg {
        // Like powerOnVm, starts the task and returns without waiting for it.
        vimPort.powerOffVMTask(vm);
    }

    public void resetVm(ManagedObjectReference vm) throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, FileFaultFaultMsg {
        // Starts the reset task without waiting for it.
        vimPort.resetVMTask(vm);
    }

    public void suspendVm(ManagedObjectReference vm) throws InsufficientResourcesFaultFaultMsg, InvalidStateFaultMsg, RuntimeFaultFaultMsg, TaskInProgressFaultMsg, VmConfigFaultFaultMsg, FileFaultFaultMsg {
        // Starts the suspend task without waiting for it.
        vimPort.suspendVMTask(vm);
    }

}
