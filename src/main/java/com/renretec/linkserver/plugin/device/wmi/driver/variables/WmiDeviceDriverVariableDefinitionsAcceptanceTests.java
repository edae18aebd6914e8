/*
 * Acceptance tests that ask the WMI device driver for variable definitions and check the table
 * format of each one. They check field names in order, field types as one-character codes, key
 * fields, and which definitions come back when asset groups and subgroups are enabled or disabled.
 * Each test gets its driver and definitions through helpers from the base test case. The types are
 * checked two ways: testLocalTime compares the whole name-to-type map, while testProcess checks
 * one listed field at a time. The last test registers a WQL request and expects a matching
 * definition in the requests group.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.wmi.WmiService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class WmiDeviceDriverVariableDefinitionsAcceptanceTests extends WmiDeviceDriverVariableDefinitionsAcceptanceTestCase {

    public WmiDeviceDriverVariableDefinitionsAcceptanceTests() throws Exception {
    }

    @Test
    public void testLocalTime() throws ContextException, DeviceException, DisconnectionException {
        final VariableDefinition definition = fetchAndCheckVariableDefinition("Win32_LocalTime");
        final TableFormat format = definition.getFormat();

        // List equality depends on order, so this fixes both the set of fields and their order,
        // with "path" first.
        final List<String> expectedFieldNames = Arrays.asList("path", "Day", "DayOfWeek", "Hour", "Milliseconds", "Minute", "Month", "Quarter", "Second",
                "WeekInMonth", "Year");
        Assert.assertEquals(expectedFieldNames, getFieldNames(format));

        // The double-brace block makes an anonymous HashMap subclass. Map equality only compares
        // entries, so it still equals the map built by getFieldTypesByName.
        final Map<String, Character> expectedFieldTypes = new HashMap<String, Character>() {
            {
                put("path", 'S');
                put("Day", 'I');
                put("DayOfWeek", 'I');
                put("Hour", 'I');
                put("Milliseconds", 'I');
                put("Minute", 'I');
                put("Month", 'I');
                put("Quarter", 'I');
                put("Second", 'I');
                put("WeekInMonth", 'I');
                put("Year", 'I');
            }
        };
        // Map equality ignores order but needs exactly the same keys, so any extra or missing
        // field in the format fails this check, unlike the per-field loop in testProcess.
        Assert.assertEquals(expectedFieldTypes, getFieldTypesByName(format));
    }

    @Test
    public void testPathIsKeyField() throws ContextException, DeviceException, DisconnectionException {
        final VariableDefinition definition = fetchAndCheckVariableDefinition("Win32_LocalTime");
        final TableFormat format = definition.getFormat();
        // The key list must be exactly ["path"]. A second key field, or none, fails the test.
        Assert.assertEquals(Collections.singletonList("path"), format.getKeyFields());
    }

    /**
     * Expected Win32_Process field order: "path" first, then the properties sorted alphabetically
     * without regard to case. For example, "CreationDate" comes before "CSCreationClassName"
     * because 'r' sorts before 's' when case is ignored.
     */
    private static final List<String> WIN32_PROCESS_FIELDS = Arrays.asList("path", "Caption", "CommandLine", "CreationClassName", "CreationDate",
            "CSCreationClassName", "CSName", "Description", "ExecutablePath", "ExecutionState", "Handle", "HandleCount", "InstallDate", "KernelModeTime",
            "MaximumWorkingSetSize", "MinimumWorkingSetSize", "Name", "OSCreationClassName", "OSName", "OtherOperationCount", "OtherTransferCount",
            "PageFaults", "PageFileUsage", "ParentProcessId", "PeakPageFileUsage", "PeakVirtualSize", "PeakWorkingSetSize", "Priority", "PrivatePageCount",
            "ProcessId", "QuotaNonPagedPoolUsage", "QuotaPagedPoolUsage", "QuotaPeakNonPagedPoolUsage", "QuotaPeakPagedPoolUsage", "ReadOperationCount",
            "ReadTransferCount", "SessionId", "Status", "TerminationDate", "ThreadCount", "UserModeTime", "VirtualSize", "WindowsVersion", "WorkingSetSize",
            "WriteOperationCount", "WriteTransferCount");

    @Test
    public void testProcess() throws ContextException, DeviceException, DisconnectionException {
        VariableDefinition definition = fetchAndCheckVariableDefinition("Win32_Process");
        TableFormat format = definition.getFormat();

        Assert.assertEquals(WIN32_PROCESS_FIELDS, getFieldNames(format));

        // Types are given only for the properties from "Caption" through "PeakWorkingSetSize".
        // "path" and the later fields such as "Priority" or "WriteTransferCount" are not
        // type-checked.
        final Map<String, Character> expectedTypesByName = new HashMap<String, Character>() {
            {
                put("Caption", 'S');
                put("CommandLine", 'S');
                put("CreationClassName", 'S');
                put("CreationDate", 'D');
                put("CSCreationClassName", 'S');
                put("CSName", 'S');
                put("Description", 'S');
                put("ExecutablePath", 'S');
                put("ExecutionState", 'I');
                put("Handle", 'S');
                put("HandleCount", 'I');
                put("InstallDate", 'D');
                put("KernelModeTime", 'L');
                put("MaximumWorkingSetSize", 'I');
                put("MinimumWorkingSetSize", 'I');
                put("Name", 'S');
                put("OSCreationClassName", 'S');
                put("OSName", 'S');
                put("OtherOperationCount", 'L');
                put("OtherTransferCount", 'L');
                put("PageFaults", 'I');
                put("PageFileUsage", 'I');
                put("ParentProcessId", 'I');
                put("PeakPageFileUsage", 'I');
                put("PeakVirtualSize", 'L');
                put("PeakWorkingSetSize", 'I');
            }
        };
        final Map<String, Character> actualTypesByName = getFieldTypesByName(format);
        // Checking each expected entry on its own lets the format hold fields not listed here. The
        // message names the field whose type differs, and a field missing from the format shows up
        // as an expected code against null.
        for (Map.Entry<String, Character> expectedNameAndType : expectedTypesByName.entrySet()) {
            // The cast to Character makes the call bind to assertEquals(String, Object, Object),
            // so the boxed codes are compared with equals().
            Assert.assertEquals("Incorrect type for \"" + expectedNameAndType.getKey() + "\".", (Character)expectedNameAndType.getValue(), actualTypesByName.get(expectedNameAndType.getKey()));
        }
    }

    @Test
    public void testNoSpacesInVariableNames() throws ContextException, DeviceException, DisconnectionException {
        // Reads definitions for two classes directly, without the single-class helper, so every
        // returned definition can be checked.
        List<VariableDefinition> definitions =
                getDriver().readVariableDefinitions(new LinkedList<DeviceAssetDefinition>() {
                    {
                        add(new DeviceAssetDefinition("Win32_NTDomain", "Win32_NTDomain"));
                        add(new DeviceAssetDefinition("Win32_Product", "Win32_Product"));
                    }
                });
        for (VariableDefinition definition : definitions) {
            // A variable name with even one space fails the test, and the message quotes the bad
            // name.
            Assert.assertFalse("\"" + definition.getName() + "\" contains spaces", definition.getName().contains(" "));
        }
    }

    @Test
    public void testArrayPropertyFieldFormat_EventProviderRegistration() throws ContextException, DeviceException, DisconnectionException {
        VariableDefinition definition = fetchAndCheckVariableDefinition("__EventProviderRegistration");

        TableFormat format = definition.getFormat();

        // The array-valued property "EventQueryList" is checked against type code 'S' through the
        // base-class helper.
        checkFieldNamedIsIn("EventQueryList", 'S', format);
    }

    @Test
    public void testReferencePropertyFieldFormat_EventProviderRegistration() throws ContextException, DeviceException, DisconnectionException {
        VariableDefinition definition = fetchAndCheckVariableDefinition("__EventProviderRegistration");
        TableFormat format = definition.getFormat();
        // 83 is the character code of 'S', the code the other tests use for string fields, so the
        // reference property "provider" is expected to be a string field.
        Assert.assertEquals(83L, format.getField("provider").getType());
    }

    @Test
    public void testArrayPropertyFieldFormat_ComputerSystem() throws ContextException, DeviceException, DisconnectionException {
        VariableDefinition definition = fetchAndCheckVariableDefinition("Win32_ComputerSystem");

        TableFormat format = definition.getFormat();

        // Several array properties of one class are checked here, with string and integer element
        // codes mixed.
        checkFieldNamedIsIn("InitialLoadInfo", 'S', format);
        checkFieldNamedIsIn("OEMLogoBitmap", 'I', format);
        checkFieldNamedIsIn("PowerManagementCapabilities", 'I', format);
        checkFieldNamedIsIn("Roles", 'S', format);
        checkFieldNamedIsIn("SystemStartupOptions", 'S', format);
    }

    @Test
    public void testArrayPropertyFieldFormat_NTLogEvent() throws ContextException, DeviceException, DisconnectionException {
        VariableDefinition definition = fetchAndCheckVariableDefinition("Win32_NTLogEvent");

        TableFormat format = definition.getFormat();

        checkFieldNamedIsIn("Data", 'I', format);
        checkFieldNamedIsIn("InsertionStrings", 'S', format);
    }

    @Test
    public void testDoesNotReadSubclassesOfDisabledGroup() throws ContextException, DeviceException, DisconnectionException {
        // The group has one subgroup and is then disabled. The result must hold exactly one
        // definition, so the subgroup adds nothing while its parent is disabled.
        DeviceAssetDefinition group = new DeviceAssetDefinition("Win32_CurrentTime", "Win32_CurrentTime");
        group.addSubgroup(new DeviceAssetDefinition("Win32_LocalTime", "Win32_LocalTime"));
        group.setEnabled(false);
        List<VariableDefinition> definitions = getDriver().readVariableDefinitions(Collections.singletonList(group));
        Assert.assertEquals(1, definitions.size());
    }

    @Test
    public void testDoesNotReadEnabledGroupIfItHasSubgroups() throws ContextException, DeviceException, DisconnectionException {
        DeviceAssetDefinition group = new DeviceAssetDefinition("Win32_CurrentTime", "Win32_CurrentTime");
        DeviceAssetDefinition subgroup = new DeviceAssetDefinition("Win32_LocalTime", "Win32_LocalTime");
        // Here the parent is enabled and only the subgroup is disabled. This also yields exactly
        // one definition.
        subgroup.setEnabled(false);
        group.addSubgroup(subgroup);
        group.setEnabled(true);
        List<VariableDefinition> definitions = getDriver().readVariableDefinitions(Collections.singletonList(group));
        Assert.assertEquals(1, definitions.size());
    }

    @Test
    public void testReadsSubgroupsOfEnabledGroup() throws ContextException, DeviceException, DisconnectionException {
        DeviceAssetDefinition group = new DeviceAssetDefinition("Win32_CurrentTime", "Win32_CurrentTime");
        DeviceAssetDefinition subgroup = new DeviceAssetDefinition("Win32_LocalTime", "Win32_LocalTime");
        // With both levels enabled, two definitions are expected. The subgroup's definition must
        // come first, at index 0.
        subgroup.setEnabled(true);
        group.addSubgroup(subgroup);
        group.setEnabled(true);
        List<VariableDefinition> definitions = getDriver().readVariableDefinitions(Collections.singletonList(group));
        Assert.assertEquals(2, definitions.size());
        Assert.assertEquals("Win32_LocalTime", definitions.get(0).getName());
    }

    @Test
    public void testCreatesVariableDefinitionForRequest() throws Exception {
        String requestName = "wqlRequest";
        String requestDescription = "wqlDescription";
        // Registers a named WQL request over Win32_Process with a description. Its definition
        // should appear among the driver's definitions even though no asset is passed in.
        addRequest(requestName, requestDescription, false, "select * from Win32_Process");
        // An empty asset list, so the request's definition is found by name among whatever the
        // driver returns.
        List<VariableDefinition> definitions = getDriver().readVariableDefinitions(Collections.emptyList());
        VariableDefinition definition = findVariableDefinition(requestName, definitions);
        // The expected definition has a null format and is placed in WmiService.GROUP_REQUESTS.
        // The match relies on VariableDefinition.equals covering these constructor arguments.
        Assert.assertEquals(new VariableDefinition(requestName, null, true, false, requestDescription, WmiService.GROUP_REQUESTS), definition);
    }
}
