/*
 * Builds an alert trigger expression that checks SLA breakdown for one statistics channel of a
 * server context variable. getBaseOptions first asks the user, through the command processor, for
 * a channel among those bound to the variable, plus grouping, aggregation, SLA value and an
 * interval, and keeps the answers in fields. buildExpression then splices those fields and the
 * context path into a script call wrapped in a dateDiff comparison, so it must follow a
 * getBaseOptions call that returned true.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Aggregation;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.statistics.ChannelDefinition;
import com.renretec.linkserver.statistics.ContextStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SlaViolationAlertBuilder
{
  private static final String FIELD_CHANNEL_NAME = "channelName";
  private static final String FIELD_GROUPING = "timeUnit";
  private static final String FIELD_AGGREGATION = "aggregation";
  private static final String FIELD_SLA_VALUE = "slaValue";
  private static final String FIELD_INTERVAL_LENGTH = "intervalLength";
  private static final String FIELD_INTERVAL_UNIT = "intervalUnit";

  /**
   * Template for the options dialog. The channel field has no choices here because they depend on
   * the variable; getBaseOptions adds them to a clone.
   */
  private static final TableFormat BASE_OPTIONS_FORMAT = new TableFormat(1, 1)
  {
    {
      addField(FieldFormat.create("<" + FIELD_CHANNEL_NAME + "><S><D=" + Cres.get().getString("channelName") + ">"));
      addField(FieldFormat.create("<" + FIELD_GROUPING + "><I><A=1><D=" + Cres.get().getString("grouping") + ">").setSelectionValues(TimeHelper.getSelectionValues()));
      addField(FieldFormat.create("<" + FIELD_AGGREGATION + "><I><D=" + Cres.get().getString("aggregation") + ">").setSelectionValues(Aggregation.getSelectionValues()));
      addField(FieldFormat.create("<" + FIELD_SLA_VALUE + "><I><D=" + Lsres.get().getString("slaValue") + ">"));
      addField(FieldFormat.create("<" + FIELD_INTERVAL_LENGTH + "><I><D=" + Lsres.get().getString("intervalLength") + ">"));
      addField(FieldFormat.create("<" + FIELD_INTERVAL_UNIT + "><I><D=" + Lsres.get().getString("intervalUnit") + ">").setSelectionValues(TimeHelper.getSelectionValues()));
    }
  };

  private ServerContext context;
  private String channelName;
  private VariableDefinition variableDefinition;
  /**
   * These six values stay null until getBaseOptions reads a returned record.
   */
  private Integer groupingCode;
  private Integer aggregationCode;
  private Integer slaValue;
  private Integer intervalUnit;
  private Integer intevalLength;

  public SlaViolationAlertBuilder(ServerContext con, VariableDefinition vd)
    {
      context = con;
      variableDefinition = vd;
    }

  public boolean getBaseOptions(ServerActionCommandProcessor processor)
    {
      // Cloning keeps the per-variable channel list out of the static template shared by every
      // builder.
      TableFormat format = BASE_OPTIONS_FORMAT.clone();
      format.getField(FIELD_CHANNEL_NAME).setSelectionValues(getAvailableChannels());
      DataTable options = new DataTable(format, true);
      options = processor.editData(Lsres.get().getString("alBuildTriggerExpression"), options, "st_alert", null, null);

      // A null table means the dialog gave back no data, so the fields keep their previous values
      // and false is returned.
      if (options == null)
      {
        return false;
      }
      DataRecord optionsRecord = options.rec();

      channelName = optionsRecord.getString(FIELD_CHANNEL_NAME);
      groupingCode = optionsRecord.getInt(FIELD_GROUPING);
      aggregationCode = optionsRecord.getInt(FIELD_AGGREGATION);
      slaValue = optionsRecord.getInt(FIELD_SLA_VALUE);
      intervalUnit = optionsRecord.getInt(FIELD_INTERVAL_UNIT);
      intevalLength = optionsRecord.getInt(FIELD_INTERVAL_LENGTH);

      return true;
    }

  private Map<String, String> getAvailableChannels()
    {
      // The cast requires the context to be a BaseServerContext, which carries the statistics; any
      // other context type throws ClassCastException.
      BaseServerContext bsc = (BaseServerContext) context;
      ContextStatistics stats = bsc.getContextStatistics();
      Set<ChannelDefinition> allChannels = stats.getChannels();

      Map<String, String> relatedChannelNames = new HashMap<String, String>();

      for (ChannelDefinition each : allChannels)
      {
        if (each.getVariable().equals(variableDefinition.getName()))
        {
          // The name is used as both key and label, so each choice shows as itself and duplicate
          // channel names collapse into one entry.
          relatedChannelNames.put(each.getName(), each.getName());
        }
      }

      return relatedChannelNames;
    }

  public String buildExpression()
    {
      // With path a.b, channel ch, grouping 1, aggregation 2, SLA 90, unit 3 and length 5, this
      // yields dateDiff(now(), cell({users.admin.scripts.slaBreakdown:execute("a.b", "ch", 1, 2,
      // 90)}), "3") < 5. Fields that were never set appear as the text null.
      return new StringBuilder()
          .append("dateDiff(now(), cell({users.admin.scripts.slaBreakdown:execute(\"")
          .append(context.getPath())
          .append("\", \"")
          .append(channelName)
          .append("\", ")
          .append(groupingCode)
          .append(", ")
          .append(aggregationCode)
          .append(", ")
          .append(slaValue)
          .append(")}), ")
          .append("\"")
          .append(intervalUnit)
          .append("\"")
          .append(") < ")
          .append(intevalLength)
          .toString();
    }
}
