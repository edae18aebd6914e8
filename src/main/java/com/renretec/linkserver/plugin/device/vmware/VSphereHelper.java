/*
 * Static builders for the vim25 property-collector specs that VSphereClient uses, each filling a
 * new object from its arguments. Collections passed in are copied element by element into the
 * spec's own lists with addAll, so later changes to the caller's collection do not reach the spec.
 * Boxed Boolean parameters let callers pass null to leave a flag unset.
 */
package com.renretec.linkserver.plugin.device.vmware;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.TraversalSpec;

import java.util.Collection;
import java.util.Collections;

public class VSphereHelper {

    public static PropertySpec getPropertySpec(String type, Boolean all, Collection<String> path) {
        PropertySpec ret = new PropertySpec();
        ret.setType(type);
        ret.setAll(all);
        // path must be non-null, because addAll with a null collection throws
        // NullPointerException.
        ret.getPathSet().addAll(path);
        return ret;
    }

    public static TraversalSpec getTraversalSpec(String name, String path, String type, Boolean skip) {
        TraversalSpec ret = new TraversalSpec();
        ret.setName(name);
        ret.setPath(path);
        ret.setType(type);
        ret.setSkip(skip);
        return ret;
    }

    public static ObjectSpec getObjectSpec(ManagedObjectReference object, Boolean skip, TraversalSpec traversalSpec) {
        // Wraps the single traversal spec in a one-element list and delegates to the collection
        // overload.
        return getObjectSpec(object, skip, Collections.singletonList(traversalSpec));
    }

    public static ObjectSpec getObjectSpec(ManagedObjectReference object, Boolean skip, Collection<TraversalSpec> traversalSpecs) {
        ObjectSpec ret = new ObjectSpec();
        ret.setObj(object);
        ret.setSkip(skip);
        ret.getSelectSet().addAll(traversalSpecs);
        return ret;
    }

    public static PropertyFilterSpec getPropertyFilterSpec(PropertySpec propertySpec, ObjectSpec objectSpec) {
        // Convenience overload for the common filter with one property spec and one object spec.
        return getPropertyFilterSpec(Collections.singletonList(propertySpec), Collections.singletonList(objectSpec));
    }

    public static PropertyFilterSpec getPropertyFilterSpec(Collection<PropertySpec> propertySpecs, Collection<ObjectSpec> objectSpecs) {
        PropertyFilterSpec ret = new PropertyFilterSpec();
        ret.getPropSet().addAll(propertySpecs);
        ret.getObjectSet().addAll(objectSpecs);
        return ret;
    }
}
