/*
 * Base class for tool specifications that stores a name, description and tool type, and derives
 * the id from the name and type. Each instance registers itself in the shared static registry from
 * its constructor. Subclasses supply the builder and the default parameters table.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

import org.apache.log4j.Logger;

/**
 * For simplification of implementation of {@link NetworkManagementToolSpecification} interface it is recommended to use this abstract implementation.
 */
public abstract class AbstractNetworkManagementToolSpecification implements NetworkManagementToolSpecification {
  
  protected String name;
  protected String description;
  protected ToolType toolType;
  
  /**
   * One registry shared by every specification. Since any construction adds an entry, creating a
   * throwaway instance also registers it.
   */
  public static ToolSpecificationRegistry REGISTRY = new ToolSpecificationRegistry();
  
  public AbstractNetworkManagementToolSpecification(String nameString, String descriptionString,
      ToolType aToolType) {
    super();
    description = descriptionString;
    toolType = aToolType;
    name = nameString;
    // Runs before any subclass constructor body, so the registry receives an object whose subclass
    // fields are not yet set.
    register();
  }
  
  @Override
  public abstract ToolBuilder createBuilder(DataRecord dataRecordToolParameters, DeviceContext aDeviceContext,
      CallerController aCallerController);
  
  @Override
  public abstract DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext,
      CallerController aCallerController);
  
  @Override
  public String getDescription(DeviceContext aDeviceContext) {
    return description;
  }
  
  @Override
  public String getId() {
    // For example, name "ping" with a type named "icmp" gives id "ping_icmp". AbstractToolGroup
    // matches this id against a record's type field.
    return getName() + "_" + getType().getName();
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public ToolType getType() {
    return toolType;
  }
  
  public void register() {
    try {
      REGISTRY.register(this);
    } catch (ToolRegistryError ex) {
      Logger.getLogger("ag.netmanagement").error("Unable to register " + this, ex);
    }
  }
}
