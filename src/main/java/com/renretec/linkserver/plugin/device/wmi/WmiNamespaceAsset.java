/*
 * Represents one WMI namespace as a node in an asset tree, using its namespace path as both the id
 * and the description. Children are built by querying the proxy: nested namespaces become further
 * namespace assets and classes become class assets, each linked back to this node as its parent.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiNamespace;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class WmiNamespaceAsset extends WmiAsset {

    protected NamespaceSpec namespaceSpec;

    public WmiNamespaceAsset(NamespaceSpec aNamespaceSpec, WmiProxy aWmiProxy) {
        super(aWmiProxy);
        setNamespaceSpec(aNamespaceSpec);
    }

    public WmiNamespaceAsset(NamespaceSpec aNamespaceSpec, WmiAsset parentWmiAsset) {
        super(parentWmiAsset);
        setNamespaceSpec(aNamespaceSpec);
    }

    @Override
    protected String getAssetDescription() {
        // The id and the description are the same string, so two assets with equal namespace paths
        // report identical values for both.
        return namespaceSpec.getNamespace();
    }

    @Override
    protected String getAssetId() {
        return namespaceSpec.getNamespace();
    }

    @Override
    protected Collection<WmiAsset> createSubNamespaceAssets() throws WmiException {
        List<WmiAsset> subAssets = new LinkedList<>();
        List<WmiNamespace> subNamespaces = proxy.getSubNamespacesOf(namespaceSpec.getNamespace(), null);
        for (WmiNamespace each : subNamespaces) {
            // Each child spec has the recursive flag set to true, whatever this node's own flag
            // is, and it carries the child's full path (parent path plus a separator plus its
            // name).
            subAssets.add(new WmiNamespaceAsset(new NamespaceSpec(each.getFullName(), true), this));
        }
        return subAssets;
    }

    @Override
    protected Collection<WmiAsset> createSubClassAssets() throws WmiException {
        List<WmiAsset> subAssets = new LinkedList<>();
        List<WmiFullClassName> subClasses = proxy.getClassesIn(namespaceSpec.getNamespace());
        for (WmiFullClassName each : subClasses) {
            subAssets.add(new WmiClassAsset(each, this));
        }
        return subAssets;
    }

    private void setNamespaceSpec(NamespaceSpec aNamespaceSpec) {
        namespaceSpec = aNamespaceSpec;
    }

    @Override
    protected boolean isRecursive() {
        // For any child built by createSubNamespaceAssets, this returns true.
        return namespaceSpec.isRecursive();
    }

}
