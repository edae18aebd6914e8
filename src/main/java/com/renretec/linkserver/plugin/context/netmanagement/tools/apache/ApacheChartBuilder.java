/*
 * Defines a chart tool that plots selected Apache server variables (traffic, requests, busy and
 * idle workers) as series. A fixed catalogue of plots is built once into PLOTS and indexed by id
 * in PLOTS_BY_ID. The chart specification turns that catalogue into a parameter table with one row
 * per plot. The builder reads the edited table back through selectPlots and keeps only the enabled
 * rows. getSeries then turns each selected plot into one variable series.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.apache;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ApacheChartBuilder extends ChartBuilder {

  private static final String FIELD_TYPE = "plotType";
  private static final String FIELD_NAME = "plotName";
  private static final String FIELD_ENABLED = "plotEnabled";

  /**
   * Catalogue order sets the row order of the parameters table and, through PLOTS_BY_ID, the order
   * of the plot-type selection list.
   */
  protected static final Collection<ApachePlot> PLOTS = new LinkedList<ApachePlot>() {

    {
      add(new ApachePlot("apacheTrafficPlot", MessageFormat.format(Lres.get().getString("apacheTrafficPlotName"), Lres.get().getString("unitsKbytesPerSecond")),
          "serverKBytesPerSec"));
      add(new ApachePlot("apacheRequestsPlot", MessageFormat.format(Lres.get().getString("apacheRequestsPlotName"), Lres.get().getString("rps")),
          "serverRequestsPerSec"));
      add(new ApachePlot("apacheBusyWorkersPlot", Lres.get().getString("apacheBusyWorkersPlotName"), "busyWorkers"));
      add(new ApachePlot("apacheIdleWorkersPlot", Lres.get().getString("apacheIdleWorkersPlotName"), "idleWorkers"));
    }
  };

  protected static final Map<String, ApachePlot> PLOTS_BY_ID = new LinkedHashMap<String, ApachePlot>();

  static {
    for (ApachePlot plot : PLOTS) {
      PLOTS_BY_ID.put(plot.getId(), plot);
    }
  }

  public static NetworkManagementToolSpecification getType() {
    // Each getType call builds a new format and a new specification, unlike the alert builders,
    // which return one shared instance.
    TableFormat PARAMETERS_FORMAT = new TableFormat() {
      {
        // The type column is read-only and limited to catalogue ids, so selectPlots can look up
        // each row's id in PLOTS_BY_ID.
        addField(FieldFormat.create(FIELD_TYPE, 'S', Lres.get().getString("plotType")).setSelectionValues(getPlotsAsSelectionValues()).setReadonly(true));
        addField(FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("plotName")));
        addField(FieldFormat.create(FIELD_ENABLED, 'B', Cres.get().getString("enabled")));
      }

      private Map<String, String> getPlotsAsSelectionValues() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (ApachePlot plot : PLOTS_BY_ID.values()) {
          map.put(plot.getId(), plot.getDescription());
        }
        return map;
      }
    };

    return new ChartSpecification("apache", Lres.get().getString("chartApache"), PARAMETERS_FORMAT) {

      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController) {
        return new ApacheChartBuilder(specificationDataRecord);
      }

      @Override
      public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController) {
        // Every catalogue plot gets a row, named by its description and disabled, so a new chart
        // shows no series until the user enables some.
        for (ApachePlot plot : PLOTS) {
          DataRecord rec = parametersDataTable.addRecord();
          rec.setValue(FIELD_TYPE, plot.getId());
          rec.setValue(FIELD_NAME, plot.getDescription());
          rec.setValue(FIELD_ENABLED, false);
        }
      }

      @Override
      public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController) {
        if (aContext.getVariableDefinition("serverPidfile") != null)
          return true;
        else
          return false;
      }
    };
  }

  /**
   * Plots chosen for this chart, in parameter-table order; only selectPlots sets this field.
   */
  Collection<ApachePlot> plots;

  public ApacheChartBuilder(DataRecord specificationDataRecord) {
    super(specificationDataRecord);
    // Plots are selected once here; later edits to the record are not seen by this builder.
    selectPlots(getParametersDataTable(specificationDataRecord));
  }

  @Override
  public List<VariableSeries> getSeries() {
    List<VariableSeries> seriesCollection = new LinkedList<VariableSeries>();
    // Each selected plot yields one series. For the busy-workers plot, the series carries the
    // row's plot name, the variable busyWorkers and the expression {busyWorkers}.
    for (ApachePlot plot : plots) {
      String plotName = plot.getName();
      String plotVariableName = plot.getVariable();
      seriesCollection.add(new VariableSeries(plotName, ".", plotVariableName, new StringBuilder().append("{").append(plotVariableName).append("}")
          .toString(), 0));
    }
    return seriesCollection;
  }

  /**
   * Replaces the whole selection on each call rather than adding to it; an empty or all-disabled
   * table leaves an empty list and so no series.
   */
  public void selectPlots(DataTable parametersDataTable) {
    plots = new LinkedList<ApachePlot>();
    // Only enabled rows are taken, and rows keep their table order.
    for (DataRecord record : parametersDataTable) {
      // Boolean.TRUE.equals also skips rows whose enabled flag is null.
      if (!Boolean.TRUE.equals(record.getValue(FIELD_ENABLED))) {
        continue;
      }
      ApachePlot shared = PLOTS_BY_ID.get(record.getString(FIELD_TYPE));
      // The name is set on this builder's own copy of the plot, so other charts keep their names.
      ApachePlot plot = new ApachePlot(shared.getId(), shared.getDescription(), shared.getVariable());
      plot.setName(record.getString(FIELD_NAME));
      plots.add(plot);
    }
  }

}
