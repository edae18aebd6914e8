/*
 * Synchronizes one or more IP SLA test contexts with their devices in a direction the user picks.
 * execute shows a one-field dialog built from FORMAT_DIRECTION and gathers the selected test
 * contexts through makeSelectedContextList. For each test it resolves the parameters with their
 * bindings evaluated, looks up the source device, and lets IpSlaTestBuilder.modifyTest apply the
 * change and fill a report record. After each test the device's running configuration may be
 * copied to startup, and the collected report is shown in the finally block whatever happened.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.BatchContext;
import com.renretec.aggregate.common.action.BatchEntry;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTest;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTestContext;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaTestBuilder;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SLA synchronize test action.
 */
public class SynchronizeTestsAction extends ServerAction {
   private static final String FIELD_DIRECTION = "direction";

   /**
    * Values stored in the direction field and keys of its selection list; a run pushes to the
    * device only when the chosen value equals DIRECTION_TO_DEVICE.
    */
   private static final int DIRECTION_FROM_DEVICE = 0;
   private static final int DIRECTION_TO_DEVICE = 1;
    // Formats used in GUI of this action
   public static final TableFormat FORMAT_DIRECTION = new TableFormat(1, 1);  // Format of the table for selecting the synchronization direction

   static {
      // Formats for choice direction synchronization
      FieldFormat ff = FieldFormat.create(FIELD_DIRECTION, FieldFormat.INTEGER_FIELD, Lres.get().getString("directionSynchronization"))
              .setSelectionValues(getSelectionValues());
      // A list editor with the to-device entry preselected.
      ff.setEditor("list");
      ff.setDefault(DIRECTION_TO_DEVICE);
      FORMAT_DIRECTION.addField(ff);
   }

   private static Map<Object, String> getSelectionValues() {
      // LinkedHashMap keeps from-device listed before to-device.
      Map<Object, String> map = new LinkedHashMap<>();
      map.put(DIRECTION_FROM_DEVICE, Lres.get().getString("directionFromDevice"));
      map.put(DIRECTION_TO_DEVICE, Lres.get().getString("directionToDevice"));
      return map;
   }

   @Override
   protected ActionResult execute(ServerActionInput parameters) throws ContextException {
      IpSlaContextPlugin.LOGGER.debug("Start synchronize test action");

      DataTable dtDirection = getProcessor().editData(Lres.get().getString("dialogCreateSelectType"), new DataTable(FORMAT_DIRECTION, true), false, false);

      // Null is taken as a cancelled dialog and an empty table as no choice; both end the action
      // with no report.
      if (dtDirection == null || dtDirection.getRecordCount() == 0) {
         return null;
      }

      // The direction is the first field of the first record, and FORMAT_DIRECTION has only that
      // one field.
      int direction = dtDirection.rec().getInt(0);

      BatchContext batchContext = getActionContext().getBatchContext();
      List<Context> slaveContexts = makeSelectedContextList(batchContext);

      List<ModifyTestActionReportRecord> report = new LinkedList<>();
      ModifyTestActionReportRecord result = null;
      try {
         for (Context context : slaveContexts) {
            result = new ModifyTestActionReportRecord();
            IpSlaTest test = ((IpSlaTestContext) context).getIpSlaTest();
            int testNumber = test.getTestNumber();
            IpSlaContextPlugin.LOGGER.debug("Synchronization test '" + testNumber + "'");
            String source = test.getSource();
            // Bindings in the test's parameters table are evaluated against the table itself
            // before the target address is read, so the builder receives resolved values.
            DataTable tableParameters = context.getVariable("parameters",getCallerController());
            Evaluator evaluator = new Evaluator(tableParameters);
            tableParameters = DataTableUtils.processBindings(tableParameters, evaluator);
            String target = tableParameters.rec().getString("rttMonEchoAdminTargetAddress");
            // The device is found from the path the test stores as its source.
            DeviceContext deviceContext = (DeviceContext) Server.getContextManager().get(source,Server.getCallerController());
            IpSlaTestBuilder builder = new IpSlaTestBuilder(deviceContext, target, tableParameters, null);
            // The flag is true only for the to-device direction; the builder writes its outcome
            // into result, which is then added to the report.
            builder.modifyTest(getCallerController().getUsername(), testNumber, test, direction == DIRECTION_TO_DEVICE, false, result);
            report.add(result);
            // Runs only after modifyTest returned normally for this test.
            IpSlaHelper.copyRunningConfToStartupIfNecessary(deviceContext);
         }
      } catch (Exception ex) {
         // The first exception ends the loop, so later tests are not processed. The row in
         // progress is added as the builder left it, followed by a copy marked failed with the
         // exception text; cloning keeps the first entry unchanged.
         report.add(result);
         result = result.clone();
         result.setError(ex.toString());
         result.setSuccessful(false);
         IpSlaContextPlugin.LOGGER.error(ex);
         report.add(result);
      } finally {
         // The report is always shown and any remaining failure is not propagated
         DataTable res = DataTableConversion.beansToTable(report, ModifyTestActionReportRecord.FORMAT, true);
         getProcessor().editData(Lres.get().getString("synchronizeReport"), res, false, true);
         return null;
      }
   }

   /**
    * Need for support multi select in context of test.
    */
   private List<Context> makeSelectedContextList(BatchContext batchContext) {
      List<Context> slaveContexts = new LinkedList<Context>();
      // With a batch, each entry is marked as performed and its defining context collected,
      // letting one run cover the whole multi-selection; without a batch, only this action's
      // defining context is used.
      if (batchContext != null) {
         List<BatchEntry> entries = batchContext.getEntries();
         for (BatchEntry entry : entries) {
            batchContext.markAsPerfomed(entry);
            slaveContexts.add(entry.getActionContext().getDefiningContext());
         }
      } else {
         slaveContexts.add(getDefiningContext());
      }
      return slaveContexts;
   }
}
