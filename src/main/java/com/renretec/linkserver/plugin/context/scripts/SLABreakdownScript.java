package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;
import com.renretec.linkserver.statistics.Statistics;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.jfree.data.statistics.Regression;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Predicts when a statistics channel will reach an SLA value by fitting a straight line to its raw
 * samples. It returns a one-row table whose "date" field holds that moment, or null when the
 * fitted line is flat.
 */
public class SLABreakdownScript implements Script
{

  @Override
  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException
  {
    try
    {
      // Parameters are read by position from the first record: device path, channel name,
      // grouping, aggregation, SLA value. The last three go through their string form, so a
      // non-numeric value throws NumberFormatException.
      DataRecord rec = parameters.rec();
      int i = 0;
      String deviceContextPath = rec.getString(i);
      i++;
      String channelName = rec.getString(i);
      i++;
      Integer grouping = Integer.valueOf(rec.getValueAsString(i));
      i++;
      Integer aggregation = Integer.valueOf(rec.getValueAsString(i));
      i++;
      Integer slaValue = Integer.valueOf(rec.getValueAsString(i));

      BaseServerContext serverContext = (BaseServerContext) Server.getContextManager().get(deviceContextPath, environment.getCallerController());

      if (serverContext == null)
        throw new ScriptException("Can't find context");

      Statistics channelStatistics = serverContext.getContextStatistics().getStatisticsChannel(channelName);

      if (channelStatistics == null)
      {
        throw new ScriptException(MessageFormat.format(Lsres.get().getString("userCantFindStatistics"), channelName, deviceContextPath));
      }

      Map<Date, Number> rawStats;

      // Only the first key of the channel is used. An empty key set makes next() throw
      // NoSuchElementException.
      rawStats = channelStatistics.getRawStats(channelStatistics.getKeys().iterator().next(), null, grouping, aggregation, 0);

      XYSeries series = new XYSeries("");

      Iterator<Entry<Date, Number>> it = rawStats.entrySet().iterator();

      while (it.hasNext())
      {
        Entry<Date, Number> dateNumberEntry = it.next();

        // Entries with a null time or value are skipped so the regression gets only complete
        // points.
        if (dateNumberEntry.getValue() == null || dateNumberEntry.getKey() == null)
          continue;

        // X is epoch milliseconds, which makes the solved x a timestamp directly.
        series.add(dateNumberEntry.getKey().getTime(), dateNumberEntry.getValue());
      }

      XYSeriesCollection xyDataset = new XYSeriesCollection();
      xyDataset.addSeries(series);
      // Element 0 is the intercept and element 1 the slope in the regression result, so they map
      // to b and k in y = kx + b. With intercept 100 and slope 2, the
      // SLA value 300 gives (300 - 100) / 2 = 100.
      double[] olsRegression = Regression.getOLSRegression(xyDataset, 0);

      double k = olsRegression[1];
      double b = olsRegression[0];

      // If k = 0 - graph is horizontal and we will never find solution for this equation - value stays in one interval
      // and will not exceed it any time so return null as it's expected from this function
      if (k == 0.)
        return null;

      // Find the solution for y = kx + b so what is x0 when y0 = slaValue
      // If not 0 then solution is x0 = (slaValue - b) / k
      // x0 is interpreted as milliseconds since the epoch
      double breakdown = (slaValue - b) / k;

      HashMap<String, Object> hashMap = new HashMap<>();
      // The cast truncates toward zero, so sub-millisecond parts are dropped.
      hashMap.put("date", new Date((long) breakdown));

      return DataTableUtils.wrapToTable(hashMap);
    } catch (IOException e)
    {
      throw new ScriptException(e.getMessage(), e);
    }
  }
}
