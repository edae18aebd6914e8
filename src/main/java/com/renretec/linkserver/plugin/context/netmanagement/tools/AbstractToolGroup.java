/*
 * Groups named tool specifications under an icon, and drives their interactive creation on a
 * device. configureAndCreateTools builds a form whose type field lists the supported
 * specifications of one tool type. Bindings fill the name, description and parameters from the
 * chosen type, and the form is shown through the action command processor. Each returned record is
 * then turned into a context by the specification whose id equals its type field. The group can
 * also describe itself to a monitoring profile builder as one record of per-type flags. Every
 * query works over the tools list set once in the constructor.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.helpers.CaseBindingGenerator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstract implementation of group of tools. Typical correct implementation of the abstract tool group should contain implementation of {@link #getAllToolSpecifications()} {@link #createBuilder(DataRecord, DeviceContext, CallerController)}
 */
public abstract class AbstractToolGroup {
  
  /**
   * Name of the tool type selection field in the tool configurator format, of type {@link String}
   */
  public static final String FIELD_TYPE = "type";
  /**
   * These names are also read by AbstractToolBuilder and used inside the parameters binding
   * expression, so changing one affects the form, the bindings and how records are read.
   */
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_PARAMETERS = "parameters";
  public static final String FIELD_TOOLTYPE = "toolType";
  
  // Tool specifications of the group, kept in the order they were given
  protected List<NetworkManagementToolSpecification> tools;
  protected String name;
  protected String icon;
  
  /**
   * Predicate for selectToolTypes. Because it is an inner class, its anonymous instances are tied
   * to this group.
   */
  abstract class Selector<T> {
    
    public abstract boolean isToBeSelected(T anObject);
  }
  
