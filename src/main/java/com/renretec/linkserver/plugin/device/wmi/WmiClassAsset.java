/*
 * Represents one WMI class in the asset tree, whose children are its direct subclasses as reported
 * by the proxy. It never has sub-namespaces, so tree building descends only through subclasses.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WmiClassAsset extends WmiAsset {

	private final WmiFullClassName className;

	public WmiClassAsset(WmiFullClassName fullClassName, WmiAsset parentWmiAsset) {
		super(parentWmiAsset);
		this.className = fullClassName;
	}

	@Override
	protected String getAssetId() {
		return className.toString();
	}

	@Override
	protected String getAssetDescription() {
		return className.toString();
	}

	@Override
	protected Collection<WmiAsset> createSubNamespaceAssets() throws WmiException {
		return Collections.emptyList();
	}

	/**
	 * Each subclass object becomes a full class name and then a new class asset with this as
	 * parent, which attaches it to children as a side effect.
	 */
	@Override
	protected Collection<WmiAsset> createSubClassAssets() throws WmiException {
		List<SWbemObject> classes = getProxy().requestSubclassesOf(className.getNamespace(), className.getClassName());
		List<WmiFullClassName> classNames = WmiFullClassName.convertClassObjectsToClassNames(classes);
		return WmiFullClassName.convertClassNamesToAssets(classNames, this);
	}

	@Override
	protected boolean isRecursive() {
		return false;
	}
}
