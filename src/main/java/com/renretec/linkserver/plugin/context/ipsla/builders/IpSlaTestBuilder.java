/*
 * Creates IP SLA tests on a device and changes existing ones by editing the device's rttMon table
 * variables. Each table is read whole through one shared proxy, the test's row is found by test
 * number, fields are changed, and the whole table is written back. The constructor completes a
 * caller-supplied parameter table with the target or URL. createNew then adds the row, writes the
 * parameters, adjusts history and statistics, applies the optional schedule, and registers a test
 * context for the user. modifyTest either pushes an IpSlaTest's settings to the device or
 * re-imports the test from the device, and after every push it re-imports as well.
 */
package com.renretec.linkserver.plugin.context.ipsla.builders;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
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
import com.renretec.linkserver.plugin.context.ipsla.actions.ImportTestsAction;
import com.renretec.linkserver.plugin.context.ipsla.actions.ImportTestsActionReportRecord;
import com.renretec.linkserver.plugin.context.ipsla.actions.ModifyTestActionReportRecord;

import java.util.LinkedList;

public class IpSlaTestBuilder
{

    /**
     * Device whose table variables are read and written. Every proxy call in this class passes it.
     */
    private final DeviceContext deviceContext;

    /**
     * Single-record table holding the wanted settings for the test. The constructor changes this
     * caller-owned object in place. It is the source for createFirst and
     * modifyAndWriteParametersVariable.
     */
    private final DataTable tableParameters;

    /**
     * Optional schedule settings. When it is null, schedule() does nothing and the device's
     * schedule row is left unchanged.
     */
    private final DataTable tableSchedule;

    /**
     * One proxy per builder, shared by every read and write below. advancedModify resets it
     * part-way through createNew.
     */
    private final IpSlaCashingProxy proxy = new IpSlaCashingProxy();

    /**
     * Requires rttMonCtrlAdminRttType to be set in tableParameters; otherwise the constructor
     * throws before assigning any field. The record is edited before it is stored, so the caller's
     * table changes too.
     */
    public IpSlaTestBuilder(DeviceContext deviceContext, String target, DataTable tableParameters, DataTable tableSchedule) throws
            ContextException
    {
        this.deviceContext = deviceContext;
        Integer type = tableParameters.rec().getInt("rttMonCtrlAdminRttType");

        if (type == null)
        {
            throw IpSlaHelper.makeExtendedContextException(null);
        }

        if (IpSlaUtils.isUrlInsteadTarget(type, false) && tableParameters.rec().getValue("rttMonEchoAdminURL") == null)
        {
            String val;
            val = target;
            if (type.intValue() == 7 && !val.startsWith("http://"))
            {
                val = "http://" + val;
            }

            tableParameters.rec().setValue("rttMonEchoAdminURL", val);
        }

        this.tableParameters = tableParameters;
        this.tableSchedule = tableSchedule;
        // A dotted-decimal target goes into rttMonEchoAdminTargetAddress. Any other string, such
        // as a host name, goes into rttMonEchoAdminTargetAddressString. So after the constructor
        // only one of the two target fields has been set from the target.
        fillTarget(target);

    }

    private void fillSource(String sourceIp)
    {
        if (!IpString.isDecIpAddress(sourceIp))
        {
            sourceIp = "127.0.0.1";
        }

        tableParameters.rec().setValue("rttMonEchoAdminSourceAddress", sourceIp);
    }

    private void fillTarget(String target)
    {
        if (IpString.isDecIpAddress(target))
        {
            tableParameters.rec().setValue("rttMonEchoAdminTargetAddress", target);
        }
        else
        {
            tableParameters.rec().setValue("rttMonEchoAdminTargetAddressString", target);
        }
    }

