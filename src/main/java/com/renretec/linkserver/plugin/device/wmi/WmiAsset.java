/*
 * Builds a tree of WMI assets and turns it into nested device asset definitions. Each subclass
 * supplies its id, description, child namespaces and child classes. Constructing an asset with a
 * parent registers it in that parent's children list, so the tree lives in those lists rather than
 * in returned values. addAssetsTreeStartingWithInto first expands the tree and only then converts
 * it, because createDeviceAssetDefinition reads the children already gathered.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiNamespace;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Logger;

public abstract class WmiAsset {
	public static void addAssetsTreeStartingWithInto(WmiAsset wmiAsset, List<DeviceAssetDefinition> assets)
			throws WmiException {
		// Builds the whole sub-tree recursively
		buildAssetsTreeStartingWith(wmiAsset);
		// Conversion must follow the build, since before it the children list is empty and the
		// definition would have no children.
		DeviceAssetDefinition asset = wmiAsset.createDeviceAssetDefinition();
		assets.add(asset);
	}

	/**
	 * Sub-namespaces are expanded only when the asset is recursive, but class children are always
	 * requested and each child is expanded the same way, so subclasses are followed to any depth.
	 * The returned list is not used by the caller, because the children are already attached to
	 * this asset through their constructors.
	 */
	private static List<WmiAsset> buildAssetsTreeStartingWith(WmiAsset wmiAsset) throws WmiException {
		List<WmiAsset> subAssets = new LinkedList<>();
		if (wmiAsset.isRecursive()) {
			subAssets.addAll(wmiAsset.createSubNamespaceAssets());
		}
		subAssets.addAll(wmiAsset.createSubClassAssets());
		for (WmiAsset each : subAssets) {
			buildAssetsTreeStartingWith(each);
		}
		Logger.getLogger("ag.device.wmi").
				debug("Built assets sub-tree for " + wmiAsset.getAssetId() + " with " + subAssets.size() + " children");
		return subAssets;
	}

	/**
	 * True when the id splits on colons into exactly two non-empty parts, the form built by
	 * fullClassNameString.
	 */
	public static boolean isClassAsset(DeviceAssetDefinition eachAsset) {
		return WmiFullClassName.canBeFullClassName(eachAsset.getId());
	}

	/**
	 * Matches the full "namespace:class" string exactly.
	 */
	public static boolean isEnabledByDefault(final String nameString) {
		return ENABLED_BY_DEFAULT_ASSETS.contains(nameString);
	}

	/**
	 * Holds the ids of class assets that are switched on when definitions are created; being a
	 * set, an entry added twice is kept once.
	 */
	public static final Set<String> ENABLED_BY_DEFAULT_ASSETS = new HashSet() {
		{
			// General
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_Process"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_LogicalDisk"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_PerfFormattedData_PerfOS_Memory"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_PerfFormattedData_Counters_ProcessorInformation"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_PerfFormattedData_PerfProc_Process"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_Service"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_OperatingSystem"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_PerfRawData_Tcpip_NetworkInterface"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_LogonSession"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_LoggedOnUser"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_Process"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.CIMV2_FULL, "Win32_SessionProcess"));

			// Virtualization
			add(WmiFullClassName.fullClassNameString(WmiNamespace.VIRTUALIZATION_FULL, "Msvm_ComputerSystem"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.VIRTUALIZATION_FULL, "Msvm_VirtualSystemManagementService"));
			add(WmiFullClassName.fullClassNameString(WmiNamespace.VIRTUALIZATION_FULL, "Msvm_KvpExchangeComponent"));
		}
	};

	protected WmiProxy proxy;
	protected List<WmiAsset> children = new LinkedList<>();
	
	protected WmiAsset parent;
	
	public WmiAsset(WmiProxy wmiProxy) {
			proxy = wmiProxy;
	}

	/**
	 * Shares the parent's proxy and adds itself to the parent's children, so creating a child is
	 * enough to attach it.
	 */
	public WmiAsset(WmiAsset parentWmiAsset) {
		this(parentWmiAsset.getProxy());
		setParent(parentWmiAsset);
	}
	
	private void addChild(WmiAsset wmiAsset) {
		children.add(wmiAsset);
	}

	/**
	 * Recurses through getChildAssets, so the whole attached sub-tree is converted, and the
	 * enabled flag is set for each node from the default set.
	 */
	public DeviceAssetDefinition createDeviceAssetDefinition() {
		DeviceAssetDefinition asset = new DeviceAssetDefinition(getAssetId(), getAssetDescription());
		asset.setChildren(getChildAssets());
		asset.setEnabled(isEnabledByDefault(asset.getId()));
		return asset;
	}

	/**
	 * Converts each child eagerly, giving one definition per child in children order.
	 */
	private List<DeviceAssetDefinition> getChildAssets() {
		@SuppressWarnings({"unchecked", "RedundantCast"})
		final List<DeviceAssetDefinition> assets = (List<DeviceAssetDefinition>)CollectionUtils.collect(children, new Transformer() {
			@Override
			public DeviceAssetDefinition transform(Object input) {
				WmiAsset asset = (WmiAsset) input;
				return asset.createDeviceAssetDefinition();
			}
		});
		return assets;
	}

	protected abstract String getAssetId();
	
	protected abstract String getAssetDescription();
	
	protected abstract Collection<WmiAsset> createSubNamespaceAssets() throws WmiException;
	
	protected abstract Collection<WmiAsset> createSubClassAssets() throws WmiException;

	protected WmiProxy getProxy() {
		return proxy;
	}

	protected abstract boolean isRecursive();

	/**
	 * The parent must be non-null, and its children list grows on every call, so setting the same
	 * parent twice adds this asset twice.
	 */
	protected void setParent(WmiAsset parentWmiAsset) {
		parent = parentWmiAsset;
		parent.addChild(this);
	}
}
