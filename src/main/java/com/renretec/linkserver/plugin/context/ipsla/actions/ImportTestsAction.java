/*
 * Imports IP SLA tests configured on devices into the caller's tests context. execute first asks
 * the user to pick device contexts. getAllTests reads each device's rttMonEchoAdminTable into a
 * selection table, and unselectAlreadyExistsTests clears the import flag on rows that match
 * existing test contexts. The user then edits that table, and each row still flagged goes through
 * the importTest overloads, which build the test from device variables and either update the
 * same-named child of the tests context or create it. One IpSlaCashingProxy instance is shared by
 * all device reads within a run, and the collected report rows are shown in a final dialog.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaCashingProxy;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaException;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTest;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTestContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTestManager;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTestsContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaUtils;
import com.renretec.linkserver.plugin.context.ipsla.IpString;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * SLA import test action.
 */
public class ImportTestsAction extends ServerAction {
  // Fields list
  private static final String FIF_SELECT_IMPORT = "import";
  /**
   * Request identifier passed to selectEntities for the source-device dialog.
   */
  public static final String REQUEST_ID_IMPORT_TESTS = "importTests";
  private static final String FIELD_TARGET = "target";

  // Tables formats
  // Table format for request choice import tests from device.
  private static final TableFormat SELECT_INPUT_FORMAT = new TableFormat();

  // Static field definition
  static {
    // Select device path for import tests
    SELECT_INPUT_FORMAT.setUnresizable(true);
    // Field order here is the positional order used by dt.addRecord in getAllTests: import flag,
    // source, target, testNumber, type; changing one requires changing the other.
    SELECT_INPUT_FORMAT.addField(FieldFormat.create("<" + FIF_SELECT_IMPORT + "><B><D=" + Lres.get().getString("importUpdate") + ">"));
    SELECT_INPUT_FORMAT.addField(FieldFormat.create("<source><S><F=R><D=" + Cres.get().getString("source") + "><E=context>"));
    SELECT_INPUT_FORMAT.addField(FieldFormat.create("<" + FIELD_TARGET + "><S><F=R><D=" + Cres.get().getString("target") + ">"));
    SELECT_INPUT_FORMAT.addField(FieldFormat.create("<testNumber><I><F=R><D=" + Lres.get().getString("testNumber") + ">"));
    SELECT_INPUT_FORMAT.addField(FieldFormat.create("<rttMonCtrlAdminRttType><I><F=R><D=" + Cres.get().getString("type") + ">").
            setSelectionValues(IpSlaHelper.getRttMonCtrlAdminRttTypeValues()));
  }

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    IpSlaContextPlugin.LOGGER.debug("Start import test action");

    IpSlaCashingProxy proxy = new IpSlaCashingProxy();
    // Selection starts from the caller's devices path and is limited to the device context type.
    String expandedContext = ContextUtils.devicesContextPath(getCallerController().getUsername());
    // The type is resolved from the platform's device context class.
    List<String> types = Collections.singletonList(ContextUtils.getTypeForClass(DeviceContext.class));
    List<Reference> references = getProcessor().selectEntities(new RequestIdentifier(REQUEST_ID_IMPORT_TESTS), Lres.get().getString("dialogSelectImportSource"), types, "",
    null, expandedContext, true, false, false, false, false, false, false);

    // A null or empty selection means no device was chosen, and the action ends without showing
    // anything.
    if (references == null || references.isEmpty()) {
      return null;
    }

    // Rows from all chosen devices are gathered into one table before any test is imported.
    DataTable dtBeforeSelect = getAllTests(proxy, references);
    unselectAlreadyExistsTests(dtBeforeSelect);
    // Unselecting only clears flags and removes no rows, so zero here means no device yielded a
    // test with a nonzero number and type.
    if (dtBeforeSelect.getRecordCount() == 0) {
      getProcessor().showMessage(Lres.get().getString("messageTestsNotFound"));
      return null;
    }
    // The user can tick or untick rows; a null return is taken as cancellation and ends the
    // action.
    DataTable dtAfterSelect = getProcessor().editData(Lres.get().getString("dialogSelectImportTest"),
            dtBeforeSelect, false, false);

    if (dtAfterSelect == null) {
      return null;
    }

    List<ImportTestsActionReportRecord> report = new LinkedList<>();
    String username = getCallerController().getUsername();

