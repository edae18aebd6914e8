/*
 * Describes a discoverable service that was not found and exposes it through a shared three-field
 * table format.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

public class UndiscoveredServiceData extends AbstractServiceDisoveryResult
{
  /**
   * The fields are the service id, a hidden enabledByDefault flag and a read-only service
   * description, with labels taken from Lres.
   */
  public static TableFormat FORMAT = new TableFormat()
  {
    {
      addField(FieldFormat.create("serviceId", 'S', Lres.get().getString("serviceID")));
      addField(FieldFormat.create("enabledByDefault", 'B', "isEnabledByDefault").setHidden(true));
      addField(FieldFormat.create("serviceDescription", 'S', Lres.get().getString("serviceName")).setReadonly(true));
    };
  };

  public UndiscoveredServiceData(DiscoverableServiceDefinition aDiscoverableServiceDefinition)
  {
    super(aDiscoverableServiceDefinition);
  }

  @Override
  public boolean isDiscovered()
  {
    // Fixed to false for every instance of this class.
    return false;
  }

  @Override
  public TableFormat getFormat()
  {
    return FORMAT;
  }

  @Override
  public DataRecord getRecord()
  {
    // Delegates to createRecord, which this class inherits.
    return createRecord();
  }
}
