/*
 * Builds the column layouts for network-management query result tables. Each static factory
 * returns a new TableFormat, an anonymous subclass whose instance initializer adds fields in
 * column order and then adds expression bindings. Descriptions come from the shared resource
 * bundle (Cres) or the plugin bundle (Lres), so they are looked up each time a format is built.
 * Many layouts repeat one pattern: three hidden fields (context, icon, status) feed a binding that
 * fills the device column's options, and a hidden nullable color field gets a row color from
 * threshold tests on one metric column. The factories share no state and can be called in any
 * order.
 */
package com.renretec.linkserver.plugin.context.netmanagement.queries;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.text.MessageFormat;

public class Queries
{

  public static final String QUERY_FILE_EXTENSION = ".txt";

  /**
   * A plain two-column layout with no hidden context fields and no reference editor on device, so
   * its rows carry nothing for a device options binding; availability is drawn with the bar
   * editor.
   */
  public static TableFormat createAvailabilityNot100Format()
  {
    // The double-brace form creates an anonymous TableFormat subclass per call, so each caller
    // gets its own object and changing it does not affect other results; the order of addField
    // calls fixes the column order.
    return new TableFormat()
    {
      {
        addField('S', "device", Cres.get().getString("device"));
        addField(FieldFormat.create("availability", 'I', Lres.get().getString("qPingAvailability")).setEditor("bar"));
      }
    };
  }

  public static TableFormat createCpuLoadFormat()
  {
    return new TableFormat()
    {
      {
        // The hidden context, icon and status fields must exist before the bindings below can
        // reference them by name; they stay hidden so only the device column shows.
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        // The reference editor on device is what the device#options binding targets.
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('I', "cores", Lres.get().getString("qCores"));
        addField(FieldFormat.create("processor_utilization_percentage", 'I', Lres.get().getString("qCPUUtilPercents")).setEditor("bar"));
        // The color field is hidden and nullable because the binding below returns null when no
        // threshold is passed; inline data is set on it as on every color field here.
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        // Builds the device options string from the hidden fields, adding the status suffix only
        // when status is non-null; for context c1, icon i1, status s1 it yields
        // 'action/c1:configure$i1_s1', and with status null it yields 'action/c1:configure$i1'.
        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // gt is a strict comparison and the higher threshold is tested first, otherwise the second
        // color would capture every value above 50; 90 gives the first color, exactly 80 gives the
        // second, and 50 gives null.
        addBinding("color", "gt({processor_utilization_percentage}, 80) ? '#FE7272' : gt({processor_utilization_percentage}, 50) ? '#FED572' : null");
      }
    };
  }