    // Only rows still flagged are imported. A row is reported only when importTest returns true,
    // which happens whenever the device context resolved, including when the tests context is
    // missing and the record carries that error; a device that fails to resolve gives no report
    // row.
    for (DataRecord rec : dtAfterSelect) {
      ImportTestsActionReportRecord result = new ImportTestsActionReportRecord();
      if (rec.getBoolean(FIF_SELECT_IMPORT) && importTest(proxy, rec, result, username)) {
        report.add(result);
      }
    }
    // The report dialog appears only when at least one row was added.
    if (!report.isEmpty()) {
      getProcessor().editData(Lres.get().getString("importReport"),
              DataTableConversion.beansToTable(report, ImportTestsActionReportRecord.FORMAT, true),
              false, true);
    }
    return null;
  }

  /**
   * Imports one test without any dialog; passing a null report record makes the worker skip every
   * report update.
   */
  public boolean importTest(String username, DeviceContext deviceContext, int testNumber) throws ContextException {
    IpSlaCashingProxy proxy = new IpSlaCashingProxy();
    return importTest(proxy, null, deviceContext, testNumber, username);
  }

  /**
   * Resolves the row's source path to a device context with the caller's controller, reads its
   * test number, then delegates.
   */
  private boolean importTest(IpSlaCashingProxy proxy, DataRecord rec, ImportTestsActionReportRecord result, String username) throws ContextException {
    String fieldSource = rec.getString("source");
    DeviceContext deviceContext = (DeviceContext) Server.getContextManager().get(fieldSource, Server.getCallerController());
    int testNumber = rec.getInt("testNumber");
    return importTest(proxy, result, deviceContext, testNumber, username);
  }

  private boolean importTest(IpSlaCashingProxy proxy, ImportTestsActionReportRecord result, DeviceContext deviceContext, int testNumber, String username) throws ContextException {
    // A missing device is the only case that returns false.
    if (deviceContext == null) {
      if (result != null) {
        result.setError(Cres.get().getString("conNotAvail"));
        result.setSuccessful(false);
      }
      return false;
    }
    // The test is built from device variables before the tests context is checked, so this device
    // read happens even when the test cannot be stored.
    IpSlaTest test = IpSlaUtils.makeTestWithVariables(proxy, deviceContext, testNumber);
    IpSlaTestsContext testsContext = IpSlaTestManager.get().getIpSlaTestsContext(username);

    if (result != null) {
      result.setSource(deviceContext.getPath());
      result.setTestNumber(testNumber);
    }

    // A missing tests context is written into the report as a failure with the expected path
    // appended, yet the method still returns true.
    if (testsContext == null) {
      if (result != null) {
        result.setError(Cres.get().getString("conNotAvail") + IpSlaHelper.testsContextPath(username));
        result.setSuccessful(false);
      }
    } else {
      if (result != null) {
        result.setSuccessful(true);
      }
      // An existing test is matched by the built test's name among the children of the tests
      // context; a match is updated and the report gets its existing path, otherwise a new child
      // is created and its path reported.
      IpSlaTestContext existing = (IpSlaTestContext) testsContext.getChild(test.getName(),Server.getCallerController());
      if (existing != null) {
        IpSlaTestManager.get().update(testsContext, test);
        if (result != null) {
          result.setTest(existing.getPath());
          result.setOperation(ImportTestsActionReportRecord.OPERATION_UPDATE);
        }
      } else {
        IpSlaTestContext newTest = IpSlaTestManager.get().create(testsContext, test);
        if (result != null) {
          result.setTest(newTest.getPath());
          result.setOperation(ImportTestsActionReportRecord.OPERATION_CREATE);
        }
      }
    }
    return true;
  }

  private void unselectAlreadyExistsTests(DataTable table) {
    // The mask uses wildcards for both path parts and is expanded to the matching contexts visible
    // to the caller; each row found among them has its import flag cleared, so it is shown
    // unticked but can still be chosen.
    String mask = IpSlaHelper.testContextPath("*", "*");
    List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager() , Server.getCallerController());
    for (DataRecord rec : table.getRecords()) {
      if (IpSlaHelper.contextContainsRecord(contexts, rec)) {
        rec.setValue(FIF_SELECT_IMPORT, false);
      }
    }
  }

  private DataTable getAllTests(IpSlaCashingProxy proxy, List<Reference> references) {

    DataTable dt = new DataTable(SELECT_INPUT_FORMAT, true);

    for (Reference ref : references) {
      // Every row starts flagged for import; rows for existing tests are unflagged later by
      // unselectAlreadyExistsTests.
      Boolean bImport = true;
      Context deviceContext = Server.getContextManager().get(ref.getContext(),Server.getCallerController());
      String source = deviceContext.getPath();

      try {
        int index = 0;
        // The device variable is read through the shared proxy with the plugin's synchronous
        // request controller.
        DataTable rttMonEchoAdminTable = proxy.getVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        List<DataRecord> workRecords = rttMonEchoAdminTable.getRecords();
        for (DataRecord rec : workRecords) {
          int testNumber = rec.getInt("rttMonCtrlAdminIndex");
          int type = rec.getInt("rttMonCtrlAdminRttType");
          // index follows the loop position, so workRecord is the row at the same position as rec.
          DataRecord workRecord = rttMonEchoAdminTable.getRecord(index);
          String targetIp = workRecord.getString("rttMonEchoAdminTargetAddress");
          String targetString = workRecord.getString("rttMonEchoAdminTargetAddressString");
          String targetURL = workRecord.getString("rttMonEchoAdminURL");
          String visibleTarget;

          // The shown target defaults to the IP converted from its hex form, falling back to
          // IpString's default string when conversion throws.
          try {
            visibleTarget = IpString.convertHexToDecIp(targetIp);
          } catch (IpSlaException ex) {
            visibleTarget = IpString.defaultBytesIpString();
          }

          // Some test types are addressed by a target string or URL instead of an IP address
          if (type == 8) {
            visibleTarget = targetString;
          } else if (type == 7) {
            visibleTarget = targetURL;
          } else if (type == 12) {
            visibleTarget = targetURL;
          }
          // Rows with a zero test number or zero type are skipped, but index still advances so
          // positions stay aligned.
          if ((testNumber != 0) && (type != 0)){
            dt.addRecord(bImport, source, visibleTarget, testNumber, type);
          }
          index++;
        }
      } catch (ContextException ex) {
        // A failed read shows the error and moves on to the next reference instead of aborting the
        // whole listing.
        getProcessor().showError(ex);
      }
    }

    return dt;
  }
}
