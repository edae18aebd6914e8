/*
 * Holds a WMI class as a namespace plus a relative class name, and converts it to and from the
 * forms used elsewhere. These are the "namespace:class" string that serves as asset id, device
 * asset definitions, WMI objects, and variable and function definition groups that start with the
 * classes group prefix. The static helpers turn proxy class objects into names and names into
 * class assets under a given parent. Equality and hashing use both parts, so names can serve as
 * set or map keys.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiNamespace;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class WmiFullClassName
  {

	public static String fullClassNameString(String namespaceString, String relativeClassNameString) {
		return namespaceString + NAMESPACE_CLASS_DELIMITER + relativeClassNameString;
    }


	/**
	 * String.split drops trailing empty strings, so "a:" yields one part and fails, while ":b"
	 * yields an empty first part and fails the emptiness check.
	 */
	public static boolean canBeFullClassName(String string) {
	    String[] namespaceAndClass = splitNamespaceAndClass(string);
	    return namespaceAndClass.length == 2 && !namespaceAndClass[0].isEmpty() && !namespaceAndClass[1].isEmpty();
	}
	
	
	public static List<WmiFullClassName> convertClassObjectsToClassNames(List<SWbemObject> classes) {
		@SuppressWarnings({"unchecked", "RedundantCast", "UnnecessarilyQualifiedInnerClassAccess"})
		List<WmiFullClassName> classNames = (List<WmiFullClassName>) CollectionUtils.collect(classes, new Transformer() {
			@Override
			public Object transform(Object input) {
				SWbemObject object = (SWbemObject) input;
				return object.getFullClassNameSafely();
			}
		});
		return classNames;
	}
	
	
	/**
	 * Creating each WmiClassAsset with the parent attaches it to the parent's children, so this
	 * call changes the parent as well as returning the new assets.
	 */
	public static Collection<WmiAsset> convertClassNamesToAssets(List<WmiFullClassName> classNames, final WmiAsset parentWmiAsset) {
		@SuppressWarnings({"unchecked", "RedundantCast", "UnnecessarilyQualifiedInnerClassAccess"})
		Collection<WmiAsset> classAssets = CollectionUtils.collect(classNames, new Transformer() {
			@Override
			public Object transform(Object input) {
				WmiFullClassName className = (WmiFullClassName) input;
				return new WmiClassAsset(className, parentWmiAsset);
			}
		});
		return classAssets;
	}


	/**
	 * The delimiter is treated as a regular expression, where a colon has no special meaning, so
	 * this splits on literal colons.
	 */
	private static String[] splitNamespaceAndClass(String fullClassNameString) {
		return fullClassNameString.split(NAMESPACE_CLASS_DELIMITER);
	}

	private static final String NAMESPACE_CLASS_DELIMITER = ":";

	private final String namespace;
	private final String className;

	public WmiFullClassName(String namespaceString, String relativeClassName) {
      this.namespace = namespaceString;
      this.className = relativeClassName;
    }

	/**
	 * Only the count of parts is checked, so a string such as ":b" gives an empty namespace here,
	 * which isCorrect reports.
	 */
	private WmiFullClassName(String[] namespaceAndClass) throws WmiMalformedClassNameException {
		if (namespaceAndClass.length != 2)
			{
				throw new WmiMalformedClassNameException(namespaceAndClass);
			}
		this.namespace = namespaceAndClass[0];
		this.className = namespaceAndClass[1];
	}

	public WmiFullClassName(String fullClassNameString) throws WmiMalformedClassNameException {
		this(splitNamespaceAndClass(fullClassNameString));
		}

	public WmiFullClassName(DeviceAssetDefinition deviceAssetDefinition) throws WmiMalformedClassNameException {
		this(deviceAssetDefinition.getId());
	}

	public WmiFullClassName(WmiObject wmiObject) throws WmiException {
		this(wmiObject.getNamespace(), wmiObject.getClassName());
	}

	/**
	 * The namespace comes from the group with the classes prefix stripped, and the class name is
	 * the variable's name.
	 */
	public WmiFullClassName(VariableDefinition variableDefinition) {
		this(extractNamespace(variableDefinition.getGroup()), variableDefinition.getName());
		}

	/**
	 * The last '|' segment is the class name, and the segments from index two up to it form the
	 * namespace. For "a|b|x|y|C" the length is 5, so the namespace parts are [x, y] and the class
	 * is C. Fewer than three segments makes copyOfRange throw, and exactly three gives an empty
	 * namespace list.
	 */
	public WmiFullClassName(FunctionDefinition functionDefinition) {
		String[] namespaceAndClass = functionDefinition.getGroup().split("\\|");
		int namespaceSize = namespaceAndClass.length - 1;
		String[] onlyNamespace = Arrays.copyOfRange(namespaceAndClass, 2, namespaceSize);
		this.namespace = WmiNamespace.buildFullNamespace(onlyNamespace);
		this.className = namespaceAndClass[namespaceSize];
	}

	public String getNamespace() {
		return namespace;
	}

	public String getClassName() {
			return className;
	}

	@Override
	public String toString() {
return fullClassNameString(namespace, className);
  }
	
	public String getVariableDefinitionGroup() {
	    return getGroupPrefix() + WmiNamespace.convertNamespaceToGroup(getNamespace());
    }
	
	public String getFunctionDefinitionGroup() {
        return  getGroupPrefix() + WmiNamespace.convertNamespaceToGroup(getNamespace()) + "|" + getClassName();
    }

	/**
	 * replace removes every occurrence of the prefix, not only a leading one.
	 */
	private static String extractNamespace(String groupString) {
		String namespaceSubstring = groupString.replace(getGroupPrefix(), "");
	    return WmiNamespace.convertGroupToNamespace(namespaceSubstring);
	}

	private static String getGroupPrefix() {
		return WmiService.GROUP_CLASSES + "|";
	}
	
	/**
	 * Only the namespace is checked, so an empty class name still passes.
	 */
	public boolean isCorrect() {
		return getNamespace() != null && !getNamespace().isEmpty();
	}
	
	public DeviceAssetDefinition createAssetDefinition() {
	    return new DeviceAssetDefinition(toString(), toString());
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((className == null) ? 0 : className.hashCode());
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			{
				return true;
			}
		if (obj == null)
			{
				return false;
			}
		// This requires an exact class match, so a subclass instance never equals a plain
		// instance.
		if (getClass() != obj.getClass())
			{
				return false;
			}
		WmiFullClassName other = (WmiFullClassName) obj;
		if (className == null)
			{
				if (other.className != null)
					{
						return false;
					}
			}
		else if (!className.equals(other.className))
			{
				return false;
			}
		if (namespace == null)
			{
				if (other.namespace != null)
					{
						return false;
					}
			}
		else if (!namespace.equals(other.namespace))
			{
				return false;
			}
		return true;
	}

  }