    /**
     * Returns the test number used, or null when the echo admin table could not be read.
     * testNumber may be null, in which case the lowest free index is chosen. A ContextException
     * after the row exists is caught, so the number is still returned even though later steps
     * failed. IpSlaException from validation is not caught here and reaches the caller.
     */
    public Integer createNew(String username, ImportTestsActionReportRecord result, Integer testNumber) throws ContextException, IpSlaException
    {
        IpSlaContextPlugin.LOGGER.debug("Start createNew");
        DataTable rttMonEchoAdminTable = proxy.getVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        if (result != null)
        {
            result.setSource(deviceContext.getPath());
            result.setOperation(ImportTestsActionReportRecord.OPERATION_CREATE);
        }

        try
        {
            // Adds the bare row with status 4 and only the type-specific fields. The full
            // parameter set is written afterwards.
            testNumber = createFirst(rttMonEchoAdminTable, testNumber);
            if (testNumber == null)
            {
                if (result != null)
                {
                    result.setSuccessful(false);
                }

                return null;
            }
            else
            {
                if (result != null)
                {
                    result.setTestNumber(testNumber);
                }
            }
            // skipNullAndZero is true here, so parameter fields that are null or "0" keep whatever
            // value the device gave the new row.
            modifyTestOnTheDevice(testNumber, null, true);
            // The status goes to 2 before the history and statistics edits and the schedule, and
            // back to 1 only after them.
            changeAdminStatus(testNumber, 2);
            advancedModify(testNumber);

            schedule(testNumber);
            changeAdminStatus(testNumber, 1);

            // Built from the device's current variables, so the context reflects what the device
            // holds after every write above.
            final IpSlaTestContext testContext = createTestContext(deviceContext, testNumber, username);

            if (result != null)
            {
                result.setTest(testContext.getPath());
                result.setSuccessful(true);
            }
        }
        catch (ContextException ex)
        {
            if (result != null)
            {
                result.setError(ex.getMessage());
                result.setSuccessful(false);
                IpSlaContextPlugin.LOGGER.debug("Exception while creating a new IP SLA test", ex);
            }
        }

        return testNumber;
    }

    /**
     * Copies the first record of tableSchedule into the test's row of rttMonScheduleAdminTable.
     * The table is discovered first when the device has no definition for it. Nothing is written
     * if no field differs.
     */
    private void schedule(Integer testNumber) throws ContextException
    {
        if (tableSchedule == null)
        {
            return;
        }

        if (deviceContext.getVariableDefinition("rttMonScheduleAdminTable") == null)
        {
            deviceContext.discoverDeviceVariable("rttMonScheduleAdminTable", IpSlaHelper.DISCOVERY_TIMEOUT, null);
        }

        DataTable rttMonScheduleAdminTable = proxy.getVariable(deviceContext, "rttMonScheduleAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        modifyAndWriteOtherVariable("rttMonScheduleAdminTable", rttMonScheduleAdminTable, testNumber, tableSchedule.rec());
    }

    /**
     * Resets the proxy before the history and statistics tables are read for the row created
     * earlier in createNew.
     */
    private void advancedModify(int testNumber) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start advancedModify");
        proxy.reset();
        modifyHistoryVariableForPathEchoTest(testNumber);
        modifyStatisticVariableForDisable(testNumber);
    }

