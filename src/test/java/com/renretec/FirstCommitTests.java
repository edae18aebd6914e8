package com.renretec;

import com.renretec.aggregate.common.datatable.TestDataTableFilter;
import com.renretec.linkserver.action.TestEditPropertiesAction;
import com.renretec.linkserver.action.TestRegisterUserAction;
import com.renretec.linkserver.client.TestClientController;
import com.renretec.linkserver.cluster.TestHeartbeatPortWhenEventStorageIsDisabled;
import com.renretec.linkserver.config.TestConfig;
import com.renretec.linkserver.context.TestEventsContext;
import com.renretec.linkserver.context.TestLinkServerContextManager;
import com.renretec.linkserver.context.TestRootContext;
import com.renretec.linkserver.context.TestServerContext;
import com.renretec.linkserver.context.TestServerContextManager;
import com.renretec.linkserver.context.TestUtilitiesContext;
import com.renretec.linkserver.dao.TestDataTableDao;
import com.renretec.linkserver.dao.TestEventDao;
import com.renretec.linkserver.device.TestFunctionInitialParameters;
import com.renretec.linkserver.granulation.EditableChildContextGranulationTests;
import com.renretec.linkserver.group.TestGroups;
import com.renretec.linkserver.group.TestNestedGroups;
import com.renretec.linkserver.module.TestModulesManager;
import com.renretec.linkserver.plugin.context.alerts.TestCreateAlertAction;
import com.renretec.linkserver.plugin.context.queries.TestParameterizerFactory;
import com.renretec.linkserver.plugin.context.queries.sql.TestParser;
import com.renretec.linkserver.user.TestUser;
import com.renretec.linkserver.user.TestUsersContext;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The first commit's own tests that stand in src/main/java and need no outside host or device;
 * those of the server run it behind the licence check through the test support.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestDataTableFilter.class,
    TestUser.class,
    TestUsersContext.class,
    TestEditPropertiesAction.class,
    TestRegisterUserAction.class,
    TestLinkServerContextManager.class,
    TestUtilitiesContext.class,
    TestEventsContext.class,
    TestRootContext.class,
    TestServerContext.class,
    TestServerContextManager.class,
    TestClientController.class,
    TestConfig.class,
    TestDataTableDao.class,
    TestEventDao.class,
    TestFunctionInitialParameters.class,
    EditableChildContextGranulationTests.class,
    TestGroups.class,
    TestNestedGroups.class,
    TestModulesManager.class,
    com.renretec.linkserver.query.sql.TestStringReplacementHelper.class,
    TestCreateAlertAction.class,
    TestParameterizerFactory.class,
    TestParser.class,
    com.renretec.linkserver.plugin.context.queries.sql.TestStringReplacementHelper.class,
    TestHeartbeatPortWhenEventStorageIsDisabled.class,
    com.renretec.linkserver.context.TestChartDataFunction.class,
    com.renretec.linkserver.context.TestChartDataFunctionIgnoreHistory.class,
    com.renretec.linkserver.context.TestChartDataFunctionWithMultipleContexts.class,
    com.renretec.linkserver.context.TestChartDataFunctionWithRepeatedReferences.class,
    com.renretec.linkserver.context.TestChartDataChangeTypes.class,
    com.renretec.linkserver.aggregation.TestSummary.class,
    com.renretec.linkserver.granulation.AggreGateEnvironmentBuilderTests.class,
    com.renretec.linkserver.granulation.CeoTests.class,
    com.renretec.linkserver.granulation.ConsumerTests.class,
    com.renretec.linkserver.granulation.CtoTests.class,
    com.renretec.linkserver.granulation.DragadeTests.class,
    com.renretec.linkserver.granulation.EventDefinitionProviderTests.class,
    com.renretec.linkserver.granulation.EventsRequestCreatorTests.class,
    com.renretec.linkserver.granulation.GranulatorCreatorTests.class,
    com.renretec.linkserver.granulation.GranulatorTests.class,
    com.renretec.linkserver.granulation.GranuleTests.class,
    com.renretec.linkserver.granulation.GranuleTimingEvaluatorTests.class,
    com.renretec.linkserver.granulation.MachineCreatorCreatesMachineTests.class,
    com.renretec.linkserver.granulation.MachineTests.class,
    com.renretec.linkserver.granulation.MachineryTests.class,
    com.renretec.linkserver.granulation.MakerCreatorCreatesMakerTests.class,
    com.renretec.linkserver.granulation.MakerTests.class,
    com.renretec.linkserver.granulation.ManufactureTests.class,
    com.renretec.linkserver.granulation.RetrieverTests.class,
    com.renretec.linkserver.granulation.SinterPlantCreatorCreatesSinterPlantTests.class,
    com.renretec.linkserver.granulation.SinterPlantTests.class,
    com.renretec.linkserver.granulation.SupplierTests.class,
    com.renretec.linkserver.granulation.TimestampCreatorTests.class,
    com.renretec.linkserver.spc.TestStatsProtection.class,
    com.renretec.linkserver.statistics.TestDeviceStatistics.class,
    com.renretec.linkserver.statistics.TestFindBaseRate.class,
    com.renretec.linkserver.statistics.TestStatsConverting.class,
    com.renretec.linkserver.statistics.TestStatsModifying.class,
    com.renretec.linkserver.statistics.TestStatsPreprocessing.class,
    com.renretec.linkserver.statistics.TestStatsProtection.class,
    com.renretec.linkserver.statistics.TestStatsResults.class,
    com.renretec.linkserver.util.nameconverter.TestNameConverter.class,
    com.renretec.linkserver.plugin.device.bacnet.TestBacnetConverters.class,
    com.renretec.linkserver.plugin.device.folder.TestMonitorFolderReturnsRelativePathCorrectly.class,
    com.renretec.linkserver.plugin.device.folder.TestWildcardFileFilter.class,
    com.renretec.linkserver.plugin.device.ip.ccm.TestCCMDevice.class,
    com.renretec.linkserver.plugin.device.ip.ftpserver.TestFTPUserManager.class,
    com.renretec.linkserver.plugin.device.ip.ftpserver.TestFileManager.class,
    com.renretec.linkserver.plugin.device.ip.sshd.TestScriptTableSSHWithSSHD.class,
    com.renretec.linkserver.plugin.device.snmp.DataInIndexGetCurrentOidTests.class,
    com.renretec.linkserver.plugin.device.snmp.DataInIndexSetsVariableValueTests.class,
    com.renretec.linkserver.plugin.device.snmp.TestDisplayHint.class,
    com.renretec.linkserver.plugin.device.wmi.utilities.ChangeFinderTests.class,
    com.renretec.linkserver.plugin.device.wmi.utilities.ChangeSetTests.class,
    com.renretec.linkserver.plugin.device.wmi.driver.events.WmiEventPollerManagerPollingTests.class,
    com.renretec.linkserver.plugin.device.wmi.driver.events.WmiEventPollerManagerUpdatingTests.class,
    com.renretec.linkserver.plugin.device.wmi.driver.events.WmiEventTests.class,
    com.renretec.linkserver.plugin.device.wmi.driver.synchronization.TestWmiDeviceDriverWhenUnableToConnect.class,
    com.renretec.linkserver.plugin.device.wmi.driver.events.WmiDeviceDriverPollerManagementTests.class,
    com.renretec.linkserver.plugin.device.wmi.driver.events.WmiDeviceDriverEventPollingWhileReadingTests.class,
    com.renretec.linkserver.plugin.device.wmi.driver.synchronization.TestWmiDriverConnectionState.class,
    com.renretec.linkserver.plugin.device.wmi.driver.variables.WmiDeviceDriverReadingVariableMockTests.class,
    com.renretec.aggregate.common.examples.driver.DemoDeviceDriverTest.class,
    com.renretec.aggregate.common.tests.hamcrest.IsEmptyCollectionTests.class,
    com.renretec.aggregate.common.tests.hamcrest.MultyMatcherTests.class,
    com.renretec.aggregate.common.widget.chart.TestFCAxis.class,
    com.renretec.aggregate.common.widget.chart.TestFCBlockFrame.class,
    com.renretec.aggregate.common.widget.chart.TestFCCategoryAnnotation.class,
    com.renretec.aggregate.common.widget.chart.TestFCLegendItem.class,
    com.renretec.aggregate.common.widget.chart.TestFCLegendTitle.class,
    com.renretec.aggregate.common.widget.chart.TestFCNumberTickUnit.class,
    com.renretec.aggregate.common.widget.chart.TestFCPaintScale.class,
    com.renretec.aggregate.common.widget.chart.TestFCTitle.class,
    com.renretec.aggregate.common.widget.chart.TestFCXYAnnotation.class,
    com.renretec.aggregate.common.widget.chart.TestWPolarChartContext.class,
    com.renretec.aggregate.common.widget.chart.category.TestWLineChartContext.class,
    com.renretec.aggregate.common.widget.chart.xy.TestWXYLineChartContext.class,
    com.renretec.aggregate.common.widget.context.TestWVectorDrawingContext.class,
    com.renretec.aggregate.common.widget.drawing.TestWArrow.class,
    com.renretec.aggregate.common.widget.svg.TestFlipSwitchSVG.class,
    com.renretec.aggregate.common.widget.svg.TestSVGController.class,
    com.renretec.aggregate.common.widget.svg.TestSVGParameters.class,
    com.renretec.aggregate.component.expressionbuilder.TestTargetBuilder.class,
    com.renretec.linkserver.plugin.context.attendance.test.TestAttendanceHelper.class,
    com.renretec.linkserver.plugin.context.attendance.test.TestCardholdersResolve.class,
    com.renretec.linkserver.plugin.context.attendance.test.TestEventStorage.class,
    com.renretec.linkserver.plugin.context.attendance.test.TestWhoIsInOutReports.class,
    com.renretec.linkserver.plugin.context.cardholders.TestCardholders.class,
    com.renretec.linkserver.plugin.context.cdata.TestCommonTableAsCustomProperty.class,
    com.renretec.linkserver.plugin.context.discovery.TestDiscoveryExecutor.class,
    com.renretec.linkserver.plugin.context.discovery.TestNetworkInterfaces.class,
    com.renretec.linkserver.plugin.context.discovery.TestTaskFeedbacker.class,
    com.renretec.linkserver.plugin.context.discovery.hostaddress.TestHostAddress.class,
    com.renretec.linkserver.plugin.context.netflow.TestEnvUdpListener.class,
    com.renretec.linkserver.plugin.context.netflow.TestIdGeneratorUnique.class,
    com.renretec.linkserver.plugin.context.netflow.TestNetFlowCountryResolver.class,
    com.renretec.linkserver.plugin.context.netflow.TestNetFlowHostResolver.class,
    com.renretec.linkserver.plugin.context.netflow.TestTimerTask.class,
    com.renretec.linkserver.plugin.context.netmanagement.discovery.TestDiscoverableService.class,
    com.renretec.linkserver.plugin.context.netmanagement.vmware.TestVirtualMachineHBA.class,
    com.renretec.linkserver.plugin.context.scada.TestScada.class,
    com.renretec.linkserver.plugin.device.soap.SoapDeviceDriverUnitTests.class,
    com.renretec.linkserver.plugin.device.soap.SoapFunctionDefinitionReaderUnitTests.class,
    com.renretec.linkserver.plugin.device.soap.SoapOperationTests.class,
    com.renretec.linkserver.plugin.device.wmi.basics.SWbemLocatorWqlExecutionTests.class,
    com.renretec.linkserver.spc.TestDeviceStatistics.class,
    com.renretec.linkserver.spc.TestFindBaseRate.class,
    com.renretec.linkserver.spc.TestStatsConverting.class,
    com.renretec.linkserver.spc.TestStatsModifying.class,
    com.renretec.linkserver.spc.TestStatsPreprocessing.class,
    com.renretec.linkserver.spc.TestStatsResults.class })
public class FirstCommitTests
{
}
