/*
 * Describes one WMI namespace to scan and whether its sub-namespaces are scanned too. A spec is
 * built either directly or from a data record whose "namespace" and "recursive" fields hold these
 * two values, and buildList turns a whole table into specs, one per record.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiNamespace;

import java.util.LinkedList;
import java.util.List;

public class NamespaceSpec
  {
	  /**
	   * Keeps the table's record order, and an empty table gives an empty list.
	   */
	  public static List<NamespaceSpec> buildList(DataTable namespaceTable) {
		  List<NamespaceSpec> namespaces = new LinkedList<>();
		  for (DataRecord each : namespaceTable) {
			  namespaces.add(new NamespaceSpec(each));
		  }
	      return namespaces;
      }

	public static final NamespaceSpec ROOT = new NamespaceSpec("ROOT", false);
    public static final NamespaceSpec CIMV2 = new NamespaceSpec(WmiNamespace.CIMV2_FULL, false);

    /**
     * These are the field names the record constructor reads, so a table given to buildList needs
     * both fields.
     */
    public static final String VF_NAMESPACE_SPEC_NAMESPACE = "namespace";
    public static final String VF_NAMESPACE_SPEC_RECURSIVE = "recursive";

    private final String namespace;
    private final boolean isRecursive;
    
    public NamespaceSpec(String namespaceString, boolean isRecursiveValue) {
        this.namespace = namespaceString;
        this.isRecursive = isRecursiveValue;
    }

    public NamespaceSpec(DataRecord dataRecord) {
        this(dataRecord.getString(VF_NAMESPACE_SPEC_NAMESPACE),
	         dataRecord.getBoolean(VF_NAMESPACE_SPEC_RECURSIVE));
    }

    public String getNamespace() {
	    return namespace;
    }

    public boolean isRecursive() {
	    return isRecursive;
    }

    
  }