    /**
     * Sets rttMonStatisticsAdminNumHourGroups to 0 for the new test. Types 7, 16 and 9 are skipped
     * and keep the device's statistics settings.
     */
    private void modifyStatisticVariableForDisable(int testNumber) throws ContextException
    {
        int type = tableParameters.rec().getInt("rttMonCtrlAdminRttType");

        if (type == 7 || type == 16 || type == 9)
        {
            return;
        }

        DataTable rttMonStatisticAdminTable = proxy.getVariable(deviceContext, "rttMonStatisticsAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        DataRecord rec = IpSlaUtils.findRecordIn(rttMonStatisticAdminTable, testNumber);
        rec.setValue("rttMonStatisticsAdminNumHourGroups", Integer.valueOf(0));

        proxy.setVariable(deviceContext, "rttMonStatisticsAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonStatisticAdminTable);
    }

    /**
     * Only for type 2: sets the history filter to 2 and the bucket and lives counts to 1 in the
     * test's history row. For every other type the table is neither read nor written.
     */
    private void modifyHistoryVariableForPathEchoTest(int testNumber) throws ContextException
    {
        if (tableParameters.rec().getInt("rttMonCtrlAdminRttType").intValue() != 2)
        {
            return;
        }

        DataTable rttMonHistoryAdminTable = proxy.getVariable(deviceContext, "rttMonHistoryAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        DataRecord rec = IpSlaUtils.findRecordIn(rttMonHistoryAdminTable, testNumber);
        rec.setValue("rttMonHistoryAdminFilter", Integer.valueOf(2));
        rec.setValue("rttMonHistoryAdminNumBuckets", Integer.valueOf(1));
        rec.setValue("rttMonHistoryAdminNumLives", Integer.valueOf(1));
        proxy.setVariable(deviceContext, "rttMonHistoryAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonHistoryAdminTable);
    }

    /**
     * result, if given, starts as unsuccessful and is marked successful only when the chosen
     * direction finishes without a ContextException. A ContextException is recorded in result but
     * not rethrown; with a null result it is simply dropped. The test context path is looked up by
     * test.getName(), so test must be non-null whenever result is given and the user has a tests
     * context.
     */
    public void modifyTest(String username, int testNumber, IpSlaTest test, boolean directionToDevice, boolean skipNullAndZero, ModifyTestActionReportRecord result) throws
            ContextException, IpSlaException
    {
        if (result != null)
        {
            result.setTestNumber(testNumber);
            result.setSource(deviceContext.getPath());
            result.setSuccessful(false);

            IpSlaTestsContext testsContext = IpSlaTestManager.get().getIpSlaTestsContext(username);

            if (testsContext != null)
            {
                IpSlaTestContext testContext = (IpSlaTestContext) testsContext.getChild(test.getName(), Server.getCallerController());
                result.setTest(testContext.getPath());
            }
        }

        try
        {
            if (directionToDevice)
            {
                modifyTestOnTheDevice(testNumber, test, skipNullAndZero);
            }
            else
            {
                modifyTestFromDevice(username, testNumber);
            }

            if (result != null)
            {
                result.setSuccessful(true);
            }
        }
        catch (ContextException ex)
        {
            if (result != null)
            {
                result.setError(ex.toString());
            }
        }
        finally
        {
            // Runs even when the push failed or threw IpSlaException, so the local test is
            // re-imported from whatever state the device is in. An exception thrown here does
            // reach the caller.
            if (directionToDevice) //обновляем конфиг. контекст из девайса после изменений.
            {
                modifyTestFromDevice(username, testNumber);
            }
        }
    }

    /**
     * Delegates to ImportTestsAction, which reads the numbered test from the device and updates
     * the user's configuration.
     */
    private void modifyTestFromDevice(String username, int testNumber) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start modifyTestFromDevice");

        ImportTestsAction importTest = new ImportTestsAction();
        importTest.importTest(username, deviceContext, testNumber);
    }

    /**
     * A test whose admin status is not 2 is first moved to oper state 1 (unless its oper state is
     * 5) and then to admin status 2. The test is then edited and set to admin status 1 at the end.
     * With test null, as in createNew, only the parameter table is written. Otherwise each
     * non-null section (schedule, reactions, statistics, history) is merged into its own table.
     */
    private void modifyTestOnTheDevice(int testNumber, IpSlaTest test, boolean skipNullAndZero) throws ContextException, IpSlaException
    {
        IpSlaContextPlugin.LOGGER.debug("Start modifyTestOnTheDevice");
        int adminStatus = getAdminStatus(testNumber);

        if (adminStatus != 2)
        {

            if (getOperState(testNumber) != 5)
            {
                changeOperState(testNumber, 1);
            }

            changeAdminStatus(testNumber, 2);
        }

        modifyAndWriteParametersVariable(testNumber, skipNullAndZero);

        if (test != null)
        {
            if (test.getSchedule() != null)
            {
                DataTable rttMonScheduleAdminTable = proxy.getVariable(deviceContext, "rttMonScheduleAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
                modifyAndWriteOtherVariable("rttMonScheduleAdminTable", rttMonScheduleAdminTable, testNumber, test.getSchedule().toDataRecord());
            }

            if (test.getReactions() != null)
            {
                DataTable rttMonReactAdminTable = proxy.getVariable(deviceContext, "rttMonReactAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
                modifyAndWriteOtherVariable("rttMonReactAdminTable", rttMonReactAdminTable, testNumber, test.getReactions().toDataRecord());
            }

            if (test.getStatistic() != null)
            {
                DataTable rttMonStatisticsAdminTable = proxy.getVariable(deviceContext, "rttMonStatisticsAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
                modifyAndWriteOtherVariable("rttMonStatisticsAdminTable", rttMonStatisticsAdminTable, testNumber, test.getStatistic().toDataRecord());
            }

            if (test.getHistory() != null)
            {
                DataTable rttMonHistoryAdminTable = proxy.getVariable(deviceContext, "rttMonHistoryAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
                modifyAndWriteOtherVariable("rttMonHistoryAdminTable", rttMonHistoryAdminTable, testNumber, test.getHistory().toDataRecord());
            }
        }

        changeAdminStatus(testNumber, 1);
    }

    /**
     * Discovers rttMonCtrlOperTable with a 15000 timeout when the device lacks its definition,
     * then reads the state from the test's row.
     */
    private int getOperState(int testNumber) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start getOperState");

        if (deviceContext.getVariableDefinition("rttMonCtrlOperTable") == null)
        {
            deviceContext.discoverDeviceVariable("rttMonCtrlOperTable", 15000, null);
        }

        DataTable rttMonCtrlOperTable = proxy.getVariable(deviceContext, "rttMonCtrlOperTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        DataRecord rec = IpSlaUtils.findRecordIn(rttMonCtrlOperTable, testNumber);

        Integer state = rec.getInt("rttMonCtrlOperState");
        IpSlaContextPlugin.LOGGER.debug("Stop getOperState. return:" + state);
        return state;
    }

    /**
     * The admin status is read from the test's row in rttMonEchoAdminTable, the same table
     * changeAdminStatus writes.
     */
    private int getAdminStatus(int testNumber) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start getAdminStatus");
        DataTable rttMonEchoAdminTable = proxy.getVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        DataRecord rec = IpSlaUtils.findRecordIn(rttMonEchoAdminTable, testNumber);
        Integer status = rec.getInt("rttMonCtrlAdminStatus");
        IpSlaContextPlugin.LOGGER.debug("Stop getAdminStatus. return:" + status);
        return status;
    }

    /**
     * Copies into the test's row every field of its format whose value in addingRecord differs
     * from the device value. Fields hidden in addingRecord's format are skipped, as are fields
     * whose get or set throws IllegalArgumentException. The table is written only when count > 0.
     * For example, two differing fields give count 2 and one write, while zero differences give no
     * write. Returns the number of fields changed.
     */
    private int modifyAndWriteOtherVariable(String tableName, DataTable table, int testNumber, DataRecord addingRecord) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start modify '" + tableName + "' table");
        DataRecord modifableRecord = IpSlaUtils.findRecordIn(table, testNumber);
        int count = 0;
        for (FieldFormat fieldFormat : modifableRecord.getFormat().getFields())
        {
            try
            {
                String name = fieldFormat.getName();
                Object valNew = addingRecord.getValue(name);
                Object valExist = modifableRecord.getValue(name);

                // Hidden fields are never pushed, even when their values differ.
                if (addingRecord.getFormat(name).isHidden())
                {
                    continue;
                }

                if (IpSlaUtils.isValuesEqual(valNew, valExist))
                {
                    continue;
                }

                IpSlaContextPlugin.LOGGER.debug("changed " + name + " '" + valExist + "' to '" + valNew + "'");
                modifableRecord.setValue(name, valNew);

                count++;
            }
            catch (IllegalArgumentException ex)
            {
            }
        }
        IpSlaContextPlugin.LOGGER.debug("Changed records: " + count + ". Applying ...");

        if (count > 0)
        {
            proxy.setVariable(deviceContext, tableName, IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, table);
        }

        IpSlaContextPlugin.LOGGER.debug("Stop modify");
        return count;
    }

    /**
     * The Context parameter is cast to DeviceContext, so callers must pass a device context. This
     * method only ever receives the builder's own deviceContext.
     */
    private IpSlaTestContext createTestContext(Context deviceContext, int testNumber, String username) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start create Test Context");
        IpSlaTest test = IpSlaUtils.makeTestWithVariables(proxy, (DeviceContext) deviceContext, testNumber);
        IpSlaTestsContext testsContext = IpSlaTestManager.get().getIpSlaTestsContext(username);
        IpSlaContextPlugin.LOGGER.debug("Stop create Test Context");
        return IpSlaTestManager.get().create(testsContext, test);
    }

    /**
     * Reads rttMonEchoAdminTable, sets rttMonCtrlAdminStatus in the test's row, and writes the
     * table back. The write sends the whole table, including rows of other tests.
     */
    private void changeAdminStatus(int testNumber, int newStatus) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start change AdminStatus. New value: " + newStatus);
        DataTable rttMonEchoAdminTable = proxy.getVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        DataRecord rec = IpSlaUtils.findRecordIn(rttMonEchoAdminTable, testNumber);
        rec.setValue("rttMonCtrlAdminStatus", Integer.valueOf(newStatus));
        proxy.setVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonEchoAdminTable);
    }

    /**
     * Same read-modify-write pattern as changeAdminStatus, but sets rttMonCtrlOperState in
     * rttMonCtrlOperTable.
     */
    private void changeOperState(int testNumber, int newStatus) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start change OperState. New value: " + newStatus);
        DataTable rttMonCtrlOperTable = proxy.getVariable(deviceContext, "rttMonCtrlOperTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);

        DataRecord rec = IpSlaUtils.findRecordIn(rttMonCtrlOperTable, testNumber);
        rec.setValue("rttMonCtrlOperState", Integer.valueOf(newStatus));
        proxy.setVariable(deviceContext, "rttMonCtrlOperTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonCtrlOperTable);
    }

    /**
     * Builds a new row in the table's format and clears every field to null. Fields that reject
     * null are left at their defaults. It then sets the index, status 4, type, source address and
     * protocol, and adds the type-specific fields. The record is converted to octet IP fields,
     * appended, and written with the whole table.
     */
    private Integer createFirst(DataTable rttMonEchoAdminTable, Integer testNumber) throws ContextException, IpSlaException
    {
        IpSlaContextPlugin.LOGGER.debug("Start createFirst");
        if (rttMonEchoAdminTable == null)
        {
            IpSlaContextPlugin.LOGGER.error("rttMonEchoAdminTable is null");
            return null;
        }

        DataRecord rec = new DataRecord(rttMonEchoAdminTable.getFormat());

        for (FieldFormat fieldFormat : rec.getFormat().getFields())
        {
            try
            {
                rec.setValue(fieldFormat.getName(), null);
            }
            catch (IllegalArgumentException ex)
            {
            }
        }

        if (testNumber == null)
        {
            testNumber = generateUniqueOperationNumber(rttMonEchoAdminTable);
        }

        // A given testNumber is used as-is, without checking whether that index is already taken.
        rec.setValue("rttMonCtrlAdminIndex", testNumber);
        rec.setValue("rttMonCtrlAdminStatus", Integer.valueOf(4));
        Integer type = this.tableParameters.rec().getInt("rttMonCtrlAdminRttType");
        rec.setValue("rttMonCtrlAdminRttType", type);
        rec.setValue("rttMonEchoAdminSourceAddress", tableParameters.rec().getString("rttMonEchoAdminSourceAddress"));
        rec.setValue("rttMonEchoAdminProtocol", tableParameters.rec().getInt("rttMonEchoAdminProtocol"));

        addAdditionallyAndVerifyFilledNecessaryParameters(rec);

        // IP fields are converted after all values are set, so the checks in
        // addAdditionallyAndVerifyFilledNecessaryParameters still see the string forms in
        // tableParameters.
        IpSlaUtils.convertIpFieldsToOctets(rec);

        rttMonEchoAdminTable.addRecord(rec);
        proxy.setVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonEchoAdminTable);
        return testNumber;
    }

    /**
     * Copies the fields each type needs into the new row and throws IpSlaException with a
     * localized message when a required one is missing or invalid. Types 1 and 2 go by protocol (2
     * or 31); the other handled types are 5, 6, 9, 10, 7, 12, 8, 16, 13 and 14. Any other type, or
     * types 1 and 2 with another protocol, adds nothing. A null LSPFECType or target port passes,
     * and only 0 is rejected.
     */
    private void addAdditionallyAndVerifyFilledNecessaryParameters(DataRecord rec) throws IpSlaException
    {
        int type = tableParameters.rec().getInt("rttMonCtrlAdminRttType");
        int protocol = tableParameters.rec().getInt("rttMonEchoAdminProtocol");

        if ((type == 1 || type == 2) && protocol == 2 //
                || type == 10 //
                )
        {
            rec.setValue("rttMonEchoAdminTargetAddress", tableParameters.rec().getString("rttMonEchoAdminTargetAddress"));
        }
        else if ((type == 1 || type == 2) && protocol == 31)
        {
            Integer lspFecType = tableParameters.rec().getInt("rttMonEchoAdminLSPFECType");

            if (lspFecType != null && lspFecType.equals(0))
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminLSPFECType"));
            }

            rec.setValue("rttMonEchoAdminTargetAddress", tableParameters.rec().getString("rttMonEchoAdminTargetAddress"));
            rec.setValue("rttMonEchoAdminLSPFECType", lspFecType);
        }
        else if (type == 5 || type == 6 || type == 9)
        {
            Integer targetPort = tableParameters.rec().getInt("rttMonEchoAdminTargetPort");

            if (targetPort != null && targetPort.equals(0))
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminTargetPort"));
            }

            rec.setValue("rttMonEchoAdminTargetAddress", tableParameters.rec().getString("rttMonEchoAdminTargetAddress"));
            rec.setValue("rttMonEchoAdminTargetPort", targetPort);
        }
        else if (type == 7)
        {
            Integer operation = tableParameters.rec().getInt("rttMonEchoAdminOperation");
            String url = tableParameters.rec().getString("rttMonEchoAdminURL");

            // Type 7 accepts operation 1 or 2, while type 12 below accepts only 3. Both require a
            // non-empty URL.
            if (operation.intValue() != 1 && operation.intValue() != 2)
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminOperation"));
            }

            if (url == null || url.isEmpty())
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminURL"));
            }