  /**
   * Builds a form of at least one record with these fields: a type choice limited to the given
   * id-to-description map, name and description strings, and a nested parameters table defaulting
   * to an empty table of exactly one record. It also adds a hidden read-only toolType field preset
   * to the tool type's name. No bindings are added here.
   */
  public static TableFormat createBasicConfiguratorFormat(Map<String, String> typeSelectionValues, ToolType aToolType) {
    TableFormat format = new TableFormat();
    format.setMinRecords(1);
    format.addField(
        FieldFormat.create(FIELD_TYPE, 'S', Lres.get().getString("toolType"))
            .setSelectionValues(typeSelectionValues));
    format.addField(FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("toolName")));
    format.addField(
        FieldFormat.create(FIELD_DESCRIPTION, 'S', Lres.get().getString("toolDescription")));
    format.addField(FieldFormat.create(FIELD_PARAMETERS, 'T', Lres.get().getString("toolParameters"),
        new DataTable(new TableFormat(1, 1), true)));
    format.addField(FieldFormat.create(FIELD_TOOLTYPE, 'S').setDefault(aToolType.getName()).setReadonly(true).setHidden(true));
    return format;
  }
  
  public AbstractToolGroup(String nameString, String iconString, Collection<NetworkManagementToolSpecification> toolTypes) {
    super();
    name = nameString;
    icon = iconString;
    setTools(toolTypes);
  }
  
  /**
   * Opens an empty table of the given format in the processor's editor and returns whatever
   * editData returns, which callers check for null.
   */
  public DataTable acquireSpecificationTable(ServerActionCommandProcessor aProcessor, TableFormat aTableFormat, String editorDescriptionString) {
    DataTable dt = new DataTable(aTableFormat);
    dt = aProcessor.editData(editorDescriptionString, dt);
    return dt;
  }
  
  public void addIfSupported(MonitoringProfileBuilder builder, DeviceContext aDeviceContext,
      CallerController<ServerCallerData> aCallerController) {
    if (isSupported(aDeviceContext, aCallerController)) {
      builder.addMonitoringGroup(this);
    }
  }
  
  /**
   * Builds one row for the profile builder: group name, icon, and, for each registered tool type,
   * a boolean under that type's enabled field. The boolean tells whether any specification of that
   * type here supports the device.
   */
  public DataRecord asRecord(DeviceContext aDeviceContext, CallerController<ServerCallerData> aCallerController) {
    DataRecord rec = new DataRecord(MonitoringProfileBuilder.PROFILE_BUILDER_FORMAT);
    rec.setValue(MonitoringProfileBuilder.MONITORING_GROUP_FIELD, getName());
    rec.setValue(MonitoringProfileBuilder.FIELD_ICON, getIcon());
    for (ToolType each : ToolSpecificationRegistry.TOOL_TYPES) {
      rec.setValue(each.getEnabledFieldName(), hasToolsOfType(each, aDeviceContext, aCallerController));
    }
    return rec;
  }
  
  public List<Context> configureAndCreateEntities(DefaultDeviceContext aDeviceContext,
      ServerActionCommandProcessor aProcessor, CallerController aCallerController, TableFormat aTableFormat, String titleString) {
    DataTable dt = acquireSpecificationTable(aProcessor, aTableFormat, titleString);
    if (dt == null) {
      // Returns null rather than an empty list, so callers must tell "no table" apart from
      // "nothing created".
      return null;
    }
    return createEntities(dt, aDeviceContext, aCallerController);
  }
  
  public List<Context> configureAndCreateTools(ToolType aToolType, DefaultDeviceContext aDeviceContext,
      ServerActionCommandProcessor aProcessor, CallerController aCallerController) {
    // Builds the selection values for the type, wraps them in the bound configurator format, shows
    // it under the type's header for this group, and creates an entity per returned record.
    return configureAndCreateEntities(aDeviceContext, aProcessor, aCallerController,
        createConfiguratorFormat(aDeviceContext, aCallerController,
            createToolTypeSelectionValues(aToolType, aDeviceContext, aCallerController), aToolType),
        aToolType.getConfigurationHeader(name));
  }
  
  /**
   * Adds the bindings to the basic format. Name and description follow the selected type, and the
   * parameters are recomputed by a server function from the device path, the type and the current
   * parameters.
   */
  public TableFormat createConfiguratorFormat(DeviceContext aDeviceContext, CallerController aCallerController,
      Map<String, String> typeSelectionValues, ToolType aToolType) {
    TableFormat format = createBasicConfiguratorFormat(typeSelectionValues, aToolType);
    format.addBinding(FIELD_NAME, toolNameBinding());
    format.addBinding(FIELD_DESCRIPTION, toolDescriptionBinding(aDeviceContext));
    format.addBinding(FIELD_PARAMETERS, toolParametersBinding(aDeviceContext));
    return format;
  }
  
  public List<Context> createEntities(DataTable aDataTable, DefaultDeviceContext aDeviceContext,
      CallerController aCallerController) {
    List<Context> createdContexts = new LinkedList<Context>();
    // Failures in create are logged per record and skipped, so later records are still processed
    // and the list holds only the contexts that were created.
    for (DataRecord alertRecord : aDataTable) {
      ToolBuilder specification = createBuilder(alertRecord, aDeviceContext, aCallerController);
      try {
        Context context = specification.create(aDeviceContext, aCallerController);
        createdContexts.add(context);
      } catch (Exception ex) {
        Logger.getLogger("ag.netmanagement")
            .error("Unable to create AggreGate entity by " + specification + " in " + aDeviceContext,
                ex);
      }
    }
    return createdContexts;
  }
  
  public Map<String, String> createToolTypeSelectionValues(ToolType aToolType, DeviceContext aDeviceContext,
      CallerController<ServerCallerData> aCallerController) {
    // LinkedHashMap keeps group order in the choice list. Only supported specifications are
    // offered; if two share an id, the later description replaces the earlier one, but the entry
    // keeps its first position.
    Map<String, String> values = new LinkedHashMap<String, String>();
    for (NetworkManagementToolSpecification eachSpecification : getToolTypeSpecifications(aToolType)) {
      if (eachSpecification.isSupported(aDeviceContext, aCallerController)) {
        values.put(eachSpecification.getId(), eachSpecification.getDescription(aDeviceContext));
      }
    }
    return values;
  }
  
  /**
   * Returns all tool specifications of the group, without checking whether they are supported.
   */
  public Collection<NetworkManagementToolSpecification> getAllToolSpecifications() {
    // Goes through selectToolTypes, so the result is a new list, empty rather than null when the
    // group has no tools.
    return selectToolTypes(new Selector<NetworkManagementToolSpecification>() {
      
      @Override
      public boolean isToBeSelected(NetworkManagementToolSpecification aSpecType) {
        return true;
      }
    });
  }
  
  public String getIcon() {
    return icon;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Creates a builder for the tool described by the record, using the specification whose id matches the record's type field.
   */
  public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
      CallerController aCallerController) {
    return get(alertDataRecord).createBuilder(alertDataRecord, aDeviceContext, aCallerController);
  }
  
  /**
   * Finds the tool specification whose id matches the type field of the data record, or null if there is none.
   */
  private NetworkManagementToolSpecification get(DataRecord alertDataRecord) {
    // Returns the first specification, in list order, whose id equals the record's type string; a
    // null type matches none.
    for (NetworkManagementToolSpecification each : tools) {
      if (each.getId().equals(alertDataRecord.getString(FIELD_TYPE))) {
        return each;
      }
    }
    return null;
  }
  
  /**
   * Returns the field itself, not a copy, and it is null when the constructor got a null
   * collection.
   */
  protected Collection<NetworkManagementToolSpecification> getTools() {
    return tools;
  }
  
  /**
   * Finds all tool specifications of the given tool type in the group.
   */
  public Collection<NetworkManagementToolSpecification> getToolTypeSpecifications(ToolType aToolType) {
    return selectToolTypes(new Selector<NetworkManagementToolSpecification>() {
      
      @Override
      public boolean isToBeSelected(NetworkManagementToolSpecification aSpecType) {
        // Compares tool types with equals, so the result depends on how ToolType defines equality.
        return aSpecType.getType().equals(aToolType);
      }
    });
  }
  
  /**
   * Checks, if there are available tools of the tool type for the device.
   */
  public boolean hasToolsOfType(ToolType aToolType, DeviceContext aDeviceContext,
      CallerController<ServerCallerData> aCallerController) {
    // Collects the supported specifications of the type and reports whether there is at least one.
    // For example, two specifications of the type, one supported, gives true.
    Collection<NetworkManagementToolSpecification> tools = new LinkedList<NetworkManagementToolSpecification>();
    for (NetworkManagementToolSpecification each : getToolTypeSpecifications(aToolType)) {
      if (each.isSupported(aDeviceContext, aCallerController)) {
        tools.add(each);
      }
    }
    return !tools.isEmpty();
  }
  
  public boolean isSupported(DeviceContext aDeviceContext, CallerController<ServerCallerData> aCallerController) {
    // Stops at the first specification that supports the device; with an empty list the result is
    // false.
    for (NetworkManagementToolSpecification each : getTools()) {
      if (each.isSupported(aDeviceContext, aCallerController)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the tool specifications of the group accepted by the selector.
   */
  public Collection<NetworkManagementToolSpecification> selectToolTypes(Selector aSelector) {
    // Each call builds a new list, so callers may change it without touching the group's tools.
    List<NetworkManagementToolSpecification> alerts = new LinkedList<NetworkManagementToolSpecification>();
    if (tools == null || tools.isEmpty()) {
      return alerts;
    }
    for (NetworkManagementToolSpecification each : tools) {
      // The selector is used raw, so its type argument is not checked here.
      if (aSelector.isToBeSelected(each)) {
        alerts.add(each);
      }
    }
    return alerts;
  }
  
  /**
   * Copies the given specifications in order, skipping null entries. A null collection leaves
   * tools null, which selectToolTypes treats as empty.
   */
  private void setTools(Collection<NetworkManagementToolSpecification> toolSpecifications) {
    if (toolSpecifications == null) {
      tools = null;
      return;
    }
    tools = new LinkedList<NetworkManagementToolSpecification>();
    for (NetworkManagementToolSpecification each : toolSpecifications) {
      if (each == null) {
        continue;
      }
      tools.add(each);
    }
  }
  
  /**
   * Passes the {type} reference as the condition and an empty quoted string as the default to
   * CaseBindingGenerator. Each specification's id is mapped to its description for this device in
   * double quotes, whether it is supported or not.
   */
  public String toolDescriptionBinding(final DeviceContext aDeviceContext) {
    return new CaseBindingGenerator<NetworkManagementToolSpecification>("{" + FIELD_TYPE + "}", "\"\"",
        new CaseBindingGenerator.ValueMapper<NetworkManagementToolSpecification>() {
          
          @Override
          public String getConditionValue(NetworkManagementToolSpecification anObject) {
            return anObject.getId();
          }
          
          @Override
          public String getResultValue(NetworkManagementToolSpecification anObject) {
            return "\"" + anObject.getDescription(aDeviceContext) + "\"";
          }
        }).getBinding(getAllToolSpecifications());
  }
  
  /**
   * Same structure as the description binding, but maps each id to the quoted specification name,
   * which does not depend on the device.
   */
  public String toolNameBinding() {
    return new CaseBindingGenerator<NetworkManagementToolSpecification>("{" + FIELD_TYPE + "}", "\"\"",
        new CaseBindingGenerator.ValueMapper<NetworkManagementToolSpecification>() {
          
          @Override
          public String getConditionValue(NetworkManagementToolSpecification anObject) {
            return anObject.getId();
          }
          
          @Override
          public String getResultValue(NetworkManagementToolSpecification anObject) {
            return "\"" + anObject.getName() + "\"";
          }
        }).getBinding(getAllToolSpecifications());
  }
  
  public String toolParametersBinding(DeviceContext aDeviceContext) {
    // For a device path "a.b", this gives {netmanagement:getToolParameters("a.b", {type},
    // {parameters})}.
    return "{" + "netmanagement:getToolParameters" + "(" + "\"" + aDeviceContext.getPath() + "\"" + ", " + "{" +
        FIELD_TYPE + "}" + ", " + "{" + FIELD_PARAMETERS + "}" + ")" + "}";
  }
  
}