  public static TableFormat createCurrentProblemsFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        // This field is built from an encoded descriptor string rather than the typed create
        // overload; the localized description is concatenated into it, and it also requests the
        // reference editor the options binding relies on.
        addField(FieldFormat.create("<device><S><D=" + Cres.get().getString("device") + "><E=reference>"));
        // Same encoded form with an extra F=N flag; the description comes from the shared status
        // string.
        addField(FieldFormat.create("<driver_status><S><F=N><D=" + Cres.get().getString("status") + ">"));
        // Connection and sync status columns have no description, so they show their raw names.
        addField(FieldFormat.create("<connection_status><I>"));
        addField(FieldFormat.create("<sync_status><I>"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // Unlike the other color bindings this tests equality, not a threshold: only a
        // connection_status of exactly 0 sets the first color, and any other value, including 1,
        // leaves the color null.
        addBinding("color", "{connection_status} == 0 ? '#FE7272' : null");
      }
    };
  }

  /**
   * A two-column count layout with no hidden fields and no bindings.
   */
  public static TableFormat createDevicesByTypeFormat()
  {
    return new TableFormat()
    {
      {
        addField('S', "device_type", Lres.get().getString("qDeviceDeviceType"));
        addField('I', "device_count", Lres.get().getString("qDeviceCount"));
      }
    };
  }

  /**
   * Device, interface and status are all plain string columns; there is no color or options
   * binding.
   */
  public static TableFormat createDownInterfacesFormat()
  {
    return new TableFormat()
    {
      {
        addField('S', "device", Cres.get().getString("device"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField('S', "status", Lres.get().getString("qNetworkInterfaceStatus"));
      }
    };
  }

  /**
   * Per-interface layout with separate incoming and outgoing bandwidth bars, both checked by one
   * color binding.
   */
  public static TableFormat createInterfaceBandwidthFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField(FieldFormat.create("incoming_bandwidth_usage", 'I', Lres.get().getString("qIncomingBandwidthUsage")).setEditor("bar"));
        addField(FieldFormat.create("outgoing_bandwidth_usage", 'I', Lres.get().getString("qOutgoingBandwidthUsage")).setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // Either direction can raise the color: incoming 80 with outgoing 10 gives the first
        // color, incoming 60 with outgoing 30 gives the second, and 50 for both gives null since
        // gt is strict.
        addBinding("color", "(gt({incoming_bandwidth_usage}, 75) || gt({outgoing_bandwidth_usage}, 75)) ? '#FE7272' : (gt({incoming_bandwidth_usage}, 50) || gt({outgoing_bandwidth_usage}, 50)) ? '#FED572' : null");

      }
    };
  }

  /**
   * Summary layout with no hidden fields, so the device column has no options binding.
   */
  public static TableFormat createInterfaceBandwidthSummaryFormat()
  {
    return new TableFormat()
    {
      {
        addField('S', "device", Cres.get().getString("device"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        // The bandwidth column uses the bytes editor with editor option "1", the same pair used by
        // the traffic columns elsewhere in this class.
        addField(FieldFormat.create("bandwidth", 'L', Lres.get().getString("qBandwidth")).setEditor("bytes").setEditorOptions("1"));
      }
    };
  }

  /**
   * Discard counts are plain columns with no editor and no color binding; only the device options
   * binding is set.
   */
  public static TableFormat createInterfaceDiscardsFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField(FieldFormat.create("incoming_discards", 'L', Lres.get().getString("qIncomingDiscards")));
        addField(FieldFormat.create("outgoing_discards", 'L', Lres.get().getString("qOutgoingDiscards")));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
      }
    };
  }

  /**
   * Mirrors the discards layout with error counts in place of discards; there is no color field.
   */
  public static TableFormat createInterfaceErrorsFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField(FieldFormat.create("incoming_errors", 'L', Lres.get().getString("qIncomingErrors")));
        addField(FieldFormat.create("outgoing_errors", 'L', Lres.get().getString("qOutgoingErrors")));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
      }
    };
  }

  /**
   * The interface count description uses the key qNetworkIntefaceCount exactly as spelled, which
   * must match the resource bundle entry.
   */
  public static TableFormat createInterfacesByTypeFormat()
  {
    return new TableFormat()
    {
      {
        addField('S', "interface_type", Lres.get().getString("qNetworkInterfaceType"));
        addField('I', "interface_count", Lres.get().getString("qNetworkIntefaceCount"));
      }
    };
  }

  /**
   * The bandwidth column shares the bytes editor settings with the bandwidth summary layout.
   */
  public static TableFormat createInterfaceSummaryFormat()
  {
    return new TableFormat()
    {
      {
        addField('S', "device", Cres.get().getString("device"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField('S', "type", Lres.get().getString("qNetworkInterfaceType"));
        addField(FieldFormat.create("bandwidth", 'L', Lres.get().getString("qBandwidth")).setEditor("bytes").setEditorOptions("1"));
        addField('S', "status", Lres.get().getString("qNetworkInterfaceStatus"));
      }
    };
  }

  /**
   * Traffic columns use the bytes editor with option "1"; no color field or color binding is
   * defined.
   */
  public static TableFormat createInterfaceTrafficFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField(FieldFormat.create("incoming_traffic", 'L', Lres.get().getString("qIncomingTraffic")).setEditor("bytes").setEditorOptions("1"));
        addField(FieldFormat.create("outgoing_traffic", 'L', Lres.get().getString("qOutgoingTraffic")).setEditor("bytes").setEditorOptions("1"));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
      }
    };
  }

  /**
   * memory_size uses the bytes editor without editor options, unlike the traffic columns.
   */
  public static TableFormat createMemoryUsageFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField(FieldFormat.create("memory_size", 'L', Lres.get().getString("qMemorySize")).setEditor("bytes"));
        addField(FieldFormat.create("memory_utilization_percentage", 'I', Lres.get().getString("qMemoryUtilizationPercents")).setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // Memory thresholds are higher than the CPU ones: 96 gives the first color, 85 the second,
        // and exactly 80 gives null.
        addBinding("color", "gt({memory_utilization_percentage}, 95) ? '#FE7272' : gt({memory_utilization_percentage}, 80) ? '#FED572' : null");
      }
    };
  }

  /**
   * A single metric drives the color here, so the bar column and the color test read the same
   * field.
   */
  public static TableFormat createPacketLossRateFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField(FieldFormat.create("packet_loss_rate", 'I', Lres.get().getString("qPacketLossRate")).setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // 31 gives the first color, 15 the second, and exactly 10 gives null.
        addBinding("color", "gt({packet_loss_rate}, 30) ? '#FE7272' : gt({packet_loss_rate}, 10) ? '#FED572' : null");
      }
    };
  }

  public static TableFormat createPingTimeFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        // The description is built with MessageFormat, inserting the localized short milliseconds
        // unit into the averageRoundTripTimeMs pattern; a pattern without a placeholder would show
        // no unit.
        addField('I', "average_round_trip_time", MessageFormat.format(Lres.get().getString("averageRoundTripTimeMs"), Lres.get().getString("unitsMillisecondsShort")));
        addField(FieldFormat.create("packet_loss_rate", 'I', Lres.get().getString("qPacketLossRate")).setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // Only the round-trip time drives the color; packet_loss_rate is shown as a bar but
        // ignored here, so 600 ms with 50 percent loss gives the second color, and 2001 ms gives
        // the first.
        addBinding("color", "gt({average_round_trip_time}, 2000) ? '#FE7272' : gt({average_round_trip_time}, 500) ? '#FED572' : null");
      }
    };
  }

  public static TableFormat createProcessCpuLoadFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "process", Lres.get().getString("processService"));
        // The percent sign is appended to the localized text in code rather than taken from the
        // bundle.
        addField(FieldFormat.create("cpu_usage", 'I', Lres.get().getString("processCpuUsage") + ", %").setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // 76 gives the first color, 60 the second, and exactly 50 gives null.
        addBinding("color", "gt({cpu_usage}, 75) ? '#FE7272' : gt({cpu_usage}, 50) ? '#FED572' : null");
      }
    };
  }

  public static TableFormat createProcessMemoryUsageFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "process", Lres.get().getString("processService"));
        // The same processMemoryUsage description is used for the absolute and relative columns;
        // only the appended percent suffix on the next column tells them apart.
        addField(FieldFormat.create("memory_usage", 'L', Lres.get().getString("processMemoryUsage")).setEditor("bytes"));
        addField(FieldFormat.create("relative_memory_usage", 'I', Lres.get().getString("processMemoryUsage") + ", %").setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // The color follows the relative percentage column, not the byte count; 96 gives the first
        // color, 81 the second.
        addBinding("color", "gt({relative_memory_usage}, 95) ? '#FE7272' : gt({relative_memory_usage}, 80) ? '#FED572' : null");
      }
    };
  }

  /**
   * Uptime is a long column rendered by the period editor; the remaining columns are plain strings
   * with no bindings.
   */
  public static TableFormat createSnmpDeviceSummaryFormat()
  {
    return new TableFormat()
    {
      {
        addField('S', "device", Cres.get().getString("device"));
        addField('S', "name", Lres.get().getString("qDeviceName"));
        addField('S', "location", Lres.get().getString("qDeviceLocation"));
        addField('S', "contact", Lres.get().getString("qDeviceContact"));
        addField('S', "description", Lres.get().getString("qDeviceDescription"));
        addField('S', "type", Lres.get().getString("qDeviceType"));
        addField(FieldFormat.create("uptime", 'L', Lres.get().getString("qDeviceUptime")).setEditor("period"));
      }
    };
  }

  /**
   * Carries the hidden context fields and the options binding but no color field, and combines
   * traffic byte columns with bandwidth bars.
   */
  public static TableFormat createTrafficSummaryFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        // The device field here is added without the reference editor that the other layouts with
        // the same options binding put on it.
        addField('S', "device", Cres.get().getString("device"));
        addField('S', "interface", Lres.get().getString("qNetworkInterface"));
        addField(FieldFormat.create("incoming_traffic", 'L', Lres.get().getString("qIncomingTraffic")).setEditor("bytes").setEditorOptions("1"));
        addField(FieldFormat.create("outgoing_traffic", 'L', Lres.get().getString("qOutgoingTraffic")).setEditor("bytes").setEditorOptions("1"));
        addField(FieldFormat.create("incoming_bandwidth_usage", 'I', Lres.get().getString("qIncomingBandwidthUsage")).setEditor("bar"));
        addField(FieldFormat.create("outgoing_bandwidth_usage", 'I', Lres.get().getString("qOutgoingBandwidthUsage")).setEditor("bar"));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
      }
    };
  }

  /**
   * Adds a free-space column to the utilization layout below; the key diskVolumeFreeSpace has no q
   * prefix and must match the bundle as written.
   */
  public static TableFormat createVolumeFreeSpaceFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "volume", Lres.get().getString("qStorageVolume"));
        addField(FieldFormat.create("size", 'L', Lres.get().getString("qStorageSize")).setEditor("bytes"));
        addField(FieldFormat.create("free_space", 'L', Lres.get().getString("diskVolumeFreeSpace")).setEditor("bytes"));
        addField(FieldFormat.create("usage", 'I', Lres.get().getString("qStorageUsage")).setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // Storage thresholds: 91 gives the first color, 75 the second, and exactly 70 gives null.
        addBinding("color", "gt({usage}, 90) ? '#FE7272' : gt({usage}, 70) ? '#FED572' : null");
      }
    };
  }

  /**
   * Same as the free-space layout without the free_space column, keeping identical thresholds for
   * the usage color.
   */
  public static TableFormat createVolumeUtilizationFormat()
  {
    return new TableFormat()
    {
      {
        addField(FieldFormat.create("context", 'S').setHidden(true));
        addField(FieldFormat.create("icon", 'S').setHidden(true));
        addField(FieldFormat.create("status", 'S').setHidden(true));
        addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("reference"));
        addField('S', "volume", Lres.get().getString("qStorageVolume"));
        addField(FieldFormat.create("size", 'L', Lres.get().getString("qStorageSize")).setEditor("bytes"));
        addField(FieldFormat.create("usage", 'I', Lres.get().getString("qStorageUsage")).setEditor("bar"));
        addField(FieldFormat.create("color", 'C').setHidden(true).setNullable(true).setInlineData(true));

        addBinding("device#options", "'action/'+{context}+':configure$' + {icon} + ({status} != null ? '_' + {status} : '')");
        // Kept identical to the free-space layout's binding so both tables color the same usage
        // value the same way.
        addBinding("color", "gt({usage}, 90) ? '#FE7272' : gt({usage}, 70) ? '#FED572' : null");
      }
    };
  }
}