            rec.setValue("rttMonEchoAdminOperation", operation);
            rec.setValue("rttMonEchoAdminURL", url);

        }
        else if (type == 12)
        {
            Integer operation = tableParameters.rec().getInt("rttMonEchoAdminOperation");
            String url = tableParameters.rec().getString("rttMonEchoAdminURL");

            if (operation.intValue() != 3)
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminOperation"));
            }

            if (url == null || url.isEmpty())
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminURL"));
            }

            rec.setValue("rttMonEchoAdminOperation", operation);
            rec.setValue("rttMonEchoAdminURL", url);
        }
        else if (type == 8)
        {
            //TYPE: DNS
            //- URL (DNS name)
            //- name server

            String targetAddress = tableParameters.rec().getString("rttMonEchoAdminTargetAddressString");
            String nameServer = tableParameters.rec().getString("rttMonEchoAdminNameServer");

            if (targetAddress == null || targetAddress.isEmpty())
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminTargetAddressString"));
            }

            if (nameServer == null || nameServer.equals(0))
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminNameServer"));
            }

            rec.setValue("rttMonEchoAdminTargetAddressString", targetAddress);
            rec.setValue("rttMonEchoAdminNameServer", nameServer);
        }
        else if (type == 16)
        {
            rec.setValue("rttMonEchoAdminTargetAddress", tableParameters.rec().getString("rttMonEchoAdminTargetAddress"));
        }
        else if (type == 13)
        {
            String calledNumber = tableParameters.rec().getString("rttMonEchoAdminCalledNumber");
            Integer detectPoint = tableParameters.rec().getInt("rttMonEchoAdminDetectPoint");
            if (calledNumber == null || calledNumber.isEmpty())
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminCalledNumber"));
            }
            if (detectPoint == null || detectPoint.equals(0))
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminDetectPoint"));
            }

            rec.setValue("rttMonEchoAdminCalledNumber", calledNumber);
            rec.setValue("rttMonEchoAdminDetectPoint", detectPoint);
        }
        else if (type == 14)
        {
            rec.setValue("rttMonEchoAdminTargetAddress", tableParameters.rec().getString("rttMonEchoAdminTargetAddress"));

            String voicePort = tableParameters.rec().getString("rttMonEchoAdminSourceVoicePort");

            // The voice port is compared with the string "0", unlike the Integer zero checks used
            // for the other types.
            if (voicePort == null || voicePort.equals("0"))
            {
                throw new IpSlaException(Lres.get().getString("paramEchoAdminSourceVoicePort"));
            }

            rec.setValue("rttMonEchoAdminSourceVoicePort", voicePort);
        }

    }

    /**
     * Merges tableParameters into the test's echo admin row. Hidden fields are skipped, and so is
     * rttMonCtrlAdminStatus, which only changeAdminStatus changes. For type 8,
     * rttMonEchoAdminTargetAddress is skipped too. With skipNullAndZero, null and any value whose
     * text is "0" are skipped, so a field cannot be set to zero that way. Unlike
     * modifyAndWriteOtherVariable, the table is written even when count is 0.
     */
    private int modifyAndWriteParametersVariable(int testNumber, boolean skipNullAndZero) throws ContextException
    {
        IpSlaContextPlugin.LOGGER.debug("Start modifyAndWriteParametersVariable");
        DataTable rttMonEchoAdminTable = proxy.getVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        DataRecord modifableRecord = IpSlaUtils.findRecordIn(rttMonEchoAdminTable, testNumber);
        int count = 0;

        for (FieldFormat fieldFormat : modifableRecord.getFormat().getFields())
        {
            try
            {
                String name = fieldFormat.getName();
                Object valNew = tableParameters.rec().getValue(name);
                Object valExist = modifableRecord.getValue(name);

                if (tableParameters.rec().getFormat(name).isHidden())
                {
                    continue;
                }

                if (name.equals("rttMonCtrlAdminStatus"))
                {
                    continue;
                }

                if (skipNullAndZero && (valNew == null || "0".equals(valNew.toString())))
                {
                    continue;
                }

                if (tableParameters.rec().getInt("rttMonCtrlAdminRttType").intValue() == 8 && //
                        name.equals("rttMonEchoAdminTargetAddress"))
                {
                    continue;
                }

                if (IpSlaUtils.isValuesEqual(valNew, valExist))
                {
                    continue;
                }

                IpSlaContextPlugin.LOGGER.debug("changed " + name + " '" + valExist + "' to '" + valNew + "'");
                modifableRecord.setValue(name, valNew);

                count++;
            }
            catch (IllegalArgumentException ex)
            {
            }
        }
        IpSlaContextPlugin.LOGGER.debug("Changed records: " + count + ". Applying ...");
        // Converts IP fields in the merged row to octets before the write, as createFirst does for
        // a new row.
        IpSlaUtils.convertIpFieldsToOctets(modifableRecord);
        proxy.setVariable(deviceContext, "rttMonEchoAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonEchoAdminTable);

        IpSlaContextPlugin.LOGGER.debug("Stop modify");
        return count;
    }

    /**
     * Returns the smallest index of 1 or more not used by any row. For example, existing indexes
     * 1, 2 and 4 give 3, and an empty table gives 1. list.contains rescans the list on each step,
     * so the cost grows with the square of the row count.
     */
    private int generateUniqueOperationNumber(DataTable rttMonEchoAdminTable)
    {
        if (rttMonEchoAdminTable == null)
        {
            IpSlaContextPlugin.LOGGER.debug("Return default operation number: 1");
            return 1;
        }

        LinkedList<Integer> list = new LinkedList<Integer>();

        for (DataRecord rec : rttMonEchoAdminTable.getRecords())
        {
            list.add(rec.getInt("rttMonCtrlAdminIndex"));
        }

        int t = 1;

        while (list.contains(t))
        {
            t++;
        }

        IpSlaContextPlugin.LOGGER.debug("Generated new operation number: " + t);
        return t;
    }
}
